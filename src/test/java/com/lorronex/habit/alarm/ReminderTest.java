/*
 * Drives the app's reminder scheduling end to end through Screen: habits and logs are saved
 * through the content resolver, a BOOT_COMPLETED broadcast or InitService sets the alarms,
 * Screen.alarms prints the pending ones, Screen.alarm fires one, and the notifications and their
 * buttons are then read or tapped. The expected alarm lines come from next(hour), so every
 * assertion follows the real clock. Habits get ids 1, 2 and so on in the order each test creates
 * them, which is why answer and todayStates take bare numbers.
 */
package com.lorronex.habit.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorronex.habit.Screen;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Jobs 8 to 10: the daily reminder, the habit reminder with Yes/No, and the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screen screen = new Screen();

    /**
     * A negative hour saves the habit with its alarm disabled. setBits(0x7f) sets the seven low
     * bits of daysOfWeek.
     */
    private Habit habit(String name, int hour) {
        Habit habit = new Habit();
        habit.displayName = name;
        habit.good = true;
        habit.alarm.enabled = hour >= 0;
        habit.alarm.alarmHour = hour;
        habit.alarm.daysOfWeek.setBits(0x7f);
        habit.save(app.getContentResolver());
        return habit;
    }

    /**
     * The log is stamped with the current time, so it lands in today's range that todayStates
     * reads.
     */
    private void answer(long habitId, int state) {
        new HabitLog(habitId, System.currentTimeMillis(), state).save(app.getContentResolver(), true);
    }

    /** The states saved today for a habit, in order of value ("" if none). */
    private String todayStates(long habitId) {
        // The day runs from local midnight to 86399999 ms later, which is 24 × 3600 × 1000 − 1,
        // the last millisecond before the next midnight.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        StringBuilder states = new StringBuilder();
        for (HabitLog log : HabitLogTable.queryLogs(app.getContentResolver(),
                HabitLogTable.buildDateRangeUri(day.getTimeInMillis(), day.getTimeInMillis() + 86399999))) {
            if (log.habitId == habitId) states.append(log.state);
        }
        // Sorting the digits makes the result independent of query order: a Yes (1) followed by a
        // No (2) reads "12" either way.
        char[] sorted = states.toString().toCharArray();
        Arrays.sort(sorted);
        return new String(sorted);
    }

    /** The next time at this hour, as the pending alarms list prints it. */
    private static Date next(int hour) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow, so at 21:30, next(20) gives tomorrow at
        // 20:00.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTime();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dailyReminderListsHabitsStillToAnswerAndOpensTheApp() throws Exception {
        // Nine habits with no alarm of their own; answering habit 1 leaves eight. The notification
        // lists five names and a "More" line for the other three.
        for (int i = 1; i <= 9; i++) habit("Habit " + i, -1);
        answer(1, 1);
        screen.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("alarm " + next(20) + " com.lorronex.habit.action.SCHEDULE_REMIND\n", Screen.alarms());

        screen.alarm(1);
        Notification n = shadowOf(nm()).getNotification("remind", 100);
        assertEquals("Time to check your habits", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("8 habits to answer", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[Habit 2, Habit 3, Habit 4, Habit 5, Habit 6, More: 3 habits to answer]",
                Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        n.contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyReminderNamesTheLastHabitAndIsSilentWhenAllAreAnswered() {
        habit("Walk", -1);
        habit("Read", -1);
        answer(1, 1);
        // broadcast returns the Screen, so the first pending alarm can be fired in the same chain.
        screen.broadcast(Intent.ACTION_BOOT_COMPLETED).alarm(1);
        // The lookbehind split keeps each newline, so only the first printed line is compared.
        assertEquals("notification 100: Read | Habits\n", Screen.notifications().split("(?<=\n)")[0]);

        // Clearing the earlier notification means the empty result below shows that the second
        // alarm posted nothing.
        nm().cancelAll();
        answer(2, 2);
        screen.alarm(1);
        assertEquals("", Screen.notifications());
        // With every habit answered today, tomorrow's reminder is still set.
        assertEquals("alarm " + next(20) + " com.lorronex.habit.action.SCHEDULE_REMIND\n", Screen.alarms());
    }

    @Test
    public void habitReminderYesAndNoSaveTodaysLog() throws Exception {
        habit("Walk", 7);
        habit("Read", 9);
        screen.broadcast(Intent.ACTION_BOOT_COMPLETED).alarm(1);
        assertEquals("notification 1: Walk | Habits\nWalk\nHabits\nYes\nNo\n", Screen.notifications());

        // The argument names notification 1 and the view inside it to tap.
        screen.notification("1=habit_action_yes");
        assertEquals("1", todayStates(1));
        assertEquals("", Screen.notifications());
        // The answer restarts the scheduling: the next alarm is Walk's again.
        assertEquals("alarm " + next(7) + " com.lorronex.habit.action.SCHEDULE_TODO habit 1\n", Screen.alarms());

        // Firing Walk's alarm again and tapping No adds state 2 beside the earlier 1, while Read,
        // whose alarm is at 9, has no log.
        screen.alarm(1).notification("1=habit_action_no");
        assertEquals("12", todayStates(1));
        assertEquals("", todayStates(2));
    }

    @Test
    public void theNextAlarmIsTheEarliestAndTheOnlyOne() {
        // The daily reminder at 6 comes before Read's 8:00, and the list holds one alarm, the
        // earliest.
        AlarmConfig daily = AlarmConfig.loadConfig(app);
        daily.alarmHour = 6;
        daily.saveConfig(app);
        Habit walk = habit("Walk", -1);
        Habit read = habit("Read", 8);
        screen.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("alarm " + next(6) + " com.lorronex.habit.action.SCHEDULE_REMIND\n", Screen.alarms());

        daily.enabled = false;
        daily.saveConfig(app);
        app.startService(InitService.createIntent(app));
        // Runs the service queued by startService, which reschedules from the saved settings.
        Screen.runStartedServices();
        assertEquals("alarm " + next(8) + " com.lorronex.habit.action.SCHEDULE_TODO habit 2\n", Screen.alarms());

        // Walk's reminder comes first, then Read's moves to the evening: Read's 8:00 alarm must go.
        walk.alarm.enabled = true;
        // After both habits change, Walk at 7 is the earliest, and the single expected line shows
        // that Read's earlier 8:00 alarm is gone.
        walk.alarm.alarmHour = 7;
        walk.save(app.getContentResolver());
        read.alarm.alarmHour = 21;
        read.save(app.getContentResolver());
        app.startService(InitService.createIntent(app));
        Screen.runStartedServices();
        assertEquals("alarm " + next(7) + " com.lorronex.habit.action.SCHEDULE_TODO habit 1\n", Screen.alarms());
    }
}
