/*
 * Builds a zip archive from one stored campaign and offers it through a share chooser.
 * onPreExecute shows a progress dialog on the UI thread. doInBackground loads the campaign and its
 * points from the database, then writes a campaign.json entry plus a background entry copied from
 * the campaign's background file. onPostExecute dismisses the dialog and either starts the share
 * chooser or shows a failure message. fileName is set in doInBackground and read in onPostExecute,
 * so it is only valid after the background step has run.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.activities.Main;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.service.FileProvider;

import app.data.Campaign;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import util.ExportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports a campaign to a zip file and shares it.
 * UI: Progress dialog
 */
public final class SendCampaignTask extends AsyncTask<Void, Void, Boolean> {

	public final Main activity;
	public final int campaignId;

	public ProgressDialog progressDialog;

	/**
	 * Name of the zip written in the app files directory; it is also the last path segment of the
	 * shared content URI.
	 */
	public String fileName;

	public SendCampaignTask(final Main activity, final int campaignId) {
		this.activity = activity;
		this.campaignId = campaignId;
	}

	@Override
	public final void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.main_campaign_dataset_export_in_progress);
		progressDialog.show();
	}

	@Override
	public final Boolean doInBackground(final Void... params) {
		final CampaignDatabase database = TabletMeasure.getDatabase(activity);
		final Campaign campaign = database.getCampaign(campaignId);
		final ArrayList<CampaignPoint> points = database.getCampaignPoints(campaignId);

		// Name the export file after the campaign
		final String name = campaign.name;
		final String backgroundFileName = campaign.backgroundFilename;
		// Slashes are replaced so the name stays a single file name, e.g. campaign "A/B" becomes
		// "A_B.tmc".
		fileName = (name.replace('/', '_') + ".tmc");

		final File cacheFile = new File(activity.getFilesDir(), fileName);
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipOutputStream = null;

		try {
			fileOutputStream = new FileOutputStream(cacheFile);
			zipOutputStream = new ZipOutputStream(fileOutputStream);

			ZipEntry entry = new ZipEntry("campaign.json");
			zipOutputStream.putNextEntry(entry);

			// Write the campaign file
			JSONObject dataset = new JSONObject();
			try {
				dataset.put("version", 1);

				final Point size = new Point();
				// The current display size is stored alongside the point positions.
				activity.getWindowManager().getDefaultDisplay().getSize(size);
				dataset.put("screen_width", size.x);
				dataset.put("screen_height", size.y);

				dataset.put("id", campaign.id);
				dataset.put("name", campaign.name);
				// The date is stored as milliseconds since the epoch.
				dataset.put("date", campaign.date.getTime());

				dataset.put("background_filename", backgroundFileName);

				final float[] backgroundMatrixValues = new float[9];
				// The background transform is flattened into its nine matrix values in row-major
				// order.
				campaign.backgroundTransform.getValues(backgroundMatrixValues);
				JSONArray backgroundMatrixElements = new JSONArray();
				for (int i = 0; i < 9; i++) {
					backgroundMatrixElements.put(backgroundMatrixValues[i]);
				}
				dataset.put("background_transform", backgroundMatrixElements);

				JSONArray measurePoints = new JSONArray();
				for (final CampaignPoint point : points) {
					JSONObject pointJSON = new JSONObject();

					pointJSON.put("id", point.id);
					pointJSON.put("type", point.type.toString());
					pointJSON.put("pos_x", point.posX);
					pointJSON.put("pos_y", point.posY);

					pointJSON.put("data", point.data.toString());

					measurePoints.put(pointJSON);
				}
				dataset.put("points", measurePoints);

				// toString(2) pretty-prints the JSON with an indent of two spaces.
				zipOutputStream.write(dataset.toString(2).getBytes());

			} catch (JSONException ignored) {
			}

			// dataset done, stream it to the file
			zipOutputStream.closeEntry();

			// Write the background file
			entry = new ZipEntry("background");
			zipOutputStream.putNextEntry(entry);

			// Stream the background bitmap
			FileInputStream bitmapFileInputStream = null;
			try {
				bitmapFileInputStream = new FileInputStream(backgroundFileName);

				int length;
				final byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks until read returns no more data.
				while ((length = bitmapFileInputStream.read(buffer)) > 0) {
					zipOutputStream.write(buffer, 0, length);
				}

			} catch (final IOException e) {
				// A missing or unreadable background file fails the whole export and removes the
				// partial zip; the outer finally still closes both streams.
				cacheFile.delete();
				return false;

			} finally {
				if (bitmapFileInputStream != null) {
					try {
						bitmapFileInputStream.close();
					} catch (Exception ignored) {
					}
				}
			}

			zipOutputStream.closeEntry();

			return true;

		} catch (final IOException e) {
			e.printStackTrace();
			cacheFile.delete();
			return false;

		} finally {
			// Closing the zip stream writes the archive's central directory, so it is closed
			// before the underlying file stream.
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public final void onPostExecute(final Boolean success) {
		progressDialog.dismiss();
		// success is false after an IOException, and in that case no share intent is built.
		if (success) {

			final Intent mailIntent = new Intent(Intent.ACTION_SEND);
			// The attachment is addressed through the app FileProvider's content URI under the
			// campaign path, not through the raw file path.
			final Uri attachment = Uri.parse(FileProvider.contentUri + "/campaign/" + fileName);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.main_campaign_export_share_subject));
			mailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.main_campaign_export_share_text));
			mailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
			mailIntent.setType("application/zip");
			activity.startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.main_campaign_export_share_selector)));

		} else {
			ExportUtils.showMessage(activity, R.string.main_campaign_export_failed);
		}
	}

}
