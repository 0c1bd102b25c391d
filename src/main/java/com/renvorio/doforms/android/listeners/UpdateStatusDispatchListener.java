/*
 * Callbacks reporting index-of-total progress, then a final result given as a list of string
 * arrays.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface UpdateStatusDispatchListener {
    void updateStatusComplete(ArrayList<String[]> result);
    void progressUpdate(int index, int total);
}
