/*
 * Builds an old-schema habit.db by hand, stamps an old version on it and closes it. The first
 * query through the content resolver then opens the database through the provider, which upgrades
 * it. The habits and logs read back are flattened into one string: names with positions, then each
 * log's habit id and note. The two tests differ only in version, the optional position column and
 * the inserted rows.
 */
package com.lorronex.habit.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Databases of versions 1 and 2 (habit without the alarm columns, v1 without position too;
 * habit_log without note), opened by the provider's DatabaseHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private String upgradeFrom(int version, String position, String rows) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first means a database left by an earlier test can't stand in for the
        // hand-built one.
        context.deleteDatabase("habit.db");
        SQLiteDatabase db = context.openOrCreateDatabase("habit.db", 0, null);
        // position is either empty for version 1 or a column definition ending in a comma, so each
        // tuple in rows must match that column count.
        db.execSQL("CREATE TABLE habit(_id INTEGER PRIMARY KEY, display_name TEXT, is_good INTEGER," + position + " date_added INTEGER)");
        db.execSQL("CREATE TABLE habit_log(_id INTEGER PRIMARY KEY, habit_id INTEGER, date INTEGER, state INTEGER,"
                + " year INTEGER, month INTEGER, week_of_year INTEGER, year_week_of_year INTEGER, year_month INTEGER)");
        db.execSQL("INSERT INTO habit VALUES " + rows);
        db.execSQL("INSERT INTO habit_log(habit_id, date, state) VALUES (3, 1000, 1)");
        // The stored version is what decides which upgrade steps run when the provider next opens
        // the file.
        db.setVersion(version);
        db.close();

        ContentResolver cr = context.getContentResolver();
        String out = "";
        // Only habits with habit_is_enabled=0, ordered by position, so the output shows the order
        // the upgrade assigned.
        for (Habit habit : HabitTable.queryHabits(cr, HabitTable.CONTENT_URI, "habit_is_enabled=0", null, "habit.position")) {
            out += habit.displayName + habit.position;
        }
        for (HabitLog log : HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI)) {
            out += " " + log.habitId + log.note;
        }
        return out;
    }

    @Test
    public void fromVersion1PositionIsId() {
        // From version 1, a (id 3) and b (id 5) get positions equal to their ids, and the log's
        // new note column reads null.
        assertEquals("a3b5 3null", upgradeFrom(1, "", "(3, 'a', 1, 0), (5, 'b', 0, 0)"));
    }

    @Test
    public void fromVersion2UnplacedHabitsGoLast() {
        // From version 2, b keeps its position 1, and a, stored with 0, comes out at 103, after b.
        assertEquals("b1a103 3null", upgradeFrom(2, " position INTEGER NOT NULL DEFAULT 0,", "(3, 'a', 1, 0, 0), (5, 'b', 0, 1, 0)"));
    }
}
