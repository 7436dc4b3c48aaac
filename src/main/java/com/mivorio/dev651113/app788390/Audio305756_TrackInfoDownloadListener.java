package com.mivorio.dev651113.app788390;

/**
 * Receives the result or the error of a stream probe.
 */
final class Audio305756_TrackInfoDownloadListener implements StreamProbeTask.DownloadListener {
    final Audio305756 outer;
    private final AudioItem item;

    Audio305756_TrackInfoDownloadListener(final Audio305756 audio305756, final AudioItem item) {
        this.outer = audio305756;
        this.item = item;
    }

    /**
     * The probe result is forwarded together with the item it was started for.
     */
    @Override
    public final void onResult(final DownloadResult result) {
        this.outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String message, final int reason) {
        // Only these error codes keep the message.
        if (reason != StreamProbeTask.NOT_STATUS_PAGE && reason != StreamProbeTask.UNREACHABLE) {
            return;
        }

        this.outer.lastBadUrl = message;
    }
}
