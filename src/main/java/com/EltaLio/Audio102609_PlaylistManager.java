/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist file
 * and check its age, expand intents rebuild the current playlist from string-array resources, and
 * save intents write the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is... helpers without binding to the service. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and a successful load or expand
 * also replaces the static current playlist. Cancel intents act in onStartCommand on the main
 * thread, so they reach a job that is still running in onHandleIntent.
 */
package com.EltaLio;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102609_PlaylistManager extends IntentService {

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD =
            "com.EltaLio.Audio102609.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.EltaLio.Audio102609.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.EltaLio.Audio102609.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
            "com.EltaLio.Audio102609.PlaylistManager.action.SAVE";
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
    public static final String EXTRA_FILENAME =
            "com.EltaLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.EltaLio.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_NOT_LOADED =
            "com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.EltaLio.Audio102609.PlaylistManager.broadcast.ERROR";
    private static final String KEY_STATUS = "STATUS";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. It is used only when a load
     * intent carries no max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value passed to setStatus. broadcastError and the not-loaded broadcast
     * report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark an active load as cancelled.
     * savePlaylist also reuses this field for its own loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it is shared by every instance of the service. It is replaced after a successful
     * load or expand, and it is the input for both expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio102609_PlaylistManager() {
        super("Audio102609_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The max age is set to 0, which loadPlaylist
     * treats as no age limit, so intents built here never use the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio102609_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is young enough;
     * otherwise it returns null with the reason left in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A cancelled loader sets no status, so it stays at LOADING when called from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started rather than from when the read finished.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a timestamp one hour before now gives 3,600,000 ms, which passes
                    // the one-day default. A negative age means the timestamp lies in the future,
                    // and it also counts as stale when a limit is set.
                    long millisecsSinceCreated = now - this.loader.timestamp;

                    // A max age of 0 or less skips this check, so any file that loads counts as
                    // fresh.
                    if (maxAgeMillisecs > 0 &&
                            (millisecsSinceCreated < 0 ||
                                    millisecsSinceCreated > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and persists the value in one step, so what readStatus returns matches
     * what the broadcasts report.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(KEY_STATUS, this.status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences("com.EltaLio.Audio102609.PlaylistManager",
                        Application.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // to its next step.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is the enum name written
     * by saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.EltaLio.Audio102609.PlaylistManager", Application.MODE_PRIVATE);

        if (sharedPreferences != null &&
                sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Lets other code replace the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return "com.EltaLio.Audio102609.PlaylistManager.";
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper even when no
     * service instance exists. They return the last state written, which may come from an earlier
     * run.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance. Every broadcast in this class goes through it and stays
        // inside the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load is marked cancelled unless a save is underway, so a save that reuses the
        // loader field is not interrupted. An active expansion is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before anything else, so pollers see activity even when the
                // filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, but createLoadIntent always supplies 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (!(filename == null || "".equals(filename))) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel flag, including one raised by an earlier cancel intent on this
                    // instance, turns the result into CANCELLED_LOADING and an error broadcast,
                    // even if a playlist was read.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced just before the broadcast goes
                                // out, so receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist without cancellation means STALE, NOT_FOUND or
                            // ERROR_LOADING. The status name is sent so receivers can tell these
                            // cases apart.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The local copy keeps the input fixed for the whole expansion, even if
                // setCurrentPlaylist replaces the static value during the build.
                final Playlist compressedPlaylist = currentPlaylist;

                if (compressedPlaylist != null) {
                    final String compressedPlaylistId =
                            compressedPlaylist.id;
                    final Resources resources = this.getResources();
                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;
                    // These four ids select the string-array resources that supply the files,
                    // titles, descriptions and track types for addTracks.
                    final int fileResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started stops the work here, before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    } else {
                        if ((compressedPlaylist != null) && (resources != null)) {
                            // The builder is seeded with the compressed playlist's id and title.
                            // It is stored in the field before the build so onStartCommand and
                            // onDestroy can cancel it.
                            this.expander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.title);

                            if (this.expander != null) {
                                files =
                                        resources.getStringArray(fileResId);
                                titles =
                                        resources.getStringArray(titlesResId);
                                descriptions =
                                        resources.getStringArray(descriptionsResId);
                                trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // carry the playback settings over to the expanded playlist
                                this.expander.description = compressedPlaylist.description;
                                this.expander.ownerClassName = compressedPlaylist.ownerClassName;
                                this.expander.author = compressedPlaylist.author;
                                this.expander.shuffleMode = compressedPlaylist.shuffleMode;
                                this.expander.repeatMode = compressedPlaylist.repeatMode;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel raised during the build overrides any result. The error carries the
                    // id captured before expansion started.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener is passed the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the compressed one only after
                                // AudioService has been told about it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on this same worker thread right after the broadcast,
                            // so the status then moves from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, compressedPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio102609_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a loader built around it and stored in the loader field, so
     * onStartCommand can mark it cancelled. Success sets SAVED and broadcasts the filename. A null
     * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the shared error path below from running after a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and id are added only when non-null, so receivers must check whether they are
     * present. The status extra is always present and holds the status set just before the call.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
