/*
 * Text tool: it shows the text field that the shared tool layout otherwise hides. When the finger
 * lifts, the field's current text is drawn into the working copy at the touch point, centred
 * horizontally on it.
 */
package com.ixmenia.sdk.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixmenia.sdk.R;

/**
 * Text: the typed text is written, centred, where the image is tapped.
 */
public class IxmeNiaTextActivity extends IxmeNiaToolActivity {
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		input = (EditText) findViewById(R.id.ds_photo_editor_tool_text);
		input.setVisibility(View.VISIBLE);
	}

	@Override
	public void onImageTouch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_UP) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			// Text size is a tenth of the shorter side: 3000 px gives 300 px text.
			paint.setTextSize(Math.min(image.getWidth(), image.getHeight()) / 10f);
			// Black shadow with a radius of a tenth of the text size, 30 px for 300 px text, with
			// no offset.
			paint.setShadowLayer(paint.getTextSize() / 10, 0, 0, Color.BLACK);
			// y is the text baseline; Align.CENTER centres only horizontally around x.
			canvas.drawText(input.getText().toString(), x, y, paint);
			imageView.invalidate();
		}
	}
}
