/*
 * Tests the contribution tab and its form: a user id is written to preferences so the app starts
 * as that user, drafts are added from the tab, and the form is filled and posted through its
 * buttons and confirmation dialogs. Results are read in three places: the form's widgets,
 * ItemManager's static lists, and the server's titles through serverTitles and api. The tests
 * cover draft storage across a restart, exact text posting, single posting after my titles reload,
 * the form's validation rules and the preview's post path. Each test seeds the server before
 * opening the tab.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;

public class ContributionTest extends AppTestCase {

    /**
     * The seeded title lacks a story and an answer and gives the server one existing title, so
     * each successful post should bring the count to two.
     */
    static final String DATA = """
            {"users":[{"user_id":"U000000001","user_name":"kaito"}],
             "titles":[{"title_id":"T000000001","title":"mirror","user_id":"U000000001","publish_time":"2026-01-01 10:00:00"}]}""";
    static final String STORY = "夜中に鏡を見ると、自分の後ろに誰かが立っていた。振り返っても誰もいない。でも鏡の中の私は振り返っていなかった。";
    static final String ANSWER = "鏡の中の私が本物だった。";

    private MainActivity main;

    /** Launches as the stored user U000000001 and opens the Contributions tab. */
    private ContributionFragment openTab() {
        // The user is written as JSON under the "user" preference before launch, so the app starts
        // as U000000001. commit writes synchronously, so the value is in place before startMain.
        context().getSharedPreferences("user", 0).edit().putString("user", "{\"userId\":\"U000000001\"}").commit();
        main = startMain();
        settle();
        main.findViewById(R.id.footer3).performClick();
        // The fragment is taken from getInstance, which the tests use after the footer click to
        // reach the tab's list.
        return ContributionFragment.getInstance();
    }

    private ContributionFormActivity addDraft() {
        main.findViewById(R.id.add).performClick();
        return openNext(main, ContributionFormActivity.class);
    }

    /**
     * Replaces the whole text of the field, so each fill fully overwrites the previous case.
     */
    private static void type(ContributionFormActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void fill(ContributionFormActivity form, String name, String title, String story, String answer) {
        type(form, R.id.userName, name);
        type(form, R.id.title, title);
        type(form, R.id.story, story);
        type(form, R.id.answer, answer);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps post and confirms. */
    private static void post(ContributionFormActivity form) {
        form.findViewById(R.id.bt_button_center).performClick();
        // Confirms the post dialog, and settle lets the post's work run.
        tapDialog(YES);
        settle();
    }

    /** Add makes a stored draft that is listed after a restart and reopens. */
    @Test
    public void draftsAreStoredListedAndReopened() throws Exception {
        startServer(DATA);
        ContributionFragment tab = openTab();
        ContributionFormActivity form = addDraft();
        assertEquals("", text(form, R.id.title));
        type(form, R.id.title, "鏡");
        // The right button saves the draft in place, with a confirmation message.
        form.findViewById(R.id.bt_button_right).performClick();
        assertEquals("下書きを保存しました", dialogMessage());
        type(form, R.id.story, STORY);
        // Backing out with unsaved changes asks whether to save, and returnResult hands the form's
        // result back to the main screen so the list refreshes.
        form.tapButtonBack(null);
        assertEquals("下書きを保存しますか？", dialogMessage());
        tapDialog(YES);
        returnResult(form);
        settle();
        assertEquals("鏡", text(row(tab.mListView1, 0), R.id.title));

        freshProcess();
        tab = openTab();
        ListView list = tab.mListView1;
        // Two adapter entries are expected for the one stored draft, and row 0 is the draft.
        assertEquals(2, list.getAdapter().getCount());
        row(list, 0).findViewById(R.id.cell_image).performClick();
        form = openNext(main, ContributionFormActivity.class);
        assertEquals("鏡", text(form, R.id.title));
        assertEquals(STORY, text(form, R.id.story));
    }

    /** Posting sends the new name, then the texts exactly; the draft becomes posted. */
    @Test
    public void postSendsNameAndTextsAndLocksDraft() throws Exception {
        startServer(DATA);
        openTab();
        ContributionFormActivity form = addDraft();
        String title = "A&B=C+D 100%";
        // The story and answer add &, +, = and %, including an already encoded %20, to check that
        // none of them is encoded or decoded on the way.
        String story = STORY + "a+b=c&d%20e%";
        fill(form, "yuki", title, story, ANSWER + "&x=1+1%");
        // The title counts 12 characters. The answer's 12 Japanese characters plus the 7 in
        // &x=1+1% give 19.
        assertEquals("※24文字以内 (12 / 24)", text(form, R.id.lengthTitle));
        assertEquals("※1000文字以内 (19 / 1000)", text(form, R.id.lengthAnswer));
        post(form);
        // The post button turns disabled once the post is finished, which is what each test waits
        // on.
        waitFor(() -> !form.findViewById(R.id.bt_button_center).isEnabled());
        assertEquals(DefineData.ConstString.ContributionMessage.rawValue(), dialogMessage());
        assertFalse(form.findViewById(R.id.bt_button_right).isEnabled());

        assertEquals("yuki", api("getUserInfo", "user_id=U000000001").getAsJsonObject().get("user_name").getAsString());
        Item draft = ItemManager.contributionItems.get(0);
        assertEquals(Item.ItemStatus.ItemUp.rawValue(), draft.itemStatus);
        // The server keeps the new title in status HL, with the texts exactly as typed.
        JsonObject held = serverTitles().getAsJsonObject(draft.itemTitleId);
        assertEquals("HL", held.get("status").getAsString());
        assertEquals(title, held.get("title").getAsString());
        assertEquals(story, held.get("story").getAsString());
        assertEquals(ANSWER + "&x=1+1%", held.get("answer").getAsString());
    }

    /** Loading my titles after a post leaves the posted draft locked, so it is posted once. */
    @Test
    public void postedDraftStaysLockedAfterMyTitlesLoad() throws Exception {
        startServer(DATA);
        ContributionFragment tab = openTab();
        ContributionFormActivity form = addDraft();
        fill(form, "kaito", "鏡", STORY, ANSWER);
        post(form);
        waitFor(() -> !form.findViewById(R.id.bt_button_center).isEnabled());
        form.tapButtonBack(null);
        returnResult(form);
        main.findViewById(R.id.footer4).performClick();
        // Loading my titles fills ItemManager.myItems, which must not unlock the posted draft.
        main.findViewById(R.id.myTitle).performClick();
        waitFor(() -> ItemManager.myItems.size() > 0);
        settle();

        main.findViewById(R.id.footer3).performClick();
        row(tab.mListView1, 0).findViewById(R.id.cell_image).performClick();
        ContributionFormActivity reopened = openNext(main, ContributionFormActivity.class);
        assertFalse(reopened.findViewById(R.id.bt_button_center).isEnabled());
        // One title came from the data, so a count of two means the story went out exactly once.
        assertEquals(2, serverTitles().size());  // the data's one and the story posted once
    }

    /** Length and content rules stop the post with an error dialog; the bounds themselves pass. */
    @Test
    public void formRulesStopThePost() throws Exception {
        startServer(DATA);
        openTab();
        ContributionFormActivity form = addDraft();
        // Fifty characters is the story minimum, so story50 passes and one character fewer fails.
        String story50 = STORY.substring(0, 50);
        // Each case breaks exactly one rule, with the other fields at valid values: a digits-only
        // name, a 49-character story, a 9-character answer, an empty title, a URL, an email
        // address and a phone number.
        String[][] bad = {
            {"12345", "鏡", story50, ANSWER, "数字のみの名前はご遠慮ください"},
            {"kaito", "鏡", story50.substring(1), ANSWER, "50文字以上入力してください"},
            {"kaito", "鏡", story50, ANSWER.substring(0, 9), "10文字以上入力してください"},
            {"kaito", "", story50, ANSWER, "1文字以上入力してください"},
            {"kaito", "鏡", story50.substring(11) + "http://a.jp", ANSWER, "URLを含めないでください"},
            {"kaito", "鏡", story50, ANSWER + "a@b.jp", "メールアドレスを含めないでください"},
            {"kaito", "090-1234-5678", story50, ANSWER, "電話番号を含めないでください"},
        };
        for (String[] c : bad) {
            fill(form, c[0], c[1], c[2], c[3]);
            post(form);
            // The expected error is also passed as the assertion message.
            assertEquals(c[4], c[4], dialogMessage());
        }
        // None of the rejected posts reached the server.
        assertEquals(1, serverTitles().size());

        // A story of exactly 50 and an answer of exactly 10 characters are accepted.
        fill(form, "kaito", "鏡", story50, ANSWER.substring(0, 10));
        post(form);
        waitFor(() -> !form.findViewById(R.id.bt_button_center).isEnabled());
        assertEquals(2, serverTitles().size());
    }

    /** The preview shows the draft as it will look, and its post button posts through the form. */
    @Test
    public void previewShowsDraftAndPosts() throws Exception {
        startServer(DATA);
        openTab();
        ContributionFormActivity form = addDraft();
        // An empty name makes the preview show the anonymous label with its marker for the current
        // user.
        fill(form, "", "鏡", STORY, ANSWER);
        // The left button opens the preview as a new activity from the form.
        form.findViewById(R.id.bt_button_left).performClick();
        ContributionPreviewActivity preview = openNext(form, ContributionPreviewActivity.class);
        assertEquals("鏡", text(preview, R.id.headerTextView));
        assertEquals(STORY, text(preview, R.id.detailTextView));
        assertEquals(ANSWER, text(preview, R.id.answerTextView));
        assertEquals(" 匿名 (あなた)", text(preview, R.id.usernameTextView));

        preview.findViewById(R.id.bt_button_center).performClick();
        tapDialog(YES);
        // The preview finishes with RESULT_OK, and returnResult passes it to the form, which then
        // posts.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        returnResult(preview);
        waitFor(() -> !form.findViewById(R.id.bt_button_center).isEnabled());
        String id = ItemManager.contributionItems.get(0).itemTitleId;
        assertEquals("鏡", serverTitles().getAsJsonObject(id).get("title").getAsString());
    }
}
