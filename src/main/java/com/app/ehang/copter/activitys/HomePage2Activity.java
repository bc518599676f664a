/*
 * Runs the home screen: a first-run sequence of a disclaimer dialog and up to five overlay guides,
 * buttons that open the flight, chat, settings, step-counter and help screens or a Bluetooth
 * copter search, and panels updated from events. Guide progress lives in the preference key
 * prefrenceGuideStep. init reads it on each onResume, and the guide skip buttons and guide images
 * advance it. Events handled in onEventMainThread update the flight totals, the unread-message
 * banner, the stored copter setting and the copter image picked from a PID. The processing thread
 * is started in onResume and stopped in onPause and onDestroy.
 */
package com.app.ehang.copter.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.AvatarActivity;
import com.app.ehang.copter.activitys.ghost.StandardActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.activitys.share.activitys.StepsActivity;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.bean.BadgeBean;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.dialog.BluetoothDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.file.IOUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.IOException;
import java.util.Map;

/**
 * 功能：新主界面
 */
public class HomePage2Activity extends GhostBaseActivity {

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * can never exit.
     */
    long exitTime = 0;

    // ----------------控件引用
    @ViewInject(R.id.btn_standard)
    Button btn_standard;
    @ViewInject(R.id.btn_chat)
    Button btn_chat;
    @ViewInject(R.id.bg_earth)
    ImageView bg_earth;
    @ViewInject(R.id.scrollView)
    ScrollView scrollView;
    @ViewInject(R.id.ll_newMessage)
    LinearLayout ll_newMessage;
    @ViewInject(R.id.tv_message_count)
    TextView tv_message_count;
    @ViewInject(R.id.btn_avatar)
    Button btn_avatar;
    @ViewInject(R.id.btn_app_store)
    Button btn_app_store;
    @ViewInject(R.id.btn_search_bluetooth)
    Button btn_search_bluetooth;
    @ViewInject(R.id.tv_total_time)
    TextView tv_total_time;
    @ViewInject(R.id.tv_total_distance)
    TextView tv_total_distance;
    @ViewInject(R.id.tv_total_height)
    TextView tv_total_height;
    @ViewInject(R.id.btn_more_play)
    Button btn_more_play;
    @ViewInject(R.id.btn_camara)
    Button btn_camara;
    @ViewInject(R.id.btn_setting)
    Button btn_setting;

    // ----------------引导页
    @ViewInject(R.id.rlGuide1)
    private RelativeLayout rlGuide1;
    @ViewInject(R.id.rlGuide2)
    private RelativeLayout rlGuide2;
    @ViewInject(R.id.rlGuide3)
    private RelativeLayout rlGuide3;
    @ViewInject(R.id.rlGuide4)
    private RelativeLayout rlGuide4;
    @ViewInject(R.id.rlGuide5)
    private RelativeLayout rlGuide5;
    /**
     * Page of the non-Chinese disclaimer flow: 0 is the English disclaimer, 1 is the second page
     * shown after the first Enter tap.
     */
    private int disclaimerStep = 0;
    @ViewInject(R.id.home_page2_change_copter)
    Button btn_change_copter;

    /**
     * Messages counted since the new-message banner last became visible; reset to 0 each time the
     * banner reappears.
     */
    int unReadMessage = 0;

