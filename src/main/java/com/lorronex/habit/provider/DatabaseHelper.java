package com.lorronex.habit.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the database with the SQL that HabitTable and HabitLogTable build.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // HabitLogTable adds note for versions below 7.
    private static final int VERSION = 7;

    public DatabaseHelper(Context context) {
        super(context, "habit.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        execAll(db, HabitTable.buildUpgradeSql(db, oldVersion, newVersion));
        execAll(db, HabitLogTable.buildUpgradeSql(db, oldVersion, newVersion));
    }

    /**
     * Splits on "//" only, since the trigger body holds a ";".
     */
    private static void execAll(SQLiteDatabase db, String sql) {
        for (String statement : sql.split("//")) {
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }
}
