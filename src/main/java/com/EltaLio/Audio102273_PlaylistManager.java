/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome through local broadcasts. The current playlist is
 * kept in a static field rather than in intents. A successful load stores it, expand reads it and
 * replaces it with a version filled with track data from string-array resources, and save writes
 * it to a file. Each status change goes through setStatus, which keeps the status both in a
 * volatile field and in shared preferences, so callers can query it through the static readStatus
 * helpers. A cancel request is handled in onStartCommand, ahead of the queue, by flagging the
 * running loader and builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio102273_PlaylistManager extends IntentService {
	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy, which
	 * run on the main thread, can flag it cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Builder of the current expansion, reachable from the main thread for cancellation in the
	 * same way.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written to preferences; broadcastError and onDestroy read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; a successful load or expansion writes it,
	 * as does setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate; every broadcast helper relies on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX =
			"com.EltaLio.Audio102273.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	/**
	 * The prefix without its trailing dot, giving the preferences file name
	 * "com.EltaLio.Audio102273.PlaylistManager".
	 */
	private static final String PREFS_NAME =
			getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Only the filename and playlist ID travel in these broadcasts; receivers get the playlist
	 * itself from getCurrentPlaylist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	// file location (file name)
	static final String EXTRA_FILENAME =
			"com.EltaLio.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted file age in milliseconds; 0 or a negative value turns the age check off.
	 */
	static final String EXTRA_MAX_AGE =
			"com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// playlist and tracklist info
	static final String EXTRA_PLAYLIST_ID =
			"com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * IDs of string-array resources that supply the files, titles, descriptions and track types
	 * added during expansion.
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// status
	static final String EXTRA_STATUS =
			"com.EltaLio.PlaylistManager.extra.STATUS";

	// specific actions
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name is used for the worker thread that IntentService creates.
	 */
	public Audio102273_PlaylistManager() {
		super("Audio102273_PlaylistManager");
	}

	// builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent myIntent = new Intent(ACTION_LOAD, null, ctx, Audio102273_PlaylistManager.class);
		myIntent.putExtra(EXTRA_FILENAME, filename);
		// Passes 0 explicitly, because a missing extra makes onHandleIntent use a one-day limit
		// instead.
		myIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return myIntent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is stale, missing, fails to load or the
	 * loader was cancelled; a cancelled load leaves the status at LOADING for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field before loading starts, so a cancel that arrives meanwhile can reach
		// this loader.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before the load, so the time the load itself takes does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled()
						&& !playlistIo.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
					// currentTime, fileAge is 90000000, which exceeds the limit, so the status
					// becomes STALE and null is returned.
					long fileAge = currentTime - playlistIo.timestamp;
					// a negative file age (file dated in the future, e.g. after
					// a clock change) is treated as stale as well
					if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis))) {
						// file too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The file is parsed only after the age check passes, and AudioService
						// gets the playlist before the caller sends its broadcast.
						result = playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch has to come before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects a subclass catch placed after its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; it needs only a context, so progress can
	 * be checked without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Hands in the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio102273_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		if ((playlist != null)
				&& (filename != null)
				&& !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					playlistSaved = true;
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					// we'll set the error status in code below
				}
			}
		}

		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * All status changes go through here so the field and the preferences copy stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent responseBroadcast = new Intent();
		responseBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		responseBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseBroadcast);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows
	 * reaches a receiver that calls readStatus.
	 */
	private void writeStatus(String pref, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(pref, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status name in the extras tells receivers which step failed or was cancelled; the
	 * filename and ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseBroadcast = new Intent();
		responseBroadcast.setAction(BROADCAST_ERROR);
		responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		responseBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they report the last written step even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because the broadcast helpers use it from onHandleIntent, which only runs
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel running playlist file operations unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isRunning()
						|| playlistIo.isPending()) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// cancel a running playlist expansion
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		// Cancellation happens before super.onDestroy, which stops the worker looper.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread once for each queued intent, in order, so load, expand and
		// save never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD an existing/cached playlist
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				// A missing or empty filename fails right away with ERROR_LOADING, before any
				// loader is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// LOAD an existing cached playlist
				Playlist playlist = loadPlaylist(filename, maxAge);

				// if cancelled, playlist may not be valid and we don't want to
				// broadcast a success message later
				if (cancelled
						|| (playlistIo != null && (playlistIo.isCancelled()))
						|| (expander != null && (expander.isCancelled()))) {
					// Checked after loadPlaylist because a cancel can arrive while it runs.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// notify receivers of that (don't just return)
					broadcastError(filename, null);
					return;
				}

				// Null here means stale, missing or failed, and the status in the extras tells
				// receivers which; STALE, for example, means the file exists but is too old.
				if (playlist == null) {
					// report that no playlist could be loaded
					Intent responseBroadcast = new Intent();
					responseBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					responseBroadcast.putExtra(EXTRA_STATUS, status.name());
					responseBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(responseBroadcast);
				}
				else {
					if (playlist != null) {
						Intent responseBroadcast = new Intent();
						responseBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// store playlist on static field in this IntentService
						// instead of including it in the Intent
						setCurrentPlaylist(playlist);
						// send playlist filename
						responseBroadcast.putExtra(EXTRA_FILENAME, filename);
						// just send playlist ID
						responseBroadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(responseBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist already stored by a prior LOAD or by setCurrentPlaylist,
				// because the intent carries only resource IDs.
				setStatus(PlaylistStatus.EXPANDING);
				// use the playlist to expand
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// expanding may take a long time
				// check for cancellation before/during expanding

				// resource info is required to update the playlist with track
				// titles
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four resource IDs are required: the 0 default is not a valid resource ID,
				// and getStringArray throws Resources.NotFoundException for it.
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				///////////////////////////////////////////////////////////////////////////////
				// EXPAND the playlist
				///////////////////////////////////////////////////////////////////////////////

				// init expandedPlaylist
				if (cancelled) {
					// Only the service-wide flag is checked here; a cancel that arrives during the
					// build is caught below through the builder.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if ((playlist != null)) {
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field before building so that onStartCommand or
						// onDestroy can cancel it mid-build.
						expander = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							// Copies the descriptive fields so the expanded playlist keeps the
							// original's metadata next to the new tracks.
							builder.description = playlist.description;
							builder.ownerClassName = playlist.ownerClassName;
							builder.category = playlist.category;
							builder.author = playlist.author;
							builder.language = playlist.language;
							// expand playlist with track data read from resources
							expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancelled builder takes priority over a built result, so a playlist finished
				// just as the cancel arrived is thrown away.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, as does the static field below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (playlist != null) {
						Intent responseBroadcast = new Intent();
						responseBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// store playlist on static field in this IntentService
						// instead of including it in the Intent
						setCurrentPlaylist(expandedPlaylist);
						// just send playlist ID
						responseBroadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(responseBroadcast);
					}
					// Saving runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING, and each step sends its own
					// broadcast.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// Reached when the resources were null or the build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A missing stored playlist or filename is reported by savePlaylist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// use the playlist to save
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// the cancel request is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
	 * effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// cancel running playlist file operations
				if (playlistIo != null) {
					// The loader checks this state through isCancelled in loadPlaylist and in the
					// LOAD branch.
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// cancel a running playlist expansion
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which stops the worker looper, so
				// intents still waiting in the queue are not handled.
				this.stopSelf();
			}
		}
		// super queues every intent, CANCEL included, and onHandleIntent ignores the CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
