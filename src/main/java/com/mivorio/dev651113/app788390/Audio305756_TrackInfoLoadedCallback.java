/*
 * Once track info for one item arrives, this callback fills the owning activity's track-info
 * fields from the result and the item, then replaces the progress dialog with the track-info
 * dialog.
 */
package com.mivorio.dev651113.app788390;

final class Audio305756_TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Audio305756 outer;

    Audio305756_TrackInfoLoadedCallback(final Audio305756 audio305756, final AudioItem item) {
        outer = audio305756;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio305756.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();

        // Fill the track info dialog members and display the dialog.
        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty strings in place of the looked-up
        // fields.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // The description always shows the item's URI, whatever the lookup returned.
        outer.trackInfoDescription = item.uri;
        outer.resetTrackInfoScroll();
        outer.trackInfoShowing = true;

        outer.hideTrackInfoProgress();
        outer.showDialog(Audio305756.DIALOG_TRACK_INFO);
    }
}
