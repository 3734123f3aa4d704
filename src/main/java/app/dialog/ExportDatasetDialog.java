/*
 * Builds the same text-field dialog for a dataset, prefilled from argument "f". OK passes the
 * typed name and the int argument "i" to the host activity's exportCampaignDataset, and Cancel
 * only closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belnebex.android.tabletmeasure.R;

/**
 * Asks for the file name of a dataset export, prefilled from argument "f"; the dataset id is
 * argument "i". The host activity must implement ExportListener.
 */
public final class ExportDatasetDialog extends DialogFragment {

    /**
     * The second parameter receives whatever int argument "i" holds, read when OK is tapped.
     */
    public interface ExportListener {
        void exportCampaignDataset(String fileName, int campaignId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_export_campaign_dataset_ttl);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_export_campaign_dataset, null);
        final EditText nameInput = content.findViewById(R.id.dialog_export_campaign_dataset_text);
        nameInput.setText(getArguments().getString("f"));
        // Puts the cursor after the prefilled name, so typing extends it.
        nameInput.setSelection(nameInput.getText().length());
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Both the host activity and argument "i" are read at click time, not when the dialog
            // is built. A host without ExportListener throws ClassCastException here.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((ExportListener) getActivity()).exportCampaignDataset(nameInput.getText().toString(), getArguments().getInt("i"));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
