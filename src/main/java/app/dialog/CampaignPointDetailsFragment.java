/*
 * Builds an editing dialog for a campaign point's target value. show() packs the sensor type, the
 * point data as a JSON string and an archive bundle into the arguments. onCreateDialog restores
 * the type, prefills an EditText from the "t" value and attaches a type-specific save listener to
 * the OK button. That listener parses the field and hands the result, with the archive bundle, to
 * the host activity's PointSaveListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belnebex.android.tabletmeasure.R;

import app.data.Sensor.SensorType;
import util.ExportUtils;

import org.json.JSONObject;

public final class CampaignPointDetailsFragment extends DialogFragment {
    public interface PointSaveListener {
        void onPointSave(SensorType type, JSONObject data, Bundle archive);
    }

    /**
     * The archive bundle is not read by this class; it is stored under "c" only so that the save
     * listener can return it to the activity together with the edited data.
     */
    public static void show(Activity activity, SensorType type, JSONObject data, Bundle archive) {
        CampaignPointDetailsFragment fragment = (CampaignPointDetailsFragment) Fragment.instantiate(activity, CampaignPointDetailsFragment.class.getName());

        final Bundle args = new Bundle(1);
        // The type travels as its ordinal, so the order of the SensorType constants must be the
        // same when show() runs and when the dialog is rebuilt.
        args.putInt("t", type.ordinal());
        args.putString("d", ExportUtils.toJsonString(data));
        args.putBundle("c", archive);
        fragment.setArguments(args);

        fragment.show(activity.getFragmentManager(), "campaign_point_details");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Types other than DIGIMATIC and DIGINIP reach the default branch and get no dialog.
        SensorType type = SensorType.values()[getArguments().getInt("t")];
        switch (type) {
            case DIGIMATIC: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_campaign_point_details_ttl);

                View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_campaign_point_details_digimatic, null);

                EditText digimaticTarget = content.findViewById(R.id.dialog_campaign_details_digimatic_target);
                JSONObject dataDig = ExportUtils.parseJson(getArguments().getString("d"));
                if (dataDig != null) {
                    // optDouble returns NaN when "t" is missing, so the field would then read
                    // "NaN"; a stored 2 shows as "2.0" through String.valueOf(double).
                    digimaticTarget.setText(String.valueOf(dataDig.optDouble("t")));
                    // Puts the cursor after the prefilled text, so that typing appends to it.
                    digimaticTarget.setSelection(digimaticTarget.getText().length());
                }

                builder.setView(content);
                // The listener keeps the EditText and reads it only on click, so it saves what was
                // typed; the negative button has no listener and discards the edit.
                builder.setPositiveButton(android.R.string.ok, new DigimaticPointSaveListener(this, digimaticTarget));
                builder.setNegativeButton(android.R.string.no, null);

                return builder.create();
            }
            case DIGINIP: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_campaign_point_details_ttl);

                View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_campaign_point_details_diginip, null);

                EditText digiNipTarget = content.findViewById(R.id.dialog_campaign_details_diginip_target);
                JSONObject dataDigNip = ExportUtils.parseJson(getArguments().getString("d"));
                if (dataDigNip != null) {
                    digiNipTarget.setText(String.valueOf(dataDigNip.optDouble("t")));
                    digiNipTarget.setSelection(digiNipTarget.getText().length());
                }

                builder.setView(content);
                builder.setPositiveButton(android.R.string.ok, new DigiNipPointSaveListener(this, digiNipTarget));
                builder.setNegativeButton(android.R.string.no, null);

                return builder.create();
            }
            default:
                return null;
        }

    }
}
