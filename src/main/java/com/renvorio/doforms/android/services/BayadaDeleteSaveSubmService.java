/*
 * Removes saved submissions that have been stored longer than a configurable number of hours, and
 * keeps that number in step with a server setting. onCreate takes the stored hours as TIMER_PERIOD
 * in milliseconds, then refreshes the value from the server on the timer's thread. onStart runs
 * one sweep at once and schedules mainTask, which sweeps again and reschedules itself.
 * deleteSavedSubm reads the period afresh from preferences on every call, so a value saved by
 * getDeleteInterval takes effect on the next sweep. The static timer, sendingFlag and TIMER_PERIOD
 * are shared by the service thread and the timer thread.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class BayadaDeleteSaveSubmService extends Service {
	private static final String TAG = "BayadaDeleteSaveSubmService";
	public final static String BAYADA_DELETE_SAVED_SUBM_PREFS_NAME = "BAYADA_DELETE_SAVED_SUBM";
	/**
	 * A java.util.Timer runs all of its tasks one after another on a single background thread, so
	 * the interval fetch and the timed sweeps never overlap each other.
	 */
	private static Timer timer = new Timer();
	public static final String BROADCAST_ACTION = "com.renvorio.doforms.android.services.displayevent";
	public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.valueevent";
	/**
	 * Set by mainTask before a sweep and cleared at the end of deleteSavedSubm, so a timed sweep
	 * is skipped while another is marked as running.
	 */
	static boolean sendingFlag = false;
	/**
	 * Hours, kept as text because preferences store the interval as a string; 240 hours is
	 * 864,000,000 ms.
	 */
	static String DEFAULT_INTERVAL = "240";

	/**
	 * Milliseconds; 0 means no sweep is scheduled and nothing is old enough to delete.
	 */
	public static long TIMER_PERIOD = 0;
	

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		timer = new Timer();
		
		// The stored interval serves at once; the server's is fetched on the timer's thread, as
		// Android allows no network access on the main thread, and is stored for later passes.
		TIMER_PERIOD = BayadaDeleteSaveSubmService.getDeleteInterval2(this);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TIMER_PERIOD = BayadaDeleteSaveSubmService.getDeleteInterval(BayadaDeleteSaveSubmService.this);
			}
		}, 0);
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		
		// The timer is scheduled before the sweep, because the sweep itself reloads TIMER_PERIOD
		// from preferences.
		startTimer();
		
		//check the date time of the file path
		deleteSavedSubm(this);
		
	}

	private void startTimer() {

		if(timer != null && BayadaDeleteSaveSubmService.TIMER_PERIOD > 0){
			Log.d(TAG, "startTimer TIMER_PERIOD : " + BayadaDeleteSaveSubmService.TIMER_PERIOD);
			// This is a one-shot delay rather than a repeating period; mainTask calls startTimer
			// again to keep the cycle going.
			timer.schedule(new mainTask(), BayadaDeleteSaveSubmService.TIMER_PERIOD);
		}

	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (timer != null) {
			timer.cancel();
			// The field is nulled because a cancelled Timer rejects new tasks, and startTimer
			// checks for null before scheduling.
			timer = null;
		}
		sendingFlag = false;
	}
	

	private class mainTask extends TimerTask {
		@Override
		public void run() {
			try {

				Log.e(TAG, "Service Task runs: ");
				
				if(!sendingFlag){
					
					sendingFlag = true;
					
					deleteSavedSubm(BayadaDeleteSaveSubmService.this);
				}
			
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e(TAG, "Service Task done: ");
			// Reschedules only once the sweep has cleared the flag.
			if (!sendingFlag) {
				startTimer();
			}
		}     
	}
	
	/**
	 * Returns how many records were removed and broadcasts BROADCAST_ACTION only if that count is
	 * above zero. A row whose date cannot be parsed, or whose removal throws, is logged and
	 * skipped without stopping the loop.
	 */
	public static int deleteSavedSubm(Context container ){
		CommonUtils.getInstance().printStackTrace("deleteSavedSubm");
		Log.d(TAG, "deleteSavedSubm");
		TIMER_PERIOD = getDeleteInterval2(container);
		Log.i(TAG, "deleteSavedSubm schelduled in: "  + BayadaDeleteSaveSubmService.TIMER_PERIOD);
		
		int numberOfDeletedFiles = 0;
		FileDbAdapter fda = new FileDbAdapter(container);
		fda.open();
		try{
			Cursor cur = fda.fetchBayadaFiles(
					"createdate"
					+ " ASC");
			try{
				cur.moveToFirst();
				while (cur.isAfterLast() == false) {
					String createDate = cur.getString(cur.getColumnIndex("createdate"));
					
					try{
						// Dates are stored as yyyyMMddHHmmss, so an entry created at 20:00 with a
						// 240-hour period qualifies for deletion ten days later at the same time.
						Date dt = new SimpleDateFormat("yyyyMMddHHmmss").parse(createDate);
						Date dt_now = new Date();
						long diff = dt_now.getTime() - dt.getTime();
						
						String path = cur.getString(cur.getColumnIndex("path"));
						
						// An interval of 0 (none set, or not a number) deletes nothing, as startTimer then schedules nothing.
						if(TIMER_PERIOD > 0 && TIMER_PERIOD <= diff){
							// Removes the whole folder that holds the file. A path with no "/"
							// throws here, so that row is skipped.
							String directoryPath = path.substring(0, path.lastIndexOf("/"));
							// The record is updated before its folder and row are deleted, passing
							// an empty string with the row's sms_key.
							fda.updateFile(path, "", cur.getString(cur.getColumnIndex("sms_key")));
							FileUtils.deleteFolder(directoryPath);
							String keyId = cur.getString( cur.getColumnIndex("_id"));
							fda.deleteFile(Long.valueOf(keyId));
							
							
							numberOfDeletedFiles++;
							Log.i(TAG, "deleteSavedSubm path: " + path 
									+ ", " + diff 
									+ ", keyId:"
									+ keyId);
						}
						
					}catch(Exception e){
						Log.i(TAG, "deleteSavedSubm error: ");
						e.printStackTrace();
					}
					
					cur.moveToNext();
				}
			}finally{
				// The cursor is closed before the adapter, and each is closed even if the loop
				// throws.
				cur.close();
			}		
			
		}finally{
			fda.close();
		}
		
		Log.d(TAG, "deleteSavedSubm count:" + numberOfDeletedFiles);
		if(numberOfDeletedFiles > 0){
			Intent intent = new Intent(BROADCAST_ACTION);
            container.sendBroadcast(intent);
		}
		
		sendingFlag = false;
		return numberOfDeletedFiles;
	}

	
	public static void setDeleteInterval(Context container, String deleteInterval){
		SharedPreferences preference = container.getSharedPreferences(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preference.edit();
		prefEditor.putString(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, deleteInterval);
		prefEditor.commit();
		
	}

	/**
	 * Converts the stored hour count to milliseconds without any network access. Blank or
	 * non-numeric text yields 0; for example " 24 " gives 86,400,000.
	 */
	public static long getDeleteInterval2(Context container){
		SharedPreferences preference = container.getSharedPreferences(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);
		String deleteIntervalStr = preference.getString(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, DEFAULT_INTERVAL);
		Log.d(TAG, "getDeleteInterval2 deleteInterval:" + deleteIntervalStr);
		long deleteInterval = 0;
		try{
			if(!"".equals(deleteIntervalStr)){
				deleteInterval = Long.parseLong(deleteIntervalStr.trim());
			}
		}catch(NumberFormatException ne){
			return deleteInterval;
		}	
		
		deleteInterval =  deleteInterval * 60 * 60 * 1000;
		Log.d(TAG, "getDeleteInterval2 :" + deleteInterval);
		return deleteInterval;
	}
	
	/**
	 * Downloads the server settings to a file, takes the first array element with a non-null
	 * autoDelSubmissionClientTerminal, saves it as the new hour count and returns it in
	 * milliseconds. On any download or parse failure it falls back to the stored value.
	 */
	public static long getDeleteInterval(Context container){
		SharedPreferences preference = container.getSharedPreferences(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);
		String deleteInterval = preference.getString(BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, DEFAULT_INTERVAL);
		
		String url = "http://device-settings.example/api/DeviceSettingApi";

		Log.i(TAG, "getDeleteInterval url:" + url);
		String hour = "";
		try{					

			FileUtils.createFolder(GlobalConstants.REPORT_PATH);
			String filePath = GlobalConstants.REPORT_PATH + "deleteinterval.xml";
			File file = new File(filePath);
			// An old copy is deleted first, so a failed download cannot be mistaken for fresh
			// data.
			if ( file.exists())
				file.delete();

			boolean ret = CommonUtils.getInstance().downloadFileToTemp(url, filePath, null);
			
			if(ret){
				try{
					file = new File(filePath);
					FileInputStream fIn = new FileInputStream(file);

					String textJson;
					StringBuffer buffer = new StringBuffer("");
					byte[] buff = new byte[1024];     
					int byteReader;
					while ((byteReader = fIn.read(buff)) != -1) {
						buffer.append(new String(buff, 0, byteReader));
					}
					textJson = buffer.toString();
					
					Log.i(TAG, "getDeleteInterval textJson:" + textJson);
					// The response is a bare JSON array, so it is wrapped as the value of a key to
					// be read through JSONObject.
					String  jsonStrings = "{ \"aaa\" :" + textJson +  "}";

					JSONObject oneObject = new JSONObject(jsonStrings);

					JSONArray oneObjArray = oneObject.getJSONArray("aaa");


					for(int i =0; i < oneObjArray.length(); i++){
						JSONObject jsonObject2 = oneObjArray.getJSONObject(i);
						if( ! jsonObject2.isNull("autoDelSubmissionClientTerminal")){

							hour = jsonObject2.getString("autoDelSubmissionClientTerminal").trim();
							deleteInterval = "getDeleteInterval deleteInterval(hour):" + hour; 
							Log.d(TAG, deleteInterval);
							setDeleteInterval(container, hour);
							// Overwrites the log text assigned above, so the parsed hours are what
							// get converted below.
							deleteInterval = hour;
							break;
						}	

					}
				}catch(Exception e){	
					e.printStackTrace();
				}	
			}
		} catch (Exception e) {
			Log.e(TAG, "getDeleteInterval acme error :");
			e.printStackTrace();	
		}

		Log.d(TAG, "getDeleteInterval deleteInterval:" +deleteInterval);
		long hourMileSecond = 0;
		try{
			if(!"".equals(deleteInterval)){
				// Parsed as an int, so an hour count outside the int range counts as non-numeric
				// and returns 0.
				hourMileSecond = Integer.parseInt(deleteInterval.trim());
			}
		}catch(NumberFormatException ne){
			return 0;
		}	
		
		//hours to milliseconds
		hourMileSecond = hourMileSecond * 60 * 60 * 1000;
		// For example, 48 hours becomes 172,800,000 ms.
		return hourMileSecond;
	}
	
}
