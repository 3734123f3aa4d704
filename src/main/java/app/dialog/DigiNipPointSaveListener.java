/*
 * Turns the typed target into a JSON object with the key "t" and passes it, tagged DIGINIP, to the
 * host activity's PointSaveListener together with the "c" archive bundle from the dialog's
 * arguments.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import app.data.Sensor.SensorType;
import app.dialog.CampaignPointDetailsFragment.PointSaveListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class DigiNipPointSaveListener implements DialogInterface.OnClickListener {

    public final CampaignPointDetailsFragment dialog;
    public final EditText textField;

    public DigiNipPointSaveListener(CampaignPointDetailsFragment dialog, EditText textField) {
        this.dialog = dialog;
        this.textField = textField;
    }

    @Override
    public void onClick(DialogInterface iface, int which) {
        JSONObject data = new JSONObject();

        double targetVal;
        try {
            // Text that is not a number, including an empty field, is saved as 0; "12.5" is saved
            // as 12.5.
            targetVal = Double.parseDouble(textField.getText().toString());
        } catch (NumberFormatException e) {
            targetVal = 0;
        }

        try {
            // org.json rejects NaN and infinities with a JSONException, which is swallowed here,
            // so input such as "NaN" sends an object without "t".
            data.put("t", targetVal);
        } catch (JSONException ignore) {}

        ((PointSaveListener) dialog.getActivity()).onPointSave(SensorType.DIGINIP, data, dialog.getArguments().getBundle("c"));
    }
}
