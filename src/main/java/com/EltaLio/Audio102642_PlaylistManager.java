/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared with the static accessors. Each step
 * records a PlaylistStatus in two places: a volatile field, used for broadcasts, and private
 * SharedPreferences, which the static getStatus helpers read. Outcomes go out as local broadcasts
 * carrying the filename, the playlist id or the status name. Cancel requests are caught in
 * onStartCommand on the main thread and mark the running loader or builder, so onHandleIntent
 * reports cancellation instead of a result. Expand and save act on the playlist left by an earlier
 * load, expand or setPlaylist.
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

public class Audio102642_PlaylistManager extends IntentService {
	//Actions
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
	 * with it inside this app see them.
	 */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";


	
	//Extras
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";

	//Settings file
	private static final String SETTINGS_FILE_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
	
	//Current Playlist
	private static Playlist currentPlaylist;
	
	/**
	 * The status is written on the worker thread and read in onDestroy on the main thread, hence
	 * volatile; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is set only by a cancel intent and never cleared, so it affects every later load
     * or expand handled by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * These fields hold the current loader and builder so the main-thread cancel and destroy paths
     * can reach work running on the worker thread; during a save the loader field holds the saving
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

    
    /**
     * This is a static method so the static field initializers above can call it.
     */
    public static String getActionPrefix() {
    	return "com.EltaLio.Audio102642.PlaylistManager.";
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp; without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio102642_PlaylistManager.ACTION_LOAD, null, context, Audio102642_PlaylistManager.class);
		intent.putExtra(Audio102642_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio102642_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	public Audio102642_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio102642_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
		// While saving, the loader field holds the loader created by savePlaylist, so it is left
		// alone; a running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as each intent arrives, before the intent is queued. A
    	// cancel therefore reaches a long load or expand already running on the worker thread
    	// instead of waiting behind it.
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {
    	        cancelled = true;
    	        if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        if (expander != null) {
					expander.cancel();
    	        }
    	        
    	        this.stopSelf();
    		}
    	}

        // The cancel intent is still passed on and queued; onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra, a cached playlist older than 86400000 ms (24 hours) is
				// treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename is reported as ERROR_LOADING; broadcastError omits the
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null means not found, stale, failed or cancelled; the status set inside
				// loadPlaylist tells these apart and is sent as EXTRA_STATUS below.
				final Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillisecs); // can be null
				// Cancellation is checked after loading finishes, so a cancelled load is discarded
				// even if a playlist was read, and currentPlaylist keeps its old value. The
				// builder check looks at whatever builder an earlier expand left in the field.
				if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
					if (resultPlaylist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the static playlist: its id, title and descriptive fields
				// are carried over, and the tracks come from four string-array resources.
				Playlist loadedPlaylist = Audio102642_PlaylistManager.currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = loadedPlaylist.id;
				// All four array ids must be supplied; a missing one defaults to 0, which is never
				// a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty. A null filename passes
				// this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				// A cancel that arrived before this request started stops it here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else
					if (loadedPlaylist != null) {
						Resources res = getResources();

						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						if (res != null) {
							// The builder is stored in the field before addTracks runs, so a
							// cancel or onDestroy on the main thread can stop it mid-build.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(typesResId);

								expander.description = loadedPlaylist.description;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								expander.category = loadedPlaylist.category;
								expander.author = loadedPlaylist.author;
								expander.language = loadedPlaylist.language;

								// The four arrays are passed in the order files, titles,
								// descriptions, types.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

				// Builder cancellation is checked first, so a build cancelled part-way reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// EXPANDED is set before AudioService and receivers are told; a following save
					// then moves the status on to SAVING, and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// The service is told about the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// The save runs on the same worker thread after the expanded broadcast and
					// reports its outcome in its own broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current; savePlaylist reports ERROR_SAVING if
				// none is set or the filename is missing.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio102642_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Reads the last status written by setStatus, which outlives the service, so it can be queried
	 * while no request is running. A missing key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Audio102642_PlaylistManager.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings != null && settings.contains("STATUS") ? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}
	
	/**
	 * Lets other code install the playlist that a later expand or save request works on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the instance field, so they work from any context
	 * in the app.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio102642_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio102642_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio102642_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field used in broadcasts and persists the name so the static getStatus helpers
	 * see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			//If loading has been cancelled or has failed, return
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns with the status still LOADING; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return null;
						
			// Example: a max age of 86400000 and a timestamp two days old give an age of
			// 172800000, which exceeds the limit, so the status becomes STALE and null is returned
			// without reading. A timestamp in the future (negative age) also counts as stale, and
			// a max age of 0 or less skips the check.
			long ageMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent checks for cancellation, so it can
				// receive a playlist that is then discarded.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a loader that writes it. The status goes to SAVING, then either SAVED
	 * with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field while the status is SAVING keeps onDestroy from marking this
		// save cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; the filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(Audio102642_PlaylistManager.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(name, value.name());
	        	// commit writes synchronously, so getStatus sees the new value as soon as
	        	// setStatus returns.
	        	editor.commit();
	        }
        }
	}
}
