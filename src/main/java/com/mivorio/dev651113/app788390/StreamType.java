package com.mivorio.dev651113.app788390;

/**
 * Kind of a track. The lower-case constant names are the tokens of the _track_types arrays:
 * asset, remote, stream and podcast (a feed that expanding turns into its episodes).
 */
public enum StreamType
{
    ASSET,
    REMOTE,
    STREAM,
    PODCAST;

    public boolean isLiveStream()
    {
        return this == STREAM;
    }
}
