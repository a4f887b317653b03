/*
 * Reformats a date-time string from one SimpleDateFormat pattern to another, using the China
 * locale.
 */
package com.taldabex.app.artisan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

	/** 转换时间格式，无法解析时原样返回 */
	public static String convertDateFormat(String value, String fromPattern, String toPattern) {
		try {
			// Going from HH:mm:ss to HH:mm turns 14:05:30 into 14:05; the formatters are created
			// on each call, so none is shared between threads.
			return new SimpleDateFormat(toPattern, Locale.CHINA)
					.format(new SimpleDateFormat(fromPattern, Locale.CHINA).parse(value));
		} catch (ParseException e) {
			return value;
		}
	}
}
