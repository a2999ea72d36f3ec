package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.AlarmConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Job 4: a habit's reminder dialog saves the reminder, the row shows it and the next alarm follows it. */
@RunWith(RobolectricTestRunner.class)
public class HabitAlarmTest {

    @Test
    public void reminderIsSavedShownAndScheduled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // The daily reminder is off, so the habit's reminder is the only alarm. The week starts on
        // Monday, not the language's Sunday: the dialog's weekdays count from Monday.
        AlarmConfig daily = AlarmConfig.loadConfig(context);
        daily.enabled = false;
        daily.saveConfig(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("week_start_day", "2").apply();
        for (String name : new String[] {"Walk", "Read"}) {
            Habit habit = new Habit();
            habit.displayName = name;
            habit.save(cr);
        }
        StartApp.standIns();
        Screen screen = Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept").nav(2);

        // Only the weekday two days from now, at 7:30.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 2);
        due.set(Calendar.HOUR_OF_DAY, 7);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        String weekday = "habit_alarm_weekday_" + ((due.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + 1);
        screen.tap("quickaction_more#1").tap("habit_action_remind")
                .tap(weekday + "_container").tap("habit_alarm_enabled_container").time("habit_alarm_time", "07:30").dialog(-1);

        Habit read = Habit.find(cr, 2);
        assertTrue(read.alarm.enabled);
        assertEquals(7, read.alarm.alarmHour);
        assertEquals(30, read.alarm.minute);
        assertFalse(Habit.find(cr, 1).alarm.enabled);
        String day = new SimpleDateFormat("EEEE").format(due.getTime());
        assertTrue(screen.texts(), screen.texts().contains("Walk\nBad\n") && screen.texts().contains("Read\nReminder " + day + " at 7:30 AM\n"));
        assertTrue(Screen.alarms(), Screen.alarms().contains("alarm " + due.getTime() + " com.lorronex.habit.action.SCHEDULE_TODO habit 2\n"));

        // With its only weekday unchecked the reminder goes off, and its alarm with it.
        screen.tap("quickaction_more#1").tap("habit_action_remind").tap(weekday).dialog(-1);
        assertFalse(Habit.find(cr, 2).alarm.enabled);
        assertTrue(screen.texts().contains("Read\nBad\n"));
        assertFalse(Screen.alarms(), Screen.alarms().contains("SCHEDULE_TODO"));
    }
}
