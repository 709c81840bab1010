package com.ixmenia.sdk.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The editor's image operations. Each returns a new bitmap and leaves its input unchanged.
 */
public class BitmapTransforms {
	/**
	 * Transform kinds: 1 flip horizontal, 2 flip vertical, 3 rotate left, 4 rotate right.
	 */
	public static Bitmap transform(Context context, Bitmap bitmap, int kind) {
		Matrix matrix = new Matrix();
		if (kind == 1) {
			matrix.setScale(-1, 1);
		} else if (kind == 2) {
			matrix.setScale(1, -1);
		} else {
			// Kind 3 rotates by -90. Any kind other than 1, 2 or 3 rotates by +90. A rotation
			// swaps width and height.
			matrix.setRotate(kind == 3 ? -90 : 90);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Adjustment types (AdjustmentFragment "TYPE"): 1 exposure, 2 contrast, 3 saturation,
	 * 5 warmth, 6 round corner, 7 pixelate, 8 sharpness, 9 vignette. The value runs from -100 to
	 * 100 for the first four and from 0 to 100 for the others; sizes are relative to the image.
	 */
	public static Bitmap adjust(Bitmap bitmap, int type, int value) {
		float v = value / 100f;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		ColorMatrix matrix = new ColorMatrix();
		if (type == 1) {
			// Exposure is a factor of 2^v: -100 halves each channel, 100 doubles it. Alpha is
			// unchanged.
			float scale = (float) Math.pow(2, v);
			matrix.setScale(scale, scale, scale, 1);
		} else if (type == 2) {
			// The offset t keeps 128 fixed: 128c + t = 128. For v = 0.5, c = 1.5 and t = -64. At
			// -100 every channel becomes 128.
			float c = 1 + v, t = 128 * (1 - c);
			matrix.set(new float[] {c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
		} else if (type == 3) {
			// Saturation runs from 0 to 2; -100 gives greyscale.
			matrix.setSaturation(1 + v);
		} else if (type == 5) {
			// Warmth adds 50v to red and takes 50v from blue; 100 gives +50 and -50.
			matrix.set(new float[] {1, 0, 0, 0, 50 * v, 0, 1, 0, 0, 0, 0, 0, 1, 0, -50 * v, 0, 0, 0, 1, 0});
		} else if (type == 6) {
			// The radius goes up to half the shorter side. Pixels outside the rounded rectangle
			// stay transparent in the new bitmap.
			float radius = v * Math.min(w, h) / 2;
			Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(out).drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
			return out;
		} else if (type == 7) {
			// The block size reaches 1/20 of the shorter side; 1000 px at 100 gives 50 px blocks.
			// Value 0 gives 1 px, the same size.
			int block = Math.max(1, Math.round(v * Math.min(w, h) / 20));
			Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / block), Math.max(1, h / block), false);
			// Scaling without filtering keeps the block edges hard.
			return Bitmap.createScaledBitmap(small, w, h, false);
		} else if (type == 8) {
			return sharpen(bitmap, v);
		} else if (type == 9) {
			Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Paint paint = new Paint();
			// The radius reaches the corners. Pixels stay clear out to half that distance, then
			// darken to alpha 255v at the corners.
			paint.setShader(new RadialGradient(w / 2f, h / 2f, (float) Math.hypot(w / 2f, h / 2f),
					new int[] {0, 0, Color.argb(Math.round(255 * v), 0, 0, 0)}, new float[] {0, 0.5f, 1}, Shader.TileMode.CLAMP));
			new Canvas(out).drawRect(0, 0, w, h, paint);
			return out;
		}
		// Types without a branch of their own, such as 0 and 4, pass through the identity matrix
		// and return an unchanged copy.
		return filter(bitmap, matrix);
	}

	/**
	 * Draws the bitmap through a colour matrix.
	 */
	public static Bitmap filter(Bitmap bitmap, ColorMatrix matrix) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/**
	 * Draws a border of the given colour, a tenth of the shorter side wide, over the image's edges.
	 */
	public static Bitmap frame(Bitmap bitmap, int color) {
		Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		float width = Math.min(out.getWidth(), out.getHeight()) / 10f;
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		// A stroke is centred on its line, so a half-width inset puts its outer edge on the image
		// border. The image keeps its size.
		new Canvas(out).drawRect(width / 2, width / 2, out.getWidth() - width / 2, out.getHeight() - width / 2, paint);
		return out;
	}

	/**
	 * Sharpens with a 3x3 kernel: the pixel raised by 4k, its four neighbours lowered by k each.
	 */
	private static Bitmap sharpen(Bitmap bitmap, float k) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] in = new int[w * h], out = new int[w * h];
		bitmap.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = in[y * w + x];
				// At the border, indices are clamped, so a missing neighbour is the pixel itself.
				int up = in[Math.max(y - 1, 0) * w + x], down = in[Math.min(y + 1, h - 1) * w + x];
				int left = in[y * w + Math.max(x - 1, 0)], right = in[y * w + Math.min(x + 1, w - 1)];
				// Alpha comes from the centre pixel. s steps through blue (0), green (8) and red
				// (16).
				int pixel = c & 0xff000000;
				for (int s = 0; s <= 16; s += 8) {
					float sum = (up >> s & 255) + (down >> s & 255) + (left >> s & 255) + (right >> s & 255);
					// The weights sum to 1, so flat areas are unchanged. At k = 1 the channel is
					// 5c minus its four neighbours, clamped to 0..255.
					int channel = Math.round((1 + 4 * k) * (c >> s & 255) - k * sum);
					pixel |= Math.max(0, Math.min(255, channel)) << s;
				}
				out[y * w + x] = pixel;
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}
}
