/*
 * Builds a zip of a campaign dataset in the app's files directory and then offers it for sharing.
 * onPreExecute runs on the UI thread, shows a progress dialog and renders the two campaign bitmaps
 * from the fragment. doInBackground writes a readme, both bitmaps as PNG, one entry per text or
 * audio memo, and a CSV of all measurement records. On an IOException it deletes the partial file
 * and returns false. onPostExecute dismisses the dialog and either launches a share chooser with
 * the file's content URI or shows a failure message.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.service.FileProvider;

import app.data.CampaignDataset;
import app.data.CampaignData;
import app.data.CampaignDatabase;
import app.data.MeasurementRecord;
import app.data.Memo;
import app.fragments.CampaignDatasetFragment;
import util.ExportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DatasetExportTask extends AsyncTask<Void, Void, Boolean> {
    public final int campaignId;
    public final String fileName;
    public final Main main;
    public final CampaignDatasetFragment fragment;

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * Both bitmaps are rendered on the UI thread in onPreExecute and recycled right after
     * compression in doInBackground, so each is used once per run.
     */
    public Bitmap dataBitmap;
    public Bitmap indexBitmap;

    public DatasetExportTask(Main main, CampaignDatasetFragment fragment, int campaignId, String fileName) {
        this.main = main;
        this.fragment = fragment;
        this.campaignId = campaignId;
        this.fileName = fileName;
    }

    @Override
    public final Boolean doInBackground(Void... voids) {
        Boolean fileResult;

        CampaignDatabase db = TabletMeasure.getDatabase(main);
        CampaignDataset campaign = db.getCampaignDataset(campaignId);
        ArrayList<CampaignData> datas = db.getCampaignDataList(campaign.id);
        // Slashes are replaced so the name adds no extra folders to entry paths: "A/B" becomes
        // "A_B" and gives "files/A_B - data.png".
        String campaignName = campaign.name.replace('/', '_');

        // The same fileName later forms the shared content URI, so the two must agree.
        File file = new File(main.getFilesDir(), fileName);

        FileOutputStream fileStream = null;
        ZipOutputStream zipStream = null;

        try {
            fileStream = new FileOutputStream(file);
            zipStream = new ZipOutputStream(fileStream);

            // The readme
            zipStream.putNextEntry(new ZipEntry("readme.txt"));
            String readme = main.getString(R.string.main_campaign_dataset_export_readme);
            // getBytes encodes with the platform default charset.
            zipStream.write(readme.getBytes());
            zipStream.closeEntry();

            // The campaign image
            zipStream.putNextEntry(new ZipEntry("files/" + campaignName + " - data.png"));
            // The quality value 100 is ignored for PNG, which is lossless.
            dataBitmap.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
            dataBitmap.recycle();
            zipStream.closeEntry();

            // The campaign image with the measurement indices
            zipStream.putNextEntry(new ZipEntry("files/" + campaignName + " - index.png"));
            indexBitmap.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
            indexBitmap.recycle();
            zipStream.closeEntry();

            // All memos
            for (int i = 0, count = datas.size(); i < count; i++) {
                CampaignData data = datas.get(i);
                if (data.memoId != null) {
                    Memo memo = db.getMemo(data.memoId);
                    // type 1: text memo, type 2: audio memo
                    if (memo.type == 1) {
                        zipStream.putNextEntry(new ZipEntry("files/" + campaignName +  " - note-text-#" + (i + 1) + ".txt"));
                        String memoString = main.getString(R.string.main_campaign_dataset_export_memo, memo.name, memo.data);
                        zipStream.write(memoString.getBytes());
                        zipStream.closeEntry();
                    } else if (memo.type == 2) {
                        zipStream.putNextEntry(new ZipEntry("files/" + campaignName +  " - note-audio-#" + (i + 1) + ".3gp"));
                        // For audio memos memo.data holds the audio file path; for text memos
                        // above it holds the memo text.
                        FileInputStream speechStream = new FileInputStream(memo.data);
                        try {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = speechStream.read(buffer)) > 0) {
                                zipStream.write(buffer, 0, read);
                            }
                        } finally {
                            // Closed in finally so the input stream is released even if a zip
                            // write throws.
                            speechStream.close();
                        }
                        zipStream.closeEntry();
                    }
                }
            }

            // The datasets in CSV format
            ArrayList<MeasurementRecord> records = new ArrayList<MeasurementRecord>();
            // Every data item contributes a record, whether or not it has a memo.
            for (int i = 0, count = datas.size(); i < count; i++) {
                records.add(MeasurementRecord.fromJson(datas.get(i).data));
            }
            zipStream.putNextEntry(new ZipEntry("files/" + campaignName + " - data.csv"));
            ExportUtils.writeCsv(main, records, zipStream);
            zipStream.closeEntry();

            fileResult = true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the incomplete archive so no broken zip is left behind for sharing.
            file.delete();
            fileResult = false;
        } finally {
            // The zip stream is closed first so it can write the rest of the archive before the
            // file stream closes.
            if (zipStream != null) try {zipStream.close(); } catch (IOException ignored) {}
            if (fileStream != null) try {fileStream.close(); } catch (IOException ignored) {}
        }
        return fileResult;
    }

    @Override
    public final void onPostExecute(Boolean fileResult) {
        progressDialog.dismiss();

        if (fileResult) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The URI is built from FileProvider.contentUri plus the dataset path and fileName,
            // and is passed as the share stream instead of a file path.
            Uri exportFileUri = Uri.parse(FileProvider.contentUri + "/campaign/dataset/" + fileName);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, main.getString(R.string.main_campaign_dataset_export_share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, main.getString(R.string.main_campaign_dataset_export_share_text));
            sendIntent.putExtra(Intent.EXTRA_STREAM, exportFileUri);
            sendIntent.setType("application/zip");
            main.startActivity(Intent.createChooser(sendIntent, main.getString(R.string.main_campaign_dataset_export_share_selector)));
        } else {
            ExportUtils.showMessage(main, R.string.main_campaign_dataset_export_failed);
        }
    }

    @Override
    public final void onPreExecute() {
        progressDialog = new ProgressDialog(main);
        progressDialog.setTitle(R.string.main_campaign_dataset_export_in_progress);
        progressDialog.show();

        // true renders the image with measurement indices and false the plain data image, matching
        // the two PNG entries.
        indexBitmap = fragment.renderBitmap(true);
        dataBitmap = fragment.renderBitmap(false);
    }
}
