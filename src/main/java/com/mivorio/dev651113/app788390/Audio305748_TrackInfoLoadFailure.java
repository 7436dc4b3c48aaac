package com.mivorio.dev651113.app788390;

import android.widget.Toast;

final class Audio305748_TrackInfoLoadFailure implements Runnable {

    final Audio305748 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio305748_TrackInfoLoadFailure(Audio305748 audio305748) {
        activity = audio305748;
    }
}
