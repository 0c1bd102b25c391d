/*
 * Tests the NFC reader screen. A form with an nfc-typed question launches NFCActivity for a
 * result. A discovered-NDEF intent with text records makes the reader finish with RESULT_OK, and
 * that result, handed back to the form, becomes the answer. A discovered intent without messages
 * shows an error dialog instead and leaves the reader open. Setup makes the emulated device report
 * NFC hardware, the NFC feature and an enabled adapter.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.renvorio.powereqmobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {
    /**
     * A minimal form: a single instance node /r/tag bound to type "nfc" with one input, so the
     * first question reached is the NFC widget.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Rounds</h:title><model><instance><r id=\"r\"><tag/></r></instance>"
            + "<bind nodeset=\"/r/tag\" type=\"nfc\"/></model></h:head><h:body>"
            + "<input ref=\"/r/tag\"><label>Tag</label></input></h:body></h:html>";

    /**
     * Wraps all given records in one NdefMessage under EXTRA_NDEF_MESSAGES. Called with no
     * records, it returns the bare action with no extra, which is the case the second test sends.
     */
    private static Intent discovered(NdefRecord... records) {
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        if (records.length > 0) {
            tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(records) });
        }
        return tag;
    }

    /**
     * Hardware, the package-manager feature and the adapter's enabled flag are each set, so no
     * check on NFC availability turns the reader away.
     */
    @Before
    public void aDeviceWithNfcSwitchedOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void theTextOfAReadTagBecomesTheAnswer() throws Exception {
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        NFCWidget widget = (NFCWidget) FormEntryWidgetsTest.next(form, "tag").getWidgetClass();
        widget.getCaptureButton().performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(NFCActivity.class.getName(), started.intent.getComponent().getClassName());

        NFCActivity reader = Robolectric.buildActivity(NFCActivity.class, started.intent).setup().get();
        // Two text records are sent. The answer checked below is their texts joined by a newline:
        // "Pump room" + "\n" + "Door 3".
        reader.onNewIntent(discovered(NdefRecord.createTextRecord("en", "Pump room"), NdefRecord.createTextRecord("en", "Door 3")));
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The reader and form are built separately, so the reader's result intent is delivered to
        // the form by hand, as on return from the reader.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());

        assertEquals("Pump room\nDoor 3", FormEntryWidgetsTest.answerOf(form, "r", "tag").getDisplayText());
    }

    @Test
    public void aTagWithoutMessagesGivesNoResult() {
        // Built with no launching form; only the reader's own reaction to the intent is checked.
        NFCActivity reader = Robolectric.buildActivity(NFCActivity.class).setup().get();
        reader.onNewIntent(discovered());
        assertFalse(reader.isFinishing());
        assertEquals(reader.getString(R.string.error_nfc_unknow_tag_type), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
