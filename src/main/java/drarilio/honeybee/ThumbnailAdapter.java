/*
 * Feeds a RecyclerView grid from a list of thumbnail sources. Each source becomes a square
 * ImageView cell, a third of the screen width on a side, filled by Picasso. A tap on a cell passes
 * the cell's current adapter position to the ThumbnailClickObserver given at construction. The
 * list passed in is kept as is, so its size is the item count.
 */
package drarilio.honeybee;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import honeybeecrew.cheetah_137.R;

import java.util.ArrayList;

/**
 * Grid adapter of the gallery: one square thumbnail per image, a third of the screen width wide
 * (the grid has 3 columns). A tap reports the thumbnail's position to the observer.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    public interface ThumbnailClickObserver {
        void onImageSelected(int position);
    }

    private final Context context;
    private final ArrayList<String> thumbSrcs;
    private final int thumbSize;
    private final ThumbnailClickObserver observer;

    public ThumbnailAdapter(Context context, ArrayList<String> imageSrcs, ArrayList<String> thumbSrcs,
                            int screenWidth, int screenHeight, ThumbnailClickObserver observer) {
        this.context = context;
        this.thumbSrcs = thumbSrcs;
        // Integer division drops any remainder: a 1080-pixel-wide screen gives 360-pixel cells,
        // and so does a 1081-pixel one.
        this.thumbSize = screenWidth / 3;
        this.observer = observer;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_item, parent, false);
        // Layout params set after inflating replace the size in the layout file, so every cell is
        // thumbSize square whatever thumbnail_item declares.
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbSize, thumbSize));
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, int position) {
        // Picasso loads asynchronously into the recycled ImageView; a new load into the same view
        // replaces the earlier request for it.
        Picasso.with(context).load(thumbSrcs.get(position)).into(holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // right after items move. It can be RecyclerView.NO_POSITION while a layout change
                // is pending.
                observer.onImageSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return thumbSrcs.size();
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ThumbnailHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }
}
