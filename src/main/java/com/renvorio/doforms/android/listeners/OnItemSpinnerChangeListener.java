/*
 * Single change callback that receives the new value as a plain Object.
 */
package com.renvorio.doforms.android.listeners;

public interface OnItemSpinnerChangeListener {
    public void OnChange(Object object);
}
