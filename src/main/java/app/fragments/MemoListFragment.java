/*
 * Lists every memo from the database as a row with name, date and a text or audio icon, rebuilt on
 * each start. Each row carries its memo id as its view tag. A tap passes that id to the host,
 * which must implement MemoSelectionListener, and getCheckedIds collects the ids of rows whose
 * checkbox is ticked. With no memos the scroll view is hidden and an empty view is shown instead.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import app.data.Memo;
import util.ExportUtils;

import java.util.ArrayList;

public final class MemoListFragment extends Fragment implements Page {

    public interface MemoSelectionListener {

        void onMemoSelected(int memoId);

    }

    public ViewGroup listContainer;

    @Override
    public final int getPageId() {
        return 7;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_memo_list, container, false);
        listContainer = v.findViewById(R.id.fragment_memo_list_container);
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
        refreshList();
    }

    /**
     * Walks the rows in display order, so ids come back in the order the database returned the
     * memos; each row must hold the checkbox and an Integer tag, as refreshList builds them.
     */
    public final ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0, n = listContainer.getChildCount(); i < n; ++i) {
            View child = listContainer.getChildAt(i);
            CheckBox select = child.findViewById(R.id.list_item_memo_checked);
            if (select.isChecked()) {
                ids.add((Integer) child.getTag());
            }
        }
        return ids;
    }

    public final void refreshList() {
        // Uses getView, so this may run only after onCreateView has returned, as it has by
        // onStart.
        final View emptyView = getView().findViewById(R.id.fragment_memo_list_empty);
        final View scrollView = getView().findViewById(R.id.fragment_memo_list_scrollview);
        // Old rows are removed first, so a refresh does not duplicate entries.
        listContainer.removeAllViews();

        final ArrayList<Memo> memos = TabletMeasure.getDatabase(getActivity()).getMemos();
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        if (memos.size() > 0) {
            for (Memo memo : memos) {
                // Inflating with a root attaches the row and returns the root, so the new row is
                // fetched as the container's last child.
                inflater.inflate(R.layout.list_item_memo, listContainer);
                View itemView = listContainer.getChildAt(listContainer.getChildCount() - 1);
                ((TextView) itemView.findViewById(R.id.list_item_memo_name)).setText(memo.name);
                ((TextView) itemView.findViewById(R.id.list_item_memo_date)).setText(memo.date.toString());
                // type 2 marks an audio memo
                ((ImageView) itemView.findViewById(R.id.list_item_memo_type)).setImageResource(memo.type == 2 ? R.drawable.memo_type_audio : R.drawable.memo_type_text);
                // The id is boxed as an Integer, which both getCheckedIds and the click listener
                // cast back.
                itemView.setTag(memo.id);
                itemView.setOnClickListener(itemClickListener);
            }
            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            int memoId = (Integer) v.getTag();

            ((MemoSelectionListener) getActivity()).onMemoSelected(memoId);
        }
    };

}
