package com.lorronex.habit.model;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.lorronex.habit.util.CalendarUtils;

import java.util.Calendar;

/**
 * A reminder: time of day, weekdays and how it notifies. loadConfig and saveConfig keep the daily
 * reminder in the default preferences; Habit.Alarm keeps a habit's own one in its row.
 */
public class AlarmConfig {

    public boolean enabled;
    public int alarmHour;
    public int minute;
    /**
     * Bit i is the day i days after the first day of the week, as the alarm dialog shows them.
     */
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    public boolean sound = true;
    public boolean vibrate = true;
    public boolean lights = true;

    protected AlarmConfig() {
    }

    /**
     * The daily reminder fires on every day of the week.
     */
    public static AlarmConfig loadConfig(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmConfig config = new AlarmConfig();
        config.enabled = prefs.getBoolean("alarm_is_enabled", true);
        config.alarmHour = prefs.getInt("alarm_hour", 20);
        config.minute = prefs.getInt("alarm_minute", 0);
        config.daysOfWeek.setBits(0x7f);
        config.sound = prefs.getBoolean("alarm_is_sound", true);
        config.vibrate = prefs.getBoolean("alarm_is_vibrate", true);
        config.lights = prefs.getBoolean("alarm_is_lights", true);
        return config;
    }

    public void saveConfig(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("alarm_is_enabled", enabled)
                .putInt("alarm_hour", alarmHour)
                .putInt("alarm_minute", minute)
                .putBoolean("alarm_is_sound", sound)
                .putBoolean("alarm_is_vibrate", vibrate)
                .putBoolean("alarm_is_lights", lights)
                .apply();
    }

    /**
     * The next time after now at alarmHour:minute on a set weekday; with no weekday set, the next
     * such time on any day. The week starts on the week start setting's day, as in the alarm dialog.
     */
    public Time getNextTriggerTime(Context context) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, alarmHour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        int day = (next.get(Calendar.DAY_OF_WEEK) - CalendarUtils.getFirstDayOfWeek(context) + 7) % 7;
        next.add(Calendar.DAY_OF_MONTH, Math.max(0, daysOfWeek.daysUntil(day)));

        Time time = new Time();
        time.set(next.getTimeInMillis());
        return time;
    }

    /**
     * Notification defaults for sound and vibration; lights are set by the caller.
     */
    public int getFeatureFlags() {
        return (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
    }

    @Override
    public String toString() {
        return "AlarmConfig{enabled=" + enabled + ", alarmHour=" + alarmHour + ", minute=" + minute
                + ", daysOfWeek=" + daysOfWeek + ", sound=" + sound + ", vibrate=" + vibrate
                + ", lights=" + lights + '}';
    }
}
