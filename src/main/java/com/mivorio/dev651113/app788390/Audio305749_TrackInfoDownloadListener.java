/*
 * Receives the outcome of a StreamProbeTask download for one track: a result is passed with the
 * track to the activity's showTrackInfo, and an UNREACHABLE or NOT_STATUS_PAGE error stores the
 * URL in lastBadUrl.
 */
package com.mivorio.dev651113.app788390;

final class Audio305749_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener {

    final Audio305749 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult responseData) {
        activity.showTrackInfo(item, responseData);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the url in lastBadUrl; any other code is dropped.
        switch (code) {
            case StreamProbeTask.UNREACHABLE:
            case StreamProbeTask.NOT_STATUS_PAGE: {
                activity.lastBadUrl = url;
                break;
            }
        }
    }

    Audio305749_TrackInfoDownloadListener(Audio305749 audio305749, AudioItem audioItem) {
        activity = audio305749;
        item = audioItem;
    }
}
