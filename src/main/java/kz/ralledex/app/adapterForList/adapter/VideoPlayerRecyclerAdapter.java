/*
 * Binds each MediaObject of the given list to a VideoPlayerViewHolder inflated from
 * layout_video_list_item. It hands the holder the Glide request manager for its images, and the
 * count and positions come straight from that list.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.MediaObject;

/**
 * The feed cards of testLenta over the caller's list; context is the host activity.
 */
public class VideoPlayerRecyclerAdapter extends RecyclerView.Adapter<VideoPlayerViewHolder> {
    private final ArrayList<MediaObject> mediaObjects;
    private final RequestManager requestManager;
    private final Context context;

    /**
     * The list is kept as passed, not copied, so later changes to it show once the adapter is
     * notified.
     */
    public VideoPlayerRecyclerAdapter(ArrayList<MediaObject> mediaObjects, RequestManager requestManager, Context context) {
        this.mediaObjects = mediaObjects;
        this.requestManager = requestManager;
        this.context = context;
    }

    @NonNull
    @Override
    public VideoPlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new VideoPlayerViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_video_list_item, parent, false), context);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoPlayerViewHolder holder, int position) {
        holder.onBind(mediaObjects.get(position), requestManager);
    }

    @Override
    public int getItemCount() {
        return mediaObjects.size();
    }
}
