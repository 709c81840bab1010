/*
 * Frame tool: the index of the tapped child picks white or black. refresh draws that border on the
 * preview, and apply draws it on the full-resolution image.
 */
package com.ixmenia.sdk.bottombar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.processing.BitmapTransforms;

/**
 * The editor's frame fragment: a white or black border.
 */
public class FrameFragment extends ToolFragment implements View.OnClickListener {
	private static final int[] COLORS = {Color.WHITE, Color.BLACK};
	private ViewGroup buttons;
	/**
	 * An Integer, so null can mean that no colour has been picked yet.
	 */
	private Integer color;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		buttons = (ViewGroup) open(inflater, container, R.layout.fragment_ds_photo_editor_frame, R.string.ds_photo_editor_main_bottom_bar_frame);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).setOnClickListener(this);
		}
		return buttons;
	}

	@Override
	public void onClick(View view) {
		// The child's position in the root layout is the index into COLORS.
		color = COLORS[buttons.indexOfChild(view)];
		refresh();
	}

	@Override
	Bitmap process(Bitmap bitmap) {
		// Before any pick, the input comes back unchanged, so applying makes no change.
		return color == null ? bitmap : BitmapTransforms.frame(bitmap, color);
	}
}
