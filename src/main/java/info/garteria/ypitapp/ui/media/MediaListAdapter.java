/*
 * Feeds media items to a RecyclerView through ListAdapter, which compares old and new lists on its
 * own and updates only rows that changed. Items count as the same row when their mediaIds match,
 * and a row is redrawn when the items are no longer equal. Each row shows the title, or the
 * mediaId when there is no title, and a tap passes that row's item to the listener set by
 * setOnItemClickListener.
 */
package info.garteria.ypitapp.ui.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import info.garteria.ypitapp.R;

/**
 * Shows one row, the item's title, for each media item; a tap hands the item to the listener.
 */
public class MediaListAdapter extends ListAdapter<MediaItem, MediaListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(MediaItem mediaItem);
    }

    private OnItemClickListener listener;

    public MediaListAdapter() {
        // The diff callback is what lets submitted lists be compared, so a reload with one new
        // file adds a single row instead of redrawing them all.
        super(new DiffUtil.ItemCallback<MediaItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull MediaItem oldItem, @NonNull MediaItem newItem) {
                // Row identity is the mediaId alone, so two items with the same id are one row
                // even when their URIs differ.
                return oldItem.mediaId.equals(newItem.mediaId);
            }

            @Override
            public boolean areContentsTheSame(@NonNull MediaItem oldItem, @NonNull MediaItem newItem) {
                // Whole-item equality decides whether an existing row is rebound, so a change of
                // title or URI under the same id updates it.
                return oldItem.equals(newItem);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = getItem(position);
        // Falls back to mediaId when the metadata has no title, so a row is never left blank for
        // an item built without one.
        holder.title.setText(item.mediaMetadata.title != null ? item.mediaMetadata.title : item.mediaId);
        // The listener field is read when the tap happens, not at bind time, so a listener set
        // after rows were bound still gets taps; with none set, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.media_title);
        }
    }
}
