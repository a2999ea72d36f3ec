/*
 * Binds habits to list rows that show a good or bad badge, the name, and either an info line (date
 * added and entry count) or, when a reminder is on, an alarm line with the days and the next
 * trigger time. Each row's more button opens a popup with four actions. Each action passes the
 * row's Habit to the HabitActionsListener and closes the popup, and closing the popup unselects
 * the anchor. formatWeekdays turns a boolean per weekday into localized day names, starting from
 * the first day of the week.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitWithCount;
import com.lorronex.habit.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HabitListAdapter extends CursorAdapter
{
    /**
     * Receives the popup actions; it may be null, in which case the buttons only close the popup.
     */
    public interface HabitActionsListener
    {
        void onNotesClick (Habit habit);
        void onUpdateClick (Habit habit);
        void onRemindClick (Habit habit);
        void onDeleteClick (Habit habit);
    }
    /**
     * Keeps the anchor shown as selected only while its popup is open.
     */
    private final class UnselectOnDismiss implements PopupWindow.OnDismissListener
    {
        private final View view;

        private UnselectOnDismiss ( final View view )
        {
            this.view = view;
        }

        public void onDismiss ()
        {
            view.setSelected(false);
        }
    }

    private final LayoutInflater inflater;
    private final HabitActionsListener listener;

    public HabitListAdapter (final Context context, HabitActionsListener listener)
    {
        // No cursor and no flags, so no content observer is registered; new data has to come in
        // through swapCursor.
        super(context, null, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    /**
     * Index 0 is the locale's first day of the week, as given by CalendarUtils.getFirstDayOfWeek.
     * The array needs at least seven entries.
     */
    private String formatWeekdays (Context context, boolean[] weekdays)
    {
        // Get the number of weekdays selected
        int weekdayCount = 0;
        for (int i = 0; i < 7; i++) {
            if (weekdays[i]) {
                weekdayCount++;
            }
        }

        String formatted;
        // For example, seven true entries give a count of 7 and the every-day text. If no entries
        // are true, the result is an empty string.
        if (weekdays.length == weekdayCount) {
            formatted = context.getText(R.string.weekday_every_day).toString();
        } else {
            // Get the pattern to use
            String pattern = weekdayCount > 1 ? "EE" : "EEEE";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, context.getResources().getConfiguration().locale);

            // Start at midnight on the first day of the week
            Calendar actual = Calendar.getInstance();
            actual.setTimeInMillis(System.currentTimeMillis());
            actual.set(Calendar.MILLISECOND, actual.getActualMinimum(Calendar.MILLISECOND));
            actual.set(Calendar.SECOND, actual.getActualMinimum(Calendar.SECOND));
            actual.set(Calendar.MINUTE, actual.getActualMinimum(Calendar.MINUTE));
            actual.set(Calendar.HOUR_OF_DAY, actual.getActualMinimum(Calendar.HOUR_OF_DAY));
            // Only the weekday names are formatted, so moving within the current week is enough
            // and the actual date does not matter.
            actual.set(Calendar.DAY_OF_WEEK, CalendarUtils.getFirstDayOfWeek(context));

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < 7; i++) {
                if (weekdays[i]) {
                    // A separator goes before every selected day except the first one appended.
                    // For example, the first and third days give the first name, the separator,
                    // then the third name.
                    if ((sb.length() > 0) && (i > 0)) {
                        sb.append(context.getText(R.string.weekday_day_concat));
                    }
                    sb.append(sdf.format(actual.getTime()));
                }
                // The calendar advances for every index, selected or not, so index i always
                // formats the day i days after the first weekday.
                actual.add(Calendar.DAY_OF_WEEK, 1);
            }

            formatted = sb.toString();
        }

        return formatted;
    }

    /**
     * Every button calls the listener, if there is one, with the captured habit and then closes
     * the popup, which runs onDismissListener.
     */
    private void showHabitActions (View anchor, final Habit habit, final PopupWindow.OnDismissListener onDismissListener)
    {
        final QuickActionPopup popup = new QuickActionPopup(anchor);
        popup.setContentView(R.layout.popup_habit_actions);
        popup.setOnDismissListener(onDismissListener);

        View contentView = popup.getContentView();
        View notesView = contentView.findViewById(R.id.habit_action_notes);
        View updateView = contentView.findViewById(R.id.habit_action_update);
        View remindView = contentView.findViewById(R.id.habit_action_remind);
        View deleteView = contentView.findViewById(R.id.habit_action_delete);

        notesView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                if (listener != null) listener.onNotesClick(habit);
                popup.dismiss();
            }
        });
        updateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                if (listener != null) listener.onUpdateClick(habit);
                popup.dismiss();
            }
        });
        remindView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                if (listener != null) listener.onRemindClick(habit);
                popup.dismiss();
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                if (listener != null) listener.onDeleteClick(habit);
                popup.dismiss();
            }
        });

        popup.show();
    }

    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.list_item_habit, parent, false);
    }

    public Habit getHabit (int position)
    {
        Cursor cursor = (Cursor) super.getItem(position);
        // Returns null while the adapter has no valid cursor data.
        return cursor == null ? null : new Habit(cursor);
    }

    @Override
    public void bindView (View view, Context context, Cursor cursor)
    {
        final HabitWithCount habit = new HabitWithCount(cursor);

        View stateView = view.findViewById(R.id.habit_state);
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        TextView infoView = (TextView) view.findViewById(android.R.id.text2);
        TextView goodView = (TextView) view.findViewById(R.id.habit_good);
        TextView alarmView = (TextView) view.findViewById(R.id.habit_alarm);
        View actionsView = view.findViewById(R.id.quickaction_more);

        // The state strip's background shows whether the habit is good or bad.
        stateView.setBackgroundResource(habit.good ? R.drawable.appwidget_state_good : R.drawable.appwidget_state_bad);

        nameView.setText(habit.displayName);
        goodView.setText(habit.good ? R.string.habit_template_good : R.string.habit_template_bad);

        String dateTemplate = DateFormat.getDateFormat(context).format(habit.dateAdded);
        // getQuantityString picks the plural form from entryCount and fills in the formatted date
        // and the count.
        infoView.setText(context.getResources().getQuantityString(R.plurals.habit_info, habit.entryCount, dateTemplate, habit.entryCount));

        // The alarm line takes the place of the info container. The else branch shows the
        // container again, because list rows are reused.
        if (habit.alarm.enabled) {
            String weekdays = formatWeekdays(context, habit.alarm.daysOfWeek.toBooleanArray());
            Time time = habit.alarm.getNextTriggerTime(context);
            // The time is formatted with the default locale's short time style, not the context's
            // locale used for weekday names.
            String formatTime = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(time.toMillis(false)));
            String alarmText = context.getString(R.string.habit_alarm, weekdays, formatTime);
            alarmView.setText(alarmText);
            alarmView.setVisibility(View.VISIBLE);

            view.findViewById(R.id.habit_info_container).setVisibility(View.GONE);
        } else {
            alarmView.setVisibility(View.GONE);

            view.findViewById(R.id.habit_info_container).setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind, so a reused row opens the popup for the habit it
        // now shows.
        actionsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Here view is the clicked actions view, not the row; the quickaction anchor is
                // searched within it and marked selected until the popup closes.
                View quickAction = view.findViewById(R.id.quickaction);
                quickAction.setSelected(true);
                PopupWindow.OnDismissListener onDismissListener = new UnselectOnDismiss(quickAction);
                showHabitActions(quickAction, habit, onDismissListener);
            }
        });
    }

    @Override
    public Object getItem (int position)
    {
        // Returns a Habit instead of the cursor.
        return getHabit(position);
    }

}
