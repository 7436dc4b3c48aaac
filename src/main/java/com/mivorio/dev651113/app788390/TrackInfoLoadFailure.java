package com.mivorio.dev651113.app788390;

import android.widget.Toast;

/**
 * Runnable that simply removes the track info loading dialog and
 * provides a Toast saying we could not get the Track Info.
 */
final class TrackInfoLoadFailure implements Runnable {
	final Audio305754 owner;
	
	TrackInfoLoadFailure(Audio305754 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
			// Only removes the progress dialog. It leaves showingTrackInfo and the track info fields
			// untouched.
			owner.removeDialog(Audio305754.DOWNLOADING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
		}

}
