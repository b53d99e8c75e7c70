package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists, in a background thread.
 */
public class Audio102258_PlaylistManager extends IntentService {
	/**
	 * Action names share getPackagePrefix(), so changing that prefix renames every action and
	 * every broadcast at once.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	/**
	 * This prefix differs from PREFS_NAME and getPackagePrefix(); senders and receivers must use
	 * these constants rather than literal strings.
	 */
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	protected static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Name of the SharedPreferences file holding the status. */
	private static final String PREFS_NAME = "com.EltaLio.Audio102258.PlaylistManager";
	/** SharedPreferences key of the status. */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getLoadedPlaylist() after the service stops.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set only by a CANCEL intent in onStartCommand; never reset, so it lasts for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audio102258_PlaylistManager() {
		super("Audio102258_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102258_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 accepts the file whatever its age; without this extra, onHandleIntent
		// would default to one day.
		intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}


	/**
	 * Returns null when the load was cancelled, is still running, is stale, or failed; the status
	 * field tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		Playlist playlist = null;
		try {
			// Loading happens here.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Builds the Playlist out of the loaded data.
			long age = now - playlistLoader.timestamp;
			if (!playlistLoader.isCancelled() && !playlistLoader.isRunning()) {
				// A negative age means the file's time is in the future; it counts as stale unless
				// maxAgeMillis is 0 or less.
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					// Build the playlist and set the status based on that.
					playlist = this.playlistLoader.read(this);

					setStatus(PlaylistStatus.FRESH);

					// Save it here for use by the AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else
				playlist = null;  // Don't return a half-ready Playlist.
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass and
			// would otherwise fall into ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Returns the status saved in SharedPreferences. If empty, returns UNKNOWN. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Retrieve this value, if present, from SharedPreferences.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			if (sharedPreferences.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches any
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		return status;
	}


	/** Returns "com.EltaLio.Audio102258.PlaylistManager.",
	 * the prefix of this service's action and broadcast names. */
	public static String getPackagePrefix() {
		return "com.EltaLio.Audio102258.PlaylistManager.";
	}


	/** Updates the loadedPlaylist static variable. */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the given Playlist and sets the status accordingly: SAVING, SAVED, or ERROR_SAVING.
	 * @param playlist	the Playlist instance to save
	 * @param filename	where to save it
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename is refused before the status moves to SAVING, so the status
		// goes straight to ERROR_SAVING.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		playlistLoader = loader;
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

	/** Updates the PlaylistStatus status field and saves it using saveStatus(). */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is also persisted so that other components can read the status via
		// readStatus() without binding to the service.
		saveStatus(STATUS_KEY, status);
	}

	/** Sends a Broadcast that a playlist has been saved. */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current playlist status, so its current level of completeness will be available for
	 * use later, if needed.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is on disk before the next
				// broadcast goes out; this runs off the main thread.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do NOT stop the loading of a local file while it's being saved as an expanded Playlist.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				// Stop the loader thread.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/** Sends a broadcast to update the UI with info on the error. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes in the extra so receivers can tell which phase failed.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles actions queued by other components. The methods executed by this method can take a
	 * bit of time to complete, so we want to do that work in a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		Intent broadcastIntent;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(FILENAME);
			// Without the extra the default max age is one day; createLoadIntent always sets 0.
			final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Do actually handle the action. This can take a bit of time.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was built.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					// Let the Service and or other components know that the Playlist has been
					// loaded successfully.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getPackagePrefix() + "broadcast." + "PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(getPackagePrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS, status.name());
				broadcastIntent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works from the last loaded playlist, so a LOAD must have succeeded earlier
			// in this process.
			Playlist srcPlaylist = loadedPlaylist;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// A missing resource id stays 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(FILENAME);
			// A null filename passes this check; savePlaylist then refuses it with ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			}
			// Doing the actual expansion.
			else if (srcPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
					if (playlistBuilder != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistBuilder.folder = srcPlaylist.folder;
						playlistBuilder.title = srcPlaylist.title;
						playlistBuilder.author = srcPlaylist.author;
						playlistBuilder.description = srcPlaylist.description;
						playlistBuilder.ownerClassName = srcPlaylist.ownerClassName;
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// playlistBuilder is an instance field, so it may belong to an earlier EXPAND intent
			// if this one created none.
			if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getPackagePrefix() + "broadcast." + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Optionally save the expanded playlist.
				if (save)
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylist.id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
	}

	/** Sets the "CANCELED" flag for this Service and stops it. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent handles queued intents
		// one at a time and would reach it only after the running work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns whether the playlist is expanding, based on the saved status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is loading or expanding, based on the saved status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether the playlist is saving or expanding, based on the saved status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}
