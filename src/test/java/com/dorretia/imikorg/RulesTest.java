/*
 * Checks app rules and error paths through BaseObject, UploadTask and the main screens, using
 * helpers inherited from AppTestCase. Two tests call BaseObject directly: one for date formatting,
 * one for the unlock check at a set local time. Other tests point UploadTask or the whole app at a
 * server: one started by startServer, a raw socket built in the test, or none at all. Each test
 * then asserts on returned values, list rows, shown texts or the latest dialog.
 */
package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RulesTest extends AppTestCase {

    /**
     * Returns the local date offset days from now as yyyy-MM-dd; for example, -1 gives yesterday.
     * Calendar.add rolls over month and year ends, so "today 00:00:01" stays a valid time near any
     * boundary.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** A server time becomes the story's date and the comment's shorter time; a bad time shows nothing. */
    @Test
    public void serverTimesBecomeDisplayTexts() {
        assertEquals("2026/12/08", BaseObject.convertString2DateString("2026-12-08 16:05:09"));
        assertEquals("12/08 16:05", BaseObject.convertString2DateString2("2026-12-08 16:05:09"));
        // A slash-separated input is not in the server's dash format, so the expected result is
        // the empty string rather than an exception.
        assertEquals("", BaseObject.convertString2DateString("2026/12/08"));
        assertEquals("", BaseObject.convertString2DateString2("yesterday"));
    }

    /** A NEW title stays locked until the unlock hour of its publish day. */
    @Test
    public void newTitleUnlocksAtTheUnlockHourOfItsPublishDay() {
        BaseObject rules = new BaseObject();
        int hour = DefineData.newTitleUnlockHour();
        // One hour before the unlock hour, at the unlock minute, so only the hour decides the
        // result.
        setLocalTime(hour - 1, DefineData.newTitleUnlockMinute());
        assertFalse(rules.isUnlockNewTitle(day(0) + " 00:00:01"));
        // A title from yesterday is already unlocked even before today's unlock hour.
        assertTrue(rules.isUnlockNewTitle(day(-1) + " 23:59:59"));
        setLocalTime(hour + 1, DefineData.newTitleUnlockMinute());
        assertTrue(rules.isUnlockNewTitle(day(0) + " 00:00:01"));
        // A publish day still in the future stays locked even after the hour.
        assertFalse(rules.isUnlockNewTitle(day(1) + " 00:00:01"));
        // An unparsable time counts as locked.
        assertFalse(rules.isUnlockNewTitle("bad"));
    }

    /** Error path: the server's refusal of a wrong request_code reaches the app's listener as "status=400". */
    @Test
    public void wrongRequestCodeComesBackAsStatus400() throws Exception {
        startServer("{}");
        // One-element array, because a lambda can only assign into a variable that is effectively
        // final.
        String[] heard = {null};
        UploadTask task = new UploadTask();
        task.setListener(response -> heard[0] = response);
        task.execute(ApiUrl.getUserInfo(), "request_code=wrong&user_id=U000000001");
        // get blocks for up to 10 seconds; the refused request must arrive as the text
        // "status=400", not as null.
        assertEquals("status=400", task.get(10, TimeUnit.SECONDS));
        // Runs what was posted to the main looper, such as the listener call, before heard[0] is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("status=400", heard[0]);
    }

    /** Error path: an answer cut off partway through its body is a failure, not a shorter answer. */
    @Test
    public void answerCutOffComesBackAsNull() throws Exception {
        // Port 0 picks any free port; a backlog of 1 on loopback is enough for the single request.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    // Reads request headers up to the blank line that ends them, keeping
                    // Content-Length so the body can be consumed.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // 15 is the length of "content-length:".
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    in.read(new char[length]);
                    // The chunk header announces 0x20 = 32 bytes but only 15 follow, and the
                    // socket closes when the try block ends, so the body is cut short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n{\"result\":true,".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Runnable cannot throw checked exceptions, so the IOException is wrapped.
                    throw new UncheckedIOException(e);
                }
            }).start();
            UploadTask task = new UploadTask();
            task.execute("http://127.0.0.1:" + listener.getLocalPort() + "/api/getUserInfo", "request_code=x&user_id=U000000001");
            assertNull(task.get(10, TimeUnit.SECONDS));
        }
    }

    /** Every rating: a phone set to a decimal comma shows each list, the story and My Page. */
    @Test
    public void decimalCommaLocaleShowsEveryRating() throws Exception {
        // A German default locale formats decimals with a comma, so 4.0 becomes "4,00".
        Locale.setDefault(Locale.GERMANY);
        // Ten four-star reviews and nothing else give an average of 40 / 10 = 4.
        startServer("{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],\"titles\":[{\"title_id\":\"T000000001\","
                + "\"title\":\"mirror\",\"story\":\"s\",\"answer\":\"a\",\"user_id\":\"U000000001\",\"publish_time\":\"2026-01-01 10:00:00\",\"review_count4\":10}]}");
        MainActivity main = startMain();
        assertEquals("4,00", text(row(LatestFragment.getInstance().mListView1, 0), R.id.rating_text));
        assertEquals("4,00", text(openStory(main).getWindow().getDecorView(), R.id.rating_text));

        main.findViewById(R.id.footer2).performClick();
        // The count also includes footer views, as the server-down test shows, so more than 1 is
        // taken as at least one data row.
        waitFor(() -> RankingFragment.getInstance().mListView1.getCount() > 1);
        assertEquals("4,00", text(row(RankingFragment.getInstance().mListView1, 0), R.id.rating_text));
        main.findViewById(R.id.rankingUser).performClick();
        waitFor(() -> RankingFragment.getInstance().mListView2.getCount() > 1);
        View author = row(RankingFragment.getInstance().mListView2, 0);
        assertEquals("4,00", text(author, R.id.rating_text));
        // Bookmarking the author gives My Page's bookmark list a row to check below.
        author.findViewById(R.id.bookmark).performClick();
        settle();

        main.findViewById(R.id.footer4).performClick();
        main.findViewById(R.id.bookmarkUser).performClick();
        settle();
        // Read from the list view itself; a zero rating must also use the comma.
        assertEquals("0,00", text(MyPageFragment.getInstance().mListView3, R.id.rating_text));
        assertEquals("4,00", text(row(MyPageFragment.getInstance().mListView2, 0), R.id.rating_text));
    }

    /** Error path: with no server the Latest tab stays empty, the app shows the server error and keeps running. */
    @Test
    public void serverDownLeavesLatestEmptyAndShowsError() {
        // No server is started, so every request fails.
        agreeTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        settle();
        assertEquals(DefineData.serverError, dialogMessage());
        ListView list = LatestFragment.getInstance().mListView1;
        // Only footer views remain, so no data row was added.
        assertEquals(list.getFooterViewsCount(), list.getCount());
        assertTrue(ItemManager.latestItems.isEmpty());
        assertFalse(main.isFinishing());
    }
}
