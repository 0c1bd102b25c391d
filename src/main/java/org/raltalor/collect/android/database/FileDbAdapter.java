package org.raltalor.collect.android.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import com.renvorio.doforms.android.activities.RestoreDatabaseActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.powereqmobile.android.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import org.raltalor.collect.android.logic.GlobalConstants;
import android.content.ContentValues;
import com.renvorio.doforms.android.utilities.CSVReader;
import org.raltalor.collect.android.utilities.FileUtils;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import android.content.ContextWrapper;
import android.os.Environment;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import java.io.FilenameFilter;
import java.util.Calendar;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.xpath.expr.XPathFuncExpr;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONArray;
import org.json.JSONObject;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.GeofenceInf;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*
 * Database adapter for files, the mobile account, notices and geofences. The work is
 * delegated to a normal or an encrypted implementation.
 */
public class FileDbAdapter {
	
    /**
     * Log tag for the few calls that log through t; most methods below pass the class name as a
     * literal instead.
     */
    protected static final String t = "FileDbAdapter";

    /**
     * Only these columns come from this statement; later queries also read columns such as
     * form_version, custom_seq_no or req_completed, which FILES_ADDED_COLUMNS lists. path, hash,
     * type, status, display and meta are NOT NULL, which is why createPendingForm and
     * createDispatchEntry fill them with placeholder text instead of leaving them empty.
     */
    protected static final String DATABASE_CREATE =
        "create table files (_id integer primary key autoincrement, "
        + "path text not null, hash text not null, type text not null, status text not null, " 
        + "display text not null, meta text not null, createdate text, project_id text,project_name text" 
        + ",sms_key text,form_id text, form_name text, form_key text );";

    
    /**
     * Most methods below write the literal "files" rather than this constant, so renaming the
     * table means changing both.
     */
    protected static final String DATABASE_TABLE = "files";
    
    protected static final int DATABASE_VERSION = 1;

    /**
     * All four data columns are NOT NULL, so createMobile and updateMobile need non-null values
     * for the insert to succeed.
     */
    protected static final String DATABASE_CREATE_MOBILE =
            "create table mobile (_id integer primary key autoincrement, "
            + "mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);";

    protected static final String DATABASE_TABLE_MOBILEUNIT = "mobile"; // this is the mobileunit table
    
   
    protected static final String DATABASE_TABLE_STATUS_TO_GPS = "status_to_gps";
   
    /**
     * dismissed holds 0 or 1 as written by insertNotice and updateNotice, and dispIndex is the
     * display order that getNotices sorts by.
     */
    protected static final String DATABASE_CREATE_NOTICES =
            "create table notices (_id integer primary key autoincrement,"
            + "noticeKey text not null,"
            + "title text ,"
            + "body text ,"
            + "url text,"
            + "dismissed int ,"
            + "expiry_date text,"
            + "dispIndex int ,"
            + "update_date text);";
    
    /**
     * One row per record key with a status such as ready_for_sending; addGeofencePendingRecord
     * keeps keys unique by updating an existing row instead of inserting a second one.
     */
    private static final String DATABASE_CREATE_GEOFENCE_PENDING_RECORD_TABLE =
            "create table geofence_pending_record (_id integer primary key autoincrement,"
            + "record_key text ,"
            + "status text);";
    
    /**
     * latitude and longitude are doubles and radius an int; geofence_type separates kinds such as
     * customer, mobile and dispatched, which the delete and query helpers below filter on.
     */
    private static final String DATABASE_CREATE_GEOFENCE_TABLE =
            "create table geofence (_id integer primary key autoincrement,"
            + "geofence_key text ,"
            + "name text,"
            + "address text,"
            + "latitude double,"
            + "longitude double,"
            + "radius int,"
            + "geofence_type text);";
    
    /**
     * event_type is declared without a type, so SQLite gives it no affinity and keeps values as
     * stored; event_date is text that deleteDispatchedGeofences compares with an empty string.
     */
    private static final String DATABASE_CREATE_GEOFENCE_EVENT_TABLE =
            "create table geofence_event (_id integer primary key autoincrement,"
            + "geofence_key text ,"
            + "event_date text,"
            + "timezone_offset  int ,"
            + "latitude double,"
            + "longitude double,"
            + "altitude double,"
            + "accuracy double,"
            + "event_type);";

    /** The geofence and status-to-GPS tables with the columns their queries use; made with the database. */
    protected static final String[] GEOFENCE_TABLES = { DATABASE_CREATE_GEOFENCE_TABLE, DATABASE_CREATE_GEOFENCE_EVENT_TABLE,
            DATABASE_CREATE_GEOFENCE_PENDING_RECORD_TABLE, "alter table geofence add column record_key text",
            "alter table geofence add column mobile_unit_key text", "alter table geofence add column holding_until_depart text",
            "alter table geofence add column send_dispatch_after int", "alter table geofence_event add column mobile_unit_key text",
            "create table enter_geofence (_id integer primary key autoincrement, date text, geofenceKey text, geofenceName text);",
            "create table exited_geofence (_id integer primary key autoincrement, date text, geofence_key text, record_key text);",
            "create table status_to_gps (_id integer primary key autoincrement, mobileUnitKey text, dispatchKey text, typeVal text, "
                    + "status text, date text, offset text, latitude text, longitude text, altitude text, accuracy text, "
                    + "geofenceKey text, geofenceName text);" };
    
    /**
     * Table of geofence entries; its key column is geofenceKey, while exited_geofence uses
     * geofence_key.
     */
    protected static final String DATABASE_TABLE_ENTER_GEOFENCE = "enter_geofence";
        
    protected static final String DATABASE_TABLE_EXIT_GEOFENCE = "exited_geofence";
    
    /** Files managed by table. */


    public static final String KEY_ID = "_id";
    public static final String KEY_FILEPATH = "path";
    public static final String KEY_HASH = "hash";
    public static final String KEY_TYPE = "type";
    public static final String KEY_META = "meta";
    public static final String KEY_STATUS = "status";
    public static final String KEY_DISPLAY = "display";
     
    public static final String KEY_FORMID = "form_id";
    public static final String KEY_FORMNAME = "form_name";
    public static final String KEY_SMS_KEY = "sms_key";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_PROJECT_NAME = "project_name";
    /**
     * createdate is normally written as yyyyMMddHHmmss text, so plain string comparison and ORDER
     * BY follow time order, which fetchBayadaDateRange, fetchBayadaSentRecords and
     * fetchGetDataInstanceRecord rely on.
     */
    public static final String KEY_CREATE_DATE = "createdate";
    
    public static final String KEY_FORM_KEY = "form_key";
    
 // Status of Record add/submitted, etc. 
    public static final String STATUS_AVAILABLE = "available";
    /**
     * Values stored in files.status; lockSendingFile and unlockSendingFile move rows between
     * complete and complete sending and between submitted_non_media and
     * submitted_non_media_sending.
     */
    public static final String STATUS_INCOMPLETE = "incomplete";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_SUBMITTED = "submitted";
    public static final String STATUS_SUBMITTED_NON_MEDIA = "submitted_non_media";
    public static final String STATUS_DISPATCH_VIEWED = "dispatch_viewed";
    public static final String STATUS_DISPATCH_RECALLED = "dispatch_recalled";
    public static final String STATUS_COMPLETE_SENDING = "complete sending";  // still sending this record
    public static final String STATUS_SUBMITTED_NON_MEDIA_SENDING = "submitted_non_media_sending";  // still sending submitted_non_media
    
    // Type of record
    public static final String TYPE_FORM = "form";
    public static final String TYPE_DRAFT = "draft";
    public static final String TYPE_INSTANCE = "instance";
    public static final String TYPE_PENDING = "pending";
    /**
     * pending rows become pending_locked through lockPendingFiles and return to pending through
     * unlockPendingFiles.
     */
    public static final String TYPE_PENDING_LOCKED = "pending_locked";
    public static final String TYPE_DISPATCH = "dispatch";
    /**
     * form_pending rows are placeholders made by createPendingForm with no file behind them;
     * cleanFiles skips them and the pending-form methods select on this type.
     */
    public static final String TYPE_FORM_PENDING = "form_pending";
    
    /**
     * Geofence counterparts of pending and pending_locked, switched by lockPendingForGeofenceFiles
     * and unlockPendingForGeofenceFiles.
     */
    public static final String TYPE_PENDING_FOR_GEOFENCE = "pending_for_geofence";
    public static final String TYPE_PENDING_FOR_GEOFENCE_LOCKED = "pending_for_geofence_locked";
    
    /**
     * Temp flag for in-visible record.
     * This flag if for 'instance' record only
     */
    public static final String TYPE_TEMP_INVISIBLE = "temp_invisible";
    
    // Type of dispatch.
    public static final String TYPE_DISPATCH_ENTRY = "dispatch_entry";
    public static final String TYPE_DISPATCH_ENTRY_DOWNLOADING = "dispatch_entry_downloading";
    /**
     * updateDispatchTypeInvisible gives every dispatch row this type, and updateMobileKey or
     * updateDispatchType turn such rows back into dispatch.
     */
    public static final String TYPE_DISPATCH_INVISIBLE = "dispatch_invisible";
	
    //Type of record for backups
    public static final String TYPE_BACKUP  = "backup";
    
    
    /** Mobile Unit managed by mobileUnit table. */
    public static final String KEY_MOBILE_KEY = "mobilekey";
    public static final String KEY_MOBILE_PHONENUMBER = "phonenumber";
    public static final String KEY_MOBILE_PIN = "pin";
    public static final String KEY_MOBILE_NICKNAME = "nickname";

 // Mobile Unit KEY choice... 
    public static final String KEY_MOBILE_UNIT_KEY = "mobile_unit_key";
    
    /**
     * Column names of status_to_gps, in camel case (mobileUnitKey, geofenceKey) unlike the snake
     * case of the geofence tables; enter_geofence also uses geofenceKey, which is why
     * deleteGeofenceData rewrites its condition for that table.
     */
    public static final String KEY_STATUS_MOBILE_UNIT_KEY = "mobileUnitKey";
    public static final String KEY_STATUS_GEOFENCE_KEY = "geofenceKey";
    public static final String KEY_STATUS_GEOFENCE_NAME = "geofenceName";
    public static final String KEY_STATUS_LATITUDE = "latitude";
    public static final String KEY_STATUS_LONGITUDE = "longitude";
    public static final String KEY_STATUS_ALTITUDE = "altitude";
    public static final String KEY_STATUS_ACCURACY = "accuracy";
    
    // Server record key for Non-Media submission 
    public static final String KEY_RECORD_KEY_SERVER = "recordkey";
	
	// Record key for reference which works for both media and non media submission
    public static final String KEY_RECORD_KEY = "record_key";
	
    // Dispatch key.
	public static final String KEY_DISPATCH_KEY = "dispatchKey";
	

    /// Latitude, Longitude, Altitude, Accuracy
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_ACCURACY = "accuracy";	
    
	/**
	 * status, date and offset columns of status_to_gps; all of its columns are declared text.
	 */
	public static final String KEY_GPS_STATUS = "status";
    public static final String KEY_DATE = "date";
    public static final String KEY_OFFSET = "offset";

    // notices table.
	public static final String KEY_NOTICE_KEY = "noticeKey";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_URL = "url";
	public static final String KEY_DISMISSED = "dismissed";
	public static final String KEY_UPDATE_DATE = "update_date";
	public static final String KEY_DISP_INDEX = "dispIndex";
	public static final String KEY_EXPIRY_DATE = "expiry_date";
	/**
	 * Optional column of lookup tables; when present, the lookup queries order by it and use its
	 * minimum to pick one row per lookup value.
	 */
	public static final String KEY_DATE_CREATED = "Date_Created";
	public static final String NOTICES_TABLE = "notices";
	
	
    //Sequence Priority number
    public static final String KEY_SEQUENCE_PRIORITY_NUMBER = "custom_seq_no";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    
    /**
     * form_icon_text, when non-empty, takes the place of form_name as the sort key in
     * fetchFormByProject.
     */
    public static final String KEY_FORM_ICON_URL = "form_icon_url";
    public static final String KEY_FORM_ICON_TEXT = "form_icon_text";
	
    //Geofence Table
    public static final String GEOFENCE_TABLE = "geofence";
    public static final String KEY_GEOFENCE_KEY = "geofence_key";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_GEOFENCE_TYPE = "geofence_type";
    
    //Geofence_Pending_Record
    public static final String GEOFENCE_PENDING_RECORD_TABLE = "geofence_pending_record";
    /**
     * Status value of geofence_pending_record rows that fetchReadySendingGeofencePendingRecords
     * returns.
     */
    public static final String GEOFENCE_PENDING_RECORD_READY_FOR_SENDING = "ready_for_sending";
    
    
    //Geofence Event
    public static final String GEOFENCE_EVENT_TABLE = "geofence_event";
    public static final String KEY_GEOFENCE_EVENT_KEY = "geofence_event_key";
    public static final String KEY_EVENT_DATE = "event_date";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_TIMEZONE_OFFSET = "timezone_offset";
    
   //extra record for dispatch
    public static final String KEY_FORM_VERSION = "form_version";
    public static final String KEY_FORM_NAME = "form_name";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_FORM_RECORD_NAME = "form_record_name";
    
    public static final String KEY_BULK_SIGNATURE = "bulk_signature";
	public static final String KEY_REVIEW_STATUS = "review_status";
	/**
	 * Geofence columns added by GEOFENCE_TABLES and written by updateDispatchedGeofence;
	 * getMaxSendDispatchAfter reads the largest send_dispatch_after of a record.
	 */
	public static final String KEY_SEND_DISPATCH_AFTER = "send_dispatch_after";
	public static final String KEY_HOLDING_UTIL_DEPART = "holding_until_depart";
	/**
	 * Column of files set by updateRequiredCompleted and read back by fetchFile.
	 */
	public static final String KEY_REQUIRED_COMPLETED = "req_completed";
	public static final String KEY_TYPE_VAL = "typeVal";

	/** Columns of the files table that its queries use beyond DATABASE_CREATE; added when the table is made. */
	protected static final String[] FILES_ADDED_COLUMNS = { KEY_FORM_VERSION, KEY_FORM_RECORD_NAME, KEY_BULK_SIGNATURE,
	        KEY_SEQUENCE_PRIORITY_NUMBER, KEY_START_TIME, KEY_END_TIME, KEY_FORM_ICON_URL, KEY_FORM_ICON_TEXT,
	        KEY_REVIEW_STATUS, KEY_SEND_DISPATCH_AFTER, KEY_HOLDING_UTIL_DEPART, KEY_REQUIRED_COMPLETED, KEY_MOBILE_KEY };
	
	/**
	 * Values stored in files.review_status; fetchFiles and fetchFilesByReviewStatusByGroup filter
	 * on them and fetchReviewStatus lists them.
	 */
	public static final String REVIEW_STATUS_AWAITING_APPROVAL = "Awaiting Approval";
	public static final String REVIEW_STATUS_NEEDS_PARTS = "Needs Parts";
	public static final String REVIEW_STATUS_NEEDS_QUOTE_APPROVAL = "Needs Quote Approval";
	public static final String REVIEW_STATUS_NEEDS_SIGNATURE = "Needs Signature";
	
	//Custom fields
	public static final String KEY_BAYADA_TENDAYS = "TENDAYS";
	public static final String KEY_BAYADA_THIRDTYDAYS = "THIRDTYDAYS";
	public static final String KEY_BAYADA_SIXTYDAYS = "SIXTYDAYS";
	public static final String KEY_BAYADA_ONEDAY = "ONEDAY";
	
	public static final String KEY_BAYADA_LAST_SEND_EDITED = "last_send_edited";
	public static final String KEY_BAYADA_EDITED = "true";
	public static final String KEY_BAYADA_LAST_SEND_EDITED_ID = "last_send_edited_id";
	/**
	 * Value of last_send_edited that fetchBayadaSentRecords leaves out when filterEdited is set.
	 */
	public static final String KEY_BAYADA_EDITED_AND_SENT = "edited_sent";
	public static final String KEY_BAYADA_CLONED = "clone";
	/**
	 * Caregiver columns of files, written by createFile when isBayadaAccount is true and filled in
	 * later by updateBayadaCaregiveInfo for rows that lack them.
	 */
	public static final String KEY_BAYADA_CAREGIVERNAME = "caregiver_name";
	public static final String KEY_BAYADA_CAREGIVERID = "caregiver_id";
	
		
    /**
     * Process-wide flag shared by every adapter instance: set after BeginTransaction, cleared by
     * EndTransaction and polled by waitForTransaction before each open. CommitTransaction leaves
     * it set.
     */
    protected static boolean bInTransaction = false;

	/** For decrypting table temp. */
	public static final String TBL_SUFFIX_DECRYPTED = "_decrypted";
	/**
	 * cleanDecryptedTables drops any table whose name ends with either suffix.
	 */
	public static final String TBL_SUFFIX_ORG = "_org";
	
	/**
	 * Lookup-table column checked by getMoreLUCondition2 and getFacingsCaptionsData; rows whose
	 * value is the text true there are caption rows.
	 */
	public static final String CAPTION_CHECK_COL_NAME = "CaptionCheck";
	
	/**
	 * Labels for the meta text. generateMeta reloads added, saved and submitted from resources on
	 * every call, so these static values are the last loaded ones for all instances;
	 * submitted_non_media keeps this English text.
	 */
	private static String added = "Added";
	
	private static String saved = "Saved";
	
	private static String submitted = "Submitted";
	
	private static String submitted_non_media = "Submitted non-media";
    
    /**
     * Context used for resources, account checks and the content resolver; the constructor also
     * hands it to the delegate.
     */
    protected Context mCtx;
	
	/**
	 * Delegate that holds the real SQLite handle; the hooks at the end of this class are called on
	 * it for every disk read and write.
	 */
	private FileDbAdapter fileDb;
	
	/** Base name of the database. */
	public static String DATABASE_NAME = "data";
	
	/**
	 * Files with this extension beside records are CSV text, not SQLite files: exportCursorToFile
	 * writes one header line and one data line.
	 */
	public static final String BACKUP_EXTENSION = ".db";
	private final String BACKUP_SEPARATOR = ",";
	
	/** Memory database. */
	private static SQLiteDatabase memoryDatabase;
	
	/**
	 * Gates every backup export and restore: when false, the backup methods return at once and
	 * restoreDBIfCorrupted returns true without reading anything.
	 */
	public static boolean DATABASE_BACKUP_FLAG = false;	
	public static boolean TRANSACTION_FLAG = false;	

	/**
	 * Leaves mCtx and fileDb unset; the public constructor creates its delegate through this form
	 * and then copies the context into it.
	 */
	protected FileDbAdapter()
	{
	}
	
