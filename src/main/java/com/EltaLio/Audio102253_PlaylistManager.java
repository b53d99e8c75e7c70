/*
 * Handles playlist load, expand, save and cancel requests; apart from cancel, which acts when the
 * request arrives, each request is handled in turn on the IntentService worker thread. Each step
 * records a PlaylistStatus both in the volatile status field and in the SharedPreferences file
 * named BROADCAST_PREFIX, so other components can poll it through getStatus and the is* helpers.
 * Results go out as local broadcasts whose action is BROADCAST_PREFIX plus a suffix. The loaded or
 * expanded playlist is kept in the static currentPlaylist, so expand and save work on whatever an
 * earlier load or setCurrentPlaylist left there.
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
 * An {@link IntentService} subclass for handling asynchronous calls to load and expand 
 * playlists  using the LocalBroadcastManager in the android.support.v4.content package. 
 */
public class Audio102253_PlaylistManager extends IntentService {

    /**
     * Every ACTION_* constant begins with this prefix; getActionPrefix exposes it so callers can
     * match actions by prefix.
     */
    static final String ACTION_PREFIX = "com.EltaLio.Audio102253.PlaylistManager.";
    static final String ACTION_LOAD = "com.EltaLio.Audio102253.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.EltaLio.Audio102253.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.EltaLio.Audio102253.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.EltaLio.Audio102253.PlaylistManager.action.CANCEL";

