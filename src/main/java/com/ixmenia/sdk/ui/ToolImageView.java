/*
 * Custom view for the tool activities. toView fits the bitmap centred into the view, and toImage
 * is its inverse. onDraw uses toView to paint the bitmap and the outline rectangle. onTouchEvent
 * uses toImage to turn touches into bitmap coordinates for the listener. Both matrices are rebuilt
 * whenever the bitmap or the view size changes.
 */
package com.ixmenia.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the view, reports touches in the bitmap's own coordinates and can
 * outline a rectangle given in those coordinates.
 */
public class ToolImageView extends View {
    public interface OnImageTouchListener {
        void onImageTouch(int action, float x, float y);
    }

    /**
     * toView maps bitmap pixels to view pixels; toImage maps them back.
     */
    private final Matrix toView = new Matrix();
    private final Matrix toImage = new Matrix();
    private final Paint outline = new Paint();
    private Bitmap bitmap;
    private RectF rect;
    private OnImageTouchListener listener;

    public ToolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        // The outline is 2 dp wide, whatever the bitmap's scale.
        outline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Before layout, getWidth and getHeight are 0; onSizeChanged fits again once the real size
        // is known.
        fit();
    }

    public void setRect(RectF rect) {
        this.rect = rect;
        invalidate();
    }

    public void setOnImageTouchListener(OnImageTouchListener listener) {
        this.listener = listener;
    }

    private void fit() {
        // CENTER keeps the aspect ratio and centres the image: 4000x3000 in a 1000x1000 view
        // scales by 0.25 to 1000x750, offset 125 px down.
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Inverted right after every fit, so touch mapping always matches the drawing.
        toView.invert(toImage);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            fit();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, toView, null);
        if (rect != null) {
            RectF shown = new RectF();
            // The rectangle is kept in bitmap coordinates and mapped to the view only for drawing.
            toView.mapRect(shown, rect);
            canvas.drawRect(shown, outline);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to other views.
        if (bitmap == null || listener == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        toImage.mapPoints(point);
        // Coordinates are clamped to 0..width and 0..height, so touches in the letterbox bands
        // land on the image's edge.
        listener.onImageTouch(event.getActionMasked(), Math.max(0, Math.min(bitmap.getWidth(), point[0])), Math.max(0, Math.min(bitmap.getHeight(), point[1])));
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
