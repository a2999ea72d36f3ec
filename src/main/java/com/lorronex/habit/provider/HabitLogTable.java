/*
 * Holds the `habit_log` table's schema, its column aliases and helpers that query it.
 * `PROJECTION_MAP` maps each exposed alias to a qualified `habit_log` column, and `PROJECTION`
 * lists the same aliases in cursor order. URI builders encode a habit id and a date range as path
 * segments for provider queries. `buildUpgradeSql` returns either the full create script or the
 * column additions for an older schema. Its output packs several statements into one string
 * separated by "//". `queryLogs` reads a provider cursor into an array, newest entry first.
 */
package com.lorronex.habit.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;

import java.util.HashMap;
import java.util.Map;

public final class HabitLogTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorronex.habit/habit_log");
    /**
     * Same base URI, with the query parameter `notify=false` appended.
     */
    public static final Uri NO_NOTIFY_URI = HabitLogTable.CONTENT_URI.buildUpon().appendQueryParameter("notify", "false").build();

    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.put("_id", "habit_log._id");
        PROJECTION_MAP.put("habit_log__id", "habit_log._id AS habit_log__id");
        PROJECTION_MAP.put("habit_log_habit_id", "habit_log.habit_id AS habit_log_habit_id");
        PROJECTION_MAP.put("habit_log_date", "habit_log.date AS habit_log_date");
        PROJECTION_MAP.put("habit_log_state", "habit_log.state AS habit_log_state");
        PROJECTION_MAP.put("habit_log_note", "habit_log.note AS habit_log_note");
        PROJECTION_MAP.put("habit_log_year", "habit_log.year AS habit_log_year");
        PROJECTION_MAP.put("habit_log_month", "habit_log.month AS habit_log_month");
        PROJECTION_MAP.put("habit_log_week_of_year", "habit_log.week_of_year AS habit_log_week_of_year");
        PROJECTION_MAP.put("habit_log_year_week_of_year", "habit_log.year_week_of_year AS habit_log_year_week_of_year");
        PROJECTION_MAP.put("habit_log_year_month", "habit_log.year_month AS habit_log_year_month");
    }

    public static final String[] PROJECTION = new String[]{
            "_id",
            "habit_log__id",
            "habit_log_habit_id",
            "habit_log_date",
            "habit_log_state",
            "habit_log_note",
            "habit_log_year",
            "habit_log_month",
            "habit_log_week_of_year",
            "habit_log_year_week_of_year",
            "habit_log_year_month",
    };

    /**
     * For example, 100 and 200 give `.../habit_log/startDate/100/stopDate/200`, with no habit
     * segment.
     */
    public static Uri buildDateRangeUri(long startDate, long stopDate) {
        return HabitLogTable.CONTENT_URI.buildUpon()
                .appendPath("startDate").appendPath(String.valueOf(startDate))
                .appendPath("stopDate").appendPath(String.valueOf(stopDate))
                .build();
    }

    /**
     * Habit 5 with a range from 100 to 200 gives
     * `.../habit_log/habit/5/startDate/100/stopDate/200`. The segment names appear in the same
     * order as in the summary view's URIs.
     */
    public static Uri buildHabitDateRangeUri(long habitId, DateRange dateRange) {
        Uri.Builder builder = HabitLogTable.CONTENT_URI.buildUpon();

        builder.appendPath("habit");
        builder.appendPath(String.valueOf(habitId));

        builder.appendPath("startDate");
        builder.appendPath(String.valueOf(dateRange.getStart()));

        builder.appendPath("stopDate");
        builder.appendPath(String.valueOf(dateRange.getEnd()));

        return builder.build();
    }

    /**
     * Version 0 means no table yet, so the full drop-and-create script is returned. Any other
     * version gets only the steps it lacks, which can be an empty string.
     */
    static String buildUpgradeSql(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "";
        if (oldVersion == 0) {
            sql = createHabitLogTableSql();
        } else {
            StringBuilder builder = new StringBuilder();
            // Schemas before version 7 lack the `note` column; version 7 or later adds nothing, so
            // the result is "".
            if (oldVersion < 7) {
                appendNoteColumn(builder);
            }
            sql = builder.toString();
        }

        return sql;
    }

    private static String createHabitLogTableSql() {
        StringBuilder builder = new StringBuilder();

        // Dropping first lets the create script run even if a stale `habit_log` table exists.
        builder.append("DROP TABLE IF EXISTS ").append("habit_log");

        // "//" separates statements inside the returned string, so whoever runs this script has to
        // split on that marker.
        builder.append("//");
        builder.append("CREATE TABLE ").append("habit_log").append(" (");
        // With `ON CONFLICT IGNORE`, inserting a row whose `_id` already exists is skipped by
        // SQLite instead of raising an error.
        builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        builder.append("habit_id").append(" INTEGER,");
        builder.append("date").append(" INTEGER,");
        builder.append("state").append(" INTEGER,");
        builder.append("note").append(" TEXT,");
        builder.append("year").append(" INTEGER,");
        builder.append("month").append(" INTEGER,");
        builder.append("week_of_year").append(" INTEGER,");
        builder.append("year_week_of_year").append(" INTEGER,");
        builder.append("year_month").append(" INTEGER");
        builder.append(")");

        builder.append("//");
        // This produces the index name `habit_log_habit_id_INDEX`, which speeds lookups of one
        // habit's logs, such as the count subquery and the delete trigger.
        builder.append("CREATE INDEX ").append("habit_log").append("_").append("habit_id").append("_").append("INDEX");
        builder.append(" ON ").append("habit_log").append("(").append("habit_id").append(")");

        builder.append("//");
        builder.append("CREATE INDEX ").append("habit_log").append("_").append("year_week_of_year").append("_").append("INDEX");
        builder.append(" ON ").append("habit_log").append("(").append("year_week_of_year").append(")");

        builder.append("//");
        builder.append("CREATE INDEX ").append("habit_log").append("_").append("year_month").append("_").append("INDEX");
        builder.append(" ON ").append("habit_log").append("(").append("year_month").append(")");

        return builder.toString();
    }

    private static void appendNoteColumn(StringBuilder builder) {
        builder.append("ALTER TABLE ").append("habit_log").append(" ADD ").append("note").append(" TEXT;");
    }

    public static HabitLog[] queryLogs(ContentResolver cr, Uri uri) {
        // Rows are ordered by date descending, so `logs[0]` is the newest entry.
        Cursor cursor = cr.query(uri, PROJECTION, null, null, "habit_log.date DESC");
        HabitLog[] logs;
        if (cursor != null) {
            Log.d(null, DatabaseUtils.dumpCursorToString(cursor));
            // The array is sized from the row count before iterating, so each position gets
            // exactly one slot.
            logs = new HabitLog[cursor.getCount()];
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    HabitLog log = new HabitLog(cursor);
                    // Position indexing keeps the descending date order from the query.
                    logs[cursor.getPosition()] = log;
                }
            } finally {
                cursor.close();
            }

        } else {
            // A null cursor from the resolver yields an empty array, never null.
            logs = new HabitLog[0];
        }

        return logs;
    }
}
