/*
 * Runs a trend question against a local server whose store holds two earlier completed records of
 * the same form, then checks the table of prior readings, the hidden graph for an empty reading
 * and the alert when no reading was entered. The server is started once for the class and stopped
 * after all its tests. Each test opens the form with the form key and project id the records point
 * at, types a reading and presses the table or graph button.
 */
package com.renvorio.doforms.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;

/** A trend question fetches the earlier readings of the same form from the server and shows how the new one differs. */
@RunWith(RobolectricTestRunner.class)
public class TabletTrendWidgetTest {
    /**
     * Asks for up to five prior readings, dated by Date_Created.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Meter</h:title><model><instance><m id=\"m\"><reading/></m></instance>"
            + "<bind nodeset=\"/m/reading\" type=\"int\" trendsControl=\"true\" trendingDate=\"Date_Created\" numberOfPrior=\"5\"/>"
            + "</model></h:head><h:body><input ref=\"/m/reading\"><label>Reading</label></input></h:body></h:html>";
    private static Server server;

    /**
     * Creates missing parent folders first, since the store tree is built file by file.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        File account = new File(store, "accounts/Acme");
        write(new File(account, "forms/P1/K1.xml"), FORM);
        // The readings 50 is compared with: 40 on 1 January 2024 and 25 on 1 December 2023.
        String[][] earlier = { { "R1", "40", "2024-01-01T10:00:00" }, { "R2", "25", "2023-12-01T10:00:00" } };
        for (String[] r : earlier) {
            write(new File(account, "records/" + r[0] + "/data.xml"), "<m id=\"m\"><reading>" + r[1] + "</reading><end>" + r[2] + "</end></m>");
            // Each record is complete and tied to form K1 in project P1.
            write(new File(account, "records/" + r[0] + "/record.properties"), "status=complete\nformKey=K1\nprojectId=P1\n");
        }
        server = Server.start(store, 443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the trend form on the tablet and waits for its trend question. */
    private static TabletTrendWidget trendWidget() throws Exception {
        // The extras carry the same K1 and P1 as the stored records' properties.
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM,
                new Intent().putExtra("form_key", "K1").putExtra("project_id", "P1"));
        TabletTrendWidget trend = null;
        // Polls up to 200 idle rounds for the trend question to appear.
        for (int n = 0; n < 200 && (trend = FormEntryWidgetsTest.find(form.findViewById(R.id.full_widget_container), TabletTrendWidget.class)) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        return trend;
    }

    /** Enters 50, opens the table and waits for the server's readings to fill its rows. */
    private static LinearLayout tableOf50(TabletTrendWidget trend) throws Exception {
        ((TextView) trend.findViewById(R.id.input_vi)).setText("50");
        trend.findViewById(R.id.trendTbl).performClick();
        LinearLayout rows = (LinearLayout) trend.findViewById(R.id.data);
        // Up to 6000 rounds of 50 ms fake and 20 ms real time, about two minutes of real waiting,
        // until the fetched rows appear.
        for (int n = 0; n < 6000 && rows.getChildCount() == 0; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return rows;
    }

    @Test
    public void theTableShowsEachEarlierReadingAndTheDifference() throws Exception {
        LinearLayout rows = tableOf50(trendWidget());
        assertEquals(2, rows.getChildCount());
        // The newer record comes first: row 0 is 40 from 1 January 2024.
        assertEquals("01/01/2024", cell(rows.getChildAt(0), R.id.date));
        assertEquals("40", cell(rows.getChildAt(0), R.id.prior));
        // 50 minus 40 is 10, and 10 of 40 is 25 per cent.
        assertEquals("10", cell(rows.getChildAt(0), R.id.diff));
        assertEquals("25", cell(rows.getChildAt(0), R.id.per_diff));
        // For row 1, 50 minus 25 is 25, which is 100 per cent of 25.
        assertEquals("100", cell(rows.getChildAt(1), R.id.per_diff));
    }

    @Test
    public void aClearedReadingDrawsNoGraphAndDoesNotCrash() throws Exception {
        TabletTrendWidget trend = trendWidget();
        LinearLayout rows = tableOf50(trend);
        assertEquals(2, rows.getChildCount());

        ((TextView) trend.findViewById(R.id.input_vi)).setText("");
        // The input was cleared after the table loaded, so the graph button must leave the graph
        // hidden.
        trend.findViewById(R.id.trendGraph).performClick();
        FormEntryWidgetsTest.idle();
        assertEquals(View.GONE, trend.findViewById(R.id.graph).getVisibility());
    }

    @Test
    public void withoutAReadingNothingIsFetched() throws Exception {
        TabletTrendWidget trend = trendWidget();
        // Nothing was typed, so the input is empty when the table is requested.
        trend.findViewById(R.id.trendTbl).performClick();
        FormEntryWidgetsTest.idle();
        assertEquals(trend.getContext().getString(R.string.trend_no_value), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ((LinearLayout) trend.findViewById(R.id.data)).getChildCount());
    }
}
