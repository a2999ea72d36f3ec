/*
 * Lists saved notes with the name and date of their habit, loaded through a CursorLoader from the
 * joined log and habit URI. The loader sorts by date, newest first, and narrows to one habit's
 * rows when a habit is in the arguments. Each row's log is bound by the adapter into a two-line
 * item, the note above its habit and date. The list stays hidden until the first load ends, and
 * the adapter's cursor follows the loader's result and reset.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitLogHabitRefView;

/**
 * The notes of all habits, or of one habit when given, newest first.
 */
public class HabitNotesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onActivityCreated and fed cursors only by the loader callbacks.
     */
    private NotesAdapter adapter;

    public static HabitNotesFragment newInstance(UserAccount userAccount, Habit habit) {
        HabitNotesFragment fragment = new HabitNotesFragment();
        Bundle args = new Bundle();
        // A null habit is stored as null, which makes the loader list the notes of every habit.
        args.putParcelable("HABIT", habit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new NotesAdapter(getActivity());
        setListAdapter(adapter);
        setEmptyText(getString(R.string.habit_notes_empty));
        // Keeps the progress view up until onLoadFinished delivers the first cursor.
        setListShown(false);
        // initLoader reuses an existing loader after a configuration change instead of querying
        // again.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_about).setVisible(true);
        menu.findItem(R.id.menu_tutorial).setVisible(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(HabitLogHabitRefView.NOTES_URI);
        loader.setProjection(HabitLogHabitRefView.PROJECTION);
        Habit habit = getArguments().getParcelable("HABIT");
        if (habit != null) {
            // The selection is ANDed with the URI's own conditions, and the column is qualified by
            // table because the query joins habit_log with habit.
            loader.setSelection("habit_log.habit_id=?");
            loader.setSelectionArgs(new String[]{String.valueOf(habit.id)});
        }
        // Newest note first.
        loader.setSortOrder("habit_log.date DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns its cursors and closes them
        // itself.
        adapter.swapCursor(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so no closed cursor
        // gets bound.
        adapter.swapCursor(null);
    }

    private static final class NotesAdapter extends CursorAdapter {

        private NotesAdapter(Context context) {
            // Starts with no cursor and flags 0, so the adapter does no requery of its own and
            // relies on the loader delivering new cursors.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            HabitLog log = new HabitLog(cursor);
            // getColumnIndexOrThrow fails if the projection lacks this column, so the projection
            // must include it.
            String habitName = cursor.getString(cursor.getColumnIndexOrThrow("habit_display_name"));
            ((TextView) view.findViewById(android.R.id.text1)).setText(log.note);
            ((TextView) view.findViewById(android.R.id.text2)).setText(context.getString(R.string.habit_note_info,
                    habitName, DateUtils.formatDateTime(context, log.date, DateUtils.FORMAT_SHOW_DATE)));
        }
    }
}
