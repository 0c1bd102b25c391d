/*
 * Single completion callback that receives a string-list result together with a list of
 * CustomLayoutUtils.UserVariables.
 */
package com.renvorio.doforms.android.listeners;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;
import java.util.List;

public interface SynchronizationVariablesListener {
    public void synchronizationComplete(ArrayList<String> result, List<CustomLayoutUtils.UserVariables> userVariables);
}
