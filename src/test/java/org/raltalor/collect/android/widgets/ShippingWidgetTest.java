/*
 * Tests the shipping question on both screen sizes against a local shipping server on port 443
 * backed by a file store. The form's shipping field starts out holding a JSON list of two rates,
 * which the widget lays out as a table with a purchase button per rate. Clicking a button asks for
 * confirmation. A confirmed purchase records a tracking number and a transaction in the rate's
 * properties file, shows the tracking number in a toast and opens the label. Setup seeds only rate
 * R1 at the server, so R9 is unknown unless a test adds it.
 */
package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.shippo.ShippoUtils;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The rates a shipping question holds, and buying the label of one at the shipping server. */
@RunWith(RobolectricTestRunner.class)
public class ShippingWidgetTest {
    /**
     * These rates are the answer's initial value; R1 matches the rate seeded in setup, and R9 is
     * seeded only by the phone test.
     */
    private static final String RATES = "[{\"object_id\":\"R1\",\"provider\":\"USPS\",\"servicelevel\":{\"name\":\"Priority Mail\","
            + "\"token\":\"usps_priority\"},\"amount\":\"7.15\",\"currency\":\"USD\",\"estimated_days\":2},"
            + "{\"object_id\":\"R9\",\"provider\":\"UPS\",\"servicelevel\":{\"name\":\"Ground\",\"token\":\"ups_ground\"},"
            + "\"amount\":\"9.80\",\"currency\":\"USD\",\"days\":3}]";
    /**
     * Ampersands are escaped so the JSON stays well-formed text inside the ship element.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Orders</h:title><model><instance><o id=\"o\"><ship>" + RATES.replace("&", "&amp;") + "</ship></o></instance>"
            + "<bind nodeset=\"/o/ship\" type=\"shipping\"/></model></h:head><h:body>"
            + "<input ref=\"/o/ship\"><label>Ship</label></input></h:body></h:html>";
    private File store;
    private Server server;

    @Before
    public void anAccountLinkedToTheShippingService() throws Exception {
        // The store's setup holds a customer key and an access token for the shipping service, and
        // the rate file ties R1 to an account, provider, service, amount and currency.
        store = Registered.store("setup.CustomerKey=C1\nshippoAccessToken=shippo_test_1\n");
        Registered.write(store, "shippo/rates/R1.properties", "account=Acme\nprovider=USPS\nname=Priority Mail\namount=7.15\ncurrency=USD\n");
        // The server is started for each test and stopped after it, so the port is free for the
        // next test.
        server = Server.start(store, 443);
        Registered.connect();
        // AsyncTasks run inline on the calling thread, so a purchase finishes within the click
        // handling and the idle loop that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <V extends View> V find(View v, Class<V> type, int nth, int[] seen) {
        // Matches are counted depth first in seen[0], which only grows on a type match because &&
        // short-circuits; the match numbered nth, counting from 0, is returned.
        if (type.isInstance(v) && seen[0]++ == nth) {
            return type.cast(v);
        }
        // For a view that is not a group the condition fails at once, so only groups have their
        // children searched.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            V found = find(((ViewGroup) v).getChildAt(k), type, nth, seen);
            if (found != null) {
                return found;
            }
        }
        // Returns null when the subtree holds fewer than nth+1 matches.
        return null;
    }

    private static <V extends View> V find(View v, Class<V> type, int nth) {
        // The one-element array is the counter shared by every recursive call of one search.
        return find(v, type, nth, new int[1]);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    /** Clicks the purchase button of the rate in the given row and answers the dialog with the given button. */
    private static void buy(View questions, int row, int answer) throws Exception {
        ShippingWidget widget = find(questions, ShippingWidget.class, 0);
        // The purchase button for row r is button number r+1 in the widget, so row 0 clicks the
        // second button.
        find(widget, Button.class, row + 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // answer is one of AlertDialog's BUTTON_ constants and picks confirm or cancel.
        confirm.getButton(answer).performClick();
        // Fifty idle rounds let the server's reply come back and the widget show its toast and
        // start the label view.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void buy(FormEntryTabletActivity form, int row) throws Exception {
        buy(form.findViewById(R.id.full_widget_container), row, AlertDialog.BUTTON_POSITIVE);
    }

    /** The rate's tracking number is shown, and its label, kept in the server's store, is opened. */
    private void assertLabelBought(Activity form, String rateId) throws Exception {
        Properties rate = new Properties();
        // The rate's file is reread from the server's store, where a purchase records
        // trackingNumber and transaction.
        rate.load(Files.newBufferedReader(new File(store, "shippo/rates/" + rateId + ".properties").toPath()));
        String tracking = rate.getProperty("trackingNumber");
        assertEquals(tracking, toastText());
        Intent label = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, label.getAction());
        // Both the opened URL and the file under static/labels are named by the transaction, so
        // the label must have been served and stored.
        assertEquals("https://shippo.example/labels/" + rate.getProperty("transaction") + ".pdf", label.getDataString());
        assertTrue(new File(store, "static/labels/" + rate.getProperty("transaction") + ".pdf").isFile());
    }

