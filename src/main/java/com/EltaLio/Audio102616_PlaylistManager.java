/*
 * An IntentService that loads, expands and saves playlists, taking the requests one at a time on
 * its worker thread and reporting each outcome with a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * isLoading/isSaving/isExpanding helpers can read progress from other components. The static
 * currentPlaylist is set by the loaded and expanded broadcasts, and it is the input for
 * ACTION_EXPAND and ACTION_SAVE, so a load or setCurrentPlaylist must come first. Cancellation
 * arrives through onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio102616_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Serves as the prefix for action and broadcast names and also as the SharedPreferences file
	 * name used by saveStatus and getStatus, so changing it loses any stored status.
	 */
	private static final String PACKAGE = "com.EltaLio.Audio102616.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	
	/**
	 * SharedPreferences key under which setStatus stores the status enum's name().
	 */
	public static final String STATUS = "STATUS";
	
	/**
	 * Keep the latest worker objects so that onDestroy and ACTION_CANCEL, which run on the main
	 * thread, can cancel a job in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	
    // Playlist most recently loaded or expanded, shared with the rest of the app
    private static Playlist currentPlaylist = null;
    
    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

	public Audio102616_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio102616_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a load still in progress, unless a save is under way
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Cancels by writing the loader's state directly; the next isCancelled() check in
			// loadPlaylist or onHandleIntent then sees it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the current status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent handles queued
	 * intents one by one, so a cancel has to act here to reach a job that is already running. The
	 * super call still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		Playlist playlist = null;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the maximum age is 86400000 ms (24 hours); createLoadIntent
			// passes 0, which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			// A null or empty name fails at once; broadcastError leaves out the filename extra
			// when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns and overrides the result, even
				// when loadPlaylist has already returned a playlist and notified AudioService.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else { // playlist is null
					// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes into
					// the broadcast so that receivers can tell why nothing loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the shared currentPlaylist; if that is null, control skips to
			// the ERROR_EXPANDING branch with a null playlist id.
			Playlist skeletonPlaylist = currentPlaylist;
			String skeletonPlaylistId = null;
			Playlist expandedPlaylist = null;
			String filename = "";
			boolean saveAfterExpanding = false;

			if (skeletonPlaylist != null) {
				skeletonPlaylistId = skeletonPlaylist.id;
				// Each of the four extras defaults to 0, which is not a valid resource id, so
				// Resources.getStringArray throws for any extra that is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename still gets here because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletonPlaylist.id);
					return;
				} else {
					if (skeletonPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the skeleton's id and title and copies its other
							// metadata, then builds tracks from four parallel string arrays read
							// from resources.
							expander = new Playlist.PlaylistBuilder(
									skeletonPlaylist.id,
									skeletonPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(trackTypesResId);
								expander.author = skeletonPlaylist.author;
								expander.language = skeletonPlaylist.language;
								expander.description = skeletonPlaylist.description;
								expander.ownerClassName = skeletonPlaylist.ownerClassName;
								expander.category = skeletonPlaylist.category;
								Playlist.PlaylistBuilder builder = expander.addTracks(files, titles, descriptions, tracktypes);
								expandedPlaylist = builder.build();
							}
						}
					}
				}
			}

			// The expander may have been cancelled while it was building the playlist
			if (skeletonPlaylist != null && expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, skeletonPlaylistId);
				return;
			}
			
			// Order matters: the broadcast replaces currentPlaylist with the expanded playlist
			// before any save, and savePlaylist then overwrites EXPANDED with SAVING and then
			// SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service and the listeners receive the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, skeletonPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is shared at the time; if none has been set, savePlaylist
			// reports ERROR_SAVING.
			Playlist thisPlaylist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(thisPlaylist, filename);			
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}

	}

	/**
	 * Reuses the loader field for saving, so onDestroy sees SAVING and leaves this loader alone.
	 */
	private void savePlaylist(Playlist thisPlaylist, String filename) {
		if (thisPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(thisPlaylist);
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
	 * Takes the current time before loading and treats the result as stale when its timestamp is
	 * older than maxAgeMillisecs or lies in the future. For example, with a maximum of 86400000
	 * and a timestamp 90000000 ms old, the age exceeds the limit, so the method sets STALE and
	 * returns null. A maxAgeMillisecs of zero or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load leaves the playlist null without setting any status here.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0L || age > maxAgeMillisecs)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist is read only when fresh, and AudioService hears of it here,
					// before onHandleIntent sends the loaded broadcast.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// map to NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, newStatus.name());
			editor.commit();
		}
	}
	
	public static String getPrefix() {
		return PACKAGE + ".";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that names no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

		if (prefs == null) return status;

		if (prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Reports true during EXPANDING as well as LOADING; isSaving below also counts EXPANDING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing the loaded playlist here is what gives ACTION_EXPAND and ACTION_SAVE their
		// input.
		Audio102616_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when non-null, so receivers have to allow for either one being
		// absent.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the skeleton as the shared playlist.
		Audio102616_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio102616_PlaylistManager.class);
		intent.putExtra(Audio102616_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so a saved playlist loads whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
