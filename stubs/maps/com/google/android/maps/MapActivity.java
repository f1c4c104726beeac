package com.google.android.maps;

import android.app.Activity;

/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles and no drawing.
 */

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
