/*
 * Shows two title lists in a ViewFlipper, each ListView bound through its own
 * LatestItemListAdapter to an ItemManager list; the tab buttons' tags "1" and "2" pick the shown
 * child, and mLastButton remembers the current one. Data arrives asynchronously: each fetch first
 * registers a one-shot LocalBroadcast receiver for its completion notification, then asks
 * ItemManager or the Item to send the request, and the receiver unregisters itself and then
 * redraws or opens the story. A row tap either offers a maio rewarded ad for a locked title or
 * opens DetailActivity, fetching the story first when its text or answer is empty.
 */
package com.dorretia.imikorg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import jp.maio.sdk.android.MaioAds;

/**
 * The Latest tab: all titles (tab 1) and unread titles (tab 2).
 */
public class LatestFragment extends Fragment implements LatestItemListAdapter.LatestItemListAdapterListener {

    public ListView mListView1 = null;    //新着画面すべてタブ
    public ListView mListView2 = null;    //新着画面未読タブ

    /**
     * The tab button now on; its String tag, "1" or "2", decides which list shownItems,
     * onClickLoading and scrollToTop use.
     */
    private ImageButton mLastButton;

    /**
     * The single instance getInstance hands out for the whole process.
     */
    private static LatestFragment latestFragment;
    View view;

    private LatestItemListAdapter mLatestAdapter;          //新着画面すべてタブ
    private LatestItemListAdapter mLatestUnreadAdapter;    //新着画面未読タブ
    private SwipeRefreshLayout mSwipe1;
    private SwipeRefreshLayout mSwipe2;

    /**
     * Checked in onActivityResult to know that the detail screen returned.
     */
    private final int REQUEST_CODE_FOR_DETAIL_ACTIVITY = 100;

    private ViewFlipper mListViewFlipper = null;// リストフリッパー

    /**
     * Item of the last tapped row; the ad dialog's Yes button reads it later, after the tap
     * handler has returned.
     */
    private Item wkThisItem = null;
    /**
     * The item openChild hands to DetailActivity; it is set before the story fetch, whose receiver
     * opens it once the story arrives.
     */
    private Item itemToUpdate = null;   //更新対象
    /**
     * Static, so the first load in updateFirst runs once per process.
     */
    private static Boolean updateFirst = false;

    public static LatestFragment getInstance() {
        if (latestFragment == null) {
            latestFragment = new LatestFragment();
        }
        return latestFragment;
    }

