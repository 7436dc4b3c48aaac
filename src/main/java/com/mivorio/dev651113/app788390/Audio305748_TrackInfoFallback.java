package com.mivorio.dev651113.app788390;

final class Audio305748_TrackInfoFallback implements Runnable {

    final Audio305748 activity;
    final AudioItem item;

    /**
     * Same display as the info callback, but artist, album and year are always cleared.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Stopping before starting restarts a spinner that may already be running; it starts
        // again only while the playlist is expanding.
        activity.stopRefreshSpinner();
        if (Audio305748_PlaylistManager.isExpanding(activity))
            activity.startRefreshSpinner();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio305748_TrackInfoFallback(Audio305748 audio305748, AudioItem audioItem) {
        activity = audio305748;
        item = audioItem;
    }
}
