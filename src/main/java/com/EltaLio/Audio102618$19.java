/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102618$19
	implements Runnable
{
	Audio102618$19(Audio102618 parent)
	{
		outer = parent;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast localToast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		localToast.show();
	}
	
	final Audio102618 outer;
	
}
