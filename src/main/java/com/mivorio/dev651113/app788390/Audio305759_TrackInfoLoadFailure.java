/*
 * Ends a failed track info request by removing the owner's progress dialog and showing a long
 * toast that the info could not be fetched.
 */
package com.mivorio.dev651113.app788390;

import android.widget.Toast;

final class Audio305759_TrackInfoLoadFailure implements Runnable
{
	final Audio305759 owner;

	Audio305759_TrackInfoLoadFailure(Audio305759 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio305759.DIALOG_TRACK_INFO_PROGRESS);
		// The owner serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
