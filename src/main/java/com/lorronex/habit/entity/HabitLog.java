/*
 * Represents one logged day for a habit: the habit id, a timestamp, a state (0 unset, 1 done, 2
 * skipped) and an optional note, convertible between Parcel, JSON, cursor row and ContentValues.
 * Every constructor derives dayOfWeek and dayOfMonth from date with a default time zone Calendar;
 * these two values are never stored and are recomputed whenever a log is read back.
 * toContentValues adds calendar bucket columns computed from date. save and delete choose between
 * a notifying and a non-notifying Uri, so callers can write quietly.
 */
package com.lorronex.habit.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.util.ParcelUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HabitLog implements Parcelable {
    public static final Parcelable.Creator<HabitLog> CREATOR = new Parcelable.Creator<HabitLog>() {
        @Override
        public HabitLog[] newArray(int size) {
            return new HabitLog[size];
        }

        @Override
        public HabitLog createFromParcel(Parcel source) {
            return new HabitLog(source);
        }
    };
    /**
     * Zero means the log has not been stored yet; save and delete both branch on it.
     */
    public long id;
    public final long habitId;
    public final long date;
    // 0 = unset, 1 = done, 2 = skipped
    public int state;
    public String note;

    /**
     * Calendar numbering applies: DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and
     * DAY_OF_MONTH starts at 1.
     */
    public final int dayOfWeek;
    public final int dayOfMonth;

    /**
     * Reads id, habitId, date, state and note in the order writeToParcel writes them.
     */
    public HabitLog(Parcel in) {
        this.id = in.readLong();
        this.habitId = in.readLong();
        this.date = in.readLong();
        this.state = in.readInt();
        this.note = ParcelUtils.readNullableString(in);

        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(this.date);

        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    public HabitLog(JSONObject json) throws JSONException {
        this.id = json.getLong("_id");
        this.habitId = json.getLong("habit_id");
        this.date = json.getLong("date");
        this.state = json.getInt("state");
        // toJson leaves out the note key when note is null, because JSONObject.put with a null
        // value removes the mapping; optString then returns an empty string, so a null note comes
        // back as "".
        this.note = json.optString("note");

        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(this.date);

        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    public HabitLog(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndexOrThrow("habit_log__id"));
        this.habitId = cursor.getLong(cursor.getColumnIndexOrThrow("habit_log_habit_id"));
        this.date = cursor.getLong(cursor.getColumnIndexOrThrow("habit_log_date"));
        this.state = cursor.getInt(cursor.getColumnIndexOrThrow("habit_log_state"));
        this.note = cursor.getString(cursor.getColumnIndexOrThrow("habit_log_note"));

        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(this.date);

        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * id stays 0 and note stays null; done takes priority, so done and skipped both true give
     * state 1.
     */
    public HabitLog(long habitId, long date, boolean done, boolean skipped) {
        this.habitId = habitId;
        this.date = date;
        this.state = done ? 1
                : (skipped ? 2 : 0);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.date);
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The state is not checked; any value other than 0, 1 or 2 makes isUnset, isDone and isSkipped
     * all return false.
     */
    public HabitLog(long habitId, long date, int state) {
        this.habitId = habitId;
        this.date = date;
        this.state = state;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.date);
        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * With notify false, an insert goes to NO_NOTIFY_URI and an update goes to the id Uri with
     * notify=false; after an insert, the new row id is parsed from the returned Uri.
     */
    public void save(ContentResolver cr, boolean notify) {
        if (this.id == 0) {
            final Uri uri = cr.insert((notify) ? HabitLogTable.CONTENT_URI : HabitLogTable.NO_NOTIFY_URI,
                    toContentValues());
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } else {
            final Uri uri = getUri(notify);
            cr.update(uri, toContentValues(), null, null);
        }
    }

    /**
     * Does nothing for a log that was never saved; after the delete, id keeps its value.
     */
    public void delete(ContentResolver cr, boolean notify) {
        if (this.id != 0) {
            final Uri uri = getUri(notify);
            cr.delete(uri, null, null);
        }
    }

    /**
     * Example: id 7 with notifyChange false gives CONTENT_URI/7?notify=false, while true gives
     * plain CONTENT_URI/7.
     */
    public Uri getUri(boolean notifyChange) {
        final Uri uri = ContentUris.withAppendedId(HabitLogTable.CONTENT_URI, id);
        if (!notifyChange) return uri.buildUpon().appendQueryParameter("notify", "false").build();
        else return uri;
    }

    public Uri getDefaultUri() {
        return getUri(true);
    }

    /**
     * Derives grouping columns from date in the default time zone; month is Calendar's zero-based
     * value, so a March date stores 2.
     */
    public ContentValues toContentValues() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);

        // force year/weekOfYear
        cal.setTimeInMillis(this.date);
        // Each stamp starts again from date, puts back the extracted year and week (or month), and
        // sets the time-of-day fields to their minimums before reading the millis.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        long yearWeekOfYear = cal.getTimeInMillis();

        // force year/month
        cal.setTimeInMillis(this.date);
        // Same steps as the week stamp, but fixed by year and month, and stored as year_month.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        long yearMonth = cal.getTimeInMillis();

        ContentValues cv = new ContentValues();
        // An unsaved log gets a null _id instead of 0.
        cv.put("_id", (id == 0) ? null : id);
        cv.put("habit_id", habitId);
        cv.put("date", date);
        cv.put("state", state);
        cv.put("note", note);
        cv.put("year", year);
        cv.put("month", month);
        cv.put("week_of_year", weekOfYear);
        cv.put("year_week_of_year", yearWeekOfYear);
        cv.put("year_month", yearMonth);
        return cv;
    }

    /**
     * Writes only the five stored fields; the bucket columns and the day fields are rebuilt from
     * date when the log is read back.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("_id", id);
        json.put("habit_id", habitId);
        json.put("date", date);
        json.put("state", state);
        json.put("note", note);
        return json;
    }


    public boolean isUnset() {
        return state == 0;
    }

    public boolean isDone() {
        return state == 1;
    }

    public boolean isSkipped() {
        return state == 2;
    }

    public void setDone() {
        this.state = 1;
    }

    public void setSkipped() {
        this.state = 2;
    }

    /**
     * Always false for an unset log; otherwise it compares the argument with the state, so a
     * skipped log gives true for matchesDone(false) and false for matchesDone(true).
     */
    public boolean matchesDone(boolean done) {
        return !isUnset() && done == isDone();
    }

    public boolean matchesSkipped(boolean skipped) {
        return !isUnset() && skipped == isSkipped();
    }

    @Override
    public String toString() {
        // Time.set interprets date in the default time zone, and format2445 renders it as a
        // compact date-time string.
        Time time = new Time();
        time.set(date);

        return "HabitLog [id=" + id + ", habitId=" + habitId + ", state="
                + state + ", note=" + note + ", date=" + time.format2445() + ", dayOfWeek=" + dayOfWeek + ", dayOfMonth=" + dayOfMonth + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror HabitLog(Parcel); the note goes through the ParcelUtils nullable
        // pair, so the writer and reader must use matching helpers.
        dest.writeLong(this.id);
        dest.writeLong(this.habitId);
        dest.writeLong(this.date);
        dest.writeInt(this.state);
        ParcelUtils.writeNullableString(dest, this.note);
    }

}
