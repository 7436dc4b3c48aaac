/*
 * Fills the track info fields once a lookup returns, taking title and description from the item
 * and artist, album and year from the result, then replaces the progress indicator with the track
 * info dialog.
 */
package com.mivorio.dev651113.app788390;

final class Audio305759_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio305759 owner;
	final AudioItem item;

	Audio305759_TrackInfoLoadedCallback(Audio305759 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog goes before the info dialog shows, so both are never up together.
		owner.removeDialog(Audio305759.DIALOG_TRACK_INFO_PROGRESS);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;

		// A null result leaves those three fields as empty strings, the same as the fallback
		// shows.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(Audio305759.DIALOG_TRACK_INFO);
	}
}
