/*
 * Shows an alert dialog prefilled with a habit's name and good or bad flag, both read from the
 * habit in the fragment arguments. On OK the edited fields are copied onto that habit object and
 * it is saved through the content resolver on a background task. Cancel dismisses without touching
 * the habit.
 */
package com.lorronex.habit.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;

/**
 * Dialog for renaming a habit and switching it between good and bad. Saved only on OK; an empty
 * name keeps the old one.
 */
public class HabitUpdateDialogFragment extends DialogFragment {

    /**
     * Private, so callers go through show, which always sets the habit argument this dialog needs.
     */
    private static HabitUpdateDialogFragment newInstance(Habit habit) {
        HabitUpdateDialogFragment fragment = new HabitUpdateDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("habit", habit);
        fragment.setArguments(args);

        return fragment;
    }

    static void show(FragmentManager fragmentManager, String tag, Habit habit) {
        newInstance(habit).show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments on each creation, so the dialog also works after the
        // fragment is recreated.
        final Habit habit = getArguments().getParcelable("habit");

        View updateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_habit_update, null);
        final EditText nameInput = (EditText) updateView.findViewById(R.id.habit_update_name);
        final ToggleButton goodToggle = (ToggleButton) updateView.findViewById(R.id.habit_update_is_good);
        nameInput.setText(habit.displayName);
        goodToggle.setChecked(habit.good);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.dialog_habit_update_title);
        builder.setView(updateView);

        // Fetched while the fragment is attached, so the background save still has a resolver if
        // the dialog is gone by then.
        final ContentResolver resolver = getActivity().getContentResolver();
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                // Only an empty name is rejected; a name of spaces is not empty and replaces the
                // old one.
                if (!TextUtils.isEmpty(name)) {
                    habit.displayName = name;
                }
                habit.good = goodToggle.isChecked();

                // The save runs off the main thread; nothing is reported back, and the dialog has
                // already closed when it runs.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... unused) {
                        habit.save(resolver);
                        return null;
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
