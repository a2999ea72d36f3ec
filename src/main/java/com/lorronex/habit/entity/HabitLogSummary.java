/*
 * Holds one row of a per-month log count, read from the summary columns of a cursor.
 */
package com.lorronex.habit.entity;

import android.database.Cursor;

public class HabitLogSummary {
    public final int month;
    public final int count;

    public HabitLogSummary(Cursor cursor) {
        this.month = cursor.getInt(cursor.getColumnIndexOrThrow("habit_log_summary_month"));
        this.count = cursor.getInt(cursor.getColumnIndexOrThrow("habit_log_summary_count"));
    }
}
