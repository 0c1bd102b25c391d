/*
 * Watches the device's position against geofences loaded from the local database, records enter
 * and exit events, and uploads both those events and pending form records. Fused location results
 * reach onLocationChanged, which compares the distance to each geofence with its radius, writes
 * enter or exit rows through FileDbAdapter and then starts sendGeofenceData. When that send
 * reports back through sendComplete, the service starts uploadPendingForGeofenceData, and the
 * upload outcome returns in uploadingComplete. A one-shot Timer task re-runs the reload-and-send
 * cycle every 120 seconds. Two static flags stop overlapping sends, and geofenceInfList is shared
 * by the receivers, the location callback and the timer thread.
 */
package com.renvorio.doforms.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.renvorio.doforms.android.broadcastreceiver.GeofenceBroadcastReceiver;
import com.renvorio.doforms.android.broadcastreceiver.LocationUpdatesBroadcastReceiver;
import com.renvorio.doforms.android.listeners.SendGeofenceDataListener;
import com.renvorio.doforms.android.tasks.SendGeofenceDataTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.GeofenceInf;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.doforms.android.utilities.WifiUtils;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Each interface routes a callback back into this service: SendGeofenceDataListener delivers
 * sendComplete, InstanceUploaderListener delivers uploadingComplete and progressUpdate, and
 * OnCompleteListener receives Task results in onComplete.
 */
