package com.EltaLio;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it, or its failure, to its listener; a
 * cancelled task hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    private final TrackInfoListener listener;
    /** Set by fail() when the lookup fails; handed to the listener's onError. */
    private String failedUri;
    /**
     * Meaningful only after fail() ran; a null result without it reaches onError as null and 0.
     */
    private int errorCode;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Keeps what failed and why for the listener; returns null, doInBackground's failed result. */
    TrackInfo fail(String uri, int code) {
        // These are written in doInBackground and read in onPostExecute, which AsyncTask runs
        // after it.
        failedUri = uri;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null listener drops the result; a cancelled task gets onCancelled instead of
        // onPostExecute, so this never runs.
        if (listener != null) {
            if (info != null) {
                listener.onTrackInfo(info);
            } else {
                listener.onError(failedUri, errorCode);
            }
        }
    }
}
