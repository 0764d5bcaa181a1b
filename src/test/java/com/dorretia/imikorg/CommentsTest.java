/*
 * Drives the story screen's comment lists against a test server seeded with JSON built by data,
 * and checks what the screen shows against what the server stores. Rows are read through shown,
 * which turns each list row into its comment text or a "more" marker for the paging row. Buttons
 * are found by their visible label through tap, and serverComments reads the server's own list
 * back for comparison. Each test seeds the server before opening the story, because the screen
 * loads the comments as it opens.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The comments on the story screen (DetailActivity), job 8. */
public class CommentsTest extends AppTestCase {

    /**
     * Title id shared by the seeded data and by every server query, so that both refer to the same
     * story.
     */
    private static final String T = "T000000001";

    /** One title with comments c1..cN by its author, newest last; likes/reports may be null (all 0). */
    private static String data(int count, int[] likes, int[] reports) {
        // The array arguments are read at index n - 1 for each comment, so a non-null array must
        // hold at least count entries.
        StringBuilder out = new StringBuilder("{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],"
                + "\"titles\":[{\"title_id\":\"" + T + "\",\"title\":\"mirror\",\"story\":\"s\",\"answer\":\"a\","
                + "\"user_id\":\"U000000001\",\"publish_time\":\"2020-01-02 10:00:00\"}],\"comments\":[");
        for (int n = 1; n <= count; n++) {
            // The comma goes in only before the second and later entries, which keeps the array
            // valid JSON. The create_time minute equals n, so a higher number means a newer
            // comment; for example, c12 is at minute 12 and is the newest of twelve.
            out.append(n > 1 ? "," : "").append(String.format("{\"number\":\"%d\",\"title_id\":\"%s\",\"user_id\":\"U000000001\","
                    + "\"comment\":\"c%d\",\"create_time\":\"2020-01-03 10:%02d:00\",\"like_count\":%d,\"report_count\":%d}",
                    n, T, n, n, likes == null ? 0 : likes[n - 1], reports == null ? 0 : reports[n - 1]));
        }
        return out.append("]}").toString();
    }

    /** Taps the button showing this label (the layout wires it by android:onClick). */
    private static void tap(Activity activity, String label) {
        // Every view whose text matches the label is collected, and only the first match is
        // clicked; with no match, get(0) throws.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Running the main looper until it is idle lets any work the click posted finish before
        // the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's comments, newest first. */
    private static List<JsonObject> serverComments() throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : api("getItemLatestCommentList", "title_id=" + T).getAsJsonObject().getAsJsonArray("output")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static List<String> shown(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            // A row with no comment text view is the paging row, recorded as "more" so that the
            // page boundary shows up in the list.
            texts.add(row.findViewById(R.id.comment_text) == null ? "more" : text(row, R.id.comment_text));
        }
        return texts;
    }

    /** Popular tab by likes, latest tab newest first, each paged by 10 through the loading row. */
    @Test
    public void listsCommentsByLikesAndByTime() throws Exception {
        int[] likes = new int[12];
        // Likes fall as n rises, from 12 for c1 down to 1 for c12, so sorting by likes gives
        // c1..c12 in that order.
        for (int n = 1; n <= 12; n++) likes[n - 1] = 13 - n;
        startServer(data(12, likes, null));
        DetailActivity detail = openStory(startMain());

        // Only the first ten comments are shown, and the paging row follows them at index 10.
        assertEquals(List.of("c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10", "more"), shown(detail.mListView1));
        row(detail.mListView1, 10).findViewById(R.id.cell_background).performClick();
        settle();
        assertEquals(List.of("c11", "c12"), shown(detail.mListView1).subList(10, 12));
        // Twelve rows and no paging row mean that the second page ended the list.
        assertEquals(12, detail.mListView1.getChildCount());

        detail.findViewById(R.id.commentLatest).performClick();
        settle();
        // The latest tab sorts by create time, so the newest ten are c12 down to c3.
        assertEquals(List.of("c12", "c11", "c10", "c9", "c8", "c7", "c6", "c5", "c4", "c3", "more"), shown(detail.mListView2));
        row(detail.mListView2, 10).findViewById(R.id.cell_background).performClick();
        settle();
        assertEquals(List.of("c2", "c1"), shown(detail.mListView2).subList(10, 12));
    }

