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

/*
 * Database adapter for files, the mobile account, notices and geofences. The work is
 * delegated to a normal or an encrypted implementation.
 */
public class FileDbAdapter {
	
    protected static final String t = "FileDbAdapter";

    /**
     * The column names here must match the KEY_ constants, which queries use to read rows.
     */
    protected static final String DATABASE_CREATE =
        "create table files (_id integer primary key autoincrement, "
        + "path text not null, hash text not null, type text not null, status text not null, " 
        + "display text not null, meta text not null, createdate text, project_id text,project_name text" 
        + ",sms_key text,form_id text, form_name text, form_key text );";

    
    protected static final String DATABASE_TABLE = "files";
    
    protected static final int DATABASE_VERSION = 1;

    protected static final String DATABASE_CREATE_MOBILE =
            "create table mobile (_id integer primary key autoincrement, "
            + "mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);";

    protected static final String DATABASE_TABLE_MOBILEUNIT = "mobile"; // this is the mobileunit table
    
   
    protected static final String DATABASE_TABLE_STATUS_TO_GPS = "status_to_gps";
   
    private static final String DATABASE_CREATE_NOTICES =
            "create table notices (_id integer primary key autoincrement,"
            + "noticeKey text not null,"
            + "title text ,"
            + "body text ,"
            + "url text,"
            + "dismissed int ,"
            + "expiry_date text,"
            + "dispIndex int ,"
            + "update_date text);";
    
    private static final String DATABASE_CREATE_GEOFENCE_PENDING_RECORD_TABLE =
            "create table geofence_pending_record (_id integer primary key autoincrement,"
            + "record_key text ,"
            + "status text);";
    
    private static final String DATABASE_CREATE_GEOFENCE_TABLE =
            "create table geofence (_id integer primary key autoincrement,"
            + "geofence_key text ,"
            + "name text,"
            + "address text,"
            + "latitude double,"
            + "longitude double,"
            + "radius int,"
            + "geofence_type text);";
    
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
    public static final String KEY_CREATE_DATE = "createdate";
    
    public static final String KEY_FORM_KEY = "form_key";
    
 // Status of Record add/submitted, etc. 
    public static final String STATUS_AVAILABLE = "available";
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
    public static final String TYPE_PENDING_LOCKED = "pending_locked";
    public static final String TYPE_DISPATCH = "dispatch";
    public static final String TYPE_FORM_PENDING = "form_pending";
    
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
	public static final String KEY_DATE_CREATED = "Date_Created";
	public static final String NOTICES_TABLE = "notices";
	
	
    //Sequence Priority number
    public static final String KEY_SEQUENCE_PRIORITY_NUMBER = "custom_seq_no";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    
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
	public static final String KEY_SEND_DISPATCH_AFTER = "send_dispatch_after";
	public static final String KEY_HOLDING_UTIL_DEPART = "holding_until_depart";
	public static final String KEY_REQUIRED_COMPLETED = "req_completed";
	public static final String KEY_TYPE_VAL = "typeVal";
	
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
	public static final String KEY_BAYADA_EDITED_AND_SENT = "edited_sent";
	public static final String KEY_BAYADA_CLONED = "clone";
	public static final String KEY_BAYADA_CAREGIVERNAME = "caregiver_name";
	public static final String KEY_BAYADA_CAREGIVERID = "caregiver_id";
	
		
    /**
     * This is shared by all instances, so one adapter's transaction state is visible to every
     * other.
     */
    protected static boolean bInTransaction = false;

	/** For decrypting table temp. */
	public static final String TBL_SUFFIX_DECRYPTED = "_decrypted";
	public static final String TBL_SUFFIX_ORG = "_org";
	
	public static final String CAPTION_CHECK_COL_NAME = "CaptionCheck";
	
	private static String added = "Added";
	
	private static String saved = "Saved";
	
	private static String submitted = "Submitted";
	
	private static String submitted_non_media = "Submitted non-media";
    
    protected Context mCtx;
	
	private FileDbAdapter fileDb;
	
	/** Base name of the database. */
	public static String DATABASE_NAME = "data";
	
	public static final String BACKUP_EXTENSION = ".db";
	private final String BACKUP_SEPARATOR = ",";
	
