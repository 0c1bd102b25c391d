package com.renvorio.doforms.android.views.calendar;

import java.util.Calendar;

/** Told when the calendar moves to another month; the calendar is on its first day. */
public interface OnMonthChangedListener {
    /**
     * Called after the move. Read the new year and month from the given calendar.
     */
    void onMonthChanged(Calendar calendar);
}
