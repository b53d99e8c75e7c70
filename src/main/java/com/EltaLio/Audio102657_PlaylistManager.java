/*
 * Runs as a background queue worker that loads a playlist from a named file, expands the current
 * playlist with tracks from string-array resources, or saves it, handling one request at a time.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static query helpers can read progress from any ContextWrapper. The last loaded or expanded
 * playlist sits in a static field, which the save and expand actions read. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel request arriving through
 * onStartCommand marks the running loader or builder as cancelled.
 */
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists of
 * audio/video tracks asynchronously.
 */
public class Audio102657_PlaylistManager extends IntentService {
	/**
	 * Action names matched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD	  = "com.EltaLio.Audio102657.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.EltaLio.Audio102657.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.EltaLio.Audio102657.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.EltaLio.Audio102657.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent through broadcastManager, each with CATEGORY_DEFAULT
	 * added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED    = "com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED     = "com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR              = "com.EltaLio.Audio102657.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys; FILENAME is used both on incoming intents and on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME				 = "com.EltaLio.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS		 = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_EXTRA_STATUS		 = "com.EltaLio.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_EXTRA_PLAYLIST_ID  = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID			 = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			 = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	 = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	 = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; they let a cancel request reach the job in progress.
	 */
	private volatile Playlist.PlaylistLoader  loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean 			   cancelled = false;

	/**
	 * Set in onCreate, and every broadcast helper dereferences it, so none of them may run before
	 * onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a service instance; filled by a successful load or expand and read by
	 * save and expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status that setStatus also persists to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Standard constructor */
	public Audio102657_PlaylistManager() {
		super("Audio102657_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio102657_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	///////

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel on the main thread can mark it while load
		// runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load starts, so the age is measured against the moment the request
				// began.
				final long timestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load leaves the status untouched here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// the loader's date is not valid, so return no playlist
					playlist = null;
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with maxAgeMillis 86400000: a loader timestamp 3600000 ms before now
					// gives age 3600000, in range, so the playlist is read; an age of 90000000 or
					// a timestamp in the future (negative age) gives STALE.
					final long age = timestamp - this.loader.timestamp;
					if (maxAgeMillis > 0 &&
					    (age < 0 || age > maxAgeMillis)) { // check for bad timestamp and old playlist
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after read returns, and AudioService is told after
						// that.
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException ex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextwrapper) {
		// Reads the persisted status, so it works without a running service; UNKNOWN when nothing
		// is stored. A stored string that is not a constant name makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextwrapper.getSharedPreferences("com.EltaLio.Audio102657.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Same text as the start of the action and broadcast names, followed by a dot.
	 */
	public static String getPrefix() {
		return "com.EltaLio.Audio102657.PlaylistManager.";
	}

	/**
	 * Lets other code install the playlist that later SAVE and EXPAND requests use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio102657_PlaylistManager.currentPlaylist = playlist;
	}

	////////

	private void savePlaylist(final Playlist pl, final String filename) {
		// Null or empty input is reported as ERROR_SAVING before any loader is created.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so onDestroy sees it; onDestroy does not cancel the loader
		// while status is SAVING.
		this.loader = new Playlist.PlaylistLoader(pl);
		if (this.loader == null) {
			return;
		} else {
			try {
				this.loader.save(this, filename);
				// Success returns here; leaving the try means an IOException, which falls through
				// to the error report below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		// Field and preferences are updated together so in-process checks and the static queries
		// agree.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences("com.EltaLio.Audio102657.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a status read afterwards
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; callers set the status before calling
		// this.
		intent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Handle actions available to the service */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))  {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000 /*24 * 60 * 60 * 1000*/);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that did load is still reported
					// as CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						  (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							Audio102657_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status carried here is whatever loadPlaylist set, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action))  {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on a prior load or setCurrentPlaylist; with none, the else
				// branch reports ERROR_EXPANDING with no id.
				final Playlist oldPlaylist = Audio102657_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					// Each resource id defaults to 0 when its extra is absent.
					final int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before the builder exists ends the request here and
					// keeps the old playlist current.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Id and title go to the constructor; the lines below copy the
							// remaining metadata so only the track list grows.
							this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(files_resId);
								final String[] titles = resources.getStringArray(titles_resId);
								final String[] descriptions = resources.getStringArray(descriptions_resId);
								final String[] track_types = resources.getStringArray(track_types_resId);

								this.expander.description = oldPlaylist.description;
								this.expander.ownerClassName = oldPlaylist.ownerClassName;
								this.expander.language = oldPlaylist.language;
								this.expander.category = oldPlaylist.category;
								this.expander.author = oldPlaylist.author;

								// The four arrays are passed in matching order; build yields the
								// expanded playlist.
								playlist = this.expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A builder cancelled mid-build reports CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, and only
						// after the status is set to EXPANDED.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist so later SAVE requests store the
							// expanded version.
							Audio102657_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))  {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, from an earlier
				// load, expand or setCurrentPlaylist.
				savePlaylist(Audio102657_PlaylistManager.currentPlaylist,
				             intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))  {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Like the two helpers below, reads the persisted status, which can outlast the service that
	 * wrote it.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextwrapper) {
		final PlaylistStatus status = getStatus(contextwrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextwrapper) {
		final PlaylistStatus status = getStatus(contextwrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return Audio102657_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this manager are delivered only to receivers inside the app process.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is under way, letting the save
		// finish; an active builder is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))  {
				// onStartCommand runs on the main thread as the intent arrives, so the cancel
				// reaches the current job instead of waiting in the queue behind it.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The superclass call still queues the intent, and the CANCEL branch of onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
