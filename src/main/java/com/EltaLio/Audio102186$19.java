/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102186$19
implements Runnable
{

	Audio102186$19(Audio102186 audio102186)
	{
		owner = audio102186;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio102186 owner;
}