    /**
     * Static, so it outlives activity recreation within the process; once set, enterApp and its
     * version check don't run again until the process restarts.
     */
    private static boolean isInitial = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page2);
        ViewUtils.inject(this);

        initView();
    }
    private void init() {

        // Highest step that still needs showing; with chat switched off the fifth guide is
        // dropped, so the limit is 5. Example: chat off and stored step 6 gives 6 > 5, so the
        // guides count as done and enterApp runs once.
        int maxStep = 6;

        if (!Boolean.valueOf(PropertiesUtils.SWITCH_IM.value())) {
            maxStep = 5;
            btn_chat.setVisibility(View.GONE);
        }

        if (!Boolean.valueOf(PropertiesUtils.SWITCH_BALL_CAMERA.value())) {
            btn_camara.setVisibility(View.GONE);
        }

        // A stored step up to maxStep means the first-run sequence isn't finished, so the current
        // step is shown instead of entering the app.
        if(PreferenceUtil.getInt("prefrenceGuideStep") <= maxStep){
            checkGuideStep();
        }else if(!isInitial){
            enterApp();
        }


    }

    private void enterApp(){
        // Set before the version check so later resumes in this process skip it.
        isInitial = true;

        // 检查更新
        VersionUpdateActivity.checkAppVersion(this);
    }

    private void setGuideStep(int step){
        // Kept in preferences, so guide progress survives app restarts.
        PreferenceUtil.putInt("prefrenceGuideStep", step);
    }

    private void checkGuideStep(){
        // Steps map to screens: 1 or less is the disclaimer, 2 to 5 are guides 1 to 4, and 6 is
        // guide 5 only when chat is on; any other value shows nothing.
        if(PreferenceUtil.getInt("prefrenceGuideStep") <= 1){
            showDisClamers();
        }else if(PreferenceUtil.getInt("prefrenceGuideStep") == 2){
            rlGuide1.setVisibility(View.VISIBLE);
        }else if(PreferenceUtil.getInt("prefrenceGuideStep") == 3){
            rlGuide2.setVisibility(View.VISIBLE);
        }else if(PreferenceUtil.getInt("prefrenceGuideStep") == 4){
            rlGuide3.setVisibility(View.VISIBLE);
        }else if(PreferenceUtil.getInt("prefrenceGuideStep") == 5){
            rlGuide4.setVisibility(View.VISIBLE);
        }else if((PreferenceUtil.getInt("prefrenceGuideStep") == 6)
                && Boolean.valueOf(PropertiesUtils.SWITCH_IM.value())){
            rlGuide5.setVisibility(View.VISIBLE);
        }
    }

    private void showDisClamers(){
        final Dialog dialog = new AlertDialog.Builder(this,R.style.Dialog_Fullscreen).create();
        dialog.show();
        Window window = dialog.getWindow();

        // Not cancelable, so the dialog can only be left through tvEnter, which is where the guide
        // step advances.
        dialog.setCancelable(false);
        window.setContentView(R.layout.dialog_disclamers);
        final TextView tvDisclaimers = (TextView) window.findViewById(R.id.tvDisclaimers);
        tvDisclaimers.setMovementMethod(new ScrollingMovementMethod());
        tvDisclaimers.setText(Html.fromHtml(getDisclamerText(0)));

        final TextView tvEnter = (TextView) window.findViewById(R.id.tvEnter);
        final CheckBox cbEnter = (CheckBox) window.findViewById(R.id.cbEnter);
        // Enter stays enabled only while the acceptance box is checked.
        cbEnter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tvEnter.setEnabled(true);
                } else {
                    tvEnter.setEnabled(false);
                }
            }
        });

        final TextView tvDisclaimer = (TextView) window.findViewById(R.id.tvDisclaimer);


        // Outside a Chinese locale the disclaimer has two pages; the first hides the disclaimer
        // row and labels the button Next.
        if(!StringUtil.isChinese()){
            disclaimerStep = 0;
            tvDisclaimer.setVisibility(View.GONE);
            tvEnter.setText(getResources().getString(R.string.next));
        }

        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap on the English page loads the second text, shows the checkbox
                // unchecked and disables Enter until it is checked. Any later tap, or any tap in a
                // Chinese locale, closes the dialog and saves step 2, so checkGuideStep shows
                // guide 1.
                if(disclaimerStep == 0 && !StringUtil.isChinese()){
                    // 跳转页
                    tvDisclaimers.setText(Html.fromHtml(getDisclamerText(1)));
                    tvDisclaimer.setVisibility(View.VISIBLE);
                    cbEnter.setVisibility(View.VISIBLE);
                    tvDisclaimer.setCompoundDrawables(null, null, null, null);
                    tvEnter.setText(getResources().getString(R.string.enter));
                    cbEnter.setChecked(false);
                    tvEnter.setEnabled(false);
                    disclaimerStep = 1;
                }else{
                    dialog.dismiss();
                    setGuideStep(2);
                    checkGuideStep();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A Chinese locale always gets the single Chinese text whatever the step; otherwise step 0
     * gives the English disclaimer and any other step the second text. On a read failure the trace
     * is printed and an empty string is returned, so the dialog shows blank text.
     */
    private String getDisclamerText(int step){
        try {
            byte[] bytes;
            if(StringUtil.isChinese()){
                bytes = IOUtil.readFullBytes(getAssets().open("text/disclaimer_zh.html"));
            }else{
                if(step == 0){
                    bytes = IOUtil.readFullBytes(getAssets().open("text/disclaimer_en.html"));
                }else{
                    bytes = IOUtil.readFullBytes(getAssets().open("text/important.html"));
                }
            }

            // Bytes are decoded with the platform default charset.
            return new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @功能：初始化行为
     */
    private void initView() {

        // Returning true consumes every touch, so the user can't scroll this view by hand.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        VoiceUtil.getInstance().init(this);

        btn_app_store.setVisibility(View.GONE);
        btn_more_play.setVisibility(View.INVISIBLE);

        getCopterSetting();
    }

    /**
     * 向数据库线程队列发送读取飞行器设置的指令
     */
    private void getCopterSetting() {

        try {
            // Request code 1003 with no payload is queued for the database thread; put may block
            // until the queue has room, and if interrupted only the trace is printed and the
            // request is not queued.
            DataBaseThread.DB_queue.put(new Type(1003, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void getCopterData() {

        CopterData.getCopterData().getCopterDataByNet();
    }

    @OnClick({R.id.btn_standard, R.id.btn_chat, R.id.btn_search_bluetooth,
            R.id.btn_avatar, R.id.btn_app_store, R.id.btn_more_play, R.id.btn_camara,
            R.id.home_page2_change_copter, R.id.btn_setting, R.id.ll_newMessage,
            R.id.ibSkip1, R.id.ibSkip2, R.id.ibSkip3, R.id.ibSkip4, R.id.ibSkip5,
            R.id.ivGuide1, R.id.ivGuide2, R.id.ivGuide3, R.id.ivGuide4, R.id.ivGuide5,
            R.id.btnHelp})
    public void ButtonClick(View v) {

        // 点击引导图时关闭引导并继续执行对应按钮的动作
        switch (v.getId()) {
            // Each guide image falls into the case of its matching button. Unlike the skip
            // buttons, these cases don't call checkGuideStep, so the next guide appears only on
            // the next onResume, for example on returning from the screen just opened.
            case R.id.ivGuide3:
                rlGuide3.setVisibility(View.GONE);
                setGuideStep(5);
            case R.id.btn_standard:
                // 普通模式
                Intent standardIntent = new Intent(getApplicationContext(), StandardActivity.class);
                startActivity(standardIntent);
                break;
            case R.id.btn_avatar:
                // 虚拟人
                Intent avatarIntent = new Intent(getApplicationContext(), AvatarActivity.class);
                startActivity(avatarIntent);
                break;
            case R.id.ivGuide5:
                rlGuide5.setVisibility(View.GONE);
                setGuideStep(7);
            case R.id.btn_chat:
                openChatActivity();
                break;
            case R.id.btn_app_store:
                // app商店
                startActivity(new Intent(getApplicationContext(), AppStoreActivity.class));
                break;
            case R.id.ivGuide1:
                rlGuide1.setVisibility(View.GONE);
                setGuideStep(3);
            case R.id.btn_search_bluetooth:
                // 蓝牙搜索
                BluetoothDialog bluetoothDialog = new BluetoothDialog(this);
                bg_earth.clearAnimation();
                bluetoothDialog.show();
                // This search dialog can't be cancelled, while the change-copter dialog below
                // keeps its default cancel behaviour.
                bluetoothDialog.setCancelable(false);
                break;
            case R.id.home_page2_change_copter:

                // 蓝牙搜索
                BluetoothDialog dialog = new BluetoothDialog(this);
                dialog.show();

                break;
            case R.id.btn_more_play:
                // 更多玩法
                startActivity(new Intent(getApplicationContext(), MorePlayActivity.class));
                break;
            case R.id.btn_camara:
                // 运动-----步数
                startActivity(new Intent(this, StepsActivity.class));
                break;
            case R.id.ivGuide2:
                rlGuide2.setVisibility(View.GONE);
                setGuideStep(4);
            case R.id.btn_setting:
                // 设置
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_newMessage:
                openChatActivity();
                break;
            // Skip buttons save the next step and show the following guide at once. Example:
            // ibSkip4 saves 6, so guide 5 shows if chat is on; otherwise nothing shows and the
            // next init enters the app.
            case R.id.ibSkip1:
                rlGuide1.setVisibility(View.GONE);
                setGuideStep(3);
                checkGuideStep();
                break;
            case R.id.ibSkip2:
                rlGuide2.setVisibility(View.GONE);
                setGuideStep(4);
                checkGuideStep();
                break;
            case R.id.ibSkip3:
                rlGuide3.setVisibility(View.GONE);
                setGuideStep(5);
                checkGuideStep();
                break;
            case R.id.ibSkip4:
                rlGuide4.setVisibility(View.GONE);
                setGuideStep(6);
                checkGuideStep();
                break;
            case R.id.ibSkip5:
                rlGuide5.setVisibility(View.GONE);
                setGuideStep(7);
                checkGuideStep();
                break;
            case R.id.ivGuide4:
                rlGuide4.setVisibility(View.GONE);
                setGuideStep(6);
            case R.id.btnHelp:
                startActivity(new Intent(this, HelpActivity.class));
                break;
        }
    }

    private void openChatActivity() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        // Opening chat clears the red-dot background and hides the banner, so the next message
        // restarts the unread count at 1.
        btn_chat.setBackgroundResource(R.drawable.home_page2_btn_message);
        ll_newMessage.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init runs on every resume, so guide progress saved while another screen was open is
        // picked up here.
        init();
        initProcessingThread();
        getCopterData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        destroyProcessingThread();
    }

    public void closeBluetooth() {
        // Turns the Bluetooth adapter off only if it is on; called just before the process exits.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            adapter.disable();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Exit needs two back presses within 3000 ms. Example: a press at 10000 stores
            // exitTime 10000; a second press at 12000 is 2000 ms later, so Bluetooth is turned off
            // and the process ends with System.exit; a press at 14000 instead shows the toast
            // again.
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Toast.makeText(this, getString(R.string.again_to_exit), Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            } else {
                closeBluetooth();
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The earth spins with infinite repeats only while the window has focus, so it stops
        // behind dialogs and other screens.
        if (hasFocus)
            bg_earth.startAnimation(AnimationUtil.rotation(this.getResources().getInteger(R.integer.earth_rotation_time), Animation.INFINITE));
        else
            bg_earth.clearAnimation();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Results from started activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case CONNECTION_BLUETOOTH:
                // The event carries the MAC address of the chosen device.
                String mac = (String) event.getArgs();
                connect(mac);

                break;

            case PAIRING:
                LogUtils.d("PAIRING");
                copterClient.startpair();
                break;
            case STOP_PAIR:
                copterClient.stoppair();
                break;

            case READ_COPTER_SETTING_SUCCESS:
                CopterSetting cs = (CopterSetting) event.getArgs();
                // A null setting falls back to CopterSetting.getDefault, so copterSetting is
                // assigned either way.
                if (cs == null) {
                    copterSetting = CopterSetting.getDefault();
                } else {
                    copterSetting = cs;
                }
                break;
            case GET_PARAMETER: {
                Parameter parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        String key = parameter.getKey();
                        // Pitch and roll share gains: each pitch rate term read is also stored
                        // under its roll key, while STB_PIT_P is stored for pitch only; any other
                        // key is ignored.
                        if (StringUtil.equals(key, "RATE_PIT_D")) {
                            readPidMap.put("RATE_PIT_D", parameter.getValue());
                            readPidMap.put("RATE_RLL_D", parameter.getValue());
                        } else if (StringUtil.equals(key, "RATE_PIT_P")) {
                            readPidMap.put("RATE_PIT_P", parameter.getValue());
                            readPidMap.put("RATE_RLL_P", parameter.getValue());
                        } else if (StringUtil.equals(key, "RATE_PIT_I")) {
                            readPidMap.put("RATE_PIT_I", parameter.getValue());
                            readPidMap.put("RATE_RLL_I", parameter.getValue());
                        } else if (StringUtil.equals(key, "STB_PIT_P")) {
                            readPidMap.put("STB_PIT_P", parameter.getValue());
                        }
                        break;

                    default:
                        break;
                }
            }
            break;
            case GET_COPTER_DATA:

                Map<String, String> map = (Map<String, String>) event.getArgs();

                if (map != null) {
                    String distance = map.get("distance");
                    String seconds = map.get("seconds");
                    String height = map.get("height");
                    // Distance and time are converted for display, height is shown as received,
                    // and each value replaces the -- placeholder in its string resource.
                    distance = StringUtil.meterToKM(distance);
                    seconds = StringUtil.secondToMinute(seconds);
                    tv_total_distance.setText(getString(R.string.home_page_1_text).replace("--", distance));
                    tv_total_time.setText(getString(R.string.home_page_2_text).replace("--", seconds));
                    tv_total_height.setText(getString(R.string.home_page_3_text).replace("--", height));

                }
                break;
            case READ_PID_DONE:
                // A PID derived from the collected gains counts only if it equals an entry in
                // CopterInfo.pids; then the copter image is shown, search is disabled and the
                // change-copter button appears.
                String pid_text = CopterSettingFragment.CopterInfo.getPID(readPidMap);
                if (!StringUtil.isBlank(pid_text)) {
                    for (String id : CopterSettingFragment.CopterInfo.pids) {
                        if (StringUtil.equals(id, pid_text)) {
                            setCopterImage(pid_text);
                            btn_search_bluetooth.setEnabled(false);
                            btn_change_copter.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case MESSAGE_RECEIVED:

                LogUtils.d("runningActivity"+runningActivity);
                // Messages are counted only while neither chat screen is running.
                if(!StringUtil.equals(runningActivity,ChatActivity.class.getSimpleName())
                        &&!StringUtil.equals(runningActivity,ChatPortActivity.class.getSimpleName())) {
                    if (ll_newMessage.getVisibility() != View.VISIBLE) {
                        ll_newMessage.setVisibility(View.VISIBLE);
                        unReadMessage = 0;
                    }
                    ChatDetailBean bean = (ChatDetailBean) event.getArgs();
                    // Per-sender badge counts are kept as strings in ChatActivity.badgeBeans: a
                    // new sender starts at "1", an existing count is parsed and incremented, so
                    // "3" becomes "4".
                    BadgeBean loseBean = ChatActivity.badgeBeans.get(bean.getUserId());
                    if (loseBean == null) {
                        ChatActivity.badgeBeans.put(bean.getUserId(), new BadgeBean(bean.getUser(), "1"));
                    } else {
                        loseBean.setCount((Integer.parseInt(loseBean.getCount()) + 1) + "");
                    }
                    unReadMessage++;
                    tv_message_count.setText(String.format(getString(R.string.you_have_new_message_text), unReadMessage));
                    btn_chat.setBackgroundResource(R.drawable.home_page2_btn_message_redpoint);
                }
                break;
            case SET_COPTER_SETTING_DONE:

                String pid = (String) event.getArgs();
                if(!StringUtil.isBlank(pid)){
                    setCopterImage(pid);
                }
                break;
        }
        super.onEventMainThread(event);
    }

    private void setCopterImage(String pid) {
        // PID "0" returns to the no-copter state: search is enabled again, change copter is
        // hidden, readPID is set, and the collected gains and firmware version are cleared. Known
        // PIDs pick their image, with "000" reusing the 221 image; any other value leaves the
        // button as it was.
        if (StringUtil.equals(pid, "0")) {
            btn_search_bluetooth.setEnabled(true);
            btn_search_bluetooth.setBackgroundResource(R.drawable.home_page2_copter);
            btn_change_copter.setVisibility(View.INVISIBLE);

            readPID = true;
            readPidMap = null;
            cleanFirmwareVersion();
        } else if (StringUtil.equals(pid, "212")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._212);
        } else if (StringUtil.equals(pid, "221")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._221);
        } else if (StringUtil.equals(pid, "211")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._211);
        } else if (StringUtil.equals(pid, "222")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._222);
        } else if (StringUtil.equals(pid, "122")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._122);
        } else if (StringUtil.equals(pid, "000")){
            btn_search_bluetooth.setBackgroundResource(R.mipmap._221);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the voice helper set up in initView and stops the processing thread, which
        // onPause also stops.
        VoiceUtil.getInstance().Destroy();

        destroyProcessingThread();
    }

    @Override
    protected void processing() {

        // While urgent loiter is flagged, the manual mode is outdoor, and the copter is armed in
        // LOITER, each pass sends 1500 on all four channels.
        if (AvatarThread.isUrgentLoiter && copterSetting.getManualMode() == CopterSetting.ManualMode.Outdoor
                && CopterClient.armed && CopterClient.mode == FlightMode.LOITER) {
            BaseActivity.copterClient.SetChannel(1500, 1500, 1500, 1500);
        }
    }
}
