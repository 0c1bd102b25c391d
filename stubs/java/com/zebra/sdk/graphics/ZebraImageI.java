// Stand-in for the Zebra SDK's ZebraImageI: an image to print.
package com.zebra.sdk.graphics;

public interface ZebraImageI {
    int getWidth();

    int getHeight();

    /** ARGB pixels, row by row. */
    int[] getPixels();
}
