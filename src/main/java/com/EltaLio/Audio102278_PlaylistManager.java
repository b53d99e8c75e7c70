/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static is...() helpers can report progress from
 * any Context. Each request ends with a LocalBroadcastManager broadcast of success or error. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE then work from, so
 * both need an earlier LOAD or setCurrentPlaylist call. A CANCEL intent is caught in
 * onStartCommand on the main thread and marks the running loader or builder while the worker is
 * still busy.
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
 * Manages @see Playlist loading saving and expanding. This class provides a
 * call-back interface through a broadcast which sends a status
 * ({@link PlaylistStatus}) update on completion of its tasks.
 */
public class Audio102278_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Builder of the current EXPAND request, kept so onStartCommand and onDestroy can cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and not reset anywhere in this class; checked after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances: written after a successful LOAD or EXPAND, and read as the input of
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix-matches Intent actions targeted for the PlaylistManager
	 * broadcastReceiver.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name used here starts with this prefix; the extra keys use a
		// different prefix and do not match it.
		return "com.EltaLio.Audio102278.PlaylistManager.";
	}

	public Audio102278_PlaylistManager() {
		super(Audio102278_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Helper method to build an intent to tell this IntentService to load a
	 * playlist.
	 * 
	 * @param filename
	 *            The filename of the playlist to load.
	 * @return Intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.EltaLio.Audio102278.PlaylistManager.action.LOAD", null, context,
				Audio102278_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
		// old it is.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null whenever the file is not read: it is missing, stale, cancelled, failed or
	 * unreadable. The status records which of these happened, except for cancelled, where it
	 * keeps the caller's LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist result = null;

		// Stored in the field before loading starts, so a CANCEL arriving on the main thread can
		// mark this loader.
		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader != null) {
			try {
				// Taken before load runs, so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();				
				this.fileLoader.load(this, filename);
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					final long age = now - this.fileLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
					// the limit and the result is STALE; a timestamp after now makes age negative,
					// also STALE, unless maxAge is 0 or less, which accepts any age.
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                        // read Playlist next line may throw IOException
						result = this.fileLoader.read(this);
						// FRESH is set only after read succeeds; an IOException from read skips it
						// and ends in ERROR_LOADING.
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent updates currentPlaylist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.fileLoader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads PlaylistStatus saved in SharedPreferences
	 * 
	 * @param context
	 *            an @see android.content.Context .
	 * @return PlaylistStatus indicating the status of the last activity; or
	 *         PlaylistStatus.UNKNOWN if none is found.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final String PLAYLIST_STATUS_KEY = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Same preferences file and key that saveStatus writes.
		final SharedPreferences prefs = context.getSharedPreferences("com.EltaLio.Audio102278.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			String name = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text matches no
			// PlaylistStatus name.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * Records the current PlaylistStatus and saves it to SharedPreferences.
	 * 
	 * @param playlistStatus
	 *            the new status.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		// Persisting lets readStatus and the static is...() checks see the status from any
		// Context, without a reference to this service.
		saveStatus("STATUS", playlistStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = this.getSharedPreferences("com.EltaLio.Audio102278.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel now targets the save loader; onDestroy leaves it
			// alone while the status is SAVING.
			this.fileLoader = new Playlist.PlaylistLoader(playlist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here keeps the success path away from the error report below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input and on an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure happened, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any component and returns the last status
	 * written, even after this service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every broadcast path uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader or expander that is still busy, unless a save is in
		// progress.
		if (this.status != PlaylistStatus.SAVING && this.fileLoader != null
				&& (this.fileLoader.isRunning() || this.fileLoader.isPending())) {
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.EltaLio.Audio102278.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set first; a cancelled load leaves it in place until
				// CANCELLED_LOADING replaces it below.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
				// The one-day default (86400000 ms) applies only when the extra is absent;
				// buildLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {

					Playlist result = loadPlaylist(filename, maxAge);
					// Did we get cancelled whilst loading?
					if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							Audio102278_PlaylistManager.setCurrentPlaylist(result);

							broadcastIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", result.id);

							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
						// loadPlaylist, so receivers can tell why no playlist came back.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.EltaLio.Audio102278.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = Audio102278_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					final String playlistId = current.id;
					// Each resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which is not equal to "", so save can still be
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist result;
					// A CANCEL received before this point skips building; the check below then
					// sees CANCELLED_EXPANDING and does not report a second time.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						// Skip expanding
						result = null;
					} else if (current != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist so the built
								// playlist keeps it; only the tracks come from the four resource
								// arrays.
								this.expander.description = current.description;
								this.expander.ownerClassName = current.ownerClassName;
								this.expander.category = current.category;
								this.expander.author = current.author;

								this.expander.language = current.language;

								result = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// Did we get cancelled whilst expanding?
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when expanding was skipped.
					} else if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced with the expanded result just below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio102278_PlaylistManager.setCurrentPlaylist(result);
							broadcastIntent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves result directly, after currentPlaylist has been set to it; the
						// SAVED or ERROR_SAVING status then replaces EXPANDED.
						if (save) {
							this.savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.EltaLio.Audio102278.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist result = Audio102278_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
				this.savePlaylist(result, filename);
			} else if ("com.EltaLio.Audio102278.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
		// waiting in the queue behind the work it is meant to stop.
		if (intent != null
				&& "com.EltaLio.Audio102278.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// CANCEL is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
