package com.lorronex.habit.alarm;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorronex.habit.R;
import com.lorronex.habit.appwidget.WidgetStore;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.util.UiUtils;

import java.util.ArrayList;

/**
 * Shows the daily reminder and the per-habit notifications, and records the user's yes/no answers.
 * After every handled intent it starts InitService, so the next alarm is scheduled again.
 */
public class AlarmService extends IntentService {
    private static final String TAG = "AlarmService";

    private static final String ACTION_SCHEDULE_REMIND =
            "com.lorronex.habit.action.SCHEDULE_REMIND";
    private static final String ACTION_SCHEDULE_TODO =
            "com.lorronex.habit.action.SCHEDULE_TODO";
    private static final String ACTION_SCHEDULE_YES =
            "com.lorronex.habit.action.SCHEDULE_YES";
    private static final String ACTION_SCHEDULE_NO =
            "com.lorronex.habit.action.SCHEDULE_NO";

    static final String EXTRA_HABIT_ID = "habit_id";

    public AlarmService() {
        super(TAG);
    }

    /**
     * Gets a service intent to broadcast the daily reminder notification.
     *
     * @param context The context.
     * @param flags Intent flags.
     *
     * @return A service intent with the SCHEDULE_REMIND action.
     */
    static PendingIntent getRemindIntent(Context context, int flags) {
        // Request code 0 and the action, no extras. InitService looks this up with FLAG_NO_CREATE to
        // cancel it, so the action and request code here must stay as they are.
        return PendingIntent.getService(context, 0,
                new Intent(ACTION_SCHEDULE_REMIND, null, context, AlarmService.class),
                flags);
    }

    /**
     * Gets a service intent to broadcast the habit reminder notification.
     *
     * @param context The context.
     * @param habitId The habit ID, may be 0 for cancelation.
     * @param flags Intent flags.
     *
     * @return A service intent with the SCHEDULE_TODO action.
     */
    static PendingIntent getTodoIntent(Context context, long habitId, int flags) {
        // Request code 0 for every habit: PendingIntent matching ignores extras, so all habits share
        // one PendingIntent, which InitService cancels with habit ID 0 before setting the next one.
        return PendingIntent.getService(context, 0,
                new Intent(ACTION_SCHEDULE_TODO, null, context, AlarmService.class)
                    .putExtra(EXTRA_HABIT_ID, habitId),
                flags);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent(" + (intent != null ? intent.toUri(0) : "null") + ")");

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SCHEDULE_REMIND.equals(action)) {
                showRemindNotification();
            } else if (ACTION_SCHEDULE_TODO.equals(action)) {
                showTodoNotification(intent.getLongExtra(EXTRA_HABIT_ID, 0));
            } else if (ACTION_SCHEDULE_YES.equals(action)) {
                recordHabitAnswer(intent.getLongExtra(EXTRA_HABIT_ID, 0),
                        true);
            } else if (ACTION_SCHEDULE_NO.equals(action)) {
                recordHabitAnswer(intent.getLongExtra(EXTRA_HABIT_ID, 0),
                        false);
            }

