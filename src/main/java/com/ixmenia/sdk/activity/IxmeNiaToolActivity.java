/*
 * Base for the tool activities. onCreate copies the static original into a mutable ARGB_8888
 * bitmap and gives subclasses a Canvas on it and the ToolImageView showing it. Touches reach
 * onImageTouch in bitmap coordinates. The right button stores result() in
 * IxmeNiaActivity.intentResult and finishes with RESULT_OK. The left button finishes without
 * setting a result, so the caller sees RESULT_CANCELED.
 */
package com.ixmenia.sdk.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.ui.ToolImageView;

/**
 * An editor tool in its own activity: it works on a copy of original (set by the bottom bar
 * before the start) and on apply leaves the result in IxmeNiaActivity.intentResult.
 */
public abstract class IxmeNiaToolActivity extends AppCompatActivity implements ToolImageView.OnImageTouchListener {
	/**
	 * Must be set before the activity starts; when it is null, onCreate shows an error and
	 * finishes.
	 */
	public static Bitmap original;
	Bitmap image;
	Canvas canvas;
	ToolImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ds_photo_editor_tool);
		if (original == null) {
			Toast.makeText(this, R.string.ds_photo_editor_error_unknown, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// A mutable copy, so edits never change original, and a cancelled tool leaves nothing
		// behind.
		image = original.copy(Bitmap.Config.ARGB_8888, true);
		// Subclasses draw through this canvas straight into image and must invalidate imageView to
		// show the change.
		canvas = new Canvas(image);
		imageView = (ToolImageView) findViewById(R.id.ds_photo_editor_tool_image);
		imageView.setBitmap(image);
		imageView.setOnImageTouchListener(this);
		((TextView) findViewById(R.id.ds_photo_editor_top_bar_title)).setText(getTitle());
		findViewById(R.id.ds_photo_editor_top_bar_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.ds_photo_editor_top_bar_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stored before setResult and finish, so the editor's onActivityResult finds it
				// already set.
				IxmeNiaActivity.intentResult = result();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Default result is the edited copy; the crop tool overrides this to cut a region out of it.
	 */
	Bitmap result() {
		return image;
	}
}
