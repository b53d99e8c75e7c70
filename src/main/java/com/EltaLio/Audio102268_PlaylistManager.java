/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. It reports each
 * outcome through local broadcasts and stores a status name in SharedPreferences, so other
 * components can query it with readStatus and the is* helpers. Load reads a file through
 * PlaylistLoader, rejects it as STALE when its timestamp is too old, and keeps the result in the
 * static loadedPlaylist. Expand builds a new playlist from four string-array resources plus the
 * loaded playlist's metadata, and can then save it; save writes loadedPlaylist. Expand and save
 * therefore depend on an earlier load or setLoadedPlaylist call. Cancel intents are caught in
 * onStartCommand, which sets the volatile flags that the worker checks.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EltaLio.Playlist.PlaylistBuilder;
import com.EltaLio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102268_PlaylistManager extends IntentService {

	static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	/**
	 * getPackagePrefix reads no fields, so calling it here during class initialization gives the
	 * full prefix whatever the field order.
	 */
	public static final String BROADCAST_PREFIX = getPackagePrefix()+"broadcast.";
	static final String ACTION_PREFIX = getPackagePrefix()+"action.";

	/**
	 * This preferences file holds only the STATUS_KEY entry, written by saveStatus and read by the
	 * static readStatus.
	 */
	static final String PREFS_NAME = "com.EltaLio.Audio102268.PlaylistManager";

	/**
	 * Intent extra: String. File name.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

	/**
	 * Intent extra: Long. Maximum age allowed, for loaded playlists.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // One day

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	/**
	 * Intent extra: String. Playlist status.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

	static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty;
	 * later expand and save requests, and getLoadedPlaylist callers, see the last value stored
	 * here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the current load or save loader so that onStartCommand and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio102268_PlaylistManager() {
		super("Audio102268_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio102268_PlaylistManager.class);
		loadIntent.putExtra(Audio102268_PlaylistManager.EXTRA_FILENAME, filename);
		// No age limit for the loaded playlist
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the status it sets
	 * tells these cases apart; only a fresh playlist is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistLoader != null) try {
			// now is captured before load, so the time the load takes doesn't count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE; a timestamp later than now gives
				// a negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Loaded playlist exceeds allowed age
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// read runs only after the age check passes, and AudioService is told before
				// onHandleIntent sends the loaded broadcast.
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Static, so callers without a service instance can query the shared status; a stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix() {
		return "com.EltaLio.Audio102268.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
	 * error broadcast; a successful save returns before reaching those lines.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so that a cancel request can reach it, although onDestroy leaves
			// a loader alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory value used by the broadcasts and also persists it, so readStatus in
	 * other components sees the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the current status name (for example NOT_FOUND or
		// ERROR_SAVING); the filename and id extras are added only when they are non-null.
		errorIntent.putExtra(Audio102268_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(Audio102268_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(Audio102268_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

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
		// onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
		// manager being set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// CANCELLED and an active expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes precedence, so
					// even a playlist that loaded successfully is dropped and not broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getLoadedPlaylist already find it.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}

					// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when no branch changed it.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// This local variable shadows the static field of the same name.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistId = null;

				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;

					// All four ids are needed: a missing extra gives id 0, and
					// Resources.getStringArray rejects that with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String savingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename isn't empty.
					final boolean saveAfterExpanding = !"".equals(savingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
									loadedPlaylist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Metadata is copied from the loaded playlist, and the tracks come
								// only from the four resource arrays.
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.language = loadedPlaylist.language;
								expandedPlaylist = playlistExpander
										.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancellation that arrived while the builder was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, as does the static field
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist, so a later ACTION_SAVE writes the
							// expanded version.
							this.loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing the
						// EXPANDED status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savingFilename);
							return;
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// No playlist was loaded, so there is nothing to expand and no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if (ACTION_SAVE.equals(action)) {

				// If loadedPlaylist is null, savePlaylist replaces this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio102268_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// super still queues the intent, including a cancel, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
