/*
 * Takes a snapshot of the app's state and moves it to and from a JSON text file named habit.txt in
 * external storage. The snapshot holds the user account from the default shared preferences, every
 * habit row from the content provider and the habit logs. The Context constructor captures the
 * live data, and exportToFile serialises it through toJson. load parses the file back through the
 * private JSONObject constructor, and save writes a loaded snapshot into preferences and the
 * provider. The keys written by toJson and read by the JSON constructor must stay in step for a
 * round trip to work.
 */
package com.lorronex.habit.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.provider.HabitTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HabitBackup {

    /**
     * Format number stored under "version": a snapshot built from the device always uses 2, while
     * a loaded one keeps whatever number the file holds.
     */
    private final long version;
    private final long dateCreated;
    private final UserAccount userAccount;
    private final HabitsBackup habits;
    private final EventBackup habitLogs;

    public HabitBackup(Context context) {
        ContentResolver cr = context.getContentResolver();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode = com.lorronex.habit.util.AppInfo.getVersionCode(context);

        version = 2;
        dateCreated = System.currentTimeMillis();
        userAccount = UserAccount.fromPreferences(sp, versionCode);
        habits = new HabitsBackup(cr);
        habitLogs = new EventBackup(cr);
    }

    /**
     * "version", "date_created", "habits" and "habit_logs" are required, so a missing key throws
     * JSONException; a missing "user_account" only leaves userAccount null, matching toJson, which
     * omits the key when it is null.
     */
    private HabitBackup(JSONObject json) throws JSONException {
        version = json.getInt("version");
        dateCreated = json.getLong("date_created");
        JSONObject userObject = json.optJSONObject("user_account");
        userAccount = (userObject == null ? null : new UserAccount(userObject));
        habits = new HabitsBackup(json.getJSONObject("habits"));
        habitLogs = new EventBackup(json.getJSONObject("habit_logs"));
    }

    /**
     * readLine strips line endings, so a newline is added back after each line before the whole
     * text is parsed as one JSON object.
     */
    public static HabitBackup load() throws IOException, JSONException {
        File backupFile = backupFile();
        BufferedReader reader = new BufferedReader(new FileReader(backupFile));
        String line;
        StringBuffer entireFile = new StringBuffer(2048);
        while ((line = reader.readLine()) != null) {
            entireFile.append(line).append("\n");
        }
        reader.close();

        JSONObject json = new JSONObject(entireFile.toString());
        return new HabitBackup(json);
    }

    /**
     * The same location that exportToFile writes to, so load reads back what an export produced.
     */
    public static File backupFile() {
        File sdCard = Environment.getExternalStorageDirectory();

        return new File(sdCard, "habit.txt");
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("date_created", dateCreated);

        if (userAccount != null) {
            json.put("user_account", userAccount.asJson());
        }

        json.put("habits", habits.toJson());
        json.put("habit_logs", habitLogs.toJson());

        return json;
    }

    /**
     * Writes a snapshot back in a fixed order: the user account into preferences when present,
     * then the habits, then the habit logs.
     */
    public void save(Context context) {
        ContentResolver cr = context.getContentResolver();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (userAccount != null) {
            userAccount.save(sp);
        }

        habits.restore(cr);
        habitLogs.restore(cr);
    }

    /**
     * The output overwrites any earlier export and holds the whole snapshot as a single line of
     * JSON text.
     */
    public void exportToFile() throws FileNotFoundException, JSONException {
        String Path = Environment.getExternalStorageDirectory().getAbsolutePath();

        File file = new File(Path, "habit.txt");
        PrintWriter out = new PrintWriter(file);
        out.print(toJson().toString());
        out.close();
    }

    private static final class HabitsBackup
    {
        final private long version;
        final private Habit[] habits;

        HabitsBackup(ContentResolver cr) {
            // Format number for the "habits" section only, written separately from the outer
            // backup version.
            version = 1;

            // No selection or sort is given, so every habit row in the table is read.
            final Cursor cursor = cr.query(HabitTable.CONTENT_URI, HabitTable.PROJECTION, null, null, null);
            // A null cursor leaves an empty array, so toJson and restore still work and produce or
            // restore no habits.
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

        HabitsBackup(JSONObject json) throws JSONException {

            final JSONArray array;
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

        /**
         * Every row under HabitTable.CONTENT_URI is deleted before inserting, so a restore
         * replaces the existing habits rather than adding to them.
         */
        void restore(ContentResolver cr) {
            cr.delete(HabitTable.CONTENT_URI, null, null);
            for (Habit habit : habits) {
                final ContentValues values = habit.toContentValues();
                cr.insert(habit.getUri(), values);
            }
        }
    }
}
