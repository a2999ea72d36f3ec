/*
 * Shows one month of habit logs, with up to 31 day titles above a list of habits loaded from
 * HabitTable and drawn by MonthLogAdapter for the DateRange in the arguments. onCreateView
 * inflates the layout, caches the progress and list containers and the day titles, and shows the
 * spinner. onActivityCreated hides titles past the month's length, highlights today and weekend
 * days, then creates the adapter and starts the loader. onLoadFinished swaps the cursor in and
 * switches to the list. The host activity must implement EventCheckView.EventActionsListener,
 * which is handed to the adapter.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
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
import com.lorronex.habit.widget.MonthLogAdapter;

import java.util.Calendar;

public class MonthLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host activity, cast in onAttach and passed to the adapter; cleared again in onDetach.
     */
    private EventCheckView.EventActionsListener listener;
    private View progressContainer;
    private View listContainer;
    /**
     * Starts true so that the first setContentShown(false, false) from onCreateView passes the
     * equality guard and actually hides the list.
     */
    private boolean contentShown = true;
    private HabitLogAdapter eventAdapter;
    /**
     * Indexed by day of month minus one; filled in onCreateView and read in onActivityCreated,
     * which relies on that order.
     */
    private TextView[] dayTitles;

    public MonthLogFragment() {
    }

    public static MonthLogFragment newInstance(UserAccount user, DateRange dateRange) {
        MonthLogFragment logFragment = new MonthLogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("USER_ACCOUNT", user);
        bundle.putParcelable("DATE_RANGE", dateRange);
        logFragment.setArguments(bundle);
        return logFragment;
    }

    /**
     * Toggles between spinner and list using this fragment's own containers; a call that matches
     * the current state returns early, so repeated loads do not restart the fade.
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
            // Without animation any running fade is cancelled so the new visibility takes effect
            // at once.
            progressContainer.clearAnimation();
            listContainer.clearAnimation();
        }
    }

    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        eventAdapter.swapCursor(cursor);
        // Fades only when resumed; a cursor that arrives earlier switches the views instantly.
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
        Calendar thisMonth = Calendar.getInstance();
        // Index i in the loops below stands for the date i days after the range start, so
        // dayTitles[0] corresponds to the start day.
        thisMonth.setTimeInMillis(dateRange.getStart());
        // Hide any unused day views.
        int daysInMonth = thisMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Computed once from the start, since a month never spans two years.
        boolean isSameYear = today.get(Calendar.YEAR) == thisMonth.get(Calendar.YEAR);
        // For a 30-day month only index 30 is hidden; for a 28-day February indexes 28 to 30 are.
        for (int i = daysInMonth; i < 31; ++i) {
            dayTitles[i].setVisibility(View.GONE);
        }
        // The calendar advances one day on every pass, hidden titles included, which keeps index
        // and date aligned; only visible titles are marked.
        for (int i = 0; i < 31; ++i) {
            if (dayTitles[i].getVisibility() == View.VISIBLE) {
                // Today is matched by day of year within the same year and shown through the
                // selected state.
                if (isSameYear && currentDay == thisMonth.get(Calendar.DAY_OF_YEAR)) {
                    dayTitles[i].setSelected(true);
                }
                int dow = thisMonth.get(Calendar.DAY_OF_WEEK);
                // Saturday and Sunday titles take the day_of_month_text color list.
                if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                    dayTitles[i].setTextColor(getResources()
                            .getColorStateList(R.color.day_of_month_text));
                }
            }
            thisMonth.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Created after the header is prepared; the listener from onAttach lets the adapter report
        // log actions to the activity.
        eventAdapter = new MonthLogAdapter(getActivity(), dateRange, listener);
        setListAdapter(eventAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails here with a ClassCastException that names the
        // activity.
        try {
            listener = (EventCheckView.EventActionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EventView.OnEventActionsClickListener");
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Loads every habit with HabitTable's projection in habit.position order, the same order
        // the habit list uses.
        android.support.v4.content.CursorLoader habitListLoader = new android.support.v4.content.CursorLoader(getActivity());
        habitListLoader.setUri(HabitTable.CONTENT_URI);
        habitListLoader.setProjection(HabitTable.PROJECTION);
        habitListLoader.setSortOrder("habit.position ASC");
        return habitListLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_habit_log_list_month, container, false);

        progressContainer = root.findViewById(R.id.progress_container);
        listContainer = root.findViewById(R.id.list_container);

        // Starts on the spinner, without animation, until the first cursor arrives.
        setContentShown(false, false);

        // Sized for the longest month; the layout must define all 31 title ids.
        dayTitles = new TextView[31];
        dayTitles[0] = (TextView) root.findViewById(R.id.monthday_title_0);
        dayTitles[1] = (TextView) root.findViewById(R.id.monthday_title_1);
        dayTitles[2] = (TextView) root.findViewById(R.id.monthday_title_2);
        dayTitles[3] = (TextView) root.findViewById(R.id.monthday_title_3);
        dayTitles[4] = (TextView) root.findViewById(R.id.monthday_title_4);
        dayTitles[5] = (TextView) root.findViewById(R.id.monthday_title_5);
        dayTitles[6] = (TextView) root.findViewById(R.id.monthday_title_6);
        dayTitles[7] = (TextView) root.findViewById(R.id.monthday_title_7);
        dayTitles[8] = (TextView) root.findViewById(R.id.monthday_title_8);
        dayTitles[9] = (TextView) root.findViewById(R.id.monthday_title_9);
        dayTitles[10] = (TextView) root.findViewById(R.id.monthday_title_10);
        dayTitles[11] = (TextView) root.findViewById(R.id.monthday_title_11);
        dayTitles[12] = (TextView) root.findViewById(R.id.monthday_title_12);
        dayTitles[13] = (TextView) root.findViewById(R.id.monthday_title_13);
        dayTitles[14] = (TextView) root.findViewById(R.id.monthday_title_14);
        dayTitles[15] = (TextView) root.findViewById(R.id.monthday_title_15);
        dayTitles[16] = (TextView) root.findViewById(R.id.monthday_title_16);
        dayTitles[17] = (TextView) root.findViewById(R.id.monthday_title_17);
        dayTitles[18] = (TextView) root.findViewById(R.id.monthday_title_18);
        dayTitles[19] = (TextView) root.findViewById(R.id.monthday_title_19);
        dayTitles[20] = (TextView) root.findViewById(R.id.monthday_title_20);
        dayTitles[21] = (TextView) root.findViewById(R.id.monthday_title_21);
        dayTitles[22] = (TextView) root.findViewById(R.id.monthday_title_22);
        dayTitles[23] = (TextView) root.findViewById(R.id.monthday_title_23);
        dayTitles[24] = (TextView) root.findViewById(R.id.monthday_title_24);
        dayTitles[25] = (TextView) root.findViewById(R.id.monthday_title_25);
        dayTitles[26] = (TextView) root.findViewById(R.id.monthday_title_26);
        dayTitles[27] = (TextView) root.findViewById(R.id.monthday_title_27);
        dayTitles[28] = (TextView) root.findViewById(R.id.monthday_title_28);
        dayTitles[29] = (TextView) root.findViewById(R.id.monthday_title_29);
        dayTitles[30] = (TextView) root.findViewById(R.id.monthday_title_30);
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
