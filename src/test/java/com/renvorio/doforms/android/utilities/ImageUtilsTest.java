/*
 * Tests ImageUtils sizing. createScaleBitmap fits a BitmapInfo into a width and height box, and
 * sampleSize picks a decode sample factor. getBitmapInfo reads a file's dimensions. The helper
 * bitmap makes blank ARGB_8888 bitmaps of a given size.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    private static Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void scalingFitsTheBoxKeepingTheAspect() {
        // 400x200 into a 100x100 box is bounded by width, a factor of 0.25, giving 100x50; the
        // tall case mirrors it.
        Bitmap b = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bitmap(400, 200)), 100, 100);
        assertEquals(100, b.getWidth());
        assertEquals(50, b.getHeight());

        Bitmap tall = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bitmap(200, 400)), 100, 100);
        assertEquals(50, tall.getWidth());
        assertEquals(100, tall.getHeight());
    }

    @Test
    public void aHeightOfZeroFitsTheWidthOnlyAndMayEnlarge() {
        // A height of 0 bounds only the width: 100x40 scaled by 3 gives 300x120, so the image is
        // enlarged.
        Bitmap b = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bitmap(100, 40)), 300, 0);
        assertEquals(300, b.getWidth());
        assertEquals(120, b.getHeight());
    }

    @Test
    public void aBitmapThatAlreadyFitsComesBackItself() {
        Bitmap src = bitmap(120, 80);
        // A bitmap already at the target size comes back as the same object, not a copy.
        assertSame(src, ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(src), 120, 80));
    }

    @Test
    public void decodingSkipsOnlyWholeHalvingsAboveTheTarget() {
        // 4000x3000 decoded at 4 is 1000x750, still at least 500 each way, while 8 would give
        // 500x375, short in height. 800x600 halved would be 400x300, below the target, so the
        // factor is 1.
        assertEquals(4, ImageUtils.sampleSize(4000, 3000, 500, 500));
        assertEquals(1, ImageUtils.sampleSize(800, 600, 500, 500));
    }

    @Test
    public void aMissingFileGivesAnEmptyInfoAndNoBitmap() {
        // A missing file yields zero dimensions and a null type, and scaling that info yields null
        // instead of throwing.
        ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo("/no/such/image.jpg");
        assertEquals(0, info.width);
        assertEquals(0, info.height);
        assertNull(info.imageType);
        assertNull(ImageUtils.createScaleBitmap(info, 100, 0));
    }
}
