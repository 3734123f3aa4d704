/*
 * Creates a dataset when asked, then shows the campaign picture with one numbered mark per data
 * row. onCreate inserts the rows if needed and loads the dataset, its data rows, the campaign and
 * its points; refreshPoints joins each data row to its point. Taps and long presses enter edit
 * mode and pass the point id to the listener. setEditMode(false) records a change and rebuilds the
 * marks, and renderBitmap draws the same marks into a bitmap.
 */
package app.fragments;

import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.views.PercentageLayout;

import app.data.Campaign;
import app.data.CampaignData;
import app.data.CampaignDatabase;
import app.data.CampaignDataset;
import app.data.CampaignPoint;
import app.data.MeasurementRecord;
import app.data.SensorReading;
import util.ExportUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One dataset of a campaign: the campaign's picture with its points, each numbered in the order
 * of the dataset's rows and marked when measured. Argument "i" is the dataset id, or with "a" set
 * the campaign on which a new dataset is made.
 */
public final class CampaignDatasetFragment extends Fragment implements Page {

    public interface CampaignDatasetListener {
        void showCampaignData(int pointId);

        void showMonitor(int pointId);

        void showDataHistory(int pointId);

        void goBack();
    }

    public CampaignDatasetListener listener;
    public CampaignDataset dataset;
    public ArrayList<CampaignData> dataList;
    public Campaign campaign;
    public ArrayList<CampaignPoint> points;
    // set once a point's measurement or memo has been stored
    public boolean modified;

    public ImageView backgroundView;
    public PercentageLayout pointsLayout;
    public TextView hintText;

    /**
     * Opens the dataset, or with a null dataset makes a new one on the campaign.
     */
    public static CampaignDatasetFragment newInstance(int campaignId, CampaignDatasetListener listener, CampaignDataset dataset) {
        CampaignDatasetFragment fragment = new CampaignDatasetFragment();
        fragment.listener = listener;
        Bundle b = new Bundle(2);
        b.putInt("i", dataset == null ? campaignId : dataset.id);
        b.putBoolean("a", dataset == null);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public final int getPageId() {
        return 6;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
        // A fragment recreated from saved state has no listener, because only the arguments bundle
        // survives. In that case the host activity is cast, so it must implement
        // CampaignDatasetListener.
        if (listener == null) {
            listener = (CampaignDatasetListener) getActivity();
        }
        CampaignDatabase db = TabletMeasure.getDatabase(getActivity());
        Bundle args = getArguments();
        if (args.getBoolean("a")) {
            // a dataset row and an empty data row per point; the arguments then name the dataset
            int campaignId = args.getInt("i");
            Date date = new Date();
            ContentValues cv = new ContentValues(3);
            cv.put("campaign_id", campaignId);
            // The name is the campaign name, a space and the creation time as yyyyMMdd-HHmmss. The
            // same moment goes into the date column as milliseconds.
            cv.put("name", db.getCampaign(campaignId).name + " " + new SimpleDateFormat("yyyyMMdd-HHmmss").format(date));
            cv.put("date", date.getTime());
            // insert returns the new row id as a long, or -1 when no row is added; the value is
            // cast to int.
            int id = (int) db.helper.getWritableDatabase().insert("CampaignDataset", null, cv);
            // Each point that exists now gets a data row with null data, which the marks show as
            // not measured.
            for (CampaignPoint pt : db.getCampaignPoints(campaignId)) {
                db.insertCampaignData(id, pt.id, date, null, null);
            }
            // Rewriting the arguments makes a later recreation of this fragment open the dataset
            // just made instead of inserting another.
            args.putInt("i", id);
            args.putBoolean("a", false);
        }
        dataset = db.getCampaignDataset(args.getInt("i"));
        dataList = db.getCampaignDataList(dataset.id);
        campaign = db.getCampaign(dataset.campaignId);
        points = db.getCampaignPoints(campaign.id);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campaign, container, false);
        backgroundView = v.findViewById(R.id.fragment_campaign_background);
        pointsLayout = v.findViewById(R.id.fragment_campaign_points);
        hintText = v.findViewById(R.id.fragment_campaign_hint);
        hintText.setText(R.string.campaign_dataset_edit_hint_howto);

        // The picture task gets the picture view, the progress and placeholder views and the
        // campaign; the point marks are laid over it by refreshPoints.
        new PdfImageTask(backgroundView, v.findViewById(R.id.fragment_campaign_progress),
                v.findViewById(R.id.fragment_campaign_placeholder), campaign).execute((Void) null);
        refreshPoints();
        return v;
    }

