/*
 * Sends status updates for dispatch records to a server on a background thread, one HTTP GET per
 * "::"-separated input string. Each input is parsed as either a 5-part status request or a 4-part
 * action request, a location fix is appended to the URL, and the response code and body decide
 * whether a row {input, flag, message} is added to the result list. A body other than "Successful"
 * goes to handleError, which on a recall error code saves a JSON summary of the record to shared
 * preferences. setDispatchServer and setUpdateStatusListener must be called before execute, and
 * the listener must also be a Context.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Inputs are "::"-separated request strings, progress values are pairs of (request number, 0), and
 * the result is a list of {input, flag, message} rows.
 */
public class UpdateDispatchStatusTask extends AsyncTask<String, Integer, ArrayList<String[]>> {

    private static String logTag = UpdateDispatchStatusTask.class.getSimpleName();
    /**
     * These constants are the flag (second element) of a result row; a success row uses
     * "Successful" instead.
     */
    public static String ACTION_RECORD_DELETED = "record_deleted";
    public static String ACTION_UPDATE_FAILDED = "update_failed";
    public static String ACTION_RECORD_RECALLED = "record_recalled";

    private UpdateStatusDispatchListener mStateListener;

    /**
     * Kept as a field rather than a local so that onCancelled can hand the rows gathered so far to
     * the listener.
     */
    ArrayList<String[]> mResult;// holds the results to be saved
    private String mUrl;
    private String FLAG_SUCCESSFUL = "Successful";
    public static int CAPTURE_LOCATION_TIMEOUT = 10;
    public static int CAPTURE_LOCATION_MAX_ERROR = 100;
    public boolean isCancellable = true;
    /**
     * Holds only the status of the most recently parsed request; onPostExecute skips the listener
     * callback when it is true.
     */
    private boolean isViewdUpdated = false;
    /**
     * Sent only with 4-part requests, and only when isCustomStatus is true and this text is not
     * blank.
     */
    private String customStatus = null;
    private boolean isCustomStatus = false;
    
    /**
     * Base URL that every request link starts with; if it is not set before execute, the string
     * "null" starts each link.
     */
    public void setDispatchServer(String serverUrl)
    {
    	this.mUrl = serverUrl;
    }
    
