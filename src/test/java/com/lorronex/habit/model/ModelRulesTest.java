/*
 * Runs the model classes under Robolectric: how DateRange splits and converts periods, when
 * AlarmConfig fires next and whether it saves and loads back, and how UserAccount is stored in the
 * default shared preferences. All tests share one application context and its default preferences.
 * The account tests therefore reload with fromPreferences after each save rather than trusting the
 * object in hand. The alarm test changes the JVM default time zone and puts it back in a finally
 * block, so other tests run in the original zone.
 */
package com.lorronex.habit.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DateRange, the daily reminder's AlarmConfig and the UserAccount kept in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * One day in milliseconds. daysAhead divides and takes remainders by it, which works because
     * the Etc/GMT zones chosen below have fixed offsets and no daylight-saving shifts.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void rangesUpToAscendFromStartDateToLastAndContainBothEnds() {
        DateRange last = Period.MONTH.currentRange(context);
        DateRange previous = Period.MONTH.previousRange(context, last);
        // Starting one millisecond before the previous month reaches into the month before that,
        // so three ranges come back, oldest first.
        DateRange[] ranges = DateRange.getRangesUpTo(context, previous.getStart() - 1, last);
        assertEquals(3, ranges.length);
        // The first range must hold its own start and the instant before the previous range
        // begins, and neither the previous range's start nor the instant before its own start.
        assertTrue(ranges[0].contains(previous.getStart() - 1) && ranges[0].contains(ranges[0].getStart()));
        assertFalse(ranges[0].contains(previous.getStart()) || ranges[0].contains(ranges[0].getStart() - 1));
        assertEquals(previous, ranges[1]);
        assertEquals(last, ranges[2]);
        // Starting exactly at the previous range's start adds no earlier range, and starting now
        // gives only the current range.
        assertEquals(2, DateRange.getRangesUpTo(context, previous.getStart(), last).length);
        assertArrayEquals(new DateRange[]{last}, DateRange.getRangesUpTo(context, System.currentTimeMillis(), last));
    }

    @Test
    public void convertToTypeEndsWhenTheRangeEnds() {
        DateRange year = Period.YEAR.currentRange(context);
        Calendar july = Calendar.getInstance();
        // Moving the year's start to July gives where the second half-year begins, since
        // converting keeps the half that shares the year's end.
        july.setTimeInMillis(year.getStart());
        july.set(Calendar.MONTH, Calendar.JULY);
        DateRange half = year.convertToType(context, Period.MONTHS_6);
        assertEquals(new DateRange(july.getTimeInMillis(), year.getEnd(), Period.MONTHS_6), half);
        // Converting the half-year to MONTH must give December, ending at the same instant as the
        // year, and converting that month back to YEAR gives the whole year again.
        DateRange month = half.convertToType(context, Period.MONTH);
        assertEquals(Period.MONTH + " " + year.getEnd(), month.getType() + " " + month.getEnd());
        assertEquals(year, month.convertToType(context, Period.YEAR));
    }

    @Test
    public void nextTriggerIsTheNextEnabledDayAtTheTime() {
        TimeZone saved = TimeZone.getDefault();
        // A zone whose local time is now 12:xx: 14:30 is still ahead today, 10:30 has passed.
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(offset >= 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset));
        try {
            Calendar now = Calendar.getInstance();
            // Today's index counted from the locale's first day of the week, 0 to 6. For example,
            // on a Tuesday in a Sunday-first locale it is (3 - 1 + 7) % 7 = 2. The masks below use
            // it as today's bit.
            int today = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7;
            // 0x7f sets all seven day bits: 14:30 is still ahead today (0 days), 10:30 has passed
            // (tomorrow, 1). Without today's bit, 14:30 moves to tomorrow. With only today+3,
            // 10:30 is 3 days ahead. With only today, 10:30 waits a full week (7).
            assertEquals(0, daysAhead(14, 0x7f));
            assertEquals(1, daysAhead(10, 0x7f));
            assertEquals(1, daysAhead(14, 0x7f & ~(1 << today)));
            assertEquals(3, daysAhead(10, 1 << (today + 3) % 7));
            assertEquals(7, daysAhead(10, 1 << today));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private int daysAhead(int hour, int days) {
        AlarmConfig config = new AlarmConfig();
        config.alarmHour = hour;
        config.minute = 30;
        config.daysOfWeek.setBits(days);
        Calendar midnight = Calendar.getInstance();
        // Calendar.set with six fields keeps the current milliseconds, so the line below drops
        // them to reach true midnight.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Milliseconds from local midnight to the trigger that Time.toMillis(false) gives.
        long since = config.getNextTriggerTime(context).toMillis(false) - midnight.getTimeInMillis() / 1000 * 1000;
        // The remainder must land exactly at hour:30. For 14:30 that is (14 * 60 + 30) * 60000 =
        // 52,200,000 ms. The quotient is the number of whole days ahead.
        assertEquals((hour * 60 + 30) * 60000L, since % DAY);
        return (int) (since / DAY);
    }

    @Test
    public void savedAlarmConfigLoadsBack() {
        AlarmConfig config = AlarmConfig.loadConfig(context);
        // All three flags and the time are set here, so the toString comparison checks stored
        // values, not ones already loaded.
        config.enabled = config.sound = config.lights = false;
        config.alarmHour = 7;
        config.minute = 45;
        config.saveConfig(context);
        assertEquals(config.toString(), AlarmConfig.loadConfig(context).toString());
    }

    @Test
    public void freshAccountStartsAtEulaAndUpdatesUntilBillingAnswers() {
        UserAccount account = UserAccount.fromPreferences(prefs, 1);
        // A new account's first pending step is the EULA, and it counts as updating until a status
        // is stored.
        assertEquals("eula", account.launchState.pendingStep(context));
        assertTrue(account.isUpdateInProgress());
        // Either stored status, 200 or 400, ends the in-progress state once the account is
        // reloaded.
        for (int status : new int[]{200, 400}) {
            account.status = status;
            account.save(prefs);
            assertFalse(UserAccount.fromPreferences(prefs, 1).isUpdateInProgress());
        }
    }

    @Test
    public void skuStateAndBackupJsonRoundTrip() throws Exception {
        UserAccount account = UserAccount.fromPreferences(prefs, 1);
        account.launchState.acceptEula();
        account.status = 200;
        account.setSkuSubscribed("monthly", "token", 5);
        account.save(prefs);
        account = UserAccount.fromPreferences(prefs, 1);
        // Printing and parsing again makes a separate snapshot, so the revokes below don't change
        // the backup.
        JSONObject json = new JSONObject(account.asJson().toString());
        // Revoking a SKU the account doesn't hold leaves the monthly subscription in place.
        // Revoking monthly with status 0 ends it.
        account.revokeSku("yearly");
        assertTrue(account.isSubscribed());
        account.revokeSku("monthly");
        account.status = 0;
        account.save(prefs);
        assertFalse(UserAccount.fromPreferences(prefs, 1).isSubscribed());
        // Restoring the backup brings the purchase back and leaves the launch steps as they are.
        new UserAccount(json).save(prefs);
        account = UserAccount.fromPreferences(prefs, 1);
        assertTrue(account.isSubscribed() && !account.isUpdateInProgress());
        assertEquals("wizard", account.launchState.pendingStep(context));
    }
}
