package com.lorronex.habit.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.lorronex.habit.Screen;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.ui.HomeActivity;
import com.lorronex.habit.util.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Job 11: the home-screen widget shows the habits still to answer, pages through them, saves Yes and No. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private long habit(String name) {
        Habit habit = new Habit();
        habit.displayName = name;
        habit.good = true;
        habit.save(app.getContentResolver());
        return habit.id;
    }

    /** The state of the habit's newest log (logs come newest first), 0 if none. */
    private int lastState(long habitId) {
        for (HabitLog log : HabitLogTable.queryLogs(app.getContentResolver(), HabitLogTable.buildDateRangeUri(0, Long.MAX_VALUE))) {
            if (log.habitId == habitId) return log.state;
        }
        return 0;
    }

    @Test
    public void widgetPagesThroughHabitsToAnswerAndSavesYesAndNo() throws Exception {
        // The week starts on Saturday, which the language's week (from Sunday) has last.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("week_start_day", "7").apply();
        long walk = habit("Walk");
        long read = habit("Read");
        // Walk was done yesterday: its marker for that day is green, when yesterday is in this week.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int slot = (yesterday.get(Calendar.DAY_OF_WEEK) - CalendarUtils.getFirstDayOfWeek(app) + 7) % 7;
        new HabitLog(walk, yesterday.getTimeInMillis(), 1).save(app.getContentResolver(), true);

        Screen screen = new Screen();
        String shown = screen.widget("");
        assertTrue(shown, shown.startsWith("widget:\nHabits\n2\nWalk\n"));
        assertTrue(shown, shown.contains("appwidget_img_next") && !shown.contains("appwidget_img_previous"));
        if (slot < 6) assertTrue(shown, shown.contains("weekday_" + slot + "_green"));

        shown = screen.widget("appwidget_btn_next");
        assertTrue(shown, shown.startsWith("widget:\nHabits\n2\nRead\n"));
        assertTrue(shown, shown.contains("appwidget_img_previous") && !shown.contains("appwidget_img_next"));
        assertFalse(shown, shown.contains("green"));

        // A tap shows Yes and No in place of the week; Yes saves done, and the hide alarm redraws.
        shown = screen.widget("appwidget_container");
        assertTrue(shown, shown.contains("Read\nYes\nNo\n") && !shown.contains("weekday_"));
        screen.widget("appwidget_btn_yes");
        assertEquals(1, lastState(read));
        screen.alarm(1);
        shown = screen.widget("");
        assertTrue(shown, shown.startsWith("widget:\nHabits\nWalk\n") && !shown.contains("appwidget_img_"));

        screen.widget("appwidget_container");
        screen.widget("appwidget_btn_no");
        assertEquals(2, lastState(walk));
        screen.alarm(1);
        assertEquals("widget:\nHabits\nNo habits to answer\n\n", screen.widget(""));

        screen.widget("appwidget_empty");
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.widget("appwidget_header");
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Both to answer again: the widget still shows Read, the habit chosen with next.
        app.getContentResolver().delete(HabitLogTable.CONTENT_URI, null, null);
        WidgetStore.sendRefreshAll(app);
        shown = screen.widget("");
        assertTrue(shown, shown.startsWith("widget:\nHabits\n2\nRead\n"));
    }
}
