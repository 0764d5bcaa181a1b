/*
 * Runs the app's main screen: a four-page pager, a header title, four footer image buttons, an add
 * button, a banner ad and a rewarded-video ad listener. A footer tap reaches onClick, which moves
 * the pager; the pager's page-change listener then calls changeTabButton, which sets the header
 * through the initXxx methods and swaps the on and off button images. mLastButton is the shared
 * record of the selected tab, and the footer button tags must be the strings "1" to "4", mapping
 * to pages 0 to 3. On creation it also registers or fetches the user through local broadcasts,
 * opens the rule screen until it is agreed, and schedules a daily alarm once; onDestroy
 * unregisters all three receivers.
 */
package com.dorretia.imikorg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

import net.zucks.view.AdBanner;

public class MainActivity extends FragmentActivity {

    /**
     * Names the four tabs with raw values 0 to 3, in the same order as the pages built by
     * MyFragmentStatePagerAdapter.
     */
    public enum TabButtonImageType {
        Latest(0),
        Ranking(1),
        Contribution(2),
        MyPage(3);

        private final Integer tabButtonImageType;

        TabButtonImageType(Integer tabButtonImageType) {
            this.tabButtonImageType = tabButtonImageType;
        }

        public Integer rawValue() {
            return this.tabButtonImageType;
        }
    }

    /**
     * Request code of the daily alarm's PendingIntent; with FLAG_UPDATE_CURRENT, a later request
     * with the same code and intent updates the existing PendingIntent instead of adding a second
     * one.
     */
    public static Integer REQ_CODE = 1;

    /**
     * Request codes that let onActivityResult tell the config screen's result from the rule
     * screen's.
     */
    private final int REQUEST_CODE_FOR_CONFIG_ACTIVITY = 102;
    private final int REQUEST_CODE_FOR_RULE_ACTIVITY = 105;

    private NonSwipeableViewPager mViewPager;
    private ImageButton mFooterButton1;
    private ImageButton mFooterButton2;
    private ImageButton mFooterButton3;
    private ImageButton mFooterButton4;
    private ImageButton mAddButton;

