/*
 * Builds random strings by drawing each character uniformly from a fixed alphabet, using the
 * calling thread's own generator.
 */
package com.hh.frame.common.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {
	private static final String EN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String HEX = "0123456789abcdef";

	/** A random string of English letters. */
	public static String getEnStr(int length) {
		return random(EN, length);
	}

	/** A random string of hexadecimal digits. */
	public static String getHexString(int length) {
		return random(HEX, length);
	}

	private static String random(String chars, int length) {
		// Zero gives an empty string; a negative length throws here.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
		}
		return sb.toString();
	}
}
