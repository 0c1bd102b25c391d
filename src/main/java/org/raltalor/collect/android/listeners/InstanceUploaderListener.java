package org.raltalor.collect.android.listeners;

import java.util.ArrayList;

/**
 * Told by InstanceUploaderTask how far the upload is and, at the end, which records went out.
 */
public interface InstanceUploaderListener {
    /**
     * Called once at the end, with one array per record sent.
     */
    void uploadingComplete(ArrayList<String[]> result);

    void progressUpdate(int progress, int total);
}
