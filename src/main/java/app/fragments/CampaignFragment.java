package app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.views.PercentageLayout;

import app.data.Campaign;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import util.ExportUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The campaign editor: the background picture with the measuring points placed on it at
 * fractions of the picture view's size. Mode 1 moves and scales the picture; mode 2 adds a point
 * where the picture is tapped, edits a tapped point and offers the point actions on a long press.
 * Argument "i" is the campaign id. The host activity must implement CampaignListener.
 */
public final class CampaignFragment extends Fragment implements Page {

    public interface CampaignListener {
        void showSelectSensorType(float x, float y);

        void showCampaignPointData(int id);

        void showSelectCampaignPointAction(int id);
    }

    public Campaign campaign;
    public ArrayList<CampaignPoint> points;
    /**
     * Only modes 1 and 2 are used. New editors start in mode 2.
     */
    public int mode = 2;
    /**
     * Meaningful only while actionPending is true.
     */
    public int selectedPointId;
    // While true, the next tap on the picture puts the point selectedPointId there.
    public boolean actionPending;

    public ImageView backgroundView;
    public View placeholderView;
    public View progressView;
    public PercentageLayout pointsLayout;
    public TextView hintText;
    public ScaleGestureDetector scaleDetector;
    // the last touch position: the tap in mode 2, the fingers' focus point in mode 1
    public float touchX;
    public float touchY;