	/**
	 * The delegate is chosen once here; later changes to the EncryptionUtils flags do not affect
	 * an adapter already built.
	 */
	public FileDbAdapter(Context context_) 
	{
		mCtx = context_;		
		// Use the encrypted database when SQLite encryption is enabled.
		boolean useCipher = EncryptionUtils.ENABLED && EncryptionUtils.ENABLED_SQLITE;
		if (useCipher)
		{
			fileDb = new FileDbAdapterCipher();
		}
		else
		{
			fileDb = new FileDbAdapterNormal();
		}
		// The delegate was created without a context, so it must receive mCtx before any open
		// reaches it.
		fileDb.mCtx = mCtx;		
	}
	
	
	// Waits up to 10 minutes for a running transaction to finish.
	public void waitForTransaction() {
		try {
			// Counts one-second polls; 60 * 10 = 600 polls caps the wait at about ten minutes,
			// after which the caller goes on even if the flag is still set. An interrupt ends the
			// wait through the catch.
			int seconds = 0;
			while (isInTransaction()) {
				if (seconds >= 60 * 10) {
					break;
				}
				Thread.sleep(1 * 1000L);
				seconds++;
			}
			// A non-zero count means the caller really waited, so the time and the calling stack
			// are logged for tracing.
			if (seconds > 0) {
				Log.i(t, "waitForTransaction(sec): " + seconds);
				CommonUtils.getInstance().printStackTrace("waitForTransaction");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the database after any running transaction has finished and
	 * attaches the memory database.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 */
	public FileDbAdapter open() {
		// Because the flag is process-wide, open must not be called on a thread that is itself
		// between BeginTransaction and EndTransaction, or it waits the full ten minutes.
		waitForTransaction();
		fileDb.open();
		// Makes the shared in-memory database available to the lookup methods; it is created only
		// once per process.
		attachMemoryDatabase();
		return this;
	}
	
	
	/**
	 * Opens the database read-only. If that fails it is tried once more; if it
	 * fails again an error dialog is shown.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 */
	public FileDbAdapter openReadOnly() {
		try {
			waitForTransaction();
			fileDb.openReadOnly();
			attachMemoryDatabase();
		} catch (Exception e) {
			Log.e(t, "openReadOnly Exception!");
			e.printStackTrace();
			// Retry path: waits for transactions again and reopens once; attachMemoryDatabase is
			// not repeated here.
			try {
				waitForTransaction();
				Log.i(t, "openReadOnly 2nd time");
				fileDb.openReadOnly();
			} catch (Exception e2) {
				Log.e(t, "openReadOnly Exception!!");
				e2.printStackTrace();
				// The dialog needs a thread with a Looper, so a new thread prepares one, builds
				// and shows the dialog, then loops. The Close button finishes the activity when
				// mCtx is one, and the dialog appears only for an activity that is not already
				// finishing.
				new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							AlertDialog mAlertDialog = new AlertDialog.Builder(
									mCtx).create();
							mAlertDialog.setMessage(mCtx.getString(
									R.string.load_error, " "));
							mAlertDialog.setCancelable(false);
							mAlertDialog.setButton(mCtx.getString(R.string.close),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int i) {
											if (mCtx instanceof Activity) {
												((Activity) mCtx).finish();
											}
										}
									});
							Log.i(t,
									"openReadOnly show dialog mCtx:" + mCtx);
							if (mCtx instanceof Activity) {
								if (!((Activity) mCtx).isFinishing()) {
									mAlertDialog.show();
								}
							}
							// Looper.loop blocks this helper thread so it keeps dispatching the
							// dialog's events.
							Looper.loop();
						} catch (Exception e2) {
							Log.e(t, "openReadOnly Exception!!!");
							e2.printStackTrace();
							if (mCtx instanceof Activity) {
								((Activity) mCtx).finish();
							}
						}
					}
				}).start();
			}
		}

		// Returns this whether or not the open succeeded; a failure is reported only through the
		// dialog.
		return this;
	}	
	
	
	/**
	 * Opens the restore database activity when database backup is enabled
	 */
	protected void openRestoreDBActivity()
	{
		if(!DATABASE_BACKUP_FLAG){
			Log.i(t, "openRestoreDBActivity DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
			return;
		}
		
		// Starts RestoreDatabaseActivity as a new task from the application context and then
		// finishes the current activity when mCtx is one, so the calling screen should not expect
		// to stay open.
		Intent i = new Intent(this.mCtx.getApplicationContext(), RestoreDatabaseActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.mCtx.startActivity(i);
		
		if(this.mCtx instanceof Activity)
		{
			Activity a = (Activity)(this.mCtx);
			a.finish();
		}
	}

	/**
	 * Return a Cursor positioned at the file record that matches the given rowId
	 * 
	 * @param rowId id of the record to retrieve
	 * @return Cursor positioned to matching record, if found
	 * @throws SQLException if the record could not be found/retrieved
	 */
	public Cursor fetchFileById(long rowId) throws SQLException {
		
		// Selects every column of the row, including path, which exportCursorToFile uses to name
		// the backup file. The id is written as a quoted literal; SQLite's integer affinity on _id
		// lets it compare equal to the number.
		Cursor mCursor =
				fileDb.queryDb(true, DATABASE_TABLE, null, 
						KEY_ID + "=" + "'" + rowId + "'", null, null, null, null, null);

		// moveToFirst on an empty cursor leaves it without a current row, so callers check
		// getCount before reading.
		if (mCursor != null) 
			mCursor.moveToFirst();
		
		return mCursor;
	}


	 // Exports the selected cursor data to a file with the passed filename.
     private void exportCursorToFile(Cursor cursor, String filename) {
     	
     	Log.i(t,"exportCursorToFile filename: " + filename);
     	
     	if (cursor != null)
     	{
     		try
     		{
     			  // Builds two CSV lines from the cursor's current row: the column names, and
     			  // every value wrapped in double quotes. A NULL value is appended by StringBuffer
     			  // as the text null, which restoreFileToTable later recognises and skips.
     			  StringBuffer lsColumnName = new StringBuffer();
     			StringBuffer lsData = new StringBuffer();
     			
     		    for(int i=0; i<cursor.getColumnCount(); i++) {
     		    			        	
     		        if(i>0){
     		        	lsData.append(",");
     		        	lsColumnName.append(",");
     		        }

     		        lsData.append("\"");
     		        lsData.append(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
     		        lsData.append("\"");
     		        lsColumnName.append(cursor.getColumnName(i));
     		        // rename filename extension to db to pass the android validation
    		        if(cursor.getColumnName(i).equals(KEY_FILEPATH)){
    		        	// For the path column the target name comes from the value itself: the
    		        	// index of the last dot (the +1 -1 cancels out) cuts off the extension, so
    		        	// forms/a.xml becomes forms/a.db next to the record.
    		        	String lsFilePath = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)));
    		        	int index = lsFilePath.lastIndexOf(".") +1 -1; // remove '.xml'
    		        	filename = lsFilePath.substring(0, index) + BACKUP_EXTENSION;
    		        	Log.i(t,"exportCursorToFile filename: " + filename);
    		        }
    		        	
     		    }

     		    Log.i(t, "exportCursorToFile data: " + lsData);
     		    
     		    // An old backup is deleted first, so the append-mode writer below starts an empty
     		    // file and the result holds exactly one header and one data line.
     		    File fileFilename = new File(filename);
     		    if(fileFilename.exists()){
     		    	fileFilename.delete();
     		    }
     		
     		    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(filename,true));
     		    bufferedWriter.write(lsColumnName.toString());
     		    bufferedWriter.newLine();
     		    bufferedWriter.write(lsData.toString());
     		    bufferedWriter.flush();
     		    bufferedWriter.close();
     	     		
     		}
     		catch (Error error) {
     			Log.e(t, "exportCursorToFile Error:");
     			error.printStackTrace();
        	} catch (Exception e) {
        		Log.e(t, "exportCursorToFile Exception:");
         		e.printStackTrace();
        	}
     	}
     }
	
	
	
	private void backupMobileAccountToFile(){
	     if(!DATABASE_BACKUP_FLAG){
	    		Log.i(t, "backupMobileAccountToFile DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return;
	    }
		  	     	
	     // Fixed name mobile.db under APP_PATH; the mobile table has no path column, so
	     // exportCursorToFile keeps this name, and restoreMobileAccount reads the same file back.
	     String filename = GlobalConstants.APP_PATH + "mobile" + BACKUP_EXTENSION;
	     Log.i(t,"backupMobileAccountToFile filename:" + filename);
	    
	     try{
	    	 
	    	Cursor cursor = fetchMobile();
	    	
			// Nothing is written for an empty table, so an older mobile.db stays in place.
			if( cursor != null && cursor.getCount() > 0 ) {
			
				exportCursorToFile(cursor,filename);
		
				cursor.close();
			}
			
	     }
	     catch (Exception e) {
    		Log.e(t, "backupMobileAccountToFile Error:");
     		e.printStackTrace();
    	}
	}

	/**
	 * Not gated by DATABASE_BACKUP_FLAG itself; its caller restoreDBIfCorrupted checks the flag
	 * first.
	 */
	private void restoreMobileAccount(){
	     
	     String filename = GlobalConstants.APP_PATH + "mobile" + BACKUP_EXTENSION;
	     Log.i(t,"restoreMobileAccount filename:" + filename);
	    
	     try{
	    	 // Inserts the saved account as a new mobile row; restoreFileToTable returns 0 without
	    	 // an error when the file is absent.
	    	 restoreFileToTable(filename,"mobile");	 
	     }	     
	     catch (Exception e) {
    		Log.e(t, "restoreMobileAccount Error:");
     		e.printStackTrace();
    	}
	}
	 /**
	  * Exports the files row with this id as a CSV .db file beside its record. Export is skipped
	  * when EncryptionUtils.ENABLED is set, so no plain-text copy of the row is written in that
	  * mode.
	  */
	 public void backupRecordToFile(long filesId) {
		  	     	
	     if(!DATABASE_BACKUP_FLAG){
	    		Log.i(t, "backupRecordToFile DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return;
	    }
		 
	     Log.i(t,"backupRecordToFile recordId:" + filesId);
	     Cursor cursor = null;
	     try{
	    	cursor = fetchFileById(filesId);
			if( cursor != null && !EncryptionUtils.ENABLED) {			  
				// The empty name is replaced inside exportCursorToFile by the row's path with a
				// .db extension; a missing row makes getString fail there and the failure is only
				// logged.
				exportCursorToFile(cursor,"");				
			}
	     }
	     catch (Error error) {
    			Log.e(t, "backupRecordToFile Error:");
    			error.printStackTrace();
    	} catch (Exception e) {
    		Log.e(t, "backupRecordToFile Exception:");
     		e.printStackTrace();
    	}
	     finally{
	     	if(cursor != null)
	     		cursor.close();
	     }
	}
	 
	 
	 // Export this record to SQlite text file.
	 private void backupRecordToFile(String filepath_) {
		  	     	
	     if(!DATABASE_BACKUP_FLAG){
	    		Log.i(t, "backupRecordToFile(instancePath) DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return;
	    }
		 
	     Log.i(t,"backupRecordToFile instancePath:" + filepath_);
	     
	     try{
	    	// Resolves the path to its row id and reuses the id-based export; fetchFilesByPath has
	    	// already moved the cursor to the first matching row.
	    	Cursor cursor = fetchFilesByPath(filepath_, null);
	    	
			if( cursor != null && cursor.getCount() > 0 ) {			  
				backupRecordToFile(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			}
			
			if( cursor != null && !cursor.isClosed() )
				cursor.close();
	     }
	     catch (Exception e) {
    		Log.e(t, "backupRecordToFile Error:");
     		e.printStackTrace();
    	} 
	}

    /**
     * Rebuilds lookup tables from the CSV files kept in POPULATE_PATH, one table per file named
     * after the file without its extension, and skips tables that already exist. The result is
     * false on every path.
     */
    private boolean restoreDBIfCorruptedForLookupTable() {
    	try {
    		if (!FileUtils.isStorageAvailable()) {
    			return false;
    		}
    		
			ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.POPULATE_PATH);
			if (files == null) {
				return false;
			}
			String extension = "";
			String tableName = "";
			String fullPath = "";

             for ( Iterator iter = files.iterator(); iter.hasNext(); ) {
                 fullPath = (String)iter.next();
                
                 extension = "";
                 int extIndex = fullPath.lastIndexOf(".");
                 int slashIndex = fullPath.lastIndexOf("/");
         		 if (extIndex != -1) {
         			extension = fullPath.substring(extIndex, fullPath.length());
         		}
                 // Table name is the text between the last slash and the last dot, e.g.
                 // populate/Customers.csv gives Customers. A name without a dot gives extIndex -1,
                 // substring throws, and the catch below ends the whole restore.
                 tableName = fullPath.substring(slashIndex+1, extIndex);
    			
    			// Existing tables are left untouched, so only tables lost with the database are
    			// rebuilt.
    			if (isTableExists(tableName)) {
    				Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable EXISTED tableName: " + tableName);
    				continue;
    			}

    			Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable tableName: " + tableName);
    			if (extension.equals(".csv")) {
    				// Counts lines by skipping to the end of the file; the total only decides when
    				// progress is logged (every tenth line and the last one).
    				LineNumberReader  lnn = new LineNumberReader(new FileReader(new File(fullPath)));
            		lnn.skip(Long.MAX_VALUE);
            		Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable line count: " + lnn.getLineNumber() );
            		int lineTotal = lnn.getLineNumber();
            		lnn.close();
            		
    	 			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fullPath))));
    				
		          	String[] nextLine;
		          	String[] columnName = null;
		          	int lineIndex = 0;
	 				CSVReader reader = new CSVReader(in);
	 				try {
	 					// All rows of one file go in one transaction; EndTransaction in the
	 					// finally ends it whether or not CommitTransaction was reached.
	 					BeginTransaction();
	 					
	 					while ((nextLine = reader.readNext()) != null) {

	 						lineIndex = lineIndex + 1;
	 						// The first CSV line holds the column names and creates the table,
	 						// dropping any older one; each later line is inserted as a two-element
	 						// list of header plus data, the shape createLookupRecords expects.
	 						if (lineIndex == 1) {
	 							columnName = nextLine;
	 							// create table
	 							createLookupTable(tableName, columnName);
	 						} 
	 						else {
	 							// update the table
							    List<String[]> records = new ArrayList<String[]>();
							    records.add(columnName);
							    records.add(nextLine);

			                    // The table name is passed wrapped in single quotes, the same
			                    // quoting createLookupTable uses, so names with spaces work.
			                    createLookupRecords("'"+tableName+"'", records, null);
                                if ((lineIndex % 10 == 0) || lineIndex == lineTotal) {
                                    Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords at: " + lineIndex);
			                    }
 
	 						}
	 					}
	 					// lineTotal counted the header line too, so one is taken off before the
	 					// record count is logged.
	 					lineTotal = lineTotal -1;	// the first line is column name
	 					Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable createLookupRecords total: " + lineTotal);
	 					CommitTransaction();
	 				}
	 				finally {
	 					EndTransaction();
	 				}
    		
    			}
    		}
    	}catch(Error e)
		{
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Error: ");
			e.printStackTrace();
			return false;
		}
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorruptedForLookupTable Exception: ");
			e.printStackTrace();
			return false;
		}
		return false;
	}
    
    /**
     * Walks a folder tree and, for each .db backup whose .xml record has no files row, inserts the
     * backup's row into files; existing rows are never overwritten. Returns false only when an
     * Error or Exception escapes at this level; a subfolder's own result is ignored.
     */
    public boolean restoreDBIfCorruptedFromFolder(String path) {

    	boolean res = true;
    	Cursor c = null;
    	
    	try {
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder folder: " + path);
    		if (!FileUtils.isStorageAvailable()) {
    			return false;
    		}
    		ArrayList<String> list = FileUtils.getFilesAsArrayList(path);
    		int totalSuccess = 0;
    		if (list != null) {
             for ( Iterator iter = list.iterator(); iter.hasNext(); ) {
                 String fullPath = (String)iter.next();
        			String extension = "";
        			int extIndex = fullPath.lastIndexOf(".");
            		if (extIndex != -1) {
            			extension = fullPath.substring(extIndex, fullPath.length());
            		}

                	// Subfolders such as per-record instance folders are walked recursively with
                	// the same rules.
                	if (new File(fullPath).isDirectory()) {
                		restoreDBIfCorruptedFromFolder(fullPath);
                	}
            		else if (extension.equals(".db")) {
            			// The record is looked up by the path the backup was made from: the same
            			// name with .xml in place of .db, e.g. forms/a.db gives forms/a.xml.
            			String backupRecordName = fullPath.substring(0, extIndex) + ".xml";
            			c = fetchFilesByPath(backupRecordName, null);
		        		if (c.getCount() > 0) {
		        			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record existed: " + backupRecordName);
		        		}
		        		else {
			        		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder record recovered:" + backupRecordName);
			            	// The restored row carries the _id saved in the backup, because the
			            	// export includes every column of the row.
			            	int retFile = restoreFileToTable(fullPath, "files");
			            	totalSuccess = retFile;
		        		}
	        			if (c != null) {
	        				c.close();
	        			}
            		}
             }
    		}
			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder successCount:" + totalSuccess);
  		
    	} catch(Error e) {
    		Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Error: ");
			e.printStackTrace();
			res = false;
		} 
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorruptedFromFolder Exception: ");
			e.printStackTrace();
			res = false;
		}
    	finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
    	
        return res;
    }

    /**
     * Reads a backup written by exportCursorToFile: line one gives the column names, line two the
     * values, with quotes removed by CSVReader. Returns 1 when insertDb ran without throwing, and
     * 0 for a missing or empty file or any exception, e.g. a data line longer than the header.
     */
    private int restoreFileToTable(String fullPath, String tableName) {
    	int res = 0;
        try {
        	if (!new File(fullPath).exists()) {
        		return 0;
        	}
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fullPath))));
			CSVReader reader = new CSVReader(in);
			String[] columnNames = reader.readNext();
			if (columnNames == null) {
				return res;
			}
			String[] content = reader.readNext();
        	ContentValues values = new ContentValues();
        	if (content == null || columnNames == null) {
        		return res;
        	}
        	for (int i=0; i<content.length; i++) {
        		Log.i("FileDbAdapter", "restoreFileToTable columnName["+i+"]:" + columnNames[i] + " = " + content[i]);
        		// The text null stands for a NULL written by the export; skipping it leaves the
        		// column to its default instead of storing the word.
        		if (content[i].equals("null")) {
        			continue;
        		}
        		values.put(columnNames[i], content[i]);
        	
        	}
        	
        	try {
        		fileDb.insertDb(tableName, null, values);
        		res = 1;
            } catch (Exception e) {
                Log.e("FileDbAdapter", "restoreFileToTable Caught SQLiteConstraitException: " + e);
            }
        
		}
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreFileToTable Exception: ");
			e.printStackTrace();
		}
        return res;
    }
    
    /**
     * Replays every backup source in a fixed order: file rows from the forms, instances,
     * backup-instances and dispatch folders, then the mobile account, then lookup tables from CSV.
     * Returns true when the flag is off or when all steps ran; the steps' own results are not
     * consulted.
     */
    public boolean restoreDBIfCorrupted() {
    	boolean res = false;
    	try {
	    	if (!DATABASE_BACKUP_FLAG) {
	    		Log.i("FileDbAdapter", "restoreDBIfCorrupted DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return true;
	    	}

	    	if (DATABASE_BACKUP_FLAG) {
				restoreDBIfCorruptedFromFolder(GlobalConstants.FORMS_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.BACKUP_INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.DISPATCH_PATH);
				
		    	restoreMobileAccount();

				restoreDBIfCorruptedForLookupTable();
				res = true;
	    	}
    	} catch(Error e) {
    		Log.i("FileDbAdapter", "restoreDBIfCorrupted Error: ");
			e.printStackTrace();
		} 
		catch (Exception e) {
			Log.i("FileDbAdapter", "restoreDBIfCorrupted Exception: ");
			e.printStackTrace();
		}
    	
        return res;
    }
    
    public void closeReadOnly() {
    	if (fileDb != null) {
    		fileDb.closeReadOnly();
    	}
    }

    public void close() {
    	if (fileDb != null) {
    		fileDb.close();
    	}
    }

    /**
     * The flag is raised only after the delegate has begun the transaction, and EndTransaction
     * clears it; without a delegate the flag is left alone.
     */
    public void BeginTransaction() {
    	if (fileDb != null) {
    		fileDb.BeginTransaction();
    		bInTransaction = true;
    	}
    }
    
    public void EndTransaction() {
    	if (fileDb != null) {
    		fileDb.EndTransaction();
    		bInTransaction = false;
    	}
    }

    /**
     * Commit does not touch the flag: callers run BeginTransaction, CommitTransaction and then
     * EndTransaction in a finally, and only the last lets waitForTransaction callers through.
     */
    public void CommitTransaction() {
    	if (fileDb != null) {
    		fileDb.CommitTransaction();
    	}
    }
    
    /**
     * Builds the meta line of a row: an action label chosen by status, a space, and the timestamp
     * as EEE, MMM dd, yyyy HH:mm. submitted and submitted_non_media get their labels, complete and
     * incomplete get the saved label, and any other status, such as available, gets the added
     * label. For caregiver accounts " by " and the caregiver name follow.
     */
    private String generateMeta(Long timestamp, String status) {
		// Reloaded from resources on every call into the static fields, so every adapter sees the
		// labels of the last call.
		added = mCtx.getResources().getString(R.string.database_added);
		submitted = mCtx.getResources().getString(R.string.database_submitted);
		saved = mCtx.getResources().getString(R.string.database_saved);
    	String action = added;
    	if (status.equals("submitted")) {
    		action = submitted;
    	}
    	else if (status.equals("submitted_non_media")) {
    		action = submitted_non_media;
    	}
    	else if (status.equals("complete") || status.equals("incomplete")) {
    		action = saved;
    	}

    	// SimpleDateFormat uses the default locale and time zone, so day and month names and the
    	// hour follow the device settings.
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
    	String reportDate = sdf.format(new Date(timestamp));

        if(CommonUtils.getInstance().isBayadaAccount(mCtx)){
        	reportDate += " by " + CommonUtils.getInstance().getCaregiverName(mCtx);
        }
    	
        return (action + " " + reportDate);
    }

    /**
     * Derives the list label from a path, keeping only the last segment. Instance files lose a
     * trailing _yyyy-MM-dd_HH-mm-ss.xml part through the pattern split and get the localized data
     * word, so Survey with that suffix shows as Survey plus the data word; an instance name
     * without that suffix keeps its full name. Form files lose their extension and get the form
     * word; other types show the bare file name.
     */
    private String generateDisplay(String path, String type) {
    	String name = path;
    	name = name.substring(name.lastIndexOf("/") + 1);
    	if (type.equals("instance")) {
    		Pattern instanceNamePattern = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
            String [] splitName = instanceNamePattern.split(name);
            name = splitName[0] + " " + mCtx.getString(R.string.data);
        }
        else if (type.equals("form")) {
            try {
        		name = name.substring(0, name.lastIndexOf("."));
        		name += " " + mCtx.getString(R.string.form);
            } catch (StringIndexOutOfBoundsException e) {
            	// no extension: fall back to the full path
            	name = path;
            }
        }
    	return name;
    }
    
    /**
     * Inserts a files row for a file on disk: the path is made absolute, hash is the file's MD5,
     * display and meta come from the path and the file's last-modified time, createdate is now as
     * yyyyMMddHHmmss and sms_key starts empty. Returns the new row id, or -1 when the insert
     * threw; a successful insert is exported as a backup.
     */
    public long createFile(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String record_name) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", type);
        values.put("status", status);
        // File.lastModified returns 0 for a file that does not exist, so meta would show the start
        // of the epoch for such a path.
        values.put("hash", FileUtils.getMd5Hash(file));
        values.put("display", generateDisplay(file.getAbsolutePath(), type));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", "");
        values.put("form_record_name", record_name);

        // Caregiver columns are written only when isBayadaAccount is true for this context.
        if(CommonUtils.getInstance().isBayadaAccount(mCtx)){
            values.put("caregiver_id", CommonUtils.getInstance().getCaregiverID(mCtx));
            values.put("caregiver_name", CommonUtils.getInstance().getCaregiverName(mCtx));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String mCreateDate = sdf.format(date.getTime());
        
        values.put("createdate", mCreateDate);
        long id = -1;
        
        try {
            // A thrown exception leaves id at -1, and the backup below is made only for a
            // different id.
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }
    
    /**
     * Copies caregiver id and name from the row at oldPath onto the row at newPath and rewrites
     * its meta as the added label, the new file's modified time and " by " plus the caregiver
     * name. Returns true when the newPath row changed, which also triggers its backup; nothing
     * happens when oldPath has no row.
     */
    public boolean updateBayadaCaregiverInfo(String oldPath, String newPath) {
        File file = new File(newPath);
        
        ContentValues dispatchValues = new ContentValues();
        String caregiver_id = "";
        String caregiver_name = "";
        String meta = "";
        boolean hasData = false;
        Cursor c = fileDb.queryDb(true, "files", 
        		new String[] { 
        		"caregiver_id", 
        		"caregiver_name",
                }, 
        		"path='" + oldPath.replace("'", "''") + "'", null,
                null, null, null, null);
    	if (c != null && c.getCount() > 0) {
    		c.moveToFirst();

    		caregiver_id = c.getString(c.getColumnIndex("caregiver_id"));
    		caregiver_name = c.getString(c.getColumnIndex("caregiver_name"));

            dispatchValues.put("caregiver_id",caregiver_id);
            dispatchValues.put("caregiver_name",caregiver_name);
            
    		// The leading space separates the label from the date in the final meta text.
    		String date = " " + new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm").format(new Date(file.lastModified()));
    		String metaMessage = mCtx.getResources().getString(R.string.database_added);
    		meta = metaMessage + date;
    		meta += " by " + caregiver_name;
    		
	        dispatchValues.put("meta", meta);
	        
			int res = fileDb.updateDb("files", dispatchValues, "path='"+ newPath.replace("'", "''") + "'", null);
			if (res > 0) {
				hasData = true;
			}
			else {
				hasData = false;
			}
			
			if (hasData) {
				backupRecordToFile(file.getAbsolutePath());
			}
    		c.close();
		}
    	Log.i("FileDbAdapter", "updateBayadaCaregiverInfo "+ caregiver_id+ ", "+caregiver_name+", "+meta+", res: "+hasData );
    	return hasData;
    }
    
    /**
     * Same as createFile except the caller supplies sms_key, and neither the record name nor the
     * caregiver columns are written.
     */
    public long createRecordFile(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String sms_key) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", type);
        values.put("status", status);
        values.put("hash", FileUtils.getMd5Hash(file));
        values.put("display", generateDisplay(file.getAbsolutePath(), type));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
        
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", sms_key);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String mCreateDate = sdf.format(date.getTime());
        
        values.put("createdate", mCreateDate);
        long id = -1;
        
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }    
    
    /**
     * Records a dispatch whose file may not exist yet: path is stored as given, hash and display
     * get a single space to satisfy NOT NULL, and meta is the raw status, a space and the current
     * time. createdate holds the same EEE, MMM dd, yyyy HH:mm text as meta rather than the
     * yyyyMMddHHmmss form other writers use. No backup is exported.
     */
    public long createDispatchEntry(String path, String type, String status, 
    		String project_id, String project_name, 
    		String form_id, String form_name, 
    		String form_key, String sms_key) {
        
        
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("type", type);
        values.put("status", status);
        values.put("hash", " ");
        values.put("display", " ");
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
        String reportDate = sdf.format(new Date());
        
        values.put("meta", status + " " + reportDate);
        
        values.put("project_id", project_id);
        values.put("project_name", project_name);
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
        values.put("sms_key", sms_key);
        values.put("createdate", reportDate);
        
        long id = -1;
        
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        
    	return id;
    }

    /**
     * Inserts a form row with type form and status available, so generateMeta gives it the added
     * label. createdate is not written here; updateForm is the method that stamps it by row id.
     * The row is backed up when the insert succeeds.
     */
    public long createForm(String path, String form_id, String form_name,
    		String project_id, String project_name, 
    		String form_key, String form_version, String record_name) {
        File file = new File(path);

        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("type", "form");
        String status = "available";
        values.put("status", status);
        values.put("hash", FileUtils.getMd5Hash(file));
        values.put("display", generateDisplay(file.getAbsolutePath(), "form"));
        long fileTimestamp=file.lastModified();
        values.put("meta", generateMeta(fileTimestamp, status));
        
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", form_key);
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
                
        values.put("form_version", form_version);
        values.put("form_record_name", record_name);

        long id = -1;
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
       
        if (id != -1) {
        	backupRecordToFile(id);
        }
    	return id;
    }
    
    /**
     * Adds a placeholder row for a form not yet downloaded: the text form pending fills the NOT
     * NULL columns and the record name, while form_key and form_version are empty. It has no file,
     * is not backed up, and is found again through type form_pending.
     */
    public long createPendingForm(String form_id, String form_name,
    		String project_id, String project_name) {

        ContentValues values = new ContentValues();
     
        Log.i("FileDbAdapter", "createPendingForm: projectid: " + project_id+" ; projectname: "+project_name+" ; formid: "+form_id+" ; formname: "+form_name);
        
        values.put("path", "form pending");
        values.put("type", "form_pending");
        String status = "available";
        values.put("status", status);
        values.put("hash","form pending");
        values.put("display", "form pending");
        values.put("meta", "form pending");
        
        values.put("form_id", form_id);
        values.put("form_name", form_name);
        values.put("form_key", "");
                
        values.put("project_id", project_id);
        values.put("project_name", project_name);
                
        values.put("form_version", "");
        values.put("form_record_name", "form pending");

        long id = -1;
        try {
            id = fileDb.insertDb("files", null, values);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
     
    	Log.i("FileDbAdapter", "createPendingForm: id = " + id);
        
    	return id;
    }
    
    /**
     * Returns true when at least one row was removed; the quoted id is compared with the integer
     * key through SQLite affinity.
     */
    public boolean deleteFile(long rowId) {
        return fileDb.deleteDb("files", "_id='" + rowId + "'", null) > 0;
    }

    /**
     * Matches on whichever of path and hash are given: path alone when md5 is null, hash alone
     * when path is null, both otherwise. Single quotes are doubled so a name such as it's.xml
     * stays a valid SQL literal.
     */
    public boolean deleteFile(String path, String md5) {
        if (md5 == null) {
        	return fileDb.deleteDb("files", "path='" + path.replace("'", "''") + "'", null) > 0;
        } else if (path == null) {
        	return fileDb.deleteDb("files", "hash='" + md5.replace("'", "''") + "'", null) > 0;
        } else {
        	return fileDb.deleteDb("files", "path='" + path.replace("'", "''") + "' and hash='" + md5.replace("'", "''") + "'", null) > 0;
        }
    }
    
    public boolean deleteFileBySmsKey(String sms_key) {
    	boolean ret = fileDb.deleteDb("files", "sms_key='" + sms_key.replace("'", "''") + "'", null) > 0;
    	Log.i("FileDbAdapter", "deleteFileBySmsKey "+ sms_key +" , ret:" + ret);
    	return ret; 
    }
    
    /**
     * Removes every form row of this project and form id pair; String.valueOf turns a null
     * argument into the literal text null in the condition.
     */
    public boolean deleteObsoleteForm(String project_id, String form_id) {
    	boolean ret = fileDb.deleteDb("files", "project_id='" + String.valueOf(project_id).replace("'", "''") + "' AND form_id='" + String.valueOf(form_id).replace("'", "''") + "' AND type='" + "form" + "'", null) > 0;
    	return ret;
    }
    
    /**
     * Same rows as deleteObsoleteForm, with the conditions written in another order.
     */
    public boolean deleteObsoleteForms(String project_id, String form_id) {
    	boolean ret = fileDb.deleteDb("files", "type='" + "form" + "' AND project_id='" + String.valueOf(project_id).replace("'", "''") + "' AND form_id='" + String.valueOf(form_id).replace("'", "''") + "'", null) > 0;
    	return ret;
    }    
    
    /**
     * Returns the status of the first row with this path, or an empty string when there is none.
     */
    public String getStatusByPath(String path) {
    	String ret="";
    	Cursor c = fetchFilesByPath(path, null);
    	if(c != null && c.getCount() > 0) {
    		ret = c.getString(c.getColumnIndex("status"));
    	}
    	if (c != null) {
			c.close();
		}
    	return ret;
    }
    
	/**
	 * Finds rows by hash when filePath is null, by path when fileHash is null, and by both
	 * otherwise. The column list keeps a fixed length: for non-caregiver accounts _id fills the
	 * two last_send_edited slots, so getColumnIndex of those names returns -1 there.
	 */
	public Cursor fetchFilesByPath(String filePath, String fileHash)
            throws SQLException {
		Cursor cur = null;
        if ( filePath == null ) {
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"hash=?", new String[] { String.valueOf(fileHash) }, null, null, null,
                    null);
        } else if ( fileHash == null ) {
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"path='" + filePath.replace("'", "''") + "'", null, null, null, null,
                    null);
        } else {
        	cur = fileDb.queryDb(true, "files", new String[] { "_id", 
        			"path", "hash", "project_id", "project_name", "sms_key",
        			"form_id", "form_key", "form_name", "form_record_name", 
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited" : "_id",
        			CommonUtils.getInstance().isBayadaAccount(mCtx)? "last_send_edited_id" : "_id",
        			"type", "status", "display", "meta", "sms_key" }, 
        			"path=? and hash=?", new String[] { filePath, fileHash }, 
        			null, null, null, null);
        }
        
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }
	
	/**
	 * Returns the row's basic columns plus req_completed for one id.
	 */
	public Cursor fetchFile(long rowId)
            throws SQLException {
        Cursor mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                "hash", "type", "status", "display", "meta", "req_completed" },
                "_id='" + rowId + "'", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	/**
    *
    * @param mobilekey row id of the dispatch entry, or null/empty for the oldest one
    * @return a Cursor pointing at dispatch record(status received).
    * @throws SQLException
    *             if dispatch could not be found/retrieved
    */
   public Cursor fetchDispatchEntry(String mobilekey) throws SQLException {
	   // Returns at most one dispatch in status Received: the row with this _id when mobilekey is
	   // given, otherwise the first by createdate. Received and Downloading are plain text values
	   // here, not constants of this class.
	   String strCondition = "type='dispatch' AND status='Received'";
	   String[] selectionArgs = null;
	   if ((mobilekey != null) && (mobilekey.equals("") == false)) {
		   strCondition = "type='dispatch' AND status='Received' AND _id=?";
		   selectionArgs = new String[] { mobilekey };
		   Log.i("FileDbAdapter", "fetchDispatchEntry condition:" + strCondition);
	   }
       Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
               "project_id", "form_id", "form_key", "form_name", "sms_key", "meta" },
               strCondition, selectionArgs, null, null, "createdate ASC", "1");
       if (mCursor != null) {
           mCursor.moveToFirst();
       }
       return mCursor;
   }
	
	/**
    *
    * @param rowId of dispatch to update
    * @param filePath
    * @param type
    * @param status
    * @return true if dispatch was successfully updated
    */
   public boolean updateDispatchEntry(String rowId, String filePath, String type, String status) {
       // Points a dispatch row at the file now at filePath: path, hash, display and meta are
       // recomputed from that file and the new status, and type is replaced.
       boolean rv;
       File f = new File(filePath);
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("path", f.getAbsolutePath());
       args.put("hash", FileUtils.getMd5Hash(f));
       args.put("type", type);
       args.put("status", status);
       args.put("display", generateDisplay(f.getAbsolutePath(), type));
       args.put("meta", generateMeta(f.lastModified(), status));
       rv = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
       return rv;
   }
   
   /**
    *
    * @param rowId of dispatch to set back to status Received
    * @return true if dispatch was successfully updated
    */
   public boolean unlockDispatchEntry(String rowId) {
       // Puts one row back to Received so fetchDispatchEntry can return it again.
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("status", "Received");
       rv = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
       return rv;
   }
   
   /**
    * Sets all dispatches with status Downloading back to status Received.
    *
    * @return true if any dispatch was updated
    */
   public boolean unlockAllDispatchEntry() {
       // Every row with status Downloading returns to Received, whatever its type.
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("status", "Received");
       int count = fileDb.updateDb("files", args, "status='Downloading'", null);
       rv = count > 0;
       Log.i("FileDbAdapter", "unlockAllDispatchEntry success:" + count);
       return rv;
   }
   
   /**
    * Changes the type of all dispatches to dispatch_invisible.
    *
    * @return true if any dispatch was updated
    */
   public boolean updateDispatchTypeInvisible() {
       // Hides every dispatch row at once; updateMobileKey(String) and updateDispatchType make
       // them dispatch rows again.
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("type", "dispatch_invisible");
       int count = fileDb.updateDb("files", args, "type='dispatch'", null);
       rv = count > 0;
       Log.i("FileDbAdapter", "updateDispatchTypeInvisible count:" + count);
       return rv;
   }
   
   /**
    * With a mobile key, only dispatch_invisible rows of that key take the new type. With a null or
    * empty key the update has no condition at all, so every row in files, forms and records
    * included, gets dispatchType.
    */
   public boolean updateDispatchType(String mobilekey, String dispatchType) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("type", dispatchType);
       int count = 0;
       if ((mobilekey == null) || (mobilekey.equals(""))) {
    	   count = fileDb.updateDb("files", args, null, null);
       } else {
    	   count = fileDb.updateDb("files", args, "mobilekey=? AND type='dispatch_invisible'", new String[] { mobilekey });
       }
       rv = count > 0;
       Log.i("FileDbAdapter", "updateDispatchType count:" + count + ", mobileKey:" + mobilekey);
       return rv;
   }
   
   /**
    * Sets mobilekey on one row by id; updateDispatchType and updateMobileKey(String) filter on
    * this column.
    */
   public boolean updateMobileKey(String rowId, String mobileKey) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("mobilekey", mobileKey);
       int count = fileDb.updateDb("files", args, "_id=?", new String[] { String.valueOf(rowId) });
       rv = count > 0;
       Log.i("FileDbAdapter", "updateMobileKey id:" + rowId + ", count:" + count);
       return rv;
   }
   
   /**
    * Takes every dispatch or dispatch_invisible row that has no mobilekey yet, sets this key on it
    * and makes it visible again as dispatch. ISNULL is SQLite's postfix form of IS NULL.
    */
   public boolean updateMobileKey(String mobileKey) {
       boolean rv;
       // Create row's content
       ContentValues args = new ContentValues();
       args.put("mobilekey", mobileKey);
       args.put("type", "dispatch");
       String strCondition = " (" + "type" + "='dispatch'"
				+ " OR " + "type" + "='" + "dispatch_invisible') AND " + "mobilekey" 
				+ " ISNULL";
       int count = fileDb.updateDb("files", args, strCondition, null);
       rv = count > 0;
       
       Log.i("FileDbAdapter", "updateMobileKey count:" + count);
       return rv;
   }
   
   /**
    *
    * @param type
    * @param status
    * @param ascending order by clause
    * @return a Cursor pointing at instance.
    * @throws SQLException
    *             if instance could not be found/retrieved
    */
   public Cursor fetchFilesByType(String type, String status, String ascending) throws SQLException {
       // Filters by status alone when type is null, by type alone when status is null, and by both
       // otherwise; ascending is a whole ORDER BY text such as createdate DESC, passed through
       // unchanged. A null status with a null type becomes the text null through String.valueOf.
       Cursor mCursor;
       if (type == null) {
    	   mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", 
                   "project_name", "sms_key", "form_id", "form_key", "form_name", 
                   "createdate", "bulk_signature",
                   "start_time", "end_time" }, "status=?", new String[] { String.valueOf(status) },
                   null, null, ascending, null);
       } else if (status == null) {
    	   mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature",
                   		"start_time", "end_time" }, "type=?", new String[] { type },
                   null, null, ascending, null);
       } else {
    	   mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                   "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature",
                   		"start_time", "end_time" }, "type=? and status=?", new String[] { type, status },
                   null, null, ascending, null);
       }
       if (mCursor != null) {
           mCursor.moveToFirst();
       }
       return mCursor;
   }
   
   /**
    * Same three cases as the three-argument form, each also requiring project_id to equal
    * mobileKey; start_time and end_time are not selected here.
    */
   public Cursor fetchFilesByType(String type, String status, String ascending, String mobileKey) throws SQLException {
      Cursor mCursor;
      if (type == null) {
    	  mCursor =fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   		"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "status=? and project_id=?", new String[] { String.valueOf(status), String.valueOf(mobileKey) },
                   null, null, ascending, null);
      } else if (status == null) {
    	 mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   	"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "type=? and project_id=?", new String[] { type, String.valueOf(mobileKey) }, null,
                   null, ascending, null);
      } else {
    	 mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                  "hash", "type", "status", "display", "meta", "project_id", "project_name", "sms_key",
                   	"form_id", "form_key", "form_name", "createdate", "bulk_signature" },
                   "type=? and status=? and project_id=?", new String[] { type, status, String.valueOf(mobileKey) }, null,
                   null, ascending, null);
      }
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;
  }
   
   public Cursor fetchBayadaFiles(String ascending) throws SQLException {
		return fetchBayadaFilesByProjectForm(ascending, null, null, null);
	}
	
	public Cursor fetchBayadaFilesByProjectForm(String ascending, String projectId, String formId, String formKey)
            throws SQLException {
		return fetchBayadaFilesByProjectForm(ascending, projectId, formId, formKey, null);
	}
	
	/**
	 * Lists complete or incomplete instances, or backup rows when type is backup. Non-admin roles
	 * see only the current caregiver's rows, admin roles see all. A non-null projectId adds
	 * project, form id and form key filters whose arguments follow the caregiver id in
	 * selectionArgs, in the same order as their ? marks.
	 */
	public Cursor fetchBayadaFilesByProjectForm(String ascending, String projectId, String formId, String formKey, String type)
            throws SQLException {
		String caregiverID = CommonUtils.getInstance().getCaregiverID(mCtx);
		String roleID = CommonUtils.getInstance().getRoleID(mCtx);
		String caregiverCondition = " and caregiver_id=?";
		List<String> selectionArgs = new ArrayList<String>();
		
		// admins see the records of all caregivers
		if (CommonUtils.getInstance().isBayadaAdminRole(mCtx, roleID) == true) {
			// No caregiver argument is added for admins, so the remaining ? marks line up with the
			// project filter arguments.
			caregiverCondition = "";
		} else {
			selectionArgs.add(String.valueOf(caregiverID));
		}

		String condition = "type='instance' and (status='complete'";
		// The tabs inside the string are only whitespace in the SQL.
		condition += "\t\t\tor status='incomplete')" + caregiverCondition;
		
		if ("backup".equals(type)) {
			// Replaces rather than extends the instance condition; the caregiver filter is kept
			// and its argument is already first in selectionArgs.
			condition = "type='"	+ type + "'" + caregiverCondition;
		}

		if (projectId != null) {
			condition += " and project_id=? and form_id=? and form_key=?";
			selectionArgs.add(projectId);
			selectionArgs.add(String.valueOf(formId));
			selectionArgs.add(String.valueOf(formKey));
		}

		Log.i("FileDbAdapter", "fetchBayadaFilesByProjectForm condition:" + condition);
		Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
				"hash", "type", "status", "display", "meta",
				"project_id", "project_name", "sms_key",
				"form_id", "form_key", "form_name", "createdate" },
				condition, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, ascending, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchBayadaSavedAndSentFiles()
            throws SQLException {
	    String condition = "type='instance' or type='backup'";
	    
		Log.i("FileDbAdapter", "fetchBayadaSavedAndSentFiles condition:" + condition);
		Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path" }, 
			condition, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Lists the distinct form names that have backup rows. With name fragments, subquery t2 picks
	 * form rows whose name contains any fragment (case-insensitive LIKE) and backups are joined to
	 * it on form_key, e.g. {visit, note} gives (form_name LIKE '%visit%' COLLATE NOCASE OR
	 * form_name LIKE '%note%' COLLATE NOCASE) AND type='form'.
	 */
	public Cursor fetchBayadaFormName(String[] arrContainsFormName) throws SQLException {
		String condition = "";
		
		if (arrContainsFormName != null && arrContainsFormName.length > 0) {
			condition += "(";
			for (String s : arrContainsFormName) {
				if (condition.equals("(") == false) {
					condition += " OR ";
				}
				condition += "form_name LIKE '%" + s.replace("'", "''") + "%' COLLATE NOCASE";
			}
			condition += ") AND type='form'";
		}
		
		String sql;
	    // Without fragments the name comes from the backup rows t1 themselves; with them it comes
	    // from the matching form rows t2.
	    sql = "SELECT DISTINCT " + (condition.equals("") ? "t1" : "t2") + ".form_name AS form_name FROM files t1 ";
	    if (condition.equals("") == false) {
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_name,form_key";
	        sql += " FROM files";
	        sql += " WHERE " + condition + ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    } 
	    sql += " WHERE type='backup'";
	    sql += " ORDER BY form_name";
	    
		Log.i("FileDbAdapter", "fetchBayadaFormName sql:" + sql);
		Cursor mCursor = fileDb.rawQueryDb(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Distinct caregiver id and name pairs from backup rows, optionally only for forms whose name
	 * contains formName, sorted by caregiver name.
	 */
	public Cursor fetchBayadaCaregiverName(String formName)
            throws SQLException {
	    String sql = "SELECT DISTINCT caregiver_id, caregiver_name";
	    sql += " FROM files t1";
	    
	    if (formName != null && formName.equals("") == false) {
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_key";
	        sql += " FROM files";
	        sql += " WHERE type = 'form'";
	    	sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
	    	sql += " COLLATE NOCASE";
	        sql += ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    }
	    
	    sql += " WHERE type='backup'";
	    sql += " ORDER BY caregiver_name";
	    
		Log.i("FileDbAdapter", "fetchBayadaCaregiverName sql:" + sql);
		Cursor mCursor = fileDb.rawQueryDb(sql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/*
	 * Each entry of arrMonthsAgo holds a number of days back and a column alias; the alias column
	 * tells whether any backup record is newer than that date.
	 */
	public Cursor fetchBayadaDateRange(String formName, String caregiverId, String[][] arrMonthsAgo)
            throws SQLException {
		// An empty array returns null instead of a cursor.
		if (arrMonthsAgo.length > 0) {
			String condition = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String sql = "SELECT DISTINCT";
			// Each pair adds one result column: MAX of a 0 or 1 comparison is 1 when any backup
			// row was created after the cut-off. E.g. {10, TENDAYS} gives MAX(createdate >
			// 'cut-off') AS TENDAYS, with the cut-off ten days back as yyyyMMddHHmmss text; plain
			// text comparison works because that format sorts in time order.
			for (String[] aMonthsAgo : arrMonthsAgo) {
				// A fresh Date for each pair, so every cut-off counts back from now rather than
				// from the previous cut-off.
				Date xMonthsAgo = new Date();
				if (sql.equals("SELECT DISTINCT") == false) {
					sql += ",";
				}
				// Date.setDate rolls a day below 1 back into earlier months, so subtracting 60
				// crosses month ends correctly.
				xMonthsAgo.setDate(xMonthsAgo.getDate() - Integer.valueOf(aMonthsAgo[0]));
				condition = "createdate > '" + dateFormat.format(xMonthsAgo) + "'";
				sql += " MAX(" + condition  + ") AS " + aMonthsAgo[1];
			}
			sql += " FROM files t1";
			
			if (formName != null && formName.equals("") == false) {
				sql += " INNER JOIN ";
				sql += " (SELECT form_key";
				sql += " FROM files";
				sql += " WHERE type = 'form'";
				sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
				sql += " COLLATE NOCASE";
				sql += ") t2";
				sql += " ON t1.form_key = t2.form_key";
			}
			
			sql += " WHERE type='backup'";
			
			if (caregiverId != null && caregiverId.equals("") == false) {
				sql += " AND caregiver_id=?";
			}
			
		    Log.i("FileDbAdapter", "fetchBayadaDateRange sql:" + sql);
			String[] selectionArgs = (caregiverId != null && caregiverId.equals("") == false)
					? new String[] { caregiverId } : null;
			Cursor mCursor = fileDb.rawQueryDb(sql, selectionArgs);
			if (mCursor != null) {
				Log.i("FileDbAdapter", "fetchBayadaDateRange count:" + mCursor.getCount());
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		return null;
	}
	
	public Cursor fetchBayadaSentRecords(String formName, String caregiverId, int numMonthsAgo, String ascending)
            throws SQLException {
		return fetchBayadaSentRecords(formName, caregiverId, numMonthsAgo, ascending, false);
	}
	
	/**
	 * Returns backup rows, optionally filtered by a form-name fragment, a caregiver and age.
	 * numMonthsAgo is subtracted from the day of month, so it counts days: 30 keeps rows created
	 * in the last 30 days, and 0 or less turns the age filter off. ascending, when non-empty, is
	 * the whole ORDER BY text.
	 */
	public Cursor fetchBayadaSentRecords(String formName, String caregiverId, int numMonthsAgo, String ascending, boolean filterEdited)
            throws SQLException {
		// Get the date numMonthsAgo days back
		Date threeMonthsAgo = new Date();
		String condition = "";
	    threeMonthsAgo.setDate(threeMonthsAgo.getDate() - numMonthsAgo);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    String sql = "SELECT t1.* FROM files t1";
	    
	    if (formName != null && formName.equals("") == false) {
	    	sql += " INNER JOIN ";
	    	sql += " (SELECT form_key";
	        sql += " FROM files";
	        sql += " WHERE type = 'form'";
	    	sql += " AND form_name LIKE '%" + formName.replace("'", "''") + "%'";
	    	sql += " COLLATE NOCASE";
	        sql += ") t2";
	    	sql += " ON t1.form_key = t2.form_key";
	    }
	    
	    sql += " WHERE type='backup'";
	    
		if (caregiverId != null && caregiverId.equals("") == false) {
			sql += " AND caregiver_id=?";
		}
		
		// The cut-off is only applied for a positive count; the date above is computed either way.
		if (numMonthsAgo > 0) {
			condition = "createdate > '" + dateFormat.format(threeMonthsAgo) + "'";
			sql += " AND " + condition;
		}
	    
		// Rows marked edited_sent are dropped, rows with no mark are kept.
		if (filterEdited) {
			sql += " AND (last_send_edited <> 'edited_sent' OR last_send_edited ISNULL)";
		}
		
		if (ascending != null && ascending.equals("") == false) {
			sql += " ORDER BY " + ascending;
		}
		
	    Log.i("FileDbAdapter", "fetchBayadaSentRecord sql:" + sql);
		String[] selectionArgs = (caregiverId != null && caregiverId.equals("") == false)
				? new String[] { caregiverId } : null;
		Cursor mCursor = fileDb.rawQueryDb(sql, selectionArgs);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
	/*
	 * copy db file to external storage
	 */
	public static void backupDBToSDCard(Context mCtx) {
		// Copies the raw database file byte for byte from the app's databases folder to the
		// app-specific external files folder as DATABASE_NAME.sqlite, overwriting any earlier
		// copy. Errors are shown as a toast with the exception text.
		try {
			File sd = Environment.getDataDirectory();
			ContextWrapper cw = new ContextWrapper(mCtx);
			File sdCard = cw.getExternalFilesDir("");

			// File collapses the doubled slashes, so this resolves to
			// data/<package>/databases/<name> under the system data directory.
			String currentDBPath = "//data//" + mCtx.getPackageName() + "//databases//" + DATABASE_NAME;
			String backupDBPath = DATABASE_NAME + ".sqlite";
			File currentDB = new File(sd, currentDBPath);
			File backupDB = new File(sdCard, backupDBPath);
			
			Log.i("FileDbAdapter", "backupDBToSDCard backupDB:" + backupDB.getAbsolutePath());
			
			FileChannel src = new FileInputStream(currentDB).getChannel();
			FileChannel dst = new FileOutputStream(backupDB).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} catch (Exception e) {
			Toast.makeText(mCtx, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	*
	* @return a Cursor of all the files in the database
	*/
    public Cursor fetchAllFiles() throws SQLException {
    	Cursor mCursor = fileDb.queryDb(true, "files", new String[] { "_id", "path",
                "hash", "type", "status", "display", "meta" }, null, null, null, null, null,
                null);
    	if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     *
     * @param filePath to update the file record by.
     * @param status
     * @param mobileKey sms key, not stored if empty
     * @return true if file was successfully updated
     */
    public boolean updateFile(String filePath, String status, String mobileKey) {
        // Marks the row at filePath as an instance with the new status and refreshes hash, meta
        // (timestamped now) and createdate (now); sms_key is replaced only when mobileKey is
        // non-empty, so mobileKey must not be null. Unlike the four-argument updateFile, no backup
        // is exported.
        boolean rv;
        File f = new File(filePath);
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("path", f.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(f));
        args.put("status", status);
        args.put("type", "instance");
        args.put("meta", generateMeta(new Date().getTime(), status));
        if (!mobileKey.equals(""))
        	args.put("sms_key", mobileKey);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    /**
     * Same as updateFile but keeps the row's type, so pending rows stay pending.
     */
    public boolean updatePedingFile(String filePath, String status, String mobileKey) {
        boolean rv;
        File f = new File(filePath);
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("path", f.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(f));
        args.put("status", status);
        args.put("meta", generateMeta(new Date().getTime(), status));
        if (!mobileKey.equals(""))
        	args.put("sms_key", mobileKey);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    /**
     * Also moves createdate to now, which changes the row's place in createdate ordering; the row
     * is backed up when the update succeeds.
     */
    public boolean updateSmsKey(String filePath, String mobileKey) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("sms_key", mobileKey);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        if (rv)
    	   backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }
    
    /**
     * rowID is quoted, with single quotes doubled, and compared with the integer _id through
     * SQLite affinity.
     */
    public boolean updateBayadaLastSentEdited(String rowID, String lastSentEdited) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("last_send_edited", lastSentEdited);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "_id='" + rowID.replace("'", "''") + "'", null) > 0;
        return rv;
    }

    public boolean updateBayadaLastSentEditedId(String rowID, String lastSentEditedId) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        args.put("last_send_edited_id", lastSentEditedId);
        args.put("createdate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime()));
        rv = fileDb.updateDb("files", args, "_id='" + rowID.replace("'", "''") + "'", null) > 0;
        return rv;
    }

    /**
     * Sets bulk_signature on the row at filePath and backs it up on success; fetchBulkSignature
     * reads the same column from form rows.
     */
    public boolean updateBulkSignatureStatus(String filePath, String bulk_signature) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateBulkSignatureStatus " + filePath + "," + bulk_signature);
        args.put("bulk_signature", bulk_signature);
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        if (rv)
        	backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }
    
    /**
     * Start and end times are stored as given; fetchFilesByType's three-argument form returns
     * them.
     */
    public boolean updateStartEndTime(String filePath, String startTime, String endTime) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateStartEndTime " + filePath + ",startTime: " + startTime + ", endTime: " + endTime);
        args.put("start_time", startTime);
        args.put("end_time", endTime);
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        return rv;
    }
    
    /**
     * Backed up on success, so a restored row keeps its required-completed value.
     */
    public boolean updateRequiredCompleted(String filePath, String requiredCompleted) {
        boolean rv;
        // Create row's content
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateRequiredCompleted " + filePath + "," + requiredCompleted);
        args.put("req_completed", requiredCompleted);
        rv = fileDb.updateDb("files", args, "path='" + filePath.replace("'", "''") + "'", null) > 0;
        if (rv)
        	backupRecordToFile(new File(filePath).getAbsolutePath());
        return rv;
    }


    /**
     * Backed up on success so a restore keeps the review status.
     */
    public boolean updateReviewStatus(String file, String reviewStatus) {
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateReviewStatus " + file + "," + reviewStatus);
        args.put("review_status", reviewStatus);

        boolean result = fileDb.updateDb("files", args, "path='" + file.replace("'", "''") + "'", null) > 0;

        if (result)
            backupRecordToFile((new File(file)).getAbsolutePath());

        return result;
    }


    /**
     * Distinct review_status values among rows of a type, and of a status when given, grouped and
     * sorted so each value appears once.
     */
    public Cursor fetchReviewStatus(String type, String status) throws SQLException {

        Cursor cursor = fileDb.queryDb(true, "files", new String[] {
                "review_status" }, status == null ? "type=?" : "type=? and status=?",
                status == null ? new String[] { type } : new String[] { type, status }, "review_status", null, "review_status", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * status and reviewStatus filters are added only when non-empty, and their arguments are
     * appended in the same order as their ? marks; orderBy and groupBy are passed through
     * unchanged.
     */
    public Cursor fetchFilesByReviewStatusByGroup(String type, String status, String reviewStatus, String orderBy, String groupBy) throws SQLException {

        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(type);
        String selection = "type=?";
        if (status != null && !"".equals(status)) {
            selection += " and status=?";
            selectionArgs.add(status);
        }
        if (reviewStatus != null && !"".equals(reviewStatus)) {
            selection += " and review_status=?";
            selectionArgs.add(reviewStatus);
        }

        Cursor cursor = fileDb.queryDb(true, "files", new String[] { "_id", "path", "hash", "type",
                        "status", "display", "meta", "project_id", "project_name", "sms_key", "form_id", "form_key", "form_name", "createdate", "bulk_signature" }, selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, orderBy, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * Sets the sequence number on the one row at this path and backs it up on success.
     */
    public boolean updateCustomSeqNo(String file, String customSeqNo) {
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateCustomSeqNo " + file + "," + customSeqNo);
        args.put("custom_seq_no", customSeqNo);

        boolean result = fileDb.updateDb("files", args, "path='" + file.replace("'", "''") + "'", null) > 0;

        if (result)
            backupRecordToFile((new File(file)).getAbsolutePath());

        return result;
    }

    /**
     * Sets the sequence number on every row of this project, form id and form key, of any type,
     * and returns how many changed; nothing is backed up.
     */
    public int updateCustomSeqNo2(String project_id, String form_id, String form_key, String customSeqNo) {
        ContentValues args = new ContentValues();
        String where = "project_id=? and form_id=? and form_key=?";
        args.put("custom_seq_no", customSeqNo);

        return  fileDb.updateDb("files", args, where, new String[] { project_id, form_id, form_key });
    }

    /**
     * Rows of one type and status, optionally limited to a set of review statuses. A null entry in
     * reviewStatuses stands for no review status. E.g. {Needs Parts, null} gives type=? and
     * status=? AND ( review_status=? OR review_status IS NULL OR review_status='' ) with arguments
     * type, status, Needs Parts.
     */
    public Cursor fetchFiles(String type, String status, String[] reviewStatuses, String sortOrder) throws SQLException {

        String status_filter = "type=? and status=?";
        List<String> filterArgs = new ArrayList<String>();
        filterArgs.add(type);
        filterArgs.add(status);

        String reviewstatus_filter = "";

        if (reviewStatuses != null && reviewStatuses.length > 0){
            String and = "";
            for(String reviewStatus: reviewStatuses) {
                if (reviewStatus != null) {
                    reviewstatus_filter += and + " review_status=? ";
                    filterArgs.add(reviewStatus);
                }else
                {
                    // No argument is added for this branch, so filterArgs stays aligned with the ?
                    // marks.
                    reviewstatus_filter += and + " review_status IS NULL OR review_status='' ";
                }
                // From the second entry on each part is joined with OR.
                and = "OR";
            }

        }

        // The OR group is wrapped in parentheses so it binds as one term under the AND.
        status_filter += (reviewstatus_filter != null && !reviewstatus_filter.equals("")?(" AND (" + reviewstatus_filter + ")"):"");

        Cursor cursor = fileDb.queryDb(true, "files", new String[] { "_id", "path", "hash", "type",
                "status", "display", "meta", "project_id", "project_name", "sms_key", "form_id", "form_key", "form_name", "createdate", "bulk_signature" }, status_filter
                , filterArgs.toArray(new String[filterArgs.size()]), null, null, sortOrder, null);
        if (cursor != null){
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the bulk_signature of the matching form row, or an empty string when there is none.
     */
    public String fetchBulkSignature(String project_id, String form_id, String form_key) throws SQLException {

        Cursor cursor = fileDb.queryDb(true, "files", new String[] {
                "bulk_signature" }, "project_id=? and form_id=? and form_key=? and type='form'",
                new String[] { project_id, form_id, form_key }, null, null, null, null);
        String result = "";
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor != null && cursor.getCount() > 0)
                result = cursor.getString(cursor
                    .getColumnIndex("bulk_signature"));

            cursor.close();
        }
        return result;

    }


    /**
     * Refreshes a dispatch row from its file: path, hash, status, type dispatch, meta and
     * createdate are set to now, and sms_key only when smskey is non-empty.
     */
    public boolean updateDispatchFile(String oldFile, String status, String smskey) {

        File oldDispatch = new File(oldFile);

        ContentValues args = new ContentValues();
        long timestamp = (new Date()).getTime();

        args.put("path", oldDispatch.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(oldDispatch));
        args.put("status", status);
        args.put("type", "dispatch");
        args.put("meta", generateMeta(timestamp, status));
        if (!smskey.equals(""))
            args.put("sms_key", smskey);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format(timestamp));

        return fileDb.updateDb("files", args, "path='" + oldFile.replace("'", "''") + "'", null) > 0;
    }

    /**
     * Changes only the path; hash, display and meta keep their old values.
     */
    public boolean updateFilePath(String fileId, String filePath){
        ContentValues args = new ContentValues();
        args.put("path",filePath);
        return fileDb.updateDb("files", args, "_id=?", new String[] { fileId }) > 0;
    }

    /**
     * Marks complete and submitted non-media files as being sent.
     */
    public void lockSendingFile( ) {
        // Two separate updates, not one transaction; unlockSendingFile reverses both mappings.
        ContentValues args = new ContentValues();
        args.put("status", "complete sending");
        fileDb.updateDb("files", args, "status='complete'", null);
        ContentValues args2 = new ContentValues();
        args2.put("status", "submitted_non_media_sending");
        fileDb.updateDb("files", args2, "status='submitted_non_media'", null);

    }

    /**
     * Returns rows left in a _sending status to complete or submitted_non_media.
     */
    public void unlockSendingFile( ) {
        ContentValues args = new ContentValues();
        args.put("status", "complete");
        fileDb.updateDb("files", args, "status='complete sending'", null);
        ContentValues args2 = new ContentValues();
        args2.put("status", "submitted_non_media");
        fileDb.updateDb("files", args2, "status='submitted_non_media_sending'", null);

    }

    /**
     * Update the date and time saved entry.
     *
     * @return true if successful, false otherwise.
     */
    public boolean updateForm(String fileId) {
        // Stamps createdate with now on one row; fetchLastSavedFile orders form rows by this
        // value.
        ContentValues args = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format((new Date()).getTime()));
        return fileDb.updateDb("files", args, "_id=?", new String[] { fileId }) > 0;
    }

    /**
     * Rewrites meta as a saved line for that time and createdate to that time, for every row with
     * this sms_key.
     */
    public boolean updateCreateDate(String smsKey, Date createDate) {

        ContentValues args = new ContentValues();
        args.put("meta", generateMeta(createDate.getTime(), "incomplete"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format(createDate.getTime()));

        return fileDb.updateDb("files", args, "sms_key=?", new String[] { smsKey }) > 0;
    }


    /**
     * Only counts rows other than form_pending and logs when there are more than 100; it removes
     * nothing.
     */
    public void cleanFiles( ) {

        final int MAX_FILES = 100;

        Cursor cursor = fileDb.rawQueryDb("SELECT COUNT(*) " + " FROM files WHERE type<>'form_pending'", null);

        if (cursor != null) {

            cursor.moveToFirst();
            int records = cursor.getInt(0);

            if (records > MAX_FILES )
                Log.i("FileDbAdapter", "cleanFiles [max=" + MAX_FILES + "] by context later due to count:" + records);

            cursor.close();
        }

    }

    /**
     * Deletes files rows whose file is gone, then posts a task that appends a report to the start
     * log and deletes every file under PDF_PATH. Rows of type form_pending and rows with status
     * Received are not checked.
     */
    public void cleanFiles(final Context ctx) {
        Log.i("FileDbAdapter", "cleanFiles ctx:" + ctx);

        CommonUtils.getInstance().mElapseTime.start("cleanFiles");

        if (!FileUtils.isStorageAvailable() )
            return;

        String logStr = "";

        // The seven-argument queryDb has no distinct and no limit, so every matching row is
        // visited.
        Cursor cursor = fileDb.queryDb("files", new String[]{"_id","path","hash","type","status"},"type<>'form_pending' AND status<>'Received'",null,null,null, null);

        if (cursor!=null) {

            Log.i("FileDbAdapter", "cleanFiles count:" + cursor.getCount());
            logStr = "cleanFiles count:"+cursor.getCount();
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex("path"));
                logStr += "\ncleanFiles record entry:"+path;

                // Rows are deleted only while APP_PATH itself exists, so a missing app folder does
                // not make every row look orphaned.
                File fileStatus = new File(GlobalConstants.APP_PATH );
                File filePath = new File(path);
                if (!filePath.exists() && fileStatus.exists()) {
                    // drop records whose file is gone
                    logStr += "\ncleanFiles delete record entry:"+path+", "+deleteFile(path,null);
                    logStr += "\ncleanFiles delete record entry:"+path;
                    logStr += "\ncleanFiles delete record entry:"+path;


                }

            }
            cursor.close();

        }
        Log.i("FileDbAdapter", "cleanFiles logStr:"+logStr);
        // The Runnable can only capture effectively final locals, so the log text is copied once.
        final String logSnapshot = logStr;
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one; the task runs after the current message has been handled.
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.i("FileDbAdapter", "cleanFiles");
                    CommonUtils.getInstance().mElapseTime.start("cleanFiles");
                    if (!FileUtils.isStorageAvailable()) {
                        return;
                    }

                    String fileLog = GlobalConstants.FILE_START_LOG;
                    File dataFile = new File(fileLog);
                    BufferedWriter bufWriter2 = null;


                    // backup the main file
                    if (dataFile.exists() && dataFile.length() > 1024 * 1024) {
                        // 1M limit.
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        // Above 1024 * 1024 = 1,048,576 bytes the log is renamed to its base name
                        // plus _yyyy-MM-dd_HH-mm-ss.bak and a fresh file is started; the name
                        // needs a dot, or substring throws and the catch ends the task.
                        Calendar cal = Calendar.getInstance();
                        String newDate = sdfDateTime.format(cal.getTime());
                        String backupMainPath = fileLog.substring(0, fileLog.lastIndexOf('.')) + "_" + newDate + ".bak";

                        File newFile = new File(backupMainPath);
                        dataFile.renameTo(newFile);

                        Log.i("FileDbAdapter", "re-create startlog due to size over limit");
                        bufWriter2 = new BufferedWriter(new FileWriter(dataFile, true));

                    }else {

                        bufWriter2 = new BufferedWriter(new FileWriter(dataFile, true));
                    }

                    // Header line of each run: current time, app version, OS release and process
                    // id.
                    String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                    bufWriter2.write("Date: " + (new SimpleDateFormat("MM/dd/yy HH:mm:ss")).format((new Date()).getTime()) +", Version doForms: "+versionName+", Version OS: "+Build.VERSION.RELEASE+", ID: "+ android.os.Process.myPid());
                    bufWriter2.newLine();

                    bufWriter2.write(logSnapshot);

                    // Lists every file under the external and the internal app folders,
                    // directories excluded, so the log shows what was on disk.
                    ArrayList<String> appFiles = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.APP_PATH);

                    for (String targetPath: appFiles) {
                        if (!new File(targetPath).isDirectory()){
                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles: "+targetPath);

                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory: "+targetPath);

                        }
                    }

                    bufWriter2.newLine();

                    ArrayList<String> appFiles2 = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.INTERNAL_APP_PATH);

                    for (String targetPath: appFiles2) {
                        if (!new File(targetPath).isDirectory()){
                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles internal: "+targetPath);

                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory internal: "+targetPath);

                        }
                    }


                    // Every file under PDF_PATH is deleted, and each delete result is logged.
                    ArrayList<String> appPdfFiles = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.PDF_PATH);

                    for (String targetPath: appPdfFiles) {

                        File targetFile = new File(targetPath);
                        if (!new File(targetPath).isDirectory()){

                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles delete: "+targetPath+":"+targetFile.delete());
                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory internal: "+targetPath);

                        }
                    }


                    bufWriter2.newLine();
                    bufWriter2.flush();
                    bufWriter2.close();

                }catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                CommonUtils.getInstance().mElapseTime.end();
            }
        });

        // Ends the timing of the synchronous part; the posted task starts and ends its own timing.
        CommonUtils.getInstance().mElapseTime.end();

    }

    /**
     * Deletes rows of one type whose file is gone, again only while APP_PATH exists; files
     * themselves are not touched.
     */
    public void cleanFilesByType(Context context,String strType) {
        Log.i("FileDbAdapter", "cleanFilesByType ctx:" + context+", type:"+strType);

        if (!FileUtils.isStorageAvailable()){
            return;
        }

        String queryStr = "type=?";

        Cursor cursor = fileDb.queryDb("files", new String[]{"_id","path","status"},queryStr,new String[]{strType},null,null, null);


        if (cursor!=null) {

            Log.i("FileDbAdapter", "cleanFilesByType count:" + cursor.getCount());
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex("path"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                boolean bDeleted = false;
                File fileStatus = new File(GlobalConstants.APP_PATH );
                File filePath = new File(path);
                if (!filePath.exists() && fileStatus.exists()) {
                    deleteFile(path,null);
                    bDeleted = true;
                }
                Log.i("FileDbAdapter", "cleanFilesByType path:"+path+", status:"+status+", bDeleted:"+bDeleted);

            }
            cursor.close();

        }


    }

    /**
     * Removes cached form definitions whose hash has no matching record.
     */
    public void removeOrphanFormDefs() {
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(GlobalConstants.CACHE_PATH)) {

            // cached files are named by the hash of their form
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.CACHE_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    try {
                        // Cached file names are form hashes: a cache file hash.ext gives hash,
                        // looked up with fetchFilesByPath(null, hash). A name without a dot throws
                        // and is logged as no cached files.
                        c = fetchFilesByPath(null, filePath.substring(filePath.lastIndexOf("/")+1, filePath.lastIndexOf(".")));

                        if (c.getCount() == 0) {
                            File fileToDelete = new File(filePath);
                            if (!fileToDelete.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + filePath);
                            }
                        }
                        c.close();
                    } catch (StringIndexOutOfBoundsException se) {
                        Log.i("FileDbAdapter", "no cached files found");
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reconciles FORMS_PATH with the files table by content hash. A file whose hash belongs to a
     * row with another path is a duplicate and is deleted. A file with no matching hash replaces
     * any row at its path with a new available form row from createFile, so an edited form file
     * gets its new hash recorded.
     */
    public void addOrphanForms() {
        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    File file = new File(filePath);
                    String hash = FileUtils.getMd5Hash(file);
                    c = fetchFilesByPath(null, hash);
                    if (c.getCount() > 0) {
                        String sFileName = c.getString(c.getColumnIndex("path"));

                        if (!sFileName.equals(filePath)){
                            File fileToDelete = new File(filePath);
                            if ( !fileToDelete.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + filePath);
                            }
                        }

                        c.close();
                    } else {
                        // see if that is found by a path...
                        c = fetchFilesByPath(filePath, null);
                        // A row at this path with a stale hash is removed before the fresh row is
                        // created, so the path never ends up with two rows.
                        if (c.getCount() > 0){
                            long rowId = c.getLong(c.getColumnIndex("_id"));
                            deleteFile(rowId);
                        }
                        c.close();
                        createFile(filePath, "form", "available", "", "", "", "", "", "");
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * First drops form rows whose file is missing, collecting their names; then deletes files in
     * FORMS_PATH that have no row, along with that form's formdef folder, .formdef, .formdef_rmb
     * and .inixml files and its .db backup.
     */
    public void deleteOrphanFormsAndFiles(List<String> deletedForms) {
        Cursor c = fetchFilesByType("form", null, null);
        // fetchFilesByType already moved to the first row, so the loop reads until the cursor is
        // past the last row; a read error on one row is ignored.
        while (!c.isAfterLast()) {
            try {
                String projKey = c.getString(c.getColumnIndex("project_id"));
                String formId = c.getString(c.getColumnIndex("form_id"));
                String filePath = c.getString(c.getColumnIndex("path"));
                String formName = c.getString(c.getColumnIndex("form_name"));
                File fle = new File(filePath);
                if (!fle.exists()) {
                    // A null list is replaced by a local one, so the names reach the caller only
                    // when it passes a list.
                    if (deletedForms != null) {
                        if (!deletedForms.contains(formName)) {
                            deletedForms.add(formName);
                        }
                    } else {
                        deletedForms = new ArrayList<String>();
                        deletedForms.add(formName);
                    }
                    // Deletes every form row of this project and form id, not only this one.
                    deleteObsoleteForm(projKey, formId);
                }
            } catch (Exception exc) {

            }
            c.moveToNext();
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
        if (files != null) {
            for (String filePath : files) {
                // .db backups are skipped here; each is deleted below together with the form file
                // it belongs to.
                if (filePath.contains(".db")) {
                    continue;
                }
                c = fetchFilesByPath(filePath, null);
                if (c.getCount() == 0) {
                    File fileToDelete = new File(filePath);
                    if (!fileToDelete.delete()) {
                        Log.i("FileDbAdapter", "Failed to delete " + filePath);
                    } else {
                        // Base name of the form file, e.g. forms/Survey.xml gives Survey (the +1
                        // -1 cancels out); the derived files below are all named from it.
                        String formName = filePath.substring(filePath.lastIndexOf("/") + 1,
                                (filePath.lastIndexOf(".") + 1) - 1);
                        FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH + formName);
                        File formsDefFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
                        if (formsDefFile.exists()) {
                            if (!formsDefFile.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + (GlobalConstants.FORMDEF_PATH + formName + ".formdef"));
                            }
                        }
                        Log.i("FileDbAdapter", "deleteOrphanFormsAndFiles delete formdef/rmb/ini file for " + formName);

                        File myFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef_rmb");
                        if (myFile.exists() && !myFile.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fRmb: " + myFile.getAbsolutePath());
                        }
                        myFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".inixml");
                        if (myFile.exists() && !myFile.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fini: " + myFile.getAbsolutePath());
                        }
                        File fleDB = new File(GlobalConstants.FORMS_PATH + formName + ".db");
                        if (fleDB.exists()) {
                            if (!fleDB.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + GlobalConstants.FORMS_PATH + formName + ".db");
                            }
                        }
                    }
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Removes form files whose hash has no matching record.
     */
    public void removeOrphanForms() {
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    File file = new File(filePath);
                    String hash = FileUtils.getMd5Hash(file);
                    c = fetchFilesByPath(null, hash);
                    if (c.getCount() == 0) {
                        // No file with associated path exists
                        File fileToDelete = new File(filePath);
                        if (!fileToDelete.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + filePath);
                        }
                    }
                    c.close();
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes empty instance folders and instance folders without a matching record,
     * and removes the folders' jpg images from the media store.
     */
    public void removeOrphanInstances(String path) {
        Log.i("FileDbAdapter", "removeOrphanInstances path: " + path);
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(path)) {
            ArrayList<String> folders = FileUtils.getFoldersAsArrayList(path);
            Cursor c = null;

            FilenameFilter xmlFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("xml");
                }
            };

            if (folders != null) {
                for (String folderPath : folders) {
                    File folder = new File(folderPath);

                    // An empty folder is deleted, and the checks below then find no xml in it.
                    if (folder.listFiles().length == 0 ) {
                        // delete empty directory
                        File fileToDelete = new File(folderPath);


                        if (!fileToDelete.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + folderPath);
                        }

                    }

                    // Only the first xml file of a folder decides whether the folder is known to
                    // the files table.
                    String[] files = folder.list(xmlFilter);
                    if (files != null && files.length > 0) {
                        String[] instanceFiles = folder.list(xmlFilter);
                        c = fetchFilesByPath(folderPath + "/" + instanceFiles[0], null);

                        // remove the folder's jpg images from the media store
                        File folderSchedule = new File(folderPath);
                        if (folderSchedule.exists() && folderSchedule.isDirectory()){
                            for (File fileSchedule: folderSchedule.listFiles()){

                                if (fileSchedule.getName().endsWith(".jpg")){

                                    String[] proj = {MediaStore.Images.Media._ID};

                                    // Looks the image up in MediaStore by its full path in the
                                    // DATA column and deletes it through its content URI, so the
                                    // gallery index drops it.
                                    Cursor cursor = mCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=?", new String[] { folderPath + "/" + fileSchedule.getName() }, null);
                                    Log.i("FileDbAdapter", "removeOrphanInstances attempting to delete: " + folderPath + "/" + fileSchedule.getName() );

                                    if (cursor!=null && cursor.getCount() > 0) {

                                        try {
                                            cursor.moveToFirst();
                                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                                            Log.e("FileDbAdapter", "attempting to delete: " + imageUri);
                                            int delete = mCtx.getContentResolver().delete(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                Integer.toString(imageId)), null, null);

                                            Log.e("FileDbAdapter", "deleted " + delete + " image files");


                                        }catch(Exception e){ e.printStackTrace();}
                                    }
                                    if (cursor!=null) cursor.close();

                                    c.close();
                                }
                            }
                        }

                        // A folder whose first xml has no files row is removed with everything in
                        // it.
                        if (c.getCount() == 0) {
                            // see if folder is not in any of the instances. Delete if not.
                            if (!FileUtils.deleteFolder(folderPath)) {
                                Log.i("FileDbAdapter", "Failed to delete " + folderPath);
                            }
                        }
                        c.close();
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs over the three record folders in turn; a failure stops the remaining folders and is
     * only printed.
     */
    public void removeOrphanInstances() {
        try {
            removeOrphanInstances(GlobalConstants.INSTANCES_PATH);
            removeOrphanInstances(GlobalConstants.BACKUP_INSTANCES_PATH);
            removeOrphanInstances(GlobalConstants.DISPATCH_PATH);
        } catch (Error ex){
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new Mobile using the phone number, pin, and nickname provided. If
     * mobile is successfully created return the new rowId for that mobile,
     * otherwise return a -1 to indicate failure.
     *
     * @param phonenumber the phone number
     * @param pin         the pin number
     * @param nickname    the nick name
     * @param mobilekey   the mobile key
     * @return rowId or -1 if failed
     */
    private long createMobile(String phonenumber, String pin, String nickname, String mobilekey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobilekey", mobilekey);
        initialValues.put("phonenumber", phonenumber);
        initialValues.put("pin", pin);
        initialValues.put("nickname", nickname);
        long flag = -1;

        try {
            flag = fileDb.insertDb("mobile", null, initialValues);
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }
        // A successful insert refreshes mobile.db, the backup that restoreMobileAccount reads.
        if (flag != -1)// success
            backupMobileAccountToFile();

        return flag;
    }

    /**
     * This method is for update the mobile table, first try to update the row,
     * if it failed to update it will create one
     */
    public boolean updateMobile(String phonenumber, String pin, String nickname, String mobilekey) {
        ContentValues args = new ContentValues();
        args.put("mobilekey", mobilekey);
        args.put("phonenumber", phonenumber);
        args.put("pin", pin);
        args.put("nickname", nickname);
        boolean isUpdateOrInsert = false;

        try {
            // The update has no condition and rewrites every mobile row, so the table is treated
            // as holding one account; an insert happens only when nothing was updated, i.e. the
            // table was empty.
            if (fileDb.updateDb("mobile", args, null, null) > 0) {
                isUpdateOrInsert = true;
            } else {
                isUpdateOrInsert = false;
            }

            if (!isUpdateOrInsert) {
                isUpdateOrInsert = (fileDb.insertDb("mobile", null, args) != -1);
            }
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }

        if (isUpdateOrInsert) {// success
            backupMobileAccountToFile();
            // After success LookupUtils.setPODKey receives the new key and phone number.
            LookupUtils.getInstance().setPODKey(mCtx, mobilekey, phonenumber);
        }

        return isUpdateOrInsert;

    }

    /**
     * This method is for modified nickname of mobile table
     */
    public boolean updateNickName(String nickname) {
        ContentValues args = new ContentValues();
        args.put("nickname", nickname);
        boolean isUpdate = false;

        try {
            // Changes the nickname on every mobile row; returns false for an empty table, since
            // nothing is inserted.
            if (fileDb.updateDb("mobile", args, null, null) > 0) {
                isUpdate = true;
            } else {
                isUpdate = false;
            }
        } catch (Exception e) {
            Log.e("FileDbAdapter", "Caught SQLiteConstraitException: " + e);
        }

        if (isUpdate)// success
            backupMobileAccountToFile();

        return isUpdate;
    }

    /**
     * Return a Cursor over the list of all mobile account in the database
     *
     * @return Cursor over all mobile accounts
     */
    public Cursor fetchMobile() throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "mobile", new String[]{"_id",
                        "mobilekey", "phonenumber", "pin", "nickname"}, null, null, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Delete all mobile accounts
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteMobile() {
        return fileDb.deleteDb("mobile", null, null) > 0;
    }

    /**
     * Form rows of one project and form id; both arguments pass through String.valueOf, so null
     * becomes the text null.
     */
    public Cursor fetchFormByProject(String projectId, String formid)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "form_id", "form_name"},
                "project_id=? and form_id=? and type='form'",
                new String[]{String.valueOf(projectId), String.valueOf(formid)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Form row of one project, form id and form key, including version and record name for the
     * download flow.
     */
    public Cursor fetchFormByProjectFormKey(String projectId, String formId, String formKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name", "form_version", "form_record_name"},
                "project_id=? and form_id=? and form_key=? and type='form'",
                new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(formKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Dispatch or draft rows of one project and form id that carry this sms_key.
     */
    public Cursor fetchDispatchByProjectFormKey(String projectId, String formId, String smsKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"},
                "project_id=? and form_id=? and sms_key=? and (type='dispatch' OR type='draft')",
                new String[]{String.valueOf(projectId), String.valueOf(formId), String.valueOf(smsKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchDispatchBySmsKey(String smsKey)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "sms_key=?",
                new String[]{String.valueOf(smsKey)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * The formid argument is compared with the form_key column, not with form_id.
     */
    public Cursor fetchFormByFormId(String formid)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "form_key=? AND type='form'",
                new String[]{String.valueOf(formid)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchFormByFormKeyProjectKey(String formid, String project_key)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "project_name", "form_id", "form_name"}, "form_key=? AND project_id=? AND type='form'",
                new String[]{String.valueOf(formid), String.valueOf(project_key)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * project_id values of every row, of any type, with this form key and project name.
     */
    public Cursor getProjectIdByFormIdProjectName(String form_key, String project_name)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{"project_id"}, "form_key=? AND project_name=?",
                new String[]{String.valueOf(form_key), String.valueOf(project_name)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Gets all distinct form names, grouped by form key
     */
    public Cursor fetchAllFormName() throws SQLException {
        // Groups form rows by form_key so each key appears once; SQLite takes the other columns
        // from one row of each group.
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                        "path", "hash", "type", "status", "display", "meta", "project_id", "form_id",
                        "form_name", "form_key"}, "type='form'", null, "form_key", null, null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return the form with the given form ID, including its form key
     *
     * @param formId the form ID
     */
    public Cursor fetchFormKeyByFormId(String formId)
            throws SQLException {
        Cursor mCursor = fileDb.queryDb(true, "files", new String[]{"_id",
                "path", "hash", "type", "status", "display", "meta",
                "project_id", "form_id", "form_name", "form_key", "sms_key"}, "form_id=? AND type='form'",
                new String[]{String.valueOf(formId)}, null, null,
                null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Fetch all pending form in this project
     *
     * @param projectId the project ID
     */
    public Cursor fetchPendingFormByProject(String projectId) {
        // Pending placeholders of one project, sorted by form name without regard to case.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{"type", "project_id", "project_name", "form_id", "form_name"},
                "project_id=? and type='form_pending'", new String[]{String.valueOf(projectId)},
                null, null, "form_name COLLATE NOCASE", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Delete all pending form in this project
     *
     * @param projectId the project ID
     */
    public boolean deletePendingFormByProject(String projectId) {

        // Removes only form_pending placeholders of the project; real form rows stay.
        return fileDb.deleteDb("files", "project_id=? AND type='form_pending'",
                new String[]{String.valueOf(projectId)}) > 0;
    }

    /**
     * Delete all pending forms
     */
    public boolean deleteAllPendingForms() {

        return fileDb.deleteDb("files", "type='form_pending'", null) > 0;
    }

    /**
     * Delete the pending form with the given form ID in this project
     *
     * @param projectId the project ID
     * @param formKey   the form ID
     */
    public boolean deletePendingForm(String projectId, String formKey) {

        // The formKey argument is compared with the form_id column.
        return fileDb.deleteDb("files", "project_id=? AND form_id=? AND type='form_pending'",
                new String[]{String.valueOf(projectId), String.valueOf(formKey)}) > 0;
    }

    /**
     * Gets all file by project, for displaying data
     *
     * @param projectId the project ID
     */

    public Cursor fetchFormByProject(String projectId) throws SQLException {

        // Orders a project's forms by custom_seq_no as a number, then by icon text if set else
        // form name, ignoring case. Empty or missing numbers sort as 999999, i.e. last: numbers 2,
        // 10 and none give 2, 10, then the unnumbered form, whereas text order would put 10 before
        // 2.
        String sql = "SELECT _id,path";
        sql += ",hash";
        sql += ",type";
        sql += ",status";
        sql += ",display";
        sql += ",meta";
        sql += ",project_id";
        sql += ",project_name";
        sql += ",form_id";
        sql += ",form_name";
        sql += ",form_icon_text";
        sql += ",form_key";
        // Sort_name is icon text when present, otherwise the form name, and is the second sort
        // key.
        sql += ",CASE WHEN form_icon_text IS NULL OR form_icon_text = '' THEN form_name ELSE form_icon_text END Sort_name";
        sql += " FROM files";
        sql += " WHERE project_id=? and type='form'";
        sql += " ORDER BY CASE WHEN custom_seq_no IS NULL OR custom_seq_no = '' THEN 999999 ELSE cast(custom_seq_no as real) END";
        sql += " , Sort_name COLLATE NOCASE";
        Log.i("FileDbAdapter", "fetchFormByProject " + sql);
        Cursor mCursor = fileDb.rawQueryDb(sql, new String[]{String.valueOf(projectId)});

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.d("FileDbAdapter", "fetchFormByProject: Count = " + mCursor.getCount());
        } else {
            Log.d("FileDbAdapter", "fetchFormByProject: Count = 0");
        }

        return mCursor;
    }

    /**
     * Gets all file by project, for displaying data
     *
     * @param projectId the project ID
     */
    public Cursor fetchFormByProject2(String projectId) {
        // Sorts by icon text joined to the form name; in SQLite NULL || text is NULL, so forms
        // without icon text get a NULL key and come first.
        String sql = "SELECT _id,path,hash,type,status,display,meta,project_id,project_name,form_id,form_name,form_key,";
        sql += "form_icon_text,form_icon_url, trim(form_icon_text||form_name) as orderCol ";
        sql += " FROM files WHERE project_id=? AND ";
        sql += " type='form' ORDER BY orderCol ";
        Log.i("FileDbAdapter", "fetchFormByProject2 sql:" + sql);

        Cursor mCursor = fileDb.rawQueryDb(sql, new String[]{String.valueOf(projectId)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean isTableExists(String tableName) {
        Cursor cursor;
        // Checks sqlite_master of the memory database when useMemoryDatabase says the table lives
        // there, else of the disk database. useMemoryDatabase itself requires the table in memory,
        // so a table missing from memory is checked on disk.
        if (useMemoryDatabase(mCtx, tableName)) {
            cursor = memoryDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        } else {
            cursor = fileDb.rawQueryDb("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        }

        boolean isTableExist = false;
        if (cursor != null) {
            isTableExist = cursor.getCount() > 0;
            cursor.close();
        }

        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
            Log.i("FileDbAdapter", "isTableExists " + tableName + " " + isTableExist);
        }

        return isTableExist;
    }

    /**
     * Returns the SQLite library version string reported by the open database.
     */
    public String getVersionSQLite() {
        String version = "";
        Cursor cursor = fileDb.rawQueryDb("select sqlite_version() AS sqlite_version", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                version += cursor.getString(0);
            }
            cursor.close();
        }

        Log.i("FileDbAdapter", "getVersionSQLite " + version);

        return version;
    }

    /**
     * Renames only an existing table, with both names quoted, and reports success by checking that
     * the new name exists afterwards. Only the disk database is altered.
     */
    public boolean renameTable(String oldTableName, String newTableName) {
        boolean isSuccess = false;

        if (isTableExists(oldTableName)) {
            String sql = "alter table '" + oldTableName + "' rename to '" + newTableName + "'";
            fileDb.dbExecSQL(sql);

            // confirm again
            isSuccess = isTableExists(newTableName);
        }

        Log.i("FileDbAdapter", "renameTable '" + oldTableName + "' to '" + newTableName + "' " + isSuccess);

        return isSuccess;
    }

    //region ENCRYPTION
    public void attachMemoryDatabase() {
        // Creates the process-wide :memory: database once; later calls keep it and its decrypted
        // tables. A failure is printed and leaves memoryDatabase null, which makes
        // useMemoryDatabase answer false.
        try {
            if (null == memoryDatabase) {
                // Creates a new in-memory database object.
                memoryDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared reference; the next attachMemoryDatabase opens a new, empty in-memory
     * database, so decrypted copies must be rebuilt with decryptTable.
     */
    public void detachMemoryDatabase() {
        memoryDatabase = null;
    }

    public void cleanDecryptedTables() {
        try {
            // In LIKE the underscore matches any single character, so the query can return names
            // such as xdecrypted; the endsWith check below keeps only real _decrypted and _org
            // suffixes before dropping. Errors are ignored.
            Cursor cursor = fileDb.rawQueryDb("select DISTINCT tbl_name from sqlite_master  where tbl_name like '%_decrypted' or tbl_name like '%_org'", null);
            String tblName;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        tblName = cursor.getString(cursor.getColumnIndex("tbl_name"));
                        if (null != tblName && (tblName.endsWith("_decrypted") || tblName.endsWith("_org"))) {
                            fileDb.dbExecSQL("drop table if exists '" + tblName + "'");
                            Log.i("FileDbAdapter", "Delete table : " + tblName);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Query in table and copy to memory, decrypted, display
     *
     * @param tableName:       Original Encrypted Table
     * @param columnsToEncypt: List of Encrypted columns for table
     * @return true once all records were processed; after an error, whether any record was copied
     */
    public boolean decryptTable(String tableName, List<String> columnsToEncypt) {
        boolean isSuccess = false;

        Cursor cursor = null;
        try {

            //Step 1: check if exist table with tableName
            if (!this.isTableExists(tableName)) {
                Log.i("FileDbAdapter", "decryptTable: Not exist table: " + tableName);
                return false;
            }

            //Step 2: query table
            String SQL = "SELECT * FROM '" + tableName + "'";
            cursor = fileDb.rawQueryDb(SQL, null);

            List<String> columnNames = null;
            if (null != cursor) {
                columnNames = Arrays.asList(cursor.getColumnNames());
            }

            if (null == columnNames || (null != columnNames && columnNames.size() == 0)) {
                //Sometime do not have any information
                Log.i("FileDbAdapter", "decryptTable: NO COLUMNS");
                return false;
            }

            //Step 3: create same tableName in memory
            String createTableName = tableName;

            //Delete old version
            memoryDatabase.execSQL("drop table if exists '" + createTableName + "'");

            StringBuffer SqlText = new StringBuffer();
            SqlText.append("CREATE TABLE '");
            SqlText.append(createTableName);
            SqlText.append("'(");

            // The copy's _id is a fresh autoincrement key, because the source _id column is
            // skipped below, so rows are numbered 1, 2, 3 in read order.
            String primaryKey = "_id integer primary key autoincrement";
            SqlText.append(primaryKey);

            // Every other column becomes an untyped-name text column, quoted so names with spaces
            // work.
            for (int i = 0; i < columnNames.size(); i++) {
                if (!columnNames.get(i).equals("_id")) {
                    SqlText.append(",'");
                    SqlText.append(columnNames.get(i));
                    SqlText.append("' text");
                }
            }
            SqlText.append(");");

            String CreateSQL = SqlText.toString();
            Log.i("FileDbAdapter", "decryptTable: " + SqlText.toString());
            memoryDatabase.execSQL(CreateSQL);

            String newColValue;

            //Step 4: Copy Record to the memory table
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int ijk = 0;
                ContentValues cv;
                do {
                    cv = new ContentValues();

                    for (int i = 0; i < columnNames.size(); i++) {
                        if (!columnNames.get(i).equals("_id")) {
                            newColValue = cursor.getString(cursor.getColumnIndex(columnNames.get(i)));
                            // Columns in columnsToEncypt are decrypted with decrypt2 as they are
                            // copied; the disk table keeps its encrypted values.
                            if (null != columnNames && columnsToEncypt.contains(columnNames.get(i))) {
                                //Decrypt
                                cv.put(columnNames.get(i), AesUtilsIOS.getInstance().decrypt2(newColValue));
                            } else {
                                //Not Decrypt
                                cv.put(columnNames.get(i), newColValue);
                            }
                        }
                    }

                    try {
                        long nRet = memoryDatabase.insertOrThrow("'" + createTableName + "'", null, cv);

                        // Logs only the first and the last copied row to keep the log short.
                        if (nRet > 0 && ((ijk == 0) || ijk == (cursor.getCount() - 1))) {
                            Log.i("FileDbAdapter", "decryptTable: copy and decrypted record successfully at " + ijk);
                        }

                        // a record was copied
                        isSuccess = true;
                    } catch (OutOfMemoryError memoryError) {
                        Log.e("FileDbAdapter", "decryptTable OutOfMemoryError");
                        memoryError.printStackTrace();
                    } catch (Exception ex) {
                        Log.e("FileDbAdapter", "decryptTable Exception");
                        ex.printStackTrace();
                    }

                    ijk = ijk + 1;
                } while (cursor.moveToNext());
            }

            //Clean
            if (null != cursor) {
                cursor.close();
            }
            // Once the loop ends the result is true even if rows failed; isSuccess matters only
            // when an exception aborts the copy.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Return true if the table has encrypted columns and exists in the memory database
     *
     * @param context
     * @param tableName
     * @return
     */
    public boolean useMemoryDatabase(Context context, String tableName) {
        // True only when the account may view encrypted fields, the memory database is attached,
        // the table has encrypted columns configured, and a table of that name exists in memory.
        // Every lookup read below uses this to choose between the memory copy and disk.
        if (AesUtilsIOS.getInstance().isViewEncryptedFields(context, CommonUtils.getInstance().
                getMdtAccount(context)) && null != memoryDatabase) {
            //Check if table contains columns is needed encrypted
            List<String> columnsToEncypt = CommonUtils.getEncryptedColumns(context, tableName);
            // A table with no configured encrypted columns is always read from disk.
            if (null != columnsToEncypt && columnsToEncypt.size() > 0) {
                Cursor cursor = memoryDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});

                boolean isExist = false;
                if (cursor != null) {
                    isExist = cursor.getCount() > 0;
                    cursor.close();

                    if (isExist) {
                        Log.i("FileDbAdapter", "useMemoryDatabase: TRUE " + tableName);
                        return true;
                    }
                }
            }
        }

        Log.i("FileDbAdapter", "useMemoryDatabase: FALSE " + tableName);

        return false;
    }

    //endregion ENCRYPTION

    /**
     * Adds the column to the table, and to its in-memory copy, when it does not exist yet.
     *
     * @return true only if the column was added
     **/
    public boolean addColumnToTable(String LOOKUP_TABLE, String columnname) {

        //Check if exist table with tableName
        if (!this.isTableExists(LOOKUP_TABLE)) {
            return false;
        }

        // Any failure of the probe below is taken as a missing column.
        boolean isAlterColumn = false;
        try {
            // querying a missing column throws
            fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", new String[]{columnname}, null, null, null, null, null, null);
            Log.i("FileDbAdapter", "addColumnForTable column existed: '" + columnname + "'");

            if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                memoryDatabase.query(true, LOOKUP_TABLE, new String[]{columnname}, null, null, null, null, null, null);
                Log.i("FileDbAdapter", "addColumnForTable memoryDatabase column existed: '" + columnname + "'");
            }
        } catch (Exception e) {
            // Adds the column untyped, and also to the memory copy when that copy is in use, so
            // both keep the same columns.
            String sqlAlter = "ALTER TABLE '" + LOOKUP_TABLE + "' ADD COLUMN '" + columnname + "'";
            fileDb.dbExecSQL(sqlAlter);
            Log.i("FileDbAdapter", "addColumnForTable column '" + columnname + "' to table '" + LOOKUP_TABLE + "' true");

            if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                memoryDatabase.execSQL(sqlAlter);
                Log.i("FileDbAdapter", "addColumnForTable memoryDatabase column '" + columnname + "' to table '" + LOOKUP_TABLE + "' true");
            }

            isAlterColumn = true;
        }

        return isAlterColumn;
    }

    /**
     * Returns true if the table exists and has all the given columns.
     **/
    public boolean isValidLookupTable(String LOOKUP_TABLE, String[] columnsNames) {
        // Probes the columns with a query; an exception from it means some column is missing and
        // the result stays false.
        boolean isSuccess = false;
        if (isTableExists(LOOKUP_TABLE)) {
            try {
                fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("FileDbAdapter", "isValidLookupTable ret: " + isSuccess);
        return isSuccess;
    }

    /**
     * Returns false if some of the given columns are missing from the existing table.
     *
     * @param LOOKUP_TABLE
     * @param columnsNames
     * @return
     */
    public boolean isColumnsExist(String LOOKUP_TABLE, String[] columnsNames) {
        // Probes the memory copy when it is in use, else disk. A missing table also yields true.
        if (isTableExists(LOOKUP_TABLE)) {
            try {
                if (useMemoryDatabase(mCtx, LOOKUP_TABLE)) {
                    memoryDatabase.query(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                } else {
                    fileDb.queryDb(true, "'" + LOOKUP_TABLE + "'", columnsNames, null, null, null, null, null, null);
                }

                Log.i("FileDbAdapter", "isColumnsExist column existed: '" + columnsNames + "'");
            } catch (Exception ex) {
                // Error
                Log.i("FileDbAdapter", "isColumnsExist column NOT existed");
                return false;
            }
        }

        // Existed
        return true;
    }

    /**
     * Returns true when the table is gone afterwards, including when it never existed.
     */
    public boolean dropTable(String TABLE_NAME) {
        if (isTableExists(TABLE_NAME)) {

            fileDb.dbExecSQL("drop table if exists '" + TABLE_NAME + "'");

        }

        return !isTableExists(TABLE_NAME);
    }

	/**
	 * Finds rows whose column starts with filterValue, or contains it when preFilterValue is set,
	 * ignoring case and blank values, under the extra conditions, and keeps one row per distinct
	 * column value: the one with the smallest _id, or smallest Date_Created when the table has
	 * that column. E.g. three rows with column Apple and ids 4, 7, 9 give only row 4. Returns null
	 * when the table is missing.
	 */
	public Cursor getLookupCursor (String table, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, boolean preFilterValue, String sortValue)
	throws SQLException {
		String sortOrder = sortValue;
		if(!isTableExists(table)) {
			return null;
		}

		String out;
		// Each entry becomes one ANDed term. A CHOOSE_ONE value makes the key itself a raw SQL
		// term, and the JOINED_CONDITION key makes its value a raw term; otherwise the column must
		// equal the value after trimming, ignoring case, or end with $$ followed by the value.
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out = "";
			String andStr = "";
			while(enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					// the key itself is the condition
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					// For value abc the suffix is $$abc, five characters, so substr(col,
					// length(col)-4) takes the last five characters: a column value x$$abc (length
					// 6) gives substr from position 2, which is $$abc, a match.
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					// or the column ends with "$$" followed by the value
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		// preFilterValue lets the filter value match anywhere within the column text
		String prefix = preFilterValue ? "%" : "";

		String mWhere;
		if(!out.equals("")) {
			// filterValue is trimmed after its quotes are doubled and gets a trailing %, so it
			// acts as a prefix; blank column values are excluded.
			mWhere = out + " AND trim(" + column + ") <> '' AND " + column + " LIKE '" + prefix
					+ filterValue.replace("'", "''").trim() + "%' COLLATE NOCASE";
		} else {
			mWhere = "trim(" + column + ") <> '' AND " + column + " LIKE '" + prefix
					+ filterValue.replace("'", "''").trim() + "%' COLLATE NOCASE";
		}
		Log.i("FileDbAdapter", "getLookupCursor: WHERE: " + mWhere);

		// An empty sort direction defaults to ASC; the direction is appended after each sort
		// column.
		if (sortValue == null || sortValue.equals("")) {
			sortOrder = "ASC";
		}

		// column whose minimum picks the representative row of each lookup value
		String minCol = "_id";
		String orderByClause;
		// keepDistinct sorts by the lookup column first, otherwise by creation order.
		if (keepDistinct) {  //orderby LookupBy, display order remains the same
			if (!isColumnsExist(table, new String[]{"Date_Created"})){
				orderByClause = column + " " + sortOrder + ",_id " + sortOrder;
			}else{
				orderByClause = column + " " + sortOrder + ",Date_Created " + sortOrder + ",_id " + sortOrder;
				minCol = "Date_Created";
			}
		} else if (!isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "_id " + sortOrder;
		}else{
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
			minCol = "Date_Created";
		}

		Cursor cursor;
		// Both branches build the same statement; minCol carries the difference between them.
		if (minCol.equals("Date_Created")){
			// The where clause is applied inside the grouping subquery and again to the outer
			// rows, so the minimum is taken only among matching rows and the join returns exactly
			// those rows.
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			// limit is appended as raw text.
			if(limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}

			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}else{
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if(limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}

			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Same conditions as getLookupCursor, but the row must have this _id and its column must equal
	 * filterValue after trimming, ignoring case. No grouping join is used; a plain DISTINCT query
	 * returns the row.
	 */
	public Cursor getExactLookupCursor (String table, int rowId, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, String queryOrder)
	throws SQLException {
		String sortOrder = queryOrder;
		if(!isTableExists(table)) {
			return null;
		}

		String out;
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out = "";
			String andStr = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if (mValue.equals("CHOOSE_ONE")) {
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		String mWhere;
		if (!out.equals("")) {
			mWhere = out + " AND _id = " + rowId + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		} else {
			mWhere = "_id = " + rowId + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		}
		Log.i("FileDbAdapter", "getExactLookupCursor with id: WHERE: " + mWhere);
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String orderByClause;
		// keepDistinct orders by the lookup column, otherwise by Date_Created and _id when that
		// column exists, else by _id.
		if (keepDistinct) {  //orderby LookupBy
			orderByClause = column + " " + sortOrder;
		} else if (isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
		}else{
			orderByClause = "_id " + sortOrder;
		}

		Cursor cursor;
		if (useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(true, "'"+table+"'", null,
					mWhere, null, null, null, orderByClause, limit);
		}else{
			cursor = fileDb.queryDb(true, "'"+table+"'", null,
					mWhere, null, null, null, orderByClause, limit);
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Exact trimmed, case-insensitive match on the column, with the same one-row-per-value join as
	 * getLookupCursor.
	 */
	public Cursor getExactLookupCursor (String table, Hashtable<String, String> conditions,
			String column, String filterValue, String limit, boolean keepDistinct, String queryOrder)
	throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}

		String out;
		if (conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			String andStr = "";
			out = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					out = out + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out = out + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1) + ")='"
							+ mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out = out + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out = "";
		}

		String mWhere;
		if (!out.equals("")) {
			// Unlike getLookupCursor, filterValue is not turned into a prefix pattern; the whole
			// trimmed value must match.
			mWhere = out + " AND trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		} else {
			mWhere = " trim(" + column + ") = trim('" + filterValue.replace("'", "''") + "') COLLATE NOCASE";
		}

		Log.i("FileDbAdapter", "getExactLookupCursor 2: WHERE: " + mWhere);
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		// column whose minimum picks the representative row of each lookup value
		String minCol = "_id";
		String orderByClause;
		if (keepDistinct) {
			if(!isColumnsExist(table, new String[]{"Date_Created"})){
				orderByClause = column + " " + sortOrder + ",_id " + sortOrder;
			}else{
				orderByClause = column + " " + sortOrder + ",Date_Created " + sortOrder + ",_id " + sortOrder;
				minCol = "Date_Created";
			}
		} else if(!isColumnsExist(table, new String[]{"Date_Created"})){
			orderByClause = "_id " + sortOrder;
		}else{
			orderByClause = "Date_Created " + sortOrder + ",_id " + sortOrder;
			minCol = "Date_Created";
		}

		Cursor cursor;
		if(minCol.equals("Date_Created")){
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if (limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}
			Log.i("FileDbAdapter", "ZD #90099 " + query);
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}else{
			String query = "SELECT DISTINCT t1.* FROM '" + table + "' t1 " + " INNER JOIN "
					+ " (SELECT " + column + " AS lookupCol,min(" + minCol + ") AS minval FROM '" + table + "' WHERE " + mWhere
					+ " GROUP BY " + column + " ) t2"
					+ " on t1." + minCol + "=t2.minval and t1." + column + "=t2.lookupCol"
					+ " WHERE " + mWhere + " ORDER BY " + orderByClause;
			if (limit != null && !limit.equals("")) {
				query += " LIMIT " + limit;
			}
			Log.i("FileDbAdapter", "ZD #90099 " + query);
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.rawQuery(query, null);
			}else{
				cursor = fileDb.rawQueryDb(query,null);
			}
		}

		if (cursor != null) {
			cursor.moveToFirst();
			Log.i("FileDbAdapter", "ZD #90099 Cursor count" + cursor.getCount());
		} else {
			Log.i("FileDbAdapter", "ZD #90099 Cursor is null");
		}
		return cursor;
	}

	/**
	 * Fetches at most one row by _id, from the memory copy when that copy is in use; returns null
	 * for a missing table.
	 */
	public Cursor getLookupData(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {

			Cursor cursor=null;


			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "_id = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "_id = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		} else {
			return null;
		}
	}

	/**
	 * Fetches at most one row by record_key, the column updateLookupRecord uses to find existing
	 * rows.
	 */
	public Cursor getRetrieveLookupData(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {
			Cursor cursor=null;
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "record_key = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "record_key = '" + rowId.replace("'", "''") + "'"
						, null, null, null, null, "1");
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		} else {
			return null;
		}
	}


	/**
	 * Returns every row whose record_key occurs within rowId, since instr returns a non-zero
	 * position for a match: rowId K1,K2 matches rows with keys K1 and K2. Returns null for a
	 * missing table.
	 */
	public Cursor getRetrieveLookupDataAllKey(String table, String[] columns, String rowId) throws SQLException {
		if(isTableExists(table)) {
			Cursor cursor=null;
			// rowId holds several record keys; every row whose key occurs in it is returned
			if (useMemoryDatabase(mCtx, table)){
				cursor = memoryDatabase.query(true, "'"+table+"'", columns, "instr('"+rowId.replace("'", "''")+"',record_key)" , null, null, null, null, null);
			}else{
				cursor = fileDb.queryDb(true, "'"+table+"'", columns, "instr('"+rowId.replace("'", "''")+"',record_key)" , null, null, null, null, null);
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}
			Log.i("FileDbAdapter", "getRetrieveLookupDataAllKey count: " + cursor.getCount());
			return cursor;
		} else {
			return null;
		}
	}

	/**
	 * Distinct rows whose column is not blank, at most limit of them; keepDistinct sorts by the
	 * column, otherwise by Date_Created and _id, or _id alone.
	 */
	public Cursor getLookupData(String table, String column, String[] columns
			, int limit, boolean keepDistinct, String queryOrder) throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String selectCol = "";
		if (keepDistinct == true) {  //orderby LookupBy, display order remains the same
			selectCol = column + " " + sortOrder;
		} else {  //order by _id
			if(isColumnsExist(table, new String[]{"Date_Created"})){
				selectCol = "Date_Created " + sortOrder + ",_id " + sortOrder;
			}else{
				selectCol = "_id " + sortOrder;
			}
		}

		Cursor cursor = null;
		Boolean distinct = true;
		if (useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(distinct, "'"+table+"'", columns, "trim(" + column + ") <> ''", null,
					null, null, selectCol, String.valueOf(limit));
		}else{
			cursor = fileDb.queryDb(distinct, "'"+table+"'", columns, "trim(" + column + ") <> ''", null,
					null, null, selectCol, String.valueOf(limit));
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Returns an extra AND term that leaves out caption rows when the table has a CaptionCheck
	 * column, else an empty string.
	 */
	private String getMoreLUCondition2(String table) {

		String mSql = "";
		if(isColumnsExist(table, new String[]{"CaptionCheck"})) {
			mSql = " AND " + "CaptionCheck" + "<> 'true' " ;
		}
		return mSql;

	}

	/**
	 * Rows whose filterCol equals filterVal after trimming both, not made distinct, sorted as in
	 * getLookupData and limited to limit rows.
	 */
	public Cursor getFacingsLookupData(String table, String filterCol, String filterVal,
			String captionsTable, String captionCol, String[] columns
			, int limit, boolean keepDistinct, String queryOrder) throws SQLException {
		String sortOrder = queryOrder;
		if (!isTableExists(table)) {
			return null;
		}
		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		String selectCol = "";
		if (keepDistinct == true) {  //orderby LookupBy, display order remains the same
			selectCol = filterCol + " " + sortOrder;
		} else {  //order by _id
			if(isColumnsExist(table, new String[]{"Date_Created"})){
				selectCol = "Date_Created " + sortOrder + ",_id " + sortOrder;
			}else{
				selectCol = "_id " + sortOrder;
			}
		}

		Cursor cursor = null;
		if(useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.query(false, "'" + table+ "'", columns, "trim(" + filterCol + ") = trim('"+ filterVal.replace("'", "''") + "')",
					null, null, null, selectCol, String.valueOf(limit));
		}else{
			cursor = fileDb.queryDb(false, "'" + table+ "'", columns, "trim(" + filterCol + ") = trim('"+ filterVal.replace("'", "''") + "')",
					null, null, null, selectCol, String.valueOf(limit));
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsLookupData count: " + cursor.getCount());
		return cursor;
	}

	/**
	 * Returns the caption rows (CaptionCheck = 'true') of the table, or null when the table or its
	 * CaptionCheck column is missing. Read from disk, never from the memory copy.
	 */
	public Cursor getFacingsCaptionsData(String captionsTable) throws SQLException {

		if (!isTableExists(captionsTable)) {
			return null;
		}
		String additionalCondition = "facing_id = 'true'";
		if (isColumnsExist(captionsTable, new String[]{"CaptionCheck"})) {
			additionalCondition = "CaptionCheck = 'true'";
		} else {
			return null;
		}
		Cursor cursor = fileDb.queryDb(false, "'" + captionsTable + "'", null, additionalCondition,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsCaptionsData count: " + cursor.getCount());
		return cursor;
	}

	/**
	 * Rows of the captions table whose facing_id is the text true, read from disk; null when the
	 * table is missing.
	 */
	public Cursor getFacingsColumns(String captionsTable) throws SQLException {

		if (!isTableExists(captionsTable)) {
			return null;
		}
		String additionalCondition = "facing_id = 'true'";
		Cursor cursor = fileDb.queryDb(false, "'" + captionsTable + "'", null, additionalCondition,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Log.i("FileDbAdapter", "getFacingsColumns count: " + cursor.getCount());
		return cursor;
	}

	/**
	 * Builds one aggregate query over rows matching the conditions, with the column non-blank or
	 * equal to filterValue. SUM adds plain numbers or h:mm durations, COUNT counts non-blank
	 * aggColumn values, and any other funcType selects aggColumn unchanged. Returns null when the
	 * table is missing.
	 */
	public Cursor getSum(String funcType, String table, Hashtable<String, String> conditions,
			String column, String filterValue, String aggColumn, boolean keepDistinct, String queryOrder, String limit, boolean excludeColumn2) {
		String sortOrder = queryOrder;
		Double total = 0.0;
		if (!isTableExists(table)) {
			return null;
		}

		String out_1;
		if(conditions != null) {
			//build string of conditions if any
			Enumeration<String> enumeration = conditions.keys();
			out_1 = "";
			String andStr = "";
			while (enumeration.hasMoreElements()) {
				String mCol = enumeration.nextElement();
				String mValue = conditions.get(mCol);
				if(mValue.equals("CHOOSE_ONE")){
					out_1 = out_1 + andStr + mCol;
				} else if (mCol.equals(XPathFuncExpr.JOINED_CONDITION)) {
					out_1 = out_1 + andStr + mValue;
				} else {
					String mStr = " trim(" + mCol + ") = trim('" + mValue.replace("'", "''") + "') COLLATE NOCASE";
					String mPrefixedVal = "$$" + mValue;
					mStr = mStr + " OR substr(" + mCol + ",length(" + mCol + ")-" + (mPrefixedVal.length() - 1)
							+ ")='" + mPrefixedVal.replace("'", "''") + "' COLLATE NOCASE";
					out_1 = out_1 + andStr + "(" + mStr + ")";
				}
				andStr = " AND ";
			}
		} else {
			out_1 = "";
		}

		String out;
		if (!out_1.equals("")) {
			// A null filterValue only requires a non-blank column.
			if (filterValue == null) {
				out = out_1 + " AND trim(" + column + ") <> ''";
			} else {
				// The column must equal filterValue after trimming the column only; this compare
				// uses SQLite's default binary collation, so case matters.
				out = out_1 + " AND trim(" + column + ") = '" + filterValue.replace("'", "''") + "'";
			}
		} else if (filterValue == null) {
			out = "trim(" + column + ") <> ''";
		} else {
			out = "trim(" + column + ") = '" + filterValue.replace("'", "''") + "'";
		}

		if (queryOrder == null || queryOrder.equals("")) {
			sortOrder = "ASC";
		}

		// Same ordering rules as the lookup methods: keepDistinct sorts by the column first,
		// otherwise by creation order.
		String orderByClause = keepDistinct
				? isColumnsExist(table, new String[]{"Date_Created"}) ? column + " " + sortOrder + ",Date_Created,_id " + sortOrder
						: column + " " + sortOrder + ",_id " + sortOrder
				: isColumnsExist(table, new String[]{"Date_Created"}) ? "Date_Created " + sortOrder + ",_id " + sortOrder : "_id " + sortOrder;

		String aggSelect;
		// Worked h:mm example for values 1:30 and 2:45: hours are the text before the colon, 1 + 2
		// = 3; minutes are after it, 30 + 45 = 75. 75 / 60 = 1 is added to the hours and 75 - 60 =
		// 15 is printed with two digits, giving 4:15. A value without a colon that is not blank
		// gets a plain sum instead.
		if(XPathFuncExpr.FUNCTION_SUM.equals(funcType)) {  //SUM
			// excludeColumn2 selects aggColumn without SUM.
			if (excludeColumn2) {
				aggSelect = aggColumn;
			} else {
				// values of the form h:mm are summed as hours and minutes
				aggSelect = " case \twhen instr(" + aggColumn + ", ':')=0 and trim(" + aggColumn
								+ ") <> ''\tthen sum(" + aggColumn
								+ ") else cast (sum(substr(" + aggColumn
								+ ", 0,instr(" + aggColumn + ", ':'))) "
								+ "\t\t+ cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))/60 as integer) as integer) "
								+ " || ':' || "
								+ " printf('%02d', cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))"
								+ " - cast (sum(substr(" + aggColumn
								+ ", instr(" + aggColumn + ", ':')+1))/60 as integer)* 60 as integer)) end ";
			}
		} else {
			aggSelect = aggColumn;
			// Blank values are kept out of the count through the extra where term.
			if (XPathFuncExpr.FUNCTION_COUNT.equals(funcType) && !excludeColumn2) {
				out += " and trim(" + aggColumn + ") <> ''";
				aggSelect = "count(" + aggColumn + ")";
			}
		}

		// The table name is quoted so names with spaces work.
		String query = "SELECT " + aggSelect +  " FROM '" + table +"' t1 ";
		query += " WHERE " + out + " ORDER BY " + orderByClause;

		if (limit != null && ! limit.equals("")) {
			query += " LIMIT " + limit;
		}

		Log.i("FileDbAdapter", "getSum: sql: " + query);

		Cursor cursor;
		if(useMemoryDatabase(mCtx, table)){
			cursor = memoryDatabase.rawQuery(query,null);
		} else {
			cursor = fileDb.rawQueryDb(query,null);
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Forwards to the private form with no extra value.
	 */
	public Cursor getTableCheckListCursor(String table, Hashtable<String, String> conditions, String column, String filterValue
			, boolean keepDistinct, String absolutePath, boolean noQuantityFilter) throws SQLException {
		return getTableCheckListCursor(table, conditions, column, filterValue
				, keepDistinct, null, absolutePath, noQuantityFilter);
	}

	/**
	 * Forwards positionally to the nine-argument form: filterValue fills maxSearchs (the LIMIT),
	 * keepDistinct fills allowShowDeleted, absolutePath fills sortType and noQuantityFilter fills
	 * onlyShowAssignedJob; the alternative column and limitRoles are null, and value is not passed
	 * on.
	 */
	private Cursor getTableCheckListCursor(String table, Hashtable<String, String> conditions, String column, String filterValue
			, boolean keepDistinct, String value, String absolutePath, boolean noQuantityFilter) throws SQLException {

		return getTableCheckListCursor(table, conditions, column, filterValue
				, keepDistinct, null, absolutePath, null, noQuantityFilter);

	}

    /**
     * Lists rows with a non-blank lookup column under the conditions. onlyShowAssignedJob returns
     * every matching row; otherwise one row per lookup value is kept, the one with the smallest
     * returnCol (the alternative column, Date_Created or _id). limitRoles, when given, replaces
     * t1.* with those columns, and maxSearchs is a raw LIMIT.
     */
    public Cursor getTableCheckListCursor(String tblName, Hashtable<String, String> checkValues,
                                          String lookupColumn, String maxSearchs, boolean allowShowDeleted,
                                          String alternativeColumnNumb, String sortType, String[] limitRoles,
                                          boolean onlyShowAssignedJob) throws SQLException {

        if (!isTableExists(tblName)) return null;
        String where = "";
        String mWHERE = "";
        if (checkValues != null) {
            Enumeration<String> keys = checkValues.keys();
            String sep = "";
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String fValue = checkValues.get(key);

                // Same condition rules as getLookupCursor: CHOOSE_ONE and JOINED_CONDITION give
                // raw terms, other values a trimmed or $$-suffix match.
                if (fValue.equals("CHOOSE_ONE")) {
                    where = where + sep + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = where + sep + fValue;
                } else {
                    String string = " trim(" + key + ") = trim('" + fValue.replace("'", "''") + "') COLLATE NOCASE";
                    String endWithChoice = "$$";
                    String endWithValue = endWithChoice + fValue;
                    String tempAnother = string + " OR substr(" + key + ",length(" + key + ")-"
                            +
                            (endWithValue.length() - 1) + ")='" + endWithChoice + fValue.replace("'", "''") + "' COLLATE NOCASE";
                    where = where + sep + "(" + tempAnother + ")";
                }

                sep = " AND ";
            }
        }

        if (!where.equals("")) {
            mWHERE = where + " AND trim(" + lookupColumn + ") <> ''";
        } else {
            mWHERE = "trim(" + lookupColumn + ") <> ''";
        }
        Log.i("FileDbAdapter", "getLookupAllCursor: WHERE: " + mWHERE + " sortType = " + sortType);
        String returnCol = "_id";
        String orderByStr = "";
        if (sortType == null || sortType.equals("")) {
            sortType = "ASC";
        }

        // allowShowDeleted sorts by the lookup column, after the alternative column when the table
        // has it; otherwise by creation order.
        if (allowShowDeleted) {
            if (alternativeColumnNumb != null) {
                boolean isAlternativeColumnNumb = isColumnsExist(tblName, new String[]{alternativeColumnNumb});
                if (isAlternativeColumnNumb) {
                    orderByStr = alternativeColumnNumb + " " + sortType + "," + lookupColumn + " " + sortType;
                    returnCol = alternativeColumnNumb;
                } else {
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            } else {
                boolean isDateCreated = isColumnsExist(tblName, new String[]{"Date_Created"});

                if (isDateCreated) {
                    orderByStr = lookupColumn + " " + sortType + ",Date_Created,_id" + " " + sortType;
                    returnCol = "Date_Created";
                } else {
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            }
        } else {
            boolean isDateCreated = isColumnsExist(tblName, new String[]{"Date_Created"});

            if (isDateCreated) {
                orderByStr = "Date_Created" + " " + sortType + ",_id" + " " + sortType;
                returnCol = "Date_Created";
            } else {
                orderByStr = "_id" + " " + sortType;
            }
        }

        Cursor c;

        String strAllCol = "";
        if (limitRoles == null) {
            strAllCol = "t1.*";
        } else {
            for (String col : limitRoles) {
                // Builds the column list, e.g. {a, b} gives t1.a, t1.b.
                strAllCol = "".equals(strAllCol) ? "t1." + col : strAllCol + ", t1." + col;
            }
        }

        // No grouping join here, so repeated lookup values all appear.
        if (onlyShowAssignedJob) {
            String strcmd = "SELECT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }

            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        } else {
            // Both branches build the same statement; returnCol carries the difference.
            if (returnCol.equals("Date_Created")) {
                String strcmd = "SELECT DISTINCT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
                strcmd += " INNER JOIN ";
                strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
                strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
                strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

                if (maxSearchs != null && !maxSearchs.equals("")) {
                    strcmd += " LIMIT " + maxSearchs;
                }

                if (useMemoryDatabase(mCtx, tblName)) {
                    c = memoryDatabase.rawQuery(strcmd, null);
                } else {
                    c = fileDb.rawQueryDb(strcmd, null);
                }
            } else {
                String strcmd = "SELECT DISTINCT " + strAllCol + " FROM " + "'"+tblName+"'" + " t1 ";
                strcmd += " INNER JOIN ";
                strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
                strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
                strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;

                if (maxSearchs != null && !maxSearchs.equals("")) {
                    strcmd += " LIMIT " + maxSearchs;
                }

                if (useMemoryDatabase(mCtx, tblName)) {
                    c = memoryDatabase.rawQuery(strcmd, null);
                } else {
                    c = fileDb.rawQueryDb(strcmd, null);
                }
            }
        }

        if (c != null)
            c.moveToFirst();

        return c;
    }

    /**
     * Forwards with no alternative column.
     */
    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String sortType) throws SQLException {

        return getLookupAllCursor(tblName, checkValues, lookupColumn, maxSearchs, allowShowDeleted, null, sortType);
    }

    /**
     * Forwards with no limitRoles, so every column is selected.
     */
    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String alternativeColumnNumb,
                                     String sortType) throws SQLException {

        return getLookupAllCursor(tblName, checkValues, lookupColumn, maxSearchs, allowShowDeleted, alternativeColumnNumb, sortType, null);
    }

    /**
     * Like getTableCheckListCursor without onlyShowAssignedJob: always keeps one row per lookup
     * value, the one with the smallest returnCol.
     */
    public Cursor getLookupAllCursor(String tblName, Hashtable<String, String> checkValues, String lookupColumn,
                                     String maxSearchs, boolean allowShowDeleted, String alternativeColumnNumb,
                                     String sortType, String[] limitRoles) throws SQLException {
        if (!isTableExists(tblName)) return null;
        String where = "";
        String mWHERE = "";
        if (checkValues != null) {
            Enumeration<String> keys = checkValues.keys();
            String sep = "";
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String fValue = checkValues.get(key);

                if (fValue.equals("CHOOSE_ONE")) {
                    where = where + sep + key;
                } else if (key.equals(XPathFuncExpr.JOINED_CONDITION)) {
                    where = where + sep + fValue;
                } else {
                    String string = " trim(" + key + ") = trim('" + fValue.replace("'", "''") + "') COLLATE NOCASE";
                    String endWithChoice = "$$";
                    String endWithValue = endWithChoice + fValue;
                    String tempAnother = string + " OR substr(" + key + ",length(" + key + ")-"
                            +
                            (endWithValue.length() - 1) + ")='" + endWithChoice + fValue.replace("'", "''") + "' COLLATE NOCASE";
                    where = where + sep + "(" + tempAnother + ")";
                }

                sep = " AND ";
            }
        }

        if (!where.equals("")) {
            mWHERE = where + " AND trim(" + lookupColumn + ") <> ''";
        } else {
            mWHERE = "trim(" + lookupColumn + ") <> ''";
        }
        Log.i("FileDbAdapter", "getLookupAllCursor: WHERE: " + mWHERE + " sortType = " + sortType);
        String returnCol = "";
        if (sortType == null || sortType.equals("")) {
            sortType = "ASC";
        }

        String orderByStr = "";

        if (allowShowDeleted) {
            if (alternativeColumnNumb != null) {
                // returnCol takes the alternative column but falls back to _id when the table
                // lacks it, so the grouping join always names a real column.
                returnCol = alternativeColumnNumb;
                boolean alternativeColumnExist = isColumnsExist(tblName, new String[]{alternativeColumnNumb});

                if (alternativeColumnExist) {
                    orderByStr = alternativeColumnNumb + " " + sortType + "," + lookupColumn + " " + sortType;
                } else {
                    returnCol = "_id";
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            } else {
                boolean dateCreatedColumnExist = isColumnsExist(tblName, new String[]{"Date_Created"});

                if (dateCreatedColumnExist) {
                    returnCol = "Date_Created";
                    orderByStr = lookupColumn + " " + sortType + ",Date_Created,_id" + " " + sortType;
                } else {
                    returnCol = "_id";
                    orderByStr = lookupColumn + " " + sortType + ",_id" + " " + sortType;
                }
            }
        } else {
            boolean dateCreatedColumnExist = isColumnsExist(tblName, new String[]{"Date_Created"});

            if (dateCreatedColumnExist) {
                returnCol = "Date_Created";
                orderByStr = returnCol + " " + sortType + ",_id" + " " + sortType;
            } else {
                returnCol = "_id";
                orderByStr = returnCol + " " + sortType;
            }
        }


        String strAllCol = "";
        if (limitRoles == null) {
            strAllCol = "t1.*";
        } else {
            for (String col : limitRoles) {
                strAllCol = "".equals(strAllCol) ? "t1." + col : strAllCol + ", t1." + col;
            }
        }

        Cursor c;
        // Both branches build the same statement; returnCol carries the difference.
        if (returnCol.equals("Date_Created")) {
            String strcmd = "SELECT DISTINCT " + strAllCol + "  FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " INNER JOIN ";
            strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";
            strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";
            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;
            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }
            Log.i("FileDbAdapter", "ZD #90099 - SQL: " + strcmd);
            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        } else {
            String strcmd = "SELECT DISTINCT " + strAllCol + " FROM " + "'"+tblName+"'" + " t1 ";
            strcmd += " INNER JOIN ";

            strcmd += " (SELECT " + lookupColumn + " AS lookupCol,min(" + returnCol + ") AS minval FROM " + "'"+tblName+"'" + " WHERE " + mWHERE + " GROUP BY " + lookupColumn + " ) t2";

            strcmd += " on t1." + returnCol + "=t2.minval and t1." + lookupColumn + "=t2.lookupCol";

            strcmd += " WHERE " + mWHERE + " ORDER BY " + orderByStr;
            if (maxSearchs != null && !maxSearchs.equals("")) {
                strcmd += " LIMIT " + maxSearchs;
            }
            Log.i("FileDbAdapter", "ZD #90099 - SQL: " + strcmd);
            if (useMemoryDatabase(mCtx, tblName)) {
                c = memoryDatabase.rawQuery(strcmd, null);
            } else {
                c = fileDb.rawQueryDb(strcmd, null);
            }
        }

        if (c != null) {
            c.moveToFirst();
            Log.i("FileDbAdapter", "ZD #90099 - Cursor count : " + c.getCount());
        } else {
            Log.i("FileDbAdapter", "ZD #90099 - Cursor is null : ");
        }
        return c;
    }

    /**
     * Drops any table of that name, then creates one with an autoincrement _id and one text column
     * per header name, each quoted, e.g. {Name, City} gives CREATE TABLE 'T'(_id integer primary
     * key autoincrement,'Name' text,'City' text);. Returns false for an empty header or a failed
     * statement.
     */
    public boolean createLookupTable(String tblName, String[] gridCol) {
        boolean ret = false;

        // A null or empty header creates nothing and keeps any existing table.
        if (gridCol == null || (gridCol != null && gridCol.length == 0)) return ret;

        try {
            dropTable(tblName);

            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE '");
            sb.append(tblName);
            sb.append("'(");

            sb.append("_id integer primary key autoincrement");

            for (int i = 0; i < gridCol.length; i++) {
                sb.append(",'" + gridCol[i] + "' text");
            }
            sb.append(");");

            String execStr = sb.toString();
            Log.i("FileDbAdapter", "createLookupTable: " + sb.toString());
            fileDb.dbExecSQL(execStr);

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean createLookupRecords(String tblName, List<String[]> pds, List<String> encryptedColumns) {
        // the first row holds the column names, the remaining rows the data
        if (pds == null || (pds != null && pds.size() <= 1)) return false;
        // Header row; the data rows start at index 1.
        String[] cols = pds.get(0);
        boolean ret = false;
        for (int i = 1; i < pds.size(); i++) {
            String[] arrRow = pds.get(i);

            if (arrRow != null && arrRow.length > 0) {
                ContentValues values = new ContentValues();

                // Values beyond the header's length are dropped and logged; a shorter row leaves
                // its remaining columns NULL.
                for (int k = 0; k < arrRow.length; k++) {
                    if (cols.length > k) {
                        // Doubled quotes become single ones, e.g. say ""hi"" becomes say "hi".
                        String strDecoded = arrRow[k].replaceAll("\"\"", "\"");
                        // Columns listed as encrypted are decrypted before storage.
                        if (encryptedColumns != null && encryptedColumns.contains(cols[k])) {
                            Log.i("FileDbAdapter", "createLookupRecords " + "decrypted column[" + k + "]");
                            values.put(cols[k], AesUtilsIOS.getInstance().decrypt2(strDecoded));
                        } else {
                            values.put(cols[k], strDecoded);
                        }
                    } else {
                        Log.e("FileDbAdapter", "createLookupRecords not create column[" + k + "]: " + arrRow[k] + " due to index bigger than column size");
                    }
                }

                try {
                    fileDb.insertDb(tblName, null, values);
                    ret = true;
                } catch (OutOfMemoryError oe) {
                    Log.e("FileDbAdapter", "createLookupRecords " + "OutOfMemoryError: at " + i + " record");
                    oe.printStackTrace();
                } catch (Exception e) {
                    Log.e("FileDbAdapter", "createLookupRecords " + "Exception: at " + i + " record");
                    e.printStackTrace();
                    break;
                }

            }
        }

        // True when at least one row went in.
        return ret;
    }

    /**
     * Applies one JSON object, or each object of its listDestination array, through
     * updateLookupRecord and returns the distinct record keys that came back non-empty.
     */
    public List<String> updateLookupRecords(String tblName, JSONObject jsonRes) {
        Log.i("FileDbAdapter", "updateLookupRecords jsonRes:" + jsonRes);
        List<String> retList = new ArrayList<>();
        try {
            if (jsonRes.has("listDestination")) {
                JSONArray listDestination = jsonRes.getJSONArray("listDestination");
                if (listDestination != null && listDestination.length() > 0) {
                    for (int i = 0; i < listDestination.length(); i++) {
                        String tmpRet = this.updateLookupRecord(tblName, listDestination.getJSONObject(i), null);
                        if (!StringUtils.isNullOrEmpty(tmpRet) && !retList.contains(tmpRet)) {
                            retList.add(tmpRet);
                        }
                    }
                }
            }else{
                String tmpRet = this.updateLookupRecord(tblName, jsonRes, null);
                if (!StringUtils.isNullOrEmpty(tmpRet) && !retList.contains(tmpRet)) {
                    retList.add(tmpRet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retList;
    }

    /**
     * Upserts one lookup row from a JSON object keyed by column name, matched on its recordKey
     * entry. Both the disk table and, when in use, the memory copy are written: disk gets the
     * values as given, memory gets values of encrypted columns decrypted. Returns the record key,
     * or null when there was none or an error occurred.
     */
    public String updateLookupRecord(String tblName, JSONObject jsonRes, FormEntryPrompt llqp) {
        Log.i("FileDbAdapter", "updateLookupRecord jsonRes:" + jsonRes);
        String recordKey = null;
        try {
            // Makes sure record_key exists, since rows are matched on it.
            addColumnToTable(tblName, "record_key");
            List<String> encryptedColumns = CommonUtils.getEncryptedColumns(mCtx, tblName);
            // Decided once per call, so both copies are written or only disk.
            boolean isUseMemory = useMemoryDatabase(mCtx, tblName);
            JSONArray keys = jsonRes.names();
            JSONArray values = jsonRes.toJSONArray(keys);
            ContentValues originalVal = new ContentValues();
            ContentValues decryptVal = new ContentValues();
            if (values != null && values.length() > 0) {
                recordKey = "";
                boolean isValidData = false;
                for (int i = 0; i < values.length(); i++) {
                    values.getString(i);

                    if ("recordKey".equals(keys.getString(i))) {
                        recordKey = values.getString(i);
                    } else {
                        // Keys with no matching column are skipped and logged; isColumnsExist runs
                        // one probe query per key.
                        if (isColumnsExist(tblName, new String[]{keys.getString(i)})) {
                            if (!"".equals(keys.getString(i))) {
                                Log.i("FileDbAdapter", "updateLookupRecord " + keys.getString(i) + "=" + values.getString(i));
                                isValidData = true;
                                String strDecoded = values.getString(i).replaceAll("\"\"", "\"");

                                if (isUseMemory) {
                                    if (encryptedColumns != null && encryptedColumns.contains(keys.getString(i))) {
                                        decryptVal.put(keys.getString(i), AesUtilsIOS.getInstance().decrypt2(strDecoded));
                                    } else {
                                        decryptVal.put(keys.getString(i), strDecoded);
                                    }
                                }

                                originalVal.put(keys.getString(i), strDecoded);
                            }
                        } else {
                            Log.e("FileDbAdapter", "updateLookupRecord continue due to column [" + keys.getString(i) + "] not existed");
                        }
                    }
                }

                // Nothing is written when the JSON had no recordKey (result null) or no known
                // column (the key is still returned).
                if (!"".equals(recordKey)) {
                    if (isValidData) {
                        String id = "";
                        Cursor cursor = getRetrieveLookupData(tblName, new String[]{"_id", "record_key"}, recordKey);
                        if (cursor != null && cursor.getCount() >= 1) {
                            id = cursor.getString(cursor.getColumnIndex("_id"));
                        }
                        if (cursor != null)
                            cursor.close();

                        // An existing row with this key is updated in both copies by its _id;
                        // otherwise a new row carrying the key is inserted into both.
                        if (!id.equals("")) {
                            String whereStr = "_id = " + id;
                            if (isUseMemory) {
                                int count = memoryDatabase.update("'" + tblName + "'", decryptVal, whereStr, null);
                                Log.i("FileDbAdapter", "updateLookupRecord decrypt table count:" + count + ", whereStr:" + whereStr);
                            }

                            int count = fileDb.updateDb("'" + tblName + "'", originalVal, whereStr, null);
                            Log.i("FileDbAdapter", "updateLookupRecord original table count:" + count + ", whereStr:" + whereStr);
                        } else {
                            if (isUseMemory) {
                                decryptVal.put("record_key", recordKey);
                                long id2 = memoryDatabase.insert("'" + tblName + "'", null, decryptVal);
                                Log.i("FileDbAdapter", "updateLookupRecord insert decrypt table new id:" + id2);
                            }

                            originalVal.put("record_key", recordKey);
                            long id3 = fileDb.insertDb("'" + tblName + "'", null, originalVal);
                            Log.i("FileDbAdapter", "updateLookupRecord insert original table new id:" + id3);
                        }
                    } else {
                        Log.i("FileDbAdapter", "updateLookupRecord not exist destination => not update");
                    }
                } else {
                    Log.i("FileDbAdapter", "updateLookupRecord recordKey null => not update");
                    recordKey = null;
                }
            }
        } catch (OutOfMemoryError e4) {
            Log.e("FileDbAdapter", "updateLookupRecord OutOfMemoryError");
            e4.printStackTrace();
            recordKey = null;
        } catch (Exception e5) {
            e5.printStackTrace();
            recordKey = null;
        }

        Log.i("FileDbAdapter", "updateLookupRecord END table: " + tblName + ", ret:" + recordKey);
        return recordKey;
    }

	/**
	 * Inserts 200,000 generated rows into lookupThree one at a time, outside any transaction, and
	 * stops at the first failure; the table must already have these columns.
	 */
	public void create200000Recs(){
        for(int i=0;i<200000;i++){
            ContentValues values=new ContentValues();
            values.put("Id",i);
            values.put("Name2",i+"Basiaabcdefghijkl");
            values.put("Email1","user1@mail.example");
            values.put("Email2","user2@mail.example");
            values.put("Address1","P.O. Box 100, 1 Sample St.");
            values.put("Name22",i+"Basiaabcdefghijkl");
            values.put("Email12","user1@mail.example");
            values.put("Email22","user2@mail.example");
            values.put("Address12","P.O. Box 100, 1 Sample St.");
            values.put("Name23",i+"Basiaabcdefghijkl");
            values.put("Email13","user1@mail.example");

            try{
                fileDb.insertDb("lookupThree", null, values);
            }catch(Exception e){
                Log.e("FileDbAdapter", "create200000Recs " + "Exception: at " + i);
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * ========================================
     * TRANSACTION
     * ========================================
     */

    // Delete all forms whose (projectId, formId) pair is not in the given list,
    // collecting the names of the deleted forms in fNames
    public void deleteAllObsoleteFormTypes(
            ArrayList<String[]> formsWithIdentifier, List<String> fNames) {
        // Inside one transaction, deletes every (project id, form id) pair of the form rows that
        // is absent from formsWithIdentifier, where each entry holds the project id at [0] and the
        // form id at [1]. Names of deleted forms are added to fNames once each; a null fNames is
        // replaced locally and the names are not returned.
        BeginTransaction();

        Cursor files = fetchFilesByType("form", null, null);

        while (!files.isAfterLast()) {

            int pos = files.getColumnIndex("project_id");
            String pId = files.getString(pos);

            String fId = files.getString(files.getColumnIndex("form_id"));
            files.getString(files.getColumnIndex("path"));
            String name = files.getString(files.getColumnIndex("form_name"));

            // Rows with a null project or form id are kept.
            if (fId != null && pId != null) {
                boolean exists = false;

                // Checking to see if this form type exists in the new list
                for (String[] s : formsWithIdentifier) {
                    String formIdentifier = s[0];
                    String form_id = s[1];

                    if (pId.equals(formIdentifier) && fId.equals(form_id)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    if (fNames == null) {
                        fNames = new ArrayList<String>();
                        fNames.add(name);
                    } else if (!fNames.contains(name)) {
                        fNames.add(name);
                    }
                    // Obsolete form type
                    deleteObsoleteForm(pId, fId);
                }
            }

            files.moveToNext();

        }
        if (files != null && !files.isClosed()) {
            files.close();
        }
        CommitTransaction();
        EndTransaction();
    }

    /**
     * ========================================
     * UPLOAD [START]
     * ========================================
     */

    /**
     * @return Cursor fetching instances that can be uploaded
     * @throws SQLException
     */
    public Cursor fetchAvailableUploadFiles() throws SQLException {

        // Instances ready to upload: complete or submitted_non_media, not the _sending forms.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                "type='instance' AND (status='complete' OR status='submitted_non_media')",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching instances that can be auto uploaded
     * @throws SQLException
     */
    public Cursor fetchAvailableAutoUploadFiles() throws SQLException {

        // Also includes rows already marked as sending, so an auto upload picks up sends that
        // lockSendingFile had started.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                "type='instance' AND (status='complete' OR status='complete sending'"
                        + " OR status='submitted_non_media_sending' OR status='submitted_non_media')",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching last file
     * @throws SQLException
     */
    public Cursor fetchLastSavedFile() throws SQLException {

        // Newest form row by createdate; rows whose createdate was never stamped hold NULL, which
        // sorts last in DESC order.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                "type='form'",
                null, null, null, "createdate DESC", "1");

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @return Cursor fetching training form
     * @throws SQLException
     */
    public Cursor fetchTrainingForm() throws SQLException {

        // Form rows whose name is exactly Training Form.
        Cursor mCursor = fileDb.queryDb(true, "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                "type='form' AND form_name='Training Form'",
                null, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public String fetchLastInstanceId() throws SQLException {

        // Highest _id of any row type, as text; 0 when the table is empty.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name", "createdate"},
                null,
                null,
                null,
                null,
                // sorting in reverse order
                // latest first
                "_id DESC", "1");
        String id = "0";
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            int index = mCursor.getColumnIndex("_id");
            id = mCursor.getString(index);
            mCursor.close();
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        Log.i("FileDbAdapter", "fetchLastInstanceId " + id + ", c " + mCursor.isClosed());
        return id;
    }

    /**
     * ========================================
     * UPLOAD [END]
     * ========================================
     */

    /**
     * ========================================
     * FORM LIST [START]
     * ========================================
     */

    public Cursor fetchAllProjectsByFile() throws SQLException {

        // One row per project that has forms or pending forms, grouped by project_id and sorted by
        // project name ignoring case.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "project_id", "project_name"},
                "type='form' OR type='form_pending'",
                null, "project_id", null, "project_name COLLATE NOCASE", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.i("FileDbAdapter", "fetchAllProjectsByFile. Count =  " + mCursor.getCount());
        } else {
            Log.i("FileDbAdapter", "fetchAllProjectsByFile. Count =  " + 0);
        }

        return mCursor;

    }

    /**
     * Same grouping as fetchAllProjectsByFile for a single project.
     */
    public Cursor fetchProjectsByProjectID(String projectID) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "project_id", "project_name"},
                "project_id=? AND (type='form' OR type='form_pending')",
                new String[]{projectID}, "project_id", null, "project_name COLLATE NOCASE", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            Log.i("FileDbAdapter", "fetchProjectsByProjectID. Count =  " + mCursor.getCount());
        } else {

            Log.i("FileDbAdapter", "fetchProjectsByProjectID. Count =  " + 0);

        }
        return mCursor;

    }

    /**
     * @param id
     * @param name
     * @return number of updated form records
     */
    public int updateProjectName(String id, String name) {

        // Renames the project on form rows only; other row types keep the old name.
        ContentValues args = new ContentValues();
        String where = "project_id=?" + " and " + "type='form'";
        args.put("project_name", name);

        return fileDb.updateDb("files", args, where, new String[]{id});

    }

    /**
     * Sets icon URL and text on every form row with this key.
     */
    public int updateFormIconUrlAndText(String formKey, String iconURL, String iconText) {

        ContentValues args = new ContentValues();
        String where = "form_key=?" + " and " + "type='form'";
        args.put("form_icon_url", iconURL);
        args.put("form_icon_text", iconText);

        return fileDb.updateDb("files", args, where, new String[]{formKey});
    }

    /**
     * ========================================
     * FORM LIST [END]
     * ========================================
     */

    /**
     * ========================================
     * FORM DOWNLOAD [START]
     * ========================================
     */

    public Cursor fetchRecordNameByProjectFormKey(String projectId, String formId, String formKey)
            throws SQLException {

        // Record name and form name of one form, used during form download.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "form_record_name", "form_name"},
                "project_id=?" + " and "
                        + "form_id=?" + " and "
                        + "form_key=?" + " and "
                        + "type='form'",
                new String[]{projectId, formId, formKey}, null, null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * @param path
     * @param status
     * @param smsKey
     * @param formName
     * @return true if a record was updated
     */
    public boolean updateFile(String path, String status, String smsKey, String formName) {
        // Like the three-argument updateFile, but also sets form_name and backs the row up after a
        // successful update; smsKey must not be null.
        File instanceFile = new File(path);

        ContentValues args = new ContentValues();
        args.put("form_name", formName);
        args.put("path", instanceFile.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(instanceFile));
        args.put("status", status);
        args.put("type", "instance");
        args.put("meta", generateMeta(new Date().getTime(), status));
        if (!smsKey.equals("")) {
            args.put("sms_key", smsKey);
        }
        String createDateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()
                .getTime());
        args.put("createdate", createDateString);

        boolean result = fileDb.updateDb("files", args,
                "path='" + path.replace("'", "''") + "'", null) > 0;

        if (result) {
            // backup changes to file
            backupRecordToFile(instanceFile.getAbsolutePath());
        }
        return result;
    }

    /**
     * Sets the record name on every row of this project, form id and form key, of any type, and
     * returns the count.
     */
    public int updateRecordName(String projectId, String formId, String formKey, String recordName) {

        ContentValues args = new ContentValues();
        String where = "project_id=?" + " and " + "form_id"
                + "=?" + " and " + "form_key" + "=?";
        args.put("form_record_name", recordName);
        return fileDb.updateDb("files", args, where, new String[]{projectId, formId, formKey});

    }

    /**
     * Updates form rows only and returns how many changed.
     */
    public int updateFormVersion(
            String projectId, String formId, String formKey, String version, String formName, String formPath) {

        ContentValues args = new ContentValues();

        String where = "project_id=?" + " and " + "form_id"
                + "=?" + " and " + "form_key"
                + "=?" + " and " + "type"
                + "='form'";
        String[] whereArgs = new String[]{projectId, formId, formKey};

        args.put("form_version", version);
        args.put("form_name", formName);

        // The hash and the backup are only touched when a form path is given. A null path updates
        // the version and name alone.
        if (formPath != null) {
            Log.i("FileDbAdapter", "updateFormVersion hash: '" + FileUtils.getMd5Hash(new File(formPath)));
            args.put("hash", FileUtils.getMd5Hash(new File(formPath)));
        }

        int result = fileDb.updateDb("files", args, where, whereArgs);
        if (result > 0 && formPath != null) {
            // backup changes to file
            File formFile = new File(formPath);
            backupRecordToFile(formFile.getAbsolutePath());
        }
        return result;

    }

    /**
     * Same as updateFormVersion for one row id; the form name is left unchanged.
     */
    public int updateFormVersionById(String id, String version, String formPath) {

        ContentValues args = new ContentValues();

        String where = "_id=?";

        args.put("form_version", version);

        if (formPath != null) {
            Log.i("FileDbAdapter", "updateFormVersionById hash: '" + FileUtils.getMd5Hash(new File(formPath)));
            args.put("hash", FileUtils.getMd5Hash(new File(formPath)));
        }

        int result = fileDb.updateDb("files", args, where, new String[]{id});
        if (result > 0 && formPath != null) {
            // backup changes to file
            File formFile = new File(formPath);
            backupRecordToFile(formFile.getAbsolutePath());
        }
        return result;

    }

    /**
     * ========================================
     * FORM DOWNLOAD [END]
     * ========================================
     */

    /**
     * ========================================
     * RECORD LIST [START]
     * ========================================
     */

    public Cursor fetchInstanceBySmsKey(String smsKey) throws SQLException {

        // Instance, pending or dispatch rows with this sms_key.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_key",
                        "form_id", "form_name"},
                "sms_key=? and (type='instance' OR type='pending' OR type='dispatch' )", new String[]{smsKey}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * Incomplete rows created at or after lastCreateDate, compared as text, so the argument must
     * use the yyyyMMddHHmmss form for the comparison to follow time order.
     */
    public Cursor fetchGetDataInstanceRecord(String lastCreateDate) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "sms_key",
                        "form_id", "form_key", "form_name", "createdate"},
                "createdate>=? " +
                        "AND status='incomplete'", new String[]{lastCreateDate}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * 1 projectId 2 formId 3 formKey
     *
     * @return fetch instance by key
     * @throws SQLException
     */
    public Cursor fetchInstanceByProjectFormKey(String projectId, String formId,
                                                String formKey) throws SQLException {

        // Instance, dispatch or backup rows of one project, form id and form key.
        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_id",
                        "form_name", "form_key", "form_version"},
                "project_id=?" + " and "
                        + "form_id=?" + " and "
                        + "form_key=?" + " and ("
                        + "type='instance' OR type='dispatch' OR type='backup')",
                new String[]{projectId, formId, formKey}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * ========================================
     * RECORD LIST [END]
     * ========================================
     */

    /**
     * ========================================
     * RECORD LIST VIEW [START]
     * ========================================
     */

    public Cursor fetchPendingFiles(boolean returnLockedRecords) throws SQLException {

        // Pending rows, plus pending_locked ones when requested.
        String selection = "type='pending'";
        if(returnLockedRecords) {
            selection = selection + " OR " + "type" + "='" + "pending_locked" + "'";
        }

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                selection, null, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    public Cursor fetchBayadaPendingFiles(boolean returnLockedRecords) throws SQLException {

        // The same pending selection limited to the current caregiver's rows.
        String whereStatement = "";
        String typeWhereStatement = "type='pending'";

        if(returnLockedRecords) {
            typeWhereStatement = typeWhereStatement + " OR type='pending_locked'";
        }
        // Parentheses keep the OR of types together, so the caregiver test applies to both types
        // and not only to pending_locked.
        whereStatement = "(" + typeWhereStatement + ")" +
        " and caregiver_id=?";
        String[] whereArgs = new String[]{CommonUtils.getInstance().getCaregiverID(mCtx)};

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "form_id", "form_name"},
                        whereStatement, whereArgs, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * One row of any type by _id, including form key and version.
     */
    public Cursor fetchInstanceByID(String id) throws SQLException {

        Cursor mCursor = fileDb.queryDb(
                true,
                "files",
                new String[]{
                        "_id", "path", "hash", "type",
                        "status", "display", "meta",
                        "project_id", "project_name", "form_id",
                        "form_name", "form_key", "form_version"},
                "_id=?", new String[]{id}, null,
                null, null, null);

        if (mCursor != null)
            mCursor.moveToFirst();

        return mCursor;

    }

    /**
     * Changes the type of one row by id.
     */
    public boolean updateType(String id, String type) {
        ContentValues args = new ContentValues();
        args.put("type", type);
        return fileDb.updateDb("files", args, "_id=?", new String[]{id}) > 0;
    }

    /**
     * Hides pending rows from fetchPendingFiles(false) while they are processed;
     * unlockPendingFiles restores them.
     */
    public void lockPendingFiles() {
        ContentValues args = new ContentValues();
        args.put("type", "pending_locked");
        fileDb.updateDb("files", args, "type='pending'", null);
    }

    public void unlockPendingFiles() {
        ContentValues args = new ContentValues();
        args.put("type", "pending");
        fileDb.updateDb("files", args, "type='pending_locked'", null);
    }

    /**
     * Changes the type of the row at this path.
     */
    public boolean updateFile(String path, String type) {
        ContentValues args = new ContentValues();
        args.put("type", type);
        return fileDb.updateDb("files", args, "path='" + path.replace("'", "''") + "'",
                null) > 0;
    }

    /**
     * Sets the status of the row at this path; used with dispatch rows, e.g. Downloading, which
     * unlockAllDispatchEntry turns back to Received.
     */
    public boolean lockDispatchEntry(String path, String status) {
        ContentValues args = new ContentValues();
        args.put("status", status);
        return fileDb.updateDb("files", args, "path='" + path.replace("'", "''") + "'",
                null) > 0;
    }

    private Cursor revertCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.moveToLast();
            while (!cursor.isFirst()) {
                // TODO: Find better way to move forward without run up all
                // cursors
            }
        }
        return null;
    }

    /**
     * ========================================
     * TRACKING GEOFENCE [START]
     * ========================================
     */

    public boolean createStatusToGpsTable() {
        // Creates status_to_gps only if it is missing and returns true in every case; the columns
        // match the status_to_gps statement in GEOFENCE_TABLES.
        if (!this.isTableExists("status_to_gps")) {
            final String sqlStr = "create table status_to_gps"
                    + "(_id integer primary key autoincrement, "
                    + "mobileUnitKey text, "
                    + "dispatchKey text, "
                    + "typeVal text, "
                    + "status text, "
                    + "date text, "
                    + "offset text, "
                    + "latitude text, "
                    + "longitude text, "
                    + "altitude text, "
                    + "accuracy text, "
                    + "geofenceKey text, "
                    + "geofenceName text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createStatusToGpsTable" + " sqlStr:" + sqlStr);
        }

        return true;
    }

    /**
     * Creates enter_geofence only if missing; returns true in every case.
     */
    public boolean createEnterGeofenceTable() {
        if (!this.isTableExists("enter_geofence")) {
            final String sqlStr = "create table enter_geofence"
                    + "(_id integer primary key autoincrement, "
                    + "date text, "
                    + "geofenceKey text, "
                    + "geofenceName text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createEnterGeofenceTable" + " sqlStr:" + sqlStr);
        }

        return true;
    }

    /**
     * Creates exited_geofence only if missing; returns true in every case.
     */
    public boolean createExitGeofenceTable() {
        if (!this.isTableExists("exited_geofence")) {
            final String sqlStr = "create table exited_geofence"
                    + "(_id integer primary key autoincrement, "
                    + "date text, "
                    + "geofence_key text, "
                    + "record_key text"
                    + ");";
            fileDb.dbExecSQL(sqlStr);
            Log.i("FileDbAdapter", "createExitGeofenceTable" + " sqlStr:" + sqlStr);
        }

        return true;
    }

    /**
     * Stores every value as text, as the table declares; type is written into typeVal. Returns
     * true only for a positive row id.
     */
    public boolean insertStatusToGps(String mobileUnitKey,
                                     String dispatchKey, String type, String status,
                                     String date, String offset, String latitude,
                                     String longitude, String altitude,
                                     String accuracy, String geofenceKey,
                                     String geofenceName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobileUnitKey", mobileUnitKey);
        initialValues.put("dispatchKey", dispatchKey);
        initialValues.put("typeVal", type);
        initialValues.put("status", status);
        initialValues.put("date", date);
        initialValues.put("offset", offset);
        initialValues.put("latitude", latitude);
        initialValues.put("longitude", longitude);
        initialValues.put("altitude", altitude);
        initialValues.put("accuracy", accuracy);
        initialValues.put("geofenceKey", geofenceKey);
        initialValues.put("geofenceName", geofenceName);

        final long id = fileDb.insertDb("status_to_gps", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertStatusToGps id " + id);
            return true;
        }
        return false;

    }

    /**
     * Removes every queued status-to-GPS row.
     */
    public void deleteAllStatusToGps() {
        int count = fileDb.deleteDb("status_to_gps", null,
                null);

        Log.i("FileDbAdapter", "deleteAllStatusToGps" + " count:" + count);

    }

    /**
     * Removes one queued row, typically after it has been sent.
     */
    public void deleteStatusToGps(String rowId) {
        int count = fileDb.deleteDb("status_to_gps",
                "_id =?", new String[]{rowId});
        Log.i("FileDbAdapter", "deleteStatusToGps" + " count" + count);

    }

    /**
     * geofenceName is left empty; getCustomAndDeviceGeofence takes the name from the geofence
     * table instead.
     */
    public boolean insertEnterGeofence(String date, String geofenceKey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        initialValues.put("geofenceKey", geofenceKey);
        initialValues.put("geofenceName", "");

        final long id = fileDb.insertDb("enter_geofence", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertEnterGeofence id " + id + ", " + date + ", "
                    + geofenceKey);
            return true;
        } else {
            Log.i("FileDbAdapter", "insertEnterGeofence failed " + geofenceKey);
        }
        return false;

    }

    /**
     * once entered geofence , delete data associated with it
     *
     * @param key
     */
    public void deleteEnterGeofence(String key) {
        // Removes every entry row of this geofence key.
        int count = fileDb.deleteDb("enter_geofence",
                "geofenceKey=?", new String[]{key});
        Log.i("FileDbAdapter", "deleteEnterGeofence" + " count" + count);
    }

    /**
     * Records an exit for a geofence and record; getMaxSendDispatchAfter excludes these geofences.
     */
    public boolean insertExitGeofence(String date, String geofenceKey, String recordKey) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        initialValues.put("geofence_key", geofenceKey);
        initialValues.put("record_key", recordKey);

        final long id = fileDb.insertDb("exited_geofence", "", initialValues);
        if (id > 0) {
            Log.i("FileDbAdapter", "insertExitGeofence id " + id + ", " + date + ", "
                    + geofenceKey);
            return true;
        } else {
            Log.i("FileDbAdapter", "insertExitGeofence failed " + geofenceKey);
        }
        return false;

    }

    /**
     * once exited geofence , delete data associated with it
     *
     * @param key
     */
    public void deleteExitGeofence(String key) {
        // Removes every exit row of this geofence key.
        int count = fileDb.deleteDb("exited_geofence",
                "geofence_key=?", new String[]{key});
        Log.i("FileDbAdapter", "deleteExitGeofence: " + count + " " + "geofence_key" + " = " + key);
    }

    /**
     * Entry rows, newest first by their date text.
     */
    public Cursor getEnterGeofence() {
        Cursor mCursor = fileDb.queryDb(
                true,
                "enter_geofence",
                null, null,
                null,
                null, null, "date"
                        + " DESC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Every queued row in insertion order.
     */
    public Cursor getAllStatusToGps() {
        Cursor mCursor = fileDb.queryDb(
                true,
                "status_to_gps",
                null, null,
                null,
                null, null, "_id"
                        + " ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * The cursor is returned even when empty; it is moved to the first row only when there is one.
     */
    public Cursor getGeofenceByKey(String geofence_key) {
        Log.i("FileDbAdapter", "getGeofenceByKey:" + geofence_key);

        Cursor mCursor = fileDb.queryDb(
                "geofence", null,
                "geofence_key = ?",
                new String[]{geofence_key}, null, null, null);

        // Positioned only when a row exists, so callers check getCount first.
        if (mCursor != null && mCursor.getCount() > 0) {
            Log.i("FileDbAdapter", "getGeofenceByKey: result: " + mCursor.getCount());
            mCursor.moveToFirst();
        } else {
            Log.i("FileDbAdapter", "getGeofenceByKey: result: NOT FOUND ");

        }

        return mCursor;
    }

    /**
     * Entry rows joined to their geofence for its name; the WHERE on geofence_type keeps only rows
     * that found a geofence of type customer or mobile.
     */
    public Cursor getCustomAndDeviceGeofence() {
        String sqlStr = " SELECT g.date, g.geofenceKey, ge.name"
                + " FROM enter_geofence g "
                + " LEFT JOIN geofence"
                + " ge ON g.geofenceKey= ge.geofence_key"
                + " WHERE (geofence_type = 'customer' OR geofence_type = 'mobile')";
        Log.i("FileDbAdapter", "getCustomAndDeviceGeofence "
                +  sqlStr);
        Cursor mCursor = fileDb.rawQueryDb(sqlStr, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * ========================================
     * TRACKING GEOFENCE [END]
     * ========================================
     */


    /**
     * ========================================
     * NOTICES [START]
     * ========================================
     */

    public boolean createNoticesTable() {
        // Creates notices only if missing, with the same columns as DATABASE_CREATE_NOTICES;
        // returns true in every case.
        if (!this.isTableExists("notices")) {
            final String sqlStr = "create table notices"
                    + " (_id"
                    + " integer primary key autoincrement,"
                    + "noticeKey text not null,"
                    + "title text ,"
                    + "body text ,"
                    + "url text,"
                    + "dismissed int ,"
                    + "expiry_date text,"
                    + "dispIndex int ,"
                    + "update_date text);";

            fileDb.dbExecSQL(sqlStr);
        }
        return true;
    }

    /**
     * displayed true returns dismissed rows (1), false returns the others (0), in dispIndex order.
     */
    public Cursor getNotices(boolean displayed) {
        Cursor mCursor = fileDb.queryDb(
                true,
                "notices",
                null, "dismissed=" + (displayed ? 1 : 0),
                null,
                null, null, "dispIndex"
                        + " ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * New notices start undismissed; returns true only for a positive row id.
     */
    public boolean insertNotice(String noticeKey, String title,
                                String body, String url, String expiryDate,
                                int dispIndex, String updateDate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("noticeKey", noticeKey);
        initialValues.put("title", title);
        initialValues.put("body", body);
        initialValues.put("url", url);
        initialValues.put("expiry_date", expiryDate);
        initialValues.put("dismissed", 0); // not dismissed by default
        initialValues.put("dispIndex", dispIndex);
        initialValues.put("update_date", updateDate);

        final long id = fileDb.insertDb("notices", "", initialValues);
        return id > 0;
    }

    /**
     * true stores 1 (dismissed), false stores 0.
     */
    public boolean updateNotice(int id, boolean displayed) {
        ContentValues args = new ContentValues();
        if (displayed) {
            args.put("dismissed", 1);
        } else {
            args.put("dismissed", 0);
        }
        return fileDb.updateDb("notices", args, "_id=" + id, null) > 0;
    }

    /**
     * Removes notices not yet dismissed, keeping dismissed ones.
     */
    public void deleteUndismissedNotices() {
        fileDb.deleteDb("notices", "dismissed=0", null);
    }

    /**
     * Removes every row with this notice key.
     */
    public void deleteNotices(String noticeKey) {
        fileDb.deleteDb("notices", "noticeKey=?", new String[]{noticeKey});
    }

    /**
     * Removes every notice.
     */
    public void cleanNotices() {
        fileDb.deleteDb("notices", null, null);
    }

    /**
     * Rows with this notice key.
     */
    public Cursor getNotice(String noticeKey) {
        Cursor mCursor = fileDb.queryDb(true, "notices", null, "noticeKey=?",
                new String[]{noticeKey}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * ========================================
     * NOTICES [END]
     * ========================================
     */

    /**
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * ABSTRACT METHODS
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    protected Cursor queryDb(String table, String[] columns, String whereClause, String[] whereArgs,
                             String groupBy, String having, String orderBy) {
        // Seven-argument form without distinct or limit; it calls the nine-argument queryDb of the
        // object it is called on, and the facade calls it on fileDb.
        return queryDb(false, table, columns, whereClause, whereArgs, groupBy, having, orderBy, null);
    }

    /**
     * Base version of the hook: prints a marker and does nothing. The facade's own methods call
     * these hooks on fileDb.
     */
    protected void dbExecSQL(String sql) {
        // placeholder method to be overwritten by the child class
        System.out.println("dbExecSQL from abstract");
        return;
    }

    /**
     * Base version of the hook: prints a marker and returns null.
     */
    protected Cursor rawQueryDb(String sql, String[] selectionArgs) {
        // placeholder method to be overwritten by the child class
        System.out.println("rawQueryDb from abstract");
        return null;
    }

	/**
	 * Base version of the hook: prints a marker and returns null.
	 */
	protected Cursor queryDb(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		System.out.println("queryDb from abstract");
		return null;
	}

	/**
	 * Base version of the hook: prints a marker and returns 0 rows.
	 */
	protected int updateDb(String table, ContentValues values, String whereClause,
			 String whereArgs[]) {
		System.out.println("updateDb from abstract");
		return 0;
	}
	
	/**
	 * Base version of the hook: prints a marker and returns 0 rows.
	 */
	protected int deleteDb(String table, String whereClause, String[] whereArgs) {
		System.out.println("deleteDb from abstract");		
		return 0;
	}
	
	/**
	 * Base version of the hook: prints a marker and returns 0.
	 */
	protected long insertDb(String table, String nullColumnHack, ContentValues values) {
		System.out.println("insertDb from abstract");
		return 0;
	}

	// Builds "column = ? OR column = ? ..." for the given number of values
	private static String orCondition(String column, int count) {
		StringBuilder sb = new StringBuilder();
		// count 3 gives column = ? OR column = ? OR column = ?; count 0 gives an empty string.
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(" OR ");
			}
			sb.append(column).append(" = ?");
		}
		return sb.toString();
	}
	
	// Fills in missing caregiver id and name of sent records
	public int updateBayadaCaregiveInfo() {
		int ret = 0;
		//select sent records from files table
		Cursor cursor = fetchBayadaSentRecords("","", 0, "");

		// With empty filters and 0 days, fetchBayadaSentRecords returns every backup row.
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			JSONArray data = null;
			
			while (cursor.isAfterLast() == false) {
				
				String caregiver_id = cursor.getString(cursor.getColumnIndex("caregiver_id"));
				String caregiver_name = cursor.getString(cursor.getColumnIndex("caregiver_name"));
				
				// Only rows with no caregiver id are repaired; rows that have one are left
				// untouched.
				if (caregiver_id == null || "".equals(caregiver_id)) {
					
					String path = cursor.getString(cursor.getColumnIndex("path"));
					boolean updFlag = false;
					
					// The id is read from the record's XML file itself.
					String caregiverid = getCaregiverIdFromXml(new File(path));
					//update caregiver_id and caregiver_name
					ContentValues values = new ContentValues();
					values.put("caregiver_id", caregiverid);
					// The caregiver list is loaded at most once per call, and only when a row
					// needs it.
					if (data == null) {
						data = getCaregiverJson();
					}
					if (data != null) {
						caregiver_name = getCaregiverNameByID(data, caregiverid);
						values.put("caregiver_name", caregiver_name);
					}
					//update, log and back up the record on success
					updFlag = fileDb.updateDb("files", values, "path" + "='"
						+ path.replace("'", "''") + "'", null) > 0;
					Log.i("FileDbAdapter", "updateBayadaCaregiveInfo path:" + path + ", name:" + caregiver_name + ", id:" + caregiverid);
					// The count includes every row attempted, whether or not the update changed
					// it.
					ret++;
					if (updFlag == true) {
						backupRecordToFile(new File(path).getAbsolutePath());
					}
				}
				cursor.moveToNext();
			}
		}
		
		Log.i("FileDbAdapter", "updateBayadaCaregiveInfo count:" + ret);
		return ret;
	}
	
	/**
	 * Returns the first name plus the last name's first letter and a dot, e.g. First and Last give
	 * First L.; an empty string when no entry's trimmed caregiverID equals caregiverid. A missing
	 * first name with a last name leaves a leading space.
	 */
	public String getCaregiverNameByID(JSONArray json, String caregiverid) {
		String ret = "";
		try {
			for (int i = 0; i < json.length(); ++ i) {
				JSONObject item = json.getJSONObject(i);
				String cid = "";
				if (!item.isNull("caregiverID")) {
					cid = item.getString("caregiverID").trim();
				}
				// The first matching entry wins; the loop stops there.
				if (caregiverid.equals(cid)) {
					//get the name
					if (!item.isNull("firstName")) {
						ret = item.getString("firstName").trim();
					}
					if (!item.isNull("lastName") && item.getString("lastName").trim().length() > 0) {
						ret += " " + item.getString("lastName").trim().substring(0, 1) + ".";
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads the caregiver list from employee.xml in REPORT_PATH, downloading it first when absent.
	 * The file must hold a JSON array: its text is wrapped as an object under the key aaa so it
	 * can be parsed as a JSONObject, and the array is taken back out. Returns null when the file
	 * is missing or does not parse.
	 */
	public JSONArray getCaregiverJson() {
		JSONArray ret = null;
		try {
			FileUtils.createFolder(GlobalConstants.REPORT_PATH);
			String path = GlobalConstants.REPORT_PATH + "employee.xml";
			if (!new File(path).exists()) {
				CommonUtils.getInstance().downloadFileToTemp("http://caregivers.example/api/CaregiverManagementApi/CaregiversMobile", path, null);
			}
			if (new File(path).exists()) {
				File fileDir = new File(path);
				FileInputStream fis = new FileInputStream(fileDir);
				StringBuffer sb = new StringBuffer("");
				byte[] buffer = new byte[1024];
				int n = 0;
				// Each chunk of up to 1024 bytes is decoded on its own with the default charset.
				while ((n = fis.read(buffer)) != -1) {
					String str = new String(buffer, 0, n);
					sb.append(str);
				}
				String strJSON = "{ \"aaa\" :" + sb.toString() + "}";
				Log.i("FileDbAdapter", "getCaregiverJson:" + strJSON);
				JSONObject jsonObject = new JSONObject(strJSON);
				ret = jsonObject.getJSONArray("aaa");
				fis.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
		
		Log.i("FileDbAdapter", "getCaregiverJson acmecare user name:" + ret);
		return ret;
	}

	/**
	 * Returns the caregiverid attribute of the first data element in the file, or an empty string
	 * when parsing fails or the element or attribute is missing; the resulting exception is
	 * caught.
	 */
	public String getCaregiverIdFromXml(File file) {
		String caregiver_id = "";
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities of the parsed file
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			if (document != null) {
				// Takes the first element named data anywhere in the document.
				Node root = document.getElementsByTagName("data").item(0);
				NamedNodeMap attrs = root.getAttributes();
				Node idNode = attrs.getNamedItem("caregiverid");
				caregiver_id = idNode.getNodeValue();
			}
		
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Log.i("FileDbAdapter", "getCaregiverIdFromXml " + file.getAbsolutePath() + ", ret:" + caregiver_id);
		
		return caregiver_id;
	}
	
	/**
	 * Reports the process-wide flag, not only this adapter's transactions.
	 */
	public boolean isInTransaction() {
		return bInTransaction;
	}
	
	// Create a table to hold Geofence objects in database
	public boolean createGeofenceTable() {
		// Creates geofence only if missing; addGeofence also writes record_key and
		// mobile_unit_key, which this statement does not create and the ALTER statements in
		// GEOFENCE_TABLES add.
		if (!isTableExists("geofence")) {			
			fileDb.dbExecSQL("create table geofence ("
					+ "_id integer primary key autoincrement," 
					+ "geofence_key text ,"
					+ "name text," 
					+ "address text," 
					+ "latitude double,"
					+ "longitude double," 
					+ "radius int,"
					+ "geofence_type text);");
		}
		return true;
	}
	
	// Create a table to hold geofence events in database
	public boolean createGeofenceEventTable() {
		// Creates geofence_event only if missing; mobile_unit_key, written by
		// addGeofenceEvent(GeofenceEvent), is added by an ALTER in GEOFENCE_TABLES.
		if (!isTableExists("geofence_event")) {			
			fileDb.dbExecSQL("create table geofence_event (" 
					+ "_id integer primary key autoincrement," 
					+ "geofence_key text ,"
					+ "event_date text," 
					+ "timezone_offset  int ," 
					+ "latitude double,"
					+ "longitude double," 
					+ "altitude double,"
					+ "accuracy double,"
					+ "event_type);");
		}
		return true;
	}	
	
	
	// Create a table to record pending records in geofence
	public boolean createGeofencePendingRecordTable() {
		// Creates geofence_pending_record only if missing; returns true in every case.
		if (!isTableExists("geofence_pending_record")) {			
			fileDb.dbExecSQL("create table geofence_pending_record (" 
					+ "_id integer primary key autoincrement," 
					+ "record_key text ,"
					+ "status text);");
		}
		return true;
	}
	
	// Add or update a Geofence
	public boolean addGeofence(GeofenceInf _geofence) {				
		
		// Upserts a geofence by geofence_key: an existing row is updated with every value,
		// otherwise a new row is inserted. Returns true when a row changed.
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", _geofence.getGeofenceKey());
		cv.put("name", _geofence.getName());
		cv.put("address", _geofence.getAddress());
		cv.put("latitude", _geofence.getLatitude());
		cv.put("longitude", _geofence.getLongitude());
		cv.put("radius", _geofence.getRadius());
		cv.put("geofence_type", _geofence.getGeofenceType());
		cv.put("record_key",_geofence.getRecordKey());
		cv.put("mobile_unit_key",_geofence.getMobileUnitKey());
					
		boolean result = false;
		
		Cursor cGeofence = null;
		// String.valueOf turns a null key into the text null for the lookup.
		String[] keyArgs = new String[] { String.valueOf(_geofence.getGeofenceKey()) };
		cGeofence = this.fileDb.queryDb(false, "geofence", null, "geofence_key=?", keyArgs, null, null, null, null);		
		if (cGeofence != null && cGeofence.getCount() > 0) {			
			//Update the Geofence if there's already one with the same key.
			int updated = this.fileDb.updateDb("geofence", cv, "geofence_key=?", keyArgs);
			if (updated > 0) {
				result = true;
			}
		} else {
			//Insert the new Geofence if there's no one in database.
			if (this.fileDb.insertDb("geofence", "", cv) > 0) {
				result = true;
			}
		}
		
		return result;						
	}

	// Add a geofence event in database
	public boolean addGeofenceEvent(String _geofenceKey, String _eventDate, String _eventType, int _timezoneOffset) {
		
		// Stores an event without location values.
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", _geofenceKey);
		cv.put("event_date", _eventDate);
		cv.put("timezone_offset", _timezoneOffset);
		cv.put("event_type", _eventType);
					
		boolean result = false;
		
		//insert geofence event
		if (this.fileDb.insertDb("geofence_event", "", cv) > 0) {
			result = true;
		}
		
		return result;						
	}
	
	// Add a new geofence event to database
	public boolean addGeofenceEvent(GeofenceEvent geofenceEvent) {				
		
		// Stores an event with location and mobile unit key.
		ContentValues cv = new ContentValues();
		cv.put("geofence_key", geofenceEvent.getGeofenceKey());
		cv.put("event_date", geofenceEvent.getEventDate());
		cv.put("timezone_offset", geofenceEvent.getTimezoneOffset());
		cv.put("event_type", geofenceEvent.getEventType());
		cv.put("longitude", geofenceEvent.getLongitude());
		cv.put("latitude", geofenceEvent.getLatitude());
		cv.put("altitude", geofenceEvent.getAltitude());
		cv.put("accuracy",geofenceEvent.getAccuracy());
		cv.put("mobile_unit_key",geofenceEvent.getMobileUnitKey());
					
		boolean result = false;
		
		//insert geofence event
		if (this.fileDb.insertDb("geofence_event", "", cv) > 0) {
			result = true;
		}		
			
		return result;						
	}
	
	// Add or update a pending record in database
	public boolean addGeofencePendingRecord(String _recordKey, String _status) {				
		
		// Upserts by record key: an existing row gets the new status, otherwise a row is inserted.
		// Returns true when a row changed.
		ContentValues cv = new ContentValues();
		cv.put("record_key", _recordKey);
		cv.put("status", _status);									
		
		Cursor cGeofencePendingRecord = null;
		String[] keyArgs = new String[] { String.valueOf(_recordKey) };
		cGeofencePendingRecord = this.fileDb.queryDb(false, "geofence_pending_record", null, "record_key=?", keyArgs, null, null, null, null);
		if (cGeofencePendingRecord != null && cGeofencePendingRecord.getCount() > 0) {
			//Update the Geofence pending record if there's already one with the same key.
			int updated = this.fileDb.updateDb("geofence_pending_record", cv, "record_key=?", keyArgs);
			if (updated > 0) {
				Log.i("FileDbAdapter", "addGeofencePendingRecord success - update: " + _recordKey);
				return true;
			}
		} else {
			//Insert the new Geofence pending record if there's no one in database.
			if (this.fileDb.insertDb("geofence_pending_record", "", cv) > 0) {
				Log.i("FileDbAdapter", "addGeofencePendingRecord success - insert: " + _recordKey);
				return true;
			}
		}
		
		Log.i("FileDbAdapter", "addGeofencePendingRecord failed: " + _recordKey);
		return false;																			
	}

	/**
	 * Updates only; returns false when no row has this record key.
	 */
	public boolean updateGeofencePendingRecord(String _recordKey, String _status) {				
		
		ContentValues cv = new ContentValues();
		cv.put("record_key", _recordKey);
		cv.put("status", _status);									
		
		int updated = this.fileDb.updateDb("geofence_pending_record", cv, "record_key=?",
				new String[] { String.valueOf(_recordKey) });
		if (updated > 0) {
			Log.i("FileDbAdapter", "updateGeofencePendingRecord success" + _recordKey);
			return true;
		}			
		
		Log.i("FileDbAdapter", "updateGeofencePendingRecord failed" + _recordKey);
		return false;																			
	}
	
	/**
	 * Removes one event by its _id.
	 */
	public boolean deleteGeofenceEvent(int id) {

		boolean result = false;
		int rowAffected = this.fileDb.deleteDb("geofence_event", "_id" + " = " + id, null);
		if (rowAffected > 0) {
			result = true;
		}
		Log.i("FileDbAdapter", "deleteGeofenceEvent result" + result);
		return result;
	}
	
	/**
	 * Every geofence row; the context argument is not read.
	 */
	public Cursor getGeofenceList(Context c) {
		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "geofence", null, null, null, null, null, null, null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}
	
	/**
	 * With keys, returns events of any of those geofences; with a null or empty array, every
	 * event.
	 */
	public Cursor getGeofenceEventList(String[] exitedGeofenceKey) {
		String condition = "";
		String[] args = null;
		if (exitedGeofenceKey != null && exitedGeofenceKey.length > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKey.length);
			args = exitedGeofenceKey;
		}
		Log.i("FileDbAdapter", "getGeofenceEventList: " + condition);
		
		Cursor gEventList = null;
		//database query
		gEventList = this.fileDb.queryDb(false, "geofence_event", null,
				condition.equals("") ? null : condition, args, null, null, null, null);		
		
		if (gEventList != null) {
			gEventList.moveToFirst();
		}
		return gEventList;
	}

	/**
	 * The condition is an OR over geofence_type; a null or empty list leaves it empty with null
	 * arguments.
	 */
	public void deleteGeofencesByTypes(List<String> types) {
		String condition = "";
		String[] args = null;
		if (types != null && types.size() > 0) {
			condition = orCondition("geofence_type", types.size());
			args = types.toArray(new String[0]);
		}

		// Delete geofence data in geofence table.
		this.fileDb.deleteDb("geofence", condition, args);
	}

	/**
	 * Geofences of any of the given types, or every geofence for a null or empty list.
	 */
	public Cursor getGeofencesByTypes(List<String> types) {
		String condition = "";
		String[] args = null;
		if (types != null && types.size() > 0) {
			condition = orCondition("geofence_type", types.size());
			args = types.toArray(new String[0]);
		}

		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "geofence", null, condition, args,
				null, null, null, null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}

	/**
	 * Removes the given geofence keys from geofence, geofence_event, exited_geofence and
	 * enter_geofence, using one OR condition and one argument array for all four.
	 */
	public void deleteGeofenceData(List<String> exitedGeofenceKeys) {

		String condition = "";
		String[] args = null;
		if (exitedGeofenceKeys != null && exitedGeofenceKeys.size() > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKeys.size());
			args = exitedGeofenceKeys.toArray(new String[0]);
		}
		Log.i("FileDbAdapter", "deleteGeofenceData: condition: " + condition);
		
		// Delete geofence data in geofence table.
		int rowAffected = this.fileDb.deleteDb("geofence", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: geofence: " + rowAffected);
		
		// Delete geofence event data in geofence_event table.
		rowAffected = this.fileDb.deleteDb("geofence_event", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: geofence_event: " + rowAffected);
		
		// Delete exited geofence.
		rowAffected = this.fileDb.deleteDb("exited_geofence", condition, args);
		Log.i("FileDbAdapter", "deleteGeofenceData: exited_geofence: " + rowAffected);

		// Delete enter geofence.
		String codition_list = condition.replace("geofence_key", "geofenceKey");
		rowAffected = this.fileDb.deleteDb("enter_geofence", codition_list,
				args);
		Log.i("FileDbAdapter", "deleteGeofenceData: enter_geofence: " + rowAffected);
	}

	/**
	 * Deletes dispatched geofences that have at least one exit event with a non-empty date,
	 * optionally only among the given keys.
	 */
	public void deleteDispatchedGeofences(List<String> exitedGeofenceKeys) {
		String condition = "";
		String[] args = null;
		if (exitedGeofenceKeys != null && exitedGeofenceKeys.size() > 0) {
			condition = orCondition("geofence_key", exitedGeofenceKeys.size());
			args = exitedGeofenceKeys.toArray(new String[0]);
		}

		// The key condition is placed inside the subquery, and it holds the only ? marks of the
		// statement, so args line up.
		String where = "geofence_type = 'dispatched'"
				+ " AND geofence_key in (SELECT geofence_key FROM geofence_event WHERE event_date <> '' AND event_type = 'exit' ";

		if (condition != null && !condition.equals("")) {
			where += "  AND (" + condition + ")";
		}
		where += ")";
		Log.e("FileDbAdapter", where);
		
		this.fileDb.deleteDb("geofence", where, args);
	}

	public Cursor getEnterGeofenceByGeofenceKey(String geofence_key) {
		Cursor gList = null;
		gList = this.fileDb.queryDb(true, "enter_geofence", null, "geofenceKey = ?",
				new String[] { String.valueOf(geofence_key) }, null, null, "date DESC", null);
		if (gList != null) {
			gList.moveToFirst();
		}
		return gList;
	}

	/**
	 * The name column is matched against mobile_unit_key and record_key against record_key; the
	 * boolean is stored through ContentValues as 1 or 0.
	 */
	public boolean updateDispatchedGeofence(String mobile_unit_key,
			String record_key, boolean holding_until_depart,
			int send_dispatch_after) {
		
		boolean result = false;		
		
		ContentValues cv = new ContentValues();		
		cv.put("holding_until_depart",holding_until_depart);	
		cv.put("send_dispatch_after",send_dispatch_after);
		String whereClause = "name = ? AND record_key = ?";
		
		int rowAffected = this.fileDb.updateDb("geofence", cv, whereClause,
				new String[] { String.valueOf(mobile_unit_key), String.valueOf(record_key) });

		if (rowAffected > 0) {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: true");
			result = true;
		} else {
			Log.i("FileDbAdapter", "updateDispatchedGeofence: false");
		}

		return result;
	}

	/**
	 * Largest send_dispatch_after among the record's geofences that have not been exited. E.g.
	 * geofences A (5) and B (10) with B in exited_geofence give where record_key = ? AND
	 * geofence_key != ? with arguments record, B, so the result is 5. Stays 0 when nothing
	 * matches.
	 */
	public int getMaxSendDispatchAfter(String record_key) {
		int result = 0;
		String select_column = "geofence_key";

		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: recordKey: " + record_key);

		String condition = "";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(record_key));
		// Collects the geofences this record has already left.
		Cursor cursor = this.fileDb.queryDb(false, "exited_geofence", null, "record_key = ?",
				new String[] { String.valueOf(record_key) }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String condition_add = "";
			do {
				try {
					String exitedGeofenceKey = cursor.getString(cursor.getColumnIndex(select_column));
					if (exitedGeofenceKey != null) {
						// Each exited key becomes a geofence_key != ? term joined by AND, and its
						// value is appended after the record key so arguments follow the
						// placeholder order.
						condition += condition_add + "geofence_key != ?";
						args.add(exitedGeofenceKey);
						condition_add = " AND ";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}

		String where = "record_key = ?";
		// Add condition for exited geofence key
		if (condition != null && !condition.equals("")) {
			where += " AND " + condition;
		}
		Log.i("FileDbAdapter", where);
		
		Cursor cGeofence = null;
		// Aggregate over the remaining geofences of the record.
		cGeofence = this.fileDb.queryDb(false, "geofence", new String[] { "max(send_dispatch_after)" },
				where, args.toArray(new String[0]), null, null, null, null);
		if (cGeofence != null && cGeofence.getCount() > 0) {
			cGeofence.moveToFirst();
			result = cGeofence.getInt(0);
			cGeofence.close();
		}

		Log.i("FileDbAdapter", "getMaxSendDispatchAfter: " + result);
		return result;
	}

	// Marks the files pending for geofence as locked
	public void lockPendingForGeofenceFiles() {
		// Hides pending_for_geofence rows while they are processed; unlockPendingForGeofenceFiles
		// restores them.
		ContentValues cv = new ContentValues();
		cv.put("type", "pending_for_geofence_locked");
		this.fileDb.updateDb("files", cv, "type=" + "'"
				+ "pending_for_geofence" + "'", null);		
	}

	// Marks the locked files pending for geofence as unlocked again
	public void unlockPendingForGeofenceFiles() {
		// Restores rows hidden by lockPendingForGeofenceFiles.
		ContentValues cv = new ContentValues();
		cv.put("type", "pending_for_geofence");
		this.fileDb.updateDb("files", cv, "type=" + "'"
				+ "pending_for_geofence_locked" + "'", null);
	}

	/**
	 * Always includes pending rows, and each flag ORs in one more type, e.g. (true, true, false)
	 * gives type='pending' OR type='pending_locked' OR type='pending_for_geofence'.
	 */
	public Cursor fetchPendingFiles(boolean includeObsolete,
			boolean includeForGeofence, boolean includeForGeofenceLocked )
			throws SQLException {
		
		String whereClause = "type" + "=" + "'" + "pending" + "'";
		if (includeObsolete) {
			// Add files which are pending but locked.
			whereClause =  whereClause + " OR " + "type" + "=" + "'" + "pending_locked" + "'";
		}
		
		if (includeForGeofence) {
			// Add files which are pending for geofence
			whereClause += " OR " + "type" + "=" + "'" + "pending_for_geofence" + "'";
		}
		
		if (includeForGeofenceLocked) {
			// Add files which are pending for geofence but locked
			whereClause += " OR " + "type" + "=" + "'" + "pending_for_geofence_locked" + "'";
		}				
		
		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"form_id", "form_name",
				"sms_key", "createdate" 
				 }, whereClause,
				null, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}
	
	/**
	 * Pending and pending_for_geofence rows, ordered by order_by; when form_id is given its value
	 * is compared with the status column.
	 */
	public Cursor fetchPendingFiles(String form_id, String order_by )
			throws SQLException {
		
		String whereClause = "";
		String[] whereArgs = null;
		
		// The parentheses keep the OR of types together so the added filter applies to both.
		if (form_id == null) {
			whereClause = "(" + "type" + "=" + "'" + "pending" + "' OR " + "type" + "=" + "'" + "pending_for_geofence" + "')";
		} else {
			whereClause = "(" + "type" + "=" + "'" + "pending" + "' OR " + "type" + "=" + "'" + "pending_for_geofence" + "') and " + "status=?";
			whereArgs = new String[] { form_id };
		}		
		
		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"project_name", "sms_key",
				"form_id", "form_key",
				 "form_name","createdate","bulk_signature" }, whereClause,
				whereArgs, null, null, order_by, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	/**
	 * Geofence-pending rows, locked or not, whose sms_key equals the record key.
	 */
	public Cursor fetchPendingForGeofenceFilesByRecordKey(String record_key)
			throws SQLException {
		String whereClause = "sms_key =? AND (type='"
				+ "pending_for_geofence" + "' OR type='"
				+ "pending_for_geofence_locked" + "')";

		Cursor result = this.fileDb.queryDb(true, "files", new String[] {
				"_id", "path", "hash", "type",
				"status", "display",
				"meta", "project_id",
				"form_id", "form_name",
				 "sms_key", "createdate"		 }, whereClause,
				new String[] { String.valueOf(record_key) }, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}
		return result;
	}

	/**
	 * Always deletes exited_geofence rows of this record key; with a key it also deletes that
	 * record's dispatched geofences, and with a null or empty key every dispatched geofence.
	 */
	public void deleteDispatchedGeofences(String record_key) {
		String condition = "geofence_type = 'dispatched' ";
		String[] conditionArgs = null;
		if (record_key != null && !record_key.equals("")) {
			condition = "geofence_type = 'dispatched'  AND record_key = ?";
			conditionArgs = new String[] { record_key };
		}
		Log.e("FileDbAdapter", condition);

		// Delete exited geofence with record key
		int exitedGeofenceRowAffected = this.fileDb.deleteDb("exited_geofence",
				"record_key = ?", new String[] { String.valueOf(record_key) });

		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from exited_geofence table : "
						+ exitedGeofenceRowAffected);
		
		//Delete geofence with record key
		int geofenceRowAffected = this.fileDb.deleteDb("geofence", condition, conditionArgs);
		Log.i("FileDbAdapter", "deleteDispatchedGeofences: Delete from geofence table : "
						+ geofenceRowAffected);
	}

	/**
	 * Removes the pending-record row of this record key.
	 */
	public void deleteGeofencePendingRecords(String record_key) {
		String condition = "record_key = ? ";
		
		Log.e("FileDbAdapter", condition);

		// Delete geofence pending record data
		this.fileDb.deleteDb("geofence_pending_record", condition,
				new String[] { String.valueOf(record_key) });
	}

	// Get the list of ready to send geofence pending records.
	public Cursor fetchReadySendingGeofencePendingRecords() {
		// Pending-record rows whose status is ready_for_sending.
		Cursor results = this.fileDb.queryDb(true,
				"geofence_pending_record", null, "status ='"
						+ "ready_for_sending" + "'", null, null,
				null, null, null);
		if (results != null) {
			results.moveToFirst();
		}
		return results;
	}	
	
	
}
