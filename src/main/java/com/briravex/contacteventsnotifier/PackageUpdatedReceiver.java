/*
 * Logs every broadcast it receives and, only when the app's own package has been replaced, passes
 * the context to MainService.onPackageReplaced.
 */
package com.briravex.contacteventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageUpdatedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		String event = pIntent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", event));
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(event)) MainService.onPackageReplaced(pContext);
	}
}