            // Runs for every non-null intent, unknown actions included. This keeps the next alarm
            // in place after a reminder fires or an answer is saved.
            startService(InitService.createIntent(this));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showRemindNotification() {
        final AlarmConfig config = AlarmConfig.loadConfig(this);
        // With the reminder off or no habits to do, nothing is shown. onHandleIntent still
        // reschedules.
        if (!config.enabled) {
            return;
        }
        final ArrayList<Habit> habits = HabitTable.queryHabits(getContentResolver(),
                HabitTable.TODO_URI, null, null, "habit.position ASC");
        final int habitCount = habits.size();
        if (habitCount == 0) {
            return;
        }
        // FLAG_CANCEL_CURRENT replaces any earlier launch PendingIntent with request code 0, so
        // the notification always carries a fresh launch intent.
        final PendingIntent launchIntent = PendingIntent.getActivity(this, 0,
                WidgetStore.createLaunchIntent(this),
                PendingIntent.FLAG_CANCEL_CURRENT);

        final Resources res = getResources();
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setWhen(0L);
        nb.setTicker(res.getString(R.string.notification_remind_ticker_text));
        nb.setSmallIcon(R.drawable.ic_stat_notification);
        nb.setDefaults(config.getFeatureFlags());
        nb.setContentIntent(launchIntent);
        // Notification priority exists only from Jelly Bean on. @TargetApi only silences lint;
        // this runtime check is what guards older devices.
        if (UiUtils.isJellyBeanOrLater()) {
            nb.setPriority(Notification.PRIORITY_MAX);
        }
        nb.setAutoCancel(true);
        if (config.lights) {
            nb.setLights(0xFF0088FF, 100, 1000);
        }

        final Notification notification;
        if (habitCount > 1) {
            nb.setNumber(habitCount);
            nb.setContentTitle(res.getString(R.string.notification_remind_ticker_text));
            nb.setContentText(res.getQuantityString(R.plurals.notification_remind_content_title,
                    habitCount, habitCount));
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(nb);
            style.setBigContentTitle(res.getString(R.string.notification_remind_ticker_text));
            // Lists at most 5 habits, unless only up to 2 more would remain
            int grpLimit = 5;
            // Example: with 7 habits moreCount is 2, so all 7 are listed. With 8, five are listed
            // plus a "more" line for 3. With 3 habits moreCount is negative, so all are listed.
            int moreCount = habitCount - grpLimit;
            if (moreCount <= 2) {
                grpLimit = habitCount;
            }
            for (int i = 0; i < grpLimit; i++) {
                style.addLine(habits.get(i).displayName);
            }
            if (moreCount > 2) {
                style.addLine(res.getString(R.string.notification_remind_big_content_more,
                        res.getQuantityString(R.plurals.notification_remind_content_title,
                                moreCount, moreCount)));
            }
            notification = style.build();
        } else {
            nb.setContentTitle(habits.get(0).displayName);
            nb.setContentText(res.getString(R.string.app_title));
            notification = nb.build();
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed tag and ID make each new daily reminder replace the previous one instead of
        // stacking; the tag keeps it apart from the habit whose ID is also 100.
        nm.notify("remind", 0x0064, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showTodoNotification(long habitId) {
        final Habit habit = Habit.find(getContentResolver(), habitId);
        // The habit may have been deleted, or its alarm turned off, since the alarm was set. Then
        // nothing is shown.
        if (habit == null) {
            return;
        }
        final Habit.Alarm alarm = habit.alarm;
        if (!alarm.enabled) {
            return;
        }

        final PendingIntent launchIntent = PendingIntent.getActivity(this, 0,
                WidgetStore.createLaunchIntent(this),
                PendingIntent.FLAG_CANCEL_CURRENT);
        final Resources res = getResources();

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setContentTitle(habit.displayName);
        nb.setContentText(res.getString(R.string.app_title));
        nb.setTicker(res.getString(R.string.notification_todo_ticker_text, habit.displayName));
        nb.setSmallIcon(R.drawable.ic_stat_notification);
        nb.setDefaults(alarm.getFeatureFlags());
        nb.setContentIntent(launchIntent);
        if (UiUtils.isJellyBeanOrLater()) {
            nb.setPriority(Notification.PRIORITY_HIGH);
        }
        nb.setAutoCancel(true);
        if (alarm.lights) {
            nb.setLights(0xFF0088FF, 100, 1000);
        }

        final Notification notification = nb.build();
        // The custom view with the yes/no buttons is set after build() and overwrites the
        // builder's content view.
        RemoteViews view = new RemoteViews(getPackageName(),
                R.layout.notification);
        view.setTextViewText(R.id.title, habit.displayName);
        view.setTextViewText(R.id.text, res.getString(R.string.app_title));

        view.setOnClickPendingIntent(R.id.habit_action_yes,
                getYesIntent(this, habit.id));
        view.setOnClickPendingIntent(R.id.habit_action_no,
                getNoIntent(this, habit.id));

        notification.contentView = view;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The habit ID cast to int is the notification ID. recordHabitAnswer cancels with the same
        // cast, so both must change together.
        nm.notify((int) habit.id, notification);
    }

    /**
     * Records the user's answer when the habit should have been done. Cancels the notification with
     * the specified ID.
     *
     * @param habitId The habit ID.
     * @param performed {@code true} if the user performed the habit, {@code false} if skipped.
     */
    private void recordHabitAnswer(long habitId, boolean performed) {
        final Habit habit = Habit.find(getContentResolver(), habitId);
        if (habit == null) {
            return;
        }
        // 1 means performed and 2 means skipped. This is the value stored in the log.
        final int status = performed ? 1 : 2;
        new HabitLog(habitId, System.currentTimeMillis(), status)
                .save(getContentResolver(), true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the habit's own notification, matching the ID used in showTodoNotification.
        nm.cancel((int) habitId);
    }

    /**
     * Yes and No share the habit-based request code but differ in action, so they remain separate
     * PendingIntents. FLAG_CANCEL_CURRENT refreshes the habit ID extra.
     */
    private static PendingIntent getYesIntent(Context context, long habitId) {
        Intent yes = new Intent(ACTION_SCHEDULE_YES, null, context, AlarmService.class)
                .putExtra(EXTRA_HABIT_ID, habitId);
        return PendingIntent.getService(context, (int) habitId, yes,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent getNoIntent(Context context, long habitId) {
        Intent no = new Intent(ACTION_SCHEDULE_NO, null, context, AlarmService.class)
                .putExtra(EXTRA_HABIT_ID, habitId);
        return PendingIntent.getService(context, (int) habitId, no,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
