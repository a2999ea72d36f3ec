/*
 * Abstract checkable view for one habit on one day, which draws itself in one of seven states and
 * lets the user change that day's log entry. bind stores the entry and the habit's good flag, and
 * updateState then calls exactly one of the abstract show methods that subclasses use to draw.
 * When an actions listener is set, a click checks the view and opens a popup whose buttons mark
 * the entry done or skipped, delete it, or pass it to the listener for a note. Writes go through
 * an AsyncQueryHandler, whose completion callbacks update the entry and redraw the view. Closing
 * the popup unchecks the view.
 */
package com.lorronex.habit.widget;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.PopupWindow;

import com.lorronex.habit.R;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.util.UiUtils;

public abstract class EventCheckView extends View implements Checkable
{
	/**
	 * Receives the current entry when the note button is pressed.
	 */
	public interface EventActionsListener
	{
		void onEventActions (HabitLog event);
	}
	
	/**
	 * Clears the view's checked state when the popup closes, whichever button or outside tap
	 * closed it.
	 */
	private static final class UncheckOnDismiss implements PopupWindow.OnDismissListener
	{
		private final EventCheckView checkable;

		private UncheckOnDismiss (final EventCheckView checkable)
		{
			this.checkable = checkable;
		}

		public void onDismiss ()
		{
			checkable.setChecked(false);
		}
	}

	/**
	 * Merged into the drawable state while checked, so state-list drawables can show the view as
	 * active while its popup is open.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	/**
	 * Stays null in edit mode, where no content resolver work runs.
	 */
	private AsyncQueryHandler queryHandler;
	private boolean checked;
	private boolean good;
	private HabitLog event;
	private EventActionsListener actionsListener;

	public EventCheckView (Context context)
	{
		super(context);
		
		initQueryHandler(context);
	}

