/*
 * Walks the user through granting location permissions and, once enough are held, starts the
 * foreground tracking service and closes. Tapping turn_on calls checkRunTimePermission, which
 * chooses what to request from the SDK level, the app's target SDK and the grants already held.
 * onRequestPermissionsResult then rereads the grants and may ask again for background access or
 * open the app's system settings page. onActivityResult handles the return from that page.
 * previousRequestPermission and startTime carry state between these calls: they record which
 * request was made last and when.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Date;

public class RequestLocationActivity extends doFormsActivity {
	private final String  logTag = "RequestLocationActivity";
	/**
	 * One request code serves both the runtime permission requests and the settings screen started
	 * for result, so onRequestPermissionsResult and onActivityResult each filter on it.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 456;
	/**
	 * Wall-clock milliseconds at which the last request was made; onRequestPermissionsResult reads
	 * it only after a background-location request, to measure how fast the reply came.
	 */
	private long startTime;	  
	/**
	 * Records whether the last request was the foreground step (coarse) or the background step, so
	 * the result handler knows which step comes next.
	 */
	private String previousRequestPermission;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(RequestLocationActivity.this,
    				R.layout.ask_permission_location);
		CommonUtils.getInstance().setdoFormsTitle(
    					RequestLocationActivity.this, 
    					this.getString(R.string.server_preferences));
    	
		Log.d(logTag, "onCreate");
		Resources res = getResources();
		// ColorStateList picks the first state set that matches, so pressed is checked before
		// disabled and enabled acts as the fallback; a pressed, enabled view therefore gets the
		// selected color, not black.
		int[][] states = new int[][] {
				new int[]{android.R.attr.state_pressed}, // pressed
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{android.R.attr.state_enabled} // enabled
		};

		// Each color lines up by index with the state set above.
		int[] colors = new int[]{
				res.getColor(R.color.shading_selected_text_color), // pressed
				res.getColor(R.color.shading_disable_text_color), // disabled
				Color.BLACK
		};

		ColorStateList myList = new ColorStateList(states, colors);

		TextView noThankText = (TextView) findViewById(R.id.no_thanks);
		
		noThankText.setTextColor(myList);
				
		 noThankText.setOnClickListener(new OnClickListener() {				 
								
				@Override
				public void onClick(View v) {
					Log.i(logTag, "onClick no_thanks");
					// Declining closes the screen without requesting anything or starting
					// tracking.
					finish();					
				}
	    	});
		 
		 TextView turnonText = (TextView) findViewById(R.id.turn_on);
		 turnonText.setTextColor(myList);
		 turnonText.setOnClickListener(new OnClickListener() {				 
								
				@Override
				public void onClick(View v) {
					Log.i(logTag, "onClick turn_on");
					checkRunTimePermission();		
					
				}
	    	});
		
	}

	/**
	 * Requests whatever location permissions are still missing or, if the needed ones are already
	 * held, starts tracking and finishes. Example: on SDK 29 or higher, with a target above Q and
	 * only fine location granted, it asks for background location alone and stamps startTime.
	 */
	public void checkRunTimePermission() {
		// Check the SDK version and whether the permission is already granted or not.
		if (Build.VERSION.SDK_INT >= 29) {
			
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
					
				// With a target above Q, foreground and background location are requested in
				// separate steps, because the platform requires foreground location to be held
				// before background location is asked for.
				int target = this.getApplicationContext().getApplicationInfo().targetSdkVersion; 
				if (target > Build.VERSION_CODES.Q) {
					if (ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						Log.i(logTag, "checkRunTimePermission ACCESS_FINE_LOCATION|ACCESS_COARSE_LOCATION PERMISSION_DENIED");
						Log.i(logTag, "checkRunTimePermission requestPermissions ACCESS_COARSE_LOCATION");
						// Recorded as coarse so that the result handler goes on to make the
						// separate background request.
						previousRequestPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
						requestPermissions(new String[]{
								                 			Manifest.permission.ACCESS_FINE_LOCATION, 
								                 			Manifest.permission.ACCESS_COARSE_LOCATION},
		                 						 PERMISSION_REQUEST_LOCATION);
					} else {
						Log.i(logTag, "checkRunTimePermission ACCESS_FINE_LOCATION|ACCESS_COARSE_LOCATION PERMISSION_GRANTED ");
						Log.i(logTag, "checkRunTimePermission requestPermissions ACCESS_BACKGROUND_LOCATION");
						previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
						requestPermissions(new String[]{
								                 			Manifest.permission.ACCESS_BACKGROUND_LOCATION},
		                 						 PERMISSION_REQUEST_LOCATION);
					}
					// Stamped after either request, but the result handler reads it only after a
					// background request.
					startTime = (new Date()).getTime();
					
				} else {
					// At a target of Q or lower, all three permissions can go in one request.
					requestPermissions(new String[]{
			                 			Manifest.permission.ACCESS_FINE_LOCATION, 
			                 			Manifest.permission.ACCESS_COARSE_LOCATION,
			                 			Manifest.permission.ACCESS_BACKGROUND_LOCATION},		                   						
               PERMISSION_REQUEST_LOCATION);
					previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
					Log.i(logTag, "checkRunTimePermission requestPermissions ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION and ACCESS_BACKGROUND_LOCATION");
				}
    	    } else {
    	    	Log.i(logTag, "checkRunTimePermission PERMISSION_GRANTED finish");
    	    	// Background location is already held, so no dialog is shown.
    	    	CommonUtils.getInstance().startForegroundTrackingService(this, null);
    	    	this.finish();
    	    	return;
    	    }
    	} else {
    		// Below SDK 29 there is no separate background permission, and either fine or coarse
    		// location is enough to start tracking.
    		if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    			requestPermissions(new String[]{
	                 						Manifest.permission.ACCESS_FINE_LOCATION, 
	                 						Manifest.permission.ACCESS_COARSE_LOCATION},
										PERMISSION_REQUEST_LOCATION);
    			previousRequestPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    			Log.i(logTag, "checkRunTimePermission 2 requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
    		} else {
    			Log.i(logTag, "checkRunTimePermission 2 PERMISSION_GRANTED finish");
    			CommonUtils.getInstance().startForegroundTrackingService(this, null);
    	    	this.finish();
    	    	return;
    		}
    	}
			
	}
	
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 Log.i(logTag, "onRequestPermissionsResult previousRequestPermission:" + previousRequestPermission);
		 if (requestCode == PERMISSION_REQUEST_LOCATION) {
			 if (Build.VERSION.SDK_INT >= 29) {
			 
				 if (ActivityCompat.checkSelfPermission(this,
						 Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
		    			 		   PackageManager.PERMISSION_GRANTED) {
					 int target = this.getApplicationContext().getApplicationInfo().targetSdkVersion;
					 
					 if (target > Build.VERSION_CODES.Q) {
						 // When coarse is recorded here, the foreground step has just been
						 // answered, so the else branch now asks for background location.
						 if (previousRequestPermission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {						 
							 Log.i(logTag, "onRequestPermissionsResult elapsed time:" + (new Date().getTime() - startTime));
							 // If the reply came within 1000 ms of the request, for example 300 ms
							 // after it, the app's settings page is opened, provided no rationale
							 // is due for fine location. At 1500 ms or more, the screen just
							 // closes.
							 if ((new Date()).getTime() - startTime < 1000) {
								 if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.ACCESS_FINE_LOCATION)) {
		 		        			 // The package: URI makes the system open this app's own
		 		        			 // details page; the return from it arrives in
		 		        			 // onActivityResult under the same request code.
		 		        			 Intent intent = new Intent(  
		 		        					Settings.ACTION_APPLICATION_DETAILS_SETTINGS,  
		 		        					Uri.fromParts("package", getPackageName(), null)
		 		        			 ); 
		 		        			 		        			 
		 		        			 Log.i(logTag, "onRequestPermissionsResult start ACTION_APPLICATION_DETAILS_SETTINGS");
		 		        			 startActivityForResult(intent, PERMISSION_REQUEST_LOCATION);     
		 		        		}
							 } else {
								 Log.i(logTag, "onRequestPermissionsResult finish targetSdkVersion:" + target);
								 finish();
								 return;
							 }
						 } else {
							 Log.i(logTag, "onRequestPermissionsResult requestPermissions ACCESS_BACKGROUND_LOCATION");
							 // Restarts the timer so the next result measures only this background
							 // request.
							 startTime = (new Date()).getTime();
							 previousRequestPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;							 
							 requestPermissions(new String[]{
					                 			Manifest.permission.ACCESS_BACKGROUND_LOCATION},
										 PERMISSION_REQUEST_LOCATION);
						 }
					 } else {
						 // At a target of Q or lower, the combined request has already been
						 // answered, so missing background access ends the flow without tracking.
						 Log.i(logTag, "onRequestPermissionsResult 2 finish targetSdkVersion:" + target);
						 finish();
						 return;
					 }
		 					
		         } else {
		         	Log.i(logTag, "onRequestPermissionsResult PERMISSION_GRANTED finish");
		         	CommonUtils.getInstance().startForegroundTrackingService(this, null);
		         	this.finish();
		         	return; 
		         }
		      } else {
		    	  Log.i(logTag, "onRequestPermissionsResult 2 PERMISSION_GRANTED finish");
		    	  // Either foreground grant is enough below SDK 29; the screen closes whether or
		    	  // not one was granted.
		    	  if (ActivityCompat.checkSelfPermission(this,
						  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						  ActivityCompat.checkSelfPermission(this,
								  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		    		  CommonUtils.getInstance().startForegroundTrackingService(this, null);
		    	  }
		    	  this.finish();
		    	  return; 
			 }
	        
	    }
	 }

	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	           
		 	Log.i(logTag, "onActivityResult resultCode:" + resultCode);
		 	if (requestCode == PERMISSION_REQUEST_LOCATION) {
		 		if (ActivityCompat.checkSelfPermission(this,
						 Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
		    			 		   PackageManager.PERMISSION_GRANTED) {
		 			Log.i(logTag, "onActivityResult PERMISSION_GRANTED");
		 			CommonUtils.getInstance().startForegroundTrackingService(this, null);
		 		}		 		
		 	}
	        super.onActivityResult(requestCode, resultCode, data);
	        this.finish();
	 }

}
