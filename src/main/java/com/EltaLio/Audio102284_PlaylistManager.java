/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, choosing the work from the Intent action. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can query it through
 * readStatus and the isLoading, isSaving and isExpanding helpers without a service instance.
 * Results go out as local broadcasts carrying the filename and playlist id, and the latest loaded
 * or expanded playlist is kept in the static lastPlaylist, which expand and save then read. An
 * expand therefore needs a prior successful load or a setLastPlaylist call. Cancel requests are
 * acted on in onStartCommand on the main thread, which flags the loader or builder that the worker
 * thread is running.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages loading, saving and expanding Playlists.
 */
public class Audio102284_PlaylistManager extends IntentService {

    /**
     * Action strings are built from getPrefix during static initialisation, before any instance
     * exists, so getPrefix has to be static.
     */
    private static final String ACTION_LOAD =   getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =   getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";

    /**
     * The four resource-id keys are private, unlike the filename, age, save, status and id keys
     * that callers and broadcast receivers use.
     */
    public static final String EXTRA_FILENAME =                     EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =         EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =                       EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =                  EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =                EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =               EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =         EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =          EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =     getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =   getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =      getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =               getPrefix() + "broadcast.ERROR";

    /**
     * The status is stored in this preferences file under the key STATUS as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.EltaLio.Audio102284.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * by setLastPlaylist, and read by expand and save.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    private volatile boolean                        cancelled;
    private volatile Playlist.PlaylistLoader        loadTask;
    private volatile Playlist.PlaylistBuilder       expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService for asynchronously loading a playlist.
     */
    public Audio102284_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio102284_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any saved copy is accepted;
     * an intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent actionLoadIntent = new Intent(ACTION_LOAD, null, context, Audio102284_PlaylistManager.class);
        actionLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        actionLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return actionLoadIntent;
    }

    /**
     * Loads the file and reads it only if the saved copy is recent enough; otherwise returns null
     * and leaves a status explaining why. Example: maxAge 3600000 and a timestamp two hours old
     * give age 7200000, which exceeds maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist result = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before load, so the time spent loading is not added to the age.
                final long now = System.currentTimeMillis();
                loadTask.load(this, playlistFilename);
                // If the loader was cancelled without failing, neither branch runs, so the status
                // stays LOADING and null is returned; onHandleIntent then reports the
                // cancellation.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long age = now - loadTask.timestamp;
                    // A negative age, from a timestamp later than now, is also treated as stale,
                    // but only when a positive max age was given.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh read, not about stale or failed
                        // loads.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet; valueOf throws IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    public static String getPrefix() {
        return "com.EltaLio.Audio102284.PlaylistManager.";
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; success returns early after broadcasting
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in loadTask, which onDestroy checks; while the status is SAVING, onDestroy
            // leaves this loader alone.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null)
                return;
            try {
                loadTask.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the in-memory status and persists it synchronously with commit, so readStatus in
     * another component sees the change once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, this.status);
    }

    private void broadcastSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status name, so callers set the status before calling this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both also return true for EXPANDING, while isExpanding matches only
     * EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending loader cancelled when the service is destroyed, except while
        // the status is SAVING; a running builder is cancelled in any case.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast, so a receiver calling
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from lastPlaylist's id, title and metadata plus tracks
                // taken from four string-array resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename still honours the save
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // This flag is checked only once, before building; a cancel that arrives
                    // during building is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] tracktypes = resources.getStringArray(tracktypesResId);
                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps the same source, description, owner, category and author.
                                expander.source = playlist.source;
                                expander.description = playlist.description;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, tracktypes).build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    // A builder cancelled mid-build takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save happens after the EXPANDED broadcast and writes the expanded
                        // playlist directly rather than going through lastPlaylist.
                        if (shouldSave)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                   }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while an earlier request is still running on the worker thread. The
     * cancel intent is still passed to super and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
