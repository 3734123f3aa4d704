package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

/**
 * This dialog asks the user to select an action for an image. The selected
 * item is passed to the hosting activity through the {@link ImageActionListener}.
 */
public final class ImageActionDialog extends DialogFragment {

    /** Index of the first item in the list */
    public static final int DEFAULT_ITEM = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_image_action_ttl);
        builder.setItems(R.array.dialog_select_image_action_items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions follow the order of the items array: the first maps to the primary
                // action, the second to the secondary one.
                switch (which) {
                    case DEFAULT_ITEM:
                        ((ImageActionListener) getActivity()).onPrimaryAction();
                        break;
                    case DEFAULT_ITEM + 1:
                        ((ImageActionListener) getActivity()).onSecondaryAction();
                        break;
                    // Any extra item added to the array is ignored until a case is added for it.
                    default:
                        break;
                }
            }
        });
        // Cancelling calls neither listener method.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Interface to listen to when an image action is selected.
     */
    public interface ImageActionListener {

        /**
         * Notifies that the primary action was selected by user.
         */
        public void onPrimaryAction();

        /**
         * Notifies that the secondary action was selected by user.
         */
        public void onSecondaryAction();

    }

}
