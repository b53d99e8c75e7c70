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

// Background playlist loader, saver, and expander. Performs and broadcasts the results
// of those operations.
public class Audio102649_PlaylistManager extends IntentService {

    // Constants

    private static final String PREFIX = "com.EltaLio.Audio102649.PlaylistManager.";

    // Name of the shared preferences file holding the playlist status
    private static final String PREFS_NAME = "com.EltaLio.Audio102649.PlaylistManager";

    // Prefix of the message data extras
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";

    // Actions

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Not built by any helper shown here; a save can also follow an expand when the expand intent
     * asks for it.
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BCST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BCST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Message data extras
    private static final String XTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String XTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String XTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String XTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String XTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String XTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String XTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Whether to save a playlist after expanding a copy of it. Assume not.
    private static final String XTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // How old a stored playlist may be before it counts as stale. Default: 24 hours
    // (in milliseconds). If it's valued 0, the playlist's age isn't checked.
    private static final String XTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /////////////////////////////////////
    // THE "LOADED" PLAYLIST INFO

    // The "loaded" playlist object, or an expanded copy of it. Static so that other
    // components can reach it through getLoadedPlaylist().
    private static Playlist loadedPlaylist;

    // The instance's copy of the loaded playlist's status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /////////////////////////////////////

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;


    public Audio102649_PlaylistManager() {
        super("Audio102649_PlaylistManager");
    }


    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Whether the operation we were started to perform was cancelled.
    private volatile boolean cancelled = false;


    // Builds an Intent that asks this Service to load the given playlist file without
    // checking its age.
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102649_PlaylistManager.class);
        intent.putExtra(XTRA_FILENAME, fileName);
        // Zero turns the age check off, so a playlist loaded through this intent is never marked
        // STALE.
        intent.putExtra(XTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current time before loading, to compare against the playlist's
                // stored time afterwards.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // If loading was cancelled or interrupted, ignore what was loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Check how stale the playlist is. A maxAgeMillisecs == 0 indicates
                // we're not to compare the playlist's age with how old it's allowed to be.
                long elapsedMillis = startTime - loader.timestamp;
                if (maxAgeMillis > 0
                        && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    // Playlist is potentially old. Drop out, advising the client that it's
                    // NOT loaded.
                    return null;
                }

                // Successfully loaded the playlist.
                result = loader.read(this);
                // Mark the playlist we loaded as fresh - not stale.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio102649_PlaylistManager.loadedPlaylist = playlist;
    }

    // Returns the last stored playlist status: loading, not found, stale, fresh, ...
    // Returns UNKNOWN if the status isn't in sharedPreferences, or sharedPreferences
    // isn't available.
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // Expanding counts as loading here, and isSaving counts it as saving too, because an
        // expand may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    ////// Service
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're doing a playlist SAVE, let the loader go on.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set the playlist load status to LOADING before trying to load a playlist document.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(XTRA_FILENAME);
                // Default: 86400000 milliseconds = 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(
                        XTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {

                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the service, the loader or the expander was cancelled, drop out.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the error.
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {

                        // Notify our local broadcast. Invokers of
                        // LocalBroadcastManager.registerReceiver() will be notified.
                        String playlistID = loadedPlaylist.id;
                        Intent localIntent = new Intent();
                        localIntent.setAction(BCST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful load; a stale,
                        // missing or failed load keeps the previous one.
                        Audio102649_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        localIntent.putExtra(XTRA_FILENAME, filename);
                        localIntent.putExtra(XTRA_PLAYLIST_ID, playlistID);
                        // Notify our local broadcast
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        // Playlist not loaded.

                        // Notify our local broadcast.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BCST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the reason from this status, which loadPlaylist set to
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(XTRA_STATUS, status.name());
                        localIntent.putExtra(XTRA_FILENAME, filename);
                        // Notify our local broadcast
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else { // Can't load empty-named playlist file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast the error.
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Set the playlist load status to EXPANDING before trying to expand the playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Try to expand a copy of the loaded playlist. Save it if asked.
                Playlist loadedPlaylist = Audio102649_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error.
                    broadcastError(null, null);
                    return;
                }
                String playlistID = loadedPlaylist.id;
                // Missing resource ids default to 0, which getStringArray cannot resolve, so the
                // expand intent has to carry all four.
                int filesResourceId = intent.getIntExtra(XTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(XTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(XTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(XTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(XTRA_FILENAME);
                // Default: don't save expanded playlist.
                boolean shouldSave = !"".equals(fileName)
                        && intent.getBooleanExtra(
                        XTRA_SAVE, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast the error.
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Keep the builder in a field so that it can be cancelled.
                        expander = new Playlist.PlaylistBuilder(
                                loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // Copy the loaded playlist's settings into the builder.
                            expander.description = loadedPlaylist.description;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.language = loadedPlaylist.language;

                            expandedPlaylist = expander.addTracks(
                                            filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Client wants to just CANCEL, leaving the expansion unfinished?
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast the error.
                    broadcastError(null, playlistID);
                }
                // Was it possible to expand the playlist?
                else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded copy, which is also published through
                    // the static field below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Notify our local broadcast.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BCST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded copy replaces the loaded playlist, so later saves and
                        // expands work on it.
                        Audio102649_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        localIntent.putExtra(XTRA_PLAYLIST_ID, expandedPlaylist.id);
                        // Notify our local broadcast
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {  // If not possible, notify.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error.
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set the playlist load status to SAVING before trying to save the playlist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(XTRA_FILENAME);

                // Saves whatever playlist is in the static field, loaded or expanded; if none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Canceling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, so that they reach work already under way
        // in onHandleIntent().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so every intent still queued in this instance is also
            // treated as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the error.

            broadcastError(filename, null);
            return;
        }

        // Set the playlist load status to SAVING before trying to save the playlist.
        setStatus(PlaylistStatus.SAVING);

        // Reusing the loader field lets onDestroy see the save and leave it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Save the playlist file.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify our local broadcast.
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the error.
            broadcastError(filename, null);
        }
    }

    // Records the last-known playlist status: loading, expanding, cancelled, ...
    // both in this instance and in shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is volatile because it is read by onDestroy on the main thread while the
        // worker thread writes it.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a status read by loadStatus right after this
                // call sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastSaved(String filename) {
        // Notify our local broadcast.
        Intent localIntent = new Intent();
        localIntent.setAction(BCST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(XTRA_FILENAME, filename);
        // Notify our local broadcast
        broadcastManager.sendBroadcast(localIntent);
    }

    // Broadcasts an error when unable to load, expand or save the playlist.
    private void broadcastError(String filename, String playlistID) {
        // Notify our local broadcast.
        Intent localIntent = new Intent();
        localIntent.setAction(BCST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put extra data into the intent to broadcast.
        localIntent.putExtra(XTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(XTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            localIntent.putExtra(XTRA_PLAYLIST_ID, playlistID);
        }
        // Notify our local broadcast
        broadcastManager.sendBroadcast(localIntent);
    }

    // The prefix of the intent actions and broadcasts.
    public static String getPrefix() {
        return PREFIX;
    }
}
