/*
 * Shows two ranking lists, titles and authors, as the two children of a ViewFlipper, and switches
 * between them with two image buttons whose string tags are 1 and 2. The rows come from the
 * rankingItems and rankingUsers lists held by the shared managers in AppManager. Every network
 * load follows the same pattern: register a local broadcast receiver for a complete action, start
 * the request, and let the receiver unregister itself and then reload the lists or open a screen.
 * Tapping a title either offers a video ad to unlock it, or opens DetailActivity, loading the
 * story first if it is missing. Tapping an author loads that author's titles and opens
 * UserTitleActivity. onCreateView builds the adapters, onActivityCreated wires the lists and
 * pull-to-refresh, and onStart wires the tab buttons.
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

import jp.maio.sdk.android.MaioAds;

/**
 * A simple {@link Fragment} subclass.
 */
public class RankingFragment extends Fragment implements
        RankingItemListAdapter.RankingItemListAdapterListener,
        RankingUserListAdapter.RankingUserListAdapterListener {

    /**
     * The title list is flipper child 0. It stays null until onActivityCreated runs, which is why
     * reloadTableView checks for null.
     */
    public ListView mListView1 = null;    //ランキング画面小説タブ
    public ListView mListView2 = null;    //ランキング画面作者タブ

    /**
     * The tab that is currently selected. Its string tag, 1 for titles and 2 for authors, is
     * parsed to ignore repeat clicks and to pick the list in scrollToTop.
     */
    private ImageButton mLastButton;

    /**
     * getInstance caches one instance here, but the public constructor can still create others.
     */
    private static RankingFragment rankingFragment;
    View view;

    private RankingItemListAdapter mRankingTitleAdapter;    //ランキング画面小説タブ
    private RankingUserListAdapter mRankingUserAdapter;    //ランキング画面作者タブ
    private SwipeRefreshLayout mSwipe1;    //ランキング画面小説タブ引っ張り更新
    private SwipeRefreshLayout mSwipe2;      //ランキング画面作者タブ引っ張り！更新

    /**
     * These request codes let onActivityResult tell the detail screen apart from the user title
     * screen.
     */
    private final int REQUEST_CODE_FOR_DETAIL_ACTIVITY = 100;
    private final int REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY = 101;

    private ViewFlipper mListViewFlipper = null;// リストフリッパー

    /**
     * The item from the last title tap. The ad dialog's positive button reads this field when it
     * is clicked, not when the dialog is built.
     */
    private Item wkThisItem = null;
    /**
     * The item that openChild passes to DetailActivity. It is set before the story request, so the
     * receiver opens that same item.
     */
    private Item itemToUpdate = null;   //更新対象
    private User wkThisUser = null;
    /**
     * The author whose titles were requested last. onClickUser compares a new tap with it to
     * decide whether a new request is needed.
     */
    private User userToUpdate = null;
    /**
     * Because this flag is static, the load in updateFirst runs once per process, not once per
     * fragment instance.
     */
    private static Boolean updateFirst = false;

    /**
     * Returns the cached fragment and creates it on the first call.
     */
    public static RankingFragment getInstance() {
        if (rankingFragment == null) {
            rankingFragment = new RankingFragment();
        }
        return rankingFragment;
    }

    public RankingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ItemManager itemManager = AppManager.sharedManager().itemManager;
        // The adapters are built over the managers' ranking lists, and reloadTableView notifies
        // them after those lists change.
        mRankingTitleAdapter = new RankingItemListAdapter(getContext(), itemManager.rankingItems); //ランキング順で小説を表示するアダプター
        UserManager userManager = AppManager.sharedManager().userManager;
        mRankingUserAdapter = new RankingUserListAdapter(getContext(), userManager.rankingUsers); //ランキング順でユーザを表示するアダプター
        // The inflated root is kept in view because onActivityCreated looks up the lists and
        // buttons inside it.
        view = inflater.inflate(R.layout.fragment_ranking, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipe1 = (SwipeRefreshLayout)view.findViewById(R.id.refresh1);//スワイプ更新
        mSwipe1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override//スワイプ更新
            public void onRefresh() {
                // The spinner is stopped at once, so no progress shows while the request runs.
                mSwipe1.setRefreshing(false);
                // The list is emptied first so the reload starts from nothing. The receiver must
                // be registered before the request starts, or a completion broadcast sent earlier
                // would be missed.
                AppManager.sharedManager().itemManager.clearRankingItems();

                // 通知を登録
                LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                        .registerReceiver(mMessageReceiverRankingTitle, new IntentFilter(NotificationData.completeGetRankingItemTitleList()));

                // 通信開始
                ItemManager itemManager = AppManager.sharedManager().itemManager;
                itemManager.apiGetRankingItemTitleList(ApiUrl.getRankingItemTitleList(), true);

            }
        });

        mSwipe2 = (SwipeRefreshLayout)view.findViewById(R.id.refresh2);//スワイプ更新
        mSwipe2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override//スワイプ更新
            public void onRefresh() {
                mSwipe2.setRefreshing(false);
                // The author tab follows the same steps: empty the list, register
                // mMessageReceiverRankingUser, then start the request.
                AppManager.sharedManager().userManager.clearRankingUsers();

                // 通知を登録
                LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                        .registerReceiver(mMessageReceiverRankingUser, new IntentFilter(NotificationData.completeGetRankingUserNameList()));

                // 通信開始
                UserManager userManager = AppManager.sharedManager().userManager;
                userManager.apiGetRankingUserNameList(ApiUrl.getRankingUserNameList());

            }
        });

        //xmlで['TAG']属性に1が設定されているボタンを取得
        mLastButton = (ImageButton) view.findViewById(R.id.rankingTitle);
        // The title tab starts selected, which matches flipper child 0 set just below.
        mLastButton.setBackgroundResource(R.drawable.bt_tab3_on);

        //リストビュー初期化
        mListViewFlipper = (ViewFlipper) view.findViewById(R.id.listViewFlipper);
        mListViewFlipper.setDisplayedChild(0);


        mListView1 = (ListView) view.findViewById(R.id.listView1);      //listView1をIDにしたXMLのフレーム
        LayoutInflater inflater = this.getLayoutInflater();             //余分なListViewのフレームを消すlayoutへのインスタンス化開始
        View footerView1 = inflater.inflate(R.layout.table_view_footer, null);//インスタンス化終了
        // The footer is added before setAdapter, which older ListView versions require.
        mListView1.addFooterView(footerView1);                               //余分なListViewのフレームを消すlayoutを余分なListViewのフレームに適用
        mListView1.setAdapter(mRankingTitleAdapter);    //ListViewにアダプタ適用
        mRankingTitleAdapter.notifyDataSetChanged();    //リストと実データの同期
        // Registers this fragment for row, bookmark and user callbacks, which pass the row
        // position as sender.
        mRankingTitleAdapter.setListener(this);//リスナーの登録

        mListView2 = (ListView) view.findViewById(R.id.listView2);          //listView2をIDにしたXMLのフレーム
        LayoutInflater inflater2 = this.getLayoutInflater();                //余分なListViewのフレームを消すlayoutへのインスタンス化開始
        View footerView2 = inflater2.inflate(R.layout.table_view_footer, null); //インスタンス化終了
        mListView2.addFooterView(footerView2);                                  //余分なListViewのフレームを消すlayoutを余分なListViewのフレームに適用
        mListView2.setAdapter(mRankingUserAdapter);         //ListViewにアダプタ適用
        mRankingUserAdapter.notifyDataSetChanged();                     //リストと実データの同期
        mRankingUserAdapter.setListener(this);              //リスナーの登録

    }

    /**
     * Starts the first title ranking load. After that, calls do nothing because the static flag
     * stays true.
     */
    public void updateFirst() {
        if (!updateFirst) {
            updateFirst = true;
            AppManager.sharedManager().itemManager.clearRankingItems();

            // 通知を登録
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                    .registerReceiver(mMessageReceiverRankingTitle, new IntentFilter(NotificationData.completeGetRankingItemTitleList()));

            // 通信開始
            ItemManager itemManager = AppManager.sharedManager().itemManager;
            itemManager.apiGetRankingItemTitleList(ApiUrl.getRankingItemTitleList(), true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tab buttons are looked up through the hosting activity, and their listeners are set
        // again on every start.
        getActivity().findViewById(R.id.rankingTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the tab that is already selected does nothing. For example, with
                // titles selected (tag 1), tapping the author tab (tag 2) shows flipper child 1.
                int tagNum = Integer.parseInt( (String)view.getTag() );
                int tagLastNum = Integer.parseInt( (String)mLastButton.getTag() );

                if (tagNum != tagLastNum) {

                    ItemManager itemManager = AppManager.sharedManager().itemManager;
                    // The request runs only when the list is empty, so switching tabs reuses
                    // rankings already loaded, and pull-to-refresh is the way to force a reload.
                    if (itemManager.rankingItems.size() == 0) {
                        // 通知を登録
                        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                                .registerReceiver(mMessageReceiverRankingTitle, new IntentFilter(NotificationData.completeGetRankingItemTitleList()));

                        // 通信開始
                        itemManager.apiGetRankingItemTitleList(ApiUrl.getRankingItemTitleList(), true);
                    }

                    // changeSwitchButton replaces mLastButton with the tapped button, so later tag
                    // comparisons see the new selection.
                    changeSwitchButton((ImageButton) view);
                    mListViewFlipper.setDisplayedChild(0);
                }
            }
        });
        getActivity().findViewById(R.id.rankingUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tagNum = Integer.parseInt( (String)view.getTag() );
                int tagLastNum = Integer.parseInt( (String)mLastButton.getTag() );

                if (tagNum != tagLastNum) {

                    UserManager userManager = AppManager.sharedManager().userManager;
                    if (userManager.rankingUsers.size() == 0) {
                        // 通知を登録
                        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                                .registerReceiver(mMessageReceiverRankingUser, new IntentFilter(NotificationData.completeGetRankingUserNameList()));

                        // 通信開始
                        userManager.apiGetRankingUserNameList(ApiUrl.getRankingUserNameList());
                    }

                    changeSwitchButton((ImageButton) view);
                    mListViewFlipper.setDisplayedChild(1);
                }
            }
        });
    }

    //ボタンリスナ
    @Override
    public void onClickItem(Object sender, Boolean isAdButton) {

        ItemManager itemManager = AppManager.sharedManager().itemManager;
        // sender carries the row position. A position that is not an Integer fails the cast, and
        // one outside rankingItems throws.
        wkThisItem = itemManager.rankingItems.get((int)sender);

        // Rows with an empty itemTitleId are ignored.
        if (wkThisItem != null && !wkThisItem.itemTitleId.equals("")) {
            if (isAdButton) {
                // If an ad cannot be shown, a tap on the ad button does nothing.
                if (MaioAds.canShow()) {
                    // The message shows the unlock time from DefineData with each part padded to
                    // two digits, so hour 7 and minute 5 become 07:05.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("確認")
                            .setMessage("短い動画広告を見て\nすぐにお話を読みますか？\n※" + String.format("%02d", DefineData.newTitleUnlockHour()) + ":" + String.format("%02d", DefineData.newTitleUnlockMinute()) + "以降自動的にロックは解除されます。")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                // titleIdForUnlock is set before MaioAds.show(), so the title id
                                // is already stored in AppManager while the ad plays.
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
                // If the story or the answer is empty, a story request runs and the receiver calls
                // openChild. If both are present, the detail screen opens at once.
                itemToUpdate = wkThisItem;
                // リストにデータがあるかどうか
                if (itemToUpdate.itemStory.equals("") || itemToUpdate.itemAnswer.equals("")) {
                    updateDataForStory(wkThisItem.itemTitleId); //リストが読み込まれたタイミングで遷移
                } else {
                    openChild();
                }
            }
        }
    }

    /**
     * The story is requested through itemToUpdate, so callers must set it first. The receiver
     * registered here opens DetailActivity when completeGetItemStory arrives.
     */
    void updateDataForStory(String tId) {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverGetItemStory, new IntentFilter(NotificationData.completeGetItemStory()));
        itemToUpdate.apiGetItemStory(ApiUrl.getItemStory());
    }

    void openChild() {
        //各小説を実際にタップした時にDetailActivityを開く
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Passing the Item as an extra requires it to be Serializable or Parcelable.
        intent.putExtra("Item", itemToUpdate); // List -> Detail
        intent.putExtra("Boot", false);

        startActivityForResult(intent, REQUEST_CODE_FOR_DETAIL_ACTIVITY);
    }

    @Override
    public void onClickBookmark(Object sender, Boolean isAdButton) {
        // A locked title's bookmark button never changes bookmarks.
        if (isAdButton) {
            // 何もしない
            return;
        }

        ItemManager itemManager = AppManager.sharedManager().itemManager;
        Item item = itemManager.rankingItems.get((int)sender);
        // Membership is read from SaveData by title id, so the button toggles: a saved title is
        // removed and any other is added. Both lists are then redrawn.
        if (SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, item.itemTitleId)) {
            // 登録解除
            AppManager.sharedManager().itemManager.deleteBookmarkItem(item);
        } else {
            // 登録
            AppManager.sharedManager().itemManager.addBookmarkItem(item);
        }

        reloadTableView();
    }

    @Override
    public void onClickUser(Object sender) {

        UserManager userManager = AppManager.sharedManager().userManager;
        wkThisUser = userManager.rankingUsers.get((int)sender);

        if (wkThisUser != null && !wkThisUser.userId.equals("")) {
            // The previous author is kept in tmpUser before the field is overwritten. A second tap
            // on the same author opens the titles loaded last time without a new request, while a
            // different author triggers a fresh load.
            User tmpUser = userToUpdate;
            userToUpdate = wkThisUser;
            if (tmpUser != null && wkThisUser.userId.equals(tmpUser.userId)) {
                // タイトル画面に遷移
                openUserItemTitleList();
            } else {
                // リストを更新
                updateDataForUserTitle(true);
            }
        }
    }

    /**
     * When isFirst is true, the user item list is emptied before fetching, and onClickUser passes
     * true.
     */
    void updateDataForUserTitle(Boolean isFirst) {

        // 通知を登録
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverGetUserItemTitleList, new IntentFilter(NotificationData.completeGetUserItemTitleList()));

        // リストをクリア
        if (isFirst) {
            AppManager.sharedManager().itemManager.clearUserItems();
        }

        // 通信開始
        ItemManager itemManager = AppManager.sharedManager().itemManager;
        // The request uses userToUpdate's id, so that field must be set before this call. The
        // receiver opens UserTitleActivity when completeGetUserItemTitleList arrives.
        itemManager.apiGetUserItemTitleList(ApiUrl.getUserItemTitleList(), true, userToUpdate.userId);
    }

    void openUserItemTitleList() {
        Intent intent = new Intent(getActivity(), UserTitleActivity .class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The selected author goes to UserTitleActivity as an extra.
        intent.putExtra("User", userToUpdate);
        startActivityForResult(intent, REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY);
    }

    @Override
    public void onClickBookmarkUser(Object sender) {
        UserManager userManager = AppManager.sharedManager().userManager;
        User user = userManager.rankingUsers.get((int)sender);
        if (SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, user.userId)) {
            // 登録解除
            AppManager.sharedManager().userManager.deleteBookmarkUser(user);
        } else {
            // 登録
            AppManager.sharedManager().userManager.addBookmarkUser(user);
        }

        reloadTableView();
    }

    //スクロール
    public void scrollToTop() {
        // Scrolls the list of the selected tab to the top. Tag 3, or any tag other than 1 and 2,
        // does nothing.
        int tagNum = Integer.parseInt((String)mLastButton.getTag());

        switch (tagNum) {
            case 1:
                mListView1.smoothScrollToPosition(0);
                break;
            case 2:
                mListView2.smoothScrollToPosition(0);
                break;
            case 3:
                break;
        }
    }

    /**
     * The null checks let this run before onActivityCreated has built the adapters and lists.
     */
    public void reloadTableView() {

        if (mRankingTitleAdapter != null) {
            mRankingTitleAdapter.notifyDataSetChanged();
        }
        if (mListView1 != null) {
            mListView1.invalidateViews();
        }

        if (mRankingUserAdapter != null) {
            mRankingUserAdapter.notifyDataSetChanged();
        }
        if (mListView2 != null) {
            mListView2.invalidateViews();
        }

    }

    /**
     * Turns the new tab's background on and the previous tab's off, each chosen by its tag, then
     * records the new tab. Tags other than 1 and 2 leave the backgrounds as they are.
     */
    void changeSwitchButton(ImageButton newButton) {
        int tagNum = Integer.parseInt((String) newButton.getTag());
        switch (tagNum) {
            case 1:
                newButton.setBackgroundResource(R.drawable.bt_tab3_on);
                break;
            case 2:
                newButton.setBackgroundResource(R.drawable.bt_tab4_on);
                break;
        }
        int tagLastNum = Integer.parseInt((String) mLastButton.getTag());
        switch (tagLastNum) {
            case 1:
                mLastButton.setBackgroundResource(R.drawable.bt_tab3_off);
                break;
            case 2:
                mLastButton.setBackgroundResource(R.drawable.bt_tab4_off);
                break;
        }
        mLastButton = newButton;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FOR_DETAIL_ACTIVITY:
                // Other results leave the lists as they are.
                if (resultCode == Activity.RESULT_OK) {
                    // DB再ロード
                    reloadTableView();
                }
                break;
            // Any result from the user title screen redraws both lists.
            case REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY:
                reloadTableView();
                break;
        }
    }

    /**
     * Each receiver acts once: it unregisters itself on the first delivery, so every request
     * registers it again before starting.
     */
    private BroadcastReceiver mMessageReceiverRankingTitle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 登録解除
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverRankingTitle);

            // リストを再ロード
            reloadTableView();
        }
    };

    private BroadcastReceiver mMessageReceiverRankingUser = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 登録解除
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverRankingUser);

            // リストを再ロード
            reloadTableView();
        }
    };

    /**
     * Opens DetailActivity with itemToUpdate once the story has arrived.
     */
    private BroadcastReceiver mMessageReceiverGetItemStory = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 登録解除
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);

            // 詳細画面に遷移
            openChild();
        }
    };

    /**
     * Opens the user title screen for userToUpdate once that author's title list has arrived.
     */
    private BroadcastReceiver mMessageReceiverGetUserItemTitleList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 登録解除
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetUserItemTitleList);

            // タイトル画面に遷移
            openUserItemTitleList();
        }
    };

    /**
     * Unregisters all four receivers in case a request is still pending. LocalBroadcastManager
     * ignores a receiver that is not registered, so this is harmless when nothing is waiting.
     */
    public void onDestroy() {
        // 登録解除
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverRankingTitle);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverRankingUser);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetUserItemTitleList);

        super.onDestroy();
    }

}
