/*
 * Saves the cache map that AudioCacheService holds under a file name to that name in the app's
 * private files, then broadcasts SAVED or ERROR locally with the file name. Each start goes
 * foreground with a quiet notification before the intent is queued. Requests are handled one at a
 * time on the IntentService worker thread.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under FILENAME to that file in the app's
 * private files; says SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before super queues the intent, so the write runs in a foreground
        // service; each start reuses the one notification id.
        startForeground(R.id.audio_cache_saver_notification, cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
        // With no map registered under this name the result stays ERROR and the file is not
        // touched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // AudioCacheMap.write writes a ".part" file and renames it, so a failed write
                // leaves the earlier file in place.
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.EltaLio.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed back, not the request's other extras.
        reply.putExtra("com.EltaLio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The quiet notification the cache's helper services show while they write. */
    static android.app.Notification cacheNotification(android.content.Context context) {
        // setOnlyAlertOnce keeps repeated starts from alerting again while the notification is up.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
