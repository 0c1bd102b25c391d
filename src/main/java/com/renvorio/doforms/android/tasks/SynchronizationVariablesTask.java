/*
 * Pushes user variable values to the server in two steps inside doInBackground: a GET_VARIABLE
 * request lists the server's variables, and a SET_VARIABLE_DATA request then sends back values for
 * the selected ones. Selection depends on localVariablesList, so setLocalVariablesList must be
 * called before execute; without it no variable is selected and the result is SYNC_NO_VARIABLE.
 * When the server holds a newer version of a variable, its value and version are written to the
 * local store through CustomLayoutUtils instead of being sent. The one-element result list and the
 * selected variables are handed to the listener in onPostExecute.
 */
package com.renvorio.doforms.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils.UserVariables;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizationVariablesTask extends AsyncTask<Object, Integer, ArrayList<String>> {
	///////////////// Constants //////////////
	// Sync result values
	public static final String SYNC_SUCCESS = "syncSuccessfully";
	public static final String SYNC_FAILURE = "syncFailure";
	public static final String SYNC_NO_VARIABLE = "noVariableToSync";
	
	private Context context;
	/**
	 * Supplies the values sent for variables whose local version is not behind the server's,
	 * matched by ID.
	 */
	private List<UserVariables> localVariablesList = null;
	/**
	 * Set by doInBackground and passed to the listener with the result; it is never null once
	 * doInBackground has run, because the fetch method always returns a list.
	 */
	private List<UserVariables> synchronizationVariablesList = null;
	
	SynchronizationVariablesListener listener;
	
	public SynchronizationVariablesTask(Context c) {
		context = c;
	}
	@Override
	protected ArrayList<String> doInBackground(Object... params) {
		// Return value of the task
		ArrayList<String> ret = new ArrayList<String>();
		Log.i("SynchronizationVar", "Start");

		// The fetch swallows its own errors, so a failed GET_VARIABLE request, a non-200 response
		// or an empty mobile key all end up here as an empty list and a SYNC_NO_VARIABLE result,
		// not as SYNC_FAILURE.
		this.synchronizationVariablesList = getSynchronizationVariablesList();
		if(this.synchronizationVariablesList != null && this.synchronizationVariablesList.size() > 0)
		{
			try {
				String url = "https://variables-host.example/ClientVariableServlet?fnId=SET_VARIABLE_DATA&id="
						+ URLEncoder.encode(CommonUtils.getInstance().getMobileKey(context));
				for(int i = 0; i < this.synchronizationVariablesList.size(); i++)
				{
					// Parameter names are 1-based from the variable's Index, for example Index 0
					// with value "abc" appends "&Variable1=abc"; a null value is sent as an empty
					// string.
					url += "&Variable" + (this.synchronizationVariablesList.get(i).Index + 1) + "=" + URLEncoder.encode(this.synchronizationVariablesList.get(i).Value != null ? this.synchronizationVariablesList.get(i).Value : "");
				}
				Log.i("SynchronizationVar", "url: " + url);
				try {
					HttpConnUtil httpConnUtil = new HttpConnUtil(url);
					httpConnUtil.excecute();
					
					int responseCode = httpConnUtil.getReponseCode();
					Log.i("SynchronizationVar", "Response code:" + responseCode);
					// Only the status code is checked; the response body of the set request is not
					// read.
					if (responseCode == 200) {
						ret.add(SYNC_SUCCESS);
					}
					else{
						ret.add(SYNC_FAILURE);
					}
				}catch (SocketTimeoutException e) {
					ret.clear();
					ret.add(SYNC_FAILURE);
					e.printStackTrace();
				} catch (Exception e) {
					// Every failure path clears first, so the result always holds exactly one of
					// the three constants.
					ret.clear();
					ret.add(SYNC_FAILURE);
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				ret.clear();
				ret.add(SYNC_FAILURE);
			}
		}
		else
			ret.add(SYNC_NO_VARIABLE);
		return ret;
	}
	
	/**
	 * Builds the list to upload from the server's variable definitions, returning an empty list on
	 * an empty mobile key or a non-200 response. A JSON error partway through the array, such as a
	 * missing required key, stops the loop and returns the variables already added.
	 */
	private List<UserVariables> getSynchronizationVariablesList()
	{
		Log.i("SynchronizationVar", "getSynchronizationVariablesList: START");
		List<UserVariables> result = new ArrayList<CustomLayoutUtils.UserVariables>();
		try {
			String mobileKey = CommonUtils.getInstance().getMobileKey(context);
			if(mobileKey == null || mobileKey.equals("")){
				return result;
			}
			String url = "https://variables-host.example/ClientVariableServlet?fnId=GET_VARIABLE&id="
					+ URLEncoder.encode(mobileKey);
			try {
				HttpConnUtil httpConnUtil = new HttpConnUtil(url);
				httpConnUtil.excecute();
				
				int responseCode = httpConnUtil.getReponseCode();
				Log.d("SynchronizationVar", "getSynchronizationVariablesList - responseCode : " + responseCode);
				if (responseCode == 200) {
					if (!StringUtils.isNullOrEmpty(httpConnUtil.getOuputStr())) {
						JSONObject json = new JSONObject(httpConnUtil.getOuputStr());
						Log.i("SynchronizationVar", "getSynchronizationVariablesList : " + json.toString());
						JSONArray variables = json.getJSONArray("Variables");
						for(int i = 0; i < variables.length(); i++)
						{
							JSONObject variableJSON = variables.getJSONObject(i);
							UserVariables variable = CustomLayoutUtils.getInstance().new UserVariables();
							variable.Caption = variableJSON.getString("Caption");
							variable.Hint = variableJSON.getString("Hint");
							variable.DataName = variableJSON.getString("DataName");
							variable.Type = variableJSON.getString("Type");
							variable.ID = variableJSON.getString("ID");
							variable.Ask = variableJSON.getString("Ask");
							variable.Edit = variableJSON.getString("Edit");
							variable.Sync = variableJSON.getString("Sync");
							// A missing ValueVersion leaves -1, which is then compared against the
							// locally stored version.
							int version = -1;
							if(variableJSON.has("ValueVersion")){
								version = variableJSON.getInt("ValueVersion");
							}
							variable.Version = version;
							// Without an explicit Index the array position is used, so the third
							// entry becomes Index 2 and is sent as Variable3.
							if(variableJSON.has("Index")){
								variable.Index = variableJSON.getInt("Index");
							}else{
								variable.Index = i;
							}
							
							int localVersion = CustomLayoutUtils.getInstance().getUserVariableValueVer(context, variable.ID);
							Log.d("SynchronizationVar", String.format("getSynchronizationVariablesList: %3$s - server version: %1$d ----- local version: %2$d", version
									, localVersion, variable.ID));
							// Variables that are not marked for sync are neither saved locally nor
							// sent.
							if(variable.isSync())
							{
								// A newer server version wins: the server value and version are
								// stored locally and the variable is left out of the upload list.
								// If the entry has no "Value", whatever Value the new object holds
								// is stored.
								if (localVersion < version) {
									if(variableJSON.has("Value"))
										variable.Value = variableJSON.getString("Value");
									//Save to local DB 
									CustomLayoutUtils.getInstance().setUserVariableValue(context, variable.ID, variable.Value);
									CustomLayoutUtils.getInstance().setUserVariableValueVer(context, variable.ID, version);
								}
								else{
									//local version is current: take the local value and add to list
									if(localVariablesList != null && localVariablesList.size() > 0){
										// Only the first local entry with the same ID is used; a
										// variable with no local match is not added, so it is not
										// sent.
										for (int k = 0; k < localVariablesList.size(); k++) {
											if(localVariablesList.get(k).ID.equals(variable.ID)){
												variable.Value = localVariablesList.get(k).Value;
												result.add(variable);
												Log.i("SynchronizationVar", "getSynchronizationVariablesList: Add " + variable.toString());
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		synchronized (this) {
			if(listener != null) {
				listener.synchronizationComplete(result, synchronizationVariablesList);
			}
		}
	}
	
	public void setLocalVariablesList(List<UserVariables> variables)
	{
		localVariablesList = variables;
	}
	/**
	 * @return the listener
	 */
	public SynchronizationVariablesListener getListener() {
		return listener;
	}
	/**
	 * @param listener the listener to set
	 */
	public void setListener(SynchronizationVariablesListener listener) {
		this.listener = listener;
	}
}
