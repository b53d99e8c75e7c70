/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist under an age
 * limit, expands the current playlist with tracks from string-array resources, and saves it to a
 * file. Each job records its progress through setStatus, which keeps a volatile field and a
 * SharedPreferences entry in step, so the static is* checks can read the status without a service
 * instance. Results go out as local broadcasts, and a playlist that loads or expands replaces the
 * static currentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags the running loader or builder while onHandleIntent works through its queue.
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

public class Audio102636_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.EltaLio.Audio102636.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.EltaLio.Audio102636.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.EltaLio.Audio102636.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.EltaLio.Audio102636.PlaylistManager.action.CANCEL";
    /**
     * Extras use a different prefix from the actions and broadcasts, so the string from getPrefix
     * does not match them.
     */
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PREFS_NAME = "com.EltaLio.Audio102636.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.EltaLio.Audio102636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.EltaLio.Audio102636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.EltaLio.Audio102636.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.EltaLio.Audio102636.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the expand job fails unless it has been set
     * first.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; it is never set back to false, so later intents handled by this
     * instance also see it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the job in progress are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio102636_PlaylistManager() {
        super("Audio102636_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load from this intent accepts a
     * saved playlist however old it is, while an intent without the extra gets the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102636_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is young enough;
     * other paths return null, with the reason in status, except a cancelled load, which leaves
     * status unchanged for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less means no limit, and a negative age (a timestamp in
                    // the future) counts as stale; with a limit of 86400000 and a file saved
                    // 90000000 ms earlier, age exceeds the limit, so the result is STALE and null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance is
     * running; with no stored key it returns UNKNOWN, and a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * The action and broadcast names all start with this string.
     */
    public static String getPrefix() {
        return "com.EltaLio.Audio102636.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, records ERROR_SAVING and ends in
     * broadcastError; a successful save broadcasts PLAYLIST_SAVED and returns before the error
     * broadcast, while an IOException falls through to it with ERROR_SAVING set.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            } else
                return;
        }

        broadcastError(filename, null);
    }

    /**
     * Both copies must change together: the field feeds broadcastError and the NOT_LOADED extra,
     * and the preference feeds getStatus and the is* checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() blocks until the value is written, which happens on the worker thread because
     * setStatus is only called from onHandleIntent and the load and save helpers it runs.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the failure status before calling
     * this; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the persisted status through getStatus, so any component
     * holding a ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the service's onCreate runs before any intent reaches onHandleIntent,
        // so every broadcast below finds it ready.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not flagged, so a save in progress is not marked
        // cancelled; otherwise a running or pending load is flagged through its state field, and a
        // running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistId = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename skips loading and ends in broadcastError with
                // ERROR_LOADING, as a cancelled load below does with CANCELLED_LOADING.
                if (filename == null || "".equals(filename))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel flag wins over a loaded playlist, so a playlist read just before
                    // a cancel is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The extra carries whatever loadPlaylist recorded, e.g. NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }

                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The old playlist is captured once, so a setCurrentPlaylist call during the
                // expand does not change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // All four resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that names no array, so a caller must
                    // pass each of them.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this off; a null filename with the flag set
                    // still reaches savePlaylist, which records ERROR_SAVING and broadcasts an
                    // error.
                    saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The cancelled flag is checked once before building; a cancel that arrives later
                // reaches the builder through onStartCommand and is caught by isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the old ID and title and is given the old description,
                        // owner class, author, category and language before the new tracks are
                        // added.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.ownerClassName = oldPlaylist.ownerClassName;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.language = oldPlaylist.language;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before a null result, so a cancelled build reports
                // CANCELLED_EXPANDING even if it produced nothing.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. currentPlaylist is
                    // replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING, and receivers get PLAYLIST_SAVED or ERROR as
                    // a separate broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its arguments pass, or ERROR_SAVING if
                // currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The service is cancelled in onStartCommand()
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the job that onHandleIntent is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf(); // cancel in progress jobs
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent takes no action when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
