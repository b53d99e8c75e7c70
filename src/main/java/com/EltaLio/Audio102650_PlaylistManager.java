/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action and extras are built from the two
 * prefix constants. Each handled step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. The loaded or expanded playlist lives in a static field that outlasts any one service
 * instance, so an EXPAND or SAVE request works on whatever the last LOAD or EXPAND left there.
 * Cancellation arrives through onStartCommand on the main thread, and the worker sees it through
 * the volatile cancelled, loader and expander fields.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102650_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts
    private static final String BROADCAST_PACKAGE_PREFIX = "com.EltaLio.Audio102650.PlaylistManager.";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";
    /**
     * Preference key for the last status name; putStatus and readStatus must use the same key and
     * the same preferences file name.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; also
     * copied into the ERROR and NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held as a field so onStartCommand and onDestroy can cancel a load running on the worker
     * thread; savePlaylist also puts its own save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held as a field for the same reason: a cancel or onDestroy can stop an expansion while
     * addTracks or build is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL action; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service, which stops itself once its queue is empty; EXPAND
     * replaces it with the expanded copy.
     */
    private static Playlist currentPlaylist = null; // The current, loaded playlist

    public Audio102650_PlaylistManager() {
        super("Audio102650_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist skip its staleness
     * check; without that extra, onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(BROADCAST_PACKAGE_PREFIX + "action.LOAD",
                null,
                context,
                Audio102650_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return BROADCAST_PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.EltaLio.Audio102650.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences) != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These status checks read the preferences afresh on each call, so two calls in a row can see
     * different states while the worker is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.EltaLio.Audio102650.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to disk before returning, rather than in the background as apply
                // would.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step: broadcasts read the field, while readStatus
     * reads the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService hands intents to onHandleIntent one at a time on a worker thread, so a queued
     * CANCEL would only run after the current load or expand had finished. Checking the action
     * here, on the main thread, flags the running loader and expander at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelRequested = false;
        if(intent != null) {
            String action = intent.getAction();
            if ((BROADCAST_PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
                cancelRequested = true;
            }
        }
        if(cancelRequested) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // stopSelf leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name tells receivers whether loading, expanding, saving or a cancellation failed;
     * the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PACKAGE_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            Playlist playlist;
            String filename;
            if ((BROADCAST_PACKAGE_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // loadPlaylist returns null on cancellation without changing the status, so
                    // cancellation is checked before the null-playlist branch and reported as
                    // CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast playlist loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast failed to load playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist set, for example NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if ((BROADCAST_PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept aside because playlist is replaced by the expanded build, or set
                // to null, before the error broadcasts below.
                String playlistId = playlist.id;
                // All four array ids must be supplied: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A missing filename gives null, and !"".equals(null) is true, so saving can still
                // be requested; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if ((playlist != null)) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and title and
                            // copies its remaining metadata, then appends tracks from the four
                            // parallel resource arrays to produce a new Playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResourceId);
                                String titles[] = res.getStringArray(titlesResourceId);
                                String descriptions[] = res.getStringArray(descriptionsResourceId);
                                String trackTypes[] = res.getStringArray(trackTypesResourceId);
                                expander.description = playlist.description;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during addTracks or build leaves the builder cancelled, and that is
                // reported instead of any result.
                if((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast playlist expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((BROADCAST_PACKAGE_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Saves whatever playlist the last LOAD or EXPAND left behind; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((BROADCAST_PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file is read, not cancelled and, for a positive maximum
     * age, not stale. Every other path returns null after setting NOT_FOUND, STALE or
     * ERROR_LOADING, or leaves the status unchanged when the load is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
            try {
                // Taken before loading, so the age is measured from when the request started.
                long time = System.currentTimeMillis();
                // Read the playlist file
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or aborted: no playlist is read
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    boolean stale = ((time - loader.timestamp) > maxAgeMillisec);
                    // Example: a maxAge of 86400000 and a timestamp 172800000 ms old give STALE; a
                    // timestamp later than now gives a negative age, which is also STALE. With
                    // maxAge 0 the file is always read.
                    if((maxAgeMillisec > 0) && (stale || ((time - loader.timestamp) < 0)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name is rejected before any loader is created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // After this, onDestroy sees the save loader in the field and spares it from
            // cancellation while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load that is still pending or running is
        // cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
