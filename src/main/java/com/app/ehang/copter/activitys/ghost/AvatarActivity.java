/*
 * Flies the copter from phone motion, with a local HTML page in an XWalkView acting as the control
 * panel. Sensor callbacks fuse accelerometer, gyroscope and magnetometer readings into roll, pitch
 * and bearing in degrees. The periodic processing() pass sends rotation updates to the page. While
 * armed it also queues SensorBean samples for AvatarThread; while disarmed it relays the heading
 * directly. The page talks back by navigating to URLs other than START_URL, which the resource
 * client turns into Command values for HandleCommand. Messages to the page travel as
 * SEND_MESSAGE_TO_UI events on the default EventBus, and nothing reaches the page until the start
 * URL has first finished loading.
 */
package com.app.ehang.copter.activitys.ghost;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.View;
import android.webkit.ValueCallback;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.SensorBean;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * 体感控制界面
 */
public class AvatarActivity extends GhostBaseActivity {

    HandlerThread handlerThread = null;

    @ViewInject(R.id.xwalkWebView)
    XWalkView xWalkWebView;

    boolean canSendMessage = false;

    private float lastPhoneInBearValue = 0;
    long inbearTime = 0;
    long avatarTime = 0;
    boolean pauseSendMessage = false;
    long pauseSendMessageTime = 0;
    boolean isArmed = false;
    private long lastSendRotateTime = 0;

    // 1:已连接 0:未连接 2:初始状态
    private int lastBluetoothStatus = 2;

    XWalkResourceClient client = null;

