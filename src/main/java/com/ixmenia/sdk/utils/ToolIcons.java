/*
 * Static getters that each return one tool's drawable resource id. There is no state, and each
 * call returns the same constant.
 */
package com.ixmenia.sdk.utils;

import com.ixmenia.sdk.R;

/**
 * Drawable ids of the editor's tool buttons.
 */
public class ToolIcons {
	/**
	 * The ids come from this module's generated R class, so removing or renaming a drawable breaks
	 * the matching getter at compile time.
	 */
	public static int getFiltersIcon() {
		return R.drawable.ds_photo_editor_ic_filters;
	}

	public static int getFrameIcon() {
		return R.drawable.ds_photo_editor_ic_frame;
	}

	public static int getRoundCornerIcon() {
		return R.drawable.ds_photo_editor_ic_round_corner;
	}

	public static int getExposureIcon() {
		return R.drawable.ds_photo_editor_ic_exposure;
	}

	public static int getContrastIcon() {
		return R.drawable.ds_photo_editor_ic_contrast;
	}

	public static int getVignetteIcon() {
		return R.drawable.ds_photo_editor_ic_vignette;
	}

	public static int getCropIcon() {
		return R.drawable.ds_photo_editor_ic_crop;
	}

	public static int getOrientationIcon() {
		return R.drawable.ds_photo_editor_ic_orientation;
	}

	public static int getSaturationIcon() {
		return R.drawable.ds_photo_editor_ic_saturation;
	}

	public static int getSharpnessIcon() {
		return R.drawable.ds_photo_editor_ic_sharpness;
	}

	public static int getWarmthIcon() {
		return R.drawable.ds_photo_editor_ic_warmth;
	}

	public static int getPixelateIcon() {
		return R.drawable.ds_photo_editor_ic_pixelate;
	}

	public static int getDrawIcon() {
		return R.drawable.ds_photo_editor_ic_draw;
	}

	public static int getStickerIcon() {
		return R.drawable.ds_photo_editor_ic_sticker;
	}

	public static int getTextIcon() {
		return R.drawable.ds_photo_editor_ic_text;
	}

	public static int getRotateLeftIcon() {
		return R.drawable.ds_photo_editor_ic_rotate_left;
	}

	public static int getRotateRightIcon() {
		return R.drawable.ds_photo_editor_ic_rotate_right;
	}

	public static int getFlipHorizontalIcon() {
		return R.drawable.ds_photo_editor_ic_flip_horizontal;
	}

	public static int getFlipVerticalIcon() {
		return R.drawable.ds_photo_editor_ic_flip_vertical;
	}
}
