/*
 * Defines the five time spans that logs can be viewed by: a year, six months, three months, a
 * month and a week. Each enum constant turns a timestamp into a DateRange in the default Calendar
 * time zone, steps back one span, labels a range and, for a month or a week, builds the fragment
 * that shows it. Every range starts at 00:00:00.000 on its first day and ends at 23:59:59.999 on
 * its last. currentRange and previousRange route through rangeContaining, which anchors the span
 * at the given time's start. rangeFromEnd routes through rangeAround, which anchors the span at
 * its end.
 */
package com.lorronex.habit.model;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.lorronex.habit.R;
import com.lorronex.habit.ui.fragment.MonthLogFragment;
import com.lorronex.habit.ui.fragment.WeekLogFragment;
import com.lorronex.habit.util.CalendarUtils;

import java.util.Calendar;

/**
 * Each constant overrides all six abstract methods, and the constants' own public methods are the
 * ones that call the two protected range builders.
 */
public enum Period {
    YEAR {
        @Override
        protected DateRange rangeContaining(Context context, long when) {
            // Fields are cleared from the smallest up, and the day is set to 1 before the month
            // moves to January, so the date stays valid: any time in the year gives January 1 at
            // 00:00:00.000.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
            startTime.set(Calendar.MONTH, startTime.getActualMinimum(Calendar.MONTH));

            long start = startTime.getTimeInMillis();

            // The calendar is already at January 1 when the day is maximised, so the day becomes
            // 31. That day is still valid after the month moves to December, which gives December
            // 31 at 23:59:59.999.
            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
            startTime.set(Calendar.MONTH, startTime.getActualMaximum(Calendar.MONTH));

            long end = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.YEAR);
        }

        @Override
        protected DateRange rangeAround(Context context, long when) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            // Move to December first so the last day is taken from December
            startTime.set(Calendar.MONTH, startTime.getActualMaximum(Calendar.MONTH));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            // The start is cleared on the same calendar that holds the end, giving January 1 at
            // 00:00:00.000 of that year, so this covers the same calendar year as rangeContaining.
            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
            startTime.set(Calendar.MONTH, startTime.getActualMinimum(Calendar.MONTH));

