package com.mivorio.dev651113.app788390;

final class Audio305759_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener
{
	final Audio305759 owner;
	final AudioItem item;

	Audio305759_TrackInfoDownloadListener(Audio305759 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 keep the stream URL in lastBadUrl. Any other error code is
		// ignored here.
		case StreamProbeTask.NOT_STATUS_PAGE:
			owner.lastBadUrl = url;
			break;

		case StreamProbeTask.UNREACHABLE:
			owner.lastBadUrl = url;
			break;
		}
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
}
