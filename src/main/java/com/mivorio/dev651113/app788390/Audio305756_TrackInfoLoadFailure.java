package com.mivorio.dev651113.app788390;

import android.widget.Toast;

final class Audio305756_TrackInfoLoadFailure implements Runnable {
    final Audio305756 outer;

    Audio305756_TrackInfoLoadFailure(final Audio305756 audio305756) {
        outer = audio305756;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure as a long toast instead of showing
        // the info dialog.
        outer.removeDialog(Audio305756.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
