/*
 * Collects rental search criteria from a form and posts them to the listing host's search endpoint
 * off the UI thread, then replaces the form with a WebView showing the returned HTML. The two date
 * buttons hold their value as MM/dd/yyyy label text, and dateToString and stringToDate convert
 * between that text and calendars. The available field remembers which button opened the date
 * picker, so the picker writes its result back to that button. After the POST, the HTTP client's
 * cookies are copied into the WebView cookie store so the page shown keeps the server session.
 * Network errors from the worker thread reach the user through showNetworkAlert.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RentalSearchActivity extends Activity {

	/** PostMortemReportExceptionHandler */
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);		

	
	/**
	 * Set on each date-button click and read when the picker returns, so the chosen date goes to
	 * the button that opened the dialog.
	 */
	private Button available;
	
	private static final int BUFSIZE = 1024;

	private OnClickListener mAvailableListener = new OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			available = b;
            
            // The picker opens on the date already on the button. stringToDate gives a zero-based
            // month, which is what DatePickerDialog also expects.
            Calendar sd = stringToDate(available.getText().toString());
            
            DatePickerDialog dp = new DatePickerDialog(RentalSearchActivity.this, 
            		mPickerListener,
            		sd.get(Calendar.YEAR), sd.get(Calendar.MONTH), sd.get(Calendar.DAY_OF_MONTH));
            dp.show();

		}

	};

	private DatePickerDialog.OnDateSetListener mPickerListener = 
        new DatePickerDialog.OnDateSetListener() {

	// month arrives zero-based and goes straight into Calendar.set. The time of day stays at the
	// current time, which dateToString then drops.
	public void onDateSet(DatePicker view, int year, 
				int month, int day) {
	    GregorianCalendar gregCal = new GregorianCalendar();
	    gregCal.set(year, month, day);
	    available.setText(dateToString(gregCal.getTime()));
	    
	}
	};
	

	private OnClickListener mSearchListener = new OnClickListener() {
		public void onClick(View v) {
			Activity act = RentalSearchActivity.this;
			EditText priceFrom = (EditText) act.findViewById(R.id.PriceFrom);
			EditText priceTo = (EditText) act.findViewById(R.id.PriceTo);

			Button availableFrom = (Button) act.findViewById(R.id.AvailableFrom);
			Button availableTo = (Button) act.findViewById(R.id.AvailableTo);
			
			Spinner location = (Spinner) act.findViewById(R.id.RLocation);
			EditText bedrooms = (EditText) act.findViewById(R.id.Bedrooms);
			EditText bathrooms = (EditText) act.findViewById(R.id.Bathrooms);

			// The range comes from the buttons' label text, so what is posted is exactly what the
			// buttons show.
			Calendar sd = stringToDate(availableFrom.getText().toString());
			Calendar ed = stringToDate(availableTo.getText().toString());
			
			DefaultHttpClient  client = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost( "http://www.tour-host.example/public/" + "do_search.asp");

		    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		    nvps.add(new BasicNameValuePair("realty", Constants.REALTY_ID));
		    nvps.add(new BasicNameValuePair("price_from", priceFrom.getText().toString()));
		    nvps.add(new BasicNameValuePair("price_to", priceTo.getText().toString()));
		    nvps.add(new BasicNameValuePair("available_season", "1"));
		    nvps.add(new BasicNameValuePair("available_type", "32"));
		    // Calendar months are zero-based, so one is added. A start button reading 05/01 plus a
		    // year posts start_month 5 and start_day 1.
		    nvps.add(new BasicNameValuePair("start_month", String.valueOf((sd.get(Calendar.MONTH)+1))));
		    nvps.add(new BasicNameValuePair("start_day", String.valueOf(sd.get(Calendar.DATE))));
		    nvps.add(new BasicNameValuePair("start_year", String.valueOf(sd.get(Calendar.YEAR))));
		    nvps.add(new BasicNameValuePair("end_month", String.valueOf(ed.get(Calendar.MONTH)+1)));
		    nvps.add(new BasicNameValuePair("end_day",String.valueOf(ed.get(Calendar.DATE))));
		    nvps.add(new BasicNameValuePair("end_year", String.valueOf(ed.get(Calendar.YEAR))));
		    // The selected spinner item is cast to LocationType, and only its Id field is sent to
		    // the server.
		    LocationType lt = (LocationType)location.getSelectedItem();
		    nvps.add(new BasicNameValuePair("location", String.valueOf(lt.Id)));
	        nvps.add(new BasicNameValuePair("structure", "0"));
	        nvps.add(new BasicNameValuePair("style", "0"));
	        nvps.add(new BasicNameValuePair("section", "0"));
		    // Typed text is sent as is, including empty strings. No number check is done here.
		    nvps.add(new BasicNameValuePair("min_bedrooms", bedrooms.getText().toString()));
		    nvps.add(new BasicNameValuePair("min_bathrooms", bathrooms.getText().toString()));
	        
		    // Create a custom response handler
		    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		        // Runs on the worker thread inside client.execute. It decodes the body with the
		        // entity's declared charset, or UTF-8 if none, reading 1024 chars at a time. On
		        // IOException it shows an alert and returns null without touching the screen, so
		        // the form stays in place.
		        public String handleResponse(
		                final HttpResponse response) {
		            HttpEntity entity = response.getEntity();
		            StringBuffer ret = new StringBuffer();
		            
		            try {

		                // Decoded as a whole stream, so a character split between two reads stays whole.
		                String charset = EntityUtils.getContentCharSet(entity);
		                InputStreamReader reader = new InputStreamReader(entity.getContent(), charset != null ? charset : HTTP.UTF_8);
		                char[] buf = new char[BUFSIZE];

		                while (true) {
		                    int count = reader.read(buf);
		                    if (count == -1) break;
		                    ret.append(buf, 0, count);
		                }
		                
		            } catch (IOException e) {
		            	showNetworkAlert(e.getMessage());
		            	return null;
		            }

		            CookieStore cookies = client.getCookieStore();
		            CookieManager cm = CookieManager.getInstance();
		            // Session cookies already in the WebView store are removed before the client's
		            // cookies are copied in, so the next page uses the session from this POST.
		            // Each cookie is stored as name=value against the host root, without its own
		            // domain, path or expiry.
		            cm.removeSessionCookie();
		            List<Cookie> cookieList = cookies.getCookies();		            
		            
		            for( Cookie c : cookieList ) {
		            	cm.setCookie("http://www.tour-host.example/", c.getName() + "=" + c.getValue());
		            }

		            // The page is shown on the UI thread; this handler runs on the search's own thread.
		            runOnUiThread(new Runnable() {
		            	public void run() {
		            		Activity act = RentalSearchActivity.this;
		            
		            		WebView  mWebView = new WebView(act);

		            		act.setContentView(mWebView);

		            		WebSettings webSettings = mWebView.getSettings();
		            
		            		webSettings.setJavaScriptEnabled(true);
		            		webSettings.setBuiltInZoomControls(true);
		            
		            		webSettings.setUseWideViewPort(true);

		            		String encode = "UTF-8";
		            
		            		// The Content-Encoding header value, or UTF-8 when that header is
		            		// absent, is what gets passed as the encoding argument of
		            		// loadDataWithBaseURL.
		            		if( null == response.getFirstHeader("Content-Encoding") ){
		            			encode = "UTF-8";
		            		}
		            		else {
		            			encode = response.getFirstHeader("Content-Encoding").getValue();
		            		}
		            
		            		act.setProgress(10000);
		            		act.setProgressBarIndeterminate(false);
		            		act.setProgressBarIndeterminateVisibility(false);
		            		act.setTitle("www.tour-host.example");

		            		// The base URL makes relative links and resources in the returned HTML
		            		// resolve under /public/ on the host, where the copied cookies apply.
		            		mWebView.loadDataWithBaseURL( "http://www.tour-host.example/public/", ret.toString(), "text/html", encode, null);
		            	}
		            });

		            // Handed back to client.execute, whose result the worker thread does not use.
		            return ret.toString();
		        }

		    };
		    
		    // The progress bar shows busy before the thread starts. The UI-thread runnable in the
		    // response handler sets it back to complete.
		    act.setProgressBarIndeterminate(true);
		    act.setProgress(1000);
            act.setProgressBarIndeterminateVisibility(true);

		    
			try {
				postRequest.setEntity( new UrlEncodedFormEntity(nvps, HTTP.UTF_8) );
			} catch (UnsupportedEncodingException e1) {
			}

			// Sent from its own thread, so that the UI thread never waits on the network.
			new Thread() {
				public void run() {
					try {
						client.execute(postRequest, responseHandler);
					} catch (ClientProtocolException e) {
						showNetworkAlert(e.getMessage());
					} catch (IOException e) {
						showNetworkAlert(e.getMessage());
					}
				}
			}.start();
			
		}

	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		
		// Error reporting code
    	this.postMortem.run();
    	Thread.setDefaultUncaughtExceptionHandler(postMortem);
		
		
		// Must come before setContentView. The search later drives this window progress bar.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.rental);
		
		// The default range runs from the first of May to the thirtieth of September of the
		// current year. The MONTH values 4 and 8 are zero-based.
		GregorianCalendar c = new GregorianCalendar();
		c.set(GregorianCalendar.MONTH, 4);
		c.set(GregorianCalendar.DAY_OF_MONTH, 1);
		Date sd = c.getTime();

		Button start = (Button) findViewById(R.id.AvailableFrom);
		start.setText(dateToString(sd));

		start.setOnClickListener(mAvailableListener);

		Button end = (Button) findViewById(R.id.AvailableTo);
		// The same calendar is reused after sd was taken. Setting the month before the day keeps
		// the in-between date valid: first of May, then first of September, then the thirtieth.
		c.set(GregorianCalendar.MONTH, 8);
		c.set(GregorianCalendar.DAY_OF_MONTH, 30);
		Date ed = c.getTime();

		end.setText(dateToString(ed));
		end.setOnClickListener(mAvailableListener);

		Spinner loc = (Spinner) findViewById(R.id.RLocation);
		LocationAdapter la = new LocationAdapter(this, R.array.location,
				android.R.layout.simple_spinner_item);
		loc.setAdapter(la);

		Button search = (Button) findViewById(R.id.Search);
		search.setOnClickListener(mSearchListener);
		
        // The CookieSyncManager singleton must exist before onResume and onPause call getInstance.
        // Syncing then runs only while the activity is in the foreground.
        CookieSyncManager.createInstance(this);
	}

	@Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
	
	
	/**
	 * Produces zero-padded month/day/year text that stringToDate can parse back. FieldPosition(0)
	 * only fills the required argument, and its result is not read.
	 */
	private String dateToString(Date in) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		StringBuffer s = new StringBuffer();
        FieldPosition fp = new FieldPosition(0);

		sdf.format(in, s, fp);
		
		return s.toString();
	}

	/**
	 * Splits on "/" and reads the parts as month, day and year, subtracting one from the month.
	 * For example, "09/30/" plus a year gives MONTH 8 and day 30. Text without three numeric parts
	 * throws ArrayIndexOutOfBoundsException or NumberFormatException. The calendar starts from
	 * now, so hours and minutes keep the current time.
	 */
	private Calendar stringToDate(String in) {
		//MM/dd/yyyy
		String s[] = in.split("/");
		
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.set(Calendar.YEAR, Integer.parseInt(s[2]));
		gc.set(Calendar.MONTH, (Integer.parseInt(s[0])-1));
		gc.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s[1]));

		return gc;
	}
	
	/**
	 * Callable from any thread; the dialog is shown on the UI thread.
	 */
	public void showNetworkAlert(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog cannot be cancelled with back, so only the OK button dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(RentalSearchActivity.this);
				builder.setMessage("Error " + msg)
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

}
