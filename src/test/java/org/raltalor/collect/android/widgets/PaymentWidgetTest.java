/*
 * Tests a payment flow on the tablet form screen. A card question keeps its number encrypted and
 * masked. An action question's calculated value is either a message key, when the amount is blank,
 * or a charge URL carrying the amount. Pressing the action button sends that URL as a VIEW intent
 * to the installed payment app. The app's return is simulated with a browsable callback link,
 * which must resolve to the callback activity. That activity then reopens form entry and finishes.
 * The second test covers a blank amount and, after the package is removed, a missing app.
 */
package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.ProPayCallbackActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.powereqmobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A card number kept encrypted, the card payment handed to TouchSuite Express, and its callback. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWidgetTest {
    /**
     * The amount becomes amt's initial value; with "" the calculate yields
     * CREDIT_PAYMENT_AMOUNT_REQUIRED, otherwise the charge URL with the amount appended.
     */
    private static String form(String amount) {
        return "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Invoice</h:title><model><instance><f id=\"f\"><amt>" + amount + "</amt><card/><pay/></f></instance>"
                + "<bind nodeset=\"/f/amt\" type=\"decimal\"/><bind nodeset=\"/f/card\" type=\"payment\"/>"
                + "<bind nodeset=\"/f/pay\" type=\"action\" action=\"8\" calculate=\"if(/f/amt = '', 'CREDIT_PAYMENT_AMOUNT_REQUIRED', "
                + "concat('tsexpress://charge?amount=', /f/amt))\"/></model></h:head><h:body>"
                + "<input ref=\"/f/amt\"><label>Amount</label></input><input ref=\"/f/card\"><label>Card</label></input>"
                + "<input ref=\"/f/pay\"><label>Pay</label></input></h:body></h:html>";
    }

    private static void installTouchSuite() {
        // Registers a package whose application label is given by nonLocalizedLabel; the second
        // test deletes it again by the same package name.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.tsexpress";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "TouchSuite Express";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    private static <V extends View> V find(View v, Class<V> type) {
        return FormEntryWidgetsTest.find(v, type);
    }

    private static FormEntryTabletActivity open(String amount) throws Exception {
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, form(amount));
        // Waits up to 200 idle rounds for the ActionWidget, the last question, to be laid out.
        for (int n = 0; n < 200 && find(form.findViewById(R.id.full_widget_container), ActionWidget.class) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        return form;
    }

    private static void pay(FormEntryTabletActivity form) {
        find(form.findViewById(R.id.full_widget_container), ActionWidget.class).findViewById(R.id.action_button).performClick();
        // Idling runs the click's posted work, so any started activity, toast or dialog exists
        // once pay() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCardIsKeptEncryptedThePaymentGoesToTouchSuiteAndItsCallbackReturnsToTheForm() throws Exception {
        installTouchSuite();
        FormEntryTabletActivity form = open("12.50");
        ViewGroup questions = (ViewGroup) form.findViewById(R.id.full_widget_container);
        PaymentWidget card = find(questions, PaymentWidget.class);
        card.requestFocus();
        // While the card field has focus, the number is shown with a dash after every four digits.
        card.setText("4111111111111111");
        assertEquals("4111-1111-1111-1111", card.getText().toString());
        // Focus moves to the first EditText found, ahead of the card, which saves the card answer
        // and switches the display to the masked form.
        find(questions, EditText.class).requestFocus();
        String saved = FormEntryWidgetsTest.answerOf(form, "card").getDisplayText();
        // The saved answer differs from the plain number but decrypts back to it through
        // AesUtilsIOS; on screen, only the last four digits stay visible.
        assertNotEquals("4111111111111111", saved);
        assertEquals("4111111111111111", AesUtilsIOS.decrypt(saved));
        assertEquals("XXXX-XXXX-XXXX-1111", card.getText().toString());

        pay(form);
        Intent charge = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, charge.getAction());
        // The 12.50 typed in arrives as 12.5, the decimal answer's own text form.
        assertEquals("tsexpress://charge?amount=12.5", charge.getDataString());

        // The intent is limited to this package and carries the browsable category, so it must
        // resolve through the manifest's link filter.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("powereqmobile://propaycallback?status=approved"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(form.getPackageName());
        String target = form.getPackageManager().resolveActivity(callback, 0).activityInfo.name;
        assertEquals(ProPayCallbackActivity.class.getName(), target);
        // setup() runs the whole lifecycle; the callback activity starts FormEntryHSActivity with
        // exactly FLAG_ACTIVITY_SINGLE_TOP and then finishes.
        ProPayCallbackActivity back = Robolectric.buildActivity(ProPayCallbackActivity.class, callback).setup().get();
        Intent reopened = shadowOf(back).getNextStartedActivity();
        assertEquals(FormEntryHSActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, reopened.getFlags());
        assertTrue(back.isFinishing());
    }

    @Test
    public void aPaymentWithoutAmountOrWithoutTheAppStopsWithItsMessage() throws Exception {
        installTouchSuite();
        FormEntryTabletActivity form = open("");
        pay(form);
        // With a blank amount nothing is launched, and a toast shows the amount-required message
        // instead.
        assertNull(shadowOf(form).getNextStartedActivity());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(form.getString(R.string.transaction_amount_required), toast.getText().toString());

        // With the package gone, a fresh form with amount 20 stops at an alert naming the missing
        // program, and again nothing starts.
        shadowOf(form.getPackageManager()).deletePackage("com.example.tsexpress");
        form = open("20");
        pay(form);
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(form.getString(R.string.external_program_not_exist, "TSPay"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
