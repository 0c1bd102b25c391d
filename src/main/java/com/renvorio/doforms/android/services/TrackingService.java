/*
 * Runs a foreground Android service that collects location fixes, classifies the device as
 * starting, evaluating, moving, stopped, low on battery, asleep, or with location or airplane mode
 * off, and uploads each event as an XML row to a server. Fixes come either from the fused location
 * provider or from LocationManager listeners; both paths feed onLocationChanged. onLocationChanged
 * picks the fix for the current send window, runs stop and start-moving detection, and hands rows
 * to uploadWithThread. uploadWithThread updates status and trip totals, then posts the row on a
 * worker thread. Rows that cannot be sent are queued in a file and in a pending folder for retry.
 * Runnables on a main-thread Handler, plus a static Timer, drive forced sends, retries, stop
 * detection and battery checks. The status, send time and stop-detection start time are saved to
 * private preferences so a restarted service can resume where it stopped.
 */
package com.renvorio.doforms.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.renvorio.doforms.android.activities.GPSMonitor;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.broadcastreceiver.LocationUpdatesBroadcastReceiver;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.LogCat;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.content.FileBody;
import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.TrackingScheduleView;

public class TrackingService extends Service implements GoogleApiClient.ConnectionCallbacks {
    public static final String TRACKING_ACTION = "com.renvorio.doforms.android.services.trackingevent";

    /**
     * Largest accuracy radius, in metres, a fix may have to start or advance moving detection.
     * Once detection has begun, detectStartStopEvent returns early for any fix worse than this, so
     * a poor fix neither adds distance nor speed.
     */
    public static final int MOV_ACCURACY = 50;
    public static final int MIN_ACCURACY = 100; // meters
    /**
     * Fallback for trackingAccuracy when the KEY_TRACKING_ACC preference is absent.
     * onLocationChanged drops every fix whose radius is larger than trackingAccuracy.
     */
    public static final int DEF_ACCURACY = 150; // meters
    public static final int MAX_ACCURACY = 500; // meters

    /**
     * Lead time of each send window. The Timer opens a window PREPARE_TIME before the scheduled
     * send time. onLocationChanged sends a fix whose time falls about PREPARE_TIME after the
     * window opened. reCalLocTime keeps a fix's own time when it is within this span of now.
     */
    private static final int PREPARE_TIME = 10000; // 10s before moving
    // detection!

    private static final String TRACKING_LAST_STAT = "last status";
    /**
     * Broadcast action for accuracy changes. The other public action strings below are sent or
     * received by the schedule and sleep logic in this service.
     */
    public static final String ACCURACY_CHANGE_ACTION = "com.renvorio.doforms.android.services.TrackingService.AccuracyChanged";
    /**
     * Status token for a scheduled sleep. sleepReceiver sends it just before the service stops
     * itself.
     */
    private static final String SLEEP = "SLEEP";
    public static final String SLEEP_ACTION = "com.renvorio.doforms.android.services.TrackingService.Sleeped";
    public static final String SCHEDULE_CHANGE_ACTION = "com.renvorio.doforms.android.services.TrackingService.PrefChanged";
    private static final String STOPPED = "STOPPED";
    /**
     * Name of the private preferences file used to survive restarts. It stores the last status
     * under TRACKING_LAST_STAT, that status's send time under a key equal to the status text, and
     * the stop-detection start under STOPPED. uploadWithThread and restartStopDetection write it,
     * checkServiceRestart reads it, and onDestroy clears it.
     */
    private static final String SERVICE_RESTART_CHECK = "com.renvorio.doforms.android.services.TrackingService.RestartChecked";
    /**
     * Holds the most recent fixes, at most ten, shown by the monitor screen. The list is static,
     * so it outlives a single service instance until onDestroy clears it; sendToMonitor changes it
     * only while holding the list's own lock.
     */
    private static List<Location> trackingList;
    /**
     * Highest speed in m/s seen since the last upload that was not a battery-low event. It is
     * attached to monitor entries and log lines and reset to 0 in uploadGPSTrackingDataNew.
     */
    private static float maxSpeed;
    private static final String logTag = "TrackingService";
    /**
     * Writes this service's log to tracking.log. It is started on its own thread in onStartCommand
     * and stopped in onDestroy.
     */
    private LogCat mLogcat = new LogCat(GlobalConstants.APP_PATH + "/tracking.log", logTag);
    /**
     * Queue file of XML rows that could not be sent yet, one row per line, encrypted when
     * EncryptionUtils.ENABLED is set. writeLocToFile appends to it, and getTrackingFileNew splits
     * it into batch files and then deletes it.
     */
    private static final String TRACKING_FILE_PATH = GlobalConstants.GPS_TRACKING_PATH + "xml_submissionGPS.xml";
    private static final String TRACKING_SEND_PATH = TRACKING_FILE_PATH + ".snd";

    /**
     * Folder of batch files made by createSendFile. Each batch is posted separately and deleted
     * only after the server answers 201 or 922, so the other files stay here for the next attempt.
     */
    private static final String TRACKING_PENDING_PATH = GlobalConstants.GPS_TRACKING_PATH + "/pending";

    /**
     * Plain-text archive of every batch sent successfully, kept only when encryption is off. It is
     * renamed with a timestamp suffix once it reaches 1 MB.
     */
    private static final String TRACKING_SEND_LOG = GlobalConstants.GPS_TRACKING_PATH + "gpsSent.log";

    /**
     * Status tokens. A status may carry suffixes joined by a slash: NO_CELL when a row goes to the
     * re-send queue, NO_GPS when the fix fails isNoGPS, and /RS for the first row after a restart.
     * For that reason most checks use contains instead of equals.
     */
    private static final String EVAL = "EVAL";
    private static final String APP_START = "APP START";
    private static final String BATTERY_LOW = "BATTERY LOW";
    private static final String WAKEUP = "WAKE UP";
    private static final String START_MOVING = "STARTED MOVING";
    /**
     * Also the boolean intent extra that onStartCommand reads to learn that tracking settings
     * changed while the service was still starting.
     */
    public static final String SETTINGS_CHANGES = "SC";
    private static final String MOVING = "MOVING";
    private static final String NO_CELL = "NC";
    private static final String NO_GPS = "NG";
    private static final String LOC_OFF = "LOCATION OFF";
    private static final String AIRPLANE_ON = "AIRPLANE ON";
    /**
     * Distance in metres from the last uploaded location that separates movement from standing
     * still. A closer fix is snapped onto the last location, so jitter in place does not show up
     * as travel.
     */
    private static final int MIN_DISTANCE = 150;
    /**
     * Accumulated metres a movement must cover before moving detection goes from step 1 to step 2.
     */
    private static final float TOTAL_DISTANCE = 402.336f;

    /**
     * Thread running mLogcat. It is recreated in onStartCommand only when absent or already
     * terminated, so repeated start commands do not start a second log writer.
     */
    private Thread logcatProcessing;

    BroadcastReceiver mUpdateRecv;
    private TrackingHandler handle;
    private String status;

    /**
     * mLocation is the best fix of the current send window and the one forceSendData uploads.
     * tempLoc holds a fix that landed just inside MIN_DISTANCE (140 to 150 m); toXMLRowTag uses it
     * when a snapped row would otherwise report zero distance.
     */
    private Location mLocation = null, tempLoc = null; // curr location selected
    /**
     * Copy of the latest accepted fix. stoppedDetection uploads it as the position of a STOPPED
     * event.
     */
    private Location stoppedLoc = null;
    /**
     * Snapshot of stoppedLoc taken each time the stop countdown restarts. hasNoAccuracyLoc
     * compares the two, and it replaces stoppedLoc when the fixes since the snapshot were all
     * snapped in place.
     */
    private Location startDetectStoppedLoc = null; // location to start
    // detection "Stopped Event"
    private Location skipBadLoc = null;
    /**
     * Number of times stoppedDetection has postponed itself because only rejected fixes arrived.
     * It is capped at MAX_COUNT_REDETECTION and reset to 0 on a real stop or real movement.
     */
    private int mRedetectionCount = 0;
    /**
     * Time in ms when the current fix window opened, or 0 when none is open. A zero value makes
     * the window test in onLocationChanged fail, so no fix is sent early.
     */
    private long startGetLoc;
    /**
     * Timestamp in ms of the last scheduled row, advanced by timerPeriod on each periodic send. 0
     * means no periodic send has happened since start or the last stop, and reCalLocTime and
     * startTimer treat it as "start from now".
     */
    private long timeToSend;
    /**
     * Time in ms when the current stop countdown started. A STOPPED row is dated
     * STOPPED_DETECT_TIME after it.
     */
    private long timeToDetect;
    /**
     * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running handler
     * callbacks and timers while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Last location uploaded, except battery-low rows. It is the reference point for distance,
     * snapping and moving detection. A location at 0,0 here marks a placeholder that the next real
     * fix replaces.
     */
    private Location mLastLocation = null;
    /**
     * Trip anchors set on START_MOVING. mLastMovingLocation is advanced after every MOVING or
     * STOPPED upload, so each leg is added to the trip kilometres once.
     */
    private Location mStartMovingLocation = null;
    private Location mLastMovingLocation = null;
    /**
     * Set after a LOCATION OFF row is sent and cleared when any provider is enabled again, so
     * turning both providers off sends only one such row.
     */
    private boolean locOffStatSent = false;
    /**
     * True once a start or stop event has been found since the service started. While false,
     * moving detection may begin even though the status is not STOPPED.
     */
    private boolean eventDetected = false;
    /**
     * True when the latest fix was within MIN_DISTANCE and snapped in place. It tells
     * stoppedDetection to report the position from when the countdown started.
     */
    private boolean bContainsNoMovingLoc = false;

    private BroadcastReceiver batStatReceiver;
    private BroadcastReceiver scheduleChangeReceiver;
    private BroadcastReceiver sleepReceiver;
    private BroadcastReceiver airplaneReceiver;
    private int batStatAction; // 0 - nothing, 1 - checking, 2 - handled
    /**
     * Send period in ms, parsed from the KEY_TRACKING preference given in seconds. 0 means
     * tracking is off or the schedule is asleep; onCreate then stops the service and startTimer
     * schedules nothing.
     */
    private int timerPeriod;
    /**
     * Tolerance in whole seconds for matching a fix to the send window in onLocationChanged.
     */
    private static final int TIME_THRESHOLD = 2; // 2 seconds
    /**
     * Fused-provider request timing. MAX_WAIT_TIME (30 s) lets the provider batch up to three
     * intervals of fixes into one delivery.
     */
    private static final long UPDATE_INTERVAL = 10000; /* 10 secs */
    private static final long FASTEST_UPDATE_INTERVAL = 5000; /* 5 sec */
    private static final float MIN_SPEED = 2.2352f; // m/s
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;
    /**
     * Delay before a low-battery check and between its retries.
     */
    private static final int BATTERY_DETECT_TIME = 30000; // detect later
    /**
     * Three minutes without real movement before STOPPED is reported. The same delay resets a slow
     * moving detection.
     */
    private static final int STOPPED_DETECT_TIME = 180000; // detect later
    private static final int MIN_LOC_DISTANCE = 10;

    /**
     * Battery percentage at or below which a BATTERY LOW row is sent.
     */
    private static final int BATTERY_LOW_LEVEL = 5;
    /**
     * Maximum number of times stoppedDetection postpones itself while only rejected fixes arrive.
     */
    private static final int MAX_COUNT_REDETECTION = 5;
    /**
     * Enables extra timing logs and handler traces.
     */
    public static boolean DEBUG = false;
    /**
     * All handler runnables, kept together so onDestroy can remove each pending one.
     */
    private Runnable[] callbacks;

    /**
     * Recent non-GPS fixes, kept in time order, used by calculateBearAndSpeed to derive speed and
     * bearing that network fixes lack.
     */
    private List<Location> netLocDetections;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Static timer for the next send window. null means the service was destroyed or a stop
     * cancelled it; startTimer and MainTask check for null before doing anything.
     */
    private static Timer timer;

    private LocationManager mLocationManager;

    /**
     * LocationManager listener used instead of the fused provider when the CommonUtils device
     * check is true. It forwards every callback to the service's own handlers.
     */
    LocationListener garminLocationListener;

