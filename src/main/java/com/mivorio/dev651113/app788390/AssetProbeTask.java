package com.mivorio.dev651113.app788390;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album, year and genre tags of a bundled asset, opened by the screen, for the
 * track-info dialog; closes the asset when done.
 */
final class AssetProbeTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetProbeTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo probe(AssetFileDescriptor asset)
    {
        try
        {
            return FileProbeTask.readTags(asset);
        }
        finally
        {
            try
            {
                asset.close();
            }
            catch (IOException e)
            {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
