/*
 * Represents one habit record and converts it between four forms: a content provider cursor row,
 * ContentValues for insert or update, a JSONObject, and an Android Parcel. For each form, a
 * constructor reads it and a method writes it, and each of these hands the reminder settings to
 * the nested Alarm, which handles them in the same order as its host. save picks insert or update
 * from whether id is still zero, and after an insert it keeps the row id parsed from the returned
 * Uri, so later saves update that row. find and findLogs query through the ContentResolver with
 * Uris built by the table helpers.
 */
package com.lorronex.habit.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.provider.HabitTable;

import org.json.JSONException;
import org.json.JSONObject;

public class Habit implements Parcelable {
    /**
     * Unparcels through Habit(Parcel), so the read order there must stay in step with
     * writeToParcel.
     */
    public static final Parcelable.Creator<Habit> CREATOR = new Parcelable.Creator<Habit>() {
        @Override
        public Habit[] newArray(int size) {
            return new Habit[size];
        }

        @Override
        public Habit createFromParcel(Parcel source) {
            return new Habit(source);
        }
    };

    public long id;
    public String displayName;
    public boolean good;
    public int position;
    public long dateAdded;
    /**
     * Every constructor creates the alarm, and the field is final, so reminder settings are
     * changed in place rather than by swapping the object.
     */
    public final Alarm alarm;

    /**
     * Reads in exactly the order writeToParcel writes: id, a 0/1 presence flag followed by the
     * name only when the flag is 1, good as an int, position, dateAdded, then the alarm fields;
     * HabitWithCount reads its extra value after all of these.
     */
    Habit(Parcel in) {
        this.id = in.readLong();
        this.displayName = (in.readInt() == 1) ? in.readString() : null;
        this.good = (in.readInt() == 1);
        this.position = in.readInt();
        this.dateAdded = in.readLong();
        this.alarm = new Alarm(in);
    }

    /**
     * getLong, getString and the other get calls throw JSONException if any of the five habit keys
     * is missing, while the alarm keys are read with opt calls and default to false or 0.
     */
    public Habit(JSONObject json) throws JSONException {
        this.id = json.getLong("_id");
        this.displayName = json.getString("display_name");
        this.good = json.getBoolean("is_good");
        this.position = json.getInt("position");
        this.dateAdded = json.getLong("date_added");
        this.alarm = new Alarm(json);
    }

    /**
     * Leaves id and dateAdded at 0, which save treats as an unsaved habit that still needs an
     * insert and a timestamp.
     */
    public Habit() {
        this.alarm = new Alarm();
    }


