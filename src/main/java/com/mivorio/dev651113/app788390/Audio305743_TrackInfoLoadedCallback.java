/*
 * A callback that receives the fetched track info for an item. It fills the activity's info
 * fields, with title and description always taken from the item, resets the scroll, hides the
 * progress indicator and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev651113.app788390;

final class Audio305743_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio305743 audio;
	final AudioItem item;

	Audio305743_TrackInfoLoadedCallback(Audio305743 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio305743.clearPendingTrack(this.audio);
		this.audio.infoTitle = this.item.title;
		// A null info leaves artist, album and genre empty, which matches the fallback runnable's
		// result.
		if (null != info) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoGenre = info.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio305743.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio305743.hideTrackInfoProgress(this.audio);
		this.audio.showDialog(2);
	}
}
