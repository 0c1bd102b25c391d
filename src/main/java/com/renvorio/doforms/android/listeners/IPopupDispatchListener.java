/*
 * Single callback that receives a date together with a DatePicker and a TimePickerAdvanced to work
 * with.
 */
package com.renvorio.doforms.android.listeners;

import android.widget.DatePicker;

import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.util.Date;

public interface IPopupDispatchListener {
    void setData(Date dateNow, DatePicker datePicker, TimePickerAdvanced timePicker);
}
