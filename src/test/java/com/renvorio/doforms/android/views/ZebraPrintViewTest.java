/*
 * Runs a form's print action end to end under Robolectric, with the Zebra printer played by a
 * socket server on a background thread. print() stores the printer's address and the Zebra brand
 * in preferences, opens the form and clicks its action button; printing() then advances the main
 * looper and real time until the activity reports the print as completed. What the fake printer
 * receives is collected in received and checked for setvar commands and the label's graphic field.
 * A label printer reached over Bluetooth is covered separately, through a permission grant and the
 * Printer log tag.
 */
package com.renvorio.doforms.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.renvorio.doforms.android.activities.RealTabs;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.activities.TabletForms;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The print action of a form draws its label and sends it to a Zebra printer on the network. */
@RunWith(RobolectricTestRunner.class)
public class ZebraPrintViewTest {
    /**
     * The print bind carries media, paper and printer settings; the tests check only that the
     * media type journal reaches the printer as a setvar command.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Label</h:title><model><instance><p id=\"p\"><name>Pump 7</name><print/></p></instance>"
            + "<bind nodeset=\"/p/print\" type=\"action\" action=\"31\" printMediaType=\"journal\""
            + " printPaperStyle=\"continuous\" printType=\"QLN320\" paperLength=\"3\" invertedPrint=\"true\"/></model></h:head><h:body>"
            + "<input ref=\"/p/name\"><label>Name</label></input><input ref=\"/p/print\"><label>Print</label>"
            + "<actionParamText>Text|/p/name|20</actionParamText></input></h:body></h:html>";

    /** A printer on a local socket: answers "! U1 getvar", keeps "setvar", and records what it is sent. */
    private final StringBuffer received = new StringBuffer();
    /**
     * Opened by startPrinter and closed after each test; closing it makes the blocked accept()
     * throw, which ends the printer thread.
     */
    private ServerSocket printer;

    private int startPrinter() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, with a backlog of one;
        // the chosen port is returned to the caller.
        printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Preset with two values and updated by each setvar received; getvar answers are read from
        // here.
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("device.languages", "zpl");
        vars.put("ezpl.print_width", "576");
        Thread t = new Thread(new Runnable() {
            public void run() {
                Pattern getvar = Pattern.compile("! U1 getvar \"([^\"]*)\"\r\n");
                Pattern setvar = Pattern.compile("! U1 setvar \"([^\"]*)\" \"([^\"]*)\"\r\n");
                try {
                    while (true) {
                        Socket s = printer.accept();
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        StringBuilder pending = new StringBuilder();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0;) {
                            String chunk = new String(buf, 0, n, StandardCharsets.US_ASCII);
                            received.append(chunk);
                            pending.append(chunk);
                            // setvar commands are applied before getvar commands are answered, so
                            // a getvar later in the same chunk sees the new value.
                            Matcher set = setvar.matcher(pending);
                            while (set.find()) {
                                vars.put(set.group(1), set.group(2));
                            }
                            Matcher get = getvar.matcher(pending);
                            while (get.find()) {
                                // Unknown variables are answered with a quoted question mark; each
                                // answer is flushed as soon as it is written.
                                String v = vars.containsKey(get.group(1)) ? vars.get(get.group(1)) : "?";
                                out.write(("\"" + v + "\"").getBytes(StandardCharsets.US_ASCII));
                                out.flush();
                            }
                            // Cleared after each chunk, so commands already handled are not
                            // matched again on the next read.
                            pending.setLength(0);
                        }
                        s.close();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }
        });
        // As a daemon thread it does not keep the JVM alive if the accept loop is still blocked
        // when the tests finish.
        t.setDaemon(true);
        t.start();
        return printer.getLocalPort();
    }

    @After
    public void stopPrinter() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    /** Sets the Zebra printer's address, opens the form and clicks its print button. */
    private FormEntryTabletActivity print(String ip, String port) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty ip here is how the no-address test reaches its error.
        app.getSharedPreferences("ZebraConnectivity", Context.MODE_PRIVATE).edit().putBoolean("bluetooth", false)
                .putString("ip", ip).putString("port", port).commit();
        // The label-printer test below writes no brand at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_PRINTER_BRAND, "Zebra").commit();

        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        View questions = form.findViewById(R.id.full_widget_container);
        ActionWidget print = null;
        // Polls up to 6000 idle rounds until the action question appears in the widget container.
        for (int n = 0; n < 6000 && (print = FormEntryWidgetsTest.find(questions, ActionWidget.class)) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        print.findViewById(R.id.action_button).performClick();
        return form;
    }

