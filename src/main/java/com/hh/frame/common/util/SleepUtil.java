package com.hh.frame.common.util;

/**
 * Sleeps without a checked exception; an interrupt ends the sleep and stays set on the thread.
 */
public class SleepUtil {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep10() {
		sleep(10);
	}

	public static void sleep100() {
		sleep(100);
	}

	public static void sleep1000() {
		sleep(1000);
	}
}