    public LatestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapters show the manager's lists themselves, so a page that arrived before the
        // views existed is shown as soon as they do.
        ItemManager itemManager = AppManager.sharedManager().itemManager;
        mLatestAdapter = new LatestItemListAdapter(getContext(), itemManager.latestItems);
        mLatestUnreadAdapter = new LatestItemListAdapter(getContext(), itemManager.latestUnreadItems);
        view = inflater.inflate(R.layout.fragment_latest, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipe1 = (SwipeRefreshLayout)view.findViewById(R.id.refresh1);//スワイプ更新
        mSwipe1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override//スワイプ更新
            public void onRefresh() {
                // The spinner stops at once instead of when the answer arrives, and the list is
                // emptied before the new fetch, as updateFirst does for the first load.
                mSwipe1.setRefreshing(false);
                AppManager.sharedManager().itemManager.clearLatestItems();
                updateDataForLatest();
            }
        });

        mSwipe2 = (SwipeRefreshLayout)view.findViewById(R.id.refresh2);//スワイプ更新
        mSwipe2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override//スワイプ更新
            public void onRefresh() {
                mSwipe2.setRefreshing(false);
                AppManager.sharedManager().itemManager.clearLatestUnreadItems();
                updateDataForLatestUnread();
            }
        });

        //xmlで['TAG']属性に1が設定されているボタンを取得
        mLastButton = (ImageButton) view.findViewById(R.id.latestAll);
        // Tab 1 starts on, matching flipper child 0 set below.
        mLastButton.setBackgroundResource(R.drawable.bt_tab1_on);

        //リストビュー初期化
        mListViewFlipper = (ViewFlipper) view.findViewById(R.id.listViewFlipper);
        // Child 0 holds listView1 (all titles) and child 1 listView2 (unread), as the tab handlers
        // select them.
        mListViewFlipper.setDisplayedChild(0);

        mListView1 = (ListView) view.findViewById(R.id.listView1);
        // The footer is added before setAdapter, which ListView required on older Android
        // releases.
        mListView1.addFooterView(getLayoutInflater().inflate(R.layout.table_view_footer, null));
        mListView1.setAdapter(mLatestAdapter);
        mLatestAdapter.notifyDataSetChanged();
        // The listener routes row, bookmark and loading-row taps back to this fragment.
        mLatestAdapter.setListener(this);

        mListView2 = (ListView) view.findViewById(R.id.listView2);
        mListView2.addFooterView(getLayoutInflater().inflate(R.layout.table_view_footer, null));
        mListView2.setAdapter(mLatestUnreadAdapter);
        mLatestUnreadAdapter.notifyDataSetChanged();
        mLatestUnreadAdapter.setListener(this);
    }

    /**
     * Loads the first page of all titles only on the first call in the process.
     */
    public void updateFirst() {
        // Set before fetching, so a second call while the first request is still running does not
        // fetch again.
        if (!updateFirst) {
            updateFirst = true;
            AppManager.sharedManager().itemManager.clearLatestItems();
            updateDataForLatest();
        }
    }

    /**
     * Fetches the next page of all titles; the receiver is registered before the request.
     */
    void updateDataForLatest() {
        // Registering before the request means even an answer that arrives at once finds the
        // receiver.
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverLatest, new IntentFilter(NotificationData.completeGetLatestItemTitleList()));
        AppManager.sharedManager().itemManager.apiGetLatestItemTitleList(ApiUrl.getLatestItemTitleList(), true);
    }

    /**
     * Same as updateDataForLatest, for the unread list with its own receiver and notification.
     */
    void updateDataForLatestUnread() {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverLatestUnread, new IntentFilter(NotificationData.completeGetLatestUnreadItemTitleList()));
        AppManager.sharedManager().itemManager.apiGetLatestUnreadItemTitleList(ApiUrl.getLatestUnreadItemTitleList(), true);
    }

    @Override
    public void onStart() {
        // Listeners are set on every start; each lookup goes through the activity's whole view
        // tree.
        super.onStart();

        // Tag "1" is all titles and "2" unread titles. Tapping the tab already shown does nothing.
        getActivity().findViewById(R.id.latestAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags compare as integers, e.g. tapping the "1" button while mLastButton's tag is
                // "1" leaves everything as is.
                if (Integer.parseInt((String) view.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
                    changeSwitchButton((ImageButton) view);
                    mListViewFlipper.setDisplayedChild(0);
                }
            }
        });
        getActivity().findViewById(R.id.latestUnread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Integer.parseInt((String) view.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
                    // The unread list is fetched only when it is still empty.
                    if (AppManager.sharedManager().itemManager.latestUnreadItems.size() == 0) {
                        updateDataForLatestUnread();
                    }
                    // The tab image and the flipper change at once; the fetch, if any, fills the
                    // list later through its receiver.
                    changeSwitchButton((ImageButton) view);
                    mListViewFlipper.setDisplayedChild(1);
                }
            }
        });
    }

    /**
     * The list of the tab now shown.
     */
    ArrayList<Item> shownItems() {
        // Tag 2 means unread; any other tag falls back to all titles.
        if (Integer.parseInt((String) mLastButton.getTag()) == 2) {
            return AppManager.sharedManager().itemManager.latestUnreadItems;
        }
        return AppManager.sharedManager().itemManager.latestItems;
    }

    //ボタンリスナ
    @Override
    public void onClickItem(Object sender, Boolean isAdButton) {

        // sender is the tapped row's position, an index into the list of the tab now shown.
        wkThisItem = shownItems().get((int) sender);

        // A null item or one with an empty itemTitleId ignores the tap.
        if (wkThisItem != null && !wkThisItem.itemTitleId.equals("")) {
            if (isAdButton) {
                // A locked NEW title: offer the rewarded video ad. MainActivity's maio listener
                // unlocks the title and reloads this tab.
                if (MaioAds.canShow()) {
                    // When no ad can be shown, the tap does nothing. The message gives the
                    // automatic unlock time zero-padded, e.g. hour 7 and minute 5 show "07:05".
                    new AlertDialog.Builder(getActivity())
                            .setTitle("確認")
                            .setMessage("短い動画広告を見て\nすぐにお話を読みますか？\n※" + String.format("%02d", DefineData.newTitleUnlockHour()) + ":" + String.format("%02d", DefineData.newTitleUnlockMinute()) + "以降自動的にロックは解除されます。")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 広告対象のtitleIdを保管
                                    AppManager.sharedManager().titleIdForUnlock = wkThisItem.itemTitleId;

                                    // 広告を表示
                                    MaioAds.show();
                                }
                            })
                            .setNegativeButton("いいえ", null)
                            .show();
                }
            } else {
                // Set before any fetch, because both the story request and openChild work on this
                // field.
                itemToUpdate = wkThisItem;
                // The story or answer is missing: fetch it first, the receiver opens the story.
                if (itemToUpdate.itemStory.equals("") || itemToUpdate.itemAnswer.equals("")) {
                    updateDataForStory(wkThisItem.itemTitleId);
                } else {
                    openChild();
                }
            }
        }
    }

    /**
     * The request runs on itemToUpdate itself, so that field must be set first; the receiver then
     * opens the detail screen with that same object.
     */
    void updateDataForStory(String tId) {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverGetItemStory, new IntentFilter(NotificationData.completeGetItemStory()));
        itemToUpdate.apiGetItemStory(ApiUrl.getItemStory());
    }

    void openChild() {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Item", itemToUpdate); // List -> Detail
        intent.putExtra("Boot", false);
        // The result is handled in onActivityResult, which redraws only on RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_FOR_DETAIL_ACTIVITY);
    }

    @Override
    public void onClickBookmark(Object sender, Boolean isAdButton) {
        // A locked title's bookmark button does nothing.
        if (isAdButton) {
            return;
        }

        Item item = shownItems().get((int) sender);
        // SaveData is asked per title id whether it is bookmarked, so each tap flips the state: a
        // bookmarked title is removed, any other added.
        if (SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId)) {
            // 登録解除
            AppManager.sharedManager().itemManager.deleteBookmarkItem(item);
        } else {
            // 登録
            AppManager.sharedManager().itemManager.addBookmarkItem(item);
        }

        // Redraws both lists so the row's bookmark mark shows the new state.
        reloadTableView();
    }

    /**
     * The loading row at the end of a list fetches that list's next page.
     */
    @Override
    public void onClickLoading(Object sender) {
        // Tag 2 fetches the next unread page; any other tag fetches the next page of all titles.
        if (Integer.parseInt((String) mLastButton.getTag()) == 2) {
            updateDataForLatestUnread();
        } else {
            updateDataForLatest();
        }
    }

    //スクロール
    public void scrollToTop() {
        // Only the list of the tab now shown scrolls; any tag other than 1 or 2 does nothing.
        switch (Integer.parseInt((String) mLastButton.getTag())) {
            case 1:
                mListView1.smoothScrollToPosition(0);
                break;
            case 2:
                mListView2.smoothScrollToPosition(0);
                break;
        }
    }

    /**
     * Every field is null-checked because this can run before the views exist.
     */
    public void reloadTableView() {
        if (mLatestAdapter != null) {
            mLatestAdapter.notifyDataSetChanged();
        }
        if (mListView1 != null) {
            mListView1.invalidateViews();
        }
        if (mLatestUnreadAdapter != null) {
            mLatestUnreadAdapter.notifyDataSetChanged();
        }
        if (mListView2 != null) {
            mListView2.invalidateViews();
        }
    }

    void changeSwitchButton(ImageButton newButton) {
        // The new button is switched on before the old one is switched off, and mLastButton
        // changes last. Passing the button already on would leave it showing off, which is why the
        // tab handlers compare tags first.
        switch (Integer.parseInt((String) newButton.getTag())) {
            case 1:
                newButton.setBackgroundResource(R.drawable.bt_tab1_on);
                break;
            case 2:
                newButton.setBackgroundResource(R.drawable.bt_tab2_on);
                break;
        }
        switch (Integer.parseInt((String) mLastButton.getTag())) {
            case 1:
                mLastButton.setBackgroundResource(R.drawable.bt_tab1_off);
                break;
            case 2:
                mLastButton.setBackgroundResource(R.drawable.bt_tab2_off);
                break;
        }
        mLastButton = newButton;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results leave the lists as they are.
        if (requestCode == REQUEST_CODE_FOR_DETAIL_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // DB再ロード
            reloadTableView();
        }
    }

    /**
     * One-shot receivers: each unregisters itself first.
     */
    private BroadcastReceiver mMessageReceiverLatest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver run once per request; the next fetch
            // registers it again.
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverLatest);
            reloadTableView();
        }
    };

    private BroadcastReceiver mMessageReceiverLatestUnread = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverLatestUnread);
            reloadTableView();
        }
    };

    private BroadcastReceiver mMessageReceiverGetItemStory = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens whatever itemToUpdate holds when the answer arrives.
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);
            // 詳細画面に遷移
            openChild();
        }
    };

    public void onDestroy() {
        // All three are unregistered in case a request is still pending; LocalBroadcastManager
        // ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverLatest);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverLatestUnread);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);
        super.onDestroy();
    }
}
