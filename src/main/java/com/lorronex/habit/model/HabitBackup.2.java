package com.lorronex.habit.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.provider.HabitTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of every habit row, convertible to and from JSON as {"version": n, "data": [...]}.
 */
class HabitBackup
{
    final private long version;
    final private Habit[] habits;

    HabitBackup(ContentResolver cr) {
        // A snapshot read from the provider is always version 1.
        version = 1;

        final Cursor cursor = cr.query(HabitTable.CONTENT_URI, HabitTable.PROJECTION, null, null, null);
        // A null cursor gives an empty backup rather than an error.
        if (null != cursor) {
            habits = new Habit[cursor.getCount()];
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                habits[i] = new Habit(cursor);
            }
            cursor.close();
        }
        else {
            habits = new Habit[0];
        }

    }

    HabitBackup(JSONObject json) throws JSONException {

        final JSONArray array;
        // The stored version is read but not checked against anything.
        version = json.getInt("version");
        array = json.getJSONArray("data");
        habits = new Habit[array.length()];
        for (int i=0; i<array.length(); i++) {
            habits[i] = new Habit(array.getJSONObject(i));
        }
    }

    JSONObject toJson() throws JSONException {

        final JSONArray jray = new JSONArray();
        for (Habit habit : habits) {
            jray.put(habit.toJson());
        }

        final JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("data", jray);
        return json;
    }

    void restore(ContentResolver cr) {
        // All habits are deleted before inserting, so restoring an empty backup leaves no habits.
        cr.delete(HabitTable.CONTENT_URI, null, null);
        for (Habit habit : habits) {
            final ContentValues values = habit.toContentValues();
            cr.insert(habit.getUri(), values);
        }
    }
}
