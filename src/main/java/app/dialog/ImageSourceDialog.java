package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

/**
 * This dialog asks the user for one of two source options for retrieving an
 * image. The selected item is passed to the hosting activity through the
 * {@link ImageSourceListener}.
 */
public final class ImageSourceDialog extends DialogFragment {

    /** Index of the first item in the list */
    public static final int DEFAULT_ITEM = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_image_source_ttl);
        builder.setItems(R.array.dialog_select_image_source_items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first entry of the items array is the primary source and the second the
                // secondary one; reordering the array swaps them.
                switch (which) {
                    case DEFAULT_ITEM:
                        ((ImageSourceListener) getActivity()).onPrimarySource();
                        break;
                    case DEFAULT_ITEM + 1:
                        ((ImageSourceListener) getActivity()).onSecondarySource();
                        break;
                    // Positions beyond the second are ignored silently.
                    default:
                        break;
                }
            }
        });
        // Cancelling sends nothing to the activity.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Interface to listen to the image source selected event by user.
     */
    public interface ImageSourceListener {

        /**
         * Notifies that the primary source was selected by user.
         */
        public void onPrimarySource();

        /**
         * Notifies that the secondary source was selected by user.
         */
        public void onSecondarySource();

    }

}
