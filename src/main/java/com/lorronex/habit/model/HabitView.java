/*
 * Builds one habit's row for a week: seven day cells starting at a given date, each EMPTY at
 * first, which log entries then mark as GOOD, BAD or SKIP. applyEvent finds the matching cell by
 * day of week and maps the entry's stored state through the habit's good flag.
 */
package com.lorronex.habit.model;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;

import java.util.Arrays;
import java.util.Calendar;

public class HabitView
{
    public final long id;
    public final String displayName;
    public final boolean good;
    /**
     * HabitViewLoader sorts rows by this value.
     */
    final int position;

    public final EventView[] eventViews = new EventView[7];

    HabitView(Habit habit, long startDate) {
        super();

        id = habit.id;
        displayName = habit.displayName;
        good = habit.good;
        position = habit.position;

        final Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startDate);
        // The cells hold consecutive Calendar.DAY_OF_WEEK values. For example, a Monday start
        // gives MONDAY through SUNDAY, so each weekday matches exactly one cell.
        for (int i=0; i<7; i++) {
            this.eventViews[i] = new EventView(day.get(Calendar.DAY_OF_WEEK));
            day.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    /**
     * Examples: state 1 gives GOOD on a good habit and BAD on a bad one; state 2 gives BAD on a
     * good habit and GOOD on a bad one; state 0 gives SKIP.
     */
    private static EventState stateFor(boolean good, int state) {
        return matchesGood(state, good)
                ? EventState.GOOD
                : (matchesBad(state, good))
                ? EventState.BAD
                : EventState.SKIP;
    }

    private static boolean matchesGood(int buttonState, boolean good) {
        return 0 != buttonState && good == (buttonState == 1);
    }

    private static boolean matchesBad(int buttonState, boolean good) {
        return 0 == buttonState ? false : good == (2 == buttonState);
    }

    void applyEvent(HabitLog event) {
        for (HabitView.EventView evt : eventViews) {
            // A later entry for the same weekday overwrites the earlier one, so the last one
            // applied wins.
            if (event.dayOfWeek == evt.day) {
                evt.state = stateFor(good, event.state);
            }
        }
    }

    @Override
    public String toString() {
        return "HabitView [id=" + id + ", displayName=" + displayName + ", good=" + good + ", position=" + position
                + ", eventViews=" + Arrays.toString(eventViews) + "]";
    }


    public static enum EventState
    {
        EMPTY, GOOD, BAD, SKIP
    }

    public final class EventView
    {
        public EventState state;
        private final int day;

        private EventView(int dayOfWeek) {
            super();
            this.state = EventState.EMPTY;
            this.day = dayOfWeek;
        }
    }
}
