/*
 * Wraps the platform Base64: encoding gives one unbroken line, and decoding also accepts input
 * with line breaks.
 */
package com.taldabex.app.artisan.util;

/**
 * 标准Base64编解码（无换行）
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
