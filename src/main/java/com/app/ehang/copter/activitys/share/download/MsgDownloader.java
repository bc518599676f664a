/*
 * A download-list entry that carries, beyond the DMission fields, a preview bitmap. The bitmap
 * stays null until setBg is called.
 */
package com.app.ehang.copter.activitys.share.download;

import android.graphics.Bitmap;

import com.app.ehang.copter.activitys.share.service.DMission;

/**
 * 下载列表中的一项，带有下载完成后的预览图
 *
 */
public class MsgDownloader extends DMission {

	private Bitmap bg;

	public MsgDownloader(String myFileName, String myFileLink, double currProcess, long fileSize) {
		super(myFileName, myFileLink, currProcess, fileSize);
	}
	public Bitmap getBg() {
		return bg;
	}
	public void setBg(Bitmap bg) {
		this.bg = bg;
	}
}
