// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/** Sends requests and downloads files in the background; see HttpHandler. */
public class HttpUtils {

    /** Replies to GET sends, shared by every HttpUtils. */
    public static final HttpCache sHttpCache = new HttpCache();

    private final String userAgent;

    public HttpUtils() {
        this(null);
    }

    public HttpUtils(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The reply body comes as ResponseInfo.result (a String). */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
            RequestCallBack<T> callBack) {
        return new HttpHandler<T>(method.name(), url, params, userAgent, null, callBack);
    }

    /** Writes the reply body to target; onLoading reports the bytes written against Content-Length. */
    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return new HttpHandler<File>("GET", url, null, userAgent, new File(target), callBack);
    }
}
