/*
 * Triggers a hardware barcode scan by broadcast and returns the scanned string to the caller under
 * the extra SCAN_RESULT. One second after creation it broadcasts a toggle-scan command, then
 * schedules finish after TIMEOUT. The scan comes back through onNewIntent, and handleDecodeData
 * accepts only intents whose action matches a string resource. Static helpers check that the
 * scanner service package is installed, log an intent's extras, and copy a bundled profile into
 * the service's auto-import folder, skipping the copy when nothing changed.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.raltalor.collect.android.utilities.FileUtils;

public class ZebraActivity extends Activity {

	private final static String TAG = "ZebraActivity";
	
	public final static String NOT_UPDATE_ZEBRA_PROFILE = "doNotUpdateZebraProfile";
	
	private static final int PROGRESS_DIALOG = 0;
	
	//
	// DATA TAGS
	//
	private static final String SOURCE_TAG = "com.motorolasolutions.emdk.datawedge.source";
	/**
	 * Intent extra keys read from scan broadcasts; of these groups only the source, data string
	 * and label type keys are read here.
	 */
	private static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";
	private static final String LABEL_TYPE_TAG = "com.motorolasolutions.emdk.datawedge.label_type";
	private static final String DECODE_DATA_TAG = "com.motorolasolutions.emdk.datawedge.decode_data";
	
	private static final String MSR_DATA_TAG = "com.motorolasolutions.emdk.datawedge.msr_data";	
	private static final String MSR_TRACK1_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1";
	private static final String MSR_TRACK2_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2";
	private static final String MSR_TRACK3_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3";
	
	private static final String MSR_TRACK1_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_encrypted";
	private static final String MSR_TRACK2_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_encrypted";
	private static final String MSR_TRACK3_ENCRYPTED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_encrypted";
	
	private static final String MSR_TRACK1_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_hashed";
	private static final String MSR_TRACK2_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_hashed";
	private static final String MSR_TRACK3_HASHED_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_hashed";
	
	private static final String MSR_TRACK1_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track1_status";
	private static final String MSR_TRACK2_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track2_status";
	private static final String MSR_TRACK3_STATUS_TAG = "com.motorolasolutions.emdk.datawedge.msr_track3_status";
	//
	
	private static String ourIntentAction;
	
	//////////////////// DW API ///////////////
	public final static String ACTION_SOFTSCANTRIGGER = "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
	public final static String EXTRA_PARAM = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
	private final static String DWAPI_START_SCANNING = "START_SCANNING";
	public final static String DWAPI_STOP_SCANNING  = "STOP_SCANNING";
	public final static String DWAPI_TOGGLE_SCANNING = "TOGGLE_SCANNING";
	//////////////////// DW API ///////////////
	
	//////////////////// DW Application ///////////////
	private static final String EMDK_LIB = "com.symbol.datawedge";
	/////////////////// DW Application ///////////////
	
	 
	private static final String SCAN_RESULT = "SCAN_RESULT";
	
	/**
	 * Milliseconds, counted from the scan broadcast rather than from creation, so with the default
	 * 5000 the screen closes about 6000 ms after onCreate; it is public and non-final so other
	 * code can change it.
	 */
	public static int TIMEOUT = 5*1000; // 5 seconds
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zebra);
		
		// Stored statically and compared against in handleDecodeData, so it must be set before any
		// scan intent arrives.
		ourIntentAction = this.getString(R.string.zebra_intent_action);
		
		// The scan command is sent one second after creation; the nested post then starts the
		// timeout only once the command has gone out.
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						 
						 Intent i = new Intent();
						 i.setAction(ACTION_SOFTSCANTRIGGER);
						 i.putExtra(EXTRA_PARAM, DWAPI_TOGGLE_SCANNING);
						 sendBroadcast(i);
					
						 new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, "exit due to timeout: " + TIMEOUT);
									// Finishing without setResult gives the caller
									// RESULT_CANCELED.
									finish();
								}
							}, TIMEOUT);
					    }
				}, 1000);
		
		// Shown at once, before the delayed scan command fires.
		showDialog(PROGRESS_DIALOG);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case PROGRESS_DIALOG:
					ProgressDialog progressDialog = new ProgressDialog(this);
					// Not cancelable, so the back key does nothing; only the Cancel button closes
					// the screen, again without a result.
					progressDialog.setCancelable(false);			
					progressDialog.setMessage(this.getString(R.string.zebra_scanning));
					progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "exit due to cancel");
							finish();
						}
					});
				
				return progressDialog;
			
			 default:
				return null;
			}
		}
	
	/**
	 * Walks the installed applications and stops at the first whose package name matches EMDK_LIB.
	 */
	public static boolean isDataWedgeExist(Context context) {
		
		boolean bDwExist = false;		
		PackageManager prmPackageManager = context.getPackageManager();
		
        for (ApplicationInfo info : prmPackageManager.getInstalledApplications(PackageManager.GET_META_DATA))
        {
        	if (EMDK_LIB.equals(info.packageName))
        	{        		
        		Log.d(TAG, "isDataWedgeExist :" + info.packageName + 
        				", dir : " + info.sourceDir +
        				", launch Activity :" + prmPackageManager.getLaunchIntentForPackage(info.packageName));
        		
   			bDwExist = true;
          break;
        	}
     	}    					
				
		return bDwExist;
	}
	
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + (intent != null ? intent.getAction(): "null"));
		
		 handleDecodeData(intent);
	}
	
	/**
	 * Intents with any other action are ignored and the screen keeps waiting for the scan or the
	 * timeout. A matching intent returns RESULT_OK even if its data string is null.
	 */
	void handleDecodeData(Intent intent) {
		
		String action = intent.getAction();
		if (action.contentEquals(ourIntentAction)) {

			traceInfo(intent);
			String data = intent.getStringExtra(DATA_STRING_TAG);
	
			Intent resultIntent = new Intent();
		    resultIntent.putExtra(SCAN_RESULT, data);
		        
		    setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
	
	/**
	 * Logging only; a missing source counts as "scanner".
	 */
	public static void traceInfo(Intent intent) {
		if (intent == null)
			return;
		
		String source = intent.getStringExtra(SOURCE_TAG);
        if (source == null)
        	source = "scanner";
        
        String data = intent.getStringExtra(DATA_STRING_TAG);
        Integer dataLength = 0;
        if (data != null) 
        	dataLength = data.length();
        
        String message = "";
        
        if (source.equalsIgnoreCase("scanner") && data != null && data.length() > 0) {
        	
            String labelType = intent.getStringExtra(LABEL_TYPE_TAG);
            // The first 11 characters of the label type are dropped, so a 14-character value keeps
            // its last 3.
            if (labelType != null && labelType.length() > 0)
  	        	  labelType = labelType.substring(11);
            else
  	        	  labelType = "Unknown"; 

            message = "Source: Scanner, Symbology: " + labelType;
       }
          
       else if (source.equalsIgnoreCase("msr"))
          	message = "Source: MSR, Length: " + dataLength.toString() + ", Data: " + data;

        Log.i(TAG, "traceInfo " + data + ", " + message);
	}
	
	@SuppressWarnings("static-access")
	public static void copyProfileToDataWedge(Context context, boolean bProfileExisted) {
		
		String targetPath = "/enterprise/device/settings/datawedge/autoimport/dwprofile_" + context.getResources().getString(R.string.app_name) + ".db";
		String tmpPath = "/enterprise/device/settings/datawedge/autoimport/dwprofile_" + context.getResources().getString(R.string.app_name) + ".tmp";
		String targetPathPRV = "/enterprise/device/settings/datawedge/autoimport/dwprofile_" + context.getResources().getString(R.string.app_name) + ".prv";
	   
		try {
			File prvFile = new File(targetPathPRV);
		    boolean flag = FileUtils.copyStream(context.getAssets().open("dwprofile_doforms.db"),  new File(tmpPath));
			Log.d(TAG, "copyProfileToDataWedge :" + tmpPath + ", flag:" + flag + ", bProfileExisted:" + bProfileExisted);
	
			File tmpFile = new File(tmpPath);
			// Passing false for bProfileExisted forces the copy even when the content is
			// unchanged.
			if (bProfileExisted
					&& prvFile.exists() 
					&& tmpFile.exists() 
					&& FileUtils.getMd5Hash(prvFile).equals(FileUtils.getMd5Hash(tmpFile)))
			{
				// delete temp file and return
				Log.d(TAG, "copyProfileToDataWedge return due to not changed " +  tmpFile.delete());
				return;
			}
		
			flag = FileUtils.copyFile(tmpFile, prvFile);
			Log.d(TAG, "copyProfileToDataWedge copyTo :" + targetPathPRV + ", flag:" + flag);
		
			// ownerOnly is false, so these permissions apply to every user and another app can
			// read the file after the rename.
			tmpFile.setExecutable(true, false);
			tmpFile.setReadable(true, false);
			tmpFile.setWritable(true, false);
			flag = tmpFile.renameTo(new File(targetPath));			
			Log.d(TAG, "copyProfileToDataWedge renameTo :" + targetPath + ", flag:" + flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
