package com.lorronex.habit.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Habit plus an entry count taken from an extra aggregate column of the query.
 */
public class HabitWithCount extends Habit {

    public static final Parcelable.Creator<HabitWithCount> CREATOR
            = new Parcelable.Creator<HabitWithCount>() {
        @Override
        public HabitWithCount createFromParcel(Parcel in) {
            return new HabitWithCount(in);
        }

        @Override
        public HabitWithCount[] newArray(int size) {
            return new HabitWithCount[size];
        }
    };

    public int entryCount;

    public HabitWithCount(Cursor cursor) {
        super(cursor);
        entryCount = cursor.getInt(cursor.getColumnIndexOrThrow("habit__count_entries"));
    }

    /**
     * Only Habit's fields are read from the parcel, and entryCount is left at 0.
     */
    private HabitWithCount(Parcel in) {
        super(in);
    }

}
