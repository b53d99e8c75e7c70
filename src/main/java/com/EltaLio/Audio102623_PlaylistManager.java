/*
 * Runs playlist jobs one at a time on a worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the loaded playlist with tracks from string-array resources, and SAVE
 * writes the playlist to a file. Each job's result goes out as a local broadcast. The current
 * status goes to the status field and to SharedPreferences on every change, so other components
 * can query it through readStatus and the is* helpers. The playlist that EXPAND and SAVE work on
 * lives in a static field, so it outlives any one service instance and must be set by LOAD or
 * setLoadedPlaylist first. CANCEL is acted on in onStartCommand on the main thread, through the
 * volatile loader, expander and cancelled fields.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
@SuppressWarnings({"ConstantConditions", "StatementWithEmptyBody"})
public class Audio102623_PlaylistManager extends IntentService {

    // Action handled by onHandleIntent: loads FILENAME, then broadcasts PLAYLIST_LOADED,
    // PLAYLIST_NOT_LOADED or ERROR.
    public static final String LOAD = "com.EltaLio.Audio102623.PlaylistManager.action.LOAD";

    /** Data passed with <code>LOAD</code> intent. */
    public static final String FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    // Absent means DEFAULT_MAX_AGE_MILLISECS (one day); zero or a negative value accepts a
    // playlist of any age.
    public static final String MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Time in milliseconds after which a playlist is deemed to be out-of-date. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /** Broadcast by this service if the playlist {@link #LOAD loaded} OK. */
    public static final String PLAYLIST_LOADED = "com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast by this service if the playlist {@link #LOAD failed to load}. */
    public static final String PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Data broadcast with <code>PLAYLIST_LOADED</code> Intent. */
    public static final String PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";

    // Action that needs a playlist already in loadedPlaylist; it builds a new playlist from that
    // one plus the tracks named by the four *_RES_ID extras.
    public static final String EXPAND = "com.EltaLio.Audio102623.PlaylistManager.action.EXPAND";

    /**
     * Resource IDs of string array of filenames, titles, descriptions, and type characters
     * to be passed with <code>EXPAND</code> intent.
     */
    public static final String FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Boolean flag passed with <code>EXPAND</code> Intent. */
    public static final String SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast by this service if the playlist {@link #EXPAND expanded} OK. */
    public static final String PLAYLIST_EXPANDED = "com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action that writes the current loadedPlaylist to the file named by FILENAME.
    public static final String SAVE = "com.EltaLio.Audio102623.PlaylistManager.action.SAVE";

    /** Broadcast by this service if the playlist was {@link #SAVE saved} OK. */
    public static final String PLAYLIST_SAVED = "com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Acted on in onStartCommand, because onHandleIntent would only see it after the job ahead of
    // it in the queue had finished.
    public static final String CANCEL = "com.EltaLio.Audio102623.PlaylistManager.action.CANCEL";

    /** Broadcast by this service if loading, expanding or saving failed or was cancelled. */
    public static final String ERROR = "com.EltaLio.Audio102623.PlaylistManager.broadcast.ERROR";

    /** Status name passed with <code>ERROR</code> and <code>PLAYLIST_NOT_LOADED</code> broadcasts. */
    public static final String STATUS_EXTRA = "com.EltaLio.PlaylistManager.extra.STATUS";

    /** Preferences file in which the current status is kept. */
    private static final String PREFS_NAME = "com.EltaLio.Audio102623.PlaylistManager";

    // Key under which the enum name of the current status is stored in PREFS_NAME.
    private static final String STATUS = "STATUS";

    // Static so the result of one job stays available to later intents and to getLoadedPlaylist
    // after this instance is destroyed.
    @Nullable
    private static Playlist loadedPlaylist;

    // Volatile because the worker thread writes it and onDestroy reads it on the main thread;
    // setStatus also mirrors each value to SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Holds the loader for the current load or save; each load or save replaces it, and CANCEL or
    // onDestroy may set its state from the main thread.
    private volatile Playlist.PlaylistLoader loader;

    // Set during EXPAND so CANCEL and onDestroy can stop a build that is still running.
    private volatile Playlist.PlaylistBuilder expander;

    // Only ever set to true, in onStartCommand; LOAD and EXPAND check it to report a cancelled
    // job.
    private volatile boolean cancelled;

    // Set in onCreate, before any intent is handled; the broadcasts reach only receivers inside
    // this app process.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Passes a maximum age of 0, so the file is accepted however old its timestamp is.
    @NonNull
    static Intent createLoadIntent(@NonNull final Context context, @NonNull final String filename) {
        final Intent intent = new Intent(LOAD, null, context, Audio102623_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio102623_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio102623_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Skipped while saving because a save also runs through the loader field, so the save is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Null intents are ignored.
        if (intent != null) {

            Playlist playlist;

            final String action = intent.getAction();

            if (LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Intents built by createLoadIntent carry 0 here, so only other callers get the
                // one-day default.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test because a cancelled load also returns null, and
                    // it must be reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // Loading cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept so a later EXPAND or SAVE works on this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        // Playlist failed to load.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist tells receivers why: STALE, NOT_FOUND or
                        // ERROR_LOADING, or FRESH if the read returned null.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so a call to setLoadedPlaylist from another thread
                // cannot swap the playlist partway through this job.
                final Playlist loadedPL = loadedPlaylist;

                if (loadedPL != null) {

                    // Captured before expansion so error broadcasts name the source playlist even
                    // if expansion produces nothing.
                    final String loadedPlaylistID = loadedPL.id;

                    playlist = null;

                    // Missing extras read as resource id 0.
                    final int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descrResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag plus a filename other than "". A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // An earlier CANCEL stops the job here, before any resources are read.
                    if (cancelled) {
                        // Expanding cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPL.id);
                        return;

                    } else if (loadedPL != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // Do the expanding here!!!
                            expander = new Playlist.PlaylistBuilder(loadedPL.id, loadedPL.title);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descrResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The builder copies the source playlist's id, title, description,
                                // owner class, author, category and language, so only the tracks
                                // differ.
                                expander.description = loadedPL.description;
                                expander.ownerClassName = loadedPL.ownerClassName;
                                expander.author = loadedPL.author;
                                expander.category = loadedPL.category;
                                expander.language = loadedPL.language;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build because a CANCEL on the main thread can call
                    // expander.cancel() while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistID);

                    } else if (playlist != null) {

                        // The status is set before AudioService is told and before the broadcast,
                        // so receivers calling readStatus see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist, so a later SAVE writes the expanded
                            // one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the broadcast; the status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                    }

                } else {
                    // With no playlist loaded, the ERROR broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // A null loadedPlaylist or a missing filename ends in ERROR_SAVING and an ERROR
                // broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));

            } else if (CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Runs on the main thread as soon as the intent arrives, so it can reach a job already
        // running on the worker thread.
        if (intent != null && CANCEL.equals(intent.getAction())) {

            cancelled = true;

            // Cancel loading
            if (loader != null) {
                // loadPlaylist then sees isCancelled() and returns null without changing the
                // status.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel expanding
            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super and queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    // Returns the playlist only when the file loaded and its timestamp is within maxAge. The
    // status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
    @Nullable
    private Playlist loadPlaylist(@NonNull final String filename, final long maxAge) {

        Playlist playlist = null;

        // UNKNOWN serves as "no error", so the status is overwritten at the end only when an error
        // was recorded.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Read before the load, so the time the load itself takes does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // For example, with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the result is STALE. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    final long age = now - loader.timestamp;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                        // Loaded playlist still OK.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {

                // Caught before IOException, which it extends, so a missing file gets its own
                // NOT_FOUND status.
                errorStatus = PlaylistStatus.NOT_FOUND;

            }  catch (IOException e) {

                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
        }

        // Exceptions and failed reads set an error status; a cancelled read leaves the status at
        // LOADING.
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    // Reads the status last written by setStatus and returns UNKNOWN when none is stored. A stored
    // name that is not in PlaylistStatus makes valueOf throw IllegalArgumentException.
    @NonNull
    static PlaylistStatus readStatus(@NonNull final ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // Matches the start of the action and broadcast names and PREFS_NAME, but not the extra names,
    // which lack the Audio102623 part.
    @NonNull
    public static String getPrefix() {
        return "com.EltaLio.Audio102623.PlaylistManager.";
    }

    // Lets other classes supply the playlist that EXPAND and SAVE use, without a LOAD.
    static void setLoadedPlaylist(@Nullable final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Success sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty
    // filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
    private void savePlaylist(@Nullable final Playlist playlist, @Nullable final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set again here because the EXPAND path calls in without it; onDestroy relies on
            // SAVING to leave the loader alone.
            setStatus(PlaylistStatus.SAVING);

            // A CANCEL arriving during the save sets this loader's state, as it would for a load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The field serves checks inside this instance, and the stored copy serves readStatus in other
    // components.
    private void setStatus(@Nullable final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(@NonNull final String key, @Nullable final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(@NonNull final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Reads the status field, so callers set the status before calling. The filename and id extras
    // are added only when non-null.
    private void broadcastError(@Nullable final String filename, @Nullable final String playlistID) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // For use of other classes.

    @Nullable
    static Playlist getLoadedPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setLoadedPlaylist supplies a playlist.
        return loadedPlaylist;
    }

    static boolean isExpanding(@NonNull final ContextWrapper app) {
        // Reads the stored status, so it works without a running service instance.
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(@NonNull final ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(@NonNull final ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
