/*
 * Shows the contributions kept on the device in one ListView with a footer row, through a
 * LatestItemListAdapter bound to ItemManager's contributionItems list itself rather than a copy. A
 * row tap opens ContributionFormActivity for that item for a result, and the form's return redraws
 * the list from the same shared list. The fragment is kept as one process-wide instance through
 * getInstance. onCreateView must run before onActivityCreated, which reads both the inflated view
 * and the adapter.
 */
package com.dorretia.imikorg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The Contributions tab: my drafts and posts, stored on the device (ItemManager.contributionItems).
 */
public class ContributionFragment extends Fragment implements LatestItemListAdapter.LatestItemListAdapterListener {

    public ListView mListView1 = null;

    /**
     * The single instance getInstance hands out for the whole process.
     */
    private static ContributionFragment contributionFragment;
    View view;

    private LatestItemListAdapter mContributionAdapter;

    private final int REQUEST_CODE_FOR_CONTRIBUTION_FORM_ACTIVITY = 103;

    public static ContributionFragment getInstance() {
        if (contributionFragment == null) {
            contributionFragment = new ContributionFragment();
        }
        return contributionFragment;
    }

    public ContributionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter wraps the manager's list, so changes made to it elsewhere appear after
        // notifyDataSetChanged.
        mContributionAdapter = new LatestItemListAdapter(getContext(), AppManager.sharedManager().itemManager.contributionItems);
        view = inflater.inflate(R.layout.fragment_contribution, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView1 = (ListView) view.findViewById(R.id.listView1);
        // The footer is added before setAdapter, which ListView required on older Android
        // releases.
        mListView1.addFooterView(getLayoutInflater().inflate(R.layout.table_view_footer, null));
        mListView1.setAdapter(mContributionAdapter);
        mContributionAdapter.notifyDataSetChanged();
        mContributionAdapter.setListener(this);
    }

    /**
     * Only redraws; nothing is fetched, since the list lives on the device.
     */
    public void updateFirst() {
        reloadTableView();
    }

    /**
     * Both fields are null-checked because this can be called before onActivityCreated has set
     * them.
     */
    public void reloadTableView() {
        if (mContributionAdapter != null) {
            mContributionAdapter.notifyDataSetChanged();
        }
        if (mListView1 != null) {
            mListView1.invalidateViews();
        }
    }

    /**
     * Opens the form for one draft or post; the form sorts and saves the list itself.
     */
    void openChild(Item item) {
        Intent intent = new Intent(getActivity(), ContributionFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Item", item);
        startActivityForResult(intent, REQUEST_CODE_FOR_CONTRIBUTION_FORM_ACTIVITY);
    }

    @Override
    public void onClickItem(Object sender, Boolean isAdButton) {
        // sender carries the tapped row's position as an Integer, used directly as the index into
        // contributionItems.
        openChild(AppManager.sharedManager().itemManager.contributionItems.get((Integer) sender));
    }

    /**
     * Bookmark taps have no action on this tab.
     */
    @Override
    public void onClickBookmark(Object sender, Boolean isAdButton) {
    }

    /**
     * The loading row has no action here, since there is no next page to fetch.
     */
    @Override
    public void onClickLoading(Object sender) {
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws on any result code from the form, not only RESULT_OK.
        if (requestCode == REQUEST_CODE_FOR_CONTRIBUTION_FORM_ACTIVITY) {
            reloadTableView();
        }
    }
}
