// Stand-in for the Zebra SDK's ZebraImageAndroid: a Bitmap as a printable image.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

import com.zebra.sdk.graphics.ZebraImageI;

public class ZebraImageAndroid implements ZebraImageI {
    private final Bitmap mBitmap;

    public ZebraImageAndroid(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    public int[] getPixels() {
        int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return pixels;
    }
}
