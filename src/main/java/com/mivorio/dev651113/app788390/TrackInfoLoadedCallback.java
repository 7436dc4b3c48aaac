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
		owner.clearDownloadSummary();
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
		// All fields are filled before deliverTrackInfo and showDialog, which read them.
		owner.deliverTrackInfo();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(Audio305754.TRACK_INFO);			
	}
}
