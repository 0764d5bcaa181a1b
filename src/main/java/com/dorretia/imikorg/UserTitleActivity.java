/*
 * Shows one user's item titles, passed in through the Intent extra "User", with a toggle that
 * bookmarks that user. The list adapter is bound directly to the shared itemManager.userItems
 * list. Each fetch registers a one-shot broadcast receiver before calling the item API, and the
 * receiver unregisters itself and redraws the list. Tapping an item either opens DetailActivity at
 * once or first fetches the item's story and opens it when the story broadcast arrives. Tapping a
 * locked, ad-gated item offers a video ad instead. When the detail screen returns OK, the bookmark
 * button is re-read from saved state.
 */
package com.dorretia.imikorg;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.maio.sdk.android.MaioAds;

import net.zucks.view.AdBanner;

public class UserTitleActivity extends FragmentActivity implements LatestItemListAdapter.LatestItemListAdapterListener  {

    TextView titleTextView;
    private ImageButton bookmarkUserButton;
    private SwipeRefreshLayout mSwipe;

    /**
     * Wraps itemManager.userItems itself, so clearing or filling that list changes the rows; only
     * notifyDataSetChanged is needed to show it.
     */
    private LatestItemListAdapter mUserTitleAdapter;
    public ListView mListView1 = null;
    /**
     * Set true when a pull-to-refresh starts and false when the title-list broadcast arrives.
     */
    public Boolean isLoading1 = false;

