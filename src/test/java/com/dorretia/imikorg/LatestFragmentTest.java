/*
 * Robolectric tests of the Latest tab's two lists: the all list mListView1 and the unread list
 * mListView2. Both are filled from the test server with titles generated by data(). The tests
 * check order, ad rows, paging through the loading row, pull to refresh, and the lock overlay.
 * That overlay covers titles published today and depends on the local clock set with setLocalTime
 * and on watching a video ad. Expected row positions count the ad rows, so changing how often ads
 * appear moves every index.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import android.support.v4.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LatestFragmentTest extends AppTestCase {

    /** Titles t1..tn by U000000001, published in that order on the given day. */
    private static String data(int n, String day) {
        StringBuilder titles = new StringBuilder();
        // Title i gets the id T plus i as nine digits, and a publish time of i/60 hours and i%60
        // minutes. For example, i=205 gives 03:25:00, so higher numbers are newer. n must stay
        // below 1440 for the hour to stay valid.
        for (int i = 1; i <= n; i++) {
            titles.append(i > 1 ? "," : "").append(String.format("{\"title_id\":\"T%09d\",\"title\":\"t%d\","
                    + "\"user_id\":\"U000000001\",\"publish_time\":\"%s %02d:%02d:00\"}", i, i, day, i / 60, i % 60));
        }
        return "{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],\"titles\":[" + titles + "]}";
    }

    private static String today() {
        // Today's date in the format data() expects, used for titles that must count as published
        // today.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static SwipeRefreshLayout swipe(int id) {
        return LatestFragment.getInstance().getView().findViewById(id);
    }

    /**
     * Ad rows have no overlay_area, so this is only called on title rows.
     */
    private static int overlay(ListView list, int position) {
        return row(list, position).findViewById(R.id.overlay_area).getVisibility();
    }

    /** Newest first with an ad after every 4 titles, the loading row pages on, pull to refresh reloads. */
    @Test
    public void allListPagesAndRefreshes() throws Exception {
        // With 205 titles, the first page holds 200 (t205 down to t6) with an ad after every
        // fourth title, giving 250 entries. The count of 252 is two rows more, one of them the
        // loading row at position 250.
        startServer(data(205, "2026-01-01"));
        startMain();
        ListView list = LatestFragment.getInstance().mListView1;
        assertEquals("t205", text(row(list, 0), R.id.title));
        assertEquals("kaito", text(row(list, 0), R.id.username));
        assertEquals(View.INVISIBLE, overlay(list, 0));
        assertEquals("t202", text(row(list, 3), R.id.title));
        // The ad row's title is waited for rather than asserted at once, because it fills in
        // later.
        waitFor(() -> "PR".equals(text(row(list, 4), R.id.title)));
        assertNull(row(list, 4).findViewById(R.id.overlay_area));
        assertEquals("t201", text(row(list, 5), R.id.title));
        assertEquals("t6", text(row(list, 248), R.id.title));
        assertEquals(252, list.getCount());

        row(list, 250).findViewById(R.id.cell_image).performClick();
        // The next page adds t5 to t1 with one more ad after t2, for 205 titles and 51 ads: 256
        // entries. The count of 257 is one row more.
        waitFor(() -> list.getCount() == 257);
        assertEquals("t5", text(row(list, 250), R.id.title));
        assertNull(row(list, 254).findViewById(R.id.overlay_area));
        assertEquals("t1", text(row(list, 255), R.id.title));

        // The user is renamed on the server only. Seeing the new name after the refresh shows that
        // users are fetched again, and the count returns to the first-page size of 252.
        api("sendUserName", "user_id=U000000001&user_name=kuro");
        pullToRefresh(swipe(R.id.refresh1));
        waitFor(() -> list.getCount() == 252);
        assertEquals("t205", text(row(list, 0), R.id.title));
        assertEquals("kuro", text(row(list, 0), R.id.username));
    }

    /** The unread tab lists only titles not read yet, and its pull to refresh drops newly read ones. */
    @Test
    public void unreadTabListsOnlyUnreadTitles() throws Exception {
        startServer(data(6, "2026-01-01"));
        // The reads are stored before launch, so t2 and t4 are left out of the unread list from
        // the start.
        SaveData.sharedInstance().saveRead(context(), true, "T000000002");
        SaveData.sharedInstance().saveRead(context(), true, "T000000004");
        MainActivity main = startMain();
        ListView unread = LatestFragment.getInstance().mListView2;
        main.findViewById(R.id.latestUnread).performClick();
        // The unread count of 6 is t6, t5, t3, t1, the ad after the fourth title and one more row.
        // The all list keeps six titles and one ad, hence 8.
        waitFor(() -> unread.isShown() && unread.getCount() == 6);
        String[] expected = {"t6", "t5", "t3", "t1"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(unread, i), R.id.title));
        }
        assertEquals(8, LatestFragment.getInstance().mListView1.getCount());

        // After t5 is read and the list refreshed, three titles remain with no ad, plus the extra
        // row: 4.
        SaveData.sharedInstance().saveRead(context(), true, "T000000005");
        pullToRefresh(swipe(R.id.refresh2));
        waitFor(() -> unread.getCount() == 4);
        assertEquals("t3", text(row(unread, 1), R.id.title));
    }

    /** A NEW title published today stays behind the overlay until the unlock time. */
    @Test
    public void newTitleLockedUntilUnlockTime() throws Exception {
        // One hour before the unlock hour, titles dated today (t2 at 00:02) are still locked.
        setLocalTime(DefineData.newTitleUnlockHour() - 1, 0);
        startServer(data(2, today()));
        startMain();
        ListView list = LatestFragment.getInstance().mListView1;
        assertEquals("t2", text(row(list, 0), R.id.title));
        assertEquals(View.VISIBLE, overlay(list, 0));

        // The server is restarted after the clock moves to one minute past the unlock hour. The
        // refresh must then clear the overlay.
        server.stop();
        setLocalTime(DefineData.newTitleUnlockHour(), 1);
        startServer(data(2, today()));
        pullToRefresh(swipe(R.id.refresh1));
        settle();
        assertEquals("t2", text(row(list, 0), R.id.title));
        assertEquals(View.INVISIBLE, overlay(list, 0));
    }

    /** A locked row offers a video ad; after watching it the title unlocks and the list reloads. */
    @Test
    public void watchingVideoAdUnlocksTitle() throws Exception {
        setLocalTime(DefineData.newTitleUnlockHour() - 1, 0);
        startServer(data(2, today()));
        MainActivity main = startMain();
        ListView list = LatestFragment.getInstance().mListView1;
        assertEquals(View.VISIBLE, overlay(list, 0));

        // Tapping a locked row first asks about a video ad; declining leaves the row locked.
        row(list, 0).findViewById(R.id.cell_image).performClick();
        assertTrue(dialogMessage().startsWith("短い動画広告を見て"));
        tapDialog(NO);
        settle();
        assertEquals(View.VISIBLE, overlay(list, 0));

        row(list, 0).findViewById(R.id.cell_image).performClick();
        tapDialog(YES);
        // Only the watched row unlocks, and row 1 stays behind its overlay. Tapping the unlocked
        // row now starts DetailActivity.
        waitFor(() -> overlay(list, 0) == View.INVISIBLE);
        assertEquals(View.VISIBLE, overlay(list, 1));

        row(list, 0).findViewById(R.id.cell_image).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(DetailActivity.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
