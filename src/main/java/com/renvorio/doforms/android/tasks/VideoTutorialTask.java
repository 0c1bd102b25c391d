/*
 * Downloads tutorial data from the URL set by setServer, trying up to three times on a background
 * thread and ignoring the execute arguments. The list is cleared at the start of each attempt, so
 * it ends up holding at most the outcome of the last attempt: the body on success, "2" for a 404
 * or timeout, "3" for a 500 or other exception, or "" for any other code. The result goes to the
 * listener in onPostExecute.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.VideoTutorialListener;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;

public class VideoTutorialTask extends AsyncTask<String, Integer, ArrayList<String>> {
	
	private static String logTag = VideoTutorialTask.class.getSimpleName();
	
	private VideoTutorialListener mStateListener;

    
    private String mUrl;
    
    
    /**
     * Must be called before execute, because each attempt sends its GET to this URL.
     */
    public void setServer(String serverUrl)
    {
    	this.mUrl = serverUrl;
    }
	
	@Override
	protected ArrayList<String> doInBackground(String... values) {
		
		ArrayList<String> videoTutorialList = new ArrayList<String>();
		
		// Maximum number of attempts; the do-while runs at least once and stops early on a break.
		int totalVideo = 3;
		int numberOfTask = 0;
		do 
		{
			try {
		        // Clearing at each attempt drops the error code of the previous attempt, so only
		        // the final attempt's outcome is returned.
		        videoTutorialList.clear();
		        
		        publishProgress(numberOfTask + 1, 0 /* don't have progress */);
		        
		        HttpConnUtil client = new HttpConnUtil(mUrl, HttpConnUtil.METHOD.GET);
		        client.excecute();
				        
				int responseCode = client.getReponseCode();
				Log.i(logTag, "Response code:" + responseCode);
			    // Trace: a 404 and then a 200 with body B gives the list [B]. Three 500s give
			    // ["3"]. Three 200s with empty bodies give an empty list.
			    if(responseCode == HttpStatus.SC_OK){
			    	// an empty body is retried
			    	if(!StringUtils.isNullOrEmpty(client.getOuputStr())){
				    	 videoTutorialList.add(client.getOuputStr());
				    	 break;
				    }
			    }else if(responseCode == HttpStatus.SC_NOT_FOUND){
			    	 videoTutorialList.add("2"); // not found video error code
			    }else if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
		        	 videoTutorialList.add("3"); // connect to internet error code
		        }else if(responseCode == 900){
			    	 videoTutorialList.add("");
			    	 break;
			     }else{
			    	 videoTutorialList.add("");
			    	 break;
			     }
		            
		    } catch (SocketTimeoutException e) {
		        // Records "2" and falls through to the next attempt, like a 404.
		        videoTutorialList.add("2"); // not found video error code
		        
		    }catch (Exception e) {
		        e.printStackTrace();
		        videoTutorialList.add("3"); // connect to internet error code
		        
		    }
			numberOfTask++;
		}while(numberOfTask < totalVideo);
		
		
		return videoTutorialList;
	}

	@Override
    protected void onPostExecute(ArrayList<String> result) {
        synchronized (this) {
            

            if (mStateListener != null) {
            	// Receives a list with one entry, or an empty list when the last attempt returned
            	// 200 with no body.
            	mStateListener.loadComplete(result);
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
	
	 public void setVideoTutorialListener(VideoTutorialListener sl) {
        synchronized (this) {
        	mStateListener = sl;
        }
    }
}