	/** Memory database. */
	private static SQLiteDatabase memoryDatabase;
	
	public static boolean DATABASE_BACKUP_FLAG = false;	
	public static boolean TRANSACTION_FLAG = false;	

	protected FileDbAdapter()
	{
	}
	
	public FileDbAdapter(Context context_) 
	{
		mCtx = context_;		
		// Use the encrypted database when SQLite encryption is enabled.
		boolean useCipher = EncryptionUtils.ENABLED && EncryptionUtils.ENABLED_SQLITE;
		// Both flags must be set to choose the cipher implementation. Otherwise the normal one is
		// used.
		if (useCipher)
		{
			fileDb = new FileDbAdapterCipher();
		}
		else
		{
			fileDb = new FileDbAdapterNormal();
		}
		// The delegate is created through its own constructor and needs the context set here
		// before open() is called.
		fileDb.mCtx = mCtx;		
	}
	
	
	// Waits up to 10 minutes for a running transaction to finish.
	public void waitForTransaction() {
		try {
			int seconds = 0;
			while (isInTransaction()) {
				// The limit is 600 one-second sleeps, about 10 minutes. After that the caller goes
				// ahead even if the transaction is still running.
				if (seconds >= 60 * 10) {
					break;
				}
				Thread.sleep(1 * 1000L);
				seconds++;
			}
			// A nonzero count means the caller was blocked. The stack trace shows who was waiting.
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
		// open() waits for any running transaction before opening the delegate, so the two do not
		// overlap.
		waitForTransaction();
		fileDb.open();
		// The memory database is attached after every successful open, so queries can reach it
		// through this connection.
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
			// The second attempt does not attach the memory database. So if it succeeds, the
			// adapter is open without the attachment made in the first attempt.
			try {
				waitForTransaction();
				Log.i(t, "openReadOnly 2nd time");
				fileDb.openReadOnly();
			} catch (Exception e2) {
				Log.e(t, "openReadOnly Exception!!");
				e2.printStackTrace();
				// The dialog is built on a new thread that gets its own Looper, so it can be shown
				// from a caller that may not be on a thread with a Looper. Looper.loop() keeps
				// that thread alive until its looper quits.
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
											// Closing the dialog ends the Activity, because it
											// cannot work without its database.
											if (mCtx instanceof Activity) {
												((Activity) mCtx).finish();
											}
										}
									});
							Log.i(t,
									"openReadOnly show dialog mCtx:" + mCtx);
							// The dialog is shown only for an Activity context that is not
							// finishing. For any other context the failure is only logged.
							if (mCtx instanceof Activity) {
								if (!((Activity) mCtx).isFinishing()) {
									mAlertDialog.show();
								}
							}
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

