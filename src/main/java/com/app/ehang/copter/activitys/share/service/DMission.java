/*
 * Holds one download job. The name and link are fixed at construction, while the progress and size
 * have setters. Because it implements Serializable, a job can be placed in an Intent or Bundle.
 */
package com.app.ehang.copter.activitys.share.service;

import java.io.Serializable;

/**
 * 下载任务详情：文件名、链接、进度（1 完成，-1 失败，其余为已下载的比例）与文件大小
 *
 */
public class DMission implements Serializable {

	private String mFileName;
	private String mLink;
	private double mCurrProcess;
	private long mFileSize;

	public DMission(String myFileName, String myFileLink, double currProcess, long fileSize) {
		this.mFileName = myFileName;
		this.mLink = myFileLink;
		this.mCurrProcess = currProcess;
		this.mFileSize = fileSize;
	}
	public String getmFileName() {
		return mFileName;
	}
	public String getmLink() {
		return mLink;
	}
	public double getmCurrProcess() {
		return mCurrProcess;
	}
	public void setmCurrProcess(double currProcess) {
		this.mCurrProcess = currProcess;
	}
	public long getmFileSize() {
		return mFileSize;
	}
	public void setmFileSize(long fileSize) {
		this.mFileSize = fileSize;
	}
}
