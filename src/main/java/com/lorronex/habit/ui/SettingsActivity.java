/*
 * Shows the settings screen, built from an XML preference hierarchy, and acts on what the user
 * changes. Alarm toggles and the picked alarm time lead to a widget refresh and a restart of the
 * alarm service, and the share checkboxes update the Facebook and Twitter sessions. Export and
 * import run as background tasks with a progress dialog. The screen needs a user account in its
 * launching intent, put there by createIntent, and finishes at once without it. The two tasks live
 * in a holder that is handed from one instance to the next across configuration changes, so a
 * running task keeps reporting to whichever activity is current.
 */
package com.lorronex.habit.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorronex.habit.R;
import com.lorronex.habit.alarm.InitService;
import com.lorronex.habit.app.App;
import com.lorronex.habit.appwidget.WidgetStore;
import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.model.FacebookSession;
import com.lorronex.habit.model.HabitBackup;
import com.lorronex.habit.model.TwitterSession;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.purchase.PurchaseHelper;
import com.lorronex.habit.util.PreferenceUtils;
import com.lorronex.habit.util.ProgressDialogTask;
import com.lorronex.habit.util.ProgressDialogTask.DialogConfig;
import com.lorronex.habit.util.UiUtils;
import com.lorronex.habit.widget.ShareFacebookPreference;
import com.lorronex.habit.widget.ShareTwitterPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens both for its own alarm preference changes and for the result of the time picker it
 * opens, so both routes end in refreshAlarms.
 */
