/*
 * Loads the image named by the Intent data, keeps it at full resolution in hdBitmap, and shows a
 * preview of at most PREVIEW_SIZE pixels on its longer side. The bottom bar sits in the fragment
 * container. A ToolFragment placed in the same container counts as open while the fragment back
 * stack is non-empty, and that count decides what the right button and Back do. Apply runs the
 * tool on hdBitmap and then pops the stack. Cancel restores the preview that ToolFragment.open
 * saved. With no tool open, the right button saves. Tool activities return their result through
 * the static intentResult, which onActivityResult reads.
 */
package com.ixmenia.sdk.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.bottombar.BottomBarFragment;
import com.ixmenia.sdk.bottombar.OrientationFragment;
import com.ixmenia.sdk.bottombar.ToolFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The photo editor. Opens the image in the Intent data; the bottom bar opens the tools. Save
 * writes the image as PNG into the folder named by "ds_photo_editor_output_directory" inside the
 * app's files folder and returns RESULT_OK with the file's Uri.
 */
public class IxmeNiaActivity extends AppCompatActivity implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
	/**
	 * Longest side of the preview in pixels: a 4000x3000 image gets scale 1280/4000 = 0.32 and is
	 * shown at 1280x960.
	 */
	private static final int PREVIEW_SIZE = 1280;
	/** Result of the tool activities (crop, draw, sticker, text). */
	public static Bitmap intentResult;
	/**
	 * Public so that ToolFragment can read the current preview drawable and put its processed
	 * previews here.
	 */
	public ImageView dsMainImageView;
	/** The open tool, as BottomBarFragment numbers them (7 orientation). */
	public int toolType;
	/**
	 * The full-resolution image: applied tools replace it, and save writes it.
	 */
	private Bitmap hdBitmap;
	/**
	 * The preview drawable captured when a tool opens, put back by onBackPressed when the tool is
	 * cancelled.
	 */
	private Drawable savedDrawable;
	private TextView title;
	private Button rightButton;
	private View loadingIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ds_photo_editor);
		dsMainImageView = (ImageView) findViewById(R.id.ds_photo_editor_main_image_view);
		title = (TextView) findViewById(R.id.ds_photo_editor_top_bar_title);
		rightButton = (Button) findViewById(R.id.ds_photo_editor_top_bar_right);
		loadingIndicator = findViewById(R.id.ds_photo_editor_loading_indicator);
		findViewById(R.id.ds_photo_editor_top_bar_left).setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Returns null when there is no Uri, when the stream fails, or when BitmapFactory cannot
		// decode the data; each case ends in the toast and finish.
		hdBitmap = load(getIntent().getData());
		if (hdBitmap == null) {
			Toast.makeText(this, R.string.ds_photo_editor_error_no_image, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		showHdBitmap();
		getFragmentManager().addOnBackStackChangedListener(this);
		// Called once by hand so that the button label and title are right before any back stack
		// change happens.
		onBackStackChanged();
		BottomBarFragment bar = new BottomBarFragment();
		Bundle arguments = new Bundle();
		// Passes the caller's extra through unchanged; it is null when the extra is absent.
		arguments.putIntArray("ds_photo_editor_tools_to_hide", getIntent().getIntArrayExtra("ds_photo_editor_tools_to_hide"));
		bar.setArguments(arguments);
		// Added without addToBackStack, so the back stack stays empty until a tool is opened; that
		// empty stack is what makes the right button Save.
		getFragmentManager().beginTransaction().add(R.id.ds_photo_editor_bottom_bar_fragment_container, bar).commit();
	}

	private Bitmap load(Uri uri) {
		if (uri == null) {
			return null;
		}
		// try-with-resources closes the stream; a missing file surfaces as FileNotFoundException,
		// an IOException.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** Shows the full-resolution image in the main view, scaled down to a preview when large. */
	private void showHdBitmap() {
		// Never above 1, so images already within PREVIEW_SIZE are shown at full size.
		float scale = Math.min(1f, PREVIEW_SIZE / (float) Math.max(hdBitmap.getWidth(), hdBitmap.getHeight()));
		// When the scale is 1, the view shows hdBitmap itself, so the preview and the
		// full-resolution image are the same object.
		dsMainImageView.setImageBitmap(scale == 1f ? hdBitmap
				: Bitmap.createScaledBitmap(hdBitmap, Math.round(hdBitmap.getWidth() * scale), Math.round(hdBitmap.getHeight() * scale), true));
	}

	public Bitmap getHdBitmap() {
		return hdBitmap;
	}

	public void saveCurrentDrawable(Drawable drawable) {
		savedDrawable = drawable;
	}

	public void updateTopbarTitle(String text) {
		title.setText(text);
	}

	public void showLoadingIndicator() {
		loadingIndicator.setVisibility(View.VISIBLE);
	}

	public void dismissLoadingIndicator() {
		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ds_photo_editor_top_bar_left) {
			onBackPressed();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			Fragment tool = getFragmentManager().findFragmentById(R.id.ds_photo_editor_bottom_bar_fragment_container);
			// Tool type 7 (orientation) supplies its ready bitmap in
			// OrientationFragment.transformedBitmap. Every other tool must be a ToolFragment, and
			// it reprocesses hdBitmap.
			hdBitmap = toolType == 7 ? OrientationFragment.transformedBitmap : ((ToolFragment) tool).applyTo(hdBitmap);
			// Rebuilds the preview from the new hdBitmap, which replaces the tool's preview
			// result.
			showHdBitmap();
			// The pop fires onBackStackChanged, which switches the button back to Save and
			// restores the title.
			getFragmentManager().popBackStack();
		} else {
			save();
		}
	}

	/** Back (and the left button) cancels the open tool, or leaves the editor without a result. */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			// The tool's refresh calls have replaced the preview, so the drawable captured at open
			// is put back before the fragment goes.
			dsMainImageView.setImageDrawable(savedDrawable);
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
		boolean toolOpen = getFragmentManager().getBackStackEntryCount() > 0;
		rightButton.setText(toolOpen ? R.string.ds_photo_editor_apply : R.string.ds_photo_editor_save);
		// The title is only reset here; an opening tool sets its own title through
		// updateTopbarTitle.
		if (!toolOpen) {
			updateTopbarTitle(getString(R.string.ds_photo_editor_title));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Only RESULT_OK results are taken, so a tool activity that was cancelled leaves the
			// image unchanged.
			hdBitmap = intentResult;
			showHdBitmap();
		}
	}

	private void save() {
		String folder = getIntent().getStringExtra("ds_photo_editor_output_directory");
		// Without the extra, the file goes directly into the app's files folder.
		File dir = new File(getFilesDir(), folder == null ? "" : folder);
		// File name from the current time in milliseconds, e.g. IMG_1700000000000.png.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".png");
		// If the folder cannot be created, FileOutputStream throws, and the catch shows the error
		// and keeps the editor open.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; the quality argument of 100 has no effect for this format.
			hdBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Toast.makeText(this, R.string.ds_photo_editor_error_unknown, Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}
}