    @Override
    protected ArrayList<String[]> doInBackground(String... urls) {

        mResult = new ArrayList<String[]>();
        
        // Declared outside the loop, so values carry over between inputs: a 4-part input never
        // sets status, so the "Viewed" check sees the status of the last 5-part input, or null.
        String recordKey  		= "";
        String path 	  		= "";
        String status     		= null;
        String mobileKey		= "";
        String action			= "";
        String fieldName 		= "";
        // once a 4-part request has been seen, later requests keep using the action link
        int searchByRecordkey 	= 0;
        
        for (int i = 0; i < urls.length; i++) {
            // Checked before each request; returning here makes AsyncTask call onCancelled with
            // the partial list instead of onPostExecute.
            if (isCancelled()) {
                Log.e(logTag, "upload status dispatch cancel 1");
                return mResult;
            }

            Log.i(logTag, "Update status for record::" + urls[i]);

            // For example, "p::K1::Viewed::x::M9" gives 5 parts (path p, key K1, status Viewed,
            // mobile key M9; part 3 is not read), and "a::K1::f::M9" gives 4 parts (action a, key
            // K1, field f, mobile key M9).
            String keys[] = urls[i].split("::");
            if(keys.length == 5)
            {
            	Log.i(logTag, "Start get reordkey and status in request");
            	
            	path 	   = keys[0];
            	recordKey  = keys[1];
            	status     = keys[2];
            	mobileKey  = keys[4];
            	
            	Log.i(logTag, "Path ::" + path + "Recordkey ::" + recordKey +" with status::" + status + "mobileKey ::" + mobileKey);
            }else if(keys.length == 4)
            {
            	Log.i(logTag, "Send Status");
            	
            	action    = keys[0];
            	recordKey = keys[1];
            	fieldName = keys[2];
            	mobileKey = keys[3];

            	Log.i(logTag, "Action ::" + action + "Recordkey ::" + recordKey +" FieldName::" + fieldName+ " mobileKey::" +mobileKey);
            	searchByRecordkey = 1;
            }else
            {
            	Log.i(logTag, "Don't find key in request");
            	// One malformed input ends the whole run; later inputs are never sent, but rows
            	// already added are returned.
            	return mResult;
            }
            
            
            if ("Viewed".equals(status)) {
            	isViewdUpdated = true;
            }else
            {
            	isViewdUpdated = false;
            	
            }

            try {
                // track status
                Location loc = CommonUtils.getInstance().captureLocation(CAPTURE_LOCATION_TIMEOUT, 
                		CAPTURE_LOCATION_MAX_ERROR);

                String link = null;
                if(searchByRecordkey == 0)
                {
                	link = mUrl + "?id=" + URLEncoder.encode(recordKey) + "&status=" + status+  
                            "&mobileKey=" + mobileKey;
                }else
                {
                	 link = mUrl + "?action=" + action + "&id=" + URLEncoder.encode(recordKey) + "&field=" + fieldName+  
                             "&mobileKey=" + mobileKey;
                     
                	 if (isCustomStatus && this.customStatus != null && !this.customStatus.trim().equals("")) {
                			link += "&customStatus=" + URLEncoder.encode(customStatus);
                	 }
                }
                // Both link forms get the same location suffix, built by CommonUtils from the
                // captured fix.
                link = link + CommonUtils.getInstance().getLocationStringForStatus(loc);

                Log.i(logTag, "Url ::" + link);

                try {
                    publishProgress(i + 1, 0 /* don't have progress */);

                    HttpConnUtil client = new HttpConnUtil(link);
                    client.excecute();
                    
                    int responseCode = client.getReponseCode();
                    Log.i(logTag, "Response code:" + responseCode);

                    // 200 with "Successful" adds a success row; 200 with another non-empty body
                    // goes to handleError and adds no row; 200 with an empty body adds nothing;
                    // 901 adds a record_deleted row; codes not tested here add no row.
                    if (responseCode == HttpStatus.SC_OK) {

                        if(!StringUtils.isNullOrEmpty(client.getOuputStr()))
                        {
                            String responseBody = client.getOuputStr();
                            Log.i(logTag, "doInBackground responseBody:" + responseBody);
                            
                            if (responseBody.equals(FLAG_SUCCESSFUL)) {
                                 mResult.add(new String[] {
                                         urls[i],
                                         FLAG_SUCCESSFUL,
                                         ""
                                 });
                            }
                            else {
                                handleError(responseBody, recordKey, mobileKey);
                            }
                        }
                        
                    }
                    else 
                        if(responseCode == HttpStatus.SC_NOT_FOUND) {
                            // This exception, like the one for 500 and 401, is caught by the inner
                            // catch below, so its message is replaced and the row reads "no
                            // Internet connection".
                            throw new Exception("Server being temporarily unavailable");
                        }
                        else
                            if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || responseCode == HttpStatus.SC_UNAUTHORIZED	){
                                throw new Exception("Update status failed");
                            } 
                            else{
                            	if(responseCode == 901){
                            		Log.e(logTag,"Record has been deleted in server");
                            		
                            		String errMsg = "Server: " + "Record has been deleted in server";
                            		// save to result
                            		 mResult.add(new String[] {
               	                          urls[i],
               	                          ACTION_RECORD_DELETED,
               	                          errMsg
               	                      });
                            	}
                            	
                            }
                }
                catch (SocketTimeoutException e) {
                    // A timeout from excecute is rethrown straight to the outer catch, so its
                    // message reaches the result row unchanged.
                    throw new Exception("Server being temporarily unavailable");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("no Internet connection");
                }
            } 
            catch (Exception e) {
                e.printStackTrace();
                // The failure row carries the message of whichever exception reached this catch.
                mResult.add(new String[] {
                        urls[i],
                        ACTION_UPDATE_FAILDED,
                        e.getMessage()
                    });
            }
        }

