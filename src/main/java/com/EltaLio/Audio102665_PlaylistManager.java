/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each step records its progress through setStatus, which keeps
 * the status both in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can query it without a service instance. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A static current playlist is shared between
 * handlers: LOAD and EXPAND replace it and SAVE and EXPAND read it, so EXPAND needs an earlier
 * load or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread so it can flag
 * work already running.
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

public class Audio102665_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name; its trailing dot is dropped to form the
     * preferences file name below.
     */
    private static final String ACTION_PREFIX =
            "com.EltaLio.Audio102665.PlaylistManager." ;
    /** Name for the SharedPreferences for the playlist manager. */
    private static final String PLAYLIST_MANAGER_PREFS =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1) ;
    /**
     * Key holding the status enum's name; putStatus writes it and readStatus reads it, so both
     * must use the same key.
     */
    private static final String STATUS_PREF_KEY = "STATUS" ;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED" ;
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;

    public static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra." ;

    /** Filename for the loaded playlist. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;

    /**
     * Carries the playlist id on LOADED and EXPANDED broadcasts and on error broadcasts raised
     * while expanding.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;

    /** E.g., the status or an error code. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;

    /** Used to specify the value 'maxAgeMillisecs' for a LOAD intent. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;

    /** Used to specify the resource id of one of the string arrays containing the info to construct
     * a playlist for an 'expand' request. */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID" ;

    /** Used to specify the resource id of one of the string arrays containing the info to construct
     * a playlist for an 'expand' request. */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID" ;

    /** Used to specify the resource id of one of the string arrays containing the info to construct
     * a playlist for an 'expand' request. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;

    /** Used to specify the resource id of one of the string arrays containing the info to construct
     * a playlist for an 'expand' request. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;

    /** Flag to indicate if the playlist should be saved after an 'expand' request. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;


    /** The latest status: this is also written to the app's SharedPreferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by the worker thread,
     * hence volatile; nothing in this class resets it.
     */
    private volatile boolean cancelled ;

    /**
     * Loader for the latest load or save; volatile because onStartCommand and onDestroy set its
     * state from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader store ;
    /**
     * Builder for the latest expand; cancelled from the main thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander ;

    /**
     * Static so it outlives each service instance and can be read through getCurrentPlaylist by
     * other components; it is replaced after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist ;

    /**
     * Obtained in onCreate; every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster ;

    /**
     * A max age of 0 switches off the age check in loadPlaylist, so any stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(
                Audio102665_PlaylistManager.ACTION_LOAD, null, context, Audio102665_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;

        return intent ;
    }

    /**
     * Returns a playlist only when the status ends as FRESH. With the default max age of 86400000
     * and a stored timestamp two days old, age is 172800000, which exceeds the limit, so the
     * status becomes STALE and null is returned; a timestamp in the future gives a negative age
     * and is also STALE.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null ;

        store = new Playlist.PlaylistLoader() ;
        if (null != store) {
            try {
                // Taken before the load so the age is measured from the moment the load started.
                long now = System.currentTimeMillis() ;
                store.load (this, filename) ;

                // A cancelled load leaves the status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (!store.isCancelled()) {
                    if (!store.hasFailed()) {
                        // The timestamp is read from the store after load has filled it.
                        long age = now - store.timestamp ;

                        if ((maxAgeMillisecs <= 0L) ||
                                ((age >= 0L) && (age <= maxAgeMillisecs))) {
                            playlist = store.read (this) ;
                            setStatus (PlaylistStatus.FRESH) ;
                            // AudioService sees the new playlist before onHandleIntent makes it
                            // current and broadcasts it.
                            AudioService.onPlaylistLoaded (playlist) ;
                        } else
                            setStatus (PlaylistStatus.STALE) ;
                    } else
                        setStatus (PlaylistStatus.ERROR_LOADING) ;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; either way
                // null is returned and onHandleIntent sends a NOT_LOADED broadcast carrying this
                // status.
                playlist = null ;
                setStatus (PlaylistStatus.NOT_FOUND) ;
            }
            catch (IOException e) {
                playlist = null ;
                setStatus (PlaylistStatus.ERROR_LOADING) ;
                e.printStackTrace();
            }
        }

        return playlist ;
    }

    /** Returns the latest saved status for the playlist manager. */
    static PlaylistStatus readStatus (ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored text is
        // not the name of a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;

        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            // Check if preference exists: otherwise return the default value of 'UNKNOWN'.
            if (prefs.contains(STATUS_PREF_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())) ;
        }

        return status ;
    }

    /** Returns the string that prefixes all action-related strings for the playlist manager. */
    public static String getActionPrefix () { return ACTION_PREFIX ; }

    /** Sets the current playlist. */
    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist ; }

    /** Saves the playlist under a file with the indicated name. */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (null != store) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved (filename) ;

                    // Returning here means the error path below only runs on invalid input or an
                    // IOException.
                    return ;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING) ;
        broadcastError (filename, null) ;
    }

    @SuppressWarnings("SameParameterValue")
    private void putStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences (
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status written here is already visible to
                // readStatus in other components once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Must be called before any broadcast that reports the status, since broadcastError and the
     * NOT_LOADED broadcast read the field.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status ;
        putStatus (STATUS_PREF_KEY, status) ;
    }

    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so callers set the failure status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename) ;

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio102665_PlaylistManager() { super ("Audio102665_PlaylistManager") ; }

    static Playlist getCurrentPlaylist () { return currentPlaylist ; }

    /**
     * These static queries read the stored status, so they reflect the last status written by any
     * instance, even after the service has stopped; a status such as EXPANDED stays until the next
     * operation writes another.
     */
    static boolean isExpanding (ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus (context)) ;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context) ;
        return ((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status)) ;
    }


    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context) ;
        return ((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status)) ;
    }

    @Override public void onCreate () {
        super.onCreate() ;
        broadcaster = LocalBroadcastManager.getInstance (this) ;
    }

    /**
     * A save in progress is left to finish; a load that is pending or running is marked cancelled,
     * and a busy expander is cancelled.
     */
    @Override public void onDestroy () {
        if (PlaylistStatus.SAVING != status) {
            if ((null != store) && (store.isRunning() || store.isPending()))
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
        }

        if (null != expander)
            if (expander.isPending() || expander.isRunning()) expander.cancel() ;

        super.onDestroy() ;
    }

    /**
     * Intents are handled one at a time on the worker thread, so a LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override protected void onHandleIntent (Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it before ERROR_LOADING.
                setStatus (PlaylistStatus.LOADING) ;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || ((null != store) && store.isCancelled()) ||
                            ((null != expander) && expander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError (filename, null) ;

                        return ;
                    }

                    if (null != playlist) {
                        if (null != playlist) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before the broadcast, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            setCurrentPlaylist (playlist) ;

                            // Use the playlist ID to indicate that a new playlist has been established.
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here the status is the one loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING) ;
                    broadcastError (filename, null) ;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus (PlaylistStatus.EXPANDING) ;

                final Playlist current = getCurrentPlaylist() ;
                if (null != current) {
                    String playlistId = current.id ;
                    Playlist playlist ;

                    // Each id is passed to getStringArray below, so all four must name string
                    // array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check; if the flag is set, savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding =
                            (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError (null, current.id);

                        playlist = null ;
                        return ;
                    } else if (null != current) {
                        Resources resources = getResources() ;
                        if (null != resources) {
                            // The builder takes the current playlist's id and title, and its
                            // metadata is copied below, so the expanded playlist keeps the same
                            // id.
                            expander = new Playlist.PlaylistBuilder(
                                    current.id, current.title) ;
                            if (null != expander) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.description = current.description ;
                                expander.ownerClassName = current.ownerClassName;
                                expander.shuffleMode = current.shuffleMode ;
                                expander.repeatMode = current.repeatMode ;
                                expander.author = current.author ;

                                // The four arrays are handed together to addTracks to build the
                                // track list.
                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();

                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null ;

                    // Catches a cancel delivered through onStartCommand while the tracks were
                    // being built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError (null, playlistId) ;

                        return ;
                    }

                    // Order matters: EXPANDED is recorded, AudioService is told, the playlist
                    // becomes current and is broadcast, and only then is it saved; a failed save
                    // moves the status on to ERROR_SAVING after the EXPANDED broadcast.
                    if (null != playlist) {
                        setStatus (PlaylistStatus.EXPANDED) ;
                        // The expanded playlist is passed, before it becomes current.
                        AudioService.onPlaylistExpanded (playlist) ;

                        // The full playlist has been constructed:
                        // send a broadcast notification to interested activities.
                        if (null != playlist) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist (playlist) ;

                            // Use the playlist ID to indicate that a new playlist has been
                            // constructed from the arrays of filenames, etc.
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        // (Optionally) save the full playlist.
                        if (savePlaylistAfterExpanding) savePlaylist (playlist, filename) ;
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING) ;
                        broadcastError (null, playlistId) ;
                    }
                } else {
                    // There is nothing to expand without a current playlist, so the error carries
                    // neither filename nor id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError (null, null) ;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current playlist; without one, savePlaylist reports
                // ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING) ;

                final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                Playlist playlist = getCurrentPlaylist() ;

                savePlaylist (playlist, filename) ;
            } else if (ACTION_CANCEL.equals(action)) ;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL flags the loader, builder and
     * field while the worker is still busy instead of waiting in the queue; stopSelf then ends the
     * service, which calls onDestroy. The CANCEL intent is still queued by super, and
     * onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand (Intent intent, int flags, int startId) {
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true ;

            if (null != store) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }

            if (null != expander) {
                expander.cancel() ;
            }

            stopSelf() ;
        }

        return super.onStartCommand (intent, flags, startId);
    }

}
