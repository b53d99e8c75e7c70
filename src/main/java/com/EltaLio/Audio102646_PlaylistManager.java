/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each Intent's action string. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus, isLoading, isSaving and isExpanding helpers, while results go out as
 * local broadcasts. A loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests read, so those requests depend on an earlier LOAD or setCurrentPlaylist. CANCEL
 * intents are caught in onStartCommand on the main thread, which sets flags and cancels the loader
 * or builder; the worker checks these at set points in the LOAD and EXPAND paths.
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

/** The {@link IntentService} that loads, expands and saves playlists on a
 *  background thread.
 */
public class Audio102646_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
     * persisted copy made by setStatus is what the static query helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * The builder and loader of the request in progress are kept in fields so that onStartCommand
	 * and onDestroy, running on the main thread, can cancel them mid-run.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared here, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/** The currently-loaded playlist. */
	private static Playlist currentPlaylist = null;

	/** Default constructor. */
	public Audio102646_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio102646_PlaylistManager");
	}

	/** Create an Intent to load a playlist from the specified file.
	 * 
	 *  @param context the Context creating the Intent.
	 *  @param filename the name of the file.
	 *  
	 *  @return the new Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		/* Intent that asks the service to load a playlist. */
		final Intent intent = new Intent(
				"com.EltaLio.Audio102646.PlaylistManager.action.LOAD",
				null, context, Audio102646_PlaylistManager.class);

		/* Pipe the name of the file to the service. */
		intent.putExtra(
		 "com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
		// would use a default of 86400000 ms, one day.
		intent.putExtra(
		 "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return intent;
	}

	/** Attempt to read a playlist from the given file.
	 * 
	 *  @param filename the name of the file.
	 *  @param maxAgeMillis the maximum age the stored playlist can have
	 *         before it counts as stale - milliseconds; 0 for no limit.
	 *  @return the new playlist, or <code>null</code> if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		/* Load the playlist into memory. */
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}

		Playlist playlist = null;
		try {
			/* Load the playlist into the new Playlist structure. */
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled but not failed load returns null and leaves the status at LOADING;
			// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with maxAgeMillis 86400000 and loader.timestamp 90000000 ms before now, the
			// difference exceeds the limit and the result is STALE; a timestamp later than now
			// gives a negative difference and is also STALE.
			if (maxAgeMillis > 0 &&
			    ((now - loader.timestamp) < 0 ||
				 (now - loader.timestamp) > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// FRESH is set and AudioService is told before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by putStatus from the same preferences file, so any Context can
	 * query it without reaching this service instance; if no status has been stored yet, the
	 * result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
		 ctx.getSharedPreferences("com.EltaLio.Audio102646.PlaylistManager",
		 Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
			 "STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.EltaLio.Audio102646.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
	 * error broadcast if save throws IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (null == p || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		/* Save the playlist to file. */
		loader = new Playlist.PlaylistLoader(p);
		if (null == loader) {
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

	/**
	 * The field is set before the preference so that broadcastError, which reads the field,
	 * carries the new status.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(
		 "com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/** Push an enumeration constant into the service's preferences.
	 * 
	 *  @param key the preference key.
	 *  @param val the value to store.
	 */
	private void putStatus(String key, PlaylistStatus val) {
		// commit writes synchronously, so once setStatus returns, readStatus on another thread
		// sees the new value.
		final SharedPreferences prefs =
		 getSharedPreferences("com.EltaLio.Audio102646.PlaylistManager",
		  Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, val.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(
		 "com.EltaLio.Audio102646.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status_ = readStatus(ctx);
		// EXPANDING counts as loading, and isSaving below also counts it as saving, because an
		// expand can be followed by a save.
		return status_ == PlaylistStatus.LOADING ||
		       status_ == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status_ = readStatus(ctx);
		return status_ == PlaylistStatus.SAVING ||
		       status_ == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, and onCreate runs before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING so an in-progress save is not cut
		// short; the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING &&
		    null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();
		if ("com.EltaLio.Audio102646.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
			 "com.EltaLio.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always passes 0 for
			// no limit.
			final long maxAgeMillis = intent.getLongExtra(
			 "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
			 86400000L);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			/* Attempt to load a playlist from the given file. */
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancellation from any of the three sources outranks a successful load: the
			// playlist is dropped and never becomes current.
			if (cancelled ||
			    (null != loader && loader.isCancelled()) ||
				(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			/* On success, store the loaded playlist and announce it. */
			if (null != playlist) {
				/* Broadcast that the playlist has been loaded. */
				if (playlist != null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(
					 "com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_LOADED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					doneIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
					doneIntent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",
					 playlist.id);
					broadcaster.sendBroadcast(doneIntent);
				}	
			} else {
				/* On failure, broadcast that no playlist was loaded. */
				final Intent failIntent = new Intent();
				failIntent.setAction(
				 "com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason left by loadPlaylist, for example NOT_FOUND, STALE
				// or ERROR_LOADING.
				failIntent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
				failIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(failIntent);
			}
			return;
		} else if ("com.EltaLio.Audio102646.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist stored by an earlier LOAD or expand; with none, it ends
			// as ERROR_EXPANDING.
			Playlist playlist = getCurrentPlaylist();
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			// Each extra names a string array resource, and the four arrays are passed together to
			// addTracks.
			final int filesResId = intent.getIntExtra(
			 "com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
			 "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
			 "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(
			 "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = intent.getStringExtra(
			 "com.EltaLio.PlaylistManager.extra.FILENAME");
			// A save happens only when the flag is set and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(filename)) &&
			 intent.getBooleanExtra(
			 "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (null != playlist) {
				final Resources res = getResources();
				if (null != res) {
					expander = new Playlist.PlaylistBuilder(playlist.id,
					 playlist.title);
					if (expander == null) {
						expandedPlaylist = null;
					} else {
						final String [] files = res.getStringArray(filesResId);
						final String [] titles = res.getStringArray(titlesResId);
						final String [] descriptions = res.getStringArray(descriptionsResId);
						final String [] trackTypes = res.getStringArray(trackTypesResId);

						// The builder starts with only the id and title, so the remaining metadata
						// is copied across to keep it in the expanded playlist.
						expander.description = playlist.description;
						expander.ownerClassName = playlist.ownerClassName;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.language = playlist.language;

						/* Expand the current Playlist using the given resource
						 *  IDs to cross-reference their content and store the
						 *  expanded version in memory.
						 */
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If onStartCommand cancelled the builder during addTracks or build, the result is
			// dropped and reported as CANCELLED_EXPANDING.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);

				/* Hand the expanded playlist to the audio service. */
				AudioService.onPlaylistExpanded(expandedPlaylist);

				/* Broadcast that the current playlist was expanded. */
				if (expandedPlaylist != null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(
					 "com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					doneIntent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",
					 expandedPlaylist.id);
					broadcaster.sendBroadcast(doneIntent);
				}

				/* Save the expanded playlist if requested to do so. */
				if (saveAfterExpanding) {
					// The save runs after EXPANDED was set, so the final persisted status is SAVED
					// or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		} else if ("com.EltaLio.Audio102646.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the static current playlist; savePlaylist then sets SAVING again or reports an
			// error for bad input.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(
			 "com.EltaLio.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		} else if ("com.EltaLio.Audio102646.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing is left to do here: onStartCommand has already acted on the CANCEL before
			// this intent reaches the worker queue.
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so cancelling here
		// takes effect during the running request instead of after it.
		if (intent != null &&
		    "com.EltaLio.Audio102646.PlaylistManager.action.CANCEL".equals(
		     intent.getAction())) {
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
