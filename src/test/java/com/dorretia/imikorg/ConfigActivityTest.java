/*
 * Tests the settings screen: each test starts the test server with one other user's title, opens
 * settings from the main screen and waits until a user id is assigned. Changes are made through
 * the screen's public widgets and button labels. The results are then checked three ways: in the
 * stored Config and User read back from SaveData, in the AppManager's in-memory copies, and on the
 * server through api calls. The tests cover saving, discarding on close, saving after the screen
 * is gone, name rules, outside links and account take-over. Every opening waits for the user id
 * first, since name changes and take-over are sent for that id.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigActivityTest extends AppTestCase {

    /**
     * The only user and title here belong to U000000009, an account other than the one the app
     * creates, which the take-over test moves onto.
     */
    static final String DATA = """
            {"users":[{"user_id":"U000000009","user_name":"other"}],
             "titles":[{"title_id":"T000000001","title":"mirror","story":"s","answer":"a",
                        "user_id":"U000000009","publish_time":"2026-01-01 10:00:00"}]}""";

    private MainActivity start() throws Exception {
        startServer(DATA);
        MainActivity main = startMain();
        // Name changes are sent for this id, so the tests wait until it is set before they go on.
        waitFor(() -> !user().userId.isEmpty());
        return main;
    }

    private ConfigActivity openConfig(MainActivity main) {
        tap(main, "設定");
        return openNext(main, ConfigActivity.class);
    }

    private static User user() {
        return AppManager.sharedManager().user;
    }

    /**
     * Reads the settings from storage rather than from the AppManager copy, so the tests check
     * what was actually saved.
     */
    private static Config savedConfig() {
        return SaveData.sharedInstance().loadConfig(context());
    }

    private static String serverName(String userId) throws Exception {
        return api("getUserInfo", "user_id=" + userId).getAsJsonObject().get("user_name").getAsString();
    }

    /** Taps the button with this label, as wired by the layout's onClick. */
    private static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Fails with the label named, instead of the bare IndexOutOfBoundsException that get(0)
        // would throw.
        assertFalse("no button " + label, found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chosen settings are stored on save; the name and comment anonymity reach the server. */
    @Test
    public void saveStoresSettingsAndSendsNameAndAnonymity() throws Exception {
        ConfigActivity config = openConfig(start());
        String id = user().userId;
        // Button numbers are 1-based and the stored values 0-based, so button 5 stores font size
        // 4, speed button 1 stores 0 and filter button 4 stores 3.
        config.fontSizeButton5.performClick();
        config.autoPlaySpeedButton1.performClick();
        config.commentFilterButton4.performClick();
        config.anonymousSwitch.performClick();
        // Push starts on, as the discard test shows, so this click turns it off and false is
        // expected.
        config.pushSwitch.performClick();
        config.userNameEditText.setText("kaito");
        tap(config, "保存");

        assertEquals("変更内容を保存しました", dialogMessage());
        // The stored config and the user name are waited on, because the name is saved only after
        // the server answers.
        waitFor(() -> savedConfig().anonymousComment && "kaito".equals(user().userName));
        Config saved = savedConfig();
        assertEquals(Arrays.asList(4, 0, 3, false), Arrays.asList(saved.fontSize, saved.autoPlaySpeed, saved.commentFilter, saved.push));
        assertEquals(4, (int) AppManager.sharedManager().config.fontSize);
        assertEquals("kaito", serverName(id));
        // A comment is posted straight to the server to show that anonymity is kept per user: the
        // listed comment carries the anonymous flag and an empty user name.
        api("sendItemComment", "title_id=T000000001&user_id=" + id + "&comment=hi");
        JsonObject comment = api("getItemLatestCommentList", "title_id=T000000001").getAsJsonObject()
                .getAsJsonArray("output").get(0).getAsJsonObject();
        assertTrue(comment.get("anonymous_comment").getAsBoolean());
        assertEquals("", comment.get("user_name").getAsString());
    }

    /** Closing with changes asks; "no" discards them and the next opening shows the saved state. */
    @Test
    public void closeWithChangesAsksAndNoDiscards() throws Exception {
        MainActivity main = start();
        ConfigActivity config = openConfig(main);
        config.anonymousSwitch.performClick();
        config.pushSwitch.performClick();
        config.fontSizeButton1.performClick();
        // With unsaved changes, closing asks whether to save instead of finishing at once.
        tap(config, "閉じる");
        assertEquals("変更した設定を保存しますか？", dialogMessage());
        tapDialog(NO);
        assertTrue(config.isFinishing());

        ConfigActivity again = openConfig(main);
        // Reopening shows the saved state: both switches checked and font button 3 highlighted,
        // which matches stored font size 2.
        assertTrue(again.anonymousSwitch.isChecked());
        assertTrue(again.pushSwitch.isChecked());
        assertEquals(R.drawable.bt_controller_on, shadowOf(again.fontSizeButton3.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList(false, true, 2), Arrays.asList(savedConfig().anonymousComment, savedConfig().push, savedConfig().fontSize));
        // With nothing changed, closing finishes at once without a dialog.
        tap(again, "閉じる");
        assertTrue(again.isFinishing());
    }

    /** Saving on close keeps the new name and anonymity though the screen is gone before the server answers. */
    @Test
    public void saveOnCloseStoresAnswersThatComeAfterTheScreen() throws Exception {
        ConfigActivity config = openConfig(start());
        config.anonymousSwitch.performClick();
        config.userNameEditText.setText("kaito");
        // The screen is closed, the save is confirmed and the activity is destroyed while the
        // server lock is held. Storage is checked only after the lock is released.
        synchronized (serverLock()) {
            tap(config, "閉じる");
            tapDialog(YES);
            assertTrue(config.isFinishing());
            destroy(config);
        }
        waitFor(() -> "kaito".equals(SaveData.sharedInstance().loadUser(context()).userName) && savedConfig().anonymousComment);
    }

    /** Name rules: each bad name gets its error and is not sent; the field stops at 12; empty is sent. */
    @Test
    public void userNameRules() throws Exception {
        ConfigActivity config = openConfig(start());
        String id = user().userId;
        // A valid name is stored first, so that each rejected name below can be shown not to
        // replace it on the server.
        config.userNameEditText.setText("kaito");
        tap(config, "保存");
        waitFor(() -> "kaito".equals(user().userName));
        String[][] cases = {{"12345", "数字のみの名前はご遠慮ください"}, {"http://a.jp", "URLを含めないでください"},
                {"a@b.jp", "メールアドレスを含めないでください"}, {"03-1234-5678", "電話番号を含めないでください"},
                {"管理人", "使用できない単語が含まれています"}, {"運営者", "使用できない単語が含まれています"},
                {"myadmin", "使用できない単語が含まれています"}};
        for (String[] c : cases) {
            config.userNameEditText.setText(c[0]);
            tap(config, "保存");
            // The rejected name serves as the assertion message, so a failure shows which case
            // broke.
            assertEquals(c[0], c[1], dialogMessage());
        }
        settle();
        assertEquals("kaito", serverName(id));

        config.userNameEditText.setText("abcdefghijklmn");
        // A 14-letter input is cut to 12 by the field itself, before any save.
        assertEquals("abcdefghijkl", config.userNameEditText.getText().toString());
        config.userNameEditText.setText("");
        tap(config, "保存");
        // An empty name passes the rules, is saved and clears the name on the server.
        waitFor(() -> user().userName.isEmpty());
        assertEquals("", serverName(id));
    }

    /** Copy id fills the clipboard; review, other apps, terms, share and mail start their intents. */
    @Test
    public void copyIdAndOutsideLinks() throws Exception {
        ConfigActivity config = openConfig(start());
        String id = user().userId;
        assertEquals("ID：" + id, text(config.getWindow().getDecorView(), R.id.userId));
        tap(config, "IDをコピー");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the bare id without the label prefix that the text view shows.
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String store = "https://play.google.com/store/apps/details?id=" + context().getPackageName();
        tap(config, "アプリを評価する");
        assertEquals(store, next(config, Intent.ACTION_VIEW).getDataString());
        tap(config, "その他のアプリ");
        assertTrue(next(config, Intent.ACTION_VIEW).getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        tap(config, "利用規約");
        assertEquals(DefineData.ruleUrl, next(config, Intent.ACTION_VIEW).getDataString());
        tap(config, "アプリをシェアする");
        // Share and contact are wrapped in chooser intents, so the real intent is read from
        // EXTRA_INTENT.
        Intent share = next(config, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(store));
        tap(config, "お問い合わせ");
        Intent mail = next(config, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
    }

    /**
     * Takes the next started intent from the activity's shadow and checks its action, so each tap
     * is matched to exactly one started intent.
     */
    private static Intent next(Activity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Take-over: the server's account becomes this app's user; drafts held since an earlier run are dropped, posts move over. */
    @Test
    public void takeOverAccountDropsStoredHeldDrafts() throws Exception {
        MainActivity main = start();
        // The add button creates an unposted draft, and the item added next is a posted one, which
        // gives one of each kind.
        main.findViewById(R.id.footer3).performClick();
        main.findViewById(R.id.add).performClick();
        AppManager.sharedManager().itemManager.addContributionItem(new Item(0, "T000000077", "posted", "s", "a",
                user().userId, "", 0, 0, 0, 0, 0, 0, "2026-01-01 10:00:00", "OK", "N", false));
        // After a new process, both items are loaded from storage, which makes the draft one held
        // since an earlier run.
        freshProcess();
        main = startMain();
        assertEquals(2, ItemManager.contributionItems.size());

        ConfigActivity config = openConfig(main);
        config.inheritEditText.setText("U000000009");
        tap(config, "引き継ぐ");
        waitFor(() -> "U000000009".equals(SaveData.sharedInstance().loadUser(context()).userId));
        assertEquals("ユーザーIDの引継ぎが完了しました", dialogMessage());
        assertEquals("other", SaveData.sharedInstance().loadUser(context()).userName);
        List<Item> stored = SaveData.sharedInstance().loadContributionItems(context());
        // Only the posted item remains, and its user id is now the taken-over account's.
        assertEquals(1, stored.size());
        assertEquals(Arrays.asList("T000000077", "U000000009"), Arrays.asList(stored.get(0).itemTitleId, stored.get(0).itemUserId));
    }
}
