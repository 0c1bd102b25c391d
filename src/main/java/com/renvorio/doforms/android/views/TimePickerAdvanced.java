/*
 * Keeps the time as three ints and shows them in three text columns built by addColumn, each
 * between a plus and a minus button that call a step method. Every button goes through userSet,
 * which drops the change while the widget is disabled or locked, and then set, which stores,
 * redraws with refresh and calls the listener when a value moved. The public setCurrent methods
 * skip userSet and store their argument unchecked. It starts at the device's current time.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A time picker with hours, minutes and seconds, each with its own up and down buttons. Unlike
 * the platform picker it can hide the seconds, step the minutes by an interval and, when allowed,
 * reach hour 24 (midnight at the end of the day). In the 12 hour view an AM/PM button switches
 * the half of the day.
 */
public class TimePickerAdvanced extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePickerAdvanced view, int hour, int minute, int second);
    }

    /**
     * Hour is 0..24. When stepHour lands on 24 it also zeroes minute and second, and the minute
     * and second buttons do nothing while the hour is 24.
     */
    private int mHour;
    private int mMinute;
    private int mSecond;
    private int mMinuteInterval = 1;
    private boolean mIs24HourView;
    private boolean mAllowedMidnight;
    /** Set by setClickable(false), which the read-only widgets call: the buttons then do nothing. */
    private boolean mLocked;
    private OnTimeChangedListener mListener;

    private final TextView mHourText;
    private final TextView mMinuteText;
    private final TextView mSecondText;
    /**
     * The seconds column must be the last child at this point, which the constructor's order
     * guarantees. hideSeconds can then hide its buttons along with its text.
     */
    private final View mSecondColumn;
    private final Button mAmPm;

    public TimePickerAdvanced(Context context) {
        this(context, null);
    }

    public TimePickerAdvanced(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHourText = addColumn(new Runnable() {
            public void run() {
                stepHour(1);
            }
        }, new Runnable() {
            public void run() {
                stepHour(-1);
            }
        });
        mMinuteText = addColumn(new Runnable() {
            public void run() {
                stepMinute(mMinuteInterval);
            }
        }, new Runnable() {
            public void run() {
                stepMinute(-mMinuteInterval);
            }
        });
        mSecondText = addColumn(new Runnable() {
            public void run() {
                stepSecond(1);
            }
        }, new Runnable() {
            public void run() {
                stepSecond(-1);
            }
        });
        mSecondColumn = getChildAt(getChildCount() - 1);
        mAmPm = new Button(context);
        mAmPm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the hour by 12 into the other half of the day, for example 9 to 21 and 21
                // to 9. Hour 24 becomes 12.
                userSet(mHour < 12 ? mHour + 12 : mHour - 12, mMinute, mSecond);
            }
        });
        addView(mAmPm);
        Calendar now = Calendar.getInstance();
        mHour = now.get(Calendar.HOUR_OF_DAY);
        mMinute = now.get(Calendar.MINUTE);
        mSecond = now.get(Calendar.SECOND);
        // Runs only after every view exists. The listener is not set yet, so the starting time is
        // never reported.
        refresh();
    }

    private TextView addColumn(final Runnable up, final Runnable down) {
        Context c = getContext();
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        Button plus = new Button(c);
        plus.setText("+");
        TextView text = new TextView(c);
        text.setGravity(Gravity.CENTER);
        Button minus = new Button(c);
        minus.setText("-");
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                up.run();
            }
        });
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down.run();
            }
        });
        column.addView(plus);
        column.addView(text);
        column.addView(minus);
        addView(column);
        return text;
    }

    /** Hours run 0..23, or 0..24 when midnight is allowed; a step past either end wraps. */
    void stepHour(int delta) {
        // With midnight allowed the cycle has 25 values, so stepping up from 23 gives 24 and up
        // from 24 gives 0. The double modulo keeps the result non-negative: from 0 down, -1 % 24
        // is -1, and adding 24 then taking % 24 gives 23.
        int hours = mAllowedMidnight ? 25 : 24;
        int h = ((mHour + delta) % hours + hours) % hours;
        if (h == 24) {
            userSet(24, 0, 0);
        } else {
            userSet(h, mMinute, mSecond);
        }
    }

    /** Minutes move by the interval and land on its multiples; hour 24 has no minutes. */
    void stepMinute(int delta) {
        if (mHour == 24) {
            return;
        }
        // Only the sign of delta counts. Up goes to the next multiple above the minute, down to
        // the next one below, so an off-grid minute snaps onto the grid. With interval 15, minute
        // 7 goes up to 15 or down to 0, and minute 15 goes down to 0.
        int m = delta > 0 ? (mMinute / mMinuteInterval + 1) * mMinuteInterval
                : ((mMinute + mMinuteInterval - 1) / mMinuteInterval - 1) * mMinuteInterval;
        // Wraps within the hour without carrying into it. With interval 15, up from 45 gives 60,
        // which becomes 0, and down from 0 gives -15, which becomes 45.
        userSet(mHour, (m % 60 + 60) % 60, mSecond);
    }

    void stepSecond(int delta) {
        if (mHour == 24) {
            return;
        }
        // Like minutes, seconds wrap without a carry: 59 up gives 0, and 0 down gives 59.
        userSet(mHour, mMinute, ((mSecond + delta) % 60 + 60) % 60);
    }

    private void userSet(int hour, int minute, int second) {
        // Only button presses are blocked; code calling the public setters still changes a locked
        // or disabled picker.
        if (!isEnabled() || mLocked) {
            return;
        }
        set(hour, minute, second);
    }

    private void set(int hour, int minute, int second) {
        // Compared before storing so a repeated value does not notify the listener, while the
        // redraw happens either way.
        boolean changed = hour != mHour || minute != mMinute || second != mSecond;
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        refresh();
        if (changed && mListener != null) {
            mListener.onTimeChanged(this, mHour, mMinute, mSecond);
        }
    }

    private void refresh() {
        int shown = mHour;
        if (!mIs24HourView) {
            // In the 12 hour view, 0 and 12 show as 12 and 13 shows as 01. Hour 24 shows as 12
            // with AM.
            shown = mHour % 12 == 0 ? 12 : mHour % 12;
        }
        mHourText.setText(String.format("%02d", shown));
        mMinuteText.setText(String.format("%02d", mMinute));
        mSecondText.setText(String.format("%02d", mSecond));
        mAmPm.setVisibility(mIs24HourView ? GONE : VISIBLE);
        mAmPm.setText(mHour < 12 || mHour == 24 ? "AM" : "PM");
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    public Integer getCurrentHour() {
        return mHour;
    }

    /** 0..23, or 24 for midnight at the end of the day. */
    public void setCurrentHour(Integer hour) {
        set(hour, mMinute, mSecond);
    }

    public Integer getCurrentMinute() {
        return mMinute;
    }

    public void setCurrentMinute(Integer minute) {
        set(mHour, minute, mSecond);
    }

    public Integer getCurrentSecond() {
        return mSecond;
    }

    public void setCurrentSecond(Integer second) {
        set(mHour, mMinute, second);
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setIs24HourView(Boolean is24HourView) {
        mIs24HourView = is24HourView;
        refresh();
    }

    /** Lets the hours reach 24, midnight at the end of the day. */
    public void setAllowedMidnight(boolean allowed) {
        mAllowedMidnight = allowed;
    }

    /** The minutes step by this many (1 for every minute). */
    public void setmMinuteInterval(int interval) {
        // Kept in 1..60. An argument of 0 or less gives 1, which also keeps stepMinute from
        // dividing by zero.
        mMinuteInterval = Math.max(1, Math.min(60, interval));
    }

    public void hideSeconds() {
        mSecondColumn.setVisibility(GONE);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mLocked = !clickable;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A LinearLayout does not pass setEnabled on to its children, so the buttons and texts
        // inside each column are reached recursively.
        for (int i = 0; i < getChildCount(); i++) {
            setEnabledDeep(getChildAt(i), enabled);
        }
    }

    private static void setEnabledDeep(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof LinearLayout) {
            LinearLayout g = (LinearLayout) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                setEnabledDeep(g.getChildAt(i), enabled);
            }
        }
    }
}
