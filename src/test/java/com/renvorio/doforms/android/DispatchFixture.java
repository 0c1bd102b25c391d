package com.renvorio.doforms.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/**
 * The server replacement with a dispatch account (Acme: mobile M1, form F1 "Inspection" in project
 * Field) and jobs put in its store for M1; the mobile connected as the connect screen leaves it.
 */
public final class DispatchFixture {
	/**
	 * Passed to updateMobile in connect; it matches the name of devices/M1.properties.
	 */
	public static final String KEY = "M1";
	public final File store;
	public final Server server;

	public DispatchFixture() throws Exception {
		// A fresh temporary store for each fixture, so tests share no jobs.
		store = Files.createTempDirectory("store").toFile();
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nflavor=dispatch\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		form("F1", "Inspection");
		// Port 443, the https default, because the app's URLs carry no port.
		server = Server.start(store, 443);
	}

	public void form(String id, String title) throws Exception {
		// The file is named by the title, in the Field project folder. The title and id go into
		// the XML unescaped, so they must not contain < or &.
		write("accounts/Acme/forms/Field/" + title + ".xml", "<h:html xmlns=\"http://www.w3.org/2002/xforms\" "
				+ "xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head><h:title>" + title + "</h:title><model><instance><data id=\""
				+ id + "\" version=\"3\"><start/><end/><mobilekey/><projectkey/><site/></data></instance></model></h:head>"
				+ "<h:body><input ref=\"/data/site\"><label>Site</label></input></h:body></h:html>");
	}

	/** A job of form F1 for M1; start and end as yyyy-MM-ddTHH:mm:ss. */
	public void job(String id, String name, String start, String end) throws Exception {
		job(id, "F1", name, start, end);
	}

	public void job(String id, String formId, String name, String start, String end) throws Exception {
		write(records() + id + "/data.xml", "<data id=\"" + formId + "\"><start>" + start + "</start><end>" + end
				+ "</end><mobilekey/><projectkey>Field</projectkey><site>North</site></data>");
		// dispatchTo ties the job to M1. The job's id is its folder name.
		write(records() + id + "/record.properties", "dispatchTo=M1\nrecordName=" + name + "\nstartTime=" + start + "\nendTime="
				+ end + "\ntimezone=0\n");
	}

	/** The server's view of a job (dispatchStatus, recallAcknowledged, ...); empty once deleted. */
	public Properties job(String id) {
		Properties p = new Properties();
		File f = new File(store, records() + id + "/record.properties");
		// A missing file throws and is swallowed, giving empty Properties.
		try (Reader r = Files.newBufferedReader(f.toPath())) {
			p.load(r);
		} catch (Exception e) {
			// a job the server does not have
		}
		return p;
	}

	public void recall(String id, String by) throws Exception {
		// APPEND without CREATE fails when the job's record.properties does not exist, so the job
		// must be written first.
		Files.writeString(new File(store, records() + id + "/record.properties").toPath(), "recalledBy=" + by + "\n",
				StandardOpenOption.APPEND);
	}

	/** Deletes the server's jobs. */
	public void clear() throws Exception {
		File dir = new File(store, records());
		if (dir.exists()) {
			// Reverse order deletes files before their folders. The records folder itself goes
			// too, and failed deletes are ignored.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	public void stop() {
		server.stop();
	}

	/** What connecting M1 stores (mobile, dispatch flavor, Jobs button, scheduler), then the start's form sync. */
	public static void connect(Context ctx) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		FileDbAdapter db = new FileDbAdapter(ctx);
		db.open();
		// Number and PIN match devices/M1.properties in the store.
		db.updateMobile("5551234", "1234", "Bob", KEY);
		db.close();
		CommonUtils.setGlobalContext(ctx);
		CommonUtils.getInstance().setAccountFlavor(ctx, "dispatch");
		CommonUtils.getInstance().setShowingDispatchButton(ctx, "true");
		CustomLayoutUtils.getInstance().setCustomBoolean(ctx, CustomLayoutUtils.DISPATCH_PLUS, "true");
		FormSynchronizerTask sync = new FormSynchronizerTask();
		sync.setGlobalContext(ctx);
		sync.setDownloadServer("https://app-server.example/formList");
		sync.setStartup(true);
		// get blocks until the sync ends, so the forms are on the device when connect returns.
		sync.execute().get();
	}

	/** Runs the main looper (its clock too) until the condition holds, for at most 2 min. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 1200 rounds of 100 ms: the looper clock moves 100 ms and the thread sleeps 100 ms of
		// real time so background threads can run, about 2 min in all.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// Fails the test if the condition still does not hold.
		assertTrue(condition.getAsBoolean());
	}

	/** The shown TextView with this text, or null. */
	public static View find(View v, String text) {
		// isShown needs every ancestor visible. The search is depth-first, so the first match in
		// child order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String records() {
		return "accounts/Acme/records/";
	}

	public void write(String path, String text) throws Exception {
		File f = new File(store, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
