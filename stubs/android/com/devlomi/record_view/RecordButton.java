// Stand-in (stubs/android) for the com.devlomi.record_view library, which no registry serves; see the README.
package com.devlomi.record_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Stand-in for the record_view library's button: holding it records, its touches drive the
 * RecordView it is bound to.
 */
public class RecordButton extends ImageButton {
    private RecordView recordView;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordView.start(event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.move(event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                recordView.finish();
                break;
            case MotionEvent.ACTION_CANCEL:
                recordView.cancel();
                break;
            default:
                break;
        }
        return true;
    }
}
