/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * accepts it only if its timestamp passes the age test, and stores it in the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources through a
 * PlaylistBuilder and can then save it, while a save writes the current playlist to a named file.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can read progress through the static query methods. Cancel requests arrive through
 * onStartCommand on the main thread, and the worker sees them through the volatile cancelled flag
 * and the loader and builder states.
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

public class Audio101432_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by setStatus; its name is the EXTRA_STATUS value in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand when a cancel intent arrives; the worker checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader and builder of the job in progress, held in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Static, so the playlist that was loaded or expanded outlives this service instance and is
	 * what later expand and save requests act on.
	 */
	private static Playlist currentPlaylist;

	private static final String packagePrefix = "com.EltaLio.Audio101432.PlaylistManager.";

	private static final String ACTION_LOAD = packagePrefix + "action.LOAD";
	private static final String ACTION_SAVE = packagePrefix + "action.SAVE";
	private static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";

	/**
	 * The preferences file name is the prefix without its trailing dot.
	 */
	private static final String SHARED_PREFS_NAME = packagePrefix.substring(0, packagePrefix.length() - 1);

	private static final String SHARED_PREFS_STATUS = "STATUS";

	public static String getPackagePrefix() {
		return packagePrefix;
	}

	public Audio101432_PlaylistManager() {
		super("Audio101432_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, except while saving, because savePlaylist reuses
		// the loader field for the save, and skipping it lets the write finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {return;}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max age defaults to 86400000 ms. createLoadIntent sends 0, which
			// loadPlaylist treats as no age limit.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// A cancel may arrive while the file is loading, and any cancelled flag takes
			// precedence over the loaded result, which is then reported as an error broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null means not found, stale, failed or cancelled inside the loader, and the status
			// set in loadPlaylist goes out with the broadcast so that receivers can tell these
			// apart.
			if (playlist == null) {
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_STATUS, status.name());
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(doneIntent);
				return;
			}
			if (playlist != null) {
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers that call getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(doneIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistID = playlist.id;
			// Each extra names a string-array resource, and the four arrays are passed side by
			// side to addTracks.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs the extra to be true and the filename to be non-empty;
			// a null filename passes this test, and savePlaylist then rejects it with an
			// ERROR_SAVING broadcast.
			final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist == null) {
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						// The builder goes into the field so that a cancel arriving during
						// addTracks or build can reach it. The new playlist keeps the old one's
						// id, title, source, description, owner class, category and author.
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder == null) {
							expandedPlaylist = null;
						} else {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							builder.source = playlist.source;
							builder.description = playlist.description;
							builder.ownerClassName = playlist.ownerClassName;
							builder.category = playlist.category;
							builder.author = playlist.author;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled build is reported as
			// cancelled even if it produced a playlist.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// Notified with the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers and a later save see it.
					currentPlaylist = expandedPlaylist;
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(doneIntent);
				}
				// The save runs after the expanded broadcast on the same worker thread, so its own
				// saved or error broadcast comes second.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the current playlist is at this point; if nothing has been loaded it
			// is null and the result is an ERROR_SAVING broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would wait behind the running job. The cancel intent is still
			// passed to the superclass and queued, where onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the loader neither was cancelled nor failed and the timestamp
	 * passes the age test. Otherwise it returns null, with the status set to STALE, ERROR_LOADING
	 * or NOT_FOUND, or left as LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The current time is taken before loading, so time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					final long bornMillisecs = loader.timestamp;
					final long ageMilliSecs = now - bornMillisecs;
					// A maxAge of 0 or less disables the check. With maxAge 86400000, a file
					// 90000000 ms old is expired and gets STALE, and a future timestamp gives a
					// negative age, which is also rejected.
					final boolean noMaxAge = maxAge <= 0;
					final boolean ageMilliSecsInPlausibleRange = ageMilliSecs >= 0;
					final boolean expired = ageMilliSecs > maxAge;
					if (noMaxAge || (ageMilliSecsInPlausibleRange && ! expired)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here keeps the status already set and skips the one the exception
				// paths set below.
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A save loader built from the playlist takes the loader field, which is why onDestroy
			// leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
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
	 * Reads the status that saveStatus persisted, so any context in the app can query it without a
	 * service instance; it returns UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
				String statusString = sharedPrefs.getString(SHARED_PREFS_STATUS, defaultStatus.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously on the worker thread, so other components that read the
	 * preferences see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_STATUS, newStatus);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString(statusKey, status.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Max age 0, so this load accepts the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent commandIntent = new Intent(ACTION_LOAD, null, packageContext, Audio101432_PlaylistManager.class);
		commandIntent.putExtra(EXTRA_FILENAME, filename);
		commandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return commandIntent;
	}

	/**
	 * The filename and playlist ID are added only when non-null, while the current status name is
	 * always included.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(doneIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(doneIntent);
	}

}
