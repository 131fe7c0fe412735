package com.cydevia.laguseventeen;
import android.content.Context; import android.support.v7.widget.RecyclerView; import android.view.ContextMenu; import android.view.LayoutInflater; import android.view.View; import android.view.ViewGroup; import android.widget.TextView;
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    private final Context context; private Playlist playlist;
    PlaylistAdapter(Context c, OnTrackClickListener click, OnTrackContextMenuListener menu, Playlist p) { context = c; playlist = p; }
    void setPlaylist(Playlist p) { playlist = p; notifyDataSetChanged(); } Object getItem(int i) { return playlist == null ? null : playlist.getItem(i); }
    @Override public int getItemCount() { return playlist == null ? 0 : playlist.size(); }
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false)); }
    @Override public void onBindViewHolder(Holder h, int i) { AudioItem item = playlist.getItem(i); ((TextView) h.itemView.findViewById(R.id.row_title)).setText(item.title); ((TextView) h.itemView.findViewById(R.id.row_description)).setText(item.description); }
    static class Holder extends RecyclerView.ViewHolder { Holder(View v) { super(v); } }
    public interface OnTrackClickListener { void onTrackClicked(int index); } public interface OnTrackContextMenuListener { void onTrackContextMenuCreated(ContextMenu menu, int index); }
}
