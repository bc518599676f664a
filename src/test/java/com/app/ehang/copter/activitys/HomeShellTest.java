/*
 * Robolectric tests drive the app's start tour, home screen, update flow, help, app store and
 * crash reporting against a local HTTP app server started fresh for each test, and check views,
 * started intents, preferences and the requests the server recorded. Each screen is built through
 * open, which records its controller so tearDown can pause, stop and destroy it before dropping
 * the shared copter client and detaching the copter. setUp clears the default EventBus and resets
 * the static version-check flag, so no state leaks between tests. Network replies arrive on other
 * threads and post back to the main looper, so waitFor polls a condition while draining that
 * looper.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CustomerServiceFragment;
import com.app.ehang.copter.activitys.fragments.NoviceAreaFragment;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.share.activitys.StepsActivity;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.file.ConfigFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;
import stubs.copter.CopterStandIn;
import stubs.server.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the home screen, the app update, help, the app store and the crash report,
 * against the app server stand-in on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {

    /**
     * Preference key for guide progress. The tests show 0 before the tour, 1 after it, 2 once the
     * disclaimer is accepted, 4 after the settings overlay and 7 once the guide is done;
     * home(step) seeds it before the screen reads it.
     */
    private static final String STEP = "prefrenceGuideStep";
    /**
     * Address the copter is attached under and then announced with in the connection event.
     */
    private static final String MAC = "00:11:22:33:44:66";

    /**
     * Some tests stop and restart the server, so this always holds the instance tearDown must
     * stop.
     */
    private AppServer server;
    /**
     * Controllers in build order; tests use opened.get(0) to pause and resume the first screen
     * they opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * Only the copter test sets this; it stays null elsewhere, so tearDown skips detach.
     */
    private CopterStandIn copter;

    @Before
    public void setUp() throws Exception {
        // With the default instance cleared, EventBus.getDefault() builds a new bus, so
        // subscribers that earlier tests' screens registered get nothing from this test.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
        // Started before any screen opens, because the home screen queries versions and totals as
        // it resumes.
        server = AppServer.start(AppServer.DEFAULT_PORT);
        // each test is a fresh process for the once-per-process version check
        Field initial = HomePage2Activity.class.getDeclaredField("isInitial");
        // The field is private, so access must be forced; the null target works because the field
        // is static.
        initial.setAccessible(true);
        initial.set(null, false);
    }

    @After
    public void tearDown() {
        // Stopped first so the port is free for the next test's setUp.
        server.stop();
        // Screens a test already finished or tore down may throw on these lifecycle steps; the
        // catch keeps one such controller from stopping cleanup of the rest.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        // copterClient is static and shared by every activity, so it is disconnected and cleared
        // to keep a link from carrying into the next test.
        if (BaseActivity.copterClient != null) {
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient = null;
        }
        if (copter != null) {
            copter.detach();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the window visible; idle then runs tasks the
        // screen posted during those steps, such as showing dialogs.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /**
     * The step decides what the home screen does on start: 0 or 1 shows the disclaimer, 2 shows
     * the first guide overlay, and 7 skips both and runs the version check.
     */
    private HomePage2Activity home(int step) {
        PreferenceUtil.putInt(STEP, step);
        return open(HomePage2Activity.class, null);
    }

    private static void idle() {
        // Runs every task queued on the main looper so far, so work posted by the screen or from
        // other threads takes effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 8 seconds, idling between polls so main-thread callbacks can
     * run. The condition is checked once more at the end, so a timeout fails the test instead of
     * returning quietly.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    private static String next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // started screens one by one; null means no screen was started since the last call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(Object parent, int id) {
        // Only an Activity or a Dialog may be passed, and the view must be a TextView; anything
        // else fails with a ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Runs action, which must end the process; the exit is stopped so the test goes on. */
    private static void assertExits(Runnable action) {
        // Kept so the finally block can put it back and later tests run without the exit block.
        SecurityManager before = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so the only thing this manager refuses
        // is the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The exception is thrown out of System.exit and unwinds through action.run, where
                // the catch below takes it.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws AssertionError, which the SecurityException catch does not take, so a
            // missing exit fails the test.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Receives events from the bus as a screen does. */
    public static class Events {
        /**
         * Event types in the order they arrived.
         */
        public final List<EventType> got = new ArrayList<EventType>();

        /**
         * EventBus picks this method by its name and delivers on the main thread; events posted
         * from other threads wait for the looper, which waitFor drains.
         */
        public void onEventMainThread(MessageEvent event) {
            got.add(event.getEventType());
        }
    }

    private Intent waitForUpdateScreen(Application app) throws Exception {
        // A one-element array lets the lambda store its result, since a lambda cannot assign a
        // local variable. Intents for other screens are taken off the queue and skipped.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(VersionUpdateActivity.class.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // ------------------------------------------------------------------ start

    @Test
    public void firstStartShowsTheTourThenHome() throws Exception {
        // Step 0 makes the tour show its pages instead of forwarding straight home.
        PreferenceUtil.putInt(STEP, 0);
        FeatureActivity tour = open(FeatureActivity.class, null);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) tour.findViewById(R.id.llDots)).getChildCount());
        // The start button stays hidden until the last page is reached.
        assertEquals(View.INVISIBLE, visibility(tour, R.id.ibStart));

        // false skips the scroll animation so the page change is immediate; index 2 is the last of
        // three pages.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(View.VISIBLE, visibility(tour, R.id.ibStart));
        tour.findViewById(R.id.ibStart).performClick();
        Intent home = shadowOf(tour).getNextStartedActivity();
        assertEquals(HomePage2Activity.class.getName(), home.getComponent().getClassName());
        assertTrue(tour.isFinishing());
        // Pressing start moved the step from 0 to 1.
        assertEquals(1, PreferenceUtil.getInt(STEP));

        // the home screen it opens starts with the disclaimer
        open(HomePage2Activity.class, home);
        // At step 1 the home screen opens the disclaimer dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // later starts go straight home
        FeatureActivity again = open(FeatureActivity.class, null);
        // At step 1 the tour forwards home at once without showing pages.
        assertEquals(HomePage2Activity.class.getName(), next(again));
        assertTrue(again.isFinishing());

        // opened from home, the tour shows again and its start button only closes it
        FeatureActivity fromHome = open(FeatureActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FeatureActivity.class).putExtra("isfromMainActivity", true));
        assertEquals(3, ((ViewPager) fromHome.findViewById(R.id.viewpager)).getAdapter().getCount());
        fromHome.findViewById(R.id.ibStart).performClick();
        assertTrue(fromHome.isFinishing());
        assertNull(next(fromHome));
        assertEquals(1, PreferenceUtil.getInt(STEP));
    }

    // ------------------------------------------------------------------ home

    @Test
    public void disclaimerInEnglishHasTwoPagesEachToBeAccepted() {
        // A US locale selects the English disclaimer, which has two pages.
        Locale.setDefault(Locale.US);
        HomePage2Activity home = home(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView enter = (TextView) dialog.findViewById(R.id.tvEnter);
        CheckBox agree = (CheckBox) dialog.findViewById(R.id.cbEnter);
        assertTrue(text(dialog, R.id.tvDisclaimers).contains("Disclaimer"));
        assertEquals(home.getString(R.string.next), enter.getText().toString());
        // Enter stays disabled until the box is ticked.
        assertFalse(enter.isEnabled());
        agree.performClick();
        assertTrue(enter.isEnabled());
        enter.performClick();

        // second page: the box must be ticked again (the box no longer stays ticked)
        assertTrue(text(dialog, R.id.tvDisclaimers).contains("Important"));
        assertEquals(home.getString(R.string.enter), enter.getText().toString());
        assertFalse(agree.isChecked());
        assertFalse(enter.isEnabled());
        agree.performClick();
        enter.performClick();
        assertFalse(dialog.isShowing());
        // Accepting both pages raises the step to 2, which shows the first guide overlay.
        assertEquals(2, PreferenceUtil.getInt(STEP));
        assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide1));
    }

    @Test
    public void disclaimerInChineseIsOnePage() {
        // The Chinese disclaimer is one page; the finally block restores the US locale so later
        // tests get English.
        Locale.setDefault(Locale.CHINA);
        try {
            HomePage2Activity home = home(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(text(dialog, R.id.tvDisclaimers).contains("免责声明"));
            dialog.findViewById(R.id.cbEnter).performClick();
            dialog.findViewById(R.id.tvEnter).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide1));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void guideOverlaysStepOnBySkipOrByTapping() throws Exception {
        HomePage2Activity home = home(2);
        ActivityController<?> c = opened.get(0);
        assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide1));
        // Skipping hides the first overlay and shows the second without leaving the screen.
        home.findViewById(R.id.ibSkip1).performClick();
        assertEquals(View.GONE, visibility(home, R.id.rlGuide1));
        assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide2));

        // tapping the overlay goes on to what it points at
        home.findViewById(R.id.ivGuide2).performClick();
        // Tapping the second overlay opens settings and raises the step to 4.
        assertEquals(SettingActivity.class.getName(), next(home));
        assertEquals(4, PreferenceUtil.getInt(STEP));
        // The overlay shown depends on the current step and is chosen again on resume, so coming
        // back from settings shows the third overlay.
        c.pause().resume();
        assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide3));
        home.findViewById(R.id.ivGuide3).performClick();
        assertEquals(StandardActivity.class.getName(), next(home));
        c.pause().resume();
        // The fourth overlay is skipped rather than tapped, which goes straight on to the fifth.
        home.findViewById(R.id.ibSkip4).performClick();
        assertEquals(View.VISIBLE, visibility(home, R.id.rlGuide5));
        home.findViewById(R.id.ivGuide5).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
        // Tapping the fifth overlay opens login and sets the step to 7, the guide-done value.
        assertEquals(7, PreferenceUtil.getInt(STEP));

        // guide done: coming back runs the version check
        c.pause().resume();
        for (int id : new int[]{R.id.rlGuide1, R.id.rlGuide2, R.id.rlGuide3, R.id.rlGuide4, R.id.rlGuide5}) {
            assertEquals(View.GONE, visibility(home, id));
        }
        // The check only runs once the guide is done; the first value it sends is the platform
        // name.
        waitFor(() -> server.lastValues("version/check") != null);
        assertEquals("android", server.lastValues("version/check")[0]);
    }

    @Test
    public void totalsComeFromTheServerOrTheCacheWhenOffline() throws Exception {
        UserBean user = new UserBean();
        user.setId("10001 pilot");
        user.setPassword("chatpw");
        user.save();
        // The server returns 12500, 600 and 80, and the screen shows 12.50, 10 and 80: the
        // distance is divided by 1000 to two decimals and the time by 60.
        server.setTotals("10001", 12500, 600, 80);
        try {
            HomePage2Activity home = home(7);
            String distance = "累计飞行距离：12.50公里";
            waitFor(() -> text(home, R.id.tv_total_distance).equals(distance));
            assertEquals("累计飞行时间：10分钟", text(home, R.id.tv_total_time));
            assertEquals("最高飞行高度：80米", text(home, R.id.tv_total_height));
            assertEquals("10001", server.lastValues("flight/get")[0]);

            // With the server down the totals still appear, so they come from what was saved after
            // the first answer. The field is cleared first so waitFor sees a fresh fill rather
            // than the old text.
            server.stop();
            ((TextView) home.findViewById(R.id.tv_total_distance)).setText("");
            opened.get(0).pause().resume();
            waitFor(() -> text(home, R.id.tv_total_distance).equals(distance));

            // so does an answer that is not the totals, such as an error page
            HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", AppServer.DEFAULT_PORT), 0);
            broken.createContext("/", exchange -> {
                byte[] page = "<html>error</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            broken.start();
            try {
                ((TextView) home.findViewById(R.id.tv_total_distance)).setText("");
                opened.get(0).pause().resume();
                waitFor(() -> text(home, R.id.tv_total_distance).equals(distance));
            } finally {
                // A zero delay closes the port at once so the finally block can restart the app
                // server on it.
                broken.stop(0);
            }
        } finally {
            // Restarted so tearDown has a running server to stop; the UserBean preference is set
            // to null so the saved user does not carry over.
            server = AppServer.start(AppServer.DEFAULT_PORT);
            PreferenceUtil.putString("UserBean", null);
        }
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        HomePage2Activity home = home(7);
        // The app-store button is gone and more-play is invisible, but performClick still runs
        // their listeners, so the loop checks their targets too.
        assertEquals(View.GONE, visibility(home, R.id.btn_app_store));
        assertEquals(View.INVISIBLE, visibility(home, R.id.btn_more_play));
        Object[][] buttons = {
                {R.id.btn_standard, StandardActivity.class}, {R.id.btn_avatar, AvatarActivity.class},
                {R.id.btn_chat, LoginActivity.class}, {R.id.btn_setting, SettingActivity.class},
                {R.id.btnHelp, HelpActivity.class}, {R.id.btn_camara, StepsActivity.class},
                {R.id.btn_app_store, AppStoreActivity.class}, {R.id.btn_more_play, MorePlayActivity.class}};
        // next takes each intent off the queue, so each assertion sees only the screen its own
        // click started.
        for (Object[] button : buttons) {
            home.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), next(home));
        }
        home.findViewById(R.id.btn_search_bluetooth).performClick();
        // The search button opens the Bluetooth dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BluetoothDialog);
    }

    @Test
    public void newMessagesShowTheBarWhichOpensChat() {
        HomePage2Activity home = home(7);
        // badgeBeans is static, so it is cleared to keep entries from earlier tests out of the
        // count.
        ChatActivity.badgeBeans.clear();
        // Two messages from the same sender give a count of 2 in the bar and a badge entry keyed
        // by that sender.
        for (int i = 0; i < 2; i++) {
            EventBus.getDefault().post(new MessageEvent(EventType.MESSAGE_RECEIVED,
                    new ChatDetailBean("10001", "10002", "hi", new Date(), 1, 1)));
        }
        assertEquals(View.VISIBLE, visibility(home, R.id.ll_newMessage));
        assertEquals(String.format(home.getString(R.string.you_have_new_message_text), 2),
                text(home, R.id.tv_message_count));
        assertNotNull(ChatActivity.badgeBeans.get("10002"));

        // Tapping the bar opens the chat login and hides the bar.
        home.findViewById(R.id.ll_newMessage).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
        assertEquals(View.GONE, visibility(home, R.id.ll_newMessage));
    }

    @Test
    public void copterPictureFollowsThePidReadFromTheCopter() throws Exception {
        copter = CopterStandIn.attach(MAC);
        // The picture asserted below is the one the app chooses for these three values read from
        // the copter.
        copter.params.put("RATE_PIT_P", 0.12f);
        copter.params.put("RATE_PIT_I", 0.08f);
        copter.params.put("RATE_PIT_D", 0.003f);
        // Cleared so the home screen makes its own connection when the Bluetooth event arrives.
        BaseActivity.copterClient = null;
        HomePage2Activity home = home(7);
        // no copter yet (what the app posts when a link is lost)
        EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, "0"));
        EventBus.getDefault().post(new MessageEvent(EventType.CONNECTION_BLUETOOTH, MAC));
        // Reading the parameters takes time after the connection, so the test waits for the
        // change-copter view to appear.
        waitFor(() -> visibility(home, R.id.home_page2_change_copter) == View.VISIBLE);
        View search = home.findViewById(R.id.btn_search_bluetooth);
        // Once connected, the search button is disabled and its background comes from the picture
        // resource chosen for the PID values.
        assertFalse(search.isEnabled());
        assertEquals(R.mipmap._212, shadowOf(search.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        HomePage2Activity home = home(7);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed, shows the exit hint and leaves the screen open.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(home.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The second press ends the process; assertExits blocks the exit, and afterwards the
        // screen is finishing and Bluetooth has been turned off.
        assertExits(() -> home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(home.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    // ------------------------------------------------------------------ app update

    @Test
    public void newerVersionIsShownDownloadedAndInstalled() throws Exception {
        // Each byte is its index cut to 8 bits, so a cut-short or reordered download fails the
        // byte comparison below.
        byte[] apk = new byte[300 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // The version code 2 is newer than the app's, and 0 in the sixth place marks the update as
        // optional; the forced test below uses 1 there.
        server.setRelease("android", 2, "1.1", "2026-12-01", "Faster link", 0, apk);
        Application app = RuntimeEnvironment.getApplication();
        home(7);
        Intent intent = waitForUpdateScreen(app);
        assertArrayEquals(new String[]{"android", "1", "1"}, server.lastValues("version/check"));

        // The screen is built from the captured intent, which carries the release details shown in
        // the dialog.
        VersionUpdateActivity update = open(VersionUpdateActivity.class, intent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.latest_version_title_text), text(dialog, R.id.tvTitle));
        String content = text(dialog, R.id.tvContent);
        assertTrue(content, content.contains(update.getString(R.string.current_version_text) + "1.0"));
        assertTrue(content, content.contains(update.getString(R.string.latest_version_text) + "1.1"));
        assertTrue(content, content.contains("2026-12-01") && content.contains("Faster link"));

        // Accepting starts the download: a progress notification with id 0 is posted and a dialog
        // with a progress bar is shown.
        dialog.findViewById(R.id.tvEnter).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(0);
        assertEquals(update.getString(R.string.upding_text), progress.tickerText.toString());
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertNotNull(downloading.findViewById(R.id.pbDownload));

        // The screen finishes once the download is written, so finishing marks the end of the
        // transfer.
        waitFor(update::isFinishing);
        File file = new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(downloading.isShowing());
        // The install request views the saved file with the APK MIME type, which routes it to the
        // package installer.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(progress.contentIntent);
    }

    @Test
    public void forcedUpdateClosesTheAppWhenRefused() throws Exception {
        // 1 in the sixth place makes the update forced, so the dialog offers closing the app
        // instead of declining.
        server.setRelease("android", 9, "3.0", "2026-12-02", "Must have", 1, new byte[10]);
        Application app = RuntimeEnvironment.getApplication();
        HomePage2Activity home = home(7);
        VersionUpdateActivity update = open(VersionUpdateActivity.class, waitForUpdateScreen(app));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.closeApplication), text(dialog, R.id.tvClose));
        // Refusing ends the process, and both the update screen and the home screen under it are
        // finishing.
        assertExits(() -> dialog.findViewById(R.id.tvClose).performClick());
        assertTrue(update.isFinishing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void noNewerVersionPostsNoneUpdate() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Called directly with the application context; no release is set on the server in
            // this test, so NONE_UPDATE is posted and no screen is started.
            VersionUpdateActivity.checkAppVersion(RuntimeEnvironment.getApplication());
            waitFor(() -> events.got.contains(EventType.NONE_UPDATE));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firmwareAndAppChecksEachShowTheirOwnDialog() throws Exception {
        server.setRelease("firmware", 2.5f, "2.5", "2026-11-30", "Steadier hover", 0, new byte[10]);
        server.setRelease("android", 2, "1.1", "2026-12-01", "Faster link", 0, new byte[10]);
        HomePage2Activity home = home(7);
        // The firmware check runs with current version 2.0 next to the app check that home(7)
        // started; each newer release starts its own update screen, so two intents are expected.
        VersionUpdateActivity.checkSdkVersion(home, 2.0f);
        List<Intent> intents = new ArrayList<Intent>();
        waitFor(() -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(VersionUpdateActivity.class.getName())) {
                intents.add(i);
            }
            return intents.size() == 2;
        });
        for (Intent intent : intents) {
            VersionUpdateActivity update = open(VersionUpdateActivity.class, intent);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the firmware release names 2.5, so that text tells the two dialogs apart.
            boolean firmware = text(dialog, R.id.tvContent).contains("2.5");
            String title = update.getString(R.string.latest_version_title_text);
            // The firmware dialog's title is prefixed and it has no enter button, while the app
            // dialog keeps one.
            assertEquals((firmware ? "Firmware " : "") + title, text(dialog, R.id.tvTitle));
            assertEquals(firmware ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.tvEnter).getVisibility());
        }
    }

    // ------------------------------------------------------------------ help, app store, crash

    @Test
    public void helpPagerAndRadioButtonsStayInStep() {
        HelpActivity help = open(HelpActivity.class, null);
        ViewPager pager = (ViewPager) help.findViewById(R.id.vpContact);
        RadioGroup group = (RadioGroup) help.findViewById(R.id.rgHelp);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof NoviceAreaFragment);
        assertTrue(adapter.getItem(1) instanceof CustomerServiceFragment);

        // Choosing the customer-service radio button moves the pager to page 1.
        help.findViewById(R.id.rbCustomService).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((TextView) ((android.view.ViewGroup) adapter.getItem(1).getView()).getChildAt(0))
                .getText().toString().contains("400"));
        // Moving the pager back checks the matching radio button, so the two stay in step both
        // ways.
        pager.setCurrentItem(0);
        idle();
        assertEquals(R.id.rbNoviceArea, group.getCheckedRadioButtonId());
        help.findViewById(R.id.ibBack).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void appStoreListsTheThreeAppsAndOpensTheDownloadScreen() {
        AppStoreActivity store = open(AppStoreActivity.class, null);
        LinearLayout content = (LinearLayout) store.findViewById(R.id.content);
        int[] titles = {R.string.common_version_text, R.string.gyro_version_text, R.string.net_text};
        // One row per app, with titles in this order.
        assertEquals(3, content.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = content.getChildAt(i);
            assertEquals(store.getString(titles[i]), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            // The first app counts as installed, so its button is disabled and reads as installed;
            // the other two can be downloaded.
            assertEquals(i != 0, row.findViewById(R.id.btn_download).isEnabled());
        }
        assertEquals(store.getString(R.string.nstalled_text),
                ((TextView) content.getChildAt(0).findViewById(R.id.btn_download)).getText().toString());
        content.getChildAt(1).findViewById(R.id.btn_download).performClick();
        assertEquals(AppDownloadActivity.class.getName(), next(store));
        store.findViewById(R.id.btn_back).performClick();
        assertTrue(store.isFinishing());

        AppDownloadActivity download = open(AppDownloadActivity.class, null);
        download.findViewById(R.id.app_btn_back).performClick();
        assertTrue(download.isFinishing());
        // The more-play screen opens and stays open.
        assertFalse(open(MorePlayActivity.class, null).isFinishing());
    }

    @Test
    public void crashIsReportedToTheServer() throws Exception {
        // The exception is uncaught on a new thread, so it goes to the default handler, which
        // reports it to the server.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("home test crash");
        });
        crashing.start();
        // The join is bounded so a hung thread cannot stall the test; the report is then sent
        // asynchronously, which waitFor polls for.
        crashing.join(10000);
        waitFor(() -> server.crashReports().stream()
                .anyMatch(report -> report[1].contains("IllegalStateException: home test crash")));
    }
}
