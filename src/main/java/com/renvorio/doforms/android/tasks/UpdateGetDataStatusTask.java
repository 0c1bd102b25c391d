/*
 * Reports, for each record key given, a status update to a fixed status server on a background
 * thread, and returns one {key, flag, message} row for every key handled before a cancel. Keys
 * with the retrieve prefix are skipped with an empty-flag row. Keys whose local instance path is
 * under the dispatch path get a "Rejected" dispatch update with location; any other key gets a GET
 * to UpdateGetDataStatus with an empty status. Any failure becomes an update_status_failed row
 * with the exception message. The listener must be a Context, because it is cast for database
 * access and the mobile key.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * Inputs are record keys, progress values are (current index, total), and the result holds one row
 * per processed key.
 */
public class UpdateGetDataStatusTask extends AsyncTask<String, Integer, ArrayList<String[]>> {
    
    private static String logTag = UpdateGetDataStatusTask.class.getSimpleName();
    public static String ACTION_UPDATA_STATUS_CANCELLED = "update_status_cancelled";
    public static String ACTION_UPDATA_STATUS_FAILDED = "update_status_failed";

    private UpdateStatusGetDataListener mStateListener;

    /**
     * A field so that onCancelled can deliver the rows gathered before the cancel.
     */
    ArrayList<String[]> uploadedIntances;// holds the results to be saved
    private String mUrl;

    private String FLAG_SUCCESSFUL = "Successful";
    private String mCurrentValue = "";
    
    private int mResponseCode = -1;
    private int mResponseCodeMedia = -1;
    /**
     * Passed to captureLocation when a dispatch record's status is sent.
     */
    public static int CAPTURE_LOCATION_TIMEOUT = 10;
    public static int CAPTURE_LOCATION_MAX_ERROR = 100;

    public boolean isCancellable = true;

    @Override
    protected ArrayList<String[]> doInBackground(String... urls) {

        uploadedIntances = new ArrayList<String[]>();

        for (int i = 0; i < urls.length; i++) {

            // Sent before the cancel check, so the listener may see a step for a key that is then
            // never processed; for example, with 3 keys the values run (1,3), (2,3), (3,3).
            publishProgress(i + 1, urls.length /* total */);
            if (isCancelled()) {
                Log.e(logTag, "update cancel");
                return uploadedIntances;
            }

            String smskey = urls[i];
            try
            {
                // ignore update status for retrieve as new
                if (CommonUtils.getInstance().containsRetrievePrefix(smskey)) {
                    
                    // A skipped key gets the same row shape as a success: empty flag and empty
                    // message.
                    uploadedIntances.add(new String[] {
                            urls[i],
                            "",
                            ""
                    });
                    Log.i(logTag, "doInBackground not update status due to [retrieve as new]:" + smskey);
                    continue;
                }

                // Example: key "A B" gives "...?id=A+B&status=" followed by "&mobileKey=..." only
                // when a listener is set; the status value is left empty.
                String link = "https://status.example/UpdateGetDataStatus?id=" + URLEncoder.encode(smskey) + "&status=";
                if (mStateListener != null) {
                    link += "&mobileKey=" + CommonUtils.getInstance().getMobileKey((Context) mStateListener);
                }

                Log.i(logTag, "Url ::" + link);

                HttpConnUtil client = null;
                int responseCode = -1;
                try {
                    // Dispatch records are sent by updateDispatchStatus, which has already
                    // executed the request; a null client from it throws here and still ends as a
                    // failure row.
                    if (isDispatchRecord(smskey)) {
                        client = updateDispatchStatus(smskey);
                        responseCode = client.getReponseCode();
                    }
                    else {
                        client = new HttpConnUtil(link,
                                HttpConnUtil.METHOD.GET);
                        
                        client.excecute();
                        responseCode = client.getReponseCode();
                    }

                    Log.i(logTag, "Response code:" + responseCode );

                    // Every outcome other than 200 with "Successful" throws. For example, 901
                    // gives "Record has been deleted in server" and 403 gives "error at response
                    // code: 403".
                    if(responseCode == HttpStatus.SC_OK){
                        if(!StringUtils.isNullOrEmpty(client.getOuputStr()))
                        {
                            String responseBody = client.getOuputStr();

                            if (responseBody.equals(FLAG_SUCCESSFUL)) {
                                 uploadedIntances.add(new String[] {
                                         urls[i],
                                         "",
                                         ""
                                 });
                            }
                            else {
                                throw new Exception("Failed : " + responseBody);
                            }
                        }
                        else {
                            throw new Exception("Response data failed");
                        }
                    }
                    else 
                        if(responseCode == HttpStatus.SC_NOT_FOUND) {
                            throw new Exception("Server being temporarily unavailable");
                        }
                        else
                            if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                throw new Exception("Update status failed");
                            } 
                            else{
                                if(responseCode == 901){
                                    throw new Exception("Record has been deleted in server");
                                }else {
                                    throw new Exception("error at response code: " + responseCode);
                                }
                            }

                }
                catch (SocketTimeoutException e) {
                    throw new Exception("Server being temporarily unavailable");
                }
                catch (Exception e) {
                    // Rethrown unchanged, so the outer catch records the original message.
                    throw e;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                uploadedIntances.add(new String[] {
                        urls[i],
                        ACTION_UPDATA_STATUS_FAILDED,
                        e.getMessage()
                    });
            }
        }

        return uploadedIntances;
    }

