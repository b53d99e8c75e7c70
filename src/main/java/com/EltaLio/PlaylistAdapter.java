/*
 * Binds each track of the current Playlist to a row inflated from the given layout and routes row
 * input back to the screen. Rows show the title (or the uri when the title is empty) and the
 * description (hidden when empty). Only the current track gets a play or pause icon, and only
 * while the player is not stopped. A null playlist counts as zero rows. setPlaylist swaps the data
 * and redraws every row, and each RowHolder forwards taps and context-menu requests to the two
 * listeners with its current adapter position.
 */
package com.EltaLio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description and, on the current track, whether
 * it plays), and hands taps and long presses to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /** The row at this position was tapped. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at this position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; RowHolder looks up views with the ids title,
     * description and indicator in it.
     */
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it; null is accepted and reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist, or another version of it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, so the play indicator also moves when
        // only the current index or the player state changed.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params resolve against it.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty title falls back to the uri, so an untagged track still shows a label.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description leaves no blank line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        AudioService.PlayerState state = playlist.playerState;
        // Paused shows the pause icon, and any other non-stopped state shows the play icon.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlayerState.Stopped) {
            holder.indicator.setImageResource(state == AudioService.PlayerState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space so titles stay aligned, and setting it here clears
            // an icon left on a recycled holder.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            indicator = (ImageView) row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's place in the data now, not when it was bound, and is
            // RecyclerView.NO_POSITION while the row is pending removal.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
