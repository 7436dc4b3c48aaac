package com.mivorio.dev651113.app788390;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album, year and genre tags of a file, named by a path or a URI, for the
 * track-info dialog.
 */
final class FileProbeTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    FileProbeTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo probe(String uri)
    {
        return readTags(uri);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * The tags of a path or URI string, or of an AssetFileDescriptor; null when the source can't be
     * read or has none of the four.
     */
    static TrackInfo readTags(Object source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (source instanceof AssetFileDescriptor)
            {
                AssetFileDescriptor asset = (AssetFileDescriptor)source;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            else
            {
                // The form with headers takes http URLs as well as local paths
                retriever.setDataSource((String)source, new HashMap<String, String>());
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (trackInfo.artist + trackInfo.album + trackInfo.year + trackInfo.genre).isEmpty() ? null : trackInfo;
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing is left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