		return this;
	}	
	
	
	/**
	 * Opens the restore database activity when database backup is enabled
	 */
	protected void openRestoreDBActivity()
	{
		// Restore only runs when backups are enabled, since without them there is no backup to
		// restore from.
		if(!DATABASE_BACKUP_FLAG){
			Log.i(t, "openRestoreDBActivity DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
			return;
		}
		
		Intent i = new Intent(this.mCtx.getApplicationContext(), RestoreDatabaseActivity.class);
		// NEW_TASK is required because the intent is started from a Context that may not be an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.mCtx.startActivity(i);
		
		// The calling Activity is finished so it does not stay on top of the restore screen.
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
		
		Cursor mCursor =
				fileDb.queryDb(true, DATABASE_TABLE, null, 
						KEY_ID + "=" + "'" + rowId + "'", null, null, null, null, null);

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
     			  StringBuffer lsColumnName = new StringBuffer();
     			StringBuffer lsData = new StringBuffer();
     			
     		    for(int i=0; i<cursor.getColumnCount(); i++) {
     		    			        	
     		        if(i>0){
     		        	lsData.append(",");
     		        	lsColumnName.append(",");
     		        }

     		        lsData.append("\"");
     		        // Only the row the cursor is currently on is written. Callers must position
     		        // the cursor first, as fetchFileById does with moveToFirst.
     		        lsData.append(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
     		        lsData.append("\"");
     		        lsColumnName.append(cursor.getColumnName(i));
     		        // rename filename extension to db to pass the android validation
    		        if(cursor.getColumnName(i).equals(KEY_FILEPATH)){
    		        	String lsFilePath = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)));
    		        	// The file name comes from the record's own path, so the passed filename
    		        	// is replaced: "/forms/a.xml" gives "/forms/a.db". The "+1 -1" leaves the
    		        	// index on the dot, so the dot is dropped before BACKUP_EXTENSION is
    		        	// appended. If several columns were named KEY_FILEPATH, the last one would
    		        	// win.
    		        	int index = lsFilePath.lastIndexOf(".") +1 -1; // remove '.xml'
    		        	filename = lsFilePath.substring(0, index) + BACKUP_EXTENSION;
    		        	Log.i(t,"exportCursorToFile filename: " + filename);
    		        }
    		        	
     		    }

     		    Log.i(t, "exportCursorToFile data: " + lsData);
     		    
     		    File fileFilename = new File(filename);
     		    if(fileFilename.exists()){
     		    	fileFilename.delete();
     		    }
     		
     		    // The writer opens in append mode, but any old file was deleted just above, so
     		    // each export holds exactly two lines: the column names, then one quoted data row.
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
	     // This is a no-op unless DATABASE_BACKUP_FLAG is set. The same gate guards every backup
	     // method here.
	     if(!DATABASE_BACKUP_FLAG){
	    		Log.i(t, "backupMobileAccountToFile DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return;
	    }
		  	     	
	     // The path is fixed, so each backup overwrites the last one. restoreMobileAccount reads
	     // this same name, and the two must stay in step.
	     String filename = GlobalConstants.APP_PATH + "mobile" + BACKUP_EXTENSION;
	     Log.i(t,"backupMobileAccountToFile filename:" + filename);
	    
	     try{
	    	 
	    	Cursor cursor = fetchMobile();
	    	
			// With no mobile rows, nothing is exported, and any earlier mobile backup file is
			// kept.
			if( cursor != null && cursor.getCount() > 0 ) {
			
				exportCursorToFile(cursor,filename);
		
				// The cursor is closed only when it had rows. An empty cursor, or one open when an
				// exception is thrown, is not closed here.
				cursor.close();
			}
			
	     }
	     catch (Exception e) {
    		Log.e(t, "backupMobileAccountToFile Error:");
     		e.printStackTrace();
    	}
	}

	private void restoreMobileAccount(){
	     
	     String filename = GlobalConstants.APP_PATH + "mobile" + BACKUP_EXTENSION;
	     Log.i(t,"restoreMobileAccount filename:" + filename);
	    
	     try{
	    	 // The mobile account is restored from the file written by backupMobileAccountToFile
	    	 // into the "mobile" table.
	    	 restoreFileToTable(filename,"mobile");	 
	     }	     
	     catch (Exception e) {
    		Log.e(t, "restoreMobileAccount Error:");
     		e.printStackTrace();
    	}
	}
	 public void backupRecordToFile(long filesId) {
		  	     	
	     if(!DATABASE_BACKUP_FLAG){
	    		Log.i(t, "backupRecordToFile DATABASE_BACKUP_FLAG:" + DATABASE_BACKUP_FLAG);
	    		return;
	    }
		 
	     Log.i(t,"backupRecordToFile recordId:" + filesId);
	     Cursor cursor = null;
	     try{
	    	cursor = fetchFileById(filesId);
			// When encryption is enabled, no plain-text copy of the record is written. The empty
			// filename is always replaced inside exportCursorToFile, which takes the name from the
			// record's path column.
			if( cursor != null && !EncryptionUtils.ENABLED) {			  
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
	    	Cursor cursor = fetchFilesByPath(filepath_, null);
	    	
			if( cursor != null && cursor.getCount() > 0 ) {			  
				// getInt returns an int, which widens to long, so this calls the public
				// backupRecordToFile(long) overload and not this String overload. It backs up the
				// row the cursor is currently on.
				backupRecordToFile(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			}
			
			// isClosed is checked so that a cursor closed elsewhere is not closed twice.
			if( cursor != null && !cursor.isClosed() )
				cursor.close();
	     }
	     catch (Exception e) {
    		Log.e(t, "backupRecordToFile Error:");
     		e.printStackTrace();
    	} 
	}
	
	
}
