/*
 * Keeps a Bluetooth link to a flying vehicle. It frames outgoing commands into checksummed
 * packets, parses incoming packets into message objects and static telemetry fields, and passes
 * the results to listener callbacks. A ConnectAsyncTask opens the link on a single-thread executor
 * and starts a ReceiveThread, which reassembles and verifies frames and posts each parsed message
 * through mMessenger to IncomingHandler. IncomingHandler then runs the callbacks on the thread
 * that built this client. Once a connection succeeds, a heartbeat goes out every second until
 * disconnect() cancels it. Mode, channel and camera requests are resent every 200 ms until
 * telemetry or an acknowledgement confirms them, or until ten resends pass.
 */
package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most telemetry and channel state below is static. The receive thread writes it and the handler
 * and timer threads read it, so every instance in the process shares one copy.
 */
@SuppressLint("DefaultLocale")
public class CopterClient {

    static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    static final int REQUEST_SEARCH_BLUETOOTH_DEVICE = 5;
    /**
     * Latitude and longitude in degrees, set by each raw GPS packet by scaling its integer fields
     * by 1e-7.
     */
    public static double CopterLat;
    public static double CopterLng;
    /**
     * GPS status value from the latest raw GPS packet; get_GPS_Status turns 0 to 3 into display
     * labels.
     */
    public static int GPS_Fix_Status;
    static final String PREFS_NAME = "ElralioGCSPrefs";
    static final String LINK_TYPE = "activeLinkType";
    static final String ACTIVE_PROTOCOL = "activeProtocol";
    static final String DEFAULT_MODEM = "defaultModem";
    static final String DEFAULT_ORIENTATION = "defaultOrientation";
    /**
     * Static single-thread executor, so connection attempts from any instance run one at a time in
     * the order they were queued. shutDownConnectExecutor nulls it, and the next connect() builds
     * a new one.
     */
    private static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Start byte of every frame. createMessage writes it at index 0, and ReceiveThread skips
     * incoming bytes until it finds it.
     */
    private static byte Ghost_STX = (byte) 0x19;
    /**
     * Target system and component for every outgoing message, copied from header bytes 3 and 4 of
     * each received heartbeat. Both stay 0 until the first heartbeat arrives.
     */
    private static int CURRENT_SYSID = 0;
    private static int EHANGCOPTER_COMPONENT_ID = 0;
    private static int recvpacketcount;
    public static int heading;
    public static float alt;
    public static float climb;
    public static float airspeed;
    public static float groundspeed;
    public static int throttle;
    /**
     * Channel values this client last stored for sending. The defaults put channels 3, 5 and 8 at
     * 1100 and the others at 1500. The channel retry timer compares channels 1-4 here with the
     * chNin values to see when the vehicle has taken them.
     */
    public static short ch1out = 1500;
    public static short ch2out = 1500;
    public static short ch3out = 1100;
    public static short ch4out = 1500;
    public static short ch5out = 1100;
    public static short ch6out = 1500;
    public static short ch7out = 1500;
    public static short ch8out = 1100;
    /**
     * Channel values reported by the vehicle in raw RC packets, zero until the first such packet.
     * doARM sends the arm command only while ch3in is 1100.
     */
    public static short ch1in = 0;
    public static short ch2in = 0;
    public static short ch3in = 0;
    public static short ch4in = 0;
    public static short ch5in = 0;
    public static short ch6in = 0;
    public static short ch7in = 0;
    public static short ch8in = 0;
    /**
     * Codes for messages posted to mMessenger. IncomingHandler acts on the connected, disconnected
     * and received codes; the register and unregister codes go to the bound service.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_DEVICE_CONNECTED = 11;
    static final int MSG_DEVICE_DISCONNECTED = 12;
    static final int MSG_CONNECT_DEVICE = 13;
    static final int MSG_COPTER_RECEIVED = 20;
    static final int MSG_COPTER_SEND = 21;
    public static float yaw;
    public static float pitch;
    public static float roll;
    public static float bearing;
    public static long sensors_health;
    public static boolean armed;
    /**
     * Conversion factors between radians and degrees. Attitude packets carry radians and are
     * stored in the static fields in degrees.
     */
    public static float rad2deg = (float) (180 / Math.PI);
    public static float deg2rad = (float) (1.0 / rad2deg);
    /**
     * Flight mode from the latest heartbeat. It is null when the heartbeat's custom mode matches
     * no FlightMode value. The mode retry timer compares requests against it.
     */
    public static FlightMode mode;
    public static float voltage_battery;
    public static int battery_remaining;
    public static int satellites;

    public static float destalt;
    /**
     * Command id from the latest acknowledgement, written on the handler thread. CameraTimer and
     * CancelCameraTimer set it to -1, so only an acknowledgement arriving after the request can
     * end the camera retries.
     */
    protected short command_ack;
    public static float LowVoltage = 10.65f;
    public static int remaining_flight_time;
    public static int return_flight_time;
    public static int land_flight_time;
    public static int flight_distance;
    /**
     * Radii in metres for the distance and bearing helpers. The effective radius is Rc at latitude
     * 0 and Rj at latitude 90, with a linear blend between them.
     */
    static long Rc = 6378137;
    static long Rj = 6356725;
    /**
     * Sequence byte for outgoing frames. createMessage counts it up to 255 and then wraps it to 0.
     */
    static short packetcount = 0;
    // CRC seed byte per message id
    public static byte[] GHOST_MESSAGE_CRCS = new byte[]{
            (byte) 50, (byte) 124, (byte) 137, (byte) 0, (byte) 237, (byte) 217, (byte) 104,
            (byte) 119, (byte) 0, (byte) 0, (byte) 0, (byte) 89, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 214, (byte) 159, (byte) 220,
            (byte) 168, (byte) 24, (byte) 23, (byte) 170, (byte) 144, (byte) 67, (byte) 115,
            (byte) 39, (byte) 246, (byte) 185, (byte) 104, (byte) 237, (byte) 244, (byte) 222,
            (byte) 212, (byte) 9, (byte) 254, (byte) 230, (byte) 28, (byte) 28, (byte) 132,
            (byte) 221, (byte) 232, (byte) 11, (byte) 153, (byte) 41, (byte) 39, (byte) 214,
            (byte) 223, (byte) 141, (byte) 33, (byte) 15, (byte) 3, (byte) 100, (byte) 24,
            (byte) 239, (byte) 238, (byte) 30, (byte) 240, (byte) 183, (byte) 130, (byte) 130,
            (byte) 0, (byte) 148, (byte) 21, (byte) 0, (byte) 243, (byte) 124, (byte) 0, (byte) 0,
            (byte) 0, (byte) 20, (byte) 0, (byte) 152, (byte) 143, (byte) 0, (byte) 0, (byte) 127,
            (byte) 106, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 231, (byte) 183, (byte) 63, (byte) 54,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 175,
            (byte) 102, (byte) 158, (byte) 208, (byte) 56, (byte) 93, (byte) 211, (byte) 108,
            (byte) 32, (byte) 185, (byte) 235, (byte) 93, (byte) 124, (byte) 124, (byte) 119,
            (byte) 4, (byte) 76, (byte) 128, (byte) 56, (byte) 116, (byte) 134, (byte) 237,
            (byte) 203,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 177, (byte) 241, (byte) 15, (byte) 134, (byte) 219, (byte) 208, (byte) 188,
            (byte) 84, (byte) 22, (byte) 19, (byte) 21, (byte) 134, (byte) 0, (byte) 78,
            (byte) 68, (byte) 189, (byte) 127, (byte) 154, (byte) 21, (byte) 21, (byte) 144,
            (byte) 1, (byte) 234, (byte) 73, (byte) 181, (byte) 22, (byte) 83, (byte) 167,
            (byte) 138, (byte) 234,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 59,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 204,
            (byte) 49, (byte) 170, (byte) 44, (byte) 83, (byte) 46, (byte) 0
    };
    /**
     * Starting value for crc_calculate before any byte is folded in.
     */
    protected static int X25_INIT_CRC = 0xffff;
    protected static int X25_VALIDATE_CRC = 0xf0b8;
    private static Timer myTimer = new Timer();
    /**
     * Created by btConnect for each connection and cancelled by disconnect(). While it runs it
     * sends one heartbeat per second.
     */
    private Timer HeartTimer;
    protected double MyPosLat;
    protected double MyPosLng;
    /**
     * While true, SetATTControl refuses stick input; setFollowme sets and clears it.
     */
    protected boolean bFollowMe;
    /**
     * Messenger to a bound service. mConnection sets it when the service connects and clears it
     * when the service disconnects; onDestroy unregisters only when it is set.
     */
    Messenger mService = null;

    /**
     * Created with the client, so IncomingHandler binds to the Looper of the constructing thread.
     * Every listener callback it makes runs on that thread, even though the receive thread and the
     * connect task post to it.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    ArrayList<GhostMessage> msgCenter = new ArrayList<GhostMessage>();

    Activity parent;
    /**
     * Set by connect() and cleared by disconnect(). onDestroy stops streams and unbinds only while
     * it is true.
     */
    boolean startedInit = false;
    /**
     * Bluetooth link, created lazily by ConnectAsyncTask and reused for later connections.
     */
    ICommunicationModule module = null;
    /**
     * Becomes true on the first heartbeat; nothing in this class sets it back to false.
     */
    protected boolean bConnectCopter = false;
    protected float lastyaw = 500;
    /**
     * Current reader thread. It is stopped by clearing its running flag, which it checks once per
     * read-and-parse pass.
     */
    ReceiveThread receive = null;
    /**
     * Outgoing heartbeat, reused for every send. btConnect sets its type and autopilot before the
     * timer starts sending it.
     */
    protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();

    public void SetOnBluetoothConnected(BluetoothEvent btConnectListener) {
        this.btevent = btConnectListener;
    }

    public void SetOnDataReceiveEvent(DataReceiveEvent dataeventListener) {
        this.dataReceiveEvent = dataeventListener;
    }

