/*
 * Imports a campaign from a zip archive given by URI, off the UI thread. doInBackground reads the
 * first entry as JSON, rescales the stored background transform to this screen, and inserts the
 * campaign and its points into the database. It then copies the second entry into a new background
 * file. Any exception rolls back the rows and file created so far and yields a null id.
 * onPreExecute shows a progress dialog, which onPostExecute dismisses before it either opens the
 * imported campaign or shows a failure message.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.data.Campaign;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import app.data.Sensor;
import app.fragments.CampaignFragment;
import util.ExportUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampaignImportTask extends AsyncTask<Void, Void, Integer> {
    public final Uri uri;
    public final Main main;
    public ProgressDialog progressDialog;

    public CampaignImportTask(Main main, Uri uri) {
        this.main = main;
        this.uri = uri;
    }

    @Override
    public final Integer doInBackground(Void... voids) {
        // Stays null unless every step succeeds; onPostExecute treats null as failure.
        Integer campaignId = null;

        CampaignDatabase db = TabletMeasure.getDatabase(main);

        Campaign campaign = null;
        File pictureFile = null;
        // Points inserted so far are collected so the catch block can delete them if a later step
        // fails.
        ArrayList<CampaignPoint> points = new ArrayList<CampaignPoint>();

        ContentResolver resolver = main.getContentResolver();
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Current display size in pixels, compared below with the display size stored by the
            // exporting device.
            Point metrics = new Point();
            main.getWindowManager().getDefaultDisplay().getSize(metrics);
            is = resolver.openInputStream(uri);
            zis = new ZipInputStream(is);

            // First entry: campaign description in JSON
            zis.getNextEntry();
            byte[] buffer = new byte[10000];
            // A read gives what one chunk of the compressed entry holds, so it is read to its end.
            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            int i;
            while ((i = zis.read(buffer)) > 0) {
                jsonBytes.write(buffer, 0, i);
            }
            JSONObject infoJson = new JSONObject(jsonBytes.toString());

            // Ratio of this display to the exporting one on each axis, e.g. 1920 wide here over
            // 1280 in the file gives 1.5.
            float displayXRatio  = (float)metrics.x / (float)infoJson.getInt("screen_width");
            float displayYRatio = (float)metrics.y / (float)infoJson.getInt("screen_height");

            String name = infoJson.getString("name");
            Date date = new Date(infoJson.getLong("date"));
            pictureFile = Campaign.createBackgroundFile(main);

            Matrix transformationMatrix = new Matrix();
            float[] matrixValues = new float[9];
            // Exactly nine values are read: the 3x3 matrix in the row-major order that setValues
            // expects.
            JSONArray transformJson = infoJson.getJSONArray("background_transform");
            for (int j = 0; j < matrixValues.length; j++)
                matrixValues[j] = (float)transformJson.getDouble(j);
            transformationMatrix.setValues(matrixValues);

            // postScale applies after the stored transform, so the background is stretched to this
            // screen: with ratios 1.5 and 1.25, a point the old matrix maps to (100, 80) lands on
            // (150, 100).
            transformationMatrix.postScale(displayXRatio, displayYRatio);

            // The row stores the picture path while the file is still empty; its bytes are written
            // from the second entry further down.
            campaign = db.insertCampaign(name, date, pictureFile.getAbsolutePath(), transformationMatrix);

            JSONArray pointsJson = infoJson.getJSONArray("points");
            // Reuses i as the loop index; until now it only held the byte count of the last read.
            for (i = 0; i < pointsJson.length(); i++) {
                JSONObject pointJson = pointsJson.getJSONObject(i);
                // valueOf throws on a type name that is not in the enum, which sends the import
                // into the rollback below.
                Sensor.SensorType type = Sensor.SensorType.valueOf(pointJson.getString("type"));
                float posX = (float)pointJson.getDouble("pos_x");
                float posY = (float)pointJson.getDouble("pos_y");
                // The data field is itself a JSON string and is parsed into its own object.
                JSONObject info = new JSONObject(pointJson.getString("data"));

                CampaignPoint point = db.insertCampaignPoint(campaign.id, type, posX, posY, info);
                points.add(point);
            }

            // Second entry: background picture
            zis.getNextEntry();

            // Reuses the same buffer and counter as the JSON entry.
            fileOutputStream = new FileOutputStream(pictureFile);
            while ((i = zis.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, i);
            }

            campaignId = campaign.id;
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back whatever was created before the failure: the campaign row, the background
            // file and each inserted point.
            if (campaign != null) db.deleteCampaign(campaign.id);
            if (pictureFile != null) pictureFile.delete();
            for (CampaignPoint point : points) {
                db.deleteCampaignPoint(point.id);
            }
        } finally {
            // Each close is guarded separately, so one failing close does not skip the others.
            if (is != null) try { is.close(); } catch (Exception e) {}
            if (zis != null) try { zis.close(); } catch (Exception e) {}
            if (fileOutputStream != null) try {  fileOutputStream.close(); } catch (Exception e) {}
        }

        return campaignId;
    }

    @Override
    public final void onPostExecute(Integer campaignId) {
        progressDialog.dismiss();

        if (campaignId != null) {
            ExportUtils.showMessage(main, R.string.main_campaign_import_done);
            main.showFragment(CampaignFragment.newInstance(campaignId), false);
        } else {
            ExportUtils.showMessage(main, R.string.main_campaign_import_failed);
        }
    }

    @Override
    public final void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists when onPostExecute
        // dismisses it.
        progressDialog = new ProgressDialog(main);
        progressDialog.setTitle(R.string.main_campaign_import_in_progress);
        progressDialog.show();
    }
}
