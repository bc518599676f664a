/*
 * Base activity for the ghost flight screens that links the shared copter client, the phone's GPS
 * and motion sensors, and a web page that draws the UI. Telemetry callbacks from the client
 * (heartbeat, sysStatus, gpsStatus, attitude, hudInfo) become "javascript:" call strings built by
 * getMessage, which are posted on EventBus as SEND_MESSAGE_TO_UI events. User commands such as
 * lock, takeOff, RTL, setChannel and follow go the other way into copterClient. Most state is
 * static, so every subclass instance shares it: listener registration, the processing thread,
 * flight totals, firmware-version polling and follow mode. The heartbeat callback drives version
 * reads, the low-battery return warning, PID reads and the end-of-flight upload, while
 * ProcessingThread counts flight time and detects heartbeat loss.
 */
package com.app.ehang.copter.activitys.ghost.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.app.ehang.copter.R;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.HomePage2Activity;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CompassBean;
import com.app.ehang.copter.bean.Convert_XY;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.SensorOffsetBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.MapUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.SensorFusion;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.file.DebugLogger;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.EhError;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;

/**
 * Implements the copter command interface, the SDK data callbacks and the phone sensor and
 * location listeners in one class. Telemetry callbacks mostly turn values into page calls, and
 * commands first check isConnectBluetooth before touching copterClient.
 */
