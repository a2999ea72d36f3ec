/*
 * Copies every habit log row into an array and moves it between the content provider and JSON
 * shaped as {"version": n, "data": [...]}. One constructor reads the rows through a resolver and
 * the other parses JSON. toJson writes the array back out, and restore replaces the table's rows
 * with it.
 */
package com.lorronex.habit.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.provider.HabitLogTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventBackup
{
    final private long version;
    final private HabitLog[] events;

    EventBackup(ContentResolver cr) {
        version = 1;

        final Cursor cursor = cr.query(HabitLogTable.CONTENT_URI, HabitLogTable.PROJECTION, null, null, null);
        if (null != cursor) {
            events = new HabitLog[cursor.getCount()];
            for (int i=0; i<cursor.getCount(); i++) {
                // The cursor must sit on row i before HabitLog reads its columns.
                cursor.moveToPosition(i);
                events[i] = new HabitLog(cursor);
            }
            cursor.close();
        }
        else {
            // With a null cursor the array is empty, so toJson then emits an empty data list.
            events = new HabitLog[0];
        }

    }

    EventBackup(JSONObject json) throws JSONException {

        final JSONArray array;
        // A missing "version" or "data" key throws JSONException, so no half-built backup is
        // returned.
        version = json.getInt("version");
        array = json.getJSONArray("data");
        events = new HabitLog[array.length()];
        for (int i=0; i<array.length(); i++) {
            events[i] = new HabitLog(array.getJSONObject(i));
        }
    }

    JSONObject toJson() throws JSONException {

        final JSONArray jray = new JSONArray();
        for (HabitLog event : events) {
            jray.put(event.toJson());
        }

        final JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("data", jray);
        return json;
    }

    void restore(ContentResolver cr) {
        // All existing rows are deleted first, so a restore replaces the table rather than merging
        // into it. Each entry is then inserted at its own URI.
        cr.delete(HabitLogTable.CONTENT_URI, null, null);
        for (HabitLog evt : events) {
            final ContentValues values = evt.toContentValues();
            cr.insert(evt.getDefaultUri(), values);
        }
    }
}
