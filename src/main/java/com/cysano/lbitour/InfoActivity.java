/*
 * Shows the info layout after the screen first handles any saved crash report and then installs
 * its handler.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the screens and menu items do.
 */
public class InfoActivity extends Activity
{
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		postMortem.run();
		// Replacing the default means only the newest screen's handler records a crash.
		Thread.setDefaultUncaughtExceptionHandler(postMortem);
		setContentView(R.layout.info);
	}
}
