package com.ixmenia.sdk.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.ixmenia.sdk.R;

/**
 * Sticker: each tap puts the sticker there, a quarter of the image's shorter side in size.
 */
public class IxmeNiaStickerActivity extends IxmeNiaToolActivity {
	@Override
	public void onImageTouch(int action, float x, float y) {
		// Acting only on ACTION_UP places one sticker per tap.
		if (action == MotionEvent.ACTION_UP) {
			Drawable sticker = ContextCompat.getDrawable(this, R.drawable.ds_photo_editor_sticker);
			// The square is a quarter of the shorter side; 1200 px gives half = 150, a 300 px
			// square. Near an edge the canvas clips it.
			int half = Math.min(image.getWidth(), image.getHeight()) / 8;
			sticker.setBounds(Math.round(x) - half, Math.round(y) - half, Math.round(x) + half, Math.round(y) + half);
			sticker.draw(canvas);
			imageView.invalidate();
		}
	}
}
