package app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import app.data.Campaign;

/**
 * Loads a campaign's background file off the UI thread, scaled down by powers of two to no less
 * than the screen's larger side, into the picture view with the campaign's matrix; then hides the
 * progress view, or shows the placeholder when the file gives no picture.
 */
public final class PdfImageTask extends AsyncTask<Void, Void, Bitmap> {
    public final ImageView imageView;
    public final View progressView;
    public final View placeholderView;
    public final String fileName;
    public final Matrix matrix;
    public final int screenSize;

    public PdfImageTask(CampaignFragment fragment) {
        // Takes the views and campaign from the fragment's fields as they are when the task is
        // made.
        this(fragment.backgroundView, fragment.progressView, fragment.placeholderView, fragment.campaign);
    }

    public PdfImageTask(ImageView imageView, View progressView, View placeholderView, Campaign campaign) {
        this.imageView = imageView;
        this.progressView = progressView;
        this.placeholderView = placeholderView;
        this.fileName = campaign.backgroundFilename;
        this.matrix = campaign.backgroundTransform;
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        // Uses the larger side, so the size limit holds in either orientation.
        this.screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public final Bitmap doInBackground(Void... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int size = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still reaches the screen size. A
        // 4000-pixel file on a 1080-pixel screen gets 2 and is decoded at 2000. An unreadable file
        // reports -1, so the loop is skipped and the decode returns null.
        while (size / (options.inSampleSize * 2) >= screenSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(fileName, options);
    }

    @Override
    public final void onPostExecute(Bitmap bitmap) {
        // The progress view hides in both cases; a null bitmap shows the placeholder instead.
        progressView.setVisibility(View.GONE);
        if (bitmap == null) {
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);
            imageView.setImageMatrix(matrix);
        }
    }
}
