package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belnebex.android.tabletmeasure.R;

/**
 * Asks whether a new memo is a text or an audio memo and passes the choice to the host activity,
 * which must implement MemoTypeListener.
 */
public final class MemoTypeDialog extends DialogFragment {

    /**
     * The host activity must implement this; otherwise the cast in onClick throws
     * ClassCastException.
     */
    public interface MemoTypeListener {
        void onMemoTypeSelected(boolean isAudio);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_memo_type_ttl);
        // The items array holds the text entry first, then the audio entry.
        builder.setItems(R.array.dialog_select_memo_type_items, new DialogInterface.OnClickListener() {
            // Position 1 means audio; any other position, including 0, means text.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MemoTypeListener) getActivity()).onMemoTypeSelected(which == 1);
            }
        });
        // Cancelling calls no listener method.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
