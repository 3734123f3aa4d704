/*
 * Draws a vertical bar by stacking copies of a tinted tile bitmap upward from the bottom edge. The
 * bar's height is value divided by maximumValue, times the height above the bottom padding.
 * setColor rebuilds the tile and requests a new layout, because the view's measured width is the
 * tile's width; the two value setters only redraw.
 */
package com.belnebex.android.tabletmeasure.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belnebex.android.tabletmeasure.R;

public class BarGraphView extends View {
	public double value;
	public double maximumValue;
	public Bitmap bitmap;

	public BarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColor(Color.WHITE);
	}

	@Override
	public int getBaseline() {
		// Reporting the full height puts the baseline at the bottom edge, so baseline-aligned
		// neighbours line up with the foot of the bar.
		return getHeight();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (bitmap == null) {
			canvas.drawARGB(0, 0, 0, 0);
		} else {
			float bottomY = getHeight() - getPaddingBottom();
			// If maximumValue is 0 the ratio is infinite and gets clamped below. If value is also
			// 0 it is NaN, no comparison holds, and the loop draws nothing.
			float topY = bottomY - (float) (value * bottomY / maximumValue);
			if (topY < 0) {
				topY = 0;
			}
			if (topY > bottomY) {
				topY = bottomY;
			}
			// Stack the tile bitmap upwards from the bottom until the bar height is reached
			float tileLength = bitmap.getHeight();
			float y = bottomY;
			// Only whole tiles are drawn, so the top can overshoot topY: with bottomY 100, tile
			// height 30 and topY 45, tiles land at 70 and 40.
			while (y > topY) {
				canvas.drawBitmap(bitmap, 0, y -= tileLength, null);
			}
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(bitmap == null ? 0 : bitmap.getWidth(), MeasureSpec.getSize(heightMeasureSpec));
	}

	public void setColor(int color) {
		Bitmap base = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bar_graph_item);
		// Each RGB channel is scaled by the colour's share of 255 and alpha passes through
		// unchanged, so white, as set in the constructor, leaves the tile's colours as they are.
		ColorMatrix cm = new ColorMatrix(new float[] { Color.red(color) / 255f, 0, 0, 0, 0, 0, Color.green(color) / 255f,
				0, 0, 0, 0, 0, Color.blue(color) / 255f, 0, 0, 0, 0, 0, 1f, 0 });
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		matrix.set(cm);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
		new Canvas(bitmap).drawBitmap(base, 0, 0, paint);
		requestLayout();
	}

	public void setMaximumValue(double maximumValue) {
		this.maximumValue = maximumValue;
		invalidate();
	}

	public void setValue(double value) {
		this.value = value;
		invalidate();
	}
}
