/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev651113.app788390;

import android.widget.Toast;

final class Audio305743_TrackInfoLoadFailure implements Runnable {
	final Audio305743 audio;

	Audio305743_TrackInfoLoadFailure(Audio305743 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
