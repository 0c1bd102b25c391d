/*
 * A transparent activity that asks for fine and coarse location as soon as it is created and, once
 * the user answers, sets up location handling if either was granted. It then clears the shared
 * bRequestPermission flag on CommonUtils and finishes, so it lasts only as long as the permission
 * dialog.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class RequestLocationPermissionActivity extends Activity {
	private final String  simpleClassName = this.getClass().getSimpleName();
	private static final int PERMISSION_REQUEST_LOCATION = 456;
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_layout_transparent);
		// The request is made straight from onCreate, so its answer arrives in
		// onRequestPermissionsResult below.
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, 
                					   Manifest.permission.ACCESS_COARSE_LOCATION},
		                			PERMISSION_REQUEST_LOCATION);
   	
		Log.i(simpleClassName, "onCreate requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
	}

	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 Log.i(simpleClassName, "onRequestPermissionsResult");
		 if (requestCode == PERMISSION_REQUEST_LOCATION) {
			 if (ActivityCompat.checkSelfPermission(this,
					 			 Manifest.permission.ACCESS_FINE_LOCATION) !=
	                  				 		   PackageManager.PERMISSION_GRANTED &&
	                  				 		   ActivityCompat.checkSelfPermission(this,
	                  				 			Manifest.permission.ACCESS_COARSE_LOCATION) !=
		                  				 		   PackageManager.PERMISSION_GRANTED) {
	        	Log.i(simpleClassName, "onRequestPermissionsResult PERMISSION_DENIED");                    
		     } else {
		         	Log.i(simpleClassName, "onRequestPermissionsResult PERMISSION_GRANTED");
		         	try {
		         		 // A SecurityException from location setup is caught and printed, so the
		         		 // flag below is still cleared and the activity still finishes.
		         		 CommonUtils.getInstance().initLocations();
		         	} catch (SecurityException sec) {
		         		 sec.printStackTrace();
		         	}
		     } 
	        
	    }
	 
		 // Reset after every result, whether denied or granted and whatever the request code.
		 CommonUtils.getInstance().bRequestPermission = false;	 
	     this.finish();
	 }
}
