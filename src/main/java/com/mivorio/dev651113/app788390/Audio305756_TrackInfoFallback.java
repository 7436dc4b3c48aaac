package com.mivorio.dev651113.app788390;

final class Audio305756_TrackInfoFallback implements Runnable {
    private final AudioItem item;
    final Audio305756 outer;

    Audio305756_TrackInfoFallback(final Audio305756 audio305756, final AudioItem item) {
        outer = audio305756;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the title and location, using empty strings for every
        // other field.
        outer.removeDialog(Audio305756.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        // Fill the track info dialog members and display the dialog.
        outer.trackInfoTitle = item.title;
        // Empty strings, not null, so the dialog always gets text.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.resetTrackInfoScroll();
        outer.trackInfoShowing = true;

        // As in Audio305756_TrackInfoLoadedCallback, once the fields are filled.
        outer.hideTrackInfoProgress();
        outer.showDialog(Audio305756.DIALOG_TRACK_INFO);
    }
}
