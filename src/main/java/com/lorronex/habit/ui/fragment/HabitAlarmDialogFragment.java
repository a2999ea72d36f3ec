/*
 * Edits the alarm of one habit in a dialog. The habit travels in the arguments as a Parcelable
 * under "habit", and show is the entry point that builds the fragment and displays it.
 * onCreateDialog inflates the form, labels seven weekday rows starting from the first day of the
 * week given by CalendarUtils, fills every control from the habit's alarm, and makes each row
 * container toggle its checkbox. OK copies the controls back into the alarm on a background task,
 * saves the habit through the content resolver and starts InitService. Cancel leaves everything
 * unchanged.
 */
package com.lorronex.habit.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lorronex.habit.R;
import com.lorronex.habit.alarm.InitService;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.Habit.Alarm;
import com.lorronex.habit.util.CalendarUtils;
import com.lorronex.habit.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HabitAlarmDialogFragment extends DialogFragment {

    private CheckBox enabledCheckBox;
    private TimePicker timePicker;
    private ToggleButton soundToggle;
    private ToggleButton lightsToggle;
    private ToggleButton vibrateToggle;
    /**
     * Indices 0 to 6 follow the displayed row order, and the same index is passed to the alarm's
     * isDay and setDay, so row i and day i always correspond.
     */
    private final CheckBox[] weekdayChecks = new CheckBox[7];

    private static HabitAlarmDialogFragment newInstance(Habit habit) {
        final HabitAlarmDialogFragment fragment = new HabitAlarmDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("habit", habit);
        fragment.setArguments(args);

        return fragment;
    }

    static void show(FragmentManager fragmentManager, String tag, Habit habit) {
        HabitAlarmDialogFragment fragment = newInstance(habit);
        fragment.show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Habit habit = getArguments().getParcelable("habit");
        final Alarm alarm = habit.alarm;

        AlertDialog.Builder alarmUpdateBuilder;

        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alarmView = inflater.inflate(R.layout.dialog_habit_alarm_update, null);

        enabledCheckBox = (CheckBox) alarmView.findViewById(R.id.habit_alarm_enabled);
        timePicker = (TimePicker) alarmView.findViewById(R.id.habit_alarm_time);
        soundToggle = (ToggleButton) alarmView.findViewById(R.id.habit_alarm_sound);
        lightsToggle = (ToggleButton) alarmView.findViewById(R.id.habit_alarm_lights);
        vibrateToggle = (ToggleButton) alarmView.findViewById(R.id.habit_alarm_vibrate);
        weekdayChecks[0] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_1);
        weekdayChecks[1] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_2);
        weekdayChecks[2] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_3);
        weekdayChecks[3] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_4);
        weekdayChecks[4] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_5);
        weekdayChecks[5] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_6);
        weekdayChecks[6] = (CheckBox) alarmView.findViewById(R.id.habit_alarm_weekday_7);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        // When there is no vibrator the toggle is hidden, but its checked state is still loaded
        // and saved.
        if (!UiUtils.hasVibrator(context)) {
            vibrateToggle.setVisibility(View.GONE);
        }

        int[] weekdayTitles = new int[] {
                R.id.habit_alarm_weekday_1_title,
                R.id.habit_alarm_weekday_2_title,
                R.id.habit_alarm_weekday_3_title,
                R.id.habit_alarm_weekday_4_title,
                R.id.habit_alarm_weekday_5_title,
                R.id.habit_alarm_weekday_6_title,
                R.id.habit_alarm_weekday_7_title
        };

        // Moves to midnight, sets the week's first day, then steps one day per row so each title
        // gets the full weekday name in the configuration locale. For example, with Monday first
        // the titles run Monday through Sunday.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.DAY_OF_WEEK, CalendarUtils.getFirstDayOfWeek(context));

        SimpleDateFormat formater = new SimpleDateFormat("EEEE",
                getResources().getConfiguration().locale);
        for (int i = 0; i < 7; i++) {
            TextView title = (TextView) alarmView.findViewById(weekdayTitles[i]);
            title.setText(formater.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        // Tapping anywhere on the row toggles the checkbox; the weekday containers below work the
        // same way.
        alarmView.findViewById(R.id.habit_alarm_enabled_container).
                setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enabledCheckBox.toggle();
            }
        });

        int[] weekdayContainers = new int[] {
                R.id.habit_alarm_weekday_1_container,
                R.id.habit_alarm_weekday_2_container,
                R.id.habit_alarm_weekday_3_container,
                R.id.habit_alarm_weekday_4_container,
                R.id.habit_alarm_weekday_5_container,
                R.id.habit_alarm_weekday_6_container,
                R.id.habit_alarm_weekday_7_container
        };

        for (int i = 0; i < weekdayContainers.length; i++) {
            // Copied to a final local so each listener keeps its own index.
            final int weekday = i;
            alarmView.findViewById(weekdayContainers[i]).
                    setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    weekdayChecks[weekday].toggle();
                }
            });
        }

        // The checked state is set before the listener is attached, so loading the saved value
        // does not trigger the auto-select below.
        enabledCheckBox.setChecked(alarm.enabled);
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the alarm on with no weekday ticked ticks all seven, so an enabled alarm
                // has days to fire on. Turning it off changes nothing.
                if (isChecked) {
                    boolean anyDaySelected = false;
                    for (int i = 0; i < weekdayChecks.length; i++) {
                        anyDaySelected = weekdayChecks[i].isChecked();
                        if (anyDaySelected) {
                            break;
                        }
                    }

                    if (!anyDaySelected) {
                        for (int i = 0; i < weekdayChecks.length; i++) {
                            weekdayChecks[i].setChecked(true);
                        }
                    }
                }
            }
        });

        timePicker.setCurrentHour(alarm.alarmHour);
        timePicker.setCurrentMinute(alarm.minute);

        soundToggle.setChecked(alarm.sound);
        lightsToggle.setChecked(alarm.lights);
        vibrateToggle.setChecked(alarm.vibrate);

        for (int i = 0; i < weekdayChecks.length; i++) {
            weekdayChecks[i].setChecked(alarm.daysOfWeek.isDay(i));
        }

        alarmUpdateBuilder = new AlertDialog.Builder(getActivity());
        alarmUpdateBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alarmUpdateBuilder.setTitle(R.string.dialog_habit_alarm_update_title);
        alarmUpdateBuilder.setView(alarmView);

        final ContentResolver resolver = getActivity().getContentResolver();
        alarmUpdateBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the controls and writes the alarm on the task's thread, then saves the
                // habit and starts InitService using the dialog's context.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... unused) {
                        Alarm alarmData = habit.alarm;
                        alarmData.enabled = enabledCheckBox.isChecked();
                        alarmData.alarmHour = timePicker.getCurrentHour();
                        alarmData.minute = timePicker.getCurrentMinute();
                        alarmData.sound = soundToggle.isChecked();
                        alarmData.lights = lightsToggle.isChecked();
                        alarmData.vibrate = vibrateToggle.isChecked();

                        for (int i = 0; i < weekdayChecks.length; i++) {
                            alarmData.daysOfWeek.setDay(i, weekdayChecks[i].isChecked());
                        }

                        // Unlike the checkbox listener, which ticks every day, this step turns the
                        // alarm off when no day is selected. For example, enabled ticked with all
                        // seven days cleared is saved with enabled set to false.
                        boolean anyDaySelected = false;
                        for (int i = 0; i < weekdayChecks.length; i++) {
                            anyDaySelected = weekdayChecks[i].isChecked();
                            if (anyDaySelected) {
                                break;
                            }
                        }
                        if (!anyDaySelected) {
                            // Disable alarm only if there is no week day set
                            alarmData.enabled = false;
                        }

                        Log.d(null, alarm.toString());
                        habit.save(resolver);
                        context.startService(InitService.createIntent(context));

                        return null;
                    }
                }.execute();
            }
        });
        // A null listener lets cancel simply dismiss the dialog, leaving the alarm and the stored
        // habit untouched.
        alarmUpdateBuilder.setNegativeButton(android.R.string.cancel, null);

        return alarmUpdateBuilder.create();
    }
}
