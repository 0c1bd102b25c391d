/*
 * Opens a form in FormEntryTabletActivity that has two route action questions and clicks each one.
 * The route between a filled geopoint and address must start a map directions view intent. The
 * route between two empty fields must start nothing and show an alert. collect walks the view tree
 * to find the ActionWidget instances.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A route question opens the map of its route through the points the form holds. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {
    /**
     * site holds a geopoint "lat lon alt accuracy" and depot an address. The go route is driving
     * from site to depot, and the none route is walking between the empty a and b. The route
     * attribute's fields are separated by "|", with the points comma-separated in the second
     * field.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Trips</h:title><model><instance><f id=\"f\"><site>12.5 -7.25 30.0 4.0</site>"
            + "<depot>40 Oak Ave, Shelbyville</depot><a/><b/><go/><none/></f></instance>"
            + "<bind nodeset=\"/f/site\" type=\"geopoint\"/><bind nodeset=\"/f/depot\" type=\"string\"/>"
            + "<bind nodeset=\"/f/a\" type=\"string\"/><bind nodeset=\"/f/b\" type=\"string\"/>"
            + "<bind nodeset=\"/f/go\" type=\"action\" action=\"7\" route=\"driving|/f/site,/f/depot|||\"/>"
            + "<bind nodeset=\"/f/none\" type=\"action\" action=\"7\" route=\"walking|/f/a,/f/b|||\"/></model></h:head><h:body>"
            + "<input ref=\"/f/site\"><label>Site</label></input><input ref=\"/f/depot\"><label>Depot</label></input>"
            + "<input ref=\"/f/a\"><label>A</label></input><input ref=\"/f/b\"><label>B</label></input>"
            + "<input ref=\"/f/go\"><label>Route</label></input><input ref=\"/f/none\"><label>No route</label></input>"
            + "</h:body></h:html>";

    /**
     * Depth-first, adding a widget before its children, so widgets are found in view-tree order;
     * the test relies on index 0 being go and index 1 being none.
     */
    private static void collect(View v, List<ActionWidget> found) {
        if (v instanceof ActionWidget) {
            found.add((ActionWidget) v);
        }
        // The instanceof check in the condition makes a plain view end the loop at once.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            collect(((ViewGroup) v).getChildAt(k), found);
        }
    }

    @Test
    public void aRouteOpensTheMapThroughItsPointsAndAnEmptyOneIsRefused() throws Exception {
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        List<ActionWidget> routes = new ArrayList<ActionWidget>();
        // Widgets can appear only after several idle passes, so this retries up to 200 times until
        // two are found. The list is cleared each pass so no widget is counted twice.
        for (int n = 0; n < 200 && routes.size() < 2; n++) {
            FormEntryWidgetsTest.idle();
            routes.clear();
            collect(form.findViewById(R.id.full_widget_container), routes);
        }
        routes.get(0).findViewById(R.id.action_button).performClick();
        // Lets the work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // origin keeps only the geopoint's latitude and longitude, with the comma encoded as %2C;
        // the address has its spaces encoded as "+". Everything after "&key=" is cut off before
        // comparing.
        assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=12.5%2C-7.25"
                + "&destination=40+Oak+Ave%2C+Shelbyville&key=", map.getDataString().replaceFirst("&key=.*", "&key="));

        routes.get(1).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With empty points no activity starts, and the latest alert carries the
        // empty-start-or-end message as its title.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(form.getString(R.string.validate_route_start_or_end_empty_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
