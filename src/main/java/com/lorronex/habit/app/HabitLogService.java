/*
 * Saves or deletes one HabitLog off the main thread. Callers build an intent carrying the log and
 * a notify flag. onHandleIntent reads both back and calls the log's own save or delete with the
 * content resolver, in arrival order, since IntentService handles one intent at a time.
 */
package com.lorronex.habit.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorronex.habit.entity.HabitLog;

public class HabitLogService extends IntentService {
    private static final String TAG = "HabitLogService";

    private static final String ACTION_SAVE_HABIT_LOG =
            "com.lorronex.habit.action.SAVE_ACCOUNT";
    private static final String ACTION_DELETE_HABIT_LOG =
            "com.lorronex.habit.action.DELETE_ACCOUNT";

    private static final String EXTRA_HABIT_LOG = "com.lorronex.habit.extra.HABIT_LOG";
    private static final String EXTRA_NOTIFY = "com.lorronex.habit.extra.NOTIFY";

    public HabitLogService() {
        super(TAG);
    }

    /**
     * Gets a service intent to save the specified habit log.
     *
     * @param context The context.
     * @param habitLog The habit log.
     * @param notify Whether to notify listeners of the change.
     *
     * @return A service intent with the {@link #ACTION_SAVE_HABIT_LOG} action.
     */
    public static Intent createSaveIntent(Context context, HabitLog habitLog, boolean notify) {
        return buildIntent(context, ACTION_SAVE_HABIT_LOG, habitLog, notify);
    }

    private static Intent buildIntent(Context context, String action, HabitLog habitLog,
            boolean notify) {
        Intent intent = new Intent(context, HabitLogService.class);
        intent.setAction(action);
        // The log travels as a Parcelable extra, so HabitLog must stay Parcelable for
        // onHandleIntent to read it back.
        intent.putExtra(EXTRA_HABIT_LOG, habitLog);
        intent.putExtra(EXTRA_NOTIFY, notify);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent(" + (intent != null ? intent.toUri(0) : "null") + ")");

        if (intent != null) {
            HabitLog habitLog = intent.getParcelableExtra(EXTRA_HABIT_LOG);
            // Listeners are notified when the extra is absent.
            final boolean notify = intent.getBooleanExtra(EXTRA_NOTIFY, true);
            // An intent without a log, or with an unrecognized action, does nothing.
            if (habitLog != null) {
                final String action = intent.getAction();
                if (ACTION_SAVE_HABIT_LOG.equals(action)) {
                    habitLog.save(getContentResolver(), notify);
                } else if (ACTION_DELETE_HABIT_LOG.equals(action)) {
                    habitLog.delete(getContentResolver(), notify);
                }
            }
        }
    }
}
