/*
 * Runs playlist load, expand and save requests one at a time on a background worker, fed by start
 * intents, and reports each outcome through local broadcasts. A load reads a saved playlist file,
 * checks its age, and stores the result in the static current playlist. An expand builds a new
 * playlist from that current one plus string-array resources and may then save it, while a save
 * writes the current playlist to a file. Every state change goes through setStatus, which also
 * persists it to shared preferences so other components can query it through readStatus. A cancel
 * intent is handled on the main thread and flags the running loader or builder.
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

public class Audio102656_PlaylistManager extends IntentService {
	private static final String KEY_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	private static final String KEY_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	private static final String KEY_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = "com.EltaLio.Audio102656.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.EltaLio.Audio102656.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.EltaLio.Audio102656.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.EltaLio.Audio102656.PlaylistManager.action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED = "com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = "com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = "com.EltaLio.Audio102656.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_PLAYLIST_MANAGER = "com.EltaLio.Audio102656.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so after a cancel, later load and expand requests in this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each load and each save, so a cancel or onDestroy acts on whichever loader ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives this service instance; expand and save read it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio102656_PlaylistManager() {
		super("Audio102656_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102656_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		// A max age of 0 tells loadPlaylist to accept a saved file of any age. An intent without
		// this extra gets the 24-hour default in onHandleIntent instead.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load starts, so time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the 24-hour limit of 86,400,000 ms and a file stamped 2 hours
					// earlier, age is 7,200,000 and the file is read. A timestamp later than now
					// gives a negative age and counts as STALE.
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null for a stale, missing, failed or cancelled file. A cancelled load leaves the
		// status at LOADING, which onHandleIntent then replaces with CANCELLED_LOADING.
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier request instead of waiting its
		// turn.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(KEY_FILENAME);
			// Without the extra, the age limit is 24 hours, that is 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel that arrived mid-load
				// reports CANCELLED_LOADING through BCAST_ERROR even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(KEY_STATUS, status.name());
					broadcastIntent.putExtra(KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// A null or empty filename fails at once; broadcastError then omits the filename
				// extra when it is null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			Playlist sourcePlaylist, expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already in currentPlaylist, from an earlier load, expand
			// or setCurrentPlaylist. Otherwise it ends as ERROR_EXPANDING with no filename or id
			// extra.
			sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				final String id = sourcePlaylist.id;
				// The four resource ids must name string arrays; a missing extra defaults to 0 and
				// is passed straight to getStringArray.
				final int filesResID = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				final int descResID = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				final int typesResID = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// A null filename still passes this check, so save can be true. savePlaylist then
				// rejects the null filename and broadcasts ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					expandedPlaylist = null;
					// Returns before building, so no expanded playlist is produced and the save
					// step is skipped.
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descResID);
							String[] trackTypes = resources.getStringArray(typesResID);
	
							// The expanded playlist keeps the source id, title, author, category,
							// description, owner class and language, while its tracks come from
							// the resource arrays.
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							expander.description = sourcePlaylist.description;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							expander.language = sourcePlaylist.language;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during addTracks or build is reported as
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, not the source one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as currentPlaylist, so a later
						// SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then either PLAYLIST_SAVED or an error.
					if (save) savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, or the filename is null or
			// empty, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader doing the save, so it is not marked
		// cancelled. In any other status, a running or pending load is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, so a cancel or onDestroy during the save reaches this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path. Every other way through, including an
				// IOException or invalid arguments, ends in ERROR_SAVING.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(final String filename, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set it first. For example, an empty
		// filename on LOAD sends STATUS "ERROR_LOADING" with no filename extra.
		broadcastIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is persisted, so readStatus in another component sees the latest step even
		// after this service stops.
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously on the worker thread, so the stored status is
        		// current before the next broadcast goes out.
        		editor.commit();
        	}
        }
	}

	public static String getActionPrefix() {
		// The prefix matches the action and broadcast names but not the extra keys, which start
		// with "com.EltaLio.PlaylistManager.extra.".
		return "com.EltaLio.Audio102656.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        // Without a stored status the result is UNKNOWN; a stored name is turned back into a
        // constant with valueOf.
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	// determine from preferences if playlist manager is expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// determine from preferences if the playlist manager is loading a playlist
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// determine from preferences if playlist manager is saving a playlist
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both this and isLoading return true for EXPANDING, so during an expand isExpanding,
		// isLoading and isSaving all return true.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist that the next expand or save request works on.
		currentPlaylist = playlist;
	}
}
