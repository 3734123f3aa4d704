/*
 * Runs a bar of five buttons taken from the fragment's layout. onViewCreated wraps each view in a
 * ButtonViewHolder, stores it in buttons and registers this fragment for clicks and long clicks.
 * Each view's tag is its holder, so both handlers get the holder back from the clicked view and
 * pass it to the hosting activity. That activity must implement ButtonBarListener, or the cast
 * fails. configureButton can only run after onViewCreated has filled the slots.
 */
package com.belnebex.android.tabletmeasure.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.data.UnitSettings;

public class ButtonBar extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    public static interface ButtonBarListener {

        public void onButtonClick(ButtonViewHolder button);
        public void onButtonLongClick(ButtonViewHolder button);
    }

    public static final class ButtonViewHolder {

        /**
         * This holds the kind value that UnitSettings.buttonKinds gave for this slot, not the
         * slot's position in buttons.
         */
        public final int index;
        public final View view;
        public final TextView text;
        public final ImageView icon;

        public ButtonViewHolder(View view, int index) {
            this.view = view;
            this.index = index;

            // The tag lets onClick and onLongClick map a clicked view back to this holder without
            // a lookup.
            view.setTag(this);

            icon = view.findViewById(R.id.icon);
            text = view.findViewById(R.id.text);

            // This depends on TabletMeasure.onCreate having loaded the typeface first.
            text.setTypeface(TabletMeasure.primaryTypeface);
        }
    }

    public static final int[] buttonIds = {
            R.id.button_bar_btn_0, R.id.button_bar_btn_1, R.id.button_bar_btn_2, R.id.button_bar_btn_3, R.id.button_bar_btn_4 };

    /**
     * Each slot stays null until onViewCreated fills it, in the same order as buttonIds.
     */
    public final ButtonViewHolder[] buttons = new ButtonViewHolder[5];

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_button_bar, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        int[] kinds = UnitSettings.buttonKinds(5);

        for(int index = 0; index < 5; ++index) {
            ButtonViewHolder button = new ButtonViewHolder(view.findViewById(buttonIds[index]), kinds[index]);
            buttons[index] = button;
            button.view.setOnClickListener(this);
            button.view.setOnLongClickListener(this);
        }
    }

    public final void configureButton(int index, int textId, int iconResId) {
        String text = getActivity().getString(textId);
        // index is 1-based; 0 is rejected
        if(index == 0) throw new NullPointerException();
        // Slot 1 maps to buttons[0], so 5 is the highest valid index.
        ButtonViewHolder button = buttons[index - 1];

        button.text.setText(text);
        button.icon.setImageResource(iconResId);

        // The label is set but hidden, so only the icon is visible.
        button.text.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(final View view) {
        ((ButtonBarListener)getActivity()).onButtonClick((ButtonViewHolder)view.getTag());
    }

    @Override
    public final boolean onLongClick(View view) {
        ((ButtonBarListener)getActivity()).onButtonLongClick((ButtonViewHolder)view.getTag());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
