/*
 * Keeps an in-memory map of cached audio items for one selected cache file, and coordinates the
 * helper services that load, save, update and download into it. Callers start the service with
 * action intents or bind to it, then select a file or request downloads and deletes; each request
 * starts another service by intent, and four local broadcast receivers registered in onCreate
 * apply the results to the map, the counters and the filename fields. A static registry shares
 * AudioCacheMap instances by cache filename, and a private SharedPreferences store flags files
 * that turned out to be missing when a merge was requested. Change and save timestamps decide
 * whether a save is needed. A count of active downloads keeps the service in the foreground until
 * the last download reports an outcome.
 */
package com.EltaLio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started or bound service that owns the current AudioCacheMap; every change to the map is routed
 * through statusChangeListener so that it is both broadcast and counted as unsaved.
 */
public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Optional second listener that, when non-null, gets each status change after the local
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheRequest.StatusListener externalListener;

    /**
     * Used for every broadcast and receiver registration in this class; it is set in onCreate, so
     * nothing that sends or registers can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * lastChangeTime is stamped on every status change and after each load or merge, and
     * lastSaveTime only when the saver reports SAVED; hasUnsavedChanges compares the two, so a
     * change at 5000 ms after a save at 4000 ms counts as unsaved.
     */
    private long lastSaveTime, lastChangeTime;

    /**
     * Each receiver is null until onCreate registers it and null again after onDestroy unregisters
     * it; the null checks in both methods keep registration to once per receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download has been started or reported as DOWNLOADING and has not yet reached
     * DOWNLOADED, CANCELLED or ERROR; created lazily and reset to null when it empties, so every
     * reader must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground holds taken by showForegroundNotification and not yet given back; it is
     * decremented on terminal broadcasts and clamped at zero, and stopForeground runs only when it
     * reaches zero.
     */
    private int activeDownloads;
    /**
     * savingFilename and loadingFilename name the file currently handed to the saver or loader and
     * are empty when none is, which lets duplicate requests and stale results be ignored;
     * nextFilename names a load to start once the running save ends.
     */
    private String currentFilename = "", savingFilename, loadingFilename, nextFilename = "";

    /**
     * Shared by all instances and created on first registration; it lets any code that holds only
     * a cache filename reach the live map for that file through getCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stores the map under the filename, or removes the entry when cache is null; a null or empty
     * filename is ignored, which also keeps null keys out of the ConcurrentHashMap, since it
     * rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any registration has happened, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Persists a flag keyed "notfound_" plus the filename in preferences named after this class;
     * apply writes asynchronously, so the flag is visible in memory at once even before it reaches
     * disk.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false; mergeAndDelete uses it to stop
     * asking again for a file that is known to be gone.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                notfound = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Sets up the notification channel, ensures a map with its status listener attached, and
     * registers the four receivers; this must run before any command or bound call, because
     * broadcastManager and notificationManager are only set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the id
        // used by getNotificationBuilder, or the foreground notification has no channel to post
        // to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally created a map already, so a new one is made only when
        // the field is null or holds the EMPTY_CACHE sentinel.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY_CACHE)) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }
        // The listener is attached here rather than in the field initializer; without it, map
        // changes would neither update lastChangeTime nor be broadcast.
        this.cache.statusListener = this.statusChangeListener;
        if (this.downloaderReceiver == null) {
            // Matches every outcome the downloader broadcasts for a single transfer;
            // FileDownloaderReceiver tells them apart by action.
            IntentFilter filter = new IntentFilter("com.EltaLio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.EltaLio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.EltaLio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.EltaLio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.EltaLio.FileDownloader.broadcast.ERROR");
            // Intent filter matching requires every category on an incoming intent to be listed in
            // the filter, so broadcasts sent with CATEGORY_DEFAULT reach the receiver only because
            // the filter lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.EltaLio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.EltaLio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // savingFilename starts out null; setting it to empty gives startSaver and the
                // saver receiver a defined value to compare against.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.EltaLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.EltaLio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.EltaLio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.EltaLio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.EltaLio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first so that no result can touch state during teardown, then
     * saves pending changes, detaches the listeners from the map and drops the map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before the map is nulled because startSaver needs it; startSaver also registers
        // the map under currentFilename, which keeps it reachable through the static registry
        // after this instance is gone.
        this.saveIfChanged();
        if (this.cache != null) {
            // The map may live on in the static registry, so its listeners are cleared so that it
            // stops calling back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; for SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME
     * extra falls back to currentFilename.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.EltaLio.AudioCache.action.START")) {
            // cache initialized in onCreate
        } else if (action.equals("com.EltaLio.AudioCache.action.SAVE_CACHE")) {
            // save the cache
            String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while "a" is selected saves as "a"; when both
            // are empty the name stays empty and startSaver rejects it.
            if (((filename == null) || (filename.length() == 0)) && ((this.currentFilename != null) && (this.currentFilename.length() > 0))) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the last successful save; without it, the save always happens.
            boolean savemodified = intent.getBooleanExtra("com.EltaLio.extra.ONLY_IF_CHANGED", false);
            if (!savemodified || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.EltaLio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((this.currentFilename != null) && (this.currentFilename.length() > 0))) {
                filename = this.currentFilename;
            }
            // startLoader drops the request if the same file is already being loaded.
            this.startLoader(filename);
        } else if (action.equals("com.EltaLio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.EltaLio.AudioCache.action.DOWNLOAD")) {
            // The optional PendingIntent travels through the downloader and is sent when the
            // download finishes with AUTOPLAY set.
            this.download(intent.getStringExtra("com.EltaLio.extra.FROM_URI"), intent.getBooleanExtra("com.EltaLio.extra.OVERWRITE", false), intent.getBooleanExtra("com.EltaLio.extra.AUTOPLAY", false), intent.getParcelableExtra("com.EltaLio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.EltaLio.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra("com.EltaLio.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service just to redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new binder wrapping this instance, through which clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new ServiceBinder<AudioCacheService>(this));
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Size argument used for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each change stamps lastChangeTime, which is what makes hasUnsavedChanges true, then
     * broadcasts STATUS_CHANGE with the enum constant's name and the item key.
     */
    private CacheRequest.StatusListener statusChangeListener = new CacheRequest.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.EltaLio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.EltaLio.extra.STATUS", status.name());
            intent.putExtra("com.EltaLio.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Saves the current map under currentFilename; when no file is selected, startSaver receives
     * an empty name and does nothing.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Refuses a null or empty filename, a null map, or a file whose save is still running; the
     * guard stays closed until the saver reports SAVED, CANCELLED or ERROR and clears
     * savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so code that has only the filename can fetch
            // this exact map through getCache.
            AudioCacheService.registerCache(filename, cache);
            saverIntent.putExtra("com.EltaLio.extra.FILENAME", filename);
            // Set before the service start so that a second request for the same file arriving in
            // the meantime is dropped.
            this.savingFilename = filename;
            // startForegroundService is used so the start is allowed even while the app is in the
            // background on API 26 and later.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Asks the loader service to read the named cache file; the result comes back to
     * AudioCacheLoaderReceiver, which clears loadingFilename on a load for the current file, on
     * cancel and on error.
     */
    void startLoader(final String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.EltaLio.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(loadIntent);
            // A load that was deferred in nextFilename is now running, so it is cleared to prevent
            // the saver receiver from starting it a second time.
            if (filename.equals(this.nextFilename)) {
                this.nextFilename = "";
            }
        }
    }

    /**
     * Requests a load of another cache file flagged MERGE_AND_DELETE; it is skipped for an empty
     * name, a file already flagged not found, or the selected file, and it leaves loadingFilename
     * alone so it neither blocks nor is blocked by a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if ((filename.length() > 0) && !AudioCacheService.isNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.EltaLio.extra.FILENAME", filename);
            loadIntent.putExtra("com.EltaLio.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Given to every map created here; it reports deletions that the map performs itself as a
     * DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.deleteAsyncListener deleteCallback = new AudioCacheMap.deleteAsyncListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set when this
     * map is built; the status listener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);

    /**
     * Switching from a selected file saves that file first and switches without merging; with no
     * file selected yet, the unnamed map is merged into the target so items added before selection
     * carry over.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                // Example: moving from "a" to "b" registers and saves "a", then switches to "b"
                // without a merge.
                if ((this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    this.saveCurrentCache();
                } else {
                    // Example: the first call with "b" merges the startup map into the registered
                    // map for "b" if one exists, or starts a load for "b" if none does.
                    this.switchToFile(filename, true);
                    return;
                }
            }
            // Reached when there is no map at all, or after the previous file has been saved.
            this.switchToFile(filename, false);
        }
    }

    /**
     * Reuses the registered map for key if there is one, else installs a fresh empty map,
     * registers it and starts the loader; currentFilename is updated last in both branches.
     */
    private void switchToFile(String key, boolean save) {
        AudioCacheMap new_cache = AudioCacheService.getCache(key);
        // On a registry miss the empty map becomes current at once, so the caller sees an empty
        // cache until the loader's LOADED result calls this method again.
        if (new_cache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusChangeListener;
            AudioCacheService.registerCache(key, this.cache);
            this.startLoader(key);
        } else {
            // A map taken from the registry may still carry listeners from elsewhere, so both are
            // pointed at this service.
            new_cache.deleteListener = this.deleteCallback;
            new_cache.statusListener = this.statusChangeListener;
            // After a load, the registry may hold a different map for the file than the one in
            // use; merging carries over changes made to the in-memory map in the meantime.
            if (save && (this.cache != null) && (new_cache != this.cache)) {
                new_cache.merge(this.cache);
            }
            this.cache = new_cache;
        }
        // Set even when the load is still pending, which is what lets AudioCacheLoaderReceiver
        // accept the LOADED result for this file.
        this.currentFilename = key;
    }

    /**
     * Registers the map under its own name before saving it, so the map stays reachable after a
     * switch replaces the field.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCache(this.currentFilename, this.cache);
        this.saveCache(this.currentFilename);
    }

    /**
     * Always saves the current map, whatever name it is given; example: with "a" selected,
     * SAVE_CACHE naming "b" registers the map of "a" under "b" and saves it as "b".
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Returns true when the URI is already pending, when it is served from the cache, or when a
     * download is started; it returns false when offline, when there is no map, or when the URI is
     * empty.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started_download = false;
        // A repeated request for a URI in flight returns before the foreground hold, so the
        // counter is not raised twice.
        if (this.isPending(uri)) {
            return true;
        }
        // The service goes foreground and activeDownloads rises before any of the checks below.
        // When no download is started, the counter is lowered again here; otherwise it falls on
        // terminal broadcasts. It is clamped at zero.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.showForegroundNotification(notification);
        if ((this.cache != null) && (uri != null) && (uri.length() > 0)) {
            // The overwrite flag only decides whether this cache check is skipped.
            if (!overwrite && this.cache.isCached(uri)) {
                String path = this.cache.getPath(uri);
                // An entry whose file is missing on disk falls through and is downloaded again.
                if ((new File(path)).exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(uri, path);
                    this.releaseForegroundNotification();
                    return true;
                }
            }
            // Offline requests that could not be served from the cache end here with
            // started_download still false.
            if (NetworkState.isConnected()) {
                this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                (new File(this.cache.getDirectory())).mkdirs();
                // A fresh target path is created and stored on the entry before the download
                // starts, so status broadcasts and later lookups see the final path.
                String path = this.cache.createPath(uri);
                this.cache.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.EltaLio.extra.TO_PATH", this.cache.getPath(uri));
                downloadIntent.putExtra("com.EltaLio.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", autoplay);
                // Carries the file selected at request time; FileDownloaderReceiver compares it
                // with currentFilename to decide whether the result belongs to the current map or
                // must go through the updater service.
                downloadIntent.putExtra("com.EltaLio.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.EltaLio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, independent of the caller's
                // overwrite flag.
                downloadIntent.putExtra("com.EltaLio.extra.OVERWRITE", false);
                // The Accept header and the text/html exclusion together keep an HTML page served
                // in place of the audio from being stored as the file.
                ArrayList<String> not_acceptable_types = new ArrayList<String>();
                not_acceptable_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.EltaLio.extra.UNACCEPTABLE_MIME_TYPES", not_acceptable_types);
                this.startService(downloadIntent);
                started_download = true;
                // Marked after the start; the downloader's DOWNLOADING broadcast marks it again,
                // which has no further effect on a set.
                this.markPending(uri);
            }
        }
        // Every path that did not start a download and did not return early gives back the hold
        // taken above.
        if (!started_download) {
            this.releaseForegroundNotification();
        }
        return started_download;
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    public final boolean downloadFile(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Reports a cache hit with the existing path so listeners can play it at once.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FROM_URI", uri);
        intent.putExtra("com.EltaLio.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a download whose status is QUEUED or DOWNLOADING is cancelled; the counter and the
     * pending set are adjusted later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = this.cache.getStatus(fromUri);
            // Other states have no transfer to stop, so the request is dropped without a
            // broadcast.
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                // abort download
                Intent cancelIntent = new Intent("com.EltaLio.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.EltaLio.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.EltaLio.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.EltaLio.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                // The current filename is attached so that the resulting CANCELLED broadcast is
                // treated as belonging to the current map.
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Proceeds only for a cached URI while NetworkState reports a connection; it returns true
     * whenever that check passes, even when the stored path is empty and nothing is done.
     */
    public final boolean deleteItem(String uri) {
        if ((this.cache != null) && (uri != null) && (uri.length() > 0) && NetworkState.isConnected() && this.cache.isCached(uri)) {
            final String path = this.cache.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    // delete file asynchronously
                    final String fromUri = uri;
                    // On success the entry is marked not downloaded and READY, and DELETED is
                    // broadcast; on failure an ERROR broadcast carries the path in its message.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // Runs the deletion off the calling thread; the result arrives later through
                    // onResult.
                    task.execute(path);
                } else {
                    // already didn't exist
                    this.cache.setDownloaded(uri, false);
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            // The file missing branch updates the entry without a DELETED broadcast.
            return true;
        }
        return false;
    }
    /**
     * Empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (this.cache != null) {
            cacheDirectory = this.cache.getDirectory();
        }
        return cacheDirectory;
    }

    /**
     * Returns the shared empty item rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        } else {
            return CacheItem.getEmptyItem();
        }
    }

    /**
     * This and the accessors below delegate to the current map and return false or an empty
     * string, or do nothing, when there is no map.
     */
    public final boolean hasItem(String uri) {
        if (this.cache != null) {
            return this.cache.hasItem(uri);
        }
        return false;
    }

    public final void updateItem(String uri, int size, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.updateItem(uri, size, status);
        }
    }

    public final void setItemSize(String uri, int size) {
        if (this.cache != null) {
            this.cache.setSize(uri, size);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    public final void setPlaybackPosition(String uri, int position) {
        if (this.cache != null) {
            this.cache.setPosition(uri, position);
        }
    }

    /**
     * Reports only the map's cached flag; unlike download, it does not check that the file exists
     * on disk.
     */
    public final boolean isFileAvailable(String filename) {
        if (this.cache != null) {
            return this.cache.isCached(filename);
        }
        return false;
    }

    public final String getFilePath(String filename) {
        if (this.cache != null) {
            return this.cache.getPath(filename);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (this.cache != null) {
            return this.cache.getFilename(uri);
        }
        return "";
    }

    /**
     * A single builder is reused so that progress updates edit the same notification;
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder  == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call takes one hold; startForeground with the same id replaces the notification rather
     * than adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two downloads active, one release leaves 1 and the notification stays; the
     * second reaches 0, stops the foreground state and removes the notification.
     */
    private void releaseForegroundNotification() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Creates the set on first use because the terminal handlers null it when it empties.
     */
    private void markPending(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads =  new ArraySet<String>();
        }
        this.pendingDownloads.add(filename);
    }

    /**
     * Null-safe against both the set and the key, so callers may test before the set exists.
     */
    boolean isPending(String filename) {
        return  (this.pendingDownloads != null)
                && (filename != null)
                && this.pendingDownloads.contains(filename);
    }

    /**
     * This and the broadcasts below all carry CATEGORY_DEFAULT, which receivers' filters must list
     * in order to match.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FROM_URI", key);
        intent.putExtra("com.EltaLio.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FROM_URI", key);
        intent.putExtra("com.EltaLio.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the item and carries a readable message in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fileUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.EltaLio.extra.FILE", fileUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only when the reported filename equals savingFilename, so results for saves not started
     * by this instance are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                // Only SAVED stamps lastSaveTime, so after a cancelled or failed save the changes
                // still count as unsaved.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The stamp makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.EltaLio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.EltaLio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Each of the three outcomes clears savingFilename and starts the deferred
                    // load, so a failed save cannot hold a queued load back.
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Reports the cancel under the file name and reopens startSaver for that file.
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Applies loader results; merge loads fold another file's map into the current one, and plain
     * loads are applied only to the selected file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Set when the load was requested by mergeAndDelete; the loader is expected to
                    // echo the flag back.
                    boolean merge = intent.getBooleanExtra("com.EltaLio.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        // A merge into the selected file itself is refused, so success stays false
                        // and nothing is broadcast.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap new_cache = AudioCacheService.getCache(filename);
                            if (new_cache != null) {
                                if (new_cache != null) {
                                    // The loaded map is about to become current, so its callbacks
                                    // are pointed at this service.
                                    new_cache.deleteListener = deleteCallback;
                                    new_cache.statusListener = statusChangeListener;
                                    // The merged result lives in the loaded map, which then
                                    // replaces the current one.
                                    if ((new_cache != cache) && (cache != null)) {
                                        new_cache.merge(cache);
                                    }
                                    // The merged map is registered under the current name so that
                                    // saves and getCache for the current file find it.
                                    cache = new_cache;
                                    AudioCacheService.registerCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file is deleted in the
                                // background.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagged so that mergeAndDelete never requests this file again,
                                // and its registry entry is dropped so the merged map is reachable
                                // only under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged result count as unsaved, so the
                        // next saveIfChanged writes it.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Switches to the registered map for the file, merging in any changes made
                        // while it was loading; results for a file no longer selected are not
                        // applied.
                        switchToFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancels are honoured only for the file this instance is loading.
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.EltaLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request a missing file is only flagged; for a normal load it becomes
                // an error broadcast and clears loadingFilename.
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.EltaLio.extra.MERGE_AND_DELETE", false);
                // markNotFound ignores a null or empty name, so a result without a filename
                // changes nothing.
                if (merge_and_delete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.EltaLio.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.EltaLio.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped without a broadcast; only the normal load
                // path reports them.
                if (!merge_and_delete) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from the updater service, which records downloads whose result belongs to a
     * file other than the one selected; each terminal outcome gives back the foreground hold for a
     * pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.EltaLio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.EltaLio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.EltaLio.extra.AUTOPLAY", false);
                    // The autoplay request travels in the extras copied by FileDownloaderReceiver,
                    // so playback can start once the other file's entry is saved.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.EltaLio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key already cleared by FileDownloaderReceiver is not pending here, so its
                    // hold is not released twice and DOWNLOADED is simply rebroadcast.
                    if (isPending(key)) {
                        // download saved to cache file by updater
                        pendingDownloads.remove(key);
                        // isPending returned true, so the set is non-null here.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // This releases the hold taken in download for a URI whose result went
                        // through the updater.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // When the last download finishes, pending changes are saved before
                            // the foreground state is dropped.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater only release the pending key and the hold,
                // without a broadcast of their own.
                String key = intent.getStringExtra("com.EltaLio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same release rule as above: stop the foreground state and save only when
                        // the count reaches zero.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.EltaLio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.EltaLio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into map updates, rebroadcasts and foreground releases; each
     * action is applied when the download was made for the selected file or the current map holds
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True when the download was requested while the file that is selected now was also
            // selected then; two empty names also match.
            boolean current_file = false;
            String filename = intent.getStringExtra("com.EltaLio.extra.AUDIO_CACHE_FILENAME");
            // equals on the extra keeps a missing AUDIO_CACHE_FILENAME from ever counting as
            // current.
            if ((filename != null) && filename.equals(currentFilename)) {
                current_file = true;
            }
            // Marks the item as downloading and pending, then rebroadcasts with the target path
            // for the UI.
            if ("com.EltaLio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.EltaLio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (current_file || AudioCacheService.this.cache.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.EltaLio.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marking again covers downloads this instance did not start, so their
                    // terminal broadcast can still release a hold.
                    AudioCacheService.this.markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.EltaLio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.EltaLio.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.EltaLio.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Updates the current map when it is concerned and, for a download made under another
            // file, also forwards the result to the updater so that file's entry is recorded.
            if ("com.EltaLio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.EltaLio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Example: URI u requested under "a", now "b" is selected and its map lacks u;
                    // this block is skipped, u stays pending, and the updater's SAVED later
                    // removes it and releases the hold.
                    if (current_file || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.EltaLio.extra.TO_PATH");

                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires only after the entry is marked DOWNLOADED, so the player
                        // finds a finished item.
                        boolean autoplay = intent.getBooleanExtra("com.EltaLio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.EltaLio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because removing it changes
                        // what isPending returns.
                        boolean decrementDownloadsCount = current_file || isPending(fromUri);

                        // Removed before the updater runs, so the updater's SAVED for this key
                        // sees it as no longer pending and does not release a second time.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Broadcast after the map update so listeners that query the map see the
                        // DOWNLOADED state.
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);

                        // Only downloads counted by download or marked by DOWNLOADING give back a
                        // hold; others leave the counter alone.
                        if (decrementDownloadsCount) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above updated the current map, because the file
                    // named in the request also needs the result.
                    if (!current_file) {
                        String path = intent.getStringExtra("com.EltaLio.extra.TO_PATH");
                        // download not saved to cache file directly
                        // send to AudioCacheUpdater service instead
                        if ((filename != null) && !filename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            // All original extras are copied first, so AUTOPLAY and its
                            // PendingIntent reach the updater, then the key, path and filename are
                            // set explicitly.
                            Intent save_intent = new Intent("com.EltaLio.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                save_intent.putExtras(intent.getExtras());
                            }
                            save_intent.putExtra("com.EltaLio.extra.AUDIO_CACHE_FILENAME", filename);
                            save_intent.putExtra("com.EltaLio.extra.KEY", fromUri);
                            save_intent.putExtra("com.EltaLio.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
                        }
                    }
                }
            }

            if ("com.EltaLio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.EltaLio.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (current_file || AudioCacheService.this.cache.hasItem(uri))) {
                    // Progress and total come as longs and are cast to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.EltaLio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.EltaLio.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.EltaLio.extra.TO_PATH");
                    // Shows only the last path segment; example: "/data/files/song.mp3" becomes
                    // "song.mp3", and a path with neither separator is shown whole.
                    String displayName = "";
                    if (path != null) {
                        displayName = path;
                        int start = path.lastIndexOf('/');
                        if (start < 0) {
                            start = path.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            displayName = path.substring(start + 1);
                        }
                    }
                    // The shared builder keeps the title and ongoing flag; only the text and
                    // progress change.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false).build();
                    // Uses the foreground notification id, so this updates the notification in
                    // place rather than posting a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED and, for a counted download, clears the pending key and
            // gives back its hold.
            if ("com.EltaLio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.EltaLio.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (current_file || AudioCacheService.this.cache.hasItem(uri))) {
                    // Set before the release, so a save triggered at zero records the cancelled
                    // state.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // Same decision as for DOWNLOADED: only current-file or pending downloads hold
                    // a foreground count.
                    if (current_file || isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item as ERROR, broadcasts an error, then gives back the hold like the
            // cancel path.
            if ("com.EltaLio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.EltaLio.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (current_file || AudioCacheService.this.cache.hasItem(uri))) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);

                    // A message from the downloader is forwarded in the FILE extra of the ERROR
                    // broadcast; without one, the generic error with an empty FILE is sent.
                    String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.EltaLio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.EltaLio.extra.FILE", error);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Set before the release, so a save triggered at zero records the ERROR state.
                    if (current_file || isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
