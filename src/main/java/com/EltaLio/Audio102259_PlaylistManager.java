/*
 * Runs playlist work on the IntentService worker thread: a load reads a playlist file and keeps it
 * only if it is young enough, an expand rebuilds the shared current playlist from string-array
 * resources named in the intent, and a save writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so static
 * helpers such as readStatus can answer from any context, and each outcome is reported by a local
 * broadcast. The static currentPlaylist links requests: a successful load or expansion replaces
 * it, and expand and save read it, so they need an earlier load or setCurrentPlaylist. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the active loader and
 * expander so the worker's checks see it.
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

public class Audio102259_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and request; while it is null, an expand ends in ERROR_EXPANDING
	 * and a save ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	// actions handled by this service
	private static final String ACTION_LOAD = "com.EltaLio.Audio102259.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.EltaLio.Audio102259.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.EltaLio.Audio102259.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.EltaLio.Audio102259.PlaylistManager.action.CANCEL";

    // extras on intents to and from this service
	   private static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or below turns off the age check in loadPlaylist; without this extra a load
	 * uses a limit of one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	   /**
	    * These resource-id extras name the string arrays read during expansion; a missing extra
	    * reads as id 0.
	    */
	   private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	   private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Built from getPrefix(), so the "com.EltaLio.Audio102259.PlaylistManager."
	 * prefix must match what receivers register for.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = com.EltaLio.Audio102259_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = com.EltaLio.Audio102259_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = com.EltaLio.Audio102259_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = com.EltaLio.Audio102259_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = com.EltaLio.Audio102259_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * Mirrored into shared preferences by setStatus; volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and builder of the request in progress, kept so onStartCommand and onDestroy can
	 * cancel them from the main thread; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcaster;
	
	public Audio102259_PlaylistManager() {
		super("Audio102259_PlaylistManager");		
	}

	/**
	 * A max age of zero makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio102259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the read playlist only if the load succeeded and was not cancelled; otherwise
	 * returns null with the reason left in status, or with status still LOADING when the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with maxAgeMillis 86,400,000 (one day), a file stamped two
						// hours before the start has age 7,200,000 and is read; a timestamp later
						// than the start gives a negative age, which is rejected as STALE.
						long age = startTime - loader.timestamp;
						if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
							loadedPlaylist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
		
                            // make the loaded playlist available to the AudioService
							AudioService.onPlaylistLoaded(loadedPlaylist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}				
			} catch (FileNotFoundException e) {
				// This handler sits before the IOException one because FileNotFoundException is
				// its subclass, so a missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}		

	/**
	 * Reads the status that setStatus persisted, so other components can ask without a running
	 * service; returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException
	 * if the stored name is no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = appContext.getSharedPreferences("com.EltaLio.Audio102259.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.EltaLio.Audio102259.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio102259_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes through a loader that wraps the playlist; a null playlist, a null or empty filename,
	 * or an IOException ends in ERROR_SAVING with an error broadcast, while success ends in SAVED
	 * with a saved broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final boolean badFilename = (filename == null) || "".equals(filename);
		PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null) {
			if (!badFilename) {
				this.setStatus(PlaylistStatus.SAVING);		
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						// write the playlist held by this loader to the given file
						loader.save(this, filename);
						saveStatus = PlaylistStatus.SAVED;
						this.setStatus(saveStatus);
						this.broadcastSaved(filename);
						return; //<======================================== return on success
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		this.setStatus(saveStatus);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		this.saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Uses the same preference file and STATUS key that readStatus reads, storing the enum name so
	 * valueOf can restore it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
				this.getSharedPreferences("com.EltaLio.Audio102259.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failing status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus status = Audio102259_PlaylistManager.readStatus(appContext);
		return (status == PlaylistStatus.EXPANDING);
	}
	
static boolean isLoadingOrExpanding(ContextWrapper appContext) {
	PlaylistStatus status = readStatus(appContext);
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper appContext) {
PlaylistStatus status = readStatus(appContext);
return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish its write; one that is still loading is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				final boolean badFilename = (filename == null) || "".equals(filename);
				if (!badFilename) {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
					// A cancel intent, a cancelled loader or a cancelled expander turns the result
					// into CANCELLED_LOADING, even when a playlist was read.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // Only a loaded playlist replaces the shared current one.
					            Audio102259_PlaylistManager.currentPlaylist = loadedPlaylist;
					            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					            this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the FRESH-failing reason that loadPlaylist stored: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {				
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The rebuilt playlist keeps the id and title of this shared current playlist.
				final Playlist contractedPlaylist = Audio102259_PlaylistManager.currentPlaylist;
                String playlistId = null;
				if (contractedPlaylist != null) {
                    playlistId = contractedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as present here; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean haveFilename = !("".equals(filename));
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && haveFilename;
					// A cancel that arrived before building starts ends the request here.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						this.broadcastError(null, contractedPlaylist.id);
						return;
					} else if (contractedPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(contractedPlaylist.id, contractedPlaylist.title);
							if (this.expander != null) {
								// string arrays from the resources named in the intent
								String[] filenamesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
	                            String[] trackTypesArray = res.getStringArray(typesResId);
	                                
	                            // start from the old, contracted playlist's data, then expand the parallel arrays
	                            this.expander.folder = contractedPlaylist.folder;
	                            this.expander.description = contractedPlaylist.description;
	                            this.expander.ownerClassName = contractedPlaylist.ownerClassName;
	                            this.expander.author = contractedPlaylist.author;
	                            this.expander.category = contractedPlaylist.category;
								expandedPlaylist = this.expander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();		
							}
						}							
					}											
					// Checked before the result, so a cancel during building wins even if build
					// returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						this.broadcastError(null, playlistId);
						return; // <-------------- RETURN IF CANCELLED
					} else if (expandedPlaylist != null) {
						// EXPANDED is set before the broadcast and any save, which then moves
						// status on to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						// hand the expanded playlist to the AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist here means a later save writes the
                            // expanded version.
                            Audio102259_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}					
				} else {
                    // no current playlist to expand, report an error status
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its inputs pass; with no current playlist or
				// no filename it moves status straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio102259_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the intent still goes to super and later reaches onHandleIntent, where
		// it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
