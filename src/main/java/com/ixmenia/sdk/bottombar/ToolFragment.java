package com.ixmenia.sdk.bottombar;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenia.sdk.activity.IxmeNiaActivity;

/**
 * A tool that replaces the bottom bar: it shows its result on the preview while open, and the
 * editor applies it to the full-resolution image (applyTo) or restores the saved preview.
 */
public abstract class ToolFragment extends Fragment {
	IxmeNiaActivity activity;
	private Bitmap preview;

	View open(LayoutInflater inflater, ViewGroup container, int layout, int title) {
		View root = inflater.inflate(layout, container, false);
		activity = (IxmeNiaActivity) getActivity();
		activity.updateTopbarTitle(getString(title));
		// The drawable showing when the tool opens is saved so cancel can restore it.
		Drawable image = activity.dsMainImageView.getDrawable();
		activity.saveCurrentDrawable(image);
		// Every refresh processes this same preview, so changes don't compound. The cast relies on
		// the main view holding a bitmap.
		preview = ((BitmapDrawable) image).getBitmap();
		return root;
	}

	abstract Bitmap process(Bitmap bitmap);

	void refresh() {
		activity.dsMainImageView.setImageBitmap(process(preview));
	}

	/**
	 * The same process runs on the full image. Sizes in the transforms are relative to the image,
	 * so the result matches the preview.
	 */
	public Bitmap applyTo(Bitmap hdBitmap) {
		return process(hdBitmap);
	}
}
