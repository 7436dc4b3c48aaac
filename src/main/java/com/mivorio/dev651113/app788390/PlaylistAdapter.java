package com.mivorio.dev651113.app788390;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and a state text, which names the player
 * state on the current track and the track's cache state. A tap plays the row through the
 * screen's ItemClickListener. A long press opens the row menu: the playback and download items
 * (groups 11 to 19, item id = position) that the screen's onContextItemSelected can act on for
 * that row, then the screen's own items from its ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file all screens make current in AudioCacheService; its map holds the records the
     * screens' CacheSyncTask keeps.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int rowLayoutRes;
    private final LayoutInflater inflater;
    private Playlist playlist;

    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            state = (TextView)row.findViewById(R.id.row_state);
        }
    }

    /**
     * playlist may be null; setPlaylist gives it later.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator,
        Playlist playlist, int rowLayoutRes)
    {
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        inflater = LayoutInflater.from(context);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at position, null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                final int position = holder.getAdapterPosition();
                addRowItems(menu, position);
                contextMenuCreator.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = playlist.isCurrentIndex(position) ? playlist.playerState.name() : "";
        final CacheItem cacheItem = getCacheItem(item.uri);
        // The cache state's name, e.g. DOWNLOADED as "Downloaded", unless it repeats the player state
        if (cacheItem != null && cacheItem.state != CacheItem.CacheState.NONE && !cacheItem.state.name().equalsIgnoreCase(state))
        {
            final String cacheState = cacheItem.state.name();
            state = (state.length() > 0 ? state + " · " : "") + cacheState.charAt(0) + cacheState.substring(1).toLowerCase();
        }
        holder.state.setText(state);
    }

    /**
     * Adds the items of groups 11 to 19 that act on the row: downloads for a downloadable track
     * not live nor downloaded yet, cancel while it is queued or downloading, delete once it is
     * downloaded, and the player commands that fit the current track's player state (any other
     * row can only be played). Restart also resets the saved progress of a row with a cache record.
     */
    private void addRowItems(ContextMenu menu, int position)
    {
        final AudioItem item = getItem(position);
        if (item == null)
            return;
        final CacheItem cacheItem = getCacheItem(item.uri);
        final CacheItem.CacheState cacheState = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        final boolean current = playlist.isCurrentIndex(position);
        final AudioService.PlayerState playerState = current ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (item.isDownloadable() && !item.type.isLiveStream() && (cacheItem == null || !cacheItem.downloaded))
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
        }
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        if (playerState == AudioService.PlayerState.Stopped)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playerState == AudioService.PlayerState.Paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        if (playerState == AudioService.PlayerState.Playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playerState != AudioService.PlayerState.Stopped)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Paused || cacheItem != null)
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        if (cacheItem != null && cacheItem.downloaded)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
    }

    /**
     * The cache record of uri, null when it has none or AudioCacheService has not made the shared
     * cache file current yet.
     */
    private static CacheItem getCacheItem(String uri)
    {
        final AudioCacheMap cacheMap = AudioCacheService.getCache(CACHE_FILE);
        return cacheMap != null && cacheMap.isTracked(uri) ? cacheMap.getItem(uri) : null;
    }
}
