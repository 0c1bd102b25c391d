/*
 * Queues status-to-GPS records in a local database and uploads every pending record as one XML
 * file over HTTP. uploadStatusToGps inserts the given record and, when the network is up, builds
 * the XML with getXMLString. It writes that XML to a file with writeToXMLFile, then posts the file
 * as multipart data along with the device's mobile key. A 201 response, or an empty queue, counts
 * as success: the queued rows are deleted and SendStatusToGpsService is stopped if running. Any
 * other outcome starts that service so the rows are retried later. getDeviceGeofence fills a
 * record's geofence key and name from a separate database query.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renvorio.doforms.android.services.SendStatusToGpsService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class GeofenceUtils {
    private static final String logTag = GeofenceUtils.class.getSimpleName();

    /**
     * Created eagerly; uploadStatusToGps is synchronized on this instance, so calls made through
     * getInstance run one at a time.
     */
    private static GeofenceUtils inst = new GeofenceUtils();

    /**
     * Target path of the temporary XML upload file; writeToXMLFile recomputes it from APP_PATH
     * before each write.
     */
    private static String FILE_SEND_STATUS_TO_GPS = GlobalConstants.APP_PATH + "sendStatusToGPS.xml";

    public static GeofenceUtils getInstance() {
        return inst;
    }

    // Escapes XML special characters; null stays null so it is appended as "null"
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Opens the database read-only and turns every queued row into one status element under a
     * statuss root, with fields in a fixed order. The result depends only on the row count, so
     * null means the query found no rows or failed before counting.
     */
    private String getXMLString(Context ctx) {
        Cursor cursor = null;
        FileDbAdapter dbAdapter = null;
        int cnt = 0;
        StringBuilder builder = new StringBuilder();
        try {
            dbAdapter = new FileDbAdapter(ctx);
            dbAdapter.openReadOnly();
            cursor = dbAdapter.getAllStatusToGps();
            cnt = cursor.getCount();
            // With zero rows no root element is written at all, and the method returns null.
            if (cnt > 0) {
                builder.append("<statuss>\n");
                // Each pass emits one record for the cursor's current row and then advances,
                // ending once the cursor is past the last row.
                while (!cursor.isAfterLast()) {
                    builder.append("<status>\n");

                    builder.append("<mobileUnitKey>");
                    // A null column reaches StringBuilder.append as null and is written as the
                    // text "null".
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("mobileUnitKey"))));
                    builder.append("</mobileUnitKey>");

                    builder.append("<dispatchKey>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("dispatchKey"))));
                    builder.append("</dispatchKey>");

                    builder.append("<typeVal>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("typeVal"))));
                    builder.append("</typeVal>");

                    builder.append("<status>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("status"))));
                    builder.append("</status>");

                    builder.append("<date>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("date"))));
                    builder.append("</date>");

                    builder.append("<offset>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("offset"))));
                    builder.append("</offset>");

                    builder.append("<latitude>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("latitude"))));
                    builder.append("</latitude>");

                    builder.append("<longitude>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("longitude"))));
                    builder.append("</longitude>");

                    builder.append("<altitude>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("altitude"))));
                    builder.append("</altitude>");

                    builder.append("<accuracy>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("accuracy"))));
                    builder.append("</accuracy>");

                    builder.append("<geofenceKey>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("geofenceKey"))));
                    builder.append("</geofenceKey>");

                    builder.append("<geofenceName>");
                    builder.append(escapeXml(cursor.getString(cursor.getColumnIndex("geofenceName"))));
                    builder.append("</geofenceName>");

                    builder.append("</status>\n");

                    cursor.moveToNext();
                }
                builder.append("</statuss>");
            }
            Log.i(logTag, "getXMLString length:" + builder.length());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The nested finally closes the adapter even if closing the cursor throws.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                if (dbAdapter != null) {
                    dbAdapter.closeReadOnly();
                }
            }
        }
        return cnt > 0 ? builder.toString() : null;
    }

    /**
     * Holds the Context's monitor, so two writers sharing the same Context cannot interleave the
     * delete and the write. Write failures are only printed, and the File is still returned for
     * the caller to upload.
     */
    private File writeToXMLFile(Context ctx, String xmlStr) {
        synchronized (ctx) {
            FILE_SEND_STATUS_TO_GPS = GlobalConstants.APP_PATH + "sendStatusToGPS.xml";
            FileUtils.createFolder(GlobalConstants.APP_PATH);

            File file = new File(FILE_SEND_STATUS_TO_GPS);
            // The delete must come first because the FileWriter below opens in append mode;
            // without it, a leftover file would keep its old content ahead of the new XML.
            Log.i(logTag, "writeToXMLFile deleteFile:" + FileUtils.deleteFile(file.getAbsolutePath()));

            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(xmlStr);
                writer.newLine();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(logTag, "writeToXMLFile " + file);
            return file;
        }
    }

    /**
     * Returns true for a 201 response, or when online with nothing queued. Returns false when
     * offline, on any other response code, or on any thrown Error or Exception. The finally block
     * then clears the queue or schedules the service to match that result.
     */
    public synchronized boolean uploadStatusToGps(Context ctx, StatusToGpsData data) {
        Log.d(logTag, "uploadStatusToGps START");
        FileDbAdapter dbAdapter = new FileDbAdapter(ctx);
        boolean uploadOk = false;
        try {
            dbAdapter.open();
            // A null argument skips the insert, and the call only tries to flush what is already
            // queued.
            if (data != null) {
                dbAdapter.insertStatusToGps(data.mobileUnitKey, data.dispatchKey, data.typeVal, data.status, data.date, data.offset,
                        data.latitude, data.longitude, data.altitude, data.accuracy, data.geofenceKey, data.geofenceName);
            }

            // Offline, the new row stays in the table and the finally block starts the retry
            // service.
            if (CommonUtils.isNetworkAvailable(ctx)) {
                String xmlStr = getXMLString(ctx);
                if (xmlStr != null) {
                    Log.i(logTag, "uploadStatusToGps xmlStr: " + xmlStr);
                    File file = writeToXMLFile(ctx, xmlStr);
                    HttpConnUtil httpConnUtil = new HttpConnUtil("https://status-server.example/submissionStatusToGPS");
                    httpConnUtil.addPart("id", CommonUtils.getInstance().getMobileKey(ctx));
                    httpConnUtil.addPart("xml_submission_file_for_status_to_gps", file, "text/xml");
                    // The expected code 201 is passed in, and the actual status is read back
                    // separately to decide success.
                    httpConnUtil.excecute(201);
                    int responseCode = httpConnUtil.getReponseCode();
                    Log.i(logTag, "uploadStatusToGps Response code: " + responseCode);
                    if (responseCode == 201) {
                        uploadOk = true;
                        Log.i(logTag, "uploadStatusToGps sent successfully!");
                    }
                    // The temporary file is removed whatever the result; the rows remain in the
                    // database on failure, so nothing is lost.
                    Log.i(logTag, "uploadStatusToGps deleteFile:" + FileUtils.deleteFile(file.getAbsolutePath()));
                } else {
                    // An empty queue counts as success, so the service gets stopped rather than
                    // started.
                    uploadOk = true;
                }
            } else {
                uploadOk = false;
                Log.i(logTag, "uploadStatusToGps isNetworkAvailable:false");
            }
        } catch (Error e) {
            Log.e(logTag, "uploadStatusToGps Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag, "uploadStatusToGps Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                Intent sendStatusIntent = new Intent(ctx, SendStatusToGpsService.class);
                if(uploadOk){
                    // Every queued row is removed, not only those that were just serialized.
                    dbAdapter.deleteAllStatusToGps();
                    if (SendStatusToGpsService.serviceRunning) {
                        ctx.stopService(sendStatusIntent);
                    }
                }else  {
                    Log.d(logTag, "uploadStatusToGps SendStatusToGpsService serviceRunning:" + SendStatusToGpsService.serviceRunning);
                    // serviceRunning is a static flag on the service, used here to avoid a second
                    // start.
                    if (!SendStatusToGpsService.serviceRunning) {
                        //start only if not already running
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                            ctx.startService(sendStatusIntent);
                        } else {
                            try{
                                ctx.startForegroundService(sendStatusIntent);
                            }catch(NoSuchMethodError e){
                                // fall back to a plain service start
                                e.printStackTrace();
                                Log.e(logTag, "uploadStatusToGps SendStatusToGpsService restart due to NoSuchMethodError");
                                ctx.startService(sendStatusIntent);
                            }
                        }
                    }
                }
                // Closing happens inside the try, so a failure to close is only printed and the
                // computed result is still returned.
                dbAdapter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(logTag, "uploadStatusToGps END");
        return uploadOk;
    }

    /**
     * Non-static inner class, so an instance needs an enclosing GeofenceUtils, for example from
     * getInstance; it holds the Context it is given.
     */
    public class UploadStatusToGpsTask extends AsyncTask<Void, Void, Void> {
        private final String logTag = UploadStatusToGpsTask.class.getSimpleName();
        Context mCtx;

        public UploadStatusToGpsTask(Context ctx) {
            mCtx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Inserts two fixed rows for the same unit and geofence, one with typeVal -1 and one with
     * typeVal 1, with timestamps an hour apart. The caller must pass an adapter that is already
     * open for writing.
     */
    public void createTestData(Context ctx, FileDbAdapter fileDbAdapter) {
        fileDbAdapter.insertStatusToGps("ag1teWRvZm9ybXMtaHJkchcLEgpNb2JpbGVVbml0GICAgICAgI8JDA", "", "-1", "status 1",
                "2020-12-26T10:00:00.000", "420", "10.789130471925294", "106.6963879677373", "10", "9", "ag1teWRvZm9ybXMtaHJkchULEghHZW9mZW5jZRiAgICAgMi9CAw", "Geofence 1");
        fileDbAdapter.insertStatusToGps("ag1teWRvZm9ybXMtaHJkchcLEgpNb2JpbGVVbml0GICAgICAgI8JDA", "", "1", "status 1",
                "2020-12-26T09:00:00.000", "420", "10.789130471925294", "106.6963879677373", "10", "9", "ag1teWRvZm9ybXMtaHJkchULEghHZW9mZW5jZRiAgICAgMi9CAw", "Geofence 1");
    }

    /**
     * Mutable holder for one status record. uploadStatusToGps stores every field except radius and
     * address, which only appear in toString.
     */
    public static class StatusToGpsData {
        public String mobileUnitKey, dispatchKey, typeVal, status, date, offset, latitude, longitude, altitude, accuracy, radius, address, geofenceKey, geofenceName;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mobileUnitKey ");
            builder.append(mobileUnitKey);
            builder.append(", dispatchKey ");
            builder.append(dispatchKey);
            builder.append(", typeVal ");
            builder.append(typeVal);
            builder.append(", status ");
            builder.append(status);
            builder.append(", date ");
            builder.append(date);
            builder.append(", offset ");
            builder.append(offset);
            builder.append(", latitude ");
            builder.append(latitude);
            builder.append(", longitude ");
            builder.append(longitude);
            builder.append(", altitude ");
            builder.append(altitude);
            builder.append(", accuracy ");
            builder.append(accuracy);
            builder.append(", radius ");
            builder.append(radius);
            builder.append(", address ");
            builder.append(address);
            builder.append(", geofenceKey ");
            builder.append(geofenceKey);
            builder.append(", geofenceName ");
            builder.append(geofenceName);
            return builder.toString();
        }
    }

    /**
     * Mutates and returns the same object. A null argument throws NullPointerException at the
     * first assignment, before the try. The key and name are reset to empty strings, so they stay
     * empty rather than stale when no row is found or the query fails.
     */
    public StatusToGpsData getDeviceGeofence(Context ctx, StatusToGpsData statusToGpsData) throws JSONException {
        statusToGpsData.geofenceKey = "";
        statusToGpsData.geofenceName = "";
        FileDbAdapter dbAdapter = new FileDbAdapter(ctx);
        Cursor cursor = null;
        try{
            dbAdapter.openReadOnly();
            cursor = dbAdapter.getCustomAndDeviceGeofence();
            // Reads the cursor's current row and fills geofenceName from the column named name;
            // the date is only logged.
            if (cursor != null && cursor.getCount() > 0) {
                String date = cursor.getString(cursor.getColumnIndex("date"));
                statusToGpsData.geofenceKey = cursor.getString(cursor.getColumnIndex("geofenceKey"));
                statusToGpsData.geofenceName = cursor.getString(cursor.getColumnIndex("name"));
                Log.i(logTag, "getDeviceGeofence " + statusToGpsData.geofenceKey + ", " + statusToGpsData.geofenceName + ", " + date);
            }
        }catch (Error e) {
            Log.e(logTag, "getDeviceGeofence Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag, "getDeviceGeofence Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                // Runs even if closing the cursor throws, so the read-only connection is always
                // released.
                dbAdapter.closeReadOnly();
            }
            Log.i(logTag, "getDeviceGeofence " + statusToGpsData);
        }
        return statusToGpsData;
    }
}
