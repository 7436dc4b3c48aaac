package com.mivorio.dev651113.app788390;

final class TrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audio305754 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio305754 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio305754.DOWNLOADING_TRACK_INFO);
		owner.clearTrackInfoRequest();
		// Title and description always come from item. Only artist, album and year come from
		// trackInfo, and a null trackInfo blanks them.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	    			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are filled before showDialog, which reads them in onPrepareDialog.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(Audio305754.TRACK_INFO);			
	}
}
