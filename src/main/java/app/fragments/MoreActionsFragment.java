/*
 * Page listing further actions, each forwarded on click to the hosting activity through
 * MoreActionsListener. The formula entry is hidden when ExportUtils reports formulas as
 * unsupported. The fragment keeps no state of its own; listeners are attached each time
 * onCreateView inflates the layout.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import util.ExportUtils;
import com.belnebex.android.tabletmeasure.R;

public final class MoreActionsFragment extends Fragment implements Page {
    public static interface MoreActionsListener {
        void openFormula();

        void openStatus();

        void openHelp();

        void openDataHistory();

        void openDataRecorder();

        void openFeedback();

        void openCampaign();
    }

    @Override
    public int getPageId() {
        return 12;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // Tracking runs once per fragment creation, not each time the view is rebuilt.
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_actions, container, false);
        // The activity is cast at click time, so any host showing this page must implement
        // MoreActionsListener for the click to reach it.
        v.findViewById(R.id.fragment_more_actions_campaign).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoreActionsListener) getActivity()).openCampaign();
                    }
                });
        View formula = v.findViewById(R.id.fragment_more_actions_formula);
        formula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoreActionsListener) getActivity()).openFormula();
            }
        });
        // The click listener stays attached; GONE also removes the entry's space from the layout.
        if (!ExportUtils.isFormulaSupported(getActivity())) {
            formula.setVisibility(View.GONE);
        }
        v.findViewById(R.id.fragment_more_actions_data_recorder).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoreActionsListener) getActivity()).openDataRecorder();
                    }
                });
        v.findViewById(R.id.fragment_more_actions_data_history).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoreActionsListener) getActivity()).openDataHistory();
                    }
                });
        v.findViewById(R.id.fragment_more_actions_feedback).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MoreActionsListener) getActivity()).openFeedback();
                    }
                });
        v.findViewById(R.id.fragment_more_actions_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoreActionsListener) getActivity()).openStatus();
            }
        });
        v.findViewById(R.id.fragment_more_actions_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MoreActionsListener) getActivity()).openHelp();
            }
        });
        // Seven entries are wired, each to the listener method of the same name: campaign,
        // formula, data recorder, data history, feedback, status and help.
        return v;
    }
}
