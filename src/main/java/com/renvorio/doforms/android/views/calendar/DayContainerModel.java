package com.renvorio.doforms.android.views.calendar;

/** One cell of the month grid: its day, and whether it belongs to the month shown. */
public class DayContainerModel {

    private final long mTimeInMillisecond;
    private final int mDayOfMonth;
    private final boolean mInMonth;
    /**
     * This is the only mutable field. It stays null until calendar code puts an event on the day.
     */
    private String mEventText;

    public DayContainerModel(long timeInMillisecond, int dayOfMonth, boolean inMonth) {
        mTimeInMillisecond = timeInMillisecond;
        mDayOfMonth = dayOfMonth;
        mInMonth = inMonth;
    }

    /** Midnight at the start of the day. */
    public long getTimeInMillisecond() {
        return mTimeInMillisecond;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public boolean isInMonth() {
        return mInMonth;
    }

    /** The text of the day's event, or null. */
    public String getEventText() {
        return mEventText;
    }

    /**
     * Package-private, so only code in the calendar package can attach event text.
     */
    void setEventText(String text) {
        mEventText = text;
    }
}
