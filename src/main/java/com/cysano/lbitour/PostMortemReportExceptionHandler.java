package com.cysano.lbitour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Saves a crash report to a private file and offers it through an email app. run() sends a report
 * saved by an earlier crash.
 */
public class PostMortemReportExceptionHandler   
implements java.lang.Thread.UncaughtExceptionHandler, Runnable {

	public static final String ExceptionReportFilename = "postmortem.trace";
	private static final String MSG_SENDTO = "crash-reports@mail.example";
	private static final String MSG_SUBJECT_TAG = "LBITour Exception Report";
	private static final String MSG_BODY = "Please submit this bug report so we can make this application better!";
	private Activity mApp = null;                                  // Application Context
	/**
	 * Read at construction, before this object is installed, so it holds the previous default
	 * handler to chain to; an earlier screen's handler is skipped for the one it chains to.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	//---------------------------------------------
	public PostMortemReportExceptionHandler(Activity aApp) { // Constructor.
		mApp = aApp;
		if (mDefaultUEH instanceof PostMortemReportExceptionHandler) mDefaultUEH = ((PostMortemReportExceptionHandler) mDefaultUEH).mDefaultUEH;
	} // PostMortemReportExceptionHandler(...)



	//---------------------------------------------
	public void uncaughtException(Thread t, Throwable e) {  // The uncaught exception handler for your application.
		// Save first, then hand on so the usual crash handling still follows.
		this.submit(e);
		mDefaultUEH.uncaughtException(t, e);
	} // uncaughtException(...)



	//---------------------------------------------
	public String getDebugReport(Throwable aException) {     // Formatted text of debug report for given exception.
		// "#0." numbers frames as "1.", "2.", and so on.
		NumberFormat theFormatter = new DecimalFormat("#0.");
		String theErrReport = "";

		theErrReport += mApp.getPackageName() + " generated the following exception:\n";
		theErrReport += aException.toString() + "\n\n";

		// Only the direct cause is listed, not causes of the cause.
		StackTraceElement[] theStackTrace = aException.getStackTrace(); if (theStackTrace.length > 0) {
			theErrReport += "--------- Stack trace ---------\n";
			for (int i=0; i<theStackTrace.length; i++) theErrReport +=
				theFormatter.format(i+1) + "\t" + theStackTrace[i].toString() + "\n";
			theErrReport += "-------------------------------\n\n";
		} // if

		Throwable theCause = aException.getCause(); if (theCause != null) {
			theErrReport += "----------- Cause -----------\n";
			theErrReport += theCause.toString() + "\n\n";
			theStackTrace = theCause.getStackTrace();
			for (int i=0; i<theStackTrace.length; i++) theErrReport +=
				theFormatter.format(i+1) + "\t" + theStackTrace[i].toString() + "\n";
			theErrReport += "-----------------------------\n\n";
		} // if
		
		PackageManager pm = mApp.getPackageManager(); PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(mApp.getPackageName(), 0 );
		} catch (PackageManager.NameNotFoundException e) { // Should not happen
			// Placeholder version info so the report still builds.
			pi = new PackageInfo();
			pi.versionName = "unknown"; pi.versionCode = 69;
		} // catch

		Date theDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
		theErrReport += "-------- Environment --------\n";
		theErrReport += "Time\t=" +sdf.format(theDate) + "\n";
		theErrReport += "Device\t=" + Build.FINGERPRINT + "\n";
		// Read by reflection so a Build without MANUFACTURER still gives a report. Any failure
		// omits the Make line.
		try { Field theField = Build.class.getField("MANUFACTURER"); theErrReport += "Make\t=" + theField.get( null ) + "\n"; }
		catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) { } // In case field does not exist etc..
		theErrReport += "Model\t=" + Build.MODEL + "\n";
		theErrReport += "Product\t=" + Build.PRODUCT + "\n";
		theErrReport += "App\t\t=" + mApp.getPackageName() + ", version " + pi.versionName + " (build " + pi.versionCode + ")\n";
		theErrReport += "Locale=" + mApp.getResources().getConfiguration().locale.getDisplayName() + "\n";
		theErrReport += "-----------------------------\n\n";
		theErrReport += "END REPORT.";
		return theErrReport;
	} // getDebugReport(...)


	
	//---------------------------------------------
	protected void saveDebugReport(String aReport) {         // Saves debug report of latest exception.
		try {
			// MODE_PRIVATE overwrites, so only the latest crash is kept.
			FileOutputStream theFile = mApp.openFileOutput(ExceptionReportFilename, Context.MODE_PRIVATE);
			theFile.write(aReport.getBytes()); theFile.close();
		} catch (IOException e) { } // ignore
	} // saveDebugReport(...)



	//---------------------------------------------
	public void sendDebugReportToAuthor() {                  // Open an email activity so user can email the saved report.
        try { // Collect saved exception trace
            String theTrace = "";
            // A missing file means nothing to send. The file is deleted only after an email
            // activity was started, otherwise it stays for the next run.
            BufferedReader theReader = new BufferedReader( new InputStreamReader(mApp.openFileInput(ExceptionReportFilename))); while (true) {
                String theLine = theReader.readLine();
                if (theLine == null) {
                    if (sendDebugReportToAuthor(theTrace)) { 
                        mApp.deleteFile(ExceptionReportFilename); // Done sending; delete saved trace
                    } // if
                    break;
                } // if
                theTrace += theLine + "\n";
            } // while
            theReader.close();
            
        } catch (FileNotFoundException e) { /* Report file doesn't exist. */ 
        } catch (IOException e) { } // ignore
	} // sendDebugReportToAuthor(...)



	//---------------------------------------------
	public Boolean sendDebugReportToAuthor(String aReport) { // Open an email activity so user can email the given report.

		// A null report returns true, so the caller would treat it as sent.
		final Boolean HAS_RECIPS = true;
		final Boolean NO_RECIPS = false;
		
		if (aReport != null) {
			Intent theIntent = new Intent( android.content.Intent.ACTION_SEND );
			String theSubject = mApp.getTitle() + " " + MSG_SUBJECT_TAG;
			String theBody = "\n" + MSG_BODY + "\n\n" + aReport + "\n\n";
			theIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { MSG_SENDTO });
			theIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody);
			theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);
			theIntent.setType("message/rfc822");

			PackageManager pm = mApp.getPackageManager();
			List<ResolveInfo> theList = pm.queryIntentActivities(theIntent, 0);
			// Without an activity that takes message/rfc822, nothing starts and false keeps the
			// saved file.
			Boolean hasSendRecipients = theList.size() > 0;
			if (hasSendRecipients) { mApp.startActivity(theIntent); return HAS_RECIPS; } // if
			return NO_RECIPS;
		} // if

		return HAS_RECIPS;
	} // sendDebugReportToAuthor(...)


	
	//---------------------------------------------
	@Override
	public void run() { // Called when it is safe to access the UI thread (i.e. from another thread).
		
		this.sendDebugReportToAuthor();
	} // run()


	
	//---------------------------------------------
	public void submit(Throwable e) {                        // Saves and sends exception.
		String theErrMsg = this.getDebugReport(e);
		this.saveDebugReport(theErrMsg);
		// runOnUiThread runs this immediately when already on the UI thread, so the email activity
		// starts before the previous handler is called.
		mApp.runOnUiThread(this); // Send the report on the main/UI thread.
	} // submit(...)



} // class PostMortemReportExceptionHandler
