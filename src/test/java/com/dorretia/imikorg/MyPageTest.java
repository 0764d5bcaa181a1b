/*
 * Robolectric tests of My Page and bookmarks, run as user U000000001 (kaito), whom storeMe puts in
 * shared preferences before launch. DATA seeds mirror by rin; door by kaito, with 8 five-star and
 * 2 four-star reviews; and well by kaito, which has a status field. Bookmarks are set on Latest,
 * Ranking or an author's screen and checked on My Page, often across freshProcess to show they
 * were stored. tap() settles after every click, and rows() counts list rows without header and
 * footer views.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPageTest extends AppTestCase {

    /**
     * door averages (8*5+2*4)/10 = 4.80 over 10 reviewers, the figures the My Page header must
     * show; well never appears among my titles.
     */
    static final String DATA = """
            {"users":[{"user_id":"U000000001","user_name":"kaito"},{"user_id":"U000000002","user_name":"rin"}],
             "titles":[
              {"title_id":"T000000001","title":"mirror","user_id":"U000000002","publish_time":"2026-01-01 10:00:00","review_count5":1},
              {"title_id":"T000000002","title":"door","user_id":"U000000001","publish_time":"2025-12-01 10:00:00",
               "review_count5":8,"review_count4":2},
              {"title_id":"T000000003","title":"well","user_id":"U000000001","publish_time":"2025-12-02 10:00:00","status":"HL"}]}""";

    private static void storeMe() {
        // commit writes synchronously, so the user is stored before MainActivity starts.
        context().getSharedPreferences("user", 0).edit().putString("user", "{\"userId\":\"U000000001\"}").commit();
    }

    /** Launches as the stored user U000000001. */
    private MainActivity startAsMe() {
        storeMe();
        return startMain();
    }

    private static void tap(View view) {
        view.performClick();
        settle();
    }

    private static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** Rows a list shows, without its header and footer. */
    private static int rows(ListView list) {
        // For example, a list with one header and one title has an adapter count of 2 and 1 row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Position 0 of mListView3 is its header, so my titles start at position 1.
     */
    private static MyPageFragment openMyTitles(MainActivity main) {
        tap(main, R.id.footer4);
        tap(main, R.id.myTitle);
        MyPageFragment page = MyPageFragment.getInstance();
        waitFor(() -> rows(page.mListView3) >= 1);
        return page;
    }

    /** A title bookmarked on Latest and an author on Ranking persist to My Page; tapping again removes them. */
    @Test
    public void bookmarksPersistToMyPage() throws Exception {
        startServer(DATA);
        MainActivity main = startAsMe();
        // Row 0 on Latest is mirror, the newest title.
        tap(row(LatestFragment.getInstance().mListView1, 0).findViewById(R.id.bookmark));
        tap(main, R.id.footer2);
        tap(main, R.id.rankingUser);
        ListView authors = RankingFragment.getInstance().mListView2;
        // rin ranks first with 5.00, ahead of kaito's 4.80.
        waitFor(() -> rows(authors) == 2);
        assertEquals("rin", text(row(authors, 0), R.id.username));
        tap(row(authors, 0).findViewById(R.id.bookmark));

        freshProcess();
        main = startAsMe();
        tap(main, R.id.footer4);
        MyPageFragment page = MyPageFragment.getInstance();
        assertEquals("mirror", text(row(page.mListView1, 0), R.id.title));
        tap(row(page.mListView1, 0).findViewById(R.id.bookmark));
        // Unbookmarking on My Page removes the row at once. The next fresh launch shows that the
        // removals were stored.
        assertEquals(0, rows(page.mListView1));
        tap(main, R.id.bookmarkUser);
        assertEquals("rin", text(row(page.mListView2, 0), R.id.username));
        tap(row(page.mListView2, 0).findViewById(R.id.bookmark));
        assertEquals(0, rows(page.mListView2));

        freshProcess();
        main = startAsMe();
        tap(main, R.id.footer4);
        assertEquals(0, rows(MyPageFragment.getInstance().mListView1));
        assertEquals(0, rows(MyPageFragment.getInstance().mListView2));
    }

    /** A bookmarked title shows the rating it reached when the list reloads. */
    @Test
    public void bookmarkedTitleShowsRatingGainedSince() throws Exception {
        startServer(DATA);
        MainActivity main = startAsMe();
        tap(row(LatestFragment.getInstance().mListView1, 0).findViewById(R.id.bookmark));
        // Nine 4-star reviews on top of mirror's one 5-star give (5 + 9*4)/10 = 4.10. That value
        // shows once the Latest refresh reloads the bookmarked title.
        for (int i = 0; i < 9; i++) {
            api("sendItemReview", "title_id=T000000001&new_review=4&old_review=0");
        }
        pullToRefresh((SwipeRefreshLayout) LatestFragment.getInstance().getView().findViewById(R.id.refresh1));
        settle();
        tap(main, R.id.footer4);
        View row = row(MyPageFragment.getInstance().mListView1, 0);
        assertEquals("mirror 4.10", text(row, R.id.title) + " " + text(row, R.id.rating_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating_text).getVisibility());
    }

    /** The header shows my name, review count and rating from getUserInfo; my titles list my published ones. */
    @Test
    public void myPageShowsMeAndMyTitles() throws Exception {
        startServer(DATA);
        storeMe();
        agreeTerms();
        MainActivity main;
        synchronized (serverLock()) {  // the first frame comes before the server answers, as on a phone
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Waits for the latest list data before opening My Page, so the header checks run after
        // the server has answered.
        waitFor(() -> ItemManager.latestItems.size() > 0);
        MyPageFragment page = openMyTitles(main);
        View header = page.mListView3;
        assertEquals("kaito", text(header, R.id.usernameTextView));
        assertEquals("10人に評価されています。", text(header, R.id.userReviewTextView));
        assertEquals("4.80", text(header, R.id.rating_text));
        assertEquals(View.VISIBLE, header.findViewById(R.id.rating_text).getVisibility());
        // Only door is listed; well by the same user is not.
        assertEquals(1, rows(page.mListView3));
        assertEquals("door", text(row(page.mListView3, 1), R.id.title));
    }

    /** Pulling my titles down shows a title the server gained since. */
    @Test
    public void pullToRefreshShowsNewTitleOfMine() throws Exception {
        startServer(DATA);
        MyPageFragment page = openMyTitles(startAsMe());
        server.stop();
        // The new data puts fresh, by me and with no publish time, first in the titles array.
        // After the refresh it shows above door.
        startServer(DATA.replace("\"titles\":[", "\"titles\":[{\"title_id\":\"T000000004\",\"title\":\"fresh\",\"user_id\":\"U000000001\"},"));
        pullToRefresh((SwipeRefreshLayout) page.getView().findViewById(R.id.refresh3));
        waitFor(() -> rows(page.mListView3) == 2);
        assertEquals("fresh", text(row(page.mListView3, 1), R.id.title));
        assertEquals("door", text(row(page.mListView3, 2), R.id.title));
    }

    /** Taps an author's row and opens the author's titles screen it starts. */
    private UserTitleActivity openAuthor(MainActivity main, ListView list, int position) {
        // The click only records a start; openNext then brings the recorded screen up as
        // UserTitleActivity.
        row(list, position).findViewById(R.id.cell_image).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return openNext(main, UserTitleActivity.class);
    }

    /** Removes or adds the author's bookmark on the author's titles screen and goes back. */
    private void toggleBookmarkAndReturn(UserTitleActivity screen) {
        // Both handlers get null views. returnResult hands the result back, so the calling list
        // updates.
        screen.onClickBookmarkUser(null);
        screen.tapButtonBack(null);
        returnResult(screen);
        settle();
    }

    /** A bookmark changed on the author's screen shows on Ranking and My Page at return. */
    @Test
    public void authorScreenBookmarkReachesRankingAndMyPage() throws Exception {
        startServer(DATA);
        MainActivity main = startAsMe();
        tap(main, R.id.footer2);
        tap(main, R.id.rankingUser);
        ListView authors = RankingFragment.getInstance().mListView2;
        waitFor(() -> rows(authors) == 2);
        // Bookmarks rin here, then kaito on his own screen. Back on Ranking, kaito's row must show
        // the on drawable.
        tap(row(authors, 0).findViewById(R.id.bookmark));
        toggleBookmarkAndReturn(openAuthor(main, authors, 1));
        ImageButton kaitoMark = (ImageButton) row(authors, 1).findViewById(R.id.bookmark);
        assertEquals(R.drawable.bt_bookmark1_s_on, shadowOf(kaitoMark.getDrawable()).getCreatedFromResId());

        tap(main, R.id.footer4);
        tap(main, R.id.bookmarkUser);
        ListView bookmarked = MyPageFragment.getInstance().mListView2;
        // kaito is the stored user, and his name shows with a suffix. Removing his bookmark on his
        // screen leaves only rin.
        assertEquals("kaito (あなた)", text(row(bookmarked, 0), R.id.username));
        toggleBookmarkAndReturn(openAuthor(main, bookmarked, 0));
        assertEquals(1, rows(bookmarked));
        assertEquals("rin", text(row(bookmarked, 0), R.id.username));
        UserTitleActivity rin = openAuthor(main, bookmarked, 0);
        assertEquals("rin", text(rin.getWindow().getDecorView(), R.id.headerTextView));
    }
}
