/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Every step writes its PlaylistStatus to shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can see progress from any context. A static
 * playlist field is the state shared between requests: LOAD fills it, EXPAND reads it, rebuilds it
 * from string-array resources and replaces it, and SAVE writes it out. So a LOAD or a
 * setLoadedPlaylist call has to come before EXPAND or SAVE. A CANCEL intent is acted on in
 * onStartCommand rather than queued behind running work.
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
 * Loads, expands and saves playlists in the background.
 * Communicates with the requesting object via intents
 */
public class Audio102620_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file that holds the persisted status; getStatus and
     * saveStatus both open it through getPrefix, so the readers and the writer agree.
     */
    private static final String PREFIX = "com.EltaLio.Audio102620.PlaylistManager.";

    /**
     * A playlist loaded from file
     */
    private static Playlist loadedPlaylist;

    /**
     * The status of this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A local broadcast manager used to pass intents back to the requester
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist store to use for loading and saving the playlist
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * A playlist builder object to use for expanding the loaded playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set to true to cancel loading or expanding the playlist
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio102620_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio102620_PlaylistManager");
    }

    /**
     * @param context the context
     * @param fileName the filename to load
     * @return an intent to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The action string must match the LOAD branch of onHandleIntent exactly, and the extras
        // use the same keys that branch reads.
        Intent intent = new Intent("com.EltaLio.Audio102620.PlaylistManager.action.LOAD", null, context, Audio102620_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", fileName);
        long maxAge = 0L; // 0 disables the stale check, so a saved file is always used if it exists
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Returns the playlist only when the store loaded it, was not cancelled and passed the age
     * check; every other outcome returns null and leaves the reason in the status, which
     * onHandleIntent then forwards to the requester.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {
        // The store is kept in a field, not a local, so onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistStore != null) {
            try {
                // The clock is read before load, so the age is measured against the moment the
                // request started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // A cancelled load returns null without changing the status, which stays LOADING
                // until onHandleIntent sets CANCELLED_LOADING.
                if (playlistStore.isCancelled()) {
                    // Cancelled, nothing to read
                } else if (playlistStore.hasFailed()) {
                    // Nothing to read
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    boolean isStale = false;
                    // A max age of zero or less skips the check. Example: maxAge 86400000 and a
                    // timestamp 25 hours old give age 90000000, which exceeds it, so the status
                    // becomes STALE and null is returned. A timestamp later than now gives a
                    // negative age and is also stale.
                    if (maxAge > 0L) {
                        final long age = now - playlistStore.timestamp;
                        if (age < 0 || age > maxAge) isStale = true; // Is the playlist loaded too old?
                    }
                    if (isStale) {
                        // Cannot load if stale and max age is set
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH only after read returns; if read throws an
                        // IOException, this is skipped and the request ends in ERROR_LOADING.
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first; otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * @param context the context
     * @return the status of the playlist manager
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Defaults to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(Audio102620_PlaylistManager.getPrefix(), Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // in this class only saveStatus writes this key, and it uses name().
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix for SharedPreferences
     */
    public static String getPrefix() {
        return Audio102620_PlaylistManager.PREFIX;
    }

    /**
     * Sets the loaded playlist
     * @param playlist the loaded playlist
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        // Replaces the shared playlist that EXPAND and SAVE read, without changing the persisted
        // status.
        loadedPlaylist = playlist;
    }

    /**
     * Reaches SAVED and a PLAYLIST_SAVED broadcast only when the playlist is non-null, the file
     * name is non-empty and save does not throw. Every other path falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The store is built around the playlist and kept in the field; because the status
                // is SAVING, onDestroy leaves it running.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        sendSavedBroadcast(fileName);
                        // Returning here skips the error path below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Each status change is written through at once, so the static readers in other components see
     * it.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", fileName);
        // Send local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the status is stored before the
     * next step or broadcast runs.
     */
    private void saveStatus(String key, PlaylistStatus stat) {
        SharedPreferences p = getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must set the status first; receivers tell
     * ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING and the others apart by it. The file name
     * and id extras are left out when null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        // Tell the requester that there was an error
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Send local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the loaded playlist or null if none loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return true if this service is loading or expanding a playlist in background thread
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading too, so this stays true for the whole of a LOAD or an EXPAND
        // request.
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here, because an expand request that carries SAVE_AFTER_EXPANDING goes
     * on to save.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so every broadcast sent from onHandleIntent has a manager; it delivers only
        // within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not cut short; otherwise a pending
        // or running load is marked cancelled. The builder below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) if (playlistStore.isRunning()
                    || playlistStore.isPending()) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) if (playlistBuilder.isPending()
                || playlistBuilder.isRunning()) playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, in arrival order, so
        // a SAVE queued after an EXPAND sees the expanded playlist.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102620.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86400000 ms, which is one day;
                // createLoadIntent always passes 0, which turns the check off.
                final long maxAge = intent.getLongExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins even over a loaded playlist, and a cancelled load leaves
                    // the shared playlist unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist == null) {
                        // The status extra tells the requester why nothing was loaded, for example
                        // NOT_FOUND for a missing file or STALE for one past its max age.
                        Intent response = new Intent();
                        response.setAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
                        response.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", fileName);
                        // Send local broadcast
                        broadcastManager.sendBroadcast(response);
                    } else if (playlist != null) {
                        // Tell the requester that the playlist was loaded
                        Intent response = new Intent();
                        response.setAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded playlist and pass back its id
                        loadedPlaylist = playlist;
                        response.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", fileName);
                        response.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        // Send local broadcast
                        broadcastManager.sendBroadcast(response);
                    }
                }
            } else if ("com.EltaLio.Audio102620.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of the request works on a single playlist
                // even if setLoadedPlaylist replaces the shared field meanwhile.
                final Playlist loaded = loadedPlaylist;
                if (loaded == null) {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = loaded.id;

                    Playlist playlist = null;

                    // Each id names a string-array resource; a missing extra defaults to 0.
                    int filesId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                    // An empty file name disables saving. A null name still passes this test, and
                    // if the flag is set, savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancelled expanding?
                    if (cancelled) {
                        // The flag is set by onStartCommand on the main thread, so a CANCEL that
                        // arrived earlier stops the request before any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else {
                        // Expand playlist
                        // Get resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the loaded playlist's id and title, and the fields
                            // copied below carry over the rest of its metadata, so only the tracks
                            // come from the resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Build the playlist
                                playlistBuilder.folder = loaded.folder;
                                playlistBuilder.language = loaded.language;
                                playlistBuilder.author = loaded.author;
                                playlistBuilder.description = loaded.description;
                                playlistBuilder.ownerClassName = loaded.ownerClassName;

                                // Expand the playlist
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancelled expanding?
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // A cancel during the build is checked before the result, so any playlist
                        // the builder returned is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the optional save, which then moves the status
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        // Tell the requester that the playlist was expanded
                        if (playlist != null) {
                            // The shared playlist is replaced below, so a later SAVE request
                            // writes the expanded version.
                            Intent response = new Intent();
                            response.setAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist and pass back its id
                            loadedPlaylist = playlist;
                            response.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Send local broadcast
                            broadcastManager.sendBroadcast(response);
                        }

                        // Should the playlist be saved now?
                        if (saveAfterExpand) {
                            // Save the playlist file
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Did not expand!
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if ("com.EltaLio.Audio102620.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before the null checks; when nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.EltaLio.Audio102620.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops the running work right away instead of being queued
        if (intent != null) {
            // onStartCommand runs on the main thread before IntentService queues the intent, so
            // this can reach work that is already running on the worker thread.
            String action = intent.getAction();
            if ("com.EltaLio.Audio102620.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag, the store state and the builder cancel let whichever step is running
                // notice the cancel; stopSelf then asks the service to stop, which leads to
                // onDestroy.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
