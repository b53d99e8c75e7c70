package com.EltaLio;

import android.widget.Toast;

final class Audio102258$19 implements Runnable {
    final Audio102258 this$0;
    
    Audio102258$19(Audio102258 p_this) {
        this.this$0 = p_this;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
