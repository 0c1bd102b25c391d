/*
 * Tests the send list and the uploader it launches against RecordsFixture, a local server started
 * once for the class and stopped after it. Each test saves instances through the fixture and runs
 * InstanceUploaderActivity until it finishes. It then checks what the server stored and how the
 * file database files each instance by type.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Send tab's list and the uploader it opens. */
@RunWith(RobolectricTestRunner.class)
public class InstanceUploaderListTest {
	private static RecordsFixture server;
	private Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Connects the app to the fixture server before each test.
		RecordsFixture.connect(app, false);
	}

	@Test
	public void theSelectedCompletedInstanceIsSentWithItsPhotoAndMovesToSent() throws Exception {
		// The last argument ends up as the site element of the uploaded data.xml, which is checked
		// below.
		String path = RecordsFixture.save(app, "Inspection_1", "instance", "complete", "", "North");
		byte[] photo = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		// The photo is placed beside the instance file, and the server's copy must match it byte
		// for byte.
		Files.write(new File(new File(path).getParentFile(), "P1.jpg").toPath(), photo);

		InstanceUploaderList list = Robolectric.buildActivity(InstanceUploaderList.class).setup().get();
		ListView rows = list.getListView();
		assertEquals(1, rows.getCount());
		// One row is selected, then the upload button starts InstanceUploaderActivity, which the
		// test runs itself.
		shadowOf(rows).performItemClick(0);
		list.findViewById(R.id.upload_button).performClick();
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(InstanceUploaderActivity.class.getName(), send.getComponent().getClassName());
		InstanceUploaderActivity uploader = send(send);

		File[] records = server.records();
		assertEquals(1, records.length);
		Properties stored = server.record(records[0].getName());
		assertEquals("complete", stored.getProperty("status"));
		assertEquals("M1", stored.getProperty("mobileKey"));
		assertTrue(Files.readString(new File(records[0], "data.xml").toPath()).contains("<site>North</site>"));
		assertArrayEquals(photo, Files.readAllBytes(new File(records[0], "P1.jpg").toPath()));
		// After a good send the local instance file is gone and one backup entry is recorded. The
		// list's row disappears only once the list gets the uploader's result.
		assertFalse(new File(path).exists());
		assertEquals(1, count("backup"));
		list.onActivityResult(0, Activity.RESULT_OK, shadowOf(uploader).getResultIntent());
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aRecordTheServerNoLongerHasFailsAndWaitsInPending() throws Exception {
		// The key RGONE names a record the fixture server no longer has, so the send fails, the
		// file stays and it is counted once under pending.
		String path = RecordsFixture.save(app, "Gone", "instance", "complete", "RGONE", "North");
		ArrayList<String> instances = new ArrayList<String>();
		instances.add(path);
		send(new Intent(app, InstanceUploaderActivity.class).putExtra("instances", instances));

		assertEquals(1, count("pending"));
		assertTrue(new File(path).exists());
	}

	/** The uploader opened with the phone-state permission allowed, run until it closes. */
	private InstanceUploaderActivity send(Intent intent) {
		// READ_PHONE_STATE is granted before the uploader is built, and the call blocks until the
		// uploader finishes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, intent).setup().get();
		RecordsFixture.await(uploader::isFinishing);
		return uploader;
	}

	/**
	 * Counts file database rows of the given type; the cursor and the read-only connection are
	 * closed even if counting throws.
	 */
	private int count(String type) {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		Cursor c = fda.fetchFilesByType(type, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
			fda.closeReadOnly();
		}
	}
}