        return mResult;
    }
    
    /**
     * smsKey is the record key of the request. Only a JSON body with errorcode "988" is acted on;
     * other JSON is ignored, and a non-JSON body throws inside the try and is only logged, so no
     * result row is added in any of these cases.
     */
    void handleError(String responseBody, String smsKey, String mobileKey) {
        
        FileDbAdapter adapter = new FileDbAdapter((Context) mStateListener);
        adapter.openReadOnly();
        Cursor cursor = null;
        try {
            JSONObject responseJSon = new JSONObject(responseBody);
            // check & handle recall status
            if (responseJSon.has("errorcode") && "988".equals(responseJSon.getString("errorcode"))){
                
                cursor = adapter.fetchDispatchBySmsKey(smsKey);
                // A recall is saved only when a dispatch row for the key exists in the local
                // database.
                if (cursor.getCount() > 0) {
                    String recalledBy = responseJSon.getString("recalledby");
                    // create dispatch recall json msg
                    JSONStringer dispatchJson = new JSONStringer();
                    // Both recordName and formName take the form_name column; keyID and filePath
                    // come from the _id and path columns.
                    dispatchJson.object()
                        .key("mobileKey")
                            .value(mobileKey)
                        .key("smskey")
                            .value(smsKey)
                        .key("projectId")
                            .value(cursor.getString(cursor.getColumnIndex("project_id")))
                        .key("recordName")
                            .value(cursor.getString(cursor.getColumnIndex("form_name")))
                        .key("formId")
                            .value(cursor.getString(cursor.getColumnIndex("form_id")))
                        .key("formName")
                            .value(cursor.getString(cursor.getColumnIndex("form_name")))
                        .key("recalledBy")
                            .value(recalledBy)
                        .key("status")
                            .value("RECALL")
                        .key("keyID")
                            .value(cursor.getString(cursor.getColumnIndex("_id")))
                        .key("filePath")
                            .value(cursor.getString(cursor.getColumnIndex("path")));

                    dispatchJson.endObject();
                    // save to preference
                    SharedPreferences settings = ((Context) mStateListener).getSharedPreferences(
                            "DISPATCH_RECALL_PREFS_NAME", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(smsKey, dispatchJson.toString());
                    
                    Log.i(logTag, "handleError value:" + dispatchJson.toString());
                    // commit writes synchronously, which is acceptable here because handleError
                    // runs on the background thread.
                    editor.commit();
                    
                    CommonUtils.getInstance().showAcknowlegdeMessage((Context) mStateListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor and database are closed even when parsing or the lookup fails.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            adapter.closeReadOnly();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String[]> result) {
        // Synchronized on the task so that a listener swap through setUpdateStatusListener cannot
        // happen midway through the callback.
        synchronized (this) {
            Log.d(logTag, "onPostExecute");
            
            // When the last parsed request had status "Viewed", the listener receives no
            // completion call for the run.
            if(!this.isViewdUpdated)
            {
            	if (mStateListener != null) {
                    mStateListener.updateStatusComplete(result);
                    
                }
            	
            }

        }
    }
    

    @Override
    protected void onProgressUpdate(Integer... values) {
        synchronized (this) {
            if (mStateListener != null) {
                // update progress and total
                mStateListener.progressUpdate(values[0], values[1]);
            }
        }
    }
    
    @Override
    protected void onCancelled() {
        // Unlike onPostExecute, this delivers the partial rows whatever the last status was.
        Log.i(logTag, "onCancelled");
        synchronized (this) {
            if (mStateListener != null) {
                mStateListener.updateStatusComplete(mResult);
            }
        }
    }

    /**
     * The listener is later cast to Context for the database and preferences in handleError.
     */
    public void setUpdateStatusListener(UpdateStatusDispatchListener sl) {
        synchronized (this) {
            mStateListener = sl;
        }
    }
    
    public String getCustomStatus() {
		return customStatus;
	}

	/**
	 * Sets the text that is sent; setCustomStatus sets the flag that allows it to be sent.
	 */
	public void setCustomStatusText(String customStatus) {
		this.customStatus = customStatus;
	}

	public boolean isCustomStatus() {
		return isCustomStatus;
	}

	public void setCustomStatus(boolean isCustomStatus) {
		this.isCustomStatus = isCustomStatus;
	}
}
