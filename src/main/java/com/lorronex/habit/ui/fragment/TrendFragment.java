/*
 * Shows a twelve-slot bar chart of one habit's log over a date range, one slot per calendar month,
 * with 0 for January. Each shown month's bar is split into done, not-done and unlogged parts,
 * sized by their share of that month's days. Two cursor loaders, ids 1 and 2, each fetch per-month
 * summaries from the summary view, and whether the habit is good decides which of them fills the
 * done counts and which the not-done counts. resetCounts clears a loader's views and flag,
 * showCounts stores its counts, and updateBars redraws only once both flags are set. The range and
 * habit come from the arguments packed by newInstance.
 */
package com.lorronex.habit.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLogSummary;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.provider.HabitLogSummaryView;

import java.util.Arrays;
import java.util.Calendar;

public class TrendFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private DateRange dateRange;
    private Habit habit;
    /**
     * showCounts sets these and resetCounts clears them, for loader 1 and loader 2 respectively,
     * so bars are drawn only after each loader has delivered since its last reset.
     */
    private boolean firstLoaded;
    private boolean secondLoaded;
    /**
     * Each view array holds twelve slots indexed by calendar month, 0 for January, filled in
     * onCreateView from the layout's month-1 to month-12 ids.
     */
    private View[] monthViews;
    private TextView[] goodViews;
    private TextView[] badViews;
    private TextView[] skipViews;
    private TextView[] legendViews;
    // Done and not-done counts per calendar month, as the two loaders last delivered them.
    private final int[] goodCounts = new int[12];
    private final int[] badCounts = new int[12];

    /**
     * Packs the range and habit as parcelables under the keys that onActivityCreated reads back,
     * so both must be supplied.
     */
    static TrendFragment newInstance(DateRange dateRange, Habit habit) {
        TrendFragment fragment = new TrendFragment();
        Bundle args = new Bundle();
        args.putParcelable("DATE_RANGE", dateRange);
        args.putParcelable("HABIT", habit);
        fragment.setArguments(args);
        return fragment;
    }

    public TrendFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the twelve month containers and their done, not-done, unlogged and legend views
        // so that later passes can address them by month index alone.
        View v = inflater.inflate(R.layout.fragment_trend, container, false);
        monthViews = new View[12];
        monthViews[0] = v.findViewById(R.id.trend_month_1);
        monthViews[1] = v.findViewById(R.id.trend_month_2);
        monthViews[2] = v.findViewById(R.id.trend_month_3);
        monthViews[3] = v.findViewById(R.id.trend_month_4);
        monthViews[4] = v.findViewById(R.id.trend_month_5);
        monthViews[5] = v.findViewById(R.id.trend_month_6);
        monthViews[6] = v.findViewById(R.id.trend_month_7);
        monthViews[7] = v.findViewById(R.id.trend_month_8);
        monthViews[8] = v.findViewById(R.id.trend_month_9);
        monthViews[9] = v.findViewById(R.id.trend_month_10);
        monthViews[10] = v.findViewById(R.id.trend_month_11);
        monthViews[11] = v.findViewById(R.id.trend_month_12);
        goodViews = new TextView[12];
        goodViews[0] = (TextView)v.findViewById(R.id.trend_month_1_good);
        goodViews[1] = (TextView)v.findViewById(R.id.trend_month_2_good);
        goodViews[2] = (TextView)v.findViewById(R.id.trend_month_3_good);
        goodViews[3] = (TextView)v.findViewById(R.id.trend_month_4_good);
        goodViews[4] = (TextView)v.findViewById(R.id.trend_month_5_good);
        goodViews[5] = (TextView)v.findViewById(R.id.trend_month_6_good);
        goodViews[6] = (TextView)v.findViewById(R.id.trend_month_7_good);
        goodViews[7] = (TextView)v.findViewById(R.id.trend_month_8_good);
        goodViews[8] = (TextView)v.findViewById(R.id.trend_month_9_good);
        goodViews[9] = (TextView)v.findViewById(R.id.trend_month_10_good);
        goodViews[10] = (TextView)v.findViewById(R.id.trend_month_11_good);
        goodViews[11] = (TextView)v.findViewById(R.id.trend_month_12_good);
        badViews = new TextView[12];
        badViews[0] = (TextView)v.findViewById(R.id.trend_month_1_bad);
        badViews[1] = (TextView)v.findViewById(R.id.trend_month_2_bad);
        badViews[2] = (TextView)v.findViewById(R.id.trend_month_3_bad);
        badViews[3] = (TextView)v.findViewById(R.id.trend_month_4_bad);
        badViews[4] = (TextView)v.findViewById(R.id.trend_month_5_bad);
        badViews[5] = (TextView)v.findViewById(R.id.trend_month_6_bad);
        badViews[6] = (TextView)v.findViewById(R.id.trend_month_7_bad);
        badViews[7] = (TextView)v.findViewById(R.id.trend_month_8_bad);
        badViews[8] = (TextView)v.findViewById(R.id.trend_month_9_bad);
        badViews[9] = (TextView)v.findViewById(R.id.trend_month_10_bad);
        badViews[10] = (TextView)v.findViewById(R.id.trend_month_11_bad);
        badViews[11] = (TextView)v.findViewById(R.id.trend_month_12_bad);
        skipViews = new TextView[12];
        skipViews[0] = (TextView)v.findViewById(R.id.trend_month_1_skip);
        skipViews[1] = (TextView)v.findViewById(R.id.trend_month_2_skip);
        skipViews[2] = (TextView)v.findViewById(R.id.trend_month_3_skip);
        skipViews[3] = (TextView)v.findViewById(R.id.trend_month_4_skip);
        skipViews[4] = (TextView)v.findViewById(R.id.trend_month_5_skip);
        skipViews[5] = (TextView)v.findViewById(R.id.trend_month_6_skip);
        skipViews[6] = (TextView)v.findViewById(R.id.trend_month_7_skip);
        skipViews[7] = (TextView)v.findViewById(R.id.trend_month_8_skip);
        skipViews[8] = (TextView)v.findViewById(R.id.trend_month_9_skip);
        skipViews[9] = (TextView)v.findViewById(R.id.trend_month_10_skip);
        skipViews[10] = (TextView)v.findViewById(R.id.trend_month_11_skip);
        skipViews[11] = (TextView)v.findViewById(R.id.trend_month_12_skip);
        legendViews = new TextView[12];
        legendViews[0] = (TextView)v.findViewById(R.id.trend_month_legend_1);
        legendViews[1] = (TextView)v.findViewById(R.id.trend_month_legend_2);
        legendViews[2] = (TextView)v.findViewById(R.id.trend_month_legend_3);
        legendViews[3] = (TextView) v.findViewById(R.id.trend_month_legend_4);
        legendViews[4] = (TextView)v.findViewById(R.id.trend_month_legend_5);
        legendViews[5] = (TextView)v.findViewById(R.id.trend_month_legend_6);
        legendViews[6] = (TextView)v.findViewById(R.id.trend_month_legend_7);
        legendViews[7] = (TextView)v.findViewById(R.id.trend_month_legend_8);
        legendViews[8] = (TextView)v.findViewById(R.id.trend_month_legend_9);
        legendViews[9] = (TextView)v.findViewById(R.id.trend_month_legend_10);
        legendViews[10] = (TextView)v.findViewById(R.id.trend_month_legend_11);
        legendViews[11] = (TextView)v.findViewById(R.id.trend_month_legend_12);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateRange = getArguments().getParcelable("DATE_RANGE");
        habit = getArguments().getParcelable("HABIT");
        // Highlights the current month's legend if that month falls within the twelve months
        // counted from the range start. For example, a range starting in March of this year,
        // viewed in May, matches at i = 2 and selects legendViews[4].
        Calendar now = (Calendar)Calendar.getInstance().clone();
        now.setTimeInMillis(System.currentTimeMillis());
        int nowMonth = now.get(Calendar.MONTH);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateRange.getStart());
        for(int i = 0; i < 12; ++i) {
            if(now.get(Calendar.YEAR) == date.get(Calendar.YEAR) && nowMonth == date.get(Calendar.MONTH))
                legendViews[nowMonth].setSelected(true);
            date.add(Calendar.MONTH, 1);
        }
        // Both loaders' views are hidden and their flags cleared before the restart, so no bar is
        // drawn until both have delivered again.
        resetCounts(1);
        resetCounts(2);
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch(id) {
            case 1:
                // Loaders 1 and 2 differ only in the last argument passed to buildHabitStateUri;
                // any other id throws.
                uri = HabitLogSummaryView.buildHabitStateUri(habit.id, dateRange, 1);
                break;
            case 2:
                uri = HabitLogSummaryView.buildHabitStateUri(habit.id, dateRange, 2);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // Clearing the flag here keeps a restarted query from letting updateBars mix its stale
        // counts with fresh ones.
        resetCounts(id);
        return new CursorLoader(getActivity(), uri, HabitLogSummaryView.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadCounts(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the views and flag are cleared; the count arrays keep their old values until the
        // next delivery overwrites them.
        resetCounts(loader.getId());
    }

    public void loadCounts(Loader<Cursor> loader, Cursor c) {
        // The loader id passed on decides which count array the summaries fill.
        HabitLogSummary[] summaries = HabitLogSummaryView.toSummaryArray(c);
        showCounts(loader.getId(), summaries);
    }

    private void updateBars() {
        for(int i = 0; i < 12; ++i) {
            // Year ranges get the shortest month labels and other ranges the medium ones; all
            // twelve legends are set either way.
            if(dateRange.isYearRange()) {
                legendViews[0].setText(R.string.month_shortest_january);
                legendViews[1].setText(R.string.month_shortest_february);
                legendViews[2].setText(R.string.month_shortest_march);
                legendViews[3].setText(R.string.month_shortest_april);
                legendViews[4].setText(R.string.month_shortest_may);
                legendViews[5].setText(R.string.month_shortest_june);
                legendViews[6].setText(R.string.month_shortest_july);
                legendViews[7].setText(R.string.month_shortest_august);
                legendViews[8].setText(R.string.month_shortest_september);
                legendViews[9].setText(R.string.month_shortest_october);
                legendViews[10].setText(R.string.month_shortest_november);
                legendViews[11].setText(R.string.month_shortest_december);
            }
            else {
                legendViews[0].setText(R.string.month_medium_january);
                legendViews[1].setText(R.string.month_medium_february);
                legendViews[2].setText(R.string.month_medium_march);
                legendViews[3].setText(R.string.month_medium_april);
                legendViews[4].setText(R.string.month_medium_may);
                legendViews[5].setText(R.string.month_medium_june);
                legendViews[6].setText(R.string.month_medium_july);
                legendViews[7].setText(R.string.month_medium_august);
                legendViews[8].setText(R.string.month_medium_september);
                legendViews[9].setText(R.string.month_medium_october);
                legendViews[10].setText(R.string.month_medium_november);
                legendViews[11].setText(R.string.month_medium_december);
            }
        }
        Calendar now = (Calendar)Calendar.getInstance().clone();
        now.setTimeInMillis(System.currentTimeMillis());
        // Moving now to the last millisecond of today lets a month whose block date is today still
        // pass the after() test below.
        now.set(Calendar.HOUR_OF_DAY, now.getActualMaximum(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, now.getActualMaximum(Calendar.MINUTE));
        now.set(Calendar.SECOND, now.getActualMaximum(Calendar.SECOND));
        now.set(Calendar.MILLISECOND, now.getActualMaximum(Calendar.MILLISECOND));
        Calendar date = Calendar.getInstance();
        // Months outside the range get 0 days here, which hides their slot.
        int[] daysPerMonth = daysPerMonth(dateRange);
        for(int i = 0; i < 12; ++i) {
            View monthView = monthViews[i];
            TextView good = goodViews[i];
            TextView bad = badViews[i];
            TextView skip = skipViews[i];
            TextView legend = legendViews[i];
            int days = daysPerMonth[i];
            // A month outside the range is GONE, so it takes no space, and its texts are cleared.
            if(days == 0) {
                monthView.setVisibility(View.GONE);
                good.setVisibility(View.GONE);
                good.setText(null);
                bad.setVisibility(View.GONE);
                bad.setText(null);
                skip.setVisibility(View.GONE);
                skip.setText(null);
                legend.setVisibility(View.GONE);
                continue;
            }
            // The block is month i of the range, which may run into the next year.
            date.setTimeInMillis(dateRange.getStart());
            // For example, with a range starting in November (month 10), slot i = 1 moves (1 - 10
            // + 12) % 12 = 3 months ahead, to February of the next year.
            date.add(Calendar.MONTH, (i - date.get(Calendar.MONTH) + 12) % 12);
            // A month that has not begun is INVISIBLE rather than GONE, so it keeps its place in
            // the chart but shows no bar.
            if(date.after(now)) {
                monthView.setVisibility(View.INVISIBLE);
                continue;
            }
            // The counts were kept by showCounts; the bar views show percentages.
            int badCount = badCounts[i];
            int goodCount = goodCounts[i];
            // Days with neither kind of log count as unlogged. A 30-day month with 15 done and 6
            // not-done gives skip 9 and weights 50, 20 and 30; integer division truncates, so the
            // weights can sum to less than 100.
            int skipCount = days - (goodCount + badCount);
            int goodPercent = 100 * goodCount / days;
            int badPercent = 100 * badCount / days;
            int skipPercent = 100 * skipCount / days;
            good.setText(null);
            bad.setText(null);
            skip.setText(null);
            if(goodCount > 0) {
                // The label is done as a share of logged days, not of all days: 15 done and 6
                // not-done gives 100 * 15 / 21 = 71%. Because goodCount > 0, the divisor is never
                // zero.
                int goodPercentOfLogged = 100 * goodCount / (goodCount + badCount);
                good.setText(goodPercentOfLogged + "%");
            }
            // The three parts share the bar by layout weight, so each weight is that part's
            // percentage of the month's days.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(good.getLayoutParams());
            params.weight = goodPercent;
            good.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(bad.getLayoutParams());
            params.weight = badPercent;
            bad.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(skip.getLayoutParams());
            params.weight = skipPercent;
            skip.setLayoutParams(params);
            monthView.setVisibility(View.VISIBLE);
            // A part with a zero count is GONE so that it takes no width.
            good.setVisibility(goodCount > 0 ? View.VISIBLE : View.GONE);
            bad.setVisibility(badCount > 0 ? View.VISIBLE : View.GONE);
            skip.setVisibility(skipCount > 0 ? View.VISIBLE : View.GONE);
            legend.setVisibility(View.VISIBLE);
        }
    }

    private void resetCounts(int id) {
        TextView[] views;
        switch(id) {
            case 1:
                firstLoaded = false;
                // Loader 1 maps to the done views for a good habit and to the not-done views
                // otherwise, and loader 2 maps the other way; showCounts uses the same mapping.
                views = (habit.good ? goodViews : badViews);
                break;
            case 2:
                secondLoaded = false;
                views = (habit.good ? badViews : goodViews);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        for(TextView v : views) {
            v.setVisibility(View.GONE);
            v.setText("");
        }
        // Unlogged views are hidden whichever loader resets, because their size depends on both
        // counts.
        for(TextView v : skipViews) {
            v.setVisibility(View.GONE);
            v.setText("");
        }
    }

    private void showCounts(int id, HabitLogSummary[] summaries) {
        TextView[] views;
        switch(id) {
            case 1:
                firstLoaded = true;
                views = (habit.good ? goodViews : badViews);
                break;
            case 2:
                secondLoaded = true;
                views = (habit.good ? badViews : goodViews);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // Each delivery holds all of its loader's months; the other loader's counts stay.
        int[] counts = (views == goodViews ? goodCounts : badCounts);
        // Zeroing first leaves any month missing from the delivery at 0.
        Arrays.fill(counts, 0);
        for(HabitLogSummary s : summaries) {
            // s.month indexes the twelve slots directly, and a later summary for the same month
            // overwrites an earlier one.
            counts[s.month] = s.count;
        }
        // Drawing waits until both loaders have delivered.
        if(firstLoaded && secondLoaded)
            updateBars();
    }

    // Days of each month of the year; months outside the range get 0. A range may run into the
    // next year, so the months are walked from its start.
    private static int[] daysPerMonth(DateRange dateRange) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateRange.getStart());
        int[] result = new int[12];
        // Walks month by month while still on or before the end. A range from the first of July to
        // the end of December fills indices 6 to 11 and leaves 0 to 5 at 0.
        while(c.getTimeInMillis() <= dateRange.getEnd()) {
            // getActualMaximum(DATE) gives the length of the current month, such as 29 for
            // February in a leap year.
            result[c.get(Calendar.MONTH)] = c.getActualMaximum(Calendar.DATE);
            c.add(Calendar.MONTH, 1);
        }
        return result;
    }
}
