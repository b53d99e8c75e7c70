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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audio102653_PlaylistManager extends IntentService {
	
	// The prefix for playlist manager actions and broadcasts:
	private static final String PLAYLIST_MANAGER_PREFIX =
			"com.EltaLio.Audio102653.PlaylistManager.";
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
	
	// Action constants:
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
		
	// Broadcast constants:
	private static final String BROADCAST_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
		
	// Extra data constants:
	private static final String EXTRA_FILENAME =
			"com.EltaLio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.EltaLio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The shared preferences to use, and the names of its values:
	private static final String PREFERENCES_NAME = "com.EltaLio.Audio102653.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// The broadcast manager used to send messages to other components of this app:
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// The only loaded playlist in this app:
	private static Playlist loadedPlaylist = null;
	
	// The playlist manager's status, saved in a field and in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// PlaylistLoader for loading playlists from files and saving them to files:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	// Whether the current work has been cancelled:
	private volatile boolean cancelled;
	
	// Creates an intent to load a playlist from a file.
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102653_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
    
    
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Get ready to send broadcasts to other components:
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    public Audio102653_PlaylistManager() {
        super("Audio102653_PlaylistManager");
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				
				String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents made without this extra get a maximum age of 86400000 ms, which is 24
				// hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing filename fails before any loader is created. The error
				// broadcast then carries no filename extra when the filename is null.
				if (loadedFilename == null || "".equals(loadedFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(loadedFilename, null);
					return;
				}
				
				// Load the playlist from the file:
				playlist = loadPlaylist(loadedFilename, maxAge);
				
				// Deal with the outcome of the playlist loading:
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(loadedFilename, null);
				} else if (playlist != null){
					// Do the actions needed when a playlist has been successfully loaded:
					if (playlist != null) {
						sendPlaylistLoadedBroadcast(loadedFilename, playlist);
					}
				} else {
					// This path covers NOT_FOUND, STALE and I/O errors. The receiver tells them
					// apart by the STATUS extra, which is set from the status loadPlaylist left
					// behind.
					Intent loadErrorIntent = new Intent();
					loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
					loadErrorIntent.putExtra(EXTRA_FILENAME, loadedFilename);
					broadcastManager.sendBroadcast(loadErrorIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveExpanded;
				Resources res;
				String expandedFilename;

				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);

				// On what we intend to expand:
				Playlist currentlyLoadedPlaylist = loadedPlaylist;
				String originalPlaylistId;
				if (currentlyLoadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				originalPlaylistId = currentlyLoadedPlaylist.id;
				
				// Get the resources IDs for the new section of the playlist:
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Where to save the expanded playlist, and whether to save it:
				expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(expandedFilename);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentlyLoadedPlaylist.id);
					return;
				}else if (currentlyLoadedPlaylist != null && (res = getResources()) != null) {
					
					
					// The builder starts from the current playlist's id and title only. Its
					// existing tracks are not copied, so the result holds just the tracks added
					// from the resource arrays.
					expander = new Playlist.PlaylistBuilder(
							currentlyLoadedPlaylist.id,
							currentlyLoadedPlaylist.title);
					
					if (expander != null) {
						// Load the additional arrays for the new section of the playlist:
						String[] newFiles = res.getStringArray(filesResId);
						String[] newTitles = res.getStringArray(titlesResId);
						String[] newDescriptions = res.getStringArray(descriptionsResId);
						String[] newTracktypes = res.getStringArray(trackTypesResId);
						
						// Expand the playlist with the new section, keeping the playlist-wide data.
						Playlist.PlaylistBuilder builder = expander;
						builder.description = currentlyLoadedPlaylist.description;
						builder.ownerClassName = currentlyLoadedPlaylist.ownerClassName;
						builder.author = currentlyLoadedPlaylist.author;
						builder.category = currentlyLoadedPlaylist.category;
						builder.language = currentlyLoadedPlaylist.language;
						
						expandedPlaylist = builder
						.addTracks(newFiles,
								newTitles,
								newDescriptions,
								newTracktypes)
						.build();
					}
				}

				// Broadcast the result if the process has completed and there is a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The playlist passed here is the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Sending this broadcast also makes expandedPlaylist the static loaded
						// playlist. That happens before any save, so a save failure does not roll
						// it back.
						sendPlaylistExpandedBroadcast(expandedPlaylist);
					}
					// Save the expanded playlist, if it was successfully expanded and the
					// instructions for this method call say so.
					if (saveExpanded) {
						savePlaylist(expandedPlaylist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			// A cancel is handled here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time. A cancel queued there would only run after the work it is
			// meant to stop.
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
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusString = null;
		final SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			if (prefs.contains(STATUS_KEY)) {
				statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	/**
	 * Status is read from shared preferences rather than the field, so callers outside this
	 * service see the last saved state. That state can be left over after the process dies.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
			
		if (loader != null) {
			try {
				long lastBuildTime;
				long timeSinceBuilt;
				long now = System.currentTimeMillis();
				
				// Let the loader load the playlist from the file.
				loader.load(Audio102653_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return playlist;
				}
				lastBuildTime = loader.timestamp;
				// Check if the playlist is likely to be stale.
				timeSinceBuilt = now - lastBuildTime;
				// A negative age means the build time lies in the future, for example after a
				// clock change. Such a playlist is treated as stale too.
				if (maxAge > 0 && (timeSinceBuilt < 0 || timeSinceBuilt > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
					
				}
				// Create the Playlist object from the loaded data.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before the caller checks for
				// cancellation. A cancelled load can therefore still have reached it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the field loader, so a later cancel or onDestroy acts on the saver,
			// not on an earlier loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					return;
				}  catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, an empty or null filename, and I/O failure alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * @param filename The name of the file from which a playlist was loaded.
	 * @param playlist The loaded playlist, which becomes the current one.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Setting the static field here keeps the shared playlist and the broadcast in step.
		// Receivers can call getLoadedPlaylist as soon as they get the broadcast.
		loadedPlaylist = playlist;
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadIntent);
	}
	
	/**
	 * @param playlist The expanded playlist, which becomes the current one.
	 */
	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		Intent expandIntent = new Intent();
		expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		loadedPlaylist = playlist;
		
		expandIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
		broadcastManager.sendBroadcast(expandIntent);
	}
	
	/**
	 * @param filename The file to which a playlist was saved
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}
	
	/**
	 * @param filename The file, if any, that was the subject of the error.
	 * @param playlistId The playlist, if any, that was the subject of the error.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * EXPANDING also counts as saving, because an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	private void putStatusPreference(String key, PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(key,  status.name());
				// commit writes at once, so the status is on disk before the next step. This runs
				// on the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * @param playlist The playlist that was loaded.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		putStatusPreference(STATUS_KEY, stat);
	}
			
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled if the status says SAVING, so a save in
		// progress can finish.
		if (status != PlaylistStatus.SAVING	&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
