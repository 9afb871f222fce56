/*
 * Binds a Playlist to RecyclerView rows, reading the playlist field afresh on every count, item
 * lookup and bind, so a new list reaches the rows only through setPlaylist, which also calls
 * notifyDataSetChanged. Each bind asks AudioCacheService for the map of one fixed cache file. A
 * cache state other than NONE takes priority over the playback state, which is shown only on the
 * playlist's current index. Row holders pass their adapter position to whichever listener is set,
 * and a null listener drops the event.
 */
package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in rows of the given layout: title, description, and a status line
 * with the item's state in the shared audio cache, or the player state of the current item. A tap
 * goes to the ItemClickListener, a long press builds the row's menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every screen switches the cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // A null playlist or an out-of-range position gives null, so callers must check the result
        // before using it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The cast assumes the playlist holds AudioItem objects. On a null item the recycled row
        // keeps whatever text it showed before.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status = "";
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A missing cache map is treated the same as an item with no cache entry.
        CacheItem.CacheState cacheState = cache != null ? cache.getItemStatus(item.uri) : null;
        // For example, a current item that is Playing but cached as DOWNLOADED shows "DOWNLOADED".
        // Only NONE or no entry lets "Playing" through, and Stopped shows nothing.
        if (cacheState != null && cacheState != CacheItem.CacheState.NONE) {
            status = cacheState.name();
        } else if (position == playlist.getCurrentIndex() && playlist.playbackState != null
                && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            status = playlist.playbackState.name();
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so an empty status takes no space in the row.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, and it is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
