/*
 * Builds a flat list with a row per campaign from getCampaigns, each followed by indented rows for
 * its datasets. Every row has a check box that adds or removes its id in selectedCampaignIds or
 * selectedDatasetIds. onStart calls reload, which clears both selections and rebuilds every row
 * with fresh boxes, so after a rebuild no id is selected. Row taps and the campaign row's buttons
 * call the host activity's DatasetListener with the campaign or dataset id.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import app.data.Campaign;
import app.data.CampaignDatabase;
import app.data.CampaignDataset;
import util.ExportUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the campaigns, newest first, each followed by its datasets, with a check box per row.
 * The host activity must implement DatasetListener.
 */
public final class DatasetListFragment extends Fragment implements Page {

    public interface DatasetListener {
        void editCampaign(int campaignId);

        void createCampaignDataset(int campaignId);

        void openDataset(int datasetId);

        void showDataset(int datasetId);

        void showMemoDetail(int datasetId);

        void exportCampaignPoints(int campaignId);

        void copyCampaign(int campaignId);
    }

    /**
     * These hold the ids of the checked boxes, in the order they were checked.
     */
    public final ArrayList<Integer> selectedCampaignIds = new ArrayList<Integer>();
    public final ArrayList<Integer> selectedDatasetIds = new ArrayList<Integer>();
    public ViewGroup listContainer;
    public View emptyView;

    @Override
    public final int getPageId() {
        return 4;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dataset_list, container, false);
        listContainer = v.findViewById(R.id.fragment_dataset_list_container);
        emptyView = v.findViewById(R.id.fragment_dataset_list_empty);
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
        reload();
    }

    /**
     * Rebuilds the rows, which clears the selection.
     */
    public final void reload() {
        selectedCampaignIds.clear();
        selectedDatasetIds.clear();
        listContainer.removeAllViews();

        // The host activity is cast once per rebuild and captured by every row listener. A host
        // without DatasetListener throws ClassCastException here.
        final DatasetListener listener = (DatasetListener) getActivity();
        CampaignDatabase db = TabletMeasure.getDatabase(getActivity());
        ArrayList<Campaign> campaigns = db.getCampaigns();
        // This is 40 dp in pixels: at density 2 the dataset rows start 80 px in.
        int indent = (int) (40 * getResources().getDisplayMetrics().density);

        for (final Campaign c : campaigns) {
            // c is final so that each listener keeps its own campaign's id.
            View row = addRow(c.name, c.date, selectedCampaignIds, c.id);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.editCampaign(c.id);
                }
            });
            row.findViewById(R.id.list_item_campaign_new_dataset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.createCampaignDataset(c.id);
                }
            });
            row.findViewById(R.id.list_item_campaign_export).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.exportCampaignPoints(c.id);
                }
            });
            row.findViewById(R.id.list_item_campaign_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.copyCampaign(c.id);
                }
            });

            // Dataset rows are added straight after their campaign row, because addRow appends
            // rows in call order.
            for (final CampaignDataset d : db.getCampaignDatasets(c.id)) {
                View datasetRow = addRow(d.name, d.date, selectedDatasetIds, d.id);
                // Only the start padding changes; top, end and bottom keep the layout's values.
                datasetRow.setPaddingRelative(indent, datasetRow.getPaddingTop(), datasetRow.getPaddingEnd(), datasetRow.getPaddingBottom());
                // Dataset rows reuse the campaign row layout, so the campaign buttons are hidden
                // here.
                datasetRow.findViewById(R.id.list_item_campaign_actions).setVisibility(View.GONE);
                datasetRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.showDataset(d.id);
                    }
                });
                // A tap shows the dataset and a long press opens it. Returning true consumes the
                // long press, so no tap follows it.
                datasetRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.openDataset(d.id);
                        return true;
                    }
                });
            }
        }
        // The empty view depends only on the campaign list; a campaign without datasets still
        // counts as an entry.
        emptyView.setVisibility(campaigns.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a row whose check box keeps id in selection.
     */
    public final View addRow(String name, Date date, final ArrayList<Integer> selection, final int id) {
        // The row is inflated without attaching, so the row itself is returned rather than the
        // container. It is added to the container below.
        View row = getActivity().getLayoutInflater().inflate(R.layout.list_item_campaign, listContainer, false);
        ((TextView) row.findViewById(R.id.list_item_campaign_name)).setText(name);
        ((TextView) row.findViewById(R.id.list_item_campaign_date)).setText(date.toString());
        ((CheckBox) row.findViewById(R.id.list_item_campaign_checked)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The listener fires only on a change, so each check adds the id once and each
                // uncheck removes it once.
                if (checked) {
                    selection.add(id);
                } else {
                    // The cast to Integer selects remove(Object). Without it, remove(int) would
                    // take the element at position id, so id 3 would remove the fourth entry.
                    selection.remove((Integer) id);
                }
            }
        });
        listContainer.addView(row);
        return row;
    }
}
