// Stand-in (stubs/android) for the com.allattentionhere.autoplayvideos library, which no registry serves; see the README.
package com.allattentionhere.autoplayvideos;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the autoplayvideos library's AAH_VideosAdapter: an adapter of AAH_CustomViewHolder
 * rows, which AAH_CustomRecyclerView plays.
 */
public abstract class AAH_VideosAdapter extends RecyclerView.Adapter<AAH_CustomViewHolder> {
    @Override
    public void onViewRecycled(AAH_CustomViewHolder holder) {
        holder.release();
    }
}