    /**
     * Besides the steps listed, -1 is the reset value set by initialize, resetMovedDetection and
     * stoppedDetection. Any value at or below 0 lets a far fix start step 1.
     */
    private int movingDetectionStep; // 0: not set; 1: first distance/
    // accuracy ok; 2: Step 1 & have
    // enough distance; 3: finnal=> go
    // to upload
    private float totalDistance;

    /**
     * Retry that posts a null location: only queued and pending files are uploaded.
     * uploadGPSTrackingDataNew reschedules this when files remain.
     */
    private Runnable retrySendData = new Runnable() {
        @Override
        public void run() {
            uploadWithThread(null, null); // retry sending remaining locations
        }
    };
    /**
     * This is forcing case when we not yet have location for a period of time
     * & force uploading new point & continue new timer
     */
    private Runnable forceSendData = new Runnable() {
        @Override
        public void run() {
            // The fix is judged before a missing mLocation is replaced, so a window that got no
            // fix is marked NO_GPS. getLastKnownLocation never returns null, so the later calls
            // are safe.
            boolean isNoGPS = isNoGPS(mLocation);
            if (mLocation == null) {
                mLocation = getLastKnownLocation();
                Log.d(logTag, "forceSendData - current location is null, use last known: " + logForLoc(mLocation, status));
            }
            // Speed and bearing of a rejected or placeholder fix mean nothing, so they are removed
            // before the row is built.
            if (isNoGPS) {
                mLocation.removeSpeed();
                mLocation.removeBearing();
            }
            // Stamps the row with the scheduled send time instead of the fix time, so periodic
            // rows stay evenly spaced even when the fix is late.
            reCalLocTime(mLocation, true);
            uploadWithThread(mLocation, status + (isNoGPS ? "/" + NO_GPS : ""));
            // Schedules the next window from the updated timeToSend. This keeps the periodic chain
            // going when no fix matched the window.
            startTimer(); // Start the Timer again!
        }
    };

    /**
     * After a period of time we don't have new event -> detect stop case
     */
    private Runnable stoppedDetection = new Runnable() {
        @Override
        public void run() {
            // Postpones the stop while the last accepted position has not changed since the
            // countdown started and a rejected fix was seen, because the device may be moving
            // without a usable fix. During EVAL it never postpones. Each postponement restarts the
            // full three-minute countdown.
            if (!status.contains(EVAL) && mRedetectionCount < MAX_COUNT_REDETECTION && hasNoAccuracyLoc()) {
                // Must be calculated during re-detection
                Log.d(logTag, "Stopped detected! -> Re-detecting due to no accuracy location ! count:"
                        + mRedetectionCount);
                restartStopDetection(); // be sure next detection happen
                mRedetectionCount++;
                return;
            }
            // A real stop clears the redetection state, so later countdowns start with a fresh
            // count.
            skipBadLoc = null;
            mRedetectionCount = 0;
            Log.d(logTag, "Stopped detected! count:" + mRedetectionCount);
            // Marks an event as found, so moving detection now needs status STOPPED to begin
            // again.
            eventDetected = true; // Make sure event detection is starting
            // Remove the Send Task on stop case
            handle.removeCallbacks(forceSendData);
            handle.removeCallbacks(retrySendData); // remove pending sending
            // task from timer
            changeStatus(STOPPED);
            if ( timer != null ) {
                timer.cancel();
                timer = null;
            }

            Log.d(logTag, "Stopped detected! startDetectStoppedLoc:" + startDetectStoppedLoc);
            // If the recent fixes were snapped in place, the position from when the countdown
            // started is reported. It is used only when that snapshot exists and the rejected-fix
            // test no longer holds.
            if ( bContainsNoMovingLoc && !hasNoAccuracyLoc() && startDetectStoppedLoc != null) {
                Log.d(logTag, "Stopped detected contains No-Moving-Location: revert stoppedLoc <- startDetectStoppedLoc");
                stoppedLoc = startDetectStoppedLoc;
            }
            Location loc = stoppedLoc;

            final boolean isNoGPS = isNoGPS(loc);
            // A stopped position is reported with no speed or bearing, even if the last fix had
            // them.
            if (loc.hasSpeed() || loc.hasBearing()) {
                loc.removeSpeed();
                loc.removeBearing();
            }

            //  Ex: 08:38:00 --> 08:38:10
            //      Loc:    t1 .. 08:38:00 
            //              t2 .. 08:38:02 (move) will send at t3: 08:38:10
            //              t3 .. 08:38:05
            //              t4 .. 08:41:00 (stop -> real stop) will reCalLocTime & send at t5: 08:41:10
            //                                                 but must calculate correct time: t7: 08:41:00
            //              t5 .. 08:41:10
            //              t6 .. 08:41:15
            long stopLocTime = timeToDetect + STOPPED_DETECT_TIME;
            // Keeps the stop row after the last periodic row. For example, with timeToDetect
            // 08:38:00 the stop time is 08:41:00; if timeToSend is already 08:41:10, the stop row
            // gets 08:41:11.
            if (stopLocTime <= timeToSend) {
                stopLocTime = timeToSend + 1000; // next second
            }
            if (DEBUG) {
                Log.d(logTag, String.format("stoppedDetection ~ locTime:%s - timeToSend:%s - timeToDetect:%s - stoppedTime:%s",
                        milisToString(loc.getTime()), milisToString(timeToSend), milisToString(timeToDetect), milisToString(stopLocTime)));
            }
            // timeToSend and startGetLoc go back to 0, so the next movement starts a fresh send
            // schedule and no open window can match a fix.
            loc.setTime(stopLocTime);
            timeToSend = 0;
            startGetLoc = 0;
            // Clears moving detection, so resuming travel must again pass all three steps.
            movingDetectionStep = -1; // Reset moving detection
            totalDistance = 0;
            uploadWithThread(loc, status + (isNoGPS ? "/" + NO_GPS : ""));
        }
    };

    /**
     * if slow moving case, reset the detection after 3 minutes
     */
    private Runnable resetMovedDetection = new Runnable() {
        @Override
        public void run() {
            // Drops a partial movement that did not reach step 3 within three minutes, so slow
            // creeping never adds up to a start.
            movingDetectionStep = -1;
            totalDistance = 0.0f;
        }
    };

    /**
     * Detect battery low after a period of time
     */
    private Runnable lowBatteryDetection = new Runnable() {
        @Override
        public void run() {
            // Passes the current window's fix, which may be null; detectBatteryLow's isNoGPS marks
            // that as NO_GPS.
            detectBatteryLow(mLocation);
        }
    };

    @Override
    public void onCreate() {
        // Order matters: initialize builds the handler and receivers before they are registered,
        // and setupScheduleForSleep may set timerPeriod to 0 before it is checked.
        Log.d(logTag, "onCreate");
        FileUtils.createFolder(GlobalConstants.GPS_TRACKING_PATH);
        FileUtils.createFolder(TRACKING_PENDING_PATH);
        this.initialize();

        // The battery receiver is registered for both the low and the okay broadcast; each
        // registerReceiver call adds one filter to the same receiver.
        this.registerReceiver(this.batStatReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        this.registerReceiver(this.batStatReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        this.registerAppReceiver(this.scheduleChangeReceiver, new IntentFilter(SCHEDULE_CHANGE_ACTION));
        this.registerAppReceiver(this.sleepReceiver, new IntentFilter(SLEEP_ACTION));
        this.registerReceiver(this.airplaneReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Applies the saved schedule. If it finds the schedule asleep, it broadcasts SLEEP_ACTION
        // and sets timerPeriod to 0, so the check below stops the service again.
        this.setupScheduleForSleep(null);
        // A zero period comes from a tracking interval of "0" or from sleep. On API 26 and later
        // the service leaves the foreground state instead of calling stopSelf.
        if (this.timerPeriod == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(logTag, "onCreate stopForeground");
                stopForeground(true);
            } else {
                stopSelf();
            }
            return;
        }

        // Opens the first fix window now. A fix dated 7 to 13 s from now is sent at once;
        // otherwise forceSendData sends the last known position after 20 s.
        this.startGetLoc = System.currentTimeMillis();
        this.handle.postDelayed(this.forceSendData, 20 * 1000);

        // Uses the fused provider except on devices for which the CommonUtils device check is
        // true; those use requestLocationUpdates with plain LocationManager listeners.
        if (!CommonUtils.getInstance().isGarminDevice(this)) {
            startLocationUpdates();
        }
        this.mUpdateRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location loc = intent.getParcelableExtra("LOCATION");

                TrackingService.this.onLocationChanged(loc);
            }
        };

        if (CommonUtils.getInstance().isGarminDevice(this)) {
            this.requestLocationUpdates();
        }
        // The partial wake lock is held for the whole service lifetime and released in onDestroy.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TrackingService.logTag);
        this.wakeLock.acquire();
    }

