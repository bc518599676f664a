/*
 * Application object that sets up global state at start-up: properties, a static self-reference, a
 * cache map, a CopterUtil worker thread, optional auto-login, a crash handler and a background
 * extraction of bundled HTML assets. It also watches Bluetooth in two ways. A broadcast receiver
 * reacts to ACL connect and disconnect events. A timer polls every two seconds to auto-connect the
 * copter client and to catch connection changes the receiver missed. The two paths share volatile
 * flags so that each connection change produces only one toast.
 */
package com.app.ehang.copter.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.BluetoothHelper;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.file.ZipUtility;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {

    /**
     * Assigned in onCreate. getInstance returns null before that point, or if property loading
     * throws first.
     */
    public static App context;
    private Map<String, Object> cache = null;
    /**
     * Foreground state seen on the previous timer tick. It starts true so that a first tick in the
     * background still shuts down connecting.
     */
    private boolean isForeground = true;
    private BroadcastReceiver bluetoothReceiver;
    private Timer timer;
    /**
     * Set through enableAutoConnectBluetooth. It gates only the timer's auto-connect, not the
     * receiver.
     */
    private boolean canConnect = true;
    /**
     * Written by the receiver on the main thread and by the timer on its own thread, which is why
     * these flags are volatile.
     */
    private volatile boolean isConnected = false;
    private static String HTML_PATH;
    /**
     * Set by the receiver after it shows a toast. The timer reads and clears it to avoid showing
     * the same toast twice.
     */
    private volatile boolean alreadyThoastSuccess = false;
    private volatile boolean alreadyThoastDisconnect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            // If this throws IOException, every later step in onCreate is skipped, including
            // setting context and starting the Bluetooth listener.
            PropertiesUtils.initProperties(this, PropertiesUtils.CONFIG_PRODUCTION);


            context = (App) getApplicationContext();

            cache = new HashMap<String, Object>();

            CopterUtil.newInstance().initThread();

            //如果用户勾选了自动登录
            autoLogin();

            startBluetoothListener();

            // The crash handler is installed only in non-debuggable builds.
            if (!CopterUtil.newInstance().isApkDebugable()) {
                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(getApplicationContext());
            }

            // Extraction runs off the main thread, so start-up does not wait on the zip.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(getHtmlPath());
                        if (!file.exists()) {
                            file.mkdir();
                            ZipUtility.unzipDir(getAssets().open("html/html.zip"), getHtmlPath());
                        } else {
                            // Counts only top-level entries. Any count other than 99, for example
                            // 40 left by a partial extraction, triggers a full re-extraction over
                            // the directory.
                            if (file.list().length != 99) {
                                ZipUtility.unzipDir(getAssets().open("html/html.zip"), getHtmlPath());
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Computed once and cached in a static field, so every later call returns the same files-dir
     * path.
     */
    public String getHtmlPath() {
        if (HTML_PATH == null) {
            HTML_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/html";
        }
        return HTML_PATH;
    }

    /**
     * Expects the stored ID to hold two space-separated parts. For example "123 alice" logs in as
     * ID "123" and then calls getLoginPW with "alice" and the saved password if both are
     * non-blank. An ID with no space, or one that splits into more than two parts, does nothing.
     */
    private void autoLogin() {
        boolean isAutoLogin = PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false);
        if (isAutoLogin) {

            UserBean user = UserBean.getUser();
            if (user != null) {
                if (user.getId().indexOf(" ") != -1) {
                    String[] arr = user.getId().split(" ");
                    if (arr.length == 2) {
                        UserBean dbUser = new UserBean();
                        dbUser.setId(arr[0]);
                        dbUser.setPassword(user.getPassword());

                        CopterUtil.newInstance().login(dbUser);

                        String userName = arr[1];
                        String pw = PreferenceUtil.getString("USER_LOGIN_PW_KEY");

                        if (!StringUtil.isBlank(userName) && !StringUtil.isBlank(pw)) {
                            CopterUtil.newInstance().getLoginPW(userName, pw);
                        }

                    }
                }
            }
        }

    }

    /**
     * True allows the timer to auto-connect; false stops further attempts without dropping a
     * current link.
     */
    public void enableAutoConnectBluetooth(boolean b) {
        LogUtils.d("是否停止 ： " + b);
        canConnect = b;
    }

    public void startBluetoothListener() {

        //如果用户的蓝牙没有打开,那么就直接打开
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    LogUtils.d("connect success broadcast==");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // The address becomes the timer's auto-connect target via
                        // getNextAutoConnect.
                        BluetoothHelper.saveNextAutoConnectBt(device.getAddress());
                    }

                    alreadyThoastSuccess = true;
                    ToastUtil.showShortToast(getApplicationContext(), getString(R.string.connect_bluetooth_success_text));
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                    LogUtils.d("connect disconnect broadcast==");

                    ToastUtil.showShortToast(getApplicationContext(), getString(R.string.bluetooth_disconnection_text));

                    EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, "0"));

                    // Clearing isConnected here keeps the timer's disconnect branch from firing
                    // again for this change. The flag set next stays true until the timer next
                    // sees a connection.
                    isConnected = false;
                    alreadyThoastDisconnect = true;
                }
            }
        };

        this.registerReceiver(bluetoothReceiver, filter);

        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                //如果当前页面从前台变成后台,那么就停止连接
                if (isForeground && !CommonUtils.isAppForeground() && GhostBaseActivity.copterClient != null) {
                    GhostBaseActivity.copterClient.shutDownConnectExecutor();
                }
                isForeground = CommonUtils.isAppForeground();

                // While allowed, in the foreground, with a client that is not connected, this
                // retries the saved non-blank MAC on every two-second tick.
                if (canConnect && CommonUtils.isAppForeground() && GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected()) {
                    String mac = BluetoothHelper.getNextAutoConnect();
                    if (!StringUtil.isTrimEmpty(mac)) {
                        GhostBaseActivity.copterClient.connect(mac);
                    }
                }


                // Detects connection changes by polling. isConnected flips only on a real change,
                // and each toast is skipped once if the receiver already showed it.
                if (!isConnected && GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isConnected()) {
                    isConnected = true;
                    // Reading and then clearing the flag means the receiver's toast suppresses
                    // exactly one timer toast.
                    boolean shown = alreadyThoastSuccess;
                    alreadyThoastSuccess = false;
                    alreadyThoastDisconnect = false;
                    // The toast is posted to the current activity's UI thread because the timer
                    // thread cannot touch views. It is skipped when no activity is current.
                    final Activity activity = BaseActivity.currentActivity;
                    if (!shown && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToast(activity, getString(R.string.connect_bluetooth_success_text));
                            }
                        });
                    }
                } else if (isConnected && GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected()) {
                    isConnected = false;
                    boolean shown = alreadyThoastDisconnect;
                    alreadyThoastDisconnect = false;
                    final Activity activity = BaseActivity.currentActivity;
                    if (!shown && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToast(activity, getString(R.string.bluetooth_disconnection_text));
                            }
                        });
                    }

                    // Posts the same event the receiver sends, so listeners learn of a disconnect
                    // whichever path detected it.
                    EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE, "0"));
                }
            }
        };

        timer = new Timer();
        // The first run comes after 2000 ms, then every 2000 ms, all on the Timer's single
        // background thread.
        timer.schedule(task, 2000, 2000);
    }

    public static App getInstance() {
        return context;
    }

    public Map<String, Object> getCache() {
        return cache;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the receiver registration and stops the polling timer set up in
        // startBluetoothListener.
        unregisterReceiver(bluetoothReceiver);
        timer.cancel();
    }
}
