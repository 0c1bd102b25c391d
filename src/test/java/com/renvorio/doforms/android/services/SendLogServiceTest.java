/*
 * Checks SendLogService as started from the settings screen. Each test writes an error log under
 * APP_PATH, empties LOGCAT_PATH and turns automatic logs off, then ticks the setting so the app
 * starts the service, which the test then runs. With the server up, one log arrives whose info
 * marks it a Crash from device M1 with a single zip, and the service then deletes the error log
 * and stops itself. With the server stopped, the service still stops itself, but the error log
 * keeps its text. waitForLog and waitUntilStopped each poll for about two minutes, idling the main
 * looper between tries.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SendLogServiceTest {
	private static File store;
	private static Server backend;
	private Application app;
	private File errorLog;
	private ServiceController<SendLogService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateMobile("5551234", "1234", "Bob", "M1");
		fda.close();
		FileUtils.deleteFolder(GlobalConstants.LOGCAT_PATH);
		errorLog = new File(GlobalConstants.APP_PATH + "error.txt");
		errorLog.getParentFile().mkdirs();
		Files.writeString(errorLog.toPath(), "java.lang.IllegalStateException: boom");
		// Starting unticked means the click in start turns the option on, which is what starts the
		// service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, false).commit();
	}

	@After
	public void tearDown() {
		// service is set by start, which every test calls, so it is present here.
		service.destroy();
		errorLog.delete();
	}

	@Test
	public void turningOnAutomaticLogsSendsTheErrorLogAsACrashAndClearsIt() throws Exception {
		start();
		File log = waitForLog();
		Properties info = new Properties();
		info.load(new FileInputStream(new File(log, "info.properties")));
		assertEquals("Crash", info.getProperty("type"));
		assertEquals("M1", info.getProperty("id"));
		assertEquals(1, log.listFiles((d, n) -> n.endsWith(".zip")).length);
		waitUntilStopped();
		assertTrue(!errorLog.exists());
		assertEquals(0, new File(GlobalConstants.LOGCAT_PATH).list().length);
	}

	@Test
	public void theErrorLogIsKeptWhenTheServerCannotBeReached() throws Exception {
		// Stopping the shared server makes the upload fail. The finally block starts a new server
		// on the same store so later tests still have one.
		backend.stop();
		try {
			start();
			waitUntilStopped();
		} finally {
			backend = Server.start(store, 443);
		}
		assertTrue(errorLog.length() > 0);
		// The local logcat folder ends up empty whether or not the upload succeeded.
		assertEquals(0, new File(GlobalConstants.LOGCAT_PATH).list().length);
	}

	/** Ticks "Send logs automatically" in the settings, which restarts the log service. */
	private void start() {
		ServerPreferences settings = Robolectric.buildActivity(ServerPreferences.class).setup().get();
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_AUTOSENDSUPPORTLOG));
		// The click must have started SendLogService, and the test builds the service from that
		// same intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendLogService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(SendLogService.class, started).create().startCommand(0, 1);
	}

	private File waitForLog() throws InterruptedException {
		File logs = new File(store, "logs");
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			File[] got = logs.listFiles();
			// A log counts as arrived only when exactly one folder exists and its info.properties
			// is non-empty, so a partly written upload is not read.
			if (got != null && got.length == 1 && new File(got[0], "info.properties").length() > 0) return got[0];
			Thread.sleep(50);
		}
		throw new AssertionError("no log on the server");
	}

	private void waitUntilStopped() throws InterruptedException {
		// The loop ends early once the shadow reports stopSelf. The assertion after it fails if
		// about two minutes pass first.
		for (int i = 0; i < 2400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
