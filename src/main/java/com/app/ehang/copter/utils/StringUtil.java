package com.app.ehang.copter.utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * String helpers shared by the screens.
 */
public class StringUtil {

	/** True for null, "" and white space only. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** True for null and for a string that is empty once trimmed. */
	public static boolean isTrimEmpty(String str) {
		return isBlank(str);
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** True when the phone's language is Chinese. */
	public static boolean isChinese() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	/** Metres as kilometres with two decimals: "1500" gives "1.50". */
	public static String meterToKM(String meter) {
		return new DecimalFormat("0.00").format(Double.parseDouble(meter) / 1000);
	}

	/** Seconds as whole minutes: "150" gives "2". */
	public static String secondToMinute(String second) {
		return String.valueOf((long) (Double.parseDouble(second) / 60));
	}

	/** A byte count for display: B, KB, MB or GB with one decimal. */
	public static String formatFileSize(long size) {
		DecimalFormat format = new DecimalFormat("0.0");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / (1024.0 * 1024)) + "MB";
		}
		return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * The parameters of a query string ("a=1&b=2") as a map; a pair without "=" is left out.
	 */
	public static Map<String, String> URLRequest(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				map.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return map;
	}
}
