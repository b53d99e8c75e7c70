/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * step writes a PlaylistStatus both to a field and to shared preferences, so the static status
 * helpers can read progress from any context without binding to the service. A successful load or
 * expand replaces the static currentPlaylist, which later ACTION_SAVE and ACTION_EXPAND requests
 * read, so an expand needs a prior load or a setCurrentPlaylist call. A cancel request is caught
 * in onStartCommand on the main thread, which flags the loader and builder the worker is using.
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

public class Audio102621_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.EltaLio.Audio102621.PlaylistManager"; 
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;	
	/**
	 * 1000 * 86,400 = 86,400,000, which fits in an int; it is the default maximum playlist age
	 * when a load intent carries no age extra.
	 */
	private static final int MILLISECS_PER_DAY = 1000 * SECONDS_PER_DAY;	
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX;
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty,
	 * and is shared with every caller of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader or builder
	 * the worker thread most recently created.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	private	volatile boolean cancelled;

	public Audio102621_PlaylistManager() {
		super(Audio102621_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Adds the trailing dot, so the result is the common start of every action and broadcast name
	 * declared above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * The status is stored as its enum name under the given key, and commit writes it
	 * synchronously, so a getStatus call made right after this returns already sees it.
	 */
	private static void saveStatus(ContextWrapper appContext, String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);		
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}			
		}
	}
	
	// saves new status in the object
	// and also in the application preferences 
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		Audio102621_PlaylistManager.saveStatus(this, SHARED_PREFS_STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);		
		if(sharedPreferences != null) {
			if(sharedPreferences.contains(SHARED_PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted value rather than the field, so they still answer after the
	 * service has stopped; a process that died mid-load leaves LOADING stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio102621_PlaylistManager.getStatus(appContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio102621_PlaylistManager.getStatus(appContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio102621_PlaylistManager.getStatus(appContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancel, failure, a missing file or a stale copy, setting the matching status
	 * in each case except cancel, which the caller reports. The age test is skipped when
	 * maxAgeMillisecs is zero or less. Example: with the one-day default of 86,400,000 and a store
	 * saved two days ago, age is 172,800,000, so the status becomes STALE and null is returned; a
	 * timestamp in the future gives a negative age and is treated as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if(!store.isCancelled() && !store.hasFailed()) {
	                long age = now - store.timestamp;
	                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
	                    setStatus(PlaylistStatus.STALE);
	                    return null;
	                }                
	                playlist = store.read(this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService hears of the new playlist before any broadcast is sent.
	                AudioService.onPlaylistLoaded(playlist);
                } else if(store.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
                }                    
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null or empty filename or a null playlist sends an error broadcast without saving. On
	 * success the status goes SAVING then SAVED and the saved broadcast follows.
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {		
		if (savePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(savePlaylist);
			if(store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads older than one day are rejected; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns because a cancel can arrive while it runs; a
					// cancel overrides any playlist that was read and is reported as an error
					// broadcast.
					if(cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							// remember the playlist
							// and notify the broadcast manager
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The broadcast carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastLoadFailure(filename);
						}
					}
							
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the rest of the expansion works on one playlist.
				Playlist expandPlaylist = currentPlaylist;
				if(expandPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				String playlistId = expandPlaylist.id; 
				// A missing resource id extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, since "".equals(null) is false; if
				// saving was requested, savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandPlaylist.id);
					return;
				} else if(expandPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						// The new playlist keeps the old id, title, folder, author, category,
						// language and owner class name, and takes its tracks from the four
						// parallel resource arrays.
						builder = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
						if(builder != null) {
							String[] filenames = res.getStringArray(filenamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.folder = expandPlaylist.folder;
							builder.author = expandPlaylist.author;
							builder.category = expandPlaylist.category;
							builder.language = expandPlaylist.language;
							builder.ownerClassName = expandPlaylist.ownerClassName;
							newPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				} 
			
				// A builder cancelled during build wins over any playlist it returned.
				if(builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the broadcast then makes the expanded playlist
					// the current one before an optional save.
					AudioService.onPlaylistExpanded(newPlaylist);
					// notify expansion			
					broadcastPlaylistExpanded(newPlaylist);
					// save the newly built playlist, if requested
					if(saveAfterExpand) {
						savePlaylist(newPlaylist, filename);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may replace this with ERROR_SAVING straight away when there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}		
	}
	
	// called on the main thread for each start request,
	// before the intent is queued for onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after the running
		// request finished; flagging the loader and builder lets that request stop early.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(builder != null) {
				builder.cancel();
			}
			// stopSelf without a start id stops the service even while other requests are still
			// queued.
			stopSelf();
		}
		// Passing every intent on, the cancel one included, queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
	 * loaded playlist; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			// save the object
			// notify the broadcast manager			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoadFailure(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why the load gave no playlist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Status is always included; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {		
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// destructor-implementation
	// this method may never get called
	// due to Android's lifecycle (the
	// service may be killed) 
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save still being written is not flagged
		// as cancelled.
		if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		if(builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}		
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns the age check off, so a playlist of any age is accepted.
		Intent intent = new Intent(Audio102621_PlaylistManager.ACTION_LOAD, null, context, Audio102621_PlaylistManager.class);
		intent.putExtra(Audio102621_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio102621_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
