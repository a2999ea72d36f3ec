/*
 * Lists the user's habits from a content provider and turns list gestures into provider calls and
 * dialogs. onCreateView builds the view tree in code and places a HabitDragListView under
 * android.R.id.list. onActivityCreated then attaches the adapter, context menu, drop listener and
 * a CursorLoader, whose cursor reaches the adapter through onLoadFinished and showCursor. A
 * finished drag is sent to the provider as an update URI holding both row ids; long-press items
 * and row buttons open dialog fragments, and a notes click goes to the hosting activity when it
 * implements OnHabitSelectedListener.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitCountLogView;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.ui.HabitAddActivity;
import com.lorronex.habit.widget.HabitDragListView;
import com.lorronex.habit.widget.HabitListAdapter;

public class HabitListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        HabitDragListView.DropListener {

    /**
     * Created in onActivityCreated and read by the drop handler, the context menu and the loader
     * callbacks, so none of those may run before it exists.
     */
    private HabitListAdapter adapter;
    /**
     * Set in onAttach only when the activity implements the interface and cleared in onDetach, so
     * it is null whenever no such host is attached; ItemListener checks it before each use.
     */
    private OnHabitSelectedListener listener;

    /**
     * Implemented by a hosting activity that wants to react to a habit's notes action; attaching
     * to an activity that lacks it is allowed.
     */
    public interface OnHabitSelectedListener {
        public void onHabitSelected(Habit habit);
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state must come
     * from the arguments bundle set in newInstance.
     */
    public HabitListFragment() {
    }

    /**
     * Stores the account under "USER_ACCOUNT" in the arguments so it survives recreation;
     * onActivityCreated reads it back under the same key.
     */
    public static HabitListFragment newInstance(UserAccount user) {
        HabitListFragment habitListFragment = new HabitListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("USER_ACCOUNT", user);
        habitListFragment.setArguments(bundle);
        return habitListFragment;
    }

    /**
     * Translates the adapter positions of a finished drag into row ids and asks the provider to
     * move the habit. For example, dropping the row at position 3 (id 17) onto position 0 (id 5)
     * builds CONTENT_URI/move/from/17/to/5.
     */
    @Override
    public void onDrop(int from, int to) {
        long fromId = adapter.getItemId(from);
        long toId = adapter.getItemId(to);

        // The ids are plain decimal digits, so appending them as already-encoded path segments
        // needs no escaping.
        Uri uri = HabitTable.CONTENT_URI.buildUpon()
                .appendEncodedPath("move")
                .appendEncodedPath("from").appendEncodedPath(String.valueOf(fromId))
                .appendEncodedPath("to").appendEncodedPath(String.valueOf(toId))
                .build();

        // The update carries no column values because the whole move is described by the URI path.
        ContentValues values = new ContentValues();
        getActivity().getContentResolver().update(uri, values, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserAccount user = getArguments().getParcelable("USER_ACCOUNT");
        // The ItemListener lets the buttons inside each row call back into this fragment.
        adapter = new HabitListAdapter(getActivity(), new ItemListener());

        setListAdapter(adapter);
        // Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(getListView());

        // Runs on every change notification; when the adapter then reports zero rows, for instance
        // after the last habit is deleted, it opens HabitAddActivity so the user can create one.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() == 0) {
                    startActivity(new Intent(getActivity(), HabitAddActivity.class));
                }
            }
        });

        // Both calls work only because onCreateView gave the empty text and progress container the
        // ids ListFragment looks up; setListShown(false) keeps the spinner up until showCursor
        // reveals the list.
        setEmptyText(getString(R.string.habit_list_empty));
        setListShown(false);

        // The cast holds because onCreateView put a HabitDragListView under android.R.id.list.
        HabitDragListView dragListView = (HabitDragListView) getListView();
        dragListView.setDropListener(this);

        // Loader id 0; on recreation the existing loader is reused and its last cursor is
        // delivered again to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // Required for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The contract is optional: a host without it gets no notes callbacks instead of an
        // exception.
        if (activity instanceof OnHabitSelectedListener) {
            listener = (OnHabitSelectedListener) activity;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast is valid because the menu was registered on the ListView, which supplies
        // AdapterContextMenuInfo holding the pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Habit habit = adapter.getHabit(info.position);
        // If the adapter yields no habit for that position, no items are inflated.
        if (habit != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.habit_context, menu);
            menu.setHeaderTitle(R.string.menu_context_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item events are offered to every fragment; returning false when no habit is
        // found leaves the event to others, while any item id, matched or not, is consumed once a
        // habit exists.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Habit habit = adapter.getHabit(info.position);
        if (habit != null) {
            switch (item.getItemId()) {
                case R.id.menu_habit_delete:
                    DeleteHabitDialogFragment.show(getFragmentManager(),
                            null, habit.getUri());
                    break;

                case R.id.menu_habit_update:
                    HabitUpdateDialogFragment.show(getFragmentManager(), null, habit);
                    break;

                default:
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries HabitCountLogView with its projection, ordered ascending on habit.position so
        // rows follow their stored position.
        android.support.v4.content.CursorLoader loader = new android.support.v4.content.CursorLoader(getActivity());
        loader.setUri(HabitCountLogView.CONTENT_URI);
        loader.setProjection(HabitCountLogView.PROJECTION);
        loader.setSortOrder("habit.position ASC");
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilds ListFragment's standard layout in code, with a progress container, a list
        // container and the empty text, so that the list can be a HabitDragListView instead of a
        // plain ListView.
        final Context context = getActivity();

        FrameLayout root = new FrameLayout(context);

        // Fixed ids for the progress container, the list container and the empty view.
        LinearLayout pframe = new LinearLayout(context);
        // ListFragment's setListShown and setEmptyText find these views by these exact ids, so
        // changing them breaks both calls.
        pframe.setId(0x00ff0002);
        pframe.setOrientation(LinearLayout.VERTICAL);
        pframe.setVisibility(View.GONE);
        pframe.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        pframe.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(pframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout lframe = new FrameLayout(context);
        lframe.setId(0x00ff0003);

        TextView tv = new TextView(context);
        tv.setId(0x00ff0001);
        tv.setGravity(Gravity.CENTER);
        lframe.addView(tv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        HabitDragListView lv = new HabitDragListView(context, null,
                android.R.attr.listViewStyle);
        // android.R.id.list is the id ListFragment looks for, which is what makes getListView
        // return this view.
        lv.setId(android.R.id.list);
        lv.setDrawSelectorOnTop(false);

        lv.setGrabberId(com.lorronex.habit.R.id.grabber_container);
        // Row height in pixels is the preferred item height plus 2, and the expanded height is
        // twice that; if the dimension resolves to 64 px, rows are 66 px and expanded ones 132 px.
        int lh = context.getResources().getDimensionPixelSize(
                R.dimen.list_preferred_item_height) + 2;
        lv.setItemHeightNormal(lh);
        lv.setItemHeightExpanded(lh * 2);

        lframe.addView(lv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(lframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops callbacks into a detached activity; onNotesClick skips the
        // call while it is null.
        listener = null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Releases the adapter's cursor only while the fragment is visible; otherwise the adapter
        // is left untouched.
        if (isVisible()) {
            adapter.swapCursor(null);
        }
    }

    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // A cursor delivered before the fragment shows (e.g. a cached one on restart) is handed to
        // the adapter too; only a fragment without its view takes none.
        if (getView() != null) {
            adapter.swapCursor(cursor);
            // A resumed fragment fades the list in; a cursor that arrives before onResume, such as
            // one redelivered during restoration, shows it at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each of these ids must exist in the menu, since the result of findItem is used without a
        // null check.
        menu.findItem(R.id.menu_about).setVisible(true);
        menu.findItem(R.id.menu_tutorial).setVisible(true);
        menu.findItem(R.id.menu_habit_add).setVisible(true);
        menu.findItem(R.id.menu_habit_delete_all).setVisible(true);
    }

    /**
     * Confirmation dialog whose OK button deletes the row at the given content URI; Cancel only
     * dismisses it.
     */
    public static final class DeleteHabitDialogFragment extends DialogFragment {

        public DeleteHabitDialogFragment() {
        }

        /**
         * Private so callers go through show; the URI travels in the arguments so a recreated
         * dialog still knows which row to delete.
         */
        private static DeleteHabitDialogFragment newInstance(Uri uri) {
            DeleteHabitDialogFragment dialog = new DeleteHabitDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("uri", uri);
            dialog.setArguments(args);
            return dialog;
        }

        public static void show(FragmentManager manager, String tag, Uri uri) {
            DeleteHabitDialogFragment dialog = newInstance(uri);
            dialog.show(manager, tag);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // Final so that the click listener below can capture it.
            final Uri uri = getArguments().getParcelable("uri");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_delete_title);
            builder.setMessage(R.string.dialog_habit_delete_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // No selection is passed; the URI alone identifies the row to delete.
                    getActivity().getContentResolver().delete(uri, null, null);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * An inner class, so it can read the outer listener field and fragment manager; notes go to
     * the activity, while update, remind and delete open dialogs shown with a null tag.
     */
    private final class ItemListener implements HabitListAdapter.HabitActionsListener {

        @Override
        public void onNotesClick(Habit habit) {
            if (listener != null) {
                listener.onHabitSelected(habit);
            }
        }

        @Override
        public void onUpdateClick(Habit habit) {
            // Opens the same dialog as the context menu's update item, so both entry points behave
            // alike.
            HabitUpdateDialogFragment.show(getFragmentManager(), null, habit);
        }

        @Override
        public void onRemindClick(Habit habit) {
            HabitAlarmDialogFragment.show(getFragmentManager(), null, habit);
        }

        @Override
        public void onDeleteClick(Habit habit) {
            DeleteHabitDialogFragment.show(getFragmentManager(), null, habit.getUri());
        }
    }
}
