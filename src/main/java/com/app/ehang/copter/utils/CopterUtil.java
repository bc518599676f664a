package com.app.ehang.copter.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.ehang.copter.R;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.UserListenerImpl;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.thread.DataBaseThread;
import com.app.ehang.copter.thread.FollowMeThread;
import com.app.ehang.copter.thread.ParameterThread;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.net.MyHandler;
import com.elralio.net.UserClass;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.BitmapUtils;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.HttpException;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Map;

/**
 * App-wide helpers and shared objects (singleton).
 */
public class CopterUtil {

	private static final String DB_NAME = "copter.db";

	private static CopterUtil copterUtil;

	private DbUtils dbUtils;
	private UserClass elralioNet;
	private BitmapUtils bitmapUtils;
	private boolean threadsStarted;

	private CopterUtil() {
	}

	public static synchronized CopterUtil newInstance() {
		if (copterUtil == null) {
			copterUtil = new CopterUtil();
		}
		return copterUtil;
	}

	/**
	 * Starts the four worker threads (database, parameters, follow me, avatar) once per process.
	 */
	public synchronized void initThread() {
		if (threadsStarted) {
			return;
		}
		threadsStarted = true;
		new DataBaseThread().start();
		new ParameterThread().start();
		new FollowMeThread().start();
		new AvatarThread().start();
	}

