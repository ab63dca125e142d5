/*
 * Reads the night-mode bits of the current configuration to tell whether the dark theme is on.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeUtilities {
	public static boolean isDarkThemeActive(Context context) {
		return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
	}
}
