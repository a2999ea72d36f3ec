package com.lorronex.habit.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link LinearLayout} that collects all descendant Views that implement {@link Checkable} and
 * forwards {@link #setChecked(boolean)} and {@link #toggle()} to them.
 */
public class CheckedLinearLayout extends LinearLayout implements Checkable {
    public CheckedLinearLayout(Context context) {
        super(context);
        initState();
    }

    public CheckedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CheckedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Collect Checkables
        for (int i = 0, count = getChildCount(); i < count; i++) {
            // Collected once after inflation. Children added later from code do not receive the
            // checked state.
            collectCheckables(getChildAt(i));
        }
    }

    /** Propagates the checked state to all {@link Checkable} descendants (nested ones as well). */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        for (Checkable checkable : checkables) {
            checkable.setChecked(checked);
        }
    }

    /** Toggles this layout and all {@link Checkable} descendants (nested ones as well). */
    @Override
    public void toggle() {
        // Each descendant flips on its own, so one that differs from the layout stays out of step.
        // setChecked aligns them all.
        this.checked = ! checked;

        for (Checkable checkable : checkables) {
            checkable.toggle();
        }
    }

    private void initState() {
        checked = false;
        // Runs from every constructor, so the list exists before onFinishInflate fills it.
        checkables = new ArrayList<Checkable>(5);
    }

    private void collectCheckables(View view) {
        // A Checkable ViewGroup is added and its children are still searched, so nested Checkables
        // are reached too.
        if (view instanceof Checkable) {
            checkables.add((Checkable)view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)view;

            for (int i = 0, count = container.getChildCount(); i < count; i++) {
                collectCheckables(container.getChildAt(i));
            }
        }
    }

    /** Checked state of this layout. */
    private boolean checked;

    /** Reference to all {@link Checkable} descendants. */
    private List<Checkable> checkables;
}
