/*
 * Colors the activity's status bar; the window must draw system bar backgrounds for the color to
 * show.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtilities {
	public static void setColor(Activity activity, int color) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(color);
	}
}
