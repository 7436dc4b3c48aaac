package com.mivorio.dev651113.app788390;

/**
 * Passes a download result for one item to its activity.
 */
final class Audio305748_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener {
    final Audio305748 activity;
    final AudioItem val$item;

    @Override
    public final void onError(String searchPattern, int result) {
        // Only codes -1 and -3 keep the pattern in lastBadHtml; any other code is dropped.
        switch (result) {
            case -1:
            case -3: {
                activity.lastBadHtml = searchPattern;
                break;
            }
        }
    }

    @Override
    public final void onResult(DownloadResult responseData) {
        activity.showTrackInfo(val$item, responseData);
    }

    Audio305748_TrackInfoDownloadListener(Audio305748 audio305748, AudioItem audioItem) {
        activity = audio305748;
        val$item = audioItem;
    }
}
