/*
 * Checks the settings screen end to end. It covers preference values saved and read back along
 * with the daily alarm they schedule, the about entries for free and subscribed accounts, and
 * backup export, import and contact mail. settings() launches the screen with the account stored
 * in the default preferences. dump() flattens habits and logs into one string, so a restore can be
 * compared with the state before export. alarm() and refreshes() read the next scheduled alarm and
 * the widget refresh broadcasts from Robolectric's shadows.
 */
package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.AlarmConfig;
import com.lorronex.habit.model.HabitBackup;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.provider.HabitTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 12 and 13: the settings, the about entries, and export, import and contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Screen settings() {
        return Screen.launch(SettingsActivity.createIntent(app, UserAccount.fromPreferences(prefs, 1)));
    }

    private Habit habit(String name) {
        Habit habit = new Habit();
        habit.displayName = name;
        habit.save(cr);
        return habit;
    }

    /**
     * Writes each habit as id and name and each log as habit id, state and note. Because the ids
     * are included, an import must restore them, not just the names.
     */
    private String dump() {
        String out = "";
        for (Habit h : HabitTable.queryAllHabits(cr, HabitTable.CONTENT_URI)) out += h.id + h.displayName + " ";
        for (HabitLog l : HabitLogTable.queryLogs(cr, HabitLogTable.CONTENT_URI)) out += l.habitId + ":" + l.state + l.note + " ";
        return out;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        Context c = RuntimeEnvironment.getApplication();
        // Returns the earliest pending alarm, or null when none is scheduled.
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private int refreshes() {
        int n = 0;
        // Counts every widget refresh broadcast sent so far. Earlier ones stay in the list, so
        // callers compare counts from before and after a change.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.lorronex.habit.action.APPWIDGETS_REFRESH".equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void settingsAreSavedReadBackAndRescheduleTheAlarm() throws Exception {
        habit("Walk"); // InitService sets no alarm without habits
        Screen screen = settings();
        // Item 2 of the week start list maps to Calendar.MONDAY.
        screen.pref("week_start_day").item("android:select_dialog_listview", 2);
        assertEquals(Calendar.MONDAY, SettingsActivity.getWeekStartDay(app));
        // These three taps turn sound, vibrate and lights off, as the false values in the saved
        // config below show.
        screen.pref("alarm_is_sound").pref("alarm_is_vibrate").pref("alarm_is_lights");

        screen.pref("time").time("android:timePicker", "7:30").dialog(AlertDialog.BUTTON_POSITIVE);
        AlarmConfig config = AlarmConfig.loadConfig(app);
        // Hour and minute are joined with ":" and give 7:30 because the minute is 30. A
        // single-digit minute would print without padding.
        assertEquals("7:30 true false false false", config.alarmHour + ":" + config.minute + " " + config.enabled
                + " " + config.sound + " " + config.vibrate + " " + config.lights);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm().triggerAtTime);
        assertEquals("7:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));

        // A changed check box refreshes the widgets and reschedules: no daily reminder, no alarm.
        int refreshed = refreshes();
        screen.pref("alarm_is_enabled");
        assertFalse(AlarmConfig.loadConfig(app).enabled);
        assertTrue(refreshes() > refreshed);
        assertNull(alarm());

        screen.back();
        // A fresh screen must read the saved values back: Monday, the reminder unchecked, 7:30 AM
        // and sound unchecked.
        String texts = settings().texts();
        assertTrue(texts, texts.contains("First day of the week\nMonday\nDaily reminder\nRemind me of the habits still to answer\n[ ]\nTime\n7:30 AM\nSound\n[ ]"));
    }

    @Test
    public void aboutEntriesOpenTheirScreens() throws Exception {
        StartApp.standIns();
        Screen screen = settings();
        PreferenceActivity settings = (PreferenceActivity) screen.activity;
        // A free account's version summary ends in "(free)", and it has no purchase entry.
        assertEquals("1.0 (free)", settings.findPreference("about_version").getSummary());
        assertNull(settings.findPreference("about_purchase"));
        assertTrue(screen.pref("about_eula").activity instanceof EulaActivity);
        assertTrue(screen.texts().contains("This application is licensed to you"));
        assertTrue(screen.back().pref("about_upgrade").activity instanceof UpgradeActivity);
        assertTrue(screen.texts().contains("Backup to and restore from a file"));
        assertTrue(screen.back().pref("about_translators").activity instanceof TranslatorListActivity);
        assertTrue(screen.texts(), screen.texts().startsWith("Deutsch: Anna Beispiel\nhttps://example.com/anna\nEspañol"));
        assertTrue(screen.back().pref("about_buy").activity instanceof PurchaseGoogleActivity);
        assertTrue(screen.back().pref("about_ad_view").activity instanceof PurchaseGoogleActivity);

        // A subscribed account has no ad entry; without an account the screen closes.
        UserAccount account = UserAccount.fromPreferences(prefs, 1);
        // A subscription to "premier" removes the ad entry and changes the version suffix.
        // Launching with no account makes the screen finish.
        account.setSkuSubscribed("premier", "token", 1);
        settings = (PreferenceActivity) Screen.launch(SettingsActivity.createIntent(app, account)).activity;
        assertNull(settings.findPreference("about_ad_view"));
        assertEquals("1.0 (subscribed)", settings.findPreference("about_version").getSummary());
        assertTrue(Screen.launch(SettingsActivity.class).activity.isFinishing());
    }

    @Test
    public void exportThenImportBringsHabitsLogsAndAccountBack() throws Exception {
        Habit walk = habit("Walk");
        HabitLog log = new HabitLog(walk.id, System.currentTimeMillis(), 1);
        log.note = "park";
        log.save(cr, true);
        UserAccount account = UserAccount.fromPreferences(prefs, 1);
        account.setSkuSubscribed("premier", "token", 1);
        account.save(prefs);
        String before = dump();

        // The screen turns while the export runs: the export goes on and tells the new screen.
        List<Runnable> running = new ArrayList<>();
        // Async tasks are queued instead of run, so the screen can rotate while the export is
        // pending. reset restores normal execution before the queued tasks are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        Screen screen = settings().pref("export").rotate();
        ShadowPausedAsyncTask.reset();
        for (Runnable task : running) task.run();
        screen.idle();
        // The completion toast must appear after the rotation, showing the export finished for the
        // new screen.
        assertEquals("Export complete", ShadowToast.getTextOfLatestToast());
        screen.pref("contact");
        // outside collects the intents sent out of the app. The last one is the contact mail,
        // which attaches the backup file.
        Intent mail = screen.outside.get(screen.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(HabitBackup.backupFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Everything deleted: the import starts at once and brings all back.
        cr.delete(HabitTable.CONTENT_URI, null, null);
        cr.delete(HabitLogTable.CONTENT_URI, null, null);
        account.clear();
        account.save(prefs);
        screen.pref("import");
        assertEquals("Import complete", ShadowToast.getTextOfLatestToast());
        assertEquals(before, dump());
        assertTrue(UserAccount.fromPreferences(prefs, 1).isSubscribed());

        // With habits stored it asks first, and OK replaces them.
        habit("Swim");
        screen.pref("import");
        // With a habit stored, the import only shows a confirmation, and Swim remains until OK is
        // pressed.
        assertTrue(screen.texts().endsWith("Import\nImporting replaces all your habits and entries. Continue?\nOK\n"));
        assertTrue(dump().contains("Swim"));
        screen.dialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, dump());

        // No backup file: the mail goes without it, and the import fails with a message.
        assertTrue(HabitBackup.backupFile().delete());
        screen.pref("contact");
        assertNull(screen.outside.get(screen.outside.size() - 1).getParcelableExtra(Intent.EXTRA_STREAM));
        screen.pref("import").dialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.texts(), screen.texts().contains("The backup could not be imported."));
        assertEquals(before, dump());
    }
}
