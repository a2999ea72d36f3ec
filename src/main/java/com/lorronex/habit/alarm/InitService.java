/*
 * Recomputes the app's single pending wakeup alarm. Each run cancels the existing reminder and
 * habit alarms. If any habits exist, it takes the earliest next trigger time among enabled habits,
 * compares it with the daily reminder's time when that reminder is on, and sets one RTC_WAKEUP
 * alarm for whichever comes first. InitReceiver starts it as a wakeful service, and AlarmService
 * starts it after handling each alarm or answer. Both paths after the null-intent check end in
 * InitReceiver.completeWakefulIntent.
 */
package com.lorronex.habit.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.lorronex.habit.app.InitReceiver;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.provider.HabitTable;

import java.util.ArrayList;

public class InitService extends IntentService {
    private static final String TAG = "InitService";

    public InitService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, InitService.class);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getPackageName(), InitService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent(" + (intent != null ? intent.toUri(0) : "null") + ")");
        if (intent == null) {
            return;
        }
        final AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_NO_CREATE returns null instead of creating an intent, so only an alarm that was set
        // before gets canceled.
        final PendingIntent remindIntent = AlarmService.getRemindIntent(this,
                PendingIntent.FLAG_NO_CREATE);
        if (remindIntent != null) {
            alarms.cancel(remindIntent);
        }
        final PendingIntent habitIntent = AlarmService.getTodoIntent(this, 0,
                PendingIntent.FLAG_NO_CREATE);
        if (habitIntent != null) {
            alarms.cancel(habitIntent);
        }
        // All habits, not today's to-do count: with every habit answered today, tomorrow's alarm
        // must still be set.
        final long habitCount = HabitTable.count(getContentResolver());
        // A result of zero or less ends here without setting an alarm, but still passes the intent
        // to InitReceiver.completeWakefulIntent.
        if (habitCount <= 0) {
            InitReceiver.completeWakefulIntent(intent);
            return;
        }

        PendingIntent nextIntent = null;
        Time nextTime = null;
        ArrayList<Habit> habits = HabitTable.queryHabits(getContentResolver(),
                HabitTable.CONTENT_URI, "habit_is_enabled=1", null, null);
        for (Habit habit : habits) {
            final Time alarmTime = habit.alarm.getNextTriggerTime(this);
            // The comparison is strict, so on equal times the habit met first in query order keeps
            // the slot. Example: habits at 08:00 then 07:30 leave nextTime at 07:30 with the
            // second habit's ID.
            if (nextTime == null || alarmTime.before(nextTime)) {
                // Every habit shares one PendingIntent, so FLAG_CANCEL_CURRENT replaces the
                // previous candidate, and the last one made carries the earliest habit's ID.
                nextIntent = AlarmService.getTodoIntent(this,
                        habit.id, PendingIntent.FLAG_CANCEL_CURRENT);
                nextTime = alarmTime;
            }
        }

        AlarmConfig config = AlarmConfig.loadConfig(this);
        if (config.enabled) {
            Time alarmTime = config.getNextTriggerTime(this);
            // With no enabled habits nextTime is still null, so the reminder is used; on a tie the
            // habit alarm is kept.
            if (nextTime == null || alarmTime.before(nextTime)) {
                nextIntent = AlarmService.getRemindIntent(this,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                nextTime = alarmTime;
            }
        }

        // This is null only when no habit is enabled and the reminder is off; then no alarm is
        // set.
        if (nextIntent != null) {
            Log.i(TAG, "Alarm at " + nextTime.format("%a, %b %d, %Y %H:%M:%S")
                    + " for " + config);
            alarms.set(AlarmManager.RTC_WAKEUP, nextTime.toMillis(false), nextIntent);
        }
        InitReceiver.completeWakefulIntent(intent);
    }
}
