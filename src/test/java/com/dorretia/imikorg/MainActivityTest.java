/*
 * Robolectric tests of the main screen and app start-up. They cover the footer tabs and header,
 * the terms screen that stays until agreed, user registration and reload across new processes, and
 * the daily alarm with its notification receiver. Tests that need first-launch behaviour build
 * MainActivity directly with Robolectric rather than through startMain. relaunch() imitates a
 * later start by settling, resetting process state with freshProcess and building a new activity.
 * Buttons without ids are driven through tap(), which finds them by their visible label with
 * find().
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainActivityTest extends AppTestCase {

    /**
     * One title by the one seeded user, enough for screens that need a single item.
     */
    static final String ONE_TITLE = "{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],"
            + "\"titles\":[{\"title_id\":\"T000000001\",\"title\":\"mirror\",\"story\":\"s\",\"answer\":\"a\","
            + "\"user_id\":\"U000000001\",\"publish_time\":\"2026-01-01 10:00:00\"}]}";

    @Test
    public void startsOnTheLatestTab() throws Exception {
        startServer(ONE_TITLE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.header_latest), ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString());
        // All four footer tabs show, and the add button is hidden on the Latest tab.
        for (int id : new int[] {R.id.footer1, R.id.footer2, R.id.footer3, R.id.footer4}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.add).getVisibility());
        assertNotNull(activity.findViewById(R.id.viewPager));
    }

    /** Footer tabs switch page, header and add button; tapping the shown tab scrolls to the top. */
    @Test
    public void footerTabsSwitchPagesAndShownTabScrollsToTop() throws Exception {
        // 30 titles make the Latest list long enough to scroll. The user has no user_name here.
        StringBuilder titles = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            titles.append(i > 1 ? "," : "").append(String.format(
                    "{\"title_id\":\"T%09d\",\"title\":\"t%d\",\"user_id\":\"U000000001\",\"publish_time\":\"2026-01-01 10:%02d:00\"}", i, i, i));
        }
        startServer("{\"users\":[{\"user_id\":\"U000000001\"}],\"titles\":[" + titles + "]}");
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Each row lists a footer id, the expected pager page, the header string and the add
        // button's visibility; only the contribution tab shows add. The table ends on footer1, so
        // Latest is showing for the scroll check below.
        int[][] tabs = {{R.id.footer2, 1, R.string.header_ranking, View.INVISIBLE},
                {R.id.footer3, 2, R.string.header_contribution, View.VISIBLE},
                {R.id.footer4, 3, R.string.header_mypage, View.INVISIBLE},
                {R.id.footer1, 0, R.string.header_latest, View.INVISIBLE}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            settle();
            assertEquals(tab[1], pager.getCurrentItem());
            assertEquals(main.getString(tab[2]), ((TextView) main.findViewById(R.id.headerTextView)).getText().toString());
            assertEquals(tab[3], main.findViewById(R.id.add).getVisibility());
        }

        ListView latest = LatestFragment.getInstance().mListView1;
        // Tapping the footer of the tab already shown smooth-scrolls its list back to position 0.
        latest.smoothScrollToPosition(30);
        main.findViewById(R.id.footer1).performClick();
        assertEquals(0, shadowOf(latest).getSmoothScrolledPosition());

        // The first footer2 tap only switches to Ranking. Once its items have loaded, the second
        // tap scrolls to the top.
        main.findViewById(R.id.footer2).performClick();
        waitFor(() -> ItemManager.rankingItems.size() > 0);
        ListView ranking = RankingFragment.getInstance().mListView1;
        ranking.smoothScrollToPosition(20);
        main.findViewById(R.id.footer2).performClick();
        assertEquals(0, shadowOf(ranking).getSmoothScrolledPosition());
    }

    /** The terms open on first launch; disagree and back keep them open; only agree is remembered. */
    @Test
    public void termsOpenUntilAgreed() throws Exception {
        startServer(ONE_TITLE);
        // Without agreed terms, the launch starts RuleActivity, which openNext brings up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RuleActivity rule = openNext(main, RuleActivity.class);

        // Disagreeing shows a dialog, and the back key does not finish the terms screen.
        tap(rule, "同意しない");
        assertEquals("利用規約に同意いただけない場合、本アプリをご利用できません", dialogMessage());
        rule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(rule.isFinishing());

        // Reading the terms passes DefineData.ruleUrl to an ACTION_VIEW intent.
        tap(rule, "利用規約を読む");
        Intent view = shadowOf(rule).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DefineData.ruleUrl, view.getDataString());

        // Finishing without agreeing stores nothing, so the relaunch opens the terms again.
        rule.finish();
        returnResult(rule);
        main = relaunch();
        rule = openNext(main, RuleActivity.class);

        // Agreeing finishes with RESULT_OK. A later launch then starts nothing, or something other
        // than RuleActivity; String.valueOf covers a null component.
        tap(rule, "同意する");
        assertTrue(rule.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rule).getResultCode());
        returnResult(rule);
        ShadowActivity.IntentForResult next = shadowOf(relaunch()).getNextStartedActivityForResult();
        assertTrue(next == null || !String.valueOf(next.intent.getComponent()).contains("RuleActivity"));
    }

    /** The first-start rule: the user registers once; later launches reload the same user and config and fetch the user's info. */
    @Test
    public void firstLaunchRegistersUserLaterLaunchReloadsAndFetchesIt() throws Exception {
        startServer(ONE_TITLE);
        agreeTerms();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The server is seeded with U000000001, so the registered user gets the next id,
        // U000000002. The uuid stored locally matches the server's record.
        waitFor(() -> !AppManager.sharedManager().user.userId.isEmpty());
        User saved = SaveData.sharedInstance().loadUser(context());
        assertEquals("U000000002", saved.userId);
        assertEquals(saved.uuid, api("getUserInfo", "user_id=U000000002").getAsJsonObject().get("uuid").getAsString());
        // The config is saved with a non-default font size so the relaunch can be shown to reload
        // it.
        AppManager.sharedManager().config.fontSize = Config.FontSize.Large.ordinal();
        SaveData.sharedInstance().saveConfig(context(), AppManager.sharedManager().config);

        // The name changes on the server only, so seeing it after relaunch shows the launch
        // fetched the user's info. The same uuid and id, and no U000000003 on the server, show no
        // second registration.
        api("sendUserName", "user_id=U000000002&user_name=yoru");
        relaunch();
        waitFor(() -> "yoru".equals(AppManager.sharedManager().user.userName));
        assertEquals(saved.uuid, AppManager.sharedManager().user.uuid);
        assertEquals("U000000002", AppManager.sharedManager().user.userId);
        assertEquals(Config.FontSize.Large.ordinal(), (int) AppManager.sharedManager().config.fontSize);
        settle();
        assertFalse(api("getUserInfo", "user_id=U000000003").getAsJsonObject().get("result").getAsBoolean());
    }

    /** First launch sets the daily alarm; the receiver notifies only at the unlock minute with push on. */
    @Test
    public void dailyAlarmAndNotificationAtUnlockTime() throws Exception {
        startServer(ONE_TITLE);
        startMain();
        // Exactly one alarm is expected: RTC_WAKEUP, repeating daily, at the unlock time compared
        // as minutes since midnight. Its PendingIntent targets LocalNotificationReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(DefineData.newTitleUnlockHour() * 60 + DefineData.newTitleUnlockMinute(),
                at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // One minute after the unlock time, the receiver posts nothing.
        setLocalTime(DefineData.newTitleUnlockHour(), DefineData.newTitleUnlockMinute() + 1);
        new LocalNotificationReceiver().onReceive(context(), fired);
        assertEquals(0, shadowOf(manager).size());

        // Waits out the last two seconds of the real minute, so the minute set below does not roll
        // over before the receiver reads the clock.
        while (System.currentTimeMillis() % 60000 > 58000) {
            Thread.sleep(100);
        }
        setLocalTime(DefineData.newTitleUnlockHour(), DefineData.newTitleUnlockMinute());
        new LocalNotificationReceiver().onReceive(context(), fired);
        // At the unlock minute, the notification has the expected title, opens MainActivity and
        // leaves the ringtone setting unset.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("あかいど", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull("the phone's ringtone is left alone", Settings.System.getString(context().getContentResolver(), Settings.System.RINGTONE));

        // The clock is still at the unlock minute, so only the stored push flag now keeps the
        // receiver from posting.
        manager.cancelAll();
        Config config = SaveData.sharedInstance().loadConfig(context());
        config.push = false;
        SaveData.sharedInstance().saveConfig(context(), config);
        new LocalNotificationReceiver().onReceive(context(), fired);
        assertEquals(0, shadowOf(manager).size());
    }

    /** The app started again in a new process, with the terms agreed. */
    private MainActivity relaunch() throws Exception {
        // Settles first so work started by the current activity finishes before the process state
        // is reset.
        settle();
        freshProcess();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Searches the whole window for the label and fails with it if absent. After the click it
     * idles the main looper, so work posted by the click runs before returning.
     */
    private static void tap(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView, Button subclasses included, whose text
     * equals the label exactly, or null.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
