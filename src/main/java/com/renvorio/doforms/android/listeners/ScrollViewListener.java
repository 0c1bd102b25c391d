/*
 * Receives scroll offsets with their previous values, plus layout bounds and a changed flag.
 */
package com.renvorio.doforms.android.listeners;

public interface ScrollViewListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);

    void onLayout(boolean changed, int l, int t, int r, int b);
}
