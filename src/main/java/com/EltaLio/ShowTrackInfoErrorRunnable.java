/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio102609	owner;
	
	ShowTrackInfoErrorRunnable(Audio102609 owner)
	{
		this.owner = owner;
	}
	
    @Override
	public final void run() 
    {
    	owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
    }

}
