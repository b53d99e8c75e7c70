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
 * Runs each request on one worker thread, one intent at a time; only a cancel request is acted on
 * at once, in onStartCommand, before it is queued.
 */
public class Audio102254_PlaylistManager extends IntentService {
	
	/** Used to select the action as LOAD */
	private static final String ACTION_LOAD = "com.EltaLio.Audio102254.PlaylistManager.action.LOAD";
	
	/** Used to select the action as EXPAND */
	private static final String ACTION_EXPAND = "com.EltaLio.Audio102254.PlaylistManager.action.EXPAND";

	/** Used to select the action as SAVE */
	private static final String ACTION_SAVE = "com.EltaLio.Audio102254.PlaylistManager.action.SAVE";
	
	/** Used to select the action as CANCEL */
	private static final String ACTION_CANCEL = "com.EltaLio.Audio102254.PlaylistManager.action.CANCEL";
	
	/** Broadcast when a playlist has been loaded */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast when a playlist could not be loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast when a playlist has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast when a playlist has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast when an error occurred */
	private static final String BROADCAST_ERROR = "com.EltaLio.Audio102254.PlaylistManager.broadcast.ERROR";
	
	/** Name of the shared preferences file holding the status */
	private static final String PREFS_NAME = "com.EltaLio.Audio102254.PlaylistManager";
	
	/** Selects the key to store the filename of the playlist */
	private static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	
	/** Selects the key to store the maximum age of the saved playlist */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Selects the key to store the id of the playlist */
	private static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Selects the key to store the status of the manager */
	private static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	
	/** Resource id of the string array of files */
	private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";

	/** Resource id of the string array of titles */
	private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Resource id of the string array of descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Resource id of the string array of track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Whether to save the list of tracks after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Status - used for both saving and retrieving state
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from the main thread by a cancel request and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	// Members
	
	/** For communicating within the application */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and save, so onDestroy and a cancel request only reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Contains the last loaded or generated playlist
	 */	
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Audio102254_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio102254_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a playlist from file
	 * 
	 * @param context Application context
	 * @param playlistFile Fully-qualified filename of the saved playlist
	 * @return Intent that can be thrown to the service to load the playlist file
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102254_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A maximum age of zero turns off the staleness check, so a load started from this intent
		// accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Load the playlist from file, if it exists and isn't too old
	 * 
	 * @param playlistFile Filename of saved playlist
	 * @param maxAge Maximum age of file in milliseconds
	 * @return Playlist if successful, otherwise null
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	        try {
	        	// The time is taken before opening so that slow opening does not count toward the
	        	// file's age.
	        	long now = System.currentTimeMillis();
				
	    		loader.load(this, playlistFile);
	    		
	    		// A cancelled open returns null without setting a status, so the caller's cancel
	    		// check decides the outcome.
	    		if (loader.hasFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		if (loader.isCancelled() || loader.hasFailed())
	    			return null;
	    		
	    		// Ensure that the playlist is not too old
	    		
	    		long age = now - loader.timestamp;

	    		// A negative age means the file's timestamp lies in the future, and it is treated
	    		// as stale like an old one. For example, with a one-day limit of 86400000 ms, a
	    		// file saved 90000000 ms ago is rejected.
	    		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
	    		
	    		// The playlist is only read after the age check passes, so a stale file is never
	    		// parsed.
	    		Playlist playlist =  loader.read(this);
	    		
	    		setStatus(PlaylistStatus.FRESH);
				
	    		// The audio service is told before the caller sends its loaded broadcast.
	    		AudioService.onPlaylistLoaded(playlist);

				return playlist;
				
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the current status.
	 * 
	 * @return Status as stored in the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The status is stored by enum name, so renaming or removing a constant makes valueOf
		// throw on a value saved earlier.
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Gets the common prefix of the manager's identifiers
	 */
	public static String getPrefix() {
		return "com.EltaLio.Audio102254.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Persists the current (or a new) playlist to file.
	 * 
	 * @param playlist Playlist to be saved
	 * @param playlistFile Fully-qualified filename of the saved playlist
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		
		// An empty or missing filename is reported as a save error, and the error broadcast then
		// carries no filename extra.
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}
	}

	private void broadcastSaved(String playlistFile) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @param key Preferences key
	 * @param status Status to be stored by name
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null) {
				editor.putString(key, status.name());
		        // commit writes synchronously, so other components reading the status through
		        // getStatus see it at once.
		        editor.commit();
			}
		}
	}
	
	/**
	 * Sets the status and stores it in shared preferences.
	 * 
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also persisted, so the static queries
		// work without a running service instance.
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastError(String playlistFile, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
			broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {

		// While a save is in progress the loader is left to finish, so a half-written file is not
		// left behind when the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (builder != null && (builder.isRunning() ||  builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is checked by onHandleIntent after loading and before expanding, so a
				// cancel arriving mid-request is still noticed.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		
		// The intent is still queued, and onHandleIntent ignores it for the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the current playlist if it exists.
	 * 
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Indicates whether or not the playlist manager is busy expanding a playlist.
	 * 
	 * @param ctx Application context.
	 * @return True if busy expanding a playlist, otherwise false
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether or not the playlist manager is busy loading or expanding a playlist.
	 * 
	 * @param ctx Application context.
	 * @return True if busy loading or expanding a playlist, otherwise false
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether or not the playlist manager is busy saving or expanding a playlist.
	 * 
	 * @param ctx Application context.
	 * @return True if busy saving or expanding a playlist, otherwise false
	 */
	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Expanding counts as busy saving because an expand request may save its result
		// afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFile, maxAge);

			// A cancelled load reports an error even when a playlist was read, and in that case it
			// is not made current.
			if (cancelled || (loader != null && loader.isCancelled()) || ((builder != null && builder.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			// Here a null playlist means stale, not found, or a load error; the reason travels in
			// the status extra.
			if (playlist != null && playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The static current playlist is replaced only after a successful, uncancelled
				// load.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, playlistFile);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, playlistFile);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist current = currentPlaylist;
			
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			
			String currentPlaylistId = current.id;
			
			// Resource ids of the string arrays used to expand the playlist
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			
			// A missing filename passes this test, but savePlaylist then rejects it as a save
			// error.
			boolean saveAfter = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel already flagged skips building entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			
			else if (current != null) {
				Resources rsrc = getResources();

				if (rsrc != null) {
					builder = new Playlist.PlaylistBuilder(current.id, current.title);

					if (builder != null) {
						// A missing resource id defaults to 0, and getStringArray throws for it,
						// which ends this request with the status still set to expanding.
						String[] tracks = rsrc.getStringArray(filesResId);
						String[] titles = rsrc.getStringArray(titlesResId);
						String[] descriptions = rsrc.getStringArray(descriptionsResId);
						String[] trackTypes = rsrc.getStringArray(trackTypesResId);
						builder.description = current.description;
						builder.ownerClassName = current.ownerClassName;
						builder.category = current.category;
						builder.author = current.author;
						builder.language = current.language;
						playlist = builder
							.addTracks(tracks, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is handed the expanded playlist, before the current
				// playlist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs only after the expanded broadcast, so receivers see the expanded
				// and saved broadcasts in that order.
				if (saveAfter)
					savePlaylist(playlist, playlistFile);
			}
			
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets the saving status again; a null current playlist ends in a save
			// error.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}
