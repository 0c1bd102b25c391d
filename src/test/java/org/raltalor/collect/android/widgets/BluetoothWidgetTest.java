/*
 * Exercises a Bluetooth LE lookup question under Robolectric. LE support and an enabled adapter
 * are faked, a lookup table of scales is seeded, and the form is opened. A hand-built
 * advertisement is then delivered to every scan callback the widget registered. The first test
 * checks that the found device narrows the lookup list to the row whose key matches. The second
 * test picks that row and checks that the reading lands in the destination question. In both tests
 * the scan button is clicked, the advertisement is delivered, and the button is clicked again
 * before the list is read.
 */
package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;

import com.renvorio.doforms.android.activities.RealTabs;
import com.renvorio.doforms.android.activities.Registered;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.activities.TabletForms;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A scale found by a Bluetooth LE scan: its advertised key, cut out by the question's parse fields, picks its lookup row. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothWidgetTest {
    /**
     * The parse fields are read from the service data. The first field starts at 1, is 2 long and
     * is hexadecimal; it is the key matched against the lookup key column. The second field starts
     * at 3, is 2 long and is an unsigned integer; it is the reading destined for /f/kg.
     */
    private static final String PARSING = "{\"serviceIdentifier\":\"181D\",\"transmissionOrder\":\"big endian\",\"byteOrder\":\"big endian\","
            + "\"parseBluetoothData\":\"bytes\",\"parseFields\":[{\"startAt\":1,\"length\":2,\"dataType\":\"hexadecimal\","
            + "\"isBluetoothKey\":true,\"destinationField\":\"\"},{\"startAt\":3,\"length\":2,\"dataType\":\"unsigned integer\","
            + "\"isBluetoothKey\":false,\"destinationField\":\"/f/kg\"}]}";
    /**
     * The scale question looks up table SCALES, shows NAME and matches on SERIAL, with lEBluetooth
     * set; the parsing JSON is embedded as the text of parsingInfo.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Weighing</h:title><model><instance><f id=\"f\"><scale/><kg/></f></instance>"
            + "<bind nodeset=\"/f/scale\" type=\"string\" lookupTable=\"SCALES\" lookupField=\"NAME\" lookupKey=\"SERIAL\" lEBluetooth=\"true\"/>"
            + "<bind nodeset=\"/f/kg\" type=\"int\"/></model></h:head><h:body><input ref=\"/f/scale\"><label>Scale</label>"
            + "<parsingInfo>" + PARSING + "</parsingInfo></input><input ref=\"/f/kg\"><label>Kg</label></input></h:body></h:html>";

    /** An advertisement with service data of the weight scale service 0x181D: key a1b2, reading 500. */
    private static ScanResult advertisement(BluetoothAdapter adapter) {
        byte[] adv = { 0x07, 0x16, 0x1D, 0x18, (byte) 0xA1, (byte) 0xB2, 0x01, (byte) 0xF4 };
        // The address only has to be well-formed; rssi -50 and the current elapsed time complete
        // the result.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), ScanRecord.parseFromBytes(adv), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void aScannedScaleNarrowsTheLookupListToItsRow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // LE support and the adapter's enabled state are both set before the form is opened.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The table is written straight to the local database, and the connection is closed before
        // the form opens; the first record passed repeats the column names.
        FileDbAdapter db = new FileDbAdapter(app);
        db.open();
        db.createLookupTable("SCALES", new String[] { "SERIAL", "NAME" });
        db.createLookupRecords("SCALES", Arrays.asList(new String[] { "SERIAL", "NAME" }, new String[] { "a1b2", "Scale North" },
                new String[] { "c3d4", "Scale South" }), null);
        db.close();

        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        BluetoothWidget widget = null;
        // Polls up to 200 idle rounds because the tablet screen adds its questions asynchronously;
        // if the widget never appears, widget stays null and the next line fails.
        for (int n = 0; n < 200 && widget == null; n++) {
            FormEntryWidgetsTest.idle();
            widget = FormEntryWidgetsTest.find(form.findViewById(R.id.full_widget_container), BluetoothWidget.class);
        }
        TextView found = (TextView) widget.findViewById(R.id.items_found_text);
        // The first click starts the scan, and idling the main looper lets the scanner register
        // its callbacks before the test fetches them.
        widget.findViewById(R.id.bluetooth_scanning_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the scan has no filters, so every advertisement reaches its callback
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter));
        }
        // The expected text is formatted from the app's own string resource with a count of "1",
        // so only the count is under test.
        assertEquals(form.getString(R.string.items_found, "1"), found.getText().toString());

        // After the second click and an idle, the list holds only the row whose SERIAL equals the
        // key read from the advertisement, of the two seeded.
        widget.findViewById(R.id.bluetooth_scanning_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView list = FormEntryWidgetsTest.find(widget, AutoCompleteTextView.class);
        assertEquals(1, list.getAdapter().getCount());
        // Each adapter item is a database cursor positioned on its row, so the name is read by
        // column.
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Scale North", row.getString(row.getColumnIndex("NAME")));
    }

    /**
     * Here fieldList maps /data/kg to __bluetooth_field_1, and kg's calculate calls
     * fillLUDestination on the scale answer. The shared parsing JSON is reused, but its reading
     * field is widened from 2 to 4 bytes and its destination is moved to /data/kg.
     */
    private static final String WEIGHING = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Weighing</h:title><model><instance><data id=\"F5\" version=\"1\"><mobilekey/><projectkey/><scale/><kg/></data></instance>"
            + "<bind nodeset=\"/data/scale\" type=\"string\" lookupTable=\"SCALES\" lookupField=\"NAME\" lookupKey=\"SERIAL\" lEBluetooth=\"true\""
            + " fieldList=\"/data/kg=__bluetooth_field_1\"/><bind nodeset=\"/data/kg\" type=\"int\" calculate=\"fillLUDestination(/data/scale)\"/>"
            + "</model></h:head><h:body><input ref=\"/data/scale\"><label>Scale</label><parsingInfo>"
            + PARSING.replace("\"length\":2,\"dataType\":\"unsigned", "\"length\":4,\"dataType\":\"unsigned").replace("/f/kg", "/data/kg")
            + "</parsingInfo></input><input ref=\"/data/kg\"><label>Kg</label></input></h:body></h:html>";

    /** Service data of the weight scale service 0x181D: key a1b2, a reading of 500 in four bytes. */
    private static final byte[] WEIGHT = { 0x09, 0x16, 0x1D, 0x18, (byte) 0xA1, (byte) 0xB2, 0, 0, 0x01, (byte) 0xF4 };

    /**
     * Runs on an extra-large landscape screen with the tab shadows, which the registered tablet
     * form path needs to open the form.
     */
    @Test
    @Config(qualifiers = "xlarge-land", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
    public void theReadingOfTheScalePickedFillsItsDestinationQuestion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // TabletForms installs the form at the given path; try-with-resources closes it when the
        // block ends, pass or fail.
        try (TabletForms forms = new TabletForms("Field/K5.xml", WEIGHING)) {
            // Unlike the first test, the lookup rows come as CSV in the account's store instead of
            // the local database.
            Registered.write(forms.store, "accounts/Acme/lookups/SCALES.csv", "SERIAL,NAME\na1b2,Scale North\nc3d4,Scale South\n");
            FormEntryActivity form = forms.open("Weighing");
            ViewGroup questions = (ViewGroup) form.findViewById(R.id.full_widget_container);
            BluetoothWidget widget = FormEntryWidgetsTest.find(questions, BluetoothWidget.class);
            widget.findViewById(R.id.bluetooth_scanning_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"),
                        ScanRecord.parseFromBytes(WEIGHT), -50, SystemClock.elapsedRealtimeNanos()));
            }
            widget.findViewById(R.id.bluetooth_scanning_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // the user picks the scale found from the list, then goes on to the next question
            AutoCompleteTextView list = FormEntryWidgetsTest.find(widget, AutoCompleteTextView.class);
            // The row is picked as a user would pick it: focus the field, open the drop-down, idle
            // so it fills, select entry 0 and complete it.
            list.requestFocus();
            list.showDropDown();
            shadowOf(Looper.getMainLooper()).idle();
            list.setListSelection(0);
            list.performCompletion();
            // kg is the field of the second question; focusing it takes focus off the scale
            // question, and the 20 idle rounds let the pick be saved and the calculate run.
            EditText kg = FormEntryWidgetsTest.find(questions.getChildAt(1), EditText.class);
            kg.requestFocus();
            for (int n = 0; n < 20; n++) {
                FormEntryWidgetsTest.idle();
            }
            assertEquals("Scale North", FormEntryWidgetsTest.answerOf(form, "data", "scale").getDisplayText());
            // The reading must appear both in the saved answer and in the kg field on screen.
            assertEquals("500", FormEntryWidgetsTest.answerOf(form, "data", "kg").getDisplayText());
            assertEquals("500", kg.getText().toString());
        }
    }
}
