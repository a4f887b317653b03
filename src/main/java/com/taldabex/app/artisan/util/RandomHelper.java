/*
 * One Random is shared by all calls; random(3) returns 0, 1 or 2, and n must be positive.
 */
package com.taldabex.app.artisan.util;

import java.util.Random;

public class RandomHelper {

	private static final Random sRandom = new Random();

	/** 返回[0, n)之间的随机数 */
	public static int random(int n) {
		return sRandom.nextInt(n);
	}
}
