/*
 * Binds each AudioItem of the current Playlist to a row inflated from the given layout, bolding
 * and marking the row whose index the playlist reports as current. Clicks and context-menu
 * requests go through the view holder, which turns its live adapter position into a call on one of
 * two optional listeners. setPlaylist swaps the list, and a null playlist shows an empty list.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a marker on the current track. A tap reports the
 * position to the TrackClickListener; a long press opens a context menu that the
 * TrackContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; it may be null, and every reader checks for that.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound since the adapter cannot tell which rows changed; this also moves
        // the current-track marker.
        notifyDataSetChanged();
    }

    /** The track at the position, null when there is none. */
    public AudioItem getItem(int position) {
        // Positions outside 0 to size - 1 give null without calling the playlist, e.g. position 5
        // of a 3-track list.
        if (playlist == null || position < 0 || position >= playlist.size()) return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must contain row_title, row_description and row_playing, which the holder
        // looks up once per row.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        // The typeface is set both ways because a recycled holder keeps whatever style its
        // previous row had.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        // INVISIBLE rather than GONE keeps the marker's space, so row text lines up whether or not
        // the row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then opens the context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than kept from binding, so it stays right
            // after inserts or moves; it is NO_POSITION while the row is being removed or a data
            // change waits for layout.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) clickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Both listeners are optional; a null one simply skips the callback.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
