package com.mivorio.dev651113.app788390;

/**
 * Runnable that shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable {

	final Audio305754 owner;
	final AudioItem item;

	TrackInfoFallback(Audio305754 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// in case we need to show track info and it is unavailable...
		owner.removeDialog(Audio305754.DOWNLOADING_TRACK_INFO);
		// Gives the same result as a null trackInfo in TrackInfoLoadedCallback: the item's title
		// and description, with everything else blank.
		owner.clearTrackInfoRequest();
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";	    		
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set before showDialog, unlike TrackInfoLoadedCallback, which sets it after
		// resetTrackInfoScroll.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio305754.TRACK_INFO);				
	}
}