public class SettingsActivity extends AnalyticsPreferenceActivity
        implements TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener {

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there;
     * it is also handed to both share preferences.
     */
    private final Handler handler = new Handler();
    /**
     * Holder of the export and import tasks, either created fresh or taken over from the previous
     * instance in onCreate.
     */
    private BackgroundTasks backgroundTasks;
    /**
     * Both sessions come from the App in onCreate and may be null, so every use of this field and
     * of twitterSharer checks it first.
     */
    private FacebookSession facebookSharer;
    private Preference timePreference;
    /**
     * Hour and minute of the stored alarm, filled by showAlarmTime and used to seed the
     * TimePickerDialog.
     */
    private int hourOfDay;
    private int minuteOfHour;
    private TwitterSession twitterSharer;
    /**
     * Kept in a field, unlike the Facebook connect preference, because onActivityResult forwards
     * results to it.
     */
    private ShareTwitterPreference twitterPreference;

    /**
     * Gets the day which starts a week. The abstraction of this depends on
     * {@link Calendar} and the values for SUNDAY, MONDAY, etc.
     * 
     * @param context A {@link Context}
     * @return The day of the week which starts a week.
     */
    public static int getWeekStartDay(
            final Context context) {
        final String defaultDay = context.getString(R.string.preferences_week_start_day_default);
        String actualDay = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("week_start_day", null);
        if (TextUtils.isEmpty(actualDay)) {
            actualDay = defaultDay;
        }
        // A missing or empty setting counts as the default entry. The default entry means
        // following the locale, so the Calendar's first day of week is returned. Any other value
        // is parsed as a Calendar day constant: for example, a stored "2" gives 2, which is
        // Calendar.MONDAY. A value that is neither the default nor numeric makes parseInt throw
        // NumberFormatException.
        return defaultDay.equals(actualDay)
                ? Calendar.getInstance().getFirstDayOfWeek() : Integer.parseInt(actualDay);
    }

    /**
     * Builds the only kind of intent that onCreate accepts: the account goes under the same extra
     * key that onCreate reads, and without it the activity finishes at once.
     */
    public static Intent createIntent(
            final Context context,
            final UserAccount userAccount) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("com.lorronex.habit.extra.USER_ACCOUNT", userAccount);
        return intent;
    }

    /**
     * Runs after each alarm setting change: the widget store's refresh comes first, then
     * InitService is started with its own intent.
     */
    private void refreshAlarms() {
        WidgetStore.sendRefreshAll(this);
        startService(InitService.createIntent(this));
    }

    private void showAlarmTime(
            final AlarmConfig config) {
        // The summary shows the config's next trigger time in the locale's short time style, while
        // the picker fields take the raw stored hour and minute. With no "time" preference only
        // the summary is skipped; the fields are still set.
        final Time time = config.getNextTriggerTime(this);
        String alarmTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(
                new Date(time.toMillis(false)));
        hourOfDay = config.alarmHour;
        minuteOfHour = config.minute;
        if (this.timePreference != null)
            this.timePreference.setSummary(alarmTime);
    }

    private void startExport() {
        // An AsyncTask can run only once, so the held task is executed directly only while it is
        // PENDING. A FINISHED task is swapped for a new ExportTask before execute, and a RUNNING
        // one is left alone, so repeated taps start nothing. For example, the first tap runs the
        // task built by BackgroundTasks, and a tap after it ends builds and runs a new one.
        if (backgroundTasks != null && backgroundTasks.exportTask != null) {
            if (backgroundTasks.exportTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (backgroundTasks.exportTask.getStatus() == AsyncTask.Status.FINISHED)
                    backgroundTasks.exportTask = new ExportTask(this,
                            new DialogConfig(null, getString(R.string.wait), true, true));
                backgroundTasks.exportTask.execute();
            }
        }
    }

    private void startImport() {
        // Uses the same run-once AsyncTask handling as startExport, for the import task.
        if (backgroundTasks != null && backgroundTasks.importTask != null) {
            if (backgroundTasks.importTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (backgroundTasks.importTask.getStatus() == AsyncTask.Status.FINISHED)
                    backgroundTasks.importTask = new ImportTask(this,
                            new DialogConfig(null, getString(R.string.wait), true, true));
                backgroundTasks.importTask.execute();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#findPreference(java.lang.CharSequence)
     */
    @Override
    public Preference findPreference(
            final CharSequence key) {
        // Only delegates. The nested tasks call it on their target activity to disable and
        // re-enable the export and import entries.
        return super.findPreference(key);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        // Results go to the Facebook session and to the Twitter preference, each only if onCreate
        // set it; both get every result, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookSharer != null) {
            facebookSharer.onActivityResult(requestCode, resultCode, data);
        }
        if (twitterPreference != null) {
            twitterPreference.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account extra from createIntent is required; without it nothing is loaded and the
        // activity closes.
        final UserAccount extra = getIntent().getParcelableExtra("com.lorronex.habit.extra.USER_ACCOUNT");
        if (extra == null) {
            finish();
            return;
        }

        setTitle(R.string.title_settings);
        // Any key looked up after the hierarchy is loaded may be missing, so each result is
        // null-checked before use.
        addPreferencesFromResource(R.xml.settings);
        final Context context = this;
        App app = (App) getApplicationContext();
        facebookSharer = app.getFacebook();
        twitterSharer = app.getTwitter();

        // Set these only if the preference exists.
        Preference p = findPreference("week_start_day");
        if (p != null)
            PreferenceUtils.bindSummary(p, this);

        // All alarm toggles share onPreferenceChange, so changing any of them refreshes the
        // widgets and the alarm service.
        p = findPreference("alarm_is_enabled");
        if (p != null)
            p.setOnPreferenceChangeListener(this);

        p = findPreference("alarm_is_vibrate");
        if (p != null) {
            // On devices without a vibrator, the vibrate entry is removed from the screen instead
            // of getting a listener.
            if (UiUtils.hasVibrator(context)) {
                p.setOnPreferenceChangeListener(this);
            } else
                getPreferenceScreen().removePreference(p);
        }

        p = findPreference("alarm_is_sound");
        if (p != null)
            p.setOnPreferenceChangeListener(this);

        p = findPreference("alarm_is_lights");
        if (p != null)
            p.setOnPreferenceChangeListener(this);

        // May stay null; showAlarmTime checks it before setting the summary and still fills
        // hourOfDay and minuteOfHour.
        this.timePreference = findPreference("time");
        final AlarmConfig config = AlarmConfig.loadConfig(this);
        showAlarmTime(config);

        // Remove the entry keyed by the purchase helper, and the ad entry if subscribed.
        final PreferenceCategory pc = (PreferenceCategory) findPreference("about_category_share");
        if (pc != null) {
            p = findPreference(PurchaseHelper.getCurrentAboutKey());
            if (p != null)
                pc.removePreference(p);
            if (extra.isSubscribed()) {
                p = findPreference("about_ad_view");
                if (p != null)
                    pc.removePreference(p);
            }
        }

        // On a configuration change, the previous instance returned its BackgroundTasks from
        // onRetainNonConfigurationInstance, and attaching this instance lets running tasks report
        // here. On a first start the value is null, so a new holder with two pending tasks is
        // made.
        backgroundTasks = (BackgroundTasks) getLastNonConfigurationInstance();
        if (backgroundTasks != null)
            backgroundTasks.attachActivity(this);
        else
            backgroundTasks = new BackgroundTasks(this);

        p = findPreference("about_version");
        if (p != null) {
            String name = PurchaseHelper.describeAccount(this, extra);
            p.setSummary(name);
        }

        // Each checkbox starts from the session's saved flag. The connect preference is given this
        // activity, the shared handler and a number, and then the session.
        if (facebookSharer != null) {
            final CheckBoxPreference cbp = (CheckBoxPreference) findPreference(
                    "share_facebook_habit_enable");
            if (cbp != null)
                cbp.setChecked(facebookSharer.isHabitEnabled());
            final ShareFacebookPreference sfp = (ShareFacebookPreference) findPreference(
                    "share_connect_facebook");
            if (sfp != null) {
                sfp.attach(this, handler, 1);
                sfp.setSession(facebookSharer);
            }
        }

        // Same setup as for Facebook, except that the connect preference is kept in
        // twitterPreference for onActivityResult.
        if (twitterSharer != null) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference(
                    "share_twitter_habit_enable");
            if (cbp != null)
                cbp.setChecked(twitterSharer.isHabitEnabled());
            twitterPreference = (ShareTwitterPreference) findPreference("share_connect_twitter");
            if (twitterPreference != null) {
                twitterPreference.attach(this, handler, 2);
                twitterPreference.setSession(twitterSharer);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Running tasks are cancelled and their dialogs dismissed along with the activity, unless
        // it is recreated for a configuration change: then they report to the new instance. The
        // service is started again so the alarms follow the settings as they were left.
        if (this.backgroundTasks != null && !isChangingConfigurations())
            this.backgroundTasks.cancelTasks();
        startService(InitService.createIntent(this));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPreferenceChange(
            final Preference preference,
            final Object newValue) {
        // Android calls this listener before the new value is stored, so refreshAlarms is posted
        // to run afterwards on the main thread, once the change is saved. Returning true lets the
        // change be saved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshAlarms();
            }
        });
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.
     * PreferenceScreen, android.preference.Preference)
     */
    @Override
    public boolean onPreferenceTreeClick(
            final PreferenceScreen preferenceScreen,
            final Preference preference) {
        // Each handled key still falls through to the super call at the end, which is returned for
        // every key, handled or not.
        if ("contact".equals(preference.getKey())) {
            final Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] {
                        "contact@mail.example"
                    });
            // The backup file is attached only when it exists and can be read; otherwise the
            // message is sent without an attachment.
            File backupFile = HabitBackup.backupFile();
            if (backupFile.exists() && backupFile.canRead())
                i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(backupFile));
            startActivity(i);
        } else if ("share_facebook_habit_enable".equals(preference.getKey())) {
            // The checkbox has already toggled itself when this runs, so isChecked is the new
            // state, and it is saved into the session.
            CheckBoxPreference cbp = (CheckBoxPreference) preference;
            if (facebookSharer != null) {
                facebookSharer.setHabitEnabled(cbp.isChecked());
                facebookSharer.save(this);
            }
        } else if ("share_twitter_habit_enable".equals(preference.getKey())) {
            CheckBoxPreference cbp = (CheckBoxPreference) preference;
            if (twitterSharer != null) {
                twitterSharer.setHabitEnabled(cbp.isChecked());
                twitterSharer.save(this);
            }
        } else if ("export".equals(preference.getKey())) {
            startExport();
        } else if ("import".equals(preference.getKey())) {
            // With no habits stored, the import starts at once. Otherwise a cancelable alert must
            // be confirmed with OK first, and dismissing the alert starts nothing.
            if (HabitTable.count(getContentResolver()) == 0L) {
                startImport();
            } else {
                final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(R.string.dialog_import_title);
                ad.setMessage(getString(R.string.dialog_habit_delete_old_message));
                ad.setCancelable(true);
                ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        startImport();
                    }
                });
                ad.show();
            }
        } else if ("time".equals(preference.getKey())) {
            // The picker opens on the stored hour and minute, in 24-hour style if the system uses
            // it, and the chosen time comes back to onTimeSet.
            new TimePickerDialog(this, this, hourOfDay, minuteOfHour,
                    DateFormat.is24HourFormat(this)).show();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Extend the Facebook access token if valid.
        if (facebookSharer != null && facebookSharer.isValid()) {
            facebookSharer.extendAccessToken(this, null);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the task holder to the next instance across a configuration change, where onCreate
        // takes it back from getLastNonConfigurationInstance.
        return this.backgroundTasks;
    }

    @Override
    public void onTimeSet(
            final TimePicker view,
            final int hourOfDay,
            final int minute) {
        // The config is reloaded from storage and only its hour and minute are changed, so its
        // other fields stay as saved. It is saved first; then the summary and picker fields follow
        // the new values, and last the widgets and alarm service are refreshed.
        final AlarmConfig config = AlarmConfig.loadConfig(this);
        config.alarmHour = hourOfDay;
        config.minute = minute;
        config.saveConfig(this);
        showAlarmTime(config);
        refreshAlarms();
    }

    /**
     * Holds one export task and one import task, both built PENDING with the same wait dialog
     * setup. It outlives an activity instance across configuration changes, so it keeps no
     * activity field of its own and relies on attachActivity.
     */
    private static final class BackgroundTasks {
        private ExportTask exportTask;
        private ImportTask importTask;

        BackgroundTasks(
                final SettingsActivity activity) {
            final String wait = activity.getString(R.string.wait);
            exportTask = new ExportTask(activity,
                    new DialogConfig(null, wait, true, true));
            importTask = new ImportTask(activity,
                    new DialogConfig(null, wait, true, true));
        }

        /**
         * Only RUNNING tasks are touched: each task's dialog is dismissed before cancel(true),
         * which may interrupt the worker thread. Pending or finished tasks are left as they are.
         */
        void cancelTasks() {
            if (exportTask != null && exportTask.getStatus() == AsyncTask.Status.RUNNING) {
                exportTask.dismissDialog();
                exportTask.cancel(true);
            }
            if (importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING) {
                importTask.dismissDialog();
                importTask.cancel(true);
            }
        }

        /**
         * Passes the new activity to attachTarget on each task; onCreate calls this after a
         * configuration change.
         */
        void attachActivity(
                final SettingsActivity activity) {
            if (exportTask != null)
                exportTask.attachTarget(activity);
            if (importTask != null)
                importTask.attachTarget(activity);
        }
    }

    /**
     * Reads the backup with HabitBackup.load and saves it into the app through the target
     * activity, returning true on success.
     */
    private static class ImportTask
            extends ProgressDialogTask<Void, Void, Boolean, SettingsActivity> {

        private ImportTask(
                final SettingsActivity activity,
                final DialogConfig dialogConfig) {
            super(activity, dialogConfig);
        }

        @Override
        protected Boolean runInBackground(
                final SettingsActivity target,
                final Void... params) {
            try {
                HabitBackup backup = HabitBackup.load();
                backup.save(target);
            } catch (final Exception e) {
                // Any failure is logged with its stack trace and reported as false, which
                // onPostExecuteTarget turns into an alert.
                Log.e("ImportTask", e.getMessage(), e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecuteTarget(
                final SettingsActivity targetObject) {
            super.onPreExecuteTarget(targetObject);
            // The import entry is disabled while the task runs and enabled again in
            // onPostExecuteTarget.
            Preference p = targetObject.findPreference("import");
            if (p != null)
                p.setEnabled(false);
        }

        @Override
        protected void onPostExecuteTarget(
                final SettingsActivity targetObject,
                final Boolean result) {
            super.onPostExecuteTarget(targetObject, result);
            Preference p = targetObject.findPreference("import");
            if (p != null)
                p.setEnabled(true);
            // Success shows a short toast; failure shows a cancelable alert whose OK button only
            // closes it.
            if (result)
                Toast.makeText(targetObject, R.string.import_complete, Toast.LENGTH_SHORT).show();
            else {
                final AlertDialog.Builder ad = new AlertDialog.Builder(targetObject);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(android.R.string.dialog_alert_title);
                ad.setMessage(R.string.import_failure);
                ad.setCancelable(true);
                ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                    }
                });
                ad.show();
            }
        }
    }

    /**
     * Writes the current data to the backup file with HabitBackup.exportToFile, returning true on
     * success.
     */
    private static class ExportTask
            extends ProgressDialogTask<Void, Void, Boolean, SettingsActivity> {

        private ExportTask(
                final SettingsActivity activity,
                final DialogConfig dialogConfig) {
            super(activity, dialogConfig);
        }

        @Override
        protected Boolean runInBackground(
                final SettingsActivity target,
                final Void... params) {
            try {
                new HabitBackup(target).exportToFile();
            } catch (final Exception x) {
                // Any exception is swallowed without logging and becomes false, so the user sees
                // the export failure alert.
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecuteTarget(
                final SettingsActivity targetObject) {
            super.onPreExecuteTarget(targetObject);
            // Mirrors ImportTask: the export entry is disabled for the run and re-enabled when it
            // ends.
            Preference p = targetObject.findPreference("export");
            if (p != null)
                p.setEnabled(false);
        }

        @Override
        protected void onPostExecuteTarget(
                final SettingsActivity targetObject,
                final Boolean result) {
            super.onPostExecuteTarget(targetObject, result);
            Preference p = targetObject.findPreference("export");
            if (p != null)
                p.setEnabled(true);
            if (result)
                Toast.makeText(targetObject, R.string.export_complete, Toast.LENGTH_SHORT).show();
            else {
                final AlertDialog.Builder ad = new AlertDialog.Builder(targetObject);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(android.R.string.dialog_alert_title);
                ad.setMessage(R.string.export_failure);
                ad.setCancelable(true);
                ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                    }
                });
                ad.show();
            }
        }
    }

}
