/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one LOAD, EXPAND
 * or SAVE intent at a time, while CANCEL is acted on at once in onStartCommand on the main thread.
 * The three threads of work share the static currentPlaylist: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it to a file. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * SharedPreferences, so the static is... helpers can report progress to other components. Results
 * and failures go out as local broadcasts whose extras carry the filename, playlist id or status
 * name.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102612_PlaylistManager extends IntentService {

    /** A reference to the singleton Playlist object that is shared between components of this app.
     * This can be null if the Playlist is not yet initialized. */
    private static Playlist currentPlaylist;
    /** Possible status of a playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent may be using it on the worker thread; load and save each replace it with a
     * new loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND and left in place afterwards, so a later LOAD in the same service
     * instance also checks whether this expander was cancelled.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /** If the user presses cancel, we set this flag. Methods doing some long-running task should watch for this
     * and bail out when it is set to true. */
    private volatile boolean cancelled;
    /** Sends local broadcasts about playlist operations. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio102612_PlaylistManager() {
        // The string given to the IntentService constructor names its worker thread.
        super("Audio102612_PlaylistManager");
    }

    /** Creates and returns an intent that can be used to load a particular playlist. */
    static Intent createLoadIntent(Context context, String path) {
        Intent i = new Intent("com.EltaLio.Audio102612.PlaylistManager.action.LOAD", null, context,
                Audio102612_PlaylistManager.class);
        i.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", path);
        // A max age of 0 makes loadPlaylist accept a playlist of any age, whereas a LOAD intent
        // without this extra gets a 24-hour limit.
        i.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the playlist only when it loads without failure or cancellation and is young enough;
     * every other path returns null and leaves the reason in status (NOT_FOUND, STALE,
     * ERROR_LOADING), or leaves LOADING untouched when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age, which is rejected unless maxAgeMillis is 0 or
                    // less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the general IOException so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
        // without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to be written; while status is SAVING,
            // onDestroy leaves this loader's state alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * setStatus and the static readStatus must use this same preferences file for other components
     * to see the status.
     */
    private static final String preferencesFilename = "com.EltaLio.Audio102612.PlaylistManager";

    /**
     * The field update and the preference write happen together; because commit() writes
     * synchronously, a receiver calling readStatus after a later broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf would throw
     * IllegalArgumentException for a stored string that is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(preferencesFilename,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getActionPrefix(){
        // The action strings used in this class begin with this prefix, for example the prefix
        // followed by "action.LOAD".
        return "com.EltaLio.Audio102612.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status first
     * and then call this; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // broadcastManager is assigned in onCreate, which the framework runs before any intent is
        // handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so they work from any component without
     * reaching the service, and they report whatever was last saved even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is pending or running and no save is in
        // progress; a running expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102612.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60
                        * 1000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist synchronously, and throw it out if it is too old.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancellation: the flag set by CANCEL, the
                    // loader's state, or an expander from an earlier EXPAND, and then a
                    // successfully read playlist is still reported as CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Keep a reference to the playlist.
                                currentPlaylist = playlist;
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
                                // Receivers get the playlist id, not the playlist; they obtain the
                                // object through getCurrentPlaylist.
                                broadcast.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // doesn't tell caller if there is a currently saved playlist to fall back on.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is the one set by loadPlaylist, such as NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            broadcast.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status is set before broadcastError so the error broadcast carries
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.EltaLio.Audio102612.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever LOAD or an earlier EXPAND left in currentPlaylist;
                // if it is null, the outer else reports ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    // Each extra names a string-array resource that is looked up below; a missing
                    // extra yields 0.
                    int fileNamesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                    // Example: a null filename with the flag true gives true here, because
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Expand the playlist synchronously.
                    if (cancelled) {
                        // The cancel flag is checked before any resources are read, and this path
                        // returns without building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the original id and title, and the metadata
                            // fields are copied over before the tracks from the four arrays are
                            // added.
                            playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(fileNamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = unexpandedPlaylist.description;
                                builder.ownerClassName = unexpandedPlaylist.ownerClassName;
                                builder.author = unexpandedPlaylist.author;
                                builder.category = unexpandedPlaylist.category;
                                builder.language = unexpandedPlaylist.language;
                                expandedPlaylist = builder.addTracks(fileNames, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building and takes precedence, so a playlist
                    // built by a cancelled expander is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and this call happens
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs only after the PLAYLIST_EXPANDED broadcast, so status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.EltaLio.Audio102612.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment, and a null playlist
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.EltaLio.Audio102612.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102612.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so every later LOAD or EXPAND handled by this same
                // instance is reported as cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
