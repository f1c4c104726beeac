/*
 * Shows HTML news passed in the intent, with tappable links, and dismisses the news notification.
 * It records the current time under KEY_LASTRUN in the private preferences, and its Quit button
 * opens LocationListActivity.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewsActivity extends Activity {
 	
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);
	
	  public void onCreate(Bundle icicle) {
		   super.onCreate(icicle);
		   // Sends any crash report saved from an earlier run before installing this screen's
		   // handler.
		   postMortem.run();
		   Thread.setDefaultUncaughtExceptionHandler(postMortem);
		   setContentView(R.layout.news);
	       NotificationManager mNotificationManager = 
	    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	       // Dismisses the news notification once the news is open.
	       mNotificationManager.cancel(Constants.NOTIFY_NEWS);
		   String news = getIntent().getStringExtra(Constants.NEWS_EXTRA);
	       TextView output = (TextView) findViewById(R.id.newsText);
	       // Without LinkMovementMethod the links in the HTML spans would show but not respond to
	       // taps.
	       output.setMovementMethod(LinkMovementMethod.getInstance()); 
	       output.setText(Html.fromHtml(news), TextView.BufferType.SPANNABLE);
	       Button quit = (Button) findViewById(R.id.Quit);
	       quit.setOnClickListener(mQuitListener);
	       setTimestamp(NewsDate.getCurrentDate());
	  }
	  
	    private View.OnClickListener mQuitListener = new View.OnClickListener() {
	        public void onClick(View arg0) {
	            Intent newsIntent = new Intent(NewsActivity.this,LocationListActivity.class);
	            startActivity(newsIntent);
	        }
	    };
	    
	    /**
	     * Stores KEY_LASTRUN in yyyyMMddHHmmss form.
	     */
	    private void setTimestamp(String timestamp) {
			// commit writes synchronously, so the timestamp is stored before the method returns.
			SharedPreferences prefs = getSharedPreferences(Constants.PREFS_PRIVATE, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constants.KEY_LASTRUN, timestamp);
			editor.commit();
	    }
}
