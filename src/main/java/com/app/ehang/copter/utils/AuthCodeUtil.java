package com.app.ehang.copter.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Packs request values into the one field (named by R.string.params_keys) that the app server
 * reads: each value URL-encoded, joined with "&", the whole Base64-encoded (UTF-8).
 */
public class AuthCodeUtil {

	public static String authCode(String... values) {
		try {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					builder.append('&');
				}
				builder.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
			return Base64.encodeToString(builder.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
