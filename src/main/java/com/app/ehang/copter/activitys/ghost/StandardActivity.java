/*
 * Hosts a web page in an XWalkView as the flight control screen and links it to the copter. Page
 * navigations to any URL other than START_URL are turned into Command values, and HandleCommand
 * dispatches them to the inherited flight actions and to the channel setters. In the other
 * direction, SEND_MESSAGE_TO_UI events on EventBus are handled on the main thread by sendMessage.
 * sendMessage loads them into the web view, but only after the start page has finished loading.
 * Sensor events update sensorFusion, which yields the phone's roll, pitch and heading. The
 * periodic processing() pushes heading, arm and Bluetooth state to the page and writes the ch1/ch2
 * stick values into CopterClient before calling SetChannel.
 */
package com.app.ehang.copter.activitys.ghost;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.Convert_XY;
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

import java.util.List;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class StandardActivity extends GhostBaseActivity
{

	@ViewInject(R.id.xwalkWebView)
	XWalkView xWalkWebView;

	/**
	 * Gate for sendMessage: false until the first finished load of START_URL, and false again
	 * after onDestroy.
	 */
	boolean canSendMessage = false;

	XWalkResourceClient client = null;
	float mPitch;
	float mRoll;


	/**
	 * Makes initSetting run only once, even if the start page loads again; it also decides whether
	 * the back key is handed to the page.
	 */
	boolean isInitSetting = false;

	/**
	 * Last arm state seen by processing, so that "unlockevent" is sent once per change from
	 * disarmed to armed.
	 */
	boolean isArmed = false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ghost_standard);

		// Each URL the page navigates to is compared with this exact string to decide whether it
		// is the page itself or a command.
		START_URL = "file://" + App.getInstance().getHtmlPath()
				+ PropertiesUtils.STANDARD_HTML.value();

		// 注入
		ViewUtils.inject(this);

		initWebView();

		initScreenOn();// 保持亮度

		CURRENT_VERSION = STANDARD_VERSION;

		cleanMode();// 清零mode

		AvatarThread.isUrgentLoiter = false;// 强制盘旋
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (xWalkWebView != null)
		{
			xWalkWebView.onDestroy();
			xWalkWebView = null;
		}
		canSendMessage = false;
		isSay = false;
	}

	private void initWebView()
	{
		// This setting is global to XWalk views, so remote debugging is enabled for every view in
		// the process.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
		xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		client = new XWalkResourceClient(xWalkWebView)
		{

			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url)
			{
				// Returning false lets the view load the start page normally; every other URL is
				// parsed as a command and the navigation is cancelled.
				if (START_URL.equals(url))
				{
					return false;
				}
				else
				{
					// 自行处理指令
					StandardActivity.this.HandleCommand(getCommand(url));

					// The page stays where it is, and a null command is ignored by HandleCommand.
					return true;
				}
			}

			@Override
			public void onLoadFinished(XWalkView view, String url)
			{
				super.onLoadFinished(view, url);
				if (START_URL.equals(url))
				{
					// Later loads of the start page skip this block, so initSetting does not run a
					// second time.
					if (!isInitSetting)
					{
						// This is set before initSetting so that the state sent during initSetting
						// passes the guard in sendMessage.
						canSendMessage = true;// 可以发送消息
						isInitSetting = true;
						initSetting();// 初始化设置
						isSay = true;// 开启事件传递线程
					}
				}
			}

		};
		xWalkWebView.setResourceClient(client);
		xWalkWebView.load(START_URL, null);// 加载
	}

	/**
	 * Maps each command from the page onto one activity action; null and unlisted commands do
	 * nothing.
	 */
	private void HandleCommand(Command command)
	{
		if (command != null)
		{
			switch (command)
			{
			case unlock:
				unLock();
				break;
			case takeoff:
				takeOff();
				break;
			case lock:
				lock();
				break;
			case setchannel:
				// A two-channel command goes to the stick-pair overload and a one-channel command
				// to the single setter; any other count is dropped.
				if (command.getChannels().size() == 2)
				{
					setChannel(command.getChannels());
				}
				else if (command.getChannels().size() == 1)
				{
					setChannel(command.getChannels().get(0));
				}
				break;
			case rtl:
				RTL();
				break;
			case land:
				Land();
				break;
			case follow:
				follow();
				break;
			case flyto:
				flyTo(command.getFlyToPoint());
				break;
			case back:
				back();// 返回
				break;
			case loiter:
				Loiter();// 原地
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
			case stopVideo:
				stopVideo();
				break;
			case startVideo:
				startVideo();
				break;
			case takePhoto:
				takePhoto();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Last channel accepted per slot; ch8 has no case in setChannel and is never stored.
	 */
	Command.Channel ch1, ch2, ch3, ch4, ch6,ch7,ch8;

	/**
	 * The ch1/ch2 pair read by processing; it stays null until a valid pair arrives.
	 */
	List<Command.Channel> channels;

	@Override
	public void setChannel(Command.Channel channel)
	{
		if (channel == null)
			return;
		// Without a Bluetooth link the value is dropped, not kept for later.
		if (!isConnectBluetooth())
		{
			return;
		}

		if (CopterClient.armed)// 已经解锁，可设置 ch1~ch4，ch6，ch7
		{

			switch (channel)
			{
			case ch1:
				ch1 = channel;
				// Values are cast to short and written to CopterClient's static outputs, which
				// SetChannel sends on the next processing pass.
				CopterClient.ch1out = (short) channel.getValue();
				break;

			case ch2:
				ch2 = channel;
				CopterClient.ch2out = (short) channel.getValue();
				break;

			case ch3:
				ch3 = channel;
				CopterClient.ch3out = (short) channel.getValue();
				break;
			case ch4:
				ch4 = channel;
				CopterClient.ch4out = (short) channel.getValue();
				break;
			case ch6:
				ch6 = channel;
				CopterClient.ch6out = (short) channel.getValue();
				break;
			case ch7:
				ch7 = channel;
				CopterClient.ch7out = (short) channel.getValue();
				break;
			}

		}
		else
		// 如果没有解锁,只能设置 ch6,ch7
		{

			if (channel == Command.Channel.ch6)
			{
				ch6 = channel;
				CopterClient.ch6out = (short) channel.getValue();

			}
			else if (channel == Command.Channel.ch7)
			{
				ch7 = channel;
				CopterClient.ch7out = (short) channel.getValue();
			}

		}

	}

	/**
	 * 只能设置两个一起设置.设置ch1,ch2
	 */
	@Override
	public void setChannel(List<Command.Channel> channels)
	{
		// Any other list is ignored, and the previously stored pair stays in effect.
		if (channels.size() == 2 && channels.contains(Command.Channel.ch1) && channels.contains(Command.Channel.ch2))
		{
			this.channels = channels;
		}
	}

	private void back()
	{
		// Calls the base implementation directly, so the override below, which only notifies the
		// page, is bypassed.
		super.onBackPressed();// 彻底回退
	}

	protected void sendMessage(String message)
	{
		// Nothing is sent before the start page has loaded (initSetting then sends the state) or
		// after onDestroy.
		if (!canSendMessage)
		{
			return;
		}
		if (xWalkWebView != null)
		{
			// Messages reach the page by loading them into the web view.
			xWalkWebView.load(message, null);
		}
		else
		{
			LogUtils.d("xWalkWebView=null");
		}
	}

	/**
	 * 回退键按下事件
	 */
	@Override
	public void onBackPressed()
	{
		// Once the page is ready, the back key only tells the page; the activity closes when the
		// page then issues the "back" command.
		if (isInitSetting)
		{
			event.setEventType(EventType.SEND_MESSAGE_TO_UI);
			event.setArgs(getMessage("special_tips", "back", false));
			EventBus.getDefault().post(event);
		}
		else
		{
			back();
		}
	}

	public void onEventMainThread(MessageEvent event)
	{
		switch (event.getEventType())
		{
		case TEST_MESSAGE:
		{
			String m = (String) event.getArgs();
			ToastUtil.showLongToast(getApplicationContext(), m);
			break;
		}
		case SEND_MESSAGE_TO_UI:
		{
			String message = (String) event.getArgs();
			sendMessage(message);
			break;
		}

		}
		// Every event, including the two handled here, is also passed to the base class.
		super.onEventMainThread(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Sensor events that arrive before sensorFusion exists are ignored.
		if (sensorFusion == null)
		{
			return;
		}
		switch (event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			sensorFusion.setAccel(event.values);
			sensorFusion.calculateAccMagOrientation();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			sensorFusion.setMagnet(event.values);
			break;
		case Sensor.TYPE_GYROSCOPE:
			sensorFusion.gyroFunction(event);
			break;
		default:
			break;
		}

		// Radians to degrees, with roll negated; for example, an azimuth of π/2 gives 90 before
		// optimizeAzimuth adjusts it.
		mRoll = (float) -(sensorFusion.getRoll() / Math.PI * 180.0);
		mPitch = (float) (sensorFusion.getPitch() / Math.PI * 180.0);
		phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180.0);
		phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
	}

	protected void onResume()
	{
		super.onResume();

		if (xWalkWebView != null)
		{
			xWalkWebView.resumeTimers();
			xWalkWebView.onShow();
		}
		// The old thread is destroyed first, so repeated resumes do not leave two processing
		// threads running.
		destroyProcessingThread();// 销毁线程
		initProcessingThread();// 初始化线程
		isSay = true;// 开启线程
		CURRENT_VERSION = STANDARD_VERSION;
	}

	protected void onPause()
	{
		super.onPause();
		if (xWalkWebView != null)
		{
			xWalkWebView.pauseTimers();
			xWalkWebView.onHide();
		}
		// The processing thread is stopped while hidden and rebuilt in onResume.
		destroyProcessingThread();
		isSay = false;
		
		// 离开界面时，让飞机盘旋
		if (CopterClient.armed)// 已经解锁
		{
			setLoiter();// 设置盘旋
		}
		
	}

	/**
	 * 2 matches neither 1 nor 0, so the first pass always sends "showBluetooth" whatever the link
	 * state.
	 */
	private int lastBluetoothStatus = 2;

	private long lastSendFlyCountTime = 0L;

	@Override
	protected void processing()
	{
		super.processing();

		// Sent on every pass; a heading of 30 is sent as "120.0".
		EventBus.getDefault().post(
				new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", (phoneInBear + 90) + "", true)));

		long currentTime = System.currentTimeMillis();

		// Edge detection: only the transition to armed is reported, and disarming just resets the
		// flag.
		if (CopterClient.armed && !isArmed)
		{
			isArmed = true;
			EventBus.getDefault().post(
					new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
		}
		else if (!CopterClient.armed && isArmed)
		{
			isArmed = false;
		}

		if (bFollowMe)
		{
			try
			{
				// While following, each pass adds one empty entry to FollowMeThread's queue.
				FollowMeThread.Follow_queue.put("");
			}
			catch (InterruptedException e)
			{

				e.printStackTrace();
			}
		}

		if (BaseActivity.copterClient != null)
		{
			if (isConnectBluetooth())// 如果蓝牙连接成功
			{
				if (lastBluetoothStatus != 1)
				{
					EventBus.getDefault().post(
							new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
					lastBluetoothStatus = 1;

				}
			}
			else if (!isConnectBluetooth())
			{
				if (lastBluetoothStatus != 0)
				{
					EventBus.getDefault().post(
							new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
					lastBluetoothStatus = 0;
				}
			}
		}

		if (isConnectBluetooth())
		{
			// In follow-me mode this pass writes no channels and does not call SetChannel.
			if (!bFollowMe)
			{

				if (channels != null && channels.size() == 2)// 如果设置有通道
				{
					// 只能设置ch1,ch2
					if (CopterClient.mode == FlightMode.LOITER || CopterClient.mode == FlightMode.LAND)// 如果是悬停或者降落
					{
						// The stick values are read from the Command.Channel constants, and these
						// locals hide the ch1/ch2 fields.
						Command.Channel		  ch1  = Command.Channel.ch1;
						Command.Channel		  ch2  = Command.Channel.ch2;
						
						// Both sticks within 1495..1505 count as centred and are snapped to 1500.
						if (ch1.getValue() >= 1495 && ch1.getValue() <= 1505 && ch2.getValue() >= 1495 && ch2.getValue() <= 1505)// ch1、ch2都在1500附近则不动
						{
							CopterClient.ch1out = 1500;// 当按键抬起后，设置通道值为1500
							CopterClient.ch2out = 1500;// 当按键抬起后，设置通道值为1500
						}
						else
						{

							// The copter heading minus the phone heading minus 90; for example,
							// copter 90 and phone 0 give 0.
							double noheadAngle = copterInBear - phoneInBear - 90;

							Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
							// The converted pair is sent with SetChannel12 and also stored as the
							// ch1/ch2 outputs.
							copterClient.SetChannel12(noheadXY.X, noheadXY.Y);

							CopterClient.ch1out = (short) noheadXY.X;
							CopterClient.ch2out = (short) noheadXY.Y;
						}
						
					}
				}

				// Called on every connected pass that is not following, whether or not a pair has
				// been set.
				copterClient.SetChannel();

			}
		}

	};

}
