/*
 * Shows a stored color as the background of a swatch view inside a preference row; setColor may
 * run before or after onCreateView, because onCreateView reapplies the stored color once the row
 * exists.
 */
package com.belnebex.android.tabletmeasure.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belnebex.android.tabletmeasure.R;

public class ColorPreference extends Preference {

    public View preferenceView;
    public int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setColor(int newColor) {
        color = newColor;
        // Before the row is built, only the field changes, and the color waits for onCreateView.
        if(preferenceView != null)
            preferenceView.findViewById(R.id.pref_color_widget_color).setBackgroundColor(newColor);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        preferenceView = super.onCreateView(parent);
        setColor(color);
        return preferenceView;
    }


}
