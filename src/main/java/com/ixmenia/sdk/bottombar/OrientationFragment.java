package com.ixmenia.sdk.bottombar;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.activity.IxmeNiaActivity;
import com.ixmenia.sdk.processing.BitmapTransforms;
import com.ixmenia.sdk.utils.ToolIcons;

/**
 * DS photo editor orientation fragment. Used to change the orientation of 
 * the main image view.
 */
public class OrientationFragment extends Fragment implements View.OnClickListener {
	/**
	 * Holds the full-resolution copy with every transform applied so far. It is static, so it
	 * outlives this fragment and can be read elsewhere. It is set in onCreateView and updated on
	 * every transform.
	 */
	public static Bitmap transformedBitmap;
	
	private IxmeNiaActivity activity;
	private ImageButton rotateLeftButton;
	private ImageButton rotateRightButton;
	private ImageButton flipHorizontalButton;
	private ImageButton flipVerticalButton;
	/**
	 * This is the preview bitmap shown in the main image view. It is transformed together with
	 * transformedBitmap so that the preview and the full-resolution copy stay in the same
	 * orientation.
	 */
	private Bitmap currentBitmap;
	
	/**
	 * DS photo editor image transform task. Used to perform image
	 * transformation operations.
	 */
	private class ImageTransformTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Integer... viewIds) {
			// The clicked view id selects the transform. An unknown id returns null and leaves the
			// preview as it is.
			int id = viewIds[0];
			// Transform kinds: 1 flip horizontal, 2 flip vertical, 3 rotate left, 4 rotate right
			if (id == R.id.ds_photo_editor_btn_rotate_left) {
				// Both bitmaps get the same transform, the full-resolution one first. The preview is
				// kept here at once, so a task started by a quick second tap builds on it.
				transformedBitmap = BitmapTransforms.transform(activity, transformedBitmap, 3);
				return currentBitmap = BitmapTransforms.transform(activity, currentBitmap, 3);
			} else if (id == R.id.ds_photo_editor_btn_rotate_right) {
				transformedBitmap = BitmapTransforms.transform(activity, transformedBitmap, 4);
				return currentBitmap = BitmapTransforms.transform(activity, currentBitmap, 4);
			} else if (id == R.id.ds_photo_editor_btn_flip_horizontal) {
				transformedBitmap = BitmapTransforms.transform(activity, transformedBitmap, 1);
				return currentBitmap = BitmapTransforms.transform(activity, currentBitmap, 1);
			} else if (id == R.id.ds_photo_editor_btn_flip_vertical) {
				transformedBitmap = BitmapTransforms.transform(activity, transformedBitmap, 2);
				return currentBitmap = BitmapTransforms.transform(activity, currentBitmap, 2);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Shows the latest preview; doInBackground has already kept it, so transforms
			// accumulate.
            activity.dsMainImageView.setImageBitmap(currentBitmap);
            activity.dismissLoadingIndicator();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading indicator stays visible until onPostExecute dismisses it.
			activity.showLoadingIndicator();
		}
	}
	
	/**
	 * Sets the icon for orientation buttons.
	 */
	private void setButtonIcons() {
		rotateLeftButton.setImageResource(ToolIcons.getRotateLeftIcon());
		rotateRightButton.setImageResource(ToolIcons.getRotateRightIcon());
		flipHorizontalButton.setImageResource(ToolIcons.getFlipHorizontalIcon());
		flipVerticalButton.setImageResource(ToolIcons.getFlipVerticalIcon());
	}

	@Override
	public void onClick(View view) {
		// Each click starts its own task. The tasks run one after another, and each keeps its
		// preview before the next one starts, so rapid clicks build on each other.
		new ImageTransformTask().execute(view.getId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ds_photo_editor_orientation, container, false);
		activity = (IxmeNiaActivity) getActivity();
		activity.updateTopbarTitle(getString(R.string.ds_photo_editor_main_bottom_bar_orientation));
		Drawable image = activity.dsMainImageView.getDrawable();
		// With no image loaded there is nothing to transform, so the fragment shows an error and
		// pops itself off the back stack.
		if (image != null) {
			rotateLeftButton = root.findViewById(R.id.ds_photo_editor_btn_rotate_left);
			rotateRightButton = root.findViewById(R.id.ds_photo_editor_btn_rotate_right);
			flipHorizontalButton = root.findViewById(R.id.ds_photo_editor_btn_flip_horizontal);
			flipVerticalButton = root.findViewById(R.id.ds_photo_editor_btn_flip_vertical);
			setButtonIcons();
			
			rotateLeftButton.setOnClickListener(this);
			rotateRightButton.setOnClickListener(this);
			flipHorizontalButton.setOnClickListener(this);
			flipVerticalButton.setOnClickListener(this);
			// Saves the drawable as it was before any change, before the preview is taken from it.
			activity.saveCurrentDrawable(image);
			// Assumes the main image view holds a BitmapDrawable. Any other drawable type would
			// throw a ClassCastException here.
			currentBitmap = ((BitmapDrawable) image).getBitmap();
			transformedBitmap = activity.getHdBitmap();
		} else {
			Toast.makeText(activity, getString(R.string.ds_photo_editor_error_unknown), Toast.LENGTH_LONG).show();
			getFragmentManager().popBackStack();
		}
		return root;
	}
}
