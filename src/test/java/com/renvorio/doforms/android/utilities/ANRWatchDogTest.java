package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The watchdog telling the user that the main thread is busy. */
@RunWith(RobolectricTestRunner.class)
public class ANRWatchDogTest {

    @Test
    public void aWatchdogBuiltWithoutAContextShowsTheToastWhenTheMainThreadBlocks() throws Exception {
        ANRWatchDog watchDog = new ANRWatchDog();
        watchDog.start();
        // the test holds the main thread, so the watchdog's tick never runs
        for (int i = 0; i < 150 && ShadowToast.getLatestToast() == null; i++)
            Thread.sleep(100);
        watchDog.interrupt();
        watchDog.join();
        assertNotNull(ShadowToast.getLatestToast());
    }
}
