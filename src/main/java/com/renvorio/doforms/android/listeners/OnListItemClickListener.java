/*
 * Click callback that receives the clicked view and its associated FormInstance.
 */
package com.renvorio.doforms.android.listeners;

import android.view.View;

import com.renvorio.doforms.android.data.FormInstance;

public interface OnListItemClickListener {
    void onItemClick(View v, FormInstance formInstance);
}
