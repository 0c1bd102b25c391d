/*
 * Callbacks reporting progress as index, total and size, then a final object-list result.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface RecordDownloaderListener {
    void downloadingComplete(ArrayList<Object> result);

    void progressUpdate(int i, int total, int size);
}
