/*
 * Holds the four values stored under the RATE_PRESSED, RATE_TIME, RATE_TRYING and RATE_DISPLAYED
 * keys, each zero when absent. A private snapshot of the values last loaded or written lets
 * writeChanges put only edited keys into the caller's editor. The state can be passed as a
 * Parcelable, and equals and hashCode ignore the snapshot.
 */
package com.lorronex.habit.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public final class RateState implements Parcelable {
	
	public int pressed;
	/**
	 * The only long field; it is stored with putLong and parceled with writeLong.
	 */
	public long time;
	public int trying;
	public int displayed;

    private RateState original;

	RateState(SharedPreferences prefs) {
		pressed = prefs.getInt("RATE_PRESSED", 0);
		time = prefs.getLong("RATE_TIME", 0L);
		trying = prefs.getInt("RATE_TRYING", 0);
		displayed = prefs.getInt("RATE_DISPLAYED", 0);
		// Taken after reading, so the values just loaded count as unchanged.
		original = new RateState(this);
	}

    RateState() {
        // All fields start at zero and the snapshot equals them, so nothing is written until a
        // field changes.
        original = new RateState(this);
    }

    /**
     * Leaves original null, so writeChanges on a snapshot does nothing.
     */
    private RateState(RateState other) {
        pressed = other.pressed;
        time = other.time;
        trying = other.trying;
        displayed = other.displayed;
    }

	 /**
	  * The match is exact and case-sensitive against the four stored keys.
	  */
	 static boolean isRateKey(String key) {
		 return "RATE_PRESSED".equals(key) 
				 || "RATE_TIME".equals(key) 
				 || "RATE_TRYING".equals(key)
				 || "RATE_DISPLAYED".equals(key);
	 }

    /**
     * Writes only fields that differ from the snapshot, which then takes the values written.
     */
    void writeChanges(SharedPreferences.Editor editor) {
        if (null != original) {
            if (original.pressed != pressed) {
                editor.putInt("RATE_PRESSED", pressed);
            }
            if (original.time != time) {
                editor.putLong("RATE_TIME", time);
            }
            if (original.trying != trying) {
                editor.putInt("RATE_TRYING", trying);
            }
            if (original.displayed != displayed) {
                editor.putInt("RATE_DISPLAYED", displayed);
            }
            // From here on the values count as saved even if the editor is never committed.
            original = new RateState(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        final boolean rv;
        if (o instanceof RateState) {
            final RateState them = (RateState) o;
            // Compares all four values; the snapshot plays no part.
            rv = (displayed == them.displayed
                    && pressed == them.pressed
                    && time == them.time
                    && trying == them.trying);
        }
        else {
            rv = false;
        }
        return rv;
    }

    @Override
    public int hashCode() {
        int result = pressed;
        // Folds the 64-bit time into an int by XORing its halves. For example, time = 2^32 + 1
        // gives 1 ^ 1 = 0 in the low bits.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + trying;
        result = 31 * result + displayed;
        return result;
    }

    @Override
    public String toString() {
        return "RateState{" +
                "pressed=" + pressed +
                ", time=" + time +
                ", trying=" + trying +
                ", displayed=" + displayed +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (pressed, time, trying, displayed) must match the reads in the Parcel
        // constructor.
        dest.writeInt(pressed);
        dest.writeLong(time);
        dest.writeInt(trying);
        dest.writeInt(displayed);
    }

    private RateState(Parcel src) {
        pressed = src.readInt();
        time = src.readLong();
        trying = src.readInt();
        displayed = src.readInt();
        // The received values become the snapshot, so the copy treats them as already saved.
        original = new RateState(this);
    }

    public static final Creator<RateState> CREATOR
            = new Creator<RateState>()
    {
        @Override
        public RateState createFromParcel(Parcel source) {
            return new RateState(source);
        }

        @Override
        public RateState[] newArray(int size) {
            return new RateState[size];
        }
    };
}
