/*
 * Fetches the industry list in the background from a fixed servlet URL through
 * REST.openGetConnection. It parses the response's "listIndustry" JSON array into IndustryModel
 * objects and passes the list to LoaderListener.onComplete on the UI thread. Because
 * LoaderListener extends REST.ConnectionListener, the same listener also receives the connection
 * callbacks from REST.
 */
package com.renvorio.doforms.android.tasks;

import android.os.AsyncTask;

import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustryLoader extends AsyncTask<Void, Void, List<IndustryModel>> {

	private static final String SERVLET_URL = "/LibrarySkinTemplateServlet?action=list_industry_4mb";
	private static final String KEY_INDUSTRY = "listIndustry";

	private LoaderListener listener;

	public IndustryLoader(LoaderListener listener) {
		this.listener = listener;
	}

	@Override
	protected List<IndustryModel> doInBackground(Void... params) {
		String url = "https://forms-server.example" + SERVLET_URL;
		String rs = REST.openGetConnection(url, listener);
		// A null or empty response produces a null result, which the listener has to tell apart
		// from an empty list.
		if (StringUtils.isNullOrEmpty(rs))
			return null;
		try {
			JSONObject json = new JSONObject(rs);
			JSONArray array = json.getJSONArray(KEY_INDUSTRY);
			List<IndustryModel> ret = new ArrayList<IndustryModel>();
			for (int i = 0; i < array.length(); i++) {
				IndustryModel m = new IndustryModel();
				m.copyData(array.getJSONObject(i));
				ret.add(m);
			}
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<IndustryModel> result) {
		if (listener != null)
			listener.onComplete(result);
	}

	public interface LoaderListener extends REST.ConnectionListener {
		public void onComplete(List<IndustryModel> listIndustry);
	}

}
