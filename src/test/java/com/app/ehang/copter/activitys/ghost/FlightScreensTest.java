/*
 * Drives StandardActivity and AvatarActivity end to end under Robolectric. setUp attaches a
 * CopterStandIn at MAC and builds home; connect() links the two; open() clicks a home button and
 * builds the screen from the started intent, keeping the screen's XWalkView and resource client.
 * Tests then play the page by passing command urls to shouldOverrideUrlLoading, and read the app's
 * replies as javascript: urls in the view's loaded-url list. They also check the copter's state,
 * spoken text, sensors, vibration and the AppServer. Much of the app's state is static on
 * CopterClient, GhostBaseActivity, AvatarThread and FollowMeThread, so tearDown puts it back for
 * the next test.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.HomePage2Activity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.SensorBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.copter.CopterStandIn;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two flight screens, opened from home with the stand-in copter on the Bluetooth link and the
 * stand-in app server. The page's part is played through the web view's resource client, as its
 * navigations would call it; what the app sends the page is read from the view's loaded urls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlightScreensTest.Target22LocationManager.class)
public class FlightScreensTest {

    /**
     * The GPS-status listener as a device allows it to the app's target SDK (22); Robolectric
     * refuses it above API 30 whatever the target.
     */
    @Implements(LocationManager.class)
    public static class Target22LocationManager extends ShadowLocationManager {
        /**
         * Reports the listener as added and keeps nothing, so the screens' GPS-status registration
         * succeeds.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        /**
         * There is nothing to undo, since addGpsStatusListener keeps no listener.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    private static final String MAC = "00:11:22:33:44:55";
    private static final String USER_ID = "10001";

    private CopterStandIn copter;
    private AppServer server;
    private ActivityController<HomePage2Activity> home;
    /**
     * Set by open. The first test closes each screen itself and nulls this, and tearDown checks
     * for that.
     */
    private ActivityController<? extends GhostBaseActivity> screen;
    private XWalkView view;
    /**
     * view and client are taken from the opened screen's own fields, so page() drives exactly the
     * client the screen installed.
     */
    private XWalkResourceClient client;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readVersionFlag", true);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readTimeOut", 10);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "firmwareVersion", null);
        // a bus left by an earlier test may hold a main-thread post its looper dropped, which
        // stops every later post from a background thread
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        PreferenceUtil.putInt("prefrenceGuideStep", 7);
        // Attached before home is built, so home can reach the copter at MAC once connect is
        // called.
        copter = CopterStandIn.attach(MAC);
        home = Robolectric.buildActivity(HomePage2Activity.class).setup();
    }

    /** Home connects to the copter; its heartbeat and sticks come in. */
    private void connect() throws Exception {
        home.get().connect(MAC);
        // A non-null mode shows a heartbeat has arrived, and a non-zero ch3in shows the copter's
        // stick channels have.
        assertTrue(waitFor(() -> BaseActivity.isConnectBluetooth() && CopterClient.mode != null
                && CopterClient.ch3in != 0));
    }

    private void startServer() {
        server = AppServer.start(AppServer.DEFAULT_PORT);
        // USER_ID is also part of the id the upload test saves for its user, so that test's
        // uploads are counted in server.totals(USER_ID).
        server.addUser("pilot", "123456", USER_ID, "123456");
    }

    @After
    public void tearDown() {
        // A screen still open is left through the page's back command, so it runs its own leaving
        // steps before being destroyed.
        if (screen != null && !screen.get().isFinishing()) {
            page("back");
        }
        home.get().Disconnect();
        // open() stops home, so when a screen exists only that screen needs pausing. Without one,
        // home is still resumed and needs pause and stop before destroy.
        if (screen != null) {
            screen.pause().stop().destroy();
        } else {
            home.pause().stop();
        }
        home.destroy();
        copter.detach();
        if (server != null) {
            server.stop();
        }
        // These statics outlive the activities and are put back to a state with no link: sticks
        // centred at 1500, throttle down at 1100, no stick input seen (ch3in 0) and no flight
        // times. The processing flag and thread are cleared along with the sensor and follow
        // queues.
        BaseActivity.copterClient = null;
        CopterClient.armed = false;
        CopterClient.mode = null;
        CopterClient.ch1out = CopterClient.ch2out = CopterClient.ch4out = 1500;
        CopterClient.ch3out = 1100;
        CopterClient.ch3in = 0;
        CopterClient.remaining_flight_time = CopterClient.return_flight_time = 0;
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "processingFlag", false);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "processingThread", null);
        AvatarThread.Sensor_queue.clear();
        FollowMeThread.Follow_queue.clear();
        GhostBaseActivity.phoneInBear = 0;
        GhostBaseActivity.bFollowMe = false;
        AvatarThread.isUrgentLoiter = false;
    }

    /**
     * Pumps the main looper before each check, so work posted by background threads runs first.
     * Polls every 20 ms for up to 8 s and returns the last result instead of failing, leaving the
     * assertion to the caller.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Opens a flight screen with home's button, as the user does; the page is not loaded yet. */
    private void open(int button, Class<? extends GhostBaseActivity> type) {
        home.get().findViewById(button).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Home is paused before the screen is created and stopped after it, the order Android
        // follows when one activity starts another.
        home.pause();
        screen = Robolectric.buildActivity(type, intent).setup();
        home.stop();
        // Each screen type keeps its web view and client in fields of its own, so the cast picks
        // the pair that belongs to the type built.
        if (screen.get() instanceof AvatarActivity) {
            view = ((AvatarActivity) screen.get()).xWalkWebView;
            client = ((AvatarActivity) screen.get()).client;
        } else {
            view = ((StandardActivity) screen.get()).xWalkWebView;
            client = ((StandardActivity) screen.get()).client;
        }
    }

    /** Opens the screen and finishes loading its page. */
    private void openLoaded(int button, Class<? extends GhostBaseActivity> type) {
        open(button, type);
        // The first loaded url is the page file itself. Reporting it finished is what lets the
        // screen start sending calls, as the first test checks.
        client.onLoadFinished(view, view.getLoadedUrls().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page sends a command, navigating to the command key plus the command. */
    private void page(String command) {
        // A command url is the command_key string with the command appended, for example
        // command_key followed by flyto?lat=…&lng=….
        String url = App.getInstance().getString(R.string.command_key) + command;
        // A true result means the screen took the url as a command instead of letting the view
        // navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the page to be sent this javascript: call. */
    private boolean pageGets(String call) throws Exception {
        // Matches whole urls anywhere in the history, so a call made earlier in the test also
        // counts.
        return waitFor(() -> view.getLoadedUrls().contains("javascript:" + call));
    }

    /** Waits for a javascript: call starting so, after the first loaded urls. */
    private boolean pageGetsStartingWith(String call, int after) throws Exception {
        return waitFor(() -> {
            List<String> urls = view.getLoadedUrls();
            // Only urls from index after onward are looked at, so calls made before that point
            // cannot match.
            for (String url : urls.subList(after, urls.size())) {
                if (url.startsWith("javascript:" + call)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Counts exact matches, so a caller can take a count and then see whether the call was
     * repeated.
     */
    private int count(String call) {
        int n = 0;
        for (String url : view.getLoadedUrls()) {
            n += url.equals("javascript:" + call) ? 1 : 0;
        }
        return n;
    }

    /** The numbers of the last call of a page function. */
    private double[] lastArgs(String function) {
        List<String> urls = view.getLoadedUrls();
        // Walks back from the newest url, and never reaches index 0, the page file. The greedy
        // regex keeps what lies between the last '(' and the final ')', so
        // javascript:copter_3d(10.0,-5.0,90.0) gives {10.0, -5.0, 90.0}; an argument that is not a
        // number makes parseDouble throw. Returns null if the function was never called.
        for (int i = urls.size() - 1; i > 0; i--) {
            if (urls.get(i).startsWith("javascript:" + function + "(")) {
                String[] args = urls.get(i).replaceAll(".*\\((.*)\\)", "$1").split(",");
                double[] values = new double[args.length];
                for (int j = 0; j < args.length; j++) {
                    values[j] = Double.parseDouble(args[j]);
                }
                return values;
            }
        }
        return null;
    }

    private static boolean spoken(int text, Object... args) throws Exception {
        // The expected text is the string resource formatted with args; it must appear in the
        // spoken list of the latest TextToSpeech instance.
        String expected = App.getInstance().getString(text, args);
        return waitFor(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            return tts != null && shadowOf(tts).getSpokenTextList().contains(expected);
        });
    }

    private void armInLoiter() throws Exception {
        // Sets the copter's own state. The app learns it only through the link, hence the wait on
        // CopterClient's statics.
        copter.armed = true;
        copter.mode = FlightMode.LOITER.getValue();
        assertTrue(waitFor(() -> CopterClient.armed && CopterClient.mode == FlightMode.LOITER));
    }

    @Test
    public void homeOpensBothScreensOnTheirPageWhichGetsTheSettingsAndDefinesEveryCall() throws Exception {
        connect();
        Object[][] screens = {{R.id.btn_standard, StandardActivity.class, "/standard.html"},
                {R.id.btn_avatar, AvatarActivity.class, "/avatar.html"}};
        for (Object[] s : screens) {
            open((Integer) s[0], (Class<? extends GhostBaseActivity>) s[1]);
            File file = new File(App.getInstance().getHtmlPath() + s[2]);
            // The screen's first load is the page file under the app's html path. The wait below
            // allows for the file being written only after that load is asked for.
            assertEquals("file://" + file.getPath(), view.getLoadedUrls().get(0));
            assertTrue(waitFor(file::exists));
            // until the page has loaded nothing else is sent to it
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, view.getLoadedUrls().size());
            String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

            client.onLoadFinished(view, view.getLoadedUrls().get(0));
            // youcansetmap is the page reporting it is ready, and the settings calls checked below
            // come after it.
            page("youcansetmap");
            assertTrue(pageGets("setmeasure(0)"));
            assertTrue(pageGets("setgimbalheading(0)"));
            assertTrue(pageGets("showBluetooth(1)"));
            assertTrue(pageGets("connectsuccess()"));
            assertTrue(pageGets("photoMode(0)"));
            assertTrue(pageGets("setmaplayer(2)"));
            assertTrue(pageGets("setheartbeat()"));
            if (s[1] == AvatarActivity.class) {
                assertTrue(pageGets("sethorizon(1)"));
                assertTrue(pageGets("setpointtogo(0)"));
            }
            // Pressing back here only has the page show its back tip; the screen finishes on the
            // page's back command further down.
            screen.get().onBackPressed();
            assertTrue(pageGets("special_tips('back')"));

            // every function the app calls is one the page defines, and it has a control for
            // each command the app takes from it
            Matcher call = Pattern.compile("^javascript:(\\w+)\\(").matcher("");
            for (String url : view.getLoadedUrls().subList(1, view.getLoadedUrls().size())) {
                assertTrue(url, call.reset(url).find());
                assertTrue(call.group(1), html.contains("function " + call.group(1) + "("));
            }
            for (String command : new String[]{"unlock", "takeoff", "lock", "land", "rtl", "follow", "flyto?",
                    "takePhoto", "startVideo", "stopVideo", "back", "setchannel?ch1=", "lowbattery"}) {
                // Each command must appear in the page as go('command, the call a control uses to
                // send it.
                assertTrue(command, html.contains("go('" + command));
            }

            page("back");
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
            screen = null;
            // Home is brought back so the next pass of the loop can click its button again.
            home.start().resume();
        }
    }

    @Test
    public void telemetryReachesThePage() throws Exception {
        connect();
        armInLoiter();
        copter.roll = 10;
        copter.pitch = -5;
        copter.heading = 90;
        copter.alt = 12.4f;
        copter.satellites = 14;
        copter.battery = 77;
        // The copter values are set before the screen opens, so the first telemetry the screen
        // forwards already carries them.
        openLoaded(R.id.btn_standard, StandardActivity.class);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5);
        phone.setLongitude(113.9);
        phone.setTime(System.currentTimeMillis());
        // This phone fix feeds the screen's showmylocation call checked below.
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);

        assertTrue(pageGets("showmode(5)"));
        // A battery of 77 goes to the page as the fraction 0.77, and the altitude of 12.4 set
        // above is shown as 12.
        assertTrue(pageGets("showbattery(0.77)"));
        assertTrue(pageGets("showsatellite(14)"));
        // roll, pitch, yaw
        assertTrue(waitFor(() -> lastArgs("copter_3d") != null && lastArgs("copter_3d")[2] > 89));
        double[] attitude = lastArgs("copter_3d");
        assertEquals(10, attitude[0], 0.01);
        assertEquals(-5, attitude[1], 0.01);
        assertEquals(90, attitude[2], 0.01);
        assertTrue(pageGets("showheight(12)"));
        assertTrue(pageGets("showspeed(0.0)"));
        assertTrue(pageGetsStartingWith("showTime('", 0));
        // positions go to the page's map datum, longitude first: near, not at, the GPS ones
        assertTrue(pageGetsStartingWith("getlnglat(113.93", 0));
        assertTrue(pageGetsStartingWith("showmylocation(113.90", 0));
        // Worked example: the phone at 113.9, 22.5 is sent with a longitude starting 113.90, but
        // not as the exact pair 113.9,22.5.
        assertFalse(view.getLoadedUrls().contains("javascript:showmylocation(113.9,22.5)"));
    }

    @Test
    public void standardScreenCommandsReachTheCopter() throws Exception {
        connect();
        // the take-off height saved on the settings page: the copter's take-off mission
        BaseActivity.copterClient.setWPCount((short) 2);
        BaseActivity.copterClient.SetWP(0, 0, (short) 1, 5, (short) GhostCmd.TAKEOFF.getValue(),
                (short) GhostFrame.GLOBAL_RELATIVE_ALT.getValue());
        copter.heading = 90;
        openLoaded(R.id.btn_standard, StandardActivity.class);
        page("unlock");
        assertTrue(waitFor(() -> copter.armed));
        assertTrue(pageGets("unlockevent(1)"));
        assertTrue(spoken(R.string.speak_unlock_success));

        page("takeoff");
        assertTrue(pageGets("countdown()"));
        assertTrue(waitFor(() -> copter.mode == FlightMode.AUTO.getValue() && CopterClient.alt == 5));

        page("loiter");
        assertTrue(waitFor(() -> copter.mode == FlightMode.LOITER.getValue()));
        // the page's ch1 is the stick's y, ch2 its x; copter 90° from the phone: no turn
        page("setchannel?ch1=1700&ch2=1500");
        // The page's 1700 on ch1 arrives as the copter's rc[1], and its 1500 on ch2 as rc[0], with
        // the copter's heading of 90 set above.
        assertTrue(waitFor(() -> copter.rc[0] == 1500 && copter.rc[1] == 1700));

        // a point taken from the page's map is flown to in GPS terms
        Matcher at = Pattern.compile("getlnglat\\(([-\\d.]+),([-\\d.]+)\\)").matcher(String.valueOf(view.getLoadedUrls()));
        assertTrue(at.find());
        page("flyto?lat=" + at.group(2) + "&lng=" + at.group(1));
        assertTrue(waitFor(() -> copter.targetLat != 0));
        assertEquals(copter.lat, copter.targetLat, 1e-4);
        assertEquals(copter.lng, copter.targetLng, 1e-4);

        page("takePhoto");
        // A photo shows up at the copter as a DO_REPEAT_RELAY command.
        assertTrue(waitFor(() -> copter.lastCommand(GhostCmd.DO_REPEAT_RELAY.getValue()) != null));
        page("land");
        assertTrue(waitFor(() -> copter.mode == FlightMode.LAND.getValue()));
        page("lock");
        assertTrue(waitFor(() -> !copter.armed));
        assertTrue(pageGets("lockevent()"));
    }

    @Test
    public void avatarScreenCommandsReachTheCopter() throws Exception {
        connect();
        armInLoiter();
        openLoaded(R.id.btn_avatar, AvatarActivity.class);
        // the screen opens paused, hovering
        assertTrue(pageGets("setpaused(1)"));
        page("avatarloiter");
        assertTrue(pageGets("setpaused(0)"));
        // Leaving pause must also leave AvatarThread.isUrgentLoiter false.
        assertFalse(AvatarThread.isUrgentLoiter);

        page("avatarmodechange2");
        assertTrue(waitFor(() -> copter.mode == FlightMode.ALT_HOLD.getValue()));
        assertTrue(spoken(R.string.speak_AltHold_text));
        page("avatarmodechange5");
        assertTrue(waitFor(() -> copter.mode == FlightMode.LOITER.getValue()));
        page("rtl");
        assertTrue(waitFor(() -> copter.mode == FlightMode.RTL.getValue()));

        page("startVideo");
        assertTrue(pageGets("photoMode(1)"));
        // photoMode(0) was already sent when the screen opened, so a count taken now shows whether
        // a new one follows. clearReceived makes sure the relay command found afterwards came from
        // stopVideo.
        int stopped = count("photoMode(0)");
        copter.clearReceived();
        page("stopVideo");
        assertTrue(waitFor(() -> copter.lastCommand(GhostCmd.DO_REPEAT_RELAY.getValue()) != null && count("photoMode(0)") > stopped));

        page("lowbattery");
        assertTrue(spoken(R.string.lowBattery_text));
        page("indoornotakeoff");
        assertTrue(spoken(R.string.indoor_No_Takeoff_text));
    }

    @Test
    public void pidReadsAskedInFlightDoNotPileUp() throws Exception {
        connect();
        armInLoiter();
        // PID values not read yet: each heartbeat asks for them, and the asks are dropped while armed
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readPID", true);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readPidMap", null);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ParameterThread.Parameter_queue.size() <= 3);
        // Parameter_queue is static, so it is emptied for later tests.
        ParameterThread.Parameter_queue.clear();
    }

    @Test
    public void phoneTiltFliesTheAvatarAndTooMuchTiltBuzzesOnce() throws Exception {
        connect();
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before the screen opens, so they exist when the screen registers
        // for them.
        shadowSensors.addSensor(accel);
        shadowSensors.addSensor(magnet);
        armInLoiter();
        openLoaded(R.id.btn_avatar, AvatarActivity.class);
        page("avatarloiter");
        assertTrue(pageGets("setpaused(0)"));

        // phone rolled 30° (gravity toward its -x side), not pitched
        tilt(shadowSensors, accel, magnet, -4.9f, 8.487f);
        assertTrue(waitFor(() -> Math.abs(copter.rc[0] - (1500 + 400 * 30 / 45)) <= 3 && copter.rc[1] == 1500));
        assertFalse(shadowOf((Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // past 60° the phone buzzes once, not for ever
        tilt(shadowSensors, accel, magnet, -9.0f, 3.0f);
        Vibrator vibrator = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(waitFor(() -> shadowOf(vibrator).getPattern() != null));
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    private static void tilt(ShadowSensorManager sensors, Sensor accel, Sensor magnet, float x, float z)
            throws Exception {
        // Five magnetometer and accelerometer pairs, sent 60 ms apart, give the screen a steady
        // reading; the magnetic values stay fixed so that only the tilt changes.
        for (int i = 0; i < 5; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
                    .setValues(new float[]{0, 20, -40}).setTimestamp(System.nanoTime()).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[]{x, 0, z}).setTimestamp(System.nanoTime()).build());
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void followMeHeadsTheCopterToThePhone() throws Exception {
        connect();
        armInLoiter();
        copter.alt = 10;
        openLoaded(R.id.btn_standard, StandardActivity.class);
        // another flight screen, opened over it and closed at once, leaves it its GPS and sensors
        GhostBaseActivity first = screen.get();
        screen.pause();
        ActivityController<AvatarActivity> second = Robolectric.buildActivity(AvatarActivity.class).setup();
        second.get().onBackPressed();
        second.pause().stop().destroy();
        screen.resume();
        LocationManager locations = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        // The phone is 0.001° of latitude south of the copter, so the bearing from copter to phone
        // is 180, the heading follow must turn the copter to.
        phone.setLatitude(copter.lat - 0.001); // due south
        phone.setLongitude(copter.lng);
        phone.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(phone);
        // alt > 2 waits for the 10 m set above to reach the client.
        assertTrue(waitFor(() -> GhostBaseActivity.phoneLocation != null && CopterClient.alt > 2));

        page("follow");
        assertTrue(pageGets("setfollowed(1)"));
        assertTrue(spoken(R.string.start_follow_text));
        assertTrue(waitFor(() -> copter.heading == 180));

        page("follow");
        assertTrue(pageGets("setfollowed(0)"));
        assertTrue(spoken(R.string.stop_follow_text));

        // left, it lets them go
        page("back");
        assertFalse(shadowOf((SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE)).hasListener(first));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(first));
    }

    @Test
    public void avatarControlOutlastsASampleTakenWhileTheModeIsUnknown() throws Exception {
        // Drives AvatarThread directly, without a screen. The first sample arrives while
        // CopterClient.mode is null and must be taken off the queue without ending the thread's
        // work, so that the second, sent in LOITER, still takes effect.
        CopterClient.armed = true;
        CopterClient.mode = null; // not reported yet
        AvatarThread.Sensor_queue.put(new SensorBean(0, 30, 0, CopterSetting.ManualMode.Outdoor));
        assertTrue(waitFor(AvatarThread.Sensor_queue::isEmpty));
        Thread.sleep(100);
        CopterClient.mode = FlightMode.LOITER;
        AvatarThread.Sensor_queue.put(new SensorBean(0, 30, 0, CopterSetting.ManualMode.Outdoor));
        // 30° of roll outdoors: 1500 - 30 / 45 * 400
        assertTrue(waitFor(() -> CopterClient.ch1out == 1234));
    }

    @Test
    public void lowBatteryWarnsToReturnHome() throws Exception {
        // The flight times stay zero until the screen is open, so the warning below comes from a
        // change seen while it is open.
        copter.remainingFlightTime = 0; // not reported yet
        copter.returnFlightTime = 0;
        connect();
        openLoaded(R.id.btn_standard, StandardActivity.class);
        copter.battery = 20;
        copter.remainingFlightTime = 40;
        copter.returnFlightTime = 20;
        // With 40 remaining and 20 to return set after opening, the screen shows the return tip
        // and speaks both the warning and the current battery of 20.
        assertTrue(pageGets("show_rtl_tip()"));
        assertTrue(spoken(R.string.low_battery_will_return_home_in_30_seconds));
        assertTrue(spoken(R.string.speak_current_battery_text, "20"));
    }

    /** Unlocks from the page, flies north by the given degrees at 20 m, and locks. */
    private void fly(double north) throws Exception {
        // Urls before this index belong to earlier flights, so the checks below look only at newer
        // ones.
        int from = view.getLoadedUrls().size();
        assertTrue(waitFor(() -> CopterClient.ch3in == 1100)); // throttle down: it may arm
        page("unlock");
        assertTrue(waitFor(() -> CopterClient.armed));
        // A timer reading of 00:01 shows the flight has lasted at least a second; the upload
        // test's time checks rely on this.
        assertTrue(pageGetsStartingWith("showTime('00:01')", from));
        copter.alt = 20;
        // Moves the copter north while it is armed, so the flight covers a distance; showdistance
        // shows the screen has seen the move.
        copter.lat += north;
        assertTrue(pageGetsStartingWith("showdistance(", from));
        page("lock");
        assertTrue(waitFor(() -> !CopterClient.armed));
    }

    @Test
    public void flightDataIsUploadedAfterLandingAndAFailedUploadIsSentLater() throws Exception {
        connect();
        UserBean user = new UserBean();
        // The saved user's id joins USER_ID and the name later given to the server's addUser.
        user.setId(USER_ID + " pilot");
        user.save();
        openLoaded(R.id.btn_standard, StandardActivity.class);

        // There is no server yet, so this flight's upload fails and the flight is kept in the
        // failed list.
        fly(0.001); // about 111 m
        assertTrue(waitFor(() -> CopterData.getUpdateFailedData().size() == 1));
        CopterData first = CopterData.getUpdateFailedData().get(0);
        // 0.001° of latitude is about 111 m; 3 m either way is allowed.
        assertEquals(111, first.getFly_distance(), 3);
        assertTrue(first.getFly_time() >= 1);
        assertEquals(20, first.getFly_height());
        // The local running total is the first flight's distance, as a string.
        assertEquals(String.valueOf(first.getFly_distance()), CopterData.getLocalCopterData().get("distance"));

        startServer();
        copter.lat += 0.01; // carried elsewhere before the next flight
        // Waits until the app knows the new position, so the 0.01° move (about 1.1 km) is not
        // taken as part of a flight.
        assertTrue(waitFor(() -> Math.abs(CopterClient.CopterLat - copter.lat) < 1e-6));
        fly(0.0005);
        // The failed list empties only once the stored flight has been sent as well, and a total
        // past 111 shows the server holds more than the first flight.
        assertTrue(waitFor(() -> CopterData.getUpdateFailedData().isEmpty() && server.totals(USER_ID)[0] > 111));
        long[] totals = server.totals(USER_ID);
        // Worked: 0.0005° is about 55 m, so the distance total is 111 + 55 = 166 within 6. Each
        // flight lasts at least 1 s, giving a time total of at least 2, and 40 is the 20 m height
        // of both flights added.
        assertEquals(111 + 55, totals[0], 6);
        assertTrue(totals[1] >= 2);
        assertEquals(40, totals[2]);
    }

    @Test
    public void firmwareVersionReadFromTheCopterGoesToTheVersionCheck() throws Exception {
        startServer();
        connect();
        assertTrue(waitFor(() -> server.lastValues("version/check") != null));
        String[] values = server.lastValues("version/check");
        assertEquals("firmware", values[0]);
        // The firmware version read from the copter is sent as the float 1.2 turned to text.
        assertEquals(String.valueOf(1.2f), values[1]);
    }
}
