package com.EltaLio;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it, or its failure, to its listener; a
 * cancelled task hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    private final TrackInfoListener listener;
    /** Set by doInBackground when the lookup fails; handed to the listener's onError. */
    String failedUri;
    int errorCode;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            if (info != null) {
                listener.onTrackInfo(info);
            } else {
                listener.onError(failedUri, errorCode);
            }
        }
    }
}
