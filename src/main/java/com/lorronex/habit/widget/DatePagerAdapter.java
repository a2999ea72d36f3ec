package com.lorronex.habit.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of date ranges. A state adapter, so an adapter set with other ranges builds its pages anew
 * instead of re-attaching those of the one before.
 */
public abstract class DatePagerAdapter extends FragmentStatePagerAdapter {

    public DatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
