/*
 * Single change callback that receives the new selection as an int.
 */
package com.renvorio.doforms.android.listeners;

public interface OnSelectedChangeListener {
    void OnChange(int selected);
}
