package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on the IntentService worker thread. Progress is mirrored into
 * shared preferences so other components can poll it through readStatus without binding to this
 * service.
 */
public class Audio102186_PlaylistManager extends IntentService {

    //------------------------------------------------------------------------
    // CONSTANTS
    //------------------------------------------------------------------------

    public static final String PREFS_NAME       = "com.EltaLio.Audio102186.PlaylistManager";
    public static final String ACTION_PREFIX    = "com.EltaLio.Audio102186.PlaylistManager.";

    //------------------------------------------------------------------------

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives any single service instance and stays visible to callers of
     * getCurrentPlaylist after the service stops.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * The broadcast carries the filename extra only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        worker = new Playlist.PlaylistLoader(playlist);
        if (worker != null) {
            try {
                // Save the playlist
                worker.save(Audio102186_PlaylistManager.this, filename);
                // Set the status to SAVED
                setStatus(PlaylistStatus.SAVED);
                // Broadcast action
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // Set the status to ERROR
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //------------------------------------------------------------------------
    // WHOLE-PLAYLIST-LEVEL OPERATIONS
    //------------------------------------------------------------------------

    // Intent used to load a playlist from the file given in EXTRA_FILENAME.
    public static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");

    /**
     * Sets the max age to 0 so the age check is skipped. An ACTION_LOAD intent built without this
     * extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create the intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102186_PlaylistManager.class);
        // Set the input filename name for the required playlist
        intent.putExtra(EXTRA_FILENAME, filename);
        // Maximum age (in millisecs) permitted for the playlist; 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Intent broadcast after a playlist has successfully loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");

    // Intent broadcast after a playlist has NOT successfully loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

    // Intent used to expand the tracks in the current playlist.
    public static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");

    // Intent broadcast after a playlist has successfully expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");

    // Intent used to save the playlist. EXTRA_FILENAME MUST be set to the file name to
    // use to save the playlist.
    public static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");

    // Intent broadcast after the playlist has been saved.
    public static final String BROADCAST_PLAYLIST_SAVED = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");

    // Intent used to cancel the current playlist operation.
    public static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");

    public static final String BROADCAST_ERROR = (ACTION_PREFIX + "broadcast.ERROR");

    //------------------------------------------------------------------------
    // INTENT EXTRA KEYS AND VALUES
    //------------------------------------------------------------------------

    public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //------------------------------------------------------------------------
    // BROADCAST HELPER FUNCTIONS
    //------------------------------------------------------------------------

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private void broadcastPlaylistSaved(String filename) {

        // Broadcast action
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * EXTRA_STATUS is read from the current status field, so callers must call setStatus before
     * this to report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast action
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add status extra
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Add filename extra, if it was specified
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    //------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //------------------------------------------------------------------------

    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    //------------------------------------------------------------------------
    // STATUS PREFERENCE HELPER FUNCTIONS
    //------------------------------------------------------------------------

    private void saveStatus(String key, PlaylistStatus status) {

        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so a readStatus call made right
        // after setStatus already sees the new value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The "STATUS" key must match the key used
     * by setStatus. Enum.valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. Only the last
     * four set a status here. After a cancel the status stays LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                // The time is taken before the read, so the read's own duration is not counted in
                // the age.
                long timestamp = System.currentTimeMillis();
                worker.load(Audio102186_PlaylistManager.this, filename);
                if (worker.isCancelled() || worker.hasFailed()) {
                    // The operation was canceled or failed
                    if (!worker.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMillis of 86,400,000 (24 h) and a file modified 25 h ago,
                // age is 90,000,000, which is above the limit, so the result is STALE. A negative
                // age means lastModified is ahead of the current clock.
                long age = timestamp - worker.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // The playlist was too old (or was last modified in the future)
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Parse the playlist
                playlist = worker.read(Audio102186_PlaylistManager.this);
                // Playlist loaded successfully
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before the load broadcast is sent and before
                // currentPlaylist is replaced by onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------

    public Audio102186_PlaylistManager() {
        super("Audio102186_PlaylistManager");
    }

    //------------------------------------------------------------------------
    // GET CURRENT PLAYLIST
    //------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //------------------------------------------------------------------------
    // LIFECYCLE METHODS
    //------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left running while status is SAVING so that an in-progress write can finish
     * when the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // Stop the PlaylistLoader unless the playlist is currently being saved
        // (status==SAVING).
        if (status != PlaylistStatus.SAVING) {
            if (worker != null && (worker.isPending() || worker.isRunning())) {
                // Cancellation only sets the loader state. The worker thread notices it the next
                // time it checks isCancelled.
                worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop the PlaylistBuilder
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            // Every ACTION_LOAD ends in exactly one broadcast: ERROR, PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get long parameter specifying the maximum age (in milliseconds)
                // permitted for the playlist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                // The playlist is loaded from the file with this name
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    // No filename so we can't load a file so set the status to ERROR_LOADING
                    // and then send a ERROR broadcast and return.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If the operation was cancelled or the PlaylistLoader was stopped,
                    // send a ERROR broadcast and return.
                    if (cancelled || (worker != null && worker.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Was the playlist successfully loaded?
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast action
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set current playlist
                            currentPlaylist = playlist;
                            // Add filename extra
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Add playlist ID
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Send the broadcast
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                        return;
                    }
                    // The playlist was not loaded successfully. Broadcast action.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add status extra
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    // Add filename extra
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // Send the broadcast
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist left by a previous load or expand, not on one
                // passed in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // If there is no current playlist, send a ERROR broadcast and return.
                Playlist localPlaylist = getCurrentPlaylist();
                if (localPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = localPlaylist.id;
                // Get resource IDs for the playlist contents
                int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Get file name for saving the expanded playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get flag indicating whether the expanded playlist should be saved
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                // If the operation was cancelled, send a ERROR broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist.id);
                    return;
                } else {
                    //----------------------------------------------------
                    // EXPAND THE PLAYLIST
                    //----------------------------------------------------
                    playlist = null;
                    if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(localPlaylist.id,
                                    localPlaylist.title);
                            if (expander != null) {
                                String[] names = resources.getStringArray(namesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Metadata is copied from the source playlist so the expanded
                                // playlist keeps its source, author, category and language.
                                expander.source = localPlaylist.source;
                                expander.author = localPlaylist.author;
                                expander.category = localPlaylist.category;
                                expander.language = localPlaylist.language;
                                expander.ownerClassName = localPlaylist.ownerClassName;
                                playlist = expander.addTracks(names, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                //--------------------------------------------------------
                // PROCESS THE EXPANDED PLAYLIST
                //--------------------------------------------------------
                // If the PlaylistBuilder was stopped, send a
                // CANCELLED_EXPANDING broadcast and return.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Was the playlist successfully expanded?
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. currentPlaylist is switched to it only
                    // afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast action
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set current playlist
                        currentPlaylist = playlist;
                        // Add playlist ID
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Send the broadcast
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // Should the expanded playlist be saved?
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds at this moment. With no current playlist
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given local file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist localPlaylist = getCurrentPlaylist();
                savePlaylist(localPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // DO NOTHING
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * already running on the worker thread. The cancel intent itself still gets queued and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing shown resets this flag, so later intents handled by this instance also
                // see it as cancelled.
                cancelled = true;
                if (worker != null) {
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
