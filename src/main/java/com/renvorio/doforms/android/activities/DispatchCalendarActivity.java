/*
 * Shows a month calendar of dispatch jobs and marks each day that has jobs with its job count. On
 * resume, on a month change and on each "displayevent" broadcast, refreshCalendarData reloads
 * every dispatch record into mAllJobsList, then walks the days of the month holding the reference
 * time and counts the jobs whose start time falls on each day. mCurrentDate is the shared
 * reference time: month changes and day taps set it, and later refreshes read it. Tapping a day
 * also asks a hosting DispatchTabbedActivity to rebuild its tabs on the agenda tab for that date.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.renvorio.doforms.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.calendar.CalendarView;
import com.renvorio.doforms.android.views.calendar.CalenderDayClickListener;
import com.renvorio.doforms.android.views.calendar.DayContainerModel;
import com.renvorio.doforms.android.views.calendar.Event;
import com.renvorio.doforms.android.views.calendar.OnMonthChangedListener;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

public class DispatchCalendarActivity extends doFormsActivity implements
        OnMonthChangedListener {

    private static final String logTag = "DispatchCalendarActivity";
    private CalendarView mCalendarView;
    private Calendar mCurrentDate;
    private LongSparseArray mJobsByDateSparseArray = new LongSparseArray();
    /**
     * Replaced with a new list on every refreshJobList call and read by each getNumberOfJobsByDate
     * call in the same refresh.
     */
    private List<FormInstance> mAllJobsList;

    // refreshes the calendar when the dispatch list changes
    private BroadcastReceiver broadcastDispatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(logTag, "broadcastDispatchReceiver");
            // Uses mCurrentDate rather than today, so the redraw keeps the month last navigated to
            // or tapped.
            refreshCalendarData(mCurrentDate.getTimeInMillis());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocalLanguage(DispatchCalendarActivity.this);
        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.activity_dispatch_calendar);
        // Starts at the current time, so the first onResume draws the current month.
        mCurrentDate = Calendar.getInstance();
        // Show calendar view from custom widget
        mCalendarView = (CalendarView) findViewById(R.id.dispatch_calendar);
        mCalendarView.initCalderItemClickCallback(new CalenderDayClickListener() {
            @Override
            public void onGetDay(DayContainerModel dayContainerModel) {
                Calendar tDateHolder = Calendar.getInstance();
                tDateHolder.setTimeInMillis(dayContainerModel
                        .getTimeInMillisecond());
                // Stored so that later refreshes from onResume or the broadcast redraw the month
                // of the tapped day.
                mCurrentDate = tDateHolder;
                // The parent is only a DispatchTabbedActivity when this screen is hosted as a tab;
                // standalone, a tap only records the date.
                if (DispatchCalendarActivity.this.getParent() instanceof DispatchTabbedActivity) {
                    ((DispatchTabbedActivity) DispatchCalendarActivity.this
                            .getParent()).selectAgendaTab(mCurrentDate);
                }
            }
        });
        mCalendarView.setMonthChangedListener(this);

        // add a broadcast receiver to allow this activity to receive events
        registerReceiver(broadcastDispatchReceiver, new IntentFilter(
                "com.renvorio.doforms.android.services.displayevent"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.refreshCalendarData(mCurrentDate.getTimeInMillis());
    }

    @Override
    protected void onDestroy() {
        // remove the broadcast listener
        super.onDestroy();
        unregisterReceiver(broadcastDispatchReceiver);
    }

    /**
     * Reloads the job list first so the counts reflect the database, then adds one Event per day
     * with jobs and finally asks the view to redraw its events.
     */
    private void refreshCalendarData(long nCurrentTime) {
        Log.i(logTag, "refreshCalendarData: START");

        this.refreshJobList();

        // clear the sparse array
        mJobsByDateSparseArray.clear();
        // add an event for each day of the month that has jobs
        Calendar tDateHolder = Calendar.getInstance();
        tDateHolder.clear();
        tDateHolder.setTimeInMillis(nCurrentTime);
        // The month length comes from the reference time itself, e.g. 29 for February in a leap
        // year, 31 for a 31-day month.
        int tDaysInCurrentMonth = tDateHolder
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        // Moving to day 1 keeps the time of day from nCurrentTime; that is harmless because
        // compareStartDate compares only year, month and day.
        tDateHolder.set(Calendar.DAY_OF_MONTH, 1);
        int tNumberOfJobsByDate;
        for (int i = 0; i < tDaysInCurrentMonth; i++) {
            tNumberOfJobsByDate = this.getNumberOfJobsByDate(mAllJobsList,
                    tDateHolder.getTimeInMillis());
            // Days with zero jobs get no Event, so they show no marker.
            if (tNumberOfJobsByDate > 0) {
                Event tEvent1 = new Event(tDateHolder.getTimeInMillis(),
                        Integer.toString(tNumberOfJobsByDate));
                mCalendarView.addEvent(tEvent1);
            }
            // After the last day this would roll into the next month, but the loop bound stops it
            // first.
            tDateHolder.add(Calendar.DAY_OF_MONTH, 1);
        }
        // refresh calendar events
        mCalendarView.refreshCalendarEvents();
    }

    /**
     * Counts the jobs whose start time lies on the same calendar day as the given instant,
     * scanning the whole list each time, so a 30-day month with 50 jobs makes 1500 comparisons.
     */
    private int getNumberOfJobsByDate(List<FormInstance> arrFormInstance,
                                      long cryTimeInMillisecond) {
        Log.d(logTag, "getNumberOfJobsByDate:Start");
        int tCounter = 0;
        Calendar cryDate = Calendar.getInstance();
        cryDate.clear();
        cryDate.setTimeInMillis(cryTimeInMillisecond);
        for (FormInstance mFormInstance : arrFormInstance) {
            if (compareStartDate(cryDate.getTime(), mFormInstance))
                tCounter++;
        }
        // The formatted date is used only in the debug log.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd")
                .format(cryDate.getTime());
        Log.d(logTag, "getNumberOfJobsByDate:" + formattedDate
                + " Number of jobs: " + Integer.toString(tCounter));
        return tCounter;
    }

    /**
     * Rebuilds mAllJobsList from every file record of type "dispatch", ordered by form name and
     * then creation date, both descending.
     */
    private void refreshJobList() {
        Log.i(logTag, "refreshJobList: START");

        Cursor tCursor = null;
        FileDbAdapter tDbAdapter = null;
        try {
            tDbAdapter = new FileDbAdapter(this);
            tDbAdapter.openReadOnly();

            tCursor = tDbAdapter.fetchFilesByType(
                    "dispatch",
                    null, "form_name" + " DESC" + ","
                            + "createdate" + " DESC");
            this.startManagingCursor(tCursor);
            mAllJobsList = new ArrayList<FormInstance>();
            FormInstance tFormInstance;
            while (!tCursor.isAfterLast()) {
                tFormInstance = new FormInstance();
                // Only the form name and creation date columns are named for loading into each
                // FormInstance.
                tFormInstance.setDataByCursor(tCursor, new String[]{
                        "form_name",
                        "createdate"}, false);
                mAllJobsList.add(tFormInstance);
                tCursor.moveToNext();
            }
            this.stopManagingCursor(tCursor);
            Log.i(logTag, "refreshJobList arrFormInstance.size: "
                    + mAllJobsList.size());
        } finally {
            Log.i(logTag, "refreshJobList finally arrFormInstance.size: "
                    + mAllJobsList.size());
            // The nested try/finally closes the adapter even if closing the cursor throws.
            try {
                if (tCursor != null && !tCursor.isClosed()) {
                    tCursor.close();
                }
            } finally {
                if (tDbAdapter != null) {
                    tDbAdapter.closeReadOnly();
                }
            }
        }
    }

    /**
     * True only when the job has a non-empty start time that parses to a date and that date has
     * the same year, month and day as cryDate in the device's time zone; an unparseable or missing
     * start time never matches.
     */
    private boolean compareStartDate(Date cryDate, FormInstance mFormInstance) {
        if (!StringUtils.isNullOrEmpty(mFormInstance.getStartTime())) {
            Date startTime2 = DateUtils.parseDateTime(mFormInstance
                    .getStartTime());
            if (cryDate != null && startTime2 != null) {
                // match when both dates fall on the same calendar day
                Calendar cryChkDate = Calendar.getInstance();
                cryChkDate.setTime(cryDate);
                Calendar cryStoredDate = Calendar.getInstance();
                cryStoredDate.setTime(startTime2);
                if (cryChkDate.get(Calendar.YEAR) == cryStoredDate
                        .get(Calendar.YEAR)
                        && cryChkDate.get(Calendar.MONTH) == cryStoredDate
                        .get(Calendar.MONTH)
                        && cryChkDate.get(Calendar.DAY_OF_MONTH) == cryStoredDate
                        .get(Calendar.DAY_OF_MONTH)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onMonthChanged(Calendar calendar) {
        // A copy is stored, so the stored date is not the same object the view passed in, and the
        // redraw uses the month the view just moved to.
        mCurrentDate = (Calendar) calendar.clone();
        refreshCalendarData(calendar.getTimeInMillis());
    }
}
