/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the cached playlist with tracks from four string-array resources, and saving it. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers without binding to the
 * service. Results go out as local broadcasts carrying a file name, playlist id or status name.
 * Loaded and expanded playlists are cached in the static currentPlaylist, which EXPAND and SAVE
 * read, so a LOAD or setCurrentPlaylist call must come first. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks.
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
 * IntentService to manage the loading, expanding and saving of playlists.  This class
 * handles the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE actions in its
 * onHandleIntent() method; ACTION_CANCEL is handled in onStartCommand().
 * <p>This class caches the reference to the most recently loaded or expanded
 * <code>Playlist</code> object.</p> 
 */
public class Audio102622_PlaylistManager extends IntentService {
	/*
	 * Constants
	 */
	private static final String PREFIX = "com.EltaLio.Audio102622.PlaylistManager.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/**
	 * 86,400,000 ms; the max age used when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS, while
	 * intents from createLoadIntent set 0 and so never use it.
	 */
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;
	/*
	 * Local broadcast action constants
	 */
	public static final String PLAYLIST_EXPANDED = "com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED = "com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = "com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_MANAGING_PLAYLIST = "com.EltaLio.Audio102622.PlaylistManager.broadcast.ERROR";
	/*
	 * Local broadcast extras constants
	 */
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	// resource ids for the four string-array resources that contain the values
	// used to expand the current playlist on ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// SharedPreferences keys
	private static final String STATUS_KEY = "STATUS";
	// SharedPreferences name
	private static final String PLAYLIST_MANAGER_NAME = 
			"com.EltaLio.Audio102622.PlaylistManager";
	/*
	 * Private child objects
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/*
	 * Attributes
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never reset, so after a cancel every later LOAD or EXPAND
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Default constructor
	 */
	public Audio102622_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio102622_PlaylistManager");
	}

	/**
     * Static getter for the prefix for public constants representing intent actions
     */
    public static String getPrefix() { return PREFIX; }
	/*
	 * Static methods
	 */
	/**
	 * Reads the current status of the PlaylistManager from the shared preferences
	 * @return current status
	 */
	static PlaylistStatus readStatus(ContextWrapper containingContextWrapper) {
		// Stays UNKNOWN when the preferences hold no status yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = containingContextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, 
				MODE_PRIVATE);
		
		if ( (preferences != null) && preferences.contains(STATUS_KEY)) {
			// The stored string must match a constant name, since valueOf throws otherwise; the
			// value persists after the service stops, so it reflects the last committed status.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	/**
	 * Creates a LOAD intent for the PlaylistManager
	 * 
	 * @param context - the calling context
	 * @param fileName - the name of the file from which the playlist should be loaded
	 * @return intent that will cause the PlaylistManager to perform the requested action
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102622_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

    /**
     * Reads a Playlist from the specified file using a PlaylistLoader object
     * @param fileName - the name of the file to read 
     * @param maxAgeMillis - maximum accepted age of the saved playlist; 0 or less accepts any age
     */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh loader for each load, kept in the field so onStartCommand and onDestroy can mark
		// it cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus loadingError = PlaylistStatus.UNKNOWN;
			
			try {
				// The age is measured from before the load starts; for example, with a max age of
				// ONE_DAY and a timestamp 90,000,000 ms earlier, the age exceeds 86,400,000, so
				// the status becomes STALE and null is returned.
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// A cancelled, non-failed load sets no status here; onHandleIntent detects the
				// cancellation and reports it.
				if ( ! (loader.isCancelled() || loader.hasFailed()) ) {
					long playlistAge = (startTime - loader.timestamp);
					
					// A negative age, meaning a timestamp later than the start time, counts as
					// stale unless the age check is off.
					if ( (maxAgeMillis <= 0) || ( (playlistAge >= 0) && 
							(playlistAge <= maxAgeMillis) ) ) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent caches it and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass;
				// recording the error lets a single setStatus call follow the try block.
				loadingError = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadingError = PlaylistStatus.ERROR_LOADING;
			}
			
			if (loadingError != PlaylistStatus.UNKNOWN) {
				setStatus(loadingError);
			}
		}
		
		return playlist;
	}

	static boolean isExpanding(ContextWrapper containingContextWrapper) {
		return readStatus(containingContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, so callers wait for an expansion as they would for a load.
	 */
	static boolean isLoading(ContextWrapper containingContextWrapper) {
		PlaylistStatus status = readStatus(containingContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper containingContextWrapper) {
		PlaylistStatus status = readStatus(containingContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the cached Playlist object
	 * 
	 * @param currentPlaylist - the Playlist object to cache
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio102622_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/*
	 * Private/protected instance methods
	 */
    private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, skips the save and falls through to the error
		// report below.
		if ( (playlist != null) && (fileName != null) && ( ! "".equals(fileName)) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) { 
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		// One check covers both invalid arguments and a thrown IOException; both shown callers set
		// a status other than SAVED before calling, so only this call's success can pass it.
		if (status != PlaylistStatus.SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

    /**
	 * Sets the indicated <code>status</code> attribute and updates
	 * the name/value record for that attribute in the shared preferences
	 * 
	 * @param newStatus - the status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy in this instance; the preferences serve the
		// static readers.
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	broadcaster.sendBroadcast(intent);
	}

    private void saveStatus(String statusKey, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, newStatus.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				prefsEditor.commit();
			}
		}
	}

    private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ERROR_MANAGING_PLAYLIST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell which operation failed and why.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcaster.sendBroadcast(intent);
	}

	/**
     * {@inheritDoc}
     * @see android.app.IntentService#onCreate()
     */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this, and IntentService runs onCreate before any
		// onHandleIntent call.
		broadcaster	= LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
	    // A loader that is saving is left running, so destroying the service does not mark an
	    // in-progress save cancelled; an expander is cancelled in any case.
	    if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && (loader.isRunning() || loader.isPending()) ) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    }
	    	
	    if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) { 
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
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// ONE_DAY applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				
				if ( (fileName == null) || ( "".equals(fileName) ) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// A leftover expander from an earlier cancelled EXPAND on this instance also
					// makes this load report as cancelled.
					if (cancelled || ( (loader != null) && (loader.isCancelled()) ) || 
							( (expander != null) && (expander.isCancelled()) ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// The cache is updated before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, fileName);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}						
					} else {
						Intent failedLoadIntent = new Intent();
						failedLoadIntent.setAction(PLAYLIST_NOT_LOADED);
						failedLoadIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						// The status comes from loadPlaylist, for example STALE for a file older
						// than the max age or NOT_FOUND for a missing file.
						failedLoadIntent.putExtra(EXTRA_STATUS, status.name());
						failedLoadIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(failedLoadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String savedPlaylistId = playlist.id;
					// The ids default to 0, so all four extras must name existing string-array
					// resources, or getStringArray throws.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test; with the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ( ( ! "".equals(fileName) ) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ( (playlist != null) ) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The builder keeps the current playlist's id, title and other
							// settings, so the expanded playlist replaces it under the same id;
							// addTracks takes the four arrays as parallel lists.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
					        if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.ownerClassName = playlist.ownerClassName;
								expander.shuffleMode = playlist.shuffleMode;
								expander.author = playlist.author;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}

					// Checked first, because a cancel can arrive while the builder is running.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				    	AudioService.onPlaylistExpanded(expandedPlaylist);
				    	
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandIntent);
						}

						// Saving comes after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					// With no cached playlist there is nothing to expand, so no id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null cached playlist or a missing name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, so a cancel takes effect at
    	// once rather than waiting in the queue behind current work; the intent is still passed to
    	// super and queued, which is why onHandleIntent has an empty CANCEL branch.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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
