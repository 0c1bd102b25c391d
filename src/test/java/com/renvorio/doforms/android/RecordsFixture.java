package com.renvorio.doforms.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.EncryptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/**
 * The server replacement with an account (Acme, mobile M1, form F1 "Inspection" in project Field
 * asking a site and a bulk signature), its records, and instances of F1 saved on the device as the form entry saves them.
 */
public final class RecordsFixture {
	/**
	 * Both the form file's name and the form key given to createFile.
	 */
	public static final String FORM_KEY = "Inspection";
	public final File store;
	public final Server server;

	public RecordsFixture() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		// encrypt="1" makes saved data encrypted. sign is a binary bulk-signature field.
		write("accounts/Acme/forms/Field/" + FORM_KEY + ".xml", "<h:html xmlns=\"http://www.w3.org/2002/xforms\" "
				+ "xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head><h:title>Inspection</h:title><model><instance>"
				+ "<data id=\"F1\" version=\"3\" encrypt=\"1\"><start/><end/><mobilekey/><projectkey/><site/><sign/></data></instance>"
				+ "<bind nodeset=\"/data/site\" type=\"string\"/><bind nodeset=\"/data/sign\" type=\"binary\" bulkSignature=\"true()\"/></model></h:head><h:body>"
				+ "<input ref=\"/data/site\"><label>Site</label></input><upload ref=\"/data/sign\" mediatype=\"image/*\"><label>Signature</label>"
				+ "</upload></h:body></h:html>");
		server = Server.start(store, 443);
	}

	/** The mobile connected as M1 (what the connect screen stores); with forms, the form sync of the start too. */
	public static void connect(Context ctx, boolean forms) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileDbAdapter db = new FileDbAdapter(ctx);
		db.open();
		db.updateMobile("5551234", "1234", "Bob", "M1");
		db.close();
		// Without forms the device has no form until something else syncs.
		if (forms) {
			FormSynchronizerTask sync = new FormSynchronizerTask();
			sync.setGlobalContext(ctx);
			sync.setDownloadServer("https://app-server.example/formList");
			sync.setStartup(true);
			sync.execute().get();
		}
	}

	/** An F1 instance saved on the device (encrypted, with its files row), e.g. status complete, type instance or pending. */
	public static String save(Context ctx, String name, String type, String status, String smsKey, String site) {
		// INSTANCES_PATH/name/name.xml, e.g. name "a" gives ".../a/a.xml".
		String path = GlobalConstants.INSTANCES_PATH + name + "/" + name + ".xml";
		new File(path).getParentFile().mkdirs();
		// Encrypted as the form's encrypt attribute asks. site goes in unescaped.
		EncryptionUtils.getInstance().encryptXMLFile(("<data id=\"F1\" version=\"3\" encrypt=\"1\"><start>2024-03-04T09:00:00</start>"
				+ "<end>2024-03-04T09:30:00</end><mobilekey>M1</mobilekey><projectkey>Field</projectkey><site>" + site + "</site><sign/></data>")
				.getBytes(StandardCharsets.UTF_8), path);
		FileDbAdapter db = new FileDbAdapter(ctx);
		db.open();
		// The row is keyed by path; updateSmsKey finds it by the same path, so it must come after
		// createFile.
		db.createFile(path, type, status, "Field", "Field", "F1", "Inspection", FORM_KEY, "");
		db.updateSmsKey(path, smsKey);
		db.close();
		return path;
	}

	/** A complete record of F1 on the server. */
	public void record(String id, String site) throws Exception {
		write("accounts/Acme/records/" + id + "/data.xml", "<data id=\"F1\" version=\"3\" encrypt=\"1\"><start>2024-03-04T09:00:00</start>"
				+ "<end>2024-03-04T09:30:00</end><mobilekey>M1</mobilekey><projectkey>Field</projectkey><site>" + site + "</site></data>");
	}

	/** The server's view of a record (status, mobileKey, lockedBy, ...). */
	public Properties record(String id) {
		return load("accounts/Acme/records/" + id + "/record.properties");
	}

	/** The server's view of the mobile M1 (its user variable values var.<ID>, ...). */
	public Properties device() {
		return load("devices/M1.properties");
	}

	/**
	 * A missing file gives empty Properties; a read error fails the test.
	 */
	private Properties load(String path) {
		Properties p = new Properties();
		File f = new File(store, path);
		if (f.exists()) {
			try (Reader r = Files.newBufferedReader(f.toPath())) {
				p.load(r);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return p;
	}

	/** The records the server holds. */
	public File[] records() {
		// listFiles returns null when the folder does not exist.
		File[] l = new File(store, "accounts/Acme/records").listFiles();
		return l == null ? new File[0] : l;
	}

	public void write(String path, String text) throws Exception {
		File f = new File(store, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper (and its clock) until the condition holds; background tasks reach the real server. */
	public static void await(BooleanSupplier done) {
		// 6000 rounds: the looper clock moves 100 ms each round (600 s of looper time) while 20 ms
		// of real sleep gives about 120 s of wall time.
		for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
