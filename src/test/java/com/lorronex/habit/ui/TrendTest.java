/*
 * Checks the trends screen: per-month bars of one habit for year, 6-month and 3-month ranges,
 * paging back in time, the today action and switching habits. log() stores Run's logs at noon on
 * given days. The helpers read the current pager page's fragment, its DATE_RANGE argument and the
 * views of a month's bar. bar(screen, month) gives the layout weights of the done, not done and
 * unanswered parts plus the percent text. bar(days, ...) computes the same string from counts, so
 * expected and shown bars compare as text.
 */
package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Job 7: trends of a habit per month, for a year, 6 months and 3 months, with paging and "today". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp") // room in the action bar for the today icon
public class TrendTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Habits Run (id 1) and Read (id 2), then the trends screen after the first run. */
    private Screen trends() throws Exception {
        for (String name : new String[] {"Run", "Read"}) {
            Habit habit = new Habit();
            habit.displayName = name;
            habit.good = true;
            habit.save(cr);
        }
        StartApp.standIns();
        return Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept").nav(1);
    }

    /** Saves a log of Run at noon of the day in the given year and month. */
    private static Calendar log(ContentResolver cr, int year, int month, int day, int state) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields, so only the given date and 12:00 are set. Noon
        // keeps the log well inside its day.
        c.clear();
        c.set(year, month, day, 12, 0);
        new HabitLog(1, c.getTimeInMillis(), state).save(cr, true);
        return c;
    }

    private static Fragment page(Screen screen) {
        ViewPager pager = screen.find("trend_pager_content");
        // instantiateItem at the current position returns the fragment the adapter holds for the
        // shown page.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static DateRange range(Screen screen) {
        return page(screen).getArguments().getParcelable("DATE_RANGE");
    }

    private static View view(Screen screen, String name) {
        return page(screen).getView().findViewById(Screen.id(name));
    }

    /** A month's bar on the shown page: the weights of done, not done and unanswered, and the text. */
    private static String bar(Screen screen, int month) {
        String out = "";
        for (String kind : new String[] {"good", "bad", "skip"}) {
            View v = view(screen, "trend_month_" + (month + 1) + "_" + kind);
            // A hidden part counts as weight 0. The weight is cast to int, so 6.45 reads as 6.
            out += (v.getVisibility() == View.VISIBLE ? (int) ((LinearLayout.LayoutParams) v.getLayoutParams()).weight : 0) + " ";
        }
        return out + ((TextView) view(screen, "trend_month_" + (month + 1) + "_good")).getText();
    }

    private static boolean shown(Screen screen, String name) {
        try {
            // find fails with an AssertionError when the view is absent, and that is taken to mean
            // not shown.
            screen.find(name);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static String bar(int days, int done, int notDone, String text) {
        // Integer percentages of the month's days. For 31 days with 2 done and 1 not done this
        // gives "6 3 90": 200/31 is 6, 100/31 is 3 and 2800/31 is 90.
        return 100 * done / days + " " + 100 * notDone / days + " " + 100 * (days - done - notDone) / days + " " + text;
    }

    @Test
    public void monthsShowTheirCountsForEachRangeTypeAndTodayReturns() throws Exception {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        log(cr, year, month, 1, 1);
        log(cr, year, month, 2, 1);
        int days = log(cr, year, month, 3, 2).getActualMaximum(Calendar.DATE);
        int lastYearDays = log(cr, year - 1, month, 5, 2).getActualMaximum(Calendar.DATE);
        // 66% comes from 2 done out of 3 answers. Unanswered days do not count in the text.
        String thisMonth = bar(days, 2, 1, "66%");

        Screen screen = trends();
        assertEquals(year, yearOf(range(screen).getStart()));
        assertEquals(thisMonth, bar(screen, month));
        assertEquals(String.valueOf(year), ((TextView) screen.find("trend_pager_date")).getText().toString());
        // Each of the page's two loaders delivers again, as on a change of content: the bars stay.
        for (int loader = 1; loader <= 2; loader++) {
            page(screen).getLoaderManager().getLoader(loader).onContentChanged();
            screen.idle();
            assertEquals(thisMonth, bar(screen, month));
        }
        // One page back is last year, which has only the not-done log. With nothing done, the text
        // is empty.
        screen.swipe("trend_pager_content", -1);
        assertEquals(year - 1, yearOf(range(screen).getStart()));
        assertEquals(bar(lastYearDays, 0, 1, ""), bar(screen, month));

        // 3 months ending with last year: "today" shows and goes to the quarter holding now.
        screen.item("menu_spinner", 2);
        DateRange quarter = range(screen);
        assertEquals(year - 1, yearOf(quarter.getEnd()));
        assertEquals(Calendar.OCTOBER, monthOf(quarter.getStart()));
        assertTrue(shown(screen, "menu_today"));
        screen.menu("menu_today");
        assertTrue(range(screen).contains(System.currentTimeMillis()));
        assertFalse(shown(screen, "menu_today"));
        assertEquals(thisMonth, bar(screen, month));

        // Item 1 is 6 months, and the current month's legend must be selected.
        screen.item("menu_spinner", 1);
        assertTrue(range(screen).contains(System.currentTimeMillis()));
        assertEquals(thisMonth, bar(screen, month));
        assertTrue(view(screen, "trend_month_legend_" + (month + 1)).isSelected());

        // Read has no logs: its bar is all unanswered.
        screen.item("habit_list", 1);
        assertEquals(bar(days, 0, 0, ""), bar(screen, month));
    }

    @Test
    public void sixMonthsAcrossNewYearShowBothYearsMonths() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Logs in November two years back and February last year, so one 6-month range covers
        // both.
        log(cr, year - 2, Calendar.NOVEMBER, 10, 1);
        log(cr, year - 1, Calendar.FEBRUARY, 10, 1);
        int february = log(cr, year - 1, Calendar.FEBRUARY, 11, 2).getActualMaximum(Calendar.DATE);

        // Last year, its last quarter, back to Jan-Mar, then the 6 months ending with that March.
        Screen screen = trends().swipe("trend_pager_content", -1);
        screen.item("menu_spinner", 2);
        screen.swipe("trend_pager_content", -3);
        screen.item("menu_spinner", 1);
        // The 6-month range starts in October two years back, so it runs from October to March
        // across the new year.
        assertEquals(Calendar.OCTOBER, monthOf(range(screen).getStart()));
        assertEquals(year - 2, yearOf(range(screen).getStart()));
        // November has 30 days with 1 done: 100/30 is 3 and 2900/30 is 96. Month index 4 (April)
        // is outside the range, so its view is gone.
        assertEquals(bar(30, 1, 0, "100%"), bar(screen, Calendar.NOVEMBER));
        assertEquals(bar(february, 1, 1, "50%"), bar(screen, Calendar.FEBRUARY));
        assertEquals(bar(31, 0, 0, ""), bar(screen, Calendar.DECEMBER));
        assertEquals(View.GONE, view(screen, "trend_month_4").getVisibility());
    }

    /**
     * Reads the year or month of a millisecond time in the default time zone.
     */
    private static int yearOf(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c.get(Calendar.YEAR);
    }

    private static int monthOf(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return c.get(Calendar.MONTH);
    }
}
