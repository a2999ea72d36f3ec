/*
 * Shared base for the adapters that show one row per habit with a cell per day of a date range. It
 * holds the inflater, the range and the actions listener that subclasses give to the clickable day
 * cells, and its items are Habit objects.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.DateRange;

public abstract class HabitLogAdapter extends CursorAdapter
{
    protected final LayoutInflater inflater;
    /**
     * The date range the day cells cover.
     */
    protected final DateRange dateRange;

    /**
     * Given to every day cell that is not in the future, so tapping that cell opens its actions
     * popup.
     */
    protected final EventCheckView.EventActionsListener listener;

    public HabitLogAdapter (Context context, DateRange dateRange, EventCheckView.EventActionsListener eventActionsListener)
    {
        // No cursor and no flags, so data arrives through swapCursor with no content observer.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        this.dateRange = dateRange;
        listener = eventActionsListener;
    }

    public Habit getHabit (int position)
    {
        Cursor cursor = (Cursor) super.getItem(position);
        // Returns null while the adapter has no valid cursor data.
        return cursor == null ? null : new Habit(cursor);
    }

    @Override
    public Object getItem (int position)
    {
        return getHabit(position);
    }

}
