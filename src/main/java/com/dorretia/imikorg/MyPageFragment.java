/*
 * Shows the signed-in user's page as three lists in a ViewFlipper: bookmarked titles, bookmarked
 * users, and the user's own titles under a header with name, review count and star rating. The
 * selected tab button is kept in mLastButton, and its numeric tag decides which shared list the
 * adapter callbacks read from. The lists themselves live in AppManager's item and user managers,
 * and the fragment only redraws them through reloadTableView. When data is missing, a callback
 * registers a one-shot local broadcast receiver, starts an API fetch, and the receiver unregisters
 * itself and then reloads or opens the next screen. onCreateView must run before
 * onActivityCreated, which wires up the views it inflated.
 */
package com.dorretia.imikorg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jp.maio.sdk.android.MaioAds;

public class MyPageFragment extends Fragment implements LatestItemListAdapter.LatestItemListAdapterListener, UserListAdapter.UserListAdapterListener {

    /**
     * Cached instance handed out by getInstance, created on its first call.
     */
    private static MyPageFragment myPageFragment = null;
    /**
     * Static, so the one-time reload in updateFirst happens once for the class, not once per
     * instance.
     */
    private static Boolean updateFirst = false;

    /**
     * One pull-to-refresh layout per list; the first two only redraw, the third clears and
     * refetches the user's own titles.
     */
    private android.support.v4.widget.SwipeRefreshLayout mSwipe1;
    private android.support.v4.widget.SwipeRefreshLayout mSwipe2;
    private android.support.v4.widget.SwipeRefreshLayout mSwipe3;

    /**
     * Each adapter wraps a list owned by AppManager's managers, so changes made there show only
     * after notifyDataSetChanged.
     */
    private LatestItemListAdapter mBookmarkTitleAdapter;
    private UserListAdapter mBookmarkUserAdapter;
    private LatestItemListAdapter mMyTitleAdapter;

    /**
     * Currently selected tab button; its String tag is parsed as an int, with 1 read as the
     * bookmarked titles, 2 the bookmarked users and 3 the user's own titles. A tag that is not a
     * number makes Integer.parseInt throw.
     */
    private ImageButton mLastButton = null;
    public ListView mListView1 = null;
    public ListView mListView2 = null;
    public ListView mListView3 = null;
    private ViewFlipper mListViewFlipper = null;

    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private final int REQUEST_CODE_FOR_DETAIL_ACTIVITY = 100;
    private final int REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY = 101;

    /**
     * Item last tapped in a title list, looked up by position from the current tab's list.
     */
    @Nullable
    private Item wkThisItem = null;
    /**
     * Item whose story is fetched and then passed to DetailActivity; updateDataForStory and
     * openChild both read it, so it must be set first.
     */
    @Nullable
    private Item itemToUpdate = null;
    @Nullable
    private User wkThisUser = null;
    /**
     * Kept between taps so a second tap on the same user opens the title screen without fetching
     * again.
     */
    @Nullable
    private User userToUpdate = null;

    /**
     * Root view inflated in onCreateView; onActivityCreated looks up all child views through it.
     */
    View view;
    /**
     * Header of the third list; stays null until onActivityCreated, which reloadTableView checks
     * before calling updateHeader.
     */
    private View mHeaderView = null;

    public static MyPageFragment getInstance() {
        if (myPageFragment == null) {
            myPageFragment = new MyPageFragment();
        }
        return myPageFragment;
    }

    public MyPageFragment() {

    }

