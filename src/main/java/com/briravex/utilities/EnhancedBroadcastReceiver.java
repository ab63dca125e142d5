/*
 * Wraps dynamic registration of this receiver on a stored Context behind an enabled flag. enable
 * registers once per filter, turning Strings into single-action IntentFilters and ignoring other
 * types, and passes RECEIVER_EXPORTED from API 34. disable unregisters all filters at once.
 * Subclasses can react through onEnabled and onDisabled.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	protected final Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		this.iContext = context;
		this.iEnabled = false;
	}

	public boolean isEnabled() {
		return(this.iEnabled);
	}
	
	public void enable(Object[] filters) {
		// Calls made while already enabled are ignored, so adding filters needs a disable first.
		if (! this.iEnabled) {
			for (Object filter: filters) {
				if (filter instanceof String) filter = new IntentFilter((String)filter); 
				if (filter instanceof IntentFilter) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
						this.iContext.registerReceiver(this, (IntentFilter)filter, Context.RECEIVER_EXPORTED);
					} else {
						this.iContext.registerReceiver(this, (IntentFilter)filter);
					}
				}
			}
			this.iEnabled = true;
			onEnabled();
		}
	}
	
	public void disable() {
		if (this.iEnabled) {
			this.iContext.unregisterReceiver(this);
			this.iEnabled = false;
			onDisabled();
		}
	}
	
	protected void onEnabled() {}
	protected void onDisabled() {}
}
