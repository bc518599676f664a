/*
 * Connects CopterClient over Bluetooth RFCOMM to a CopterStandIn attached at a fixed address, then
 * checks both directions: the frames the copter receives and the callbacks and static fields the
 * client fills. A dynamic proxy stands in for DataReceiveEvent, keeping the last arguments of each
 * callback by method name and every status text in order, so tests wait on that map. CopterClient
 * keeps its telemetry in static fields, so tearDown disconnects, detaches the copter and resets
 * those statics and Global.ParamList before the next test. waitFor polls for up to 8 seconds,
 * idling the main looper each round, and returns the result so each test asserts it.
 */
package com.elralio.gcs_amap.comms;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.HomePage2Activity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.utils.BluetoothHelper;
import com.app.ehang.copter.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import stubs.copter.CopterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The copter link through the real BluetoothModule, with the stand-in copter at the far end of the
 * RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CopterLinkTest {

    @Before
    public void resetEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
    }

    /**
     * The same address is used to attach the copter and to connect or pair the client.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private CopterStandIn copter;
    private CopterClient client;
    /** The last arguments of each DataReceiveEvent callback, by method name. */
    private final Map<String, Object[]> last = new ConcurrentHashMap<String, Object[]>();
    /**
     * Synchronized because the proxy adds to it from whichever thread delivers the callback while
     * the test thread reads it.
     */
    private final List<String> statusTexts = Collections.synchronizedList(new ArrayList<String>());
    private final DataReceiveEvent recorder = (DataReceiveEvent) Proxy.newProxyInstance(
            DataReceiveEvent.class.getClassLoader(), new Class[]{DataReceiveEvent.class}, (p, m, args) -> {
                // Calls without arguments are stored as an empty array, so containsKey and
                // Arrays.asList work for every callback alike.
                last.put(m.getName(), args == null ? new Object[0] : args);
                // The map keeps only the latest status text, so this list also keeps each one in
                // arrival order for tests that count them.
                if (m.getName().equals("getStatusText")) {
                    statusTexts.add((String) args[0]);
                }
                return null;
            });

    @After
    public void tearDown() {
        // Client and copter may still be null when a test failed before connecting or attaching.
        if (client != null) {
            client.disconnect();
        }
        if (copter != null) {
            copter.detach();
        }
        BaseActivity.copterClient = null;
        CopterClient.armed = false;
        CopterClient.mode = null;
        // These statics outlive any client, so they are set back to fixed values, or one test's
        // telemetry could satisfy the next test's waits.
        CopterClient.ch1in = CopterClient.ch2in = CopterClient.ch3in = CopterClient.ch4in = 0;
        CopterClient.ch1out = CopterClient.ch2out = CopterClient.ch4out = 1500;
        CopterClient.ch3out = 1100;
        Global.ParamList.clear();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets work posted to the main looper reach the recorder and
            // the statics.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a result that arrived during the final
        // sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Connects a client to the stand-in and waits for the telemetry streams to flow. */
    private void connect() throws Exception {
        // Tests that preset copter fields attach it first; reusing that copter means its first
        // telemetry already carries those values.
        if (copter == null) {
            copter = CopterStandIn.attach(MAC);
        }
        client = new CopterClient(null);
        client.SetOnDataReceiveEvent(recorder);
        client.connect(MAC);
        // Returns only after the channels and hudInfo callbacks have both fired, which the tests
        // take as the telemetry flowing.
        assertTrue(waitFor(() -> client.isConnected() && last.containsKey("channels") && last.containsKey("hudInfo")));
    }

    @Test
    public void homeScreenConnectsToTheChosenCopter() throws Exception {
        PreferenceUtil.putInt("prefrenceGuideStep", 7);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice(MAC);
        // Only MAC is bonded, so the dialog's list starts with it.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired)));
        copter = CopterStandIn.attach(MAC);
        ActivityController<HomePage2Activity> home = Robolectric.buildActivity(HomePage2Activity.class).setup();

        home.get().findViewById(R.id.btn_search_bluetooth).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A second address is announced through ACTION_FOUND, so the list holds two devices,
        // bonded first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) dialog.findViewById(R.id.lv_bluetooth_devices);
        assertEquals(2, devices.getAdapter().getCount());
        // Choosing row 0 closes the dialog, saves MAC for auto-connect and starts the connection.
        devices.performItemClick(null, 0, 0);

        assertFalse(dialog.isShowing());
        assertEquals(MAC, BluetoothHelper.getNextAutoConnect());
        assertTrue(waitFor(() -> BaseActivity.copterClient.isConnected() && copter.last(0) != null));
        CopterStandIn.Frame heartbeat = copter.last(0);
        assertEquals(6, heartbeat.u8(4)); // GCS
        assertEquals(255, heartbeat.sysid);
        assertEquals(190, heartbeat.compid);
        // From here the client created by the home screen is the one tearDown disconnects.
        client = BaseActivity.copterClient;
        String connected = home.get().getString(R.string.connect_bluetooth_success_text);
        assertTrue(waitFor(() -> connected.equals(ShadowToast.getTextOfLatestToast())));

        // the copter goes away: App's timer tells so, and connects the saved address once it is back
        copter.detach();
        String disconnected = home.get().getString(R.string.bluetooth_disconnection_text);
        assertTrue(waitFor(() -> disconnected.equals(ShadowToast.getTextOfLatestToast())));
        copter = CopterStandIn.attach(MAC);
        // Waits for both a live connection and a fresh success toast after the copter is attached
        // again.
        assertTrue(waitFor(() -> client.isConnected() && connected.equals(ShadowToast.getTextOfLatestToast())));

        // the client is let go while connected: no service was bound, so none is unbound
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // onDestroy with unbind set to throw shows that no unbind call is made for this client.
        client.onDestroy();
        home.pause().stop().destroy();
    }

    @Test
    public void telemetryFillsTheStaticsAndCallbacks() throws Exception {
        copter = CopterStandIn.attach(MAC);
        copter.armed = true;
        copter.mode = FlightMode.LOITER.getValue();
        copter.lat = 22.5412345;
        copter.lng = 113.9387654;
        copter.satellites = 14;
        copter.voltageMv = 11800;
        copter.battery = 77;
        copter.alt = 12.5f;
        copter.heading = 270;
        copter.roll = 10;
        copter.remainingFlightTime = 321;
        copter.returnFlightTime = 45;
        // Every preset is applied before connecting, so the first telemetry frames already carry
        // them.
        connect();
        assertTrue(waitFor(() -> last.containsKey("gpsStatus") && last.containsKey("sysStatus")
                && last.containsKey("attitude") && last.containsKey("heartbeat")));

        assertEquals(Arrays.asList(FlightMode.LOITER, true), Arrays.asList(last.get("heartbeat")));
        assertEquals(FlightMode.LOITER, CopterClient.mode);
        assertTrue(CopterClient.armed);
        assertEquals(22.5412345, CopterClient.CopterLat, 1e-7);
        assertEquals(113.9387654, CopterClient.CopterLng, 1e-7);
        // Index 1 of the gpsStatus arguments is the longitude, matching CopterLng.
        assertEquals(113.9387654, (Double) last.get("gpsStatus")[1], 1e-7);
        assertEquals(3, last.get("gpsStatus")[2]);
        assertEquals(14, last.get("gpsStatus")[3]);
        // The copter's 11800 mV reaches the client as 11.8 volts.
        assertEquals(11.8f, CopterClient.voltage_battery, 0.001);
        assertEquals(77, CopterClient.battery_remaining);
        assertEquals(0x12FL, last.get("sysStatus")[2]);
        assertEquals(321, CopterClient.remaining_flight_time);
        assertEquals(45, CopterClient.return_flight_time);
        assertEquals(10f, CopterClient.roll, 0.01);
        assertEquals(270f, CopterClient.yaw, 0.01);
        assertEquals(12.5f, CopterClient.alt, 0.001);
        assertEquals(50, CopterClient.throttle);
        assertEquals((short) 1100, CopterClient.ch3in);
        // the client asked for the four streams it needs
        List<Integer> streams = new ArrayList<Integer>();
        // Collects the byte at offset 4 of every frame of type 66 the copter received.
        for (CopterStandIn.Frame f : copter.received(66)) {
            streams.add(f.u8(4));
        }
        // containsAll lets extra or repeated requests pass, as long as the four values were each
        // asked for.
        assertTrue(streams.containsAll(Arrays.asList(2, 3, 10, 11)));
    }

    @Test
    public void armAndDisarm() throws Exception {
        connect();
        // result[0] marks success and result[1] failure; the wait accepts either so a failure is
        // reported rather than timed out.
        final boolean[] result = new boolean[2];
        client.doARM(true, new OnSdkCallback() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure() {
                result[1] = true;
            }
        });
        assertTrue(waitFor(() -> result[0] || result[1]));
        assertTrue(result[0]);
        assertTrue(copter.armed);
        CopterStandIn.Frame arm = copter.lastCommand(400);
        assertEquals(1f, arm.f32(0), 0);
        assertEquals(250, arm.u8(31));

        // The overload without a callback is checked on both sides: the client's static and the
        // copter's state.
        client.doARM(false);
        assertTrue(waitFor(() -> !CopterClient.armed && !copter.armed));
    }

    @Test
    public void modeChangeCentresTheSticksAndALaterChangeWins() throws Exception {
        copter = CopterStandIn.attach(MAC);
        copter.armed = true;
        copter.mode = FlightMode.LOITER.getValue();
        connect();
        // The true flag centres the sticks, so all four RC values the copter holds become 1500
        // along with the new mode.
        client.setMode(FlightMode.ALT_HOLD, true);
        assertTrue(waitFor(() -> CopterClient.mode == FlightMode.ALT_HOLD && CopterClient.ch3in == 1500));
        assertEquals(Arrays.asList((short) 1500, (short) 1500, (short) 1500, (short) 1500),
                Arrays.asList(copter.rc[0], copter.rc[1], copter.rc[2], copter.rc[3]));

        client.setMode(FlightMode.AUTO, false);
        // Two changes are sent back to back; the 2.5 s sleep lets any delayed handling of both
        // finish before the mode is read, so RTL must be the one left.
        client.setMode(FlightMode.RTL, false);
        Thread.sleep(2500);
        assertTrue(waitFor(() -> CopterClient.mode == FlightMode.RTL));
        assertEquals(FlightMode.RTL.getValue(), copter.mode);

        // follow-me starts in position hold
        client.setFollowme(true);
        assertTrue(waitFor(() -> CopterClient.mode == FlightMode.LOITER));
    }

    @Test
    public void takeoffFliesTheUploadedTakeoffItem() throws Exception {
        connect();
        // Item 0 is a plain waypoint and item 1 the takeoff to 8, sent after the count announces
        // two items.
        client.setWPCount((short) 2);
        client.SetWP(0, 0, (short) 0, 0, (short) GhostCmd.WAYPOINT.getValue(), (short) GhostFrame.GLOBAL.getValue());
        client.SetWP(0, 0, (short) 1, 8, (short) GhostCmd.TAKEOFF.getValue(),
                (short) GhostFrame.GLOBAL_RELATIVE_ALT.getValue());
        assertTrue(waitFor(() -> copter.mission.size() == 2));
        copter.armed = true;
        client.takeoff();
        // Takeoff needs the copter armed and ends in AUTO at the uploaded item's altitude of 8.
        assertTrue(waitFor(() -> CopterClient.mode == FlightMode.AUTO && CopterClient.alt == 8f));
    }

    @Test
    public void flyToSendsAGuidedItem() throws Exception {
        connect();
        client.FlyTo(22.55, 113.95, 20);
        // The item reaches the copter as a frame of type 39, whose fields carry the target the
        // copter stores.
        assertTrue(waitFor(() -> copter.last(39) != null));
        CopterStandIn.Frame item = copter.last(39);
        assertEquals(2, item.u8(35));
        assertEquals(GhostFrame.GLOBAL_RELATIVE_ALT.getValue(), item.u8(34));
        assertEquals(22.55, copter.targetLat, 1e-5);
        assertEquals(113.95, copter.targetLng, 1e-5);
        assertEquals(20f, copter.targetAlt, 0);
    }

    @Test
    public void rcOverrideAndMobileControlReachTheCopter() throws Exception {
        connect();
        // Arguments map in order to channels 0 to 3, as the callback's array shows.
        client.SetChannel(1600, 1400, 1500, 1550);
        assertTrue(waitFor(() -> last.get("channels")[0].equals((short) 1600)
                && last.get("channels")[3].equals((short) 1550)));
        assertEquals((short) 1400, last.get("channels")[1]);
        assertEquals((short) 1600, CopterClient.ch1in);

        // ch7out is set before SetMobileOutHead so that the value reaches the copter's seventh RC
        // slot, rc[6].
        CopterClient.ch7out = 1700;
        client.SetMobileOutHead(90);
        assertTrue(waitFor(() -> copter.last(200) != null));
        assertEquals(90, copter.heading);
        assertEquals(1700, copter.rc[6]);

        // steering while follow-me is off goes out at once
        assertTrue(client.SetATTControl((short) 1450, (short) 1550, (short) 1500, (short) 1500, 45, 0));
        assertTrue(waitFor(() -> copter.heading == 45 && copter.rc[0] == 1450 && copter.rc[1] == 1550));
    }

    @Test
    public void parameterReadAndWrite() throws Exception {
        connect();
        // The value comes from the copter's parameter table and is reported through getParamValue.
        client.request_read("RATE_PIT_P");
        assertTrue(waitFor(() -> last.containsKey("getParamValue")));
        assertEquals(Arrays.asList("RATE_PIT_P", 0.15f), Arrays.asList(last.get("getParamValue")));

        // A write is echoed through getParamValue and lands in both the copter's table and
        // Global.ParamList.
        client.setParamA("RTL_ALT", 2000);
        assertTrue(waitFor(() -> "RTL_ALT".equals(last.get("getParamValue")[0])));
        assertEquals(2000f, copter.params.get("RTL_ALT"), 0);
        assertEquals(2000f, Global.ParamList.get("RTL_ALT"), 0);
    }

    @Test
    public void missionUploadAndDownload() throws Exception {
        connect();
        Locationwp wp = new Locationwp();
        wp.id = GhostCmd.WAYPOINT;
        wp.lat = 22.56;
        wp.lng = 113.97;
        wp.alt = 30;
        wp.p1 = 5;
        client.setWPCount((short) 1);
        client.SetWP(wp, (short) 0, GhostFrame.GLOBAL_RELATIVE_ALT);
        // The upload is checked on the copter before it is read back through GetWPCount and GetWP.
        assertTrue(waitFor(() -> copter.mission.size() == 1));

        client.GetWPCount();
        assertTrue(waitFor(() -> last.containsKey("getWpCount")));
        assertEquals((short) 1, last.get("getWpCount")[0]);
        client.GetWP((short) 0);
        assertTrue(waitFor(() -> last.containsKey("getWP")));
        // Argument 1 of getWP holds the item read back from the copter.
        Locationwp got = (Locationwp) last.get("getWP")[1];
        assertEquals(GhostCmd.WAYPOINT, got.id);
        assertEquals(1, got.options);
        assertEquals(22.56, got.lat, 1e-5);
        assertEquals(113.97, got.lng, 1e-5);
        assertEquals(30f, got.alt, 0);
        assertEquals(5f, got.p1, 0);
    }

    @Test
    public void cameraCommandIsAcknowledged() throws Exception {
        connect();
        client.CameraTimer(true, 3);
        assertTrue(waitFor(() -> last.containsKey("getCameraAck")));
        // getCameraAck reports the request's flag and count, followed by a flag of its own.
        assertEquals(Arrays.asList(true, 3, true), Arrays.asList(last.get("getCameraAck")));
        CopterStandIn.Frame camera = copter.lastCommand(182);
        assertEquals(1f, camera.f32(0), 0);
        assertEquals(3f, camera.f32(12), 0);
    }

    @Test
    public void pairing() throws Exception {
        connect();
        client.startpair();
        assertTrue(waitFor(() -> last.containsKey("paired")));
        // Byte 0 of the last type 201 frame goes to 1 on startpair and back to 0 on stoppair.
        assertEquals(1, copter.last(201).u8(0));
        client.stoppair();
        assertTrue(waitFor(() -> copter.last(201).u8(0) == 0));
    }

    @Test
    public void framesWithABadChecksumOrAFalseStartAreSkipped() throws Exception {
        connect();
        byte[] bad = CopterStandIn.frame(253, text("BAD"));
        // Flipping bits in the last byte spoils the checksum, so the frame must be dropped whole.
        bad[bad.length - 1] ^= 0x55;
        copter.sendRaw(bad);
        // A start byte followed by a lone byte begins no valid frame; the parser must give it up
        // and find the next start.
        copter.sendRaw(new byte[]{CopterStandIn.STX, (byte) 0xFF});
        copter.sendRaw(CopterStandIn.frame(253, text("GOOD")));
        assertTrue(waitFor(() -> !statusTexts.isEmpty()));
        // Exactly one text arrives, so neither the corrupted frame nor the false start produced a
        // callback.
        assertEquals(1, statusTexts.size());
        assertTrue(statusTexts.get(0).startsWith("GOOD"));
        // every frame the app sent carried its checksum and header
        assertEquals(0, copter.badCrcCount());
        assertEquals(255, copter.last(66).sysid);
    }

    @Test
    public void aFrameSplitAcrossReadsIsParsedOnceWhole() throws Exception {
        connect();
        // With the copter quiet and 300 ms passed, no other frames mix with the two halves.
        copter.quiet = true;
        Thread.sleep(300);
        byte[] frame = CopterStandIn.frame(253, text("SPLIT"));
        copter.sendRaw(Arrays.copyOfRange(frame, 0, 20));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first 20 bytes and an idle no text has appeared, so the half frame is held
        // rather than parsed.
        assertTrue(statusTexts.isEmpty());
        copter.sendRaw(Arrays.copyOfRange(frame, 20, frame.length));
        assertTrue(waitFor(() -> !statusTexts.isEmpty()));
        assertTrue(statusTexts.get(0).startsWith("SPLIT"));
    }

    /**
     * Builds a 51-byte payload with 6 in byte 0 and the string's bytes from byte 1, the rest zero;
     * a string longer than 50 bytes makes arraycopy throw.
     */
    private static byte[] text(String s) {
        byte[] payload = new byte[51];
        payload[0] = 6;
        System.arraycopy(s.getBytes(), 0, payload, 1, s.length());
        return payload;
    }
}
