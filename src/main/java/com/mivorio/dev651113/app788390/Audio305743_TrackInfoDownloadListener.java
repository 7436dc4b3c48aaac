/*
 * Routes one stream probe's outcome back to the activity for a single item: results go to the
 * static handler with that item, and some error codes record the url in lastBadUrl.
 */
package com.mivorio.dev651113.app788390;

final class Audio305743_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener {
	final Audio305743 audio;
	final AudioItem item;

	Audio305743_TrackInfoDownloadListener(Audio305743 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		// The item captured at construction travels with the result, so the handler knows which
		// track was probed.
		Audio305743.handleDownloadResult(audio, this.item, downloadResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url in lastBadUrl; every other code is
		// dropped.
		if (errorCode == StreamProbeTask.NOT_STATUS_PAGE || errorCode == StreamProbeTask.UNREACHABLE) {
			this.audio.lastBadUrl = url;
		}
	}
}
