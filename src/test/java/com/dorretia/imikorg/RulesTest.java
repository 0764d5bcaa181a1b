package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RulesTest extends AppTestCase {

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** Jobs 6/8: a server time becomes the story's date and the comment's shorter time; a bad time shows nothing. */
    @Test
    public void serverTimesBecomeDisplayTexts() {
        assertEquals("2026/12/08", BaseObject.convertString2DateString("2026-12-08 16:05:09"));
        assertEquals("12/08 16:05", BaseObject.convertString2DateString2("2026-12-08 16:05:09"));
        assertEquals("", BaseObject.convertString2DateString("2026/12/08"));
        assertEquals("", BaseObject.convertString2DateString2("yesterday"));
    }

    /** Job 4: a NEW title stays locked until the unlock hour of its publish day. */
    @Test
    public void newTitleUnlocksAtTheUnlockHourOfItsPublishDay() {
        BaseObject rules = new BaseObject();
        int hour = DefineData.newTitleUnlockHour();
        setLocalTime(hour - 1, DefineData.newTitleUnlockMinute());
        assertFalse(rules.isUnlockNewTitle(day(0) + " 00:00:01"));
        assertTrue(rules.isUnlockNewTitle(day(-1) + " 23:59:59"));
        setLocalTime(hour + 1, DefineData.newTitleUnlockMinute());
        assertTrue(rules.isUnlockNewTitle(day(0) + " 00:00:01"));
        assertFalse(rules.isUnlockNewTitle(day(1) + " 00:00:01"));
        assertFalse(rules.isUnlockNewTitle("bad"));
    }

    /** Error path: the server's refusal of a wrong request_code reaches the app's listener as "status=400". */
    @Test
    public void wrongRequestCodeComesBackAsStatus400() throws Exception {
        startServer("{}");
        String[] heard = {null};
        UploadTask task = new UploadTask();
        task.setListener(response -> heard[0] = response);
        task.execute(ApiUrl.getUserInfo(), "request_code=wrong&user_id=U000000001");
        assertEquals("status=400", task.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("status=400", heard[0]);
    }

    /** Error path (issue 11): with no server the Latest tab stays empty, the app shows the server error and keeps running. */
    @Test
    public void serverDownLeavesLatestEmptyAndShowsError() {
        agreeTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        settle();
        assertEquals(DefineData.serverError, dialogMessage());
        ListView list = LatestFragment.getInstance().mListView1;
        assertEquals(list.getFooterViewsCount(), list.getCount());
        assertTrue(ItemManager.latestItems.isEmpty());
        assertFalse(main.isFinishing());
    }
}
