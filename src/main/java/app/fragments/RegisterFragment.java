/*
 * Registration page with one phone-number field. Any editor action on the field hides the soft
 * keyboard and tells the hosting activity, which must implement RegisterListener, that the number
 * was submitted.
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

import util.ExportUtils;
import com.belnebex.android.tabletmeasure.R;

public final class RegisterFragment extends Fragment implements Page {
    public static interface RegisterListener {
        void onPhoneNumberSubmitted();
    }

    @Override
    public int getPageId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // inflate layout
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        EditText phoneNumber = v.findViewById(R.id.register_phone_number);
        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flag 0 sets no restriction on hiding, and the field's window token picks the
                // keyboard attached to this window.
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                ((RegisterListener) getActivity()).onPhoneNumberSubmitted();
                // Every action id, including an Enter key event, counts as a submit, and returning
                // true consumes it. The typed text is not passed along because the callback takes
                // no arguments.
                return true;
            }
        });
        return v;
    }
}
