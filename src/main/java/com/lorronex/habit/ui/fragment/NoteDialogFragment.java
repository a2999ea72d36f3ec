/*
 * Lets the user edit the note of one HabitLog in an alert dialog and hands the changed log to the
 * host activity through NoteDialogListener. show puts the log in the arguments, and onCreateDialog
 * fills the text field from it. OK copies the field back into the log before calling onNoteSaved,
 * while Cancel changes nothing. Nothing here stores the note; that is left to the listener.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.HabitLog;

public final class NoteDialogFragment extends DialogFragment {

    private NoteDialogListener listener;

    public NoteDialogFragment() {
    }

    /**
     * Private so callers use show; the log travels in the arguments so a recreated dialog still
     * has it.
     */
    private static NoteDialogFragment newInstance(HabitLog habitLog) {
        NoteDialogFragment dialog = new NoteDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("habit_log", habitLog);
        dialog.setArguments(args);
        return dialog;
    }

    public static void show(FragmentManager manager, String tag, HabitLog habitLog) {
        NoteDialogFragment dialog = newInstance(habitLog);
        dialog.show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        final HabitLog habitLog = getArguments().getParcelable("habit_log");
        View view = getActivity()
                .getLayoutInflater().inflate(R.layout.add_comment_dialog, null);
        final TextView noteView = (TextView) view.findViewById(R.id.habit_log_note);
        noteView.setText(habitLog.note);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.dialog_habit_log_note_title);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Read when OK is pressed, so it holds whatever the user typed.
                        final String note = noteView.getText().toString();
                        habitLog.note = note;
                        listener.onNoteSaved(habitLog);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement NoteDialogListener fails here, so listener is set
        // whenever the OK button can be pressed.
        try {
            listener = (NoteDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeNoteDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog holds no reference to an activity it has left.
        listener = null;
    }

    public interface NoteDialogListener {
        public void onNoteSaved(HabitLog habitLog);
    }
}
