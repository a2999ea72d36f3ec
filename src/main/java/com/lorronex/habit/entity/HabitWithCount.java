/*
 * Extends a habit with an entry count taken from an extra cursor column and carries that count
 * across parcels by appending it after the Habit fields.
 */
package com.lorronex.habit.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class HabitWithCount extends Habit {

    /**
     * Needs its own creator, because Habit.CREATOR would build a plain Habit and leave the
     * trailing count unread.
     */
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
        // The count column uses the same "habit_" prefix as the inherited columns, so the cursor
        // must supply it too.
        entryCount = cursor.getInt(cursor.getColumnIndexOrThrow("habit__count_entries"));
    }

    /**
     * Habit's fields are read from the parcel, then entryCount, as writeToParcel writes them.
     */
    private HabitWithCount(Parcel in) {
        super(in);
        entryCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(entryCount);
    }

}
