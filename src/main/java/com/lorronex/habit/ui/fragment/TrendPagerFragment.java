/*
 * Hosts a pager of trend charts for one habit picked from a list, with an action-bar spinner for
 * the range length and a today action. Loader 2 loads the habit list, and when it delivers and a
 * habit is selected, loader 1 fetches that habit's logs in date order. The earliest log date seeds
 * setupPager, which builds a TrendPagerAdapter from the ranges that DateRange.getRangesUpTo
 * returns, one TrendFragment per range. The field dateRange follows the page shown: page changes,
 * spinner choices and restored state update it. updateUi pushes it to the label, the menu items
 * and any attached activity that implements OnDateRangeChangedListener.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.Period;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitCountLogView;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.util.UiUtils;
import com.lorronex.habit.widget.CheckedHabitAdapter;
import com.lorronex.habit.widget.DatePagerAdapter;

public class TrendPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private UserAccount userAccount;
    private DateRange dateRange;
    /**
     * Date of the selected habit's earliest log, or the current time if it has none; loader 1 sets
     * it and instance state saves it.
     */
    private long startDate;
    private ViewPager pager;
    private TextView dateText;
    private ListView habitList;
    private CheckedHabitAdapter habitAdapter;
    private View habitListTitle;
    private TrendPagerAdapter pagerAdapter;
    /**
     * Both menu items are captured in onPrepareOptionsMenu and stay null until then, which is why
     * updateUi checks them.
     */
    private MenuItem spinnerItem;
    private MenuItem todayItem;
    private OnDateRangeChangedListener listener;

    public static TrendPagerFragment newInstance(UserAccount userAccount, DateRange dateRange) {
        TrendPagerFragment fragment = new TrendPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER_ACCOUNT", userAccount);
        args.putParcelable("DATE_RANGE", dateRange);
        fragment.setArguments(args);
        return fragment;
    }

    public TrendPagerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trend_pager, container, false);
        pager = (ViewPager)v.findViewById(R.id.trend_pager_content);
        dateText = (TextView)v.findViewById(R.id.trend_pager_date);
        habitList = (ListView)v.findViewById(R.id.habit_list);
        habitListTitle = v.findViewById(R.id.habit_list_title);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userAccount = getArguments().getParcelable("USER_ACCOUNT");
        // Saved state takes precedence over the arguments, so the range last shown survives
        // recreation.
        if(savedInstanceState != null) {
            startDate = savedInstanceState.getLong("START_DATE");
            dateRange = savedInstanceState.getParcelable("DATE_RANGE");
        }
        else
            dateRange = getArguments().getParcelable("DATE_RANGE");
        pager.setOnPageChangeListener(new PageChangeListener());
        habitAdapter = new CheckedHabitAdapter(getActivity());
        habitList.setAdapter(habitAdapter);
        habitList.setOnItemClickListener(this);
        // Only the habit-list loader starts here; loader 1 is started only once a habit is
        // selected.
        getLoaderManager().initLoader(2, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("START_DATE", startDate);
        outState.putParcelable("DATE_RANGE", dateRange);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the activity implements the interface; otherwise range
        // changes are not reported.
        if(activity instanceof OnDateRangeChangedListener)
            listener = (OnDateRangeChangedListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for loader 1 when no habit is selected and for any unknown id.
        CursorLoader loader = null;
        switch(id) {
            case 2:
                loader = new CursorLoader(getActivity());
                loader.setUri(HabitCountLogView.CONTENT_URI);
                loader.setProjection(HabitCountLogView.PROJECTION);
                // Sorting by position keeps the list in the habits' stored order.
                loader.setSortOrder("habit.position ASC");
                break;
            case 1:
                Habit habit = habitAdapter.getSelectedHabit();
                if(habit != null) {
                    loader = new CursorLoader(getActivity());
                    loader.setUri(HabitLogTable.CONTENT_URI);
                    loader.setProjection(HabitLogTable.PROJECTION);
                    loader.setSelection("habit_log.habit_id=?");
                    loader.setSelectionArgs(new String[]{String.valueOf(habit.id)});
                    // Ascending date puts the earliest log first, which handleLoad reads to seed
                    // the pager.
                    loader.setSortOrder("habit_log.date ASC");
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoad(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset updates the UI only while the fragment is visible; for the list loader it also
        // hides the title and drops the cursor from the adapter.
        if(isVisible()) {
            switch(loader.getId()) {
                case 2:
                    updateUi();
                    habitListTitle.setVisibility(View.GONE);
                    habitAdapter.swapCursor(null);
                    break;
                case 1:
                    updateUi();
                    break;
            }
        }
    }

    public void handleLoad(Loader<Cursor> loader, Cursor c) {
        // A cursor delivered before the fragment shows (e.g. a cached one on restart) is used too.
        if(getView() != null) {
            switch(loader.getId()) {
                case 2:
                    habitListTitle.setVisibility(View.VISIBLE);
                    habitAdapter.swapCursor(c);
                    // When the list reloads with a habit already selected, that habit's logs are
                    // queried again so the pager follows the new data.
                    if(habitAdapter.getSelectedHabit() != null)
                        getLoaderManager().restartLoader(1, null, this);
                    break;
                case 1:
                    // The earliest log entry of the habit starts the pager.
                    if(c != null && c.moveToFirst())
                        startDate = new HabitLog(c).date;
                    else
                        startDate = System.currentTimeMillis();
                    setupPager();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.menu_today:
                // Jumps to the page whose range contains now, and the page listener then updates
                // dateRange and the UI. The method returns true even when no page matches.
                int index = pagerAdapter.indexContaining(System.currentTimeMillis());
                if(index != -1)
                    pager.setCurrentItem(index);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_about).setVisible(true);
        menu.findItem(R.id.menu_tutorial).setVisible(true);
        todayItem = menu.findItem(R.id.menu_today);
        UiUtils.setTodayIcon(getActivity(), todayItem);
        // Today is offered only while the shown range does not contain the current time.
        todayItem.setVisible(!dateRange.contains(System.currentTimeMillis()));
        spinnerItem = menu.findItem(R.id.menu_spinner);
        // This fragment becomes the spinner's listener. Setting the selection can report back
        // through onItemSelected, where changeRangeType ignores the type already shown.
        UiUtils.setupSpinner(getActivity(), spinnerItem, R.array.trend_date_range_type, this);
        UiUtils.setSpinnerSelection(spinnerItem, getRangeTypeIndex());
        spinnerItem.setVisible(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selecting a habit restarts loader 1, whose result rebuilds the pager for that habit.
        Habit h = habitAdapter.getHabit(position);
        if(h != null) {
            habitAdapter.setSelectedHabit(h);
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the same mapping as getRangeTypeIndex; any other position is ignored.
        switch(position) {
            case 0:
                changeRangeType(Period.YEAR);
                break;
            case 1:
                changeRangeType(Period.MONTHS_6);
                break;
            case 2:
                changeRangeType(Period.MONTHS_3);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void setupPager() {
        // The old adapter is dropped first, so with no habit selected the pager stays empty.
        pager.setAdapter(null);
        Habit habit = habitAdapter.getSelectedHabit();
        if(habit != null) {
            DateRange[] ranges = DateRange.getRangesUpTo(getActivity(), startDate, dateRange);
            pagerAdapter = new TrendPagerAdapter(getChildFragmentManager(), ranges, habit);
            // The last page is the default. For example, with five ranges and dateRange not among
            // them, the pager opens at position 4.
            int startPosition = pagerAdapter.getCount() - 1;
            int index = pagerAdapter.indexOf(dateRange);
            if(index != -1)
                startPosition = index;
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(startPosition);
            // dateRange is replaced by the page's own range, so it matches an existing page even
            // when the default position was used.
            dateRange = pagerAdapter.getDateRange(startPosition);
            updateUi();
        }
    }

    private void changeRangeType(Period rangeType) {
        // Changing only on a new type avoids rebuilding the pager when the spinner re-reports its
        // current choice.
        if(dateRange.getType() != rangeType) {
            dateRange = dateRange.convertToType(getActivity(), rangeType);
            setupPager();
        }
    }

    private void updateUi() {
        FragmentActivity activity = getActivity();
        // After detach getActivity() is null, and this check skips all updates then.
        if(activity != null) {
            if(listener != null)
                listener.onDateRangeChanged(dateRange);
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(dateRange.formatLabel(activity));
            if(todayItem != null)
                todayItem.setVisible(!dateRange.contains(System.currentTimeMillis()));
            if(spinnerItem != null) {
                spinnerItem.setVisible(true);
                UiUtils.setSpinnerSelection(spinnerItem, getRangeTypeIndex());
            }
        }
    }

    private int getRangeTypeIndex() {
        // 6 months maps to 1 and 3 months to 2; any other type, YEAR included, maps to 0.
        return (dateRange.getType() == Period.MONTHS_6 ? 1 : (dateRange.getType() == Period.MONTHS_3 ? 2 : 0));
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Keeps dateRange in step with the page swiped to, so the label, menu and saved state
            // follow it.
            dateRange = pagerAdapter.getDateRange(position);
            updateUi();
        }
    }

    private static final class TrendPagerAdapter extends DatePagerAdapter {

        private final DateRange[] ranges;
        private final Habit habit;

        public TrendPagerAdapter(FragmentManager fm, DateRange[] ranges, Habit habit) {
            super(fm);
            this.ranges = ranges;
            this.habit = habit;
        }

        /**
         * Linear search returning the first range that contains the date, or -1 if none does.
         */
        public int indexContaining(long date) {
            int result = -1;
            for(int i = 0; i < ranges.length; ++i) {
                if(ranges[i].contains(date)) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        public int indexOf(DateRange range) {
            int result = -1;
            for(int i = 0; i < ranges.length; ++i) {
                // Matching relies on DateRange.equals, so a range converted to a new type is found
                // only if it equals one of the pages.
                if(ranges[i].equals(range)) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own TrendFragment for its range and the adapter's habit.
            return TrendFragment.newInstance(ranges[position], habit);
        }

        @Override
        public int getCount() {
            return ranges.length;
        }

        public DateRange getDateRange(int position) {
            return ranges[position];
        }
    }

    /**
     * Implemented by the hosting activity to learn the range shown, whenever updateUi runs.
     */
    public interface OnDateRangeChangedListener {

        void onDateRangeChanged(DateRange dateRange);
    }
}
