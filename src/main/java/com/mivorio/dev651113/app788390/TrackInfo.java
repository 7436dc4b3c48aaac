package com.mivorio.dev651113.app788390;

/**
 * A track's tags for the track-info dialog. A tag the track lacks is empty.
 */
final class TrackInfo
{
    public String artist;
    public String album;
    public String year;
    public String genre;
}
