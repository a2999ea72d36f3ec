package com.lorronex.habit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.entity.HabitLogSummary;
import com.lorronex.habit.entity.HabitWithCount;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, through the app's own entities and query helpers. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private Habit habit(String name) {
        Habit habit = new Habit();
        habit.displayName = name;
        habit.save(cr);
        return habit;
    }

    private void log(Habit habit, long date, int state, String note) {
        HabitLog log = new HabitLog(habit.id, date, state);
        log.note = note;
        log.save(cr, true);
    }

    private List<String> names(Uri uri, String selection) {
        List<String> names = new ArrayList<String>();
        for (Habit habit : HabitTable.queryHabits(cr, uri, selection, null, "habit.position ASC")) {
            names.add(habit.displayName + habit.position);
        }
        return names;
    }

    private static long at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTimeInMillis();
    }

    @Test
    public void todoIsHabitsWithNoLogTodayAndCountFollowsIt() {
        Calendar now = Calendar.getInstance();
        long today = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        Habit a = habit("a"), b = habit("b"), c = habit("c");
        log(a, today, 1, null);
        log(b, today - 1, 1, null);
        assertEquals(Arrays.asList("b2", "c3"), names(HabitTable.TODO_URI, null));
        assertEquals(2, HabitTable.delete(cr, HabitTable.COUNT_URI, null, null));
        log(b, today + DAY - 1, 2, null);
        log(c, System.currentTimeMillis(), 1, null);
        assertEquals(0, HabitTable.delete(cr, HabitTable.COUNT_URI, null, null));
        // InitService selects the enabled habits by the result alias.
        c.alarm.enabled = true;
        c.save(cr);
        assertEquals(Arrays.asList("c3"), names(HabitTable.CONTENT_URI, "habit_is_enabled=1"));
    }

    @Test
    public void insertAppendsAndMoveReordersBothWays() {
        Habit a = habit("a"), b = habit("b"), c = habit("c"), d = habit("d");
        move(a, c);
        assertEquals(Arrays.asList("b1", "c2", "a3", "d4"), names(HabitTable.CONTENT_URI, null));
        move(d, b);
        assertEquals(Arrays.asList("d1", "b2", "c3", "a4"), names(HabitTable.CONTENT_URI, null));
    }

    private void move(Habit from, Habit to) {
        // As HabitListFragment.onDrop sends it: ids in the path, empty values.
        cr.update(Uri.parse("content://com.lorronex.habit/habit/move/from/" + from.id + "/to/" + to.id),
                new ContentValues(), null, null);
    }

    @Test
    public void dateRangesAreInclusiveAndPerHabit() {
        DateRange week = Period.WEEK.currentRange(RuntimeEnvironment.getApplication());
        Habit a = habit("a"), b = habit("b");
        for (long date : new long[]{week.getStart() - 1, week.getStart(), week.getEnd(), week.getEnd() + 1}) {
            log(a, date, 1, null);
        }
        log(b, week.getStart() + DAY, 2, null);
        assertEquals(3, HabitLogTable.queryLogs(cr, HabitLogTable.buildDateRangeUri(week.getStart(), week.getEnd())).length);
        HabitLog[] logs = a.findLogs(cr, week);
        assertEquals(2, logs.length);
        assertEquals(week.getEnd(), logs[0].date);
        assertEquals(week.getStart(), logs[1].date);
    }

    @Test
    public void entryCountsMonthlySummaryAndNotes() {
        Habit a = habit("a"), b = habit("b");
        habit("c");
        log(a, at(2022, 11, 31), 1, null);
        log(a, at(2023, 0, 10), 1, "x");
        log(a, at(2023, 0, 11), 1, "");
        log(a, at(2023, 0, 12), 2, null);
        log(a, at(2023, 1, 3), 1, null);
        log(b, at(2023, 0, 10), 1, "y");
        Cursor cursor = cr.query(HabitCountLogView.CONTENT_URI, HabitCountLogView.PROJECTION, null, null, "habit.position ASC");
        List<Integer> counts = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            counts.add(new HabitWithCount(cursor).entryCount);
        }
        cursor.close();
        assertEquals(Arrays.asList(5, 1, 0), counts);

        DateRange year = new DateRange(at(2023, 0, 1), at(2024, 0, 1) - 1, Period.YEAR);
        assertEquals("0=2 1=1 ", summary(a, year, 1));
        assertEquals("0=1 ", summary(a, year, 2));

        cursor = cr.query(HabitLogHabitRefView.NOTES_URI, HabitLogHabitRefView.PROJECTION, null, null, "habit_log.date, habit.position");
        StringBuilder notes = new StringBuilder();
        while (cursor.moveToNext()) {
            notes.append(new Habit(cursor).displayName).append(new HabitLog(cursor).note);
        }
        cursor.close();
        assertEquals("axby", notes.toString());
    }

    private String summary(Habit habit, DateRange range, int state) {
        StringBuilder out = new StringBuilder();
        for (HabitLogSummary s : HabitLogSummaryView.toSummaryArray(cr.query(HabitLogSummaryView.buildHabitStateUri(
                habit.id, range, state), HabitLogSummaryView.PROJECTION, null, null, null))) {
            out.append(s.month).append('=').append(s.count).append(' ');
        }
        return out.toString();
    }

    @Test
    public void deletingHabitsDeletesTheirLogsAndNotifyFalseStaysQuiet() {
        Habit a = habit("a"), b = habit("b");
        log(b, 1000, 1, null);
        int notified = shadowOf(cr).getNotifiedUris().size();
        HabitLog quiet = new HabitLog(a.id, 1000, 1);
        quiet.save(cr, false);
        quiet.state = 2;
        quiet.save(cr, false);
        assertEquals(notified, shadowOf(cr).getNotifiedUris().size());
        log(a, 2000, 1, null);
        assertEquals(Uri.parse("content://com.lorronex.habit"), shadowOf(cr).getNotifiedUris().get(notified).uri);

        cr.delete(a.getUri(), null, null);
        HabitLog[] left = HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI);
        assertTrue(left.length == 1 && left[0].habitId == b.id);
        cr.delete(HabitTable.CONTENT_URI, null, null);
        assertEquals(0, HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI).length);
    }
}