    /**
     * Run when the move action is chosen: the hint asks for the tap that places the point.
     */
    public final Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            updateHint();
        }
    };

    public static CampaignFragment newInstance(int campaignId) {
        CampaignFragment fragment = new CampaignFragment();
        Bundle b = new Bundle(1);
        b.putInt("i", campaignId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Adds a campaign row for the picture and opens it in mode 1, so the picture is placed first.
     */
    public static CampaignFragment newInstanceFromImage(Context context, File file) {
        // The campaign row is written before the fragment exists, with an identity matrix for the
        // picture.
        Campaign c = TabletMeasure.getDatabase(context).insertCampaign(defaultName(context), new Date(), file.getAbsolutePath(), new Matrix());
        CampaignFragment fragment = newInstance(c.id);
        // Mode is a field, not an argument, so a recreated fragment starts again in mode 2.
        fragment.mode = 1;
        return fragment;
    }

    public static String defaultName(Context context) {
        return context.getString(R.string.campaign_default_name, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
    }

    /**
     * Adds the mark of a point, showing its number, to a picture's point layout; the view's tag
     * is the point id. Shared with CampaignDatasetFragment.
     */
    public static View addPointView(PercentageLayout layout, CampaignPoint point, int number, boolean activated) {
        // attachToRoot is false so the view can be added below with percent layout params.
        TextView v = (TextView) LayoutInflater.from(layout.getContext()).inflate(R.layout.view_campaign_point, layout, false);
        v.setText(String.valueOf(number));
        v.setActivated(activated);
        // The id is boxed to Integer, and the click listeners cast the tag back to Integer.
        v.setTag(point.id);
        // posX and posY are fractions of the layout size, not pixels.
        layout.addView(v, new PercentageLayout.PercentLayoutParams(point.posX, point.posY));
        return v;
    }

    @Override
    public final int getPageId() {
        return 5;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
        CampaignDatabase db = TabletMeasure.getDatabase(getActivity());
        campaign = db.getCampaign(getArguments().getInt("i"));
        points = db.getCampaignPoints(campaign.id);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campaign, container, false);
        backgroundView = v.findViewById(R.id.fragment_campaign_background);
        placeholderView = v.findViewById(R.id.fragment_campaign_placeholder);
        progressView = v.findViewById(R.id.fragment_campaign_progress);
        pointsLayout = v.findViewById(R.id.fragment_campaign_points);
        hintText = v.findViewById(R.id.fragment_campaign_hint);

        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Works on a copy of the current matrix, so the scale adds to earlier moves and
                // scales.
                Matrix m = new Matrix(backgroundView.getImageMatrix());
                // Scaling about the fingers' focus keeps the spot under the fingers still.
                m.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                backgroundView.setImageMatrix(m);
                return true;
            }
        });
        // The point layout covers the picture in mode 2 and is hidden in mode 1, so the picture
        // view gets the touches only in mode 1.
        backgroundView.setOnTouchListener(moveListener);
        pointsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the click listener still fire, and pictureClickListener
                // reads this position.
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        pointsLayout.setOnClickListener(pictureClickListener);

        new PdfImageTask(this).execute((Void) null);
        applyMode();
        refreshPoints();
        return v;
    }

    public final void applyMode() {
        // INVISIBLE keeps the layout's size, so marks stay where they were when mode 2 returns.
        pointsLayout.setVisibility(mode == 1 ? View.INVISIBLE : View.VISIBLE);
        updateHint();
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
     * Rebuilds the point marks, numbered in list order; a point waiting to be moved is marked.
     */
    public final void refreshPoints() {
        pointsLayout.removeAllViews();
        for (int i = 0; i < points.size(); i++) {
            CampaignPoint pt = points.get(i);
            // Only the point waiting to be moved is activated.
            View v = addPointView(pointsLayout, pt, i + 1, actionPending && pt.id == selectedPointId);
            v.setOnClickListener(pointClickListener);
            v.setOnLongClickListener(pointLongClickListener);
        }
    }

    /**
     * Shows the hint for the editor's state: placing the picture, moving a point, or adding and
     * editing points.
     */
    public final void updateHint() {
        // Checked in order: picture placement first, then a pending move, then adding the first
        // point.
        hintText.setText(mode == 1 ? R.string.campaign_edit_hint_picture
                : actionPending ? R.string.campaign_edit_hint_move
                : points.isEmpty() ? R.string.campaign_edit_hint_add
                : R.string.campaign_edit_hint_edit);
    }

    /**
     * Mode 1: the focus point of the fingers that stay down moves the picture, a pinch scales it.
     */
    public final View.OnTouchListener moveListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // The pointer being lifted is left out, so the focus moves to the remaining fingers
            // without moving the picture. On ACTION_POINTER_UP at least one pointer remains, so n
            // is never 0.
            int up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            float x = 0;
            float y = 0;
            int n = 0;
            // Two fingers at (100, 100) and (300, 300) give a focus of (200, 200).
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i != up) {
                    x += event.getX(i);
                    y += event.getY(i);
                    n++;
                }
            }
            x /= n;
            y /= n;
            // Only moves translate. Down and up events just reset the reference point, so adding
            // or lifting a finger does not shift the picture.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                Matrix m = new Matrix(backgroundView.getImageMatrix());
                m.postTranslate(x - touchX, y - touchY);
                backgroundView.setImageMatrix(m);
            }
            touchX = x;
            touchY = y;
            return true;
        }
    };

    /**
     * Mode 2, a tap on the picture: puts the point waiting to be moved there, or asks for the
     * type of a new point there.
     */
    public final View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Converts the tap to fractions: x = 300 on a 1200 px layout gives 0.25.
            float x = touchX / pointsLayout.getWidth();
            float y = touchY / pointsLayout.getHeight();
            if (actionPending) {
                CampaignPoint pt = pointFor(selectedPointId);
                // Only the in-memory point changes here.
                pt.posX = x;
                pt.posY = y;
                // actionPending is cleared before refreshPoints so the moved point is no longer
                // shown activated.
                actionPending = false;
                updateHint();
                refreshPoints();
            } else {
                ((CampaignListener) getActivity()).showSelectSensorType(x, y);
            }
        }
    };

    public final View.OnClickListener pointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((CampaignListener) getActivity()).showCampaignPointData((Integer) v.getTag());
        }
    };

    public final View.OnLongClickListener pointLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ((CampaignListener) getActivity()).showSelectCampaignPointAction((Integer) v.getTag());
            // Returning true consumes the press, so no click follows.
            return true;
        }
    };
}
