package com.mivorio.dev651113.app788390;

final class Audio305748$18 implements Runnable {

    final Audio305748 activity;
    final AudioItem val$item;

    /**
     * Same display as the info callback, but artist, album and year are always cleared.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Stopping before starting restarts a spinner that may already be running.
        Audio305748.stopRefreshSpinner(activity);
        Audio305748.startRefreshSpinner(activity);
        activity.trackTitle = val$item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = val$item.description;
        Audio305748.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio305748$18(Audio305748 audio305748, AudioItem audioItem) {
        activity = audio305748;
        val$item = audioItem;
    }
}
