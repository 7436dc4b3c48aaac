/*
 * A Runnable that fills the activity's track-info fields from the item alone when no track info is
 * available. It blanks artist, album, genre and comment, clears the pending track, and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev651113.app788390;

final class Audio305743_TrackInfoFallback implements Runnable {
	final Audio305743 audio;
	final AudioItem item;

	Audio305743_TrackInfoFallback(Audio305743 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio305743.clearPendingTrack(this.audio);
		Audio305743.hideTrackInfoProgress(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio305743.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