    /**
     * On API 33 and later, receivers for this app's own actions are registered as not exported, so
     * other apps cannot send them these broadcasts. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Sets up state before any receiver or location callback runs. Later code assumes handle,
     * status, trackingAccuracy and stoppedLoc are set, and that the receivers exist.
     */
    private void initialize() {
        this.movingDetectionStep = -1;
        this.totalDistance = 0;

        this.mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Seeds the stop position with the last known location, never null, so an early stop
        // report always has a location.
        stoppedLoc = this.getLastKnownLocation();

        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.trackingAccuracy = shPrefs.getInt(ServerPreferences.KEY_TRACKING_ACC, DEF_ACCURACY);

        // APP START blocks event detection until the first upload changes the status to EVAL.
        changeStatus(APP_START);
        this.handle = new TrackingHandler();

        // Registering a null receiver returns the sticky battery intent, so the current level can
        // be read without waiting for a broadcast.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float percent = this.getBatteryPercent(batteryStatus);
        // At 15 % or below, a delayed check is armed; detectBatteryLow then sends only when the
        // level is at or below BATTERY_LOW_LEVEL.
        if (percent <= 15) {
            this.batStatAction = 1;
            this.handle.postDelayed(this.lowBatteryDetection, BATTERY_DETECT_TIME);
        }

        this.eventDetected = false;
        // The preference holds seconds as text. For example "300" gives timerPeriod 300000 ms,
        // "120" is read as 180 s, and the default "0" leaves tracking off.
        String interval = shPrefs.getString(ServerPreferences.KEY_TRACKING, "0");
        if (interval.equals("120")) {
            interval = "180"; // patch fix interval 2m to 3m
        }
        this.timerPeriod = Integer.valueOf(interval);
        this.timerPeriod *= 1000;

        // A fresh static Timer marks the service as alive for startTimer and MainTask.
        TrackingService.timer = new Timer();

        // The static monitor list is created only once, so entries survive a service restart until
        // onDestroy clears them.
        if (trackingList == null) {
            trackingList = new ArrayList<>(10);
        }

        // Get notification when status of Battery change to low
        this.batStatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(logTag, "batStatReceiver - action : " + action);
                if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                    batStatAction = 0;
                } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                    float percent = getBatteryPercent(intent);
                    Log.d(logTag, String.format("batStatReceiver - batStatAction:%d percent:%f", batStatAction, percent));
                    // Only one delayed check is armed at a time. After a BATTERY LOW row is sent
                    // (state 2), later low broadcasts are ignored until BATTERY_OKAY resets the
                    // state.
                    if (batStatAction <= 0) {
                        batStatAction = 1;
                        handle.postDelayed(lowBatteryDetection, BATTERY_DETECT_TIME);
                    }
                }
            }
        };

        // Re-reads the schedule whenever settings broadcast SCHEDULE_CHANGE_ACTION; a sleep period
        // found here stops the service through sleepReceiver.
        this.scheduleChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setupScheduleForSleep(null);
            }
        };

        this.sleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrackingService.this.getApplicationContext());
                TrackingScheduleView.Schedule[] schedules = TrackingScheduleView.Schedule.parseAll(
                        prefs.getString(ServerPreferences.KEY_TRACKING_SCHEDULE, null));
                // Without a parsable schedule, no next start can be booked, so the service keeps
                // running rather than stopping with no way to restart.
                if (schedules == null) {
                    Log.d(logTag, "Cannot setup for next start!");
                    return;
                }
                long nextStart = TrackingSettings.scheduleNextTracking(TrackingService.this.getApplicationContext(),
                        schedules);
                Log.d(logTag, "Sleeped! Next time to start new tracking: " + milisToString(nextStart));
                // SLEEP is uploaded only after the service has passed its starting states, so a
                // service that wakes and sleeps at once sends no row.
                if (!isServiceStarting(status)) {
                    sentInRealTime(SLEEP, mLocation);
                }
                TrackingService.this.stopSelf();
            }
        };

        this.airplaneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The airplane-mode broadcast carries the new state in the "state" extra; only
                // turning it on produces a row.
                if (intent.getBooleanExtra("state", false)) {
                    sentInRealTime(AIRPLANE_ON, mLocation);
                }
            }
        };

        this.callbacks = new Runnable[] {this.forceSendData, this.retrySendData, this.stoppedDetection,
                                         this.resetMovedDetection, this.lowBatteryDetection};
    }

    /**
     * startFrom is null when the start intent was null or had no "action_from" extra. Only then,
     * and only when a saved status exists, is the previous state restored; otherwise the saved
     * state is cleared.
     */
    private void checkServiceRestart(String startFrom) {

        SharedPreferences prefs = this.getSharedPreferences(SERVICE_RESTART_CHECK, MODE_PRIVATE);
        // Reset last status
        if ( startFrom == null && prefs.contains(TRACKING_LAST_STAT) ) {
            String lastStatus = prefs.getString(TRACKING_LAST_STAT, null);
            long currTime = System.currentTimeMillis();
            // The last send time is stored under a key equal to the status text, as written by
            // uploadWithThread.
            this.timeToSend = prefs.getLong(lastStatus, 0);
            // If no stop-detection start was saved, now is used, so the countdown below gets its
            // full three minutes.
            this.timeToDetect = prefs.getLong(STOPPED, currTime);

            String sb = String.format("checkServiceRestart - status:%s lastTimeToSend:%s stopDetectionStartAt:%s ",
                    lastStatus, milisToString(this.timeToSend), milisToString(this.timeToDetect));

            // Upload last location to server but with LastKnownLocation
            this.mLastLocation = this.getLastKnownLocation();
            // The row is sent with a copy of the last known position stamped now. The /RS suffix
            // makes uploadWithThread skip status changes, trip updates and saving state for it.
            Location locToSend = new Location(this.mLastLocation);
            locToSend.setTime(currTime);

            this.sentInRealTime(lastStatus + "/RS", locToSend);
            this.changeStatus(lastStatus);
            // A restored STOPPED state keeps periodic sending off and clears the send schedule,
            // matching what stoppedDetection leaves behind.
            if (lastStatus.contains(STOPPED)) {
                this.eventDetected = true;
                // Remove the Send Task on stop case
                this.handle.removeCallbacks(this.forceSendData);
                this.timeToSend = 0;
                this.startGetLoc = 0;
            } else if (!this.isServiceStarting(lastStatus)) {

                // EVAL means no event had been found yet, so moving detection may start without a
                // stop.
                this.eventDetected = !lastStatus.contains(EVAL);

                // Help to detect stopped if too long
                long delayTime = STOPPED_DETECT_TIME - (currTime - this.timeToDetect);
                this.handle.removeCallbacks(this.stoppedDetection);
                this.handle.postDelayed(this.stoppedDetection, delayTime);

                // Keep old last send time
                int loopCount = 0;
                // Moves a saved send time that lies in the future back by whole periods until it
                // is in the past. For example, now+250 s with a 180 s period becomes now-110 s
                // after two steps; startTimer then waits 180-110-10 = 60 s.
                while (this.timeToSend > currTime) {
                    loopCount++;
                    this.timeToSend -= this.timerPeriod;
                }
                sb += "fixTime2SendLoopCount:" + loopCount;

                // Restart send after process done
                this.startTimer();
            }

            Log.d(logTag, sb);
        } else {
            // Must reset old data
            prefs.edit().clear().apply();
        }
    }

    /**
     * Restarts the three-minute stop countdown. It saves the start time so a restart can resume
     * the countdown, and copies stoppedLoc so later changes to stoppedLoc do not alter the
     * snapshot that hasNoAccuracyLoc compares against.
     */
    private void restartStopDetection() {

        this.timeToDetect = System.currentTimeMillis();
        this.handle.removeCallbacks(this.stoppedDetection);
        this.handle.postDelayed(this.stoppedDetection, STOPPED_DETECT_TIME);

        SharedPreferences prefs = this.getSharedPreferences(SERVICE_RESTART_CHECK, MODE_PRIVATE);
        prefs.edit().putLong(STOPPED, this.timeToDetect).apply();

        this.startDetectStoppedLoc = new Location(this.stoppedLoc);
    }

    /**
     * Logs the current time and the four schedule boundaries in time order, for diagnosis. times
     * must hold last track, next track, last sleep and next sleep in that order;
     * setupScheduleForSleep ignores the result.
     */
    public static int isInSleep(long[] times) {

        long now = System.currentTimeMillis();
        ArrayList<Long[]> listTimes = new ArrayList<Long[]>();
        // Current time
        listTimes.add(new Long[] { now, 2l });//
        // Tracking last schedule (from now)
        listTimes.add(new Long[] { times[0], 1l });
        // Tracking next schedule (after now)
        listTimes.add(new Long[] { times[1], 1l });
        // Sleeping last schedule (from now)
        listTimes.add(new Long[] { times[2], 0l });//
        // Sleeping next schedule (after now)
        listTimes.add(new Long[] { times[3], 0l });//

        // Sort the list
        Collections.sort(listTimes, new Comparator<Long[]>() {
            @Override
            public int compare(Long[] left, Long[] right) {
                return (int) (left[0] - right[0]);
            }
        });

        StringBuffer sb = new StringBuffer();
        for (Long[] item : listTimes) {
            sb.append("\n");
            // Sleeping stage
            if (item[1] == 0L) {
                sb.append(milisToString(item[0]));
                sb.append("//////////");
                // Tracking stage
            } else if (item[1] == 1L) {
                sb.append(milisToString(item[0]));
                sb.append("---------");
            } else {
                sb.append("|now");
                sb.append(milisToString(item[0]));
                sb.append("|");
            }
        }
        Log.i(logTag, "isInSleep: " + sb.toString());
        return 0;
    }

    /**
     * With a null argument, the schedule comes from preferences. If it is missing or does not
     * parse, nothing changes and timerPeriod keeps its value.
     */
    private void setupScheduleForSleep(final TrackingScheduleView.Schedule[] schedules) {
        TrackingScheduleView.Schedule[] schedules1 = schedules;
        if (schedules1 == null) {
            SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String schedule = shPrefs.getString(ServerPreferences.KEY_TRACKING_SCHEDULE, null);
            Log.d(logTag, "setupSchedules: " + schedule);
            schedules1 = TrackingScheduleView.Schedule.parseAll(schedule);
            if (schedules1 == null) {
                return;
            }
        }

        // {last track, next track, last sleep, next sleep}
        long[] times = TrackingScheduleView.Schedule.getNearestSchedules(schedules1);

        // In sleep stage - doesn't allow track
        isInSleep(times);

        Log.d(logTag, "setupScheduleForSleep - last track:" + milisToString(times[0]) + " ~ next track:"
                + milisToString(times[1]) + " ~ last sleep:" + milisToString(times[2]) + " ~ next sleep:"
                + milisToString(times[3]));

        // The last boundary passed was a sleep start, so the schedule is asleep now. For example,
        // last track 08:00 and last sleep 12:00, checked at 13:00, is asleep. The broadcast makes
        // sleepReceiver book the next start and stop the service.
        if (times[0] < times[2]) { // Off tracking = in sleep
            sendBroadcast(new Intent(TrackingService.SLEEP_ACTION));
            this.timerPeriod = 0;
            return;
        }

        final long now = System.currentTimeMillis();
        // Force change status as WAKEUP for sure
        if (now - times[0] <= 2 * 1000) {
            this.changeStatus(WAKEUP);
        }

        Log.d(logTag, "setupScheduleForSleep - infos: " + milisToString(times[3]));
        // set the sleep task
        Intent sleepIntent = new Intent(SLEEP_ACTION);
        // A fixed request code and intent give the same PendingIntent each time, so rescheduling
        // replaces the earlier sleep alarm instead of adding another one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, sleepIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, times[3], pi);

        // case No tracking but start between gaps
        if (times[1] < times[3]) { // set detect new track
            Log.d(logTag, "last tracking is next to next tracking...");
            final TrackingScheduleView.Schedule[] scheds = schedules1;
            this.handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long nextStart = TrackingSettings.scheduleNextTracking(TrackingService.this.getApplicationContext(),
                            scheds);
                    Log.d(logTag, "Tracking...Found next time to start new tracking: " + milisToString(nextStart));
                }
            }, times[1] - now + 1000);
        }
    }

    /**
     * Converts the battery extras to a percentage. For example, level 12 and scale 100 give 12.0.
     * When both extras are missing (-1 and -1) the result is 100; a missing level alone gives a
     * negative value, which detectBatteryLow treats as not low.
     */
    private float getBatteryPercent(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (level / (float) scale) * 100.0f;
    }

    /**
     * Used instead of the fused provider on devices for which the CommonUtils device check is
     * true. Both providers report to one listener with no minimum time and a 10 m minimum
     * distance. IllegalArgumentException is caught for a provider the device does not have.
     */
    private void requestLocationUpdates() {
        if (this.mLocationManager == null) {
            this.mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        String txt = "requestLocationUpdates - NETWORK_PROVIDER:"
                + this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        txt += " & GPS_PROVIDER:" + this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d(logTag, txt);

        try {
            if (CommonUtils.getInstance().isGarminDevice(this)) {
                Log.d(logTag, "requestLocationUpdates for Garmin");
                this.garminLocationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        TrackingService.this.onStatusChanged(provider, status, extras);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        TrackingService.this.onProviderEnabled(provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        TrackingService.this.onProviderDisabled(provider);
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        TrackingService.this.onLocationChanged(location);
                    }
                };
                this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, this.garminLocationListener);
                this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, this.garminLocationListener);
            }

        } catch (IllegalArgumentException ex) {
            Log.d(logTag, "This device may not have provider...", ex);
        }
    }

    /**
     * Never returns null. With no cached fix from either provider, it returns a GPS placeholder at
     * 0,0 dated now, which isNoGPS and the 0,0 checks elsewhere recognise.
     */
    private Location getLastKnownLocation() {
        Location locationNet = null;
        Location locationGPS = null;

        try {
            locationNet = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationGPS = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Location ret = null;
        if (locationGPS == null && locationNet == null) {
            Log.d(logTag, "getLastKnownLocation: all are null");
            // create dummy location with current time
            locationGPS = new Location(LocationManager.GPS_PROVIDER);
            locationGPS.setTime(System.currentTimeMillis());
            return locationGPS;
        }

        if (locationGPS != null) {
            if (locationNet == null) {
                ret = locationGPS; // return GPS location due to Net is null
            } else {
                // Compare them and get time nearest to now
                long timeGPS = locationGPS.getTime();
                long timeNet = locationNet.getTime();
                float accGPS = locationGPS.getAccuracy();
                float accNet = locationNet.getAccuracy();
                Log.d(logTag, String.format("getLastKnownLocation - Time:gps-net=%d gpsAcc:%f netAcc:%f",
                        timeGPS - timeNet, accGPS, accNet));
                // Accuracy decides first: a provider within trackingAccuracy wins over one outside
                // it, and a zero accuracy does not count as good. Otherwise the newer fix wins,
                // and at equal times the smaller radius wins. For example, GPS at 300 m against
                // network at 40 m, with a 150 m limit, returns the network fix.
                if (accGPS > this.trackingAccuracy && accNet <= this.trackingAccuracy && accNet > 0) {// gps
                    // fail
                    ret = locationNet;
                } else if (accGPS <= this.trackingAccuracy && accNet > this.trackingAccuracy && accGPS > 0) {// cell
                    // fail
                    ret = locationGPS;
                } else if (timeGPS > timeNet) { // gps is new enough
                    ret = locationGPS;
                } else if (timeGPS < timeNet) {
                    ret = locationNet;
                } else if (accGPS > accNet && accNet > 0) { // smaller is more
                    // accurate
                    ret = locationNet;
                } else {
                    ret = locationGPS;
                }
            }
        } else if (locationNet != null) {
            ret = locationNet;
        }
        // The chosen cached fix is changed in place to look like a fresh fix with no movement:
        // dated now, with zero speed and bearing.
        ret.setTime(System.currentTimeMillis());
        ret.setSpeed(0.0f); // Ex: navigation case
        ret.setBearing(0.0f); // Ex: navigation case

        Log.d(logTag, "getLastKnownLocation ret:" + logForLoc(ret, this.status));
        return ret;
    }

    /**
     * Formats a location for logs as provider followed by time, coordinates, speed, maxSpeed,
     * accuracy and status; a null location gives "null, " plus the status.
     */
    public static String logForLoc(Location loc, String stat) {
        if (loc == null) {
            return "null, " + stat;
        }
        return loc.getProvider() + "-"
                + StringUtils.merge(", ", milisToString(loc.getTime()), loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), maxSpeed,
                        loc.getAccuracy(), stat);
    }

    /**
     * A fix is unusable when it is null, has either coordinate exactly 0 (as the placeholder
     * does), is less accurate than trackingAccuracy, or is the last uploaded location and more
     * than 20 s old. Callers then add NO_GPS to the status.
     */
    private boolean isNoGPS(Location loc) {
        String errorMsg = "";
        if (loc == null) {
            errorMsg = "Location is null!";
        } else if (loc.getLatitude() == 0 || loc.getLongitude() == 0) {
            errorMsg = "Empty location...";
        } else if (loc.getAccuracy() > this.trackingAccuracy) {
            errorMsg = "Accuracy is too high!";
        } else if (loc.equals(this.mLastLocation) && System.currentTimeMillis() > loc.getTime() + 20000) {
            errorMsg = "Location is too old!";
        }
        if (errorMsg.length() > 0) {
            Log.d(logTag, "There is no acceptable location: " + errorMsg);
            return true;
        }
        return false;
    }

    /**
     * Recalculate time for location
     */
    private void reCalLocTime(Location location, Boolean updateLoc) {
        if (DEBUG) {
            Log.d(logTag, String.format("reCalLocTime ~ locTime:%s - timeToSend:%s - currentTime:%s",
                        milisToString(location.getTime()), milisToString(this.timeToSend), milisToString(System.currentTimeMillis())));
        }
        if ( timeToSend == 0 ) {
            // Timer have not started yet! first uploading...
            // Ex: 08:38:00 --> 08:48:00
            //      Loc:    t1 .. 08:38:00 
            //              t2 .. 08:38:02 (move) will send at t3: 08:38:10
            //              t3 .. 08:38:05
            //              t4 .. 08:48:00 (force loc-time and send NOW due move event)
            long locTime = location.getTime();
            this.timeToSend = System.currentTimeMillis(); // current
            if ( timeToSend - locTime <= PREPARE_TIME ) {
                // in preparing time window, use location time to change current
                // to avoid late after force detection
                this.timeToSend = locTime;
            }
        } else {
            //TIMER already started (in timer interval)
            //Ex: t6...09:08:08 ... t7..09:08:10 (cannot stop due to red/green?) go again event... uploading
            //      09:08:45
            //  Next upDate at: time-to-send + 2 interval = 08:48:00 + 20s = 09:08:20
            this.timeToSend += timerPeriod;
        }
        if (DEBUG) {
            Log.d(logTag, String.format("reCalLocTime >> timeToSend:%s", milisToString(this.timeToSend)));
        }

        if (updateLoc) {
            location.setTime(this.timeToSend);
        }
    }

    /**
     * Schedules the next window to open PREPARE_TIME before the next send time. Windows already
     * missed are filled with rows built from the last known position and queued for later upload.
     */
    private void startTimer() {
        if (DEBUG)
            Log.d(logTag, "startTimer");

        // A null timer means the service was destroyed or a stop cancelled it. Scheduling is
        // refused so no window opens after a stop.
        if ( timer == null ) {
            Log.d(logTag, "startTimer not start due to Service has been destroyed !");
            CommonUtils.getInstance().printStackTrace("startTimer");
            return;
        }
        if (this.timeToSend == 0) {
            this.timeToSend = System.currentTimeMillis();
            Log.d(logTag, "startTimer set current time to timeToSend due to 0:" + milisToString(this.timeToSend));
        }

        // A cancelled Timer cannot take new tasks, so the old one is replaced instead of reused;
        // this also drops any window still waiting.
        TrackingService.timer.cancel();
        TrackingService.timer = new Timer();
        if (this.timerPeriod > 0) {
            String data = "startTimer TIMER_PERIOD(s):" + (this.timerPeriod / 1000);
            // For example, timeToSend 10:00:00, a 180 s period and now 10:01:00 give 180-60-10 =
            // 110 s. At 10:05:00 the value is -130 s: one missed row is queued, timeToSend moves
            // to 10:03:00, and the window opens 50 s later.
            long remainToNextSend = this.timeToSend + this.timerPeriod - System.currentTimeMillis() - PREPARE_TIME;
            data += " remainToNextSend(ms):" + remainToNextSend;
            Log.d(logTag, "startTimer timeRemain:" + remainToNextSend);
            // Missed send times are written to file with last known location
            while (remainToNextSend < 0) {
                if (!data.contains("errors")) {
                    data += " --errors--";
                }
                Location loc = this.getLastKnownLocation();
                String subStatus = this.status + "/" + NO_CELL;
                if (this.isNoGPS(loc)) {
                    subStatus += "/" + NO_GPS;
                }
                // Each missed row gets its own scheduled time, with NO_CELL and possibly NO_GPS
                // added, so the server can tell fallback rows from live ones.
                reCalLocTime(loc, true);
                writeLocToFile(loc, subStatus);
                remainToNextSend += this.timerPeriod;
                data += " remainToNextSend(ms):" + remainToNextSend;
            }
            Log.d(logTag, data);
            TrackingService.timer.schedule(new MainTask(), remainToNextSend);
            if (remainToNextSend > this.timerPeriod) {
                Log.d(logTag, "Bug in remaining time!");
                CommonUtils.getInstance().printStackTrace("startTimer");
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");

        // Nulling the static timer also stops a MainTask that is already running from opening a
        // new window.
        if (TrackingService.timer != null){
            TrackingService.timer.cancel();
            TrackingService.timer = null;
        }

        if ( this.mLogcat != null ){
            this.mLogcat.stop();
        }

        if (CommonUtils.getInstance().isGarminDevice(this)) {
            if (this.garminLocationListener != null) {
                this.mLocationManager.removeUpdates(this.garminLocationListener);
            }
        }
        // Removes every pending runnable, so none runs against a destroyed service.
        for (Runnable r : this.callbacks) {
            this.handle.removeCallbacks(r);
        }

        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        // Each receiver is unregistered once; all four are registered in onCreate before any early
        // return.
        unregisterReceiver(this.batStatReceiver);
        unregisterReceiver(this.scheduleChangeReceiver);
        unregisterReceiver(this.sleepReceiver);
        unregisterReceiver(this.airplaneReceiver);

        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.isConnected();
        }

        // Clears the shared monitor list so the next service instance starts empty.
        TrackingService.trackingList.clear();
        // Remove status check
        SharedPreferences prefs = this.getSharedPreferences(SERVICE_RESTART_CHECK, MODE_PRIVATE);
        // The saved state is cleared with a synchronous commit, so a later start does not restore
        // what this instance left behind.
        prefs.edit().clear().commit();

        // Stops fused updates for the callback registered in startLocationUpdates.
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationProviderClient.removeLocationUpdates(this.mLocationCallback);
    }

    /**
     * Largest accuracy radius, in metres, that a fix may have to be accepted. It is read once from
     * preferences in initialize.
     */
    private int trackingAccuracy;

    /**
     * Runs on every start request. The service goes to the foreground, the log thread is kept
     * alive, and restored state is applied before the status check below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String startFrom = null;
        boolean isSettingsChange = false;
        if (intent != null) {
            isSettingsChange = intent.getBooleanExtra(SETTINGS_CHANGES, false);
            startFrom = intent.getStringExtra("action_from");
        }

        // A terminated thread cannot be started again, so a new one is created in that case.
        if ( this.logcatProcessing == null || Thread.State.TERMINATED.equals(this.logcatProcessing.getState()) ){
            this.logcatProcessing = new Thread(new Runnable() {
                @Override
                public void run() {
                    mLogcat.start();
                }
            });
            this.logcatProcessing.setName("Logcat-Thread");
            this.logcatProcessing.start();
        }

        Log.d(logTag, String.format("onStartCommand - thread:%s startFrom:%s", this.logcatProcessing, startFrom));

        Log.d(logTag, "onStartCommand flags:" + flags + " startId:" + startId);

        // Foreground notification id 2, with the notification built by CommonUtils.
        startForeground(2, CommonUtils.getInstance().generateServiceNotification(this, ""));

        this.checkServiceRestart(startFrom);

        // A settings change matters only while the service is still starting. SC then counts as a
        // starting status, so the first upload sets EVAL.
        if (this.isServiceStarting(this.status)) {
            if (isSettingsChange) {
                Log.d(logTag, "TrackingSettings is changed");
                changeStatus(SETTINGS_CHANGES);
            }
        }

        // The client is connected only when it has been built; otherwise nothing happens here.
        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.connect();
        }

        // Asks the system to restart the service with the last intent if it is killed.
        return Service.START_REDELIVER_INTENT;
    }

    private void startForegroundService() {
        Log.d(logTag, "startForegroundService");
        final Intent notificationIntent = new Intent(this, StartUpSignUpActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.foreground_gps_service, getString(R.string.app_name)));

        startForeground(1, builder.build());
    }

    /**
     * Keeps the last ten fixes for the monitor screen and broadcasts each new one. A copy carries
     * the shortened status and maxSpeed in its extras, so the uploaded location is not changed.
     */
    private void sendToMonitor(Location loc, String stat) {
        synchronized (TrackingService.trackingList) {
            if ( loc == null ){
                return ;
            }
            while (TrackingService.trackingList.size() >= 10) {
                TrackingService.trackingList.remove(0);
            }

            Location copy = new Location(loc);
            Bundle bundle = copy.getExtras();
            if ( bundle == null ){
                bundle = new Bundle();
                copy.setExtras(bundle);
            }
            if ( stat != null ){
                // Order of replacement matters: STARTED MOVING is shortened before MOVING, so it
                // becomes SMov and not STARTED Mov. For example, "STARTED MOVING/NG" becomes
                // "SMov/NG".
                stat = stat.replace(APP_START, "AS").replace(BATTERY_LOW, "BL").replace(START_MOVING, "SMov")
                        .replace(WAKEUP, "WkUp").replace(STOPPED, "Stp").replace(EVAL, "E").replace(SLEEP, "SL")
                        .replace(MOVING, "Mov");
            }
            bundle.putString("STATUS", stat);
            bundle.putFloat("MAX_SPEED", maxSpeed);
            TrackingService.trackingList.add(copy);
            Intent i = new Intent(GPSMonitor.TAG);
            i.putExtra(GPSMonitor.TAG, copy);
            this.sendBroadcast(i);
        }
    }


    /**
     * Entry point for every fix, whichever way it arrives. It rejects bad accuracy, sends the fix
     * that matches an open window, otherwise runs battery and event detection, and keeps the most
     * accurate fix of the current window in mLocation.
     */
    public void onLocationChanged(Location loc) {
        // A zero or negative accuracy counts as unknown and is rejected like a too-large one. The
        // rejected fix is remembered so stoppedDetection can postpone a stop while only poor fixes
        // arrive.
        if ( loc.getAccuracy() <= 0 || loc.getAccuracy() > this.trackingAccuracy ){
            Log.d(logTag, String.format("Skipped location: %s", logForLoc(loc, this.status)));
            skipBadLoc = new Location(loc);
            return ;
        }

        // During redetection skipBadLoc is kept, so the postponement test still sees the earlier
        // rejected fix.
        if ( mRedetectionCount == 0 ){
            skipBadLoc = null;
        }
        Log.d(logTag, String.format("onLocationChanged raw: %s", logForLoc(loc, this.status)));

        int TIME_THRESHOLD_MS = TIME_THRESHOLD * 1000;

        long timeLocation = loc.getTime();
        long now = System.currentTimeMillis();

        // check if device's date time wrong -> change loc's time to now (for check alarm)
        if ( now > timeLocation + UPDATE_INTERVAL ){
            Log.d(logTag, String.format("Data is too old (May be wrong timezone) - current:%s locTime:%s.",
                    DateUtils.formatDateToTimeStamp(new java.util.Date(now)),
                    DateUtils.formatDateToTimeStamp(new java.util.Date(timeLocation))));
            loc.setTime(now); // update time for checking alarm
            timeLocation = now;
            if (DEBUG) {
                Log.d(logTag, String.format("onLocationChanged time changed: %s", logForLoc(loc, this.status)));
            }
        }

        // A last location at 0,0 is the placeholder from getLastKnownLocation, so the first real
        // fix replaces it. When stopped, that real position is uploaded because the stop row
        // carried no coordinates.
        if ( this.mLastLocation != null && this.mLastLocation.getLongitude() == 0 && this.mLastLocation.getLatitude() == 0 ){
            // First loc
            mLastLocation = loc;
            Log.d(logTag, String.format("onLocationChanged re-new last location: %s", logForLoc(loc, this.status)));
            if ( status.contains(STOPPED) ){
                // must upload last location
                Log.d(logTag, String.format("onLocationChanged upload last location with STOPPED status"));
                uploadWithThread(loc, status);
                // continue the new loc to go for calculate bear/speed & other business
            }
        }
        // Network fixes get a speed and bearing derived from earlier fixes before maxSpeed and
        // moving detection read them.
        calculateBearAndSpeed(loc);
        if (DEBUG) {
            Log.d(logTag, String.format("onLocationChanged bear/speed changed: %s", logForLoc(loc, this.status)));
        }

        if ( maxSpeed < loc.getSpeed() ){
            maxSpeed = loc.getSpeed();
            Log.d(logTag, "Max speed change: " + maxSpeed + " ~ " + (maxSpeed * 3.6));
        }

        // check if first got location or close to time to get, send immediately
        if ( Math.abs(timeLocation - this.startGetLoc - PREPARE_TIME) / 1000 <= TIME_THRESHOLD ) {
            // Closes the window and cancels its forced send, so the window produces only one row.
            this.startGetLoc = 0; // stop alarm for next good accuracy
            this.handle.removeCallbacks(this.forceSendData);
            // A position within MIN_DISTANCE of the last upload is reported as that same point, so
            // standing still does not add false distance.
            if (this.mLastLocation != null &&
                this.distanceTo(loc, this.mLastLocation) < MIN_DISTANCE){
                loc.setLatitude(this.mLastLocation.getLatitude());
                loc.setLongitude(this.mLastLocation.getLongitude());
            }
            if (DEBUG) {
                Log.d(logTag, String.format("onLocationChanged diffTime <= TIME_THRESHOLD: %s", logForLoc(loc, this.status)));
            }
            this.mLocation = loc;
            // Advances the schedule but keeps the fix's own time, since the fix arrived when the
            // window expected it.
            this.reCalLocTime(loc, false);
            this.uploadWithThread(loc, this.status);

            // Opens the next window from the new timeToSend.
            this.startTimer(); // Reset the Timer, start sent new task !
            return;
        }

        Log.d(logTag, String.format("onLocationChanged: %s", logForLoc(loc, this.status)));
        // During EVAL, a countdown snapshot that was itself too inaccurate is replaced in place by
        // this good fix.
        if ( this.startDetectStoppedLoc != null &&
             this.startDetectStoppedLoc.getAccuracy() > this.trackingAccuracy &&
             this.status.contains(EVAL) ){
            Log.d(logTag, String.format("onLocationChanged: SET startDetectStoppedLoc %s due to accuracy", logForLoc(loc, this.status)));
            this.startDetectStoppedLoc.set(loc);
        }
        // A new object is stored, so anything still holding the previous stoppedLoc keeps its
        // values.
        this.stoppedLoc = new Location(loc);

        // put here to get real time data instead of timer
        this.detectBatteryLow(loc);

        // Runs after stoppedLoc is copied, so snapping done inside detection does not move the
        // stop position. It may upload START_MOVING and change mLocation.
        this.detectStartStopEvent(loc);

        // Within 20 s of the current window fix, a new fix from the same provider, or any non-GPS
        // fix, replaces it only if it is more accurate. For example, a GPS fix at 30 m is kept
        // over a network fix at 50 m that arrives 12 s later.
        if (!this.status.contains(STOPPED) && this.mLocation != null) {

            if (this.mLocation.getProvider().equals(loc.getProvider()) || !LocationManager.GPS_PROVIDER.equals(loc.getProvider())) { // same
                // provider
                // or
                // forced
                // cell
                long tempTime = timeLocation - this.mLocation.getTime();
                if (tempTime <= TIME_THRESHOLD_MS * 10) {
                    // too large value has may different in GPS location -> cell
                    // is more accuracy -> log wrong position
                    if (loc.getAccuracy() < this.mLocation.getAccuracy()) {
                        this.mLocation = loc;
                    }
                    return;
                }
            }
        }

        this.mLocation = loc;
    }

    /**
     * Distance is 0 when either location is empty (0, 0)
     */
    float distanceTo(Location locNew, Location locPre) {
        if ((locNew.getLongitude() == 0 && locNew.getLatitude() == 0) ||
            (locPre.getLongitude() == 0 && locPre.getLatitude() == 0) ) {
            Log.i(logTag, "distanceTo = 0 due to loc1:" + logForLoc(locNew, "") + ", loc2:" + logForLoc(locPre, ""));
            return  0F;
        }
        // Straight-line distance in metres, from the platform Location API.
        return locNew.distanceTo(locPre);
    }

    /**
     * GPS fixes already carry speed and bearing from the platform. For other fixes, both are
     * derived from the newest buffered fix that is at least FASTEST_UPDATE_INTERVAL older. For
     * example, fixes 50 m and 10 s apart give 5 m/s.
     */
    private void calculateBearAndSpeed(Location loc) {
        if ( loc == null || LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ){ // case GPS: OS had calculate speed already => use it
            return ;
        }

        if (this.netLocDetections == null) {
            this.netLocDetections = new ArrayList<>();
        }
        // The first non-GPS fix has nothing to compare against, so it only seeds the buffer.
        if (this.netLocDetections.isEmpty()) {
            // hold the very first detection no matter what
            this.netLocDetections.add(new Location(loc));
            return;
        }

        // Clear if too old
        Location oldLoc = null;

        // Drops buffered fixes older than 5 s, keeping the last one dropped as the reference, and
        // puts back the first fix that is still too recent.
        while ( !this.netLocDetections.isEmpty() ){
            Location single = this.netLocDetections.remove(0);
            if ( (loc.getTime() - single.getTime()) < FASTEST_UPDATE_INTERVAL ){
                this.netLocDetections.add(0, single);
                break;
            }
            oldLoc = single;
        }
        if ( oldLoc != null ){


            float bearing = oldLoc.bearingTo(loc);
            // bearingTo returns -180 to 180 degrees, so negative values are shifted into 0 to 360;
            // for example, -90 becomes 270.
            if (bearing < 0) {
                bearing = 360 + bearing; // Negative bearing
            }
            loc.setBearing(bearing);

            // The difference is negated and cut to whole seconds, so it is the positive gap from
            // the reference fix to the new one.
            long diffTime = oldLoc.getTime() - loc.getTime();
            diffTime = -diffTime / 1000; // seconds
            // Gaps of one second or less give unreliable speeds, so the fix keeps only its bearing
            // and is not added to the buffer.
            if ( diffTime <= 1  ){
                Log.d(logTag, String.format("Too short time!!!! %d -> %d", oldLoc.getTime(), loc.getTime()));
                return ; // skip due to too many use internet -> small time -> not-match -> speed too high!
            }

            float dist = this.distanceTo(loc, oldLoc);
            float speed = dist / diffTime;
            loc.setSpeed(speed);

            if (DEBUG) {
                Log.d(logTag, String.format("calculateBearAndSpeed from:%s, to:%s", logForLoc(oldLoc, this.status), logForLoc(loc, this.status)));
            }
            Log.d(logTag, String.format("calculateBearAndSpeed - bearing:%f speed:%f diffTime:%d dist:%f", bearing, speed, diffTime/1000, dist));
        }
        // Keep last loc - try to match 1 point
        this.netLocDetections.add(new Location(loc));
    }


    /**
     * synchronized because the delayed check and onLocationChanged may both reach this point.
     * State 2 means the battery-low row was already sent, so later calls return at once.
     */
    private synchronized void detectBatteryLow(Location loc) {
        if ( this.batStatAction == 2 ) {
            return;
        }

        // Any armed delayed check is removed first, so at most one is pending.
        this.handle.removeCallbacks(this.lowBatteryDetection);
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // First check have low battery yet
        float percent = this.getBatteryPercent(batteryStatus);
        Log.d(logTag, String.format("detectBatteryLow - batStatAction:%d percent:%f", this.batStatAction, percent));
        // Sends when the level is between 0 and BATTERY_LOW_LEVEL inclusive; a negative level from
        // missing extras is ignored.
        if ( !(percent > BATTERY_LOW_LEVEL) && !(percent < 0) ){
            // While starting, no row is sent and the state stays as it is, so a later fix or retry
            // can still send it.
            if ( !this.isServiceStarting(this.status) ) {
                String data = BATTERY_LOW;
                boolean IsNoGPS = this.isNoGPS(loc);
                if (IsNoGPS) {
                    data += "/" + NO_GPS;
                }
                // Must send before process change status
                this.uploadWithThread(loc, data);
                this.batStatAction = 2;
            } else {
                Log.d(logTag, "Battery low, but waiting for start point: " + this.status);
            }
        } else if( this.batStatAction == 1 ) {
            // Retry
            this.handle.postDelayed(this.lowBatteryDetection, BATTERY_DETECT_TIME);
        }
    }

    /**
     * The service counts as starting until the first upload replaces APP START, WAKE UP or SC with
     * EVAL; event detection and the battery row wait for that.
     */
    private boolean isServiceStarting(String status) {
        return status.contains(APP_START) || status.contains(WAKEUP) || status.contains(SETTINGS_CHANGES);
    }

    /**
     * True when a rejected fix has been seen and the latest accepted position still equals the one
     * saved when the countdown started, meaning no usable fix has shown movement since then.
     */
    private boolean hasNoAccuracyLoc() {
        Log.d(logTag, String.format("hasNoAccuracyLoc from:%s, to:%s, bad:%s", logForLoc(this.startDetectStoppedLoc, this.status), logForLoc(this.stoppedLoc, this.status), logForLoc(this.skipBadLoc, this.status)));
        return this.skipBadLoc != null &&
               this.startDetectStoppedLoc != null &&
               this.startDetectStoppedLoc.getLatitude() == this.stoppedLoc.getLatitude() &&
               this.startDetectStoppedLoc.getLongitude() == this.stoppedLoc.getLongitude();
    }

    /**
     * Compares each accepted fix with the last uploaded location. A near fix is snapped in place
     * and may trigger a stop during redetection. A far fix restarts the stop countdown and
     * advances moving detection. Three steps (distance, total distance, speed) must pass before
     * STARTED MOVING is uploaded.
     */
    private void detectStartStopEvent(Location loc) {
        // Must compare with recent point!!!
        if (this.isServiceStarting(this.status)) {
            Log.d(logTag, "detectEvent - No detection because of app start: " + this.status);
            return;
        }

        Location temLoc = this.mLastLocation;
        // With no last upload, the fix is compared with a copy of itself, so the distance is 0 and
        // counts as standing still.
        if ( temLoc == null ){
            Log.d(logTag, "Last location is null!!!");
            temLoc = new Location(loc);
        }

        float dist = this.distanceTo(loc, temLoc);
        float accuracy = loc.getAccuracy();

        if (dist < MIN_DISTANCE && !this.status.contains(STOPPED)) {
            // A fix just inside the limit (140 to 150 m) is remembered so toXMLRowTag can report
            // real distance if the snapped row would show 0.
            if ( dist >= MIN_DISTANCE - 10 ){
                this.tempLoc = new Location(loc);
            }
            // Force set no moving location to avoid different location in same place
            loc.setLatitude(temLoc.getLatitude());
            loc.setLongitude(temLoc.getLongitude());
            loc.setBearing(0.0f);
            if ( !this.status.contains(STOPPED) ) {
                this.bContainsNoMovingLoc = true;
                // A fix standing still during redetection ends the postponing. The count is set to
                // the maximum so stoppedDetection cannot postpone again, the countdown snapshot is
                // reported, and the stop check runs right away.
                if ( this.mRedetectionCount > 0 ) {
                    // May be moving at the very first redection, must re-check!
                    Log.d(logTag, "detectEvent - No-Moving loc happened. Send immediately if in redetection ");
                    this.mRedetectionCount = MAX_COUNT_REDETECTION;
                    this.stoppedLoc = this.startDetectStoppedLoc;
                    this.handle.removeCallbacks(this.stoppedDetection);
                    this.handle.post(this.stoppedDetection);
                }
            }
        } else if (dist >= MIN_DISTANCE) {
            this.bContainsNoMovingLoc = false;
            this.tempLoc = null;
            if (!this.status.contains(STOPPED)) {
                this.restartStopDetection(); // re-detection due to
                                             // stopped loc is always
                                             // skip at the first point!
                this.skipBadLoc = null;
                this.mRedetectionCount = 0;
            }

            // Step 1 needs an accurate fix, and either a stopped status or no event yet. Otherwise
            // a moving device would restart detection on every fix. The reset clears a movement
            // that does not finish within three minutes.
            if (this.movingDetectionStep <= 0 && (this.status.contains(STOPPED) || !this.eventDetected) &&
                                                  accuracy <= MOV_ACCURACY) {
                // Check event that not just green/red light...little rotation every waiting time...
                this.movingDetectionStep = 1; // stage 1: distance > threshold
                // Cancel the Timer that going to detect "Stopping"
                this.handle.removeCallbacks(this.resetMovedDetection);
                this.handle.postDelayed(this.resetMovedDetection, STOPPED_DETECT_TIME); // reset after 3 mins
            }
        }
        Log.d(logTag, String.format("detectEvent - stat:%s dist:%f movDetectStep:%d eventDetected:%s accuracy:%f stopDetectAt:%s",
                this.status, dist, this.movingDetectionStep, this.eventDetected, accuracy, milisToString(this.timeToDetect)));

        // Once detection has started, an inaccurate fix neither adds distance nor checks speed.
        if ( this.movingDetectionStep > 0 && accuracy > MOV_ACCURACY ){
            return ; // treat as stopped...;
        }

        // Marking each location to check accuracy + distance
        if (this.movingDetectionStep == 1) {
            // The first step-1 fix counts its distance from the last upload; later fixes add their
            // distance from mLocation. For example, 160+60 gives 220 m, then adding 90 and 100 m
            // gives 410 m, which reaches TOTAL_DISTANCE and moves to step 2.
            if ( totalDistance == 0 ){
                totalDistance = dist; // first time = loc's distance
            }

            if ( this.mLocation != null ){
                // Force distance between two location => three...
                totalDistance += this.distanceTo(loc, this.mLocation);
            }

            if ( totalDistance >= TOTAL_DISTANCE ){
                this.movingDetectionStep = 2; // stage 2: total distance > threshold
                // Cancel the Timer that going to detect "Stopping"
                this.handle.removeCallbacks(this.resetMovedDetection);
                this.handle.postDelayed(this.resetMovedDetection, STOPPED_DETECT_TIME); // reset after 3 mins
            }
            Log.d(logTag, String.format("detectEvent - totalDistance:%s, mLocation:%s", totalDistance, logForLoc(this.mLocation, this.status)));
        }

        // Step 3 needs the speed, from GPS or derived, to reach MIN_SPEED while at step 2.
        if (this.movingDetectionStep == 2 && loc.getSpeed() >= MIN_SPEED ) {
            this.movingDetectionStep = 3; // stage 3: speed > threshold
            // Cancel the Timer that going to detect "Stopping"
            this.handle.removeCallbacks(this.resetMovedDetection);
        }

        if (this.movingDetectionStep == 3) {
            Log.d(logTag, "Start moving detected!");
            // if stopped before, must re-send last stopped detected
            if (this.status.contains(STOPPED)) {
                this.startGetLoc = System.currentTimeMillis();
                // Start the alarm
                this.handle.postDelayed(this.forceSendData, 20 * 1000); // 20s
            }
            this.eventDetected = true;
            this.changeStatus(START_MOVING);

            // Case Stopped -> Moving -> must set correct time
            long startMovingTime = loc.getTime();
            // A start dated before the last scheduled row would put rows out of order, so it is
            // dated now instead.
            if ( startMovingTime < this.timeToSend ) {
                startMovingTime = System.currentTimeMillis();
                Log.d(logTag, String.format("Change start moving time: %s --> %s",
                        milisToString(loc.getTime()), milisToString(startMovingTime)));
                loc.setTime(startMovingTime);
            }

            this.mLocation = loc;
            // STARTED MOVING makes uploadWithThread switch to MOVING and reset the trip totals.
            this.uploadWithThread(loc, this.status); // upload data immediately !
            // Moving detection is cleared right away, so it can only start again after a new stop.
            this.handle.post(this.resetMovedDetection);
            // Start the Timer again!
            TrackingService.timer = new Timer();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Fused results arrive on the looper given in startLocationUpdates, the main thread when
     * called from onCreate. Only the newest location of a batch is processed.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(logTag, "onLocationResult");
            Location location = locationResult.getLastLocation();
            TrackingService.this.onLocationChanged(location);

        }
    };

    /**
     * LOCATION OFF is sent once, when neither GPS nor network is enabled, and again only after a
     * provider comes back. It is reached from the LocationManager listener.
     */
    public void onProviderDisabled(String provider) {
        boolean allOff = !this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.i(logTag, "onProviderDisabled: " + provider + " ~ " + allOff);
        if (allOff && !this.locOffStatSent) {
            this.sentInRealTime(TrackingService.LOC_OFF, this.mLocation);
            this.locOffStatSent = true;
        }
    }

    /**
     * Enabling any provider allows the next all-off event to be reported again.
     */
    public void onProviderEnabled(String provider) {
        Log.i(logTag, "onProviderEnabled: " + provider);
        if (this.locOffStatSent) {
            // Remove the waiting
            this.locOffStatSent = false;
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(logTag, "onStatusChanged: " + provider + ", status: " + status + ", extras: " + this.toString(extras));
    }

    /**
     * Formats a Bundle for logs as its own text, then "= {key:value, ...}" with the trailing comma
     * removed; a null bundle gives "null = {}".
     */
    private String toString(Bundle bundle) {
        String ret = bundle + " = {";
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                ret += key + ":" + bundle.get(key) + ", ";
            }
            if (ret.endsWith(", ")) {
                ret = ret.substring(0, ret.length() - 2);
            }
        }
        ret += "}";
        return ret;
    }

    /**
     * Builds one row with the fix time, UTC offset in minutes, zone id, accuracy, altitude,
     * coordinates, speed, bearing, distance from the last upload and status. Any exception is
     * swallowed and the partly built text is returned.
     */
    private String toXMLRowTag(Location loc, String stat) {
        StringBuilder builder = new StringBuilder();
        try {
            Calendar cal = Calendar.getInstance();
            // Offset includes daylight saving. For example, 3600000 + 3600000 ms gives 120
            // minutes.
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int minutes = (offset / (1000 * 60));

            float distance = 0;

            // Distance is reported only for a fix with both coordinates non-zero and a known last
            // upload; otherwise it is 0.
            if ( this.mLastLocation != null &&
                 (loc.getLatitude() != 0 && loc.getLongitude() != 0) ){
                distance = this.distanceTo(loc, this.mLastLocation);

                 // A snapped fix measures 0, so the remembered near fix is copied into loc in
                 // place, changing the caller's location too, and used only once.
                 if ( distance == 0 && this.tempLoc != null ) {
                     // Something unbelievable...
                     Log.d(logTag, "Using temporary location...Unbelievable!!!???");
                     Log.d(logTag, String.format("Location changes: %s --> %s", logForLoc(loc, stat), logForLoc(this.tempLoc, stat)));
                     loc.set(this.tempLoc);
                     distance = this.distanceTo(loc, this.mLastLocation);
                     this.tempLoc = null;
                 }
            }

            String strTimestamp = DateUtils.formatDateToTimeStamp(new java.util.Date(loc.getTime()));
            builder.append("<row>");
            builder.append("<Date>");
            builder.append(strTimestamp);
            builder.append("</Date>");
            builder.append("<Timezone>");
            builder.append(minutes);
            builder.append("</Timezone>");
            builder.append("<timezonename>");
            builder.append(TimeZone.getDefault().getID());
            builder.append("</timezonename>");
            builder.append("<Accuracy>");
            builder.append(loc.getAccuracy());
            builder.append("</Accuracy>");
            builder.append("<Altitude>");
            builder.append(loc.getAltitude());
            builder.append("</Altitude>");
            builder.append("<Latitude>");
            builder.append(loc.getLatitude());
            builder.append("</Latitude>");
            builder.append("<Longitude>");
            builder.append(loc.getLongitude());
            builder.append("</Longitude>");
            builder.append("<Speed>");
            builder.append(loc.getSpeed());
            builder.append("</Speed>");
            builder.append("<Bear>");
            builder.append(loc.getBearing());
            builder.append("</Bear>");
            builder.append("<Distance>");
            builder.append(distance);
            builder.append("</Distance>");
            builder.append("<Status>");
            builder.append(stat);
            builder.append("</Status>");
            builder.append("</row>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Appends a row to the tracking file, decrypting and re-encrypting it when encryption is enabled
     */
    private void writeLocToFile(Location loc, String stat) {
        // Runs under the service lock shared with the batch and upload code, so the queue file is
        // never split while a row is being added. With encryption, the whole file is decrypted to
        // a side file, appended and encrypted back over the source.
        synchronized (this) {
            try {
                String path = TRACKING_FILE_PATH;
                File srcFile = new File(path);
                String row = this.toXMLRowTag(loc, stat);
                File writeFile = srcFile;
                EncryptionUtils utils = null;
                if (EncryptionUtils.ENABLED) {
                    utils = EncryptionUtils.getInstance();
                    File decryptFile = new File(path + ".decrypto");
                    utils.decryptFile(srcFile, decryptFile);
                    writeFile = decryptFile;
                }
                // Append mode with one row per line; getTrackingFileNew counts these lines to size
                // its batches.
                BufferedWriter writer = new BufferedWriter(new FileWriter(writeFile, true));
                writer.write(row);
                writer.newLine();
                writer.flush();
                writer.close();
                Log.d(logTag, "Encrypted: " + (writeFile != srcFile) + " - Saved tracking: " + row);
                if (writeFile != srcFile) {
                    utils.encryptFile(writeFile, srcFile);
                    writeFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Go through 2 steps, involved mem<br>
     * Step 1: Read the srcFile convert to StringBuilder <br>
     * Step 2: Write to new file<br>
     */
    private File getTrackingFile(Location loc, String stat) {
        synchronized (this){
            boolean notAvail = !FileUtils.isStorageAvailable();
            if ( notAvail ){
                Log.d(logTag, "getTrackingFile - cannot perform this because of non-storage!");
                return null;
            }

            File srcFile = null;
            File destFile = null;
            try {
                StringBuilder output = new StringBuilder();
                output.append("<?xml version='1.0' ?><data>");

                srcFile = new File(TrackingService.TRACKING_FILE_PATH);
                if (srcFile.exists() ) {
                    FileInputStream fileInput = new FileInputStream(srcFile);
                    InputStream input = fileInput;
                    if (EncryptionUtils.ENABLED) {
                        EncryptionUtils utils = EncryptionUtils.getInstance();
                        input = utils.getDecryptInputStream(fileInput);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        output.append(line);
                    }
                    reader.close();
                }
                if (loc != null) {// Appending line of data
                    output.append(this.toXMLRowTag(loc, stat));
                }
                output.append("</data>");

                destFile = new File(TrackingService.TRACKING_SEND_PATH);
                if (destFile.exists()) {
                    destFile.delete();
                }

                FileWriter writer = new FileWriter(destFile);
                Log.i(logTag, "getTrackingFile ~ " + output.toString());
                writer.append(output);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return destFile;
        }
    }

    /**
     * Go through 2 steps, involved mem<br>
     * Step 1: Convert Trackings.xml to xmlContent <br>
     * Step 2: Read xmlContent and write to direct new file <br>
     */
    private File[] getTrackingFileNew(Location loc, String stat) {
        synchronized (this){
            boolean notAvail = !FileUtils.isStorageAvailable();
            if ( notAvail ){
                Log.d(logTag, "getTrackingFileNew - cannot perform this because of non-storage!");
                return null;
            }
            File srcFile = null;
            File[] sendFileArray = null;
            ArrayList<File> sendTextList = new ArrayList<File>();
            try {
                StringBuilder output = new StringBuilder();

                // Pending files are listed before new batches are made, so each file appears in
                // the result only once.
                File[] filePending = new File(TRACKING_PENDING_PATH).listFiles();
                int pendingLength = filePending != null ? filePending.length : 0;

                srcFile = new File(TrackingService.TRACKING_FILE_PATH);
                if (srcFile.exists() ) {
                    FileInputStream fileInput = new FileInputStream(srcFile);
                    InputStream input = fileInput;
                    if (EncryptionUtils.ENABLED) {
                        EncryptionUtils utils = EncryptionUtils.getInstance();
                        input = utils.getDecryptInputStream(fileInput);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    int count = 0;
                    int idxFile = 0;
                    while ((line = reader.readLine()) != null) {
                        output.append(line);
                        count++;
                        // Split into files of at most 100 lines
                        if ( count > 100 ){
                            count = 0;
                            idxFile++;
                            Log.i(logTag, "getTrackingFileNew createSendFile: " + idxFile);
                            sendTextList.add(createSendFile(output.toString()));
                            output = new StringBuilder();
                        }
                    }
                    // The count is always reset after a cut, so the rest, plus the new row, always
                    // becomes a final batch; it may hold only the XML wrapper.
                    if ( count <= 100 ) {
                        if (loc != null) {// Appending line of data
                            output.append(this.toXMLRowTag(loc, stat));
                        }
                        idxFile++;
                        Log.i(logTag, "getTrackingFileNew createSendFile: " + idxFile);
                        sendTextList.add(createSendFile(output.toString()));
                    }
                    reader.close();
                } else {
                    Log.i(logTag, "getTrackingFileNew not exist file:" + srcFile);
                    if (loc != null) {// Appending line of data
                        String line = this.toXMLRowTag(loc, stat);
                        Log.i(logTag, "getTrackingFileNew createSendFile: " + 1);
                        sendTextList.add(createSendFile("" + line));
                    }
                }
                Log.i(logTag, "getTrackingFileNew sendTextList:" + sendTextList.size() +
                        ", pending:" + filePending.length + ", MAX_LINE: 100");

                sendFileArray = new File[sendTextList.size() + pendingLength];
                // The queue file is deleted only after its rows are written into batch files, so
                // they are kept in the pending folder even if the upload fails.
                if (srcFile.exists() && !srcFile.delete()) {
                    Log.e(logTag, "getTrackingFileNew delete error: " + srcFile);
                }
                for (int i = 0; i < sendTextList.size(); i++) {
                    sendFileArray[i] = sendTextList.get(i);
                }
                for(int idx=0; idx<filePending.length; idx++){
                    sendFileArray[sendTextList.size() + idx] = filePending[idx];
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            for(int idx=0; idx<sendFileArray.length; idx++){
                Log.i(logTag, "getTrackingFileNew file[" + idx + "]" + sendFileArray[idx]);
            }

            return sendFileArray;
        }
    }

    /**
     * Writes content inside the XML declaration and a data element to a new file in the pending
     * folder. The name carries a millisecond timestamp, and the 1 ms sleep keeps names from
     * back-to-back calls different.
     */
    private File createSendFile(String content) {

        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS'.xml'", Locale.US);

        File sendFile = new File(TRACKING_PENDING_PATH + "/tracking_" + df.format(new Date()));
        if (sendFile.exists()) {
            sendFile.delete();
        }

        try {
            FileWriter writer = new FileWriter(sendFile);
            Log.i(logTag, "getTrackingFileNew ~ " + content);
            writer.append("<?xml version='1.0' ?><data>");
            writer.append(content);
            writer.append("</data>");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sendFile;
    }

    /**
     * Runs on an upload thread under the service lock. Every batch goes to the server; the outcome
     * decides whether the row is queued again, when a retry runs, and whether the last uploaded
     * location moves.
     */
    private void uploadGPSTrackingDataNew(Location loc, String stat) {

      Log.d(logTag, "uploadGPSTrackingDataNew: " + logForLoc(loc, stat));
      boolean success = false;
      boolean deleteTarget = false;
      boolean rowQueued = false;

      int successCount = 0;
      try {
          // The monitor gets the row first, even when nothing can be sent.
          this.sendToMonitor(loc, stat);

          this.handle.removeCallbacks(this.retrySendData); // force remove
          Context ctx = TrackingService.this;
          // Returning from inside try still runs finally, so without internet the row is queued
          // with NO_CELL and a retry is armed.
          if (!CommonUtils.getInstance().isInternetReady(ctx)) {
              Log.i(logTag, "uploadGPSTrackingDataNew Service Task stop: no internet connection !");
              return;
          }

          File[] trackingFile = this.getTrackingFileNew(loc, stat); // for CURRENT
          // Any batch list means the new row is already inside a batch file, so it must not be
          // queued again.
          rowQueued = trackingFile != null;

          File targetFile = null;
          String strURL = "https://gps-upload.example/submissionGPS";

            for (int i = 0; trackingFile != null && i < trackingFile.length; i++) {
                targetFile = trackingFile[i];
                Log.i(logTag, "uploadGPSTrackingData[" + i + "]" + targetFile);

                if (targetFile == null) {
                    Log.i(logTag, "uploadGPSTrackingDataNewService Task stop: no file: " + targetFile);
                    continue;
                }
                // Empty files are deleted and skipped without a request.
                if (targetFile.length() == 0) {
                    deleteTarget = targetFile.delete();
                    Log.i(logTag, "uploadGPSTrackingData[" + i + "] delete due to empty: " + deleteTarget);
                    continue;
                }
                // Multipart post of the mobile key, the batch file, a completed flag and the file
                // length as checksum; 201 counts as success.
                HttpConnUtil conHelpper = new HttpConnUtil(strURL);
                FileBody fileBody = new FileBody(targetFile, "text/xml");

                // Do sent GPS data to server
                conHelpper.addPart("id", CommonUtils.getInstance().getMobileKey(TrackingService.this));
                conHelpper.addPart("xml_submission_file", targetFile, "text/xml");
                conHelpper.addPart("completed", "true");
                conHelpper.addPart("checksum", String.valueOf(fileBody.getContentLength()));
                conHelpper.excecute(HttpURLConnection.HTTP_CREATED);

                int resp = conHelpper.getReponseCode();
                Log.i(logTag, "uploadGPSTrackingDataNew Service Task Response code: " + resp);
                // On 201 the batch is archived when encryption is off, then deleted.
                if (resp == HttpURLConnection.HTTP_CREATED) {
                    Log.i(logTag, "uploadGPSTrackingDataNew Service Task Tracking sent sucessfully !!");
                    // remove trackings.xml file content
                    this.removeTrackingFilesNew(targetFile);
                    successCount++;
                } else if (resp == 922) {
                    // Server not store the GPS tracking -- Bad request
                    deleteTarget = targetFile.delete();
                    rowQueued = false; // the dropped file may hold this row
                    Log.i(logTag, "uploadGPSTrackingData[" + i + "] delete due to resp 922: " + deleteTarget);
                }
            }
            // Success only when every batch returned 201. For example, 2 of 3 is a failure, which
            // arms a retry.
            success = successCount == trackingFile.length;
            if (success) {
                new File(TRACKING_FILE_PATH).delete();
            }
        } catch (Error e) {
            Log.e( logTag, "uploadGPSTrackingDataNew Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag, "uploadGPSTrackingDataNew Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // A retry (null location) queues nothing and does not move the last upload. If any
            // files remain after the queue is split again, it schedules itself one period later.
            if (loc == null) {

                try  {
                    File[] sendFile = this.getTrackingFileNew(loc, stat);
                    if (sendFile != null && sendFile.length > 0 ) {
                        Log.d(logTag, "uploadGPSTrackingDataNew need to retry size: " + sendFile.length);
                        this.handle.postDelayed(this.retrySendData, this.timerPeriod);
                    }
                } catch( Exception _e ){
                    _e.printStackTrace();
                }
                return ; // can't retry & mark last location
            }
            // A failed event row is queued unless a batch already holds it. The retry is aimed at
            // half a period after the send time, minus 5 s.
            if ( !success ){
                // Write to file unless already queued for sending, and mark current sent time, new data come again will combine & take to send
                if (!rowQueued) {
                    this.writeLocToFile(loc, stat + "/" + NO_CELL); // For RE-SEND
                }
                // Start re-send timer
                long currentTime = System.currentTimeMillis();
                long timeStartSend = this.timeToSend;
                // Event rows date the retry from now, not from the periodic schedule.
                if ("STOPPED".equals(stat) || BATTERY_LOW.equals(stat) || this.isServiceStarting(stat) ||
                    (stat != null && stat.contains("/RS")) || START_MOVING.equals(stat) ||
                    TrackingService.SLEEP.equals(stat)) // case STOPPED always take new time!
                    timeStartSend = currentTime; // Must set current time

                // For example, an event with a 180 s period gives 90-5 = 85 s. A periodic row with
                // timeToSend 10 s ago gives 75 s. A value of 0 or less arms no retry, and the next
                // periodic upload carries the queue.
                long remainTimeToRetry = timeStartSend + this.timerPeriod/2 - currentTime - 5000;

                Log.d(logTag, "uploadGPSTrackingDataNew remainTimeToRetry(ms): " + remainTimeToRetry);
                if ( remainTimeToRetry > 0 ) {
                    this.handle.postDelayed(this.retrySendData, remainTimeToRetry);
                }
            }

            // Battery-low rows and retries do not move the reference point or reset maxSpeed.
            if (stat != null && !stat.contains(BATTERY_LOW)){
                // stoppedLoc can still be changed in place, so a copy is kept. Otherwise
                // mLastLocation would drift with it.
                this.mLastLocation = loc == this.stoppedLoc ? new Location(loc) : loc;
                maxSpeed = 0; // Reset new max speed
            }
        }
    }

    /**
     * When encryption is off, the sent batch is appended to gpsSent.log, first renaming a log of 1
     * MB or more to gpsSent_ plus a timestamp. The batch file is deleted in every case.
     */
    private void removeTrackingFilesNew(File trackingFile) {
        synchronized (this){
            if (!EncryptionUtils.ENABLED) {
                File sendLog = new File(TrackingService.TRACKING_SEND_LOG);
                if (sendLog.exists()) {
                    // File limit 1 MB
                    long fileSize = sendLog.length();
                    if (fileSize >= 1048576) {
                        // rename to timestamp
                        DateFormat df = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss'.log'", Locale.US);
                        sendLog.renameTo(new File(TRACKING_SEND_LOG.replace(".log", "") + df.format(new Date())));
                    }
                }

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(trackingFile));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(sendLog, true));

                    writer.write("On " + milisToString(System.currentTimeMillis()) + " sent: ");
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    writer.newLine();
                    writer.flush();
                    writer.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            trackingFile.delete();
        }
    }

    /**
     * Use this to detect action and handle
     */
    private void changeStatus(String status) {
        Log.d(logTag, String.format("changeStatus: %s --> %s", this.status, status));
        this.status = status;
    }

    /**
     * Sends an out-of-schedule event row dated now, without moving timeToSend. The passed
     * location, often mLocation, is changed in place. A null location sends nothing.
     */
    private void sentInRealTime(String status, Location loc) {
        if ( loc == null ){
            Log.d(logTag, "Can't send " + status + " with null location!");
            return ;
        }

        loc.setTime(System.currentTimeMillis()); // Not affect normal timer
        String strForm = status + (this.isNoGPS(loc) ? "/" + NO_GPS : "");
        this.uploadWithThread(loc, strForm);
    }

    /**
     * this method use to delete completed tracking files
     */
    private void removeTrackingFiles() {

        synchronized (this) {

            new File(TRACKING_FILE_PATH).delete();

            // check the tracking send file
            File sendFile = new File(TrackingService.TRACKING_SEND_PATH);
            if (!EncryptionUtils.ENABLED) {
                File sendLog = new File(TrackingService.TRACKING_SEND_LOG);
                if (sendLog.exists()) {
                    // File limit 1 MB
                    long fileSize = sendLog.length();
                    if (fileSize >= 1048576) {
                        // rename to timestamp
                        DateFormat df = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss'.log'", Locale.US);
                        sendLog.renameTo(new File(TRACKING_SEND_LOG.replace(".log", "") + df.format(new Date())));
                    }
                }

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(sendFile));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(sendLog, true));

                    writer.write("On " + milisToString(System.currentTimeMillis()) + " sent: ");
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                    writer.newLine();
                    writer.flush();
                    writer.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // and delete tracking all data temp file
            sendFile.delete();
        }
    }

    /**
     * Updates trip variables and uploads the location on a new thread
     */
    private void uploadWithThread(final Location loc, final String status) {
        final String lTime = milisToString(System.currentTimeMillis());
        Log.d(logTag, "uploadWithThread START: " + lTime);
        synchronized (this) {
            Log.d(logTag, "uploadWithThread ENTER: " + lTime);
            if (DEBUG) {
                this.printStackTrace("uploadWithThread");
                Log.d(logTag, "uploadWithThread: " + logForLoc(loc, status));
            }

            // Retries (null location) and /RS rows change neither status nor trip totals, so a
            // restart does not count a leg twice.
            if (loc != null && !StringUtils.isNullOrEmpty(status) && !status.contains("/RS")) {
                // The first real upload ends the starting phase; EVAL then allows event detection.
                if (isServiceStarting(status)) {
                    changeStatus(EVAL);
                } else if (status.contains(START_MOVING)) {
                    changeStatus(MOVING);
                    mStartMovingLocation = loc;
                    mLastMovingLocation = loc;

                    // Write start time and reset old values
                    long curTime = System.currentTimeMillis();
                    CommonUtils.getInstance().updateLastTripStartTimeVariable(this, curTime);
                    CommonUtils.getInstance().updateLastTripStopTimeVariable(this, 0);
                    CommonUtils.getInstance().updateLastTripKilometersVariable(this, 0.0);
                    CommonUtils.getInstance().updateLastTripMilesVariable(this, 0.0);

                } else if (status.contains(STOPPED)) {
                    Log.d(logTag, "uploadWithThread: " + status);
                    // Write stop time and tracking travel summary data
                    long curTime = System.currentTimeMillis();
                    double kilometers = CommonUtils.getInstance().getLastTripKilometersVariable(this);
                    if (mLastMovingLocation != null) {
                        kilometers += this.distanceTo(loc, mLastMovingLocation) / 1000;
                    }

                    double miles = kilometers * 0.621371;

                    CommonUtils.getInstance().updateLastTripStopTimeVariable(this, curTime);
                    CommonUtils.getInstance().updateLastTripKilometersVariable(this, kilometers);
                    CommonUtils.getInstance().updateLastTripMilesVariable(this, miles);
                    mLastMovingLocation = loc;
                } else if (status.contains(MOVING)) {
                    Log.d(logTag, "uploadWithThread: " + status);
                    // Write odometer kilometers & miles updates for repeated snapshots during trips
                    double kilometers = CommonUtils.getInstance().getLastTripKilometersVariable(this);
                    Log.d(logTag, "uploadWithThread: Current lastTripKms " + kilometers);
                    if (mLastMovingLocation != null) {
                        kilometers += this.distanceTo(loc, mLastMovingLocation) / 1000;
                    }
                    Log.d(logTag, "uploadWithThread: New lastTripKms " + kilometers);

                    CommonUtils.getInstance().updateLastTripKilometersVariable(this, kilometers);
                    CommonUtils.getInstance().updateLastTripMilesVariable(this, kilometers * 0.621371);
                    mLastMovingLocation = loc;

                }
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TrackingService.this) {

                        // Computed from the row's status: the first row after starting, or a start
                        // of movement, restarts the stop countdown once the upload is done.
                        boolean needRestart = status != null && !status.contains("/RS")
                                && (TrackingService.this.isServiceStarting(status) || status.contains(START_MOVING));
                        // Saves the service's current status, already changed above (for example
                        // EVAL instead of APP START), with timeToSend under that status key.
                        // commit writes synchronously before the upload begins.
                        if ( status == null || !status.contains("/RS") ) {
                            SharedPreferences prefs = TrackingService.this.getSharedPreferences(SERVICE_RESTART_CHECK, MODE_PRIVATE);
                            prefs.edit().putString(TRACKING_LAST_STAT, TrackingService.this.status)
                                    .putLong(TrackingService.this.status, TrackingService.this.timeToSend)
                                    .putLong(STOPPED, TrackingService.this.timeToDetect).commit(); // must sync
                        }
                        Log.d(logTag, "uploadWithThread uploadGPSTrackingDataNew: " + lTime);
                        TrackingService.this.uploadGPSTrackingDataNew(loc, status);
                        if ( needRestart ) {
                            // Revert back for sure no one change
                            TrackingService.this.restartStopDetection();
                        }
                    }
                }
            });
            t.setName("UploadingLocation");
            t.start();
        }
        Log.d(logTag, "uploadWithThread END: " + lTime);


    }

    /**
     * Formats epoch milliseconds as a timestamp string for logs and rows.
     */
    private static String milisToString(long miliseconds) {
        return DateUtils.formatDateToTimeStamp(new Date(miliseconds));
    }

    /**
     * Returns the shared list itself, not a copy. sendToMonitor changes it while holding the
     * list's lock.
     */
    public static List<Location> getTrackingList() {
        synchronized (trackingList) {
            return trackingList;
        }
    }

    /**
     * Logs the app's own stack frames as ".method:line" lines, adding the source file name after
     * each run of frames from the same file. Frames from other packages and from this method are
     * skipped.
     */
    public void printStackTrace(String methodName) {
        try {
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            StringBuffer funcName = new StringBuffer();
            String fileName = "";
            for (StackTraceElement stack : stacks) {
                String packageName = stack.getClassName();
                if (!packageName.contains("com.renvorio.doforms.android")
                        && !packageName.contains("org.raltalor.collect.android") && !packageName.contains("org.elrovex")) {
                    continue;
                }

                String methodLine = stack.getMethodName();
                if (methodLine.contains("printStackTrace")) {
                    continue;
                }
                String tmpFile = stack.getFileName();
                if ("".equals(fileName)) {
                    fileName = tmpFile;
                }

                if (tmpFile.equals(fileName)) {
                    funcName.append("\n");
                } else {
                    // addition line
                    funcName.append(String.format("(%s)\n", fileName));
                    fileName = tmpFile;
                }
                funcName.append(String.format(".%s:%d", stack.getMethodName(), stack.getLineNumber()));
            }
            funcName.append(String.format("(%s)\n", fileName));
            Log.d(logTag, "printStackTrace:" + funcName.toString());
        } catch (Error err) {
            Log.e(logTag, "printStackTrace Error:" + methodName);
            err.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag, "printStackTrace Exception:" + methodName);
            e.printStackTrace();
        }
    }

    private void createLocationRequest() {
        this.mLocationRequest = new LocationRequest();
        this.mLocationRequest.setInterval(UPDATE_INTERVAL);
        this.mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
    }

    /**
     * Delivers fused updates through getPendingIntent to LocationUpdatesBroadcastReceiver. It
     * needs mGoogleApiClient connected and mLocationRequest set. A SecurityException from missing
     * location permission is only logged.
     */
    public void requestFusedLocationUpdates() {
        try {
            Log.i(logTag, "requestFusedLocationUpdates");
            LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, this.mLocationRequest, this.getPendingIntent());
        } catch (SecurityException err) {
            err.printStackTrace();
        }
    }

    /**
     * Works because getPendingIntent resolves to the same PendingIntent used when registering.
     */
    public void removeFusedLocationUpdates() {
        Log.i(logTag, "removeFusedLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this.getPendingIntent());
    }

    private void buildGoogleApiClient() {
        Log.i(logTag, "buildGoogleApiClient");

        if (this.mGoogleApiClient != null) {
            return;
        }

        this.mGoogleApiClient = new GoogleApiClient.Builder(this) //
                .addConnectionCallbacks(this) //
                .addApi(LocationServices.API) //
                .build();
        this.createLocationRequest();
    }

    /**
     * Same component, action and request code each time, so the same PendingIntent is found;
     * FLAG_UPDATE_CURRENT replaces its extras.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fastest interval for startLocationUpdates only. The 5 s FASTEST_UPDATE_INTERVAL is the gap
     * calculateBearAndSpeed requires.
     */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */

    /**
     * Requests high-accuracy fused fixes every 10 s, at most every 2 s. They are delivered to
     * mLocationCallback on the calling thread's looper, the main thread when called from onCreate,
     * so fixes and handler runnables never run at the same time.
     */
    protected void startLocationUpdates() {
        Log.d(logTag, "startLocationUpdates");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // Starts the settings check; its result is not waited for before updates are requested.
        settingsClient.checkLocationSettings(locationSettingsRequest);

        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
    }

    /**
     * Wraps a Handler tied to the thread that created it, the main thread since initialize creates
     * it. With DEBUG on, it logs each post and removal by runnable name.
     */
    public class TrackingHandler {
        private Handler mHandler = new Handler();

        public boolean postDelayed(Runnable r, long delayMillis) {
            if (DEBUG) {
                Log.i(logTag, "postDelayed " + getHandlerName(r) + ", delayMillis:" + delayMillis);
            }
            return mHandler.postDelayed(r, delayMillis);
        }

        public void removeCallbacks(Runnable r) {
            if (DEBUG) {
                Log.i(logTag, "removeCallbacks " + getHandlerName(r));
            }
            mHandler.removeCallbacks(r);
        }

        public void post(Runnable r) {
            mHandler.post(r);
        }

        /**
         * Names are matched by identity against the service's runnables. An unknown runnable logs
         * a stack trace and gets an empty name.
         */
        public String getHandlerName(Runnable r) {
            String name;
            if (r == forceSendData) {
                name = "forceSendData";
            } else if (r == retrySendData) {
                name = "retrySendData";
            } else if (r == stoppedDetection) {
                name = "stoppedDetection";
            } else if (r == resetMovedDetection) {
                name = "resetMovedDetection";
            } else if (r == lowBatteryDetection) {
                name = "lowBatteryDetection";
            } else {
                TrackingService.this.printStackTrace("getHandlerName");
                name = "";
            }
            return name;
        }
    }

    /**
     * Runs on the Timer thread when a send window opens. It marks the window start and arms the
     * forced send; a matching fix before then is sent by onLocationChanged.
     */
    private class MainTask extends TimerTask {
        public MainTask() {
        }

        @Override
        public void run() {
            // A timer thread has no Looper; this gives it one for the run and quits it afterwards.
            // The alarm itself is posted to the service Handler.
            Looper.prepare();
            Log.d(logTag, "Service Task runs: " + timer + " - "
                    + milisToString(System.currentTimeMillis()));
            // A null timer means the service was destroyed or stopped, so no window is opened.
            if (TrackingService.timer != null) {
                this.restartLocationUpdates();
            }
            Log.d(logTag, "Service Task done: " + timer + " - "
                    + milisToString(System.currentTimeMillis()));
            Looper.myLooper().quit();
        }

        public void restartLocationUpdates() {
            try {
                // For example, a window opened at 10:00:00 targets fixes from about 10:00:07 to
                // 10:00:13; without one, forceSendData sends at 10:00:20.
                TrackingService.this.startGetLoc = System.currentTimeMillis();
                TrackingService.this.handle.postDelayed(TrackingService.this.forceSendData, 20 * 1000); // 20s
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            } catch (StackOverflowError sof) {
                sof.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs; the start logic runs in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(logTag, "onStart");
    }

    /**
     * Only logs; updates are requested elsewhere, not on connection.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(logTag, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
