/*
 * Gives the current time as decimal epoch milliseconds text, the form written to created columns.
 */
package net.dratenix.nojs.utils;

public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * Now, in epoch milliseconds.
	 */
	public static String epochString() {
		return String.valueOf(System.currentTimeMillis());
	}
}
