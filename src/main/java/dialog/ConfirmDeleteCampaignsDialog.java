/*
 * Builds the confirmation alert for deleting the checked campaigns and datasets. Only the OK
 * button reaches the host, by casting getActivity() to ConfirmListener at click time, so a host
 * without the interface fails with ClassCastException only when OK is pressed; Cancel has no
 * listener and just dismisses.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

/**
 * Asks before the checked campaigns and datasets are deleted; OK is passed to the host activity,
 * which must implement ConfirmListener.
 */
public final class ConfirmDeleteCampaignsDialog extends DialogFragment {

    /**
     * The host activity implements this and does the actual deletion when OK is pressed.
     */
    public interface ConfirmListener {
        void deleteSelectedDatasets();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_campaigns_ttl);
        builder.setMessage(R.string.dialog_confirm_delete_campaigns_msg);
        // The activity is looked up at click time, not captured here, so the click goes to
        // whichever activity hosts the fragment then.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((ConfirmListener) getActivity()).deleteSelectedDatasets();
            }
        });
        // A null listener is enough, because an AlertDialog button dismisses the dialog after any
        // click.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
