/*
 * Opens a scanning screen that returns one barcode to the activity that started it. On a Honeywell
 * device, AidcManager.create builds a manager asynchronously; its callback then creates,
 * configures and claims the shared barcodeReader and presses the software trigger. The first
 * decoded barcode goes back as the SCAN_RESULT extra with RESULT_OK, and the screen finishes. A
 * non-cancelable progress dialog stays up meanwhile, and a delayed runnable closes the screen if
 * no reader exists after TIMEOUT. onResume claims the reader, onPause releases it, and onDestroy
 * detaches listeners, closes the reader and manager and drops the pending timeout.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.renvorio.powereqmobile.android.R;

import java.util.HashMap;
import java.util.Map;

public class HoneywellActivity extends Activity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
  /**
   * Extra key under which onBarcodeEvent hands the decoded data back to the calling activity.
   */
  private final static String SCAN_RESULT = "SCAN_RESULT";
  /**
   * Dialog id shared by the showDialog call in onCreate and the check in onCreateDialog.
   */
  private final static int PROGRESS_DIALOG = 0;
  /**
   * Milliseconds the timeout runnable waits; with 5000, a device whose reader never appears closes
   * this screen after five seconds.
   */
  private static int TIMEOUT = 5000;
  private static String logTag = "HoneywellActivity";
  private Handler handle = new Handler();
  /**
   * Assigned only inside the asynchronous AidcManager callback, so it is null until that runs;
   * every method that uses it checks for null first.
   */
  protected BarcodeReader barcodeReader;
  protected AidcManager manager;
  Runnable timeoutCallback;
	  
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.honeywell);
	  
	  Log.i(logTag, "onCreated");
	  initHoneywellBarcode();
	  
	  // leave if no barcode reader became available in time
	  timeoutCallback = new Runnable () {
		  public void run () {
			  // If a reader exists by now, the screen stays open for the scan; finishing here
			  // without setResult leaves the caller with RESULT_CANCELED.
			  if (barcodeReader == null) {
				  Log.d(logTag, "exit due to timeout: " + TIMEOUT);
				  finish();
			  }
		  }
	  };
	  // The wait counts from onCreate, and the reader callback does not cancel it; only the null
	  // check inside run decides whether to close.
	  handle.postDelayed(timeoutCallback,TIMEOUT);
	  showDialog(PROGRESS_DIALOG);
  }
  
  /**
   * The manufacturer string must match exactly, including case; when it does not,
   * initHoneywellBarcode does nothing and only the timeout ends the screen.
   */
  public static boolean isHoneywellDevice () {
	  Log.i(logTag, "isHoneywellDevice " + Build.MANUFACTURER);
	  return ("Honeywell").equals(Build.MANUFACTURER);
  }
  
  /**
   * Presses (true) or lets go of (false) the trigger in software; the reader has to be claimed
   * first, otherwise the SDK throws ScannerNotClaimedException, which is only printed here.
   */
  private void softwareTrigger(boolean state) {
	Log.i(logTag, "softwareTrigger " + barcodeReader + ", " + state);
	if (barcodeReader != null) {
		try {
			barcodeReader.softwareTrigger(state);
		} catch (ScannerNotClaimedException e) {
			e.printStackTrace();
		} catch (ScannerUnavailableException e) {
			e.printStackTrace();
		}
	}
  }
  
  public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
	Log.i(logTag, "onBarcodeEvent ");
    // Lets go of the trigger so scanning stops once a code has been read.
    softwareTrigger(false);
    traceInfo(barcodeReadEvent);
    
	Intent response = new Intent();
	// Only the data string is returned; charset, code id and the other fields are just logged by
	// traceInfo.
	response.putExtra(SCAN_RESULT, barcodeReadEvent.getBarcodeData());
	setResult(RESULT_OK, response);
	finish();
  }
  
  void traceInfo (BarcodeReadEvent barcodeReadEvent) {
    StringBuffer buff = new StringBuffer();
    buff.append("Barcode data: " + barcodeReadEvent.getBarcodeData()).
         append(", Character Set: " + barcodeReadEvent.getCharset()).
         append(", Code ID: " + barcodeReadEvent.getCodeId()).
         append(", AIM ID: " + barcodeReadEvent.getAimId()).
         append(", Timestamp: "+ barcodeReadEvent.getTimestamp());
    Log.i(logTag, "traceInfo data:" + buff.toString());
  }
  
  @Override
  public void onTriggerEvent(TriggerStateChangeEvent event) {
	Log.i(logTag, "onTriggerEvent: " + event);
  }

  @Override
  public void onFailureEvent(BarcodeFailureEvent event) {
	Log.i(logTag, "onFailureEvent: " + event);
  }
  
  protected Dialog onCreateDialog(int id) {
	  if (id == PROGRESS_DIALOG) {
		  ProgressDialog dialog = new ProgressDialog(this);
		  // The back key cannot dismiss it, so the screen ends through the neutral button, a scan
		  // or the timeout.
		  dialog.setCancelable(false);
		  dialog.setMessage(getString(R.string.honeywell_scanning));
		  dialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick (DialogInterface arg0, int arg1) {
				  Log.d(logTag, "exit due to cancel");
				  softwareTrigger(false);
				  finish();
			  }
		  });
		  Log.i(logTag, "onCreateDialog barcodeReader: " + barcodeReader);
		  // If the creation callback has not run yet, barcodeReader is null and this does nothing;
		  // the callback presses the trigger itself after claiming.
		  softwareTrigger(true);
		  return dialog;
	  }
	  return null;
  }
  
  public void onResume () {
	  super.onResume();
	  // While the reader is still null nothing is claimed here; the creation callback claims it
	  // once it exists.
	  claimHoneywellBarcode();
  }
  
  public void onPause () {
	  super.onPause();
	  // Gives up the claim while the activity is paused; onResume takes it back.
	  releaseHoneywellBarcode();
  }
  
  public void onDestroy () {
	  super.onDestroy();
	  cleanUpHoneywellBarcode();
	  // Keeps a pending timeout from calling finish after the activity has been destroyed.
	  handle.removeCallbacks(timeoutCallback);
  }
  
  private void initHoneywellBarcode() {
	  try {
		  if (isHoneywellDevice()) {
			  // create returns at once; the reader is built, configured and claimed later in
			  // onCreated, which the timeout runnable and the null checks wait on.
			  AidcManager.create(this, new AidcManager.CreatedCallback () {
				  @Override
				  public void onCreated(AidcManager aidcManager) {
					  manager = aidcManager;
					  // A reader that already exists is kept rather than replaced by a second one.
					  if (barcodeReader == null) {
						  barcodeReader = manager.createBarcodeReader();
					  }
					  Log.i(logTag, "initHoneywellBarcode onCreated: " + barcodeReader);
					  
					  if (barcodeReader != null) {
					    // register bar code event listener
				    	barcodeReader.addBarcodeListener(HoneywellActivity.this);
						
				    	// set the trigger mode to auto control
						try {
						    // A reader that rejects this property only logs the failure; listener
						    // registration and decoder setup still go on.
						    barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
						} catch (UnsupportedPropertyException e) {
							Log.e(logTag, "initHoneywellBarcode Failed to apply properties");
						}
						
					    // register trigger state change listener
					    barcodeReader.addTriggerListener(HoneywellActivity.this);

					    // Symbologies mapped to true are enabled and those mapped to false
					    // disabled, all applied in one setProperties call before the reader is
					    // claimed.
					    Map<String, Object> properties = new HashMap<String, Object>();
					    	// only allow supported barcode
					        properties.put("DEC_CODE128_ENABLED", true);
					        properties.put("DEC_GS1_128_ENABLED", true);
					        properties.put("DEC_QR_ENABLED", true);
					        properties.put("DEC_CODE39_ENABLED", true);
					        properties.put("DEC_DATAMATRIX_ENABLED", true);
					        properties.put("DEC_UPCA_ENABLE",true);
							properties.put("DEC_EAN13_ENABLED", false);
							properties.put("DEC_AZTEC_ENABLED", false);
							properties.put("DEC_CODABAR_ENABLED", false);
							properties.put("DEC_I25_ENABLED", false);
							properties.put("DEC_PDF417_ENABLED", false);
					    // Set Max Code 39 barcode length
					    properties.put("DEC_CODE39_MAX_LENGTH", 10);
						properties.put("DEC_WINDOW_MODE", true); 
						properties.put("NTF_BAD_READ_ENABLED", true);
						
					    // set the properties
					    barcodeReader.setProperties(properties);
					    
					    try {
					    	// The claim must come before softwareTrigger, which needs a claimed
					    	// scanner; if claiming throws, the trigger is never pressed and the
					    	// error is only printed.
					    	barcodeReader.claim();
					    	softwareTrigger(true);
					    	Log.i(logTag, "initHoneywellBarcode onCreated claimed !");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }
					  }
				  }
			  });
		  }
	  } catch (Exception ex) {
		  ex.printStackTrace();
	  }
  }
  
  protected void cleanUpHoneywellBarcode() {
	  Log.i(logTag, "cleanUpHoneywellBarcode " + barcodeReader);
	  // Listeners are detached before close, so a closed reader sends no further events to this
	  // activity.
	  if (barcodeReader != null) {
		  // unregister barcode event listener honeywell sdk
		  barcodeReader.removeBarcodeListener(this);
		  // unregister trigger state change listener
		  barcodeReader.removeTriggerListener(this);
		  barcodeReader.close();
	  }
	  // The manager is closed after the reader it created.
	  if (manager != null) {
		  manager.close();
	  }
  }
  
  protected void claimHoneywellBarcode () {
	  Log.i(logTag, "claimHoneywellBarcode " + barcodeReader);
	  if (barcodeReader != null) {
		  try {
			barcodeReader.claim();
		} catch (ScannerUnavailableException e) {
			e.printStackTrace();
		}
	  }
  }
  
  protected void releaseHoneywellBarcode () {
	  Log.i(logTag, "releaseHoneywellBarcode " + barcodeReader);
	  if (barcodeReader != null) {
		  barcodeReader.release();
	  }
  }
}
