package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * An interrupted sleep ends early and is logged.
	 */
	public static void sleep(long milliseconds) {
		try {
			// Callers get no exception either way.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			LogUtilities.show(ThreadUtilities.class, e);
		}
	}
}
