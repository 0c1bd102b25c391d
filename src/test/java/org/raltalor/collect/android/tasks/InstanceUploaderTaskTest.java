/*
 * Runs InstanceUploaderTask.doInBackground directly on three saved instances against the
 * RecordsFixture server. It checks that each instance yields one result row of path, action and
 * message, in input order, and that a refused or missing record does not stop the rest of the
 * batch.
 */
package org.raltalor.collect.android.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How each record of a batch comes out of the server's answer to its upload. */
@RunWith(RobolectricTestRunner.class)
public class InstanceUploaderTaskTest {
	private static RecordsFixture server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void refusedAndDeletedRecordsAreReportedAndTheBatchGoesOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, false);
		// retrieved to be sent as a new record: its key carries the retrieve prefix
		String copy = RecordsFixture.save(app, "Copy", "instance", "complete", CommonUtils.getInstance().createRetrievePrefix(), "North");
		// an instance of a form the account does not have
		String foreign = RecordsFixture.save(app, "Foreign", "instance", "complete", "", "North");
		// The saved file is replaced by XML with id F9, which the server rejects as invalid data.
		Files.writeString(new File(foreign).toPath(), "<data id=\"F9\" encrypt=\"\"><mobilekey>M1</mobilekey><site>North</site></data>");
		// sent before, then deleted on the server
		String gone = RecordsFixture.save(app, "Gone", "instance", "complete", "RGONE", "North");

		// The task is set up through its setters, and doInBackground is then called synchronously
		// on the test thread.
		InstanceUploaderTask task = new InstanceUploaderTask();
		task.setUploadServer("https://upload-host.example/submission");
		task.setActivity(app);
		task.setMediaSendOK(true);
		ArrayList<String[]> result = task.doInBackground(copy, foreign, gone);

		File[] records = server.records();
		assertEquals(1, records.length);
		// Only the copy is stored, as a new record. Its row has an empty action and the record's
		// name, which has no #, as the third field.
		assertArrayEquals(new String[] { copy, "", records[0].getName() }, result.get(0));
		assertFalse(records[0].getName().contains("#"));
		// Each failure keeps its path and pairs an action constant with the server's message text.
		assertArrayEquals(new String[] { foreign, InstanceUploaderTask.ACTION_INVALID_DATA, "Server: invalid data" }, result.get(1));
		assertArrayEquals(new String[] { gone, InstanceUploaderTask.ACTION_UPLOAD_DELETED, "Server: Record has been deleted in server" },
				result.get(2));
		assertEquals(3, result.size());
	}
}
