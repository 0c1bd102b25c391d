package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Retrieve tab: records of a form searched on the server, listed, and downloaded into new instances. */
@RunWith(RobolectricTestRunner.class)
public class GetDataListActivityTest {
	private static RecordsFixture server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
		server.record("R1", "North");
		server.record("R2", "South");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void retrieveListsTheServersRecordsAndDownloadsOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, true);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(app, SearchActivity.class).putExtra("remembertype", "rememberget")).setup().get();
		search.findViewById(R.id.search_form).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordsFixture.await(() -> search.findViewById(R.id.search_question).isShown());
		search.findViewById(R.id.search_btn).performClick();
		Intent found = shadowOf(search).getNextStartedActivity();
		assertEquals(GetDataListActivity.class.getName(), found.getComponent().getClassName());

		GetDataListActivity list = Robolectric.buildActivity(GetDataListActivity.class, found).setup().get();
		RecordsFixture.await(() -> list.getListAdapter() != null && list.getListView().getCount() == 2);
		list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
		list.findViewById(R.id.retrieve_button).performClick();
		RecordsFixture.await(() -> list.getListAdapter() instanceof FormInstanceAdapter);

		FormInstance retrieved = (FormInstance) list.getListView().getItemAtPosition(0);
		assertTrue(Files.readString(new File(retrieved.getInstancePath()).toPath()).contains("<site>"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByType("instance", "incomplete", null);
		assertEquals(1, c.getCount());
		String key = c.getString(c.getColumnIndex("sms_key"));
		c.close();
		fda.closeReadOnly();
		RecordsFixture.await(() -> "M1".equals(server.record(key).getProperty("lockedBy")));
	}

	@Test
	public void noMatchingRecordOrOnlyRecordsAlreadyHereAreToldAndNothingIsListed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, true);
		assertEquals(app.getString(R.string.get_data_no_record), told(search(app, "Nowhere")));

		GetDataListActivity list = search(app, "South");
		RecordsFixture.await(() -> list.getListAdapter() != null && list.getListView().getCount() == 1);
		list.findViewById(R.id.select_all_button).performClick();
		list.findViewById(R.id.retrieve_button).performClick();
		RecordsFixture.await(() -> list.getListAdapter() instanceof FormInstanceAdapter);
		// listed again, every record is on the device already: the retrieve ends as failed
		GetDataListActivity again = search(app, "South");
		RecordsFixture.await(() -> app.getString(R.string.get_data_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(0, again.getListView().getCount());
	}

	/** The list screen opened as the search screen opens it for site = answer. */
	private static GetDataListActivity search(Context app, String answer) {
		return Robolectric.buildActivity(GetDataListActivity.class, new Intent(app, GetDataListActivity.class)
				.putExtra("key conditions", new String[] { "Field", RecordsFixture.FORM_KEY, "site", answer, "", "", "all", "" })
				.putExtra("retrieve type", "menu tab")).setup().get();
	}

	/** The message of the dialog the list screen ends with, nothing listed. */
	private static String told(GetDataListActivity list) {
		RecordsFixture.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text) != null);
		assertEquals(0, list.getListView().getCount());
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
	}
}
