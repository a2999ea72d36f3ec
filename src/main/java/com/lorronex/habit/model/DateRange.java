/*
 * A value object for a time span with a Period type, equal when all three fields match, and
 * parcelable as two longs plus the period's name. Period does the calendar arithmetic: converting,
 * labeling, finding the range that contains an instant and the one before another. getRangesUpTo
 * combines these to list consecutive ranges that reach the current one.
 */
package com.lorronex.habit.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An inclusive span of time, start to end, built by a Period.
 */
public final class DateRange implements Parcelable {

    private final long start;
    private final long end;
    private final Period type;

    public DateRange(long start, long end, Period type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    private DateRange(Parcel in) {
        // Reads in the order writeToParcel writes: start, end, then the Period name for valueOf.
        this(in.readLong(), in.readLong(), Period.valueOf(in.readString()));
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public Period getType() {
        return type;
    }

    public boolean contains(long when) {
        // Both ends are inclusive, so an instant equal to end belongs to this range.
        return start <= when && when <= end;
    }

    public boolean isYearRange() {
        return type == Period.YEAR;
    }

    /**
     * The range of the given type that ends when this one ends.
     */
    public DateRange convertToType(Context context, Period type) {
        return type.rangeFromEnd(context, this);
    }

    public String formatLabel(Context context) {
        return type.label(context, this);
    }

    /**
     * Consecutive ranges of last's type, lined up with last, oldest first: the first holds
     * startDate, the last one is last or, when last has ended, the one holding now.
     */
    public static DateRange[] getRangesUpTo(Context context, long startDate, DateRange last) {
        List<DateRange> ranges = new ArrayList<DateRange>();
        DateRange range = last;
        // Steps forward one range at a time, from the instant just after the current end, until a
        // range reaches now; a range that has not ended is kept as is.
        while (range.getEnd() < System.currentTimeMillis()) {
            range = last.getType().rangeContaining(context, range.getEnd() + 1);
        }
        ranges.add(range);
        // Then steps back until a range starts at or before startDate and includes that range; if
        // startDate is at or after the newest range's start, the result holds only that range.
        while (range.getStart() > startDate) {
            range = last.getType().previousRange(context, range);
            ranges.add(range);
        }
        // The list was built newest first, so it is reversed to put the oldest first.
        Collections.reverse(ranges);
        return ranges.toArray(new DateRange[ranges.size()]);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateRange)) {
            return false;
        }
        DateRange them = (DateRange) o;
        return start == them.start && end == them.end && type == them.type;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int as Long.hashCode does, using the same fields as equals.
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return 31 * result + type.hashCode();
    }

    @Override
    public String toString() {
        return "DateRange{start=" + start + ", end=" + end + ", type=" + type + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<DateRange> CREATOR = new Parcelable.Creator<DateRange>() {
        @Override
        public DateRange createFromParcel(Parcel source) {
            return new DateRange(source);
        }

        @Override
        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };
}
