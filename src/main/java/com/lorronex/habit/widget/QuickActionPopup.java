/*
 * Shows a layout in a PopupWindow next to an anchor view, with an arrow that points back at the
 * anchor. setContentView must be called first. showAt then runs prepareWindow, which calls the
 * onPrepare hook and configures the window, measures the content, places it below the anchor or
 * above it when there is no room, aligns the matching arrow with the anchor's center and shows the
 * window. Subclasses hook in through onInit, called last in the constructor, and onPrepare. A
 * touch outside the window dismisses it.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorronex.habit.R;

public class QuickActionPopup {
	private final View anchor;
	private final PopupWindow popupWindow;
	private final WindowManager windowManager;
	private View contentView;
	/**
	 * When null, prepareWindow gives the window an empty BitmapDrawable instead.
	 */
	private Drawable background = null;
	/**
	 * Both arrows are looked up by setContentView, and updateArrow reads both, so the content
	 * layout needs both ids.
	 */
	private View arrowDown;
	private View arrowUp;

	public QuickActionPopup(final View anchor) {
		this.anchor = anchor;
		popupWindow = new PopupWindow(anchor.getContext());

		// ACTION_OUTSIDE reaches this interceptor because prepareWindow makes the window
		// outside-touchable; consuming the event closes the popup.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();

					return true;
				}

				return false;
			}
		});

		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

		// Runs at the end of the constructor, so an override sees anchor, popupWindow and
		// windowManager set, but the subclass's own field initializers have not run yet.
		onInit();
	}

	/**
	 * Shows the arrow named by arrowId and hides the other. It moves the shown arrow by its left
	 * margin so its center lands on requestedX, clamped to 0 and dropDownWidth - arrowWidth. For
	 * example, with width 200 and arrow 20, requestedX 195 gives 185, which is pulled back to 180;
	 * requestedX 5 gives -5, which is raised to 0.
	 */
	private void updateArrow(final int arrowId, final int requestedX, final int dropDownWidth) {
		final View showArrow = (arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
		final View hideArrow = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;

		final int arrowWidth = showArrow.getMeasuredWidth();

		int arrowX = requestedX - arrowWidth / 2;

		//keep the arrow inside the popup
		if (dropDownWidth - arrowX < arrowWidth) {
			arrowX = dropDownWidth - arrowWidth;
		}

		// Checked after the right-edge clamp, so a popup narrower than the arrow still ends at
		// margin 0.
		if (arrowX < 0) {
			arrowX = 0;
		}

		((ViewGroup.MarginLayoutParams) showArrow.getLayoutParams()).leftMargin = arrowX;

		showArrow.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	protected void onInit() {}

	public void setContentView(final int id) {
		final LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the root's XML layout params are dropped; showAt sets
		// wrap-content params before measuring.
		setContentView(inflater.inflate(id, null));
	}

	/**
	 * x and y are offsets from the anchor's left edge, and from its bottom edge (or its top edge
	 * when the popup opens above).
	 */
	public void showAt(final int x, final int y) {
		prepareWindow();

		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		//set the popup window contentView size so we can get its dimensions
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final int dropDownWidth  = contentView.getMeasuredWidth();
		final int dropDownHeight = contentView.getMeasuredHeight();

		final int displayWidth  = windowManager.getDefaultDisplay().getWidth();
		final int displayHeight = windowManager.getDefaultDisplay().getHeight();

		//check dropdown width to prevent it from going out of screen
		int dropDownX = anchorRect.left + x;
		// Flips to end near the anchor's right edge when the popup would pass the screen's right
		// edge. For example, with display 480, anchor 400 to 460, width 200 and x 0, the start of
		// 400 leaves only 80, so the popup moves to 460 - 200 = 260.
		if (dropDownWidth > displayWidth - dropDownX) {
			dropDownX = anchorRect.right - dropDownWidth - x;

			if (dropDownX < 0) {
				dropDownX = 0;
			}
		}

		int arrowId;

		//check dropdown height to prevent it from going out of screen
		int dropDownY = anchorRect.bottom + y;
		// Opens above the anchor when there is too little room below, pointing the arrow down. For
		// example, with display height 800, anchor bottom 700 and height 150, only 100 is left, so
		// y becomes anchor top - 150.
		if (dropDownHeight > displayHeight - dropDownY) {
			arrowId  = R.id.arrow_down;

			dropDownY = anchorRect.top - dropDownHeight + y;

			popupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		} else {
			arrowId = R.id.arrow_up;

			popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
		}

		// The anchor's center, converted into x relative to the popup.
		updateArrow(arrowId, anchorRect.centerX() - dropDownX, dropDownWidth);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, dropDownX, dropDownY);
	}

	public void setContentView(final View root) {
		contentView = root;

		popupWindow.setContentView(root);

		arrowDown = contentView.findViewById(R.id.arrow_down);
		arrowUp   = contentView.findViewById(R.id.arrow_up);
	}

	public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	protected void onPrepare() {}

	protected void prepareWindow() {
		if (contentView == null) {
			// setContentView must be called before showing.
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		// Subclass hook, run after the content check and before the window settings below.
		onPrepare();

		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public View getContentView() {
		return contentView;
	}

	public void show() {
		// No offset from the anchor's left and bottom edges.
		showAt(0, 0);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
