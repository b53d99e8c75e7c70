/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using owner both for resources and as the toast's context.
 */
package com.EltaLio;

import android.widget.Toast;

//---------------------------------------------------------------------------
final class TrackInfoErrorRunnable implements Runnable 
{
	final Audio102641 owner;

	// -----------------------------------------------------------------------
	TrackInfoErrorRunnable(Audio102641 owner) 
	{
		this.owner = owner;
	}

	// -----------------------------------------------------------------------
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		String text = owner.getResources().getString(
			R.string.unable_to_get_track_info);
		Toast toast = Toast.makeText(owner, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
