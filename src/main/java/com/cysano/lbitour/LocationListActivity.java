/*
 * Start screen: lists location categories from a string array and opens the map for the one
 * tapped. On creation it asks the server for news newer than the stored last-run stamp, and a
 * nonempty reply posts a notification that opens NewsActivity with the text. Between onStart and
 * onStop it receives GPS updates and stores each position in the shared TourApplication, where
 * DirectionsActivity reads it as the route start. The options menu opens a go-to-listing dialog
 * and the rental search, contact and info screens.
 */
package com.cysano.lbitour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
//
//   LocationListActivity
//
////////////////////////////////////////////////////////////////////////////////

public class LocationListActivity extends ListActivity implements LocationListener
{
	// fields

	private Dialog gotoDialog;
	/**
	 * Both are set in onStart; locationProvider stays null when the device has no GPS provider.
	 */
	private LocationManager locationManager;
	private LocationProvider locationProvider;
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);

	// constants

	private static final int DLG_NOT_CONNECTED = 1;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DLG_NO_LOCATION = 2;
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Events
	//
	////////////////////////////////////////////////////////////////////////////

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		postMortem.run();
		Thread.setDefaultUncaughtExceptionHandler(postMortem);
		setContentView(R.layout.main);

		ListView list = getListView();
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Each array entry has the form id,label, which LocationAdapter parses.
		LocationAdapter la = new LocationAdapter(this, R.array.location_type, android.R.layout.simple_list_item_1);
		setListAdapter(la);

		// Read before the request so the server can return only news after this stamp.
		String lastRun = getTimestamp();

		// grab latest info from web server

		GetTask gt = new GetTask();
		// GetTask shows an alert on failure and otherwise passes the reply to networkFinished.
		gt.execute("http://m.tourserver.example/news.php?r="+Constants.REALTY_NUM+"&t="+lastRun);
	}

	@Override public void onStart()
	{
		super.onStart();

		// check network connectivity

		ConnectivityManager cMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cMgr.getActiveNetworkInfo();
		// A null NetworkInfo means no network is active at all.
		if (nInfo == null || !nInfo.isConnected())
			showDialog(DLG_NOT_CONNECTED);

		// check location services

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		// Updates come no more often than every 60000 ms and only after a move of 1000 metres.
		if (locationProvider != null)
			locationManager.requestLocationUpdates(locationProvider.getName(), 60000, 1000.f, this);
		else
			showDialog(DLG_NO_LOCATION);
	}

	@Override public void onStop()
	{
		super.onStop();

		// remove listener for Location callbacks

		if ((locationManager != null) && (locationProvider != null))
			locationManager.removeUpdates(this);
	}	

	@Override public void onDestroy()
	{
		super.onDestroy();
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Open the map activity for the selected location type.

		LocationType ltype = (LocationType) getListView().getItemAtPosition(position);
		Intent intent = new Intent(Constants.INTENT_MAP_ACTIVITY);
		intent.putExtra(Constants.LOCATION_EXTRA, ltype.Id);
		startActivity(intent);
	}

	/**
	 * The framework calls this the first time showDialog is used with an id; an unknown id yields
	 * null.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		AlertDialog alert;

		switch(id)
		{
		case DLG_NOT_CONNECTED:
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setMessage("No network connection available");
			b1.setCancelable(false);
			b1.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = b1.create();
			break;

		case DLG_NO_LOCATION:
			AlertDialog.Builder b2 = new AlertDialog.Builder(this);
			b2.setMessage("Location services not available.");
			b2.setCancelable(false);
			b2.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = b2.create();
			break;

		default:
			alert = null;
			break;
		}

		return alert;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Location updates
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onLocationChanged(Location loc)
	{
		// Whenever the location changes, we save that to a class
		// variable. This place we are at will be the default starting
		// position later.

		double lt = loc.getLatitude();
		double ln = loc.getLongitude();

		TourApplication ta = (TourApplication)getApplication();
		// Kept in the application object so the position outlives this activity and other screens
		// can read it.
		ta.Latitude = lt;
		ta.Longitude = ln;
	}

	/**
	 * Provider and status changes are ignored, and the last stored position is kept.
	 */
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

	////////////////////////////////////////////////////////////////////////////
	//
	// Local functions
	//
	////////////////////////////////////////////////////////////////////////////

	public void networkFinished(String data)
	{
		// if the server returned news, display a notification
		
		if (!"".equals(data))
		{
			// An empty reply means no news; any other text is passed whole to NewsActivity.
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Notification notify = new Notification (android.R.drawable.star_on, "News", System.currentTimeMillis());

			Intent intent = new Intent(this, NewsActivity.class);
			intent.putExtra(Constants.NEWS_EXTRA, data);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so a tap
			// opens the latest news text.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notify.setLatestEventInfo(getApplicationContext(), "News", "Latest news available", pIntent);
			
			nm.notify(Constants.NOTIFY_NEWS, notify);
		}
	}

	private String getTimestamp()
	{
		SharedPreferences prefs = getSharedPreferences (Constants.PREFS_PRIVATE, MODE_PRIVATE);
		// Returns the saved KEY_LASTRUN string, or NewsDate.getInitialDate() when none has been
		// saved.
		return prefs.getString(Constants.KEY_LASTRUN, NewsDate.getInitialDate());
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Menu events
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;

		// Each handled item returns true to mark the event consumed, and other items go to the
		// base class.
		switch (item.getItemId())
		{
		case R.id.GotoMenu:				// Goto
			// A new dialog is built on each selection and kept in gotoDialog so mOKListener can
			// read its text field.
			gotoDialog = new Dialog(this);
			gotoDialog.setContentView(R.layout.gotolisting);
			gotoDialog.setTitle("Go to listing");
			Button gotoOK = (Button)gotoDialog.findViewById(R.id.GotoOK);
			gotoOK.setOnClickListener(mOKListener);
			gotoDialog.show();
			ret = true;
			break;
		case R.id.RentalsMenu:			// Rentals
			Intent rentals = new Intent(Constants.INTENT_RENTAL_SEARCH);
			startActivity(rentals);
			ret = true;
			break;
		case R.id.ContactMenu:		    // Contact info
			Intent realty = new Intent(Constants.INTENT_REALTY);
			startActivity(realty);
			ret = true;
			break;
		case R.id.InfoMenu:
			Intent tourInfo = new Intent(Constants.INTENT_INFO);
			startActivity(tourInfo);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Shows the error in a modal alert that only its OK button closes.
	 */
	public void showNetworkAlert(String error)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage("Error " + error);
		b.setCancelable(false);
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = b.create();
		alert.show();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Private subclasses
	//
	////////////////////////////////////////////////////////////////////////////

	private class GetTask extends AsyncTask<String, Integer, String> 
	{
		private String error;

		@Override
		protected String doInBackground(String... urls)
		{
			try
			{
				return HttpHelper.get(urls[0]);
			}
			catch (IOException e)
			{
				// The message is kept for onPostExecute, and returning null tells it that the
				// request failed.
				error = e.getMessage();
				return null;
			}
		}

		/**
		 * Runs on the UI thread, so it can post the notification or show the alert.
		 */
		protected void onPostExecute(String data)
		{
			if (data == null)
				showNetworkAlert(error);
			else
				networkFinished(data);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Button listeners
	//
	////////////////////////////////////////////////////////////////////////////
	
	private View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			EditText tb = (EditText)gotoDialog.findViewById(R.id.ListingNum);
			// Dismissed before parsing, so the dialog closes even when the entry is not a number.
			gotoDialog.dismiss();
			// The entered text is read as an integer listing number for the rental screen; text
			// that is no such number opens nothing.
			int rentalId;
			try
			{
				rentalId = Integer.parseInt(tb.getText().toString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			Intent intent = new Intent(Constants.INTENT_RENTAL);
			// The listing number is sent as an int, the same type LocationOverlay.onTap sends.
			intent.putExtra(Constants.RENTAL_EXTRA, rentalId);
			startActivity(intent);
		}
	};

}
