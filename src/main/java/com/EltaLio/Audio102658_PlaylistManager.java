/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks the work by action:
 * load reads a file through a PlaylistLoader and checks its age, expand builds a full playlist
 * from four string-array resources through a PlaylistBuilder, and save writes the current playlist
 * through a loader. Every step records progress with setStatus, which keeps it in a volatile field
 * and in SharedPreferences, so the static query helpers can read it from any context. Cancel
 * requests are caught in onStartCommand on the main thread and flag the loader and builder shared
 * through volatile fields. The static currentPlaylist holds the last playlist loaded or expanded
 * and is the input to expand and save.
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
 * An {@link IntentService} for loading, expanding and saving audio playlists.
 * <p>
 * Android Intents are used to pass asynchronous requests and other Intents are
 * used to return status information from an <code>Audio102658_PlaylistManager</code>.
 * </p><p>
 * Broadcast <code>Intent</code>s are used to send status notification to all
 * broadcast listeners that are active when events occur.
 * </p>
 */
public class Audio102658_PlaylistManager extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before the first intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expand operation in progress.
     */
    @Override
    public void onDestroy() {
        // During a save the loader field holds the loader that is writing the file, so it is left
        // alone and a half-written save is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, because an expansion writes no file.
        if (this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
           // This runs on the main thread before the intent is queued, so a cancel takes effect
           // while the worker is still busy with an earlier load or expand.
           if (ACTION_CANCEL.equals(intent.getAction())) {
               this.cancelled = true;
               if (this.loader != null) {
                   this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               if (this.expander != null) {
                   this.expander.cancel();
               }
               // The intent still goes to super.onStartCommand and is queued, but onHandleIntent
               // does nothing for a cancel action.
               stopSelf();
           }
       }
       return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A result is reported only if neither the service flag nor the loader nor the
                    // builder was cancelled. A playlist that was fully read but cancelled
                    // afterwards is still reported as CANCELLED_LOADING.
                    if (!this.cancelled
                        && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The NOT_LOADED broadcast carries the status that loadPlaylist set,
                            // for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                            // why nothing was loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
                // run first. Otherwise the request fails with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // A missing resource extra gives 0. getStringArray in expandPlaylist throws
                    // Resources.NotFoundException for an id that names no array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test, and savePlaylist then reports it as ERROR_SAVING.
                    if (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A cancel that arrives before building starts ends the request here, and the
                    // broadcast names the source playlist.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(source, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                    }
                    // A builder cancelled while it was building makes its result worthless, so
                    // nothing is published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Order matters. Status becomes EXPANDED, AudioService is notified, and
                    // broadcastPlaylistExpanded makes the result current. Only then is it saved,
                    // and the save moves the status on to SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends as ERROR_SAVING in
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    public Audio102658_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio102658_PlaylistManager");
    }

    /**
     * Returns the prefix shared by the actions of this service and its broadcasts.
     */
    public static String getActionPrefix() {
        // Action and broadcast names begin with this string. The EXTRA_ keys use a shorter prefix.
        return "com.EltaLio.Audio102658.PlaylistManager.";
    }

    /**
     * Indicates whether a playlist is in the process of being loaded
     * or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Status comes from SharedPreferences, so these checks see the last setStatus from any
        // instance. A LOADING or EXPANDING value stays until the next setStatus writes over it.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a playlist is in the process of being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is in the process of being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an Intent for loading a specified file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever
        // its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102658_PlaylistManager.class);
        intent.putExtra(Audio102658_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio102658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        // Static state shared by the service and its callers. Both broadcast methods for loaded
        // and expanded playlists also replace it.
        return Audio102658_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from the named file and returns it, or null if the file
     * is missing, too old or cannot be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // another thread while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = nowMillis - this.loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status is STALE and null is
                    // returned. A timestamp later than now gives a negative age and is also STALE,
                    // unless the max age is 0 or less.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        // The contents are read only once the age check has passed, so a stale
                        // file is never parsed.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds the full playlist for <code>source</code> from the given string array
     * resources, or returns null if that is not possible.
     */
    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The builder is stored in a field so that a cancel can reach it during addTracks
                // and build. The source id and title go in through the constructor, and the other
                // metadata is copied below.
                this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                if (this.expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder expander = this.expander;
                    expander.author = source.author;
                    expander.description = source.description;
                    expander.ownerClassName = source.ownerClassName;
                    expander.category = source.category;
                    expander.language = source.language;
                    // The four arrays are handed to addTracks together, so how entries are paired
                    // is up to the builder.
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is stored by enum name. An absent key gives UNKNOWN, and valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STRING, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Saves the playlist to the named file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException exception = null;
        // Bad input is turned into an IOException, so it goes through the same ERROR_SAVING
        // reporting path as a failed write.
        if (playlist == null
            || filename == null || "".equals(filename) ) {
            exception = new IOException(
                "<filename is null or empty in savePlaylist()>");
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save, which is why onDestroy checks for SAVING
            // before cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
            } catch (IOException ioe) {
                exception = ioe;
                ioe.printStackTrace();
            };
        }
        // SAVED is set only when neither the input check nor the write produced an exception.
        if (exception == null) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes keys and values to <code>SharedPreferences</code>.
     * Used from <code>setStatus()</code>.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_STRING, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the work that
                // follows it starts.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError and broadcastPlaylistNotLoaded put this field into EXTRA_STATUS, so
        // setStatus has to run before those broadcasts.
        this.status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when given. EXTRA_STATUS lets receivers tell a
        // cancellation from a failure.
        Intent intent = new Intent();
        intent.setAction(Audio102658_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // The saved broadcast carries only the filename, not a status.
        Intent intent = new Intent();
        intent.setAction(Audio102658_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the loaded playlist the current one and broadcasts that.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio102658_PlaylistManager.ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Unlike the loaded broadcast, this one does not change currentPlaylist.
        Intent intent = new Intent();
        intent.setAction(Audio102658_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the expanded playlist the current one and broadcasts that.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio102658_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a later save or expand works on the
            // expanded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /*
     * These are used in onStartCommand() and in onDestroy(), which can run
     * in different threads than onHandleIntent(), therefore the keyword volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder used by the expansion in progress, or the last one created.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The last status set by this instance. It is mirrored to SharedPreferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by load and expand.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the SharedPreferences file that holds the status across instances.
     */
    private final static String PREFS_STRING = "com.EltaLio.Audio102658.PlaylistManager";
    /**
     * Key under which the status enum name is stored.
     */
    private final static String PREF_STATUS = "STATUS";
    private static Playlist currentPlaylist; //@ The playlist most recently loaded or expanded.

    /**
     * Request actions that onHandleIntent handles. The ERROR and PLAYLIST_ actions below are sent
     * as broadcasts.
     */
    final static String ACTION_LOAD = "com.EltaLio.Audio102658.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND = "com.EltaLio.Audio102658.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE = "com.EltaLio.Audio102658.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.EltaLio.Audio102658.PlaylistManager.action.CANCEL";
    final static String ACTION_ERROR = "com.EltaLio.Audio102658.PlaylistManager.broadcast.ERROR";
    final static String ACTION_PLAYLIST_LOADED = "com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = "com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = "com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent extra keys, used both in requests and in broadcasts.
     */
    final static String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
