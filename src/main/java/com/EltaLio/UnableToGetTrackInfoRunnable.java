package com.EltaLio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast after a failed track info fetch.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio102253 this$0;
	
	UnableToGetTrackInfoRunnable(Audio102253 this$0) {
		this.this$0 = this$0;
	}

    @Override
	public final void run() {
    	/* NOTE: getting track info failed, so we now dismiss the dialog */
        this.this$0.removeDialog(3);
        
        Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
