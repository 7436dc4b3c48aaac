package com.mivorio.dev651113.app788390;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers for the items of its current cache file, keyed by the track's URI.
 */
public interface AudioCacheApi
{
    void queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);
}
