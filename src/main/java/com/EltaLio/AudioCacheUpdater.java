/*
 * Marks one downloaded track in a named cache file and saves that file, on the IntentService
 * worker thread in the foreground. It uses the map AudioCacheService already holds under that
 * name. Otherwise it reads the file, or makes an empty map, and registers it so later requests and
 * the saver share the same map. The result goes out as a local SAVED or ERROR broadcast carrying
 * the request's extras.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the file AUDIO_CACHE_FILENAME and saves it;
 * says SAVED or ERROR, with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shows the same quiet notification as AudioCacheSaver, under its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and nothing is broadcast.
        if (intent == null || !"com.EltaLio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.EltaLio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.EltaLio.extra.KEY");
        String path = intent.getStringExtra("com.EltaLio.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            // The registered map is reused so the file and the in-memory map stay the same; a
            // freshly read map gets the default capacity.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.registerCache(filename, cache);
            }
            // Each setter runs trim, so a full map may drop its oldest entry and delete that
            // entry's file while the key is being added.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Failing to read or write leaves result as ERROR; a map registered above stays
            // registered.
            cache.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.EltaLio.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