            long start = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.YEAR);
        }

        @Override
        public DateRange previousRange(Context context, DateRange current) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(current.getStart());
            // Going back one year from January 1 and rebuilding with rangeContaining yields the
            // whole preceding calendar year.
            startTime.add(Calendar.YEAR, -1);
            return rangeContaining(context, startTime.getTimeInMillis());
        }

        @Override
        public DateRange rangeFromEnd(Context context, DateRange totalRange) {
            // Gives the calendar year that contains the last millisecond of totalRange.
            return rangeAround(context, totalRange.getEnd());
        }

        @Override
        public DateRange currentRange(Context context) {
            return rangeContaining(context, System.currentTimeMillis());
        }

        @Override
        public String label(Context context, DateRange range) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(range.getStart());
            // The label is only the year number of the range's start.
            return String.valueOf(startTime.get(Calendar.YEAR));
        }

        @Override
        public android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange range) {
            return null;
        }
    },
    MONTHS_6 {
        @Override
        public DateRange rangeContaining(Context context, long when) {
            // The window starts at whatever month contains when, not at a fixed half-year
            // boundary.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            // Adding 5 months to day 1 and then maximising day and time makes six whole months.
            // For example, a time in mid-March gives March 1 00:00:00.000 to August 31
            // 23:59:59.999.
            startTime.add(Calendar.MONTH, 5);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTHS_6);
        }

        @Override
        protected DateRange rangeAround(Context context, long when) {
            // Works backwards: the end is the last millisecond of when's month, then the calendar
            // goes back 5 months and is cleared to day 1. For example, mid-March gives October 1
            // 00:00:00.000 of the year before through March 31 23:59:59.999.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            startTime.add(Calendar.MONTH, -5);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTHS_6);
        }

        @Override
        public DateRange previousRange(Context context, DateRange current) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(current.getStart());
            // Going back 6 months from the range's day 1 and re-anchoring gives the six months
            // directly before it; March to August becomes September to February.
            startTime.add(Calendar.MONTH, -6);
            return rangeContaining(context, startTime.getTimeInMillis());
        }

        @Override
        public DateRange rangeFromEnd(Context context, DateRange totalRange) {
            return rangeAround(context, totalRange.getEnd());
        }

        @Override
        public DateRange currentRange(Context context) {
            return rangeContaining(context, System.currentTimeMillis());
        }

        @Override
        public String label(Context context, DateRange range) {
            // The label is the formatted start and end dates rather than a name, since these
            // windows do not align to fixed calendar units.
            return DateUtils.formatDateRange(context, range.getStart(), range.getEnd(),
                    DateUtils.FORMAT_SHOW_DATE);
        }

        @Override
        public android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange range) {
            return null;
        }
    },
    MONTHS_3 {
        @Override
        public DateRange rangeContaining(Context context, long when) {
            // Uses the same scheme as MONTHS_6 but adds only 2 months, so a time in mid-March
            // gives March 1 00:00:00.000 to May 31 23:59:59.999.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            startTime.add(Calendar.MONTH, 2);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTHS_3);
        }

        @Override
        protected DateRange rangeAround(Context context, long when) {
            // Takes the end from when's month and goes back 2 months for the start, so mid-March
            // gives January 1 00:00:00.000 through March 31 23:59:59.999.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            startTime.add(Calendar.MONTH, -2);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTHS_3);
        }

        @Override
        public DateRange previousRange(Context context, DateRange current) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(current.getStart());
            // Going back 3 months from day 1 yields the preceding window; March to May becomes
            // December to February.
            startTime.add(Calendar.MONTH, -3);
            return rangeContaining(context, startTime.getTimeInMillis());
        }

        @Override
        public DateRange rangeFromEnd(Context context, DateRange totalRange) {
            return rangeAround(context, totalRange.getEnd());
        }

        @Override
        public DateRange currentRange(Context context) {
            return rangeContaining(context, System.currentTimeMillis());
        }

        @Override
        public String label(Context context, DateRange range) {
            return DateUtils.formatDateRange(context, range.getStart(), range.getEnd(),
                    DateUtils.FORMAT_SHOW_DATE);
        }

        @Override
        public android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange range) {
            return null;
        }
    },
    MONTH {
        @Override
        public DateRange rangeContaining(Context context, long when) {
            // The start is day 1 at 00:00:00.000, and the end maximises day and time within the
            // same month. getActualMaximum follows leap years, so mid-February gives February 1 to
            // February 28 or 29 at 23:59:59.999.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTH);
        }

        @Override
        protected DateRange rangeAround(Context context, long when) {
            // Produces the same month as rangeContaining, only computing the end before the start;
            // both come from when's own month.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));

            long end = startTime.getTimeInMillis();

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));

            long start = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.MONTH);
        }

        @Override
        public DateRange previousRange(Context context, DateRange current) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(current.getStart());
            // The start is always day 1, so subtracting a month never clamps the day, and
            // rangeContaining returns the whole previous month.
            startTime.add(Calendar.MONTH, -1);
            return rangeContaining(context, startTime.getTimeInMillis());
        }

        @Override
        public DateRange rangeFromEnd(Context context, DateRange totalRange) {
            return rangeAround(context, totalRange.getEnd());
        }

        @Override
        public DateRange currentRange(Context context) {
            return rangeContaining(context, System.currentTimeMillis());
        }

        @Override
        public String label(Context context, DateRange range) {
            // Time.month is zero-based like the Calendar month constants, so each case maps
            // directly; the default branch is reached only if month falls outside 0 to 11.
            Time startTime = new Time();
            startTime.set(range.getStart());
            String month;
            switch (startTime.month) {
                case Calendar.JANUARY:
                    month = context.getString(R.string.month_january);
                    break;
                case Calendar.FEBRUARY:
                    month = context.getString(R.string.month_february);
                    break;
                case Calendar.MARCH:
                    month = context.getString(R.string.month_march);
                    break;
                case Calendar.APRIL:
                    month = context.getString(R.string.month_april);
                    break;
                case Calendar.MAY:
                    month = context.getString(R.string.month_may);
                    break;
                case Calendar.JUNE:
                    month = context.getString(R.string.month_june);
                    break;
                case Calendar.JULY:
                    month = context.getString(R.string.month_july);
                    break;
                case Calendar.AUGUST:
                    month = context.getString(R.string.month_august);
                    break;
                case Calendar.SEPTEMBER:
                    month = context.getString(R.string.month_september);
                    break;
                case Calendar.OCTOBER:
                    month = context.getString(R.string.month_october);
                    break;
                case Calendar.NOVEMBER:
                    month = context.getString(R.string.month_november);
                    break;
                case Calendar.DECEMBER:
                    month = context.getString(R.string.month_december);
                    break;
                default:
                    throw new IllegalStateException();
            }

            // If this month is not in the current year, show the year
            Time currentTime = new Time();
            currentTime.setToNow();
            if (currentTime.year != startTime.year) {
                month += " " + startTime.year;
            }
            return month;
        }

        @Override
        public android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange range) {
            // Only MONTH and WEEK build a fragment, and each passes the account and range to the
            // fragment's factory.
            return MonthLogFragment.newInstance(userAccount, range);
        }
    },
    WEEK {
        @Override
        public DateRange rangeContaining(Context context, long when) {
            // Time of day is cleared before the weekday is set, so start is 00:00:00.000 on the
            // weekday from CalendarUtils.getFirstDayOfWeek, in the week that it starts.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            // The first day of the week must be set before DAY_OF_WEEK, because the weekday is
            // resolved inside a week that begins on that first day. For example, with Sunday as
            // the calendar's default and Monday configured, a Sunday would otherwise resolve to
            // the following Monday rather than the one six days before.
            startTime.setFirstDayOfWeek(CalendarUtils.getFirstDayOfWeek(context));
            startTime.set(Calendar.DAY_OF_WEEK, CalendarUtils.getFirstDayOfWeek(context));

            long start = startTime.getTimeInMillis();

            // Adding 6 days and maximising the time ends the range on the seventh day. For
            // example, with Monday first, a Wednesday yields that week's Monday 00:00:00.000 to
            // Sunday 23:59:59.999.
            startTime.add(Calendar.DAY_OF_WEEK, 6);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));


            long end = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.WEEK);
        }

        @Override
        protected DateRange rangeAround(Context context, long when) {
            // The end is the last millisecond of when's own day. The start moves back 6 days, is
            // cleared to midnight and is then set to the weekday from
            // CalendarUtils.getFirstDayOfWeek.
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(when);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMaximum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMaximum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMaximum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMaximum(Calendar.HOUR_OF_DAY));

            long end = startTime.getTimeInMillis();

            startTime.add(Calendar.DAY_OF_WEEK, -6);

            startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
            startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
            startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
            startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.DAY_OF_WEEK, CalendarUtils.getFirstDayOfWeek(context));

            long start = startTime.getTimeInMillis();

            return new DateRange(start, end, Period.WEEK);
        }

        @Override
        public DateRange previousRange(Context context, DateRange current) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(current.getStart());
            // Steps back one week from the start, then rebuilds with rangeContaining, which snaps
            // again to the configured first weekday.
            startTime.add(Calendar.WEEK_OF_YEAR, -1);
            return rangeContaining(context, startTime.getTimeInMillis());
        }

        @Override
        public DateRange rangeFromEnd(Context context, DateRange totalRange) {
            return rangeAround(context, totalRange.getEnd());
        }

        @Override
        public DateRange currentRange(Context context) {
            return rangeContaining(context, System.currentTimeMillis());
        }

        @Override
        public String label(Context context, DateRange range) {
            // "This week" and "last week" are the current week and the one before it, by their
            // starts. Any other week shows its formatted start and end dates.
            DateRange currentTime = currentRange(context);
            // The match compares exact start milliseconds, so any range whose start differs from
            // the computed week start falls through to the formatted dates.
            if (currentTime.getStart() == range.getStart()) {
                return context.getString(R.string.week_this);
            } else if (previousRange(context, currentTime).getStart() == range.getStart()) {
                return context.getString(R.string.week_last);
            }
            return DateUtils.formatDateRange(context, range.getStart(), range.getEnd(),
                    DateUtils.FORMAT_SHOW_DATE);
        }

        @Override
        public android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange range) {
            return WeekLogFragment.newInstance(userAccount, range);
        }
    };

    /**
     * Returns a range for *this* week, month, etc. The week contains the specified date.
     * (like {@link #currentRange}, but for UI elements interrogating a specific date)
     */
    protected abstract DateRange rangeContaining(Context context, long when);

    /**
     * Returns a range for the week, month, etc that ends on the specified date.
     */
    protected abstract DateRange rangeAround(Context context, long when);

    /**
     * Every constant builds this by calling rangeContaining with System.currentTimeMillis().
     */
    public abstract DateRange currentRange(Context context);

    /**
     * Returns a range for the week, month, etc that ends when this week/month would end.
     */
    public abstract DateRange rangeFromEnd(Context context, DateRange lastRange);

    /**
     * Every constant moves currentRange's start back one span and re-anchors it with
     * rangeContaining, giving the span just before it.
     */
    public abstract DateRange previousRange(Context context, DateRange currentRange);

    // Get a display string indicating what date the range represents
    public abstract String label(Context context, DateRange currentRange);

    /**
     * YEAR, MONTHS_6 and MONTHS_3 return null here; only MONTH and WEEK return a fragment for the
     * range.
     */
    public abstract android.support.v4.app.Fragment createFragment(UserAccount userAccount, DateRange dateRange);
}
