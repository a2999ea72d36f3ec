/*
 * Shows one row per habit with seven day cells for the week that starts at the range start. For
 * each row, bindView fetches the habit's logs for the range and then walks seven days from the
 * start. Each day up to today is bound to the stored log with the same day of week, or to a new
 * empty entry, and gets the actions listener; later days are bound to null and lose click
 * handling.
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

public class WeekLogAdapter extends HabitLogAdapter
{
    public WeekLogAdapter (Context context, DateRange dateRange, EventCheckView.EventActionsListener listener)
    {
        super(context, dateRange, listener);
    }

    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.list_item_habit_log_week, parent, false);
    }

    @Override
    public void bindView (View view, Context context, Cursor cursor)
    {
        final Habit habit = new Habit(cursor);
        // One lookup per bind covers all seven days.
        final HabitLog[] logs = habit.findLogs(context.getContentResolver(), dateRange);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Cell i holds the day i days after the range start.
        EventCheckView[] dayViews = {(EventCheckView) view.findViewById(R.id.weekday_0),
                                        (EventCheckView) view.findViewById(R.id.weekday_1),
                                        (EventCheckView) view.findViewById(R.id.weekday_2),
                                        (EventCheckView) view.findViewById(R.id.weekday_3),
                                        (EventCheckView) view.findViewById(R.id.weekday_4),
                                        (EventCheckView) view.findViewById(R.id.weekday_5),
                                        (EventCheckView) view.findViewById(R.id.weekday_6)};

        textView.setText(habit.displayName);

        // Get the end of the current day
        final Calendar actual = (Calendar) Calendar.getInstance().clone();
        actual.setTimeInMillis(System.currentTimeMillis());
        actual.set(Calendar.HOUR_OF_DAY, actual.getActualMaximum(Calendar.HOUR_OF_DAY));
        actual.set(Calendar.MINUTE, actual.getActualMaximum(Calendar.MINUTE));
        actual.set(Calendar.SECOND, actual.getActualMaximum(Calendar.SECOND));
        actual.set(Calendar.MILLISECOND, actual.getActualMaximum(Calendar.MILLISECOND));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateRange.getStart());

        for (int i = 0; i < 7; i++) {
            // A day whose start is after the end of today is shown empty and cannot be tapped.
            if (calendar.after(actual)) {
                dayViews[i].bind(null, habit.good);
                dayViews[i].setOnEventActionsClickListener(null);
            } else {
                final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                HabitLog event = null;

                for (HabitLog item : logs) {
                    // Logs are matched by day of week, which is unique within a seven-day range.
                    if (item.dayOfWeek == dayOfWeek) {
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

            // Adding one to DAY_OF_WEEK moves the date forward one day and crosses month ends,
            // just as adding to DATE does.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        } // for loop
    }

}
