package com.mivorio.dev651113.app788390;

/**
 * A snapshot of one entry of an AudioCacheMap: its state, whether its file is on disk, and the name
 * of that file (AudioCacheService.getCachedPath gives the full path for it).
 */
public class CacheItem
{
    /**
     * The state names travel in the STATUS_CHANGE broadcast, so they are kept as they are.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "");

    public final CacheState state;
    public final boolean downloaded;
    public final String fileName;

    CacheItem(CacheState state, boolean downloaded, String fileName)
    {
        this.state = state;
        this.downloaded = downloaded;
        this.fileName = fileName;
    }

    /**
     * The item of an untracked URI: state NONE, not on disk, no file.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
