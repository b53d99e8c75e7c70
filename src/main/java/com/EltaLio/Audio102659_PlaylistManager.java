/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by intent
 * action. Load reads a file through a PlaylistLoader. Expand rebuilds the static loadedPlaylist
 * with tracks taken from resource string arrays through a PlaylistBuilder. Save writes
 * loadedPlaylist to a file. Every status change goes through setStatus, which keeps it in a field
 * and also in SharedPreferences, so static helpers such as readStatus can query it from other
 * components; a cancel intent is intercepted in onStartCommand, which flags the running loader or
 * builder and stops the service.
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

/**
 * Service that runs {@link com.EltaLio.Playlist.PlaylistLoader} and {@link com.EltaLio.Playlist.PlaylistBuilder}
 * on a background thread.
 */
public class Audio102659_PlaylistManager extends IntentService {
	/**
	 * Every action string is built from ACTION_PREFIX; the same prefix without its trailing dot
	 * also names the SharedPreferences file used by storeStatus and readStatus.
	 */
	private static final String ACTION_PREFIX = "com.EltaLio.Audio102659.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast actions are this prefix plus a name, for example ACTION_PREFIX +
	 * "broadcast.PLAYLIST_SAVED".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Extras use a prefix without the "Audio102659." part
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	
	/**
	 * Created in onCreate; every result and error goes out through it, so broadcasts stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	/**
	 * Volatile because onStartCommand and onDestroy read these fields while onHandleIntent may be
	 * replacing them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives this service instance; load and expand replace it and save
	 * writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the 86400000 ms default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102659_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	public Audio102659_PlaylistManager() {
		super("Audio102659_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough, otherwise null. Example:
	 * with maxAgeMillisecs 3600000 and a file timestamp 3601000 ms before timeNow, age exceeds the
	 * limit, so the status becomes STALE and null is returned. A negative age (timestamp later
	 * than now) also counts as stale. A cancelled loader that has not failed sets no status here
	 * and leaves onHandleIntent to report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Captured before load so the age is measured from when the request started.
				long timeNow = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeNow - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * error stays true unless save completes, so a null playlist, a null or empty filename and an
	 * IOException all end in ERROR_SAVING plus an error broadcast. The new loader replaces the
	 * loader field, so a cancel arriving now reaches this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place when setStatus returns.
	 */
	private void storeStatus(String statusId, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(statusId, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN until some status has been stored under "STATUS".
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, and the stored copy feeds the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);		
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * The STATUS extra reads the current field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio102659_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return Audio102659_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than a service instance, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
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
        // Runs before any intent is handled, so broadcastManager is set whenever onHandleIntent
        // uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 

    }
    
    @Override
    public void onDestroy() {
    	// A loader is left running while the status is SAVING; otherwise a pending or running
    	// loader is marked cancelled, as is a pending or running builder.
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
    		String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    			// Without the extra, a loaded file older than 86400000 ms is reported as STALE.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
    			
    			Playlist playlist = null;
    			boolean error = true;

    			// Only a null or empty filename counts as an error here; failures inside
    			// loadPlaylist set their own status and end in the not-loaded branch below.
    			if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					error = false;
    			}

    			if (error) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			}
    			else if (playlist != null) {
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// loadedPlaylist is replaced before the broadcast so that receivers
    					// calling getLoadedPlaylist see the new playlist.
    					Audio102659_PlaylistManager.loadedPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    			else {
					// Reached when loadPlaylist returned null without a cancel; the STATUS extra
					// carries STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);		
    			}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = Audio102659_PlaylistManager.loadedPlaylist;
    			
    			if (playlist != null) {
    				String playlistId = playlist.id;
    				
    				// Each of the four ids must name a string array; a missing extra gives 0,
    				// which is not a valid resource id.
    				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
    				
    				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    				// An empty filename turns saving off, but a null filename with the flag set
    				// still reaches savePlaylist, which then reports ERROR_SAVING.
    				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
    				
    				Playlist expandedPlaylist = null;
    				// A cancel received before building starts ends the expand at once.
    				if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
    				}
    				else if (playlist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						// The builder starts from the loaded playlist's id and title; the
    						// other metadata is copied over before the tracks are added.
    						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    						if (expander != null) {
    							String[] trackFilenames = resources.getStringArray(filesResId);
    							String[] trackTitles = resources.getStringArray(titlesResId);
    							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
    							String[] trackTypes = resources.getStringArray(trackTypesResId);

    							expander.description = playlist.description;
    							expander.ownerClassName = playlist.ownerClassName;
    							expander.author = playlist.author;
    							expander.category = playlist.category;
    							expander.language = playlist.language;
    							
    							// The four arrays give the filenames, titles, descriptions and
    							// types for the tracks being added.
    							expandedPlaylist = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
    						}
    					}
    				}
    				// Checked after building because onStartCommand may have cancelled the builder
    				// while it ran.
    				if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
    				}
    				else if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is told first, then listeners get PLAYLIST_EXPANDED, and
    					// only then is the expanded playlist saved if requested.
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					
    					if (expandedPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaced before the broadcast, so a later ACTION_SAVE writes the
	    					// expanded playlist.
	    					Audio102659_PlaylistManager.loadedPlaylist = expandedPlaylist;
	    					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
	
	    					broadcastManager.sendBroadcast(broadcastIntent);
    					}
    					
    					if (saveAfterExpanding) {
    						savePlaylist(expandedPlaylist, filename);
    					}
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    				
    			}
    			else {
    				// Nothing has been loaded yet, so there is no playlist to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    			
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);

    			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    			// Saving always works on the static loadedPlaylist; a null value there leads to
    			// ERROR_SAVING.
    			Playlist playlist = Audio102659_PlaylistManager.loadedPlaylist;
    			savePlaylist(playlist, filename);
    			
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Placeholder - all the work on this is in onStartCommand, since it needs to interrupt the service.
    		}
    	}
    }

	/**
	 * Android calls this on the main thread before the intent is queued, so a cancel can reach the
	 * loader or builder while onHandleIntent is still busy. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
