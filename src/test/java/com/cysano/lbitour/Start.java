/*
 * Runs as a JUnit test but serves as a text front end: it launches the app's launcher screen,
 * applies each step from the steps property to the current screen, and prints what each screen and
 * any new dialog or notification show. A step acts on the first matching view in tree order, or
 * else on an options menu item with that title. If the step starts a screen of this app, that
 * screen becomes current; an intent for another app is only printed.
 */
package com.cysano.lbitour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not one of the tests: starts the launcher screen as a launcher would and
 * prints each screen. Each step of -Dsteps (comma-separated) taps the list row, menu item, map
 * marker or button so labelled, drags the map from right to left ("drag"), opens the
 * "notification", or types "field=text" into the field of that id.
 *
 *   mvn -q test -Dtest=Start -Dsteps="Beaches,Ship Bottom Beach"
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestBase {

	/**
	 * Dialogs already printed, so a dialog that is still showing after later steps is printed only
	 * once.
	 */
	private final List<Dialog> printed = new ArrayList<>();

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		show(screen);
		String steps = System.getProperty("steps", "");
		// An empty property means no steps, because splitting it would give one empty step.
		for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
			System.out.println("> " + step);
			Intent next = step(screen, step.trim());
			// A step returns an intent only for the notification; otherwise the screen's next
			// started intent, if there is one, is what the step started.
			if (next == null)
				next = shadowOf(screen).getNextStartedActivity();
			ResolveInfo ri = next == null ? null : app().getPackageManager().resolveActivity(next, 0);
			// Only intents that resolve inside this package are opened here; calls, links and mail
			// are printed as URIs.
			if (ri != null && ri.activityInfo.packageName.equals(app().getPackageName()))
				screen = open(next);
			else if (next != null)
				System.out.println("  started outside the app: " + next.toUri(0));
			show(screen);
		}
	}

	private Intent step(Activity screen, String step) throws Exception {
		if (step.equals("notification")) {
			NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
			return shadowOf(shadowOf(nm).getNotification(Constants.NOTIFY_NEWS).contentIntent).getSavedIntent();
		}
		// While a dialog is showing, its views are searched instead of the screen's.
		View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog().getWindow().getDecorView() : screen.getWindow().getDecorView();
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View v : views) {
			// A field matches on its id's resource name, so name=text types the text into it.
			if (v instanceof EditText && step.startsWith(v.getResources().getResourceEntryName(v.getId()) + "=")) {
				((EditText) v).setText(step.substring(step.indexOf('=') + 1));
				return null;
			}
			if (v instanceof ListView)
				for (int i = 0; i < ((ListView) v).getCount(); i++)
					if (step.equals(String.valueOf(((ListView) v).getItemAtPosition(i)))) {
						shadowOf((ListView) v).performItemClick(i);
						return null;
					}
			if (v instanceof MapView && step.equals("drag")) {
				dragRightToLeft(v);
				return null;
			}
			// A marker is picked by its place's description and tapped through the overlay, so no
			// touch coordinates are needed.
			if (v instanceof MapView && !((MapView) v).getOverlays().isEmpty()) {
				LocationOverlay markers = (LocationOverlay) ((MapView) v).getOverlays().get(0);
				for (int i = 0; i < markers.size(); i++)
					if (step.equals(markers.createItem(i).getLocation().Description)) {
						markers.onTap(i);
						return null;
					}
			}
			// Any other clickable view matches on its content description or its shown text.
			if (v.isClickable() && (step.equals(String.valueOf(v.getContentDescription()))
					|| v instanceof TextView && step.equals(((TextView) v).getText().toString()))) {
				v.performClick();
				return null;
			}
		}
		// When no view matched, the options menu is built into a fresh menu and its items are
		// matched by title.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (step.equals(item.getTitle().toString())) {
				shadowOf(screen).clickMenuItem(item.getItemId());
				return null;
			}
		}
		System.out.println("  nothing here is labelled " + step);
		return null;
	}

	/** Lets the screen's timers and network replies arrive, then prints it. */
	private void show(Activity screen) throws InterruptedException {
		// Three seconds of wall-clock time, during which waitFor idles the looper and advances its
		// clock, so delayed posts and background replies land before printing.
		long end = System.currentTimeMillis() + 3000;
		waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
		System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
		List<View> views = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), views);
		for (View v : views)
			print(v);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && !printed.contains(d)) {
				printed.add(d);
				System.out.println("  [dialog] " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : ""));
				views.clear();
				collect(d.getWindow().getDecorView(), views);
				for (View v : views)
					print(v);
			}
		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("  [notification] " + n.tickerText);
	}

	private static void collect(View v, List<View> views) {
		// Hidden views and everything under them are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		views.add(v);
		// List rows are not walked as children; print lists the adapter's items instead.
		if (v instanceof ViewGroup && !(v instanceof ListView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), views);
	}

	private static void print(View v) {
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getCount(); i++)
				System.out.println("  - " + ((ListView) v).getItemAtPosition(i));
		else if (v instanceof MapView && !((MapView) v).getOverlays().isEmpty()) {
			LocationOverlay markers = (LocationOverlay) ((MapView) v).getOverlays().get(0);
			for (int i = 0; i < markers.size(); i++) {
				LocationItem item = markers.createItem(i).getLocation();
				System.out.println("  * " + item.Description + (item.RentalFlag ? " (rental)" : ""));
			}
		} else if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			// A WebView shows the URL it loaded, or the HTML it was given when there is no URL.
			System.out.println("  [web] " + (url != null ? url : shadowOf((WebView) v).getLastLoadDataWithBaseURL().data));
		} else if (v instanceof EditText)
			System.out.println("  [" + v.getResources().getResourceEntryName(v.getId()) + ": " + ((EditText) v).getText() + "]");
		else if (v instanceof Button)
			System.out.println("  [" + ((TextView) v).getText() + "]");
		else if (v instanceof TextView && ((TextView) v).length() > 0 && v.getId() != android.R.id.title)
			System.out.println("  " + ((TextView) v).getText());
	}
}
