/*
 * Applies one launch-state change per intent to the stored UserAccount and persists it.
 * onHandleIntent loads the account from default preferences for the current version code and sets
 * the launch-state field named by the action. scheduleAndSave then sets the next purchase-update
 * alarm and saves the account. The static getters build the intents callers start; each carries
 * only an action, plus a checked flag for the ENABLE_ACRA action.
 */
package com.lorronex.habit.app;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.purchase.PurchaseHelper;
import com.lorronex.habit.util.AppInfo;

import java.text.SimpleDateFormat;

public class UserAccountService extends IntentService {
    private static final String ACTION_ENABLE_ACRA =
            "com.lorronex.habit.action.ENABLE_ACRA";
    private static final String ACTION_EULA_ACCEPTED =
            "com.lorronex.habit.action.EULA_ACCEPTED";
    private static final String ACTION_UPGRADE_ACCEPTED =
            "com.lorronex.habit.action.UPGRADE_ACCEPTED";
    private static final String ACTION_WIZARD_ACCEPTED =
            "com.lorronex.habit.action.WIZARD_ACCEPTED";

    private static final String EXTRA_CHECKED = "com.lorronex.habit.extra.CHECKED";

    public UserAccountService() {
        super("UserAccountService");
    }

    /**
     * Gets a service intent for the user accepting the EULA.
     *
     * @param context The context.
     *
     * @return An intent for the user acknowledging the EULA.
     */
    public static Intent getEulaAcceptedIntent(Context context) {
        return buildIntent(context, ACTION_EULA_ACCEPTED);
    }

    /**
     * All intents target this service explicitly and differ only by action.
     */
    private static Intent buildIntent(Context context, String action) {
        return new Intent(context, UserAccountService.class).setAction(action);
    }

    /**
     * The checked value goes in EXTRA_CHECKED, which onHandleIntent reads with a default of true.
     */
    public static Intent getEnableAcraIntent(Context context, boolean checked) {
        return buildIntent(context, ACTION_ENABLE_ACRA)
                .putExtra(EXTRA_CHECKED, checked);
    }

    /**
     * Sets the alarm first, then saves, on the intent-service worker thread. An alarmTime of zero
     * or less skips the alarm, but the account is still saved.
     */
    private void scheduleAndSave(UserAccount account) {
        long alarmTime = account.alarmTime;
        if (alarmTime > 0) {
            final PendingIntent intent = PurchaseHelper.getUpdatePendingIntent(this);
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            Log.i("UserAccountService", "Alarm at " + SimpleDateFormat
                    .getDateTimeInstance().format(alarmTime));
            // AlarmManager.set replaces any alarm already set with a matching PendingIntent, so
            // repeated calls leave one update alarm.
            alarms.set(AlarmManager.RTC, alarmTime, intent);
        }
        account.save(PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Gets a service intent for the user accepting the upgrade.
     *
     * @param context The context.
     *
     * @return An intent for the user accepting the upgrade.
     */
    public static Intent getUpgradeAcceptedIntent(Context context) {
        return buildIntent(context, ACTION_UPGRADE_ACCEPTED);
    }

    /**
     * Gets a service intent for the user completing the wizard.
     *
     * @param context The context.
     *
     * @return An intent for the user completing the wizard.
     */
    public static Intent getWizardAcceptedIntent(Context context) {
        return buildIntent(context, ACTION_WIZARD_ACCEPTED);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("UserAccountService", "onHandleIntent(" + (intent != null ? intent.toUri(0) : "null") + ")");

        if (intent == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        UserAccount account = UserAccount.fromPreferences(prefs,
                AppInfo.getVersionCode(this));
        // No stored account means nothing is changed, scheduled or saved.
        if (account != null) {
            String action = intent.getAction();
            if (ACTION_ENABLE_ACRA.equals(action)) {
                account.launchState.enableAcra = intent.getBooleanExtra(EXTRA_CHECKED, true);
            } else if (ACTION_EULA_ACCEPTED.equals(action)) {
                account.launchState.acceptEula();
            } else if (ACTION_UPGRADE_ACCEPTED.equals(action)) {
                account.launchState.updateInstalledVersion(this);
            } else if (ACTION_WIZARD_ACCEPTED.equals(action)) {
                account.launchState.acceptedWizard = true;
            }
            // Runs for every action, including unrecognized ones, so any intent that reaches this
            // line reschedules the alarm and rewrites the account.
            scheduleAndSave(account);
        }
    }
}
