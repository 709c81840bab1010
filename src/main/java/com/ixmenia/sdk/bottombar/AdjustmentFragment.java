/*
 * A slider for one BitmapTransforms.adjust type, taken from the "TYPE" argument. Each slider
 * change maps the progress to an adjust value and calls refresh, which reprocesses the preview. On
 * apply, the editor runs the same process on the full-resolution image with the last value.
 */
package com.ixmenia.sdk.bottombar;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.processing.BitmapTransforms;

/**
 * The editor's adjustment fragment: a slider for the adjustment in the "TYPE" argument
 * (see BitmapTransforms.adjust). Types up to 5 start in the middle of the slider.
 */
public class AdjustmentFragment extends ToolFragment implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Indexed by type; entries 0 and 4 hold no title.
	 */
	private static final int[] TITLES = {0, R.string.ds_photo_editor_main_bottom_bar_exposure,
			R.string.ds_photo_editor_main_bottom_bar_contrast, R.string.ds_photo_editor_main_bottom_bar_saturation, 0,
			R.string.ds_photo_editor_main_bottom_bar_warmth, R.string.ds_photo_editor_main_bottom_bar_round_corner,
			R.string.ds_photo_editor_main_bottom_bar_pixelate, R.string.ds_photo_editor_main_bottom_bar_sharpness,
			R.string.ds_photo_editor_main_bottom_bar_vignette};
	private int type;
	private int value;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		type = getArguments().getInt("TYPE");
		View root = open(inflater, container, R.layout.fragment_ds_photo_editor_adjustment, TITLES[type]);
		SeekBar seekBar = (SeekBar) root.findViewById(R.id.ds_photo_editor_adjustment_seek_bar);
		// Types up to 5 use 0..200, so that the midpoint 100 means no change. The others use
		// 0..100, starting from zero effect.
		seekBar.setMax(type <= 5 ? 200 : 100);
		// Set before the listener is attached, so no callback fires and value keeps its default 0
		// until the user moves the slider.
		seekBar.setProgress(type <= 5 ? 100 : 0);
		seekBar.setOnSeekBarChangeListener(this);
		return root;
	}

	@Override
	Bitmap process(Bitmap bitmap) {
		// value is in -100..100 for types up to 5 and in 0..100 for the rest.
		return BitmapTransforms.adjust(bitmap, type, value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 150 on exposure gives value 50; progress 30 on pixelate gives value 30.
		value = type <= 5 ? progress - 100 : progress;
		// Reprocesses the preview from the bitmap captured at open, so effects never stack.
		refresh();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
