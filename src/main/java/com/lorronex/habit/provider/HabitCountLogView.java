/*
 * Builds the column set for a habit listing that also reports how many log entries each habit has:
 * everything `HabitTable` maps, plus one computed column. The mapping and the ordered projection
 * are built in static blocks that copy `HabitTable`'s statics, so they stay in step with that
 * table's columns.
 */
package com.lorronex.habit.provider;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HabitCountLogView {

    public static final Uri CONTENT_URI = Uri.parse("content://com.lorronex.habit/habit_count_log");

    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.putAll(HabitTable.PROJECTION_MAP);

        // A correlated subquery counts the `habit_log` rows whose `habit_id` matches the current
        // habit row; a habit with 3 logs yields 3 and one with none yields 0.
        PROJECTION_MAP.put("habit__count_entries", "(SELECT COUNT(*) FROM habit_log WHERE habit_log.habit_id=habit._id) AS habit__count_entries");
    }

    public static final String[] PROJECTION;

    static {
        List<String> projection = new ArrayList<String>();
        projection.addAll(Arrays.asList(HabitTable.PROJECTION));
        projection.add("habit__count_entries");

        PROJECTION = projection.toArray(new String[projection.size()]);
    }

}
