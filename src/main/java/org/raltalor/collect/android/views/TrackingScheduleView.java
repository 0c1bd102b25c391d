/*
 * Presents a weekly tracking schedule editor as a vertical list: a bold header row, then one
 * inflated row for each entry of the days_of_week array, each holding start, end and action
 * spinners. Every row owns a Schedule in the schedules array, and that row's spinner listeners
 * write straight into it, so getSchedules and getSchedulesInString return the current selections.
 * Saved text of the form day,hh:mm,hh:mm,act with records joined by ';' is loaded through
 * setupScheduleData, which finds each row by a view id equal to the day number. Schedule can also
 * store itself in default SharedPreferences under per-day keys. From a set of schedules, it can
 * work out the nearest past and next switch times around now for each of two actions.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.elrovex.core.model.utils.DateUtils;

public class TrackingScheduleView extends LinearLayout {

    private static final String TAG = "TrackingScheduleView";

    /**
     * onDataChange fires on every start or end selection once a listener is set; onError fires
     * after it as well when the start string sorts after the end string.
     */
    public interface OnErrorListener {
        void onError(View row, String startTime, String endTime);

        void onDataChange(View row, String startTime, String endTime);
    }

    /**
     * Also used by getNearestSchedules as the midnight time at which the opposite action begins.
     */
    private static final String DEF_START = "00:00";

    /**
     * Last entry of the time list, so as a string it sorts after every other hh:mm label.
     */
    private static final String DEF_END = "24:00";

    /**
     * schedule item class
     *
     */
    public static class Schedule {

        /**
         * Keys are built as prefix, day number and suffix; for example, the start time for day 2
         * is stored under SCHEDULE_TRACKING_2_START.
         */
        public static final String PREFIX_SCHEDULE_TRACKING = "SCHEDULE_TRACKING_";
        public static final String SUFFIX_START = "_START";
        public static final String SUFFIX_END = "_END";
        public static final String SUFFIX_ACTION = "_ACTION";

        /**
         * start time with 24:00 format
         */
        private String start = DEF_START;
        /**
         * end time with 24:00 format
         */
        private String end = DEF_END;
        /**
         * 1 -> 7, Sunday to Saturday
         */
        private int day;
        /**
         * Index of the chosen action spinner entry, stored in preferences as a string;
         * getNearestSchedules uses it and 1 - it as array indexes, so it relies on the value being
         * 0 or 1.
         */
        private int action; // 0 or 1

        public Schedule() {
        }

        /**
         * Parses a single day,start,end,action record; malformed input keeps the defaults, and day
         * stays 0.
         */
        public Schedule(String data) {
            parse(data);
        }

        /**
         * get data from preferences
         *
         * @param context
         */
        public void initFromPrefs(Context context) {
            // Reads the keys for the current day, so day must be set first or the keys are built
            // with 0; a missing or non-numeric action falls back to 0.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            start = pref.getString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_START, DEF_START);
            end = pref.getString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_END, DEF_END);
            try {
                action = Integer.parseInt(
                        pref.getString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_ACTION, "0"));
            } catch (Exception ne) {
                action = 0;
            }
            Log.i(TAG, "initFromPrefs " + this);
        }

        /**
         * store data to preference
         *
         * @param context
         */
        public void updateToPrefs(Context context) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_START, start);
            editor.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_END, end);
            editor.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_ACTION, String.valueOf(action));
            // commit writes all three keys from this one editor synchronously.
            editor.commit();
            Log.i(TAG, "updateToPrefs " + this);
        }

        /**
         * day,hh:mm,hh:mm,act
         *
         * @param data
         */
        private void parse(String data) {
            // Returns early on null or empty data or on fewer than four comma parts, and ignores
            // any parts after the fourth. A bad day or action becomes 0, while start and end are
            // kept as trimmed text without checks; for example, " 3, 08:00 ,17:30,1" gives day 3,
            // 08:00, 17:30 and action 1.
            if (StringUtils.isNullOrEmpty(data)) {
                Log.d(TAG, "Schedule-parse: is null or empty!");
                return;
            }
            String[] parts = data.split(",");
            if (parts.length < 4) {
                Log.d(TAG, "Schedule-parse: wrong format:" + data);
                return;
            }
            try {
                day = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException ne) {
                day = 0;
            }
            start = parts[1].trim();
            end = parts[2].trim();
            try {
                action = Integer.parseInt(parts[3].trim());
            } catch (NumberFormatException ne) {
                action = 0;
            }
        }

        /**
         * Returns start hour, start minute, end hour and end minute; for example, 08:30 to 24:00
         * gives {8, 30, 24, 0}. A time without a colon or with non-numeric parts throws here.
         */
        public int[] getAllTime() {
            int[] arr = new int[4];
            String[] temp = start.split(":");
            arr[0] = Integer.parseInt(temp[0].trim());
            arr[1] = Integer.parseInt(temp[1].trim());
            temp = end.split(":");
            arr[2] = Integer.parseInt(temp[0].trim());
            arr[3] = Integer.parseInt(temp[1].trim());
            return arr;
        }

        /**
         * Get DAY OF WEEK
         *
         * @return 1 -> 7, Sunday to Saturday
         */
        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getAction() {
            return action;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return StringUtils.merge(",", day, start, end, action);
        }

        /**
         * MILLIS to String
         *
         * @param value time millisecond
         */
        private static String milisToString(long value) {
            return DateUtils.formatDateToTimeStamp(new Date(value));
        }

        /**
         * get calendar with day of week
         *
         * @param day  day of week
         * @param hh   from 0 to 23
         * @param mint from 0 to 59
         */
        private static Calendar getCalendar(int day, int hh, int mint) {
            // Starts from the current instant and moves to the given weekday within the current
            // Sunday-first week. It sets the hour and minute and clears the seconds and
            // milliseconds, so the result can fall before or after now. For example, on a
            // Wednesday, day 2 at 8:00 gives this week's Monday at 08:00. Calendar is lenient by
            // default, so hour 24 rolls over to the next day's midnight.
            Calendar now = Calendar.getInstance();
            now.setFirstDayOfWeek(Calendar.SUNDAY);
            now.clear(Calendar.SECOND);
            now.clear(Calendar.MILLISECOND);
            now.set(Calendar.DAY_OF_WEEK, day);
            now.set(Calendar.HOUR_OF_DAY, hh);
            now.set(Calendar.MINUTE, mint);
            return now;
        }

        /**
         * Parse string data
         *
         * @param data format
         *             day,hh:mm,hh:mm,act;day,hh:mm,hh:mm,act
         * @return null when data is null or empty
         */
        public static Schedule[] parseAll(String data) {
            // Splits on ';' and parses each piece, so the array has one entry per piece, including
            // malformed pieces that keep the defaults; String.split drops trailing empty pieces.
            if (StringUtils.isNullOrEmpty(data)) {
                Log.d(TAG, "parseAll - null or empty exception!");
                return null;
            }
            String[] temp = data.split(";");
            int count = temp.length;
            Schedule[] arr = new Schedule[count];
            for (int i = 0; i < count; i++) {
                arr[i] = new Schedule(temp[i]);
            }
            return arr;
        }

        /**
         * Find the nearest schedule times around now for each action
         *
         * @param arr
         * @return arr[0] latest past time of action 0, arr[1] next time of action 0,
         * arr[2] latest past time of action 1, arr[3] next time of action 1
         */
        public static long[] getNearestSchedules(Schedule[] arr) {
            // Example: now is Wednesday 12:00, and one schedule is day 4, 08:00 to 17:00, action
            // 1. Action 1 gets the point Wed 08:00, while action 0 gets Wed 00:00 and Wed 17:00.
            // The result is {Wed 00:00, Wed 17:00, Wed 08:00, next Wed 08:00}. Null or empty input
            // returns all zeros.
            long[] res = new long[4];
            if (arr == null || arr.length == 0)
                return res;
            long now = System.currentTimeMillis();
            for (Schedule e : arr) {
                int act = e.getAction();
                String[][] scheduleInfo = new String[2][];
                // Equal start and end mean the action has no period on that day, so the only point
                // is midnight, for the other action.
                if (e.getStart().equals(e.getEnd())) {
                    scheduleInfo[act] = new String[] {};
                    scheduleInfo[1 - act] = new String[] {DEF_START};
                } else {
                    // Otherwise the action begins at start, and the other action begins at
                    // midnight unless start is 00:00, and at end unless end is 24:00; slots left
                    // null are skipped in the loop below.
                    scheduleInfo[act] = new String[] {e.getStart()};
                    scheduleInfo[1 - act] = new String[2];
                    if (!DEF_START.equals(e.getStart()))
                        scheduleInfo[1 - act][0] = DEF_START;
                    if (!DEF_END.equals(e.getEnd()))
                        scheduleInfo[1 - act][1] = e.getEnd();
                }

                Log.d(TAG, "getScheduleInfo: " + e);

                final int QTY = 2;
                for (int i = 0; i < QTY; i++) {
                    for (int j = 0; j < scheduleInfo[i].length; j++) {
                        String time = scheduleInfo[i][j];
                        if (time == null)
                            continue;
                        String[] temp = time.split(":");
                        if (temp.length != 2) {
                            Log.d(TAG, "Invalid format-> " + time);
                            continue;
                        }
                        Calendar cal;
                        try {
                            int hh = Integer.parseInt(temp[0].trim());
                            int mint = Integer.parseInt(temp[1].trim());
                            cal = getCalendar(e.getDay(), hh, mint);
                        } catch (NumberFormatException ne) {
                            Log.d(TAG, "Invalid format: " + ne.getMessage() + "-> " + time);
                            continue;
                        }
                        long lichNgay = cal.getTimeInMillis();
                        // a and p are the past and next slots for action i: action 0 uses 0 and 1,
                        // and action 1 uses 2 and 3.
                        int a = i * 2, p = a + 1;
                        Log.d(TAG, String.format("cal:%s ~ now:%s", milisToString(lichNgay),
                                milisToString(now)));
                        // Each point gives a past and a next candidate one week apart (604800000
                        // ms is 7 × 86400000). res keeps the latest past and the earliest next,
                        // with 0 meaning not yet set; a point exactly at now counts as next.
                        if (lichNgay < now) { // already passed this week
                            if (res[a] == 0 || res[a] < lichNgay)
                                res[a] = lichNgay;
                            // next occurrence is next week
                            lichNgay += 604800000L;
                            if (res[p] == 0 || res[p] > lichNgay)
                                res[p] = lichNgay;
                        } else { // not yet passed this week
                            if (res[p] == 0 || res[p] > lichNgay)
                                res[p] = lichNgay;
                            // previous occurrence was last week
                            lichNgay -= 604800000L;
                            if (res[a] == 0 || res[a] < lichNgay)
                                res[a] = lichNgay;
                        }
                    }
                }
            }
            return res;
        }
    }

    /**
     * Empty listener base, so the anonymous listeners in configRow only need to override
     * onItemSelected.
     */
    private class SpinnerChooser implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Pads each shown and drop-down item by 10 pixels and applies the preference title style; if
     * the item view is not a TextView, the superclass view is returned without styling.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {

        public SpinnerAdapter(Context context, String[] items) {
            super(context, R.layout.base_textview, items);
        }

        public SpinnerAdapter(Context context, List<String> items) {
            super(context, R.layout.base_textview, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setPadding(10, 10, 10, 10);
                view.setTextAppearance(getContext(), R.style.preference_title_text_style);
                return view;
            } catch (ClassCastException e) {
                return super.getView(position, convertView, parent);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            try {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setPadding(10, 10, 10, 10);
                view.setTextAppearance(getContext(), R.style.preference_title_text_style);
                return view;
            } catch (ClassCastException e) {
                return super.getDropDownView(position, convertView, parent);
            }
        }
    }

    /**
     * Day names from resources; their count sets the number of rows and schedules, and index i
     * corresponds to day i + 1.
     */
    private final String[] days;
    private final Schedule[] schedules;
    /**
     * 49 labels: every half hour from 00:00 to 23:30, then 24:00.
     */
    private final List<String> allTime;
    /**
     * Shared by every start and end spinner, so spinner positions map directly to allTime entries.
     */
    private final SpinnerAdapter timeAdapter;

    public TrackingScheduleView(Context context) {
        this(context, null);
    }

    public TrackingScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        days = context.getResources().getStringArray(R.array.days_of_week);
        schedules = new Schedule[days.length];

        // init data
        allTime = new ArrayList<String>();
        String[] minutes = new String[] {"00", "30"};
        for (int i = 0; i < 24; i++) {
            for (String e : minutes) {
                // Zero padding, as in 09:30, makes string comparison follow time order, which the
                // start-after-end checks rely on; 24:00 is added last so it also sorts last.
                String time = ((i < 10) ? "0" : "") + i + ":" + e;
                allTime.add(time);
            }
        }
        allTime.add("24:00");

        timeAdapter = new SpinnerAdapter(context, allTime);

        // The header is added before the rows so that it sits at the top of the vertical layout.
        addHeader();
        addRows();
    }

    /**
     * Add Header
     */
    private void addHeader() {
        // Zero width with weight 1 splits the header row into four equal columns.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT, 1);

        LinearLayout horView = new LinearLayout(getContext());
        horView.setOrientation(LinearLayout.HORIZONTAL);
        horView.addView(createHeaderCell(R.string.tracking_schedule_day), lp);
        horView.addView(createHeaderCell(R.string.tracking_schedule_start), lp);
        horView.addView(createHeaderCell(R.string.tracking_schedule_end), lp);
        horView.addView(createHeaderCell(R.string.tracking_schedule_action), lp);
        addView(horView);
    }

    private TextView createHeaderCell(int caption) {
        TextView cell = new TextView(getContext(), null,
                R.style.preference_title_text_style);
        cell.setPadding(10, 10, 0, 0);
        cell.setTypeface(Typeface.DEFAULT_BOLD);
        cell.setText(caption);
        return cell;
    }

    /**
     * Add Rows
     */
    private void addRows() {
        View row;
        LayoutInflater li = LayoutInflater.from(getContext());

        int len = days.length;
        for (int i = 0; i < len; i++) {
            row = li.inflate(R.layout.tracking_schedule_row, null);
            configRow(i, row);
            addView(row);
        }
    }

    /**
     * Config each cell
     *
     * @param idx
     * @param row
     */
    private void configRow(final int idx, final View row) {
        Schedule schedule = new Schedule();
        schedules[idx] = schedule;
        // Day is 1-based and also serves as the row's view id, which setupItem and getErrorView
        // use to find the row again.
        schedule.day = idx + 1;
        row.setId(schedule.day);

        TextView cell = (TextView) row.findViewById(R.id.day);
        cell.setText(days[idx]);

        Spinner spinner = (Spinner) row.findViewById(R.id.start);
        spinner.setAdapter(timeAdapter);
        // Position 0 is 00:00, matching the Schedule's default start.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new SpinnerChooser() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Writes into the row's Schedule before any listener check, so the Schedule
                // follows the spinner even when no listener is set.
                schedule.start = "" + parent.getItemAtPosition(pos);
                if (errorListener == null)
                    return;
                errorListener.onDataChange(row, schedule.start, schedule.end);
                // compareTo on the zero-padded labels orders times; for example, start 18:00
                // against end 09:30 gives a result above 0 and calls onError, while equal times
                // are not an error.
                if (schedule.start.compareTo(schedule.end) > 0)
                    errorListener.onError(row, schedule.start, schedule.end);
            }
        });

        spinner = (Spinner) row.findViewById(R.id.end);
        spinner.setAdapter(timeAdapter);
        // Position of "24:00", the default end held in the Schedule.
        spinner.setSelection(timeAdapter.getPosition(DEF_END));
        spinner.setOnItemSelectedListener(new SpinnerChooser() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                schedule.end = "" + parent.getItemAtPosition(pos);
                if (errorListener == null)
                    return;
                errorListener.onDataChange(row, schedule.start, schedule.end);
                if (schedule.start.compareTo(schedule.end) > 0)
                    errorListener.onError(row, schedule.start, schedule.end);
            }
        });

        spinner = (Spinner) row.findViewById(R.id.action);
        spinner.setAdapter(new SpinnerAdapter(getContext(),
                getResources().getStringArray(
                        R.array.schedule_actions)));
        spinner.setOnItemSelectedListener(new SpinnerChooser() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The stored action is the spinner position, so the order of the schedule_actions
                // entries decides the number saved.
                schedule.action = pos;
            }
        });

    }

    /*
     * Setup data for row => data binding
     */
    public void setupScheduleData(String rawInput) {
        // Empty or null input does nothing; each parsed item is applied to the row that matches
        // its day.
        Schedule[] schedules = Schedule.parseAll(rawInput);
        if (schedules != null) {
            for (Schedule e : schedules)
                setupItem(e);
        }
    }

    public void setupItem(Schedule item) {
        LinearLayout row;
        // Items that are null or have no matching row are only logged.
        if (item != null && (row = (LinearLayout) findViewById(item.day)) != null) {
            TextView cell = (TextView) row.findViewById(R.id.day);
            cell.setText(days[item.day - 1]);

            Spinner spinner = (Spinner) row.findViewById(R.id.start);
            // Selections go through the spinners, whose listeners update the row's existing
            // Schedule; the schedules array itself is not replaced.
            spinner.setSelection(timeAdapter.getPosition(item.getStart()));

            spinner = (Spinner) row.findViewById(R.id.end);
            spinner.setSelection(timeAdapter.getPosition(item.getEnd()));

            spinner = (Spinner) row.findViewById(R.id.action);
            // Guarded so that an empty action list is never given a selection.
            if (!spinner.getAdapter().isEmpty())
                spinner.setSelection(item.action);
        } else {
            Log.d(TAG, "Nullpointer: " + item);
        }
    }

    private OnErrorListener errorListener;

    public void setOnErrorListener(OnErrorListener
                                           errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * @return Schedule-List, one per day
     */
    public Schedule[] getSchedules() {
        // Returns the live array, whose entries change as the spinners change.
        return schedules;
    }

    /**
     * All schedules joined with ';'
     */
    public String getSchedulesInString() {
        // Records are joined with ';', the separator parseAll splits on.
        String res = StringUtils.merge(";", schedules);
        Log.d(TAG, "getSchedulesInString: " + res);
        return res;
    }

    /**
     * Return the first row whose start is after its end, or null
     */
    public View getErrorView() {
        // Looks rows up by id i + 1, as configRow assigned them, and returns the first whose start
        // sorts after its end, such as 17:00 to 08:00.
        for (int i = 0; i < days.length; i++) {
            LinearLayout row = (LinearLayout) findViewById(i + 1);
            if (row != null && schedules[i].start.compareTo(schedules[i].end) > 0)
                return row;
        }
        return null;
    }

    /**
     * Check that no row has its start after its end
     */
    public boolean isValidData() {
        return getErrorView() == null;
    }

}
