/*
 * Builds a scrolling table of office contact details at startup, read from parallel string-array
 * resources, and ends it with the app version. Each office adds six rows. Phone, website and email
 * values are shown as buttons labelled with the data itself, and three shared click listeners read
 * that label back to start a call, open a viewer or show an email chooser. The post-mortem handler
 * is run and installed as the process-wide uncaught exception handler before any view is built.
 */
package com.cysano.lbitour;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class RealtyActivity extends Activity {

	
	/** PostMortemReportExceptionHandler */
	private PostMortemReportExceptionHandler postMortem = new PostMortemReportExceptionHandler(this);		
	
	/**
	 * Shared by every phone button, so the number dialled is the clicked button's label.
	 * ACTION_CALL places the call directly instead of opening the dialer.
	 */
	private OnClickListener mPhoneListener = new OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			
			
			Intent myIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + b.getText()));
			startActivity(myIntent);
		}
	};

	/**
	 * The label is parsed as a URI and passed to whatever app can view it. If no app handles it,
	 * startActivity throws ActivityNotFoundException.
	 */
	private OnClickListener mWebsiteListener = new OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(b.getText().toString()));
			startActivity(myIntent);
		}

	};

	private OnClickListener mEmailListener = new OnClickListener() {
		public void onClick(View v) {

			Button b = (Button) v;

			Intent itSend = new Intent(Intent.ACTION_SEND);

			itSend.setType("text/plain");
			// EXTRA_EMAIL takes a String array of recipients, so the single address is wrapped in
			// a one-element array.
			itSend.putExtra(Intent.EXTRA_EMAIL, new String[] { b.getText()
					.toString() });

			startActivity(Intent.createChooser(itSend, "Send email"));
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Error reporting code
    	this.postMortem.run();
    	Thread.setDefaultUncaughtExceptionHandler(postMortem);
		
		setContentView(R.layout.realty);

		ScrollView sv = (ScrollView) findViewById(R.id.ScrollView01);

		TableLayout tbl = new TableLayout(this);

		// A ScrollView takes a single direct child, so the table is that child and every later
		// view goes into the table.
		sv.addView(tbl);

		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.logo);
		iv.setAdjustViewBounds(true);
		iv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tbl.addView(iv);

		String office_name[] = getResources().getStringArray(
				R.array.office_name);
		String office_street[] = getResources().getStringArray(
				R.array.office_street);
		String office_city[] = getResources().getStringArray(
				R.array.office_city);
		String office_phone[] = getResources().getStringArray(
				R.array.office_phone);
		String office_website[] = getResources().getStringArray(
				R.array.office_website);
		String office_email[] = getResources().getStringArray(
				R.array.office_email);

		// office_name sets the count. The other five arrays use the same i and must be at least as
		// long, or the loop throws ArrayIndexOutOfBoundsException. For example, two offices give
		// twelve rows under the logo.
		for (int i = 0; i < office_name.length; i++) {
			TableRow tr = new TableRow(this);

			// Name
			TextView tv = new TextView(this);
			tv.setText("Name : ");
			tr.addView(tv);

			tv = new TextView(this);
			tv.setText(office_name[i]);
			tr.addView(tv);

			tbl.addView(tr);

			tr = new TableRow(this);

			// Street
			tv = new TextView(this);
			tv.setText("Street : ");
			tr.addView(tv);

			tv = new TextView(this);
			tv.setText(office_street[i]);
			tr.addView(tv);

			tbl.addView(tr);

			tr = new TableRow(this);

			// City
			tv = new TextView(this);
			tv.setText("City : ");
			tr.addView(tv);

			tv = new TextView(this);
			tv.setText(office_city[i]);
			tr.addView(tv);

			tbl.addView(tr);

			tr = new TableRow(this);

			// Phone
			tv = new TextView(this);
			tv.setText("Phone Num : ");
			tr.addView(tv);

			// A button rather than text, so the shown value is also the click target that
			// mPhoneListener reads back.
			Button btn = new Button(this);

			btn.setText(office_phone[i]);

			btn.setOnClickListener(mPhoneListener);

			tr.addView(btn);

			tbl.addView(tr);

			tr = new TableRow(this);

			// Website
			tv = new TextView(this);
			tv.setText("Website : ");
			tr.addView(tv);

			btn = new Button(this);

			btn.setText(office_website[i]);

			btn.setOnClickListener(mWebsiteListener);

			tr.addView(btn);

			tbl.addView(tr);

			tr = new TableRow(this);

			// Email
			tv = new TextView(this);
			tv.setText("Email : ");
			tr.addView(tv);

			btn = new Button(this);

			btn.setText(office_email[i]);

			btn.setOnClickListener(mEmailListener);

			tr.addView(btn);

			tbl.addView(tr);

		}

		String version = "0";

		PackageInfo pInfo = null;
		// The package name is written out in full. If the lookup throws, version keeps its "0"
		// default and the footer reads "Version 0".
		try {
			pInfo = getPackageManager().getPackageInfo("com.cysano.lbitour",
					PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			// version stays "0"
		}

		if (pInfo != null)
			version = pInfo.versionName;

		TextView legal = new TextView(this);

		legal.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		legal.setHorizontallyScrolling(false);

		legal.setText("Version " + version);

		tbl.addView(legal);

	}

}
