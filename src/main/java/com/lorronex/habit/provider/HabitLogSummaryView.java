/*
 * Defines a per-month summary of habit log counts and how to read its rows. Callers build a
 * content URI that nests habit id, date range and state as path segments, query it, and pass the
 * cursor to `toSummaryArray`. That method closes the cursor it is given and turns each row into a
 * `HabitLogSummary`.
 */
package com.lorronex.habit.provider;

import android.database.Cursor;
import android.net.Uri;

import com.lorronex.habit.entity.HabitLogSummary;
import com.lorronex.habit.model.DateRange;

import java.util.HashMap;
import java.util.Map;

public final class HabitLogSummaryView {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorronex.habit/habit_log_summary");

    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.put("habit_log_summary_month", "habit_log.month AS habit_log_summary_month");
        PROJECTION_MAP.put("habit_log_summary_count", "COUNT(*) AS habit_log_summary_count");
        // The summary rows have no real key, so every row reports the constant 0 as `_id`.
        PROJECTION_MAP.put("_id", "0 AS _id");
    }

    public static final String[] PROJECTION = new String[]{
            "habit_log_summary_month",
            "habit_log_summary_count",
            "_id",
    };


    private static Uri buildHabitDateRangeUri(long habitId, DateRange dateRange) {
        Uri.Builder builder = HabitLogSummaryView.CONTENT_URI.buildUpon();

        builder.appendPath("habit");
        builder.appendPath(String.valueOf(habitId));

        builder.appendPath("startDate");
        builder.appendPath(String.valueOf(dateRange.getStart()));

        builder.appendPath("stopDate");
        builder.appendPath(String.valueOf(dateRange.getEnd()));

        return builder.build();
    }

    /**
     * Adds `state/<state>` after the date-range path; habit 5, range 100–200 and state 1 give
     * `.../habit_log_summary/habit/5/startDate/100/stopDate/200/state/1`.
     */
    public static Uri buildHabitStateUri(long habitId, DateRange dateRange, int state) {

        return HabitLogSummaryView.buildHabitDateRangeUri(habitId, dateRange)
                .buildUpon().appendPath("state")
                .appendPath(String.valueOf(state)).build();
    }


    public static HabitLogSummary[] toSummaryArray(Cursor cursor) {
        HabitLogSummary[] summaries;
        if (cursor != null) {
            try {
                summaries = new HabitLogSummary[cursor.getCount()];
                // Rewinds before the first row so the loop reads from row 0 whatever position the
                // cursor was left at.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    HabitLogSummary summary = new HabitLogSummary(cursor);
                    // The array slot is the cursor position, so summaries keep the query's row
                    // order and the array is exactly filled.
                    summaries[cursor.getPosition()] = summary;
                }
            } finally {
                cursor.close();
            }
        } else {
            // A null cursor gives an empty array instead of null, so callers can iterate without a
            // check.
            summaries = new HabitLogSummary[0];
        }

        return summaries;
    }


}
