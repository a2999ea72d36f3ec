package com.lorronex.habit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their grabber view. While dragging, a copy of the row follows
 * the finger, the row itself is hidden and the row at the target opens a gap (expanded height).
 * Releasing reports the list positions moved from and to; the list has no header rows, so these are
 * also the adapter positions.
 */
public class HabitDragListView extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    private DropListener dropListener;
    private int grabberId;
    private int itemHeightNormal;
    private int itemHeightExpanded;

    // Positions of the drag in progress, -1 when there is none.
    private int dragFrom = -1;
    private int dragTo = -1;
    private int firstPosition;
    // Row bottoms as laid out when the drag started; the target is the row the finger was over.
    private int[] rowBottoms;
    private int rowHeight;
    private Bitmap dragBitmap;
    private int grabOffset;
    private int dragY;

    public HabitDragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setGrabberId(int grabberId) {
        this.grabberId = grabberId;
    }

    public void setItemHeightNormal(int itemHeightNormal) {
        this.itemHeightNormal = itemHeightNormal;
    }

    public void setItemHeightExpanded(int itemHeightExpanded) {
        this.itemHeightExpanded = itemHeightExpanded;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            View row = (position == INVALID_POSITION) ? null : getChildAt(position - getFirstVisiblePosition());
            View grabber = (row == null) ? null : row.findViewById(grabberId);
            if (grabber != null) {
                Rect hit = new Rect();
                grabber.getDrawingRect(hit);
                offsetDescendantRectToMyCoords(grabber, hit);
                if (hit.contains(x, y)) {
                    startDrag(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(View row, int position, int y) {
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        grabOffset = y - row.getTop();
        dragY = row.getTop();
        rowHeight = row.getLayoutParams().height;
        firstPosition = getFirstVisiblePosition();
        rowBottoms = new int[getChildCount()];
        for (int i = 0; i < rowBottoms.length; i++) {
            rowBottoms[i] = getChildAt(i).getBottom();
        }
        dragFrom = dragTo = position;
        showGap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom < 0) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y - grabOffset;
                int i = 0;
                while (i < rowBottoms.length - 1 && y >= rowBottoms[i]) {
                    i++;
                }
                if (firstPosition + i != dragTo) {
                    dragTo = firstPosition + i;
                    showGap();
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                int to = dragTo;
                dragFrom = dragTo = -1;
                dragBitmap = null;
                showGap();
                invalidate();
                if (ev.getAction() == MotionEvent.ACTION_UP && from != to) {
                    dropListener.onDrop(from, to);
                }
                break;
        }
        return true;
    }

    /**
     * Hides the dragged row and collapses it once the target moves away; the target row takes the
     * expanded height, its gap above it when moving up and below it when moving down. With no drag,
     * every row gets its own height back.
     */
    private void showGap() {
        boolean moved = dragTo != dragFrom;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            int position = getFirstVisiblePosition() + i;
            int height = rowHeight;
            if (moved && position == dragFrom) {
                height = 1;
            } else if (moved && position == dragTo) {
                height = itemHeightExpanded;
            }
            row.scrollTo(0, (position == dragTo && dragTo < dragFrom) ? itemHeightNormal - itemHeightExpanded : 0);
            row.setVisibility(position == dragFrom ? INVISIBLE : VISIBLE);
            ViewGroup.LayoutParams params = row.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                row.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY, null);
        }
    }
}
