/*
 * Binds a Playlist to a RecyclerView, taking the row count and each row's content from the
 * playlist field, which setPlaylist can swap while the list is shown. Rows are inflated from the
 * layout id given to the constructor. Each holder wires its click and context-menu handlers once,
 * when it is created, so those handlers look up the row's position when the event happens rather
 * than when the row was bound. Binding reads the playlist's current index and playerState to
 * choose the highlight and the indicator icon.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, at the same positions as in the playlist. A row shows
 * the track's title and description; the current track's row is highlighted, and its indicator
 * shows whether the playlist plays (play) or is paused (pause). A tap reports the row's position to
 * the ItemClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids row_title,
     * row_description and row_indicator, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then behave as an empty list, so no row is ever bound
     * against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after it changed; the rows are redrawn. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, because the adapter is not told which rows changed, even when
        // the same object is passed again.
        notifyDataSetChanged();
    }

    /** The track at a position, or null outside the list or without a playlist. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because the holder may have been rebound
                // since it was created; while the list is changing it can be NO_POSITION (-1), and
                // that value is passed on unchanged.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same late position lookup as the click; the listener adds the menu items itself.
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // getItem may return null; the row then shows empty text instead of failing.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        final boolean current = playlist.isCurrentIndex(position);
        // A colour of 0 is fully transparent, which clears a highlight left by an earlier binding
        // of this recycled row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
        final AudioService.PlaybackState state = playlist.playerState;
        // Preparing counts as playing, so the play icon appears as soon as the current track is
        // requested. Example: the current row with state Paused shows ic_pause, and a row that is
        // not current always falls to the last branch.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.indicator.setImageResource(R.drawable.ic_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.indicator.setImageResource(R.drawable.ic_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space in the layout.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caches a row's three child views so that binding does not search the view tree each time.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }
}
