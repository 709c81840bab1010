/*
 * Draw tool: each touch event after ACTION_DOWN draws a segment from the previous point to the
 * current one into the working copy, so a drag forms a continuous stroke.
 */
package com.ixmenia.sdk.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Draw: strokes of the finger in red.
 */
public class IxmeNiaDrawActivity extends IxmeNiaToolActivity {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;

	{
		paint.setColor(Color.RED);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void onImageTouch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Stroke width is 1% of the longer side, at least 2 px: a 4000x3000 image gives 40 px.
			paint.setStrokeWidth(Math.max(2, Math.max(image.getWidth(), image.getHeight()) / 100f));
		} else {
			canvas.drawLine(lastX, lastY, x, y, paint);
			imageView.invalidate();
		}
		// Remembered so that the next event continues the line from here.
		lastX = x;
		lastY = y;
	}
}
