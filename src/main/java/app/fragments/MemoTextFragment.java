/*
 * Edits a text memo through a name field and a content field, filled from the database when an
 * "id" argument is present. Submitting from the content field hides the keyboard and notifies the
 * host, which must implement TextMemoListener. getMemoName returns the typed name, or a generated
 * default when the field is empty.
 */
package app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import app.data.Memo;
import util.ExportUtils;

public final class MemoTextFragment extends Fragment implements Page {

    public interface TextMemoListener {

        void onContentSubmitted();

    }

    public EditText nameEdit;

    public EditText contentEdit;

    /**
     * The "id" key is written only for an existing memo; onCreateView checks for that key to
     * decide whether to load it.
     */
    public static MemoTextFragment newInstance(Memo memo, boolean edit) {
        MemoTextFragment fragment = new MemoTextFragment();

        Bundle args = new Bundle(2);
        if (memo != null) {
            args.putInt("id", memo.id); //$NON-NLS-1$
        }
        args.putBoolean("c", edit); //$NON-NLS-1$
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final int getPageId() {
        return 9;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_memo_text_edit, container, false);

        nameEdit = v.findViewById(R.id.fragment_memo_text_edit_name);
        contentEdit = v.findViewById(R.id.fragment_memo_text_edit_content);
        // Any editor action on the content field, whatever its action id, closes the keyboard and
        // submits.
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent kEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                ((TextMemoListener) getActivity()).onContentSubmitted();

                return true;
            }
        });

        // Loading happens here, so the fields are filled from the database each time the view is
        // created; for a text memo the data field holds the content itself.
        Bundle args = getArguments();
        if (args != null && args.containsKey("id")) { //$NON-NLS-1$
            int memoId = args.getInt("id"); //$NON-NLS-1$
            Memo memo = TabletMeasure.getDatabase(getActivity()).getMemo(memoId);

            nameEdit.setText(memo.name);
            contentEdit.setText(memo.data);
        }

        return v;
    }

    public final String getMemoName() {
        String name = nameEdit.getText().toString();
        // An empty name falls back to the default, requested with true where the audio fragment
        // passes false.
        return "".equals(name) ? Memo.defaultMemoText(getActivity(), true) : name; //$NON-NLS-1$
    }

}
