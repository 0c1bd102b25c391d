/*
 * Tests FormSynchronizerTask.doInBackground, called directly on the test thread, against an
 * in-process HttpServer on a free loopback port. The handler counts requests per path. It answers
 * /formList with mFormList, any other path starting with /form with a small XForm, and everything
 * else with a two-row CSV used as lookup data. Each test sets mFormList and calls sync, then
 * checks the returned list, the forms table, the stored files and the lookup settings.
 */
package com.renvorio.doforms.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.renvorio.doforms.android.utilities.LookupUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormSynchronizerTaskTest {

	private HttpServer mServer;
	private String mBase;
	/**
	 * Volatile because the server's handler thread reads the list that the test thread sets.
	 */
	private volatile String mFormList;
	/**
	 * A concurrent map because handler threads update the counts while the test reads them.
	 */
	private final Map<String, Integer> mRequests = new ConcurrentHashMap<String, Integer>();
	private Context mContext;

	@Before
	public void startServer() throws IOException {
		mContext = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which mBase then records.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Each request adds one to its path's count; a second fetch of /formF1 would make
				// it 2.
				mRequests.merge(path, 1, Integer::sum);
				// /formList is checked first because it also starts with /form.
				String body = path.equals("/formList") ? mFormList
						: path.startsWith("/form") ? "<h:html><h:head><h:title>" + path + "</h:title></h:head></h:html>"
						: "ID,NAME\n1,Ann\n2,Bob\n";
				byte[] bytes = body.getBytes("UTF-8");
				// Sends the exact byte length, so the client reads a fixed-length body.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private String form(String formId, String formKey, String version, String lookups) {
		// Every form belongs to project P1 and is fetched from mBase/form plus its formId. The
		// lookups attribute is written only when lookups is non-null.
		return "<form projectId=\"P1\" projectName=\"Field\" formId=\"" + formId + "\" formName=\"Inspection " + formId
				+ "\" formKey=\"" + formKey + "\" version=\"" + version + "\" recordName=\"Inspection\" seqNo=\"1\" url=\""
				+ mBase + "/form" + formId + "\"" + (lookups == null ? "" : " lookups=\"" + lookups + "\"") + "/>";
	}

	private ArrayList<String> sync() {
		FormSynchronizerTask task = new FormSynchronizerTask();
		task.setGlobalContext(mContext);
		task.setDownloadServer(mBase + "/formList");
		task.setStartup(true);
		return task.doInBackground();
	}

	/**
	 * Returns "path|version", or null when the table has no row for the form; callers split on the
	 * escaped pipe because split takes a regex.
	 */
	private String storedPath(String formId, String formKey) {
		FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.openReadOnly();
		try {
			Cursor c = fda.fetchFormByProjectFormKey("P1", formId, formKey);
			try {
				return c.getCount() == 0 ? null : c.getString(c.getColumnIndex("path")) + "|" + c.getString(c.getColumnIndex("form_version"));
			} finally {
				c.close();
			}
		} finally {
			fda.closeReadOnly();
		}
	}

	@Test
	public void storesTheFormsAndLookupsOfTheList() {
		// The &amp; is the XML escape, so the parsed lookup URL carries TABLE=CUST and KEY=7.
		mFormList = "<forms>" + form("F1", "K1", "3", mBase + "/lookup.php?TABLE=CUST&amp;KEY=7") + "</forms>";

		assertEquals(Arrays.asList("1", "1", "1", "1", "0", "0"), sync());

		String[] stored = storedPath("F1", "K1").split("\\|");
		assertEquals("3", stored[1]);
		assertTrue(new File(stored[0]).length() > 0);
		// The lookup key 7 is kept under the table name, its CSV is written under POPULATE_PATH,
		// and a CUST table is created.
		assertEquals("7", mContext.getSharedPreferences(LookupUtils.LOOKUP_PREFS_NAME, 0).getString("CUST", ""));
		assertTrue(new File(GlobalConstants.POPULATE_PATH + "CUST.csv").exists());
		FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.openReadOnly();
		try {
			assertTrue(fda.isTableExists("CUST"));
		} finally {
			fda.closeReadOnly();
		}
	}

	@Test
	public void skipsUnchangedFormsAndRemovesFormsGoneFromTheList() {
		mFormList = "<forms>" + form("F1", "K1", "3", null) + form("F2", "K2", "1", null) + "</forms>";
		assertEquals("2", sync().get(2));
		// F2's file path is kept so its deletion can be checked after the second sync.
		String gone = storedPath("F2", "K2").split("\\|")[0];

		mFormList = "<forms>" + form("F1", "K1", "3", null) + "</forms>";
		ArrayList<String> result = sync();

		assertEquals(Arrays.asList("1", "0", "0"), result.subList(0, 3));
		// F1 was fetched only once over both syncs: at the same version 3, it is not downloaded
		// again.
		assertEquals(Integer.valueOf(1), mRequests.get("/formF1"));
		// F2 is missing from the new list, so both its row and its file are removed.
		assertEquals(null, storedPath("F2", "K2"));
		assertFalse(new File(gone).exists());
	}
}
