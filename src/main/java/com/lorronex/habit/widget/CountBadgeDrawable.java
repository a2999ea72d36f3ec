/*
 * Draws a number as bold, centered text inside its bounds, using one Paint set up from a dimension
 * resource. setCount swaps the shown string and asks the host to redraw; draw measures the current
 * text on every call and places its baseline from the text height and the bounds.
 */
package com.lorronex.habit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lorronex.habit.R;

/**
 * Count badge drawable.
 */
public class CountBadgeDrawable extends Drawable {
	private final Paint paint;
	private final Rect textBounds = new Rect();

	/**
	 * Shown until the first setCount call.
	 */
	private String text = "1";

	public CountBadgeDrawable(final Context context) {
		paint = new Paint();
		paint.setAlpha(255);
		paint.setColor(0xFF777777);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(context.getResources().getDimension(R.dimen.today_icon_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCount(final int count) {
		text = Integer.toString(count);

		invalidateSelf();
	}

	@Override
	public void draw(final Canvas canvas) {
		paint.getTextBounds(text, 0, text.length(), textBounds);

		// Height of the glyph box of the current text. For example, h = 20 with bounds.bottom = 40
		// puts the baseline at (20 + 40 + 1) / 2 = 30.5, and bounds.right = 41 gives x = 20
		// through integer division.
		final int h = textBounds.bottom - textBounds.top;

		final Rect bounds = getBounds();

		canvas.drawText(text, bounds.right / 2, (h + bounds.bottom + 1) / 2f, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(final int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {}
}
