/*
 * Single completion callback that receives a string-list result, a FormIndex and a
 * RetrieveDataTask instance.
 */
package com.renvorio.doforms.android.listeners;

import com.renvorio.doforms.android.tasks.RetrieveDataTask;

import java.util.ArrayList;

import org.elrovex.core.model.FormIndex;

public interface RetrieveDataListener {
    void retrieveDataComplete(ArrayList<String> result, FormIndex formIndex, RetrieveDataTask task);
}
