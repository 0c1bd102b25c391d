/*
 * Asks the server for a notice in the background with a single GET carrying fnId=2 and the
 * URL-encoded mobile key, then hands a result list to the listener on the UI thread. setServer and
 * setActivity must be called before execute, since doInBackground reads both. The first list entry
 * is a status code, and only on success does a second entry hold the response JSON text or an
 * empty string.
 */
package com.renvorio.doforms.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class ServerNoticeTask extends AsyncTask<String, Integer, ArrayList<String>> {
    
	private static String logTag = "ServerNoticeTask";
			
    private ServerNoticeListener mStateListener;
    private String mUrl;
    private Activity mActivity;

    public void setServer(String url){
        mUrl = url;
    }
    
    public void setActivity(Activity activity){
    	mActivity = activity;
    }

    @Override
    protected ArrayList<String> doInBackground(String... files) {
        ArrayList<String> results = new ArrayList<String>();        
        
        // get mobilekey
		String mKey = CommonUtils.getInstance().getMobileKey(mActivity);
		
		// send request
        try {
            // URLEncoder escapes the key so characters such as '+' or '&' cannot break the query
            // string.
            HttpConnUtil conn = new HttpConnUtil(mUrl + "?fnId=2&id=" + URLEncoder.encode(mKey), HttpConnUtil.METHOD.GET);
            conn.excecute();          
            int responseCode = conn.getReponseCode();
			JSONObject jobj = null;
			// The body is parsed before the status checks, so a 200 with malformed JSON lands in
			// the generic catch and yields ["0"].
			if(responseCode == HttpStatus.SC_OK && !StringUtils.isNullOrEmpty(conn.getOuputStr())){				
				// Server response JSON object
				jobj = new JSONObject(conn.getOuputStr());	
			} 
			Log.e(logTag,"Response code:"+responseCode);
            // A 404 and a socket timeout both report "2"; any other non-200 status or exception
            // reports "0".
            if (responseCode == 404) { // Page not found
            	results.add("2");
                return results;
            }
            
            if (responseCode != HttpStatus.SC_OK) {
                results.add("0");
                return results;
            }
            // Success always yields two entries: "1" and then the JSON text, or an empty string
            // when the body was empty.
            results.add("1");
            if(jobj != null)
            	results.add(jobj.toString());
            else
            	results.add("");
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            results.add("2");
            return results;
        }
        catch(Exception e){
            e.printStackTrace();
            results.add("0");
            return results;
        }
        finally{
            
        }
        
        return results;
    }
    

    @Override
    protected void onPostExecute(ArrayList<String> results) {
        // The lock is shared with setServerNoticeListener, so the listener is read and replaced
        // under the same monitor.
        synchronized (this) {           
            if (mStateListener != null)
            {
            	mStateListener.updateComplete(results);               
            }
           
        }
    }
    

    public void setServerNoticeListener(ServerNoticeListener sl) {
        synchronized (this) {
            mStateListener = sl;
        }
    }
}