    /**
     * Runs on the handler thread after a successful connection. It notifies the Bluetooth
     * listener, then starts a new timer that sends the heartbeat at once and every 1000 ms after
     * that. It builds a new Timer without cancelling any earlier one, so the previous HeartTimer
     * must already have been cancelled by disconnect().
     */
    private void btConnect() {
        if (btevent != null) {
            btevent.Connect();
        }
        Msg_heartbeat.type = MAV_TYPE.GCS;
        Msg_heartbeat.autopilot = MAV_AUTOPILOT.GENERIC;
        HeartTimer = new Timer();
        HeartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBytesToComm(createMessage(Msg_heartbeat));
            }
        }, 0, 1000);
    }

    /**
     * Entering follow-me requests LOITER only when the reported mode differs. The flag is set at
     * once, without waiting for the mode to be confirmed. Leaving follow-me only clears the flag.
     * The method always returns true.
     */
    public boolean setFollowme(boolean fm) {
        if (fm) {
            if (mode == FlightMode.LOITER) {
                bFollowMe = true;
            } else {
                setMode(FlightMode.LOITER);
                bFollowMe = true;
            }
        } else {
            bFollowMe = false;
        }
        return true;
    }

    public void setMyPos(double myPosLat, double myPosLng) {
        this.MyPosLat = myPosLat;
        this.MyPosLng = myPosLng;
    }

    /**
     * disconnect() posts its disconnected notice before connect() queues the new attempt, so the
     * handler sees the disconnection first.
     */
    public void Reconnect(String address) {
        disconnect();
        connect(address);
    }

    /**
     * Stops all data streams and leaves the service, but only if a connection was started. The
     * Bluetooth link itself is not closed here.
     */
    public void onDestroy() {
        if (startedInit) {
            try {
                // The stop request is sent before unbinding, while the link may still be open.
                stopCopterData();
                if (mService != null) {
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                    parent.getApplicationContext().unbindService(mConnection);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one framed packet and ignores null or empty input. Both a closed link and a write
     * IOException lead to disconnect(), which also stops the reader and the heartbeat timer.
     */
    private void sendString(byte[] s) {
        if ((s == null) || (s.length == 0))
            return;
        try {
            if (isConnected()) {
                module.write(s);
            } else {
                // disconnect() tells the listener
                disconnect();
            }
        } catch (IOException e) {
            disconnect();
        }
    }

    /**
     * Every outgoing packet, including the timer resends, goes through this method.
     */
    private void sendBytesToComm(byte[] b) {
        if (b != null) {
            sendString(b);
        }
    }

    /**
     * Queues an asynchronous connection attempt. An empty address throws IllegalAccessError before
     * any state changes. startedInit is set before the attempt runs, so onDestroy treats the
     * client as started even if the connection later fails. The listener may be null.
     */
    public void connect(String address, OnBluetoothConnectListener bluetoothConnectListener) {
        if (TextUtils.isEmpty(address)) {
            throw new IllegalAccessError("蓝牙地址不能为空");
        }
        startedInit = true;
        // A prior shutDownConnectExecutor leaves the field null, and a shut-down executor would
        // reject the task, so a new executor is made in either case.
        if (singleExecutor == null || singleExecutor.isShutdown()) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }

        new ConnectAsyncTask().executeOnExecutor(singleExecutor, address, bluetoothConnectListener);

    }

    /**
     * shutdownNow interrupts a running attempt and drops queued ones. The executor is static, so
     * this affects every instance.
     */
    public void shutDownConnectExecutor() {
        if (singleExecutor != null) {
            singleExecutor.shutdownNow();
            singleExecutor = null;
        }
    }


    public void connect(String device) {
        connect(device, null);
    }

    /**
     * False until ConnectAsyncTask has created the module, and afterwards whatever the module
     * reports.
     */
    public boolean isConnected() {
        return (module != null) && module.isConnected();
    }


    public BluetoothDevice getRomoteDevice() {
        return module != null ? module.getRomoteDevice() : null;
    }


    /**
     * Posts to this client's own handler instead of calling listeners directly, so the callbacks
     * run on the handler thread even when the connect task or disconnect() triggers them from
     * elsewhere.
     */
    protected void notifyDeviceDisconnected() {
        try {
            mMessenger.send(Message.obtain(null, MSG_DEVICE_DISCONNECTED));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void notifyDeviceConnected() {
        try {
            mMessenger.send(Message.obtain(null, MSG_DEVICE_CONNECTED));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the reader, the heartbeat timer and the link, then posts a disconnected notice. Each
     * step checks for null, so a call with nothing connected only posts the notice and clears
     * startedInit.
     */
    public void disconnect() {
        if (receive != null) {
            // The reader leaves its loop only after it finishes its current read and parse pass.
            receive.running = false;
            receive = null;
        }

        if (HeartTimer != null) {
            HeartTimer.cancel();
            HeartTimer = null;
        }

        if (module != null) {
            module.disconnect();
        }
        notifyDeviceDisconnected();
        startedInit = false;

    }

    /**
     * Arming first stores centred channels 1-4 with channel 3 at 1100, sends them through the
     * retry timer, and requests NORMAL mode. It then sends the arm command only if the vehicle
     * last reported channel 3 at 1100; otherwise it calls onFailure at once. ch3in is the value
     * already received, not one that reflects the override just sent. Disarming sends the command
     * and never calls the callback.
     */
    public void doARM(boolean armit, OnSdkCallback callback) {
        if (armit) {
            ch1out = 1500;
            ch2out = 1500;
            ch3out = 1100;
            ch4out = 1500;
            SetChannelTimes(1500, 1500, 1100, 1500);
            setMode(FlightMode.NORMAL);
            if (ch3in == 1100)
                doCommand(GHOST_CMD.COMPONENT_ARM_DISARM, armit ? 1 : 0, 0, 0, 0, 0, 0, 0);
            else {
                callback.onFailure();
                return;
            }
            // Success or failure is decided later, by watching heartbeats for the armed flag.
            checkArmResult(callback);
        } else
            doCommand(GHOST_CMD.COMPONENT_ARM_DISARM, armit ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Polls the armed flag every 500 ms, up to ten times, so failure is reported after about 5 s
     * and success at the first poll that sees armed. onPostExecute delivers the result on the main
     * thread. An interrupt stops the polling early and reports whatever armed holds then. Each
     * call runs on a newly created cached thread pool.
     */
    private void checkArmResult(final OnSdkCallback callback) {
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(500);
                        if (armed) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return armed;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean)
                    callback.onSuccess();
                else
                    callback.onFailure();
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Takes the same steps as the callback version but does not wait. The result only says whether
     * the arm or disarm command was sent; it is false when channel 3 was not at 1100.
     */
    public boolean doARM(boolean armit) {
        boolean result = false;
        if (armit) {
            ch1out = 1500;
            ch2out = 1500;
            ch3out = 1100;
            ch4out = 1500;
            SetChannelTimes(1500, 1500, 1100, 1500);
            setMode(FlightMode.NORMAL);
            if (ch3in == 1100)
                result = doCommand(GHOST_CMD.COMPONENT_ARM_DISARM, armit ? 1 : 0, 0, 0, 0, 0, 0, 0);
        } else
            result = doCommand(GHOST_CMD.COMPONENT_ARM_DISARM, armit ? 1 : 0, 0, 0, 0, 0, 0, 0);
        return result;
    }

    /**
     * Packs a long command with seven float parameters, addressed to the system and component from
     * the latest heartbeat. Arm and disarm go to the system-control component instead. Always
     * returns true, because sendString handles send failures by disconnecting.
     */
    private boolean doCommand(GHOST_CMD actionid, float p1, float p2, float p3, float p4, float p5,
                              float p6, float p7) {
        msg_command_long req = new msg_command_long();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        if (actionid == GHOST_CMD.COMPONENT_ARM_DISARM)
            req.target_component = MAV_COMPONENT.MAV_COMP_ID_SYSTEM_CONTROL.getValue();
        req.command = (short) actionid.getValue();
        req.param1 = p1;
        req.param2 = p2;
        req.param3 = p3;
        req.param4 = p4;
        req.param5 = p5;
        req.param6 = p6;
        req.param7 = p7;
        req.confirmation = 0;
        sendBytesToComm(createMessage(req));
        return true;
    }

    /**
     * Camera retry state. While the timer or task is non-null a request is in progress, and
     * further CameraTimer calls are ignored.
     */
    private Timer tCameraTimer = null;
    private TimerTask tCameraTask = null;
    private int iCameraNumber = 0;


    /**
     * Sends the camera command every 200 ms, starting at once, until an acknowledgement for
     * DO_REPEAT_RELAY arrives or ten sends go unanswered. Example: with no acknowledgement, the
     * ticks at 0, 200 … 1800 ms each send, and the tick at 2000 ms reports failure through
     * getCameraAck with false. The timer thread makes the listener callback.
     */
    public void CameraTimer(final boolean photo, final int number) {
        if (tCameraTimer == null && tCameraTask == null) {
            // Clears any older acknowledgement, so a stale acknowledgement of the same command
            // cannot end the new request on its first tick.
            command_ack = -1;
            tCameraTimer = new Timer();
            tCameraTask = new TimerTask() {
                @Override
                public void run() {
                    if (command_ack == GHOST_CMD.DO_REPEAT_RELAY.getValue()) {
                        if (dataReceiveEvent != null)
                            dataReceiveEvent.getCameraAck(photo, number, true);
                        CancelCameraTimer();
                    } else {
                        if (iCameraNumber < 10) {
                            DoCamera(photo, number);
                            iCameraNumber++;
                        } else {
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getCameraAck(photo, number, false);
                            CancelCameraTimer();
                        }
                    }
                }
            };
            if (tCameraTimer != null && tCameraTask != null) {
                tCameraTimer.schedule(tCameraTask, 0, 200);
            }
        }
    }

    /**
     * Resets the count and the acknowledgement so the next request starts clean. It is called from
     * inside the timer's own task, and cancelling there only stops later ticks.
     */
    private void CancelCameraTimer() {
        iCameraNumber = 0;
        command_ack = -1;
        if (tCameraTimer != null) {
            tCameraTimer.cancel();
            tCameraTimer = null;
        }
        if (tCameraTask != null) {
            tCameraTask.cancel();
            tCameraTask = null;
        }
    }

    /**
     * Parameter 1 is 1 for a photo and 0 otherwise; parameter 4 carries the number passed by the
     * caller.
     */
    private boolean DoCamera(boolean photo, int number) {
        return doCommand(GHOST_CMD.DO_REPEAT_RELAY, photo ? 1 : 0, 1, 1, number, 0, 0, 0);
    }

    /**
     * Requests GUIDED without resending centred channels, then sends TAKEOFF at once with the
     * altitude in parameter 7. It does not wait for the mode to be confirmed.
     */
    public boolean takeoff(float altitude) {
        setMode(FlightMode.GUIDED, false);

        return doCommand(GHOST_CMD.TAKEOFF, 0, 0, 0, 0, 0, 0, altitude);
    }

    /**
     * Sends one mission item with sequence 0 and current set to 2, in the GLOBAL frame. The
     * altitude is the vehicle's latest HUD altitude, so only the horizontal target changes.
     */
    public void Followme(double destlat, double destlng) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) GHOST_CMD.WAYPOINT.getValue();
        req.current = 2;
        req.autocontinue = 0;
        req.frame = GhostFrame.GLOBAL.getValue();
        req.x = (float) destlat;
        req.y = (float) destlng;
        req.z = alt;
        req.param1 = 0;
        req.param2 = 2;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = 0;
        sendBytesToComm(createMessage(req));

    }

    /**
     * Parameter 3 is 1 or -1 depending on direction, and parameter 4 is 1 for a relative turn. The
     * shorter overloads fix direction to 1 and relative to 0.
     */
    public void setYaw(float fYaw, float spd, boolean direction, boolean reletive) {
        doCommand(GHOST_CMD.CONDITION_YAW, fYaw, spd, direction ? 1 : -1, reletive ? 1 : 0, 0, 0, 0);

    }

    public void setYaw(float fYaw, float spd, boolean reletive) {
        doCommand(GHOST_CMD.CONDITION_YAW, fYaw, spd, 1, reletive ? 1 : 0, 0, 0, 0);

    }

    public void setYaw(float fYaw, float spd) {
        doCommand(GHOST_CMD.CONDITION_YAW, fYaw, spd, 1, 0, 0, 0, 0);

    }

    /**
     * Uses a speed of 60 when none is given.
     */
    public void setYaw(float fYaw) {
        doCommand(GHOST_CMD.CONDITION_YAW, fYaw, 60, 1, 0, 0, 0, 0);

    }

    /**
     * Sends one mobile-control packet with all eight channels plus yaw and alt. It does not change
     * the stored chNout values and is not retried.
     */
    public void SetMobileControl(short rc1, short rc2, short rc3, short rc4, short rc5, short rc6,
                                 short rc7, short rc8, float yaw, float alt) {
        msg_mobile_control rc = new msg_mobile_control();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = rc1;
        rc.chan2_raw = rc2;
        rc.chan3_raw = rc3;
        rc.chan4_raw = rc4;
        rc.chan5_raw = rc5;
        rc.chan6_raw = rc6;
        rc.chan7_raw = rc7;
        rc.chan8_raw = rc8;
        rc.yaw = yaw;
        rc.alt = alt;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * Refused while follow-me is on: it returns false and sends nothing. Otherwise it stores
     * channels 1-4, stores yaw as bearing and alt as destalt, then sends all eight stored
     * channels.
     */
    public boolean SetATTControl(short rc1, short rc2, short rc3, short rc4, float yaw, float alt) {
        boolean res = false;
        if (!bFollowMe) {
            res = true;
            ch1out = rc1;
            ch2out = rc2;
            ch3out = rc3;
            ch4out = rc4;
            bearing = yaw;
            destalt = alt;
            SetMobileOut();
        }
        return res;
    }

    /**
     * Sends the stored channels, bearing and destalt in one packet, with no retry.
     */
    private void SetMobileOut() {
        msg_mobile_control rc = new msg_mobile_control();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = ch1out;
        rc.chan2_raw = ch2out;
        rc.chan3_raw = ch3out;
        rc.chan4_raw = ch4out;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        rc.yaw = bearing;
        rc.alt = destalt;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * Sends the stored channels with the given yaw and alt 0. The yaw is not stored in bearing.
     */
    public void SetMobileOutHead(float yaw) {
        SetMobileControl(ch1out, ch2out, ch3out, ch4out, ch5out, ch6out, ch7out, ch8out, yaw, 0);
    }

    private Timer tSetChannelTimer = null;

    private TimerTask tSetChannelTask = null;

    private int iSetChannelNumber = 0;

    /**
     * Replaces any running channel retry. Every 200 ms, starting at once, it stops when the
     * vehicle reports channels 1-4 equal to ch1out-ch4out; otherwise it resends rc. After ten
     * resends it calls setChannelTimeout. The check reads the chNout fields, not rc, so callers
     * store the values there first, as doARM and setMode(FlightMode, boolean) do.
     */
    private void setChannelTimer(final msg_rc_channels_override rc) {
        CancelChannelTimer();
        // CancelChannelTimer has just set both fields to null, so a new timer is built here.
        if (tSetChannelTimer == null && tSetChannelTask == null) {
            tSetChannelTimer = new Timer();
            tSetChannelTask = new TimerTask() {
                @Override
                public void run() {
                    if (ch1out == ch1in && ch2out == ch2in && ch3out == ch3in && ch4out == ch4in) {
                        CancelChannelTimer();
                    } else {
                        if (iSetChannelNumber < 10) {
                            sendBytesToComm(createMessage(rc));
                            iSetChannelNumber += 1;
                        } else {
                            iSetChannelNumber = 0;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.setChannelTimeout();
                            }
                            CancelChannelTimer();
                        }
                    }
                }
            };
            if (tSetChannelTimer != null && tSetChannelTask != null) {
                tSetChannelTimer.schedule(tSetChannelTask, 0, 200);
            }
        }
    }

    /**
     * Also resets the resend count, so the next retry series starts from zero.
     */
    private void CancelChannelTimer() {
        if (tSetChannelTimer != null) {
            tSetChannelTimer.cancel();
            tSetChannelTimer = null;
        }
        if (tSetChannelTask != null) {
            tSetChannelTask.cancel();
            tSetChannelTask = null;
        }
        iSetChannelNumber = 0;
    }

    /**
     * Sends channels 1-4 from the arguments with channels 5-8 from the stored values, then starts
     * the retry timer. The timer's first tick also runs at once, so the packet goes out twice back
     * to back unless the vehicle already reports matching values. bearing is set to -1.
     */
    public void SetChannelTimes(int ch1, int ch2, int ch3, int ch4) {
        bearing = -1;
        msg_rc_channels_override rc = new msg_rc_channels_override();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = (short) ch1;
        rc.chan2_raw = (short) ch2;
        rc.chan3_raw = (short) ch3;
        rc.chan4_raw = (short) ch4;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        sendBytesToComm(createMessage(rc));
        setChannelTimer(rc);
    }

    /**
     * Sends all eight stored channels once, with no retry. bearing becomes -1, so a later
     * SetMobileOut carries yaw -1 until SetATTControl stores a new one.
     */
    public void SetChannel() {
        bearing = -1;
        msg_rc_channels_override rc = new msg_rc_channels_override();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = ch1out;
        rc.chan2_raw = ch2out;
        rc.chan3_raw = ch3out;
        rc.chan4_raw = ch4out;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * Stores the given channels in chNout, narrowed to short, then sends the full set once.
     */
    public void SetChannel(int ch1, int ch2, int ch3, int ch4) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel(int ch1, int ch2, int ch3, int ch4, int ch5, int ch6, int ch7, int ch8) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        ch5out = (short) ch5;
        ch6out = (short) ch6;
        ch7out = (short) ch7;
        ch8out = (short) ch8;
        SetChannel();
    }

    /**
     * The single-channel setters change only their own stored value; the other channels are resent
     * as stored.
     */
    public void SetChannel12(int ch1, int ch2) {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel1(int ch1) {
        ch1out = (short) ch1;
        SetChannel();
    }

    public void SetChannel2(int ch2) {
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel3(int ch3) {
        ch3out = (short) ch3;
        SetChannel();
    }

    public void SetChannel4(int ch4) {
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel5(int ch5) {
        ch5out = (short) ch5;
        SetChannel();
    }

    public void SetChannel6(int ch6) {
        ch6out = (short) ch6;
        SetChannel();
    }

    public void SetChannel7(int ch7) {
        ch7out = (short) ch7;
        SetChannel();
    }

    public void SetChannel8(int ch8) {
        ch8out = (short) ch8;
        SetChannel();
    }

    /**
     * Turns a mode name into a request and sends it twice, with no retry timer. A name that
     * valueOf cannot match throws IllegalArgumentException. Modes outside translateMode's list,
     * such as GUIDED and TOY, are dropped.
     */
    private void setMode(String modein) {
        msg_set_mode msg = translateMode(modein);
        if (msg != null) {
            setMode(msg);
        }
    }

    /**
     * Pairing requests: pair 1 starts pairing and stoppair's 0 stops it. Each is a single send
     * with no retry. The vehicle's pairing reply reaches the listener as paired().
     */
    public void startpair() {
        msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 1;
        sendBytesToComm(createMessage(Msg_set_pair));
    }

    public void stoppair() {
        msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 0;
        sendBytesToComm(createMessage(Msg_set_pair));
    }

    /**
     * Requests the mode. Then, if the last reported mode (not the requested one) is anything but
     * NORMAL, it stores 1500 on channels 1-4. The override with retry is sent only when msg is
     * true. Example: a switch from LOITER to NORMAL still centres the sticks, because mode reads
     * LOITER until a heartbeat reports the change.
     */
    public void setMode(FlightMode mode, boolean msg) {
        setMode(mode);
        if (CopterClient.mode != FlightMode.NORMAL) {
            ch1out = 1500;
            ch2out = 1500;
            ch3out = 1500;
            ch4out = 1500;
            if (msg) {
                SetChannelTimes(1500, 1500, 1500, 1500);

            }
        }
    }

    private Timer tSetModeTimer = null;

    private TimerTask tSetModeTask = null;

    private int iSetModeNumber = 0;

    /**
     * Sends the request twice at once, then starts the retry timer, which keeps resending until a
     * heartbeat reports the mode.
     */
    private void setMode(FlightMode modein) {
        msg_set_mode msg = new msg_set_mode();
        msg.target_system = CURRENT_SYSID;
        msg.base_mode = (byte) MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        msg.custom_mode = modein.getValue();
        setMode(msg);
        setModeTimer(modein);
    }

    /**
     * Every 200 ms, starting at once, compares the heartbeat mode with the request. On a match it
     * stops; for AUTO it first stores and overrides centred channels 1-4. Otherwise it resends,
     * and after ten resends calls setModeTimeout. The first tick follows setMode's two sends
     * immediately, so an unconfirmed request goes out three times within about 10 ms.
     */
    private void setModeTimer(final FlightMode modein) {
        CancelModeTimer();
        if (tSetModeTimer == null && tSetModeTask == null) {
            // Addressed with CURRENT_SYSID as it is at this call; a later heartbeat does not
            // change the target of these resends.
            final msg_set_mode msg = new msg_set_mode();
            msg.target_system = CURRENT_SYSID;
            msg.base_mode = (byte) MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
            msg.custom_mode = modein.getValue();
            tSetModeTimer = new Timer();
            tSetModeTask = new TimerTask() {
                @Override
                public void run() {
                    if (modein == mode) {
                        if (mode == FlightMode.AUTO) {

                            ch1out = 1500;
                            ch2out = 1500;
                            ch3out = 1500;
                            ch4out = 1500;

                            SetChannelTimes(1500, 1500, 1500, 1500);
                        }
                        CancelModeTimer();
                    } else {
                        if (iSetModeNumber < 10) {
                            sendBytesToComm(createMessage(msg));
                            iSetModeNumber += 1;
                        } else {
                            iSetModeNumber = 0;
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.setModeTimeout(modein);
                            CancelModeTimer();
                        }
                    }
                }
            };
            if (tSetModeTimer != null && tSetModeTask != null) {
                tSetModeTimer.schedule(tSetModeTask, 0, 200);
            }
        }
    }

    /**
     * Also resets the resend count. Because setModeTimer calls this first, every new mode request
     * gets a fresh allowance of ten resends.
     */
    private void CancelModeTimer() {
        if (tSetModeTimer != null) {
            tSetModeTimer.cancel();
            tSetModeTimer = null;
        }
        if (tSetModeTask != null) {
            tSetModeTask.cancel();
            tSetModeTask = null;
        }
        iSetModeNumber = 0;
    }

    /**
     * Every mode request goes out twice, with Global.mysleep(10) between the two sends, on
     * whichever thread called setMode.
     */
    private void setMode(msg_set_mode msg) {
        sendBytesToComm(createMessage(msg));
        Global.mysleep(10);
        sendBytesToComm(createMessage(msg));
    }

    @SuppressLint("DefaultLocale")
    private msg_set_mode translateMode(String modein) {
        msg_set_mode msg = new msg_set_mode();
        msg.target_system = CURRENT_SYSID;
        switch (FlightMode.valueOf(modein.toUpperCase())) {
            case NORMAL:
            case AUTO:
            case RTL:
            case LOITER:
            case ACRO:
            case ALT_HOLD:
            case CIRCLE:
            case POSITION:
            case LAND:
            case OF_LOITER:
                msg.base_mode = (byte) MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
                msg.custom_mode = FlightMode.valueOf(modein.toUpperCase()).getValue();
                break;

            default:
                msg = null;
                break;
        }
        return msg;
    }

    /**
     * Copies the name into param_id with the deprecated String.getBytes(int,int,byte[],int), which
     * keeps only the low byte of each char. A name longer than param_id throws. param_type is
     * always 4 here.
     */
    private void setParam(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Sends the same packet as setParam, but also records the value in Global.ParamList right
     * after sending, before any reply confirms it.
     */
    public void setParamA(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
        Global.ParamList.put(param_id, value);
    }

    /**
     * The same packet as setParam, without recording the value anywhere.
     */
    private void setParamB(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 4;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Runs on a new thread. It clears Global.CompassParamList, then for each map entry sends one
     * set packet, records the value, and pauses 50 ms. Example: three entries take about 150 ms,
     * and the list then holds exactly those three. Entries are sent in the map's own iteration
     * order.
     */
    public void setCompassParam(final Map<String, Float> map){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> keySet = map.keySet();
                Global.CompassParamList.clear();
                Iterator<String> iterator = keySet.iterator();
                while (iterator.hasNext()){
                    String id = iterator.next();
                    float value = map.get(id);
                    msg_param_set req = new msg_param_set();
                    req.target_system = CURRENT_SYSID;
                    req.target_component = EHANGCOPTER_COMPONENT_ID;
                    id.getBytes(0, id.length(), req.param_id, 0);
                    req.param_value = value;
                    req.param_type = 4;
                    sendBytesToComm(createMessage(req));
                    Global.CompassParamList.put(id,value) ;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * A param_index of -1 asks for the parameter by name instead of by index. The reply arrives as
     * a parameter-value packet and reaches getParamValue.
     */
    public void request_read(String param_id) {
        msg_param_request_read req = new msg_param_request_read();
        req.param_index = -1;
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        sendBytesToComm(createMessage(req));
    }

    /**
     * The reply is a mission count packet, reported through getWpCount; GetWP(index) then fetches
     * each item, and each arrives through getWP.
     */
    public void GetWPCount() {
        msg_mission_request_list req = new msg_mission_request_list();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        sendBytesToComm(createMessage(req));
    }

    public void GetWP(short index) {
        msg_mission_request req = new msg_mission_request();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Uploads one item with current 0 and autocontinue 1. lat and lng are narrowed from double to
     * float. Example: near longitude 113 a float step is about 7.6e-6 degrees, or roughly 0.85 m.
     */
    public void SetWP(Locationwp loc, short index, GhostFrame frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) loc.id.getValue();
        req.current = 0;
        req.autocontinue = 1;
        req.frame = frame.getValue();
        req.x = (float) loc.lat;
        req.y = (float) loc.lng;
        req.z = loc.alt;
        req.param1 = loc.p1;
        req.param2 = loc.p2;
        req.param3 = loc.p3;
        req.param4 = loc.p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Same packet, but the command and frame are passed raw and parameters 1-4 are zero.
     */
    public void SetWP(double destlat, double destlng, short index, float alt, short command,
                      short frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = command;
        req.current = 0;
        req.autocontinue = 1;
        req.frame = frame;
        req.x = (float) destlat;
        req.y = (float) destlng;
        req.z = alt;
        req.param1 = 0;
        req.param2 = 0;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Announces how many items follow, so the count and the SetWP sequence numbers should agree.
     */
    public void setWPCount(short wp_total) {
        msg_mission_count req = new msg_mission_count();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.count = wp_total;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Sends a waypoint in the GLOBAL_RELATIVE_ALT frame with autocontinue 1, using the caller's
     * sequence number and current value.
     */
    private void FlyTo(double destlat, double destlng, short index, float alt, float p1, float p2,
                       float p3, float p4, int current) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) GHOST_CMD.WAYPOINT.getValue();
        req.current = current;
        req.autocontinue = 1;
        req.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
        req.x = (float) destlat;
        req.y = (float) destlng;
        req.z = alt;
        req.param1 = p1;
        req.param2 = p2;
        req.param3 = p3;
        req.param4 = p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Sends a single item with sequence 0, current 2 and all four parameters 0.
     */
    public void FlyTo(double destlat, double destlng, float alt) {
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 0, 2);
    }

    /**
     * Rates sent as req_message_rate in stream requests. Several names share the value 2, and
     * rate0 is used with start_stop 0 to stop streams.
     */
    public enum MAV_DATA_SPEED {
        rateattitude(10),
        rate9(9),
        rate8(8),
        rate7(7),
        rate6(6),
        rate5(5),
        rate4(4),
        rateposition(3),
        ratestatus(2),
        ratesensors(2),
        raterc(2),
        rateslow(1),
        rate0(0);
        private int desc;

        MAV_DATA_SPEED(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * bstart 1 starts the stream and 0 stops it. createMessage writes the rate as two bytes with
     * the low byte first, followed by the target, the stream id and the start flag.
     */
    private void getDatastream(MAV_DATA_STREAM data_stream_id, MAV_DATA_SPEED hzrate, int bstart) {
        msg_request_data_stream req = new msg_request_data_stream();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.req_message_rate = hzrate;
        req.start_stop = bstart;
        req.req_stream_id = data_stream_id;
        sendBytesToComm(createMessage(req));
    }

    /**
     * Requests only the streams whose signFlag bit is still clear: bit 0 for status, bit 1 for
     * EXTRA1, bit 2 for EXTRA2, bit 3 for RC channels. receivedByte calls it before parsing each
     * packet until all four bits are set, so requests repeat at the incoming packet rate. Example:
     * with signFlag 0b0101, only EXTRA1 and RC_CHANNELS are requested.
     */
    public void getCopterData() {
        if ((signFlag & 1) == 0)
            getDatastream(MAV_DATA_STREAM.EXTENDED_STATUS, MAV_DATA_SPEED.rate5, 1);
        if ((signFlag & 2) == 0)
            getDatastream(MAV_DATA_STREAM.EXTRA1, MAV_DATA_SPEED.rate4, 1);
        if ((signFlag & 4) == 0)
            getDatastream(MAV_DATA_STREAM.EXTRA2, MAV_DATA_SPEED.rate5, 1);

        if ((signFlag & 8) == 0)
            getDatastream(MAV_DATA_STREAM.RC_CHANNELS, MAV_DATA_SPEED.raterc, 1);
    }

    /**
     * Sends a stop request for all streams twice back to back; nothing confirms it.
     */
    public void stopCopterData() {
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
    }

    /**
     * Starts the raw sensor stream at rateattitude (10), sent twice.
     */
    public void getCopterSENSORSData() {
        getDatastream(MAV_DATA_STREAM.RAW_SENSORS, MAV_DATA_SPEED.rateattitude, 1);
        getDatastream(MAV_DATA_STREAM.RAW_SENSORS, MAV_DATA_SPEED.rateattitude, 1);
    }

    /**
     * Takeoff without an altitude asks for AUTO. Once AUTO is confirmed, the mode timer centres
     * channels 1-4.
     */
    public void takeoff() {
        setMode(FlightMode.AUTO);
    }

    /**
     * One bit for each telemetry stream seen since the last reset; 0xF means all four have been
     * seen.
     */
    private int signFlag = 0;
    /**
     * Becomes true once all four bits are seen, so later checks skip the mask test. Only
     * resetSignFlag sets it back to false.
     */
    private boolean canReceiverAllData = false;

    private void resetSignFlag() {
        signFlag = 0;
        canReceiverAllData = false;
    }

    /**
     * Example: setting bit 3 on 0b0011 gives 0b1011.
     */
    private void setSignFlag(int bit) {
        signFlag = signFlag | 1 << bit;
    }

    private boolean isReceiverAllData() {
        if (!canReceiverAllData) {
            int all = 0xf;
            if ((signFlag & all) == all) {
                canReceiverAllData = true;
            }
        }
        return canReceiverAllData;
    }

    /**
     * Time of the last parsed packet. A gap of more than 3000 ms clears signFlag, so the streams
     * are requested again.
     */
    long receivetime = 0;
    boolean firstGetData = false;

    /**
     * Parses one checksum-verified frame on the receive thread. For known ids it reads fields at
     * fixed offsets into a message object and copies telemetry into the static fields; it may also
     * send packets itself (stream requests, a forced NORMAL mode, channel 3). Unknown ids return
     * null and are not dispatched. A frame shorter than its id's offsets throws
     * IndexOutOfBoundsException, which the caller catches.
     */
    private GhostMessage receivedByte(byte[] b) {

        if (!isReceiverAllData()) {
            getCopterData();
        }


        GhostMessage message = null;
        switch (b[5] & 0xFF) {
            case 0: // heartbeat
                msg_heartbeat Msg_heartbeat = new msg_heartbeat();

                // Header bytes 3 and 4 name the sender, and every later outgoing message is
                // addressed to them.
                recvpacketcount = b[2] & 0xFF;
                CURRENT_SYSID = b[3] & 0xFF;
                EHANGCOPTER_COMPONENT_ID = b[4] & 0xFF;
                Msg_heartbeat.custom_mode = Global.bytesToInt32(b, 6);
                mode = get_ac2modes(Msg_heartbeat.custom_mode);
                Msg_heartbeat.type = get_MAV_TYPE(b[10] & 0xFF);
                Msg_heartbeat.autopilot = get_MAV_AUTOPILOT(b[11] & 0xFF);
                Msg_heartbeat.base_mode = b[12] & 0xFF;
                Msg_heartbeat.system_status = b[13] & 0xFF;
                Msg_heartbeat.Ghost_version = b[14] & 0xFF;
                // Armed when bit 128 of base_mode is set. Example: base_mode 0x81 gives armed,
                // 0x01 gives not armed.
                armed = (Msg_heartbeat.base_mode & MAV_MODE_FLAG.SAFETY_ARMED.getValue()) == MAV_MODE_FLAG.SAFETY_ARMED
                        .getValue();
                // While disarmed, each heartbeat showing a mode other than NORMAL repeats the
                // NORMAL request, and any reported channel 3 other than 1100 is set back to 1100.
                // setMode restarts the retry timer each time, so the ten-resend limit restarts
                // with every heartbeat.
                if (armed == false) {
                    if (mode != FlightMode.NORMAL) {
                        setMode(FlightMode.NORMAL);
                    }
                    if (ch3in != 1100) {
                        SetChannel3(1100);
                    }
                }
                message = Msg_heartbeat;
                break;
            case 1: // system status
                // Either this packet or raw GPS sets bit 0, so one of them alone is enough for
                // that stream.
                setSignFlag(0);
                msg_sys_status Msg_sys_status = new msg_sys_status();
                Msg_sys_status.onboard_control_sensors_health = Global
                        .bytesToInt32(b, 14);
                Msg_sys_status.voltage_battery = Global.bytesToInt16(b,
                        20);
                Msg_sys_status.current_battery = Global.bytesToInt16(b,
                        22);
                Msg_sys_status.drop_rate_comm = Global.bytesToInt16(b, 24);
                Msg_sys_status.errors_comm = Global.bytesToInt16(b, 26);
                Msg_sys_status.errors_count1 = Global.bytesToInt16(b, 28);
                Msg_sys_status.errors_count2 = Global.bytesToInt16(b, 30);
                Msg_sys_status.battery_remaining = (b[36] & 0xFF);
                // Example: raw 12345 becomes 12345 / 10 = 1234.5, truncated to 1234, then / 100 =
                // 12.34. Two decimals are kept, truncated rather than rounded.
                voltage_battery = ((float) (int) ((float) Msg_sys_status.voltage_battery / 10)) / (float) 100;
                battery_remaining = Msg_sys_status.battery_remaining;
                sensors_health = Msg_sys_status.onboard_control_sensors_health;

                // The flight-time and distance fields take the 16-bit values at offsets 24, 26, 28
                // and 30 of this packet.
                remaining_flight_time = Msg_sys_status.drop_rate_comm;

                return_flight_time = Msg_sys_status.errors_comm;

                land_flight_time = Msg_sys_status.errors_count1;
                flight_distance = Msg_sys_status.errors_count2;
                message = Msg_sys_status;
                break;
            case 22: // parameter value
                msg_param_value Msg_param_value = new msg_param_value();
                Msg_param_value.param_value = Global.bytesTofloat(b, 6);
                Msg_param_value.param_count = (short) Global.bytesToUInt16(b, 10);
                Msg_param_value.param_index = (short) Global.bytesToUInt16(b, 12);
                System.arraycopy(b, 14, Msg_param_value.param_id, 0, 16);
                Msg_param_value.param_type = b[30] & 0xFF;
                message = Msg_param_value;

                break;
            case 24: // raw GPS
                setSignFlag(0);
                msg_gps_raw_int Msg_gps_raw_int = new msg_gps_raw_int();
                Msg_gps_raw_int.lat = Global.bytesToInt32(b, 14);
                Msg_gps_raw_int.lon = Global.bytesToInt32(b, 18);
                Msg_gps_raw_int.alt = Global.bytesToInt32(b, 22);
                Msg_gps_raw_int.fix_type = b[34] & 0xFF;
                GPS_Fix_Status = Msg_gps_raw_int.fix_type;
                Msg_gps_raw_int.satellites_visible = b[35] & 0xFF;
                satellites = Msg_gps_raw_int.satellites_visible;
                // Example: a raw latitude of 225432100 times 1e-7 gives 22.54321 degrees.
                CopterLat = Msg_gps_raw_int.lat * 1E-7;
                CopterLng = Msg_gps_raw_int.lon * 1E-7;
                message = Msg_gps_raw_int;
                break;
            case 27: // raw IMU
                msg_raw_imu Msg_raw_imu = new msg_raw_imu();
                Msg_raw_imu.xacc = (short) Global.bytesToUInt16(b, 14);
                Msg_raw_imu.yacc = (short) Global.bytesToUInt16(b, 16);
                Msg_raw_imu.zacc = (short) Global.bytesToUInt16(b, 18);

                Msg_raw_imu.xgyro = (short) Global.bytesToUInt16(b, 20);
                Msg_raw_imu.ygyro = (short) Global.bytesToUInt16(b, 22);
                Msg_raw_imu.zgyro = (short) Global.bytesToUInt16(b, 24);

                Msg_raw_imu.xmag = (short) Global.bytesToUInt16(b, 26);
                Msg_raw_imu.ymag = (short) Global.bytesToUInt16(b, 28);
                Msg_raw_imu.zmag = (short) Global.bytesToUInt16(b, 30);
                message = Msg_raw_imu;
                break;
            case 30: // attitude
                setSignFlag(1);
                AttitudeMsg attitudeMsg = new AttitudeMsg();

                // Roll, pitch and yaw arrive in radians at offsets 10, 14 and 18 and are stored in
                // degrees. A negative yaw is moved into 0..360; for example, -90 becomes 270.
                attitudeMsg.roll = Global.bytesTofloat(b, 10) * rad2deg;
                attitudeMsg.pitch = Global.bytesTofloat(b, 14) * rad2deg;
                attitudeMsg.yaw = Global.bytesTofloat(b, 18) * rad2deg;
                if (attitudeMsg.yaw < 0) {
                    attitudeMsg.yaw = attitudeMsg.yaw + (float) 360.0;
                }
                roll = attitudeMsg.roll;
                pitch = attitudeMsg.pitch;
                yaw = attitudeMsg.yaw;
                // Passes the 16-bit value at offset 6 to the balance check.
                checkNotBalanceError(roll, pitch, Global.bytesToInt16(b, 6));
                message = attitudeMsg;
                break;
            case 35: // raw RC channels
                // The message object is left empty; the handler reports the static chNin values
                // instead.
                setSignFlag(3);
                msg_rc_channels_raw Msg_rc_channels_raw = new msg_rc_channels_raw();
                ch1in = (short) Global.bytesToInt16(b, 10);
                ch2in = (short) Global.bytesToInt16(b, 12);
                ch3in = (short) Global.bytesToInt16(b, 14);
                ch4in = (short) Global.bytesToInt16(b, 16);
                ch5in = (short) Global.bytesToInt16(b, 18);
                ch6in = (short) Global.bytesToInt16(b, 20);
                ch7in = (short) Global.bytesToInt16(b, 22);
                ch8in = (short) Global.bytesToInt16(b, 24);
                message = Msg_rc_channels_raw;
                break;

            case 39: // mission item
                msg_mission_item Msg_mission_item = new msg_mission_item();
                Msg_mission_item.param1 = Global.bytesTofloat(b, 6);
                Msg_mission_item.param2 = Global.bytesTofloat(b, 10);
                Msg_mission_item.param3 = Global.bytesTofloat(b, 14);
                Msg_mission_item.param4 = Global.bytesTofloat(b, 18);
                Msg_mission_item.x = Global.bytesTofloat(b, 22);
                Msg_mission_item.y = Global.bytesTofloat(b, 26);
                Msg_mission_item.z = Global.bytesTofloat(b, 30);
                Msg_mission_item.seq = (short) Global.bytesToInt16(b, 34);
                Msg_mission_item.command = (short) Global.bytesToInt16(b, 36);
                Msg_mission_item.target_system = b[38] & 0xFF;
                Msg_mission_item.target_component = b[39] & 0xFF;
                Msg_mission_item.frame = b[40] & 0xFF;
                Msg_mission_item.current = b[41] & 0xFF;
                Msg_mission_item.autocontinue = b[42] & 0xFF;
                message = Msg_mission_item;
                break;
            case 44: // mission count
                msg_mission_count Msg_mission_count = new msg_mission_count();
                Msg_mission_count.count = (short) Global.bytesToInt16(b, 6);
                message = Msg_mission_count;
                break;
            case 74: // VFR HUD
                setSignFlag(2);

                msg_vfr_hud Msg_vfr_hud = new msg_vfr_hud();
                Msg_vfr_hud.airspeed = Global.bytesTofloat(b, 6);
                Msg_vfr_hud.groundspeed = Global.bytesTofloat(b, 10);
                Msg_vfr_hud.alt = Global.bytesTofloat(b, 14);
                Msg_vfr_hud.climb = Global.bytesTofloat(b, 18);
                Msg_vfr_hud.heading = Global.bytesToInt16(b, 22);
                Msg_vfr_hud.throttle = Global.bytesToInt16(b, 24);

                airspeed = Msg_vfr_hud.airspeed;
                groundspeed = Msg_vfr_hud.groundspeed;
                climb = Msg_vfr_hud.climb;
                heading = Msg_vfr_hud.heading;
                throttle = Msg_vfr_hud.throttle;
                alt = Msg_vfr_hud.alt;
                message = Msg_vfr_hud;
                break;
            case 77: // command ack, returned without touching the receive timing
                msg_command_ack Msg_command_ack = new msg_command_ack();
                Msg_command_ack.command = (short) Global.bytesToUInt16(b, 6);
                Msg_command_ack.result = b[8] & 0xFF;
                Msg_command_ack.seq = b[9] & 0xFF;
                message = Msg_command_ack;
                return message;
            case 116: // scaled IMU 2
                msg_scaled_imu2 Msg_scaled_imu2 = new msg_scaled_imu2();

                Msg_scaled_imu2.xacc = (short) Global.bytesToUInt16(b, 10);
                Msg_scaled_imu2.yacc = (short) Global.bytesToUInt16(b, 12);
                Msg_scaled_imu2.zacc = (short) Global.bytesToUInt16(b, 14);

                Msg_scaled_imu2.xgyro = (short) Global.bytesToUInt16(b, 16);
                Msg_scaled_imu2.ygyro = (short) Global.bytesToUInt16(b, 18);
                Msg_scaled_imu2.zgyro = (short) Global.bytesToUInt16(b, 20);

                Msg_scaled_imu2.xmag = (short) Global.bytesToUInt16(b, 22);
                Msg_scaled_imu2.ymag = (short) Global.bytesToUInt16(b, 24);
                Msg_scaled_imu2.zmag = (short) Global.bytesToUInt16(b, 26);

                message = Msg_scaled_imu2;
                break;

            case 150: // sensor offsets
                msg_sensor_offsets Msg_sensor_offsets = new msg_sensor_offsets();

                Msg_sensor_offsets.mag_declination = Global.bytesTofloat(b, 6);
                Msg_sensor_offsets.raw_press = Global.bytesToUInt32(b, 10);
                Msg_sensor_offsets.raw_temp = Global.bytesToUInt32(b, 14);
                Msg_sensor_offsets.gyro_cal_x = Global.bytesTofloat(b, 18);
                Msg_sensor_offsets.gyro_cal_y = Global.bytesTofloat(b, 22);
                Msg_sensor_offsets.gyro_cal_z = Global.bytesTofloat(b, 26);
                Msg_sensor_offsets.accel_cal_x = Global.bytesTofloat(b, 30);
                Msg_sensor_offsets.accel_cal_y = Global.bytesTofloat(b, 34);
                Msg_sensor_offsets.accel_cal_z = Global.bytesTofloat(b, 38);
                Msg_sensor_offsets.mag_ofs_x = (short) Global.bytesToUInt16(b, 42);
                Msg_sensor_offsets.mag_ofs_y = (short) Global.bytesToUInt16(b, 44);
                Msg_sensor_offsets.mag_ofs_z = (short) Global.bytesToUInt16(b, 46);
                message = Msg_sensor_offsets;
                break;

            case 253: // status text
                msg_statustext Msg_statustext = new msg_statustext();
                Msg_statustext.severity = b[6] & 0xFF;
                byte[] txb = new byte[50];
                // Copies 50 bytes starting at offset 7, so the frame must hold at least 57 bytes.
                System.arraycopy(b, 7, txb, 0, 50);
                Msg_statustext.text = txb;
                message = Msg_statustext;
                break;
            case 201: // pairing
                msg_set_pair Msg_set_pair = new msg_set_pair();
                // The pair byte sits at offset 6, followed by two 32-bit ids at offsets 7 and 11.
                Msg_set_pair.pair = b[6];
                Msg_set_pair.TxID = Global.bytesToUInt32(b, 7);
                Msg_set_pair.RxID = Global.bytesToUInt32(b, 11);
                message = Msg_set_pair;
                break;
            default:
                break;
        }

        // Example: if the previous packet came 3500 ms ago, signFlag is cleared here and the next
        // packet triggers stream requests again.
        if (System.currentTimeMillis() - receivetime > 3000) {
            resetSignFlag();
        }
        receivetime = System.currentTimeMillis();

        return message;
    }

    /**
     * Number of attitude packets in a row judged unbalanced while nearly level; the first balanced
     * one resets it.
     */
    private int notBalanceCount = 0;

    // compares the four 4-bit fields of value
    private boolean checkIsGhostBalance(int value) {
        // Balanced when the largest and smallest of the low four nibbles differ by at most 6.
        // Example: 0x1F3A gives nibbles 10, 3, 15 and 1; 15 - 1 = 14 is more than 6, so it is
        // unbalanced.
        boolean isBalance = false;
        byte[] speeds = new byte[4];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = (byte) ((value >> (i * 4)) & 0xf);
        }
        Arrays.sort(speeds);
        if (speeds[speeds.length - 1] - speeds[0] > 6) {
            isBalance = false;
        } else {
            isBalance = true;
        }
        return isBalance;
    }

    /**
     * Judges only when roll and pitch are both within ±5 degrees. After more than five unbalanced
     * packets in a row, onError(notBalance) fires for each further one. That callback runs on the
     * receive thread, not the handler thread.
     */
    private void checkNotBalanceError(float roll, float pitch, int value) {
        if (Math.abs(roll) < 5 && Math.abs(pitch) < 5) {
            if (!checkIsGhostBalance(value)) {
                notBalanceCount += 1;
                if (notBalanceCount > 5 && dataReceiveEvent != null) {
                    dataReceiveEvent.onError(EhError.notBalance);
                }
            } else {
                notBalanceCount = 0;
            }
        }
    }


    /**
     * Builds a frame: the header, a payload written at fixed offsets chosen by message id, then
     * the CRC. Payload bytes that a case does not write stay zero, and ids without a case send a
     * zero payload of the declared length. Example: a messageLength of 9 gives a 17-byte packet
     * with the CRC in bytes 15 and 16, low byte first.
     */
    private byte[] createMessage(GhostMessage msg) {
        // 6 header bytes (STX, length, sequence, system, component, message id) and 2 checksum bytes
        byte[] packet = new byte[msg.messageLength + 6 + 2];
        packet[0] = Ghost_STX;
        packet[1] = (byte) msg.messageLength;
        packet[2] = (byte) packetcount;
        // Bytes 3 and 4 identify this side as system 255 and component MISSIONPLANNER (190) in
        // every frame.
        packet[3] = (byte) 255;
        packet[4] = (byte) MAV_COMPONENT.MAV_COMP_ID_MISSIONPLANNER.getValue();
        packet[5] = (byte) msg.messageType;
        // The sequence runs 0, 1 … 254, 255 and then returns to 0.
        if (packetcount <= 254)
            packetcount += 1;
        else
            packetcount = 0;
        switch (msg.messageType) {
            case 0: // heartbeat
                // Only the type, autopilot and version bytes are written, so the mode, base_mode
                // and status bytes of the heartbeat stay zero.
                packet[10] = (byte) ((msg_heartbeat) msg).type.getValue();
                packet[11] = (byte) ((msg_heartbeat) msg).autopilot.getValue();
                packet[14] = (byte) ((msg_heartbeat) msg).Ghost_version;
                break;
            case 20: // parameter read request
                byte[] ctrlbyte = Global.shortToBytes(((msg_param_request_read) msg).param_index);
                packet[6] = ctrlbyte[0];
                packet[7] = ctrlbyte[1];
                packet[8] = (byte) ((msg_param_request_read) msg).target_system;
                packet[9] = (byte) ((msg_param_request_read) msg).target_component;
                System.arraycopy(((msg_param_request_read) msg).param_id, 0, packet, 10,
                        ((msg_param_request_read) msg).param_id.length);
                break;
            case 23: // parameter set
                System.arraycopy(Global.floatToBytes(((msg_param_set) msg).param_value), 0, packet, 6, 4);
                packet[10] = (byte) ((msg_param_set) msg).target_system;
                packet[11] = (byte) ((msg_param_set) msg).target_component;
                System.arraycopy(((msg_param_set) msg).param_id, 0, packet, 12,
                        ((msg_param_set) msg).param_id.length);
                packet[28] = (byte) ((msg_param_set) msg).param_type;
                break;
            case 43: // mission list request
                packet[6] = (byte) ((msg_mission_request_list) msg).target_system;
                packet[7] = (byte) ((msg_mission_request_list) msg).target_component;
                break;
            case 44: // mission count
                ctrlbyte = Global.shortToBytes(((msg_mission_count) msg).count);
                packet[6] = ctrlbyte[0];
                packet[7] = ctrlbyte[1];
                packet[8] = (byte) ((msg_mission_count) msg).target_system;
                packet[9] = (byte) ((msg_mission_count) msg).target_component;
                break;
            case 39: // mission item
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).param1), 0, packet, 6, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).param2), 0, packet, 10, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).param3), 0, packet, 14, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).param4), 0, packet, 18, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).x), 0, packet, 22, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).y), 0, packet, 26, 4);
                System.arraycopy(Global.floatToBytes(((msg_mission_item) msg).z), 0, packet, 30, 4);
                byte[] itembytes = Global.shortToBytes(((msg_mission_item) msg).seq);
                packet[34] = itembytes[0];
                packet[35] = itembytes[1];
                itembytes = Global.shortToBytes(((msg_mission_item) msg).command);
                packet[36] = itembytes[0];
                packet[37] = itembytes[1];
                packet[38] = (byte) ((msg_mission_item) msg).target_system;
                packet[39] = (byte) ((msg_mission_item) msg).target_component;
                packet[40] = (byte) ((msg_mission_item) msg).frame;
                packet[41] = (byte) ((msg_mission_item) msg).current;
                packet[42] = (byte) ((msg_mission_item) msg).autocontinue;
                break;
            case 40: // mission item request
                itembytes = Global.shortToBytes(((msg_mission_request) msg).seq);
                packet[6] = itembytes[0];
                packet[7] = itembytes[1];
                packet[8] = (byte) ((msg_mission_request) msg).target_system;
                packet[9] = (byte) ((msg_mission_request) msg).target_component;
                break;
            case 11: // set mode
                System.arraycopy(Global.int32ToBytes(((msg_set_mode) msg).custom_mode), 0, packet, 6, 4);
                packet[10] = (byte) ((msg_set_mode) msg).target_system;
                packet[11] = ((msg_set_mode) msg).base_mode;
                break;
            case 76: // long command
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param1), 0, packet, 6, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param2), 0, packet, 10, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param3), 0, packet, 14, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param4), 0, packet, 18, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param5), 0, packet, 22, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param6), 0, packet, 26, 4);
                System.arraycopy(Global.floatToBytes(((msg_command_long) msg).param7), 0, packet, 30, 4);
                byte[] commbyte = Global.shortToBytes(((msg_command_long) msg).command);
                packet[34] = commbyte[0];
                packet[35] = commbyte[1];
                packet[36] = (byte) ((msg_command_long) msg).target_system;
                packet[37] = (byte) ((msg_command_long) msg).target_component;
                packet[38] = (byte) ((msg_command_long) msg).confirmation;
                break;
            case 70: // RC channels override
                byte[] chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan1_raw);
                packet[6] = chanbyte[0];
                packet[7] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan2_raw);
                packet[8] = chanbyte[0];
                packet[9] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan3_raw);
                packet[10] = chanbyte[0];
                packet[11] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan4_raw);
                packet[12] = chanbyte[0];
                packet[13] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan5_raw);
                packet[14] = chanbyte[0];
                packet[15] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan6_raw);
                packet[16] = chanbyte[0];
                packet[17] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan7_raw);
                packet[18] = chanbyte[0];
                packet[19] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) msg).chan8_raw);
                packet[20] = chanbyte[0];
                packet[21] = chanbyte[1];
                packet[22] = (byte) ((msg_rc_channels_override) msg).target_system;
                packet[23] = (byte) ((msg_rc_channels_override) msg).target_component;
                break;
            case 66: // data stream request
                // The rate is split into two bytes with the low byte first; rate 5 gives bytes 5
                // and 0.
                packet[6] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() & 0xFF);
                packet[7] = (byte) (((msg_request_data_stream) msg).req_message_rate.getValue() >> 8);
                packet[8] = (byte) ((msg_request_data_stream) msg).target_system;
                packet[9] = (byte) ((msg_request_data_stream) msg).target_component;
                packet[10] = (byte) ((msg_request_data_stream) msg).req_stream_id.getValue();
                packet[11] = (byte) ((msg_request_data_stream) msg).start_stop;
                break;
            case 200: // mobile control
                System.arraycopy(Global.floatToBytes(((msg_mobile_control) msg).yaw), 0, packet, 6, 4);
                System.arraycopy(Global.floatToBytes(((msg_mobile_control) msg).alt), 0, packet, 10, 4);
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan1_raw);
                packet[14] = ctrlbyte[0];
                packet[15] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan2_raw);
                packet[16] = ctrlbyte[0];
                packet[17] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan3_raw);
                packet[18] = ctrlbyte[0];
                packet[19] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan4_raw);
                packet[20] = ctrlbyte[0];
                packet[21] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan5_raw);
                packet[22] = ctrlbyte[0];
                packet[23] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan6_raw);
                packet[24] = ctrlbyte[0];
                packet[25] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan7_raw);
                packet[26] = ctrlbyte[0];
                packet[27] = ctrlbyte[1];
                ctrlbyte = Global.shortToBytes(((msg_mobile_control) msg).chan8_raw);
                packet[28] = ctrlbyte[0];
                packet[29] = ctrlbyte[1];
                packet[30] = (byte) ((msg_mobile_control) msg).target_system;
                packet[31] = (byte) ((msg_mobile_control) msg).target_component;
                break;
            case 201: // pairing
                packet[6] = ((msg_set_pair) msg).pair;
                break;

            default:
                break;
        }

        // The CRC covers bytes 1 to length-3, leaving out the start byte and the two checksum
        // bytes. The per-id seed byte from GHOST_MESSAGE_CRCS is then folded in. ReceiveThread
        // repeats the same steps to check incoming frames.
        int CRCValue = crc_calculate(packet);
        int checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msg.messageType], CRCValue);
        packet[packet.length - 2] = (byte) (checksum & 0xFF);
        packet[packet.length - 1] = (byte) (checksum >> 8);

        return packet;
    }

    /**
     * Linear scan over the enum values, returning null when no value matches. The other get_
     * lookups below follow the same pattern.
     */
    protected static MAV_TYPE get_MAV_TYPE(int value) {
        MAV_TYPE result = null;
        for (MAV_TYPE type : MAV_TYPE.values()) {
            if (type.getValue() == value) {
                result = type;
                break;
            }
        }
        return result;
    }

    protected static MAV_AUTOPILOT get_MAV_AUTOPILOT(int value) {
        MAV_AUTOPILOT result = null;
        for (MAV_AUTOPILOT autopilot : MAV_AUTOPILOT.values()) {
            if (autopilot.getValue() == value) {
                result = autopilot;
                break;
            }
        }
        return result;
    }

    /**
     * Labels for status values 0 to 3; any other value gets the same label as 0.
     */
    public static String get_GPS_Status(int value) {
        String status;
        switch (value) {
            case 0:
                status = "无GPS";
                break;
            case 1:
                status = "GPS未定位";
                break;
            case 2:
                status = "GPS 2D定位";
                break;
            case 3:
                status = "GPS 3D定位";
                break;
            default:
                status = "无GPS";
                break;
        }
        return status;
    }

    /**
     * Folds every byte between the start byte and the checksum into the running CRC, beginning at
     * 0xffff.
     */
    protected static int crc_calculate(byte[] packet) {
        int crcTmp = X25_INIT_CRC;

        for (int i = 1; i < packet.length - 2; i++) {
            crcTmp = crc_accumulate(packet[i], crcTmp);
        }
        return crcTmp;
    }

    /**
     * One step of the X.25 CRC-16. It folds the byte into the low byte, mixes the result with
     * itself shifted left by 4, then combines shifted copies of it with the old high byte. The
     * 0xFF masks matter because Java bytes are signed. The result stays within 16 bits: the
     * largest terms are 0xFF, 0xFF00, 0x7F8 and 0xF.
     */
    protected static int crc_accumulate(byte b, int crc) {
        byte ch = (byte) ((crc & 0xFF) ^ b);
        ch = (byte) ((ch & 0xFF) ^ ((ch & 0xFF) << 4));
        return (crc >> 8) ^ ((ch & 0xFF) << 8) ^ ((ch & 0xFF) << 3) ^ ((ch & 0xFF) >> 4);

    }

    /**
     * Returns null for a command id with no matching GhostCmd; the mission item handler passes
     * that null on in the waypoint.
     */
    protected static GhostCmd get_WP_CMD(int value) {
        GhostCmd result = null;
        for (GhostCmd cmd : GhostCmd.values()) {
            if (cmd.getValue() == value) {
                result = cmd;
                break;
            }
        }
        return result;
    }

    /**
     * Display label for each flight mode; a mode not listed gets a fallback label.
     */
    public static String GetModeStr(FlightMode modein) {
        String sStr;
        switch (modein) {
            case NORMAL:
                sStr = "初始模式";
                break;
            case AUTO:
                sStr = "自动起飞";
                break;
            case RTL:
                sStr = "返航";
                break;
            case LOITER:
                sStr = "定点悬停";
                break;
            case ACRO:
                sStr = "比率模式";
                break;
            case ALT_HOLD:
                sStr = "定高模式";
                break;
            case CIRCLE:
                sStr = "盘旋模式";
                break;
            case POSITION:
                sStr = "位置保持";
                break;
            case LAND:
                sStr = "自动降落";
                break;
            case OF_LOITER:
                sStr = "锁向定点";
                break;
            case GUIDED:
                sStr = "指令模式";
                break;
            case TOY:
                sStr = "玩具模式";
                break;
            default:
                sStr = "错误模式";
                break;
        }
        return sStr;
    }

    /**
     * Maps a heartbeat custom_mode to a FlightMode, or to null when none matches. The heartbeat
     * code then treats null as a mode other than NORMAL.
     */
    public static FlightMode get_ac2modes(int value) {
        FlightMode result = null;
        for (FlightMode flightMode : FlightMode.values()) {
            if (flightMode.getValue() == value) {
                result = flightMode;
                break;
            }
        }
        return result;
    }

    protected static GhostFrame get_MAV_FRAME(int value) {
        GhostFrame result = null;
        for (GhostFrame frame : GhostFrame.values()) {
            if (frame.getValue() == value) {
                result = frame;
                break;
            }
        }
        return result;
    }

    /**
     * Flat-earth approximation of the distance in metres from the first point to the second.
     * Example: from (0, 0) to (0, 0.001), the radius is Rc = 6378137 and the longitude difference
     * is 1.745e-5 rad, so dx is about 111.3 m and dy is 0, giving about 111.3 m.
     */
    public static double CalcDistance(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dx, dy;
        double dLa, dLo, dis, degree;

        // The radius is blended linearly by the first point's latitude. Example: at latitude 45 it
        // is 6356725 + 21412 × 0.5 = 6367431.
        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;

        pos1lng = pos1lng * Math.PI;
        pos1lng = pos1lng / 180;
        A_RadLo = pos1lng;
        pos1lat = pos1lat * Math.PI;
        pos1lat = pos1lat / 180;
        A_RadLa = pos1lat;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        pos2lng = pos2lng * Math.PI;
        pos2lng = pos2lng / 180;
        B_RadLo = pos2lng;
        pos2lat = pos2lat * Math.PI;
        pos2lat = pos2lat / 180;
        B_RadLa = pos2lat;

        // dx scales the longitude difference by the radius times cos(latitude), and dy scales the
        // latitude difference by the radius; both are in metres.
        dx = A_Ed * (B_RadLo - A_RadLo);
        dy = A_Ec * (B_RadLa - A_RadLa);
        dis = Math.sqrt(dx * dx + dy * dy);
        degree = Math.atan(Math.abs(dx / dy));
        degree = degree * 180 / Math.PI;
        dLo = pos1lng - pos1lng;
        dLa = pos2lat - pos1lat;
        if (dLo > 0 && dLa <= 0) {
            degree = (90 - degree) + 90;
        } else if (dLo <= 0 && dLa < 0) {
            degree = degree + 180;
        } else if (dLo < 0 && dLa >= 0) {
            degree = (90 - degree) + 270;
        }

        return dis;

    }

    /**
     * Bearing in degrees, clockwise from north, from the first point to the second. atan(|dx/dy|)
     * gives the angle off the north-south line, and the quadrant checks then place it. Examples
     * with equal offsets: northeast gives 45, southeast 135, southwest 225, northwest 315.
     */
    public static double CalcAngle(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dx, dy;
        double dLa, dLo, degree;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;

        pos1lng = pos1lng * Math.PI;
        pos1lng = pos1lng / 180;
        A_RadLo = pos1lng;
        pos1lat = pos1lat * Math.PI;
        pos1lat = pos1lat / 180;
        A_RadLa = pos1lat;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        pos2lng = pos2lng * Math.PI;
        pos2lng = pos2lng / 180;
        B_RadLo = pos2lng;
        pos2lat = pos2lat * Math.PI;
        pos2lat = pos2lat / 180;
        B_RadLa = pos2lat;

        dx = A_Ed * (B_RadLo - A_RadLo);
        dy = A_Ec * (B_RadLa - A_RadLa);
        // When dy is 0 and dx is not, the division gives infinity and atan gives 90 degrees. When
        // both are 0, the result is NaN.
        degree = Math.atan(Math.abs(dx / dy));
        degree = degree * 180 / Math.PI;
        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;
        if (dLo > 0 && dLa <= 0) {
            degree = 180 - degree;
        } else if (dLo <= 0 && dLa < 0) {
            degree = degree + 180;
        } else if (dLo < 0 && dLa >= 0) {
            degree = (90 - degree) + 270;
        }
        return degree;

    }

    /**
     * The same bearing as CalcAngle but in radians from 0 to 2π. The quadrant rules use π - a, π +
     * a and 2π - a instead of degree offsets.
     */
    public static double CalcAngleD(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        double A_Ec, A_Ed;
        double A_RadLo, A_RadLa;
        double B_RadLo, B_RadLa;
        double dx, dy;
        double dLa, dLo, degree;

        A_Ec = Rj + (Rc - Rj) * (90 - pos1lat) / 90;

        pos1lng = pos1lng * Math.PI;
        pos1lng = pos1lng / 180;
        A_RadLo = pos1lng;
        pos1lat = pos1lat * Math.PI;
        pos1lat = pos1lat / 180;
        A_RadLa = pos1lat;
        A_Ed = A_Ec * Math.cos(A_RadLa);

        pos2lng = pos2lng * Math.PI;
        pos2lng = pos2lng / 180;
        B_RadLo = pos2lng;
        pos2lat = pos2lat * Math.PI;
        pos2lat = pos2lat / 180;
        B_RadLa = pos2lat;

        dx = A_Ed * (B_RadLo - A_RadLo);
        dy = A_Ec * (B_RadLa - A_RadLa);
        degree = Math.atan(Math.abs(dx / dy));
        dLo = pos2lng - pos1lng;
        dLa = pos2lat - pos1lat;
        if (dLo > 0 && dLa <= 0) {
            degree = Math.PI - degree;
        } else if (dLo <= 0 && dLa < 0) {
            degree = Math.PI + degree;
        } else if (dLo < 0 && dLa >= 0) {
            degree = Math.PI * 2 - degree;
        }

        return degree;

    }

    /**
     * Autopilot codes. get_MAV_AUTOPILOT decodes byte 11 of an incoming heartbeat, and btConnect
     * announces GENERIC.
     */
    protected enum MAV_AUTOPILOT {
        GENERIC(0),
        PIXHAWK(1),
        SLUGS(2),
        ARDUPILOTMEGA(3),
        OPENPILOT(4),
        GENERIC_WAYPOINTS_ONLY(5),
        GENERIC_WAYPOINTS_AND_SIMPLE_NAVIGATION_ONLY(6),
        GENERIC_MISSION_FULL(7),
        INVALID(8),
        PPZ(9),
        UDB(10),
        FP(11),
        PX4(12),
        ENUM_END(13);

        private int desc;

        MAV_AUTOPILOT(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Stream ids written into byte 10 of a data stream request. getCopterData uses four of them,
     * and stopCopterData uses ALL.
     */
    public enum MAV_DATA_STREAM {
        ALL(0),
        RAW_SENSORS(1),
        EXTENDED_STATUS(2),
        RC_CHANNELS(3),
        RAW_CONTROLLER(4),
        POSITION(6),
        EXTRA1(10),
        EXTRA2(11),
        EXTRA3(12),
        ENUM_END(13);

        private int desc;

        MAV_DATA_STREAM(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Bit values of base_mode. Outgoing mode requests set CUSTOM_MODE_ENABLED, and incoming
     * heartbeats test SAFETY_ARMED.
     */
    protected enum MAV_MODE_FLAG {
        CUSTOM_MODE_ENABLED(1),
        TEST_ENABLED(2),
        AUTO_ENABLED(4),
        GUIDED_ENABLED(8),
        STABILIZE_ENABLED(16),
        HIL_ENABLED(32),
        MANUAL_INPUT_ENABLED(64),
        SAFETY_ARMED(128),
        ENUM_END(129);

        private int desc;

        MAV_MODE_FLAG(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Uses the same numbers that get_GPS_Status turns into labels.
     */
    public enum GPS_FIX_STATUS {
        NOGPS(0),
        NO_FIX(1),
        GPS_2D_FIX(2),
        GPS_3D_FIX(3);

        private int desc;

        GPS_FIX_STATUS(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Command ids written into long commands and mission items. This class sends the arm, takeoff,
     * yaw, waypoint and repeat-relay ids, and matches acknowledgements against DO_REPEAT_RELAY.
     */
    protected enum GHOST_CMD {
        WAYPOINT(16),
        LOITER_UNLIM(17),
        LOITER_TURNS(18),
        LOITER_TIME(19),
        RETURN_TO_LAUNCH(20),
        LAND(21),
        TAKEOFF(22),
        ROI(80),
        PATHPLANNING(81),
        SPLINE_WAYPOINT(82),
        GUIDED(90),
        VELOCITY(91),
        LAST(95),

        CONDITION_DELAY(112),
        CONDITION_CHANGE_ALT(113),
        CONDITION_DISTANCE(114),
        CONDITION_YAW(115),
        CONDITION_LAST(159),

        DO_SET_MODE(176),
        DO_JUMP(177),
        DO_CHANGE_SPEED(178),
        DO_SET_HOME(179),
        DO_SET_PARAMETER(180),
        DO_SET_RELAY(181),
        DO_REPEAT_RELAY(182),
        DO_SET_SERVO(183),
        DO_REPEAT_SERVO(184),
        DO_CONTROL_VIDEO(200),
        DO_SET_ROI(201),
        DO_DIGICAM_CONFIGURE(202),
        DO_DIGICAM_CONTROL(203),
        DO_MOUNT_CONFIGURE(204),
        DO_MOUNT_CONTROL(205),
        DO_SET_CAM_TRIGG_DIST(206),
        DO_FENCE_ENABLE(207),
        DO_PARACHUTE(208),
        DO_MOTOR_TEST(209),
        DO_INVERTED_FLIGHT(210),
        DO_MOUNT_CONTROL_QUAT(220),
        DO_LAST(240),

        PREFLIGHT_CALIBRATION(241),
        PREFLIGHT_SET_SENSOR_OFFSETS(242),
        PREFLIGHT_STORAGE(245),
        PREFLIGHT_REBOOT_SHUTDOWN(246),
        OVERRIDE_GOTO(252),
        MISSION_START(300),

        COMPONENT_ARM_DISARM(400),
        START_RX_PAIR(500),
        ENUM_END(501);

        private int desc;

        GHOST_CMD(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * MISSIONPLANNER marks this side as the sender in every frame; SYSTEM_CONTROL is the target of
     * arm and disarm commands.
     */
    protected enum MAV_COMPONENT {
        MAV_COMP_ID_ALL(0),
        MAV_COMP_ID_CAMERA(100),
        MAV_COMP_ID_SERVO1(140),
        MAV_COMP_ID_SERVO2(141),
        MAV_COMP_ID_SERVO3(142),
        MAV_COMP_ID_SERVO4(143),
        MAV_COMP_ID_SERVO5(144),
        MAV_COMP_ID_SERVO6(145),
        MAV_COMP_ID_SERVO7(146),
        MAV_COMP_ID_SERVO8(147),
        MAV_COMP_ID_SERVO9(148),
        MAV_COMP_ID_SERVO10(149),
        MAV_COMP_ID_SERVO11(150),
        MAV_COMP_ID_SERVO12(151),
        MAV_COMP_ID_SERVO13(152),
        MAV_COMP_ID_SERVO14(153),
        MAV_COMP_ID_MAPPER(180),
        MAV_COMP_ID_MISSIONPLANNER(190),
        MAV_COMP_ID_PATHPLANNER(195),
        MAV_COMP_ID_IMU(200),
        MAV_COMP_ID_IMU_2(201),
        MAV_COMP_ID_IMU_3(202),
        MAV_COMP_ID_GPS(220),
        MAV_COMP_ID_UDP_BRIDGE(240),
        MAV_COMP_ID_UART_BRIDGE(241),
        MAV_COMP_ID_SYSTEM_CONTROL(250),
        ENUM_END(251);

        private int desc;

        MAV_COMPONENT(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * This side announces GCS in its heartbeat; incoming heartbeats decode byte 10 with this enum.
     */
    protected enum MAV_TYPE {

        GENERIC(0),
        FIXED_WING(1),
        QUADROTOR(2),
        COAXIAL(3),
        HELICOPTER(4),
        ANTENNA_TRACKER(5),
        GCS(6),
        AIRSHIP(7),
        FREE_BALLOON(8),
        ROCKET(9),
        GROUND_ROVER(10),
        SURFACE_BOAT(11),
        SUBMARINE(12),
        HEXAROTOR(13),
        OCTOROTOR(14),
        TRICOPTER(15),
        FLAPPING_WING(16),
        KITE(17),
        ENUM_END(18);

        private int desc;

        MAV_TYPE(int _desc) {
            desc = _desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Reads from the module in a loop, keeps bytes across reads, cuts out complete frames, checks
     * their CRC, and passes valid ones to receivedByte and then to the handler.
     */
    private class ReceiveThread extends Thread {
        private int readPos = 0;
        private int writePos = 0;
        /**
         * readData holds one read. savedData holds the bytes from readPos (next unparsed byte) to
         * writePos (end of data), so a frame split across reads can be completed on a later pass.
         */
        byte[] readData = new byte[384];
        byte[] savedData = new byte[4096];

        public boolean running = true;

        public ReceiveThread() {
        }

        @Override
        public void run() {
            while (running) {
                int buffLength = module.readByte(readData, 0, readData.length);
                Log.d(getClass().getSimpleName(), "buffLength : " + buffLength);
                // When the new read does not fit, the unparsed tail is moved to the front before
                // appending. Example: with writePos 4000, readPos 3900 and 200 new bytes, 96 bytes
                // of room is too few, so 100 bytes move to the front and writePos becomes 300 with
                // readPos 0.
                if (savedData.length - writePos > buffLength) {
                    System.arraycopy(readData, 0, savedData, writePos, buffLength);
                    writePos += buffLength;
                } else {
                    System.arraycopy(savedData, readPos, savedData, 0, writePos - readPos);
                    System.arraycopy(readData, 0, savedData, writePos - readPos, buffLength);
                    writePos = writePos - readPos + buffLength;
                    readPos = 0;
                }
                // Bytes before a start byte are skipped one at a time; for example, noise left
                // after a dropped frame.
                while (readPos < writePos) {
                    if (savedData[readPos] != Ghost_STX) {
                        Log.d(getClass().getSimpleName(), "++++++");
                        readPos++;
                        continue;
                    }
                    // At least two bytes are needed to read the length byte; otherwise the loop
                    // waits for the next read.
                    if (writePos - readPos < 2) {
                        break;
                    }
                    int length = savedData[readPos + 1] & 0xff;
                    Log.d(getClass().getSimpleName(), "length : " + length + " readPos : " + readPos + " writePos : " + writePos);

                    // Waits until the whole frame, payload plus 8 header and CRC bytes, is
                    // buffered. Example: length 28 needs 36 bytes from readPos.
                    if (writePos - readPos < length + 6 + 2) {
                        break;
                    }

                    byte[] msgbytes = new byte[length + 6 + 2];
                    System.arraycopy(savedData, readPos, msgbytes, 0, msgbytes.length);
                    int checksum = 0;
                    try {
                        int CRCValue = crc_calculate(msgbytes);
                        // If looking up the seed throws, checksum stays 0 and the frame is
                        // compared against zero.
                        checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msgbytes[5] & 0xff], CRCValue);
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), "check sum error");
                    }
                    // On a match, the whole frame is consumed. On a mismatch, only one byte is
                    // skipped, because the start byte may have been payload and a real frame may
                    // begin inside it.
                    if (msgbytes[msgbytes.length - 2] == (byte) (checksum & 0xff) && msgbytes[msgbytes.length - 1] == (byte) (checksum >> 8)) {
                        GhostMessage msg = null;
                        try {
                            msg = receivedByte(msgbytes);
                        } catch (IndexOutOfBoundsException e) {
                            // The frame is still consumed after this exception, so one short frame
                            // does not stall the buffer.
                            Log.d(getClass().getSimpleName(), "message too short : " + length);
                        }
                        if (msg != null) {
                            notifyNewMessage(msg);
                        }
                        readPos += msgbytes.length;
                    } else {
                        readPos++;
                    }
                }
                try {
                    // The 100 ms pause means buffered data is handled in batches, at most about
                    // ten passes a second.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wraps the message as a Serializable in a Bundle and posts it; the handler reads it back
         * on its own thread.
         */
        private void notifyNewMessage(GhostMessage s) {
            Message msg = Message.obtain(null, MSG_COPTER_RECEIVED);
            Bundle data = new Bundle();
            data.putSerializable("msg", s);
            msg.setData(data);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on singleExecutor with the parameters (address String, listener or null). onPostExecute
     * then reports the result to the listener on the main thread.
     */
    private class ConnectAsyncTask extends AsyncTask<Object, Void, Boolean> {

        private OnBluetoothConnectListener listener;

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.d(getClass().getSimpleName(), "任务开始");
            String device = (String) params[0];
            listener = (OnBluetoothConnectListener) params[1];
            // BluetoothAdapter.enable() starts turning the adapter on and returns without waiting
            // for it.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            if (module == null) {
                Log.d(getClass().getSimpleName(), "new BluetoothModule()");
                module = new BluetoothModule();
            } else {
                // If the same address is already connected, this reports success without starting
                // a new reader or posting connected again. For a different address it disconnects
                // first, which posts a disconnected notice.
                if (module.isConnected()) {
                    if (device.equals(module.getRomoteDevice().getAddress())) {
                        Log.d(getClass().getSimpleName(), "请求连接相同的mac");
                        return true;
                    }
                    Log.d(getClass().getSimpleName(), "请求连接不同的mac");
                    disconnect();
                }
            }
            Log.d(getClass().getSimpleName(), "开始连接 mac = " + device);
            if (module.connect(device)) {
                // Clears the old reader's running flag, so it stops after its current pass, before
                // the new reader starts.
                if (receive != null) {
                    receive.running = false;
                }
                receive = new ReceiveThread();
                receive.start();
                // Posting connected makes btConnect start the heartbeat on the handler thread.
                notifyDeviceConnected();

                Log.d(getClass().getSimpleName(), "任务结束1 成功");
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (listener != null) {
                if (aBoolean) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
            Log.d(getClass().getSimpleName(), "任务结束2");
        }
    }

    /**
     * Runs on the thread that built this client. For received messages it mostly reports the
     * static fields rather than the message's own fields. A report therefore shows the newest
     * parsed values, which a later packet of the same kind may already have replaced.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_DEVICE_CONNECTED:
                    btConnect();
                    break;
                case MSG_DEVICE_DISCONNECTED:
                    if (btevent != null) {
                        btevent.DisConnect();
                    }
                    break;
                case MSG_COPTER_RECEIVED:
                    GhostMessage ghostMessage = (GhostMessage) msg.getData().getSerializable("msg");
                    switch (ghostMessage.messageType) {
                        case 0: // heartbeat
                            if (!bConnectCopter) {
                                bConnectCopter = true;

                            }
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.heartbeat(mode, armed);
                            break;
                        case 1: // system status
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.sysStatus(voltage_battery,
                                        battery_remaining, sensors_health);
                            break;
                        case 22: // parameter value

                            if (dataReceiveEvent != null) {
                                // The param_id bytes become a String in the default charset.
                                // trim() then drops the trailing zero bytes, since it removes
                                // every char up to U+0020.
                                dataReceiveEvent.getParamValue(new String(((msg_param_value) ghostMessage).param_id).trim(),
                                        ((msg_param_value) ghostMessage).param_value);
                            }
                            break;
                        case 24: // raw GPS
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.gpsStatus(CopterLat, CopterLng,
                                        GPS_Fix_Status, satellites);
                            break;
                        case 27: // raw IMU
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getCompassData(((msg_raw_imu) ghostMessage).xacc,
                                        ((msg_raw_imu) ghostMessage).yacc, ((msg_raw_imu) ghostMessage).zacc,
                                        ((msg_raw_imu) ghostMessage).xmag, ((msg_raw_imu) ghostMessage).ymag,
                                        ((msg_raw_imu) ghostMessage).zmag);
                            break;

                        case 30: // attitude
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.attitude(roll, pitch, yaw);
                            break;
                        case 35: // raw RC channels
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.channels(ch1in, ch2in, ch3in, ch4in, ch5in, ch6in,
                                        ch7in, ch8in);
                            break;

                        case 39: // mission item
                            msg_mission_item Msg_mission_item = (msg_mission_item) ghostMessage;
                            Locationwp locwp = new Locationwp();
                            // Keeps only the low bit of the frame value; for example, frame 3
                            // gives 1 and frame 0 gives 0.
                            locwp.options = (byte) (Msg_mission_item.frame & 1);
                            locwp.id = get_WP_CMD(Msg_mission_item.command);
                            locwp.p1 = Msg_mission_item.param1;
                            locwp.p2 = Msg_mission_item.param2;
                            locwp.p3 = Msg_mission_item.param3;
                            locwp.p4 = Msg_mission_item.param4;
                            locwp.lat = Msg_mission_item.x;
                            locwp.lng = Msg_mission_item.y;
                            locwp.alt = Msg_mission_item.z;
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getWP(Msg_mission_item.seq, locwp);
                            break;
                        case 44: // mission count
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getWpCount(((msg_mission_count) ghostMessage).count);
                            Log.e("EH", ((msg_mission_count) ghostMessage).count + "");
                            break;
                        case 74: // VFR HUD
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.hudInfo(airspeed, groundspeed, alt, climb, heading,
                                        throttle);
                            break;
                        case 77: // command ack
                            // Stored for CameraTimer, which reads it on its timer thread.
                            command_ack = ((msg_command_ack) ghostMessage).command;
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getCommandAck(((msg_command_ack) ghostMessage).command,
                                        ((msg_command_ack) ghostMessage).result,
                                        ((msg_command_ack) ghostMessage).seq);
                            break;
                        case 116: // scaled IMU 2
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getCompassData2(((msg_scaled_imu2) ghostMessage).xacc,
                                        ((msg_scaled_imu2) ghostMessage).yacc,
                                        ((msg_scaled_imu2) ghostMessage).zacc,
                                        ((msg_scaled_imu2) ghostMessage).xmag,
                                        ((msg_scaled_imu2) ghostMessage).ymag,
                                        ((msg_scaled_imu2) ghostMessage).zmag);
                            break;

                        case 150: // sensor offsets
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getSensorOffsets(((msg_sensor_offsets) ghostMessage).mag_ofs_x,
                                        ((msg_sensor_offsets) ghostMessage).mag_ofs_y,
                                        ((msg_sensor_offsets) ghostMessage).mag_ofs_z);
                            break;

                        case 201: // pairing
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.paired();
                            break;
                        case 253: // status text
                            if (dataReceiveEvent != null)
                                dataReceiveEvent.getStatusText(new String(((msg_statustext) ghostMessage).text));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * Listeners; every use checks for null, so either may be left unset.
     */
    BluetoothEvent btevent;
    DataReceiveEvent dataReceiveEvent;


    /**
     * parent supplies the application context that onDestroy uses to unbind. The client must be
     * built on a thread with a Looper, because mMessenger's handler binds to it.
     */
    public CopterClient(Activity parent) {
        this.parent = parent;
    }

    /**
     * Once a service is bound, registers mMessenger with it through MSG_REGISTER_CLIENT. A failed
     * send is ignored, and mService stays set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
}
