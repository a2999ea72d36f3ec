/*
 * Builds the rows for the current week. It finds the end of today and the start of this week,
 * loads the habits from the to-do URI, and creates one HabitView per distinct habit id. It then
 * queries the log entries between those two instants and applies each entry to its habit's row.
 * The rows are returned sorted by ascending position.
 */
package com.lorronex.habit.model;

import android.content.Context;
import android.net.Uri;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class HabitViewLoader
{
    public static HabitView[] loadHabitViews(Context context) {
        /* build range uri */
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Each field is set to its actual maximum, e.g. 23:59:59.999, so the range includes
        // anything logged later today.
        now.set(Calendar.MILLISECOND, now.getActualMaximum(Calendar.MILLISECOND));
        now.set(Calendar.SECOND, now.getActualMaximum(Calendar.SECOND));
        now.set(Calendar.MINUTE, now.getActualMaximum(Calendar.MINUTE));
        now.set(Calendar.HOUR_OF_DAY, now.getActualMaximum(Calendar.HOUR_OF_DAY));

        final long endDate = now.getTimeInMillis();

        // The time is then rewound to 00:00:00.000 on the same day before moving back to the
        // week's first day.
        now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
        now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
        now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
        // This moves to the given weekday within the calendar's current week, counted from that
        // same first day, so the start never passes today.
        now.setFirstDayOfWeek(CalendarUtils.getFirstDayOfWeek(context));
        now.set(Calendar.DAY_OF_WEEK, CalendarUtils.getFirstDayOfWeek(context));

        final long startDate = now.getTimeInMillis();

        final Habit[] habits = HabitTable.queryAllHabits(context.getContentResolver(), HabitTable.TODO_URI);

        final Map<Long, HabitView> evtsMap = new HashMap<Long, HabitView>();

        for (Habit habit : habits) {
            // If the query returns the same id twice, only the first habit becomes a row.
            if (!evtsMap.containsKey(habit.id)) {
                evtsMap.put(habit.id, new HabitView(habit, startDate));
            }
        }

        final Uri range = HabitLogTable.buildDateRangeUri(startDate, endDate);
        final HabitLog[] loggedEvents = HabitLogTable.queryLogs(context.getContentResolver(), range);

        for (HabitLog logItem : loggedEvents) {
            // Log entries for habits that are not in the to-do list are ignored.
            if (evtsMap.containsKey(logItem.habitId)) {
                evtsMap.get(logItem.habitId).applyEvent(logItem);
            }
        }

        final List<HabitView> evtsList = new ArrayList<HabitView>(evtsMap.values());
        Collections.sort(evtsList, new Comparator<HabitView>() {
            @Override
            public int compare(HabitView lhs, HabitView rhs) {
                // A smaller position sorts first. Rows with equal positions keep the arbitrary
                // order that the HashMap produced.
                return lhs.position - rhs.position;
            }
        });

        return evtsList.toArray(new HabitView[evtsMap.size()]);
    }
}
