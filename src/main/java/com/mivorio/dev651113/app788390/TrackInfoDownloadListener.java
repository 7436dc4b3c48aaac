package com.mivorio.dev651113.app788390;

/**
 * Passes the download outcome for item to owner.
 */
final class TrackInfoDownloadListener
implements
StreamProbeTask.DownloadListener
{

	final Audio305754 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio305754 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int responseCode) {
		// only these response codes record the URL
		switch (responseCode) {
		// Only codes -3 and -1 record the URL in owner.lastBadUrl. All other codes are ignored.
		case StreamProbeTask.NOT_STATUS_PAGE:
		case StreamProbeTask.UNREACHABLE:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
}
