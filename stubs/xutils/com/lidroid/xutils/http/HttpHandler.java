// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One request on HttpURLConnection, run on a background thread; every callback is posted to the
 * main looper. With a target file the body is written there (a download), else it is read as text.
 */
public class HttpHandler<T> implements Runnable {

    /**
     * An unbounded pool lets any number of requests run at once, whereas xUtils 2 runs HttpUtils
     * requests on a shared pool of three threads by default.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpHandler");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String method;
    private final String url;
    private final RequestParams params;
    private final String userAgent;
    private final File target;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;
    private volatile boolean finished;

    /** Starts the request at once (HttpUtils builds these). */
    public HttpHandler(String method, String url, RequestParams params, String userAgent, File target,
            RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.userAgent = userAgent;
        this.target = target;
        this.callBack = callBack;
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(this);
    }

    /** Stops the request; the callback then gets only onCancelled. No effect once it has ended. */
    public void cancel() {
        if (cancelled || finished) {
            return;
        }
        cancelled = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onCancelled();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        HttpURLConnection connection = null;
        try {
            boolean cacheable = target == null && "GET".equals(method);
            String cached = cacheable ? HttpUtils.sHttpCache.get(url) : null;
            if (cached != null) {
                succeed((T) cached);
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (params != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", params.getContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    params.writeTo(out);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String msg = connection.getResponseMessage() != null ? connection.getResponseMessage() : "HTTP " + code;
                fail(new HttpException(code, msg), msg);
                return;
            }
            final long total = connection.getContentLengthLong();
            if (target != null && target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            OutputStream out = target != null ? new FileOutputStream(target) : new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    final long loaded = current;
                    // onLoading is posted after every buffer read and only ever with isUploading
                    // false. xUtils 2 throttles these calls to the callback's rate (1000 ms by
                    // default) and also reports upload progress.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(total, loaded, false);
                        }
                    });
                }
            } finally {
                in.close();
                out.close();
            }
            if (target != null) {
                succeed((T) target);
            } else {
                String type = connection.getContentType();
                int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
                String body = ((ByteArrayOutputStream) out).toString(at < 0 ? "UTF-8" : type.substring(at + 8).trim());
                if (cacheable) {
                    HttpUtils.sHttpCache.put(url, body);
                }
                succeed((T) body);
            }
        } catch (Exception e) {
            fail(new HttpException(e), e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void succeed(final T result) {
        finished = true;
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(new ResponseInfo<T>(result));
            }
        });
    }

    private void fail(final HttpException error, final String msg) {
        finished = true;
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    /** Posts to the main looper; nothing more is delivered once the request is cancelled. */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }
}
