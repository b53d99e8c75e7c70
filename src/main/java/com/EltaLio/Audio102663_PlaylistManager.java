/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and accepts it only if it is young enough. EXPAND builds a new playlist from the
 * last one plus string-array resources, and SAVE writes the last playlist to a file. Each step
 * records a PlaylistStatus in a field and in shared preferences, which the static readStatus,
 * isLoading, isExpanding and isSaving read from other components. The static lastPlaylist links
 * the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it. Results go out as local
 * broadcasts, while CANCEL is caught in onStartCommand on the main thread.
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

/** PlaylistManager is an IntentService for loading, expanding and saving Playlists. */
public class Audio102663_PlaylistManager extends IntentService {
    
    // Internal Actions 
    
    private static final String ACTION_LOAD = 
        "com.EltaLio.Audio102663.PlaylistManager.action.LOAD";
    /**
     * Expects the four string-array resource id extras and, optionally, a filename with
     * EXTRA_SAVE_AFTER_EXPANDING to save the result.
     */
    private static final String ACTION_EXPAND = 
        "com.EltaLio.Audio102663.PlaylistManager.action.EXPAND";
    /**
     * Writes lastPlaylist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = 
        "com.EltaLio.Audio102663.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued, so it can interrupt work already
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL = 
        "com.EltaLio.Audio102663.PlaylistManager.action.CANCEL";
    
    // Broadcast Actions 
    
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name, plus the filename or playlist id when the failing step had one.
     */
    private static final String     BROADCAST_ERROR = 
        "com.EltaLio.Audio102663.PlaylistManager.broadcast.ERROR";
    
    // Extras 
    
    private static final String EXTRA_STATUS = 
        "com.EltaLio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = 
        "com.EltaLio.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a file of any age; when the extra is absent, LOAD falls back
     * to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras default to 0 when absent and are passed straight to
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = 
        "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Shared Preferences 
    
    private static final String PREFS_NAME = "com.EltaLio.Audio102663.PlaylistManager";
    /**
     * Stores PlaylistStatus.name(), which readStatus turns back into a constant with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    /**
     * Volatile like the next two fields, since onStartCommand and onDestroy cancel these objects
     * from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives one service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio102663_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio102663_PlaylistManager");
    }
    
    /**
     * Sets the maximum age to 0, so the age test in loadPlaylist passes for any file timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(Audio102663_PlaylistManager.ACTION_LOAD, null, 
                context, Audio102663_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null when the open is cancelled or fails, the file is stale or missing, or an
     * IOException occurs; the status set here tells onHandleIntent which case it was.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
                
        // Build the Loader 
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        
        try {
            
            // Open the file and calculate its age 
            
            long now = System.currentTimeMillis();
            // The current time is taken before the open, so the time spent opening does not count
            // toward the file's age.
            loader.load(this, playlistFilename);
            // A cancelled open returns before any status is set, leaving LOADING in
            // place for onHandleIntent to inspect; a failed open records ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: now 10,000 and timestamp 4,000 give age 6,000; with the one-day default
            // this loads, but with a maximum of 5,000 it is STALE. A timestamp in the future gives
            // a negative age, which is STALE unless the maximum is 0 or less.
            long age = now - loader.timestamp;
            
            // Only load the playlist if it's not too old 
            
            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                // An IOException thrown by read skips the FRESH status below and lands in the
                // catch blocks.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                
                // The Playlist is stale, set the status 
                
                setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException e) {
            
            // Unable to find the Playlist file 
            
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            
            // Error while loading the Playlist file 
            
            e.printStackTrace();
            // FileNotFoundException extends IOException, so it must be caught first to get
            // NOT_FOUND.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Static so that other components can read the last persisted status without binding to the
     * service; it reflects the last setStatus from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Read the last known PlaylistStatus from our Shared Preferences 
        
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusConstantName = 
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            return PlaylistStatus.valueOf(statusConstantName);
        }
        return status;
    }
    
    /**
     * Strips the trailing "action.LOAD", giving the prefix shared by the actions and broadcasts,
     * which ends with the dot.
     */
    public static String getActionPrefix() {
        // Example: the 51-character action minus the 11 characters of "action.LOAD" leaves
        // "com.EltaLio.Audio102663.PlaylistManager."; the extras use a different prefix, so it
        // does not apply to them.
        return ACTION_LOAD.substring(0, 
                ACTION_LOAD.length() - "action.LOAD".length());
    }
    
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use without running LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, a null filename or an empty filename stops the save before any file
        // work.
        if ((playlist == null) || (playlistFilename == null) || 
                "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        
        // Build the Loader from the Playlist to save 
        
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader means a CANCEL that arrives now targets the save loader, though
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            
            // Save the Playlist 
            
            loader.save(this, playlistFilename);
            
            // Broadcast the result 
            
            setStatus(PlaylistStatus.SAVED);
            // Sent only after save returns without throwing.
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            
            // Error while saving the Playlist file 
            
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }
    
