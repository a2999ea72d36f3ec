/*
 * Describes the joined view of `habit_log` rows with their habit columns. The column mapping and
 * the projection each merge `HabitTable` with `HabitLogTable` in the same order, so both expose
 * one `_id`, and that `_id` comes from the log row.
 */
package com.lorronex.habit.provider;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * habit_log 与 habit 的联合查询
 */
public final class HabitLogHabitRefView {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorronex.habit/habit_log_habit_ref");
    public static final Uri NOTES_URI = CONTENT_URI.buildUpon().appendEncodedPath("notes").build();

    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.putAll(HabitTable.PROJECTION_MAP);
        // `_id` is dropped before the log mapping is added, so the joined `_id` resolves to
        // `habit_log._id` rather than `habit._id`.
        PROJECTION_MAP.remove("_id");
        PROJECTION_MAP.putAll(HabitLogTable.PROJECTION_MAP);
    }

    public static final String[] PROJECTION;

    static {
        /**
         * 这2个数组是合并并集
         */
        List<String> projection = new ArrayList<String>();
        projection.addAll(Arrays.asList(HabitTable.PROJECTION));
        // Removes the habit's `_id` from the list so the log table's `_id` appended next is the
        // only one.
        projection.remove("_id");
        projection.addAll(Arrays.asList(HabitLogTable.PROJECTION));

        PROJECTION = projection.toArray(new String[projection.size()]);
    }

}
