/*
 * Draws a string centred over a filled circle that fits the drawable's bounds, using one paint for
 * the circle and one for the text. The text size is just under half the bounds height unless
 * setTextSize has set a non-zero value.
 */
package com.briravex.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CircledTextDrawable extends Drawable {
	private final Paint iTextPaint;
	private final Paint iBorderPaint;
	private final String iLetter;
	private float iTextSize = 0;

	public CircledTextDrawable(String letter, int textColor, int backgroundColor) {
		super();
		iLetter = letter;
		iTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		iTextPaint.setStyle(Style.FILL);
		iTextPaint.setColor(textColor);
		iTextPaint.setTextAlign(Align.CENTER);
		iBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		iBorderPaint.setStyle(Style.FILL);
		iBorderPaint.setColor(backgroundColor);
    }

    @Override
	public void draw(Canvas canvas) {
    	int width = getBounds().width(), height = getBounds().height();
    	// The halves use integer division before the cast, so a width of 101 pixels gives a centre
    	// of 50.
    	float xPos = (float)(width / 2), yPos = (float)(height / 2);
		canvas.drawCircle(xPos, yPos, (float)(Math.min(width, height) / 2), iBorderPaint);
		// Zero means no size was set: a height of 100 gives 100 / 2 - 1 = 49.
		iTextPaint.setTextSize((iTextSize == 0) ? (float)(height / 2 - 1) : iTextSize);
		// Subtracting the mean of descent and ascent moves the baseline so that the glyphs'
		// vertical middle sits on yPos.
		canvas.drawText(
    			iLetter, xPos, yPos - ((iTextPaint.descent() + iTextPaint.ascent()) / 2), iTextPaint);
    }

	public void setTextSize(float size) {
		iTextSize = size;
	}

	@Override
	public void setAlpha(int alpha) {
		iTextPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		iTextPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
    	return PixelFormat.TRANSLUCENT;
	}

}
