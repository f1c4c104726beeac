/*
 * Runs the app's network jobs against a tour server process started once for the class on local
 * port 80, whose output file also serves as a log of the requests it received. Each test drives
 * screens through AppTestBase, then waits on the main looper until a reply shows in a view,
 * notification or marker overlay, or checks the log for the query the app sent. The tests cover
 * the news notification, the map's places, rentals and ad, directions, rental listings and the
 * posted search form.
 */
package com.cysano.lbitour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that go over the network, against the tour server stand-in started as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends AppTestBase {

	/**
	 * Server output with stdout and stderr merged; log() reads it to see which paths and queries
	 * the app requested.
	 */
	private static final File LOG = new File("target/tourserver.log");
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server's single source file with the java launcher, from the project directory.
		server = new ProcessBuilder("java", "stubs/server/TourServer.java").redirectErrorStream(true)
				.redirectOutput(LOG).start();
		// Polls the port every 100 ms for up to 30 s; the first connection that opens means the
		// server is listening.
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (java.io.IOException e) {
				// Fails at once if the process has exited or the time has run out, showing what
				// the server printed.
				assertTrue("tour server did not start: " + Files.readString(LOG.toPath()),
						server.isAlive() && System.currentTimeMillis() < end);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waits for the process to end so it is gone before the run goes on.
		server.waitFor();
	}

	@Test
	public void newsNotificationOpensTheNewsWhichStoresLastRun() throws Exception {
		LocationListActivity list = launch();
		NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// Launching the list starts the news job, and its reply raises the notification.
		waitFor("news notification", () -> shadowOf(nm).size() > 0);
		Notification notice = shadowOf(nm).getNotification(Constants.NOTIFY_NEWS);

		// Taken before the news screen opens, so the time the screen stores as the last run must
		// not compare lower than this.
		String opened = NewsDate.getCurrentDate();
		NewsActivity news = open(shadowOf(notice.contentIntent).getSavedIntent());
		// Opening the news clears its notification.
		assertEquals(0, shadowOf(nm).size());
		Spanned text = (Spanned) ((TextView) news.findViewById(R.id.newsText)).getText();
		assertTrue(text.toString().contains("Spring open house"));
		assertEquals("http://www.tour-host.example/public/", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());

		String lastRun = news.getSharedPreferences(Constants.PREFS_PRIVATE, 0).getString(Constants.KEY_LASTRUN, null);
		assertTrue(lastRun + " is when the news was read", lastRun.compareTo(opened) >= 0);
		news.findViewById(R.id.Quit).performClick();
		assertTrue(open(started(news)) instanceof LocationListActivity);
		// Quitting the news returns to the list, whose next news query carries the stored time as
		// t, so the server is asked only for newer news.
		waitFor("news asked since " + lastRun,
				() -> log().contains("/news.php?r=" + Constants.REALTY_NUM + "&t=" + lastRun));
		// Gives the server's reply 300 ms of looper time to come back; with nothing newer, no
		// notification is raised.
		long replied = System.currentTimeMillis() + 300;
		waitFor("the empty reply", () -> System.currentTimeMillis() > replied);
		assertEquals("no news since then", 0, shadowOf(nm).size());

		// The notification keeps one id, so the second result replaces the first and its intent
		// carries the newer text.
		list.networkFinished("Old news");
		list.networkFinished("New news");
		assertEquals("New news", shadowOf(shadowOf(nm).getNotification(Constants.NOTIFY_NEWS).contentIntent)
				.getSavedIntent().getStringExtra(Constants.NEWS_EXTRA));
	}

	@Test
	public void mapPlotsPlacesAndRentalsInTheBoxAndShowsTheAd() throws Exception {
		// Threads that looked up a proxy for /ad.php; HttpURLConnection asks the default
		// ProxySelector on the thread that connects, so this records which thread fetched the ad.
		List<Thread> adFetchers = new CopyOnWriteArrayList<>();
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getPath().equals("/ad.php"))
					adFetchers.add(Thread.currentThread());
				return direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) { }
		});
		// Count of location requests logged so far, taken as the pieces around the path, for
		// comparison after the map opens.
		int asked = log().split("/location.php").length;
		MapViewActivity map;
		try {
			map = openMap();
			// Thread.sleep does not move the paused main looper's clock, so a fetch the screen
			// posts with a delay cannot run yet and the log must be unchanged; waitFor then idles
			// the looper and lets it run.
			Thread.sleep(1500);
			assertEquals("the fetch waits for the screen's own second", asked, log().split("/location.php").length);
			waitFor("the ad", () -> !adFetchers.isEmpty());
		} finally {
			// Restored in finally so later tests connect through the normal selector even if the
			// map fails to open.
			ProxySelector.setDefault(direct);
		}
		assertFalse("the ad is fetched off the UI thread", adFetchers.contains(Thread.currentThread()));
		// Waits until the first overlay holds this place, then checks that the box brought places
		// and rentals together.
		LocationOverlay markers = markers(map, "Ship Bottom Beach");
		assertEquals(Set.of("Ship Bottom Beach", "Surf City Beach", "Oceanfront Cottage"), names(markers));
		for (int i = 0; i < markers.size(); i++) {
			LocationOverlayItem item = markers.createItem(i);
			// Rentals get the green marker resource; places return null here, so the overlay's
			// default marker is drawn.
			if (item.getLocation().RentalFlag)
				assertEquals(R.drawable.green_markera, shadowOf(item.getMarker(0)).getCreatedFromResId());
			else
				assertNull("places keep the blue default marker", item.getMarker(0));
		}

		ImageView ad = (ImageView) map.findViewById(R.id.adImage);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The server's ad image comes back 300 pixels wide.
		assertEquals(300, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		ad.performClick();
		// A click opens the ad's click URL with the same device id and r=18 as the ad request
		// checked below.
		assertEquals("http://m.tourguide.example/ad_click.php?d=" + DeviceId.getDeviceId(map) + "&r=18",
				started(map).getDataString());
		assertTrue(log().contains("/ad.php?d=" + DeviceId.getDeviceId(map) + "&r=18"));
	}

	@Test
	public void draggingFarFetchesTheNewBox() throws Exception {
		MapViewActivity map = openMap();
		MapView view = (MapView) map.findViewById(R.id.MapView);
		markers(map, "Ship Bottom Beach");
		// The drag moves the center far enough for the map to fetch another box, which shows once
		// its markers include Bayview Park Beach.
		dragRightToLeft(view);
		assertTrue(names(markers(map, "Bayview Park Beach")).contains("Bayview Park Beach"));
	}

	@Test
	public void tappingAPlaceShowsDirectionsFromTheLastFixAndCalls() throws Exception {
		MapViewActivity map = openMap();
		markers(map, "Ship Bottom Beach");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.64207);
		fix.setLongitude(-74.174721);
		// The fix goes through the location manager shadow and reaches TourApplication
		// asynchronously, hence the wait before tapping.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor("the fix", () -> ((TourApplication) map.getApplication()).Latitude == fix.getLatitude());
		tapCenter(map);

		DirectionsActivity directions = open(started(map));
		assertEquals("Ship Bottom Beach", directions.getTitle());
		TextView text = (TextView) directions.findViewById(R.id.outputText);
		// Directions arrive in the background; the text ends up saying north for 1.00 km from the
		// fix to the place.
		waitFor("directions", () -> text.getText().toString().contains("north for 1.00 km"));
		directions.findViewById(R.id.Call).performClick();
		// Call dials the phone number from the place's record.
		assertEquals("tel:609-555-0101", started(directions).getDataString());
	}

	@Test
	public void tappingARentalOpensItsListing() throws Exception {
		MapViewActivity map = openMap();
		markers(map, "Oceanfront Cottage");
		((MapView) map.findViewById(R.id.MapView)).getController().setCenter(new GeoPoint(39651800, -74175500));
		tapCenter(map);
		RentalActivity rental = open(started(map));
		// The listing page is the rental's number followed by the current year.
		assertEquals("http://www.tour-host.example/public/listings/1201/" + Calendar.getInstance().get(Calendar.YEAR) + "/",
				shadowOf(content(rental, WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void rentalSearchPostsTheFormAndShowsTheReplyKeepingCookies() throws Exception {
		LocationListActivity list = launch();
		shadowOf(list).clickMenuItem(R.id.RentalsMenu);
		RentalSearchActivity search = open(started(list));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Button from = (Button) search.findViewById(R.id.AvailableFrom);
		// The date buttons start at May 1 and September 30 of this year.
		assertEquals("05/01/" + year, from.getText().toString());
		assertEquals("09/30/" + year, ((Button) search.findViewById(R.id.AvailableTo)).getText().toString());

		from.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, Calendar.JULY, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is already true still idles the looper once, which runs what the dialog
		// posted.
		waitFor("the picked date", () -> true);
		assertEquals("07/01/" + year, from.getText().toString());
		((EditText) search.findViewById(R.id.PriceTo)).setText("2000");
		((EditText) search.findViewById(R.id.Bedrooms)).setText("2");
		((Spinner) search.findViewById(R.id.RLocation)).setSelection(3);
		search.findViewById(R.id.Search).performClick();
		// The screen keeps its form until the background post returns, then replaces its whole
		// content with a WebView.
		assertFalse("the form stays while the search is under way", content(search, View.class) instanceof WebView);
		waitFor("the reply page", () -> content(search, View.class) instanceof WebView);
		String page = shadowOf(content(search, WebView.class)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Bayside Duplex"));
		// The server filters by the picked dates and by this realty, so those listings must not
		// appear.
		assertTrue("not free then", !page.contains("Oceanfront Cottage"));
		assertTrue("another realty's", !page.contains("Corner Bungalow"));
		// The session cookie that the server set is kept in CookieManager under the site's
		// address.
		assertTrue(CookieManager.getInstance().getCookie("http://www.tour-host.example/").startsWith("SESSIONID="));
	}

	/**
	 * Throws AssertionError instead of IOException so log() can be called inside waitFor's
	 * BooleanSupplier lambdas.
	 */
	private static String log() {
		try {
			return Files.readString(LOG.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The beaches' map, opened from the launcher screen. */
	private static MapViewActivity openMap() throws Exception {
		// Row 0 of the launcher list opens the beaches' map.
		LocationListActivity list = launch();
		shadowOf(list.getListView()).performItemClick(0);
		return open(started(list));
	}

	/**
	 * Waits until overlay 0 names the place, because a fetch may still be replacing the markers,
	 * and then returns that overlay.
	 */
	private static LocationOverlay markers(MapViewActivity map, String name) throws InterruptedException {
		MapView view = (MapView) map.findViewById(R.id.MapView);
		waitFor("a marker for " + name, () -> !view.getOverlays().isEmpty()
				&& names((LocationOverlay) view.getOverlays().get(0)).contains(name));
		return (LocationOverlay) view.getOverlays().get(0);
	}

	/**
	 * A sorted set of the markers' descriptions, in which equal names collapse into one.
	 */
	private static Set<String> names(LocationOverlay markers) {
		Set<String> names = new TreeSet<>();
		for (int i = 0; i < markers.size(); i++)
			names.add(markers.createItem(i).getLocation().Description);
		return names;
	}

	private static void tapCenter(MapViewActivity map) {
		MapView view = (MapView) map.findViewById(R.id.MapView);
		// Down and up at the same point, 5 pixels above the center, with no move between them, so
		// the map sees a tap.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2 - 5);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2 - 5);
	}
}