    /**
     * Builds the three adapters over the shared manager lists and inflates the layout, which
     * onActivityCreated then wires up.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mBookmarkTitleAdapter = new LatestItemListAdapter( getContext(), AppManager.sharedManager().itemManager.bookmarkItems );
        this.mBookmarkUserAdapter = new UserListAdapter(getContext(), AppManager.sharedManager().userManager.bookmarkUsers );
        this.mMyTitleAdapter = new LatestItemListAdapter(getContext(), AppManager.sharedManager().itemManager.myItems );

        view = inflater.inflate(R.layout.fragment_mypage, container, false);

        return view;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mSwipe1 = (android.support.v4.widget.SwipeRefreshLayout) view.findViewById(R.id.refresh1);
        this.mSwipe1.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because the redraw below is synchronous and needs
                // no wait.
                mSwipe1.setRefreshing( false );
                MyPageFragment.this.reloadTableView();
            }
        });

        this.mSwipe2 = (android.support.v4.widget.SwipeRefreshLayout) view.findViewById(R.id.refresh2);
        this.mSwipe2.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipe2.setRefreshing( false );
                MyPageFragment.this.reloadTableView();
            }
        });

        this.mSwipe3 = (android.support.v4.widget.SwipeRefreshLayout) view.findViewById(R.id.refresh3);
        this.mSwipe3.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipe3.setRefreshing( false );
                // The list is cleared and the receiver registered before the fetch starts, so the
                // completion broadcast is not sent before anything listens; the receiver then
                // unregisters itself and redraws.
                AppManager.sharedManager().itemManager.clearMyItems();
                LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetMyItemTitleList,
                        new IntentFilter(NotificationData.completeGetMyTitleList()));
                AppManager.sharedManager().itemManager.apiGetMyItemTitleList(
                        ApiUrl.getUserItemTitleList(),
                        true,
                        AppManager.sharedManager().user.userId);
            }
        });

        // The page opens on the bookmarked-title tab: its button is drawn as on and the flipper
        // shows child 0.
        this.mLastButton = (ImageButton)view.findViewById(R.id.bookmarkTitle);
        this.mLastButton.setBackgroundResource( R.drawable.bt_tab5_on );

        this.mListViewFlipper = (ViewFlipper)view.findViewById(R.id.listViewFlipper);
        this.mListViewFlipper.setDisplayedChild( 0 );

        this.mListView1 = (ListView) view.findViewById(R.id.listView1);
        // Footers and the header are added before setAdapter, which ListView requires on older
        // platform versions.
        View footerView1 = getLayoutInflater().inflate(R.layout.table_view_footer, null);
        this.mListView1.addFooterView(footerView1);
        this.mListView1.setAdapter( this.mBookmarkTitleAdapter );
        this.mBookmarkTitleAdapter.notifyDataSetChanged();
        this.mBookmarkTitleAdapter.setListener( this );

        this.mListView2 = (ListView) view.findViewById(R.id.listView2);
        View footerView2 = getLayoutInflater().inflate(R.layout.table_view_footer, null);
        this.mListView2.addFooterView(footerView2);
        this.mListView2.setAdapter( this.mBookmarkUserAdapter );
        this.mBookmarkUserAdapter.notifyDataSetChanged();
        this.mBookmarkUserAdapter.setListener( this );

        this.mListView3 = (ListView) view.findViewById(R.id.listView3);

        // Only the own-titles list gets the user header; the view is stored so updateHeader can
        // refill it later.
        View headerView = getLayoutInflater().inflate(R.layout.table_view_header, null);
        this.mListView3.addHeaderView(headerView);
        this.mHeaderView = headerView;
        updateHeader();

        View footerView3 = getLayoutInflater().inflate(R.layout.table_view_footer, null);
        this.mListView3.addFooterView(footerView3);
        this.mListView3.setAdapter( this.mMyTitleAdapter );
        this.mMyTitleAdapter.notifyDataSetChanged();
        this.mMyTitleAdapter.setListener( this );
    }

    /**
     * Fills the header from AppManager's user. reloadTableView fills it again, so the user's info
     * fetched after the page was built shows too.
     */
    void updateHeader() {
        View headerView = this.mHeaderView;
        TextView userNameTextView = (TextView) headerView.findViewById(R.id.usernameTextView);
        // When the user's name is empty a default name is shown in its place.
        if ( AppManager.sharedManager().user.userName.length() == 0 || AppManager.sharedManager().user.userName.equals("") || AppManager.sharedManager().user.userName.isEmpty() ) {
            userNameTextView.setText(DefineData.ConstString.DefaultUserName.rawValue());
        } else {
            userNameTextView.setText(AppManager.sharedManager().user.userName);
        }
        TextView userReviewTotalCountTextView = (TextView) headerView.findViewById(R.id.userReviewTextView);
        // The review count is shown followed by a fixed text suffix.
        userReviewTotalCountTextView.setText(AppManager.sharedManager().user.userTotalReviewCount + "人に評価されています。");

        TextView starRatingTextView = (TextView) headerView.findViewById(R.id.rating_text);
        final ImageView starRatingImageView = (ImageView) headerView.findViewById(R.id.rating);
        final ImageView backRatingImageView = (ImageView) headerView.findViewById(R.id.bg_rating);

        // The shown text uses the default locale, while the parse below formats with Locale.US so
        // Float.parseFloat always sees a dot: 3.456 becomes "3.46" and then 3.46f, where a
        // comma-decimal locale would produce "3,46", which parseFloat rejects.
        starRatingTextView.setText(String.format("%.2f", AppManager.sharedManager().user.userStarRating));

        Float starRating = Float.parseFloat(String.format(Locale.US, "%.2f", AppManager.sharedManager().user.userStarRating));

        // Stars are drawn only once the review count reaches DefineData.baseReviewCount and the
        // rating is above zero; otherwise all three rating views are hidden with INVISIBLE, which
        // keeps their layout space.
        if ( AppManager.sharedManager().user.userTotalReviewCount >= DefineData.baseReviewCount && AppManager.sharedManager().user.userStarRating > 0) {

            InputStream is = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                is = getResources().openRawResource(R.drawable.rating);
                // The clip keeps the left part of the star strip: a 200-pixel strip and a rating
                // of 3.5 give (int)(200 * 3.5 / 5.0) = 140 pixels.
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                // Clip the star strip to the rating's share of five stars
                Bitmap clipBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)(bitmap.getWidth() * starRating / 5.0), bitmap.getHeight(), null, true);
                ViewGroup.LayoutParams params = starRatingImageView.getLayoutParams();
                // The view width is scaled by the same ratio as the clip, measured on the full-width
                // background: a layout width of 260 gives a scale of 2, so a 91-pixel clip is laid
                // out 182 wide.
                final float scale = backRatingImageView.getLayoutParams().width / 130.0f;
                // The layout params object is changed in place, so the new width applies when the
                // view is next laid out.
                params.width = (int)(clipBitmap.getWidth() * scale);
                starRatingImageView.setImageBitmap(clipBitmap);

