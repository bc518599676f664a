package com.app.ehang.copter.utils.http;

import com.lidroid.xutils.exception.HttpException;

/**
 * The answer to an EhHttpUtils request, on the main thread: the reply body, or the failure.
 */
public abstract class HttpCallback {

	/** Before the request is sent. */
	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public void onCancelled() {
	}

	public abstract void onSuccess(String result);

	public abstract void onFailure(HttpException error, String msg);
}
