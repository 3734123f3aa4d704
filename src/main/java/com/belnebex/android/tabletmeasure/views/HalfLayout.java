/*
 * Lays children out as a LinearLayout does, but afterwards remeasures every child to an exact,
 * equal share of the offered width, counting only children that are not GONE.
 */
package com.belnebex.android.tabletmeasure.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HalfLayout extends LinearLayout {
	public HalfLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		int visible = 0;
		for (int i = count - 1; i >= 0; --i) {
			if (getChildAt(i).getVisibility() != View.GONE) {
				visible++;
			}
		}
		if (visible == 0) {
			// With no visible children the divisor becomes 1, so the width is never divided by
			// zero.
			visible = 1;
		}
		// Split the width evenly between the visible children
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / visible, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
