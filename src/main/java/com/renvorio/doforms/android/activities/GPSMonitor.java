/*
 * Shows two live lists of locations. One holds points from the tracking service: its stored list
 * is copied in onResume, and later points arrive as broadcasts with the action "GPSMonitor". The
 * other holds fixes this activity reads itself from the GPS and network providers. onResume
 * registers the location listener and the broadcast receiver, and onPause removes both, so updates
 * arrive only while the screen is visible. Every point passes through applyNewDisp, which puts it
 * at the front of a capped list and refreshes that list's adapter. A long press on the speed
 * header toggles a debug view that adds status and max speed from the location extras.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class GPSMonitor extends Activity {
	/**
	 * While true, applyNewDisp drops every incoming point, so both lists keep their current
	 * content.
	 */
	private boolean isFreezed = false;
	/**
	 * Flipped by a long press on the speed header. When true, GPSAdapter appends status and max
	 * speed to the rows.
	 */
	private boolean debugMode = false;

	/**
	 * Caps the sent list at 10 entries; READ_LEN caps the read list at 30.
	 */
	public static final int TRACKING_LEN = 10;
	private static final int READ_LEN = 30;

	private List<GPSMonitorItem> sentItems = new ArrayList<GPSMonitorItem>(TRACKING_LEN);
	private List<GPSMonitorItem> readItems = new ArrayList<GPSMonitorItem>(READ_LEN);

	private LocationManager lm;
	private ListView sentDisp, readDisp;
	TextView errorDisp;
	public static final String TAG = "GPSMonitor";
	private final static int PERMISSION_REQUEST_LOCATION = 456;
	private int speedUnit;
	/**
	 * Multipliers from metres per second, the unit of Location.getSpeed, to km/h at index 0 and
	 * mph at index 1, matching SPEED_IN_KMH and SPEED_IN_MPH; speedUnit indexes this array. For
	 * example, 10 m/s shows as 36.00 in km/h or 22.37 in mph.
	 */
	private static final float[] CONV_FACTOR = {3.6f, 2.2369f};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.gps_monitor);
		
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// The unit may have been stored as a String, in which case getInt throws
    	// ClassCastException. The string is then parsed and the preference is rewritten as an int,
    	// so later reads take the first path. The default of 1 selects mph.
    	try{ 
    		speedUnit = sp.getInt(ServerPreferences.KEY_SPEED_UNIT, 1);
    	}catch(ClassCastException ex){
    		speedUnit = Integer.parseInt(sp.getString(ServerPreferences.KEY_SPEED_UNIT, "1"));
    		sp.edit().remove(ServerPreferences.KEY_SPEED_UNIT).putInt(ServerPreferences.KEY_SPEED_UNIT, speedUnit).commit();
    	}
		
		setupLayout();
		
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		List<Location> sLoc = TrackingService.getTrackingList();
		// Locks the service's list while iterating it. Each element is prepended, so the service
		// list's last element ends up at the top, and only the last 10 remain. If the monitor is
		// frozen, the clear still runs but nothing is added back.
		synchronized(sLoc){
			sentItems.clear();
			
			for(Location loc : sLoc){
				applyNewDisp(loc, true);
			}
			// Without location permission, requestLocationUpdates throws SecurityException. The
			// outcome of the permission request then arrives in onRequestPermissionsResult, while
			// the receiver below is registered either way.
			try {
				registerLocationListener();
			}catch(SecurityException ex) {
				ex.printStackTrace();
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
				Log.i(TAG, "onResume requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
			}
			registerReceiver(trackingReceive, new IntentFilter(TAG));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "onRequestPermissionsResult");
		// Finishes only when neither fine nor coarse location is granted. With either one, it
		// tries to register again and finishes if that still throws.
		if (requestCode == PERMISSION_REQUEST_LOCATION) {
			// Request for location permission.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "onRequestPermissionsResult finish 2");
				finish();
			} else {
				Log.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");
				try {
					registerLocationListener();
				} catch (SecurityException e) {
					e.printStackTrace();
					Log.i(TAG, "onRequestPermissionsResult finish");
					finish();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registrations in onResume; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		lm.removeUpdates(listener);
		unregisterReceiver(trackingReceive);
	}

	private void setupLayout() {
		View mg = findViewById(R.id.main_container);
		ViewGroup.LayoutParams lp = mg.getLayoutParams();
		// Stretches the main container to fill its parent, but only when it already has layout
		// params.
		if(lp != null){
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			lp.height = ViewGroup.LayoutParams.FILL_PARENT;
		}
		
		sentDisp = (ListView)findViewById(R.id.sent_container);
		sentDisp.setAdapter(new GPSAdapter(this, sentItems));
		readDisp = (ListView)findViewById(R.id.read_container);
		readDisp.setAdapter(new GPSAdapter(this, readItems));
		errorDisp = (TextView)findViewById(R.id.error);

		LinearLayout header = (LinearLayout)findViewById(R.id.sent_header);
		for(int i = 0; i < header.getChildCount(); i ++){
			((TextView)header.getChildAt(i)).setTypeface(Typeface.DEFAULT_BOLD);
		}
		View sp = header.findViewById(R.id.speed);
		// Each long press flips debugMode. The header's original text is remembered on the first
		// press, and the unit suffix is appended only in debug mode. Only the sent list is
		// invalidated, so only its rows redraw at once.
		sp.setOnLongClickListener(new View.OnLongClickListener() {
			private final String[] units ={" (kmh)", " (mph)"};
			private String oriTitle;
			@Override
			public boolean onLongClick(View v) {
				debugMode = !debugMode;
				TextView tv = (TextView)v;
				if( oriTitle == null )
					oriTitle = tv.getText().toString();
				tv.setText(oriTitle + (debugMode ? units[speedUnit] : ""));
				((BaseAdapter)sentDisp.getAdapter()).notifyDataSetInvalidated();
				return true;
			}
		});
		sp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		header = (LinearLayout)findViewById(R.id.read_header);
		for(int i = 0; i < header.getChildCount(); i ++){
			((TextView)header.getChildAt(i)).setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	private LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Logs the gap between the device clock and the fix's own time. It then replaces the
			// fix time with the current time, so the read list shows when each fix was received.
			Date current = new Date();
			long locTime = location.getTime();
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.Sz");

			Log.d(TAG, String.format("Time is different - current:%s ~ loc:%s", SDF.format(current), SDF.format(new Date(locTime))));
			
			// use the current time for display
			location.setTime(current.getTime());
			applyNewDisp(location, false);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private void registerLocationListener() {
		// A minimum time and distance of 0 ask both providers for every update they produce. Both
		// feed the same listener and therefore the read list.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
	}

	private void applyNewDisp(Location loc, boolean isServiceData) {
		// Frozen: the point is discarded, not queued.
		if(isFreezed){ return; }

		List<GPSMonitorItem> items = (isServiceData) ? sentItems : readItems;
		ListView lvs = (isServiceData) ? sentDisp : readDisp;
		int thresh = (isServiceData) ? TRACKING_LEN : READ_LEN;
		synchronized (items) {
			// Removing index thresh - 1, the last and oldest entry, before prepending keeps the
			// size at most thresh. For example, a full read list of 30 loses item 29, and the new
			// point becomes item 0.
			if( items.size() == thresh)
				items.remove(thresh - 1);

			items.add(0, new GPSMonitorItem(loc));
			((BaseAdapter)lvs.getAdapter()).notifyDataSetChanged();
			// Scrolls to the top, where the newest point now sits.
			lvs.setSelection(0);
		}
	}
	/**
	 * Display snapshot of one location. speed and maxSpeed are converted with the speedUnit in
	 * effect when the item is built, and a maxSpeed of -1 means none was supplied.
	 */
	private class GPSMonitorItem {
		String time;
		int accuracy;
		float speed, maxSpeed = -1;
		String coords;
		String status;

		public GPSMonitorItem(Location loc) {
			setLocation(loc);
		}
		
		public void setLocation(Location loc){
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.US);
			this.time = sdf.format(new Date(loc.getTime()));
			this.accuracy = (int)loc.getAccuracy();
			this.speed = loc.getSpeed() * CONV_FACTOR[speedUnit];
			this.coords = loc.getLatitude() + ", " + loc.getLongitude();
			Bundle extras = loc.getExtras();
			if( extras != null ){
				// MAX_SPEED and STATUS are read from the Location's extras. A negative max speed
				// is left unconverted, and the adapter does not show it.
				this.maxSpeed = extras.getFloat(MAX_SPEED, -1);
				if( this.maxSpeed >= 0 ){
					this.maxSpeed *= CONV_FACTOR[speedUnit];
				}
				this.status = extras.getString(STATUS);
			}
		}
	}

	public void closeMonitor(View view) {
		finish();
	}

	/**
	 * Toggles freezing and relabels the clicked view, which reads the unfreeze title while frozen.
	 */
	public void onFreeze(View view) {
		isFreezed = !isFreezed;

		int resId = (isFreezed) ? R.string.gps_unfreeze_title : R.string.gps_freeze_title;
		((TextView)view).setText(resId);
	}

	/**
	 * Empties both lists; the next incoming points fill them again.
	 */
	public void onRestart(View view) {
		sentItems.clear();
		readItems.clear();

		((BaseAdapter)sentDisp.getAdapter()).notifyDataSetChanged();
		((BaseAdapter)readDisp.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Keeps a row's TextViews in its tag, so recycled rows skip findViewById.
	 */
	private class TagHolder {
		TextView time;
		TextView accuracy;
		TextView speed;
		TextView coords;
	}

	/**
	 * Holds the activity's own list object rather than a copy, so points added in applyNewDisp
	 * appear once notifyDataSetChanged is called.
	 */
	private class GPSAdapter extends BaseAdapter {
		private Context mCtx;
		private List<GPSMonitorItem> items;
		private DecimalFormat df = new DecimalFormat("0.00");

		public GPSAdapter(Context ctx, List<GPSMonitorItem> items) {
			super();
			this.mCtx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public GPSMonitorItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagHolder th;
			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.gps_monitor_item, null);
				th = new TagHolder();

				th.time = (TextView)convertView.findViewById(R.id.time);
				th.accuracy = (TextView)convertView.findViewById(R.id.accuracy);
				th.speed = (TextView)convertView.findViewById(R.id.speed);
				th.coords = (TextView)convertView.findViewById(R.id.coordinates);
				convertView.setTag(th);
			} else {
				th = (TagHolder) convertView.getTag();
			}
			
			GPSMonitorItem loc = getItem(position);
			
			th.time.setText(loc.time);
			// In debug mode, accuracy (metres, truncated to an int) is followed by status, and
			// speed by max speed, each only when that extra value is present.
			if(debugMode && loc.status != null ){
				th.accuracy.setText(loc.accuracy + "/ " + loc.status);
			}
			else{
				th.accuracy.setText(loc.accuracy + "");
			}
			if(debugMode && loc.maxSpeed >= 0 ) th.speed.setText(df.format(loc.speed) + "/ " + df.format(loc.maxSpeed));
			else th.speed.setText(df.format(loc.speed));
			th.coords.setText(loc.coords);

			return convertView;
		}
	}

    /**
     * Keys read from a Location's extras bundle in GPSMonitorItem; the two speed constants match
     * the CONV_FACTOR indices.
     */
    public static final String STATUS = "STATUS";
    public static final String MAX_SPEED = "MAX_SPEED";
	public static final int SPEED_IN_KMH = 0;
	public static final int SPEED_IN_MPH = 1;

    /**
     * Handles broadcasts with action "GPSMonitor" whose Location is stored under the same key.
     * Each valid point goes into the sent list, while a null intent or a missing extra is only
     * logged.
     */
    private BroadcastReceiver trackingReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Location loc = null;
        	if(intent == null || (loc = (Location)intent.getParcelableExtra(TAG)) == null) {
        		Log.d(TAG, "Data is null: " + intent);
        	}else {
	    		applyNewDisp(loc, true);
        	}
        }
    };
}
