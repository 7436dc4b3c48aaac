package com.mivorio.dev651113.app788390;

/**
 * The cache's switches. The app has no setting for them yet, so both are on.
 */
public class CacheSettings
{
    /**
     * Whether files may be downloaded into and deleted from the cache, and kept marked as cached.
     */
    public static boolean isAllowed()
    {
        return true;
    }

    /**
     * Whether items left QUEUED are queued for download again.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