    private static boolean printing(FormEntryTabletActivity form) throws InterruptedException {
        // Advances the main looper by 100 ms of fake time and sleeps 50 ms of real time so other
        // threads, such as the fake printer, can progress; 2400 rounds come to at most two minutes
        // of real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        return form.mPrintStatus != FormEntryTabletActivity.PrintStatus.COMPLETED;
    }

    /**
     * Unlike FORM, this label names printType RJ4230B and has no media or paper settings.
     */
    private static final String LABEL = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Label</h:title><model><instance><p id=\"p\" version=\"1\"><name>Pump 7</name><print/></p></instance>"
            + "<bind nodeset=\"/p/print\" type=\"action\" action=\"31\" printType=\"RJ4230B\"/></model></h:head><h:body>"
            + "<input ref=\"/p/name\"><label>Name</label></input><input ref=\"/p/print\"><label>Print</label>"
            + "<actionParamText>Text|/p/name|20</actionParamText></input></h:body></h:html>";

    @Test
    @Config(qualifiers = "xlarge-land", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
    public void withTheBrandLeftAtBrotherTheLabelImageGoesToTheLabelPrinter() throws Exception {
        // TabletForms is closed at the end of the try block even if an assertion fails.
        try (TabletForms app = new TabletForms("Field/K3.xml", LABEL)) {
            FormEntryTabletActivity form = (FormEntryTabletActivity) app.open("Label");
            FormEntryWidgetsTest.find(form.findViewById(R.id.full_widget_container), ActionWidget.class).findViewById(R.id.action_button).performClick();
            // the label printer is reached over Bluetooth: the user allows it
            ShadowActivity.PermissionsRequest[] request = new ShadowActivity.PermissionsRequest[1];
            // Polls up to 600 rounds for the permission request the print triggers; request holds
            // it once found.
            for (int n = 0; n < 600 && (request[0] = shadowOf(form).getLastRequestedPermission()) == null; n++) {
                printing(form);
            }
            shadowOf(form.getApplication()).grantPermissions(request[0].requestedPermissions);
            // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as granted.
            form.onRequestPermissionsResult(request[0].requestCode, request[0].requestedPermissions, new int[request[0].requestedPermissions.length]);
            for (int n = 0; n < 600 && labelPrinted() == null; n++) {
                printing(form);
            }
            // The logged job must name a positive width and height and an RJ_ model: printImage
            // 400x120 on RJ_4230B would pass, a width of 0 would not.
            assertTrue(String.valueOf(labelPrinted()), String.valueOf(labelPrinted()).matches("printImage [1-9]\\d*x[1-9]\\d* on RJ_\\w+"));
        }
    }

    /** What the label printer was given, null before it had a job. */
    private static String labelPrinted() {
        // Only the Printer tag is scanned, and the first printImage message found is returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Printer")) {
            if (item.msg.startsWith("printImage")) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void withoutThePrintersAddressNothingIsSentAndTheUserIsTold() throws Exception {
        startPrinter();
        // The printer is listening but the ip is empty, so the address check must stop the job
        // before any connection.
        FormEntryTabletActivity form = print("", "9100");
        for (int n = 0; n < 2400 && printing(form); n++) {
        }
        // One more idle lets the alert be shown before its message is read.
        FormEntryWidgetsTest.idle();
        assertEquals("There is no ip address or port", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", received.toString());
    }

    @Test
    public void thePrintActionSendsTheLabelToTheZebraPrinter() throws Exception {
        FormEntryTabletActivity form = print("127.0.0.1", String.valueOf(startPrinter()));
        // Keeps waiting while the print is still running or the end of the label, ^FS^XZ, has not
        // yet been received, for at most 2400 rounds.
        for (int n = 0; n < 2400 && (printing(form) || received.indexOf("^FS^XZ") < 0); n++) {
        }
        String sent = received.toString();
        // journal comes from the printMediaType attribute of FORM's print bind.
        assertTrue(sent, sent.contains("! U1 setvar \"media.type\" \"journal\""));
        // The label must be one graphic field at 0,0 between ^XA and ^XZ whose hex data holds at
        // least one digit other than 0, so an all-blank image fails; (?s) lets .* span line
        // breaks.
        assertTrue(sent, sent.matches("(?s).*\\^XA\\^FO0,0\\^GFA,\\d+,\\d+,\\d+,[0-9A-F]*[1-9A-F][0-9A-F]*\\^FS\\^XZ.*"));
    }
}