    /** A posted comment with &, +, = and % reaches the server exactly and is listed. */
    @Test
    public void postsCommentExactlyAsTyped() throws Exception {
        startServer(data(1, null, null));
        DetailActivity detail = openStory(startMain());
        // Waits until the user id is assigned, so that the post goes out under a real user.
        waitFor(() -> !AppManager.sharedManager().user.userId.isEmpty());

        tap(detail, "コメントする");
        TextView edit = detail.findViewById(R.id.edit_text);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // &, +, = and % are the characters that URL form encoding changes, so the server must
        // receive them unchanged.
        edit.setText("A&B+C=100%");
        tap(detail, "送信");
        // The text field clears once the send is done, which is the signal to read the server.
        waitFor(() -> edit.getText().length() == 0);
        settle();

        assertEquals("A&B+C=100%", serverComments().get(0).get("comment").getAsString());
        assertEquals(List.of("A&B+C=100%", "c1"), shown(detail.mListView1));
    }

    /** Like and report reach the server; the new like count shows; both buttons then disable. */
    @Test
    public void likesAndReportsComments() throws Exception {
        startServer(data(2, new int[] {3, 0}, null));
        DetailActivity detail = openStory(startMain());

        // Row 0 of the popular tab is c1, which has the most likes (3).
        row(detail.mListView1, 0).findViewById(R.id.bt_like).performClick();
        waitFor(() -> text(row(detail.mListView1, 0), R.id.like_text).equals("4"));
        // The server lists comments newest first, so c1 is at index 1 and c2 is at index 0.
        assertEquals(4, serverComments().get(1).get("like_count").getAsInt());
        assertFalse(row(detail.mListView1, 0).findViewById(R.id.bt_like).isEnabled());

        row(detail.mListView1, 1).findViewById(R.id.bt_report).performClick();
        assertEquals("このコメントは不適切ですか？", dialogMessage());
        tapDialog(YES);
        waitFor(() -> !row(detail.mListView1, 1).findViewById(R.id.bt_report).isEnabled());
        assertEquals(1, serverComments().get(0).get("report_count").getAsInt());
    }

    /** Each filter hides comments with at least its Config.CommentFilter reports, not one fewer. */
    @Test
    public void commentFilterHidesFromItsThreshold() throws Exception {
        int[] thresholds = {Integer.MAX_VALUE, Config.CommentFilter.Weak.rawValue(),
                Config.CommentFilter.Medium.rawValue(), Config.CommentFilter.Strong.rawValue()};
        int[] reports = new int[6];
        // Each filter gets one comment exactly at its threshold and one a step below it: c1 and c2
        // for Weak, c3 and c4 for Medium, c5 and c6 for Strong.
        for (int i = 0; i < 6; i++) reports[i] = thresholds[i / 2 + 1] - i % 2;
        startServer(data(6, null, reports));
        MainActivity main = startMain();
        // Index 0 of thresholds is Integer.MAX_VALUE, so a filter whose rawValue is 0 hides
        // nothing. The other filters index their own thresholds by rawValue.
        for (Config.CommentFilterIndex filter : Config.CommentFilterIndex.values()) {
            AppManager.sharedManager().config.commentFilter = filter.rawValue();
            // The story is reopened for each filter so that the list is built with that filter in
            // place.
            List<String> shown = shown(openStory(main).mListView1);
            for (int n = 6; n >= 1; n--) {
                String expected = reports[n - 1] >= thresholds[filter.rawValue()] ? "#NGコメント" : "c" + n;
                // The list is newest first, so comment n sits at index 6 - n.
                assertEquals(filter + " with " + reports[n - 1] + " reports", expected, shown.get(6 - n));
            }
        }
    }
}
