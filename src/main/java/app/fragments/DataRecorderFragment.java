/*
 * Shows the data-recorder page: it formats a recording start date and an end date onto two
 * buttons, hands date picking to the host activity, and resets the status line and control button
 * each time the page starts. onCreate must run before onCreateView, because the button labels use
 * the startDate, endDate and dateFormat that onCreate sets. The host activity has to implement
 * DateSelectionListener, since both date buttons cast it to that type when clicked.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import util.ExportUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataRecorderFragment extends Fragment implements Page {

    /**
     * Implemented by the host activity; each method receives the date currently shown, so a picker
     * can open on that value.
     */
    public interface DateSelectionListener {

        void pickEndDate(Date initialDate);

        void pickStartDate(Date initialDate);

    }

    public TextView statusText;

    public Button controlButton;

    public RadioButton startAtRadio;

    public Button startAtDateButton;

    public RadioButton startNowRadio;

    public RadioButton endCountRadio;

    public RadioButton endAtRadio;

    public Button endAtDateButton;

    /**
     * Both dates are set to the moment onCreate runs, so the two date buttons first show the same
     * time.
     */
    public Date startDate;

    public Date endDate;

    public SimpleDateFormat dateFormat;


    @Override
    public final int getPageId() {
        return 16;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pattern is read from a string resource and formatted in the device's default locale.
        dateFormat = new SimpleDateFormat(getString(R.string.data_recorder_date_format));

        startDate = new Date();
        endDate = new Date();

        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_data_recorder, container, false);

        statusText = view.findViewById(R.id.data_recorder_status);

        controlButton = view.findViewById(R.id.data_recorder_control);

        startAtRadio = view.findViewById(R.id.data_recorder_start_at);
        startAtDateButton = view.findViewById(R.id.data_recorder_start_at_date);
        startNowRadio = view.findViewById(R.id.data_recorder_start_now);

        endAtRadio = view.findViewById(R.id.data_recorder_end_at);
        endAtDateButton = view.findViewById(R.id.data_recorder_end_at_date);
        endCountRadio = view.findViewById(R.id.data_recorder_end_count);

        final EditText startEndCountValue = view.findViewById(R.id.data_recorder_start_end_count_value);

        // Clicks only pass the current date on; startDate and endDate are public and are not
        // reassigned anywhere in this class after onCreate.
        startAtDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((DateSelectionListener) getActivity()).pickStartDate(startDate);
            }
        });

        endAtDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((DateSelectionListener) getActivity()).pickEndDate(endDate);
            }
        });

        startAtDateButton.setText(dateFormat.format(startDate));
        endAtDateButton.setText(dateFormat.format(endDate));

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the page always shows the not-recording status
        // and the start label.
        statusText.setText(R.string.data_recorder_not_recording);
        controlButton.setText(R.string.data_recorder_control_start);
    }
}
