/*
 * Fills the activity's track-info fields when a TrackInfo lookup finishes, removing dialog 3 and
 * showing dialog 2. Title and description come from the AudioItem; artist, album and year come
 * from the TrackInfo, and the shoutcast field is cleared.
 */
package com.mivorio.dev651113.app788390;

final class Audio305748_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio305748 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.trackTitle = item.title;
        // A null TrackInfo is shown as empty artist, album and year strings.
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
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Stopped above and started again here while the playlist is expanding, so the spinner
        // restarts after the views are updated.
        if (Audio305748_PlaylistManager.isExpanding(activity))
            activity.startRefreshSpinner();
        activity.showDialog(2);
    }

    Audio305748_TrackInfoLoadedCallback(Audio305748 audio305748, AudioItem audioItem) {
        activity = audio305748;
        item = audioItem;
    }
}
