/*
 * Crop tool: ACTION_DOWN fixes the drag's start corner, and every touch event rebuilds the
 * rectangle from that corner to the current point, in bitmap coordinates, for imageView to
 * outline. result() then cuts that rectangle out of the working copy.
 */
package com.ixmenia.sdk.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Crop: dragging over the image marks the rectangle that is kept.
 */
public class IxmeNiaCropActivity extends IxmeNiaToolActivity {
	private float startX, startY;
	private RectF rect;

	@Override
	public void onImageTouch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
		}
		// min and max normalise the corners, so dragging up or left still gives a positive width
		// and height.
		rect = new RectF(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
		imageView.setRect(rect);
	}

	@Override
	Bitmap result() {
		Rect crop = new Rect();
		if (rect != null) {
			rect.round(crop);
		}
		// With no drag, or a rectangle that rounds to zero area, the whole image is returned
		// uncropped.
		return crop.isEmpty() ? image : Bitmap.createBitmap(image, crop.left, crop.top, crop.width(), crop.height());
	}
}