    /**
     * The footer button now drawn as on; changeTabButton turns it off and replaces it, and onClick
     * compares tags against it to tell a tab change from a repeat tap.
     */
    private ImageButton mLastButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // start global application
        MyContext.onCreateApplication(getApplicationContext());
        // MyContext must be set up by the call above before getInstance() is used here and by
        // every later receiver registration. The error receiver is registered before
        // registerUserInfo, so a failing registration or fetch already shows its dialog.
        LocalBroadcastManager
                .getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverShowError,
                        new IntentFilter(NotificationData.showError()));

        // set test mode for Maio
        if (!DefineData.releaseMode()) {
            // Test mode is switched on ahead of MaioAds.init, and only when DefineData reports a
            // non-release build.
            MaioAds.setAdTestMode(true);
        }

        // init maio with the media id
        MaioAds.init(this, DefineData.maioMediaId, new MaioAdsListener() {
            @Override
            public void onFinishedAd(int playTime, boolean skipped, int duration, String zoneEid) {

                // A skipped ad earns no reward; the title stays locked.
                if (skipped) {
                    return;
                }
                // reward after viewing ads: unlock the title and reload the current list
                SaveData.sharedInstance()
                        .saveUnlockNewTitleIndex(MyContext.getInstance().applicationContext, true, AppManager.sharedManager().titleIdForUnlock);
                // Cleared once saved, so this pending unlock is used up by this single reward.
                AppManager.sharedManager().titleIdForUnlock = "";
                // Only the visible page's list is reloaded, since that page shows the unlocked
                // title; instantiateItem returns the fragment the pager already holds for that
                // position.
                int nowIndex = mViewPager.getCurrentItem();
                MyFragmentStatePagerAdapter adapter = (MyFragmentStatePagerAdapter) mViewPager.getAdapter();
                switch (nowIndex) {
                    case 0:
                        LatestFragment latestFragment = (LatestFragment) adapter.instantiateItem(mViewPager, 0);
                        latestFragment.reloadTableView();
                        break;
                    case 1:
                        RankingFragment rankingFragment = (RankingFragment) adapter.instantiateItem(mViewPager, 1);
                        rankingFragment.reloadTableView();
                        break;
                    case 2:
                        // The Contribution page has no reload here.
                        break;
                    case 3:
                        MyPageFragment myPageFragment = (MyPageFragment) adapter.instantiateItem(mViewPager, 3);
                        myPageFragment.reloadTableView();
                        break;
                }
            }

            @Override
            public void onClosedAd(String zoneEid) {

            }
        });

        // zucks
        LinearLayout zucksLayout = (LinearLayout) this.findViewById(R.id.ad1);
        // The banner is attached to the ad1 container before load() is called to fetch its
        // content.
        AdBanner zucksAdBanner = new AdBanner(this, DefineData.zucksFrameIdBanner1());
        zucksLayout.addView(zucksAdBanner);
        zucksAdBanner.load();

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        // A limit of 4 covers the other three pages, so every tab's fragment stays alive once
        // created and instantiateItem finds it instead of building a new one.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new MyFragmentStatePagerAdapter(getSupportFragmentManager()));
        // Each page change, including the one from onClick's setCurrentItem, passes through here
        // to update the header and the footer images; a position outside 0 to 3 falls back to the
        // first button.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Change the nav button
                switch (position) {
                    case 0:
                        changeTabButton(mFooterButton1);
                        break;
                    case 1:
                        changeTabButton(mFooterButton2);
                        break;
                    case 2:
                        changeTabButton(mFooterButton3);
                        break;
                    case 3:
                        changeTabButton(mFooterButton4);
                        break;
                    default:
                        changeTabButton(mFooterButton1);
                        break;
                }
            }
        });
        mFooterButton1 = (ImageButton) findViewById(R.id.footer1);
        mFooterButton2 = (ImageButton) findViewById(R.id.footer2);
        mFooterButton3 = (ImageButton) findViewById(R.id.footer3);
        mFooterButton4 = (ImageButton) findViewById(R.id.footer4);
        mAddButton = (ImageButton) findViewById(R.id.add);

        // 初期ボタンの保持
        mFooterButton1.setBackgroundResource(R.drawable.bt_footer1_on);
        // mLastButton must hold a button before any changeTabButton or onClick call, since both
        // parse its tag.
        mLastButton = mFooterButton1;

        // 初期画面
        initLatest();

        // register a new user or fetch the existing user info
        registerUserInfo();

        // set rule view, shown until the rule is agreed
        SharedPreferences pref = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        // Agreement lives in the same package-named preferences file that registerLocalPush and
        // onActivityResult use; until RuleActivity returns RESULT_OK, the rule screen opens on
        // every creation.
        Boolean agreed = pref.getBoolean(DefineData.agreeRuleCompleted, false);
        if (!agreed) {
            openRule();
        }

        // daily local notification at the new title unlock time
        registerLocalPush();

        // getCurrentFragment returns LatestFragment.getInstance(), the same instance the adapter's
        // getItem hands to the pager, so the first page's initial load starts here.
        LatestFragment latestFragment = (LatestFragment) ((MyFragmentStatePagerAdapter) mViewPager.getAdapter()).getCurrentFragment(0);
        latestFragment.updateFirst();
    }

    /**
     * Schedules a daily broadcast to LocalNotificationReceiver only on the first launch: the
     * initSettingCompleted flag is saved before the alarm is set, so later launches return at once
     * without setting it again.
     */
    private void registerLocalPush() {

        SharedPreferences pref = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        Boolean initSettingCompleted = pref.getBoolean(DefineData.initSettingCompleted, false);

        if (initSettingCompleted) {
            return;
        }

        // これ以降パスした場合は各初回起動と判断
        pref.edit().putBoolean(DefineData.initSettingCompleted, true).apply();

        // The explicit receiver class, this action and REQ_CODE together identify the
        // PendingIntent that the alarm fires.
        Intent alarmIntent = new Intent(this, LocalNotificationReceiver.class);
        alarmIntent.setAction(getPackageName() + ".localpush");

        PendingIntent sender = PendingIntent.getBroadcast(this, REQ_CODE, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Takes today's date with the unlock hour and minute; seconds and milliseconds keep their
        // current values, so a launch at 14:30:45 gives today's unlock time with 45 seconds. The
        // date is not moved to tomorrow when that time has already passed today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, DefineData.newTitleUnlockHour());
        calendar.set(Calendar.MINUTE, DefineData.newTitleUnlockMinute());

        // repeat every day
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device; INTERVAL_DAY spaces repeats
        // one day apart from the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    /*
     * Change footer button
     */
    void changeTabButton(ImageButton tappedButton) {

        // Tags are cast to String and parsed, so each footer button's tag must be "1" to "4"; the
        // header and the on-image for the tapped button are set first.
        switch (Integer.parseInt((String) tappedButton.getTag())) {
            case 1:
                initLatest();
                tappedButton.setBackgroundResource(R.drawable.bt_footer1_on);
                break;
            case 2:
                initRanking();
                tappedButton.setBackgroundResource(R.drawable.bt_footer2_on);
                break;
            case 3:
                initContribution();
                tappedButton.setBackgroundResource(R.drawable.bt_footer3_on);
                break;
            case 4:
                initMyPage();
                tappedButton.setBackgroundResource(R.drawable.bt_footer4_on);
                break;
            default:
                break;
        }

        // Turns the previously selected button back to its off image; mLastButton is then
        // replaced, so the next call turns off this tapped one.
        switch (Integer.parseInt((String) mLastButton.getTag())) {
            case 1:
                mLastButton.setBackgroundResource(R.drawable.bt_footer1_off);
                break;
            case 2:
                mLastButton.setBackgroundResource(R.drawable.bt_footer2_off);
                break;
            case 3:
                mLastButton.setBackgroundResource(R.drawable.bt_footer3_off);
                break;
            case 4:
                mLastButton.setBackgroundResource(R.drawable.bt_footer4_off);
                break;
            default:
                break;
        }

        // store the button
        mLastButton = tappedButton;
    }


    /**
     * Footer tap handler: a tag that differs from the selected tab's switches pages and asks that
     * fragment for its first update, and a repeat tap on the selected tab scrolls its list to the
     * top. Example: tag "3" while tab "1" is on moves to page 2 and calls
     * ContributionFragment.updateFirst().
     */
    public void onClick(View view) {

        // フラグメントを切り替えるだけ(直接タップ)
        if (Integer.parseInt((String) view.getTag()) != Integer.parseInt((String) mLastButton.getTag())) {
            // The page index is the tag minus one; setCurrentItem triggers the page-change
            // listener set in onCreate, which updates the header and the footer images.
            mViewPager.setCurrentItem(Integer.parseInt((String) view.getTag()) - 1);

            // 選択したフラグメントを更新
            int selectedTab = mViewPager.getCurrentItem();

            // instantiateItem returns the fragment already held for the position, kept alive by
            // the offscreen limit, so updateFirst runs on the page that is shown.
            MyFragmentStatePagerAdapter adapter = (MyFragmentStatePagerAdapter) mViewPager.getAdapter();
            switch (selectedTab) {
                case 0:
                    LatestFragment latestFragment = (LatestFragment) adapter.instantiateItem(mViewPager, 0);
                    latestFragment.updateFirst();
                    break;
                case 1:
                    RankingFragment rankingFragment = (RankingFragment) adapter.instantiateItem(mViewPager, 1);
                    rankingFragment.updateFirst();
                    break;
                case 2:
                    ContributionFragment contributionFragment = (ContributionFragment) adapter.instantiateItem(mViewPager, 2);
                    contributionFragment.updateFirst();
                    break;
                case 3:
                    MyPageFragment myPageFragment = (MyPageFragment) adapter.instantiateItem(mViewPager, 3);
                    myPageFragment.updateFirst();
                    break;

            }
        } else {
            // 既にフラグメントがその状態でいて、タップされた時にスクロール
            int nowIndex = mViewPager.getCurrentItem();
            MyFragmentStatePagerAdapter adapter = (MyFragmentStatePagerAdapter) mViewPager.getAdapter();
            switch (nowIndex) {
                case 0:
                    LatestFragment latestFragment = (LatestFragment) adapter.instantiateItem(mViewPager, 0);
                    latestFragment.scrollToTop();
                    break;
                case 1:
                    RankingFragment rankingFragment = (RankingFragment) adapter.instantiateItem(mViewPager, 1);
                    rankingFragment.scrollToTop();
                    break;
                // The Contribution page has no scroll-to-top action.
                case 2:
                    break;
                case 3:
                    MyPageFragment myPageFragment = (MyPageFragment) adapter.instantiateItem(mViewPager, 3);
                    myPageFragment.scrollToTop();
                    break;
            }
        }
    }

    public void buttonClick1(View view) {
    }


    /**
     * Opens settings; its result returns to onActivityResult under
     * REQUEST_CODE_FOR_CONFIG_ACTIVITY, where nothing is done with it.
     */
    public void tapButtonConfig(View view) {
        openConfig();
    }

    public void categoryButtonClick(View view) {
    }

    /**
     * Each initXxx sets the header title; only the Contribution tab makes the add button visible,
     * and that button's handler is tapButtonAdd.
     */
    void initLatest() {
        TextView titleTextView = (TextView)findViewById(R.id.headerTextView);
        titleTextView.setText(R.string.header_latest);
        mAddButton.setVisibility(View.INVISIBLE);
    }

    void initRanking() {
        TextView titleTextView = (TextView)findViewById(R.id.headerTextView);
        titleTextView.setText(R.string.header_ranking);
        mAddButton.setVisibility(View.INVISIBLE);
    }

    void initContribution() {
        TextView titleTextView = (TextView)findViewById(R.id.headerTextView);
        titleTextView.setText(R.string.header_contribution);
        mAddButton.setVisibility(View.VISIBLE);
    }

    void initMyPage() {
        TextView titleTextView = (TextView)findViewById(R.id.headerTextView);
        titleTextView.setText(R.string.header_mypage);
        mAddButton.setVisibility(View.INVISIBLE);
    }

    // API RESPONSE WAITER: register user info -----------------------------------------------------
    void registerUserInfo() {
        // get existing user id
        User user = AppManager.sharedManager().user;

        // With an empty stored user id the register API is called; otherwise the existing user's
        // info is fetched. Each receiver is registered before its API call, so the completion
        // broadcast is not missed.
        if (user.userId.equals("")) {
            LocalBroadcastManager
                    .getInstance(MyContext.getInstance().applicationContext)
                    .registerReceiver(mMessageReceiverRegisterUserInfo,
                            new IntentFilter(NotificationData.completeRegisterUserInfo()));
            // regist to server
            AppManager.sharedManager().user.apiRegisterUserInfo(ApiUrl.registerUserInfo());
        } else {
            // 既存ユーザーの情報をサーバーから取得
            updateDataForUserInfo();
        }
    }

    /**
     * Fires once: it unregisters itself on the first completion broadcast and does nothing else.
     */
    private BroadcastReceiver mMessageReceiverRegisterUserInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager
                    .getInstance(MyContext.getInstance().applicationContext)
                    .unregisterReceiver(mMessageReceiverRegisterUserInfo);
        }
    };

    /**
     * Registers its one-shot receiver before starting the fetch, so the completion broadcast
     * triggers the My Page refresh below.
     */
    void updateDataForUserInfo() {
        LocalBroadcastManager
                .getInstance(MyContext.getInstance().applicationContext)
                .registerReceiver(mMessageReceiverGetUserInfo,
                        new IntentFilter(NotificationData.completeGetUserInfo()));
        // fetch from server
        AppManager.sharedManager().user.apiGetUserInfo(ApiUrl.getUserInfo());
    }

    private BroadcastReceiver mMessageReceiverGetUserInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so a repeated broadcast causes no further refresh unless this
            // fetch is started again.
            LocalBroadcastManager
                    .getInstance(MyContext.getInstance().applicationContext)
                    .unregisterReceiver(mMessageReceiverGetUserInfo);

            // My Page was built before the answer came: show the fetched name and reviews
            MyPageFragment.getInstance().reloadTableView();
        }
    };

    /**
     * Stays registered while this screen lives: every failed API call shows the server error.
     */
    private BroadcastReceiver mMessageReceiverShowError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built on MainActivity.this rather than the receiver's context, since a dialog needs
            // an activity window; the message is always DefineData.serverError and is not read
            // from the intent.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(DefineData.serverError)
                    .setPositiveButton("OK", null)
                    .show();
        }
    };
    //-----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CODE_FOR_CONFIG_ACTIVITY:
                break;

            // Agreement is saved only on RESULT_OK; any other result leaves the flag false, so the
            // next onCreate opens the rule screen again.
            case REQUEST_CODE_FOR_RULE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    SharedPreferences pref = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
                    Boolean agreed = pref.getBoolean(DefineData.agreeRuleCompleted, false);
                    if (!agreed) {
                        pref.edit().putBoolean(DefineData.agreeRuleCompleted, true).apply();
                    }
                }
            default:
                break;
        }
    }


    // 設定 ====================================================================================
    void openConfig() {
        Intent intentConfig = new Intent(this, ConfigActivity.class);
        // The no-animation flag shows the config screen without a transition.
        intentConfig.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intentConfig, REQUEST_CODE_FOR_CONFIG_ACTIVITY);
    }

    // ルール ===================================================================================
    void openRule() {
        Intent intentRule = new Intent(this, RuleActivity.class);
        intentRule.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Started for a result so onActivityResult can record agreement under
        // REQUEST_CODE_FOR_RULE_ACTIVITY.
        startActivityForResult(intentRule, REQUEST_CODE_FOR_RULE_ACTIVITY);
    }

    // 掲載追加 ====================================================================================
    public void tapButtonAdd(View view) {

        // get current contribution fragment
        MyFragmentStatePagerAdapter mySwipeAdapter = (MyFragmentStatePagerAdapter) mViewPager.getAdapter();
        // Contribution is page 2; instantiateItem returns the fragment the pager holds there,
        // whose list is reloaded below.
        ContributionFragment contributionFragment =
                (ContributionFragment) mySwipeAdapter.instantiateItem(mViewPager, 2);

        // 新規アイテムを作成
        long unixTime = System.currentTimeMillis();
        Date date = new Date(unixTime);
        // Formats in the device's default time zone, with Locale.JAPAN fixed as the formatting
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        String editedTimeString = sdf.format(date);

        // The id is "C" plus the zero-padded count of contribution items plus one, read before the
        // new item is added: with 4 items it is C000000005.
        String idConv = String.format("C%09d",
                ItemManager.contributionItems.size() + 1);

        // Carries the current user's id and name, the edit time and zeros in the numeric fields;
        // the other literal fields are passed as they stand.
        Item newItem = new Item(0, idConv,
                "",
                "",
                "",
                AppManager.sharedManager().user.userId,
                AppManager.sharedManager().user.userName,
                0,
                0,
                0,
                0,
                0,
                0,
                editedTimeString,
                "HL",
                "Y",
                false);

        // ローカルデータへの書き込み
        AppManager.sharedManager().itemManager
                .addContributionItem(newItem);

        // Reloaded after the item is stored so the list includes the new entry; the new item is
        // then opened in the fragment's child view.
        contributionFragment.reloadTableView();
        contributionFragment.openChild(newItem);
    }

    @Override
    protected void onDestroy() {
        // All three receivers are unregistered before super.onDestroy(); the two one-shot
        // receivers may have already unregistered themselves.
        LocalBroadcastManager
                .getInstance(MyContext.getInstance().applicationContext)
                .unregisterReceiver(mMessageReceiverShowError);
        LocalBroadcastManager
                .getInstance(MyContext.getInstance().applicationContext)
                .unregisterReceiver(mMessageReceiverRegisterUserInfo);
        LocalBroadcastManager
                .getInstance(MyContext.getInstance().applicationContext)
                .unregisterReceiver(mMessageReceiverGetUserInfo);
        super.onDestroy();
    }
}
