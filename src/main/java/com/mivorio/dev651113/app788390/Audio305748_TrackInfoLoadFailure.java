/*
 * Reports a failed track info load by closing dialog 3 on the activity and showing a long toast.
 */
package com.mivorio.dev651113.app788390;

import android.widget.Toast;

final class Audio305748_TrackInfoLoadFailure implements Runnable {

    final Audio305748 activity;

    @Override
    public final void run() {
        // Unlike the success and fallback paths, no dialog 2 follows.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio305748_TrackInfoLoadFailure(Audio305748 audio305748) {
        activity = audio305748;
    }
}
