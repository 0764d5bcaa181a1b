package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    static final String ONE_TITLE = "{\"users\":[{\"user_id\":\"U000000001\",\"user_name\":\"kaito\"}],"
            + "\"titles\":[{\"title_id\":\"T000000001\",\"title\":\"mirror\",\"story\":\"s\",\"answer\":\"a\","
            + "\"user_id\":\"U000000001\",\"publish_time\":\"2026-01-01 10:00:00\"}]}";

    @Test
    public void startsOnTheLatestTab() throws Exception {
        startServer(ONE_TITLE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.header_latest), ((TextView) activity.findViewById(R.id.headerTextView)).getText().toString());
        for (int id : new int[] {R.id.footer1, R.id.footer2, R.id.footer3, R.id.footer4}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.add).getVisibility());
        assertNotNull(activity.findViewById(R.id.viewPager));
    }
}
