/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, chosen by the LOAD, EXPAND, SAVE and CANCEL actions. Each step reports its outcome as a
 * local broadcast carrying a filename, playlist id or status name. Each status change is also
 * written to SharedPreferences, so the static queries such as isLoadingOrExpanding can read it
 * from any ContextWrapper. The loaded or expanded playlist lives in a static field shared through
 * getCurrentPlaylist, and EXPAND and SAVE read that field, so a LOAD or setCurrentPlaylist must
 * come first or they report an error. CANCEL is caught in onStartCommand, which flags the active
 * loader or builder and stops the service.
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
 * An {@link IntentService} subclass for handling background tasks for loading, expanding or
 * saving a Playlist.
 */
public class Audio102664_PlaylistManager extends IntentService {
	// Current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * The loader and builder of the job in progress are volatile because onHandleIntent writes
	 * them on the worker thread while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last value passed to setStatus; the error and not-loaded broadcasts send its name, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent and never reset in this class; LOAD and EXPAND check it after
     * their work or before building.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast helper relies on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio102664_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio102664_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel loading
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() 
						|| loader.isPending())) {
			// Skipped while status is SAVING, so the loader created by savePlaylist is not marked
			// cancelled during a save.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	// Cancel expanding
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the saved file is accepted
     * however old; an intent without this extra falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent intent = new Intent("com.EltaLio.Audio102664.PlaylistManager.action.LOAD", null, context,
    			Audio102664_PlaylistManager.class);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", playlistFilename);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the saved copy
     * is young enough; otherwise null, with status saying why. A cancelled load leaves status at
     * LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// && binds tighter than ||, so any maxAgeMillis of 0 or less accepts every
					// age. Example: limit 86400000 and a timestamp two hours old gives age
					// 7200000, accepted; a timestamp in the future gives a negative age and is
					// treated as stale.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						// Saved playlist is older than allowed
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass
				// and would otherwise land in the generic branch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
        return p;
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
    	// A null filename is sent with no FILENAME extra, since broadcastError skips null values.
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replacing the loader field means a later CANCEL or onDestroy sees this save loader
    	// rather than the last load loader.
    	loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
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
     * Keeps the field and the stored copy in step; commit writes synchronously, so the static
     * queries see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when the key is absent. saveStatus stores status.name(), which valueOf turns
     * back into the same constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper con) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = con.getSharedPreferences(
    			"com.EltaLio.Audio102664.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf
    				(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Prefix shared by the action and broadcast strings used here, such as the LOAD action.
     */
    public static String getActionPrefix() {
    	return "com.EltaLio.Audio102664.PlaylistManager.";
    }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.EltaLio.Audio102664.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Remember status
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.ERROR");
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			it.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			it.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(it);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent it = new Intent();
		it.setAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_SAVED");
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(it);
	}

	/**
	 * These static checks read the stored status, not the instance field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper con) {
		// Get playlist status
		return (getStoredStatus(con) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper con) {
		// Get playlist status
		PlaylistStatus status = getStoredStatus(con);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper con) {
		// Get playlist status
		PlaylistStatus status = getStoredStatus(con);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the worker thread; intents queue and run one after another.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Resources res;
		String playlistId;
		String filename;
		Playlist p = null;
		Playlist expandedPlaylist = null;
        if ("com.EltaLio.Audio102664.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
            // Get playlist filename
            filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
            
            // Get expected maximum age
			long maxAgeMillis = intent.getLongExtra(
					"com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
            	p = loadPlaylist(filename, maxAgeMillis);
            
	            // Cancellation is tested first, so it wins even if a playlist came back.
	            if (cancelled 
	            		|| (loader != null 
	            		&& loader.isCancelled())
						|| (expander != null
						&& expander.isCancelled())) {
	            	// Cancelled
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	            } else if (p != null) {
					// Get broadcast message
					if (p != null) {
						Intent it = new Intent();
						it.setAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_LOADED");
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers calling getCurrentPlaylist get the new
						// playlist.
						Audio102664_PlaylistManager.currentPlaylist = p;
						it.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
						it.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcaster.sendBroadcast(it);
					}
				} else {
					// Loading failed
					Intent it = new Intent();
					it.setAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					it.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					it.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
					it.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(it);
				}
            } else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            }
        } else if ("com.EltaLio.Audio102664.PlaylistManager.action.EXPAND".equals(action)) {
        	// Expand current playlist and optionally save it
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion starts from the current playlist; without one it ends at ERROR_EXPANDING.
        	p = getCurrentPlaylist();
        	if (p != null) {
				playlistId = p.id;
                // Each id must name a string-array resource; a missing extra gives 0.
                filesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
				
				// Saving needs a non-empty filename and the flag; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) 
						&& intent.getBooleanExtra(
								"com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
	        	// A pending cancel stops before any resources are read; the return skips the
	        	// result handling below.
	        	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					res = getResources();
					if (res != null) {
						// The builder starts with the id and title; the other metadata is copied
						// next so the expanded playlist keeps it.
						expander = new Playlist.PlaylistBuilder
							(p.id, p.title);
						if (expander != null) {
							//Get resource arrays
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// Link info to the expanding playlist
							expander.description = p.description;
							expander.ownerClassName = p.ownerClassName;
							expander.author = p.author;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;

							// Add files from resources
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
	        	
	            if (expander != null && expander.isCancelled()) {
	            	// Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	            } else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist; currentPlaylist is only
					// replaced below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Send broadcast
					if (expandedPlaylist != null) {
						Intent it = new Intent();
						it.setAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						it.addCategory(Intent.CATEGORY_DEFAULT);
						Audio102664_PlaylistManager.currentPlaylist = expandedPlaylist;
						it.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(it);
					}

					// Save it
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
	            } else {
	            	// Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	            }
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
        } else if ("com.EltaLio.Audio102664.PlaylistManager.action.SAVE".equals(action)) {
        	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
        	// ERROR_SAVING.
        	filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(currentPlaylist, filename);
        } else if ("com.EltaLio.Audio102664.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancelling is handled in onStartCommand
		}
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can act
     * while onHandleIntent is still busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if ("com.EltaLio.Audio102664.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancel loading or expanding
            	cancelled = true;
            	if (loader != null) {
		            // Cancels the loader by setting its state directly; the builder has a cancel
		            // method instead.
		            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }            	
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
