/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND adds tracks from string-array resources to the shared playlist, and SAVE writes the
 * shared playlist to a file. Results go out as local broadcasts carrying the filename, playlist id
 * or status name, while the playlist object itself is kept in a static field that
 * getSharedPlaylist exposes. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress from any context. A CANCEL intent
 * is caught in onStartCommand, ahead of the queue, and flags the running task.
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

public class Audio102631_PlaylistManager extends IntentService {
	/**
	 * Set only after a successful load or expansion and read by EXPAND and SAVE, so a LOAD must
	 * succeed before either has a playlist to work on; otherwise they end in an error status.
	 */
	private static Playlist sharedPlaylist; // this is a shared static field
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
	 * not match them.
	 */
	private static final String PREFIXED_EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	private static final String PREFIXED_EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String PREFIXED_EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PREFIXED_EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PREFIXED_EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFIXED_EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFIXED_EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFIXED_EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFIXED_EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	private static final String PREFIXED_ACTION_LOAD = "com.EltaLio.Audio102631.PlaylistManager.action.LOAD";
	private static final String PREFIXED_ACTION_EXPAND = "com.EltaLio.Audio102631.PlaylistManager.action.EXPAND";
	private static final String PREFIXED_ACTION_SAVE = "com.EltaLio.Audio102631.PlaylistManager.action.SAVE";
	private static final String PREFIXED_ACTION_CANCEL = "com.EltaLio.Audio102631.PlaylistManager.action.CANCEL";
	private static final String PREFIXED_PLAYLIST_LOADED = "com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PREFIXED_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PREFIXED_PLAYLIST_SAVED = "com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFIXED_PLAYLIST_EXPANDED = "com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PREFIXED_ERROR = "com.EltaLio.Audio102631.PlaylistManager.broadcast.ERROR";
	/**
	 * Key of the status entry in the preferences file; putStatus writes it and readStatus reads
	 * it.
	 */
	private static final String PREFIXED_STATUS = "STATUS";
    /**
     * Only one onHandleIntent call runs at a time, so these tasks belong to the current job; they
     * are volatile because onStartCommand and onDestroy run on the main thread and cancel them
     * from there.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistBuilder expansionTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so for the rest of this instance's life every later LOAD
     * and EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;
    public Audio102631_PlaylistManager() {
        super(Audio102631_PlaylistManager.class.getSimpleName());
    }
    /**
     * Starts this service to load the named file; the max age of 0 turns off the age check in
     * loadPlaylist, so a file of any age is read.
     */
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(PREFIXED_ACTION_LOAD, null, context, Audio102631_PlaylistManager.class);
		intent.putExtra(Audio102631_PlaylistManager.PREFIXED_EXTRA_FILENAME, filename);
		intent.putExtra(Audio102631_PlaylistManager.PREFIXED_EXTRA_MAX_AGE_MILLISECS, 0L); // always load file if available
		return intent;
    }
    // Called only by this service
    private Playlist loadPlaylist(String filename, long loadAgeLimit) {
    	// Returns the playlist only when the load neither fails nor is cancelled and passes the
    	// age check; other paths return null with the reason in status, except a cancelled load,
    	// which keeps the LOADING status set by the caller.
    	Playlist playlist = null;
    	playlistTask = new Playlist.PlaylistLoader();
    	if (playlistTask != null) {
    		try {
    			long loadStartTime = System.currentTimeMillis();
    			playlistTask.load(this, filename);
    			if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
    				long ageInMillis = loadStartTime - playlistTask.timestamp;
    				// A limit of 0 or less skips the check. With the default one-day limit of
    				// 86,400,000 ms, a file stamped two days before gives an age of 172,800,000,
    				// over the limit, so the result is STALE and null; a timestamp in the future
    				// gives a negative age and is STALE too.
    				if (loadAgeLimit > 0 && (ageInMillis < 0 || ageInMillis > loadAgeLimit)) {
    					// too old
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = playlistTask.read(this);
    					setStatus(PlaylistStatus.FRESH); 
    		    		// The audio service is told of the new playlist here, before
    		    		// onHandleIntent sends the LOADED broadcast.
    		    		AudioService.onPlaylistLoaded(playlist);
    				}
    			} else if (playlistTask.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
        	} catch (FileNotFoundException e) {
        		// A missing file is reported as NOT_FOUND rather than as a load error.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	return playlist;
    }
    /**
     * Reads the last status stored by any instance of this service, so callers need no running
     * service; if nothing has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in putStatus.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.EltaLio.Audio102631.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREFIXED_STATUS)) {
				String statusString = sharedPrefs.getString(PREFIXED_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
    }
	/**
	 * Returns the prefix shared by the action and broadcast names, not by the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.EltaLio.Audio102631.PlaylistManager.";
	}
	static void setSharedPlaylist(Playlist playlistObj) {
		Audio102631_PlaylistManager.sharedPlaylist = playlistObj;
	}
	/**
	 * Null or empty input, or an IOException from save, ends as ERROR_SAVING with an error
	 * broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask != null) {
				try {
					playlistTask.save(this, filename);
					saved = true; // assume no exception triggered
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is read by broadcastError and onDestroy, and the stored copy by readStatus;
	 * callers set the status before broadcasting so the broadcast carries the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFIXED_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
    	intent.setAction(PREFIXED_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIXED_EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
	private void putStatus(String field, PlaylistStatus status) {
		SharedPreferences shared = getSharedPreferences("com.EltaLio.Audio102631.PlaylistManager", Context.MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				String value = status.name();
				editor.putString(field, value);
				// commit updates the stored value before returning, so readStatus sees it as soon
				// as setStatus returns.
				editor.commit();
			}
		}	
	}
	/**
	 * Sends ERROR with the current status name; filename and playlist id are attached only when
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(PREFIXED_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(PREFIXED_EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(PREFIXED_EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(PREFIXED_EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * These checks read the stored status, so they report the last step recorded, not whether the
	 * service is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    @Override 
    public void onCreate() {
        super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    @Override
    public void onDestroy() {
    	// A running save is left to finish, while a pending or running load is stopped by marking
    	// its state CANCELLED.
    	if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isRunning() || playlistTask.isPending())) {
    		playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expansionTask != null && (expansionTask.isRunning() || expansionTask.isPending())) {
    		expansionTask.cancel();
    	}
		super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// A null intent is ignored.
			final String action = intent.getAction();
			if (PREFIXED_ACTION_LOAD.equals(action)) {
				// loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PREFIXED_EXTRA_FILENAME);
				// When the extra is absent the age limit defaults to one day; buildLoadIntent
				// always sets it to 0.
				final long loadAgeLimit = intent.getLongExtra(PREFIXED_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, loadAgeLimit);
					// Cancellation is checked after loading and wins over any result, so a
					// playlist loaded just before a CANCEL arrived is dropped without touching the
					// shared playlist.
					if (cancelled || (playlistTask != null && playlistTask.isCancelled()) ||
							(expansionTask != null && expansionTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent newIntent = new Intent();
							newIntent.setAction(PREFIXED_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the missing playlist: NOT_FOUND, STALE or
							// ERROR_LOADING.
							newIntent.putExtra(PREFIXED_EXTRA_STATUS, status.name());
							newIntent.putExtra(PREFIXED_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction(PREFIXED_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success and before the
							// LOADED broadcast, so receivers that call getSharedPlaylist get the
							// new one.
							Audio102631_PlaylistManager.setSharedPlaylist(playlist);
							newIntent.putExtra(PREFIXED_EXTRA_FILENAME, filename);
							newIntent.putExtra(PREFIXED_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			} else {
				// expanding
    			if (PREFIXED_ACTION_EXPAND.equals(action)) {
    				setStatus(PlaylistStatus.EXPANDING);
    				Playlist playlist = Audio102631_PlaylistManager.getSharedPlaylist();
    				if (playlist != null) {
    					String playlistId = playlist.id;
    					Playlist expandedPlaylist = null;
    					// Each id must name a string-array resource; a missing extra gives 0.
    					int filesResId = intent.getIntExtra(PREFIXED_EXTRA_FILES_RES_ID, 0);
    					int titlesResId = intent.getIntExtra(PREFIXED_EXTRA_TITLES_RES_ID, 0);
    					int descriptionsResId = intent.getIntExtra(PREFIXED_EXTRA_DESCRIPTIONS_RES_ID, 0);
    					int trackTypesResId = intent.getIntExtra(PREFIXED_EXTRA_TRACK_TYPES_RES_ID, 0);
    					String filename = intent.getStringExtra(PREFIXED_EXTRA_FILENAME);
    					// The save is requested only when the flag is set and the filename is not
    					// empty; savePlaylist still treats a null filename as an error.
    					boolean saveAfterExpanding = (!"".equals(filename)) &&
								intent.getBooleanExtra(PREFIXED_EXTRA_SAVE_AFTER_EXPANDING, false);
    					if (cancelled) {
    						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    						broadcastError(null, playlist.id);
    						return;
    					} else if (playlist != null) {
    						Resources resources = getResources();
    						if (resources != null) {
    							expansionTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    							if (expansionTask != null) {
    								String[] files = resources.getStringArray(filesResId);
        	    					String[] titles = resources.getStringArray(titlesResId);
        	    					String[] descriptions = resources.getStringArray(descriptionsResId);
        	    					String[] trackTypes = resources.getStringArray(trackTypesResId);
        	    					Playlist.PlaylistBuilder builder = expansionTask;
        	    					// Metadata is copied from the current playlist, so the
        	    					// expanded one keeps its title, description, owner class,
        	    					// author and language.
        	    					builder.title = playlist.title;
        	    					builder.description = playlist.description;
        	    					builder.ownerClassName = playlist.ownerClassName;
        	    					builder.author = playlist.author;
        	    					builder.language = playlist.language;
        	    					expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
    							}
    						}
    					} 
    					// A cancel that arrived during building wins over its result.
    					if (expansionTask != null && expansionTask.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
    					} else if (expandedPlaylist != null) {
    						setStatus(PlaylistStatus.EXPANDED);
    						AudioService.onPlaylistExpanded(expandedPlaylist);
    						if (expandedPlaylist != null) {
    							Intent newIntent = new Intent();
        						newIntent.setAction(PREFIXED_PLAYLIST_EXPANDED);
        						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						// The expanded playlist replaces the shared one before the
        						// broadcast, so a later SAVE writes the expanded version.
        						Audio102631_PlaylistManager.setSharedPlaylist(expandedPlaylist);
        						newIntent.putExtra(PREFIXED_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        						broadcastManager.sendBroadcast(newIntent);
    						}
    						// Saving runs after the EXPANDED broadcast, so receivers hear EXPANDED
    						// before SAVED or ERROR.
    						if (saveAfterExpanding) {
    							savePlaylist(expandedPlaylist, filename);
    						}
    					} else {
    						setStatus(PlaylistStatus.ERROR_EXPANDING);
    						broadcastError(null, playlistId);
    					}
    				} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
    				}
    			} else if (PREFIXED_ACTION_SAVE.equals(action)) {
    				// file save
    				setStatus(PlaylistStatus.SAVING);
    				// SAVE writes whatever the shared field holds; with nothing loaded,
    				// savePlaylist ends as ERROR_SAVING.
    				Playlist playlist = Audio102631_PlaylistManager.getSharedPlaylist();
    				String filename = intent.getStringExtra(PREFIXED_EXTRA_FILENAME);
    				savePlaylist(playlist, filename);
    			} else if (PREFIXED_ACTION_CANCEL.equals(action)) {
    				// handled in onStartCommand
    			}
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because the worker may be busy with the
			// very task to stop; super still queues the intent, and onHandleIntent ignores it.
			if (PREFIXED_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // works while loading or saving
				}
				if (expansionTask != null) {
					expansionTask.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a pending or running expansion.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