    /**
     * Ties onActivityResult back to the DetailActivity launch in openChild.
     */
    private final int REQUEST_CODE_FOR_DETAIL_ACTIVITY = 100;
    /**
     * The tapped item is kept in a field because the dialog callback and the story receiver run
     * later and still need it; itemToUpdate is the item passed to DetailActivity.
     */
    private Item wkThisItem = null;
    private Item itemToUpdate = null;
    private User thisUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_title);

        // BGのイメージをセット
        ImageView imageView = (ImageView)findViewById(R.id.bg_image);
        imageView.setImageResource(R.drawable.bg);

        // Zucksadのバナーをセットアップする
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ad1);
        // The banner is added to the layout before load() so it has a parent to display in.
        AdBanner adBanner = new AdBanner(this, DefineData.zucksFrameIdBanner1());
        linearLayout.addView(adBanner);
        adBanner.load();

        // SwipeRefreshLayout 引っ張ってリロード
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipe.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped at once; progress is tracked by isLoading1, not
                        // by the layout.
                        mSwipe.setRefreshing(false);

                        // 別スレッドで取得開始
                        isLoading1  = true;
                        // The list is cleared first so the reload starts from an empty list; the
                        // adapter keeps its reference to the same list.
                        AppManager.sharedManager().itemManager.clearUserItems();

                        //ItemManagerでこのイベントを受け取る
                        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverUserTitleList, new IntentFilter(NotificationData.completeGetUserItemTitleList()));
                        // The receiver must be registered before this call, because it unregisters
                        // itself after each broadcast.
                        AppManager.sharedManager().itemManager.apiGetUserItemTitleList(ApiUrl.getUserItemTitleList(), true, thisUser.userId);
                    }
                });

        // Intentからアイテムを取得する
        thisUser = (User)getIntent().getSerializableExtra("User");
        // ナビゲーションタイトル
        titleTextView = (TextView)findViewById(R.id.headerTextView);
        // ユーザーブックマークのセット
        bookmarkUserButton = (ImageButton)findViewById(R.id.bookmarkUser);

        // The saved per-user flag, written by UserManager, decides the button's initial image.
        if(SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, thisUser.userId)) {
            bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_on);
        }
        else
        {
            bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_off);
        }

        // ユーザー名のセット
        if(thisUser.userName.length() != 0 && !thisUser.userName.equals("") && !thisUser.userName.isEmpty()) {
            // An empty name falls back to the default user name string.
            titleTextView.setText(thisUser.userName);
        }
        else
        {
            titleTextView.setText(DefineData.ConstString.DefaultUserName.rawValue());
        }

        // テーブルビューをセット
        // ユーザーの記事タイトル一覧をセット
        mUserTitleAdapter = new LatestItemListAdapter(this, AppManager.sharedManager().itemManager.userItems);
        // The footer row is added before setAdapter and is what the adapter reports as a loading
        // tap through onClickLoading.
        mListView1 = (ListView)findViewById(R.id.listView1);
        View footView = getLayoutInflater().inflate(R.layout.table_view_footer, null);
        mListView1.addFooterView(footView);
        mListView1.setAdapter(mUserTitleAdapter);
        // The same listener wiring as on refresh: clear the list, register the receiver, then
        // request.
        mUserTitleAdapter.notifyDataSetChanged();
        mUserTitleAdapter.setListener(this);

        // データの取得を始める

        AppManager.sharedManager().itemManager.clearUserItems();
        //最新のユーザータイトル情報が更新された時のイベントを受け取る
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverUserTitleList, new IntentFilter(NotificationData.completeGetUserItemTitleList()));
        //アイテムの情報を取得
        AppManager.sharedManager().itemManager.apiGetUserItemTitleList(ApiUrl.getUserItemTitleList(), true, thisUser.userId);

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    //読み込み完了のイベントを受け取る
    private  BroadcastReceiver mMessageReceiverUserTitleList = new BroadcastReceiver() {
        // Handles every title-list broadcast, from the first load, refresh, or a footer tap.
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            //イベントの受信はシングルスレットなので複数のイベントが受信されるのを防ぐために、最初のイベントを受け取った時点で登録を解除する
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverUserTitleList);

            // Every page redraws; "value" only tells whether it was the first page.
            reloadTableView();
            // Marks the load as finished only after the list has been redrawn.
            isLoading1 = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The bookmark image is re-read because the saved flag may have changed while
        // DetailActivity was open; the list is redrawn as well.
        if(requestCode == REQUEST_CODE_FOR_DETAIL_ACTIVITY){
            // レスポンスを受け取る
            Bundle extras = intent.getExtras();

            // 成否を判定する
            if(resultCode == RESULT_OK)
            {
                // 成功
                if(SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext,thisUser.userId))
                {
                    bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_on);
                }
                else
                {
                    bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_off);
                }
                // テーブルビューのリロード
                reloadTableView();
            }
        }
    }



    @Override
    public void onClickItem(Object fromData, Boolean isAd) {
        // セル押下
        wkThisItem = AppManager.sharedManager().itemManager.userItems.get((Integer)fromData);
        // The adapter passes the row position as an Integer. Items with an empty itemTitleId are
        // ignored.
        if(wkThisItem != null && !wkThisItem.itemTitleId.equals(""))
        {
            // Ad-gated rows show a confirmation only when an ad is ready; if none is ready, the
            // tap does nothing.
            if(isAd)
            {
                // 広告のアクション

                if(MaioAds.canShow()) {
                    // 読み込みが終わっている場合は表示
                    new AlertDialog.Builder(this)
                            .setTitle("確認")
                            .setMessage("短い動画広告を見て\nすぐにお話を読みますか？\n※" + String.format("%02d", DefineData.newTitleUnlockHour()) + ":" + String.format("%02d", DefineData.newTitleUnlockMinute()) + "以降自動的にロックは解除されます。")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                // The title id is stored in AppManager before the ad plays, so it
                                // is known which title to unlock when the ad finishes.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //OK button pressed
                                    //はい
                                    AppManager.sharedManager().titleIdForUnlock = wkThisItem.itemTitleId;
                                    MaioAds.show();
                                }
                            })
                            .setNegativeButton("いいえ", null)
                            .show();
                }

            }
            else
            {
                // Set before either branch because both openChild and the story fetch read
                // itemToUpdate.
                itemToUpdate = wkThisItem;

                // The story and answer are both needed for the detail screen; if either is empty
                // they are fetched first.
                if(!wkThisItem.itemStory.equals("") && !wkThisItem.itemAnswer.equals(""))
                {
                    // 詳細画面を入れて開く
                    // PUSH時に、アイテムの内容を渡す
                    openChild();
                }
                else
                {
                    // 詳細情報の取得を行う
                    // Delegateにて遷移を行う
                    // ItemStoryの取得
                    updateDataForStory(wkThisItem.itemTitleId);
                }

            }


        }
    }



    /**
     * Registers the story receiver, then asks the item to fetch its own story; the transition
     * happens in that receiver.
     */
    void updateDataForStory(String itemTitleId) {
        //神話を取得して遷移する
        //通知領域への登録
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetItemStory, new IntentFilter(NotificationData.completeGetItemStory()));

        // The request runs on itemToUpdate, so the same object, once filled, is what openChild
        // sends.
        itemToUpdate.apiGetItemStory(ApiUrl.getItemStory());
    }

    //神話取得完了のイベントを受け取る
    private  BroadcastReceiver mMessageReceiverGetItemStory = new BroadcastReceiver() {
        // Unregisters first so that a second story broadcast cannot open DetailActivity twice.
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            //イベントの受信はシングルスレットなので複数のイベントが受信されるのを防ぐために、最初のイベントを受け取った時点で登録を解除する
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);

            //遷移先へ変更
            openChild();
        }
    };



    /**
     * Passes the item as a Serializable extra along with the "Boot" flag, and waits for a result
     * under the detail request code.
     */
    void openChild() {

        // 遷移
        Intent intent = new Intent(this, DetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // 遷移先にインテントを使ってオブジェクトを渡す
        intent.putExtra("Item", itemToUpdate);
        // 初回起動かどうかをセットする
        intent.putExtra("Boot", true);

        // The result comes back in onActivityResult, which refreshes the bookmark button and the
        // list.
        startActivityForResult(intent, REQUEST_CODE_FOR_DETAIL_ACTIVITY);
    }



    /**
     * Toggles the user bookmark based on the saved flag; UserManager updates both the list and the
     * flag, so the next tap reverses this one.
     */
    public void onClickBookmarkUser(View view) {
        if(!SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, thisUser.userId))
        {
            // 登録する
            AppManager.sharedManager().userManager.addBookmarkUser(thisUser);
            bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_on);

        }
        else
        {
            // 削除する
            AppManager.sharedManager().userManager.deleteBookmarkUser(thisUser);
            bookmarkUserButton.setBackgroundResource(R.drawable.bt_bookmark1_off);

        }
    }


    @Override
    public void onClickBookmark(Object fromData, Boolean isAdButton) {
        // A locked title's bookmark button ignores taps.
        if (isAdButton) {
            return;
        }
        // お気に入りを追加する
        // セル押下
        Item wkItem = AppManager.sharedManager().itemManager.userItems.get((Integer)fromData);
        // The saved title flag decides between removing and adding; the list is then redrawn so
        // the row's bookmark state updates.
        if(SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, wkItem.itemTitleId)) {
            // 登録されている場合却下しているため、削除の登録をする
            AppManager.sharedManager().itemManager.deleteBookmarkItem(wkItem);
        }
        else {
            // 登録されていないため、追加の登録をする
            AppManager.sharedManager().itemManager.addBookmarkItem(wkItem);
        }

        // テーブルビューのリロード
        reloadTableView();

    }


    /**
     * Loads more titles for the same user without clearing the list, so new results are added
     * after the current rows; the receiver is registered again before the request.
     */
    @Override
    public void onClickLoading(Object fromData) {
        // フッターを押下した場合、さらに読み込みを行う

            // データの取得を始める

            //最新のユーザータイトル情報が更新された時のイベントを受け取る
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverUserTitleList, new IntentFilter(NotificationData.completeGetUserItemTitleList()));
            //アイテムの情報を取得
            AppManager.sharedManager().itemManager.apiGetUserItemTitleList(ApiUrl.getUserItemTitleList(), true, thisUser.userId);

    }



    /**
     * Returns RESULT_OK with a fixed bundle of extras to the caller and closes the screen.
     */
    public void tapButtonBack(View view) {

        // 戻るを押された時に、RESULT_OKを返す
        // 送り返す内容をIntentに格納
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("key.StringData", "送り返す文字列");
        extras.putInt("key.intData", 123456789);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);

        // Activityを終了する。
        finish();
    }

    // TableViewをReloadする
    public void reloadTableView() {
        // Both null checks cover broadcasts or results that arrive before onCreate has built the
        // views.
        if(mUserTitleAdapter != null){
            mUserTitleAdapter.notifyDataSetChanged();
        }
        if(mListView1 != null){
        mListView1.invalidateViews();
        }
    }

    @Override
    public void onDestroy(){
        // Both receivers are unregistered so that a broadcast arriving after the screen closes
        // does not touch its views.
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverUserTitleList);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);

        super.onDestroy();
    }

}
