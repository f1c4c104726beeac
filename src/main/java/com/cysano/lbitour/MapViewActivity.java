/*
 * Shows a map screen and fills it with markers for the visible area. The center comes from the
 * instance retained across rotation, else the last GPS fix stored in TourApplication, else a fixed
 * default. A one-second timer starts two chained HTTP requests through GetTask, first locations
 * and then rentals, with requestState telling networkFinished which response has arrived. The two
 * parsed lists are merged into one overlay that replaces any earlier markers. An ad image is
 * loaded in the background and fades out after five seconds.
 */
package com.cysano.lbitour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MapViewActivity extends MapActivity implements LocationListener  {

	/**
	 * Request states; STATE_LOCATION is also the default when the intent carries no
	 * LOCATION_EXTRA.
	 */
	private final static int STATE_LOCATION = 1;
	private final static int STATE_RENTAL = 2;

	/**
	 * Tells networkFinished whether the current GetTask response holds locations or rentals;
	 * getLocations resets it to STATE_LOCATION.
	 */
	private int requestState;
	/**
	 * Created as a field, before onCreate installs it, so it captures the handler that was the
	 * default before this screen.
	 */
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);
	private MapView mapView;
	private Drawable blueIcon;
	private Drawable greenIcon;
	private MapController mapController;
	private MapLocation mapLocation;
	private LocationManager locationManager;
	private LocationProvider locationProvider;
	/**
	 * Latest request in flight; mapMoved cancels it so two request chains never share
	 * requestState.
	 */
	private GetTask gt;
	/**
	 * Kept from the location response until the rental response arrives and both are merged into
	 * items.
	 */
	private LocationItem locations[];
	private LocationItem items[];
	private int locationType;
	private ImageView adImage;
	private String deviceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends the report saved by an earlier crash, if any, through an email intent, then
		// installs the handler for this run.
		postMortem.run();
		Thread.setDefaultUncaughtExceptionHandler(postMortem);
		setContentView(R.layout.map);
		//
		// Set up the map
		//
		mapView = (MapView)findViewById(R.id.MapView);
		//
		// Make icons
		//
		blueIcon = getResources().getDrawable(R.drawable.blue_markera);
		//Define a new Drawable object from R.drawable.green_markera
		greenIcon = this.getResources().getDrawable(R.drawable.green_markera);
		// Sent in both the ad and the ad-click URLs.
		deviceId = DeviceId.getDeviceId(this);

	}

	private class InitTimerTask implements Runnable {
		@Override
		public void run() {
			getLocations();
		}
	}

	public void onStart() {
		super.onStart();
		// 
		// Get the Location Manager and use the GPS location service
		//
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Null on devices without GPS; no updates are then requested, and the center falls back to
	    // the stored or default point.
	    locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
	   
		if (locationProvider != null) {
			// Updates come at most every 60000 ms and only after 1000 m of movement.
			locationManager.requestLocationUpdates(locationProvider.getName(), 60000, 1000.f, this);
		}
		mapController = mapView.getController();
		mapController.setZoom(17);
		mapView.setBuiltInZoomControls(true);
		//
		// Center Map on the retained center, else the last GPS location, else a default point
		//
		double lat = Constants.INIT_LATITUDE;
		double lon = Constants.INIT_LONGITUDE;
		// Non-null only after a configuration change such as a rotation, because
		// onRetainNonConfigurationInstance hands back mapLocation.
		mapLocation = (MapLocation) getLastNonConfigurationInstance();
		if (mapLocation == null) {
			mapLocation = new MapLocation();
			TourApplication app = (TourApplication) getApplication();
			// A value of 0.00 means no fix has been stored yet, so each coordinate keeps its
			// default on its own.
			if (app.Latitude != 0.00) lat = app.Latitude;
			if (app.Longitude != 0.00) lon = app.Longitude;
		} else {
			lat = mapLocation.Lat; //allows rotate screen to maintain current center
			lon = mapLocation.Lng;
		}
		locationType = getIntent().getIntExtra(Constants.LOCATION_EXTRA, STATE_LOCATION);
		// GeoPoint takes microdegrees: a latitude of 40.123456 becomes 40123456.
		GeoPoint center = new GeoPoint((int)(lat*1000000), (int)(lon*1000000));
		mapController.setCenter(center);
		// Records this center as the reference that mapMoved compares against.
		mapLocation.setLocation(mapView);
		MapLocation.outOfBounds(mapView);
		
		adImage = (ImageView) findViewById(R.id.adImage);
		// Fetched in the background. On any failure getBitmapUrl shows an error dialog and returns
		// null, leaving the view without an image.
		new AdTask().execute("http://m.tourguide.example/ad.php?d="+deviceId+"&r="+Constants.REALTY_NUM);
		adImage.setOnClickListener(mAdListener);
		adImage.setVisibility(View.VISIBLE);

		// Starts the fade after 5 s; mFadeListener hides the image once the fade ends.
		AdTimer ad = new AdTimer();
		// Schedule it to start after 5 sec
		new Handler().postDelayed(ad, 5*1000);

		//
		// Set a timer to fire one second to load location info as soon as we get centered.
		//
		Runnable task = new InitTimerTask();
		// One-shot, one second later on the UI thread, so getBoxString reads the settled center and span.
		new Handler().postDelayed(task,  1*1000);
	}

	private class AdTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			// Runs off the UI thread; onPostExecute then sets the result on the UI thread, even
			// when it is null.
			return getBitmapUrl(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			adImage.setImageBitmap(bm);
		}
	}

	private class AdTimer implements Runnable {

		@Override
		public void run() {
	       Animation fadeAnim = AnimationUtils.loadAnimation(MapViewActivity.this,
	                R.anim.fade);
	   
	       fadeAnim.setAnimationListener(mFadeListener);
	       adImage.startAnimation(fadeAnim);
		}
	
	}

    private View.OnClickListener mAdListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://m.tourguide.example/ad_click.php?d="+deviceId+"&r="+Constants.REALTY_NUM));
            startActivity(browserIntent);
        }
    };

    /**
     * Sets the view to GONE so the faded ad no longer takes up layout space.
     */
    private Animation.AnimationListener mFadeListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            adImage.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}
    };

    /**
     * Builds "swLon,swLat,neLon,neLat" from the current center and span. Example: center latitude
     * 40000000 with span 20000 gives half 10000, so the SW latitude is 39.99 and the NE latitude
     * is 40.01.
     */
    private String getBoxString() {
    	int latspan = mapView.getLatitudeSpan()/2;
    	int lngspan = mapView.getLongitudeSpan()/2;
    	GeoPoint center = mapView.getMapCenter();
    	GeoPoint nepoint = new GeoPoint(center.getLatitudeE6()+latspan,center.getLongitudeE6()+lngspan);
    	GeoPoint swpoint = new GeoPoint(center.getLatitudeE6()-latspan,center.getLongitudeE6()-lngspan);
		return   swpoint.getLongitudeE6()/1000000.0+","+
		 swpoint.getLatitudeE6()/1000000.0+","+
		 nepoint.getLongitudeE6()/1000000.0+","+
		 nepoint.getLatitudeE6()/1000000.0;
    }

	/**
	 * Starts the chain: the location response triggers the rental request in networkFinished.
	 */
	private void getLocations() {
        requestState = STATE_LOCATION;
        gt = new GetTask();
        gt.execute("http://m.tourguide.example/location.php?t="+locationType+"&r="+Constants.REALTY_NUM+"&BBOX="+
        			getBoxString());
	}
	
	/**
	 * On IOException the result is null and the message is kept in error; onPostExecute then shows
	 * the alert instead of parsing.
	 */
	private class GetTask extends AsyncTask<String, Integer, String> {
    	private String error;
        @Override
        protected String doInBackground(String... urls) {
        	String res = null;
        	try {
        		res = HttpHelper.get(urls[0]);
        	} catch (IOException e) {
        		error = e.getMessage();
        	}
        	return res;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (result == null) {
        		showNetworkAlert(error);
        	} else {
        		networkFinished(result);
        	}
        }
	}
    
    /**
     * Runs on the UI thread from onPostExecute, so it may touch mapView and start the next task.
     */
    private void networkFinished(String result) {

		switch (requestState) {
		case STATE_LOCATION: 
			if (result != "\r\n") {
				ParseLocation lp = new ParseLocation(result,false);
				locations = lp.Parsed;
			}
			// Set before the next execute so the coming response takes the rental branch.
			requestState = STATE_RENTAL;
	        gt = new GetTask();
	        gt.execute("http://m.tourguide.example/rental.php?r="+Constants.REALTY_NUM+"&BBOX="+
	        			getBoxString());
			break;
		case STATE_RENTAL:
			LocationItem rentals[] = new LocationItem[1];
			if (result != "\r\n") {
				ParseLocation ll = new ParseLocation(result,true);
				rentals = ll.Parsed;
			}
			//
			// Combine locations and rentals
			//
			items = new LocationItem[locations.length+rentals.length];
			System.arraycopy(locations, 0, items, 0, locations.length);
			System.arraycopy(rentals, 0, items, locations.length, rentals.length);
			ArrayList<LocationOverlayItem> places = new ArrayList<LocationOverlayItem>();
			for (int i = 0; i < items.length; i++) {
				LocationItem item = items[i];
				// Every item gets the green icon; blueIcon is passed to the overlay separately.
				places.add(new LocationOverlayItem(item, greenIcon));
			}
			LocationOverlay customOverlay = new LocationOverlay(blueIcon, places, this);
			// Clearing first replaces the old markers, so repeated map moves do not pile up
			// overlays.
			mapView.getOverlays().clear();
			mapView.getOverlays().add(customOverlay);
			mapView.invalidate();
			break;
		}
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mapLocation;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		// Updates stop while paused; onResume registers them again if a GPS provider exists.
		locationManager.removeUpdates(this); 
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationProvider != null) {
			locationManager.requestLocationUpdates(locationProvider.getName(), 60000, 1000.f, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (locationManager != null && locationProvider != null) {
			locationManager.removeUpdates(this); 
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Only stores the fix for later centering in onStart; the map is not recentered here.
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		TourApplication app = (TourApplication) getApplication();
		app.Latitude = lat;
		app.Longitude = lon;
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	
	}

	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Refetches only when compareLocation reports more than 5; the new center then becomes the
	 * reference for the next comparison.
	 */
	public void mapMoved() {
		if (mapLocation.compareLocation(mapView) > 5) {
			mapLocation.setLocation(mapView);
			// Cancels with interrupt so the old response does not reach networkFinished after
			// requestState is reset.
			if (gt.getStatus() != AsyncTask.Status.FINISHED ) gt.cancel(true);
			getLocations();
		}
		MapLocation.outOfBounds(mapView);
	}

	/**
	 * Not cancelable; only OK closes the dialog. Callable from any thread (AdTask calls it from its
	 * background thread); the dialog is shown on the UI thread.
	 */
	public void showNetworkAlert(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
				builder.setMessage("Error "+ error)
				       .setCancelable(false)
				       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	 
	
	/**
	 * Returns null on any exception, after queuing an error dialog; decodeStream can also return
	 * null for data it cannot decode.
	 */
	private Bitmap getBitmapUrl(String loc) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(loc);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			showNetworkAlert(e.getMessage());			
		}
		return bm;
	}
	
}
