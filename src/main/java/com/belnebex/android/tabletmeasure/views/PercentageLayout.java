/*
 * Places each child so that its centre sits at a fractional position of the layout's width and
 * height, taken from PercentLayoutParams. Children are measured first at their wrap-content size,
 * and the layout's own size comes from the measure specs.
 */
package com.belnebex.android.tabletmeasure.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentageLayout extends ViewGroup {
	/**
	 * The fractions multiply the parent's size directly, so 0.5 puts the child's centre in the
	 * middle rather than at half a percent.
	 */
	public static final class PercentLayoutParams extends ViewGroup.LayoutParams {
		public final float xPercent;
		public final float yPercent;

		public PercentLayoutParams(float xPercent, float yPercent) {
			super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.xPercent = xPercent;
			this.yPercent = yPercent;
		}
	}

	public PercentageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		int parentWidth = getWidth();
		int parentHeight = getHeight();
		for (int i = 0, n = getChildCount(); i < n; ++i) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Children whose params are not PercentLayoutParams get no layout call here.
			if (lp instanceof PercentLayoutParams) {
				// Center the child on its relative position within the parent
				l = (int) (((PercentLayoutParams) lp).xPercent * parentWidth - child.getMeasuredWidth() / 2);
				t = (int) (((PercentLayoutParams) lp).yPercent * parentHeight - child.getMeasuredHeight() / 2);
				child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured before anything else so that their measured sizes are ready when
		// onLayout centres them.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
