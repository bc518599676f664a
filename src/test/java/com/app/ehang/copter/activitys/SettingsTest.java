/*
 * Drives the settings screen under Robolectric. Each test opens home, optionally links it over
 * Bluetooth to a CopterStandIn at MAC, and clicks home's settings button. It then builds the
 * SettingActivity from the intent home started, works one page, and checks what reached the
 * copter, the server or the app's stored settings. Static state in GhostBaseActivity,
 * HomePage2Activity, EventBus, BaseActivity and CopterClient outlives a single test, so setUp sets
 * it and tearDown clears it. Every controller built is kept in opened so that tearDown can close
 * them all, and waitFor polls while pumping the main looper because replies arrive on other
 * threads.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.gcs_amap.comms.CopterClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubs.copter.CopterStandIn;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from home, and its pages, against the stand-in copter on
 * the Bluetooth link and the app server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String MAC = "00:11:22:33:44:77";

    /**
     * Controllers in the order they were built. reopenSettings destroys the last one but leaves it
     * in the list, so tearDown has to tolerate a teardown that throws.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private CopterStandIn copter;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Nulling the default instance makes the next EventBus.getDefault() build a new bus, so no
        // subscriber or queued post from an earlier test carries over.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
        // the firmware version not read yet, as in a new process
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readVersionFlag", true);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "readTimeOut", 10);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "firmwareVersion", null);
        // Stored before any activity is built, so home reads it when it is created.
        PreferenceUtil.putInt("prefrenceGuideStep", 7);
        // the once-per-process app version check of home has run
        Field initial = HomePage2Activity.class.getDeclaredField("isInitial");
        initial.setAccessible(true);
        initial.set(null, true);
    }

    @After
    public void tearDown() {
        // Each controller is paused, stopped and destroyed in turn; one already destroyed by
        // reopenSettings throws, and that is swallowed so the rest still close.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        // the stand-in stops first, so it does not wire a fresh socket when the app lets go
        if (copter != null) {
            copter.detach();
        }
        // The client lives in a static field, so it is disconnected and nulled here; otherwise the
        // next test's home would find it.
        if (BaseActivity.copterClient != null) {
            BaseActivity.copterClient.disconnect();
            BaseActivity.copterClient = null;
        }
        // Armed state and mode are statics on CopterClient. openSettings waits for mode to become
        // non-null, so a value left over would let that wait pass at once.
        CopterClient.armed = false;
        CopterClient.mode = null;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs everything posted to the main looper so far; work posted from background threads stays
     * unrun until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 s, pumping the main looper between checks. The final
     * assertTrue fails the test if the condition is still false at the deadline.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The view with this id must be a TextView or a subclass such as EditText or Button, or the
     * cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Home (linked to the stand-in copter when asked), then its settings button. */
    private SettingActivity openSettings(boolean linked) throws Exception {
        if (linked) {
            copter = CopterStandIn.attach(MAC);
        }
        // Clears a client a previous test left in the static field, so home sets up its own.
        BaseActivity.copterClient = null;
        ActivityController<HomePage2Activity> home = Robolectric.buildActivity(HomePage2Activity.class).setup();
        opened.add(home);
        if (linked) {
            // The posted event makes home open the link to MAC. The wait holds until home reports
            // the link and the copter's mode has arrived; tearDown leaves mode null, so the wait
            // cannot pass early.
            EventBus.getDefault().post(new MessageEvent(EventType.CONNECTION_BLUETOOTH, MAC));
            waitFor(() -> BaseActivity.isConnectBluetooth() && CopterClient.mode != null);
        }
        home.get().findViewById(R.id.btn_setting).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused before the settings screen is built, in the order a real activity switch
        // takes.
        home.pause();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        opened.add(settings);
        idle();
        return settings.get();
    }

    /** The settings screen closed, then opened anew. */
    private SettingActivity reopenSettings() {
        // The last controller is destroyed but stays in opened. The new screen is built without
        // home's intent, so whatever it shows must be loaded again.
        opened.get(opened.size() - 1).pause().stop().destroy();
        ActivityController<SettingActivity> again = Robolectric.buildActivity(SettingActivity.class).setup();
        opened.add(again);
        return again.get();
    }

    @Test
    public void preferenceIsStoredAndReadBackByTheAppAndHome() throws Exception {
        SettingActivity settings = openSettings(false);
        settings.findViewById(R.id.btn_preference).performClick();
        idle();
        String label = settings.getString(R.string.setting_unit_text);
        String[] units = settings.getResources().getStringArray(R.array.setting_unit_values);
        // units[0] is the first value shown after the preference page opens; one click on the unit
        // button moves it to units[1].
        waitFor(() -> (label + units[0]).equals(text(settings, R.id.btn_unit)));

        settings.findViewById(R.id.btn_unit).performClick();
        // the page shows the setting as read back after the save
        waitFor(() -> (label + units[1]).equals(text(settings, R.id.btn_unit)));
        // The saved unit must reach both the setting CopterUtil reads and the static copy
        // GhostBaseActivity keeps, while the manual mode stays Outdoor.
        assertEquals(CopterSetting.Unit.Kilometer, CopterUtil.newInstance().getCopterSetting().getUnit());
        assertEquals(CopterSetting.Unit.Kilometer, GhostBaseActivity.copterSetting.getUnit());
        assertEquals(CopterSetting.ManualMode.Outdoor, GhostBaseActivity.copterSetting.getManualMode());
    }

    @Test
    public void copterParameterIsWrittenToTheCopterAndReadBack() throws Exception {
        SettingActivity settings = openSettings(true);
        // the copter's factory PID values name its model
        waitFor(() -> (settings.getString(R.string.setting_copter_model_text) + "000").equals(text(settings, R.id.tv_copter_model)));
        // 1500.0 is RTL_ALT as the copter holds it before any edit.
        waitFor(() -> "1500.0".equals(text(settings, R.id.et_rtl_alt)));

        ((EditText) settings.findViewById(R.id.et_rtl_alt)).setText("30");
        settings.findViewById(R.id.btn_save_parameter).performClick();
        // params is the copter's parameter table, and the value written arrives there as the Float
        // 30.
        waitFor(() -> Float.valueOf(30).equals(copter.params.get("RTL_ALT")));
        // the value the copter reports after the write
        waitFor(() -> "30.0".equals(text(settings, R.id.et_rtl_alt)));
        // WPNAV_SPEED was not edited and must still read 500 after the save.
        assertEquals(Float.valueOf(500), copter.params.get("WPNAV_SPEED"));
    }

    @Test
    public void takeOffHeightIsTheCoptersTakeOffMissionAndIsReadBack() throws Exception {
        SettingActivity settings = openSettings(true);
        waitFor(() -> "1500.0".equals(text(settings, R.id.et_rtl_alt)));
        assertEquals("", text(settings, R.id.et_take_off_alt)); // no mission on the copter yet
        settings.findViewById(R.id.btn_save_parameter).performClick(); // empty: no mission
        ((EditText) settings.findViewById(R.id.et_take_off_alt)).setText("7");
        settings.findViewById(R.id.btn_save_parameter).performClick();
        waitFor(() -> copter.mission.containsKey(1));
        // Both saves together sent one frame of type 44, so the first save, with the field empty,
        // sent none.
        assertEquals(1, copter.received(44).size());
        assertEquals(2, copter.mission.size());
        // item 1, the take-off that AUTO flies, to 7 m
        CopterStandIn.Frame takeoff = copter.last(39);
        assertEquals(1, takeoff.i16(28));
        assertEquals(22, takeoff.i16(30));
        assertEquals(7f, takeoff.f32(24), 0);

        SettingActivity again = reopenSettings();
        // The reopened screen starts without the old screen's fields, so 7.0 here has been read
        // back.
        waitFor(() -> "7.0".equals(text(again, R.id.et_take_off_alt)));
    }

    @Test
    public void compassCalibrationWritesTheOffsetsTheFieldNeedsEachTime() throws Exception {
        SettingActivity settings = openSettings(true);
        // turning the copter: the field round the hard-iron centre (100, -50, 200), radius 400; the
        // copter reports it with the offsets it holds added (10, -20, 30 at first)
        int[][] turn = {{400, 0, 0}, {0, 400, 0}, {0, 0, 400}, {-400, 0, 0}, {0, -400, 0}, {0, 0, -400},
                {230, 230, 230}, {-230, 230, -230}, {230, -230, -230}, {-230, -230, 230}};
        // Worked numbers: the six axis points lie 400 from the centre, and each diagonal point
        // (±230, ±230, ±230) lies sqrt(3 × 230²) ≈ 398 from it, so all ten fit one sphere. The
        // offsets expected are the centre negated, (-100, 50, -200), in both rounds, so the second
        // result must not depend on the offsets the first round wrote.
        for (int round = 0; round < 2; round++) {
            if (round == 1) { // again, in the same field, on the settings screen opened anew
                settings = reopenSettings();
            }
            // Cleared so that the count of three type-23 frames below covers only this round.
            copter.clearReceived();
            settings.findViewById(R.id.btn_compass).performClick();
            idle();
            settings.findViewById(R.id.btn_compass_start).performClick();
            long end = System.currentTimeMillis() + 30000;
            // i cycles through the ten points (i % 10), each held for 120 ms. The loop ends when
            // the screen finishes itself or after 30 s, and the assertion below fails in the
            // second case.
            for (int i = 0; !settings.isFinishing() && System.currentTimeMillis() < end; i++) {
                int[] p = turn[i % turn.length];
                copter.mag[0] = (short) (100 + p[0]);
                copter.mag[1] = (short) (-50 + p[1]);
                copter.mag[2] = (short) (200 + p[2]);
                Thread.sleep(120);
                idle();
            }
            assertTrue(settings.isFinishing());
            assertEquals(settings.getString(R.string.setting_compass_success_text), ShadowToast.getTextOfLatestToast());
            waitFor(() -> copter.received(23).size() == 3);
            assertEquals(Float.valueOf(-100), copter.params.get("COMPASS_OFS_X"));
            assertEquals(Float.valueOf(50), copter.params.get("COMPASS_OFS_Y"));
            assertEquals(Float.valueOf(-200), copter.params.get("COMPASS_OFS_Z"));
        }
    }

    @Test
    public void pairingWithTheRemoteIsConfirmed() throws Exception {
        SettingActivity settings = openSettings(true);
        settings.findViewById(R.id.btnCheckFrequency).performClick();
        idle();
        settings.findViewById(R.id.btn_pair).performClick();
        // Checked straight after the click and before any idle, so the pairing text must be set by
        // the click itself.
        assertEquals(settings.getString(R.string.setting_pairing_text), text(settings, R.id.tv_pair_state));
        waitFor(() -> settings.getString(R.string.setting_pair_success_text).equals(text(settings, R.id.tv_pair_state)));
        // The last frame of type 201 the copter received must carry 1 in its first byte.
        assertEquals(1, copter.last(201).u8(0));
        // Once pairing has succeeded, the pair button's label returns to its start text.
        assertEquals(settings.getString(R.string.setting_pair_start_text), text(settings, R.id.btn_pair));
    }

    @Test
    public void aboutShowsTheVersionsAndThatNoUpdateIsDue() throws Exception {
        // Started before home is built, so home's own version check reaches it.
        server = AppServer.start(AppServer.DEFAULT_PORT);
        SettingActivity settings = openSettings(true);
        // the firmware version home reads from the copter
        waitFor(() -> "1.2".equals(PreferenceUtil.getString("FIRMWARE_VERSION")));
        // and checks it with the server first
        waitFor(() -> server.lastValues("version/check") != null && "firmware".equals(server.lastValues("version/check")[0]));
        settings.findViewById(R.id.btn_about).performClick();
        idle();
        assertEquals(settings.getString(R.string.setting_app_version_text) + "1.0", text(settings, R.id.tv_app_version));
        assertEquals(settings.getString(R.string.setting_firmware_version_text) + "1.2", text(settings, R.id.tv_firmware_version));

        // Cleared so that a toast shown earlier cannot satisfy the wait below.
        ShadowToast.reset();
        settings.findViewById(R.id.btn_check_update).performClick();
        // The click sends a new version/check whose first value is android, which replaces the
        // firmware check as the server's last values.
        waitFor(() -> "android".equals(server.lastValues("version/check")[0]));
        waitFor(() -> settings.getString(R.string.setting_none_update_text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
