package com.cysano.lbitour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts screens the way the system does: through the manifest.
 */
abstract class AppTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationListActivity launch() throws Exception {
		return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** The screen that the intent starts, as the manifest resolves it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		ResolveInfo ri = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("nothing handles " + intent, ri);
		Class<T> screen = (Class<T>) Class.forName(ri.activityInfo.name);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** Runs the main looper, its clock going on, until done, for what background threads post and screens delay. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The view that the screen set as its whole content. */
	static <T extends View> T content(Activity a, Class<T> type) {
		return type.cast(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Drags across nearly the whole width, at mid height. */
	static void dragRightToLeft(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 10, view.getHeight() / 2);
		touch(view, MotionEvent.ACTION_MOVE, 10, view.getHeight() / 2);
		touch(view, MotionEvent.ACTION_UP, 10, view.getHeight() / 2);
	}

	static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}
}
