/*
 * Sends form-encoded POST requests with the xUtils HttpUtils client and relays each stage of the
 * exchange to an HttpCallback. The varargs overload packs its values into one body field, then
 * hands off to the RequestParams overload, which does the send.
 */
package com.app.ehang.copter.utils.http;

import com.app.ehang.copter.R;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * POST requests to the app server.
 */
public class EhHttpUtils {

	/**
	 * Posts the values, packed by AuthCodeUtil into the one field named by R.string.params_keys.
	 */
	public static void post(String url, HttpCallback callback, String... values) {
		RequestParams params = new RequestParams();
		params.addBodyParameter(App.getInstance().getString(R.string.params_keys), AuthCodeUtil.authCode(values));
		post(url, params, callback);
	}

	public static void post(String url, RequestParams params, final HttpCallback callback) {
		// Each call builds a fresh HttpUtils. The anonymous callback calls the given HttpCallback
		// without a null check, so a null callback throws as soon as onStart runs.
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				callback.onLoading(total, current, isUploading);
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only the body string is passed on; the rest of ResponseInfo is dropped.
				callback.onSuccess(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				callback.onFailure(error, msg);
			}
		});
	}
}
