/*
 * A DMission that also holds the xUtils HttpHandler of its download request. The handler is null
 * until setHttpHandler is called.
 */
package com.app.ehang.copter.activitys.share.service;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * 服务中的下载任务，带有其下载请求的句柄
 *
 */
public class MsgDownloadServicer extends DMission {

	private HttpHandler<File> httpHandler;

	public MsgDownloadServicer(String myFileName, String myFileLink, double currProcess, long fileSize) {
		super(myFileName, myFileLink, currProcess, fileSize);
	}
	public HttpHandler<File> getHttpHandler() {
		return httpHandler;
	}
	public void setHttpHandler(HttpHandler<File> httpHandler) {
		this.httpHandler = httpHandler;
	}
}
