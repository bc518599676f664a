/*
 * Holds configuration strings as enum constants, filled by initProperties from a properties asset
 * whose keys are the constant names. Constants are visited in declaration order, so a composed
 * value can only draw on constants declared above it. The values live in static enum state shared
 * by the whole process.
 */
package com.app.ehang.copter.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum PropertiesUtils {
	
	SWTICH_CROSSWALK,
	SWTICH_GPS_DATA,
	SWTICH_JS_VERSION_CONTROL,
	SWITCH_IM,

	// 应用服务器基础域名
	APPSERVICE_BASE_URL, 
	// 版本升级接口地址
	VERSION_UPDATE_PATH,
	APK_NAME, 
	APK_BASE_URL,
	GET_PROFILE, 
	UPDATE_PROFILE, 
	CONFIG_FILE_URL,
	GPS_DATA,
	
	ARMV7_LIBXWALKCORE_SIZE, AARCH64_LIBXWALKCORE_SIZE,
	X86_LIBXWALKCORE_SIZE, X64_LIBXWALKCORE_SIZE, 
	SEARCH_USER_URL, GET_USER_PW_URL,
	POST_PICTURE_URL, PORTRAIT_BASE_URL,

	SET_FLIGHT_TOTAL_URL,
	GET_FLIGHT_TOTAL_URL,

	UPLOAD_ERROR_MOBILE_INFO,GPS_DATA_SIZE,
	CAMERA_BASE_URL,CAMERA_GET_RESOURCE_URL, SPEECH_SERVICE_DOWNLOAD_URL, SWITCH_BALL_CAMERA,
	
	USER_REGISTER_URL,
	ELRALIO_WEIBO_URL,
	ELRALIO_FACEBOOK_URL,
	XUNFEI_PACKAGE_NAME,
	AVATAR_HTML,
	STANDARD_HTML,
	HTML_VERSION,
	FLIGHTPLANNING_HTML,
	CHAT_HOST,
	CHAT_PORT,
	
	;
	
	public String value() {
		return value;
	}
	
	private void setValue(String value) {
		this.value = value;
	}
	
	private String value;
	
	/**
	 * Pass one of these as configFilename; it is opened from the assets' properties folder.
	 */
	public static final String CONFIG_DEVELOP = "develop.properties";
	public static final String CONFIG_PRODUCTION = "production.properties";
	public static void initProperties(Context context,String configFilename) throws IOException {
		Properties properties = new Properties();
		String fileName = "properties/" + configFilename;
		InputStream in = context.getAssets().open(fileName);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		for(PropertiesUtils item : PropertiesUtils.values()) {
			// A constant missing from the file gives null here, and the contains call then throws
			// NullPointerException.
			String value = properties.getProperty(item.name());
			// "KEY;suffix" or "KEY1;KEY2;suffix" builds the value from already loaded entries
			if(value.contains(";")) {
				// split drops trailing empty parts, so "KEY;" gives one part and the value becomes
				// the bare text "KEY".
				String [] arr = value.split(";");
				switch (arr.length) {
				case 1:
					value = arr[0];
					break;
				case 2:
					// Example: "APPSERVICE_BASE_URL;/update" becomes that constant's value
					// followed by "/update". A name that is not a constant makes valueOf throw
					// IllegalArgumentException.
					PropertiesUtils tempPropertiesUtils = valueOf(arr[0]);
					if(tempPropertiesUtils == null)
						throw new IOException();
					value = tempPropertiesUtils.value + arr[1];
					break;
				case 3:
					PropertiesUtils tempPropertiesUtils_f = valueOf(arr[0]);
					PropertiesUtils tempPropertiesUtils_s = valueOf(arr[1]);
					if(tempPropertiesUtils_f != null && tempPropertiesUtils_s != null)
						value = tempPropertiesUtils_f.value + tempPropertiesUtils_s.value + arr[2];
					break;
				// With more than three parts, the raw string is kept, semicolons included.
				default:
					break;
				}
			}
			item.setValue(value);
			System.out.println(item.name() + "=============" + item.value());
		}
	}
}