	/** True in a debuggable build. */
	public boolean isApkDebugable() {
		return (App.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** The process-wide cache that App holds. */
	public Map<String, Object> getCache() {
		return App.getInstance().getCache();
	}

	/** The firmware version as read from the copter's FIRMWARE_VERSION parameter, as text. */
	public String getFirmwareVersion(float version) {
		return String.valueOf(version);
	}

	//---------------------------------------飞行-----------------------------------------------//

	/** 3-cell battery: empty and full voltages. */
	private static final float BATTERY_EMPTY_VOLTAGE = 10.5f;
	private static final float BATTERY_FULL_VOLTAGE = 12.6f;
	private static final int BATTERY_BUFF_SIZE = 10;
	private final LinkedList<Float> batteryBuff = new LinkedList<Float>();

	/** Forgets the voltages kept for getBatteryPercent, as after the link comes back. */
	public synchronized void resetBatteryBuff() {
		batteryBuff.clear();
	}

	/** Battery percent, 0..100, from the mean of the last ten voltages reported. */
	public synchronized double getBatteryPercent(float voltage) {
		batteryBuff.add(voltage);
		if (batteryBuff.size() > BATTERY_BUFF_SIZE) {
			batteryBuff.removeFirst();
		}
		float sum = 0;
		for (float v : batteryBuff) {
			sum += v;
		}
		double percent = (sum / batteryBuff.size() - BATTERY_EMPTY_VOLTAGE)
				/ (BATTERY_FULL_VOLTAGE - BATTERY_EMPTY_VOLTAGE) * 100;
		return Math.max(0, Math.min(100, percent));
	}

	/** Distance in metres from one position to the other. */
	public double CalcDistance(LatLng from, LatLng to) {
		return CopterClient.CalcDistance(from.latitude, from.longitude, to.latitude, to.longitude);
	}

	/** Bearing in radians (0 north, clockwise) from one position to the other. */
	public double CalcAngle(LatLng from, LatLng to) {
		return CopterClient.CalcAngleD(from.latitude, from.longitude, to.latitude, to.longitude);
	}

	/** The app's local database. */
	public synchronized DbUtils getDbUtils() {
		if (dbUtils == null) {
			dbUtils = DbUtils.create(App.getInstance(), DB_NAME);
		}
		return dbUtils;
	}

	/** The stored copter setting, or null when none has been saved. */
	public CopterSetting getCopterSetting() {
		String json = PreferenceUtil.getString("CopterSetting");
		if (StringUtil.isBlank(json)) {
			return null;
		}
		return GsonUtil.getGson().fromJson(json, CopterSetting.class);
	}

	/**
	 * Closes the progress dialog if it shows, and toasts msg unless it is blank.
	 */
	public void dimiss(String msg, ProgressDialog dialog, Context context) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (!StringUtil.isBlank(msg)) {
			ToastUtil.showShortToast(context, msg);
		}
	}

	//---------------------------------------聊天-----------------------------------------------//

	/**
	 * The chat client, made on first use (on the main thread, where its MyHandler delivers the
	 * events) with UserListenerImpl as its listeners. It talks to CHAT_HOST:CHAT_PORT.
	 */
	public synchronized UserClass getElralioNet() {
		if (elralioNet == null) {
			elralioNet = new UserClass(PropertiesUtils.CHAT_HOST.value(),
					Integer.parseInt(PropertiesUtils.CHAT_PORT.value()), getRevFileDir());
			elralioNet.setHandler(new MyHandler(elralioNet));
			UserListenerImpl listener = new UserListenerImpl();
			elralioNet.LoginListener = listener;
			elralioNet.UserStateListener = listener;
			elralioNet.MessageListener = listener;
			elralioNet.FileTranslateListener = listener;
			elralioNet.FriendsListener = listener;
		}
		return elralioNet;
	}

	/**
	 * Logs in to the chat server with the chat id and password; the answer comes as a
	 * USER_LOGIN_* event.
	 */
	public void login(UserBean user) {
		getElralioNet().Login(user.getId(), user.getPassword());
	}

	/**
	 * Asks the app server for the chat id and password of an account: GET_USER_LOGIN_PW_SUCCESS
	 * with a UserBean, or GET_USER_LOGIN_PW_ERROR with the message to show. The server answers
	 * {"id":...,"password":...}, or "0" (no such user), "-1" (wrong password).
	 */
	public void getLoginPW(String userName, String pw) {
		EhHttpUtils.post(PropertiesUtils.GET_USER_PW_URL.value(), new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				UserBean user = null;
				try {
					user = GsonUtil.getGson().fromJson(result, UserBean.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
				if (user != null && !StringUtil.isBlank(user.getId())) {
					EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_SUCCESS, user));
				} else {
					int msg = StringUtil.equals("0", result) ? R.string.login_user_not_exist_text
							: StringUtil.equals("-1", result) ? R.string.login_pw_error_text : R.string.login_other_error_text;
					EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR, App.getInstance().getString(msg)));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR, msg));
			}
		}, userName, pw);
	}

	/**
	 * Sends the text to the user; false when not logged in or no user is chosen.
	 */
	public boolean sendMessage(String content, UserClass.UserProperty user) {
		if (user == null || !getElralioNet().isLogin()) {
			return false;
		}
		getElralioNet().SendText(user.getUserID(), content);
		return true;
	}

	/**
	 * Reads the chat history with the user from the local database; it comes as
	 * GET_USER_CHAT_RECORD.
	 */
	public void getChatRecord(String userId) {
		ChatDetailBean bean = new ChatDetailBean();
		bean.setMyId(getElralioNet().getMyID());
		bean.setUserId(userId);
		try {
			BaseThread.DB_queue.put(new Type(1001, bean));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** True when both are the same user. */
	public boolean compareUser(UserClass.UserProperty user1, UserClass.UserProperty user2) {
		return user1 != null && user2 != null && StringUtil.equals(user1.getUserID(), user2.getUserID());
	}

	/** Cache key of the user's unread badge view. */
	public String getDraggableFlagViewKey(String userId) {
		return "badge_view_" + userId;
	}

	/** Cache key of the bubble of the picture being sent by the user. */
	public String getSendFileChatKey(String userId) {
		return "send_file_chat_" + userId;
	}

	/** Cache key of the bubble of the picture being received from the user. */
	public String getRevFileChatKey(String userId) {
		return "rev_file_chat_" + userId;
	}

	/** Where received files are kept, ending with a separator. */
	public String getRevFileDir() {
		return App.getInstance().getFilesDir().getAbsolutePath() + "/chat/";
	}

	/** The file path of a picked picture (a file: or a media content: uri). */
	public String getUriPath(Uri uri) {
		if (uri == null || "file".equals(uri.getScheme())) {
			return uri == null ? null : uri.getPath();
		}
		Cursor cursor = App.getInstance().getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Shows images from files or URLs. */
	public synchronized BitmapUtils initBitmapUtils() {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(App.getInstance());
		}
		return bitmapUtils;
	}
}
