package com.cydevia.laguseventeen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * PlaylistAdapter
 *   One row per track of the playlist (title and description). A tap on a row and the row's
 *   context menu (long press) are handed to the screen with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenuCreated(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
                    final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // The AudioItem at index, or null when there is no such row
    Object getItem(final int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText((item != null) ? item.title : null);
        holder.descriptionView.setText((item != null) ? item.description : null);
        // The list cursor's row is marked, so Next and Previous show where they moved
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The adapter position is NO_POSITION (-1) while the row is being removed; the screen ignores it
            if (clickListener != null) clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onTrackContextMenuCreated(menu, getAdapterPosition());
        }
    }
}
