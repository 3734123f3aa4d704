/*
 * Builds a read-out dialog for one campaign point. It loads the point from the database by the "p"
 * argument, shows the point's target value and the measured value decoded from the JSON string in
 * the "d" argument, and offers buttons whose listeners call back into the host activity. The
 * layout and the number of readings shown depend on the point's sensor type: DIGIMATIC shows one
 * reading slot and DIGINIP shows two. The host activity must implement DetailsActionListener,
 * because the button listeners cast it to that type when clicked.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.data.CampaignPoint;
import app.data.MeasurementRecord;
import app.data.SensorReading;
import util.ExportUtils;

import org.json.JSONObject;

public final class CampaignDataDetailsFragment extends DialogFragment {
    /**
     * Implemented by the host activity; both methods receive the point position that the listeners
     * read from the "p" argument at click time.
     */
    public interface DetailsActionListener {
        void measurePoint(int pos);
        void openMemo(int pos);
    }

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Reads the arguments "ro", "p" and "d", so they must be set before the fragment is shown;
     * returns null for any sensor type other than DIGIMATIC and DIGINIP.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read-only removes the measure button.
        final boolean readonly = getArguments().getBoolean("ro");

        // The point's type decides which layout, which text views and which listener pair are
        // used.
        final CampaignPoint point = TabletMeasure.getDatabase(getActivity()).getCampaignPoint(getArguments().getInt("p"));
        switch (point.type) {
            case DIGIMATIC: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_campaign_data_details_ttl);

                View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_campaign_data_details_digimatic, null);

                final CampaignPoint digInpPoint = TabletMeasure.getDatabase(getActivity()).getCampaignPoint(getArguments().getInt("p"));
                TextView txTarget = content.findViewById(R.id.dialog_campaign_data_details_digimatic_target);
                // The target is the "t" entry of the point's data; optDouble gives NaN when it is
                // absent, and the formatting for the point's type is left to
                // ExportUtils.formatValue.
                txTarget.setText(ExportUtils.formatValue(getActivity(), digInpPoint.data.optDouble("t"), digInpPoint.type));

                TextView txMeasured = content.findViewById(R.id.dialog_campaign_data_details_digimatic_measured);
                // When parseJson returns null for "d", the measured field shows the not-available
                // string instead of any readings.
                final JSONObject dataDig = ExportUtils.parseJson(getArguments().getString("d"));
                if (dataDig != null) {
                    final MeasurementRecord recordDig = MeasurementRecord.fromJson(dataDig);
                    SensorReading digData0 = recordDig.readings[0];
                    // Only the first reading slot is shown here; an empty slot prints "-".
                    txMeasured.setText(String.valueOf(digData0 != null ? SensorReading.textFor(digData0, digInpPoint.type, getActivity()) : "-"));
                } else {
                    txMeasured.setText(R.string.dialog_campaign_data_details_diginip_measured_na);
                }

                builder.setView(content);
                if (!readonly) {
                    builder.setPositiveButton(R.string.dialog_campaign_data_details_btn_measure, new DigimaticMeasureListener(this));
                }
                // The memo button is offered whatever "ro" holds; the negative button has no
                // listener and only closes the dialog.
                builder.setNeutralButton(R.string.dialog_campaign_data_details_btn_memo, new DigimaticMemoListener(this));
                builder.setNegativeButton(android.R.string.no, null);

                return builder.create();
            }
            case DIGINIP: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_campaign_data_details_ttl);

                View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_campaign_data_details_diginip, null);

                final CampaignPoint digInpPoint = TabletMeasure.getDatabase(getActivity()).getCampaignPoint(getArguments().getInt("p"));
                TextView txTarget = content.findViewById(R.id.dialog_campaign_data_details_diginip_target);
                txTarget.setText(ExportUtils.formatValue(getActivity(), digInpPoint.data.optDouble("t"), digInpPoint.type));

                TextView txMeasured = content.findViewById(R.id.dialog_campaign_data_details_diginip_measured);
                final JSONObject dataDig = ExportUtils.parseJson(getArguments().getString("d"));
                if (dataDig != null) {
                    final MeasurementRecord recordDig = MeasurementRecord.fromJson(dataDig);
                    SensorReading[] data = recordDig.readings;
                    SensorReading data0 = data[0];
                    SensorReading data1 = data[1];
                    // Both reading slots are joined by " / ", and each empty slot prints "-". With
                    // only the first reading present, the text is that reading's formatted value
                    // followed by " / -".
                    txMeasured.setText(String.valueOf((data0 != null ? SensorReading.textFor(data0, digInpPoint.type, getActivity()) : "-") + " / " + (data1 != null ? SensorReading.textFor(data1, digInpPoint.type, getActivity()) : "-")));
                } else {
                    txMeasured.setText(R.string.dialog_campaign_data_details_diginip_measured_na);
                }

                builder.setView(content);
                if (!readonly) {
                    builder.setPositiveButton(R.string.dialog_campaign_data_details_btn_measure, new DigiNipMeasureListener(this));
                }
                builder.setNeutralButton(R.string.dialog_campaign_data_details_btn_memo, new DigiNipMemoListener(this));
                builder.setNegativeButton(android.R.string.no, null);

                return builder.create();
            }
            default:
                return null;
        }
    }
}
