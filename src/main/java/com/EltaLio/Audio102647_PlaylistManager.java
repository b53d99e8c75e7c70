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
 * IntentService that loads, expands and saves playlists one Intent at a time on a worker thread.
 * Progress goes to shared preferences as a status and to listeners as local broadcasts.
 */
public class Audio102647_PlaylistManager extends IntentService {
	
	// cached playlist
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loads a playlist definition from a file into a Playlist object.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expands a playlist definition loaded from a file.
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set on the main thread by a CANCEL intent in onStartCommand. It is never reset, so it
	 * applies to every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	public Audio102647_PlaylistManager() {
		super("Audio102647_PlaylistManager");
	}
	
	// Creates a "load playlist" Intent.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audio102647_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Loads a playlist definition from a file into a Playlist object.
	// filename: Filename of the playlist definition in the application's internal file storage.
	// maxAgeMillis: Maximum age of the playlist definition in milliseconds. If maxAgeMillis is positive
	//               and the age is negative or greater than maxAgeMillis, return null.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// new never returns null, so this early return never happens.
		if (loader == null) return playlist;
		
		try {
			long loadStart = System.currentTimeMillis();
			
			// Load the playlist definition.
			loader.load(this, filename);
			
			// Was the load cancelled or aborted?
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancel returns null without setting a status, which the caller then reports as
				// cancelled; a failure sets ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Check age of playlist definition.
			long age = loadStart - loader.timestamp;
			// Example: with maxAgeMillis = 86400000 (one day), a definition 25 hours old gives age
			// 90000000 and is stale.
			if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
				// Playlist definition is stale.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			
			// tell the AudioService we loaded a playlist
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	// Reads status from shared preferences.
	// Returns UNKNOWN status if there is no status in shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				
				String statusStr = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	// Caches a playlist.
	// playlist: The playlist.
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename fails before any file work. The error broadcast then carries
		// no filename extra when filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left from an earlier LOAD, so a later cancel reaches only this one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// tell listeners the playlist was saved
			sendPlaylistSavedBroadcast(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written to preferences as well as the field, so the static
		// isLoading/isSaving/isExpanding checks can read it without a service instance.
		storePreference(PREFERENCE_STATUS, status);
	}
	
	// Broadcast an Intent telling whoever's listening that a playlist was saved.
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void storePreference(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit is synchronous, so the status is in the preferences before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}
	
	// Broadcast an intent indicating an error occurred while loading, expanding or saving,
	// along with the playlist filename and ID
	private void sendErrorBroadcast(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this to report the right
		// error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, because an expand may save afterwards.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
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
    	
    	// Cancel any pending playlist loading or expanding.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		// Sets the state field directly rather than calling a cancel method like the expander
    		// has.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// Handle loading the playlist definition from a file into a Playlist object.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			Playlist plist = loadPlaylist(filename, maxAgeMillis);
			
			// Tell whoever's listening whether we loaded the playlist or not.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			else if (plist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The cache is set only on the success path, before the broadcast, so receivers
				// can call getLoadedPlaylist.
				loadedPlaylist = plist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		
		// Handle expanding the loaded playlist definition.
		// The internal cached playlist must not be null.
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			
			String id = playlist.id;
			// 0 is the default when an extra is missing. getStringArray then throws
			// Resources.NotFoundException, which nothing here catches.
			int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes this test, and savePlaylist then rejects it
			// with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResourceID);
						String[] titles = r.getStringArray(titlesResourceID);
						String[] descriptions = r.getStringArray(descriptionsResourceID);
						String[] track_types = r.getStringArray(trackTypesResourceID);
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.ownerClassName = playlist.ownerClassName;
						expander.language = playlist.language;
						Playlist.PlaylistBuilder builder = expander.addTracks(files, titles, descriptions, track_types);
						expandedPlaylist = builder.build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Tell the AudioService we expanded a playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Broadcast success expanding.
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache now holds the expanded playlist, so a following SAVE writes the
					// expanded version.
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Broadcast that something went wrong.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, id);
			}
		}
		
		// Handle saving the playlist to a file.
		// The internal cached playlist must not be null.
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist plist = Audio102647_PlaylistManager.loadedPlaylist;
			
			savePlaylist(plist, filename);
		}
		
		// Handle user-cancelled task.
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; the cancel is handled in onStartCommand, which runs before the
			// worker thread reaches this intent.
			;
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Pay attention to cancel intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
    		// Cancel any pending playlist loading or expanding.
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if (expander != null) {
        		expander.cancel();
        	}
			
			// Kill the service.
			stopSelf();
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Class-wide definitions.
	public static final String PREFIX = "com.EltaLio.Audio102647.PlaylistManager.";
	public static final String SHARED_PREFS = "com.EltaLio.Audio102647.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extras use a different prefix from PREFIX, so senders must use these constants rather than
	 * building the names.
	 */
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
}
