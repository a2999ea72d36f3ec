/*
 * Defines the `habit` table's schema, its migrations, URIs and query helpers. `PROJECTION_MAP`
 * maps each alias to a qualified `habit` column, and `PROJECTION` is the ordered alias list that
 * `queryHabits` requests. `buildUpgradeSql` picks a migration by old schema version and returns
 * "//"-separated statements. The create path also installs a trigger that removes a habit's logs
 * when the habit is deleted. The reading helpers wrap `ContentResolver` queries and close every
 * cursor they open in a `finally` block.
 */
package com.lorronex.habit.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorronex.habit.entity.Habit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 表结构相关
 */
public final class HabitTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorronex.habit/habit");
    public static final Uri TODO_URI = CONTENT_URI.buildUpon().appendPath("todo").build();
    public static final Uri COUNT_URI = TODO_URI.buildUpon().appendPath("count").build();

    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.put("_id", "habit._id");
        PROJECTION_MAP.put("habit__id", "habit._id AS habit__id");
        PROJECTION_MAP.put("habit_display_name", "habit.display_name AS habit_display_name");
        PROJECTION_MAP.put("habit_is_good", "habit.is_good AS habit_is_good");
        PROJECTION_MAP.put("habit_position", "habit.position AS habit_position");
        PROJECTION_MAP.put("habit_date_added", "habit.date_added AS habit_date_added");
        PROJECTION_MAP.put("habit_is_enabled", "habit.is_enabled AS habit_is_enabled");
        PROJECTION_MAP.put("habit_alarm_hour", "habit.alarm_hour AS habit_alarm_hour");
        PROJECTION_MAP.put("habit_minute", "habit.minute AS habit_minute");
        PROJECTION_MAP.put("habit_days_of_week", "habit.days_of_week AS habit_days_of_week");
        PROJECTION_MAP.put("habit_is_sound", "habit.is_sound AS habit_is_sound");
        PROJECTION_MAP.put("habit_is_vibrate", "habit.is_vibrate AS habit_is_vibrate");
        PROJECTION_MAP.put("habit_is_lights", "habit.is_lights AS habit_is_lights");
    }

    public static final String[] PROJECTION = new String[]{
            "_id",
            "habit__id",
            "habit_display_name",
            "habit_is_good",
            "habit_position",
            "habit_date_added",
            "habit_is_enabled",
            "habit_alarm_hour",
            "habit_minute",
            "habit_days_of_week",
            "habit_is_sound",
            "habit_is_vibrate",
            "habit_is_lights",
    };


    /**
     * Each row becomes one `Habit`, built from the cursor at its current position. Selection,
     * arguments and sort order go straight to the resolver.
     */
    public static ArrayList<Habit> queryHabits(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<Habit> habits = new ArrayList<Habit>();
        Cursor cursor = resolver.query(uri, PROJECTION, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                // `moveToFirst` returning false means no rows, so an empty cursor leaves the list
                // empty rather than reading a row that isn't there.
                if (cursor.moveToFirst()) {
                    do {
                        habits.add(new Habit(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return habits;
    }

    /**
     * The count that uri answers (e.g. COUNT_URI); a null result from the helper is reported as zero.
     */
    public static int count(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        Integer count = QueryHelper.getInteger(resolver, DbProvider.withLimit(uri, 1), QueryHelper.PROJECTION, selection, selectionArgs, null, 0);
        return count != null ? count : 0;
    }

    /**
     * Versions 0, 1 and 2 each get their own script. Versions 3 to 5 are checked against the live
     * schema, and 6 or later get "".
     */
    static String buildUpgradeSql(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "";
        if (oldVersion == 0) {
            sql = createHabitTableSql();
        } else if (oldVersion == 1) {
            StringBuilder builder = new StringBuilder();

            appendPositionColumn(builder);
            builder.append("//");
            // After `appendPositionColumn` sets `position` to `_id`, this step only changes rows
            // where `_id` is 0, setting their position to 100.
            appendPositionDefault(builder);
            builder.append("//");
            appendEnabledColumns(builder);
            sql = builder.toString();
        } else if (oldVersion == 2) {
            StringBuilder builder = new StringBuilder();

            appendPositionDefault(builder);
            builder.append("//");
            appendEnabledColumns(builder);
            sql = builder.toString();
        } else if (oldVersion < 6) {
            StringBuilder builder = new StringBuilder();
            appendMissingEnabledColumns(db, builder);
            sql = builder.toString();
        }

        return sql;
    }

    /**
     * Counts by loading all habit rows with the default projection and taking the cursor's row
     * count. A null cursor counts as 0.
     */
    public static long count(ContentResolver resolver) {
        long count = 0;
        Cursor cursor = resolver.query(HabitTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Appends the row id as the last path segment; id 7 gives `.../habit/7`.
     */
    public static Uri buildHabitUri(long rowId) {
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    private static String createHabitTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ").append("habit");

        builder.append("//");
        builder.append("CREATE TABLE ").append("habit").append("(");
        // With `ON CONFLICT IGNORE`, inserting an existing `_id` is silently skipped.
        builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        builder.append("display_name").append(" TEXT,");
        builder.append("is_good").append(" INTEGER,");
        builder.append("position").append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append("date_added").append(" INTEGER,");
        builder.append("is_enabled").append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append("alarm_hour").append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append("minute").append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append("days_of_week").append(" INTEGER NOT NULL DEFAULT 0,");
        builder.append("is_sound").append(" INTEGER NOT NULL DEFAULT 1,");
        builder.append("is_vibrate").append(" INTEGER NOT NULL DEFAULT 1,");
        builder.append("is_lights").append(" INTEGER NOT NULL DEFAULT 1");
        builder.append(")");

        builder.append("//");
        // The trigger is created in the same script, so a fresh `habit` table never exists without
        // it.
        builder.append(createDeleteTriggerSql());

        return builder.toString();
    }

    /**
     * After each deleted `habit` row, every `habit_log` row whose `habit_id` equals the deleted
     * `_id` is removed, so logs never outlive their habit. The drop beforehand lets the script be
     * rerun.
     */
    private static String createDeleteTriggerSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TRIGGER IF EXISTS ").append("habit").append("_delete_").append("habit_log");
        builder.append("//");
        builder.append("CREATE TRIGGER ").append("habit").append("_delete_").append("habit_log");
        builder.append(" AFTER DELETE ");
        builder.append(" ON ").append("habit").append(" FOR EACH ROW BEGIN");
        builder.append(" DELETE FROM ").append("habit_log").append(" WHERE ").append("habit_id").append(" = OLD.").append("_id").append(";");
        builder.append("END");
        return builder.toString();
    }

    /**
     * Reads SQLite's `table_info` for `habit` and appends the alarm-column additions only when
     * `is_enabled` is absent. Adding columns that already exist would fail the migration.
     */
    private static void appendMissingEnabledColumns(SQLiteDatabase db, StringBuilder builder) {
        boolean hasEnabled = false;
        Cursor cursor = null;

        try {
            String sql = "PRAGMA table_info(habit)";
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                // In SQLite's `table_info` result, column index 1 holds the column name.
                int NAME_COLUMN = 1;
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // The match ignores case, because SQLite column names are case-insensitive.
                    if ("is_enabled".equalsIgnoreCase(cursor.getString(NAME_COLUMN))) {
                        hasEnabled = true;
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!hasEnabled) {
            appendEnabledColumns(builder);
        }
    }

    /**
     * Adding the column gives every row position 0, so the `UPDATE` then sets each position to its
     * `_id`, seeding an order.
     */
    private static void appendPositionColumn(StringBuilder builder) {
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("position").append(" INTEGER NOT NULL DEFAULT 0;");
        builder.append("//");
        builder.append("UPDATE ").append("habit").append(" SET ").append("position").append(" = ").append("_id").append(";");
    }

    /**
     * Only rows still at 0 change, each to `_id` + 100; rows with a position already set keep it.
     */
    private static void appendPositionDefault(StringBuilder builder) {
        builder.append("UPDATE ").append("habit").append(" SET ").append("position").append(" = ").append("_id").append(" + 100 WHERE ").append("position").append(" = 0;");
    }

    /**
     * The new columns default to 0 for the enabled, hour, minute and days fields and to 1 for
     * sound, vibrate and lights. These defaults match `createHabitTableSql`.
     */
    private static void appendEnabledColumns(StringBuilder builder) {
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("is_enabled").append(" INTEGER NOT NULL DEFAULT 0;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("alarm_hour").append(" INTEGER NOT NULL DEFAULT 0;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("minute").append(" INTEGER NOT NULL DEFAULT 0;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("days_of_week").append(" INTEGER NOT NULL DEFAULT 0;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("is_sound").append(" INTEGER NOT NULL DEFAULT 1;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("is_vibrate").append(" INTEGER NOT NULL DEFAULT 1;");
        builder.append("//");
        builder.append("ALTER TABLE ").append("habit").append(" ADD ").append("is_lights").append(" INTEGER NOT NULL DEFAULT 1;");
    }

    /**
     * Fetches every row the URI returns, with no filter and no sort order, and copies the list
     * into an array.
     */
    public static Habit[] queryAllHabits(ContentResolver resolver, Uri uri) {
        ArrayList<Habit> list = queryHabits(resolver, uri, null, null, null);
        return list.toArray(new Habit[list.size()]);
    }
}
