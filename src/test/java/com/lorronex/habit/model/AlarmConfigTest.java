package com.lorronex.habit.model;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmConfigTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void nextTriggerIsTheNextEnabledDayAtTheTime() {
        TimeZone saved = TimeZone.getDefault();
        // A zone whose local time is now 12:xx, so 14:30 is still ahead today and 10:30 is past.
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(offset >= 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset));
        try {
            Calendar now = Calendar.getInstance();
            int today = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7;
            assertEquals(0, daysAhead(14, 0x7f));
            assertEquals(1, daysAhead(10, 0x7f));
            assertEquals(1, daysAhead(14, 0x7f & ~(1 << today)));
            assertEquals(3, daysAhead(10, 1 << (today + 3) % 7));
            assertEquals(7, daysAhead(10, 1 << today));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static int daysAhead(int hour, int days) {
        AlarmConfig config = new AlarmConfig();
        config.alarmHour = hour;
        config.minute = 30;
        config.daysOfWeek.setBits(days);
        Time time = config.getNextTriggerTime();
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long sinceMidnight = time.toMillis(false) - midnight.getTimeInMillis();
        assertEquals((hour * 60 + 30) * 60000L, sinceMidnight % DAY);
        return (int) (sinceMidnight / DAY);
    }

    @Test
    public void savedConfigLoadsBack() {
        AlarmConfig config = AlarmConfig.loadConfig(RuntimeEnvironment.getApplication());
        config.enabled = false;
        config.alarmHour = 7;
        config.minute = 45;
        config.sound = false;
        config.lights = false;
        config.saveConfig(RuntimeEnvironment.getApplication());
        assertEquals(config.toString(), AlarmConfig.loadConfig(RuntimeEnvironment.getApplication()).toString());
    }
}
