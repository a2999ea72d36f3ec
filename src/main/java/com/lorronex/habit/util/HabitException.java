/*
 * Checked exception with an optional message; callers must declare or catch it.
 */
package com.lorronex.habit.util;

public class HabitException extends Exception {

	public HabitException() {
		super();
	}

	public HabitException(String message) {
		super(message);
	}
}
