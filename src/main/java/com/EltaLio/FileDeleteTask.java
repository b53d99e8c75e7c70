/*
 * Runs on a background thread in doInBackground and hands the result to the listener on the main
 * thread in onPostExecute.
 */
package com.EltaLio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteTaskListener {
        void onResult(boolean success);
    }

    private final DeleteTaskListener listener;

    public FileDeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A failed delete still counts as success when the file is not there, so a file that was
        // already gone reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