    @Test
    public void buyingARateOpensItsLabel() throws Exception {
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        ViewGroup questions = (ViewGroup) form.findViewById(R.id.full_widget_container);
        for (int n = 0; n < 200 && find(questions, ShippingWidget.class, 0) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        ShippingWidget widget = find(questions, ShippingWidget.class, 0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rate_container).getVisibility());
        StringBuilder firstRow = new StringBuilder();
        // TextViews 5 to 8 of the rate table are the first rate's provider, service, days and
        // amount cells, each followed by a bar.
        for (int k = 5; k < 9; k++) {
            firstRow.append(find(widget.findViewById(R.id.rate_table), TextView.class, k).getText()).append('|');
        }
        assertEquals("USPS|Priority Mail|2|7.15 USD|", firstRow.toString());

        buy(form, 0);
        assertLabelBought(form, "R1");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneCancelBuysNothingAndOkBuysTheLabel() throws Exception {
        // R9 is seeded at the server only in this test, so both rows can be bought on the phone.
        Registered.write(store, "shippo/rates/R9.properties", "account=Acme\nprovider=UPS\nname=Ground\namount=9.80\ncurrency=USD\n");
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        View question = FormEntryWidgetsTest.next(form, "ship");
        ShippingWidget widget = find(question, ShippingWidget.class, 0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rate_container).getVisibility());
        assertEquals(3, ((ViewGroup) widget.findViewById(R.id.rate_table)).getChildCount()); // the header and two rates

        // Cancel on row 0 starts nothing and leaves R1 without a tracking number, while OK on row
        // 1 buys R9.
        buy(question, 0, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(Files.readString(new File(store, "shippo/rates/R1.properties").toPath()).contains("trackingNumber"));
        buy(question, 1, AlertDialog.BUTTON_POSITIVE);
        assertLabelBought(form, "R9");
    }

    @Test
    public void aRateTheServiceDoesNotKnowOrAMissingTokenBuysNothing() throws Exception {
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        for (int n = 0; n < 200 && find(form.findViewById(R.id.full_widget_container), ShippingWidget.class, 0) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        // Row 1 is R9, for which this test seeds no server file, so the server's not-found message
        // is toasted and nothing opens.
        buy(form, 1);
        assertEquals("Rate R9 not found.", toastText());
        assertNull(shadowOf(form).getNextStartedActivity());

        // the account is no longer linked: the token asked for again is empty and the service refuses
        Registered.write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nsetup.CustomerKey=C1\n");
        ShippoUtils.updateAuthorizationCode(RuntimeEnvironment.getApplication(), "");
        buy(form, 0);
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(Files.readString(new File(store, "shippo/rates/R1.properties").toPath()).contains("trackingNumber"));
    }
}
