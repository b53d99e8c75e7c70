/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio102645 owner;
	
	TrackInfoErrorRunnable(Audio102645 _owner)
	{
		owner = _owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
