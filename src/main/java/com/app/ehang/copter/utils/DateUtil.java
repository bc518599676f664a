/*
 * Parses text with a new SimpleDateFormat on each call, which throws ParseException when the start
 * of the text cannot be parsed.
 */
package com.app.ehang.copter.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing with a pattern.
 */
public class DateUtil {

	public static Date parseDate(String date, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(date);
	}
}
