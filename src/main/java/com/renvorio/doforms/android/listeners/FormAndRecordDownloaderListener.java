/*
 * Callbacks reporting separate form, lookup and record progress counts, then a final string-list
 * result.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface FormAndRecordDownloaderListener {
    void downloadingComplete(ArrayList<String> result);

    void progressFormUpdate(int i, int total);

    void progressLookupUpdate(int i, int total);

    void progressRecordUpdate(int i, int total);
}
