package com.mivorio.dev651113.app788390;

final class Audio305759_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio305759 owner;
	final AudioItem val$item;

	Audio305759_TrackInfoLoadedCallback(Audio305759 audio, AudioItem item)
	{
		owner = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so both are never up together.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = val$item.title;

		// Without track info the fields are blanked, so values from a previously shown track never
		// carry over.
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
		owner.trackInfoDescription = val$item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(2);
	}
}
