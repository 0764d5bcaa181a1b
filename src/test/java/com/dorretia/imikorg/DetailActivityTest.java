/*
 * Robolectric tests of the story detail screen. Each test seeds the test server with one title
 * built by data(), launches MainActivity and opens that title from the Latest list with openStory.
 * The assertions read the screen's views, the read and review state stored through SaveData, and
 * the server's counters through server(). Font size and auto-play speed are written into the
 * shared AppManager config before the screen opens or the button is tapped, so the screen uses the
 * new value.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;

public class DetailActivityTest extends AppTestCase {

    /**
     * Title id used both in the seeded JSON and for SaveData lookups, so the two stay equal.
     */
    private static final String T = "T000000001";

    /**
     * The story is pasted into the JSON unescaped, so callers escape quotes and backslashes
     * themselves. For example, the Java literal "line\\n" becomes the JSON escape \n, which is a
     * real newline in the story.
     */
    private static String data(String story) {
        return "{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],\"titles\":[{\"title_id\":\"" + T
                + "\",\"title\":\"mirror\",\"story\":\"" + story + "\",\"answer\":\"it was you\","
                + "\"user_id\":\"U000000001\",\"publish_time\":\"2020-01-02 10:00:00\"}]}";
    }

    /**
     * Reads one integer field from element 0 of the server's latest-list output. Because data()
     * seeds a single title, that element is title T.
     */
    private static int server(String key) throws Exception {
        return api("getLatestItemTitleList", "").getAsJsonObject().getAsJsonArray("output").get(0).getAsJsonObject().get(key).getAsInt();
    }

    /**
     * Waits at least millis of wall-clock time by giving waitFor a condition that only turns true
     * after the deadline. Whatever waitFor runs between its checks keeps running during the pause.
     */
    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A story tapped on the Latest list shows; the first read is sent once; the answer shows on tap. */
    @Test
    public void readsStoryOpenedFromLatestList() throws Exception {
        startServer(data("line one"));
        MainActivity main = startMain();
        DetailActivity detail = openStory(main);

        assertEquals("mirror", detail.titleTextView.getText().toString());
        assertEquals("line one", detail.detailTextView.getText().toString());
        // The publish time 2020-01-02 10:00:00 is shown as the date only, with slashes, after a
        // fixed label.
        assertEquals("投稿日：2020/01/02", detail.dateTextView.getText().toString());
        assertEquals(" kaito", detail.usernameTextView.getText().toString());
        // The answer stays hidden until the first child of the answer button container is clicked.
        assertEquals(View.GONE, detail.answerTextView.getVisibility());
        ((ViewGroup) detail.findViewById(R.id.answerButtonView)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, detail.answerTextView.getVisibility());
        assertEquals("it was you", detail.answerTextView.getText().toString());

        // The stored read flag marks the first read as handled, and by then the server count is 1.
        // Reopening the story must not raise the count, because the flag is already set.
        waitFor(() -> SaveData.sharedInstance().loadRead(context(), T));
        assertEquals(1, server("read_count"));
        openStory(main);
        assertEquals(1, server("read_count"));
    }

    /** Each font size setting gives the story and answer text its Config.FontSize. */
    @Test
    public void storyTextFollowsFontSizeSetting() throws Exception {
        startServer(data("s"));
        MainActivity main = startMain();
        // The config changes before each openStory, so each new screen takes the size when it is
        // created. The expected pixels convert the size's sp value with the display metrics, and
        // 0.01 allows for float rounding.
        for (Config.FontSize size : Config.FontSize.values()) {
            AppManager.sharedManager().config.fontSize = size.ordinal();
            DetailActivity detail = openStory(main);
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.rawValue(), context().getResources().getDisplayMetrics());
            assertEquals(size.name(), px, detail.detailTextView.getTextSize(), 0.01f);
            assertEquals(size.name(), px, detail.answerTextView.getTextSize(), 0.01f);
        }
    }

    /** The server counts a rating, a changed rating moves the count; stars show the stored rating. */
    @Test
    public void ratesStoryWithStars() throws Exception {
        startServer(data("s"));
        DetailActivity detail = openStory(startMain());

        // Rating 4 is stored locally, confirmed by a dialog, and counted once on the server under
        // review_count4.
        detail.findViewById(R.id.rating_star4).performClick();
        waitFor(() -> SaveData.sharedInstance().loadReview(context(), T) == 4);
        assertEquals("ありがとうございました", dialogMessage());
        assertEquals(1, server("review_count4"));
        View[] stars = {detail.ratingStarButton1, detail.ratingStarButton2, detail.ratingStarButton3, detail.ratingStarButton4, detail.ratingStarButton5};
        // Stars 1 to 4 (indexes 0 to 3) show the on drawable; star 5 shows the off one.
        for (int i = 0; i < 5; i++) {
            assertEquals("star " + (i + 1), i < 4 ? R.drawable.bt_rating_on : R.drawable.bt_rating_off, shadowOf(stars[i].getBackground()).getCreatedFromResId());
        }

        // Changing the rating to 2 moves the server count from review_count4 to review_count2. A
        // second tap on the same star, followed by settle, must leave the counts at 0 and 1.
        detail.findViewById(R.id.rating_star2).performClick();
        waitFor(() -> SaveData.sharedInstance().loadReview(context(), T) == 2);
        detail.findViewById(R.id.rating_star2).performClick();
        settle();
        assertEquals(0, server("review_count4"));
        assertEquals(1, server("review_count2"));
        assertEquals(R.drawable.bt_rating_off, shadowOf(stars[2].getBackground()).getCreatedFromResId());
    }

    /** Auto-play scrolls the story by the set speed per tick until tapped again. */
    @Test
    public void autoPlayScrollsAtSetSpeed() throws Exception {
        // 300 lines make the content far taller than the ScrollView, so neither speed reaches the
        // bottom and the distances can be compared.
        startServer(data("line\\n".repeat(300)));
        DetailActivity detail = openStory(startMain());
        ScrollView scroll = detail.mScrollView;
        assertTrue(scroll.getChildAt(0).getBottom() > scroll.getHeight() + 2000);

        int[] moved = new int[2];
        int[] speeds = {Config.AutoPlaySpeed.VerySlow.ordinal(), Config.AutoPlaySpeed.VeryFast.ordinal()};
        // For each speed the loop resets to the top, runs auto-play for 600 ms and stops it. It
        // allows 100 ms for a tick already under way, records the offset, then checks that 300 ms
        // more moves nothing.
        for (int i = 0; i < 2; i++) {
            AppManager.sharedManager().config.autoPlaySpeed = speeds[i];
            scroll.scrollTo(0, 0);
            detail.findViewById(R.id.bt_autoplay).performClick();
            pause(600);
            detail.findViewById(R.id.bt_autoplay).performClick();
            pause(100);
            moved[i] = scroll.getScrollY();
            pause(300);
            assertEquals("stopped", moved[i], scroll.getScrollY());
        }
        assertTrue("slow " + moved[0], moved[0] > 0);
        // Each tick moves by the speed's raw value in pixels, so the fast distance is a whole
        // multiple of VeryFast's raw value.
        assertEquals("fast " + moved[1], 0, moved[1] % Config.AutoPlaySpeed.VeryFast.rawValue());
        assertTrue("slow " + moved[0] + " fast " + moved[1], moved[1] > 4 * moved[0]);
    }
}
