/*
 * Tests the slide viewer WebSlideShow in two ways. Opened from the main menu's header with images
 * on the server, it downloads them under APP_PATH/tutorials/en, writes an index.html listing them
 * and loads that page. Opened for WHATS_NEW with no slides in the store, it loads the built-in
 * asset page and keeps the don't-show-again choice in its own preferences. loaded returns the last
 * URL the WebView's shadow recorded, and the tests poll it as the sign that loading finished.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.Server;

/** The getting-started slides: opened from the header of the main menu, fetched from the slide server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class WebSlideShowTest {
    private File store;
    private Server backend;

    @Before
    public void startServer() throws Exception {
        store = Registered.store("");
        backend = Server.start(store, 443);
        Registered.connect();
    }

    @After
    public void stopServer() {
        backend.stop();
    }

    private static String loaded(WebSlideShow slides) {
        // Null until the slide screen has loaded a page.
        return shadowOf((WebView) slides.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void theHeaderButtonShowsTheServersSlides() throws Exception {
        // Two images under EN/GET_START, expected to land under images/getting_started.
        Registered.write(store, "static/slides/EN/GET_START/welcome.png", "png-1");
        Registered.write(store, "static/slides/EN/GET_START/forms.png", "png-2");
        ActivityController<StartUpSignUpActivity> start = Registered.start();
        ActivityController<NavBarStyleMainActivity> menu = Registered.mainMenu(Registered.nextStarted(start.get()));
        menu.get().findViewById(R.id.header_button).performClick();
        Intent intent = shadowOf((Activity) menu.get()).getNextStartedActivity();
        // The header click starts the slide screen with GETTING_STARTED in the TAG extra.
        assertEquals(WebSlideShow.GETTING_STARTED, intent.getStringExtra(WebSlideShow.TAG));

        WebSlideShow slides = Robolectric.buildActivity(WebSlideShow.class, intent).setup().get();
        // Loading runs in the background, so the test waits until the WebView has a URL.
        Registered.waitUntil(() -> loaded(slides) != null);
        File lang = new File(GlobalConstants.APP_PATH, "tutorials/en");
        assertEquals("png-2", Files.readString(new File(lang, "images/getting_started/forms.png").toPath()));
        assertEquals("file://" + new File(lang, "index.html").getAbsolutePath(), loaded(slides));
        String index = Files.readString(new File(lang, "index.html").toPath());
        // forms.png is listed before welcome.png although it was written second, which matches
        // name order.
        assertTrue(index, index.contains("GettingStarted = [\n{ url: \"images/getting_started/forms.png\" },\n"
                + "{ url: \"images/getting_started/welcome.png\" },"));

        slides.onBackPressed();
        assertTrue(slides.isFinishing());
        // Paused, stopped and destroyed in lifecycle order, the menu before the start screen it
        // came from.
        menu.pause().stop().destroy();
        start.pause().stop().destroy();
    }

    @Test
    public void withoutSlidesTheBuiltInOnesShowAndDontShowAgainIsKept() throws Exception {
        Intent intent = new Intent().putExtra(WebSlideShow.TAG, WebSlideShow.WHATS_NEW);
        WebSlideShow slides = Robolectric.buildActivity(WebSlideShow.class, intent).setup().get();
        Registered.waitUntil(() -> loaded(slides) != null);
        // With no slides in the store, the bundled asset page is shown.
        assertEquals("file:///android_asset/html/tutorials/index.html", loaded(slides));

        CheckBox dontShow = slides.findViewById(R.id.checkShowAgain);
        // One click checks the box.
        dontShow.performClick();
        slides.onBackPressed();
        SharedPreferences prefs = slides.getSharedPreferences(WebSlideShow.TAG, 0);
        // The choice is kept under TAG + "#" + the show's name, and the show's name itself under
        // TAG. Leaving returns RESULT_OK.
        assertTrue(prefs.getBoolean(WebSlideShow.TAG + "#" + WebSlideShow.WHATS_NEW, false));
        assertEquals(WebSlideShow.WHATS_NEW, prefs.getString(WebSlideShow.TAG, ""));
        assertEquals(Activity.RESULT_OK, shadowOf(slides).getResultCode());
    }
}
