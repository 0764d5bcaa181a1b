/*
 * Robolectric tests of the Ranking tab's title list mListView1 and author list mListView2, and of
 * an author's titles screen opened from it. title() gives each title reviews at a single star
 * value, so the expected order follows from simple averages. Sending reviews through api and then
 * pulling to refresh checks that the server's new ratings reorder both lists. One test holds
 * serverLock to close the activity before the server answers.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class RankingTest extends AppTestCase {

    private static final String USERS = "\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"},"
            + "{\"user_id\":\"U000000002\",\"user_name\":\"yuki\"},{\"user_id\":\"U000000003\",\"user_name\":\"ren\"}]";

    /**
     * The minute is id%60, and the user number must be a single digit. Each title gets exactly one
     * review_count field.
     */
    private static String title(int id, String name, int user, int stars, int count) {
        return String.format("{\"title_id\":\"T%09d\",\"title\":\"%s\",\"user_id\":\"U00000000%d\","
                + "\"publish_time\":\"2026-01-01 10:%02d:00\",\"review_count%d\":%d}", id, name, user, id % 60, stars, count);
    }

    private MainActivity openRanking() {
        MainActivity main = startMain();
        main.findViewById(R.id.footer2).performClick();
        waitFor(() -> RankingFragment.getInstance().mListView1.getCount() > 1);
        return main;
    }

    private static void showAuthors(MainActivity main, int rows) {
        main.findViewById(R.id.rankingUser).performClick();
        // The author list has one row more than there are authors.
        waitFor(() -> RankingFragment.getInstance().mListView2.getCount() == rows + 1);
    }

    private static String names(ListView list, int id, int... positions) {
        StringBuilder names = new StringBuilder();
        for (int position : positions) {
            names.append(text(row(list, position), id)).append(' ');
        }
        return names.toString().trim();
    }

    /** Titles by star rating and authors by rating; pull to refresh shows the server's new ratings. */
    @Test
    public void rankingTabsShowAndRefreshServerRanking() throws Exception {
        // a has two 3-star reviews, b one 5-star, c one 1-star and d one 4-star; e has none.
        // Titles sort b, d, a, c, then the ad at 4, then e; rank numbers skip the ad row, so e is
        // 5th. Authors: yuki 5.00, kaito (6+4)/3 = 3.33, ren 1.00.
        startServer("{" + USERS + ",\"titles\":[" + title(1, "a", 1, 3, 2) + "," + title(2, "b", 2, 5, 1) + ","
                + title(3, "c", 3, 1, 1) + "," + title(4, "d", 1, 4, 1) + "," + title(5, "e", 3, 1, 0) + "]}");
        MainActivity main = openRanking();
        ListView titles = RankingFragment.getInstance().mListView1;
        assertEquals("b d a c PR e", names(titles, R.id.title, 0, 1, 2, 3, 4, 5));
        assertEquals("1 2 3 4 5", names(titles, R.id.ranking_text, 0, 1, 2, 3, 5));
        showAuthors(main, 3);
        ListView authors = RankingFragment.getInstance().mListView2;
        assertEquals("yuki kaito ren", names(authors, R.id.username, 0, 1, 2));

        // Four 5-star reviews make c (1+20)/5 = 4.20. That lifts ren above kaito and c above d (4)
        // and a (3).
        for (int i = 0; i < 4; i++) {
            api("sendItemReview", "title_id=T000000003&new_review=5&old_review=0");
        }
        View ranking = RankingFragment.getInstance().getView();
        pullToRefresh((SwipeRefreshLayout) ranking.findViewById(R.id.refresh2));
        settle();
        assertEquals("yuki ren kaito", names(authors, R.id.username, 0, 1, 2));
        main.findViewById(R.id.rankingTitle).performClick();
        pullToRefresh((SwipeRefreshLayout) ranking.findViewById(R.id.refresh1));
        settle();
        assertEquals("b c d a PR e", names(titles, R.id.title, 0, 1, 2, 3, 4, 5));
    }

    /** An author tapped just before the app closes opens nothing once the titles come. */
    @Test
    public void authorTappedAsTheAppClosesOpensNothing() throws Exception {
        startServer("{" + USERS + ",\"titles\":[" + title(1, "a", 1, 3, 2) + "]}");
        MainActivity main = openRanking();
        showAuthors(main, 1);
        // Holding the server lock keeps the titles request unanswered while the author is tapped
        // and the activity destroyed. After release, the late answer must start nothing.
        synchronized (serverLock()) {
            row(RankingFragment.getInstance().mListView2, 0).findViewById(R.id.cell_image).performClick();
            destroy(main);
        }
        settle();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    /** An author tapped in the ranking opens with their titles, the loading row loads the next page, the bookmark persists. */
    @Test
    public void authorTitlesPageOnAndBookmarkPersists() throws Exception {
        // other, by yuki with one 5-star review, ranks yuki first, so kaito is row 1. kaito's 203
        // titles are a minute apart, so t203 is newest.
        StringBuilder titles = new StringBuilder(title(999, "other", 2, 5, 1));
        for (int i = 1; i <= 203; i++) {
            titles.append(',').append(String.format("{\"title_id\":\"T%09d\",\"title\":\"t%d\",\"user_id\":\"U000000001\","
                    + "\"publish_time\":\"2026-01-01 %02d:%02d:00\"}", i, i, i / 60, i % 60));
        }
        startServer("{" + USERS + ",\"titles\":[" + titles + "]}");
        MainActivity main = openRanking();
        showAuthors(main, 2);
        row(RankingFragment.getInstance().mListView2, 1).findViewById(R.id.cell_image).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        UserTitleActivity author = openNext(main, UserTitleActivity.class);
        assertEquals("kaito", ((TextView) author.findViewById(R.id.headerTextView)).getText().toString());
        ListView list = author.mListView1;
        // The first page holds 200 titles and no ads: t203 to t4 at positions 0 to 199, the
        // loading row at 200, and a count of 202.
        waitFor(() -> list.getCount() == 202);
        assertEquals("t203 t4", names(list, R.id.title, 0, 199));

        row(list, 200).findViewById(R.id.cell_image).performClick();
        // The next page adds t3, t2 and t1 at positions 200 to 202, for a count of 204.
        waitFor(() -> list.getCount() == 204);
        assertEquals("t3 t1", names(list, R.id.title, 200, 202));

        author.findViewById(R.id.bookmarkUser).performClick();
        settle();
        freshProcess();
        MainActivity later = startMain();
        later.findViewById(R.id.footer4).performClick();
        later.findViewById(R.id.bookmarkUser).performClick();
        settle();
        // The bookmark set on the author screen survives a fresh process: a count of 2 is kaito's
        // row plus one more.
        assertEquals(2, MyPageFragment.getInstance().mListView2.getCount());
        assertEquals("kaito", text(row(MyPageFragment.getInstance().mListView2, 0), R.id.username));
    }
}
