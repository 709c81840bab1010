/*
 * Adds a fixed pixel gap under each row of a RecyclerView.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts verticalSpaceHeight pixels below every row.
 */
public class VerticalSpacingItemDecorator extends RecyclerView.ItemDecoration {
    private final int verticalSpaceHeight;

    public VerticalSpacingItemDecorator(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom inset is set, so the last row also gets the gap and the first row gets
        // none above it.
        outRect.bottom = verticalSpaceHeight;
    }
}
