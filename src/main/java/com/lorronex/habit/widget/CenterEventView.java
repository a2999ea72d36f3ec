/*
 * Gives EventCheckView the center-shaped backgrounds for each state it can show: green for done,
 * red for missed, white for empty and pending, with a noted variant only for done and missed.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lorronex.habit.R;

public class CenterEventView extends EventCheckView {
    /**
     * The three constructors match the standard View constructors used for creation in code and
     * for XML inflation with or without a default style.
     */
    public CenterEventView(Context context) {
        super(context);
    }

    public CenterEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void showDone() {
        setBackgroundResource(R.drawable.eventline_bg_center_green);
    }

    @Override
    protected void showDoneWithNote() {
        setBackgroundResource(R.drawable.eventline_bg_center_green_noted);
    }

    @Override
    protected void showEmpty() {
        setBackgroundResource(R.drawable.eventline_bg_center_white);
    }

    @Override
    protected void showMissed() {
        setBackgroundResource(R.drawable.eventline_bg_center_red);
    }

    @Override
    protected void showMissedWithNote() {
        setBackgroundResource(R.drawable.eventline_bg_center_red_noted);
    }

    @Override
    protected void showPending() {
        setBackgroundResource(R.drawable.eventline_bg_center_white);
    }

    @Override
    protected void showPendingWithNote() {
        // A note on a pending event does not change its look; it keeps the same plain white
        // background as empty.
        setBackgroundResource(R.drawable.eventline_bg_center_white);
    }
}
