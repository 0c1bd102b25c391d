/*
 * Uploads support files to mUrl on a background thread, sending one multipart request per path
 * given to execute and reporting a list of result codes to the listener. Before execution the
 * caller sets the context, server URL, approximate date, description and contact email through the
 * setters. doInBackground reads those values along with the mobile key, stored phone number, app
 * version and device data. Each file gets a MIME type from its extension, with .sqlite files
 * zipped first, and files over MAX_BYTES are skipped. onPostExecute or onCancelled then passes
 * results to the listener under the instance lock that setSendSupportLogListener also takes.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.ZipFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Background task that uploads support log files, one request per file.
 */
public class SendSupportLogTask extends AsyncTask<String, Integer, ArrayList<String>> {

	private static String logTag = "SendSupportLogTask";
	/**
	 * Upper bound in bytes for one uploaded file: 5242880 - 1024 = 5241856, so a 5,242,000-byte
	 * file is skipped while a 5,000,000-byte one is sent.
	 */
	public static long MAX_BYTES = 5242880 - 1024; // 5MB - 1024 bytes

	public static String LOG_TYPE_CRASH = "Crash";
	public static String LOG_TYPE_HEART_BEAT = "Heartbeat";
	public static String LOG_TYPE_CUSTOMER = "Customer";

	

	/**
	 * Values for mAction; within this class only ACTION_CHECK_BIGFILE is ever compared, in the
	 * per-file size check.
	 */
	public static String ACTION_CHECK_BIGFILE = "check_big_file";
	public static String ACTION_BIGFILE = "big_file";
	public static String ACTION_NO_CHECK_FIRST_BIGFILE = "check_first_big_file";
	public static String ACTION_OK_ALL_BIGFILE = "ok_all_big_file";
	public static String ACTION_UPLOAD_CANCELLED = "upload_cancelled";
	public static String ACTION_UPLOAD_FAILDED = "upload_failed";
	public static String ACTION_UPLOAD_DELETED = "upload_deleted";

	SendSupportLogListener mStateListener;

	private String mAction = ACTION_CHECK_BIGFILE;

	String mUrl;
	private Context mContext;

	/**
	 * Status of the most recent request, -1 until one completes; with several files it holds the
	 * last file's code, and onCancelled logs it.
	 */
	private int mResponseCode = -1;

	private String mLogType = LOG_TYPE_CUSTOMER;

	
	private Date mApproxDateTime;
	private String mDescription;
	private String mContactEmail;
	

	public void setActivity(Context c) {
		mContext = c;
	}

	public void setLogType(String type) {
		mLogType = type;
	}

	public Date getApproxDateTime() {
		return mApproxDateTime;
	}