    /**
     * Looks up the stored instance by key and returns true when its path column contains
     * GlobalConstants.DISPATCH_PATH; no row, or any error while reading it, gives false.
     */
    boolean isDispatchRecord(String endRecordKey) {
        FileDbAdapter mFileDbAdapter = new FileDbAdapter((Context) mStateListener);
        mFileDbAdapter.open();
        Cursor c = mFileDbAdapter.fetchInstanceBySmsKey(endRecordKey);
        boolean ret = false;
        
        try {
            if (c.getCount() > 0) 
                ret = c.getString(c.getColumnIndex("path")).contains(GlobalConstants.DISPATCH_PATH);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null && !c.isClosed())
                c.close();
            mFileDbAdapter.close();
        }
        
        Log.i(logTag, "isDispatchRecord ret:" + ret);
        return ret;
    }
    
    /**
     * Always sends status "Rejected" with the mobile key and location, and swallows every
     * exception. It returns null if the failure came before the client was built, otherwise the
     * client, even when excecute threw. responseCode is used here only for the log line.
     */
    HttpConnUtil updateDispatchStatus(String smsKey) {
        String link = "";
        int responseCode = 0;
        
        HttpConnUtil client = null;
        try {
            Location loc = CommonUtils.getInstance().captureLocation(CAPTURE_LOCATION_TIMEOUT, 
                    CAPTURE_LOCATION_MAX_ERROR);

            link = "https://status.example/updateDispatchStatus?id=" + URLEncoder.encode(smsKey) 
                    + "&status=Rejected&mobileKey=" + CommonUtils.getInstance().getMobileKey((Context) mStateListener)
                    + CommonUtils.getInstance().getLocationStringForStatus(loc);

            client = new HttpConnUtil(link, HttpConnUtil.METHOD.GET);
            client.excecute();

            responseCode = client.getReponseCode();
            
        }catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(logTag, "updateDispatchStatus link:" + link + ", responseCode " + responseCode);
        return client;
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            try {
                Log.i(logTag, "onCancelled");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Same null check as onPostExecute; cancelling with no listener set does nothing.
            if (mStateListener != null) {
                mStateListener.updateStatusComplete(uploadedIntances);
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String[]> result) {
        synchronized (this) {
            try {
                Log.i(logTag, "onPostExecute");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (mStateListener != null) {
                mStateListener.updateStatusComplete(result);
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

    public void setUpdateStatusListener(UpdateStatusGetDataListener sl) {
        synchronized (this) {
            mStateListener = sl;
        }
    }
}
