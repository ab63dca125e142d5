package com.briravex.contacteventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

/**
 * Forwards the boot-completed broadcast to MainService.onBootCompleted; other actions are only
 * logged.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", event));
		if (Intent.ACTION_BOOT_COMPLETED.equals(event)) MainService.onBootCompleted(context);
	}
}
