/*
 * Runs the app's own network tasks against a Server started on port 443 over a temporary store
 * directory, and checks both what each task returns and what the server writes into that store.
 * The class setup writes two accounts, two devices and one form before starting the server, and
 * both tests share that single server and store. Before each test, AsyncTask work runs inline on
 * the calling thread, so each execute(...).get() returns a finished result. One test follows a
 * record from connect through download, encrypted upload, search and retrieval; the other checks
 * that refusals come back as the tasks' own result codes.
 */
package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.renvorio.doforms.android.activities.GetDataListActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.GetDataTask;
import com.renvorio.doforms.android.tasks.TestAccountTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

/**
 * The app's own tasks reaching the server replacement (stubs/server) through the JVM settings only:
 * the hosts file maps the *.example names to 127.0.0.1, the trust store holds the server's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerReachTest {
	/**
	 * Form template served for project Field of account Acme: its data element has id F1, version
	 * 3 and encrypt set, and its empty mobilekey and projectkey elements are expected filled with
	 * M1 and Field in the downloaded copy.
	 */
	private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
			+ "<h:head><h:title>Inspection</h:title><model><instance><data id=\"F1\" version=\"3\" encrypt=\"1\">"
			+ "<start/><end/><mobilekey/><projectkey/><site/></data></instance></model></h:head><h:body/></h:html>";
	/**
	 * Temporary root the server reads and writes; write() resolves its paths against it, and the
	 * first test reads a record's status.log from it directly.
	 */
	private static File store;
	private static Server server;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		// Device M1 belongs to Acme with number 5551234 and PIN 1234, the pair the first test
		// connects with; the key read back after that connect is M1, this file's name.
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		// Account Beta and device M2 serve the refusal test, where 4321 is the right PIN and 0000
		// a wrong one.
		write("accounts/Beta/account.properties", "email=b@beta.example\npassword=pw\n");
		write("devices/M2.properties", "account=Beta\nmobileNumber=5559876\npin=4321\n");
		// Stored under forms/Field, matching the project Field, form key F1 and name Inspection
		// that the first test looks the downloaded form up by.
		write("accounts/Acme/forms/Field/Inspection.xml", FORM);
		server = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void runTasksInline() {
		app = RuntimeEnvironment.getApplication();
		// With Runnable::run as the executor, task background work runs on the test thread before
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void connectDownloadSubmitAndGetBack() throws Exception {
		// a new mobile connected by phone number and PIN as StartUpActivity asks: TestAccountTask, key kept
		Robolectric.buildActivity(TestAccountActivity.class, new Intent().putExtra("phonenumber", "5551234")
				.putExtra("pin", "1234").putExtra("nickname", "Bob").putExtra("mobileupdate", true)).setup();
		assertEquals("M1", CommonUtils.getInstance().getMobileKey(app));

		// the form list (CommonUtils.downloadFormListN) and the form, with the mobile key filled in
		FormSynchronizerTask sync = new FormSynchronizerTask();
		sync.setGlobalContext(app);
		sync.setStartup(true);
		// Only the first three result entries are checked, each "1"; both GetDataTask runs below
		// are checked the same way.
		assertEquals(List.of("1", "1", "1"), sync.execute().get().subList(0, 3));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "Inspection");
		String formXml = Files.readString(new File(form.getString(form.getColumnIndex("path"))).toPath());
		form.close();
		// The download filled FORM's empty mobilekey and projectkey elements with the connected
		// mobile's key and the project.
		assertTrue(formXml.contains("<mobilekey>M1</mobilekey><projectkey>Field</projectkey>"));

		// a record saved as the app saves it (encrypted) and sent by InstanceUploaderTask
		String path = GlobalConstants.INSTANCES_PATH + "Inspection_1/Inspection_1.xml";
		new File(path).getParentFile().mkdirs();
		// The saved answer site=North is what the later search by question site and answer North
		// must find at the server.
		EncryptionUtils.getInstance().encryptXMLFile(("<?xml version='1.0' ?><data id=\"F1\" encrypt=\"1\"><start>2024-03-04T09:00:00</start>"
				+ "<end>2024-03-04T09:30:00</end><mobilekey>M1</mobilekey><projectkey>Field</projectkey><site>North</site></data>")
				.getBytes(StandardCharsets.UTF_8), path);
		// Registered as a complete instance with an empty last argument, unlike the refusal test,
		// which puts a record key the server lacks there.
		fda.createRecordFile(path, "instance", "complete", "Field", "Field", "F1", "Inspection", "Inspection", "");
		InstanceUploaderTask upload = new InstanceUploaderTask();
		upload.setActivity(app);
		upload.setUploadServer("https://upload-host.example/submission");
		// One String[] per path: index 1 is empty on success and index 2 holds the record key the
		// server gave.
		String[] sent = upload.execute(path).get().get(0);
		assertEquals("", sent[1]);
		String smsKey = sent[2];
		// a sent record leaves the mobile (InstanceUploaderActivity)
		FileUtils.deleteFolder(new File(path).getParent());
		// Removing the folder and the instance rows means the later GetDataTask download can only
		// come from the server.
		fda.cleanFilesByType(app, "instance");
		fda.close();

		// listed back by its answer and downloaded again by GetDataTask
		GetDataListActivity screen = Robolectric.buildActivity(GetDataListActivity.class).get();
		GetDataTask list = new GetDataTask();
		list.setActivity(screen);
		ArrayList<?> found = list.execute(new String[] { "Field", "Inspection", "site", "North", "", "", "", "" }).get();
		assertEquals(List.of("1", "1", "1"), found.subList(0, 3));
		String[] record = (String[]) found.get(3);
		// Entry 3 is the first found record, and its index 6 must be the key the upload returned.
		assertEquals(smsKey, record[6]);
		GetDataTask data = new GetDataTask();
		data.setActivity(screen);
		// TYPE_DATA makes this second task download the record array the list returned, not search
		// again.
		data.setDownloadType(GetDataTask.TYPE_DATA);
		assertEquals(List.of("1", "1", "1"), data.execute(record).get().subList(0, 3));
		// and locked at the server for this mobile (GetDataTask's own thread)
		File log = new File(store, "accounts/Acme/records/" + smsKey + "/status.log");
		// Polls up to 2400 times at 50 ms, about 120 s, because the lock is written from
		// GetDataTask's own thread, which the inline executor does not cover.
		for (int i = 0; i < 2400 && !log.exists(); i++) Thread.sleep(50);
		assertTrue(Files.readString(log.toPath()).contains("status=Locked"));
	}

	@Test
	public void refusalsReachTheAppAsItsCodes() throws Exception {
		// no mobile key yet: the form list is refused as an unknown account
		FormSynchronizerTask sync = new FormSynchronizerTask();
		sync.setGlobalContext(app);
		assertEquals(List.of("6"), sync.execute().get());

		// a wrong PIN (918) after three tries; an account is unpaid until the admin call
		assertEquals(List.of("17"), connect("5559876", "0000"));
		// Index 1 of Beta's connect result follows its paid state: "false" before setPaid and
		// "true" after.
		assertEquals("false", connect("5559876", "4321").get(1));
		// setPaid changes the shared server's state, so Beta stays paid for any later connect in
		// this class.
		server.setPaid("Beta", true);
		assertEquals("true", connect("5559876", "4321").get(1));

		// an instance of no form of the account (400), then a record key the server does not have (901)
		String path = GlobalConstants.INSTANCES_PATH + "Other/Other.xml";
		new File(path).getParentFile().mkdirs();
		// Plain text with an empty encrypt attribute and form id NOFORM, which account Acme does
		// not have.
		Files.writeString(new File(path).toPath(), "<data id=\"NOFORM\" encrypt=\"\"><mobilekey>M1</mobilekey></data>");
		assertEquals(InstanceUploaderTask.ACTION_INVALID_DATA, upload(path)[1]);
		// The same path is rewritten as form F1, which Acme has, so the next refusal comes only
		// from the record key.
		Files.writeString(new File(path).toPath(), "<data id=\"F1\" encrypt=\"\"><mobilekey>M1</mobilekey><projectkey>Field</projectkey></data>");
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createRecordFile(path, "instance", "complete", "Field", "Field", "F1", "Inspection", "Inspection", "RNOSUCHRECORD");
		fda.close();
		assertEquals(InstanceUploaderTask.ACTION_UPLOAD_DELETED, upload(path)[1]);
	}

	/**
	 * Runs TestAccountTask once against the account-server host; only number and PIN vary between
	 * calls, and the listener is an activity built but never set up. The listener is cleared after
	 * get() so the finished task no longer refers to that activity.
	 */
	private ArrayList<String> connect(String number, String pin) throws Exception {
		TestAccountTask task = new TestAccountTask();
		task.setTestAccountListener(Robolectric.buildActivity(TestAccountActivity.class).get());
		task.setTestServer("https://account-server.example/clientMobileSetup");
		ArrayList<String> result = task.execute(number, pin, "Bob", "15", "1.0", "", null, null, null, null, null, null, null, null, null).get();
		task.setTestAccountListener(null);
		return result;
	}

	/**
	 * Sends one path with a fresh InstanceUploaderTask to the same upload host as the first test
	 * and returns that path's String[]; callers read index 1.
	 */
	private String[] upload(String path) throws Exception {
		InstanceUploaderTask task = new InstanceUploaderTask();
		task.setActivity(app);
		task.setUploadServer("https://upload-host.example/submission");
		return task.execute(path).get().get(0);
	}

	/**
	 * Writes text under store, creating missing parent folders; store must be set first, so this
	 * runs only after startServer creates it.
	 */
	private static void write(String path, String text) throws Exception {
		File f = new File(store, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
