/*
 * Sends a coordinate to an external fleet navigation service. showLocation parses a "lat,lon"
 * string and, once the navigation provider permission is granted, starts this activity with the
 * point and an action code. onCreate binds to NavigationProvider with this activity as the
 * connection listener. When onServiceConnected fires with NAV_OPTIONS set to 1, it either shows
 * the point (action 0) or starts navigation (any other value), then schedules finish. onDestroy
 * unbinds only if the bind call returned without throwing.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.fleet.api.APICallException;
import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.garmin.android.fleet.api.SemicirclePoint;
import com.garmin.android.fleet.api.ServiceNotAvailableException;
import com.renvorio.powereqmobile.android.R;

public class GarminActivity extends Activity implements IConnectionListener<NavigationProvider> {
	private static final String logTag = "GarminActivity";
    /**
     * Intent extra keys written by showLocation and read back in onServiceConnected.
     */
    public static final String NAV_OPTIONS = "NAV_OPTIONS";	
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGTITUDE = "LONGTITUDE";
    public static final String ACTION = "ACTION";

	/**
	 * needToUnbindApi becomes true only when bindService returns normally, and it alone decides
	 * whether onDestroy unbinds.
	 */
	private boolean connectedToApi = false, 
					needToUnbindApi = false, 
					loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.garmin_activity);
        
        // Bind to the Navigation Provider service.
    	try {
    		Log.i(logTag, "onCreate(): Binding to Navigation Provider Service");
    		loading = true;
            connectedToApi = false;
            NavigationProvider.getInstance().bindService(this, this);
            needToUnbindApi = true;
        } catch (ServiceNotAvailableException exp) {
        	Log.i(logTag, "onCreate(): ServiceNotAvailableException caught while binding");
            Toast.makeText(this, "Error:\nFleet API service not available.", Toast.LENGTH_LONG).show();
        } catch (AlreadyBoundException e) {
        	Log.i(logTag, "onCreate(): AlreadyBoundException caught while binding");
        	// An existing binding counts as connected, but needToUnbindApi stays false, so this
        	// activity will not unbind it.
        	connectedToApi = true;
        }catch(SecurityException sex) {
        	Log.i(logTag, "onCreate(): SecurityException caught while binding");
        	Toast.makeText(this, "SecurityException while binding: " + sex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	@Override
	protected void onDestroy() {
    	Log.i(logTag, "onDestroy");
		super.onDestroy();
		if(needToUnbindApi) {
			Log.i(logTag, "onDestroy unbindService");
			NavigationProvider.getInstance().unbindService(this);
		}
	}

    /**
     * Called when the navigation provider service is connected.
     */
	@Override
	public void onServiceConnected(NavigationProvider instance) {
		Log.i(logTag, "onServiceConnected called");
		connectedToApi = true;
        // Without NAV_OPTIONS the value is 0, so nothing is shown and the activity does not finish
        // itself.
        int option = getIntent().getIntExtra(NAV_OPTIONS, 0);
    	Log.i(logTag, "onServiceConnected option:" + option);
        if(option == 1){
        	// Missing coordinates fall back to 0.0 degrees.
        	Double latitude = getIntent().getDoubleExtra(LATITUDE, 0D);
        	Double longitude = getIntent().getDoubleExtra(LONGTITUDE, 0D);
        	int action = getIntent().getIntExtra(ACTION, 0);
        	Log.i(logTag, "onServiceConnected action:" + action + ", lat:" + latitude + ", longitude:" + longitude);
	        try {
	            // The API takes positions in semicircles, so each degree value is converted by the
	            // library before the call.
	            SemicirclePoint x1 = new SemicirclePoint(SemicirclePoint.degreesToSemicircles(latitude), SemicirclePoint.degreesToSemicircles(longitude));
	            if(action == 0) {
	            	NavigationProvider.getInstance().showLocation(x1);
	            }else {
	            	NavigationProvider.getInstance().startNavigation(x1);
	            }
	        } catch (RemoteException e) {
	        	Log.i(logTag, "onServiceConnected RemoteException caught");
	            Toast.makeText(this, "Remote Exception:\nFailed to Show Location.", Toast.LENGTH_LONG).show();
	        } catch (APICallException e) {
	        	Log.i(logTag, "onServiceConnected APICallException caught", e);
	            Toast.makeText(this, "Failed to Show Location: " + e.getMessage(), Toast.LENGTH_LONG).show();
	        }
			// Scheduled whether or not the call above succeeded; the delay is Toast.LENGTH_LONG
			// multiplied by 10000 milliseconds.
			Handler handler  = new Handler();
	    	handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
				    	Log.i(logTag,"onServiceConnected finish");
						finish();
					}catch(Exception e) {
						Log.e(logTag,e.toString());
					}
				}
	    	} , Toast.LENGTH_LONG * 10000);
		}
	}

	/**
	 * Called when the navigation provider service disconnects.
	 */
	@Override
	public void onServiceDisconnected(NavigationProvider instance) {
		Log.i(logTag, "onServiceDisconnected called");
		connectedToApi = false;
	}
	
	/**
	 * Expects loc as "latitude,longitude" in degrees; for example, "40.5,-74.2" gives latitude
	 * 40.5 and longitude -74.2. A string without a comma, or with non-numeric parts, throws before
	 * any intent is sent. context is cast to Activity for the permission check.
	 */
	public final static void showLocation(Context context, String loc, int action) {
		Log.i(logTag, "showLocation loc:" + loc);
        if (doFormsActivity.checkForGrantedPermission((Activity)context, "com.garmin.android.fleet.permission.NAVIGATION_PROVIDER")) {
            String[] x = loc.split(",");
            Double latitude = Double.valueOf(x[0]);
            Double longitude = Double.valueOf(x[1]);
			Intent intent = new Intent(context, GarminActivity.class);
			intent.putExtra(NAV_OPTIONS, 1);
			intent.putExtra(LATITUDE, latitude);
        	intent.putExtra(LONGTITUDE, longitude);
        	intent.putExtra(ACTION, action);
			context.startActivity(intent);
        } else {
        	// With the permission denied, only a toast is shown and nothing is started.
        	Log.i(logTag, "showLocation Navigation Service permissions denied");
            Toast.makeText(context, "Navigation Service permissions denied", Toast.LENGTH_LONG).show();
        }        	
	}

}
