/*
 * Shows directions to the destination chosen on the map and offers a button to call it. onCreate
 * reads the destination and the last known position from the shared TourApplication object, falls
 * back to the default start point when no position is stored, and starts a background GetTask
 * request for the route. The task hands the reply to networkFinished on the UI thread, which
 * renders it as HTML, or hands the error message to showNetworkAlert.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

public class DirectionsActivity extends Activity
{
	private LocationItem dest;
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);

	////////////////////////////////////////////////////////////////////////////
	//
	// Events
	//
	////////////////////////////////////////////////////////////////////////////

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// The handler is run once, then installed as the default uncaught-exception handler for
		// threads without their own.
		postMortem.run();
		Thread.setDefaultUncaughtExceptionHandler(postMortem);
		setContentView(R.layout.directions);

		ImageButton btn = (ImageButton)findViewById(R.id.Call);
		btn.setImageResource(android.R.drawable.ic_menu_call);
		btn.setOnClickListener(mCallListener);

		TourApplication app = (TourApplication)getApplication();
		// Destination must already be set, as LocationOverlay.onTap does before it starts this
		// screen, because dest.Description is read below.
		dest = app.Destination;

		double lt = app.Latitude;
		double ln = app.Longitude;
		// Exactly 0.0 means LocationListActivity.onLocationChanged has not stored a position yet;
		// each coordinate falls back on its own.
		if (lt == 0.0) lt = Constants.INIT_LATITUDE;
		if (ln == 0.0) ln = Constants.INIT_LONGITUDE;

		setTitle(dest.Description);

		GetTask gt = new GetTask();
		gt.execute("http://m.tourserver.example/directions.php?from="+lt+","+ln+"&to="+dest.Latitude+","+dest.Longitude);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Local functions
	//
	////////////////////////////////////////////////////////////////////////////

	public void networkFinished(String data)
	{
		// A reply of only a line break carries no route, so the view keeps its current text.
		if (!"\r\n".equals(data))
		{
			TextView tv = (TextView)findViewById(R.id.outputText);
			tv.setText(Html.fromHtml(data), TextView.BufferType.SPANNABLE);
		}
	}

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

		protected void onPostExecute(String data)
		{
			// Runs on the UI thread, so it can update views or show the alert directly.
			if (data == null)
				showNetworkAlert(error);
			else
				networkFinished(data);
		}
	}

	private class PostTask extends AsyncTask<String, Integer, String> 
	{
		private String error;

		@Override
		protected String doInBackground(String... urls)
		{
			try
			{
				return HttpHelper.post(urls[0]);
			}
			catch (IOException e)
			{
				error = e.getMessage();
				return null;
			}
		}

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

	private View.OnClickListener mCallListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// ACTION_CALL places the call at once with the destination's phone number rather than
			// opening the dialer.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dest.PhoneNum));
			startActivity(intent);
		}
	};
}