    /**
     * Sets the field before persisting, so broadcastError, which reads the field, reports the
     * status just set.
     */
    private void setStatus(PlaylistStatus status) {
        
        // Remember and save our new PlaylistStatus 
        
        this.status = status;
        // Persisting lets the static query methods see progress from other components.
        saveStatus(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String playlistFilename) {
        
        // Broadcast the result 
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the worker thread, so a readStatus right after setStatus
     * returns sees the new value.
     */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null){
                prefEditor.putString(prefKey, status.name());
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Callers set the failure status first, since it is sent as EXTRA_STATUS.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        
        // Broadcast the error 
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Reads the persisted status, not this instance's field, so it works from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        
        // Return true if we are expanding a playlist 
        
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
        
        // Return true if we are loading or expanding the last playlist 
        
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
        
        // Return true if we are saving or expanding the last playlist 
        
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get a reference to the broadcast manager 
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread once the queue is empty or after stopSelf, possibly while the worker
     * is still in a step.
     */
    @Override
    public void onDestroy() {
        
        // Unless we are saving, cancel a loader or expander that is 
        // still busy 
        
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
                (loader.isRunning() || loader.isPending())) {
            // The status check spares a loader that is writing a file, so a save in progress is
            // not cut short.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Notify observers that we are beginning to load 
                
                setStatus(PlaylistStatus.LOADING);
                
                // Get parameters 
                
                final String playlistFilename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                final long playlistMaxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                            DateUtils.DAY_IN_MILLIS);
                
                // Validate them 
                
                if ((playlistFilename == null) || 
                        "".equals(playlistFilename)) {
                    // An empty filename is rejected here, before a loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                // Load the Playlist from the specified file 
                
                Playlist playlist = 
                    loadPlaylist(playlistFilename, playlistMaxAgeMillis);
                // Either a CANCEL flag or a cancelled loader turns the result into
                // CANCELLED_LOADING, whatever loadPlaylist returned.
                if (cancelled || (loader != null) && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // An expander left from an earlier EXPAND in this instance that was cancelled also
                // aborts this load.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // The status set by loadPlaylist goes out as EXTRA_STATUS so receivers learn why
                // nothing loaded.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // Broadcast the newly-loaded Playlist 
                
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is updated before the broadcast, so receivers calling
                    // getLastPlaylist get the new playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so the static query methods report EXPANDING during the whole step.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Get the last Playlist 
                
                final Playlist inputPlaylist = lastPlaylist;
                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setLastPlaylist.
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so cancel and error broadcasts can name the input playlist.
                final String inputPlaylistId = inputPlaylist.id;
                
                // Get parameters 
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);         
                final String playlistFilename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks saving here; a null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (
                    !"".equals(playlistFilename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // Expand the Playlist 
                
                Playlist playlist = null;
                // A CANCEL handled earlier in this instance skips building and goes straight to
                // CANCELLED_EXPANDING.
                if (!cancelled) {
                    Resources resources = getResources();
                    if ((inputPlaylist != null) && (resources != null)) {
                        // The builder starts from the input playlist's id and title.
                        expander = 
                            new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            
                            // Load our expansion resources 
                            
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = 
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes = 
                                resources.getStringArray(trackTypesResId);
                            
                            // Complete our PlaylistBuilder 
                            
                            expander.author = inputPlaylist.author;
                            // These copies carry the input playlist's metadata over to the
                            // expanded playlist.
                            expander.category = inputPlaylist.category;
                            expander.description = inputPlaylist.description;
                            expander.ownerClassName = inputPlaylist.ownerClassName;
                            expander.language = inputPlaylist.language;
                            
                            // Expand the Playlist 
                            
                            playlist = expander.addTracks(files, titles, 
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                else {
                    // Once cancelled is set, every EXPAND reports CANCELLED_EXPANDING here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }
                // Catches a cancel that arrived from the main thread while the tracks were being
                // added or built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // The status becomes EXPANDED before AudioService is told and before any save
                    // starts.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // Broadcast the newly-expanded Playlist 
                    
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the input as lastPlaylist, so a following
                        // SAVE writes the expanded version.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    // Reached when the resources are unavailable or the build produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String playlistFilename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(lastPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the queue, so it can cancel work
        // onHandleIntent is doing now.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the current step returns, and IntentService drops any
            // intents still queued.
            stopSelf();
        }
        
        // CANCEL is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
