/*
 * Tests assorted CommonUtils helpers against the Robolectric application. They cover dispatch list
 * parsing, date rounding, media file names, number and location formats, and preference reads.
 * They also cover retrieved-record status, backup copies and recall records. Before each test,
 * setUp gives the shared instance its global context, and the JUnit rule gives a fresh temporary
 * folder. The helper write creates the input files.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * Temporary root for record and backup files, recreated and deleted around each test by the
     * JUnit rule.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private final CommonUtils cu = CommonUtils.getInstance();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Sets the context CommonUtils keeps globally, before any helper runs.
        CommonUtils.setGlobalContext(ctx);
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8, returning the file so a call
     * can be chained.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void dispatchListRowsComeFromTheDownloadedRecordList() throws Exception {
        // The list is read from a fixed cache path. The second record has an empty formId and must
        // be left out of the rows.
        write(new File(GlobalConstants.CACHE_PATH + CommonUtils.DISPATCH_LIST_FILE),
                "<records><record id=\"S1\" url=\"https://records-server.example/record?id=S1\" projectId=\"P1\""
                + " projectName=\"Field\" formId=\"F1\" formName=\"Inspection\" formKey=\"K1\" recordName=\"Job 12\""
                + " timezone=\"-300\" startTime=\"2024-03-04T09:00:00\" endTime=\"\" displayField_1=\"Acme\" displayField_2=\"Main St\"/>"
                + "<record id=\"S2\" url=\"u2\" projectId=\"P1\" formId=\"\" formName=\"Other\" formKey=\"K2\"/></records>");

        // Index 1 of what getNewRecord returns holds the dispatch rows.
        ArrayList<String[]> rows = cu.getNewRecord(false).get(1);

        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        assertEquals("https://records-server.example/record?id=S1", row[0]);
        // Columns checked: 0 is the record URL, 4 the two display fields joined with " | ", 6 the
        // id, 7 the timezone and 8 the start time.
        assertEquals("Acme | Main St", row[4]);
        assertEquals("S1", row[6]);
        assertEquals("-300", row[7]);
        assertEquals("2024-03-04T09:00:00", row[8]);
    }

    @Test
    public void timesRoundToTheMinuteInterval() {
        Calendar cal = Calendar.getInstance();
        // 10:07:31 is chosen so down, up and nearest each have a clear answer.
        cal.set(2024, Calendar.MARCH, 4, 10, 7, 31);
        Date d = cal.getTime();

        // With a 15-minute step, down gives 10:00 and up gives 10:15. Nearest gives 10:00, since
        // 7:31 is under half a step.
        assertEquals("10:00", hm(cu.roundingDateTime(15, "down", d)));
        assertEquals("10:15", hm(cu.roundingDateTime(15, "up", d)));
        assertEquals("10:00", hm(cu.roundingDateTime(15, "nearest", d)));
        cal.set(Calendar.MINUTE, 53);
        // At 10:53 an empty mode string still gives 11:00.
        assertEquals("11:00", hm(cu.roundingDateTime(15, "", cal.getTime())));
        // A one-minute step returns a date equal to the input, seconds included.
        assertEquals(d, cu.roundingDateTime(1, "up", d));
    }

    private static String hm(Date d) {
        // Formats in the default time zone, the same one Calendar.getInstance used above.
        return new java.text.SimpleDateFormat("HH:mm").format(d);
    }

    @Test
    public void mediaNamesCarryTypeFormIdAndExtensionInTheRecordFolder() throws Exception {
        // The record sits in a folder named after it, and the new media name must land in that
        // folder.
        String record = tmp.getRoot() + "/Job_2024-03-04_10-00-00/Job_2024-03-04_10-00-00.xml";
        // Type "S", the record path, a name whose extension is kept, and form id F1 give a name
        // "S_F1_…png" inside the record folder.
        String name = cu.getNewMediaName(ctx, "S", record, "no_name.png", "F1");

        assertTrue(name.startsWith(tmp.getRoot() + "/Job_2024-03-04_10-00-00/S_F1_"));
        assertTrue(name.endsWith(".png"));
        // The S-typed name counts as a signature file; the same name re-typed with "D" does not.
        assertTrue(cu.isSignatureFile(name));
        String edited = cu.getNewMediaName(ctx, name, "D");
        assertTrue(new File(edited).getName().startsWith("D_F1_"));
        assertFalse(cu.isSignatureFile(edited));
    }

    @Test
    public void mediaLinksOfDownloadedRecordsGiveTheirFileNames() {
        String link = "https://records-server.example/media?id=S1&fileName=P_F1_1.jpg";
        assertTrue(cu.validateMediaLink(link));
        assertEquals("P_F1_1.jpg", cu.parseMediaFileNameFromLink(link));
        // A bare file name is rejected as a media link.
        assertFalse(cu.validateMediaLink("P_F1_1.jpg"));
    }

    @Test
    public void numbersAreFormattedPlainWithOptionalCommas() {
        // Trailing zeros are dropped by default. A minimum and maximum of 2 give 2.50, and a
        // maximum of 1 rounds 1234567.89 to 1234567.9 with no grouping.
        assertEquals("12.5", cu.decimalFormatText(new BigDecimal("12.500")));
        assertEquals("2.50", cu.decimalFormatText(2.5, 2, 2));
        assertEquals("1234567.9", cu.decimalFormatText(new BigDecimal("1234567.89"), 0, 1));
        // The integer part is grouped while the sign and decimals are kept; text that is not a
        // number comes back unchanged.
        assertEquals("-1,234,567.89", cu.addCommaToText("-1234567.89"));
        assertEquals("abc", cu.addCommaToText("abc"));
        // isValidNumber returns 0 for a valid number, commas allowed, and 1 for an invalid one.
        assertEquals(0, cu.isValidNumber("1,000.5"));
        assertEquals(1, cu.isValidNumber("12a"));
    }

    @Test
    public void locationsAreNormalisedAndShownInDegrees() {
        // Commas and runs of spaces become single spaces, and outer spaces are trimmed.
        assertEquals("10.5 -20.25 3 5", cu.parseLocationString(" 10.5,-20.25  3 5 "));
        // 10.5 degrees is 10 degrees 30 minutes; a negative longitude is shown with W.
        assertEquals("10\u00B030'0.00\"N", cu.formatGps(10.5, "lat"));
        assertEquals("20\u00B015'0.00\"W", cu.formatGps(-20.25, "lon"));
    }

    @Test
    public void settingsAreReadFromTheServerPreferenceKeys() {
        // Defaults with no stored preferences.
        assertFalse(cu.isSendOverWifiOnly(ctx));
        assertTrue(cu.isNeedToBackup(ctx));
        assertTrue(cu.isShowNextButton(ctx));
        // Connection mode "1" turns on Wi-Fi-only sending, auto backup "0" turns backup off, and a
        // false form menu flag hides the next button.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ServerPreferences.KEY_ACCOUNT_CONNECTION_MODE, "1")
                .putString(ServerPreferences.KEY_AUTO_BACKUP, "0")
                .putBoolean(ServerPreferences.KEY_FORM_MENU, false).commit();
        assertTrue(cu.isSendOverWifiOnly(ctx));
        assertFalse(cu.isNeedToBackup(ctx));
        assertFalse(cu.isShowNextButton(ctx));
    }

    @Test
    public void retrievedRecordHasNoStatusUntilSavedAgain() throws Exception {
        File record = write(new File(tmp.getRoot(), "r/r.xml"), "<data/>");
        // Dated ten seconds back so the later change to the modified time is clearly newer.
        record.setLastModified(System.currentTimeMillis() - 10000);
        // Without a retrieve type the record is not treated as retrieved.
        assertFalse(cu.isRetrieveRecord(record.getPath()));

        cu.setRetrieveTypeOfRecord(ctx, record.getPath(), "menu tab");
        assertTrue(cu.isRetrieveRecord(record.getPath()));
        // Right after being marked, the unchanged record has an empty status.
        assertEquals("", cu.getStatusOfRecord(ctx, record.getPath()));

        // Moving the file's modified time ten seconds ahead is enough for the status to become
        // "saved".
        record.setLastModified(System.currentTimeMillis() + 10000);
        assertEquals("saved", cu.getStatusOfRecord(ctx, record.getPath()));
        // A key followed by the retrieve prefix is recognised by containsRetrievePrefix.
        assertTrue(cu.containsRetrievePrefix("S1" + cu.createRetrievePrefix()));
    }

    @Test
    public void backupCopiesTheRecordFolder() throws Exception {
        File record = write(new File(tmp.getRoot(), "instances/Job_1/Job_1.xml"), "<data/>");
        // A media file beside the record shows the whole folder is copied, not just the XML.
        write(new File(tmp.getRoot(), "instances/Job_1/S_F1_1.jpg"), "img");
        String backupRoot = tmp.getRoot() + "/backup/";

        // Copying twice into the same backup root does not overwrite: the second copy goes to
        // folder Job_1_2. Each call returns the copied XML path.
        String copy = cu.createNewInstanceFolder(record.getPath(), backupRoot);
        String again = cu.createNewInstanceFolder(record.getPath(), backupRoot);

        assertEquals(new File(backupRoot, "Job_1/Job_1.xml").getAbsolutePath(), copy);
        assertTrue(new File(backupRoot, "Job_1/S_F1_1.jpg").exists());
        assertEquals(new File(backupRoot, "Job_1_2/Job_1.xml").getAbsolutePath(), again);
        assertEquals("<data/>", new String(FileUtils.getFileAsBytes(new File(copy)), "UTF-8"));
    }

    @Test
    public void failedRecallAcknowledgementsAreLeftOut() throws Exception {
        // Two recall records, both with RECALL status, stored as JSON under their job keys.
        ctx.getSharedPreferences(CommonUtils.DISPATCH_RECALL_PREFS_NAME, 0).edit()
                .putString("S1", new JSONObject().put("smskey", "S1").put("status", "RECALL").toString())
                .putString("S2", new JSONObject().put("smskey", "S2").put("status", "RECALL").toString()).commit();
        CommonUtils.DispatchRecallRecord rec = cu.getNotFailedDispatchRecallRecords(ctx).get("S2");
        // Saving S2 as ACK_FAILED leaves it out of getNotFailedDispatchRecallRecords.
        rec.setStatus("ACK_FAILED");
        cu.setDispatchRecallRecord(ctx, rec);

        Hashtable<String, CommonUtils.DispatchRecallRecord> open = cu.getNotFailedDispatchRecallRecords(ctx);
        assertEquals(1, open.size());
        assertTrue(open.containsKey("S1"));
        // Removing the one open record leaves no open records.
        cu.removeDispatchRecallRecord(ctx, "S1");
        assertTrue(cu.getNotFailedDispatchRecallRecords(ctx).isEmpty());
    }
}
