/*
 * One default Gson instance, made once and returned by getGson.
 */
package com.app.ehang.copter.utils;

import com.google.gson.Gson;

/**
 * One shared Gson.
 */
public class GsonUtil {

	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}
}
