/*
 * Shows one row per habit with a cell for each day of the month that starts at the range start.
 * For each row, bindView fetches the habit's logs for the range and hides the cells past the
 * month's length. It then walks the visible cells one day at a time from the range start. Each day
 * up to today is bound to the stored log with the same day of month, or to a new empty entry, and
 * gets the actions listener; later days are bound to null and lose click handling.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;

import java.util.Calendar;

public class MonthLogAdapter extends HabitLogAdapter
{
    public MonthLogAdapter (Context context, DateRange dateRange, EventCheckView.EventActionsListener listener)
    {
        super(context, dateRange, listener);
    }

    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.list_item_habit_log_month, parent, false);
    }

    @Override
    public void bindView (View view, Context context, Cursor cursor)
    {
        final Habit habit = new Habit(cursor);
        // One lookup per bind covers every day in the range.
        final HabitLog[] logs = habit.findLogs(context.getContentResolver(), dateRange);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Cell i holds the day i days after the range start, which is the month's day i plus one
        // when the range starts on the first.
        EventCheckView[] dayViews = {(EventCheckView) view.findViewById(R.id.monthday_0),
                                        (EventCheckView) view.findViewById(R.id.monthday_1),
                                        (EventCheckView) view.findViewById(R.id.monthday_2),
                                        (EventCheckView) view.findViewById(R.id.monthday_3),
                                        (EventCheckView) view.findViewById(R.id.monthday_4),
                                        (EventCheckView) view.findViewById(R.id.monthday_5),
                                        (EventCheckView) view.findViewById(R.id.monthday_6),
                                        (EventCheckView) view.findViewById(R.id.monthday_7),
                                        (EventCheckView) view.findViewById(R.id.monthday_8),
                                        (EventCheckView) view.findViewById(R.id.monthday_9),
                                        (EventCheckView) view.findViewById(R.id.monthday_10),
                                        (EventCheckView) view.findViewById(R.id.monthday_11),
                                        (EventCheckView) view.findViewById(R.id.monthday_12),
                                        (EventCheckView) view.findViewById(R.id.monthday_13),
                                        (EventCheckView) view.findViewById(R.id.monthday_14),
                                        (EventCheckView) view.findViewById(R.id.monthday_15),
                                        (EventCheckView) view.findViewById(R.id.monthday_16),
                                        (EventCheckView) view.findViewById(R.id.monthday_17),
                                        (EventCheckView) view.findViewById(R.id.monthday_18),
                                        (EventCheckView) view.findViewById(R.id.monthday_19),
                                        (EventCheckView) view.findViewById(R.id.monthday_20),
                                        (EventCheckView) view.findViewById(R.id.monthday_21),
                                        (EventCheckView) view.findViewById(R.id.monthday_22),
                                        (EventCheckView) view.findViewById(R.id.monthday_23),
                                        (EventCheckView) view.findViewById(R.id.monthday_24),
                                        (EventCheckView) view.findViewById(R.id.monthday_25),
                                        (EventCheckView) view.findViewById(R.id.monthday_26),
                                        (EventCheckView) view.findViewById(R.id.monthday_27),
                                        (EventCheckView) view.findViewById(R.id.monthday_28),
                                        (EventCheckView) view.findViewById(R.id.monthday_29),
                                        (EventCheckView) view.findViewById(R.id.monthday_30)};

        textView.setText(habit.displayName);

        // Get the end of the current day
        final Calendar actual = (Calendar) Calendar.getInstance().clone();
        actual.setTimeInMillis(System.currentTimeMillis());
        actual.set(Calendar.HOUR_OF_DAY, actual.getActualMaximum(Calendar.HOUR_OF_DAY));
        actual.set(Calendar.MINUTE, actual.getActualMaximum(Calendar.MINUTE));
        actual.set(Calendar.SECOND, actual.getActualMaximum(Calendar.SECOND));
        actual.set(Calendar.MILLISECOND, actual.getActualMaximum(Calendar.MILLISECOND));

        Calendar calendar = Calendar.getInstance();
        // The month length comes from the month that contains the range start.
        calendar.setTimeInMillis(this.dateRange.getStart());

        // Hide the cells past the month's last day; a recycled row shows the others again.
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < 31; i++) {
            dayViews[i].setVisibility(i < daysInMonth ? View.VISIBLE : View.GONE);
        }

        for (int i = 0; i < 31; i++) {
            if (dayViews[i].getVisibility() != View.GONE) {
                // A day whose start is after the end of today is shown empty and cannot be tapped.
                if (calendar.after(actual)) {
                    dayViews[i].bind(null, habit.good);
                    dayViews[i].setOnEventActionsClickListener(null);
                } else {
                    final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    HabitLog event = null;

                    // Logs are matched by day of month, which is unique as long as the range stays
                    // within one month.
                    for (HabitLog item : logs) {
                        if (item.dayOfMonth == dayOfMonth) {
                            event = item;
                            break;
                        }
                    }

                    // A new entry for this habit at this day's time with both flags false. It is
                    // stored only when the user picks an action.
                    if (event == null) event = new HabitLog(habit.id, calendar.getTimeInMillis(), false, false);

                    dayViews[i].bind(event, habit.good);
                    dayViews[i].setOnEventActionsClickListener(listener);
                }

                // The calendar advances only for visible cells; the hidden cells are all at the
                // end, so the dates stay aligned.
                calendar.add(Calendar.DATE, 1);
            }
        } // for loop
    }
}
