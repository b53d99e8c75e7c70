package com.EltaLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a saved cache file (FILENAME, in the app's private files) and registers its map with
 * AudioCacheService under that name; says LOADED, FILE_NOT_FOUND or ERROR, with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        // A missing file registers nothing and replies FILE_NOT_FOUND.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered under the file's name, with the default capacity. A read error leaves
                // nothing registered and replies ERROR.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends with the result. The request's extras are copied so a receiver can match
        // the reply to its request.
        Intent reply = new Intent("com.EltaLio.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
