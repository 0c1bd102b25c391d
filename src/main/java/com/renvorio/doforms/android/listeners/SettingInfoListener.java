/*
 * Callbacks reporting index-of-total progress, then a final string-list result once loading
 * completes.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface SettingInfoListener {
    void loadSettingComplete(ArrayList<String> result);

    void progressUpdate(int i, int total);
}
