package com.lorronex.habit.model;

/**
 * A set of days of the week, for scheduling purposes.
 */
public final class DaysOfWeek {

    // Bit vector of days
    private int days;

    /**
     * Bit i set means day i is in the set. toBooleanArray and daysUntil read only bits 0 to 6.
     */
    public DaysOfWeek(int days) {
        this.days = days;
    }

    public int getBits() {
        return days;
    }

    /**
     * Sets whether a given day of the week is in the set.
     *
     * @param day
     * @param set true to add day to the set, false to remove
     */
    public void setDay(int day, boolean set) {
        if (set) {
            days |= (1 << day);
        } else {
            days &= ~(1 << day);
        }
    }

    /**
     * Tests whether a given day of the week is in the set.
     *
     * @param day
     * @return true if the day is in the set, false otherwise
     */
    public boolean isDay(int day) {
        return (days & (1 << day)) > 0;
    }

    public void setBits(int days) {
        this.days = days;
    }

    /**
     * Returns days of week encoded in an array of booleans.
     *
     * @return array of booleans
     */
    public boolean[] toBooleanArray() {
        boolean[] ret = new boolean[7];
        for (int i = 0; i < 7; i++) {
            ret[i] = isDay(i);
        }
        return ret;
    }

    /**
     * Returns the number of days until the nearest day of the week that is set
     * (within next week). today counts as 0
     *
     * @return the number of days until the nearest set day,
     * or -1 if none are set
     */
    int daysUntil(int currentDay) {
        // With days 1 and 5 set and currentDay 6, nothing matches from 6 to 6. The wrap then finds
        // day 1 and returns 7 - 6 + 1 = 2.
        if (days == 0) {
            return -1;  // no days are set
        }
        // rest of this week
        for (int day = currentDay; day < 7; day++) {
            if (isDay(day)) {
                return day - currentDay;
            }
        }
        // wrap around into next week
        for (int day = 0; day < currentDay; day++) {
            if (isDay(day)) {
                return 7 - currentDay + day;
            }
        }
        // Reached only when every set bit lies outside 0 to 6.
        return -1;
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer("DaysOfWeek{");

        ret.append("days=");
        boolean[] array = toBooleanArray();
        ret.append('[');
        for (int i = 0; i < array.length; i++) {
            ret.append(i == 0 ? "" : ", ").append(array[i]);
        }
        ret.append(']');

        return ret.append('}').toString();
    }

}
