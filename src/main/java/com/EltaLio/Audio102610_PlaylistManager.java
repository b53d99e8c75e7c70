/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each stage records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so the static helpers such as readStatus
 * can query progress from any ContextWrapper without a service instance. A successful load or
 * expand replaces the static currentPlaylist, and later expand and save requests read it, so they
 * need an earlier load or setCurrentPlaylist to have anything to work on. A CANCEL intent is acted
 * on in onStartCommand on the main thread before it is queued, so it can flag and cancel the
 * loader or builder while another request is still running.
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

public class Audio102610_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names, exposed through getPackagePrefix.
	 */
	private static final String PACKAGE_PREFIX = "com.EltaLio.Audio102610.PlaylistManager.";
	// Extra keys use a prefix without the "Audio102610." part
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	
	/**
	 * Preference file and key for the last status; readStatus and writeStatus must agree on both,
	 * and the stored text must be a PlaylistStatus constant name because it is parsed with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.EltaLio.Audio102610.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * CANCEL is handled in onStartCommand; LOAD, EXPAND and SAVE are handled in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * every one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * String-array resource ids used by EXPAND; an absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Audio102610_PlaylistManager() {
		super("Audio102610_PlaylistManager");
	}
	
	public static String getPackagePrefix() { return PACKAGE_PREFIX; }
 
	/**
	 * Set in onCreate, which must run before any broadcast is sent.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND requests on the same
     * service instance also report as cancelled.
     */
    private volatile boolean cancelRequested;
	/**
	 * Hold the most recent loader and builder so that onStartCommand and onDestroy can cancel them
	 * from the main thread; savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives the service instance between requests and can be reached by the
	 * static helpers.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio102610_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio102610_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Audio102610_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra defaults to 86400000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio102610_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				final String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
		Audio102610_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs right away on the main thread, unlike onHandleIntent. The cancel path marks the loader
	 * by writing its state directly and stops the builder; super still queues the intent, which
	 * onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished load is cancelled, but a save in progress is left alone
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast omits
				// the file name when it is null.
				final boolean fileNameIsValid = (fileName != null && !"".equals(fileName));
				if (!fileNameIsValid) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMilliseconds);
                    // Checked after loadPlaylist returns, so cancellation overrides whatever
                    // status loadPlaylist set.
                    final boolean loadOrExpandCancelled
                            = (this.cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && expander.isCancelled()));
					if (loadOrExpandCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// read getCurrentPlaylist see the new playlist.
							Audio102610_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// The status extra carries the reason loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist toExpand = Audio102610_PlaylistManager.currentPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = toExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty-string test: with the save flag true it yields
					// true, and savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;

					// A pending cancel returns before any builder is created, so the expander
					// field keeps its earlier value.
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand == null) {
						expandedPlaylist = null;
					}
					else {
						final Resources res = getResources();
						if (res == null) {
							expandedPlaylist = null;
						}
						else {
							// Stored in the field before building so that a CANCEL or onDestroy
							// can stop it mid-build.
							expander = new Playlist.PlaylistBuilder(
									toExpand.id, toExpand.title);
							if (expander == null) {
								expandedPlaylist = null;
							}
							else {
								// The four arrays come from the resource ids in the intent; the
								// builder copies the remaining metadata from the current playlist.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = toExpand.author;
								expander.category = toExpand.category;
								expander.description = toExpand.description;
								expander.ownerClassName = toExpand.ownerClassName;
								expander.language = toExpand.language;
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					final boolean expandCancelled = (this.expander != null && expander.isCancelled());
					if (expandCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// AudioService is notified before currentPlaylist is replaced and before
						// the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						// The playlist passed here is the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio102610_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving moves the status on to SAVING, then to SAVED or ERROR_SAVING, so
						// the persisted status ends up as the save result, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid, and otherwise
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = Audio102610_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
    
	/**
	 * The field is updated first, then the preferences; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
    
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status name from the field, so callers set the status before calling this; null
	 * file names and ids are left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Needs a non-null playlist and a non-empty name; each failure path, including a caught
	 * IOException, falls through to ERROR_SAVING and an error broadcast. The loader wraps the
	 * playlist and writes it under the given file name.
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
		final boolean fileNameIsValid = (fileName != null && !"".equals(fileName));
		final boolean canSave = (toSave != null && fileNameIsValid);
		if (canSave) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns the playlist only when the status ends as FRESH; a cancel, failure, stale file,
	 * missing file or IOException returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
		}
		else {
			try {
				// The time is taken before the load so that slow I/O does not count toward the
				// file's age.
				final long nowInMilliseconds = System.currentTimeMillis();
				loader.load(this, fileName);
                final boolean cancelledOrFailed
                        = (loader.isCancelled() || loader.hasFailed());
                if (cancelledOrFailed) {
					// A cancel without a failure leaves the status at LOADING; onHandleIntent
					// detects the cancel and sets CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// A positive max age rejects playlists that are too old or dated in the future
					final long timeSinceLoadedInMilliseconds = nowInMilliseconds - loader.timestamp;
					// Example: with a max age of 86400000 and a file written 90000000 ms ago, the
					// result is STALE; a timestamp ahead of now gives a negative age and is also
					// STALE.
					if (maxAgeInMilliseconds > 0
							&& (timeSinceLoadedInMilliseconds < 0L
							|| timeSinceLoadedInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// This fires before onHandleIntent stores the playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
}
