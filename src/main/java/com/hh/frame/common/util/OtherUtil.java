package com.hh.frame.common.util;

import java.text.DecimalFormat;

public class OtherUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * Bytes in the largest unit that keeps the number at least 1, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + " " + UNITS[unit];
	}
}
