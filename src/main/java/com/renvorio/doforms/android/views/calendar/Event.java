package com.renvorio.doforms.android.views.calendar;

/** A mark on one day of the calendar, such as the number of jobs on that day. */
public class Event {

    /**
     * Time of the marked day in milliseconds. The text is what that day shows.
     */
    private final long mTimeInMillis;
    private final String mText;

    public Event(long timeInMillis, String text) {
        mTimeInMillis = timeInMillis;
        mText = text;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public String getText() {
        return mText;
    }
}
