/*
 * Drives the content provider registered in the manifest through a ContentResolver, using the
 * app's entity save methods and table and view query helpers. The helper habit saves a named
 * habit, which gets an id and is appended at the next position. The helper log saves a HabitLog
 * with notification on. Each test flattens the query results into a short string of names,
 * positions, counts or notes and compares it whole. The tests cover the to-do list and its count,
 * drag reordering, inclusive date ranges, entry counts, monthly summaries, notes, cascading
 * deletes and change notifications.
 */
package com.lorronex.habit.provider;

import static org.junit.Assert.assertEquals;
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

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, through the app's own entities and query helpers. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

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
        // true asks the save to notify observers. The deletion test shows that false stays silent.
        log.save(cr, true);
    }

    private String habits(Uri uri, String selection) {
        String out = "";
        for (Habit habit : HabitTable.queryHabits(cr, uri, selection, null, "habit.position")) {
            out += habit.displayName + habit.position;
        }
        return out;
    }

    private static long at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight. Months are zero-based,
        // so at(2022, 11, 31) is 31 December 2022.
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
        // a has a log today and drops out. b's only log, one millisecond before midnight, is
        // yesterday's, so b and c remain at positions 2 and 3, and COUNT_URI agrees with 2.
        assertEquals("b2c3", habits(HabitTable.TODO_URI, null));
        assertEquals(2, HabitTable.count(cr, HabitTable.COUNT_URI, null, null));
        // The last millisecond of today still counts as today, so b leaves the to-do list. c is
        // logged now, which leaves the count at 0.
        log(b, today + 86400000L - 1, 2, null);
        log(c, now.getTimeInMillis(), 1, null);
        assertEquals(0, HabitTable.count(cr, HabitTable.COUNT_URI, null, null));
        // As the reminder dialog saves a habit read back; InitService selects by the result alias.
        c = Habit.find(cr, c.id);
        c.alarm.enabled = true;
        c.save(cr);
        assertEquals("c3", habits(HabitTable.CONTENT_URI, "habit_is_enabled=1"));
    }

    @Test
    public void insertAppendsAndMoveReordersBothWays() {
        Habit a = habit("a"), b = habit("b"), c = habit("c"), d = habit("d");
        // Moving a down onto c shifts b and c up: b1c2a3d4. Moving d up onto b, now at 1, shifts
        // the rest down: d1b2c3a4.
        move(a, c);
        assertEquals("b1c2a3d4", habits(HabitTable.CONTENT_URI, null));
        move(d, b);
        assertEquals("d1b2c3a4", habits(HabitTable.CONTENT_URI, null));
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
        // Four logs straddle the week's edges. Only the start and end instants lie inside, so both
        // edges count.
        for (long date : new long[]{week.getStart() - 1, week.getStart(), week.getEnd(), week.getEnd() + 1}) {
            log(a, date, 1, null);
        }
        log(b, week.getStart(), 2, null);
        // The date-range URI covers all habits: a's two logs plus b's one.
        assertEquals(3, HabitLogTable.queryLogs(cr, HabitLogTable.buildDateRangeUri(week.getStart(), week.getEnd())).length);
        HabitLog[] logs = a.findLogs(cr, week);
        assertEquals(2, logs.length);
        // findLogs returns only a's logs, newest first.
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
        String out = "";
        // Entry counts in position order: a has 5 logs, b 1 and c none, giving 510.
        Cursor cursor = cr.query(HabitCountLogView.CONTENT_URI, HabitCountLogView.PROJECTION, null, null, "habit.position");
        while (cursor.moveToNext()) {
            out += new HabitWithCount(cursor).entryCount;
        }
        DateRange year = new DateRange(at(2023, 0, 1), at(2024, 0, 1) - 1, Period.YEAR);
        for (int state = 1; state <= 2; state++) {
            // For 2023, state 1 has months 0 (10 and 11 Jan) and 1 (3 Feb). The 31 Dec 2022 log
            // falls outside the range. State 2 has month 0 once. Months come out zero-based.
            for (HabitLogSummary s : HabitLogSummaryView.toSummaryArray(cr.query(HabitLogSummaryView.buildHabitStateUri(
                    a.id, year, state), HabitLogSummaryView.PROJECTION, null, null, null))) {
                out += " " + state + ":" + s.month + "=" + s.count;
            }
        }
        // Only x and y are listed, not a's null and empty notes. Ordering by date, then position,
        // puts a before b on 10 January.
        cursor = cr.query(HabitLogHabitRefView.NOTES_URI, HabitLogHabitRefView.PROJECTION, null, null, "habit_log.date, habit.position");
        while (cursor.moveToNext()) {
            out += " " + new Habit(cursor).displayName + new HabitLog(cursor).note;
        }
        assertEquals("510 1:0=2 1:1=1 2:0=1 ax by", out);
    }

    @Test
    public void deletingHabitsDeletesTheirLogsAndNotifyFalseStaysQuiet() {
        Habit a = habit("a"), b = habit("b");
        // Notifications so far, so the count after the two quiet saves must be unchanged.
        int notified = shadowOf(cr).getNotifiedUris().size();
        HabitLog quiet = new HabitLog(a.id, 1000, 1);
        quiet.save(cr, false);
        quiet.state = 2;
        quiet.save(cr, false);
        assertEquals(notified, shadowOf(cr).getNotifiedUris().size());
        log(b, 1000, 1, null);
        // The first notification after the quiet saves is the authority's root URI.
        assertEquals(Uri.parse("content://com.lorronex.habit"), shadowOf(cr).getNotifiedUris().get(notified).uri);

        // Deleting habit a removes its log, leaving only b's. Deleting every habit then leaves no
        // logs.
        cr.delete(a.getUri(), null, null);
        HabitLog[] left = HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI);
        assertEquals("1 " + b.id, left.length + " " + left[0].habitId);
        cr.delete(HabitTable.CONTENT_URI, null, null);
        assertEquals(0, HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI).length);
    }
}
