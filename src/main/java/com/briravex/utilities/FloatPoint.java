/*
 * Immutable float coordinate pair, built directly or from a MotionEvent, that tests other
 * positions against a tolerance.
 */
package com.briravex.utilities;

import android.view.MotionEvent;

public class FloatPoint {
	public final float x, y;
	
	public FloatPoint (float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public FloatPoint (MotionEvent event) {
		this(event.getX(), event.getY());
	}
	
	public boolean isNear (float x, float y, float tolerance) {
		// Strict less-than, so a difference equal to the tolerance is not near.
		if (Math.abs(this.x - x) < tolerance) return true;
		if (Math.abs(this.y - y) < tolerance) return true;
		return false;
	}
	
	public boolean isNear (MotionEvent event, float tolerance) {
		return this.isNear(event.getX(), event.getY(), tolerance);
	}
}