                is.close();

            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream even when decoding throws; errors while
                // closing are only printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            backRatingImageView.setVisibility(View.VISIBLE);
            starRatingImageView.setVisibility(View.VISIBLE);
            starRatingTextView.setVisibility(View.VISIBLE);

        } else {

            backRatingImageView.setVisibility(View.INVISIBLE);
            starRatingImageView.setVisibility(View.INVISIBLE);
            starRatingTextView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Reloads only on the first call; later calls do nothing because the static flag stays true.
     */
    public void updateFirst() {

        if ( !updateFirst) {
            updateFirst = true;
            this.reloadTableView();
        }

    }

    @Override
    public void onStart() {

        super.onStart();

        // The tab buttons are looked up through the activity's view tree, not this fragment's
        // view. Each handler compares the tapped button's tag with mLastButton's and ignores a tap
        // on the tab already shown.
        ImageButton myBookmarkTitleButton = (ImageButton)getActivity().findViewById(R.id.bookmarkTitle);
        myBookmarkTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt((String) v.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
                    // Every list is redrawn before switching, so bookmark changes made on another
                    // tab show on the new one.
                    MyPageFragment.this.reloadTableView();
                    MyPageFragment.this.changeSwitchButton((ImageButton) v);
                    mListViewFlipper.setDisplayedChild(0);
                }
            }
        });

        ImageButton myBookmarkUserButton = (ImageButton)getActivity().findViewById(R.id.bookmarkUser);
        myBookmarkUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt((String) v.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
                    MyPageFragment.this.reloadTableView();
                    MyPageFragment.this.changeSwitchButton((ImageButton) v);
                    mListViewFlipper.setDisplayedChild(1);
                }
            }
        });

        ImageButton myMyTitleButton = (ImageButton)getActivity().findViewById(R.id.myTitle);
        myMyTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt((String) v.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
                    // The own-titles list is fetched only while it is empty; after that, new data
                    // comes from pull-to-refresh or onClickLoading.
                    if ( AppManager.sharedManager().itemManager.myItems.size() == 0 ) {
                        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetMyItemTitleList,
                                new IntentFilter(NotificationData.completeGetMyTitleList()));
                        AppManager.sharedManager().itemManager.apiGetMyItemTitleList(
                                ApiUrl.getUserItemTitleList(),
                                true,
                                AppManager.sharedManager().user.userId);
                    }
                    MyPageFragment.this.changeSwitchButton((ImageButton) v);
                    mListViewFlipper.setDisplayedChild(2);
                }
            }
        });

    }

    /**
     * Loading more is handled only on tab 3, which fetches the user's own titles again with the
     * receiver registered first; on other tabs the call does nothing.
     */
    public void onClickLoading(final @Nullable Object sender) {

        switch ( Integer.parseInt( (String)this.mLastButton.getTag()) ) {
            case 3:
                LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetMyItemTitleList,
                        new IntentFilter(NotificationData.completeGetMyTitleList()));
                AppManager.sharedManager().itemManager.apiGetMyItemTitleList(
                        ApiUrl.getUserItemTitleList(),
                        true,
                        AppManager.sharedManager().user.userId);
                break;
            default:
                break;
        }
    }

    public void onClickItem(final @Nullable Object sender, Boolean movieOn)
    {

        // The tapped position arrives as an Integer in sender and is looked up in the list of the
        // current tab: bookmarkItems for tab 1, myItems for tab 3.
        switch ( Integer.parseInt( (String)this.mLastButton.getTag()) ) {
            case 1:
                wkThisItem = AppManager.sharedManager().itemManager.bookmarkItems.get((Integer) sender);
                break;
            case 3:
                wkThisItem = AppManager.sharedManager().itemManager.myItems.get((Integer) sender);
                break;
            default:
                break;
        }
        // An item with an empty title id is ignored.
        if ( this.wkThisItem != null && !this.wkThisItem.itemTitleId.equals("") ) {
            // A locked title shows a confirmation dialog only when MaioAds can show an ad; the
            // unlock time is shown as two-digit hour and minute, so 7 and 5 read 07:05. Choosing
            // yes stores the title id in AppManager.titleIdForUnlock before the ad is shown.
            if ( movieOn ) {
                if (MaioAds.canShow()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog = dialog.setTitle("確認")
                            .setMessage("短い動画広告を見て\nすぐにお話を読みますか？\n"  + "※" + String.format("%02d", DefineData.newTitleUnlockHour()) + ":" + String.format("%02d", DefineData.newTitleUnlockMinute()) + "以降自動的にロックは解除されます。")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppManager.sharedManager().titleIdForUnlock = wkThisItem.itemTitleId;
                                    MaioAds.show();
                                }
                            }).setNegativeButton("いいえ", null);
                    dialog.show();
                }
            } else {
                this.itemToUpdate = this.wkThisItem;
                // When the story or the answer is still empty, they are fetched first and the
                // story receiver opens the detail screen; otherwise it opens at once.
                if ( this.wkThisItem.itemStory.equals("") || this.wkThisItem.itemAnswer.equals("") ) {
                    updateDataForStory(this.wkThisItem.itemTitleId);
                }
                else {
                    this.openChild();
                }
            }
        }
    }

    /**
     * Registers the story receiver and then asks itemToUpdate to fetch its story; the completion
     * broadcast calls openChild. itemToUpdate must be non-null here.
     */
    void updateDataForStory(String itemTitleId)
    {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetItemStory,
                new IntentFilter(NotificationData.completeGetItemStory()));
        this.itemToUpdate.apiGetItemStory( ApiUrl.getItemStory() );
    }

    /**
     * Opens DetailActivity with itemToUpdate under the "Item" extra and Boot set to false;
     * starting it from the fragment routes the result to this fragment's onActivityResult.
     */
    void openChild() {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Item", this.itemToUpdate);
        intent.putExtra("Boot", false);
        startActivityForResult(intent, REQUEST_CODE_FOR_DETAIL_ACTIVITY);
    }

    /**
     * Toggles the bookmark of the tapped title: if SaveData reports it bookmarked it is removed,
     * otherwise it is added, and then every list is redrawn because the bookmark list is shown on
     * tab 1 while the same titles can appear on tab 3.
     */
    public void onClickBookmark(final @Nullable Object sender, Boolean isAdButton)
    {
        // A locked title's bookmark button does nothing.
        if ( isAdButton ) {
            return;
        }
        switch ( Integer.parseInt( (String)this.mLastButton.getTag()) ) {
            case 1:
                Item item1 = AppManager.sharedManager().itemManager.bookmarkItems.get((Integer) sender);
                if (SaveData.sharedInstance().loadBookmarkTitleIndex(MyContext.getInstance().applicationContext, item1.itemTitleId)) {
                    AppManager.sharedManager().itemManager.deleteBookmarkItem(item1);
                } else {
                    AppManager.sharedManager().itemManager.addBookmarkItem(item1);
                }
                break;
            case 3:
                Item item2 = AppManager.sharedManager().itemManager.myItems.get((Integer) sender);
                if (SaveData.sharedInstance().loadBookmarkTitleIndex( MyContext.getInstance().applicationContext, item2.itemTitleId)) {
                    AppManager.sharedManager().itemManager.deleteBookmarkItem(item2);
                } else {
                    AppManager.sharedManager().itemManager.addBookmarkItem(item2);
                }
                break;
            default:
                break;
        }
        this.reloadTableView();
    }

    public void onClickUser(final @Nullable Object sender)
    {
        // Tapping user A fetches A's titles and opens the screen from the receiver; tapping A
        // again opens it right away with the titles already loaded; tapping B clears the list and
        // fetches again.
        this.wkThisUser = AppManager.sharedManager().userManager.bookmarkUsers.get((Integer) sender);
        if ( this.wkThisUser != null && !this.wkThisUser.userId.equals("") ) {
            User wk = this.userToUpdate;
            this.userToUpdate = this.wkThisUser;
            if ( wk != null && this.wkThisUser.userId.equals(wk.userId) ) {
                this.openUserItemTitleList();
            } else {
                this.updateDataForUserTitle(true);
            }
        }
    }
    /**
     * With update true the previous user's titles are cleared before the fetch, so they are not
     * shown for the new user.
     */
    void updateDataForUserTitle(Boolean update)
    {
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).registerReceiver(mMessageReceiverGetUserItemTitleList,
                new IntentFilter(NotificationData.completeGetUserItemTitleList()));
        if ( update ) {
            AppManager.sharedManager().itemManager.clearUserItems();
        }
        AppManager.sharedManager().itemManager.apiGetUserItemTitleList(ApiUrl.getUserItemTitleList(), true, this.userToUpdate.userId);
    }

    /**
     * Opens UserTitleActivity with userToUpdate under the "User" extra; its result comes back with
     * REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY.
     */
    void openUserItemTitleList() {
        Intent intent = new Intent(getActivity(), UserTitleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("User", this.userToUpdate);
        startActivityForResult(intent, REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY);
    }

    /**
     * Toggles the tapped user's bookmark in the same way as onClickBookmark does for titles, then
     * redraws every list.
     */
    public void onClickBookmarkUser(final @Nullable Object sender)
    {
        User user = AppManager.sharedManager().userManager.bookmarkUsers.get((Integer) sender);
        if (SaveData.sharedInstance().loadBookmarkUserIndex(MyContext.getInstance().applicationContext, user.userId)) {
            AppManager.sharedManager().userManager.deleteBookmarkUser(user);
        } else {
            AppManager.sharedManager().userManager.addBookmarkUser(user);
        }
        this.reloadTableView();
    }

    public void scrollToTop() {
        // Scrolls only the list of the current tab; a tag other than 1 to 3 does nothing.
        switch ( Integer.parseInt( (String)this.mLastButton.getTag()) ) {
            case 1:
                this.mListView1.smoothScrollToPosition( 0 );
                break;
            case 2:
                this.mListView2.smoothScrollToPosition( 0 );
                break;
            case 3:
                this.mListView3.smoothScrollToPosition( 0 );
                break;
            default:
                break;
        }
    }

    /**
     * Each step is skipped while its view or adapter is still null, so this can run before
     * onActivityCreated, for example from updateFirst or a receiver. invalidateViews makes the
     * visible rows rebind.
     */
    public void reloadTableView() {
        if ( this.mHeaderView != null ) this.updateHeader();
        if ( this.mBookmarkTitleAdapter != null ) this.mBookmarkTitleAdapter.notifyDataSetChanged();
        if ( this.mListView1 != null ) this.mListView1.invalidateViews();
        if ( this.mBookmarkUserAdapter != null ) this.mBookmarkUserAdapter.notifyDataSetChanged();
        if ( this.mListView2 != null ) this.mListView2.invalidateViews();
        if ( this.mMyTitleAdapter != null ) this.mMyTitleAdapter.notifyDataSetChanged();
        if ( this.mListView3 != null ) this.mListView3.invalidateViews();
    }

    /**
     * Draws the new button as on and the previous one as off, then remembers the new one. Callers
     * pass a button other than mLastButton; with the same button, the second switch would set it
     * back to off.
     */
    void changeSwitchButton(ImageButton button) {
        switch ( Integer.parseInt( (String)button.getTag()) ) {
            case 1:
                button.setBackgroundResource( R.drawable.bt_tab5_on );
                break;
            case 2:
                button.setBackgroundResource( R.drawable.bt_tab6_on );
                break;
            case 3:
                button.setBackgroundResource( R.drawable.bt_tab7_on );
                break;
            default:
                break;
        }
        switch ( Integer.parseInt( (String)this.mLastButton.getTag()) ) {
            case 1:
                this.mLastButton.setBackgroundResource( R.drawable.bt_tab5_off );
                break;
            case 2:
                this.mLastButton.setBackgroundResource( R.drawable.bt_tab6_off );
                break;
            case 3:
                this.mLastButton.setBackgroundResource( R.drawable.bt_tab7_off );
                break;
            default:
                break;
        }
        this.mLastButton = button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result from the detail screen reloads when it is OK; the user title screen always
        // reloads, as its bookmark may have changed.
        switch (requestCode) {
            case REQUEST_CODE_FOR_DETAIL_ACTIVITY:
                intent.getExtras();
                if (resultCode == Activity.RESULT_OK) {
                    this.reloadTableView();
                }
                break;
            case REQUEST_CODE_FOR_USER_TITLE_LIST_ACTIVITY:
                this.reloadTableView();
                break;
            default:
                break;
        }
    }


    /**
     * Each receiver unregisters itself before acting, so one broadcast triggers one action; it is
     * registered again before each fetch.
     */
    private BroadcastReceiver mMessageReceiverGetMyItemTitleList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetMyItemTitleList);
            reloadTableView();
        }
    };

    /**
     * Fires when the user's titles have been fetched and then opens that user's title screen.
     */
    private BroadcastReceiver mMessageReceiverGetUserItemTitleList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetUserItemTitleList);
            openUserItemTitleList();
        }
    };

    /**
     * Fires when the item's story has been fetched and then opens the detail screen.
     */
    private BroadcastReceiver mMessageReceiverGetItemStory = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(mMessageReceiverGetItemStory);
            openChild();
        }
    };

    /**
     * Unregisters all three receivers so a fetch that finishes later does not call into this
     * fragment; LocalBroadcastManager ignores a receiver that is not registered.
     */
    public void onDestroy() {

        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(this.mMessageReceiverGetMyItemTitleList);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(this.mMessageReceiverGetUserItemTitleList);
        LocalBroadcastManager.getInstance(MyContext.getInstance().applicationContext).unregisterReceiver(this.mMessageReceiverGetItemStory);

        super.onDestroy();
    }

}
