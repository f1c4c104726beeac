/*
 * Covers the screens whose work stays on the device, with no server listening, so any network job
 * here ends in its error alert. The tests go from the launcher list to the map, then cover the
 * offline warnings, the listing dialog, the contact table and its buttons, the info screen, and
 * the crash handler's saving and mailing of a report.
 */
package com.cysano.lbitour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that need no server; here nothing answers on the tour servers' port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

	@Test
	public void listShowsPlaceTypesAndOpensTheMapOfOne() throws Exception {
		LocationListActivity list = launch();
		ListView rows = list.getListView();
		// Each location_type entry is number,label: the row shows the label, and the map intent
		// carries the number as its extra.
		String[] types = list.getResources().getStringArray(R.array.location_type);
		assertEquals(types.length, rows.getCount());
		assertEquals(types[1].substring(types[1].indexOf(',') + 1), rows.getItemAtPosition(1).toString());

		shadowOf(rows).performItemClick(1);
		Intent map = started(list);
		assertEquals(Constants.INTENT_MAP_ACTIVITY, map.getAction());
		assertEquals(Integer.parseInt(types[1].substring(0, types[1].indexOf(','))),
				map.getIntExtra(Constants.LOCATION_EXTRA, 0));
		assertTrue(open(map) instanceof MapViewActivity);
	}

	@Test
	public void listWarnsWithoutNetworkOrGps() throws Exception {
		// Both are removed before launch, which is when the list checks them and shows one alert
		// for each.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
		launch();
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			messages.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()));
		assertTrue(messages.toString(),
				messages.containsAll(List.of("No network connection available", "Location services not available.")));
	}

	@Test
	public void newsAndSearchShowNetworkErrors() throws Exception {
		launch();
		// Launch starts the news job; with nothing on the port it fails and shows an alert
		// starting with Error.
		waitFor("news error", () -> alertMessage().startsWith("Error "));

		RentalSearchActivity search = open(new Intent(Constants.INTENT_RENTAL_SEARCH));
		// Clears the news alert so that only the search's own failure can satisfy the next wait.
		ShadowDialog.reset();
		search.findViewById(R.id.Search).performClick();
		waitFor("search error", () -> alertMessage().startsWith("Error "));
	}

	@Test
	public void goToListingOpensItsPageForThisYear() throws Exception {
		LocationListActivity list = launch();
		shadowOf(list).clickMenuItem(R.id.GotoMenu);
		// OK with an empty number starts no screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.GotoOK).performClick();
		assertNull("no number, no listing", shadowOf(list).getNextStartedActivity());

		shadowOf(list).clickMenuItem(R.id.GotoMenu);
		Dialog go = ShadowDialog.getLatestDialog();
		((EditText) go.findViewById(R.id.ListingNum)).setText("1201");
		go.findViewById(R.id.GotoOK).performClick();

		RentalActivity rental = open(started(list));
		// Listing 1201 opens that listing's page for the current year, the same page the map
		// opens.
		assertEquals("http://www.tour-host.example/public/listings/1201/" + Calendar.getInstance().get(Calendar.YEAR) + "/",
				shadowOf(content(rental, WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void contactListsTheOfficesAndTheirButtonsAct() throws Exception {
		LocationListActivity list = launch();
		shadowOf(list).clickMenuItem(R.id.ContactMenu);
		RealtyActivity realty = open(started(list));

		// Child 0 of the table is skipped; the other rows are either label and value pairs or
		// plain text lines, and the value or the text is what gets compared.
		TableLayout table = (TableLayout) ((ViewGroup) realty.findViewById(R.id.ScrollView01)).getChildAt(0);
		List<String> shown = new ArrayList<>();
		for (int i = 1; i < table.getChildCount(); i++) {
			View v = table.getChildAt(i);
			shown.add(v instanceof TableRow ? ((TextView) ((TableRow) v).getChildAt(1)).getText().toString()
					: ((TextView) v).getText().toString());
		}
		List<String> expected = new ArrayList<>();
		String[] names = realty.getResources().getStringArray(R.array.office_name);
		// The expected order is each office's name, street, city, phone, website and email,
		// followed by the version line.
		for (int i = 0; i < names.length; i++)
			for (int array : new int[] { R.array.office_name, R.array.office_street, R.array.office_city,
					R.array.office_phone, R.array.office_website, R.array.office_email })
				expected.add(realty.getResources().getStringArray(array)[i]);
		expected.add("Version 1.0");
		assertEquals(expected, shown);

		// Rows 4 to 6 hold the first office's phone, website and email, after its name, street and
		// city in rows 1 to 3.
		Button phone = (Button) ((TableRow) table.getChildAt(4)).getChildAt(1);
		phone.performClick();
		Intent call = started(realty);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone.getText(), call.getDataString());

		Button site = (Button) ((TableRow) table.getChildAt(5)).getChildAt(1);
		site.performClick();
		Intent view = started(realty);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(site.getText().toString(), view.getDataString());

		Button email = (Button) ((TableRow) table.getChildAt(6)).getChildAt(1);
		email.performClick();
		Intent chooser = started(realty);
		// Email goes through a chooser that wraps a send intent addressed to the button's text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(email.getText().toString(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void infoMenuOpensTheInfoScreen() throws Exception {
		LocationListActivity list = launch();
		shadowOf(list).clickMenuItem(R.id.InfoMenu);
		assertTrue(open(started(list)) instanceof InfoActivity);
	}

	@Test
	public void crashIsSavedThenOfferedToAnEmailAppAndDeleted() throws Exception {
		// The runtime's own handler, which the app's hands on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		// Opening the info screen installs its handler over that one.
		InfoActivity info = open(new Intent(Constants.INTENT_INFO));
		// A crash on this thread writes the trace to the report file.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		File trace = info.getFileStreamPath(PostMortemReportExceptionHandler.ExceptionReportFilename);
		assertTrue("kept while no email app can take it", trace.exists());
		assertNull(shadowOf(info).getNextStartedActivity());

		// A mail component registered to take ACTION_SEND of message/rfc822.
		ComponentName mailer = new ComponentName("mail.app", "mail.app.Compose");
		IntentFilter rfc822 = new IntentFilter(Intent.ACTION_SEND);
		rfc822.addCategory(Intent.CATEGORY_DEFAULT);
		rfc822.addDataType("message/rfc822");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(mailer);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(mailer, rfc822);

		// Opening the next screen now finds a taker: the saved trace goes into a mail intent's
		// text and the file is removed.
		RealtyActivity next = open(new Intent(Constants.INTENT_REALTY));
		Intent mail = started(next);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
		assertFalse(trace.exists());

		// The realty screen's handler is now the default, so this crash is mailed from that screen
		// at once, and the info screen starts nothing.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("again"));
		assertTrue(started(next).getStringExtra(Intent.EXTRA_TEXT).contains("again"));
		assertNull("an earlier screen's handler is not run too", shadowOf(info).getNextStartedActivity());
	}
}
