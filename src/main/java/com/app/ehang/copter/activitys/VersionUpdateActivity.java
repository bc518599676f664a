/*
 * Checks the server for a newer app or firmware version, shows the result in a dialog and, for app
 * updates, downloads and opens the new APK. The static checkAppVersion and checkSdkVersion record
 * the mode and firmware version in static fields and post the request. A reply other than "1" is
 * parsed into VersionInfo and relaunches this activity with it as an extra; "1" and failures are
 * reported only through EventBus. onCreate then builds the dialog, whose enter button posts a
 * notification, opens a progress dialog and starts the download. The download callbacks update
 * both and finally hand the file to the package installer.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONException;

public class VersionUpdateActivity extends BaseActivity
{
	/** 下载对话框 */
	private Dialog downloadDialog;
	/** 进度条 */
	private ProgressBar pbDownload;
	/** 显示下载值的文本 */
	private TextView tvFileSize;
	
	/** 文件存储 */
	private File apkFile = new File(ConfigFile.CONFIG_SD_PATH,PropertiesUtils.APK_NAME.value());

	/**
	 * Set only by showDownloadInNoticeBar. Every notify and cancel uses id 0, so they all act on
	 * the same notification entry.
	 */
	private NotificationManager manager;
	private Notification notif;

	/**
	 * Static so the values set by the static check methods outlive them. onCreate overwrites
	 * isCheckSdkVersion from the intent extra, while sdkVersion keeps the value from the last
	 * checkSdkVersion call.
	 */
	private static boolean isCheckSdkVersion = false;
	private static float sdkVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isCheckSdkVersion = getIntent().getBooleanExtra("isCheckSdkVersion", false);
		VersionInfo updateInfo = (VersionInfo) getIntent().getSerializableExtra("updateInfo");
		// Without version info there is nothing to show, so the activity closes at once.
		if (updateInfo==null) {
			finish();
			return;
		}
		try
		{
			showUpdateDialog(updateInfo);
		} catch (JSONException e)
		{
			e.printStackTrace();
			finish();
		}
	}
	/**
	 * 显示版本信息
	 * @throws JSONException 
	 */
    private void showUpdateDialog(VersionInfo updateInfo) throws JSONException {
		showUpdateWindow(this, updateInfo);
    }

	public static void checkAppVersion(Context context) {
		isCheckSdkVersion = false;
		// getVerCode returns null when the package lookup fails, and String.valueOf then sends the
		// text "null" as the version.
		checkVersion(context,"android",String.valueOf(getVerCode(context)));
	}
	public static void checkSdkVersion(Context context, float version) {
		isCheckSdkVersion = true;
		sdkVersion = version;
		checkVersion(context,"firmware",String.valueOf(version));
	}

	/**
	 * Posts the type, the version and a language flag to VERSION_UPDATE_PATH. The flag is "0" when
	 * StringUtil.isChinese() is true and "1" otherwise.
	 */
	private static void checkVersion(final Context context, String type, String version) {
		EhHttpUtils.post(PropertiesUtils.VERSION_UPDATE_PATH.value(), new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				// "1" means no newer version is available
				if (result.equals("1")){
					EventBus.getDefault().post(new MessageEvent(EventType.NONE_UPDATE));
				}else {
					try {
						VersionInfo info = GsonUtil.getGson().fromJson(result, VersionInfo.class);
						Intent intent = new Intent(context,VersionUpdateActivity.class);
						intent.putExtra("updateInfo",info);
						// The mode also travels in the intent, and onCreate reads it from there.
						intent.putExtra("isCheckSdkVersion", "firmware".equals(type));
						context.startActivity(intent);
					}catch (Throwable e){
						e.printStackTrace();
						// An unreadable reply ends the check as a failed request does.
						EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR, e.getMessage()));
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_LOGIN_PW_ERROR, msg));
			}
		},type,version, StringUtil.isChinese() ? "0" : "1");
	}

	/**
	 * Reads the installed versionCode from PackageManager. Returns null when the lookup throws
	 * NameNotFoundException.
	 */
	public static Integer getVerCode(Context context) {
		Integer verCode = null;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	public static String getVerName(Context context) {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	private void showUpdateWindow(final Activity context, final VersionInfo info){
		StringBuilder content = new StringBuilder();
		String currentVersion;
		// Firmware mode shows the version converted by CopterUtil's getFirmwareVersion. App mode
		// shows the installed version name.
		if (isCheckSdkVersion) {
			currentVersion = CopterUtil.newInstance().getFirmwareVersion(sdkVersion);
		} else {
			currentVersion = getVerName(context);
		}
		content.append(getString(R.string.current_version_text)).append(currentVersion)
				.append("\n").append(getString(R.string.latest_version_text)).append(info.version)
				.append("\n").append(getString(R.string.latest_version_time_text)).append(info.update)
				.append("\n\n");
		if (info.content != null){
			content.append(info.content);
		}
		// The dialog ignores outside touches and back, so it can only be left through the close or
		// enter buttons. Its window content is replaced after show().
		final AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.show();
		ad.setCanceledOnTouchOutside(false);
		ad.setCancelable(false);
		Window window = ad.getWindow();
		window.setContentView(R.layout.update_dialog);

		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) window.findViewById(R.id.tvContent);
		TextView tvClose = (TextView) window.findViewById(R.id.tvClose);
		TextView tvEnter = (TextView) window.findViewById(R.id.tvEnter);
		tvTitle.setText((isCheckSdkVersion?"Firmware ":"") + getString(R.string.latest_version_title_text));
		tvContent.setText(content);
		// Firmware updates offer no download here, so only the close button remains.
		if (isCheckSdkVersion) {
			tvEnter.setVisibility(View.GONE);
		} else {
			tvEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notification must come before the download. onLoading calls
					// updateProgressBar, which dereferences notif and manager, and both are null
					// until showDownloadInNoticeBar runs.
					showDownloadInNoticeBar(context);
					showDownloadDialog(info);
					downFile(PropertiesUtils.APK_BASE_URL.value() + info.url);
				}
			});
		}

		if (info.forced == 1) {
			tvClose.setText(getString(R.string.closeApplication));
		}
		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A forced update goes through closeApplication instead of only dismissing this
				// screen.
				if (info.forced == 1) {
					closeApplication();
				} else {
					ad.dismiss();
					finish();
				}
			}
		});
	}

	private void showDownloadInNoticeBar(Context context){
		// Posts a bare notification whose RemoteViews layout later receives the progress text and
		// bar.
		manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notif = new Notification();
		notif.icon = R.mipmap.copter_icon;
		notif.tickerText = getString(R.string.upding_text);
		notif.contentView = new RemoteViews(context.getPackageName(), R.layout.notify_progress_bar);
		manager.notify(0, notif);
	}
	
	/**
	 *
	 * 显示下载对话框
	 */
	private void showDownloadDialog(VersionInfo info) {
		// Kept in downloadDialog so the download callbacks can dismiss it. It cannot be cancelled,
		// so it stays until the download ends.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		downloadDialog = ad;
		ad.show();
		ad.setCancelable(false);
		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_downloading);

		tvFileSize = (TextView) window.findViewById(R.id.tvFileSize);
		// Shows the size from VersionInfo with an M suffix until onLoading replaces it with
		// current/total.
		tvFileSize.setText(info.size+"M");
		pbDownload = (ProgressBar) window.findViewById(R.id.pbDownload);
		// 防止锁屏
		pbDownload.setKeepScreenOn(true);
	}

	/**
	 *
	 * 下载文件
	 */
	private void downFile(String url)
	{
		HttpUtils httpUtils = new HttpUtils(url);
		httpUtils.download(url, apkFile.getAbsolutePath(),
				new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}
						// The activity is finished before down() runs, which is why installApp
						// starts from the application context.
						finish();
						down();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}
						if (manager!=null) {
							manager.cancel(0);
						}
						finish();
						ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.downloadFailure));
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						if (tvFileSize != null) {
							tvFileSize.setText(StringUtil.formatFileSize(current) + "/" + StringUtil.formatFileSize(total));
						}
						// An unknown length (no Content-Length) gives no percentage.
						if (total > 0) {
							// Worked example: current 5,000,000 of total 20,000,000 gives 100 *
							// 5,000,000 / 20,000,000 = 25. The multiplication is done in long
							// before the int cast.
							updateProgressBar((int) (100 * current / total));
						}
					}
				});
	}

	/**
	 * Writes the same 0–100 value to the notification text, the notification bar and, when
	 * present, the dialog's progress bar.
	 */
	private void updateProgressBar(int progress){
		notif.contentView.setTextViewText(R.id.tvContent, "正在更新 ： "
				+ progress + "%");
		notif.contentView.setProgressBar(R.id.content_view_progress, 100,
				progress, false);
		manager.notify(0, notif);
		if (pbDownload != null) {
			pbDownload.setProgress(progress);
		}
	}

	public void down()
	{
		// Marks the notification complete and sets an installer intent for the APK as its tap
		// action. It then starts the installer directly.
		updateProgressBar(100);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		PendingIntent pIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);

		notif.contentIntent = pIntent;

		manager.notify(0, notif);
		installApp();
	}

	/**
	 * 安装应用
	 */
	private void installApp()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
		// context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		getApplicationContext().startActivity(intent);

		// Removes notification 0 once the installer has been started.
		if (manager!=null) {
			manager.cancel(0);
		}
	}

	/**
	 * 记录首次进入标记
	 */
	private void setFirstin()
	{
		// Stores isFirstIn = true in the private first_pref preferences. commit() writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("first_pref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstIn", true);
		editor.commit();
	}
}
