/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the shared current playlist with tracks taken
 * from string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read progress from any context without a service instance. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status. CANCEL is acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks after each load or expand.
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
 * Helper to load, expand and save audio playlists asynchronously
 * @see IntentService
 */
public class Audio102626_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.EltaLio.Audio102626.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.EltaLio.Audio102626.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.EltaLio.Audio102626.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.EltaLio.Audio102626.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered with it in this
     * app's process see them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.EltaLio.Audio102626.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.EltaLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.EltaLio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000L;

    /**
     * Preferences file and key under which setStatus stores the status name, which getStatus reads
     * back.
     */
    private static final String PREFS_NAME = "com.EltaLio.Audio102626.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and replaces these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives each service instance and is shared by LOAD (which sets
     * it), EXPAND (which reads and replaces it), SAVE and the static accessors.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager       broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
     * FRESH; the one-day default applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                         context, Audio102626_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    // Convenience method to load the playlist on demand
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started, not from when it finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancellation the status is left as LOADING here; onHandleIntent then sees the
                // cancelled loader and records CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else {
                    // Example: a timestamp 3,600,000 ms before now gives an age of 3,600,000,
                    // which is within a one-day max of 86,400,000, so the playlist is read. An age
                    // of 90,000,000, or a negative age from a future timestamp, gives STALE
                    // instead.
                    long age = now - playlistLoader.timestamp;

                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING; both cases return null.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return(playlist);
    }

    /**
     * Reads the stored status, so it works from any ContextWrapper and reflects the last setStatus
     * of any service instance; it returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                               PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getKeyPrefix() {

        return ("com.EltaLio.Audio102626.PlaylistManager" + ".");
    }

    /**
     * Lets other code seed or replace the shared playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Convenience method to save the specified playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments and an IOException all fall through to ERROR_SAVING and an error
        // broadcast carrying the filename, which may be null. Only a completed save returns early,
        // with SAVED and a PLAYLIST_SAVED broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and stored in the field, so onDestroy
            // sees it; while the status is SAVING, onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored copy
     * used by the static queries stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to send any broadcast.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure occurred, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audio102626_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio102626_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast sent from onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy saving is not cancelled, so stopping the service does not cut a
        // save short; loads and expansions still in progress are cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;

            // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }
            // Cancellation wins over any result: the shared cancelled flag, or a cancelled loader
            // or expander, yields CANCELLED_LOADING even when a playlist was read.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load,
                    // so a failed load keeps the previous one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist, such as NOT_FOUND or STALE, tells receivers why
                // nothing was loaded.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);

            // The shared playlist is read into a local once, so a concurrent setCurrentPlaylist
            // cannot change it mid-expansion. Without a playlist, EXPAND reports ERROR_EXPANDING
            // with no playlist id.
            Playlist currPlaylist = currentPlaylist;
            if (currPlaylist != null) {
                final String currPlaylistId = currPlaylist.id;
                // Each resource id defaults to 0, which is no valid resource, so callers must
                // supply all four string-array ids for getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                } else if (currPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Set up the playlist expander from the current one
                        playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id,
                                                                            currPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The builder starts with the current id and title, and these copies
                            // carry over the remaining metadata, so the expanded playlist takes
                            // the current one's place under the same id.
                            playlistExpander.folder = currPlaylist.folder;
                            playlistExpander.category = currPlaylist.category;
                            playlistExpander.description = currPlaylist.description;
                            playlistExpander.ownerClassName = currPlaylist.ownerClassName;
                            playlistExpander.language = currPlaylist.language;

                            playlist = playlistExpander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after building, so a cancel that arrives during addTracks or build
                // discards the result.
                if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist; currentPlaylist is replaced with it only
                    // afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens after currentPlaylist is replaced, and its own status, SAVED
                    // or ERROR_SAVING, overwrites EXPANDED.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and saves whatever playlist is current, ending in
            // ERROR_SAVING when currentPlaylist is null.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, not in the queue, so it
                // reaches a load or expansion the worker is already running.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of pending work.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return(super.onStartCommand(intent, flags, startId));
    }
}
