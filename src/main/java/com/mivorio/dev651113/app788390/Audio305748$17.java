package com.mivorio.dev651113.app788390;

final class Audio305748$17 implements InfoCallback {

    final Audio305748 activity;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio305748.stopRefreshSpinner(activity);
        activity.trackTitle = val$item.title;
        // A null trackInfo clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = val$item.description;
        Audio305748.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Stopped above and started again here, so the spinner restarts after the views are
        // updated.
        Audio305748.startRefreshSpinner(activity);
        activity.showDialog(2);
    }

    Audio305748$17(Audio305748 audio305748, AudioItem audioItem) {
        activity = audio305748;
        val$item = audioItem;
    }
}
