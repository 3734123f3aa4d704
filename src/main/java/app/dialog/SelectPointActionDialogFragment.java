/*
 * Shows a list of actions for one campaign point, taken from an array resource, and maps the
 * tapped row to one of three PointActionListener callbacks on the host activity, passing the
 * position from the "i" argument.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

public final class SelectPointActionDialogFragment extends DialogFragment {
    /**
     * Implemented by the host activity, which must do so, or the cast in the click handler throws;
     * each method receives the point position, not the row index.
     */
    public interface PointActionListener {
        void onFirstAction(int pos);
        void onSecondAction(int pos);
        void onThirdAction(int pos);
    }

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_campaign_point_action_ttl);
        // Tapping a row closes the dialog as well as calling back. Only rows 0 to 2 map to
        // callbacks, so any further item in the array would just close the dialog.
        builder.setItems(R.array.dialog_select_campaign_point_action_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                int pos = getArguments().getInt("i");

                switch (which) {
                    case 0:
                        ((PointActionListener) getActivity()).onFirstAction(pos);
                        break;
                    case 1:
                        ((PointActionListener) getActivity()).onSecondAction(pos);
                        break;
                    case 2:
                        ((PointActionListener) getActivity()).onThirdAction(pos);
                        break;
                }
            }
        });
        // Cancelling closes the dialog without any callback.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
