/*
 * Uploads pending geofence events in the background and removes them from the local database once
 * the server has settled them. doInBackground reads the requested events and joins each one with
 * its geofence row to get name, address, radius and keys, dropping any event whose geofence row is
 * missing. getGeofenceFiles and createSendFile turn the kept events into one XML file, built row
 * by row by toXMLRowTag, and that file is posted as a multipart upload. onPostExecute and
 * onCancelled report to the listener and clear the class-wide isRunning flag, and setContext must
 * be called before execute.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SendGeofenceDataListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendGeofenceDataTask extends
		AsyncTask<String, Integer, ArrayList<String>> {
	private static String TAG = "SendGeofenceDataTask";
	/**
	 * Static, so it is shared by every instance; onPostExecute and onCancelled reset it to false,
	 * and only setIsRunning sets it here.
	 */
	private static boolean isRunning = false;
	SendGeofenceDataListener mStateListener;

	/**
	 * doInBackground needs this for the connectivity check, the mobile key and every database
	 * adapter, so setContext must run before execute.
	 */
	private Context mContext;

	public void setContext(Context context) {
		this.mContext = context;
	}

	@Override
	protected ArrayList<String> doInBackground(String... ids) {
		Log.e(TAG, "Start");
		// Returned to onPostExecute, which hands it to the listener.
		ArrayList<String> dispatched = new ArrayList<String>();
		// Without a connection nothing is read or uploaded, and the events stay in the table for a
		// later run.
		if (!CommonUtils.getInstance().isInternetReady(mContext)) {
			Log.i(TAG,
					"SendGeofenceDataTask Service Task stop: no internet connection !");
		} else {

			// Declared outside the try so the finally block can delete whatever files were
			// generated, even after an upload error.
			File[] geofenceFiles = null;
			try {
				List<GeofenceEvent> geofenceEvents = new ArrayList<GeofenceEvent>();
				FileDbAdapter dba = new FileDbAdapter(mContext);
				dba.openReadOnly();
				Cursor geofenceEventsCursor = null;
				try {
					// The varargs passed to execute go to the adapter unchanged, as the filter for
					// the event query.
					geofenceEventsCursor = dba.getGeofenceEventList(ids);
					if (geofenceEventsCursor != null
							&& geofenceEventsCursor.getCount() > 0) {
						do {
							GeofenceEvent geofenceEvent = new GeofenceEvent();

							geofenceEvent.setId(geofenceEventsCursor
									.getInt(geofenceEventsCursor
											.getColumnIndex("_id")));
							geofenceEvent
									.setGeofenceKey(geofenceEventsCursor
											.getString(geofenceEventsCursor
													.getColumnIndex("geofence_key")));
							geofenceEvent
									.setEventDate(geofenceEventsCursor
											.getString(geofenceEventsCursor
													.getColumnIndex("event_date")));
							geofenceEvent
									.setLatitude(geofenceEventsCursor
											.getDouble(geofenceEventsCursor
													.getColumnIndex("latitude")));
							geofenceEvent
									.setLongitude(geofenceEventsCursor
											.getDouble(geofenceEventsCursor
													.getColumnIndex("longitude")));
							geofenceEvent
									.setAltitude(geofenceEventsCursor
											.getDouble(geofenceEventsCursor
													.getColumnIndex("altitude")));
							geofenceEvent
									.setAccuracy(geofenceEventsCursor
											.getDouble(geofenceEventsCursor
													.getColumnIndex("accuracy")));

							geofenceEvent
									.setEventType(geofenceEventsCursor
											.getString(geofenceEventsCursor
													.getColumnIndex("event_type")));
							geofenceEvent
									.setTimezoneOffset(geofenceEventsCursor
											.getInt(geofenceEventsCursor
													.getColumnIndex("timezone_offset")));

							// Each event needs its geofence row; this second cursor is closed
							// after every iteration, whichever branch ran.
							Cursor geofenceMatchingGeofenceKey = dba
									.getGeofenceByKey(geofenceEvent
											.getGeofenceKey());
							if (geofenceMatchingGeofenceKey != null
									&& geofenceMatchingGeofenceKey
											.getCount() > 0) {
								geofenceEvent
										.setName(geofenceMatchingGeofenceKey
												.getString(geofenceMatchingGeofenceKey
														.getColumnIndex("name")));

								geofenceEvent
										.setAddress(geofenceMatchingGeofenceKey
												.getString(geofenceMatchingGeofenceKey
														.getColumnIndex("address")));

								geofenceEvent
										.setRadius(geofenceMatchingGeofenceKey
												.getInt(geofenceMatchingGeofenceKey
														.getColumnIndex("radius")));

								geofenceEvent
										.setRecordKey(geofenceMatchingGeofenceKey
												.getString(geofenceMatchingGeofenceKey
														.getColumnIndex("record_key")));

								geofenceEvent
										.setMobileUnitKey(geofenceMatchingGeofenceKey
												.getString(geofenceMatchingGeofenceKey
														.getColumnIndex("mobile_unit_key")));
								geofenceEvents.add(geofenceEvent);
							} else {
								Log.i(TAG,
										"There is geofence event but Geofence not exit in geofence table.Delete geofence event");
								// An event with no matching geofence could never be uploaded, so
								// it is removed now rather than retried on every run.
								dba.deleteGeofenceEvent(geofenceEvent
										.getId());
							}
							if (geofenceMatchingGeofenceKey != null) {
								geofenceMatchingGeofenceKey.close();
							}
						} while (geofenceEventsCursor.moveToNext());
					}
				} finally {
					// The nested finally releases the adapter even if closing the cursor throws.
					try {
						geofenceEventsCursor.close();
					} finally {
						dba.closeReadOnly();
					}
				}
				if (geofenceEvents.size() > 0) {
					geofenceFiles = getGeofenceFiles(geofenceEvents);
					// getGeofenceFiles returns null on a storage or folder failure; then nothing
					// is uploaded and no event is deleted.
					if (geofenceFiles != null && geofenceFiles.length > 0) {
						boolean allSent = true;
						for (int i = 0; i < geofenceFiles.length; i++) {
							File geofenceFile = geofenceFiles[i];
							Log.i(TAG, "uploadGeofenceData[" + i + "]"
									+ geofenceFile);

							// A missing or empty file counts as not sent, and an empty one is
							// deleted at once.
							if (geofenceFile != null) {
								boolean uploadStatus = true;
								// check file exists
								if (!geofenceFile.exists()) {
									Log.i(TAG, "uploadGeofenceData[" + i
											+ "] file not found: "
											+ geofenceFile);
									uploadStatus = false;
								} else if (geofenceFile.length() == 0) {
									// check file empty
									Log.i(TAG, "uploadGeofenceData[" + i
											+ "] delete due to empty: "
											+ geofenceFile.delete());
									uploadStatus = false;
								}
								allSent &= uploadStatus;
								if (uploadStatus) {
									// Each file goes in a multipart request that carries the
									// device's mobile key under id.
									HttpConnUtil client = new HttpConnUtil(
											"https://upload-host.example/submissionGeofences");

									client.addPart(
											"id",
											CommonUtils.getInstance()
													.getMobileKey(mContext));
									client.addPart(
											"xml_submission_file_for_geofences",
											geofenceFile, "text/xml");
									client.excecute(201);
									int rc = client.getReponseCode();
									// Example: a single file answered with 201 keeps allSent true,
									// so its events are deleted below; answered with 500, allSent
									// turns false and the rows remain.
									allSent &= rc == 201 || rc == 922;
									Log.i(TAG,
											"SendGeofenceDataTask Service Task Response code: "
													+ rc);
									if (rc == 201) {
										Log.i(TAG,
												"SendGeofenceDataTask Service sent sucessfully !!");
									} else if (rc == 922) {
										Log.i(TAG, "SendGeofenceDataTask["
												+ i
												+ "] delete due to resp 922: "
												+ geofenceFile.delete());
									}
								}
							} else {
								allSent = false;
								Log.i(TAG,
										"SendGeofenceDataTask Task stop: no file: "
												+ geofenceFile);
							}
						}

						// This runs only when every generated file was answered with 201, or with
						// 922 (not stored, as for a bad request); otherwise the kept events stay in
						// the table for a later run.
						if (allSent) {
							// A second, writable adapter is opened because the first was opened
							// read-only and has already been closed.
							FileDbAdapter dba2 = new FileDbAdapter(mContext);
							dba2.open();
							for (GeofenceEvent geofenceEvent : geofenceEvents) {
								Log.i(TAG,
										"SendGeofenceDataTask delete geofence event: "
												+ geofenceEvent
														.getGeofenceKey());
								dba2.deleteGeofenceEvent(geofenceEvent.getId());
							}
							dba2.close();
						}
					}
				} else {
					Log.i(TAG,
							"SendGeofenceDataTask Task stop: There is no Geofence Event");
				}
			} catch (Error e) {
				// Errors as well as exceptions are caught and logged, so the method returns
				// normally and the finally block still removes the files.
				Log.e(TAG, "SendGeofenceDataTask Error: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG,
						"SendGeofenceDataTask Exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// Delete the generated geofence files.
				if (geofenceFiles != null && geofenceFiles.length > 0) {
					// Generated files are removed whether or not they were sent; a later run
					// rebuilds them from the events still in the table.
					for (File f : geofenceFiles) {
						if (f.exists()) {
							Log.e(TAG, "SendGeofenceDataTask Delete File: "
									+ f);
							f.delete();
						} else {
							Log.e(TAG,
									"SendGeofenceDataTask Delete File not found : "
											+ f);
						}
					}
				}
			}
		}
		return dispatched;
	}

	@Override
	protected void onPostExecute(ArrayList<String> dispatched) {
		// The listener is notified with the result list before isRunning is cleared.
		synchronized (this) {
			try {
				Log.i(TAG, "onPostExecute");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null) {
				mStateListener.sendComplete(dispatched);
			}
			isRunning = false;
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			try {
				Log.i(TAG, "onCancelled");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mStateListener != null) {
				// Cancellation reports a fresh empty list, so the listener is called the same way
				// as on completion.
				mStateListener.sendComplete(new ArrayList<String>());
			}
			isRunning = false;
		}
	}

	/**
	 * Returns an array holding one file with every event as a geofence row, or null when storage
	 * is unavailable, the folder cannot be created, the list is empty, or building the rows
	 * throws.
	 */
	private File[] getGeofenceFiles(List<GeofenceEvent> geofenceEvents) {
		synchronized (this) {
			if (!FileUtils.isStorageAvailable()) {
				Log.d(TAG,
						"getGeofenceFiles - cannot perform this because of non-storage!");
				return null;
			}

			// The folder is created on first use, and a failure to create it returns null.
			String path = GlobalConstants.GEOFENCE_PATH;
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				if (!FileUtils.createFolder(path)) {
					Log.d(TAG, "getGeofenceFiles - Folder " + path
							+ " not exist");
					return null;
				}
			}
			if (geofenceEvents == null || geofenceEvents.size() == 0) {
				Log.d(TAG,
						"getGeofenceFiles - cannot perform this because of empty list!");
				return null;
			}
			ArrayList<File> xmlFiles = new ArrayList<File>();

			StringBuilder sb = new StringBuilder();

			try {
				for (GeofenceEvent geofenceEvent : geofenceEvents) {
					sb.append(toXMLRowTag(geofenceEvent));
				}
				Log.i(TAG, "getGeofenceFiles createSendFile: ");
				// All rows go into one file, so xmlFiles holds at most one entry.
				xmlFiles.add(createSendFile(sb.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (xmlFiles.size() > 0) {
				File[] xmlFileArray = new File[xmlFiles.size()];
				for (int i = 0; i < xmlFiles.size(); i++) {
					xmlFileArray[i] = xmlFiles.get(i);
				}
				return xmlFileArray;
			} else {
				return null;
			}
		}
	}

	/**
	 * Writes the rows inside a geofences root element under GEOFENCE_PATH and returns the file
	 * even if writing failed, so the caller checks that it exists and is non-empty.
	 */
	private File createSendFile(String rows) {
		try {
			// The 1 ms pause keeps the millisecond timestamp in the name distinct between
			// back-to-back calls.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String fileName = "";

		// The quoted '.xml' is a literal, so the name is geofence_ followed by the date, the time
		// to milliseconds and the .xml suffix.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd_HH-mm-ss-SSS'.xml'", Locale.US);
		fileName = "geofence_" + sdf.format(new Date());
		File sendFile = new File(GlobalConstants.GEOFENCE_PATH + "/" + fileName);
		StringBuilder sbContent = new StringBuilder();
		sbContent.append("<?xml version='1.0' ?><geofences>");
		sbContent.append(rows);
		sbContent.append("</geofences>");
		try {
			// A file with the same name is replaced, not appended to.
			if (sendFile.exists()) {
				sendFile.delete();
			}
			sendFile.createNewFile();
			// FileWriter encodes with the platform default charset.
			FileWriter writer = new FileWriter(sendFile);
			Log.i(TAG, "createSendFile ~ " + rows);
			writer.append(sbContent.toString());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sendFile;
	}

	/**
	 * Name and address are XML-escaped, other values are appended as they are; a null String field prints as "null",
	 * except recordKey, which becomes empty.
	 */
	private String toXMLRowTag(GeofenceEvent geofenceEvent) {
		StringBuilder sb = new StringBuilder();
		try {
			// Tags are written in a fixed order, and a failure part-way returns the tags built so
			// far.
			sb.append("<geofence>");
			sb.append("<geofenceKey>");
			// The key, mobile unit key, event date and type go in unescaped.
			sb.append(geofenceEvent.getGeofenceKey());
			sb.append("</geofenceKey>");

			sb.append("<mobileUnitKey>");
			sb.append(geofenceEvent.getMobileUnitKey());
			sb.append("</mobileUnitKey>");

			sb.append("<eventDate>");
			sb.append(geofenceEvent.getEventDate());
			sb.append("</eventDate>");

			sb.append("<name>");
			sb.append(escapeXml(geofenceEvent.getName()));
			sb.append("</name>");

			sb.append("<address>");
			sb.append(escapeXml(geofenceEvent.getAddress()));
			sb.append("</address>");

			sb.append("<latitude>");
			// Doubles print in Java's Double.toString form, so a latitude of 0.00001 is written as
			// 1.0E-5.
			sb.append(geofenceEvent.getLatitude());
			sb.append("</latitude>");

			sb.append("<longitude>");
			sb.append(geofenceEvent.getLongitude());
			sb.append("</longitude>");

			sb.append("<altitude>");
			sb.append(geofenceEvent.getAltitude());
			sb.append("</altitude>");

			sb.append("<accuracy>");
			sb.append(geofenceEvent.getAccuracy());
			sb.append("</accuracy>");

			sb.append("<radius>");
			sb.append(geofenceEvent.getRadius());
			sb.append("</radius>");

			sb.append("<offset>");
			sb.append(geofenceEvent.getTimezoneOffset());
			sb.append("</offset>");

			sb.append("<type>");
			sb.append(geofenceEvent.getEventType());
			sb.append("</type>");

			sb.append("<recordKey>");
			sb.append(geofenceEvent.getRecordKey() != null ? geofenceEvent
					.getRecordKey() : "");
			sb.append("</recordKey>");

			sb.append("</geofence>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private static String escapeXml(String value) {
		// htmlEncode escapes ampersands, angle brackets and quotes, so "A & B" becomes "A &amp;
		// B"; null passes through unchanged.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Deletes the given geofences through a writable adapter, and close runs in finally so the
	 * adapter is released even if the delete throws.
	 */
	private void removeGeofences(List<String> dispatchedGeofenceKeys) {
		FileDbAdapter dba = new FileDbAdapter(mContext);
		dba.open();

		try {
			dba.deleteDispatchedGeofences(dispatchedGeofenceKeys);
		} finally {
			dba.close();
		}
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static void setIsRunning(boolean isRunning) {
		SendGeofenceDataTask.isRunning = isRunning;
	}

	public SendGeofenceDataListener getStateListener() {
		return mStateListener;
	}

	/**
	 * onPostExecute and onCancelled call this listener; with null, no one is notified.
	 */
	public void setStateListener(SendGeofenceDataListener stateListener) {
		this.mStateListener = stateListener;
	}

}
