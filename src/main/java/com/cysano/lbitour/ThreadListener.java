/*
 * Declares getters for a Handler and a Context for implementing classes.
 */
package com.cysano.lbitour;

import android.content.Context;
import android.os.Handler;

public interface ThreadListener {
    public Handler getHandler();

    public Context getBaseContext();
}
