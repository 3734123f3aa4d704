/*
 * Shows a title and a message with OK and Cancel buttons. OK calls onResetConfirmed on the host
 * activity, and Cancel closes the dialog with no call.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

/**
 * Asks before every saved measurement is deleted; OK is passed to the host activity, which must
 * implement ResetListener.
 */
public final class ResetDataHistoryDialog extends DialogFragment {

    public interface ResetListener {
        void onResetConfirmed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_data_history_ttl);
        builder.setMessage(R.string.dialog_reset_data_history_msg);
        // This dialog deletes nothing itself; any deletion is left to the host. The host is cast
        // only when OK is tapped, so one that does not implement ResetListener throws
        // ClassCastException then.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((ResetListener) getActivity()).onResetConfirmed();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
