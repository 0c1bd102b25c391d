/*
 * Single completion callback that receives a string-list result when synchronization finishes.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface SyncVariablesListener {
    void syncComplete(ArrayList<String> result);
}
