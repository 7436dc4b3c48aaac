package com.mivorio.dev651113.app788390;

/**
 * What a live stream's server tells of it on its SHOUTcast status line.
 */
final class DownloadResult
{
    private static final DownloadResult EMPTY = new DownloadResult(new String[] {"0", "0", "0", "0", "0", "0", ""});

    final int currentListeners;
    /** Not 0 while the stream is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String nowPlaying;

    /**
     * Takes the line's seven fields in their order: currentlisteners, streamstatus, peaklisteners,
     * maxlisteners, uniquelisteners, bitrate, songtitle. NumberFormatException when a figure is
     * not a number.
     */
    DownloadResult(String[] fields)
    {
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        nowPlaying = fields[6];
    }

    /**
     * The one result that stands for "no stream data"; the screens compare with it by identity.
     */
    static DownloadResult empty()
    {
        return EMPTY;
    }

    /**
     * The song title; empty when the server names none.
     */
    String getNowPlaying()
    {
        return nowPlaying;
    }
}
