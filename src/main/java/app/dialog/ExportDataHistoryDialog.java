/*
 * Builds an alert dialog around a text field prefilled from argument "f". OK hands the field's
 * text at that moment to the host activity's exportDataHistory, and Cancel only closes the dialog.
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
 * Asks for the file name of the data history export, prefilled from argument "f". The host
 * activity must implement ExportListener.
 */
public final class ExportDataHistoryDialog extends DialogFragment {

    public interface ExportListener {
        void exportDataHistory(String fileName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_export_data_history_ttl);

        // The view is inflated with no parent because the builder takes it as the dialog's
        // content. The field is final so the OK listener can read it when tapped.
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_export_data_history, null);
        final EditText nameInput = content.findViewById(R.id.dialog_export_data_history_text);
        nameInput.setText(getArguments().getString("f"));
        // Puts the cursor after the prefilled name, so typing extends it.
        nameInput.setSelection(nameInput.getText().length());
        builder.setView(content);
        // The host activity is cast only when OK is tapped; a host that does not implement
        // ExportListener throws ClassCastException then.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((ExportListener) getActivity()).exportDataHistory(nameInput.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