    boolean isInitSetting = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_avatar);
        // The resource client compares loaded URLs against this exact string, so it decides which
        // navigations are the page itself and which are commands.
        START_URL = "file://" + App.getInstance().getHtmlPath() + PropertiesUtils.AVATAR_HTML.value();
        ViewUtils.inject(this);
        initWebView();//初始化Webapp
        initScreenOn();//初始化息屏参数
        // Falling back to defaults keeps copterSetting non-null, which onPause and initSetting
        // rely on when they call its getters without checks.
        copterSetting = copterUtil.getCopterSetting();
        if (copterSetting == null) {
            copterSetting = CopterSetting.getDefault();
        }
        CURRENT_VERSION = AVATAR_VERSION;
        cleanMode();
    }

    float mRoll;
    float mPitch;

    /**
     * Sensor value changed
     *
     * @param event event to handle
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor type feeds its own part of the fusion, and the angles are then recomputed
        // after any event. Radians become degrees by ×180/π, with roll negated; for example, a
        // fused roll of π/2 becomes mRoll = -90.
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    sensorFusion.calculateAccMagOrientation();
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    break;
            }

            // output the actual data in degrees
            mRoll = (float) -(sensorFusion.getRoll() / Math.PI * 180);
            mPitch = (float) (sensorFusion.getPitch() / Math.PI * 180);
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
        }


    }

    @Override
    protected void processing() {
        super.processing();
        long currentTime = System.currentTimeMillis();

        // Rotation is sent only when the bearing has moved more than 1 degree since the last sent
        // value and at least 80 ms have passed. For example, a last sent value of 10.0 and a
        // current bearing of 10.8 sends nothing; 11.5 after 100 ms is sent and becomes the new
        // reference. Because the reference changes only on a send, slow drift still accumulates
        // until it crosses the threshold.
        if (Math.abs(lastPhoneInBearValue - phoneInBear) > 1 && currentTime - lastSendRotateTime > 80) {
            lastSendRotateTime = currentTime;
            lastPhoneInBearValue = phoneInBear;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                    getMessage("setRotate", "" + phoneInBear, true)));
        }

        //解锁后通知界面
        if (isConnectBluetooth() && CopterClient.armed && !isArmed) {
            // isArmed tracks the previous armed state, so unlockevent is posted once per
            // disarmed-to-armed transition rather than on every pass.
            isArmed = true;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                    getMessage("unlockevent", "1", true)));
        }

        else if (!CopterClient.armed && isArmed) {
            // Clearing the flag on disarm lets the next arming post unlockevent again.
            isArmed = false;
        }
        if (isConnectBluetooth() && CopterClient.armed) {
            // Samples are queued at most once per 50 ms. avatarTime advances even while sending is
            // paused, so resuming does not trigger an immediate burst.
            if (currentTime - avatarTime > 50) {
                if (!pauseSendMessage) {
                    try {
                        if (AvatarThread.Sensor_queue != null) {
                            if (copterSetting != null) {
                                AvatarThread.Sensor_queue.put(new SensorBean(phoneInBear, mRoll, mPitch, copterSetting.getManualMode()));
                            } else {
                                // This branch uses Outdoor when no setting is available.
                                AvatarThread.Sensor_queue.put(new SensorBean(phoneInBear, mRoll, mPitch, CopterSetting.ManualMode.Outdoor));
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                avatarTime = currentTime;
            }
        }
        //未解锁时仍然中继手机朝向
        else if (isConnectBluetooth()) {
            // When connected but not armed, no samples are queued; the heading alone goes straight
            // to the client.
            copterClient.SetMobileOutHead(phoneInBear);
        }

        // This ends the 500 ms hold that pauseSendMessage() starts before each flight command.
        if (pauseSendMessage && currentTime - pauseSendMessageTime > 500) {
            pauseSendMessage = false;
        }
        if (BaseActivity.copterClient != null) {
            // lastBluetoothStatus starts at 2, so the first pass always reports the current
            // Bluetooth state. After that, only changes are posted.
            if (BaseActivity.isConnectBluetooth() && lastBluetoothStatus != 1) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("showBluetooth", "1", true)));
                lastBluetoothStatus = 1;
            }
            else if (!BaseActivity.isConnectBluetooth() && lastBluetoothStatus != 0) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("showBluetooth", "0", true)));
                lastBluetoothStatus = 0;
            }
        }
        if (bFollowMe) {
            try {
                // An empty-string entry is queued on every pass while follow-me is on; only the
                // entry itself is put, with no payload.
                FollowMeThread.Follow_queue.put("");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * 初始化Webview
     */
    private void initWebView() {
        // This turns on remote debugging for every XWalk view in the process, not just this one.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        //开启硬件加速
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        client = new XWalkResourceClient(xWalkWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Only the start page itself is allowed to load. Every other navigation is parsed
                // into a Command, handled, and cancelled by returning true, so the view never
                // leaves the start page.
                if (START_URL.equals(url)) {
                    return false;
                } else {
                    HandleCommand(getCommand(url));
                    return true;
                }
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                if (START_URL.equals(url)) {
                    LogUtils.d("onLoadFinished");
                    // The isInitSetting guard makes this run once, on the first successful load of
                    // the start page. canSendMessage is set before initSetting() because
                    // sendMessage drops everything while it is false.
                    if (!isInitSetting) {
                        isInitSetting = true;
                        canSendMessage = true;
                        initSetting();
                        isSay = true;
                        // This restores the page's paused indicator to match whether AvatarThread
                        // is already in urgent loiter.
                        if (AvatarThread.isUrgentLoiter) {
                            setPaused(true);
                        }
                        else {
                            setPaused(false);
                        }
                    }
                }
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description,
                                            String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
                // Nothing here sets canSendMessage back to true, since the onLoadFinished block
                // runs only once; after an error, messages to the page stay dropped.
                canSendMessage = false;
            }

            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                super.onReceivedSslError(view, callback, error);
                canSendMessage = false;
            }
        };

        xWalkWebView.setResourceClient(client);

        xWalkWebView.load(START_URL, null);

    }

    @Override
    protected void initSetting() {
        super.initSetting();
        // Each setting is forwarded to the page as "1" or "0"; copterSetting is non-null here
        // because onCreate filled in defaults.
        switch (copterSetting.getHorizonType()) {
            case show:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("sethorizon", "1", true)));
                break;
            case hide:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("sethorizon", "0", true)));
                break;
        }

        switch (copterSetting.getPointingMode()) {
            case On:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("setpointtogo", "1", true)));

                break;
            case Off:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI,
                        getMessage("setpointtogo", "0", true)));
                break;
        }

        isSay = true;


    }

    /**
     * 向WebApp发送消息
     *
     * @param message
     */
    protected void sendMessage(String message) {
        // Nothing is sent before the start page has loaded (initSetting then sends the state), nor
        // after a load error.
        if (!canSendMessage) {
            return;
        }
        if (xWalkWebView != null) {
            xWalkWebView.load(message, null);
        }
        else {
            LogUtils.d("xWalkWebView=null");
        }
    }

    /**
     * 暂时停止发送体感控制数据
     */
    private void pauseSendMessage() {
        pauseSendMessage = true;
        pauseSendMessageTime = System.currentTimeMillis();
    }

    /**
     * 处理Web传过来的指令
     *
     * @param command 指令
     */
    private void HandleCommand(Command command) {
        // A null command, which comes from a URL getCommand could not map, is ignored.
        if (command != null) {

            switch (command) {

                case unlock:
                    // Flight commands first call pauseSendMessage(), so processing() queues no
                    // motion samples for 500 ms around the command.
                    pauseSendMessage();
                    unLock();
                    break;
                case takeoff:
                    pauseSendMessage();
                    takeOff();
                    break;
                case lock:
                    //停止发送越控信息
                    pauseSendMessage();
                    lock();
                    break;
                case avatarmodechange5:
                    pauseSendMessage();
                    setLoiter();
                    break;
                case avatarmodechange2:
                    pauseSendMessage();
                    setAltHold();
                    break;
                case setchannel: {
                    // A two-channel list is passed whole, and a single channel is passed as its
                    // element. Lists of any other size are ignored.
                    if (command.getChannels().size() == 2)
                        setChannel(command.getChannels());
                    //脉冲值修改
                    else if (command.getChannels().size() == 1) {
                        setChannel(command.getChannels().get(0));

                    }

                }
                break;
                case rtl:
                    pauseSendMessage();
                    RTL();
                    break;
                case land:
                    pauseSendMessage();
                    Land();
                    break;
                case follow:
                    follow();
                    break;
                //飞向参数
                case flyto:
                    pauseSendMessage();
                    flyTo(command.getFlyToPoint());
                    break;
                case back:
                    back();
                    break;
                case avatarloiter:
                    pauseSendMessage();
                    // This acts as a toggle: if already in urgent loiter and armed, it resumes;
                    // otherwise it pauses. setPaused itself does nothing unless the copter is
                    // armed and not in NORMAL mode.
                    if (AvatarThread.isUrgentLoiter && CopterClient.armed) {
                        setPaused(false);
                    }
                    else {
                        setPaused(true);
                    }
                    break;
                case lowheight:
                    lowHeight();
                    break;
                case skylock:
                    skyLock();
                    break;
                case lowsatellitegps:
                    lowSatelliteGPS();
                    break;
                case lowsatellitefly:
                    lowSatelliteFly();
                    break;
                case lowbattery:
                    lowBattery();
                    break;
                case indoornopoint:
                    indoorNopPoint();
                    break;
                case indoornopause:
                    indoorNoPause();
                    break;
                case indoornogps:
                    indoorNoGPS();
                    break;
                case youcansetmap:
                    setMapType();
                    break;
                case please_cancel_hover:
                    //语音,先取消悬停
                    pleaseCancelHover();
                    break;
                case indoornotakeoff:
                    indoorNoTakeoff();
                    break;
                case stopVideo:
                    stopVideo();
                    break;
                case startVideo:
                    startVideo();
                    break;
                case takePhoto:
                    takePhoto();
                    break;

            }
        }
    }


    /**
     * 处理EventBUS消息事件
     *
     * @param event
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SEND_MESSAGE_TO_UI: {
                // The argument is cast to String without a check, so posting this event type with
                // any other argument type throws here.
                String message = (String) event.getArgs();
                sendMessage(message);
            }
            break;
            case TEST_MESSAGE: {
                String m = (String) event.getArgs();
                ToastUtil.showLongToast(AvatarActivity.this.getApplicationContext(), m);
            }
            break;
        }
        // The base class still sees every event after this class's own handling.
        super.onEventMainThread(event);
    }

    private void back() {
        super.onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // Once the page is initialised, a back press is only forwarded to it as a tip. The
        // activity actually closes when the page replies with the back command, which calls
        // back(). Before initialisation it closes at once.
        if (isInitSetting) {
            event.setEventType(EventType.SEND_MESSAGE_TO_UI);
            event.setArgs(getMessage("special_tips", "back", false));
            EventBus.getDefault().post(event);
        }
        else {
            back();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }

        // The processing thread is recreated, and the copter starts paused on return, so motion
        // control does not resume without a command from the page.
        initProcessingThread();
        setPaused(true);
        isSay = true;
        CURRENT_VERSION = AVATAR_VERSION;
    }

    private void setPaused(boolean isPaused) {
        // Pausing commands loiter and sets isUrgentLoiter, which the page-load and avatarloiter
        // handling read. Resuming only clears the flag and changes no flight mode. In NORMAL mode,
        // or when disarmed, neither branch runs and nothing is posted.
        if (CopterClient.armed && CopterClient.mode != FlightMode.NORMAL) {
            if (isPaused) {
                setLoiter();
                AvatarThread.isUrgentLoiter = true;
                event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                event.setArgs(getMessage("setpaused", "1", true));
                EventBus.getDefault().post(event);
            } else {
                AvatarThread.isUrgentLoiter = false;
                event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                event.setArgs(getMessage("setpaused", "0", true));
                EventBus.getDefault().post(event);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final boolean flag = isScreenOn();
        LogUtils.d("onPause");
        LogUtils.d("activity= flag=" + flag);
        // When armed, processing keeps running while the screen is hidden: indoor mode lands, and
        // other modes pause into loiter. When disarmed, the processing threads are simply shut
        // down.
        if (CopterClient.armed) {
            if (copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor) {
                Land();
            } else {
                setPaused(true);
            }
        } else {
            // 没有解锁,直接关闭所有线程
            destroyProcessingThread();
        }

        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }

        isSay = false;
        LogUtils.d("end onPause");
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean flag;
        // isInteractive is used above API 19 and isScreenOn below it; the result here only feeds
        // the log line in onPause.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            flag = pm.isInteractive();
        } else {
            flag = pm.isScreenOn();
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("onDestroy");
        super.onDestroy();

        // An armed copter is paused into loiter, and page messages are stopped before the view is
        // torn down.
        if (CopterClient.armed) {
            setPaused(true);
            canSendMessage = false;
        }

        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            // Nulling the view makes any later sendMessage call log instead of touching a
            // destroyed view.
            xWalkWebView = null;
        }

        isSay = false;
    }
}
