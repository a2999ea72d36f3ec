/*
 * Shows a swipeable pager of date ranges, one page per week or month, with the newest range on the
 * last page. Ranges are computed lazily by stepping back from the current one, and each page's
 * fragment comes from the chosen period. When a page is selected or the period spinner changes,
 * the range is stored, shown as a label and passed to the hosting activity, which must implement
 * HabitLogDateRangeListener. The range kept in dateRange is what a rebuilt pager uses to find its
 * starting page.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.Period;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.util.UiUtils;
import com.lorronex.habit.widget.DatePagerAdapter;

/**
 * The journal: a page per week or month of all habits, the current one last, so paging left goes
 * back in time. The action bar spinner switches weeks and months; the shown range goes to the host.
 */
public class HabitLogFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    // Ten years of weeks.
    private static final int PAGE_COUNT = 520;

    /**
     * Read from the arguments in onActivityCreated and handed to each page's fragment.
     */
    private UserAccount userAccount;
    /**
     * Starts as the range passed in and then follows the selected page; setupPager uses its end to
     * pick the page after a period switch.
     */
    private DateRange dateRange;
    private ViewPager pager;
    private TextView dateText;
    private HabitLogPagerAdapter pagerAdapter;

    /**
     * The hosting activity must implement this; showRange casts getActivity() to it, which throws
     * ClassCastException otherwise.
     */
    public interface HabitLogDateRangeListener {
        void onHabitLogDateRangeSelected(DateRange dateRange);
    }

    public static HabitLogFragment newInstance(UserAccount userAccount, DateRange dateRange) {
        HabitLogFragment fragment = new HabitLogFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER_ACCOUNT", userAccount);
        args.putParcelable("DATE_RANGE", dateRange);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_habit_log, container, false);
        pager = (ViewPager) v.findViewById(R.id.habit_log_pager);
        dateText = (TextView) v.findViewById(R.id.habit_log_date);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userAccount = getArguments().getParcelable("USER_ACCOUNT");
        dateRange = getArguments().getParcelable("DATE_RANGE");
        // Uses pagerAdapter at call time, so after a period switch pages resolve against the new
        // adapter.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showRange(pagerAdapter.getDateRange(position));
            }
        });
        // Must run after the arguments are read, since setupPager reads dateRange and userAccount.
        setupPager(dateRange.getType());
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_about).setVisible(true);
        menu.findItem(R.id.menu_tutorial).setVisible(true);
        MenuItem spinnerItem = menu.findItem(R.id.menu_spinner);
        UiUtils.setupSpinner(getActivity(), spinnerItem, R.array.habit_log_period, this);
        // Selects the spinner entry for the current period so the spinner shows the period in use.
        UiUtils.setSpinnerSelection(spinnerItem, UiUtils.toSpinnerPosition(dateRange.getType()));
        spinnerItem.setVisible(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner position 0 is weeks and any other position is months.
        Period period = position == 0 ? Period.WEEK : Period.MONTH;
        // The spinner can report its selection without the user changing it; skipping an unchanged
        // period avoids rebuilding the pager and losing the current page.
        if (dateRange.getType() != period)
            setupPager(period);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Opens at the page holding the end of the range shown so far, or at the current one.
     */
    private void setupPager(Period period) {
        // A new adapter on each switch gives a fresh, empty range cache for the new period.
        pagerAdapter = new HabitLogPagerAdapter(getChildFragmentManager(), getActivity(), userAccount, period);
        // Example: when switching from a week to months, the month holding that week's end becomes
        // the opening page.
        int position = pagerAdapter.indexContaining(dateRange.getEnd());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position, false);
        showRange(pagerAdapter.getDateRange(position));
    }

    private void showRange(DateRange range) {
        dateRange = range;
        // The period formats the range as the label above the pager.
        dateText.setText(range.getType().label(getActivity(), range));
        ((HabitLogDateRangeListener) getActivity()).onHabitLogDateRangeSelected(range);
    }

    private static final class HabitLogPagerAdapter extends DatePagerAdapter {

        private final Context context;
        private final UserAccount userAccount;
        private final Period period;
        /**
         * One slot per page; null until that page's range is first needed.
         */
        private final DateRange[] ranges = new DateRange[PAGE_COUNT];

        public HabitLogPagerAdapter(FragmentManager fm, Context context, UserAccount userAccount, Period period) {
            super(fm);
            this.context = context;
            this.userAccount = userAccount;
            this.period = period;
            // Only the last slot is filled up front; every earlier range is derived from it.
            ranges[PAGE_COUNT - 1] = period.currentRange(context);
        }

        /**
         * Ranges are made when first asked for, each the one before its successor.
         */
        public DateRange getDateRange(int position) {
            // Example: asking for position 517 first fills 518 from 519 and then 517 from 518; one
            // far-back first request fills every slot between it and the end.
            if (ranges[position] == null)
                ranges[position] = period.previousRange(context, getDateRange(position + 1));
            return ranges[position];
        }

        public int indexContaining(long date) {
            int i = PAGE_COUNT - 1;
            // Walks back from the newest page until a range starts at or before the date. A date
            // later than the current range's start gives the last page, and one earlier than every
            // page's start gives page 0.
            while (i > 0 && getDateRange(i).getStart() > date)
                --i;
            return i;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment from the period, built from the same cached range that
            // the date label uses.
            return period.createFragment(userAccount, getDateRange(position));
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
