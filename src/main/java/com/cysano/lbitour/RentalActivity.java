/*
 * Opens a full-screen WebView on one rental listing page. The URL is built from an int listing id
 * taken from the launching Intent and the current calendar year. JavaScript, zoom controls and
 * wide viewport are turned on before the load, and the window progress bar is set to complete.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RentalActivity extends Activity {

	/** PostMortemReportExceptionHandler */
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);		


		public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            
            
			// Error reporting code
	    	this.postMortem.run();
	    	Thread.setDefaultUncaughtExceptionHandler(postMortem);
            
            // Window features must be requested before setContentView, which is why this runs
            // first.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            Intent intent = getIntent();
            // If the extra is missing, the id is 0 and that page is still loaded.
            int listing_id = intent.getIntExtra(Constants.RENTAL_EXTRA, 0);
            
            WebView  mWebView = new WebView(this);

            setContentView( mWebView );

            WebSettings webSettings = mWebView.getSettings();
            
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            
            webSettings.setUseWideViewPort(true);

            // 10000 is the top of the window progress range, so the bar shows as finished.
            setProgress(10000);
            setProgressBarIndeterminate(false);
            setProgressBarIndeterminateVisibility(false);
            setTitle("www.tour-host.example");
            
            Calendar c = new GregorianCalendar();
            int year = c.get(Calendar.YEAR);
            
            // For listing 42 the path is /public/listings/42/, then the current year and a
            // trailing slash.
            mWebView.loadUrl("http://www.tour-host.example/public/listings/"+listing_id+"/"+year+"/");
        }        

}
