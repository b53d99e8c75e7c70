package com.EltaLio;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to its listener; a cancelled task
 * hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
