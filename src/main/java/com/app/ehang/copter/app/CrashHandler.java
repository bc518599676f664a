/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash, it posts the
 * device description and stack trace to the error-report URL, then passes the crash to the handler
 * that was installed before it. The post runs on a separate thread, which the crashing thread
 * waits up to five seconds for. init must run before any crash, because report reads the form
 * field name through the stored Context.
 */
package com.app.ehang.copter.app;

import android.content.Context;
import android.os.Build;

import com.app.ehang.copter.R;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.PropertiesUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Catches a crash, reports the phone and the stack trace to UPLOAD_ERROR_MOBILE_INFO, then lets
 * the default handler end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Eagerly created singleton; all state is set later through init.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context context;
	/**
	 * The handler found at init time, which receives the crash after the report.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Installed once: a second init must not chain this handler to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		final String mobileInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
		final String error = trace.toString();
		// The report is sent on its own thread: the crash may be on the main thread.
		Thread report = new Thread(new Runnable() {
			@Override
			public void run() {
				report(mobileInfo, error);
			}
		});
		report.start();
		try {
			// The connect and read timeouts are 3 s each, 6 s together, which is longer than this
			// 5 s wait. A slow server can therefore still be mid-request when the default handler
			// runs.
			report.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// With no earlier handler, nothing more is done here after the report.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void report(String mobileInfo, String error) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(PropertiesUtils.UPLOAD_ERROR_MOBILE_INFO.value()).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is one form field. Its name comes from R.string.params_keys, and its value
			// is the AuthCodeUtil packing of device info and trace, URL-encoded once more for the
			// form.
			String body = context.getString(R.string.params_keys) + "="
					+ URLEncoder.encode(AuthCodeUtil.authCode(mobileInfo, error), "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the request run to completion before the connection
			// is closed.
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			// Any failure is only printed, so the crash path continues to the default handler.
			e.printStackTrace();
		}
	}
}
