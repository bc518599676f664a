// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Receives a request's progress and outcome on the main thread. */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    /** total is the reply's Content-Length (-1 when the server sends none). */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