    /**
     * Linear search that returns the first row for the point, or null when the dataset has none.
     * pointFor searches the campaign's points the same way.
     */
    public final CampaignData dataFor(int pointId) {
        for (CampaignData cd : dataList) {
            if (cd.campaignPointId == pointId) {
                return cd;
            }
        }
        return null;
    }

    public final CampaignPoint pointFor(int id) {
        for (CampaignPoint pt : points) {
            if (pt.id == id) {
                return pt;
            }
        }
        return null;
    }

    /**
     * True while a point's details, measure page or memo are open; false when Main has stored
     * what was measured or written there.
     */
    public final void setEditMode(boolean editMode) {
        if (editMode) {
            hintText.setText(R.string.campaign_dataset_edit_hint_point);
        } else {
            // No shown code sets modified back to false. The marks are rebuilt from dataList as it
            // now stands.
            modified = true;
            refreshPoints();
        }
    }

    /**
     * Rows whose point was deleted from the campaign since have no mark.
     */
    public final void refreshPoints() {
        pointsLayout.removeAllViews();
        // A mark's number is the row's position in dataList plus one, and skipped rows still
        // count. For example, rows for points 10, 11 (deleted) and 12 give marks 1 and 3. A mark
        // is activated when its row has data.
        for (int i = 0; i < dataList.size(); i++) {
            CampaignData cd = dataList.get(i);
            CampaignPoint pt = pointFor(cd.campaignPointId);
            if (pt != null) {
                View v = CampaignFragment.addPointView(pointsLayout, pt, i + 1, cd.data != null);
                v.setOnClickListener(pointClickListener);
                v.setOnLongClickListener(pointLongClickListener);
            }
        }
    }

    public final View.OnClickListener pointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit mode is set before the listener opens the point, so the hint for a point is
            // already showing. The tag is the point id that addPointView set.
            setEditMode(true);
            listener.showCampaignData((Integer) v.getTag());
        }
    };

    /**
     * A long press measures the point directly, without its details.
     */
    public final View.OnLongClickListener pointLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            setEditMode(true);
            listener.showMonitor((Integer) v.getTag());
            return true;
        }
    };

    /**
     * The picture as shown, with a mark per point and beside it its number or its measured
     * values ("-" when not measured).
     */
    public final Bitmap renderBitmap(boolean withIndices) {
        // The bitmap takes the picture view's current size, so the view must already be laid out.
        // Bitmap.createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(backgroundView.getWidth(), backgroundView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The white fill goes first, so transparent parts of the view come out white.
        backgroundView.draw(canvas);

        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Sizes are dp scaled by density. At density 2 the text is 32 px, the circle radius 16 px,
        // and the label sits 24 px right of and 12 px below the point.
        paint.setTextSize(16 * density);
        for (int i = 0; i < dataList.size(); i++) {
            CampaignData cd = dataList.get(i);
            CampaignPoint pt = pointFor(cd.campaignPointId);
            if (pt == null) {
                continue;
            }
            String text = String.valueOf(i + 1);
            if (!withIndices) {
                text = "-";
                MeasurementRecord record = MeasurementRecord.fromJson(cd.data);
                // A record gives its non-null readings joined by " / ", such as "12.3 / 45". A
                // record whose readings are all null leaves the text empty rather than "-".
                if (record != null) {
                    text = "";
                    for (SensorReading reading : record.readings) {
                        if (reading != null) {
                            text += (text.length() > 0 ? " / " : "") + SensorReading.textFor(reading, pt.type, getActivity());
                        }
                    }
                }
            }
            // posX and posY are fractions of the picture size: posX 0.25 on an 800-pixel-wide
            // bitmap gives x 200.
            float x = pt.posX * bitmap.getWidth();
            float y = pt.posY * bitmap.getHeight();
            // Rows with data are drawn green and rows without are drawn red, the same test that
            // activates marks in refreshPoints.
            paint.setColor(cd.data != null ? Color.rgb(0x2e, 0x7d, 0x32) : Color.rgb(0xc6, 0x28, 0x28));
            canvas.drawCircle(x, y, 8 * density, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, x + 12 * density, y + 6 * density, paint);
        }
        return bitmap;
    }
}