public class GhostBaseActivity extends BaseActivity implements
        BluetoothAction, DataReceiveEvent, SensorEventListener,GpsStatus.Listener, LocationListener {
    /**
     * Compared with CURRENT_VERSION in Land to choose which landing announcement is spoken.
     */
    protected static final int AVATAR_VERSION = 1;
    protected static final int STANDARD_VERSION = 2;
    /**
     * Shared user settings read by initSetting, setMapType and processing; while it is null all
     * three skip their settings work.
     */
    public static CopterSetting copterSetting = null;
    /**
     * Set by follow to the copter's latitude minus the phone's latitude at the moment following
     * starts.
     */
    public static double Latoffset = 0;
    public static double Longoffset = 0;
    /**
     * Filled by getCompassData with samples whose magnetometer reading moved more than 2 on any
     * axis; compassList2 gets the same filtering from getCompassData2.
     */
    public static List<CompassBean> compassList = new ArrayList<CompassBean>();
    public static List<CompassBean> compassList2 = new ArrayList<CompassBean>();
    /**
     * Updated only by showCameraAck when recording starts or stops, and replayed to the page by
     * initSetting.
     */
    public static boolean photoMode = false;
    /**
     * Sequence value passed to CameraTimer by takePhoto and advanced after each shot.
     */
    public static int photoNumber = 0;
    /**
     * Rewritten in place on every gpsStatus call regardless of satellite count; distance and
     * odometer code read it.
     */
    protected static LatLng CopterLatLng;
    protected static LatLng pTakeoffPosition = null;
    /**
     * Set on unLock when at least 6 satellites are seen, cleared when heartbeat detects a disarm;
     * the base point for showdistance.
     */
    protected static LatLng takeoffLatLng;
    /**
     * Previous point for the flight odometer; unLock clears it so each flight starts a new track.
     */
    protected static LatLng prevLatLng;
    /**
     * Updated only for non-zero coordinates with at least 6 satellites, so it keeps the last good
     * fix.
     */
    static LatLng copterLocation;
    /**
     * Phone fix from updateMapLocation; follow refuses to start while it is null.
     */
    public static LatLng phoneLocation;
    protected static String START_URL = null;
    static LatLng mapLocation;
    /**
     * Together with processingFlag, marks the single running ProcessingThread; its loop stops as
     * soon as this no longer points at it.
     */
    protected static ProcessingThread processingThread = null;
    protected static SensorManager sensorManager = null;
    protected static FlightMode currentMode;
    /**
     * Time of the last heartbeat sent to the page; heartbeat uses it to post at most once per
     * second and processing treats more than 3000 ms without an update as lost link.
     */
    protected static long heartbeatTime = 0;
    /**
     * True while PID gains are still being requested; paired sets it again and clears readPidMap.
     */
    protected static boolean readPID = true;
    protected static Map<String, Float> readPidMap = null;
    protected static boolean processingFlag = false;
    /**
     * One MessageEvent reused by several callbacks: its type and args are overwritten before each
     * post instead of allocating a new event.
     */
    protected static MessageEvent event = new MessageEvent();
    protected static SensorFusion sensorFusion = null;
    /**
     * Must be true for sysStatus to speak the low-battery warning.
     */
    protected static boolean isSay = false;
    protected static Location location = null;
    /**
     * Non-null means the GPS listeners are registered; initGps and
     * unRegisterLocationChangeListener use it as the registration flag.
     */
    protected static LocationManager locationManager = null;
    /** The ghost screen whose GPS and sensor listeners are registered; only it releases them. */
    private static GhostBaseActivity listenerOwner = null;
    /**
     * Time of the last unlock request.
     */
    protected static long ArmTime;
    protected CopterUtil copterUtil;
    /**
     * Last satellite count reported by gpsStatus.
     */
    protected int satellite;
    /**
     * Copter yaw from attitude; setChannel(List) subtracts phoneInBear from it to rotate sticks
     * for headless flying.
     */
    public static float copterInBear;
    public static float phoneInBear;
    /**
     * Shared flight-data holder: gpsStatus adds distance, hudInfo raises the height maximum,
     * processing adds seconds, and unLock clears them.
     */
    protected CopterData data = CopterData.getCopterData();
    /**
     * Set from bit 0x100 of the sensor_present value in sysStatus.
     */
    static boolean canTakeoff = false;
    /**
     * reciprocalFlag is true while the takeoff countdown thread runs; countTime is the number it
     * speaks next.
     */
    static boolean reciprocalFlag = false;
    static int countTime = 0;
    /**
     * Firmware version polling: while readVersionFlag is true each heartbeat sends one request,
     * for at most readTimeOut (10) heartbeats.
     */
    static boolean readVersionFlag = true;
    static int readTimeOut = 10;
    /**
     * Time the copter position was last sent to the map, throttling it to once per second.
     */
    static long sendCopterTime = 0;
    /**
     * Blank until FIRMWARE_VERSION is read; takeOff uses a lower satellite threshold while it is
     * blank.
     */
    static String firmwareVersion = null;
    /**
     * Follow-me state toggled by follow and cleared by closeFollowMe.
     */
    public static boolean bFollowMe = false;
    public static DebugLogger logger = new DebugLogger();
    public static List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();
    public static int numSatellite = 0;
    /**
     * Set by the first heartbeat and cleared by processing after 3000 ms of silence.
     */
    private static boolean hasHeartbeat = false;
    /**
     * Last accepted compass sample, shared by both compass callbacks for the change filter.
     */
    private static CompassBean lastCompassValue = null;
    /**
     * Set by subclasses to AVATAR_VERSION or STANDARD_VERSION; 0 here, which Land treats like the
     * standard version.
     */
    protected int CURRENT_VERSION = 0;
    /**
     * Time flight time was last incremented in processing.
     */
    protected long flyTimeInterval = 0;
    private int disConnectionCount = 0;
    /**
     * Last time autoRTL checked the remaining-time margin; checks run at most every 15 seconds.
     */
    long autoRTLTime;
    /**
     * Per instance, so the SDK version check runs once for each activity that receives the
     * firmware version.
     */
    private boolean alreadyCheckedSdkVersion = false;
    /**
     * Edge flag for disarm detection: true while armed, and the first disarmed heartbeat
     * afterwards runs the end-of-flight steps and resets it.
     */
    boolean isShowLock = false;
    /**
     * Time of the last low-battery announcement, limiting it to once per minute.
     */
    long speakBatteryTime = 0;
    /**
     * Reused by attitude to build the roll, pitch and yaw argument without a new builder per call.
     */
    private StringBuilder attitudeBuilder = new StringBuilder();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCopterClient();
        if (!(this instanceof HomePage2Activity)) {
            if (locationManager == null) {
                listenerOwner = this;
            }
            initGps();
            initSensor();
        }
    }

    /**
     * Mirrors onCreate: only the activity that registered the listeners releases them here.
     */
    @Override
    public void onBackPressed() {
        // Both unregister methods null the static managers, so the next ghost screen created
        // afterwards registers fresh listeners with itself.
        if (!(this instanceof HomePage2Activity) && listenerOwner == this) {
            listenerOwner = null;
            this.unRegisterSensorManagerListeners();
            this.unRegisterLocationChangeListener();
            System.gc(); // 回收内存
        }
        super.onBackPressed();
    }

    /**
     * Creates a fresh CopterUtil each time but builds the shared copterClient only once, with this
     * activity as its context and as the receiver of data events.
     */
    private void initCopterClient() {
        copterUtil = CopterUtil.newInstance();

        if (copterClient == null) {
            LogUtils.d("实例化 CopterClient");
            copterClient = new CopterClient(this);
            copterClient.SetOnDataReceiveEvent(this);
        }
    }

    // 初始化线程
    protected void initProcessingThread() {
        // Starts at most one processing thread; calling it again while one runs does nothing.
        if (!processingFlag && processingThread == null) {
            processingFlag = true;
            processingThread = new ProcessingThread();
            processingThread.start();
        }
    }

    /**
     * Does not interrupt the thread; its loop sees the cleared flag or the null reference after
     * the current 50 ms sleep and exits.
     */
    protected void destroyProcessingThread() {
        processingFlag = false;
        processingThread = null;
    }

    // 初始化传感器
    protected void initSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorFusion = new SensorFusion();
            sensorFusion.setMode(SensorFusion.Mode.FUSION);
            registerSensorManagerListeners();
        }
    }

    /**
     * Registers accelerometer, gyroscope and magnetometer at game rate; events arrive in
     * onSensorChanged, which is empty in this class.
     */
    public void registerSensorManagerListeners() {
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
    }// 取消传感器

    /**
     * Clears the fusion data as well as the listeners, and nulls the manager so initSensor can
     * register again later.
     */
    protected void unRegisterSensorManagerListeners() {
        if (sensorManager != null) {
            LogUtils.d("unregisterListener 传感器");
            sensorManager.unregisterListener(this);

            if (sensorFusion != null) {
                sensorFusion.clearData();
                sensorFusion = null;
            }
            sensorManager = null;
        }
    }

    //     打开 Gps
    private void OpenGPS() {
        // Asks the user to enable location; the positive button opens the system location settings
        // with request code 0, the negative one just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.setting_page_prompt_text));
        builder.setMessage(getString(R.string.pls_open_the_gps_text));
        builder.setPositiveButton(getString(R.string.go_to_open_the_gps_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                });
        builder.setNegativeButton(getString(R.string.not_open_the_gps_text), null);
        builder.show();
    }

    /**
     * Converts the phone fix with AntiLatLng and sends longitude first, e.g. a converted point
     * 22.5, 113.9 becomes "javascript:showmylocation(113.9,22.5)". A null location is ignored.
     */
    protected void updateMapLocation(Location location) {
        if (location != null) {
            phoneLocation = new LatLng(
                    location.getLatitude(), location.getLongitude());
            LatLng mapPhoneLocation = MapUtil.getInstance().AntiLatLng(phoneLocation);
            String message = getMessage("showmylocation", mapPhoneLocation.longitude
                    + "," + mapPhoneLocation.latitude, true);
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI, message));
        }
    }

    /**
     * Replays saved state to a freshly loaded page. Unit codes are Meter 0, Kilometer 1, Foot 2;
     * environment is only sent for Indoor; gimbal heading is 1 for three-axis and 0 for two-axis;
     * gimbal pitch is 1 for the scroll bar and 0 for glasses. Mode, Bluetooth, heartbeat and photo
     * state are sent even when copterSetting is null, so copterClient must already exist.
     */
    protected void initSetting() {
        // 初始化设置
        if (copterSetting != null) {
            switch (copterSetting.getUnit()) {
                case Meter:
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", 0 + "", true)));
                    break;
                case Kilometer:
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", 1 + "", true)));
                    break;
                case Foot:
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", 2 + "", true)));
                    break;
            }

            if (copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor) {
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setenvironment", 1 + "", true)));
            }

            switch (copterSetting.getGimbalType()) {

                case Triaxial: // 三轴
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", 1 + "", true)));
                    break;
                case Biaxial: // 2轴
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", 0 + "", true)));
                    break;
            }

            if (!isConnectBluetooth()) {
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "", true)));
            }

            switch (copterSetting.getGimbalPitch()) {
                case ScrollBar: // 滚动条
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", 1 + "", true)));
                    break;
                case Glasses: // 眼镜
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", 0 + "", true)));
                    break;
            }

        }
        // 初始化模式
        if (copterClient.armed) {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + copterClient.mode.getValue(), true)));
        }
        // 初始化蓝牙
        if (isConnectBluetooth()) {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        } else {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }
        // 初始化心跳
        if (hasHeartbeat) {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));
        }
        // 初始化拍摄
        if (photoMode) {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                            getMessage("photoMode", "1", true)));
        } else {
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                            getMessage("photoMode", "0", true)));
        }
    }

    @Override
    public void connect(String macAddres) {
        copterClient.connect(macAddres);
    }

    @Override
    public void Reconnect(String macAddres) {
        copterClient.Reconnect(macAddres);
    }

    @Override
    public void Disconnect() {
        copterClient.disconnect();
    }

    @Override
    public void lock() {

        if (isConnectBluetooth()) {
            cleanMode();
            isShowLock = true;
            AvatarThread.isUrgentLoiter = false;
            copterClient.doARM(false);
            VoiceUtil.getInstance().speak(
                    getString(R.string.speak_lock_text));
        }
    }

    @Override
    public void takeOff() {
        if (isConnectBluetooth()) {
            if (StringUtil.isBlank(firmwareVersion)) {
                if (CopterClient.satellites > 5) {
                    takeOffProcessing();
                } else {
                    VoiceUtil.getInstance().speak(
                            getString(R.string.can_not_takeoff_gps_is_not_enough));
                }
            } else {
                if (CopterClient.satellites > 11) {
                    takeOffProcessing();
                } else {
                    VoiceUtil.getInstance().speak(
                            getString(R.string.can_not_takeoff_gps_is_not_enough));
                }
            }
        }
    }

    /**
     * Ignored while a countdown is running. The thread speaks 3, 2, 1 about 1.1 s apart and calls
     * takeoff right after speaking 1, so takeoff comes about 2.2 s after the first number; the
     * page gets the countdown call immediately.
     */
    private void takeOffProcessing() {
        if (!reciprocalFlag) {
            countTime = 3;
            reciprocalFlag = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    while (reciprocalFlag) {
                        VoiceUtil.getInstance().speak(countTime + "");
                        if (countTime <= 1) {
                            reciprocalFlag = false;
                            copterClient.takeoff();
                        }
                        countTime--;
                        try {
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                            getMessage("countdown", "", true)));
        }
    }

    @Override
    public void RTL() {

        if (isConnectBluetooth()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.RTL, !(this instanceof AvatarActivity) ? true : false);
            VoiceUtil.getInstance().speak(getString(R.string.speak_rtl_text));
        }
    }

    @Override
    public void Loiter() {
        if (isConnectBluetooth()) {
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity) ? true
                    : false);
            VoiceUtil.getInstance().speak(
                    getString(R.string.speak_Loiter_text));
        }
    }

    @Override
    public void Land() {
        if (isConnectBluetooth()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.LAND, !(this instanceof AvatarActivity) ? true
                    : false);
            if (CURRENT_VERSION == AVATAR_VERSION) {
                VoiceUtil.getInstance().speak(
                        getString(R.string.speak_land_text));
            } else {
                VoiceUtil.getInstance().speak(
                        getString(R.string.speak_land_standard_text));
            }
        }
    }

    /**
     * The waypoint, height, yaw and camera commands below are no-ops in this class.
     */
    @Override
    public void writePoints() {
    }

    @Override
    public void writeTakeOffHeight() {

    }

    @Override
    public void getPoints() {
    }

    @Override
    public void setTheHeight() {

    }

    @Override
    public void setTheYaw() {
    }

    @Override
    public void microControl() {
    }

    @Override
    public void cameraY() {
    }

    @Override
    public void cameraX() {
    }

    @Override
    public void flyTo(LatLng startLatlng) {

        if (isConnectBluetooth()) {
            if (null != startLatlng) {

                closeFollowMe();
                LatLng myLatlng = MapUtil
                        .getInstance().OrgLatLng(startLatlng);

                if (copterClient.alt > 0) {
                    // 调用 SDK 的flyTo方法
                    copterClient.FlyTo(myLatlng.latitude,
                            myLatlng.longitude, copterClient.alt);
                    copterClient.FlyTo(myLatlng.latitude,
                            myLatlng.longitude, copterClient.alt);
                    copterClient.FlyTo(myLatlng.latitude,
                            myLatlng.longitude, copterClient.alt);
                    copterClient.FlyTo(myLatlng.latitude,
                            myLatlng.longitude, copterClient.alt);
                    copterClient.FlyTo(myLatlng.latitude,
                            myLatlng.longitude, copterClient.alt);
                }
            }
        }
    }

    @Override
    public void heartbeat(FlightMode mode, boolean armed) {
        if (!hasHeartbeat) {
            hasHeartbeat = true;
            CopterUtil.newInstance().resetBatteryBuff();
        }
        // 发送心跳
        if (System.currentTimeMillis() - heartbeatTime > 1000) {
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("setheartbeat", "", true));
            EventBus.getDefault().post(event);
            heartbeatTime = System.currentTimeMillis();
        }

        readVersion();

        autoRTL();
        // 读取PID参数
        if (readPID) {
            if (readPidMap == null) {
                readPidMap = CopterSettingFragment.CopterInfo.getReadMap();
            }

            try {
                if (readPidMap.get("RATE_PIT_D") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_D"));
                }
                if (readPidMap.get("RATE_PIT_I") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_I"));
                }
                if (readPidMap.get("RATE_PIT_P") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_P"));
                }
                if (readPidMap.get("RATE_PIT_D") != null && readPidMap.get("RATE_PIT_I") != null && readPidMap.get("RATE_PIT_P") != null) {
                    if (readPidMap.get("RATE_RLL_D") != null && readPidMap.get("RATE_RLL_I") != null && readPidMap.get("RATE_RLL_P") != null) {
                        readPID = false;
                        EventBus.getDefault().post(new MessageEvent(EventType.READ_PID_DONE));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The mode is sent only on the first armed heartbeat or when it changes, not on every
        // beat.
        if (copterClient.armed) {
            if (currentMode == null) {
                currentMode = mode;
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                                getMessage("showmode", mode.getValue() + "", true)));
            } else if (currentMode != mode) {
                currentMode = mode;
                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                                getMessage("showmode", mode.getValue() + "", true)));
            }
            isShowLock = true;

        } else {
            // Runs once per armed-to-disarmed transition: clears mode and takeoff point, tells the
            // page, then uploads the distance, seconds and height collected during the flight.
            if (isShowLock) {
                cleanMode();
                takeoffLatLng = null;

                EventBus.getDefault().post(
                        new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                                getMessage("lockevent", "", true)));
                isShowLock = false;
                int distance = data.getFly_distance();
                int time = data.getFly_time();
                int height = data.getFly_height();
                updateCopterData(distance, time, height);
            }
        }
    }


    /**
     * Needs both times positive. At most every 15 seconds, if remaining minus return time is below
     * 30, e.g. 100 − 80 = 20, the page tip and voice warning are given unless the copter is
     * already in RTL. It only warns and never changes mode.
     */
    private void autoRTL() {
        if (copterClient.remaining_flight_time > 0 && copterClient.return_flight_time > 0) {
            if (System.currentTimeMillis() - autoRTLTime > 15 * 1000) {
                if (copterClient.remaining_flight_time - copterClient.return_flight_time < 30) {
                    if (copterClient.mode != FlightMode.RTL) {

                        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                        event.setArgs(getMessage("show_rtl_tip", "", true));
                        EventBus.getDefault().post(event);
                        // 电量即将即将返航
                        VoiceUtil.getInstance().speak(
                                getString(R.string.low_battery_will_return_home_in_30_seconds));
                    }
                }
                autoRTLTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * With readTimeOut 10, heartbeats 1 to 10 each send a request and the eleventh turns polling
     * off. A FIRMWARE_VERSION reply in getParamValue stops it early and resets the counter.
     */
    private void readVersion() {
        if (readVersionFlag) {
            if (readTimeOut <= 0) {
                readVersionFlag = false;
            } else {
                copterClient.request_read("FIRMWARE_VERSION");
            }
            readTimeOut--;
        }
    }

    /**
     * 上传飞行数据
     *
     * @param flyDistance
     * @param flySecond
     * @param flyHeight
     */
    protected void updateCopterData(final int flyDistance, final int flySecond,
                                    final int flyHeight) {
        // Needs a logged-in user with a simple id. Previously failed uploads are resent first with
        // resend true, so a second failure does not store them again; then the current flight is
        // posted.
        UserBean user = UserBean.getUser();
        if (user != null && !StringUtil.isBlank(user.getSimpleId())) {
            // 先补传上传失败的飞行数据
            for (CopterData failed : CopterData.getUpdateFailedData()) {
                postCopterData(user, failed.getFly_distance(), failed.getFly_time(), failed.getFly_height(), true);
            }
            postCopterData(user, flyDistance, flySecond, flyHeight, false);
        }
    }

    /**
     * A failed upload of a new flight is kept (and added to the local totals); a kept one is
     * dropped once the server has it.
     */
    private void postCopterData(UserBean user, final int flyDistance, final int flySecond,
                                final int flyHeight, final boolean resend) {
            RequestParams params = new RequestParams();
            // The three values are packed by AuthCodeUtil into one body parameter whose key comes
            // from a string resource; the user id is sent alongside in plain form.
            String code = AuthCodeUtil.authCode(flyDistance + "", flySecond + "", flyHeight + "");
            params.addBodyParameter(App.getInstance().getString(R.string.params_keys), code);
            params.addBodyParameter("id", user.getSimpleId());
            EhHttpUtils.post(PropertiesUtils.SET_FLIGHT_TOTAL_URL.value(), params,
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.d("上传飞行数据成功-" + result);
                            // Called on success for both new and resent uploads, with the same
                            // three values that were posted.
                            CopterData.removeUpdateFailedData(flyDistance, flySecond, flyHeight);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            LogUtils.d("上传飞行数据失败-" + msg);
                            if (!resend) {
                                updateFailedCopterData(flyDistance, flySecond, flyHeight);
                            }
                        }
                    });
    }

    /**
     * Stores the failed record, then adds the flight to the local totals, e.g. stored 100, 60, 20
     * plus a flight of 50, 30, 10 gives "150", "90", "30". A missing or non-numeric entry makes
     * parseInt throw NumberFormatException, and then all three totals restart from the new
     * flight's values. The new totals go to data and to GET_COPTER_DATA listeners.
     */
    private void updateFailedCopterData(int flyDistance, int flySecond, int flyHeight) {
        CopterData.writeUpdateFailedData(flyDistance, flySecond, flyHeight);
        Map<String, String> map = CopterData.getLocalCopterData();
        if (map == null) {
            map = new HashMap<String, String>();
        }
        int distance = 0;
        int seconds = 0;
        int height = 0;
        try {
            distance = Integer.parseInt(map.get("distance"));
            seconds = Integer.parseInt(map.get("seconds"));
            height = Integer.parseInt(map.get("height"));
        } catch (NumberFormatException exception) {
            distance = 0;
            seconds = 0;
        }
        map.put("distance", (distance + flyDistance) + "");
        map.put("seconds", (seconds + flySecond) + "");
        map.put("height", (height + flyHeight) + "");
        data.setCopterData(map);
        EventBus.getDefault().post(
                new MessageEvent(EventType.GET_COPTER_DATA, map));
    }

    /**
     * A null mode makes the next armed heartbeat send showmode again.
     */
    protected void cleanMode() {
        currentMode = null;
    }

    /**
     * Builds the page call: getMessage("showbattery", "0.5", true) gives
     * "javascript:showbattery(0.5)", while isNum false quotes the argument, e.g.
     * "javascript:showTime('01:15')".
     */
    protected String getMessage(String method, String arg, boolean isNum) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        if (isNum) {
            builder.append(method).append("(").append(arg).append(")");
        } else {
            builder.append(method).append("('").append(arg).append("')");
        }
        return builder.toString();
    }

    @Override
    public void sysStatus(float voltage, int current_battery,
                          long sensor_present) {

        double bp;
        if (current_battery != 0xFF) {
            bp = current_battery;
        } else {
            bp = copterUtil.getBatteryPercent(voltage);
        }

        if (isSay && (bp < 30 && System.currentTimeMillis() - speakBatteryTime > 1000 * 60)) {
            String text = getString(R.string.speak_current_battery_text);
            VoiceUtil.getInstance().speak(String.format(text, (int) bp + ""));
            speakBatteryTime = System.currentTimeMillis();
        }

        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showbattery", (bp / 100) + "", true));
        EventBus.getDefault().post(event);

        // Mask 0x2F covers bits 0x1, 0x2, 0x4, 0x8 and 0x20; if any is clear, one toast is shown
        // for each clear bit, e.g. 0x2B lacks 0x4 and shows only the compass toast.
        if ((sensor_present & 0x2F) != 0x2F) {

            if ((sensor_present & 0x1) != 0x1) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.Gyroscope_not_working_text));

            }
            if ((sensor_present & 0x2) != 0x2) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.Accelerometer_not_working_text));
            }
            if ((sensor_present & 0x4) != 0x4) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.Compass_not_working_text));
            }
            if ((sensor_present & 0x8) != 0x8) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.Barometer_not_working_text));
            }
            if ((sensor_present & 0x20) != 0x20) {
                ToastUtil.showShortToast(getApplicationContext(), getString(R.string.GPS_not_working_text));
            }
        }
        // canTakeoff follows bit 0x100 on every status message.
        if ((sensor_present & 0x100) == 0x100) {
            canTakeoff = true;
        } else {
            canTakeoff = false;
        }

    }


    @Override
    public void gpsStatus(double lat, double lng, int fix_type, int satellites) {
        this.satellite = satellites;
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        event.setArgs(getMessage("showsatellite", satellites + "", true));
        EventBus.getDefault().post(event);

        if (CopterLatLng == null) {
            CopterLatLng = new LatLng(copterClient.CopterLat, copterClient.CopterLng);
        } else {
            CopterLatLng.latitude = copterClient.CopterLat;
            CopterLatLng.longitude = copterClient.CopterLng;
        }
        // 显示无人机经纬度
        if (lat != 0 && lng != 0 && satellites >= 6) {
            if (copterLocation == null) {
                copterLocation = new LatLng(lat, lng);
            } else {
                copterLocation.latitude = lat;
                copterLocation.longitude = lng;
            }
            // 给地图发送无人机的经纬度
            if (System.currentTimeMillis() - sendCopterTime > 1000) {

                // Only the throttled branch converts coordinates, so the map sees at most one
                // position per second even if fixes arrive faster.
                mapLocation = MapUtil.getInstance().AntiLatLng(copterLocation);
                // 显示飞机在地图上的经纬度
                event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                event.setArgs(getMessage("getlnglat", mapLocation.longitude
                        + "," + mapLocation.latitude, true));
                EventBus.getDefault().post(event);
                sendCopterTime = System.currentTimeMillis();
            }
        }
        // 显示距离起飞点的距离
        if (satellites >= 6) {
            if (takeoffLatLng != null) {
                // 15 is subtracted from the computed distance and the value is shown only from 0
                // to 9999, e.g. 40.7 truncates to 40 and shows 25, while 12 gives −3 and is not
                // shown.
                int distance = (int) copterUtil.CalcDistance(takeoffLatLng, CopterLatLng) - 15;
                if (distance < 10000 && distance >= 0) {
                    event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    event.setArgs(getMessage("showdistance", distance + "", true));
                    EventBus.getDefault().post(event);
                }
            }
        }
        // 记录飞行里程
        if (satellites >= 6) {
            // While armed, each good fix adds the truncated distance from the previous fix, e.g.
            // 3.8 adds 3; a result of 0 is skipped but the previous point still moves forward.
            if (copterClient.armed) {
                if (CopterLatLng != null) {
                    if (prevLatLng == null) {
                        prevLatLng = new LatLng(CopterLatLng.latitude, CopterLatLng.longitude);
                    } else {
                        int d = (int) copterUtil.CalcDistance(prevLatLng, CopterLatLng);
                        if (d > 0) {
                            data.setFly_distance(data.getFly_distance() + d);
                        }
                        prevLatLng = new LatLng(CopterLatLng.latitude, CopterLatLng.longitude);
                    }
                }
            }
        }
    }

    /**
     * Converts the takeoff point with AntiLatLng, keeps it in pTakeoffPosition, and sends
     * longitude first like other map calls.
     */
    private void showTakeoffLocation(LatLng takeoffLocation) {
        pTakeoffPosition = MapUtil.getInstance().AntiLatLng(takeoffLocation);
        EventBus.getDefault().post(
                new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage(
                        "showtakeoffpoint", pTakeoffPosition.longitude + ","
                        + pTakeoffPosition.latitude, true)));
    }

    /**
     * The UI expects roll, pitch, yaw. Yaw is also kept for the headless rotation.
     */
    @Override
    public void attitude(float roll, float pitch, float yaw) {
        event.setEventType(EventType.SEND_MESSAGE_TO_UI);
        // The builder is reused, so it must be emptied before each message.
        attitudeBuilder.setLength(0);
        event.setArgs(getMessage("copter_3d", attitudeBuilder.append(roll).append(",").append(pitch).append(",").append(yaw).toString(), true));
        EventBus.getDefault().post(event);

        copterInBear = yaw;
    }

    @Override
    public void hudInfo(float airspeed, float groundspeed, float altitude,
                        float climb, int heading, int throttle) {
        if (copterClient.armed) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showspeed",
                    groundspeed + "", true)));
            EventBus.getDefault().post(
                    new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                            getMessage("showheight", Math.round(altitude) + "", true)));

            if (copterClient.armed && data.getFly_height() < altitude) {
                data.setFly_height((int) altitude);
            }
        }
    }

    @Override
    public void channels(short chan1_raw, short chan2_raw, short chan3_raw,
                         short chan4_raw, short chan5_raw, short chan6_raw, short chan7_raw,
                         short chan8_raw) {

    }

    @Override
    public void getWpCount(short wpcount) {

    }

    @Override
    public void getWP(short seq, Locationwp currentLocationwp) {
        Parameter parameter = new Parameter(
                Parameter.Type.WAY_POINT, seq + "", currentLocationwp);
        EventBus.getDefault().post(
                new MessageEvent(EventType.GET_PARAMETER, parameter));
    }

    @Override
    public void setAltHold() {

        if (isConnectBluetooth()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.ALT_HOLD, !(this instanceof AvatarActivity) ? true
                    : false);
            VoiceUtil.getInstance().speak(
                    getString(R.string.speak_AltHold_text));
        }
    }

    @Override
    public void setChannel(Command.Channel channel) {
        if (channel != null) {
            if (isConnectBluetooth()) {
                if (copterClient.armed) {
                    switch (channel) {
                        case ch1:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch1out = (short) channel.getValue();
                            }
                            break;
                        case ch2:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch2out = (short) channel.getValue();
                            }
                            break;
                        case ch3:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                // 油门只在定高、定点模式下生效
                                if (copterClient.mode == FlightMode.ALT_HOLD
                                        || copterClient.mode == FlightMode.LOITER) {
                                    if (channel.getValue() >= 1495 && channel.getValue() <= 1505) {
                                        copterClient.ch3out = 1500;
                                    } else {
                                        copterClient.ch3out = (short) channel.getValue();
                                    }
                                }
                            }
                            break;
                        case ch4:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch4out = (short) channel.getValue();
                            }
                            break;
                        case ch6:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch6out = (short) channel.getValue();
                            }
                            break;
                        case ch7:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch7out = (short) channel.getValue();
                            }
                            break;
                        case ch8:
                            if (channel.getValue() >= 1100
                                    && channel.getValue() <= 1900) {
                                copterClient.ch8out = (short) channel.getValue();
                            }
                            break;
                    }
                } else {
                    if (channel == Command.Channel.ch6) {
                        copterClient.ch6out = (short) channel.getValue();
                    } else if (channel == Command.Channel.ch7) {
                        copterClient.ch7out = (short) channel.getValue();
                    }
                }
            }
        }
    }

    @Override
    public void setChannel(List<Command.Channel> channel) {

        // Only the pair ch1, ch2 is handled; any other list is ignored. ch2 is passed as X and
        // ch1 as Y.
        if (channel.size() == 2 && channel.contains(Command.Channel.ch1) && channel.contains(Command.Channel.ch2)) {
            // The stick values are read from the ch1 and ch2 enum constants themselves, so the
            // list only decides whether this branch runs.
            Command.Channel ch1 = Command.Channel.ch1;
            Command.Channel ch2 = Command.Channel.ch2;
            // Both sticks within 1495 to 1505 count as centred and send exact 1500, 1500 without
            // rotation.
            if (ch1.getValue() >= 1495 && ch1.getValue() <= 1505 && ch2.getValue() >= 1495
                    && ch2.getValue() <= 1505) {
                copterClient.SetChannel12(1500, 1500);
            } else {

                // Rotation angle in degrees, e.g. copter yaw 90 and phone bearing 0 give 0,
                // leaving the stick unrotated.
                double noheadAngle = (copterInBear - phoneInBear) - 90;
                Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
            }
        }
    }

    /**
     * Rotates a stick vector around 1500 and clamps each axis to 1250 to 1750. Trace: X 1700, Y
     * 1500, angle 0 gives offset (200, 0), radius 200, stick angle 0, so temp_x is 200 and temp_y
     * truncates to 0, returning 1700, 1500. With angle 90 the same input gives temp_x 0 and temp_y
     * −200, returning 1500, 1300.
     */
    protected Convert_XY NoheadConvert(int X, int Y, double angle) {

        int temp_x;
        int temp_y;

        // 以1500为中心
        X = X - 1500;
        Y = Y - 1500;

        double Hypotenuse = Math.sqrt(X * X + Y * Y);

        double angle_Stick = Math.atan2(Y, X);
        double angle_Center = angle / 180 * Math.PI - angle_Stick;
        temp_x = (int) (Math.cos(angle_Center) * Hypotenuse);
        temp_y = (int) (Math.sin(angle_Center - Math.PI) * Hypotenuse);

        if (temp_x < -250) temp_x = -250;
        if (temp_x > 250) temp_x = 250;

        if (temp_y < -250) temp_y = -250;
        if (temp_y > 250) temp_y = 250;

        Convert_XY result = new Convert_XY();
        result.X = temp_x + 1500;
        result.Y = temp_y + 1500;
        return result;
    }

    @Override
    public void setLoiter() {

        if (isConnectBluetooth()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity) ? true
                    : false);
            VoiceUtil.getInstance().speak(
                    getString(R.string.speak_gps_Loiter_text));
        }
    }

    /**
     * Only acts while following: centres ch1 and ch2 and tells the page that follow is off, along
     * with the current mode.
     */
    protected void closeFollowMe() {
        if (bFollowMe) {
            bFollowMe = false;
            copterClient.ch1out = 1500;
            copterClient.ch2out = 1500;
            EventBus.getDefault()
                    .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", 0 + "", true)));
            EventBus.getDefault()
                    .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", copterClient.mode.getValue() + "", true)));
        }
    }

    @Override
    public void unLock() {
        if (isConnectBluetooth()) {
            data.cleanData();
            prevLatLng = null;
            ArmTime = System.currentTimeMillis();
            if (copterClient.satellites >= 6) {
                takeoffLatLng = new LatLng(copterClient.CopterLat, copterClient.CopterLng);
                showTakeoffLocation(takeoffLatLng);
            }
            AvatarThread.isUrgentLoiter = false;
            copterClient.doARM(true, new OnSdkCallback() {

                @Override
                public void onSuccess() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success));
                }

                @Override
                public void onFailure() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_failure));
                }
            });
        }
    }

    /**
     * Turns a page URL into a Command. Every occurrence of the command_key string is removed, then
     * text before a single "?" is the enum name, e.g. "flyto?lat=22.5&lng=113.9" gives flyto with
     * a point of 22.5, 113.9. A blank code, a code without the key, or an unknown name returns
     * null; with more than one "?" the whole remainder is used as the name.
     */
    protected Command getCommand(String code) {
        Command command = null;

        if (StringUtil.isBlank(code)) {
            return command;
        }

        String key = getString(R.string.command_key);
        if (!code.contains(key)) {
            return command;
        }

        String tempCode = code.replace(key, "");

        String commandCode = null;

        String[] stringByJsParameters = null;

        if (tempCode.indexOf("?") != -1) {
            stringByJsParameters = tempCode.split("[?]");
        }

        if (stringByJsParameters != null && stringByJsParameters.length == 2) {
            commandCode = stringByJsParameters[0];
        } else {
            commandCode = tempCode;
        }


        // EnumUtils.getEnum returns null instead of throwing for names that are not Command
        // constants.
        command = EnumUtils.getEnum(Command.class, commandCode);

        if (command != null) {
            // 获取 去飞行点 命令
            if (command == Command.flyto) {
                if (stringByJsParameters != null && stringByJsParameters.length == 2) {
                    Map<String, String> map = StringUtil.URLRequest(stringByJsParameters[1]);

                    if (map.get("lat") != null && map.get("lng") != null) {
                        BigDecimal bdLat = new BigDecimal(map.get("lat"));
                        BigDecimal bdLng = new BigDecimal(map.get("lng"));
                        double lat = bdLat.doubleValue();
                        double lng = bdLng.doubleValue();
                        LatLng latlng = new LatLng(lat, lng);
                        // The point and channel map are stored on the enum constant, which is
                        // shared by every caller and keeps them until overwritten.
                        command.setFlyToPoint(latlng);
                    }
                }
            }


            if (stringByJsParameters != null && stringByJsParameters.length == 2) {
                Map<String, String> map = StringUtil.URLRequest(stringByJsParameters[1]);
                command.setChannel(map);
            }
        }
        return command;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void getParamValue(String key, float value) {
        if (StringUtil.equals(key, "FIRMWARE_VERSION")) {
            firmwareVersion = copterUtil.getFirmwareVersion(value);
            if (!alreadyCheckedSdkVersion) {
                alreadyCheckedSdkVersion = true;
                VersionUpdateActivity.checkSdkVersion(this, value);
            }
            readVersionFlag = false;
            readTimeOut = 10;
            PreferenceUtil.putString("FIRMWARE_VERSION", firmwareVersion);
        } else {
            Parameter parameter = new Parameter(Parameter.Type.PARAMETER, key, value);
            EventBus.getDefault().post(
                    new MessageEvent(EventType.GET_PARAMETER, parameter));
        }
    }

    /**
     * Called when the heartbeat is lost, so polling restarts with 10 tries on the next link.
     */
    protected void cleanFirmwareVersion() {
        readVersionFlag = true;
        readTimeOut = 10;
        firmwareVersion = null;
        PreferenceUtil.putString("FIRMWARE_VERSION", null);
    }

    @Override
    public void paired() {
        EventBus.getDefault().post(
                new MessageEvent(EventType.PAIR_SUCCESS));
        readPID = true;
        readPidMap = null;
        VoiceUtil.getInstance().speak(
                getString(R.string.speak_Paired_success_text));
    }

    @Override
    public void getCompassData(short xacc, short yacc, short zacc, short xmag,
                               short ymag, short zmag) {

        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);

        if (lastCompassValue == null
                || Math.abs(lastCompassValue.xmag - xmag) > 2
                || Math.abs(lastCompassValue.ymag - ymag) > 2
                || Math.abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList.add(tmp);
            // 广播到事件中心
            EventBus.getDefault().post(
                    new MessageEvent(EventType.GET_COMPASS_DATA, tmp));
        }

    }

    @Override
    public void getSensorOffsets(float mag_ofs_x, float mag_ofs_y,
                                 float mag_ofs_z) {
        EventBus.getDefault().post(
                new MessageEvent(EventType.GET_SENSOR_OFFSET, new SensorOffsetBean(mag_ofs_x, mag_ofs_y, mag_ofs_z)));
    }

    @Override
    public void follow() {
        if (bFollowMe) {
            bFollowMe = false;
            copterClient.ch1out = 1500;
            copterClient.ch2out = 1500;
            setLoiter();
            EventBus.getDefault()
                    .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", 0 + "", true)));
            EventBus.getDefault()
                    .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", copterClient.mode.getValue() + "", true)));
            VoiceUtil.getInstance().speak(
                    getString(R.string.stop_follow_text));
        } else {
            if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (phoneLocation != null) {

                    if (copterClient.throttle > 0 && copterClient.alt > 2) {

                        Latoffset = copterClient.CopterLat - phoneLocation.latitude;
                        Longoffset = copterClient.CopterLng - phoneLocation.longitude;

                        copterClient.ch1out = 1500;
                        copterClient.ch2out = 1500;
                        copterClient.ch3out = 1500;
                        copterClient.ch4out = 1500;
                        bFollowMe = true;
                        EventBus.getDefault()
                                .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", 1 + "", true)));
                        EventBus.getDefault()
                                .post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", copterClient.mode.getValue() + "", true)));
                        VoiceUtil.getInstance().speak(
                                getString(R.string.start_follow_text));
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.less_than_2_meters_can_not_follow),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.mobile_positioning_failure_can_not_follow),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                OpenGPS();
            }

        }
    }


    /**
     * Registers only when no manager exists. The last GPS fix is stored in location but not sent
     * to the page; updates are requested with 1 ms minimum time and 0 distance from the best
     * enabled provider for the criteria.
     */
    protected void initGps() {
        if (locationManager == null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置为最大精度
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH); // 设置为高耗电
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

            criteria.setPowerRequirement(Criteria.POWER_HIGH); // 设置为高耗电
            criteria.setSpeedRequired(true);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            String provider = locationManager.getBestProvider(criteria, true);
            locationManager.requestLocationUpdates(provider, 1, 0, this);
            locationManager.addGpsStatusListener(this);
        }
    }

    /**
     * Nulling the manager lets initGps register again for a later screen.
     */
    public void unRegisterLocationChangeListener() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
            locationManager = null; // 清空资源
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateMapLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        updateMapLocation(location);
    }

    /**
     * All three statuses are matched but nothing is done with them.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
        switch (status) {
            case LocationProvider.AVAILABLE:
                break;
            case LocationProvider.OUT_OF_SERVICE:
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                break;
        }
    }

    /**
     * Calls processing about every 50 ms; it stops when processingFlag is cleared or when
     * processingThread points at a different thread.
     */
    protected class ProcessingThread extends Thread {
        @Override
        public void run() {

            while (processingFlag && processingThread == this) {
                processing();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While armed, flight time grows by one second per tick that is more than 1000 ms after the
     * last step and is sent as mm:ss, e.g. 75 gives "01:15". More than 3000 ms without a heartbeat
     * clears link state and restarts version polling. With the glasses gimbal setting, ch7out is
     * forced to 0 on every tick.
     */
    protected void processing() {
        long currentTimeMillis = System.currentTimeMillis();
        // 飞行时间显示
        if (copterClient.armed) {
            if (currentTimeMillis - flyTimeInterval > 1000) {
                data.setFly_time(data.getFly_time() + 1);
                flyTimeInterval = System.currentTimeMillis();

                int minute = data.getFly_time() / 60;
                int second = data.getFly_time() % 60;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTime",
                        (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second), false)));
            }
        }

        // 心跳超时，清除心跳状态
        if (hasHeartbeat) {
            if (currentTimeMillis - heartbeatTime > 3000) {
                hasHeartbeat = false;
                cleanFirmwareVersion();
            }
        }


        if (copterSetting != null) {// 用户配置
            CopterSetting.GimbalPitch gimbalPitch = copterSetting.getGimbalPitch();
            if (gimbalPitch != null) {
                switch (gimbalPitch) {
                    case ScrollBar:// 滚动条

                        break;
                    case Glasses:// 眼镜


                        if (copterClient != null) {
                            copterClient.ch7out = 0;
                        }
                        break;
                }
            }
        }
    }

    /**
     * These helpers only speak a fixed announcement from string resources.
     */
    protected void lowHeight() {// 低空
        VoiceUtil.getInstance().speak(
                getString(R.string.lowHeight_text));
    }

    protected void indoorNopPoint() {
        VoiceUtil.getInstance().speak(
                getString(R.string.indoorNopPoint_text));
    }

    protected void indoorNoPause() {
        VoiceUtil.getInstance().speak(
                getString(R.string.indoorNoPause_text));
    }

    protected void indoorNoGPS() {// 室内-无GPS信号
        VoiceUtil.getInstance().speak(
                getString(R.string.indoorNoGPS_text));
    }

    protected void skyLock() { // 天线锁定，无法与基站通讯
        VoiceUtil.getInstance().speak(
                getString(R.string.skyLock_text));
    }

    protected void lowSatelliteGPS() { // 卫星少于6枚，提醒您是否使用GPS模式？
        VoiceUtil.getInstance().speak(
                getString(R.string.lowSatelliteGPS_text));
    }

    protected void lowSatelliteFly() { // 有GPS但卫星太少，安全起见请不要飞行！
        VoiceUtil.getInstance().speak(
                getString(R.string.lowSatelliteFly_text));
    }

    protected void lowBattery() { // 电量太低请及时降落
        VoiceUtil.getInstance().speak(
                getString(R.string.lowBattery_text));
    }

    protected void pleaseCancelHover() {  //  请退出盘旋模式
        VoiceUtil.getInstance().speak(
                getString(R.string.please_cancel_hover_text));
    }


    protected void indoorNoTakeoff() { // 0 枚卫星，无法起飞
        VoiceUtil.getInstance().speak(
                getString(R.string.indoor_No_Takeoff_text));
    }

    /***
     * 二代数据
     *
     * @param xacc
     * @param yacc
     * @param zacc
     * @param xmag
     * @param ymag
     * @param zmag
     */
    @Override
    public void getCompassData2(short xacc, short yacc, short zacc,
                                short xmag, short ymag, short zmag) {
        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);

        if (lastCompassValue == null
                || Math.abs(lastCompassValue.xmag - xmag) > 2
                || Math.abs(lastCompassValue.ymag - ymag) > 2
                || Math.abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList2.add(tmp);

        }

    }


    /**
     * 设置地图图层
     */
    protected void setMapType() {
        if (copterSetting != null) {
            switch (copterSetting.getMapType()) {
                case _2dMap:
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 2 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 2 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 2 + "", true)));
                    break;
                case _3dMap:
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 3 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 3 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 3 + "", true)));
                    break;
                case SatelliteMap:// 卫星地图
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 1 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 1 + "", true)));
                    EventBus.getDefault().post(
                            new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", 1 + "", true)));
                    break;
            }
        }
    }

    @Override
    public void setModeTimeout(FlightMode mode) {

    }

    @Override
    public void setChannelTimeout() {

    }

    @Override
    public void getStatusText(String text) {

    }



    @Override
    public void onError(EhError error) {
        switch (error) {
            default:
                break;
        }
    }

    @Override
    public void getCommandAck(short cmd, int result, int progression) {

    }

    @Override
    public void getCameraAck(final boolean camera_trigger_type, final int timer_interval,
                             final boolean sucessful_capturef) {
        // CopterClient reports this from its camera timer thread; toasts and the page need the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCameraAck(camera_trigger_type, timer_interval, sucessful_capturef);
            }
        });
    }

    /**
     * A photo trigger only toasts success or failure. For video, success with interval 0 means
     * stopped and 1 means started, both updating the page and photoMode; a failed video command
     * tells the page photoMode 0 but leaves the photoMode field unchanged.
     */
    private void showCameraAck(boolean camera_trigger_type, int timer_interval, boolean sucessful_capturef) {
        if (camera_trigger_type) {
            if (sucessful_capturef) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.take_photo_successfully_text);
            } else {
                ToastUtil.showLongToast(getApplicationContext(), R.string.taking_photo_failure_text);
            }
        } else {
            if (sucessful_capturef) {
                if (timer_interval == 0) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.stop_recording_text);
                    event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    event.setArgs(getMessage("photoMode", "0", true));
                    EventBus.getDefault().post(event);
                    photoMode = false;
                } else if (timer_interval == 1) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.start_recording_text);
                    event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    event.setArgs(getMessage("photoMode", "1", true));
                    EventBus.getDefault().post(event);
                    photoMode = true;
                }
            } else {
                event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                event.setArgs(getMessage("photoMode", "0", true));
                EventBus.getDefault().post(event);
                ToastUtil.showLongToast(getApplicationContext(), R.string.recording_failure_text);
            }
        }
    }

    /**
     * Interval 0 here and 1 in startVideo match the stop and start codes that showCameraAck
     * expects.
     */
    protected void stopVideo() {
        if (isConnectBluetooth()) {
            copterClient.CameraTimer(false, 0);
        }
    }

    protected void startVideo() {
        if (isConnectBluetooth()) {
            copterClient.CameraTimer(false, 1);
        }
    }

    /**
     * The current number is sent, then advanced: 0, 1, …, 201, then the reset to 0 and the
     * increment make the next shot use 1.
     */
    protected void takePhoto() {
        if (isConnectBluetooth()) {
            copterClient.CameraTimer(true, photoNumber);

            if (photoNumber > 200) {
                photoNumber = 0;
            }

            photoNumber++;
        }
    }
}
