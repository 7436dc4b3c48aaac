package com.mivorio.dev651113.app788390;

final class Audio305749_TrackInfoFallback implements Runnable {

    final Audio305749 activity;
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
        if (Audio305749_PlaylistManager.isExpanding(activity))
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

    Audio305749_TrackInfoFallback(Audio305749 audio305749, AudioItem audioItem) {
        activity = audio305749;
        item = audioItem;
    }
}
