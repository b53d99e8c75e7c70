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
 * IntentService that loads, expands and saves the shared playlist on one worker thread; each
 * outcome is recorded in shared preferences under "STATUS" and announced by a local broadcast.
 */
public class Audio102651_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is cut off to form the shared preferences file name, so this value also
	 * names the status store read by readStatus().
	 */
	private static final String KEY_PREFIX = "com.EltaLio.Audio102651.PlaylistManager.";
	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";

    // Actions requested via intents
    public static final String ACTION_LOAD =
        KEY_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
        KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
        KEY_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
        KEY_PREFIX + "action.CANCEL";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
        KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        KEY_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so getCurrentPlaylist() and setCurrentPlaylist() can be used without an instance;
     * EXPAND and SAVE always work on whatever is stored here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set from onStartCommand() on the main thread and read on the worker thread, so it must stay
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand() and onDestroy() reach into it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio102651_PlaylistManager() {
        super("Audio102651_PlaylistManager");
    }
    
    /**
     * Creates an intent to request that this PlaylistManager service load a Playlist.
     * 
     * @param context       the Context requesting the load
     * @param filename      name of the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so an old file is still
        // read; leaving the extra out falls back to one day in onHandleIntent().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads this PlaylistManager service's current playlist from local storage.
     *
     * This method is run in this PlaylistManager service's background thread at the requested of the
     * calling Context.
     *
     * @return  the loaded Playlist object, or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on cancel, error, missing file or stale data, and the caller treats null as
        // "not loaded".
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader(); 
        if (loader != null) {
            try {
                // Taken before open() so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // If loading the playlist was cancelled or failed, exit and return null
                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // Calculate how old the stored playlist is
                long playlistAge = now - loader.timestamp;
                // A negative age means the stored timestamp is in the future; when a max age is
                // given, that counts as stale. Example: maxAge 86400000 and age 90000000 gives
                // STALE.
                if (maxAgeMillisecs > 0 &&
                        (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
	                // Only this branch hands the playlist to AudioService; a stale or missing file
	                // never does.
	                newPlaylist = loader.read(this);
	                setStatus(PlaylistStatus.FRESH);
	                // Let the Service know about the new Playlist
	                AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is not logged and sets NOT_FOUND instead of ERROR_LOADING, so
                // callers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace(); // Log to Logcat
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Reads the status of this PlaylistManager service's current playlist.
     * 
     * @param context          context of the calling activity/service
     * @return  the status of this PlaylistManager service's current playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when nothing has been saved yet. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Sets the current playlist used by this PlaylistManager service
     * 
     * @param newPlaylist   the new Playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves this PlaylistManager service's current playlist to local storage.
     * 
     * This method is run in this PlaylistManager service's background thread at the requested of the
     * calling Context.
     * 
     * @param playlistToSave    the playlist to save
     * @param filename          name of the file to save
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null or empty filename or a null playlist skips straight to ERROR_SAVING and the error
        // broadcast below.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return keeps a successful save from falling through to the error path.
                return;
                
            } catch (IOException ioe) {
                ioe.printStackTrace(); // Log to Logcat
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the status of this PlaylistManager service's background operation.
     * 
     * @param newStatus     the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Kept in the field for broadcasts and in preferences for readStatus(); commit() writes
        // synchronously on this worker thread.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
    /**
     * Sends a broadcast to indicate that this PlaylistManager service's current playlist has been
     * successfully saved.
     * 
     * @param filename      name of the file where the playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Saves the status of this PlaylistManager service's background operation.
     * 
     * @param key           the type of preference
     * @param status        the new status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends a broadcast to indicate that this PlaylistManager service has encountered an error.
     * 
     * @param filename      name of the file that caused this error, or null
     * @param playlistId    ID of the affected playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure kind from the current status, so setStatus() must be called
        // before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Returns the current playlist used by this PlaylistManager service.
     * 
     * @return  the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether this PlaylistManager service is currently expanding a playlist.
     * 
     * @return  true if this PlaylistManager service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which may lag behind or belong to an earlier run of the
        // service.
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether this PlaylistManager service is currently loading or expanding a playlist.
     * 
     * @return  true if this PlaylistManager service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether this PlaylistManager service is currently saving or expanding a playlist.
     * 
     * @return  true if this PlaylistManager service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }
 
    /**
     * Performs required initialization when this PlaylistManager service is created.
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Performs cleanup when this PlaylistManager service is destroyed.
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // If the service is being destroyed, make sure
        // there's no loader or expander operation in
        // progress
        if (status != PlaylistStatus.SAVING && loader != null) {
            // A save in progress is left alone so the file is not cut short.
            if (loader.isRunning() ||
                    loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() ||
                expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle requests to perform playlist-specific operations.
     * 
     * Note that this runs on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the current playlist asynchronously
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null &&
                    !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Check whether this PlaylistManager service was cancelled
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        // Send a broadcast to indicate that this PlaylistManager service has loaded a new playlist
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success; a failed load keeps
                            // the previous one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Send a broadcast to indicate that this PlaylistManager service was unable to load the playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist() set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist asynchronously
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio102651_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist() then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // If this service was cancelled, report the cancellation instead of expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Given the resource IDs passed into this method,
                            // use the Resources API to load those IDs into string arrays
                            // with which to call expander.build()
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                // Resource ids default to 0 when an extra is missing, and
                                // getStringArray(0) throws Resources.NotFoundException.
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrs = res.getStringArray(trackTypesResId);
                                // Copy the properties of the playlist to be expanded
                                // to the newly created expander
                                expander.description = playlistToExpand.description;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.language = playlistToExpand.language;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeStrs).build();
                            }
                        }
                    }
                    // Check whether this PlaylistManager service was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the Service know about the expanded Playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Send a broadcast to indicate that this PlaylistManager service has expanded the playlist
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist()
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the expanded playlist to local storage if requested
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist asynchronously
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audio102651_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Sends a message to this PlaylistManager service to start running from the given Intent.
     * 
     * This can be used to cancel any currently running load or expansion operation.
     * 
     * @param intent    the intent specifying this request
     * @param flags     additional data about this request
     * @param startId   identifier for this specific request
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent() runs requests one at a
            // time, so a queued cancel would only run after the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