    /**
     * Returns null if id is not positive, if the query returns no cursor, or if no row matches;
     * only the first row is used, and the finally block closes the cursor even if the Habit
     * constructor throws.
     */
    public static Habit find(ContentResolver cr, long id) {
        Habit habit = null;
        if (id > 0) {
            final Uri uri = HabitTable.buildHabitUri(id);
            final Cursor cursor = cr.query(uri,
                    HabitTable.PROJECTION,
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        habit = new Habit(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return habit;
    }

    /**
     * Expects aliased column names with a "habit_" prefix, so "_id" is read as "habit__id"; a
     * cursor without these columns makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public Habit(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndexOrThrow("habit__id"));
        this.displayName = cursor.getString(cursor.getColumnIndexOrThrow("habit_display_name"));
        // The stored flag counts as true only when it is exactly 1, matching the 1/0 written by
        // toContentValues.
        this.good = cursor.getInt(cursor.getColumnIndexOrThrow("habit_is_good")) == 1;
        this.position = cursor.getInt(cursor.getColumnIndexOrThrow("habit_position"));
        this.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("habit_date_added"));
        this.alarm = new Alarm(cursor);
    }

    public Uri getUri() {
        return HabitTable.buildHabitUri(id);
    }

    /**
     * Example: a new habit with dateAdded 0 is stamped with the current time, the insert returns a
     * Uri ending in 42, and id becomes 42, so the next call updates that Uri. A preset dateAdded
     * is kept. If insert returns null, id stays 0 and another call inserts again.
     */
    public void save(ContentResolver cr) {
        if (id == 0) {
            if (dateAdded == 0) {
                dateAdded = System.currentTimeMillis();
            }
            final Uri uri = cr.insert(HabitTable.CONTENT_URI, toContentValues());
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } else {
            final Uri uri = getUri();
            cr.update(uri, toContentValues(), null, null);
        }
    }

    /**
     * Builds a Uri from this habit's id and the range, then lets HabitLogTable.queryLogs run the
     * query and build the array.
     */
    public HabitLog[] findLogs(ContentResolver cr, DateRange range) {
        return HabitLogTable.queryLogs(cr,
                HabitLogTable.buildHabitDateRangeUri(id, range));
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // An unsaved habit gets a null _id instead of 0.
        cv.put("_id", (id == 0) ? null : id);
        cv.put("display_name", displayName);
        cv.put("is_good", good ? 1 : 0);
        cv.put("position", position);
        cv.put("date_added", dateAdded);
        alarm.putValues(cv);
        return cv;
    }

    /**
     * Writes the same keys that Habit(JSONObject) reads, so the output can be fed back into that
     * constructor; id is written as is, including 0.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("_id", id);
        json.put("display_name", displayName);
        json.put("is_good", good);
        json.put("position", position);
        json.put("date_added", dateAdded);
        alarm.putJson(json);
        return json;
    }

    @Override
    public String toString() {
        return "Habit [id=" + id + ", displayName=" + displayName + ", good=" + good
                + ", position=" + position + ", dateAdded=" + dateAdded + ", alarm=" + alarm + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror Habit(Parcel); the int before the name tells the reader whether a
        // string follows.
        dest.writeLong(this.id);
        if (this.displayName == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.displayName);
        }
        dest.writeInt(this.good ? 1 : 0);
        dest.writeInt(this.position);
        dest.writeLong(this.dateAdded);
        this.alarm.writeParcel(dest);
    }

    /**
     * Adds readers and writers for the habit row's reminder fields, which are inherited from
     * AlarmConfig; the weekday set travels in every form as a single int bit mask through getBits
     * and setBits.
     */
    public static class Alarm extends AlarmConfig {
        Alarm() {
            super();
        }

        /**
         * Uses the same "habit_" prefixed column names as the Habit cursor constructor, and the
         * same exactly-1 test for booleans.
         */
        private Alarm(Cursor cursor) {
            this.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("habit_is_enabled")) == 1;
            this.alarmHour = cursor.getInt(cursor.getColumnIndexOrThrow("habit_alarm_hour"));
            this.minute = cursor.getInt(cursor.getColumnIndexOrThrow("habit_minute"));
            this.daysOfWeek.setBits(cursor.getInt(cursor.getColumnIndexOrThrow("habit_days_of_week")));
            this.sound = cursor.getInt(cursor.getColumnIndexOrThrow("habit_is_sound")) == 1;
            this.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("habit_is_vibrate")) == 1;
            this.lights = cursor.getInt(cursor.getColumnIndexOrThrow("habit_is_lights")) == 1;
        }

        /**
         * Reads in the order writeParcel writes; Habit(Parcel) calls this only after the habit's
         * own fields.
         */
        private Alarm(Parcel in) {
            this.enabled = (in.readInt() == 1);
            this.alarmHour = in.readInt();
            this.minute = in.readInt();
            this.daysOfWeek.setBits(in.readInt());
            this.sound = (in.readInt() == 1);
            this.vibrate = (in.readInt() == 1);
            this.lights = (in.readInt() == 1);
        }

        /**
         * The opt calls let JSON without reminder keys load with enabled false, hour and minute 0,
         * and all three notification flags false.
         */
        private Alarm(JSONObject json) {
            this.enabled = json.optBoolean("is_enabled");
            this.alarmHour = json.optInt("alarm_hour");
            this.minute = json.optInt("minute");
            this.daysOfWeek.setBits(json.optInt("days_of_week"));
            this.sound = json.optBoolean("is_sound");
            this.vibrate = json.optBoolean("is_vibrate");
            this.lights = json.optBoolean("is_lights");
        }

        /**
         * Writes unprefixed keys alongside the habit's own values in one ContentValues, with
         * booleans as 1 or 0.
         */
        private void putValues(ContentValues cv) {
            cv.put("is_enabled", enabled ? 1 : 0);
            cv.put("alarm_hour", alarmHour);
            cv.put("minute", minute);
            cv.put("days_of_week", this.daysOfWeek.getBits());
            cv.put("is_sound", sound ? 1 : 0);
            cv.put("is_vibrate", vibrate ? 1 : 0);
            cv.put("is_lights", lights ? 1 : 0);
        }

        private void putJson(JSONObject json) throws JSONException {
            json.put("is_enabled", enabled);
            json.put("alarm_hour", alarmHour);
            json.put("minute", minute);
            json.put("days_of_week", this.daysOfWeek.getBits());
            json.put("is_sound", sound);
            json.put("is_vibrate", vibrate);
            json.put("is_lights", lights);
        }

        /**
         * Must keep the same field order as Alarm(Parcel), since the parcel has no field names.
         */
        public void writeParcel(Parcel dest) {
            dest.writeInt(this.enabled ? 1 : 0);
            dest.writeInt(this.alarmHour);
            dest.writeInt(this.minute);
            dest.writeInt(this.daysOfWeek.getBits());
            dest.writeInt(this.sound ? 1 : 0);
            dest.writeInt(this.vibrate ? 1 : 0);
            dest.writeInt(this.lights ? 1 : 0);
        }
    }

}
