package com.lorronex.habit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Databases of versions 1 and 2 (habit without the alarm columns, v1 also without position;
 * habit_log without note), opened through the provider's DatabaseHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String upgradeFrom(int version, String positionColumn, String rows) {
        context.deleteDatabase("habit.db");
        SQLiteDatabase db = context.openOrCreateDatabase("habit.db", 0, null);
        db.execSQL("CREATE TABLE habit(_id INTEGER PRIMARY KEY ON CONFLICT IGNORE, display_name TEXT,"
                + " is_good INTEGER," + positionColumn + " date_added INTEGER)");
        db.execSQL("CREATE TABLE habit_log(_id INTEGER PRIMARY KEY ON CONFLICT IGNORE, habit_id INTEGER,"
                + " date INTEGER, state INTEGER, year INTEGER, month INTEGER, week_of_year INTEGER,"
                + " year_week_of_year INTEGER, year_month INTEGER)");
        db.execSQL("INSERT INTO habit VALUES " + rows);
        db.execSQL("INSERT INTO habit_log(habit_id, date, state) VALUES (3, 1000, 1)");
        db.setVersion(version);
        db.close();

        ContentResolver cr = context.getContentResolver();
        ArrayList<Habit> habits = HabitTable.queryHabits(cr, HabitTable.CONTENT_URI, "habit_is_enabled=0", null, "habit.position ASC");
        HabitLog[] logs = HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI);
        assertEquals(1, logs.length);
        assertNull(logs[0].note);
        return habits.get(0).displayName + habits.get(0).position + habits.get(1).displayName + habits.get(1).position;
    }

    @Test
    public void fromVersion1PositionIsId() {
        assertEquals("a3b5", upgradeFrom(1, "", "(3, 'a', 1, 0), (5, 'b', 0, 0)"));
    }

    @Test
    public void fromVersion2UnplacedHabitsGoAfter() {
        assertEquals("b1a103", upgradeFrom(2, " position INTEGER NOT NULL DEFAULT 0,", "(3, 'a', 1, 0, 0), (5, 'b', 0, 1, 0)"));
    }
}
