/*
 * Forwards the DIGIMATIC measure button press to the host activity, passing the point position
 * read from the fragment's "p" argument at click time; the activity must implement
 * DetailsActionListener, or the cast throws ClassCastException.
 */
package app.dialog;

import android.content.DialogInterface;

import app.dialog.CampaignDataDetailsFragment.DetailsActionListener;

public final class DigimaticMeasureListener implements DialogInterface.OnClickListener {

    public final CampaignDataDetailsFragment fragment;

    public DigimaticMeasureListener(CampaignDataDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        int pos = fragment.getArguments().getInt("p");
        ((DetailsActionListener) fragment.getActivity()).measurePoint(pos);
    }
}
