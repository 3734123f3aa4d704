/*
 * Asks for a campaign name, prefilled from the "n" argument, and reports the entered text to the
 * host activity's SaveCampaignListener. Either the OK button or the keyboard's editor action
 * confirms the name, and both deliver the text unchanged, even when it is empty.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;

public final class SaveCampaignDialogFragment extends DialogFragment {

    public interface SaveCampaignListener {
        void onCampaignNameSaved(String name);
    }

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_save_campaign_ttl);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_campaign, null);
        final EditText nameInput = content.findViewById(R.id.dialog_save_campaign_text);
        // A missing "n" shows as an empty field; the cursor is then placed after any prefilled
        // name.
        nameInput.setText(getArguments().getString("n"));
        nameInput.setSelection(nameInput.getText().length());
        // Reacts to every editor action regardless of actionId. Since no dialog button is
        // involved, it hides the soft keyboard and dismisses the dialog itself; returning true
        // marks the action as handled.
        nameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String name = nameInput.getText().toString();
                ((SaveCampaignListener) getActivity()).onCampaignNameSaved(name);
                dismiss();
                return true;
            }
        });
        builder.setView(content);
        // Button clicks close the AlertDialog automatically, so only the callback is needed here.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String name = nameInput.getText().toString();
                ((SaveCampaignListener) getActivity()).onCampaignNameSaved(name);
            }
        });
        // Cancelling closes the dialog without calling onCampaignNameSaved.
        builder.setNegativeButton(android.R.string.no, null);

        return builder.create();
    }
}
