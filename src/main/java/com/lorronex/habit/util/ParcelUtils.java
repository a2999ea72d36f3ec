/*
 * Writes a string with a leading int marker, 1 for present and 0 for null. Reading takes the
 * values back in the same order, so the marker is consumed before the string.
 */
package com.lorronex.habit.util;

import android.os.Parcel;

public final class ParcelUtils {

	public static String readNullableString(Parcel src) {
		return readOptionalString(src, null);
	}

	public static void writeNullableString(Parcel dest, String value) {
		if (value == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(value);
		}
	}

	public static String readOptionalString(Parcel src, String defaultValue) {
		String result = defaultValue;
		if (src.readInt() == 1) {
			result = src.readString();
		}
		return result;
	}
}
