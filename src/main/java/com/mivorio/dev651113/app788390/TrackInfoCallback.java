package com.mivorio.dev651113.app788390;

/**
 * Hears the tags a FileProbeTask or AssetProbeTask read, on the main thread; null when there are none.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