    // also used as the name of the SharedPreferences file holding the status
    static final String BROADCAST_PREFIX = "com.EltaLio.Audio102253.PlaylistManager";
    /**
     * Suffixes only: a broadcast action is BROADCAST_PREFIX plus one of these, e.g.
     * "com.EltaLio.Audio102253.PlaylistManager.broadcast.ERROR".
     */
    static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ".broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use "com.EltaLio.PlaylistManager.extra." without the Audio102253 segment, so
     * senders and receivers must use these constants rather than build keys from ACTION_PREFIX.
     */
    static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String STATUS_RECEIVER_KEY = "STATUS";
    /**
     * 86400000 ms is 24 hours; it is the load age limit only when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DefaultMaxAgeMillisecs = 86400000L;
    
    /**
     * Mirrors the persisted status for this instance and supplies the EXTRA_STATUS value in error
     * and not-loaded broadcasts; volatile because onDestroy reads it on the main thread while the
     * worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and stays true for the life of this service
	 * instance, so later load and expand requests in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a destroyed service instance and is reachable from the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work that the worker thread is
     * still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio102253_PlaylistManager() {
        super("Audio102253_PlaylistManager");
    }
    
    /**
     * Builds the Intent to be used to start this service using startService to load a playlist asynchronously
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit component plus ACTION_LOAD, so onHandleIntent takes the load branch with no age
        // limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }
    
    /**
     * Reads the persisted status, so it works from any component without a service instance; a
     * missing key gives UNKNOWN, and a stored string that names no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_RECEIVER_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_RECEIVER_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }   
    
    static public String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand or save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
   
    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast; an IOException from save ends the same way, while success sets
     * SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
        boolean hadErrorSaving = false;
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means onDestroy sees a save loader, but its status check
            // leaves that loader running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                   loader.save(this, playlistFilename);
                   setStatus(PlaylistStatus.SAVED);
                   broadcastPlaylistSaved(playlistFilename);                 
                } catch (IOException e) {
                    e.printStackTrace();
                    hadErrorSaving=true;              
                }
            } 
        } else {
            hadErrorSaving=true;
        }
        if (hadErrorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename,null);
        } 
    }

    /**
     * Every status change goes through here, so the field and the preferences file always change
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_RECEIVER_KEY, status);
    }
    
    /**
     * Notify the Activity that the playlist has been saved to local storage
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }   
    
    /**
     * commit() writes synchronously on the calling thread; its success result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit(); 
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Notify the Activity that an error occurred saving and/or loading and/or expanding the playlist
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Carries the current status name so receivers can tell cancellation from failure;
        // filename and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Provides an accessor to the static current playlist instance 
     */    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they reflect the last value any
     * instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = getStatus(context);
        return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus localStatus = getStatus(context);
        return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load but never a save in progress, and cancels an unfinished
        // expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default; createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultMaxAgeMillisecs);          
                boolean hadErrorLoading=false;                                             
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, MAX_AGE_MILLISECS);
                    // Cancellation wins over the result: even a successfully read playlist is
                    // reported as CANCELLED_LOADING, although loadPlaylist may already have
                    // notified AudioService.
                    if (cancelled==true || (loader != null && loader.isCancelled()) || (expander != null &&expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,null);
                    } else if (playlist != null) {
                        // Must precede broadcastPlaylistLoaded, which reads currentPlaylist.id;
                        // the status stays FRESH as set by loadPlaylist.
                        currentPlaylist=playlist;
                        broadcastPlaylistLoaded(playlistFilename);
                    } else {
                        // loadPlaylist has already set the reason. Example: with the default
                        // 86400000 ms and a file timestamp 30 hours old, age exceeds the limit,
                        // status becomes STALE and this broadcast carries STALE.
                        broadcastPlaylistNotLoaded(playlistFilename);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    hadErrorLoading=true; 
                }
                if (hadErrorLoading) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist=null;
                final Playlist playlistToExpand=currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still yields
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean expandImediatelyThenSave = (!"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));  

                    // A cancel that arrived before building starts stops here with
                    // CANCELLED_EXPANDING.
                    if (cancelled==true) {
                        playlist=null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Playlist.PlaylistBuilder builder=null;
                        if (playlistToExpand != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in expander so a cancel arriving mid-build can reach it.
                                builder = this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (builder != null) {
                                    String [] files = r.getStringArray(filesResId);
                                    String [] titles = r.getStringArray(titlesResId);
                                    String [] descriptions = r.getStringArray(descriptionsResId);
                                    String [] trackTypes = r.getStringArray(trackTypesResId);
                                    builder.description = playlistToExpand.description;
                                    builder.ownerClassName = playlistToExpand.ownerClassName;
                                    builder.author = playlistToExpand.author;
                                    builder.category = playlistToExpand.category;                             
                                    builder.language = playlistToExpand.language;
                                    playlist=builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }                                       
                            }  
                        }
                    }
                    // A cancel during building is checked only after build returns and overrides
                    // any result it produced.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; 
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, and currentPlaylist below
                        // becomes the same expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;  
                    }
                    // currentPlaylist is replaced only after AudioService has been given the
                    // expanded playlist, then the id is broadcast.
                    if (playlist != null) {
                        currentPlaylist=playlist;
                        broadcastPlaylistExpanded(playlist.id);
                    } 
                    // Saving runs on the same worker thread after the expanded broadcast, so
                    // receivers see PLAYLIST_EXPANDED before any save outcome.
                    if (expandImediatelyThenSave) {
                        savePlaylist(playlist, filename);
                    }
                } else{
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                        
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else  if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }  
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop expanding or loading cleanly
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) 
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation; the cancel intent
                // is still passed to super and queued.
                stopSelf();
            } 
        }
        return super.onStartCommand(intent, flags, startId);    
    }
    
    /**
     * Loads, checks for cancel or failure, checks age, then reads; only a full pass sets FRESH,
     * notifies AudioService and returns the playlist, and every other path returns null with the
     * status explaining why.
     */
    private Playlist  loadPlaylist(String playlistFilename, long MAX_AGE_MILLISECS) {
        loader = new Playlist.PlaylistLoader();

        if (loader!= null) {
            try {
                // Captured before load so the load's own duration does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename); 

                if (loader.isCancelled() || loader.hasFailed()) {
                    // On cancellation the status is left unchanged for onHandleIntent to turn into
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                final long ageMillisecs = now - loader.timestamp;
                // A positive limit rejects both old and future timestamps. Example: limit
                // 86400000, timestamp 90000000 ms before now gives age 90000000, which is over the
                // limit, so STALE; a timestamp 1000 ms ahead gives age -1000, also STALE.
                if (MAX_AGE_MILLISECS > 0 && ( ageMillisecs < 0 || ageMillisecs > MAX_AGE_MILLISECS) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            } catch (FileNotFoundException e) {
                // This catch must stay above IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }        
        } 
        
        return null;
    }
    
    
    /**
     * Notify the Activity that a playlist has been loaded 
     */
    private void broadcastPlaylistLoaded(String playlistFilename) {
        // Reads the id from currentPlaylist, so it must run after the loaded playlist has been
        // stored there.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Notify the Activity that a playlist failed to be loaded 
     */
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Notify the Activity that a playlist has been expanded
     */
    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The id sent is the expanded playlist's, which the builder copied from the playlist that
        // was expanded.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
