/*
 * Takes a wake lock with no timeout, giving null if creating or acquiring throws, and releases it
 * only while held.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	/**
	 * Null when the lock can't be taken.
	 */
	public static PowerManager.WakeLock acquire(Context context, int levelAndFlags, String tag) {
		try {
			PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(levelAndFlags, tag);
			wakeLock.acquire();
			return wakeLock;
		} catch (Exception e) {
			LogUtilities.show(WakeLockUtilities.class, e);
			return null;
		}
	}

	public static void release(PowerManager.WakeLock wakeLock) {
		// The isHeld check skips the exception release throws on a lock no longer held.
		if (wakeLock.isHeld()) wakeLock.release();
	}
}