	public EventCheckView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initQueryHandler(context);
	}

	public EventCheckView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initQueryHandler(context);
	}
	
	private void initQueryHandler (Context context)
	{
		// isInEditMode is true in layout previews, which have no usable content provider.
		if (isInEditMode() == false) {
			queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
				@Override
				protected void onDeleteComplete (int token, Object cookie, int result)
				{
					// Replaces the deleted entry with a new one for the same habit and date, with
					// both flags false, so the view draws the unset state.
					event = new HabitLog(event.habitId, event.date, false, false);
					updateState();
				}

				@Override
				protected void onInsertComplete (int token, Object cookie, Uri uri)
				{
					if (uri != null) {
						// Keeps the new row id, so later saves take the update path and
						// deleteEvent has an id to delete.
						event.id = ContentUris.parseId(uri);
					}
					
					updateState();
				}

				@Override
				protected void onUpdateComplete (int token, Object cookie, int result)
				{
					updateState();
				}
			};
		}
	}

	/**
	 * Each refresh calls exactly one of these; the WithNote variants are chosen when the entry has
	 * a non-empty note.
	 */
	protected abstract void showEmpty ();
	protected abstract void showPending ();
	protected abstract void showPendingWithNote ();
	protected abstract void showDone ();
	protected abstract void showDoneWithNote ();
	protected abstract void showMissed ();
	protected abstract void showMissedWithNote ();

	/**
	 * Builds a new popup on every call. The buttons shown depend on the entry's current state, so
	 * the user is only offered changes.
	 */
	private void showActionsPopup (View anchor, final PopupWindow.OnDismissListener listener)
	{
		final QuickActionPopup popup = new QuickActionPopup(anchor);
		popup.setContentView(R.layout.popup_event_actions);
		popup.setOnDismissListener(listener);
		
		View contentView = popup.getContentView();
		Button noteButton = (Button) contentView.findViewById(R.id.habit_action_note);
		Button yesButton = (Button) contentView.findViewById(R.id.habit_action_yes);
		Button skipButton = (Button) contentView.findViewById(R.id.habit_action_skip);
		Button noButton = (Button) contentView.findViewById(R.id.habit_action_no);
		
		View yesDivider = contentView.findViewById(R.id.habit_action_yes_divider);
		View skipDivider = contentView.findViewById(R.id.habit_action_skip_divider);
		View noDivider = contentView.findViewById(R.id.habit_action_no_divider);
		
		noteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View view)
			{
				if (actionsListener != null){
					actionsListener.onEventActions(event);
				}
				popup.dismiss();
			}
		});
		
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View view)
			{
				// Does nothing and keeps the popup open when the entry is already done; otherwise
				// it saves and closes.
				if (event.isDone() == false) {
					event.setDone();
					saveEvent();
					popup.dismiss();
				}
			}
		});
		
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View view)
			{
				if (event.isSkipped() == false) {
					event.setSkipped();
					saveEvent();
					popup.dismiss();
				}
			}
		});
		
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View view)
			{
				// Deletes the stored entry so the day returns to unset. deleteEvent only acts when
				// the entry has an id.
				if (event.isUnset() == false) {
					deleteEvent();
					popup.dismiss();
				}
			}
		});
		
		// Hide unnecessary buttons
		if (event.isDone()) yesButton.setVisibility(View.GONE);
		// An unset entry has no note to edit and nothing to remove.
		if (event.isUnset()) {
			noteButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		}
		if (event.isSkipped()) noButton.setVisibility(View.GONE);
		
		// Show the dividers that fit the visible buttons
		yesDivider.setVisibility(View.GONE);
		skipDivider.setVisibility(View.GONE);
		noDivider.setVisibility(View.GONE);
		
		// For example, an unset entry leaves only yes and no, so only the no divider shows. A done
		// entry leaves note, no and skip, so the skip and no dividers show. A skipped entry leaves
		// note, yes and skip, so the yes and skip dividers show.
		if (UiUtils.allVisible(yesButton, noButton)){
			noDivider.setVisibility(View.VISIBLE);
		} else if (UiUtils.allVisible(noteButton, yesButton, skipButton)){
			yesDivider.setVisibility(View.VISIBLE);
			skipDivider.setVisibility(View.VISIBLE);
		} else if (UiUtils.allVisible(noteButton, noButton, skipButton)){
			skipDivider.setVisibility(View.VISIBLE);
			noDivider.setVisibility(View.VISIBLE);
		} 

		popup.show();
	}
	
	private void updateState ()
	{
		// The log adapters bind null for days after today.
		if (event == null){
			showEmpty();
		} else {
			boolean hasNote = (TextUtils.isEmpty(event.note) == false);
			
			// The done check runs first, so an entry that matches both is drawn as done. Both
			// checks receive the habit's good flag.
			if (event.matchesDone(good)) {
				if (hasNote){
					showDoneWithNote();
				} else {
					showDone();
				}
			} else if (event.matchesSkipped(good)){
				if (hasNote){
					showMissedWithNote();
				} else {
					showMissed();
				}
			} else if (hasNote){
				showPendingWithNote();
			} else {
				showPending();
			}
		}
	}
	
	private void saveEvent ()
	{
		// An id of 0 means the entry was never stored, so it is inserted through NO_NOTIFY_URI;
		// otherwise its own row is updated.
		if (event.id == 0) {
			queryHandler.startInsert(0, null, HabitLogTable.NO_NOTIFY_URI, event.toContentValues());
		} else {
			queryHandler.startUpdate(0, null, event.getUri(false), event.toContentValues(), null, null);
		}
	}
	
	private void deleteEvent(){
		// An entry that was never stored has nothing to delete, so onDeleteComplete does not run
		// and the view keeps its state.
		if (event.id != 0){
			queryHandler.startDelete(0, null, event.getUri(false), null, null);
		}
	}
	
	/**
	 * The adapters call this on every row bind, which replaces the entry and redraws the view at
	 * once.
	 */
	public void bind (HabitLog event, boolean good)
	{
		this.event = event;
		this.good = good;
	
		updateState();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent accessibilityEvent)
	{
		// The checked flag is added only when super has not already handled the event.
		boolean returnVal = super.dispatchPopulateAccessibilityEvent(accessibilityEvent);
		if (!returnVal) {
			accessibilityEvent.setChecked(checked);
		}
		return returnVal;
	}

	@Override
	public boolean isChecked ()
	{
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState (int extraSpace)
	{
		// Reserves one extra slot for state_checked before it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked (boolean checked)
	{
		// Skips the drawable refresh when the state does not change.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	public void setOnEventActionsClickListener (EventActionsListener actionsListener)
	{
		this.actionsListener = actionsListener;
		
		// Passing null removes the click handler; the adapters do this for future days.
		if (this.actionsListener != null){
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View view){
					EventCheckView check = (EventCheckView) view;
					PopupWindow.OnDismissListener uncheck = new UncheckOnDismiss(check);
					// The view stays checked while its popup is open, and UncheckOnDismiss clears
					// the check when the popup closes.
					check.setChecked(true);
					check.showActionsPopup(view, uncheck);
				}
			});
		} else {
			setOnClickListener(null);
		}
	}
	
	@Override
	public void toggle ()
	{
		setChecked(!checked);
	}

}
