/*
 * Shows habits from a cursor as list rows and marks at most one of them, the selected habit, with
 * a check view. Each row shows the name, a good or bad label and an info line built from the date
 * added and the entry count. Whenever a new cursor arrives through swapCursor, its first row
 * becomes the selection and any earlier choice is dropped. setSelectedHabit changes the selection
 * and redraws the rows. getItem returns a Habit built from the row instead of the cursor.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitWithCount;

public class CheckedHabitAdapter extends CursorAdapter
{
    private final LayoutInflater inflater;
    private Habit selectedHabit;

    public CheckedHabitAdapter (final Context context)
    {
        // Starts with no cursor, so rows only appear once swapCursor is called. The flag registers
        // a content observer on whichever cursor the adapter holds.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView (Context context, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.list_item_habit_checked, parent, false);
    }

    public Habit getHabit (int position)
    {
        // super.getItem moves the cursor to the position and returns it, or returns null while the
        // adapter has no valid data.
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : new Habit(cursor);
    }

    @Override
    public void bindView (View view, Context context, Cursor cursor)
    {
        final HabitWithCount habit = new HabitWithCount(cursor);

        View checkedView = view.findViewById(R.id.checked);
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        TextView goodView = (TextView) view.findViewById(R.id.habit_good);
        TextView infoView = (TextView) view.findViewById(android.R.id.text2);

        nameView.setText(habit.displayName);
        goodView.setText(habit.good ? R.string.habit_template_good : R.string.habit_template_bad);

        String dateTemplate = DateFormat.getDateFormat(context).format(habit.dateAdded);
        infoView.setText(context.getResources().getQuantityString(R.plurals.habit_info, habit.entryCount, dateTemplate, habit.entryCount));

        // Matching is by id, so a Habit read from an earlier cursor still matches its row after a
        // reload.
        boolean checked = selectedHabit != null && selectedHabit.id == habit.id;
        // INVISIBLE instead of GONE keeps the check's space in the layout, so rows line up whether
        // or not they are checked.
        checkedView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSelectedHabit (Habit habit)
    {
        this.selectedHabit = habit;
        // Rebinds the visible rows so bindView moves the check to the new habit.
        notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor (Cursor cursor)
    {
        // Only a non-empty cursor gives a selection; a null or empty cursor clears it.
        if ((cursor != null) && cursor.moveToFirst()) {
            selectedHabit = new Habit(cursor);
        } else {
            selectedHabit = null;
        }

        return super.swapCursor(cursor);
    }

    public Habit getSelectedHabit ()
    {
        return selectedHabit;
    }

    @Override
    public Object getItem (int position)
    {
        // Returns a Habit, so AdapterView callers such as getItemAtPosition receive entities
        // rather than a cursor.
        return getHabit(position);
    }

}
