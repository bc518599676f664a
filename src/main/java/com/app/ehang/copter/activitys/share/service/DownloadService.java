/*
 * Runs photo downloads as a bound Android service. Real downloads are tracked as missions in
 * vtMissions and end in the real photo directory. Preview downloads go to the temporary directory
 * and are kept only as cancellable handlers. Clients reach it through MyDownloadBinder, which
 * drops files already queued and calls getNetFile for each link. getNetFile writes to a suffixed
 * name, renames the file on success and records finished real files in mDownloadedList so they are
 * not fetched again. A daemon timer started in onCreate asks a main-thread Handler to broadcast
 * DMission snapshots every second while any mission is still in progress.
 */
package com.app.ehang.copter.activitys.share.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.app.ehang.copter.activitys.share.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.share.value.StaticValues;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DownloadService extends Service {
	private DownloadService.MyDownloadBinder myBinder = new DownloadService.MyDownloadBinder();
	/**
	 * Start index into mPhotoesPathsInBallCamera for the next preview batch, written by
	 * setCurrPreviewPos and read by its worker thread.
	 */
	private int previewPos = 0;
	private Handler mHandler;
	private Timer startTimerBroadcastDownloadFiles;
	/**
	 * New missions are inserted at index 0, and nothing here removes them, so finished (1) and
	 * failed (-1) missions stay listed.
	 */
	private Vector<MsgDownloadServicer> vtMissions;//记录下载文件详情的结构体的集合
	/**
	 * Holds full target paths, not bare names, and only for real downloads; stopDownloadService
	 * replaces it with an empty vector.
	 */
	private Vector<String> mDownloadedList = new Vector<String>();//已下载成功的文件队列

	/**
	 * Must be set through addMissions before setCurrPreviewPos, because the preview thread reads
	 * its size.
	 */
	private List<String> mPhotoesPathsInBallCamera;//所有存储在云台中的照片的路径种类集合
	public Vector<HttpHandler> mCurrOperatingTempMissionList = new Vector<HttpHandler>();//当前正在下载的临时文件队列

	private static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";

	/**向UI发送下载任务详情的Boardcast
	 */
	public void startTimerCheckDownloadFiles(){
		// The Handler binds to the looper of the calling thread, the main thread when called from
		// onCreate, so broadcasts run there and not on the timer thread.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					sendDownloadingDetailsBoardcast();
					break;

				default:
					break;
				}
			}
		};
		startTimerBroadcastDownloadFiles = new Timer(true);
		// Daemon timer: first run after 1 ms, then every 1000 ms, until onDestroy cancels it.
		startTimerBroadcastDownloadFiles.schedule(taskBroadcastDownloadFiles, 1, 1000);
	}

	private TimerTask taskBroadcastDownloadFiles = new TimerTask() {

		@Override
		public void run() {
			boolean isDownloading = false;
			// While a mission is still downloading, the main thread is asked to broadcast; the
			// end of each mission is broadcast from its callback.
			for (int count = 0; count != vtMissions.size(); count ++)
			{
				// Progress 1 means finished and -1 failed, both set in the download callbacks; any
				// other value, including the initial 0, counts as still downloading.
				if(vtMissions.elementAt(count).getmCurrProcess() != 1 && vtMissions.elementAt(count).getmCurrProcess() != -1){
					isDownloading = true;
					break;
				}
			}
			if(isDownloading)
				mHandler.sendEmptyMessage(1);
		}
	};

	/**向UI发送当前正在下载的任务队列的详细信息的boardCast
	 */
	public void sendDownloadingDetailsBoardcast() {
		// Copies each mission's name, link, progress and size into a plain DMission, keeping
		// vtMissions order with the newest first.
		List<DMission> list = new ArrayList<DMission>();
		for (int count = 0; count < vtMissions.size(); count++) {
			MsgDownloadServicer m = vtMissions.elementAt(count);
			DMission d = new DMission(m.getmFileName(), m.getmLink(), m.getmCurrProcess(), m.getmFileSize());
			list.add(d);
		}
		Bundle bundle = new Bundle();
		// The ArrayList is cast to Serializable for the Bundle, and receivers read it under the
		// key DownloadingMissionsDetail.
		bundle.putSerializable("DownloadingMissionsDetail", (Serializable) list);
		Intent intent = new Intent();
		intent.setAction(ELRALIO_DOWNLOADINGDETAIL_ACTION);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it are seen by preview
	 * threads.
	 */
	public void addMissions(List<String> list){
		mPhotoesPathsInBallCamera = list;
	}

	/**设置当前预览的Item的位置
	 *
	 * @param currPos 当前将要的预览的位置
	 */
	public void setCurrPreviewPos(final int currPos) {
		previewPos = currPos;
		// Each call starts a new thread that fetches previews from previewPos onward; the limit is
		// checked after each download, so counter values 0 through 6 give at most seven files.
		Thread thPreview = new Thread(new Runnable() {
			int counter = 0;
			public void run() {
				// A start index at or past the end downloads nothing.
				if (previewPos < mPhotoesPathsInBallCamera.size()) {
					for (int count = previewPos; count != mPhotoesPathsInBallCamera.size(); count ++) {
						try {
							getNetFile(mPhotoesPathsInBallCamera.get(count), true);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						if (counter >= 6) {
							return;
						}
						counter ++;
					}
				}
			}
		});
		thPreview.start();
	}

	/**
	 * 确保真实下载队列中没有相同的item出现
	 *
	 * @param fileName 文件名
	 * @return 该文件是否已存在于真实下载列表中
	 */
	public boolean sameItemsFilter(String fileName) {
		// Returns true when any mission already has this file name, showing a toast with the name
		// for each match found.
		boolean isSame = false;
		if (vtMissions.size() != 0) {
			for (int countL = 0; countL != vtMissions.size(); countL ++) {
				if (fileName.equals(vtMissions.elementAt(countL).getmFileName())) {
					isSame = true;
					ToastUtil.showShortToast(this, fileName + "2131231119");
				}
			}
		}
		return isSame;
	}
	/**
	 * 生命周期函数，创建时
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The vector must exist before the timer starts, since the timer task reads vtMissions on
		// its first run 1 ms later.
		if (vtMissions == null) {
			vtMissions = new Vector<MsgDownloadServicer>();
			startTimerCheckDownloadFiles();
		}
	}

	/**
	 * 生命周期函数，销毁时
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the broadcast timer first, then cancels the HTTP handler of each real mission.
		startTimerBroadcastDownloadFiles.cancel();
		for(int count = 0; count < vtMissions.size(); count ++){
			vtMissions.elementAt(count).getHttpHandler().cancel();
		}
		System.gc();
		LogUtils.d("Service exit!!!!!!!");
	}

	/**
	 * 过滤出真正下载的照片列表(去除已在下载列表中的照片项)
	 *
	 * @param previews 原始的预览列表
	 */
	public Vector<MsgPreviewer> checkPreviewDownloadList(Vector<MsgPreviewer> previews) {
		Vector<MsgPreviewer> temp = new Vector<MsgPreviewer>();
		// Compares each preview with every mission by file name; a match shows a toast and is
		// dropped, the rest are kept in their original order.
		for (int previewIndex = 0; previewIndex != previews.size(); previewIndex ++) {
			boolean isAlreadyExisted = false;
			for (int missionIndex = 0; missionIndex != vtMissions.size(); missionIndex ++) {
				if(vtMissions.elementAt(missionIndex).getmFileName().equals(previews.elementAt(previewIndex).getmFileName())){
					ToastUtil.showShortToast(this, previews.elementAt(previewIndex).getmFileName() + "2131231117");
					isAlreadyExisted = true;
					break;
				}
			}
			if (!isAlreadyExisted) {
				temp.add(previews.elementAt(previewIndex));
			}
		}
		return temp;
	}

	/**
	 * 获取系统当前时间的标准字符串
	 */
	public String getSysTime() {
		// Formats only the day, as year, month and day joined by hyphens, in the default time
		// zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new java.util.Date());
		return date;
	}
	/**
	 * 获取当前正在下载过程的任务列表的详情
	 */
	public Vector<MsgDownloadServicer> getMissionsDetails() {
		// Returns the live vector, not a copy, so callers see and can change the service's
		// missions.
		return vtMissions;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * 停止服务自身，注意：销毁历史任务列表
	 */
	public void stopDownloadService() {
		// Only the record of finished files is reset; vtMissions is left as it is.
		mDownloadedList = new Vector<String>();
		System.gc();
		stopSelf();
	}

	/**
	 * 根据服务器返回的下载链接解析出下载的文件名称
	 * 
	 * @param link 下载链接
	 */
	public String getFileNameFromLink(String link) {
		// Takes the text after the last slash, so a/b/c.jpg gives c.jpg; a link with no slash
		// gives the whole link, since lastIndexOf returns -1 and the start becomes 0.
		String myFileName = link.substring(link.lastIndexOf("/") + 1, link.length());
		return myFileName;
	}
	/**
	 * 根据下载链接下载网络文件
	 * 
	 * @param urlStr 网络文件路径 
	 * @param isTempFile 是否是临时预览文件
	 */
	public void getNetFile(String urlStr, final boolean isTempFile) throws IOException {
		final String fileName = getFileNameFromLink(urlStr);
		// Previews and real downloads use different directories, so the same name can exist in
		// both.
		final String targetDirPath = isTempFile ? StaticValues.sElralioTempDirPath : StaticValues.sElralioRealPhotoDirPath;
		final String pathNameSucc = targetDirPath + fileName;
		boolean isDownloaded = false;



		// Skips the download when this exact path finished before; only real downloads are
		// recorded, so previews are fetched again each time.
		for (int count = 0; count != mDownloadedList.size(); count ++) {
			if (pathNameSucc.equals(mDownloadedList.elementAt(count))) {
				isDownloaded = true;
				break;
			}
		}
		if (!isDownloaded)
		{
			File destDir = new File(targetDirPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// Downloads under a suffixed name and renames only in onSuccess, so a partial file
			// never sits under the final name.
			final String pathName = targetDirPath + fileName + ".ElralioTempFile";
			HttpUtils httpUtils = new HttpUtils(urlStr);
			HttpHandler<File> httpHandler = httpUtils.download(urlStr, pathName, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					File mySucFile = new File(pathName);
					mySucFile.renameTo(new File(pathNameSucc));
					if (!isTempFile) {
						// Records the path so later calls skip it, then marks each mission with
						// this name as finished.
						mDownloadedList.add(pathNameSucc);
						for (int count = 0; count != vtMissions.size(); count ++) {
							if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
								vtMissions.elementAt(count).setmCurrProcess(1);
							}
						}
						// Sends the final state at once, because the timer stops broadcasting when
						// no mission is still in progress.
						sendDownloadingDetailsBoardcast();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (!isTempFile) {
						for (int count = 0; count != vtMissions.size(); count ++) {
							if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
								vtMissions.elementAt(count).setmCurrProcess(-1);
							}
						}
						sendDownloadingDetailsBoardcast();
					}
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					if (!isTempFile) {
						// Progress is current over total, rounded half up to two places: 512 of
						// 2048 bytes gives 0.25, and 1023 of 1024 gives about 0.999, which rounds
						// to 1.0.
						double process = (double)current / (double)total;
						BigDecimal bdProcess = new BigDecimal(process);
						process = bdProcess.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						for (int count = 0; count != vtMissions.size(); count ++) {
							if (vtMissions.elementAt(count).getmFileName().equals(fileName)) {
								vtMissions.elementAt(count).setmCurrProcess(process);
								vtMissions.elementAt(count).setmFileSize(total);
							}
						}
					}
				}

			});
			// A real download becomes a mission only when no mission has this name yet; it starts
			// at progress 0 and size 0, which the timer counts as downloading.
			if (!isTempFile) {
				if (!sameItemsFilter(fileName)) {
					MsgDownloadServicer dm = new MsgDownloadServicer(fileName, urlStr, 0 ,0);
					dm.setHttpHandler(httpHandler);
					vtMissions.add(0, dm);
				}
			}
			else {
				// Preview handlers are kept only so addPreviewMissions can cancel them.
				mCurrOperatingTempMissionList.add(httpHandler);
			}
		}
	}

	/**自定义的MyDownload
	 *
	 */
	public class MyDownloadBinder extends Binder {

		/**
		 * Builds the same DMission snapshot as the broadcast, but returns it straight to the bound
		 * caller.
		 */
		public List<DMission> getOperatingMissionsList(){
			List<DMission> list = new ArrayList<DMission>();
			for (int count = 0; count < vtMissions.size(); count++) {
				MsgDownloadServicer m = vtMissions.elementAt(count);
				DMission d = new DMission(m.getmFileName(), m.getmLink(), m.getmCurrProcess(), m.getmFileSize());
				list.add(d);
			}
			return list;
		}
		/**
		 * 通过ServiceConnection的回调方式，添加真实下载任务
		 * 
		 * @param vecMsg 待下载的文件列表
		 */
		public void addRealDownloadMissions(Vector<MsgPreviewer> vecMsg) {
			Vector<MsgPreviewer> vector = checkPreviewDownloadList(vecMsg);//去除已添加过的文件
			for (int count = 0; count != vector.size(); count ++) {
				try {
					getNetFile(vector.elementAt(count).getmLink(), false);//默认非预览列表
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 调用该回调方法时，意味着需要添加最新的预览照片列表
		 * 
		 * @param mLinks 预览的列表项
		 */
		public void addPreviewMissions(Vector<String> mLinks) {
			// Cancels every preview download still held, then clears the list and the HttpUtils
			// cache before starting the new links, so only the latest preview set keeps running.
			for (int count = 0; count != mCurrOperatingTempMissionList.size(); count ++) {
				mCurrOperatingTempMissionList.elementAt(count).cancel();
			}
			mCurrOperatingTempMissionList.clear();
			HttpUtils.sHttpCache.clear();
			System.gc();
			for (int count = 0; count < mLinks.size(); count ++) {
				try {
					getNetFile(mLinks.elementAt(count), true);//临时文件
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
