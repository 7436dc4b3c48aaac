package com.mivorio.dev651113.app788390;

/**
 * Passes a download result for one item to its activity.
 */
final class Audio305749_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener {

    final Audio305749 activity;
    final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult responseData) {
        activity.showTrackInfo(val$item, responseData);
    }

    @Override
    public final void onError(String searchPattern, int code) {
        // Only codes -1 and -3 keep the pattern in lastBadHtml; any other code is dropped.
        switch (code) {
            case -1:
            case -3: {
                activity.lastBadHtml = searchPattern;
                break;
            }
        }
    }

    Audio305749_TrackInfoDownloadListener(Audio305749 audio305749, AudioItem audioItem) {
        activity = audio305749;
        val$item = audioItem;
    }
}
