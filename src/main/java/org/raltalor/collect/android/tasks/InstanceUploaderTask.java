/*
 * Uploads completed form records in the background, one record per path argument, and reports a
 * result entry for each record to a listener. For each record it collects the XML and media files
 * from the record's folder and from the matching internal-storage folder, then makes up to three
 * kinds of multipart posts to the upload server. The first post sends the XML and receives the
 * record's sms key, the next posts send each media file with that key, and a final post marks the
 * record completed. Result entries are string arrays of path, action or status, and key or
 * message. The task reads them back in onPostExecute or onCancelled, together with the shared
 * response codes, sms key and current path. The context, server URL, listener, media flag and
 * upload action are set through the setters before the task is executed.
 */
package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.obvovan.sdk.lmprinter.R;
import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.ZipFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Background task for uploading completed forms.
 */
public class InstanceUploaderTask extends
        AsyncTask<String, Integer, ArrayList<String[]>> {

	/**
	 * Action codes written into the second slot of a result entry when a record fails, is deleted
	 * on the server, is too big, is rejected as invalid or is set aside for a geofence; a success
	 * entry carries an empty string or NON_MEDIA_SENT there instead.
	 */
	public static String ACTION_UPLOAD_COMPLETED_FAILDED = "upload_completed_failed";
	public static String ACTION_UPLOAD_FAILDED = "upload_failed";
	public static String ACTION_UPLOAD_DELETED = "upload_deleted";
	public static String ACTION_UPLOAD_CANCELLED = "upload_cancelled";
	public static String ACTION_BIGFILE = "big_file";
	public static String ACTION_INVALID_DATA = "invalid_data";
	/**
	 * Values for mAction. Only ACTION_CHECK_BIGFILE turns on the per-file size check;
	 * ACTION_NO_CHECK_FIRST_BIGFILE skips it and is switched back to ACTION_CHECK_BIGFILE once a
	 * record reaches the end of its loop body.
	 */
	public static String ACTION_OK_ALL_BIGFILE = "ok_all_big_file";
	public static String ACTION_CHECK_BIGFILE = "check_big_file";
	public static String ACTION_NO_CHECK_FIRST_BIGFILE = "check_first_big_file";
	public static String ACTION_ADD_TO_PENDING_FOR_GEOFENCE = "add_to_pending_for_geofence";
	private static String logTag = "InstanceUploaderTask";
	
	/**
	 * The size check is on by default, so an oversized file stops the batch unless the caller sets
	 * another action first.
	 */
	private String mAction = InstanceUploaderTask.ACTION_CHECK_BIGFILE;

	/**
	 * Base URL for the record, media and completed-status posts of every record.
	 */
	String mUrl;

	/**
	 * When false, media files are never queued and a record that has media is reported with
	 * NON_MEDIA_SENT as its status.
	 */
	boolean bSendMediaOk;

	/**
	 * One entry per record handled; onCancelled reads and extends the same list, so it is created
	 * at the start of doInBackground.
	 */
	ArrayList<String[]> uploadedIntances;

	InstanceUploaderListener mStateListener;

	/**
	 * Path of the record being processed; onCancelled uses it to add an entry for a record that
	 * was interrupted before it got one.
	 */
	private String mCurrentValue = "";

	private Context mContext;

	/**
	 * Sms key of the current record, first taken from the database and then replaced by the key
	 * the server returns; it also names the SharedPreferences file that records which media were
	 * sent.
	 */
	private String mSmsKey = "";

	/**
	 * -1 means no usable response yet; it holds the first post's code until it is reset, and then
	 * the completed-status post's code.
	 */
	private int mResponseCode = -1;

	/**
	 * Set to HTTP_CREATED at the start of each record, so a record with no media passes the final
	 * success test on the first post and the completed post alone.
	 */
	private int mResponseCodeMedia = -1;
	
	/**
	 * Set to false only while the first post of a record that has no sms key is running, and back
	 * to true before each record and before its media phase.
	 */
	public boolean isCancellable = true;
	
	/**
	 * Count of media files queued for the current record, reset at the start of each record.
	 */
	private int mediaCount = 0;

	/**
	 * No setup happens here; setActivity, setUploadServer and setUploaderListener must be called
	 * before execute for the task to work.
	 */
	public InstanceUploaderTask() {

	}

	public void setUploadServer(String url) {
		mUrl = url;
	}

	public void setMediaSendOK(boolean ok) {
		bSendMediaOk = ok;
	}

	/**
	 * Status stored in a success entry when media files were left out because bSendMediaOk was
	 * false.
	 */
	public static String NON_MEDIA_SENT = "non-media sent";
	public static String MEDIA_SENT_FAILED = "media sent failed";

	/**
	 * The context is used for the database adapters, SharedPreferences, string resources and the
	 * helper calls, so it must be set before execute.
	 */
	public void setActivity(Context activity) {
		mContext = activity;
	}

	/**
	 * Each value is the path of a record's XML file. Records are handled in order, and each one
	 * normally adds exactly one entry to the result list. A cancel check before each record and
	 * between media files returns the partial list. A too-big file ends the batch early, so later
	 * records get no entry.
	 */
	@Override
	protected ArrayList<String[]> doInBackground(String... values) {
		uploadedIntances = new ArrayList<String[]>();
		int len = values.length;
		CommonUtils.getInstance().traceInfoInAction(mContext, "Send");
		// Set by any oversized file of the current record; the batch breaks out of the outer loop
		// as soon as a record's files have all been scanned with this flag set.
		boolean bigFile = false;
		// The label lets the big-file branch stop the whole batch instead of moving on to the next
		// record.
		outer: for (int i = 0; i < len; i++) {
			if(isCancelled())
			{
				Log.e(logTag,
						"upload cancel 1");
				return uploadedIntances;
			}
			// Stays empty until the server returns a key; at the end it decides between
			// ACTION_UPLOAD_FAILDED and ACTION_UPLOAD_COMPLETED_FAILDED for a failed record.
			String id = "";
			// Form name looked up from the database, used only by the reporting calls at the end
			// of the loop body.
			String accountProject = "";
			try {
				mediaCount = 0;
				ArrayList<File> mediaFiles = new ArrayList<File>();
				long checkSum = 0;

				// Progress is reported as (record number, total) before any work, for example (2,
				// 5) for the second of five records.
				isCancellable = true;
				// publish current record
				publishProgress(i + 1, len);

				String urlString = mUrl;

				// Collects the parts of the first post; a new connection object is made for each
				// media post and for the completed post.
				HttpConnUtil httpConn = new HttpConnUtil(urlString);				

				// get instance file
				mCurrentValue = values[i];
				File instanceXML = new File(values[i]);

				// get media files
				File[] files;

				// The media code is set to HTTP_CREATED so records without media are not held back
				// by it.
				mResponseCode = -1;
				mResponseCodeMedia = HttpURLConnection.HTTP_CREATED;

				
				// Records under the dispatch folder are checked against the database before upload
				// and may be set aside instead of sent.
				if(instanceXML.getAbsolutePath().contains(GlobalConstants.DISPATCH_PATH))
				{
					boolean canSent = true;
					Log.i(logTag, "Check Geofene condition before send file: " + instanceXML.getAbsolutePath());
					FileDbAdapter fda = new FileDbAdapter(mContext);
					fda.openReadOnly();
					Cursor c1 = null;
					try {
						// Looks up the record row by its absolute path to read its type and sms
						// key.
						c1 = fda.fetchFilesByPath(instanceXML.getAbsolutePath(), null);
						if(c1 != null && c1.getCount() > 0) {
							String type = c1.getString(c1.getColumnIndex("type"));
							String smsKey = c1.getString(c1.getColumnIndex("sms_key"));
							Log.i(logTag, "Check Geofene condition before send file: Type "+type+ " Record Key "+smsKey );
							// Rows already marked pending for a geofence are not checked again.
							// For any other type, a positive value from getMaxSendDispatchAfter,
							// such as 5, adds the entry (path, ACTION_ADD_TO_PENDING_FOR_GEOFENCE,
							// key) and skips the upload.
							if(!"pending_for_geofence".equals(type) && !"pending_for_geofence_locked".equals(type)) {
								int dispatchAfter = fda.getMaxSendDispatchAfter(smsKey);
								if(dispatchAfter > 0) {
									Log.e(logTag, "There is not exited geofence for this record. Add to Pending "+ smsKey);
									uploadedIntances.add(new String[] { values[i],
											ACTION_ADD_TO_PENDING_FOR_GEOFENCE, smsKey});	
									canSent = false;
								}
							}
						}
					} catch (Exception e) {
						// the geofence check is optional; go on with the upload
					} finally {
						// The nested finally closes the database even if closing the cursor
						// throws.
						try {
							if(c1 != null && !c1.isClosed()) {
								c1.close();
							}
						}finally {
							fda.closeReadOnly();
						}	
					}
					
					// The continue skips the rest of the loop body, including the reporting block
					// at its end and the upload-action reset.
					if(!canSent) {
						continue;
					}
				}

				// All files next to the record's XML are candidates. listFiles returns null when
				// the folder cannot be listed, which becomes an ACTION_UPLOAD_FAILDED entry with
				// the message "Sent failed".
				File dir = instanceXML.getParentFile();
				files = dir.listFiles();

				if (files == null) {
					Log.e(logTag,
							"There is no file to send");
					throw new Exception("Sent failed");
				}

				// add the other notice files from internal storage
				String strInternalPath = values[i].replace(
						GlobalConstants.APP_PATH,
						GlobalConstants.INTERNAL_APP_PATH);

				// The internal-storage path is the record path with APP_PATH replaced by
				// INTERNAL_APP_PATH; files in its parent folder are sent along with the external
				// ones.
				File pathterminal = new File(strInternalPath);
				File[] files2 = pathterminal.getParentFile().listFiles();

				ArrayList<File> fileList = new ArrayList<File>();
				Log.i(logTag, "doInBackground internal folder:"
						+ strInternalPath);
				// The lists are merged only when the internal folder has files. For example, 3
				// external files and 2 internal files give 5 candidates, external first.
				if (files2 != null && files2.length > 0) {
					for (File f : files) {
						fileList.add(f);
					}
					for (File f : files2) {
						fileList.add(f);
					}

					files = fileList.toArray(new File[] {});

					Log.i(logTag,
							"doInBackground files2.lenght:" + files2.length + ", files.length:" + files.length);
				}

				// Any failure in this lookup, including a missing row or column, is turned into
				// "Sent failed" for this record.
				try
				{
					FileDbAdapter fda = new FileDbAdapter(mContext);				
					fda.openReadOnly();
					Cursor c = null;
					try
					{
						Log.i(logTag, "instance path :" 	+ instanceXML.getAbsolutePath());
						c = fda.fetchFilesByPath(instanceXML.getAbsolutePath(), null);
					
						// When a row exists, its project, form and form key find the form name,
						// and its sms key becomes the smskey part; with no row both stay empty.
						if(c.getCount() > 0)
						{		
							Cursor cProject = null;
							String projectId = c.getString(c.getColumnIndex("project_id"));
							String formId = c.getString(c.getColumnIndex("form_id"));
							String formKey = c.getString(c.getColumnIndex("form_key"));
							try
							{
								cProject = fda.fetchFormByProjectFormKey(projectId, formId, formKey);
								if(cProject != null && cProject.getCount() > 0)
								{
									accountProject = cProject.getString(cProject.getColumnIndex("form_name"));
								}
								else
								{
									accountProject = "";
								}
							}
							finally
							{
								// The form cursor is closed here and the record cursor in the
								// outer finally, so neither stays open when a read throws.
								if(cProject!= null )
								{
									cProject.close();
								}
							}
							
							Log.i(logTag, "smskey send:: " 	+ c.getString(c.getColumnIndex("sms_key")));
							
							mSmsKey = c.getString(c.getColumnIndex("sms_key"));
							Log.i(logTag, "smskey  send:: 1 mSmsKey:" + mSmsKey);
							// Keys equal to "sent failed", keys containing a space and keys with
							// the retrieve prefix are not real server keys, so an empty smskey is
							// sent in their place.
							if(mSmsKey.equalsIgnoreCase("sent failed") || mSmsKey.contains(" ") || CommonUtils.getInstance().containsRetrievePrefix(mSmsKey))
							{
								mSmsKey = "";
							}	
							Log.i(logTag, "smskey send:: 2 mSmsKey:" + mSmsKey);
							httpConn.addPart("smskey", new StringBody(mSmsKey));
						}
						else
						{
							httpConn.addPart("smskey", new StringBody(""));
							accountProject = "";
						}
					}
					finally
					{
						if(c!= null )
						{
							c.close();
						}
						fda.closeReadOnly();
					}
				}
				catch (Exception e) {
					Log.e(logTag,
							"Sent file is not valid (sms key)");
					throw new Exception("Sent failed");
				}

				// These hold the current file parts; fb is reused later for the XML that goes with
				// each media post.
				FileBody fb = null;
				FileBody media = null;
				HttpConnUtil httpConnMedia = null;
			
				
				Log.i(logTag, "action "
						+ mAction);
				// Stays empty unless media were skipped, in which case the success entry carries
				// NON_MEDIA_SENT.
				String sentStatus = "";
				String mobileKey = "";
				String encryptKey = "";					
				// Sum of the XML bytes added to the first post, sent as its checksum; media bytes
				// are not included. Because it is a double, a 2048-byte XML gives the text
				// "2048.0". The loop below sorts each file as a directory (skipped), an .xml file,
				// a media file by extension, an image backup by name, or anything else (logged and
				// left out).
				double checkSumDefault = 0;

				// for all files in the folder
				for (File f : files) {
					// if this is a directory, skip this item
					if (f.isDirectory()) {
						Log.e(logTag, "doInBackground not set folder:" + f.getName());
						continue;
					}

					// The extension test ignores case, so "RECORD.XML" also counts as the record
					// XML.
					if (f.getName().toLowerCase().endsWith(".xml")) {
						fb = new FileBody(f, "text/xml");
						
						try
						{
							// Slot 0 is the mobile key and slot 1 the encrypt attribute; either
							// can be null.
							String[] xmlResult = getMobileKeyFromXml(f);
							
							mobileKey = xmlResult[0];
							Log.i(logTag, "mobilekey: " 	+ mobileKey);

							// An XML without a mobile key falls back to the device's current key,
							// so the id part is never skipped for that reason.
							if (StringUtils.isNullOrEmpty(mobileKey)) {
								mobileKey = CommonUtils.getInstance().getMobileKey(mContext);
								Log.i(logTag, "get current mobilekey: " + mobileKey);
							}

							httpConn.addPart("id", new StringBody(mobileKey));
							
							if(EncryptionUtils.ENABLED)
							{
								encryptKey = xmlResult[1];	
								Log.i(logTag, "encrypt: " 	+ encryptKey);
								if(encryptKey != null && !encryptKey.equals(""))
								{
									Log.i(logTag, "encrypt: SEND 1" 	+ encryptKey);
									httpConn.addPart(EncryptionUtils.ENCRYPT, new StringBody(encryptKey));
								}
							}
						}
						catch (Exception e) {
							Log.e(logTag, "Sent file is not valid (mobile key)");
							throw new Exception(
									"Form is not the current version.");
						}

						// In check mode a file larger than MAX_BYTES is not added; its size goes
						// into checkSum for the big-file report. For example, a 40,000,000-byte
						// file is over the 31,455,232-byte limit.
						if (fb.getContentLength() > MAX_BYTES
								&& mAction.equals(ACTION_CHECK_BIGFILE)) {
							bigFile = true;
							Log.i(logTag, "file "
									+ f.getName() + " is too big");
							
							long currentSize = fb.getContentLength();
							
							checkSum += currentSize;
						} 
						else {
							
							// An accepted XML becomes instanceXML, so the media and completed
							// posts carry the same file that the first post sent.
							httpConn.addPart("xml_submission_file", fb);							

							checkSumDefault += fb.getContentLength();

							Log.i(logTag, "added xml file " + f.getName());
							instanceXML = f;
						}
					}
					else if(isMediaFileType(f))
					{
						// Media files pass the same size check. When media are allowed, a file
						// already recorded as sent under the current sms key is left out, so a
						// retry sends only the files that did not get through.
						media = new FileBody(f);

						if (media.getContentLength() > MAX_BYTES
								&& mAction.equals(ACTION_CHECK_BIGFILE)) {
							bigFile = true;
							Log.i(logTag, "file "
									+ f.getName() + " is too big");
							
							long currentSize = media.getContentLength();
							
							checkSum += currentSize;
						}
						else 
						{
							if(bSendMediaOk)
							{
								if(!isMediaFileSent(mSmsKey, f))
								{
									mediaFiles.add(f);
									Log.i(logTag, "added media file "
											+ f.getName());
								}
								else
								{
									Log.e(logTag, "NOT ADD due to sent media file "
											+ f.getName());
								}
							}
							else
							{
								// media is not sent; the record is reported as non-media sent
								sentStatus = NON_MEDIA_SENT;
							}
						}
					}
					else if(f.getName().contains(ImageWidget.IMAGE_BACKUP_EXT))
					{
						// A backup image is restored by renaming it to its name without
						// IMAGE_BACKUP_EXT, but only when no file of that name exists. The
						// restored file is then treated like a media file without an extension
						// check.
						String backup_path = f.getAbsolutePath().replace(ImageWidget.IMAGE_BACKUP_EXT, "");
						File backupFile = new File(backup_path);
						if(!backupFile.exists())
						{
							f.renameTo(backupFile);
							
							media = new FileBody(backupFile);

							if (media.getContentLength() > MAX_BYTES
									&& mAction.equals(ACTION_CHECK_BIGFILE)) {
								bigFile = true;
								Log.i(logTag, "file "
										+ backupFile.getName() + " is too big");
								
								long currentSize = media.getContentLength();
								
								checkSum += currentSize;
							}
							else
							{
								if(bSendMediaOk)
								{
									if(!isMediaFileSent(mSmsKey, backupFile))
									{
										mediaFiles.add(backupFile);
										Log.i(logTag, "added media BAK of file "
												+ f.getName());
									}
									else
									{
										Log.e(logTag, "NOT ADD due to sent media file "
												+ f.getName());
									}
								}
								else
								{
									// media is not sent; the record is reported as non-media sent
									sentStatus = NON_MEDIA_SENT;
								}
							}
						}
					}
					else {
						Log.w(logTag, "unsupported file type, not adding file: " + f.getName());
					}
				}

				// mediaCount is set from the queued list before the big-file check, so it counts
				// only files that passed the size and sent checks.
				mediaCount = mediaFiles.size();

				// The big-file entry holds the total oversized bytes in whole megabytes by integer
				// division; for example, 40,000,000 / 1,048,576 gives "38". No post is made for
				// this record or any later one.
				if (bigFile) {
					// stop sending; the size of the big files is reported in MB
					uploadedIntances.add(new String[] { values[i],
							InstanceUploaderTask.ACTION_BIGFILE, String.valueOf((checkSum / 1048576))  });

					break outer;
				}

				Log.i(logTag, "Check sum :" + checkSumDefault);
	
				// The checksum part holds the XML bytes summed above; media bytes are not
				// included.
				try
				{
					String checkSumValue = String.valueOf(checkSumDefault);
					httpConn.addPart("checksum", new StringBody(checkSumValue));			
				}
				catch (Exception e) {
					Log.e(logTag, "Sent file is not valid (Check sum)");
					throw new Exception("Sent failed");
				}

				try {
					
					// a record without sms key cannot be cancelled while it is sent
					if(mSmsKey.trim().equals(""))
					{
						// Cancelling is not offered while a record with no key yet is being sent.
						isCancellable = false;
					}
					
					// A socket timeout and any other failure of this post become different failure
					// messages in the record's ACTION_UPLOAD_FAILDED entry.
					httpConn.excecute(HttpURLConnection.HTTP_CREATED);
					
				} catch (SocketTimeoutException e) {
					throw new Exception("Server being temporarily unavailable");
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception("no Internet connection");
				}

				// A missing Location header is only logged; it does not change the outcome.
				String location = httpConn.getHeaderField("Location");
				if (StringUtils.isNullOrEmpty(location)) {
					Log.e(logTag,
							"Location header was absent");
				}

				mResponseCode = httpConn.getReponseCode();
				Log.i(logTag, "Response code:"
						+ mResponseCode);
				int responseCode = mResponseCode;

				// On 201 the response must be JSON with an "smskey" field; a body that cannot be
				// parsed or lacks the field fails the record. A non-empty key is saved to the
				// database for the record path, and a database failure there is only logged.
				if (responseCode == HttpURLConnection.HTTP_CREATED) {
					
					String smsKeyResult = "";
					
					try
					{					
						String jsonOutput = httpConn.getOuputStr();
						JSONObject json = new JSONObject(jsonOutput);						
						smsKeyResult = json.getString("smskey");
						mSmsKey = smsKeyResult;
					
						Log.i(logTag, "smskey result : "
								+ smsKeyResult);
						
						// An empty returned key is not saved; id then stays empty, the media phase
						// is skipped, and the record ends as ACTION_UPLOAD_FAILDED with "sent
						// failed".
						if(!smsKeyResult.equals("")) {
							try
							{
								FileDbAdapter fdd = new FileDbAdapter(mContext);
								fdd.open();
								fdd.updateSmsKey(values[i], smsKeyResult);									
								fdd.close();
								Log.i(logTag, "Update sms key successfully ! "+smsKeyResult);
							}
							catch (Exception e) {
								Log.e(logTag, "Update sms key error: ");							
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						Log.e(logTag, "There is no sms key");
						throw new Exception("Sent failed");
					}
					
					id = smsKeyResult;

					// The code is reset so the record counts as successful only if the
					// completed-status post later returns 201 again; progress (-1, -1) marks the
					// end of the first post.
					mResponseCode = -1;
					publishProgress(-1, -1);
				}
				else {
					// Error mapping: 400 adds an ACTION_INVALID_DATA entry and 901 adds an
					// ACTION_UPLOAD_DELETED entry, and both move on with continue. 401, 404, 500
					// and any other code throw, so the catch below adds an ACTION_UPLOAD_FAILDED
					// entry with the message.
					if (responseCode == 400) {

						Log.e(logTag,
								"Sent failed Invalid data- Response code 400");
						uploadedIntances.add(new String[] { values[i],
								ACTION_INVALID_DATA, "Server: invalid data" });
						continue;
					}

					if (responseCode == 401) {
						throw new Exception("Mobile unit unavailable");
					}

					if (responseCode == 404) {
						throw new Exception(
								"Server being temporarily unavailable");
					}

					if (responseCode == 901) {
						Log.e(logTag,
								"Record has been deleted in server");
						uploadedIntances.add(new String[] { values[i],
								ACTION_UPLOAD_DELETED, "Server: " + "Record has been deleted in server"});
						continue;
					}

					if (responseCode == 500) {
						Log.e(logTag,
								"Sent failed - Response code " + 500);
						throw new Exception("Sent failed");
					}

					Log.e(logTag,
							"Sent failed - Response code  " + responseCode);
					throw new Exception("Sent failed");
				}

				// the sms key is known now, send the media files with it
				if (!id.equals("")) {
					// Media are posted only once the server key is known, one connection per file,
					// each post carrying the XML again with that key.
					isCancellable = true;
					publishProgress(i + 1, len);

					// upload the media files of the instance that were not sent yet
					int mediaSent = 0;	
					Iterator<File> iterator = mediaFiles.iterator();
					
					while(iterator.hasNext())
					{
						File mediaFile = iterator.next();

						httpConnMedia = new HttpConnUtil(urlString);

						
						// Returning here leaves the current record without an entry; onCancelled
						// adds one from the shared codes and key.
						if (isCancelled()) {

							Log.i(logTag,
									"upload media cancel !");
							return uploadedIntances;
						}

						mediaSent++;
						// The media code stays -1 if the post throws, which makes the record fail
						// the final success test.
						mResponseCodeMedia = -1;

						fb = new FileBody(instanceXML, "text/xml");

						// The type is the text after the last dot, or the whole name when there is
						// no dot. For "photo.JPG" it is "JPG", which gives "image/JPG": the case
						// is kept in the MIME type and ignored only by the lookup.
						int pos = mediaFile.getName().lastIndexOf(".") + 1;
						String mediaFileType = mediaFile.getName()
								.substring(pos);
						String encoding = null;

						// The image list is checked first, so an extension found in more than one
						// list, such as "raw" or "yuv", is sent as an image.
						if (isImageFileType(mediaFileType))
						{
							encoding = "image/" + mediaFileType;
							media = new FileBody(mediaFile, encoding);
						} else if (isAudioFileType(mediaFileType))
						{
							encoding = "audio/" + mediaFileType;
							media = new FileBody(mediaFile, encoding);
						} else if (isVideoFileType(mediaFileType))
						{
							encoding = "video/" + mediaFileType;
							media = new FileBody(mediaFile, encoding);
						} else {
							media = null;
						}

						try
						{
							
							// Each media post carries the same id and encrypt parts as the first
							// post, with the server key as smskey.
							httpConnMedia.addPart("id", new StringBody(mobileKey));
							
							if(EncryptionUtils.ENABLED && encryptKey != null && !encryptKey.equals(""))
							{							
								Log.i(logTag, "encrypt: SEND 2" 	+ encryptKey);
								httpConnMedia.addPart(EncryptionUtils.ENCRYPT, new StringBody(encryptKey));
							}
							

							Log.i(logTag,"mobileKey Media file:" + mobileKey);
							Log.i(logTag,"Check sum Media file:" + (media.getContentLength() + fb.getContentLength()));

							Log.i(logTag,"smsKey Media file:" + id);

							httpConnMedia.addPart("smskey", new StringBody(id));
							httpConnMedia.addPart("xml_submission_file", fb);			

							httpConnMedia.addPart(mediaFile.getName(), media);
							// The checksum is the media bytes plus the XML bytes; for example,
							// 500,000 + 2,048 gives "502048".
							String checkValue = String.valueOf(media.getContentLength() + fb.getContentLength());
							httpConnMedia.addPart("checksum", new StringBody(checkValue));			

							httpConnMedia.excecute(HttpURLConnection.HTTP_CREATED);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

						mResponseCodeMedia = httpConnMedia.getReponseCode();

						Log.i(logTag,"Response code for media: "
										+ mResponseCodeMedia + " - " + mediaFile.getName());

						// Only a 201 records the file as sent under the key, so a later retry of
						// this record skips it; any other code stops the loop.
						if (mResponseCodeMedia == HttpURLConnection.HTTP_CREATED) {
							setMediaFileSent(mSmsKey, mediaFile);
						}
						else
						{
							break;
						}
					}

					try {
						// The completed post is sent only when the task is not cancelled and every
						// queued file was attempted. It carries completed=true and the XML bytes
						// alone as checksum.
						if (!isCancelled() && mediaSent == mediaFiles.size()) {
							// send the completed status of the record
							fb = new FileBody(instanceXML, "text/xml");							

							httpConnMedia = new HttpConnUtil(urlString);

							httpConnMedia.addPart("id", new StringBody(mobileKey));
							if(EncryptionUtils.ENABLED && encryptKey != null && !encryptKey.equals(""))
							{							
								Log.i(logTag, "encrypt: SEND 3" 	+ encryptKey);
								httpConnMedia.addPart(EncryptionUtils.ENCRYPT, new StringBody(encryptKey));
							}
							

							httpConnMedia.addPart("smskey", new StringBody(id));
							httpConnMedia.addPart("xml_submission_file", fb);
							httpConnMedia.addPart("completed", "true");
							httpConnMedia.addPart("checksum", new StringBody(String.valueOf(fb.getContentLength())));
							
							Log.i(logTag,"sent completed status: mobileKey:" + mobileKey );
							Log.i(logTag,"sent completed status: Check sum:" + fb.getContentLength() );
							Log.i(logTag,"sent completed status: smsKey:" + id );
							
							httpConnMedia.excecute(HttpURLConnection.HTTP_CREATED);
									
							String jsonOutput = httpConnMedia.getOuputStr();										
							JSONObject json = new JSONObject(jsonOutput);
							
							String violator = "";
							// "violator" is optional in the response; when it is absent an empty
							// value is stored.
							if(json.has("violator")) {
								violator = json.getString("violator");
								Log.i(logTag,"violator: " + violator );
							}
							
							CommonUtils.getInstance().setAccountViolator(mContext, violator);
								
							// Only a 201 here, together with a 201 media code, marks the record
							// successful; a failure anywhere in this block leaves mResponseCode at
							// -1.
							mResponseCode = httpConnMedia.getReponseCode();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.i(logTag, "sent completed status: mResponseCode: " + mResponseCode);
				}

				Log.i(logTag, "mResponseCode: " + mResponseCode + ", mResponseCodeMedia: " + mResponseCodeMedia);
				// On success a dispatch record gets a completed-status update. The entry is (path,
				// sentStatus, key), and the record's sent-media list is cleared.
				if (mResponseCode == HttpURLConnection.HTTP_CREATED && mResponseCodeMedia == HttpURLConnection.HTTP_CREATED) {
					updateCompletedStatusForDispatch(values[i], id, mobileKey);
					uploadedIntances.add(new String[] { values[i], sentStatus, id });
					CommonUtils.getInstance().traceBayadaInfoInAction(mContext,
							"Submitted", ", Success, smsKey:" + id);
					deleteMediaFileSent(id);
				}
				else
				{
					// A failed record with no key gets ACTION_UPLOAD_FAILDED; one that got a key
					// gets ACTION_UPLOAD_COMPLETED_FAILDED with that key.
					CommonUtils.getInstance().traceBayadaInfoInAction(mContext,
							"Submitted", ", Failed, smsKey:" + id);
					if (id.equals("")) {
						uploadedIntances.add(new String[] { values[i],
								ACTION_UPLOAD_FAILDED, "sent failed" });
					}
					else
					{
						uploadedIntances.add(new String[] { values[i],
								ACTION_UPLOAD_COMPLETED_FAILDED, id });
					}
				}

				// The one-time skip of the size check ends after the first record that reaches
				// this point.
				if (mAction.equals(ACTION_NO_CHECK_FIRST_BIGFILE)) {
					mAction = ACTION_CHECK_BIGFILE;
				}
			} catch (Exception e) {

				// Every exception thrown for a record lands here and becomes an
				// ACTION_UPLOAD_FAILDED entry whose third slot is the exception message, such as
				// "Sent failed".
				publishProgress(-1, -1);
				Log.e(logTag,
						"Upload error :" + e.getMessage());

				uploadedIntances.add(new String[] { values[i],
						ACTION_UPLOAD_FAILDED, e.getMessage() });
				CommonUtils.getInstance().traceBayadaInfoInAction(mContext,
						"Submitted",", Failed, exception:" + e.getMessage() );
			}
			
			// For the account type CommonUtils checks here, each record's outcome is reported. A
			// success is reported directly, and a failure sends a support log whose completion
			// sends the report. The response codes are reset afterwards in this branch only;
			// otherwise the next record resets them.
			if(CommonUtils.getInstance().isBayadaAccount(mContext))
			{				
				String caregiverID = CommonUtils.getInstance().getCaregiverID(mContext);
				String status = "0";
				if(mResponseCode == HttpURLConnection.HTTP_CREATED && mResponseCodeMedia == HttpURLConnection.HTTP_CREATED)
				{
					status = "1";
				}
				
				if(status.equals("1"))
				{
					String logName = " ";
					String filePath = " ";
					
					// The stamp contains no slash or colon, so it fits in one path segment of the
					// report URL.
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					
					Date dateObj = new Date();
					String timeDate = curFormater.format(dateObj);
					String desc = " ";
					sendBayadaResult(caregiverID,accountProject,timeDate,desc,logName,filePath, status);
				}
				else
				{
					String desc = "upload submission FAILED resp: " + mResponseCode;
					sendSupportLog(caregiverID, accountProject, desc, status);					
				}
				
				mResponseCode = -1;
				mResponseCodeMedia = -1;
			}
		}//end of outer for;

		return uploadedIntances;
	}

	/**
	 * Reports one submission attempt as a GET request built from path segments. The caregiver id
	 * and status go in as they are, and the device id goes in encoded, or as "-1" when it is
	 * empty. The other text values are Base64 encoded with line breaks removed and then
	 * URI-encoded. For example, desc " " becomes "IA==" and then "IA%3D%3D". The fetch result and
	 * any exception are only logged.
	 */
	private void sendBayadaResult(String caregiverID, String accountProject, String timeDate, String desc, String logName, String filePath, String status)
	{
		boolean bResult = false;
		try
		{
			String mImeiOrMacf = CommonUtils.getInstance().getIMEIOrMACFForBayadaAccount(mContext);
			
			Log.d("InstanceUploaderActivity",
					"sendPartnerResult  caregiverID:" + caregiverID + ", ImeiOrMac:" + mImeiOrMacf + ", formName:" + accountProject + ", timeDate:" + timeDate + ", desc:" + desc
							+ ", logName:" + filePath + ", status:" + status);
			
			// This local base URL, not the upload server field, is the base of the report request.
			String  mUrl = "http://submissions.example/api/DeviceManagementApi/";
		
		String server = mUrl + "SubmissionAttemp2/" + caregiverID +  "/" + ((mImeiOrMacf != null && !mImeiOrMacf.equals("")) ? CommonUtils.getInstance().getEncodedBayadaAccount(mContext, mImeiOrMacf):"-1") + "/" + 
				android.net.Uri.encode(android.util.Base64.encodeToString(accountProject.getBytes(), 
                        android.util.Base64.DEFAULT).replace("\n", "")) + "/" + timeDate + "/" + android.net.Uri.encode(android.util.Base64.encodeToString(desc.getBytes(), 
                android.util.Base64.DEFAULT).replace("\n", "")) + "/" + android.net.Uri.encode(android.util.Base64.encodeToString(logName.getBytes(), 
                        android.util.Base64.DEFAULT).replace("\n", ""))  + "/" + android.net.Uri.encode(android.util.Base64.encodeToString(filePath.getBytes(), 
                                android.util.Base64.DEFAULT).replace("\n", "")) + "/" + status;
		
		Log.d("InstanceUploaderActivity", "sendPartnerResult : url:" + server);
		// The response body is written to a temporary report file; only the boolean result is
		// used, for the log line.
		bResult =  CommonUtils.getInstance().downloadFileToTemp(server, GlobalConstants.REPORT_PATH + "submissionattempt.txt", null);
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
			
		}
		
		Log.d("InstanceUploaderActivity", "sendPartnerResult formName:" + accountProject + ", status:" + status + ", res:" + bResult  );
		
	}
	/**
	 * Zips the logcat file and the error file into a time-stamped archive, then passes it to a
	 * SendSupportLogTask. The report is sent from that task's listener, with the second returned
	 * value as the log name when there is one and the zip path as the file path. The method itself
	 * always returns null.
	 */
	private String[] sendSupportLog(final String caregiverID, final String accountProject, final String desc, final String status)
	{
		String xpathFile = GlobalConstants.APP_PATH + "error.txt";
		String logcat_filepath = GlobalConstants.LOGCAT_PATH
				+ mContext.getString(R.string.app_name) + "_logcat.log";
		
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

		Date dateObj = new Date();
		String timeDate = curFormater.format(dateObj);
		final String zipfile = GlobalConstants.LOGCAT_PATH + "copy_of_"
				+ mContext.getString(R.string.app_name) + "_logcat_" +
				timeDate + ".zip";

		final String[] outfiles = new String[1];
		outfiles[0] = zipfile;

		// The archive path is built from the app name and the time stamp, so two failures in the
		// same second use the same path.
		ZipFileUtils.getInstance().zip(new String[] { logcat_filepath,xpathFile} , zipfile);

		SendSupportLogTask sopportTask = new SendSupportLogTask();
		String mUrl = "https://forms-backend.example/submissionlog";
		sopportTask.setUploadServer(mUrl);
		sopportTask.setApproxDateTime(new Date());
		sopportTask.setDescription(desc);
		sopportTask.setContactEmail("");
		sopportTask.setActivity(mContext);
		
		sopportTask.setSendSupportLogListener(new SendSupportLogListener() {

			@Override
			public void sendComplete(ArrayList<String> values) {
				String logName = "";
				
				// A result list with fewer than two values leaves the log name empty.
				if(values.size() > 1)
				{
					logName = values.get(1);
				}
				
				sendBayadaResult(caregiverID,accountProject,timeDate,desc,logName,zipfile, status);
			}
		});
		
		sopportTask.execute(outfiles);
		
		Log.i("InstanceUploaderActivity", "sendSupportLog zipFile:" + zipfile);
		
		return null;
	}
	
	/**
	 * The SharedPreferences file is named after the sms key. Each entry key is the absolute path
	 * plus "-" plus the last-modified time, for example "/sdcard/r/a.jpg-12345", so a file changed
	 * after it was sent counts as unsent.
	 */
	private boolean isMediaFileSent(String key, File file)
	{
		SharedPreferences settings = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
		String value = file.getAbsolutePath() + "-" + file.lastModified();
		
		
		boolean result = settings.contains(value);
		Log.i(logTag, "isMediaFileSent smsKey:" + key + ", value:" + value + ":" + result);
		return result;
	}
	
	/**
	 * Writes the same path-and-time key as isMediaFileSent. commit writes before returning, so the
	 * mark is kept even if the task stops on the next file.
	 */
	private void setMediaFileSent(String key, File file)
	{
		SharedPreferences settings = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String value = file.getAbsolutePath() + "-" + file.lastModified();
		
		Log.i(logTag, "setMediaFileSent smsKey:" + key + ", value:" + value );
		
		editor.putString(value, "sent");
		editor.commit();
	}
	
	/**
	 * Clears every sent-media entry under this key; it is called only after the record fully
	 * succeeded.
	 */
	private void deleteMediaFileSent(String key)
	{
		SharedPreferences settings = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
		
		editor.clear();
		Log.i(logTag, "deleteMediaFileSent smsKey:" + key );
		editor.commit();
	}
	
	/**
	 * Hands the full result list to the listener; the lock matches setUploaderListener, so a
	 * listener set at the same moment is seen whole.
	 */
	@Override
	protected void onPostExecute(ArrayList<String[]> value) {
		synchronized (this) {
			try {
				Log.i(logTag, "onPostExecute");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null) {
				mStateListener.uploadingComplete(value);
			}
		}
	}

	/**
	 * Runs instead of onPostExecute once doInBackground has returned after a cancel. If the last
	 * entry is not for the current record, one is added from the shared codes and key: an empty
	 * status when both codes are 201, otherwise a failure action chosen by whether a key is known.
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
				
				Log.i(logTag, "onCancelled Response code: " + mResponseCode );
				Log.i(logTag, "onCancelled Response code for media: " + mResponseCodeMedia );
				Log.i(logTag, "onCancelled mSmsKey: " + mSmsKey );
				// An empty list, or a last entry for an earlier record, means the interrupted
				// record has no entry yet.
				if(!uploadedIntances.isEmpty() && mCurrentValue.equals(uploadedIntances.get(uploadedIntances.size() - 1)[0]))
				{
					// the record already has its entry in the list
				}
				else if(mResponseCode == HttpURLConnection.HTTP_CREATED && mResponseCodeMedia == HttpURLConnection.HTTP_CREATED)
				{
					uploadedIntances.add(new String[] { mCurrentValue, "", mSmsKey  });
				}
				else
				{
					if(mSmsKey.equals(""))
					{
						uploadedIntances.add(new String[] { mCurrentValue, ACTION_UPLOAD_FAILDED, "sent failed" });
					}
					else
					{
						uploadedIntances.add(new String[] { mCurrentValue, ACTION_UPLOAD_COMPLETED_FAILDED, mSmsKey });
					}
				}

				mStateListener.uploadingComplete(uploadedIntances);
			}
		}
	}

	/**
	 * Values are (record number, total) at the start of a record and of its media phase, and (-1,
	 * -1) after the first post succeeds or a record fails.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			if (mStateListener != null) {
				// update progress and total
				mStateListener.progressUpdate(values[0].intValue(),
						values[1].intValue());
			}

		}
	}

	public void setUploaderListener(InstanceUploaderListener sl) {
		synchronized (this) {
			mStateListener = sl;
		}
	}

	public void setUploadAction(String action) {
		mAction = action;
	}

	/**
	 * 30718 * 1024 = 31,455,232 bytes; a file larger than this is too big while the size check is
	 * on.
	 */
	private static long MAX_BYTES = 30718 * 1024;
	
	/**
	 * Parses the record XML, decrypting it first when encryption is enabled. When decryption
	 * yields null or parsing fails, both slots are null and the caller falls back to the device
	 * key. Slot 0 is the first text child of the first "mobilekey" element, and slot 1 is the
	 * encrypt attribute of the first "data" element. A parsed document without these throws, which
	 * the caller reports as an invalid form.
	 */
	public String[] getMobileKeyFromXml(File xml)
	{
		String[] result = new String[2];
		Document xmlInstance = null;
    	try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();			
			
			if(EncryptionUtils.ENABLED)
			{
			
				byte[] dataEnc = EncryptionUtils.getInstance().decryptXMLFile(xml.getAbsolutePath());
						
				if(dataEnc != null)
				{
					xmlInstance = builder.parse(new ByteArrayInputStream(dataEnc) );
				}				
				
				Log.i(logTag, "getMobileKeyFromXml crypto dataEnc:" + (dataEnc != null ? dataEnc.length:""));
			}
			else
			{
				xmlInstance = builder.parse( xml );
			}			
			
    	} 
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if( xmlInstance != null)
    	{
    		Node mobilekeyNode = xmlInstance.getElementsByTagName("mobilekey").item(0);
	    	// A "mobilekey" element with no children leaves slot 0 null.
	    	if(mobilekeyNode.getChildNodes().getLength() > 0 )
	    	{
	    		result[0] = mobilekeyNode.getChildNodes().item(0).getNodeValue();
	    	}
	    	
	    	if(EncryptionUtils.ENABLED)
	    	{
	    		Node encryptNode = xmlInstance.getElementsByTagName("data").item(0);	    		
	    		result[1] = encryptNode.getAttributes().getNamedItem(EncryptionUtils.ENCRYPT).getNodeValue();	    		
	    	}
    	}
    	
    	return result;
	}
	
	/**
	 * Returns the mobilenumber, pin and nickname attributes of the first "data" element, in that
	 * order. All three stay empty when parsing fails; a parsed document without that element or
	 * any of these attributes throws.
	 */
	public String[] getAccountInfoFromXml(File xml)
	{
		String[] result = new String[3];
		result[0] = "";
		result[1] = "";
		result[2] = "";
		Document xmlInstance = null;
    	try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			
			xmlInstance = builder.parse( xml );
			
    	} 
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if( xmlInstance != null)
    	{
    		Node mobilekeyNode = xmlInstance.getElementsByTagName("data").item(0);
    		NamedNodeMap atribute = mobilekeyNode.getAttributes();
    				
    		Node username = atribute.getNamedItem("mobilenumber");
    		result[0] = username.getNodeValue();
    		
    		Node pin = atribute.getNamedItem("pin");
    		result[1] = pin.getNodeValue();
    		
    		Node nickname = atribute.getNamedItem("nickname");
    		result[2] = nickname.getNodeValue();   		
	    	
    	}
    	
    	return result;
	}

	/**
	 * Takes the text after the last dot, or the whole name when there is none, and accepts it if
	 * any of the three extension lists contains it.
	 */
	private boolean isMediaFileType(File file) {
		int pos = file.getName().lastIndexOf(".") + 1;
		String ext = file.getName().substring(pos);

		return isImageFileType(ext) || isAudioFileType(ext)
				|| isVideoFileType(ext);
	}

	private boolean isImageFileType(String ext) {
		// The list is built again on every call. Entries are lowercase and the lookup lowercases
		// its input, so "PNG" and "png" both match.
		Vector<String> videoFileType = new Vector<String>();

		videoFileType.add("gps");
		videoFileType.add("001");
		videoFileType.add("2bp");
		videoFileType.add("411");
		videoFileType.add("8pbs");
		videoFileType.add("8xi");
		videoFileType.add("abm");
		videoFileType.add("acr");
		videoFileType.add("adc");
		videoFileType.add("afx");
		videoFileType.add("agif");
		videoFileType.add("agp");
		videoFileType.add("aic");
		videoFileType.add("ais");
		videoFileType.add("albm");
		videoFileType.add("apd");
		videoFileType.add("apm");
		videoFileType.add("apng");
		videoFileType.add("arr");
		videoFileType.add("art");
		videoFileType.add("artwork");
		videoFileType.add("arw");
		videoFileType.add("arw");
		videoFileType.add("asw");
		videoFileType.add("avatar");
		videoFileType.add("awd");
		videoFileType.add("awd");
		videoFileType.add("blkrt");
		videoFileType.add("blz");
		videoFileType.add("bm2");
		videoFileType.add("bmc");
		videoFileType.add("bmf");
		videoFileType.add("bmp");
		videoFileType.add("brk");
		videoFileType.add("brt");
		videoFileType.add("c4");
		videoFileType.add("cal");
		videoFileType.add("cals");
		videoFileType.add("cam");
		videoFileType.add("can");
		videoFileType.add("cd5");
		videoFileType.add("cdc");
		videoFileType.add("cdg");
		videoFileType.add("ce");
		videoFileType.add("cimg");
		videoFileType.add("cin");
		videoFileType.add("cit");
		videoFileType.add("cpc");
		videoFileType.add("cpd");
		videoFileType.add("cpg");
		videoFileType.add("cps");
		videoFileType.add("cpt");
		videoFileType.add("cpx");
		videoFileType.add("cr2");
		videoFileType.add("crw");
		videoFileType.add("csf");
		videoFileType.add("ct");
		videoFileType.add("cut");
		videoFileType.add("dcm");
		videoFileType.add("dcr");
		videoFileType.add("dcx");
		videoFileType.add("ddb");
		videoFileType.add("dds");
		videoFileType.add("dib");
		videoFileType.add("djv");
		videoFileType.add("djvu");
		videoFileType.add("dng");
		videoFileType.add("dpx");
		videoFileType.add("dt2");
		videoFileType.add("dtw");
		videoFileType.add("dvl");
		videoFileType.add("ecw");
		videoFileType.add("erf");
		videoFileType.add("exr");
		videoFileType.add("fac");
		videoFileType.add("face");
		videoFileType.add("fal");
		videoFileType.add("fax");
		videoFileType.add("fbm");
		videoFileType.add("fil");
		videoFileType.add("fits");
		videoFileType.add("fpg");
		videoFileType.add("fpx");
		videoFileType.add("frm");
		videoFileType.add("gbr");
		videoFileType.add("gfb");
		videoFileType.add("gif");
		videoFileType.add("gih");
		videoFileType.add("gim");
		videoFileType.add("gmbck");
		videoFileType.add("gp4");
		videoFileType.add("gpd");
		videoFileType.add("gro");
		videoFileType.add("grob");
		videoFileType.add("gry");
		videoFileType.add("hdp");
		videoFileType.add("hdr");
		videoFileType.add("hf");
		videoFileType.add("hpi");
		videoFileType.add("hr");
		videoFileType.add("hrf");
		videoFileType.add("ic1");
		videoFileType.add("ic2");
		videoFileType.add("ic3");
		videoFileType.add("ica");
		videoFileType.add("icb");
		videoFileType.add("icn");
		videoFileType.add("icon");
		videoFileType.add("ilbm");
		videoFileType.add("img");
		videoFileType.add("imj");
		videoFileType.add("info");
		videoFileType.add("ink");
		videoFileType.add("int");
		videoFileType.add("ipx");
		videoFileType.add("itc2");
		videoFileType.add("ithmb");
		videoFileType.add("ivr");
		videoFileType.add("j");
		videoFileType.add("j2c");
		videoFileType.add("j2k");
		videoFileType.add("jas");
		videoFileType.add("jb2");
		videoFileType.add("jbf");
		videoFileType.add("jbig");
		videoFileType.add("jbmp");
		videoFileType.add("jbr");
		videoFileType.add("jfi");
		videoFileType.add("jfif");
		videoFileType.add("jia");
		videoFileType.add("jif");
		videoFileType.add("jiff");
		videoFileType.add("jng");
		videoFileType.add("jp2");
		videoFileType.add("jpc");
		videoFileType.add("jpd");
		videoFileType.add("jpe");
		videoFileType.add("jpeg");
		videoFileType.add("jpf");
		videoFileType.add("jpg");
		videoFileType.add("jps");
		videoFileType.add("jpx");
		videoFileType.add("jtf");
		videoFileType.add("jwl");
		videoFileType.add("jxr");
		videoFileType.add("kdc");
		videoFileType.add("kdk");
		videoFileType.add("kfx");
		videoFileType.add("kic");
		videoFileType.add("kodak");
		videoFileType.add("kpg");
		videoFileType.add("lbm");
		videoFileType.add("mac");
		videoFileType.add("mat");
		videoFileType.add("max");
		videoFileType.add("mbm");
		videoFileType.add("mcs");
		videoFileType.add("mef");
		videoFileType.add("met");
		videoFileType.add("mic");
		videoFileType.add("mip");
		videoFileType.add("mix");
		videoFileType.add("mng");
		videoFileType.add("mnr");
		videoFileType.add("mos");
		videoFileType.add("mpf");
		videoFileType.add("mrb");
		videoFileType.add("mrw");
		videoFileType.add("msk");
		videoFileType.add("msp");
		videoFileType.add("ncd");
		videoFileType.add("ncr");
		videoFileType.add("nct");
		videoFileType.add("nef");
		videoFileType.add("neo");
		videoFileType.add("nrw");
		videoFileType.add("odi");
		videoFileType.add("omf");
		videoFileType.add("orf");
		videoFileType.add("ota");
		videoFileType.add("otb");
		videoFileType.add("oti");
		videoFileType.add("pac");
		videoFileType.add("pal");
		videoFileType.add("pap");
		videoFileType.add("pat");
		videoFileType.add("pbm");
		videoFileType.add("pc1");
		videoFileType.add("pc2");
		videoFileType.add("pc3");
		videoFileType.add("pcd");
		videoFileType.add("pcx");
		videoFileType.add("pdd");
		videoFileType.add("pdn");
		videoFileType.add("pe4");
		videoFileType.add("pe4");
		videoFileType.add("pef");
		videoFileType.add("pfr");
		videoFileType.add("pgm");
		videoFileType.add("pi1");
		videoFileType.add("pi2");
		videoFileType.add("pi2");
		videoFileType.add("pi3");
		videoFileType.add("pi4");
		videoFileType.add("pi5");
		videoFileType.add("pi6");
		videoFileType.add("pic");
		videoFileType.add("pic");
		videoFileType.add("pic");
		videoFileType.add("picnc");
		videoFileType.add("pict");
		videoFileType.add("pictclippi");
		videoFileType.add("pix");
		videoFileType.add("pix");
		videoFileType.add("pm");
		videoFileType.add("pm3");
		videoFileType.add("pmg");
		videoFileType.add("png");
		videoFileType.add("pni");
		videoFileType.add("pnm");
		videoFileType.add("pnt");
		videoFileType.add("pntg");
		videoFileType.add("pov");
		videoFileType.add("pov");
		videoFileType.add("pp4");
		videoFileType.add("pp5");
		videoFileType.add("ppf");
		videoFileType.add("ppm");
		videoFileType.add("prw");
		videoFileType.add("psb");
		videoFileType.add("psd");
		videoFileType.add("psf");
		videoFileType.add("psp");
		videoFileType.add("pspbrush");
		videoFileType.add("pspimage");
		videoFileType.add("ptg");
		videoFileType.add("ptx");
		videoFileType.add("ptx");
		videoFileType.add("pvr");
		videoFileType.add("pwp");
		videoFileType.add("px");
		videoFileType.add("pxm");
		videoFileType.add("pxr");
		videoFileType.add("pzp");
		videoFileType.add("qif");
		videoFileType.add("qti");
		videoFileType.add("qtif");
		videoFileType.add("raf");
		videoFileType.add("ras");
		videoFileType.add("raw");
		videoFileType.add("rgb");
		videoFileType.add("rgb");
		videoFileType.add("ric");
		videoFileType.add("rif");
		videoFileType.add("riff");
		videoFileType.add("rix");
		videoFileType.add("rle");
		videoFileType.add("rsb");
		videoFileType.add("rsr");
		videoFileType.add("rw2");
		videoFileType.add("s2mv");
		videoFileType.add("sar");
		videoFileType.add("scg");
		videoFileType.add("sci");
		videoFileType.add("scp");
		videoFileType.add("sct");
		videoFileType.add("scu");
		videoFileType.add("sdr");
		videoFileType.add("sff");
		videoFileType.add("sfw");
		videoFileType.add("sgi");
		videoFileType.add("shg");
		videoFileType.add("sid");
		videoFileType.add("sig");
		videoFileType.add("sim");
		videoFileType.add("skitch");
		videoFileType.add("sld");
		videoFileType.add("smp");
		videoFileType.add("spc");
		videoFileType.add("spe");
		videoFileType.add("spiff");
		videoFileType.add("spp");
		videoFileType.add("spr");
		videoFileType.add("spu");
		videoFileType.add("sr");
		videoFileType.add("sr2");
		videoFileType.add("srf");
		videoFileType.add("ste");
		videoFileType.add("sumo");
		videoFileType.add("sun");
		videoFileType.add("suniff");
		videoFileType.add("sup");
		videoFileType.add("sva");
		videoFileType.add("t2b");
		videoFileType.add("taac");
		videoFileType.add("tb0");
		videoFileType.add("tex");
		videoFileType.add("tg4");
		videoFileType.add("tga");
		videoFileType.add("thm");
		videoFileType.add("thm");
		videoFileType.add("tif");
		videoFileType.add("tif");
		videoFileType.add("tiff");
		videoFileType.add("tjp");
		videoFileType.add("tn1");
		videoFileType.add("tn2");
		videoFileType.add("tn3");
		videoFileType.add("tny");
		videoFileType.add("tpi");
		videoFileType.add("trif");
		videoFileType.add("u");
		videoFileType.add("ufo");
		videoFileType.add("urt");
		videoFileType.add("v");
		videoFileType.add("vda");
		videoFileType.add("vff");
		videoFileType.add("vic");
		videoFileType.add("viff");
		videoFileType.add("vna");
		videoFileType.add("vss");
		videoFileType.add("vst");
		videoFileType.add("wb1");
		videoFileType.add("wbc");
		videoFileType.add("wbd");
		videoFileType.add("wbm");
		videoFileType.add("wbmp");
		videoFileType.add("wbz");
		videoFileType.add("wdp");
		videoFileType.add("web");
		videoFileType.add("wi");
		videoFileType.add("wic");
		videoFileType.add("wmp");
		videoFileType.add("wvl");
		videoFileType.add("x3f");
		videoFileType.add("xbm");
		videoFileType.add("xcf");
		videoFileType.add("xpm");
		videoFileType.add("xwd");
		videoFileType.add("y");
		videoFileType.add("yuv");
		videoFileType.add("zif");

		// The lookup compares whole strings, so "jpg" matches but "jpg2" does not.
		return videoFileType.contains(ext.toLowerCase());
	}

	private boolean isAudioFileType(String ext) {
		// The same lowercase whole-string lookup as the image list; "m4a" and "3gpp" match here,
		// while "3gp" is found only in the video list.
		Vector<String> videoFileType = new Vector<String>();

		videoFileType.add("3ga");
		videoFileType.add("3gpp");
		videoFileType.add("4mp");
		videoFileType.add("669");
		videoFileType.add("6cm");
		videoFileType.add("8cm");
		videoFileType.add("8med");
		videoFileType.add("8svx");
		videoFileType.add("a2m");
		videoFileType.add("aa");
		videoFileType.add("aa3");
		videoFileType.add("aac");
		videoFileType.add("aax");
		videoFileType.add("abc");
		videoFileType.add("abm");
		videoFileType.add("ac3");
		videoFileType.add("acd");
		videoFileType.add("acd-bak");
		videoFileType.add("acd-zip");
		videoFileType.add("acm");
		videoFileType.add("act");
		videoFileType.add("adg");
		videoFileType.add("afc");
		videoFileType.add("agm");
		videoFileType.add("ahx");
		videoFileType.add("aif");
		videoFileType.add("aifc");
		videoFileType.add("aiff");
		videoFileType.add("ais");
		videoFileType.add("akp");
		videoFileType.add("al");
		videoFileType.add("alaw");
		videoFileType.add("all");
		videoFileType.add("amf");
		videoFileType.add("amr");
		videoFileType.add("ams");
		videoFileType.add("ams");
		videoFileType.add("aob");
		videoFileType.add("ape");
		videoFileType.add("apf");
		videoFileType.add("apl");
		videoFileType.add("ase");
		videoFileType.add("at3");
		videoFileType.add("atrac");
		videoFileType.add("au");
		videoFileType.add("aud");
		videoFileType.add("aup");
		videoFileType.add("avr");
		videoFileType.add("awb");
		videoFileType.add("ay");
		videoFileType.add("band");
		videoFileType.add("bap");
		videoFileType.add("bdd");
		videoFileType.add("box");
		videoFileType.add("bun");
		videoFileType.add("bwf");
		videoFileType.add("c01");
		videoFileType.add("caf");
		videoFileType.add("cda");
		videoFileType.add("cdda");
		videoFileType.add("cdr");
		videoFileType.add("cel");
		videoFileType.add("cfa");
		videoFileType.add("cidb");
		videoFileType.add("cmf");
		videoFileType.add("copy");
		videoFileType.add("cpr");
		videoFileType.add("cpt");
		videoFileType.add("csh");
		videoFileType.add("cwp");
		videoFileType.add("d00");
		videoFileType.add("d01");
		videoFileType.add("dcf");
		videoFileType.add("dcm");
		videoFileType.add("dct");
		videoFileType.add("ddt");
		videoFileType.add("dewf");
		videoFileType.add("df2");
		videoFileType.add("dfc");
		videoFileType.add("dig");
		videoFileType.add("dig");
		videoFileType.add("dls");
		videoFileType.add("dm");
		videoFileType.add("dmf");
		videoFileType.add("dmsa");
		videoFileType.add("dmse");
		videoFileType.add("drg");
		videoFileType.add("dsf");
		videoFileType.add("dsm");
		videoFileType.add("dsp");
		videoFileType.add("dss");
		videoFileType.add("dtm");
		videoFileType.add("dts");
		videoFileType.add("dtshd");
		videoFileType.add("dvf");
		videoFileType.add("dwd");
		videoFileType.add("ear");
		videoFileType.add("efa");
		videoFileType.add("efe");
		videoFileType.add("efk");
		videoFileType.add("efq");
		videoFileType.add("efs");
		videoFileType.add("efv");
		videoFileType.add("emd");
		videoFileType.add("emp");
		videoFileType.add("emx");
		videoFileType.add("esps");
		videoFileType.add("expression");
		videoFileType.add("f2r");
		videoFileType.add("f32");
		videoFileType.add("f3r");
		videoFileType.add("f4a");
		videoFileType.add("f64");
		videoFileType.add("far");
		videoFileType.add("fff");
		videoFileType.add("flac");
		videoFileType.add("flp");
		videoFileType.add("fls");
		videoFileType.add("frg");
		videoFileType.add("fsm");
		videoFileType.add("fzb");
		videoFileType.add("fzf");
		videoFileType.add("fzv");
		videoFileType.add("g721");
		videoFileType.add("g723");
		videoFileType.add("g726");
		videoFileType.add("gig");
		videoFileType.add("gp5");
		videoFileType.add("gpk");
		videoFileType.add("groove");
		videoFileType.add("gsm");
		videoFileType.add("gsm");
		videoFileType.add("h0");
		videoFileType.add("hdp");
		videoFileType.add("hma");
		videoFileType.add("hsb");
		videoFileType.add("ics");
		videoFileType.add("iff");
		videoFileType.add("imf");
		videoFileType.add("imp");
		videoFileType.add("ins");
		videoFileType.add("ins");
		videoFileType.add("it");
		videoFileType.add("iti");
		videoFileType.add("its");
		videoFileType.add("jam");
		videoFileType.add("jam");
		videoFileType.add("k25");
		videoFileType.add("k26");
		videoFileType.add("kar");
		videoFileType.add("kin");
		videoFileType.add("kit");
		videoFileType.add("kmp");
		videoFileType.add("koz");
		videoFileType.add("koz");
		videoFileType.add("kpl");
		videoFileType.add("krz");
		videoFileType.add("ksc");
		videoFileType.add("ksf");
		videoFileType.add("kt2");
		videoFileType.add("kt3");
		videoFileType.add("ktp");
		videoFileType.add("l");
		videoFileType.add("la");
		videoFileType.add("lqt");
		videoFileType.add("lso");
		videoFileType.add("lvp");
		videoFileType.add("lwv");
		videoFileType.add("m1a");
		videoFileType.add("m3u");
		videoFileType.add("m4a");
		videoFileType.add("m4b");
		videoFileType.add("m4p");
		videoFileType.add("m4r");
		videoFileType.add("ma1");
		videoFileType.add("mdl");
		videoFileType.add("med");
		videoFileType.add("mgv");
		videoFileType.add("mid");
		videoFileType.add("midi");
		videoFileType.add("miniusf");
		videoFileType.add("mka");
		videoFileType.add("mlp");
		videoFileType.add("mmf");
		videoFileType.add("mmm");
		videoFileType.add("mmp");
		videoFileType.add("mo3");
		videoFileType.add("mod");
		videoFileType.add("mp1");
		videoFileType.add("mp2");
		videoFileType.add("mp3");
		videoFileType.add("mpa");
		videoFileType.add("mpc");
		videoFileType.add("mpga");
		videoFileType.add("mpu");
		videoFileType.add("mp_");
		videoFileType.add("mscx");
		videoFileType.add("mscz");
		videoFileType.add("msv");
		videoFileType.add("mt2");
		videoFileType.add("mt9");
		videoFileType.add("mte");
		videoFileType.add("mti");
		videoFileType.add("mtm");
		videoFileType.add("mtp");
		videoFileType.add("mts");
		videoFileType.add("mus");
		videoFileType.add("mws");
		videoFileType.add("mxl");
		videoFileType.add("mzp");
		videoFileType.add("nap");
		videoFileType.add("nki");
		videoFileType.add("nra");
		videoFileType.add("nrt");
		videoFileType.add("nsa");
		videoFileType.add("nsf");
		videoFileType.add("nst");
		videoFileType.add("ntn");
		videoFileType.add("nvf");
		videoFileType.add("nwc");
		videoFileType.add("odm");
		videoFileType.add("oga");
		videoFileType.add("ogg");
		videoFileType.add("okt");
		videoFileType.add("oma");
		videoFileType.add("omf");
		videoFileType.add("omg");
		videoFileType.add("omx");
		videoFileType.add("ots");
		videoFileType.add("ove");
		videoFileType.add("ovw");
		videoFileType.add("ovw");
		videoFileType.add("pac");
		videoFileType.add("pat");
		videoFileType.add("pbf");
		videoFileType.add("pca");
		videoFileType.add("pcast");
		videoFileType.add("pcg");
		videoFileType.add("pcm");
		videoFileType.add("peak");
		videoFileType.add("phy");
		videoFileType.add("pk");
		videoFileType.add("pla");
		videoFileType.add("pls");
		videoFileType.add("pna");
		videoFileType.add("ppc");
		videoFileType.add("ppcx");
		videoFileType.add("prg");
		videoFileType.add("prg");
		videoFileType.add("psf");
		videoFileType.add("psm");
		videoFileType.add("ptf");
		videoFileType.add("ptm");
		videoFileType.add("pts");
		videoFileType.add("pvc");
		videoFileType.add("qcp");
		videoFileType.add("r");
		videoFileType.add("r1m");
		videoFileType.add("ra");
		videoFileType.add("ram");
		videoFileType.add("raw");
		videoFileType.add("rax");
		videoFileType.add("rbs");
		videoFileType.add("rbs");
		videoFileType.add("rcy");
		videoFileType.add("rex");
		videoFileType.add("rfl");
		videoFileType.add("rip");
		videoFileType.add("rmf");
		videoFileType.add("rmi");
		videoFileType.add("rmj");
		videoFileType.add("rmm");
		videoFileType.add("rmx");
		videoFileType.add("rng");
		videoFileType.add("rns");
		videoFileType.add("rol");
		videoFileType.add("rsn");
		videoFileType.add("rso");
		videoFileType.add("rti");
		videoFileType.add("rtm");
		videoFileType.add("rts");
		videoFileType.add("rvx");
		videoFileType.add("rx2");
		videoFileType.add("s3i");
		videoFileType.add("s3m");
		videoFileType.add("s3z");
		videoFileType.add("saf");
		videoFileType.add("sam");
		videoFileType.add("sap");
		videoFileType.add("sb");
		videoFileType.add("sbg");
		videoFileType.add("sbi");
		videoFileType.add("sbk");
		videoFileType.add("sc2");
		videoFileType.add("sd");
		videoFileType.add("sd");
		videoFileType.add("sd2");
		videoFileType.add("sd2f");
		videoFileType.add("sdat");
		videoFileType.add("sdii");
		videoFileType.add("sds");
		videoFileType.add("sdt");
		videoFileType.add("sdx");
		videoFileType.add("seg");
		videoFileType.add("seq");
		videoFileType.add("ses");
		videoFileType.add("sf");
		videoFileType.add("sf2");
		videoFileType.add("sfk");
		videoFileType.add("sfl");
		videoFileType.add("shn");
		videoFileType.add("sib");
		videoFileType.add("sid");
		videoFileType.add("sid");
		videoFileType.add("smf");
		videoFileType.add("smp");
		videoFileType.add("snd");
		videoFileType.add("snd");
		videoFileType.add("snd");
		videoFileType.add("sng");
		videoFileType.add("sng");
		videoFileType.add("sou");
		videoFileType.add("sppack");
		videoFileType.add("sprg");
		videoFileType.add("spx");
		videoFileType.add("sseq");
		videoFileType.add("sseq");
		videoFileType.add("ssnd");
		videoFileType.add("stm");
		videoFileType.add("stx");
		videoFileType.add("sty");
		videoFileType.add("svx");
		videoFileType.add("sw");
		videoFileType.add("swa");
		videoFileType.add("syh");
		videoFileType.add("syn");
		videoFileType.add("syw");
		videoFileType.add("syx");
		videoFileType.add("td0");
		videoFileType.add("tfmx");
		videoFileType.add("thx");
		videoFileType.add("toc");
		videoFileType.add("tsp");
		videoFileType.add("txw");
		videoFileType.add("u");
		videoFileType.add("ub");
		videoFileType.add("ulaw");
		videoFileType.add("ult");
		videoFileType.add("ulw");
		videoFileType.add("uni");
		videoFileType.add("usf");
		videoFileType.add("usflib");
		videoFileType.add("uw");
		videoFileType.add("uwf");
		videoFileType.add("vag");
		videoFileType.add("val");
		videoFileType.add("vap");
		videoFileType.add("vc3");
		videoFileType.add("vgm");
		videoFileType.add("vgz");
		videoFileType.add("vmd");
		videoFileType.add("vmf");
		videoFileType.add("vmf");
		videoFileType.add("voc");
		videoFileType.add("voi");
		videoFileType.add("vox");
		videoFileType.add("vpm");
		videoFileType.add("vqf");
		videoFileType.add("vrf");
		videoFileType.add("vtx");
		videoFileType.add("vyf");
		videoFileType.add("w01");
		videoFileType.add("wav");
		videoFileType.add("wav");
		videoFileType.add("wave");
		videoFileType.add("wax");
		videoFileType.add("wfb");
		videoFileType.add("wfd");
		videoFileType.add("wfp");
		videoFileType.add("wma");
		videoFileType.add("wow");
		videoFileType.add("wpk");
		videoFileType.add("wproj");
		videoFileType.add("wrk");
		videoFileType.add("wus");
		videoFileType.add("wut");
		videoFileType.add("wv");
		videoFileType.add("wvc");
		videoFileType.add("wve");
		videoFileType.add("wwu");
		videoFileType.add("wyz");
		videoFileType.add("xa");
		videoFileType.add("xa");
		videoFileType.add("xfs");
		videoFileType.add("xi");
		videoFileType.add("xm");
		videoFileType.add("xmf");
		videoFileType.add("xmi");
		videoFileType.add("xmz");
		videoFileType.add("xp");
		videoFileType.add("xrns");
		videoFileType.add("xsb");
		videoFileType.add("xspf");
		videoFileType.add("xt");
		videoFileType.add("xwb");
		videoFileType.add("ym");
		videoFileType.add("zvd");
		videoFileType.add("zvr");

		// An extension also in the image list, such as "raw", never reaches this list from the
		// media loop, because the image check runs first there.
		return videoFileType.contains(ext.toLowerCase());
	}

	private boolean isVideoFileType(String ext) {
		// Checked last in the media loop, so only extensions missing from the image and audio
		// lists get a "video/" type; "mp4" is one of them.
		Vector<String> videoFileType = new Vector<String>();

		videoFileType.add("264");
		videoFileType.add("3g2");
		videoFileType.add("3gp");
		videoFileType.add("3gp2");
		videoFileType.add("3gpp2");
		videoFileType.add("3mm");
		videoFileType.add("3p2");
		videoFileType.add("60d");
		videoFileType.add("787");
		videoFileType.add("aep");
		videoFileType.add("aepx");
		videoFileType.add("aet");
		videoFileType.add("aetx");
		videoFileType.add("ajp");
		videoFileType.add("amv");
		videoFileType.add("amx");
		videoFileType.add("arf");
		videoFileType.add("asf");
		videoFileType.add("asx");
		videoFileType.add("avb");
		videoFileType.add("avd");
		videoFileType.add("avi");
		videoFileType.add("avs");
		videoFileType.add("avs");
		videoFileType.add("axm");
		videoFileType.add("bdm");
		videoFileType.add("bdmv");
		videoFileType.add("bik");
		videoFileType.add("bin");
		videoFileType.add("bix");
		videoFileType.add("bmk");
		videoFileType.add("box");
		videoFileType.add("bs4");
		videoFileType.add("bsf");
		videoFileType.add("byu");
		videoFileType.add("camproj");
		videoFileType.add("camrec");
		videoFileType.add("clpi");
		videoFileType.add("cmmp");
		videoFileType.add("cmmtpl");
		videoFileType.add("cmproj");
		videoFileType.add("cmrec");
		videoFileType.add("cpi");
		videoFileType.add("cvc");
		videoFileType.add("d2v");
		videoFileType.add("d3v");
		videoFileType.add("dat");
		videoFileType.add("dav");
		videoFileType.add("dce");
		videoFileType.add("dck");
		videoFileType.add("ddat");
		videoFileType.add("dif");
		videoFileType.add("dir");
		videoFileType.add("divx");
		videoFileType.add("dlx");
		videoFileType.add("dmb");
		videoFileType.add("dmsm");
		videoFileType.add("dmsm3d");
		videoFileType.add("dmss");
		videoFileType.add("dnc");
		videoFileType.add("dpg");
		videoFileType.add("dream");
		videoFileType.add("dsy");
		videoFileType.add("dv");
		videoFileType.add("dv-avi");
		videoFileType.add("dv4");
		videoFileType.add("dvdmedia");
		videoFileType.add("dvr-ms");
		videoFileType.add("dvx");
		videoFileType.add("dxr");
		videoFileType.add("dzm");
		videoFileType.add("dzp");
		videoFileType.add("dzt");
		videoFileType.add("evo");
		videoFileType.add("eye");
		videoFileType.add("f4p");
		videoFileType.add("f4v");
		videoFileType.add("fbr");
		videoFileType.add("fbr");
		videoFileType.add("fbz");
		videoFileType.add("fcp");
		videoFileType.add("flc");
		videoFileType.add("flh");
		videoFileType.add("fli");
		videoFileType.add("flv");
		videoFileType.add("flx");
		videoFileType.add("gl");
		videoFileType.add("grasp");
		videoFileType.add("gts");
		videoFileType.add("gvi");
		videoFileType.add("gvp");
		videoFileType.add("hdmov");
		videoFileType.add("hkm");
		videoFileType.add("ifo");
		videoFileType.add("imovieproj");
		videoFileType.add("imovieproj");
		videoFileType.add("iva");
		videoFileType.add("ivf");
		videoFileType.add("ivr");
		videoFileType.add("ivs");
		videoFileType.add("izz");
		videoFileType.add("izzy");
		videoFileType.add("jts");
		videoFileType.add("lsf");
		videoFileType.add("lsx");
		videoFileType.add("m15");
		videoFileType.add("m1pg");
		videoFileType.add("m1v");
		videoFileType.add("m21");
		videoFileType.add("m21");
		videoFileType.add("m2a");
		videoFileType.add("m2p");
		videoFileType.add("m2t");
		videoFileType.add("m2ts");
		videoFileType.add("m2v");
		videoFileType.add("m4e");
		videoFileType.add("m4u");
		videoFileType.add("m4v");
		videoFileType.add("m75");
		videoFileType.add("meta");
		videoFileType.add("mgv");
		videoFileType.add("mj2");
		videoFileType.add("mjp");
		videoFileType.add("mjpg");
		videoFileType.add("mkv");
		videoFileType.add("mmv");
		videoFileType.add("mnv");
		videoFileType.add("mod");
		videoFileType.add("modd");
		videoFileType.add("moff");
		videoFileType.add("moi");
		videoFileType.add("moov");
		videoFileType.add("mov");
		videoFileType.add("movie");
		videoFileType.add("mp21");
		videoFileType.add("mp21");
		videoFileType.add("mp2v");
		videoFileType.add("mp4");
		videoFileType.add("mp4v");
		videoFileType.add("mpe");
		videoFileType.add("mpeg");
		videoFileType.add("mpeg4");
		videoFileType.add("mpf");
		videoFileType.add("mpg");
		videoFileType.add("mpg2");
		videoFileType.add("mpgindex");
		videoFileType.add("mpl");
		videoFileType.add("mpls");
		videoFileType.add("mpsub");
		videoFileType.add("mpv");
		videoFileType.add("mpv2");
		videoFileType.add("mqv");
		videoFileType.add("msdvd");
		videoFileType.add("msh");
		videoFileType.add("mswmm");
		videoFileType.add("mts");
		videoFileType.add("mtv");
		videoFileType.add("mvb");
		videoFileType.add("mvc");
		videoFileType.add("mvd");
		videoFileType.add("mve");
		videoFileType.add("mvp");
		videoFileType.add("mvy");
		videoFileType.add("mxf");
		videoFileType.add("mys");
		videoFileType.add("ncor");
		videoFileType.add("nsv");
		videoFileType.add("nuv");
		videoFileType.add("nvc");
		videoFileType.add("ogm");
		videoFileType.add("ogv");
		videoFileType.add("ogx");
		videoFileType.add("osp");
		videoFileType.add("par");
		videoFileType.add("pds");
		videoFileType.add("pgi");
		videoFileType.add("piv");
		videoFileType.add("playlist");
		videoFileType.add("pmf");
		videoFileType.add("prel");
		videoFileType.add("pro");
		videoFileType.add("prproj");
		videoFileType.add("psh");
		videoFileType.add("pssd");
		videoFileType.add("pva");
		videoFileType.add("pvr");
		videoFileType.add("pxv");
		videoFileType.add("qt");
		videoFileType.add("qtch");
		videoFileType.add("qtl");
		videoFileType.add("qtm");
		videoFileType.add("qtz");
		videoFileType.add("r3d");
		videoFileType.add("rcproject");
		videoFileType.add("rdb");
		videoFileType.add("rec");
		videoFileType.add("rm");
		videoFileType.add("rmd");
		videoFileType.add("rmp");
		videoFileType.add("rms");
		videoFileType.add("rmvb");
		videoFileType.add("roq");
		videoFileType.add("rp");
		videoFileType.add("rts");
		videoFileType.add("rts");
		videoFileType.add("rum");
		videoFileType.add("rv");
		videoFileType.add("sbk");
		videoFileType.add("sbt");
		videoFileType.add("scm");
		videoFileType.add("scm");
		videoFileType.add("scn");
		videoFileType.add("sec");
		videoFileType.add("seq");
		videoFileType.add("sfvidcap");
		videoFileType.add("smi");
		videoFileType.add("smil");
		videoFileType.add("smk");
		videoFileType.add("sml");
		videoFileType.add("smv");
		videoFileType.add("spl");
		videoFileType.add("srt");
		videoFileType.add("ssm");
		videoFileType.add("str");
		videoFileType.add("stx");
		videoFileType.add("svi");
		videoFileType.add("swf");
		videoFileType.add("swi");
		videoFileType.add("swt");
		videoFileType.add("tda3mt");
		videoFileType.add("tivo");
		videoFileType.add("tix");
		videoFileType.add("tod");
		videoFileType.add("tp");
		videoFileType.add("tp0");
		videoFileType.add("tpd");
		videoFileType.add("tpr");
		videoFileType.add("trp");
		videoFileType.add("ts");
		videoFileType.add("tvs");
		videoFileType.add("vc1");
		videoFileType.add("vcpf");
		videoFileType.add("vcr");
		videoFileType.add("vcv");
		videoFileType.add("vdo");
		videoFileType.add("vdr");
		videoFileType.add("veg");
		videoFileType.add("vem");
		videoFileType.add("vf");
		videoFileType.add("vfw");
		videoFileType.add("vfz");
		videoFileType.add("vgz");
		videoFileType.add("vid");
		videoFileType.add("viewlet");
		videoFileType.add("viv");
		videoFileType.add("vivo");
		videoFileType.add("vlab");
		videoFileType.add("vob");
		videoFileType.add("vp3");
		videoFileType.add("vp6");
		videoFileType.add("vp7");
		videoFileType.add("vpj");
		videoFileType.add("vro");
		videoFileType.add("vs4");
		videoFileType.add("vse");
		videoFileType.add("vsp");
		videoFileType.add("w32");
		videoFileType.add("wcp");
		videoFileType.add("webm");
		videoFileType.add("wlmp");
		videoFileType.add("wm");
		videoFileType.add("wmd");
		videoFileType.add("wmmp");
		videoFileType.add("wmv");
		videoFileType.add("wmx");
		videoFileType.add("wp3");
		videoFileType.add("wpl");
		videoFileType.add("wtv");
		videoFileType.add("wvx");
		videoFileType.add("xfl");
		videoFileType.add("xvid");
		videoFileType.add("yuv");
		videoFileType.add("zm1");
		videoFileType.add("zm2");
		videoFileType.add("zm3");
		videoFileType.add("zmv");

		return videoFileType.contains(ext.toLowerCase());
	}
	
	/**
	 * Only records under the dispatch folder are updated. A single parameter joins path, record
	 * key, "Completed", an empty field and the mobile key with "::", for example
	 * "/d/r.xml::K1::Completed::::M9". The task runs on its own, and its result is only logged.
	 */
	void updateCompletedStatusForDispatch(String instancePath, String recordKey, String mobile)
	{
		if(instancePath.contains(GlobalConstants.DISPATCH_PATH)) {
			UpdateDispatchStatusTask updateTask = new UpdateDispatchStatusTask();			
            String mPushServer = "https://forms-backend.example/updateDispatchStatus";
			updateTask.setDispatchServer(mPushServer);
			updateTask.setUpdateStatusListener(new UpdateStatusDispatchListener() {
				
				// Each result row is logged as its values joined with a leading comma, for example
				// ",a,b".
				@Override
				public void updateStatusComplete(ArrayList<String[]> result) {
					for(String[] value:result)
					{
						String status = "";
						for(String v:value)
						{
							status = status + "," + v;
						}
						Log.i("InstanceUploaderActivity", "updateCompletedStatusForDispatch res:" + status);
					}					
				}

				@Override
				public void progressUpdate(int progress, int total) {					
				}
			});
			String[] paramsDispatch = { instancePath + "::" + recordKey + "::Completed::::" + mobile};
			Log.i("InstanceUploaderActivity", "updateCompletedStatusForDispatch instancePath:" + instancePath + ", mobileKey:" + mobile + ", recordkey" + recordKey);
			updateTask.execute(paramsDispatch);
		}
	}
}
