/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step's PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so other components can poll it through readStatus and its helpers. Outcomes go out as
 * local broadcasts carrying a filename, a playlist id or a status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a load or
 * setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a shared flag and cancels the active loader or builder, and onHandleIntent
 * checks these after its work.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio102652_PlaylistManager extends IntentService {
	
	// Actions that this IntentService can handle
    public static final String ACTION_LOAD = "com.EltaLio.Audio102652.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.EltaLio.Audio102652.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.EltaLio.Audio102652.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.EltaLio.Audio102652.PlaylistManager.action.CANCEL";
    
    // Broadcasts that this IntentService can send
    public static final String BROADCAST_PLAYLIST_LOADED = "com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; EXTRA_STATUS gives the
     * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name, plus the filename or playlist id only when the failing step knew
     * it.
     */
    public static final String BROADCAST_ERROR = "com.EltaLio.Audio102652.PlaylistManager.broadcast.ERROR";
    
    // Preference files that this IntentService will write
    public static final String PREF_FILE_NAME = "com.EltaLio.Audio102652.PlaylistManager";
    
    // Extra strings used by several Actions, by Broadcast receivers, or for preferences (common to all actions)
    public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), which readers can turn back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    
    // Other extra strings used by Actions
    public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each *_RES_ID extra is the id of a string-array resource; a missing extra is read as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or negative turns the age check off; when the extra is absent, onHandleIntent uses one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Strings used for preferences
    public static final String PREF_STATUS = "STATUS";
    
    // Instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread but read and changed from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set it stays true for the rest of this service instance's life, so any later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    public Audio102652_PlaylistManager() {
        super("Audio102652_PlaylistManager");
    }
    
    /**
     * Max age 0 turns the staleness check off, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio102652_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is young enough; the
     * loader is stored in fileLoader so a cancel request can reach it during load.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	if ((fileLoader = new Playlist.PlaylistLoader()) != null) {
    		try {
    			final long currentTime = System.currentTimeMillis();
    			fileLoader.load(this, filename);
    			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
    				final long fileAge = currentTime - fileLoader.timestamp;
    				// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before the start
    				// gives fileAge 90,000,000, so STALE and null; a timestamp later than the
    				// start makes fileAge negative and also counts as stale.
    				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
    					// A maxAgeMilliSecs greater than zero was specified and the file is reported to be too old
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = fileLoader.read(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService hears of the playlist here, before onHandleIntent checks
        				// for cancellation or broadcasts.
        				AudioService.onPlaylistLoaded(playlist);
    				}
    			} else if (fileLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is caught before its superclass IOException so a missing
    			// file gets its own status.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even when the service is not running; returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	if (prefs.contains(PREF_STATUS)) {
	    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return "com.EltaLio.Audio102652.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a loader kept in fileLoader while SAVING is in force, which onDestroy
     * checks before cancelling.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
			}
    	}
    }
    
    /**
     * Updates memory and preferences together so the field and readStatus agree; broadcastError
     * reads the field, so this must run before it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * commit writes synchronously, which blocks the worker thread but means the new status is
     * stored before the next step runs.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();
			}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so it reflects the last setStatus call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Built on readStatus, so these helpers reflect the stored state rather than any one service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running save is left alone; a pending or running load is marked cancelled by setting
    	// its state directly, while the builder is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
    		if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
    			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so pollers see activity even
            	// for a request that fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default maximum age is one day
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            		// Cancellation wins over a result: a playlist read before the cancel is
            		// neither stored nor broadcast. The expander check also catches a builder
            		// cancelled during an earlier EXPAND in this instance.
            		if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
                			Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
            			}
            		} else {
            			Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Whatever loadPlaylist last set, e.g. STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlaylist = getCurrentPlaylist();
            	String playlistId = null;
            	Playlist expandedPlaylist = null;
            	if (sourcePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	} else {
            		playlistId = sourcePlaylist.id;
            		// Absent ids arrive as 0 and are passed to getStringArray as they are.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Example: filename "" gives false whatever the extra says; a null filename
                	// keeps the extra, and savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Checked before any resources are read, and returns without touching the
                	// expander field.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                		return;
                	} else if (sourcePlaylist != null) {
        	    		Resources resources = getResources();
        	    		if (resources != null) {
        	    			// The builder is kept in a field so onStartCommand or onDestroy can
        	    			// cancel it while tracks are added.
        	    			if ((expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title)) != null) {
    	        				// Retrieve string arrays from resources
    	        				final String[] fileStrings = resources.getStringArray(filesResId);
    	        				final String[] titleStrings = resources.getStringArray(titlesResId);
    	        				final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
    	        				final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
    	        				// Copy attributes of source playlist to new expanded playlist
    	        				expander.description = sourcePlaylist.description;
    	        				expander.ownerClassName = sourcePlaylist.ownerClassName;
    	        				expander.category = sourcePlaylist.category;
    	        				expander.author = sourcePlaylist.author;
    	        				expander.language = sourcePlaylist.language;
    	        				// Attempt to expand the playlist
        	    		    	expandedPlaylist = expander
        	    		    			.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings)
        	    		    			.build();
        	    			}
        	    		}
                	}
                	// Cancellation takes precedence over a built result, matching the LOAD path.
                	if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (expandedPlaylist == null) {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			} else {
        				// Order matters: status first, then AudioService, then currentPlaylist,
        				// then the broadcast, so every listener sees a consistent state.
        				setStatus(PlaylistStatus.EXPANDED);
        				AudioService.onPlaylistExpanded(expandedPlaylist);
        				if (expandedPlaylist != null) {
                			Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
        				// The save runs after the expanded broadcast and moves the status on to
        				// SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
        				if (saveAfterExpanding) {
        					savePlaylist(expandedPlaylist, filename);
        				}
        			}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set again inside savePlaylist; a null playlist or a missing filename turns it
            	// into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancel requests are handled in onStartCommand()
            }
        }
    }
    
    @Override
    // Handles cancel requests at once, before they reach the worker thread
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy; the intent is still passed to super and queued afterwards, where
    	// onHandleIntent does nothing with it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
