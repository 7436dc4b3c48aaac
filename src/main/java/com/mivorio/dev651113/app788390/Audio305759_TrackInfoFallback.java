package com.mivorio.dev651113.app788390;

/**
 * Fallback that shows the track info dialog with only the item's own title and description and
 * every other field blank.
 */
final class Audio305759_TrackInfoFallback implements Runnable
{
	final Audio305759 owner;
	final AudioItem val$item;

	Audio305759_TrackInfoFallback(Audio305759 audio, AudioItem item)
	{
		owner = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
