/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome to local broadcast receivers. Every step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static readStatus helpers can check progress from any
 * context. A loaded or expanded playlist becomes the static currentPlaylist, which later expand
 * and save requests read. ACTION_CANCEL is caught in onStartCommand on the main thread, before it
 * is queued, and marks the running loader or expander as cancelled; the worker checks those marks
 * once the load or build returns.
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
 * As an IntentService, it handles queued intents one after another on a single worker thread.
 */
public class Audio102638_PlaylistManager extends IntentService {
	
	// One of these actions must be sent via an Intent,
	public static final String ACTION_LOAD = "com.EltaLio.Audio102638.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.EltaLio.Audio102638.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.EltaLio.Audio102638.PlaylistManager.action.CANCEL";
	
	// One of these broadcasts may be sent via a Local Broadcast Intent,
	// with the categories DEFAULT, and with one or more extras.
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
		"com.EltaLio.Audio102638.PlaylistManager.broadcast.ERROR";

	// Extras for the ACTION_ Intents
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit for a load: 0 or less turns the age check off, and an intent without this extra
	 * gets 24 hours, 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras for the BROADCAST_ Intents
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the PlaylistStatus name current when the not-loaded or error broadcast is built, so
	 * receivers can tell NOT_FOUND, STALE, ERROR_LOADING and the cancel states apart.
	 */
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	


	
	/**
	 * Obtained in onCreate; every broadcast goes through it, so they stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
	 * main thread, may mark it cancelled; savePlaylist reuses this field too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives any one service instance; set by the loaded and expanded intent
	 * builders and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by ACTION_CANCEL; nothing in this class clears it, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored value must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(
			PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
		if (null != statusPrefs && statusPrefs.contains("STATUS")) {
			String currentStatusString = statusPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(currentStatusString);
		}
		return currentStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || 
			currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
		currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builder for ACTION_EXPAND; volatile for the same main-thread cancel as loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	public static String getPrefix() {
		return "com.EltaLio.Audio102638.PlaylistManager.";
	}

	
	private static final String PLAYLIST_STATUS_PREFS = 
		"com.EltaLio.Audio102638.PlaylistManager";
	
	public Audio102638_PlaylistManager() {
		super("Audio102638_PlaylistManager");
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences statusPrefs = this.getSharedPreferences(
			PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
		if (null != statusPrefs) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit stores synchronously on the calling thread, which for setStatus is the
				// worker thread.
				editor.commit();
			}	
		}		
	}

	
	
	/**
	 * Sets max age 0, which skips the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, 
		String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
			Audio102638_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Filename and playlist id are attached only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}		

	
	/**
	 * Returns the playlist only when the loader ends without cancel or failure and the file is
	 * fresh enough; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or
	 * leaves the status unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Stored in the field before loading starts so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age counts from when this load began. Example: start 10,000, stored
					// timestamp 4,000, age 6,000; with a limit of 5,000 the result is STALE, with
					// 0 the check is skipped. A negative age, from a timestamp after the start, is
					// also STALE.
					long playlistAge = startTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	
	@Override
	public void onDestroy() {
		// Stop a running load, unless a save is under way.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expand is cancelled whatever the status, unlike the load above.
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Handles a load, expand, save or cancel request on the worker thread.
	 *
	 * @param intent an Intent with an action of ACTION_LOAD, ACTION_EXPAND,
	 * ACTION_SAVE or ACTION_CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a rejected request passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null != filename && !("".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, 
						maxAgeMillisecs);
					// Cancellation wins over any result: the flag from onStartCommand, the
					// loader's state, or a cancel left on the expander by an earlier expand in
					// this instance all give CANCELLED_LOADING.
					if (cancelled || (null != loader && loader.isCancelled()) 
						|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != loadedPlaylist) {
						// Building this intent also makes the loaded playlist the current one.
						Intent resultIntent = this.buildPlaylistLoadedIntent(filename, loadedPlaylist);
						broadcastManager.sendBroadcast(resultIntent);
					}
					else {
						// Not loaded: missing, too old or unreadable; the status extra tells which.
						Intent resultIntent = this.buildPlaylistNotLoadedIntent(filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setCurrentPlaylist does not change the
				// playlist being expanded.
				Playlist currPlaylist = currentPlaylist;
				String playlistId = null;
				if (null != currPlaylist) {
					playlistId = currPlaylist.id;
					// Each res-id extra names a string-array resource; the four arrays are passed
					// together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);					
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the save flag; a null filename passes
					// this test, for example, and savePlaylist then turns it into ERROR_SAVING.
					boolean writeToFlash = !("".equals(filename));
					writeToFlash = writeToFlash && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	
					// A cancel that arrived before building returns at once without creating a
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (null != currPlaylist) {
						Resources appResources = getResources();
						if (null != appResources) {
							// The builder keeps the current playlist's id and title and, below,
							// its description, owner class, author, category and language.
							expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
							if (null != expander) {
								final String[] fileNames = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypes = appResources.getStringArray(typesResId);
								expander.description = currPlaylist.description;
								expander.ownerClassName = currPlaylist.ownerClassName;
								expander.author = currPlaylist.author;
								expander.category = currPlaylist.category;
								expander.language = currPlaylist.language;
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may have been cancelled from the main thread while addTracks or
					// build ran.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist) {
						// Order: status, AudioService notice, broadcast, which also replaces
						// currentPlaylist, then the optional save.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent resultIntent = this.buildPlaylistExpandedIntent(
									expandedPlaylist);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (writeToFlash) {
							// Saving sends its own saved or error broadcast and moves the status
							// past EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist: a load or setCurrentPlaylist must come first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current when this intent is handled, not when it was sent.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	private static final String ACTION_EXPAND = 
		"com.EltaLio.Audio102638.PlaylistManager.action.EXPAND";


	private static final String EXTRA_FILES_RES_ID = 
		"com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currPlaylist) {
		currentPlaylist = currPlaylist;
	}

	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	/**
	 * Writes through a PlaylistLoader wrapping the playlist, which also replaces the loader field;
	 * while status is SAVING, onDestroy does not cancel it. A null playlist or a null or empty
	 * filename gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (null != p && null != filename && !("".equals(filename))) {
			// Filename has actually been set, so we will write to flash. 
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = p;
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {						
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio102638_PlaylistManager.EXTRA_FILENAME, filename); 
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it reaches work the worker
			// is busy with; stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	private Intent buildPlaylistNotLoadedIntent(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		return resultIntent;
	}


	private Intent buildPlaylistExpandedIntent(Playlist expandedPlaylist) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist becomes current before the broadcast is sent, so receivers calling
		// getCurrentPlaylist see it.
		Audio102638_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		return resultIntent;
	}

	private Intent buildPlaylistLoadedIntent(final String filename, Playlist loadedPlaylist) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio102638_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		return resultIntent;
	}
	
}
