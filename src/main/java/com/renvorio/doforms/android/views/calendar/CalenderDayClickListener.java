package com.renvorio.doforms.android.views.calendar;

/** Told which day of the calendar was tapped. */
public interface CalenderDayClickListener {
    /**
     * Receives the tapped cell. Cells outside the shown month exist too, so check isInMonth.
     */
    void onGetDay(DayContainerModel dayContainerModel);
}
