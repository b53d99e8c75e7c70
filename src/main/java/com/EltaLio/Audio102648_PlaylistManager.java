/*
 * Runs playlist load, expand and save jobs as an IntentService: callers start it with action
 * intents, onHandleIntent handles them one at a time on a worker thread, and results go out as
 * local broadcasts carrying a filename, playlist id or status name. Every status change goes
 * through setStatus, which keeps it in a field and also commits it to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any context. The
 * result of a load or expand is kept in the static loadedPlaylist, which a later expand or save
 * uses as its input, so a load or setLoadedPlaylist must come first. A cancel intent is acted on
 * in onStartCommand on the main thread, flagging the loader or builder that the worker thread is
 * using.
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

public class Audio102648_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty; read by getLoadedPlaylist and by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

	private static final String PREFIX = "com.EltaLio.Audio102648.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.EltaLio.Audio102648.PlaylistManager";

    /*
     * commands
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /*
     * extra parameters
     */
    private static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus constant name, as produced by status.name().
     */
    private static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";

    /**
     * broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The string names the IntentService worker thread.
     */
    public Audio102648_PlaylistManager() {
        super("Audio102648_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is read; an intent without this extra would fall back to the 24-hour default in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102648_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is fresh enough; every other path returns null and, except a cancel, records the
     * reason in the status. A positive maxAgeMillis rejects both old files and timestamps in the
     * future: with maxAgeMillis 86400000 and a file saved 2 days earlier, ageMillis is 172800000,
     * so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long ageMillis = currentTimeMillis - this.playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes; AudioService gets
                        // it before the LOADED broadcast goes out in onHandleIntent.
                        playlist = this.playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = null;
                    // A cancelled loader that has not failed leaves the status unchanged here;
                    // onHandleIntent then reports the cancel.
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            // should never happen
            playlist = null;
        }
        return playlist;
    }

    /*
     * Return one of the predefined statuses, or "UNKNOWN".
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status was ever written; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that writeStatus writes, so the service's status
        // can be read from any ContextWrapper of the app.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusStr = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusStr);
            }
        }
        return playlistStatus;
    }

    public static String getPrefix() {
    	return PREFIX;
    }

    /**
     * Replaces the shared playlist that expand and save use, with no status change or broadcast.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Sets the playlist directly
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast is sent. Success returns
     * early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && filename.equals("") == false) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the stored copy serves
     * readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void writeStatus(String propertyName, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(propertyName, playlistStatus.name());
                // commit writes synchronously, so the stored status is current before the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts only work after onCreate; they
        // stay inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued; handling cancel here
        // lets it reach a load or expand already running in onHandleIntent, which a queued intent
        // could only do after that job ends.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any check, so an empty filename still passes through
                // LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && filename.equals("") == false) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel wins even when a playlist was
                    // read.
                    if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the playlist in a static variable for later use
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Only the id travels in the broadcast; receivers get the playlist
                            // object from getLoadedPlaylist.
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from whatever the last load, expand or setLoadedPlaylist
                    // left in the shared field; with none, the status goes to ERROR_EXPANDING.
                    final Playlist seedPlaylist = loadedPlaylist;
                    Playlist expandedPlaylist = null;
                    if (seedPlaylist != null) {
                        final String sourcePlaylistId = seedPlaylist.id;
                        // All four array resource ids default to 0; getStringArray on id 0 throws
                        // Resources.NotFoundException, so callers must pass all four.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveAFterExpanding = false;
                        // A null filename still reads the save flag, and savePlaylist then ends in
                        // ERROR_SAVING; an empty filename never saves.
                        if ("".equals(filename) == false) {
                            saveAFterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, seedPlaylist.id);
                            return;
                        } else {
                            // build a new playlist from the seed playlist and the resource arrays
                            if (seedPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // The expanded playlist keeps the seed's id and title, copies
                                    // its other descriptive fields, and takes its tracks from the
                                    // four parallel string arrays.
                                    this.playlistBuilder = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
                                    if (this.playlistBuilder != null) {
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        this.playlistBuilder.description = seedPlaylist.description;
                                        this.playlistBuilder.ownerClassName = seedPlaylist.ownerClassName;
                                        this.playlistBuilder.author = seedPlaylist.author;
                                        this.playlistBuilder.category = seedPlaylist.category;
                                        this.playlistBuilder.language = seedPlaylist.language;
                                        expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // A cancel during the build wins over any result; sourcePlaylistId is used
                        // because expandedPlaylist may be null here.
                        if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist before it replaces the shared one and
                            // the EXPANDED broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store the playlist in a static variable for later use
                                loadedPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, on the same worker thread,
                            // and sends its own saved or error broadcast.
                            if (saveAFterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else
                    if (ACTION_SAVE.equals(action)) {
                        // SAVING is set here and again inside savePlaylist; a missing playlist or
                        // filename then turns it to ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(loadedPlaylist, filename);
                    } else
                        if (ACTION_CANCEL.equals(action)) {
                            // The cancel flag is set in onStartCommand()
                        }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
	public void onDestroy() {
        // The loader is marked cancelled only if it is pending or running and the status is not
        // SAVING; a pending or running builder is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * @return The most recently loaded or expanded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts here as loading, and isSaving counts it as saving, so during an expand
        // isExpanding, isLoading and isSaving all return true.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sent only from savePlaylist after a successful save.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
