/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus, both in memory and in private shared preferences, so other components can poll
 * it through readStatus and the isXxx helpers without binding. LOAD reads a file through
 * PlaylistLoader, checks its age and publishes it as the static currentPlaylist. EXPAND rebuilds
 * that playlist with tracks from four string-array resources, optionally followed by a save, and
 * SAVE writes currentPlaylist as it is. CANCEL is acted on in onStartCommand on the main thread,
 * which flags and cancels the loader or builder that the worker then checks.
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

public class Audio102637_PlaylistManager extends IntentService {
    // Prefix of the action strings and of the shared preferences name.
    private static final String PREFIX = "com.EltaLio.Audio102637.PlaylistManager.";

    // Broadcast action strings.
    public static final String LOADED         = PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String EXPANDED       = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS with the reason no playlist came back, e.g. STALE, NOT_FOUND or
     * ERROR_LOADING, plus EXTRA_FILENAME.
     */
    public static final String NOT_LOADED     = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String SAVED          = PREFIX+"broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename or the playlist ID when the failing action had one.
     */
    public static final String ERROR          = PREFIX+"broadcast.ERROR";

    // Intent action strings handled by this service.
    private static final String LOAD   = PREFIX+"action.LOAD";
    private static final String EXPAND = PREFIX+"action.EXPAND";
    private static final String SAVE   = PREFIX+"action.SAVE";
    private static final String CANCEL = PREFIX+"action.CANCEL";

    // Extra keys of the intents and broadcasts.
    public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; LOAD uses one day when the
     * extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Convenience method to create a LOAD intent.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio102637_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Internal use:
    private static final String STATUS = "STATUS";
    /**
     * In-memory copy of the persisted status; sendErrorBroadcast and the NOT_LOADED broadcast read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD tests it after loading and EXPAND before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it on success,
     * setCurrentPlaylist sets it from outside, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    // Constructor:
    public Audio102637_PlaylistManager() {
        super("Audio102637_PlaylistManager");
    }

    // Internal use:
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so a CANCEL or onDestroy on the main thread can stop it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled loader leaves status at LOADING and returns null; onHandleIntent then
            // detects the cancellation and reports it.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long createdAge = now - playlistLoader.timestamp;
                if (maxAgeMillis <= 0 || (createdAge >= 0 && createdAge <= maxAgeMillis)) {
                    result = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it and
                    // sends LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }  catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is PREFIX without its trailing dot, the same name saveStatus writes
        // to.
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        // Returns UNKNOWN until some status has been saved.
        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist current) {
        Audio102637_PlaylistManager.currentPlaylist = current;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; otherwise status
     * goes SAVING then SAVED with a SAVED broadcast. An IOException leaves saved false, so it ends
     * in ERROR_SAVING and an ERROR broadcast too.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Stored in playlistLoader so onDestroy can see it; onDestroy leaves the loader
                // alone while status is SAVING, so a save runs to its end.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                }
            }  catch (IOException e) { e.printStackTrace(); }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates memory and preferences together so the service and pollers agree; callers set status
     * before broadcasting because the broadcasts read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
                = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Uses the current status field as EXTRA_STATUS, so callers must set the failure status first;
     * null arguments are left out of the intent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Overrides of android.app.Service methods:
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader unless a save is in progress, and any running
        // builder, so work stops with the service.
        if ((status != PlaylistStatus.SAVING && playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents queue and are handled one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored first so pollers see a load under way even if the filename
                // turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, through the flag, the loader or a
                    // builder left from an earlier EXPAND, and wins over any result.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (EXPAND.equals(action)) {
                // EXPANDING is stored before the playlist check so isExpanding reports true for
                // the whole step.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Local copy, so a setCurrentPlaylist during expansion does not change what is
                // built.
                Playlist playlist = currentPlaylist;
                if (playlist != null) playlistId = playlist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                // A missing extra yields ID 0, which getStringArray cannot resolve, so callers
                // supply all four arrays.
                final int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and is then rejected by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlistExpanded = null;
                // Check for cancellation prior to expansion:
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    String[] files, titles;
                    String[] descriptions, trackTypes;
                    if (resources != null) {
                        // The builder starts from the current playlist's ID and title; the
                        // metadata below is copied and the tracks come from the resource arrays.
                        playlistExpander
                                = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.author = playlist.author;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpanded
                                    = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Check for cancellation during expansion:
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and EXPANDED
                    // sent.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if (playlistExpanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistExpanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the EXPANDED broadcast, so status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlistExpanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist itself handles a missing playlist or filename by reporting
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Overrides of android.app.IntentService methods:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another intent is still being handled. stopSelf ends the service, whose onDestroy
        // cancels again; super still queues the CANCEL intent, which onHandleIntent ignores.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
