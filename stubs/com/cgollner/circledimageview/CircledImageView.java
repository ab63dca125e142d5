// Stand-in for the CircledImageView library, which no registry here serves (see README): an ImageView
// that draws its picture inside a circle.
package com.cgollner.circledimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
	private final Path iPath = new Path();

	public CircledImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		iPath.reset();
		iPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(iPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
