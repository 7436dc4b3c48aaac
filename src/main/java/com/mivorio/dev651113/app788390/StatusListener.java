package com.mivorio.dev651113.app788390;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries changes, on the thread that
 * changed it.
 */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
