/*
 * Drives a geopoint question and GeoPointActivity against Robolectric's shadow location manager.
 * The first test follows the form's capture button through a simulated fix, back into the form's
 * answer and on to the map screen. The other tests start the capture screen directly with a
 * maximum error of 20 and check when it finishes by itself, when it asks through a dialog, and
 * what it returns when no provider is on. Before each test the setup grants location permissions
 * and turns the network provider off, so GPS, switched on or off per test, is the only source of
 * fixes.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.MapInWebActivity;
import com.renvorio.powereqmobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** A location question: the capture screen's fix becomes the answer, and its map opens. */
@RunWith(RobolectricTestRunner.class)
public class GeoPointActivityTest {
    /**
     * The fifth field of gpsSetting arrives as the capture screen's maximum error of 20, as the
     * first test checks.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Sites</h:title><model><instance><f id=\"f\"><geo/></f></instance>"
            + "<bind nodeset=\"/f/geo\" type=\"geopoint\" gpsSetting=\"TRUE|TRUE|TRUE|FALSE|20|5\" dispMapInMobile=\"true\" allowEdit=\"true\"/>"
            + "</model></h:head><h:body><input ref=\"/f/geo\"><label>Where</label></input></h:body></h:html>";
    private ShadowLocationManager locations;

    @Before
    public void aDeviceAllowedToLocate() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the network provider off, the tests can only receive fixes through GPS.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Altitude is always 30 and the time is the current time. Result strings read latitude,
     * longitude, altitude and accuracy, so fix(12.5, -7.25, 4) comes back as "12.5 -7.25 30.0
     * 4.0".
     */
    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(30);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static GeoPointActivity capture(Intent intent) {
        return Robolectric.buildActivity(GeoPointActivity.class, intent).setup().get();
    }

    @Test
    public void anAccurateFixBecomesTheAnswerAndItsMapOpens() throws Exception {
        FormEntryActivity form = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        FormEntryWidgetsTest.next(form, "geo").findViewById(R.id.action_button).performClick();
        // The capture screen is not started for real; its intent is taken from the form's shadow
        // and used below to build the screen.
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(GeoPointActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(20.0, started.intent.getDoubleExtra(GeoPointActivity.KEY_MAXIMUM_ERROR, 0), 0);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GeoPointActivity screen = capture(started.intent);
        // Accuracy 4 is within the maximum error of 20, so once the looper runs the screen
        // finishes on its own with RESULT_OK.
        locations.simulateLocation(fix(12.5, -7.25, 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the capture result back to the form, as the system would after the screen closes.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        assertEquals("12.5 -7.25 30.0 4.0", FormEntryWidgetsTest.answerOf(form, "geo").getDisplayText());
        String shown = ((TextView) FormEntryWidgetsTest.shown(form).findViewById(R.id.display_text)).getText().toString();
        // Degrees are shown with minutes, so 0.5 degree becomes 30' and 0.25 becomes 15'; the
        // negative longitude is shown as W.
        assertTrue(shown, shown.contains("N 12°30'0\"") && shown.contains("W 7°15'0\""));

        FormEntryWidgetsTest.shown(form).findViewById(R.id.map_image).performClick();
        Intent map = shadowOf(form).getNextStartedActivity();
        assertEquals(MapInWebActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the coordinates as a comma-joined address, and the page below loads
        // them URL-encoded, with the comma as %2C.
        assertEquals("12.5,-7.25", map.getStringExtra("address"));
        MapInWebActivity<?> web = Robolectric.buildActivity(MapInWebActivity.class, map).setup().get();
        // The web view is taken to be the first child of the content view.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://maps.google.com/maps?q=12.5%2C-7.25&key="));
    }

    @Test
    public void aRoughFixWaitsForCaptureAndNoProviderOffersTheLastOne() throws Exception {
        Intent ask = new Intent().putExtra(GeoPointActivity.KEY_MAXIMUM_ERROR, 20.0);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<GeoPointActivity> first = Robolectric.buildActivity(GeoPointActivity.class, ask).setup();
        GeoPointActivity screen = first.get();
        // Accuracy 250 is above 20, so the screen stays open and waits for the user.
        locations.simulateLocation(fix(45.5, -122.6, 250));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog takes the rough fix as it is.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("45.5 -122.6 30.0 250.0", shadowOf(screen).getResultIntent().getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT));

        // with no provider on, the fix kept from the last capture is offered
        first.pause().stop().destroy();
        // With GPS off, the new screen finds no provider and shows a dialog; its positive button
        // returns the fix kept from the previous capture rather than a new one.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen = capture(new Intent().putExtra(GeoPointActivity.KEY_MAXIMUM_ERROR, 20.0));
        AlertDialog inform = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.gps_not_available), shadowOf(inform).getTitle());
        inform.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("45.5 -122.6 30.0 250.0", shadowOf(screen).getResultIntent().getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT));
    }

    @Test
    public void anAccurateLastKnownFixIsReturnedWhenNoProviderIsOn() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the only fix is the last known one, whose accuracy of 5 is within
        // 20; the dialog's positive button returns it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.5, -7.25, 5));
        GeoPointActivity screen = capture(new Intent().putExtra(GeoPointActivity.KEY_MAXIMUM_ERROR, 20.0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("12.5 -7.25 30.0 5.0", shadowOf(screen).getResultIntent().getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT));
    }
}
