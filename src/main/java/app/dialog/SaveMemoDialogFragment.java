/*
 * Lets the user edit a memo text and returns it to the host activity's SaveMemoListener, together
 * with the isSidesetup flag given to show(). show() sets the "n" and "i" arguments; the dialog
 * never reads the flag itself and only carries it through to the callback. The memo is confirmed
 * with the OK button or with the keyboard's editor action.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;

public final class SaveMemoDialogFragment extends DialogFragment {

    public interface SaveMemoListener {
        void onMemoSaved(String name, boolean isSidesetup);
    }

    /**
     * The tag "save_memo" identifies this fragment in the activity's FragmentManager.
     */
    public static void show(Activity activity, String name, boolean isSidesetup) {
        SaveMemoDialogFragment fragment = (SaveMemoDialogFragment) Fragment.instantiate(activity, SaveMemoDialogFragment.class.getName());

        final Bundle args = new Bundle(2);
        args.putString("n", name);
        // Stored so that it survives until the callback; both confirm paths read it back from the
        // arguments at click time.
        args.putBoolean("i", isSidesetup);
        fragment.setArguments(args);

        fragment.show(activity.getFragmentManager(), "save_memo");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_save_memo_ttl);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_memo, null);
        final EditText nameInput = content.findViewById(R.id.dialog_save_memo_text);
        // A null name shows as an empty field; the cursor is then moved after the prefilled text.
        nameInput.setText(getArguments().getString("n"));
        nameInput.setSelection(nameInput.getText().length());
        // Any editor action saves the memo. This path is outside the dialog buttons, so it hides
        // the keyboard and calls dismiss() itself; returning true consumes the action.
        nameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String memo = nameInput.getText().toString();
                ((SaveMemoListener) getActivity()).onMemoSaved(memo, getArguments().getBoolean("i"));
                dismiss();
                return true;
            }
        });
        builder.setView(content);
        // The dialog closes on its own after this click, and the memo text is passed as typed,
        // even when it is empty.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String name = nameInput.getText().toString();
                ((SaveMemoListener) getActivity()).onMemoSaved(name, getArguments().getBoolean("i"));
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        return builder.create();
    }
}
