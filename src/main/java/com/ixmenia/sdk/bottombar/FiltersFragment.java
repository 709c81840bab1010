/*
 * Filter tool: each child of the inflated root is a button, and its index chooses a colour matrix.
 * refresh draws the preview through that matrix, and apply runs the same matrix on the
 * full-resolution image.
 */
package com.ixmenia.sdk.bottombar;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.processing.BitmapTransforms;

/**
 * The editor's filters fragment: black and white, sepia, negative.
 */
public class FiltersFragment extends ToolFragment implements View.OnClickListener {
	private ViewGroup buttons;
	/**
	 * Starts as the identity, so applying before any choice redraws the image unchanged.
	 */
	private ColorMatrix matrix = new ColorMatrix();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		buttons = (ViewGroup) open(inflater, container, R.layout.fragment_ds_photo_editor_filters, R.string.ds_photo_editor_main_bottom_bar_filters);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).setOnClickListener(this);
		}
		return buttons;
	}

	@Override
	public void onClick(View view) {
		// Child index 2 is negative, 1 is grey with a warm tint, and any other index is plain
		// greyscale.
		int filter = buttons.indexOfChild(view);
		// A fresh matrix each time, so choices replace each other instead of combining.
		matrix = new ColorMatrix();
		if (filter == 2) {
			// Each colour channel becomes 255 minus its value; alpha is kept.
			matrix.set(new float[] {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
		} else {
			matrix.setSaturation(0);
			if (filter == 1) {
				ColorMatrix tint = new ColorMatrix();
				tint.setScale(1f, 0.9f, 0.7f, 1f);
				// Greyscale first, then scaled per channel: a grey of 200 becomes 200, 180, 140.
				matrix.postConcat(tint);
			}
		}
		refresh();
	}

	@Override
	Bitmap process(Bitmap bitmap) {
		return BitmapTransforms.filter(bitmap, matrix);
	}
}
