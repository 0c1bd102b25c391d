/*
 * Checks that CalendarView.monthCells lays a month out as 42 day cells starting on the locale's
 * first day of the week, and that refreshCalendarEvents shows only events added since the previous
 * refresh.
 */
package com.renvorio.doforms.android.views.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    /**
     * clear() drops every field, seconds and milliseconds included, before the date is set at
     * 15:30, so the tests can see cells moved to midnight.
     */
    private static Calendar day(Locale locale, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance(locale);
        c.clear();
        c.set(year, month, dayOfMonth, 15, 30);
        return c;
    }

    @Test
    public void theMonthStartsOnTheWeekOfItsFirstDay() {
        // 1 February 2021 was a Monday
        List<DayContainerModel> sundayFirst = CalendarView.monthCells(day(Locale.US, 2021, Calendar.FEBRUARY, 17));
        // Six weeks of seven days, whatever the month's length.
        assertEquals(42, sundayFirst.size());
        // In the US the week starts on Sunday, so the cell before Monday 1 February is Sunday 31
        // January, outside the month.
        assertEquals(31, sundayFirst.get(0).getDayOfMonth());
        assertFalse(sundayFirst.get(0).isInMonth());
        assertEquals(1, sundayFirst.get(1).getDayOfMonth());
        assertTrue(sundayFirst.get(1).isInMonth());

        List<DayContainerModel> mondayFirst = CalendarView.monthCells(day(Locale.GERMANY, 2021, Calendar.FEBRUARY, 17));
        assertEquals(1, mondayFirst.get(0).getDayOfMonth());
        int inMonth = 0;
        for (DayContainerModel d : mondayFirst) {
            if (d.isInMonth()) inMonth++;
        }
        assertEquals(28, inMonth);
        // With Monday first, cells 0 to 27 are 1 to 28 February and cells 28 to 41 are 1 to 14
        // March, so the last cell is 14.
        assertEquals(14, mondayFirst.get(41).getDayOfMonth());
    }

    @Test
    public void cellsStartAtMidnight() {
        Calendar c = Calendar.getInstance();
        // 1 March 2021 is also a Monday, so cell 0 is 28 February and cell 5 is 5 March; its time
        // must be 00:00 although the input said 15:30.
        c.setTimeInMillis(CalendarView.monthCells(day(Locale.US, 2021, Calendar.MARCH, 3)).get(5).getTimeInMillisecond());
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
    }

    @Test
    public void aRefreshShowsOnlyTheEventsAddedSinceTheLastOne() {
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
        Calendar today = Calendar.getInstance();
        view.addEvent(new Event(today.getTimeInMillis(), "3"));
        view.refreshCalendarEvents();
        assertTrue(cellText(view, today).endsWith("\n3"));

        // The second refresh, with no new event, drops the 3 and leaves just the day number.
        view.refreshCalendarEvents();
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), cellText(view, today));
    }

    private static String cellText(CalendarView view, Calendar date) {
        // Rebuilds the current month in the default locale and reads the view's third child as the
        // grid in the same order: cell i sits in week row i / 7, column i % 7, so cell 10 is row
        // 1, column 3.
        List<DayContainerModel> cells = CalendarView.monthCells(Calendar.getInstance());
        LinearLayout grid = (LinearLayout) view.getChildAt(2);
        for (int i = 0; i < cells.size(); i++) {
            DayContainerModel d = cells.get(i);
            if (d.isInMonth() && d.getDayOfMonth() == date.get(Calendar.DAY_OF_MONTH)) {
                LinearLayout week = (LinearLayout) grid.getChildAt(i / 7);
                return ((TextView) week.getChildAt(i % 7)).getText().toString();
            }
        }
        fail("day not shown");
        return null;
    }
}