public class GeofenceMonitorService extends Service implements OnCompleteListener<Void>,
        SendGeofenceDataListener,
        GoogleApiClient.ConnectionCallbacks,
        InstanceUploaderListener {
    private static final String TAG = "GeofenceMonitorService";
    /**
     * Static, so one value is shared across the process. It is set to true just before
     * sendGeofenceData starts, and it is cleared by sendComplete, by each early exit in
     * sendGeofenceData, and by the exception handler in onLocationChanged.
     */
    public static boolean isSendingGeofenceData = false;//check if GeofenceMonitorService is sending Data
    public static String GEOFENCE_CHANGED = "com.renvorio.doforms.android.GEOFENCE_CHANGED";
    public static String GEOFENCE_EXIT = "com.renvorio.doforms.android.GEOFENCE_EXIT";
    /**
     * Follows the same protocol as isSendingGeofenceData, but for uploadPendingForGeofenceData.
     * Its clearing points are each early exit in that method and the finally block in
     * uploadingComplete.
     */
    public static boolean isSendingPendingRecords = false;//check if uploadPendingForGeofenceData is sending Data
    /**
     * Holds the delay in seconds. startTimer overwrites it with 120 before scheduling anything, so
     * the initial 5 is never used as a delay.
     */
    public int TIMER_PERIOD = 5;
    private static GeofenceMonitorService instance;
    /**
     * Holds the in-memory set of geofences that location fixes are checked against.
     * updateGeofenceList rebuilds it, the receivers clear it when tracking is off, and
     * onLocationChanged drops entries on exit.
     */
    private List<GeofenceInf> geofenceInfList;
    /**
     * Static and recreated in onCreate. onDestroy cancels it and sets it to null, which makes
     * startTimer a no-op, so the rescheduling chain ends with the service.
     */
    private static Timer timer = new Timer ();
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Stays null until getGeofencePendingIntent builds it once and caches it.
     */
    private PendingIntent mGeofencePendingIntent;
    private ArrayList<Geofence> mGeofenceList;
    /**
     * Created and registered in onCreate, so it stays null until then; onDestroy checks it before
     * unregistering.
     */
    BroadcastReceiver geofencesChangedBroadcastReceiver;
    private InstanceUploaderTask mInstanceUploaderTask;
    private SendGeofenceDataTask sendGeofenceDataTask;

    /*
     * Broadcast for tracking change event
     */
    private BroadcastReceiver broadcastTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "broadcastTracking: " + intent);
            // The boolean extra has the same name as the action filtered in onCreate. A missing
            // extra reads as false, which clears the list.
            boolean isTracking = intent.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", false);
            if (isTracking) {
                Log.i(TAG, "broadcastTracking: GPS Tracking started: add geofences" + intent);
                addGeofences();

            } else {
                Log.i(TAG, "broadcastTracking: GPS Tracking off: remove geofences" + intent);
                // With the list empty, onLocationChanged skips its whole loop, so no enter or exit
                // events are written until geofences are reloaded.
                geofenceInfList.clear();

            }

        }
    };

    private BroadcastReceiver broadcastLocationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "LOCATION CHANGED");
            // A missing "LOCATION" extra yields null, and onLocationChanged returns early on null.
            Location location = intent.getParcelableExtra("LOCATION");
            onLocationChanged(context,location);
        }
    };

    public static GeofenceMonitorService getInstance() {
        if (instance == null)
            instance = new GeofenceMonitorService();
        return instance;
    }

    /**
     * Shares this instance's monitor with updateGeofenceList, so the list cannot be rebuilt in the
     * middle of a scan. The entered or exited state of each geofence lives in the database, not in
     * memory, so it is compared on every fix.
     */
    public synchronized void onLocationChanged(Context context, Location location) {
        try {
            if (location == null) {
                Log.i(TAG, "Location is null");
                return;
            }

            Log.i(TAG, "Current Location: Lat: " + location.getLatitude() + " Long: " + location.getLongitude()+
                    " Accuracy: "+ location.getAccuracy()+" Altitude: "+ location.getAltitude()
            );

            // Both values come from the current moment. The event date is formatted from
            // currenttime, and the offset is taken from calendar.
            Calendar calendar = Calendar.getInstance();
            Date currenttime = Calendar.getInstance().getTime();

            int zoneOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
            int dstOffset = calendar.get(java.util.Calendar.DST_OFFSET);
            // Gives the offset in minutes. For example, a zone offset of 3,600,000 ms plus a DST
            // offset of 3,600,000 ms gives 7,200,000 / 60,000 = 120.
            int timezoneOffset = (zoneOffset + dstOffset) / (60 * 1000);

            // Collects only the keys whose event row was actually stored. A non-empty list is what
            // triggers an upload below.
            List<String> arrIds = new ArrayList<String>();
            // Exited geofences are gathered here and removed after the loop, so the index-based
            // loop never sees the list shrink under it.
            List<GeofenceInf> arrDeleteTmp = new ArrayList<GeofenceInf>();

            //calculate the distance to find the geofence in case over Radius
            if ((geofenceInfList != null) && (geofenceInfList.size() > 0)) {
                FileDbAdapter fda = new FileDbAdapter(context);
                Cursor c;
                fda.open();
                for (int i = 0; i < geofenceInfList.size(); i++) {
                    GeofenceInf geofenceInfTmp = geofenceInfList.get(i);
                    // A fix less precise than the geofence is ignored for that geofence. With an
                    // accuracy of 80 m and a radius of 50 m, nothing changes and no event is
                    // written.
                    if (location.getAccuracy() > geofenceInfTmp.getRadius()) continue;

                    String geofenceKey = geofenceInfTmp.getGeofenceKey();
                    boolean isGeofenceEntered = false;

                    // Any row for this key in the enter table means the device is already inside.
                    // Because that state is persisted, a restart does not raise a duplicate enter.
                    c = fda.getEnterGeofenceByGeofenceKey(geofenceKey);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            isGeofenceEntered = true;
                        }
                        c.close();
                    }
                    // Returns the distance in meters, which is the same unit as the radius it is
                    // compared with.
                    double dist = location.distanceTo(geofenceInfTmp.getLocation());
                    Log.i(TAG, "Geofence " + (i + 1) + ":" + geofenceInfTmp.getAddress() + " - " + geofenceInfTmp.getGeofenceKey()
                            + " ; isGeofenceEntered = " + isGeofenceEntered
                            + ";Distance: " + "(" + location.getLatitude() + "," + location.getLongitude() + ")->(" + geofenceInfTmp.getLocation().getLatitude() + "," + geofenceInfTmp.getLocation().getLongitude() + "):" + dist + " ; Radius: " + geofenceInfTmp.getRadius());
                    // An enter needs the device to be inside and not already marked entered. For
                    // example, a distance of 30 m with a radius of 50 m and no enter row records
                    // an "enter" event.
                    if ((dist <= (geofenceInfTmp.getRadius())) && !isGeofenceEntered) {
                        //change the status to isGeofenceEntered
                        GeofenceEvent event = new GeofenceEvent();
                        event.setGeofenceKey(geofenceKey);
                        event.setEventType("enter");
                        event.setLongitude(location.getLongitude());
                        event.setLatitude(location.getLatitude());
                        event.setAltitude(location.getAltitude());
                        event.setAccuracy(location.getAccuracy());
                        event.setTimezoneOffset(timezoneOffset);
                        event.setEventDate(DateUtils.formatDateToTimeStamp(currenttime));
                        // The result decides whether the key counts toward triggering a send. The
                        // enter and exit tables are updated either way.
                        boolean result = fda.addGeofenceEvent(event);

                        Log.i(TAG, "Add Enter Geofence Event: result =  " + result + ";" + event.toString());
                        if (result) {
                            arrIds.add(geofenceKey);
                        }

                        //add geofenceKey to GEOFENCE_ENTER
                        fda.insertEnterGeofence(DateUtils.formatDateToTimeStamp(currenttime), geofenceKey);
                        //delete geofence from GEOFENCE_EXIT
                        fda.deleteExitGeofence(geofenceKey);
                    } else if ((dist > geofenceInfTmp.getRadius()) && isGeofenceEntered) {

                        // Handles an exit, which needs the device to be outside and currently
                        // marked entered. For example, a distance of 60 m with a radius of 50 m
                        // and an existing enter row records an "exit" event.
                        GeofenceEvent event = new GeofenceEvent();
                        event.setGeofenceKey(geofenceInfTmp.getGeofenceKey());
                        event.setEventType("exit");
                        event.setLongitude(location.getLongitude());
                        event.setLatitude(location.getLatitude());
                        event.setAltitude(location.getAltitude());
                        event.setAccuracy(location.getAccuracy());
                        event.setTimezoneOffset(timezoneOffset);
                        event.setEventDate(DateUtils.formatDateToTimeStamp(currenttime));

                        boolean result = fda.addGeofenceEvent(event);

                        Log.i(TAG, "Add Exit Geofence Event: result =  " + result + ";" + event.toString());
                        if (result) {
                            arrIds.add(geofenceKey);
                        }

                        //delete geofence from GEOFENCE_ENTER
                        fda.deleteEnterGeofence(geofenceKey);
                        //add geofenceKey to GEOFENCE_EXIT
                        Log.i(TAG, "Exit Geofence " + geofenceInfTmp.toString());
                        // An exit row carrying the record key is written only for "dispatched"
                        // geofences that have a record key. Other types leave only the event and
                        // the removed enter row.
                        if (geofenceInfTmp.getGeofenceType().equals("dispatched") && geofenceInfTmp.getRecordKey() != null) {
                            Log.i(TAG, "Exit Dispatched Geofence");

                            fda.insertExitGeofence(DateUtils.formatDateToTimeStamp(currenttime), geofenceKey, geofenceInfTmp.getRecordKey());
                        }
                        // Once exited, the geofence leaves the in-memory list until the next
                        // reload. Later fixes therefore cannot re-enter it or raise a repeated
                        // exit before then.
                        arrDeleteTmp.add(geofenceInfTmp);
                    }
                }
                fda.close();
            }
            if (arrDeleteTmp.size() > 0) {
                //remove exited geofences from geofenceInfList
                geofenceInfList.removeAll(arrDeleteTmp);
            }
            // Starts a send only when none is running. If one is running, the stored events stay
            // in the database for the next timer cycle to pick up.
            if ((arrIds.size() > 0) && (!isSendingGeofenceData)) {
                isSendingGeofenceData = true;
                sendGeofenceData();
            }
        } catch (Exception e) {
            // Any failure in the scan releases the send flag, so the timer can try again on its
            // next run.
            isSendingGeofenceData = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Both tasks are created before any trigger can fire, because sendGeofenceData and
        // uploadPendingForGeofenceData use these fields without a null check.
        mInstanceUploaderTask=new InstanceUploaderTask();
        sendGeofenceDataTask = new SendGeofenceDataTask();
        //create location updates request
        startLocationUpdates();
        //register for GPS Tracking on/off
        registerReceiver(broadcastTrackingReceiver, new IntentFilter("com.renvorio.doforms.android.services.trackingevent"));
        //register for Geofence changed
        geofencesChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log.i(TAG, GEOFENCE_CHANGED);
                // Re-reads the tracking preference on each GEOFENCE_CHANGED broadcast instead of
                // trusting a cached value.
                if (isGPSTrackingOn()) {
                    Log.e(TAG, "GPS tracking is ON. Add geofences " + intent);
                    addGeofences();

                } else {
                    Log.e(TAG, "GPS tracking is OFF. Do NOT ADD geofences " + intent);
                    geofenceInfList.clear();
                }
            }
        };
        registerReceiver(geofencesChangedBroadcastReceiver, new IntentFilter(GEOFENCE_CHANGED));
        // Assigned after location updates and receivers are set up. Their callbacks run on this
        // same main thread, so none can run until onCreate returns, and by then the list exists.
        geofenceInfList = new ArrayList<GeofenceInf>();
        //setup default for Pending Intent
        mGeofencePendingIntent = null;
        //register if the isTrackingOn == true
        if (isGPSTrackingOn()) {
            Log.i(TAG, "GPS tracking is ON: Add geofences");
            // Loads geofences right away, so detection works before the first timer cycle.
            addGeofences();
        } else {
            Log.i(TAG, "GPS tracking is OFF: Do not add geofences");
        }


        // Replaces the static timer that an earlier onDestroy may have cancelled; a cancelled
        // Timer cannot schedule again.
        timer = new Timer ();
    }

    /**
     * Only logs. Location updates here are requested through FusedLocationProviderClient in
     * startLocationUpdates, not on connect.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Uses the GoogleApiClient-based API with the broadcast PendingIntent. A SecurityException,
     * thrown when location permission is missing, is only printed.
     */
    public void requestFusedLocationUpdates() {
        try {
            Log.i(TAG, "requestFusedLocationUpdates");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, getPendingIntent());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same intent on every call, so FLAG_UPDATE_CURRENT yields a matching
     * PendingIntent. That match is what lets removeFusedLocationUpdates cancel the registration
     * made with it.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void removeFusedLocationUpdates() {
        Log.i(TAG, "removeFusedLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
        LocationServices.getFusedLocationProviderClient(this);

    }
    /**
     * Runs when the geofence event send finishes. It releases the flag, detaches the old task and
     * then chains into the pending-record upload unless one is already running.
     */
    @Override
    public void sendComplete(ArrayList<String> result) {
        Log.i(TAG, "sendComplete");

        Log.i(TAG, "Set isSendingGeofenceData = FALSE");
        isSendingGeofenceData = false;

        if (sendGeofenceDataTask != null) {
            if (sendGeofenceDataTask.getStateListener() != null)
                sendGeofenceDataTask.setStateListener(null);
        }
        // sendGeofenceData reuses this field, so a fresh task object is prepared here for the next
        // send.
        sendGeofenceDataTask = new SendGeofenceDataTask();
        if(!isSendingPendingRecords) {
            isSendingPendingRecords = true;
            uploadPendingForGeofenceData();
        }
    }

    /**
     * Schedules a single run instead of a repeating one. mainTask calls back here at its end, so
     * runs are spaced 120 × 1000 = 120,000 ms apart, measured from the end of the previous run.
     */
    private void startTimer() {
        //schedule the next timer task
        TIMER_PERIOD = 120;
        // timer is null after onDestroy, so a late mainTask cannot schedule itself again.
        if(timer != null) {
            Log.d(TAG, "startTimer TIMER_PERIOD(sec): " + TIMER_PERIOD);
            timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Resets the guard so a task object left over from this instance will not block a future
        // one.
        runingFlag = false;
        // Removes the same mLocationCallback registered in startLocationUpdates; a different
        // callback object would not match.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
        if (broadcastTrackingReceiver != null)
            unregisterReceiver(broadcastTrackingReceiver);
        if (geofencesChangedBroadcastReceiver != null)
            unregisterReceiver(geofencesChangedBroadcastReceiver);
        if(mGoogleApiClient!=null){
            mGoogleApiClient.isConnected();
        }
        sendGeofenceDataTask = null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "onStart");

        // Uses the same scheduling as onStartCommand.
        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        //create notification for startForeground
        Notification notification = CommonUtils.getInstance().generateServiceNotification(this, "");
        // Moves the service into the foreground with a notification, which Android requires for a
        // long-running location service. The id must not be zero.
        startForeground(2, notification);

        // Each start command schedules one more timer run.
        startTimer();
        if(mGoogleApiClient!=null){
            mGoogleApiClient.connect();
        }
        // If the system kills the service, it restarts it and delivers the last intent again.
        return START_REDELIVER_INTENT;
    }
    /**
     * Wraps the given geofences in one request whose initial trigger is enter.
     */
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofencesRequest) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofencesRequest);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Only reloads geofenceInfList from the database. Detection stays in onLocationChanged's own
     * distance check.
     */
    private void addGeofences() {
        updateGeofenceList();
    }

    @Override
    public void onComplete(Task<Void> task) {
        // Only logs; neither a success nor a failure changes any state.
        Log.w(TAG, "onComplete ");
        if (task.isSuccessful()) {// Task completed successfully
            Log.w(TAG, "onComplete Successful");
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        Log.w(TAG, "getGeofencePendingIntent");
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this,GeofenceBroadcastReceiver.class);
        // Request code 0 matches getPendingIntent, but the target component differs, so the two
        // PendingIntents stay distinct.
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return mGeofencePendingIntent;
    }
    /**
     * get GPS tracking status
     */
    private boolean isGPSTrackingOn() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference is stored as a string. "1" gives true, "0" or a missing value gives
            // false, and a non-numeric value such as "abc" throws, which falls through to false.
            int isTrackingStatus = Integer.parseInt(settings.getString(ServerPreferences.KEY_TRACKING, "0"));
            if (isTrackingStatus > 0) {
                Log.i(TAG, "isGPSTrackingOn: TRUE");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isGPSTrackingOn: FALSE");
        return false;
    }


    /**
     * send Geofence data if the client has network
     */
    private void sendGeofenceData() {
        Log.i(TAG, "sendGeofenceData: Start");
        try {

            //check speedUp
            if (TelephonyUtils.getInstance().isGPRSReady(this)) {
                // When isGPRSReady reports true, nothing is sent and the flag is released at once.
                Log.i(TAG, "sendGeofenceData: no wifi or slow speed");
                Log.i(TAG, "Set isSendingGeofenceData = FALSE");
                isSendingGeofenceData = false;
            } else {
                // Sending is also skipped when cellular is enabled and the user chose Wi-Fi only.
                if (CommonUtils.getInstance().isCellularEnabled(this)
                        && CommonUtils.getInstance().isSendOverWifiOnly(this)) {
                    Log.i(TAG, "sendGeofenceData: not send due to [SendOverWifiOnly]");
                    Log.i(TAG, "Set isSendingGeofenceData = FALSE");
                    isSendingGeofenceData = false;
                } else {
                    // The flag stays true after this point until the task calls sendComplete on
                    // this listener.
                    sendGeofenceDataTask.setStateListener(this);
                    sendGeofenceDataTask.setContext(getApplicationContext());
                    sendGeofenceDataTask.execute();

                    //wait for send geofence records to server
                }
            }

        } catch (Error er) {
            er.printStackTrace();
            Log.i(TAG, "Set isSendingGeofenceData = FALSE");
            isSendingGeofenceData = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Set isSendingGeofenceData = FALSE");
            isSendingGeofenceData = false;
        }
    }

    /**
     * Replaces the whole list with the rows currently in the geofence table. Exited geofences
     * removed in onLocationChanged come back here if their rows still exist.
     */
    private synchronized void updateGeofenceList() {
        /*
         * Load works from local database and add to List
         */
        if (geofenceInfList != null) {
            geofenceInfList.clear();
        }
        Cursor c = null;
        FileDbAdapter mDbAdapter = new FileDbAdapter(getApplicationContext());
        try {
            mDbAdapter.openReadOnly();
            c = mDbAdapter.getGeofenceList(getApplicationContext());
            if (c != null) {
                if (c.getCount() > 0) {
                    // A do/while reads the current row before moving, so this relies on
                    // getGeofenceList returning a cursor already on its first row.
                    do {
                        try {
                            String clientKey = c.getString(c.getColumnIndex("geofence_key"));
                            double longitude = c.getDouble(c.getColumnIndex("longitude"));
                            double latitude = c.getDouble(c.getColumnIndex("latitude"));
                            // The radius is read as whole meters and compared with fix accuracy
                            // and distance in onLocationChanged.
                            int radius = c.getInt(c.getColumnIndex("radius"));
                            //Fill Item into the list
                            GeofenceInf geofenceInf = new GeofenceInf();
                            geofenceInf.setGeofenceKey(clientKey);
                            geofenceInf.setName(c.getString(c.getColumnIndex("name")));
                            geofenceInf.setAddress(c.getString(c.getColumnIndex("address")));
                            geofenceInf.setGeofenceType(c.getString(c.getColumnIndex("geofence_type")));
                            geofenceInf.setLatitude(latitude);
                            geofenceInf.setLongitude(longitude);
                            geofenceInf.setRadius(radius);
                            geofenceInf.setRecordKey(c.getString(c.getColumnIndex("record_key")));
                            geofenceInf.setMobileUnitKey(c.getString(c.getColumnIndex("mobile_unit_key")));
                            // Boolean.valueOf gives true only for "true" in any case; null or any
                            // other text gives false.
                            geofenceInf.setHoldUntilDepart(Boolean.valueOf(c.getString(c.getColumnIndex("holding_until_depart"))));
                            geofenceInf.setSendDispatchAfterMinutes(c.getInt(c.getColumnIndex("send_dispatch_after")));
                            geofenceInfList.add(geofenceInf);
                        } catch (Exception e) {
                            // A bad row is skipped, and the remaining rows are still loaded.
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            // The cursor is closed before the read-only adapter, on both the normal and the
            // exception path.
            mDbAdapter.closeReadOnly();
        }

    }
	/*
	* Google Api Client Builder
	*/
    private void buildGoogleApiClient() {
        Log.i(TAG, "buildGoogleApiClient");
        // Builds the client only once; later calls return without rebuilding.
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // Builds the request used by requestFusedLocationUpdates with the same client.
        createLocationRequest();
    }

    private void createLocationRequest() {
        // Uses an interval of 1000 ms and a fastest interval of 500 ms. With a max wait of 3000
        // ms, up to three fixes may be batched into one delivery.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
    }
    /*
        Get pending geo-data collected in Database and upload to Server
     */
    private void uploadPendingForGeofenceData() {
        String[] instances = null;
        // Becomes true only after the transaction has been committed and the adapter closed. The
        // error handlers and finally block check it so they neither unlock nor close twice.
        boolean isRefreshPendingForGeofenceFiles = false;
        Cursor c = null;
        FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        try {
            mDbAdapter.open();
            // The unlock, selection and lock below run inside one transaction, so the selection
            // and the locking are committed together.
            mDbAdapter.BeginTransaction();
            Log.i(TAG, "uploadPendingForGeofenceData: unlockPendingFiles");
            // Releases locks left by an earlier run that never reached uploadingComplete, such as
            // one that had no connection to upload on.
            mDbAdapter.unlockPendingForGeofenceFiles();
            //check speedUp
            if (TelephonyUtils.getInstance().isGPRSReady(this)) {
                // Same network gating as sendGeofenceData. The finally block ends the transaction
                // and closes the adapter.
                Log.i(TAG, "uploadPendingForGeofenceData: no wifi or slow speed");
                Log.i(TAG, "Set isSendingPendingForGeofenceRecords = FALSE");
                isSendingPendingRecords = false;
            } else {
                if (CommonUtils.getInstance().isCellularEnabled(this)
                        && CommonUtils.getInstance().isSendOverWifiOnly(this)) {
                    Log.i(TAG, "uploadPendingForGeofenceData: not send due to [SendOverWifiOnly]");
                    Log.i(TAG, "Set isSendingPendingForGeofenceRecords = FALSE");
                    isSendingPendingRecords = false;
                } else {

                    //fetch pending files to upload
                    c = mDbAdapter.fetchPendingFiles(false, true, false);
                    try {
                        // With nothing pending, the flag is released and the return still passes
                        // through the finally block, which closes the database.
                        if (c == null || c.getCount() <= 0) {
                            if (c != null && !c.isClosed())
                                c.close();
                            Log.i(TAG, "uploadPendingForGeofenceData: there is no pending record !");
                            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                            isSendingPendingRecords = false;
                            return;
                        }
                        Log.i(TAG, "uploadPendingForGeofenceData: pending count: " + c.getCount());
                        // Sized to the whole cursor. Records held back by the delay rule below
                        // leave unfilled slots at the end.
                        instances = new String[c.getCount()];
                        int i = 0;
                        int intAfterMinutes = 0;
                        String createdate;
                        // Assumes fetchPendingFiles returns a cursor positioned on its first row,
                        // since there is no moveToFirst here.
                        while (!c.isAfterLast()) {
                            String recordKey = c.getString(c.getColumnIndex("sms_key"));
                            Log.i(TAG, "uploadPendingForGeofenceData: recordKey: " + recordKey);

                            intAfterMinutes = 0;
                            intAfterMinutes = mDbAdapter.getMaxSendDispatchAfter(recordKey); //time in minutes
                            // Converts minutes to milliseconds. For example, 15 minutes becomes 15
                            // × 60 × 1000 = 900,000 ms.
                            intAfterMinutes = intAfterMinutes * 60 * 1000; //time in milliseconds
                            if(intAfterMinutes > 0){
                                createdate =  c.getString(c.getColumnIndex("createdate"));
                                // createdate is parsed as local time with the pattern
                                // year-month-day-hour-minute-second and no separators.
                                Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(createdate);
                                long time=d.getTime();
                                //get current time
                                Calendar calendar = Calendar.getInstance(); // creates calendar
                                long millis = calendar.getTimeInMillis();
                                //get geofence after minutes
                                if (intAfterMinutes <= (millis - time) ) {
                                    instances[i++] = c.getString(c.getColumnIndex("path"));
                                    Log.i(TAG, "uploadPendingForGeofenceData: with send dispatch after munites condition: "+c.getString(c.getColumnIndex("path")));
                                } else Log.i(TAG, "uploadPendingForGeofenceData: do not send");
                            } else {
                                // With no delay set, the record is sent at once.
                                instances[i++] = c.getString(c.getColumnIndex("path"));
                                Log.i(TAG, "uploadPendingForGeofenceData: All departed Geofences exit --> send: "+c.getString(c.getColumnIndex("path")));
                            }
                            c.moveToNext();
                        }
                        // Locks the pending files inside the same transaction that selected them.
                        mDbAdapter.lockPendingForGeofenceFiles();
                        if (c != null && !c.isClosed())
                            c.close();
                        Log.i(TAG, "uploadPendingForGeofenceData: Locked Pending files ");
                        //Commit and end transaction to finalize
                        mDbAdapter.CommitTransaction();
                        mDbAdapter.EndTransaction();
                        mDbAdapter.close();
                        // From here on the database is already closed, so the handlers and finally
                        // block below leave it alone.
                        isRefreshPendingForGeofenceFiles = true;

                        Log.i(TAG, "uploadPendingForGeofenceData: finalize DB");

                        // An upload starts only with Wi-Fi enabled or a 3G connection. Otherwise
                        // the locks stay committed until the next run unlocks them at its start.
                        if (WifiUtils.getInstance().isWifiEnabled(this)
                                || TelephonyUtils.getInstance().is3GReady(this)) {

                            mInstanceUploaderTask.setUploadServer("https://submission-server.example/submission");

                            mInstanceUploaderTask.setMediaSendOK(true);
                            mInstanceUploaderTask.setUploaderListener(this);
                            mInstanceUploaderTask.setActivity(this);
                            // The flag stays true until the task reports back through
                            // uploadingComplete.
                            mInstanceUploaderTask.execute(instances);
                            Log.i(TAG, "uploadPendingForGeofenceData: Done");

                        } else {
                            isSendingPendingRecords = false;
                        }
                    } catch (Error er) {
                        String err = er.toString();
                        Log.i(TAG, "uploadPendingForGeofenceData: Exception " + err);
                        // Failures before the commit release the locks and commit that release.
                        // Failures after it have nothing left to undo.
                        if (!isRefreshPendingForGeofenceFiles) {
                            if (c != null)
                                c.close();
                            mDbAdapter.unlockPendingForGeofenceFiles();
                            mDbAdapter.CommitTransaction();
                            Log.i(TAG, "uploadPendingForGeofenceData: finalize DB 2A");
                        }
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                    } catch (Exception e) {
                        String err = e.toString();
                        Log.i(TAG, "isSendingPendingRecords: Exception " + err);
                        if (!isRefreshPendingForGeofenceFiles) {
                            if (c != null)
                                c.close();
                            mDbAdapter.unlockPendingForGeofenceFiles();
                            mDbAdapter.CommitTransaction();
                            Log.i(TAG, "isSendingPendingRecords: finalize DB 2B");
                        }
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                    }
                }//sendoverWifiOnly
            }

        } catch (Error er) {
            er.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the transaction and closes the adapter on every path that has not already done
            // so after the commit.
            if (!isRefreshPendingForGeofenceFiles) {
                mDbAdapter.EndTransaction();
                mDbAdapter.close();
                Log.i(TAG, "uploadPendingForGeofenceData: finalize DB 3");
            }
        }
    }
    /**
     * Chooses the toast from the two counts. For example, (3, 1) uses send_successfully_failed,
     * (3, 0) uses send_successfully, and (0, 2) shows no toast; a display-refresh broadcast is
     * sent in every case.
     */
    private void sendBroadcast(int uploadedInstances, int total) {
        String result = "";
        if (uploadedInstances > 0 && total > 0) {
            result = getString(R.string.send_successfully_failed, uploadedInstances, total);
        } else if(uploadedInstances > 0 && total == 0) {
            result = getString(R.string.send_successfully, uploadedInstances);
        }
        if (!result.equals("")) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        }
        //send Broadcast
        sendBroadcast(new Intent("com.renvorio.doforms.android.services.send.displayevent"));

    }

    @Override
    public void uploadingComplete(ArrayList<String[]> keys) {
        int uploadingSuccess = 0;
        int uploadingFailed = 0;
        int sendingSuccess = 0;
        FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        mDbAdapter.open();
        // All status updates from this batch go into one transaction, which is committed together
        // with the unlock below.
        mDbAdapter.BeginTransaction();

        try {
            if (mInstanceUploaderTask != null) {
                // Detaches the listener so the finished task holds no reference back to this
                // service.
                mInstanceUploaderTask.setUploaderListener(null);
            }

            if (keys != null) {
                if (keys.size() > 0) {
                    ArrayList<String> instanceDelete = new ArrayList<String>();
                    for (int i = 0; i < keys.size(); i++) {
                        // A non-media send updates the file status and counts as neither a success
                        // nor a failure. Large files and cancelled uploads are also left out of
                        // both counts.
                        if (keys.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT)) {
                            mDbAdapter.updateFile(keys.get(i)[0], "submitted_non_media", keys.get(i)[2]);
                        } else if (keys.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)) {//can not find local file
                            // The local file is gone, so the record's status is reset to
                            // "complete" and the entry counts as a failure.
                            mDbAdapter.updatePedingFile(keys.get(i)[0], "complete", "");
                            uploadingFailed += 1;
                        } else if (keys.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE)) {// send failed
                        } else if (keys.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED)) {
                            mDbAdapter.updateFile(keys.get(i)[0], "complete", keys.get(i)[2]);

                        } else {
                            // Invalid data, upload failure, "completed failed" and media send
                            // failure all fall through to the failure count at the end of this
                            // branch.
                            if (keys.get(i)[1].equals(InstanceUploaderTask.ACTION_INVALID_DATA)) {
                                Log.d(TAG, "uploadingComplete ACTION_INVALID_DATA path:"+keys.get(i)[0]);
                                mDbAdapter.updateFile(keys.get(i)[0], "complete", keys.get(i)[2]);
                            } else if (!keys.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED)) {
                                if (keys.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED)) {
                                    mDbAdapter.updatePedingFile(keys.get(i)[0], "complete", keys.get(i)[2]);
                                } else {
                                    if (!keys.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED)) {
                                        // Only successful sends are queued for folder deletion,
                                        // and the deletion happens after the loop, once any backup
                                        // copy below has been made.
                                        instanceDelete.add(keys.get(i)[0]);
                                        mDbAdapter.updateFile(keys.get(i)[0], "", keys.get(i)[2]);
                                        sendingSuccess++;
                                        // Removes the dispatched geofences and pending geofence
                                        // records tied to this key. The GEOFENCE_CHANGED broadcast
                                        // then makes this service's own receiver reload
                                        // geofenceInfList.
                                        mDbAdapter.deleteDispatchedGeofences(keys.get(i)[2]);
                                        mDbAdapter.deleteGeofencePendingRecords(keys.get(i)[2]);

                                        Log.i(TAG, "Send broadcast : "+GEOFENCE_CHANGED);
                                        sendBroadcast(new Intent(GEOFENCE_CHANGED));
                                        // Registers a backup copy of the sent form before its
                                        // folder is deleted. A backup failure is only logged and
                                        // does not stop the successful send from being counted.
                                        if(CommonUtils.getInstance().isNeedToBackup(GeofenceMonitorService.this)) {
                                            //copy instance to backup location
                                            try {
                                                String instancePath = keys.get(i)[0];
                                                Cursor c = mDbAdapter.fetchFilesByPath(instancePath, null);
                                                //find instance and insert to FILE_STATUS

                                                if (c.getCount() > 0) {
                                                    String newFolder = CommonUtils.getInstance().createNewInstanceFolder(
                                                            instancePath, GlobalConstants.BACKUP_INSTANCES_PATH
                                                    );
                                                    if (newFolder != null) {
                                                        //call createFile function
                                                        //Get info from instancePath
                                                        String strTmp;
                                                        String idProject = c.getString(c.getColumnIndex("project_id"));
                                                        strTmp = c.getString(c.getColumnIndex("project_name"));
                                                        String nameProject = strTmp;
                                                        String idForm = c.getString(c.getColumnIndex("form_id"));
                                                        String nameForm = c.getString(c.getColumnIndex("form_name"));
                                                        String FormKey = c.getString(c.getColumnIndex("form_key"));
                                                        String requestUrl = "";
                                                        // The new folder is recorded with type "backup" and
                                                        // an empty request URL.
                                                        mDbAdapter.createFile(newFolder, "backup", "",
                                                                idProject, nameProject, idForm, nameForm,
                                                                FormKey, requestUrl);
                                                        if (CommonUtils.getInstance().isBayadaAccount(GeofenceMonitorService.this)) {
                                                            mDbAdapter.updateBayadaCaregiverInfo(keys.get(i)[0], newFolder);
                                                        }
                                                    }
                                                } else
                                                    Log.e(TAG, "folder not exists: " + instancePath);
                                                c.close();
                                            } catch (Exception e) {
                                                Log.e(TAG, "backup sent form before deleting error ");
                                                e.printStackTrace();
                                            }

                                        }
                                        // Skips the failure count below, so a successful entry is
                                        // counted only in sendingSuccess.
                                        continue;
                                    } else {
                                        mDbAdapter.updatePedingFile(keys.get(i)[0], "complete", keys.get(i)[2]);
                                    }
                                }
                            }
                            uploadingFailed += 1;
                        }
                    }

                    for (String path : instanceDelete) {
                        // Removes everything after the last slash to get the instance folder. For
                        // example, "/a/b/c/form.xml" deletes the folder "/a/b/c".
                        path = path.substring(0, path.lastIndexOf("/"));
                        FileUtils.deleteFolder(path);
                    }

                    //cleaning sent outbox forms
                    mDbAdapter.cleanFilesByType(this, "instance");
                }
            }

        } catch (Exception e) {
            // An exception leaves the remaining entries unprocessed, but the unlock and commit
            // below still run.
            Log.e(TAG, "null pointer due to cancelling");
        }
        try {
            // Releases the locks taken in uploadPendingForGeofenceData for the whole batch,
            // whatever the outcome of each entry.
            mDbAdapter.unlockPendingForGeofenceFiles();
            mDbAdapter.CommitTransaction();
        } finally {
            mDbAdapter.EndTransaction();
            mDbAdapter.close();

            // Released in finally, so a failed commit cannot leave the pending upload blocked
            // forever.
            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        }
        uploadingSuccess += sendingSuccess;
        Log.e(TAG, "Service Task done: at uploadingComplete success: " + uploadingSuccess + ", failed: " + uploadingFailed);
        if (uploadingSuccess > 0 || uploadingFailed > 0) {

            try {
                // Reloads the geofences only after a success, because only a success deleted
                // geofence rows.
                if (uploadingSuccess > 0) updateGeofenceList();
                sendBroadcast(new Intent("com.renvorio.doforms.android.services.send.displayevent"));
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (StackOverflowError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

        }
        // Passes the failure count as total, which picks the toast text in the helper.
        sendBroadcast(uploadingSuccess, uploadingFailed);

        //clear mInstanceUploaderTask to start for next data
        mInstanceUploaderTask = new InstanceUploaderTask();
    }

    @Override
    public void progressUpdate(int progress, int total) {

    }

    /**
     * Keeps two mainTask runs from overlapping. finally resets it to false on every exit.
     */
    boolean runingFlag = false;
    /**
     * Used as the fastest interval in startLocationUpdates, which makes it larger than the 1000 ms
     * normal interval.
     */
    private long FASTEST_INTERVAL = 2000;
    private static final long UPDATE_INTERVAL = 1000;

    /**
     * Half of UPDATE_INTERVAL, which gives 500 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL / 2;
    //Time interval in milliseconds
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;



    /**
     * Runs from onCreate on the main thread, so Looper.myLooper() delivers mLocationCallback
     * results on the main thread. mLocationCallback is a field initializer, so it is already set
     * by the time this runs.
     */
    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

// Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

// Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The returned Task is not observed, so updates are requested whatever the settings check
        // finds.
        settingsClient.checkLocationSettings(locationSettingsRequest);
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    // Trigger new location updates at interval
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG, "onLocationResult");
            // Only the newest fix in the result is checked. Earlier fixes batched in the same
            // result are not looked at.
            onLocationChanged(GeofenceMonitorService.this,locationResult.getLastLocation());
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so other components cannot bind; the service is used through start
        // commands only.
        return null;
    }

    /**
     * Runs on the timer's background thread. Each run reloads geofences when tracking is on, then
     * starts a geofence send and a pending-record upload when each one's flag allows it.
     */
    private class mainTask extends TimerTask {
        public void run() {
            try {
                Log.e(TAG, "Service Task runs: ");
                // Because runingFlag is reset in finally, a run that is already going is the only
                // thing this check can block.
                if (!runingFlag) {
                    runingFlag = true;
                    // If GPS tracking is off, geofences are not refreshed
                    if (!isGPSTrackingOn()) {
                        Log.e(TAG, "Service Task runs: do no thing due to GPS tracking is off");
                    } else {
                        addGeofences();

                    }
                    //send geofence data unless a send is already running
                    if (!isSendingGeofenceData) {
                        // The flag is set before the call so a location fix arriving during the
                        // send cannot start a second one.
                        isSendingGeofenceData = true;
                        sendGeofenceData();
                    }
                    //same with isSendingPendingForGeofenceRecords
                    if (!isSendingPendingRecords) {
                        // Runs even while a geofence send is in progress, so pending records also
                        // go out on the timer, not only after sendComplete.
                        isSendingPendingRecords = true;
                        uploadPendingForGeofenceData();
                    }

                }
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (StackOverflowError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                runingFlag = false;
            }
            // Scheduling happens after finally has cleared runingFlag, so the next run is queued
            // after every run, even one that failed.
            Log.e(TAG,"Service Task done: ");
            //schedule the next run
            if(!runingFlag)
            startTimer();
        }
    }

}
