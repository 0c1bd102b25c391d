/*
 * Sends a data lookup to RetrieveWidgetServlet in the background, building the query string from
 * this task's fields. The result list goes to the RetrieveDataListener together with the retrieve
 * button's FormIndex, and after that the optional callback Runnable runs. Fields are set through
 * the constructor or setters before execute and are read on the background thread by
 * doInBackground. The result is ["Success", json] or ["Failure"], or an empty list when a 200
 * response has an empty body.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.RetrieveDataListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;
import org.json.JSONObject;

public class RetrieveDataTask extends AsyncTask<Object, Integer, ArrayList<String>> {
	/**
	 * These strings are the values the listener finds at index 0 of the result list.
	 */
	public final static String RETRIEVE_SUCCESS = "Success";
	public final static String RETRIEVE_FAILED = "Failure";
	
	private Context context = null;
	private RetrieveDataListener retrieveDataListener = null;
    /**
     * Parameter fields start as empty strings so each one can be URL-encoded. A null passed to a
     * setter makes URLEncoder.encode throw, and the outer catch turns that into a Failure result.
     */
    private String lookupKey = "";
    private String lookupField = "";
    private String lookupValue = "";
    private String detinationFields = "";
    /**
     * Never sent to the server; it is only handed back to the listener so the caller can tell
     * which retrieve button the result belongs to.
     */
    private FormIndex mRetrieveButtonIndex;
    private String usingUnderlyValue = "";
    private String isAcceptNull = "";
    private String isSensitiveCmp = "";
    private String isRetrieveOldestRecord = "";
    private String retrieveRecordKind = "";
    
    Runnable callbackTask = null;
    private String lookupConditions = "";
    
    /**
     * With this constructor, the context, listener and lookup fields all have to be set through
     * setters before execute.
     */
    public RetrieveDataTask(){
    }
	
    public RetrieveDataTask(Context context, RetrieveDataListener listener, String lookupKey, String lookupField, String lookupValue, String detinationFields){
        this.context = context;
        this.retrieveDataListener = listener;
        this.lookupKey = lookupKey;
        this.lookupField = lookupField;
        this.lookupValue = lookupValue;
        this.detinationFields = detinationFields;
    }
    
    public void setIsAcceptNull(String isAcceptNull){
        this.isAcceptNull = isAcceptNull;
    }
    
    public void setUsingUnderlyValue(String usingUnderlyValue){
        this.usingUnderlyValue = usingUnderlyValue;
    }
    
    public void setCaseSensitiveCmp(String isSensitiveCmp){
        this.isSensitiveCmp = isSensitiveCmp;
    }
    
    public void setLookupConditions(String lookupConditions){
        this.lookupConditions = lookupConditions;
    }
    
    // Runs after the retrieve result has been delivered
    public void setCallBackTask(Runnable task){
        this.callbackTask = task;
    }
    
    public FormIndex getRetrieveButtonIndex() {
		return mRetrieveButtonIndex;
	}

	public void setRetrieveButtonIndex(FormIndex buttonIndex) {
		this.mRetrieveButtonIndex = buttonIndex;
	}
    
    @Override
    protected ArrayList<String> doInBackground(Object... params) {
        ArrayList<String> result = new ArrayList<String>();

        try{
            String mobileKey = CommonUtils.getInstance().getMobileKey(context);
            // Every value is URL-encoded, so characters such as '&' or '=' inside a value cannot
            // split the query, e.g. "a&b" becomes "a%26b". The single-argument URLEncoder.encode
            // uses the platform default charset. isRetrieveOldestRecord is always sent, even when
            // empty.
            String uri = "https://forms-server.example/RetrieveWidgetServlet"+"?lookupKey="+URLEncoder.encode(lookupKey)+"&fieldName="+URLEncoder.encode(lookupField)+"&fieldValue="+URLEncoder.encode(lookupValue)+"&detinationFields="+URLEncoder.encode(detinationFields) + "&mobileKey="+URLEncoder.encode(mobileKey)+"&UsingUnderlyValue="+URLEncoder.encode(usingUnderlyValue)+"&isAcceptNull="+URLEncoder.encode(isAcceptNull)+"&isCaseSensitiveCmp="+URLEncoder.encode(isSensitiveCmp)+"&lookupConditionFields="+URLEncoder.encode(this.lookupConditions)+"&isRetrieveOldestRecord="+URLEncoder.encode(this.isRetrieveOldestRecord); 
			// retrieveType is added only when a record kind has been set to a non-empty value.
			if(!StringUtils.isNullOrEmpty(retrieveRecordKind)){
				uri += "&retrieveType="+URLEncoder.encode(this.retrieveRecordKind);
			}
            try {
                HttpConnUtil conn = new HttpConnUtil(uri); 
                conn.excecute();

                int responseCode = conn.getReponseCode();

                Log.d("RetrieveDataTask", "doInBackground - responseCode : "+responseCode);

                if (responseCode == 200) { 
                	// A 200 response with an empty body adds nothing, so the listener receives an
                	// empty list rather than a status.
                	if(!StringUtils.isNullOrEmpty(conn.getOuputStr())){
	                    // Parsing the body and serializing it again with toString checks that it
	                    // is JSON; invalid JSON throws into the inner catch and produces Failure.
	                    JSONObject json = new JSONObject(conn.getOuputStr());
	                    
	                    result.add(RETRIEVE_SUCCESS);
	                    result.add(json.toString());
                	}
                }else{
                    result.add(RETRIEVE_FAILED);
                }
                
            }catch(Exception e){
                e.printStackTrace();
                result.add(RETRIEVE_FAILED);
            }
        }catch(Exception e){
            e.printStackTrace();
            result.add(RETRIEVE_FAILED);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        // The listener is given this task, so it can read the lookup fields back through the
        // getters. The callback runs only after the listener returns, and both run while holding
        // the task's lock.
        synchronized (this) {
            if (retrieveDataListener != null) {
                retrieveDataListener.retrieveDataComplete(result, mRetrieveButtonIndex, this);
            }
            if( callbackTask != null ){
                callbackTask.run();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public RetrieveDataListener getRetrieveDataListener() {
        return retrieveDataListener;
    }

    public void setRetrieveDataListener(RetrieveDataListener retrieveLocationListener) {
        this.retrieveDataListener = retrieveLocationListener;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getLookupField() {
        return lookupField;
    }

    public void setLookupField(String lookupField) {
        this.lookupField = lookupField;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    public String getDetinationFields() {
		return detinationFields;
	}

	public void setDetinationFields(String detinationFields) {
		this.detinationFields = detinationFields;
	}

	public String getIsRetrieveOldestRecord() {
		return isRetrieveOldestRecord;
	}

	public void setIsRetrieveOldestRecord(String isRetrieveOldestRecord) {
		this.isRetrieveOldestRecord = isRetrieveOldestRecord;
	}
	
	/**
	 * Unlike the other lookup fields, this one has no getter and only affects the URL when it is
	 * non-empty.
	 */
	public void setRetrieveRecordKind(String retrieveRecordKind){
		this.retrieveRecordKind = retrieveRecordKind;
	}
    
    

}
