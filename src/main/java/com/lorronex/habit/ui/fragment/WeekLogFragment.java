/*
 * Shows one week of habit logs, with seven weekday titles above a list of habits loaded from
 * HabitTable and drawn by WeekLogAdapter for the DateRange in the arguments. onCreateView inflates
 * the layout, caches the containers and titles, and shows the spinner. onActivityCreated labels
 * each title with its short weekday name from the range start onward and marks today, then creates
 * the adapter and starts the loader. onLoadFinished passes the cursor to showCursor. The host must
 * implement EventCheckView.EventActionsListener.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.widget.EventCheckView;
import com.lorronex.habit.widget.HabitLogAdapter;
import com.lorronex.habit.widget.WeekLogAdapter;

import java.util.Calendar;

public class WeekLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host activity, cast in onAttach and passed to the adapter; cleared in onDetach.
     */
    private EventCheckView.EventActionsListener listener;
    private View progressContainer;
    private View listContainer;
    /**
     * Starts true so that the first setContentShown(false, false) passes the guard and hides the
     * list.
     */
    private boolean contentShown = true;
    private HabitLogAdapter eventAdapter;
    private TextView[] dayTitles;

    public WeekLogFragment() {
    }

    public static WeekLogFragment newInstance(UserAccount user, DateRange dateRange) {
        WeekLogFragment logFragment = new WeekLogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("USER_ACCOUNT", user);
        bundle.putParcelable("DATE_RANGE", dateRange);
        logFragment.setArguments(bundle);
        return logFragment;
    }

    /**
     * Swaps spinner and list; a call with the current state returns early, so the fade is not
     * restarted.
     */
    private void setContentShown(boolean shown, boolean animate) {
        if (contentShown == shown) {
            return;
        }
        contentShown = shown;
        progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);

        if (animate) {
            // The container being hidden fades out and the one being shown fades in.
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            progressContainer.startAnimation(shown ? fadeOut : fadeIn);
            listContainer.startAnimation(shown ? fadeIn : fadeOut);
        } else {
            progressContainer.clearAnimation();
            listContainer.clearAnimation();
        }
    }

    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        eventAdapter.swapCursor(cursor);
        // Fades only once resumed; an earlier cursor switches views instantly.
        setContentShown(true, isResumed());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final UserAccount user = getArguments().getParcelable("USER_ACCOUNT");
        final DateRange dateRange = getArguments().getParcelable("DATE_RANGE");
        Calendar today = (Calendar) Calendar.getInstance().clone();
        today.setTimeInMillis(System.currentTimeMillis());
        int currentDay = today.get(Calendar.DAY_OF_YEAR);
        Calendar thisWeek = Calendar.getInstance();
        // dayTitles[0] is the range start, and each later index is one more day.
        thisWeek.setTimeInMillis(dateRange.getStart());
        for (int i = 0; i < 7; ++i) {
            int dow = thisWeek.get(Calendar.DAY_OF_WEEK);
            // Recomputed per day because a week can run from December into January.
            boolean isSameYear = today.get(Calendar.YEAR) == thisWeek.get(Calendar.YEAR);

            // Short name in the device locale, such as Mon in English; the first title follows the
            // start day rather than a fixed weekday.
            dayTitles[i].setText(DateUtils.getDayOfWeekString(dow, DateUtils.LENGTH_SHORT));
            // Today is matched by day of year and year, each day's own.
            if (isSameYear && currentDay == thisWeek.get(Calendar.DAY_OF_YEAR)) {
                dayTitles[i].setSelected(true);
            }
            // Calendar.add carries into month and year, so a week crossing a month end keeps
            // counting correctly.
            thisWeek.add(Calendar.DAY_OF_WEEK, 1);
        }

        // The listener from onAttach lets the adapter report log actions to the activity.
        eventAdapter = new WeekLogAdapter(getActivity(), dateRange, listener);
        setListAdapter(eventAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a ClassCastException that names the
            // activity.
            listener = (EventCheckView.EventActionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EventView.OnEventActionsClickListener");
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        android.support.v4.content.CursorLoader habitListLoader = new android.support.v4.content.CursorLoader(getActivity());
        // Loads every habit in habit.position order, matching the habit list.
        habitListLoader.setUri(HabitTable.CONTENT_URI);
        habitListLoader.setProjection(HabitTable.PROJECTION);
        habitListLoader.setSortOrder("habit.position ASC");
        return habitListLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_habit_log_list_week, container, false);

        progressContainer = root.findViewById(R.id.progress_container);
        listContainer = root.findViewById(R.id.list_container);

        // Starts on the spinner, without animation, until the first cursor arrives.
        setContentShown(false, false);

        // One slot per weekday; the layout must define all seven title ids.
        dayTitles = new TextView[7];
        dayTitles[0] = (TextView) root.findViewById(R.id.weekday_title_0);
        dayTitles[1] = (TextView) root.findViewById(R.id.weekday_title_1);
        dayTitles[2] = (TextView) root.findViewById(R.id.weekday_title_2);
        dayTitles[3] = (TextView) root.findViewById(R.id.weekday_title_3);
        dayTitles[4] = (TextView) root.findViewById(R.id.weekday_title_4);
        dayTitles[5] = (TextView) root.findViewById(R.id.weekday_title_5);
        dayTitles[6] = (TextView) root.findViewById(R.id.weekday_title_6);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // The loader's cursor is about to be closed, so the adapter lets go of it.
        eventAdapter.swapCursor(null);
    }
}
