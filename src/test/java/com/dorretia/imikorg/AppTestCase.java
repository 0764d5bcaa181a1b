package com.dorretia.imikorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as the phone does under Robolectric, against the backend stand-in on loopback.
 * Each test starts from a fresh process state: the singletons the app keeps for the whole process
 * are cleared before it, and the stand-in is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;
    private TimeZone savedZone;
    private Locale savedLocale;
    /** The request each started screen came from, to hand its result back. */
    private final Map<Activity, Object[]> openedFrom = new HashMap<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void freshProcess() throws Exception {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        setStatic(AppManager.class, "appManager", null);
        setStatic(LatestFragment.class, "latestFragment", null);
        setStatic(LatestFragment.class, "updateFirst", false);
        setStatic(RankingFragment.class, "rankingFragment", null);
        setStatic(RankingFragment.class, "updateFirst", false);
        setStatic(MyPageFragment.class, "myPageFragment", null);
        setStatic(MyPageFragment.class, "updateFirst", false);
        setStatic(ContributionFragment.class, "contributionFragment", null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in with this data (its data file format). */
    protected void startServer(String json) throws Exception {
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(BackendServer.PORT, file.getPath());
        server.start();
    }

    /** Asks the stand-in directly what it now holds. */
    protected static JsonElement api(String name, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiData.apiDomain() + "/api/" + name).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String auth = BackendServer.AUTH_USER + ":" + BackendServer.AUTH_PASSWORD;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("request_code=" + BackendServer.REQUEST_CODE + "&" + params).getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    /** While a thread holds this, the stand-in answers nothing. */
    protected Object serverLock() throws Exception {
        Field field = BackendServer.class.getDeclaredField("lock");
        field.setAccessible(true);
        return field.get(server);
    }

    /** Every title the stand-in holds, of any status, by title_id (its fields as JSON). */
    protected JsonObject serverTitles() throws Exception {
        Field field = BackendServer.class.getDeclaredField("titles");
        field.setAccessible(true);
        return new Gson().toJsonTree(field.get(server)).getAsJsonObject();
    }

    /** Moves this machine's clock zone so that the local time now is hour:minute (seconds kept). */
    protected static void setLocalTime(int hour, int minute) {
        long utcMinute = (System.currentTimeMillis() / 60000) % 1440;
        long offset = hour * 60 + minute - utcMinute;
        while (offset > 14 * 60) offset -= 1440;
        while (offset < -12 * 60) offset += 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "Local"));
    }

    /** Runs the main looper, while requests run in the background, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets requests already sent finish and their answers reach the screens. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Marks the terms as agreed, as a launch after the first one finds them. */
    protected static void agreeTerms() {
        context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("agreeRuleCompleted", true).commit();
    }

    /** Launches the app with the terms agreed and waits for the Latest list. */
    protected MainActivity startMain() {
        agreeTerms();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.put(controller.get(), controller);
        waitFor(() -> ItemManager.latestItems.size() > 0);
        return controller.get();
    }

    /** Opens the screen that `from` started for a result, as the system does. */
    protected <T extends Activity> T openNext(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen was started", next);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).setup();
        T activity = controller.get();
        controllers.put(activity, controller);
        openedFrom.put(activity, new Object[] {from, next.intent});
        return activity;
    }

    /** Takes a started screen through pause, stop and destroy, as the system does when it goes. */
    protected void destroy(Activity screen) {
        controllers.get(screen).pause().stop().destroy();
    }

    /** Hands a finished screen's result back to the screen that opened it. */
    protected void returnResult(Activity child) {
        Object[] from = openedFrom.get(child);
        shadowOf((Activity) from[0]).receiveResult((Intent) from[1],
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the story's row on the Latest list and opens the story screen it starts. */
    protected DetailActivity openStory(MainActivity main) {
        row(LatestFragment.getInstance().mListView1, 0).findViewById(R.id.cell_image).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        DetailActivity detail = openNext(main, DetailActivity.class);
        settle();
        return detail;
    }

    /** The row view a list shows for this position (the list is scrolled to it when needed). */
    protected static View row(ListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Pulls a list down, as the finger does on its SwipeRefreshLayout. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
    }

    protected static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return (AlertDialog) dialog;
    }

    protected static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the dialog now shown (DialogInterface.BUTTON_POSITIVE, …). */
    protected static void tapDialog(int which) {
        AlertDialog dialog = latestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
