/*
 * Shows the track info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast left empty, after removing the progress dialog.
 */
package com.mivorio.dev651113.app788390;

final class Audio305759_TrackInfoFallback implements Runnable
{
	final Audio305759 owner;
	final AudioItem item;

	Audio305759_TrackInfoFallback(Audio305759 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio305759.DIALOG_TRACK_INFO_PROGRESS);
		owner.resetTrackInfoState();
		owner.hideTrackInfoProgress();
		// These fields are set after resetTrackInfoState so the reset cannot overwrite them.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio305759.DIALOG_TRACK_INFO);
	}
}
