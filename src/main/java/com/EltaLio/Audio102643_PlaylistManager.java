/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus kept in a field and committed to shared
 * preferences, and as a local broadcast carrying the filename, playlist id or status. A successful
 * LOAD fills the static currentPlaylist. EXPAND rebuilds that playlist with extra tracks from
 * string-array resources, and SAVE writes it out, so both depend on an earlier load or
 * setCurrentPlaylist call in the same process. Cancel intents are caught in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks after each step; other components
 * poll progress through the static status readers.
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

/** 
 * This service runs certain PlaylistManager actions in the background.
 */
public class Audio102643_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each short-lived service instance; it is replaced after a successful
     * load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    
    /** Sets the current playlist.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Returns the current playlist.
     * @return the current playlist, or null if none has been set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Last status set, kept in memory; volatile because onDestroy on the main thread reads it
     * while the worker thread writes it, and error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder are created on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared, so once it is set every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Also names the shared-preferences file once its trailing dot is dropped, and roots the
     * action and broadcast names.
     */
    static final String PREFIX = "com.EltaLio.Audio102643.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_PREFIX = PREFIX + "action.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    
    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist so a stored
     * playlist of any age is accepted; an intent without this extra would get the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102643_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent; 
    }
    
    
    /**
     * Loads through a fresh PlaylistLoader kept in the loader field so a cancel can reach it, and
     * returns the playlist only when loading neither failed nor was cancelled and the data is not
     * too old. Statuses set here are FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
     * returns null and leaves the status for onHandleIntent to settle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The clock is read before loading, so the age compares the saved timestamp with the
            // request time, not with the end of a slow load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A max age of 0 or less disables the check. Otherwise a timestamp in the future
                // (negative age) or one older than the limit counts as stale: with the one-day
                // limit of 86,400,000 ms, a file saved two days ago has age 172,800,000 and is
                // rejected before read is called.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it as current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status; this catch has to stay ahead of the IOException
            // one because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an
     * error broadcast; success ends in SAVED with a broadcast carrying the filename. The loader
     * field is replaced by a saving loader, which onDestroy does not mark cancelled while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist _playlist, String filename) {
        if (_playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(_playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 86,400,000 ms, which fits in int before widening to long; it is the max age used when a LOAD
     * intent has no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 3600 * 1000;

    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    

    private static final String STATUS_PREFIX = PREFIX;
    
    private static final String STATUS_STATUS = "STATUS";
    
    /**
     * Reads the status last committed by any instance and returns UNKNOWN when nothing is stored.
     * A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFIX.substring(0, STATUS_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns whether the stored status is EXPANDING.
     * @param contextWrapper used to read the stored status
     * @return true while a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as a subcategory of LOADING.
     * @param contextWrapper used to read the stored status
     * @return true while loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Treats EXPANDING as a subcategory of SAVING.
     * @param contextWrapper used to read the stored status
     * @return true while saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        // Every category on a broadcast intent must appear in a receiver's filter, so receivers
        // have to list CATEGORY_DEFAULT to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so callers set the status first. Filename and playlist id are
     * added only when non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    

    
    /**
     * Package-visible so receivers can read the status name from error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Shared among all intents that carry a playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Keeps the status in memory and persists it to shared preferences.
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        putStatus(STATUS_STATUS, _status);
    }
    
    /**
     * commit writes synchronously; it only ever blocks the worker thread here, and the new value
     * is on disk before the next step runs.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFIX.substring(0, STATUS_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    
    
    public Audio102643_PlaylistManager() {
        super("Audio102643_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {        
        // Marks a running or pending load as cancelled, but not while the status is SAVING, so a
        // save still using the loader field is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed first, so pollers see it even if the filename check fails right
            // after.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent always sends 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation outranks any result. The flag, the loader, or a builder left over from
            // an earlier expand each end the load as CANCELLED_LOADING, and a loaded playlist is
            // then dropped.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent notLoaded = new Intent();
                notLoaded.setAction(BROADCAST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Becomes the input for later EXPAND and SAVE requests.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
        }        
        
        // The rebuilt playlist keeps the current id, title and metadata and gets tracks from four
        // string arrays whose resource ids come from extras, 0 when absent.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot, so the whole expand works on one playlist even if the static field
            // is replaced meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename is not equal to the empty string, so with the flag set it still asks
            // for a save, which savePlaylist then ends as ERROR_SAVING.
            final boolean saveAfterExpanding =  
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before the builder exists; a cancel arriving later reaches the builder
            // through onStartCommand instead.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.ownerClassName = playlist.ownerClassName;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.language = playlist.language;
                        expanded = 
                            expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
            }
            // A cancel that lands while the builder runs outranks the built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The callback gets the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // SAVING is committed before savePlaylist checks its arguments, which replaces it with
            // ERROR_SAVING when no playlist is current or no filename was given.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }
    
    // Cancel requests are acted on immediately instead of waiting in the queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker reads this flag, the loader state and the builder's cancel state
                // after each step, so setting all three covers whichever stage is running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its worker queue, so
                // intents still waiting there are dropped.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass and is queued for onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
