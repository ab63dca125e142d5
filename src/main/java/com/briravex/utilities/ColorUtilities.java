/*
 * Changes packed ARGB colour ints channel by channel and caches colours read from resources. Each
 * channel is taken out with a mask and shift, mixed or clamped to 0–255, then shifted back.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class ColorUtilities {
	/**
	 * Keyed only by resource id and never cleared, so the first value read for an id is returned
	 * for every later context.
	 */
	private static Map<Integer,Integer> iCachedColors = new HashMap<Integer,Integer>();

	/**
	 * Mixes all four channels, clamping fraction to 0–1 and truncating each result:
	 * blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5 per colour channel, so 0xFF7F7F7F.
	 */
	public static int blend(int color1, int color2, float fraction) {
		float weightD2 = Math.max(0, Math.min(fraction, 1));
		float weightD1 = 1 - weightD2;
		int c1B = (color1 & 0x000000ff), c2B = (color2 & 0x000000ff);
		int c1G = (color1 & 0x0000ff00) >> 8, c2G = (color2 & 0x0000ff00) >> 8;
		int c1R = (color1 & 0x00ff0000) >> 16, c2R = (color2 & 0x00ff0000) >> 16;
		// Masking after the shift removes the sign extension from colours whose alpha is 0x80 or
		// more.
		int c1A = (color1 >> 24) & 0xff, c2A = (color2 >> 24) & 0xff;
		int blendedColor = 0;
		blendedColor |= (int) ((c1B * weightD1) + (c2B * weightD2));
		blendedColor |= (((int) ((c1G * weightD1) + (c2G * weightD2))) << 8);
		blendedColor |= (((int) ((c1R * weightD1) + (c2R * weightD2))) << 16);
		blendedColor |= (((int) ((c1A * weightD1) + (c2A * weightD2))) << 24);
		return blendedColor;
	}
	
	// The alpha channel of the original color is kept unchanged
	public static int decrease(int color, int colorToDecrease) {
		// Each colour channel stops at 0, so 0x40 minus 0x60 gives 0 instead of wrapping.
		int b = Math.max(0, (color & 0x000000ff) - (colorToDecrease & 0x000000ff));
		int g = Math.max(0, ((color & 0x0000ff00) >> 8) - ((colorToDecrease & 0x0000ff00) >> 8));
		int r = Math.max(0, ((color & 0x00ff0000) >> 16) - ((colorToDecrease & 0x00ff0000) >> 16));
		int a = (color >> 24) & 0xff;
		return b | (g << 8) | (r << 16) | (a << 24);
	}
	
	// The alpha channel of the original color is kept unchanged
	public static int increase(int color, int colorToIncrease) {
		// Each channel is capped at 255, so 0xC0 plus 0x80 (0x140) becomes 0xFF.
		int b = Math.min(255, (color & 0x000000ff) + (colorToIncrease & 0x000000ff));
		int g = Math.min(255, ((color & 0x0000ff00) >> 8) + ((colorToIncrease & 0x0000ff00) >> 8));
		int r = Math.min(255, ((color & 0x00ff0000) >> 16) + ((colorToIncrease & 0x00ff0000) >> 16));
		int a = (color >> 24) & 0xff;
		return b | (g << 8) | (r << 16) | (a << 24);
	}
	
	public static int getColorFromResource(Context context, int colorResourceId) {
		if (! iCachedColors.containsKey(colorResourceId)) {
			Resources resources = context.getResources();
			iCachedColors.put(colorResourceId, (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
					resources.getColor(colorResourceId) : resources.getColor(colorResourceId, null));
		}
		return iCachedColors.get(colorResourceId);
	}
}