	public void setApproxDateTime(Date mApproxDateTime) {
		this.mApproxDateTime = mApproxDateTime;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getContactEmail() {
		return mContactEmail;
	}

	public void setContactEmail(String mContactEmail) {
		this.mContactEmail = mContactEmail;
	}

	/**
	 * Returns a flat list of string codes built file by file: an empty entry for a skipped file, a
	 * 900 or a 200, "2" for 404, "3" for 500 and "11" for any other status. A 200 also appends the
	 * clientLogKey when the response JSON has one. Any exception stops the remaining files and
	 * replaces the whole list with a single "11".
	 */
	@Override
	protected ArrayList<String> doInBackground(String... params) {
		ArrayList<String> results = new ArrayList<String>();
		HttpConnUtil conn = null;
		boolean is_big_file = false;
		double check_sum = 0;
		try {

			// A task cancelled before it starts returns an empty list without touching the
			// network.
			if (isCancelled()) {
				Log.e(logTag, "Send Log is cancelled.");
				return results;
			}
			try {
				// /////////////////////////////////////////////////
				// build entity
				String key = CommonUtils.getInstance().getMobileKey(mContext);

				String mobile = getMobileNumber();
				String appver = CommonUtils.getInstance().getAppVersion(
						mContext);

				String osver = android.os.Build.VERSION.RELEASE;
				String device_model = android.os.Build.MODEL;
				// The pattern puts a literal T between date and time and ends with a numeric zone
				// offset such as +0000; mApproxDateTime must be set through setApproxDateTime
				// before execution.
				String datetime = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
						.format(mApproxDateTime);

				// Metadata is gathered before this check, so even a call with no paths reads the
				// key, phone number and version first.
				if (params == null || params.length == 0) {
					Log.e(logTag, "There is no file to send");
					return results;
				}
				for (String currentPath : params) {
					File currentFile = new File(currentPath);
					FileBody fbody = null;
					// The MIME type comes only from the path suffix; a path with no known suffix
					// gets FileBody's default type.
					if (currentPath.endsWith(".log") || currentPath.endsWith(".txt") || currentPath.endsWith(".csv")) {
						//MIME type for log: text
						fbody = new FileBody(currentFile, "text");
					} else if (currentPath.endsWith(".xml")) {
						// text/xml
						fbody = new FileBody(currentFile, "text/xml");
					} else if (currentPath.endsWith(".zip")) {
						// application/zip
						fbody = new FileBody(currentFile, "application/zip");
						Log.d(logTag, "application/zip");
					} else if (currentPath.endsWith(".sqlite")){
						//ZIP file then send
						String zipFile = currentPath.replace(".sqlite", ".zip");
						ZipFileUtils.getInstance().zip(new String[]{currentPath}, zipFile);
						currentFile = new File(zipFile);
						fbody = new FileBody(currentFile, "application/zip"); 
						currentPath = zipFile;
						Log.d(logTag, "zip sqlite: application/zip");
					}
					else {
						fbody = new FileBody(currentFile);
					}

					// files above the size limit are skipped
					if (fbody.getContentLength() > MAX_BYTES) {
						Log.i(logTag, "File " + currentFile.getName());
						results.add("");
						continue;
					}

					// A fresh connection is built for each file so parts never carry over between
					// requests; conn keeps only the latest one.
					conn = new HttpConnUtil(mUrl);
					Log.i(logTag, "URL: " + mUrl);
					Log.i(logTag, "mobilekey: " + key);
					Log.i(logTag, "mobilenumber: " + mobile);
					Log.i(logTag, "appver: " + appver);
					Log.i(logTag, "osver: " + osver);
					Log.i(logTag, "device_model: " + device_model);
					Log.i(logTag, "fileName: " + currentPath);
					Log.i(logTag,
							"deviceID: "
									+ CommonUtils.getInstance().getDeviceID(
											mContext));
					// Every request repeats the same device and report fields; only fileName, the
					// file part and checksum differ from file to file.
					conn.addPart("id", new StringBody(key));

					conn.addPart("mobilenumber", new StringBody(mobile));

					conn.addPart("appver", new StringBody(appver));

					conn.addPart("osver", new StringBody(osver));

					conn.addPart("device_model", new StringBody(device_model));

					conn.addPart("fileName", new StringBody(currentPath));

					conn.addPart("datetime", new StringBody(datetime));
					conn.addPart("desc", new StringBody(mDescription));
					conn.addPart("email", new StringBody(mContactEmail)); 
					conn.addPart("type", new StringBody(mLogType));
					
					if (fbody.getContentLength() > MAX_BYTES && mAction.equals(ACTION_CHECK_BIGFILE)) {
						Log.i(logTag, "file "
								+ currentFile.getName() + " is too big");
						is_big_file = true;
					} else {
						conn.addPart("log_submission_file", fbody);
						// check_sum holds the byte count of this file only, so each request
						// carries the size of the file it uploads.
						check_sum = fbody.getContentLength();
						Log.i(logTag, "added log file " + currentFile.getName());
					}

					if (is_big_file) {
						results.add("");
						continue;
					}
					Log.i(logTag, "Check sum :" + check_sum);
					try {
						// The checksum is sent as the text of a double, so a 1234-byte file sends
						// "1234.0".
						conn.addPart("checksum", new StringBody("" + check_sum));
					} catch (Exception e) {
						Log.e(logTag, "Sent file is not valid (Check sum)");
						throw new Exception("Sent failed");
					}
					// Sends the request synchronously on this background thread; the response code
					// and body are read right after.
					conn.excecute();
					mResponseCode = conn.getReponseCode();
					Log.i(logTag, "Response code:" + mResponseCode);

					if (mResponseCode == 404) { // Page not found
						results.add("2");
					} else if (mResponseCode == 500) { // Server error
						results.add("3");
					} else if (mResponseCode == 900) {
						results.add("");
					} else if (mResponseCode != 200) {
						results.add("11");
					} else {
						results.add("");
						// Server response JSON object
						JSONObject jobj = new JSONObject(conn.getOuputStr());
						if (jobj.has("clientLogKey")) {
							Log.i(logTag, jobj.toString());
							results.add(jobj.getString("clientLogKey"));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Clearing drops the codes already gathered for earlier files, so callers see one
				// "11" and cannot tell which file failed.
				results.clear();
				results.add("11");
			}
			return results;

		} finally {

		}
	}
	
	/**
	 * Reads the phonenumber column from fetchMobile and returns an empty string when the cursor
	 * has no rows; the finally closes the cursor first and then the read-only database.
	 */
	private String getMobileNumber(){
		FileDbAdapter dbHelper = new FileDbAdapter(mContext);
		dbHelper.openReadOnly();
		Cursor mobileCursor = null;
		try {
			mobileCursor = dbHelper.fetchMobile();
			if(mobileCursor.getCount() > 0){
				return mobileCursor
						.getString(mobileCursor
								.getColumnIndex("phonenumber"));	
			}
		} finally {
			try {
				mobileCursor.close();
			} finally {
				dbHelper.closeReadOnly();
			}
		}
		return "";
	}

	/**
	 * Runs on the UI thread after doInBackground and passes the result list unchanged to the
	 * listener, if one is set; the lock pairs with setSendSupportLogListener.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> results) {
		synchronized (this) {
			try {
				Log.i(logTag, "onPostExecute");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null)
				mStateListener.sendComplete(results);
		}
	}

	/**
	 * On cancellation the listener always receives a new empty list, whatever mResponseCode holds.
	 */
	@Override
	protected void onCancelled() {
		synchronized (this) {
			try {
				Log.i(logTag, "onCancelled");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null) {
				Log.i(logTag, "onCancelled Response code: " + mResponseCode);
				if (mResponseCode == 900) {
					mStateListener.sendComplete(new ArrayList<String>());
				} else {
					mStateListener.sendComplete(new ArrayList<String>());
				}
			}
		}
	}

	public void setSendSupportLogListener(SendSupportLogListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}

	/**
	 * Stores an action name; only ACTION_CHECK_BIGFILE, the default, is tested in doInBackground.
	 */
	public void setUploadAction(String action) {
		mAction = action;
	}

	public void setUploadServer(String url) {
		mUrl = url;
	}
	
	
}
