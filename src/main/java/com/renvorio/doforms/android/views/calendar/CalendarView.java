/*
 * Draws one month as a header with previous and next buttons, a row of seven week day names and a
 * grid of six week rows. buildMonth rebuilds the grid whenever the month or the events change.
 * monthCells turns mMonth, held at midnight on the first of the month, into the 42 days to show.
 * buildMonth makes each day a clickable TextView and looks up its event in mEvents by the day's
 * start-of-day millis. Events pass through two stages: addEvent queues them and
 * refreshCalendarEvents moves the queue into the shown map.
 */
package com.renvorio.doforms.android.views.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a title with the month and buttons to the months before and after, the week
 * day names, and six weeks of days starting on the locale's first day of the week. Days of the
 * months around are shown greyed. A day with an event shows the event's text under its number.
 * Events are collected with addEvent and shown together by refreshCalendarEvents, which replaces
 * the ones shown before.
 */
public class CalendarView extends LinearLayout {

    static final int WEEKS = 6;

    /**
     * The constructor moves this to the first of the month. Adding whole months in moveMonth then
     * keeps it on day 1.
     */
    private final Calendar mMonth = Calendar.getInstance();
    private final TextView mTitle;
    private final LinearLayout mGrid;
    private final List<Event> mPendingEvents = new ArrayList<Event>();
    /**
     * Keyed by local start of day, so each day holds at most one event text. Of two events on the
     * same day, the one added later wins.
     */
    private final Map<Long, String> mEvents = new HashMap<Long, String>();
    private CalenderDayClickListener mDayClickListener;
    private OnMonthChangedListener mMonthChangedListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        toFirstDay(mMonth);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prev = new Button(context);
        prev.setText("<");
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        Button next = new Button(context);
        next.setText(">");
        header.addView(prev);
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });

        LinearLayout dayNames = new LinearLayout(context);
        // Short day names in the default locale, starting at the locale's first week day so the
        // header columns line up with monthCells.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(fmt.format(c.getTime()));
            dayNames.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        addView(dayNames);

        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        // The grid takes the remaining height, which the six week rows share evenly.
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        buildMonth();
    }

    public void initCalderItemClickCallback(CalenderDayClickListener listener) {
        mDayClickListener = listener;
    }

    public void setMonthChangedListener(OnMonthChangedListener listener) {
        mMonthChangedListener = listener;
    }

    /** Collects an event; it shows on the next refreshCalendarEvents. */
    public void addEvent(Event event) {
        mPendingEvents.add(event);
    }

    /** Shows the events collected since the last refresh in place of the ones shown before. */
    public void refreshCalendarEvents() {
        mEvents.clear();
        for (Event e : mPendingEvents) {
            // Events are keyed by local midnight, the same form monthCells gives each cell, so an
            // event matches its cell whatever its time of day.
            mEvents.put(startOfDay(e.getTimeInMillis()), e.getText());
        }
        // Emptied here, so a second refresh with no new addEvent calls leaves no events shown.
        mPendingEvents.clear();
        buildMonth();
    }

    private void moveMonth(int months) {
        mMonth.add(Calendar.MONTH, months);
        buildMonth();
        if (mMonthChangedListener != null) {
            // The listener gets a copy, so changing it cannot move this view's month.
            mMonthChangedListener.onMonthChanged((Calendar) mMonth.clone());
        }
    }

    private static void toFirstDay(Calendar c) {
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The 42 cells of the month holding month (any day of it): from the week day that starts
     * the week of the first, through the days of the next month that fill the sixth week.
     */
    static List<DayContainerModel> monthCells(Calendar month) {
        Calendar c = (Calendar) month.clone();
        toFirstDay(c);
        int shownMonth = c.get(Calendar.MONTH);
        // Counts the days from the week's start back to the first. With Monday (2) as first week
        // day and the first on a Thursday (5), (5 - 2 + 7) % 7 gives 3 leading days. Adding 7
        // keeps Sunday (1) non-negative: (1 - 2 + 7) % 7 gives 6.
        int lead = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -lead);
        List<DayContainerModel> cells = new ArrayList<DayContainerModel>(WEEKS * 7);
        for (int i = 0; i < WEEKS * 7; i++) {
            // c starts at local midnight and moves by whole days, so each cell's millis matches
            // startOfDay's keys.
            cells.add(new DayContainerModel(c.getTimeInMillis(), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.MONTH) == shownMonth));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cells;
    }

    private void buildMonth() {
        mTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mMonth.getTime()));
        // Each rebuild drops the old cells and their listeners and creates 42 new TextViews.
        mGrid.removeAllViews();
        List<DayContainerModel> cells = monthCells(mMonth);
        Calendar today = Calendar.getInstance();
        // Today is bolded only when it falls among the 42 cells.
        long todayStart = startOfDay(today.getTimeInMillis());
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout week = new LinearLayout(getContext());
            for (int d = 0; d < 7; d++) {
                final DayContainerModel day = cells.get(w * 7 + d);
                // Days of the surrounding months never show an event, even when mEvents has one
                // for their date.
                day.setEventText(day.isInMonth() ? mEvents.get(day.getTimeInMillisecond()) : null);
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setText(day.getEventText() == null ? String.valueOf(day.getDayOfMonth())
                        : day.getDayOfMonth() + "\n" + day.getEventText());
                cell.setTextColor(day.isInMonth() ? Color.BLACK : Color.LTGRAY);
                if (day.getTimeInMillisecond() == todayStart) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                if (day.getEventText() != null) {
                    cell.setBackgroundColor(0x3300A0E0);
                }
                // day is final per cell, so each listener hands over its own model with the event
                // text set above.
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDayClickListener != null) {
                            mDayClickListener.onGetDay(day);
                        }
                    }
                });
                week.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            mGrid.addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
