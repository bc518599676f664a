/*
 * Holds one preview picture's name and link as a DMission whose progress and size start at zero.
 * It adds a chosen flag and a background bitmap, with a flag telling whether that bitmap should be
 * refreshed.
 */
package com.app.ehang.copter.activitys.share.previewer;

import android.graphics.Bitmap;

import com.app.ehang.copter.activitys.share.service.DMission;

/**
 * 图片预览数据实体类
 *
 */
public class MsgPreviewer extends DMission {

	/**
	 * 标识位，用于标定该图片是否已选中或已下载
	 */
	private boolean isChoosed;
	private boolean isUpdateBg;
	private Bitmap bg;

	public MsgPreviewer(String myFileName, String myfileLink) {
		super(myFileName, myfileLink, 0, 0);
	}
	public boolean isUpdateBg(){
		return isUpdateBg;
	}
	public void setIsUpdateBg(boolean isUpdate){
		this.isUpdateBg = isUpdate;
	}
	public Bitmap getBg(){
		return bg;
	}
	public void setBg(Bitmap bg){
		this.bg = bg;
	}
	public boolean isChoosed() {
		return isChoosed;
	}

	public void setIsChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
	}

}
