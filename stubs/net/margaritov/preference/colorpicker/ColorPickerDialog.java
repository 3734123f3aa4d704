// Stand-in for ColorPickerDialog of the colour-picker preference library
// (net.margaritov.preference.colorpicker, not served by any registry): a small dialog built in
// code that shows a row of colour swatches; the user taps one and OK hands it to the listener
// set with setOnColorChangedListener.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Unlike the library's full colour picker, only these eight colours can be chosen. An initial
     * colour outside them fades every swatch, and OK then returns it unchanged.
     */
    private static final int[] SWATCHES = {
            Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.WHITE
    };

    private OnColorChangedListener listener;
    private int color;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        final LinearLayout row = new LinearLayout(context);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (final int swatch : SWATCHES) {
            View view = new View(context);
            view.setBackgroundColor(swatch);
            // The chosen swatch is shown at full strength, the others faded.
            view.setAlpha(swatch == color ? 1f : 0.3f);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = swatch;
                    for (int i = 0; i < row.getChildCount(); i++) {
                        row.getChildAt(i).setAlpha(row.getChildAt(i) == v ? 1f : 0.3f);
                    }
                }
            });
            row.addView(view, new LinearLayout.LayoutParams(0, size, 1f));
        }
        setView(row);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorChanged(color);
                        }
                    }
                });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
