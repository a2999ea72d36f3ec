/*
 * Fills the shared widget layout for one habit: the good or bad state icon, the title, and one
 * coloured mark per entry of the habit's event views. Click handling is left to subclasses through
 * four hooks, so the same binding can route taps to whatever component a subclass chooses. The
 * pressed flag decides which hooks are used. When unpressed, the event line shows and the
 * container is wired to show; when pressed, the yes/no buttons show and the container is wired to
 * hide.
 */
package com.lorronex.habit.appwidget;

import android.view.View;
import android.widget.RemoteViews;

import com.lorronex.habit.R;
import com.lorronex.habit.model.HabitView;

public abstract class BaseWidgetRenderer {
	private static final int weekday0Ids[] = { 
		R.id.weekday_0_white, 
		R.id.weekday_0_green, 
		R.id.weekday_0_red 
	};

	private static final int weekday1Ids[] = { 
		R.id.weekday_1_white, 
		R.id.weekday_1_green, 
		R.id.weekday_1_red 
	};

	private static final int weekday2Ids[] = { 
		R.id.weekday_2_white, 
		R.id.weekday_2_green, 
		R.id.weekday_2_red 
	};

	private static final int weekday3Ids[] = { 
		R.id.weekday_3_white, 
		R.id.weekday_3_green, 
		R.id.weekday_3_red 
	};

	private static final int weekday4Ids[] = { 
		R.id.weekday_4_white, 
		R.id.weekday_4_green, 
		R.id.weekday_4_red 
	};

	private static final int weekday5Ids[] = { 
		R.id.weekday_5_white, 
		R.id.weekday_5_green, 
		R.id.weekday_5_red 
	};

	private static final int weekday6Ids[] = { 
		R.id.weekday_6_white, 
		R.id.weekday_6_green, 
		R.id.weekday_6_red 
	};

	/**
	 * Row i holds the white, green and red mark views of slot i, in that order. eventViews may
	 * have at most seven entries, or the lookup below runs past the table.
	 */
	private static final int weekdayIds[][] = { 
		weekday0Ids, 
		weekday1Ids, 
		weekday2Ids, 
		weekday3Ids, 
		weekday4Ids, 
		weekday5Ids, 
		weekday6Ids 
	};

	public void bindHabit(RemoteViews parent, HabitView habit, boolean isPressed) {
		// With no habit the container is hidden and nothing else is touched, so no click intents
		// are set.
		if (habit == null) {
			parent.setViewVisibility(R.id.appwidget_container, View.GONE);
		}
		else {
			parent.setViewVisibility(R.id.appwidget_container, View.VISIBLE);
			parent.setImageViewResource(R.id.appwidget_habit_state, habit.good ? R.drawable.appwidget_state_good : R.drawable.appwidget_state_bad);
			parent.setTextViewText(R.id.appwidget_habit_title, habit.displayName);

			for (int i = 0; i < habit.eventViews.length; i++) {
				int[] weekdays = weekdayIds[i];

				HabitView.EventState state = habit.eventViews[i].state;
				
				// Exactly one of the three marks stays visible: GOOD shows green, BAD shows red,
				// and any other state shows white.
				switch (state) {
					case GOOD:
						parent.setViewVisibility(weekdays[0], View.GONE);
						parent.setViewVisibility(weekdays[1], View.VISIBLE);
						parent.setViewVisibility(weekdays[2], View.GONE);
						break;
					case BAD:
						parent.setViewVisibility(weekdays[0], View.GONE);
						parent.setViewVisibility(weekdays[1], View.GONE);
						parent.setViewVisibility(weekdays[2], View.VISIBLE);
						break;
					default:
						parent.setViewVisibility(weekdays[0], View.VISIBLE);
						parent.setViewVisibility(weekdays[1], View.GONE);
						parent.setViewVisibility(weekdays[2], View.GONE);
						break;
				}
			}
			
			long habitId = habit.id;
	
			if (isPressed) {
				parent.setViewVisibility(R.id.appwidget_eventline, View.GONE);
				parent.setViewVisibility(R.id.appwidget_actions, View.VISIBLE);
	
				setHideAction(parent, R.id.appwidget_container, habitId);
				setYesAction(parent, R.id.appwidget_btn_yes, habitId);
				setNoAction(parent, R.id.appwidget_btn_no, habitId);
			}
			else {
				parent.setViewVisibility(R.id.appwidget_eventline, View.VISIBLE);
				parent.setViewVisibility(R.id.appwidget_actions, View.GONE);
	
				setShowAction(parent, R.id.appwidget_container, habitId);
			}
		}
	}
	
	protected abstract void setShowAction(RemoteViews parent, int viewId, long habitId) ;


	protected abstract void setNoAction(RemoteViews parent, int viewId, long habitId) ;

	protected abstract void setYesAction(RemoteViews parent, int viewId, long habitId) ;

	protected abstract void setHideAction(RemoteViews parent, int viewId, long habitId) ;
}
