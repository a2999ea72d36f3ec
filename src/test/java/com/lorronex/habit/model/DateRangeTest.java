package com.lorronex.habit.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateRangeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rangesUpToAscendFromStartDateAndEndAtLast() {
        DateRange last = Period.MONTH.currentRange(context);
        DateRange previous = Period.MONTH.previousRange(context, last);
        DateRange[] ranges = DateRange.getRangesUpTo(context, previous.getStart() - 1, last);
        assertEquals(3, ranges.length);
        assertTrue(ranges[0].contains(previous.getStart() - 1));
        assertEquals(previous, ranges[1]);
        assertEquals(last, ranges[2]);
        assertEquals(ranges[0].getEnd() + 1, ranges[1].getStart());
        assertEquals(2, DateRange.getRangesUpTo(context, previous.getStart(), last).length);
        assertArrayEquals(new DateRange[]{last}, DateRange.getRangesUpTo(context, System.currentTimeMillis(), last));

        assertTrue(last.contains(last.getStart()) && last.contains(last.getEnd()));
        assertFalse(last.contains(last.getStart() - 1) || last.contains(last.getEnd() + 1));
    }

    @Test
    public void convertToTypeEndsWhenTheRangeEnds() {
        DateRange year = Period.YEAR.currentRange(context);
        DateRange half = year.convertToType(context, Period.MONTHS_6);
        Calendar july = Calendar.getInstance();
        july.setTimeInMillis(year.getStart());
        july.set(Calendar.MONTH, Calendar.JULY);
        assertEquals(new DateRange(july.getTimeInMillis(), year.getEnd(), Period.MONTHS_6), half);
        DateRange month = half.convertToType(context, Period.MONTH);
        assertEquals(Period.MONTH, month.getType());
        assertEquals(year.getEnd(), month.getEnd());
        assertEquals(year, month.convertToType(context, Period.YEAR));
    }
}
