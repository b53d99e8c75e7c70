/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, can reject it as
 * too old, and stores the result in the static currentPlaylist. An expand builds a new playlist
 * from that one plus tracks from string-array resources, and may then save it. Each step records a
 * PlaylistStatus in a field and in shared preferences, which readStatus and its helpers poll.
 * Cancel requests act at once in onStartCommand, and the worker checks the cancel marks after each
 * load or expand.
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
 * IntentService hands queued intents one by one to onHandleIntent on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between those two threads.
 */
public class Audio102178_PlaylistManager extends IntentService
{
	private static final String INTENT_PREFIX = "com.EltaLio.Audio102178.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Will broadcast events related to the playlist, status, and errors.
	private LocalBroadcastManager broadcaster;
	// In order to write the status to the shared preferences
	private static final String PREFS_PLAYLIST_MANAGER = INTENT_PREFIX.substring(0, INTENT_PREFIX.length()-1);
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel request on the main thread; read by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance and is shared with the static getter and setter;
	 * it holds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	public static String actionPrefix()
	{
		return INTENT_PREFIX;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio102178_PlaylistManager()
	{
		super("Audio102178_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If still saving still finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** Handles one queued request on the worker thread. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String callingAction = intent.getAction();
			// Load the playlist
			if (ACTION_LOAD.equals(callingAction)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
				// sends 0, which turns the age check off.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxage);
					// A cancelled load reports an error instead of a result
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadFailedIntent);
					}
					else if (playlist != null){
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			// Add the audio files
			else if (ACTION_EXPAND.equals(callingAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps this request on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				Playlist lCurrentPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (lCurrentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String currentPlaylistId = lCurrentPlaylist.id;
					// Four string-array resource ids, one per track field, passed as they are to
					// getStringArray below; 0 is only the missing-extra default.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lCurrentPlaylist.id);
						return;
					}
					else if (lCurrentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] types = null;
							// The builder is stored in the field before addTracks, so a cancel
							// during the build can reach it; it keeps the current id and title,
							// and the metadata copied below keeps the playlist's identity.
							playlistExpander = new Playlist.PlaylistBuilder(lCurrentPlaylist.id, lCurrentPlaylist.title);
							if (playlistExpander != null) {
								// Retrieve the track info to add to the track list
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);
								playlistExpander.folder = lCurrentPlaylist.folder;
								playlistExpander.language = lCurrentPlaylist.language;
								playlistExpander.category = lCurrentPlaylist.category;
								playlistExpander.description = lCurrentPlaylist.description;
								playlistExpander.ownerClassName = lCurrentPlaylist.ownerClassName;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after build because onStartCommand may cancel the builder while
					// addTracks or build runs on this thread.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the expanded playlist.
						// currentPlaylist is replaced only on the next lines.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// The save runs only after listeners heard of the expansion, so a save
						// failure arrives later as a separate error broadcast.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			// The playlist must already exist
			else if (ACTION_SAVE.equals(callingAction)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist lCurrentPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lCurrentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(callingAction)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while a worker request is running; the cancel intent still goes to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)	{
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Returns the playlist only when loading succeeded, was not cancelled and passed the age
	 * check; otherwise returns null, with status set to STALE, ERROR_LOADING or NOT_FOUND except
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// With maxage 86,400,000, a file stamped 90,000,000 ms before now gives age
					// 90,000,000 and is STALE; a future timestamp gives a negative age and is also
					// STALE; maxage 0 always reads.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist lCurrentPlaylist, String filename)
	{
		if (lCurrentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the shared field; onDestroy leaves it running while status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(lCurrentPlaylist);
				if (playlistLoader == null) {
					return;
				}
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Every status change goes through here so the field and the stored copy match; broadcastError
	 * reads the field, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREFS_PLAYLIST_MANAGER_STATUS, status);
	}
	private void persistStatus(String name, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status is always sent; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playListId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * The maximum age of 0 makes the load read any existing file regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context activity, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, activity,
				Audio102178_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; the stored text comes from PlaylistStatus.name(),
	 * so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio102178_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio102178_PlaylistManager.PREFS_PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio102178_PlaylistManager.PREFS_PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * These helpers use the stored copy, so they answer without a running service and reflect the
	 * last status written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
