/*
 * Single completion callback that receives a string-list result when an update finishes.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface ServerNoticeListener {
    void updateComplete(ArrayList<String> result);
}
