/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.EltaLio;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	final Audio102620 owner;

	UnableToGetTrackInfoTask(Audio102620 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
