/*
 * Turns the week-start day saved in settings into a java.util.Calendar day constant and compares
 * timestamps by calendar day. The saved value goes through getWeekStartIndex to a Time index, and
 * toCalendarDay converts that back.
 */
package com.lorronex.habit.util;

import android.content.Context;
import android.text.format.Time;

import com.lorronex.habit.ui.SettingsActivity;

import java.util.Calendar;

public final class CalendarUtils {

	/**
	 * Time days run from 0 (Sunday) to 6 (Saturday) and Calendar days from 1 to 7, so Time.MONDAY
	 * 1 becomes Calendar.MONDAY 2.
	 */
	private static int toCalendarDay(int day) {
		switch (day) {
			case Time.SUNDAY:
				return java.util.Calendar.SUNDAY;
			case Time.MONDAY:
				return java.util.Calendar.MONDAY;
			case Time.TUESDAY:
				return java.util.Calendar.TUESDAY;
			case Time.WEDNESDAY:
				return java.util.Calendar.WEDNESDAY;
			case Time.THURSDAY:
				return java.util.Calendar.THURSDAY;
			case Time.FRIDAY:
				return java.util.Calendar.FRIDAY;
			case Time.SATURDAY:
				return java.util.Calendar.SATURDAY;
			default:
				throw new IllegalArgumentException("Argument must be between Time.SUNDAY and " +
						"Time.SATURDAY");
		}
	}

	public static int getFirstDayOfWeek(Context context) {
		// Only Sunday, Monday or Saturday can come out of getWeekStartIndex, so the exception in
		// toCalendarDay is never reached from here.
		return toCalendarDay(getWeekStartIndex(context));
	}

	public static boolean isSameDay(long time1, long time2) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTimeInMillis(time1);
		cal2.setTimeInMillis(time2);

		// Uses the default time zone: 23:59 and 00:01 the next morning have different day-of-year
		// values, so the result is false.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	// Maps the Calendar day stored in the settings to a Time day index.
	private static int getWeekStartIndex(Context context) {
		int weekStart = SettingsActivity.getWeekStartDay(context);
		// Only Saturday and Monday are recognised; any other stored day falls back to Sunday.
		return weekStart == Calendar.SATURDAY ? Time.SATURDAY : weekStart == Calendar.MONDAY ? Time.MONDAY : Time.SUNDAY;
	}
}
