/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping one playlist in a static field that other components read and replace. LOAD reads a file
 * into that field, EXPAND rebuilds it with tracks from four string-array resources named in the
 * intent, and SAVE writes it to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static is* queries can read progress without a reference to the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status. A
 * CANCEL intent is acted on in onStartCommand on the main thread, flagging and stopping any
 * running loader or expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio102630_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist. EXPAND
	 * and SAVE work on it, so a LOAD or setCurrentPlaylist must come first, or they end in
	 * ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static  Playlist              currentPlaylist = null;
	private         LocalBroadcastManager broadcaster     = null;
	/**
	 * The volatile fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder    expander        = null;
	private volatile Playlist.PlaylistLoader  loader          = null;
	private volatile PlaylistStatus       status          = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	public Audio102630_PlaylistManager() {
		super("Audio102630_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent whose max age is 0, which turns off the staleness check in
	 * loadPlaylist. Without this extra, onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent        playlistManagerIntent;
		playlistManagerIntent = new Intent(Audio102630_PlaylistManager.ACTION_LOAD, null, context, Audio102630_PlaylistManager.class);
		playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_FILENAME, filename);
		playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistManagerIntent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING); a cancel without failure leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist loadedPlaylist = null;
		// Stored in the field before loading, so onStartCommand or onDestroy can cancel it
		// mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before load runs, so age is measured from the start of this
				// request.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					boolean acceptLoaded = true;
					long diff = currentTimeMillis - this.loader.timestamp;
					// The age check applies only when maxAge is above 0. With the 24-hour default
					// of 86,400,000 ms, a file stamped 25 hours ago gives a diff of 90,000,000 and
					// is rejected as STALE. A stamp in the future gives a negative diff and is
					// rejected too.
					if (maxAgeInMilliSeconds > 0 && (diff < 0 || diff > maxAgeInMilliSeconds)) {
						acceptLoaded = false;
						this.setStatus(PlaylistStatus.STALE);
					}
					if (acceptLoaded) {
						// The listener is told here, before onHandleIntent checks for cancellation
						// or publishes the playlist in the static.
						loadedPlaylist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass. Reversing the order would not compile, and merging the two would lose
				// the NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status persisted by saveStatus, so it reflects the last step taken by any instance
	 * of this service. Returns UNKNOWN when nothing was ever written. The stored text is an enum
	 * name, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audio102630_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(Audio102630_PlaylistManager.STATUS) == true) {
				r = PlaylistStatus.valueOf(sp.getString(Audio102630_PlaylistManager.STATUS, r.name()));
			}
		}
		return r;
	}

	/**
	 * Prefix used only for the ACTION_ and BROADCAST_ names. The EXTRA_ keys are separate literals
	 * and do not change with it.
	 */
	public static String getPrefix() {
		return "com.EltaLio.Audio102630.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio102630_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Each of these ends in ERROR_SAVING plus an error broadcast carrying the filename: a null
	 * playlist, a null or empty filename, or an IOException from save. Only a completed save sets
	 * SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean done = false;
		if (playlistToSave != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					this.setStatus(PlaylistStatus.SAVING);
					// The loader wraps the playlist to write and is kept in the field; onDestroy
					// leaves it alone while status is SAVING.
					this.loader = new Playlist.PlaylistLoader(playlistToSave);
					if (this.loader != null) {
						try {
							this.loader.save(this, filename);
							this.setStatus(PlaylistStatus.SAVED);
							this.broadcastPlaylistSaved(filename);
							done = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (!done) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is mirrored to preferences so the static getStatus queries see it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Audio102630_PlaylistManager.STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistManagerIntent = new Intent();
		playlistManagerIntent.setAction(Audio102630_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(playlistManagerIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before the
	 * next step or broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(Audio102630_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers must call setStatus first. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistManagerIntent = new Intent();
		playlistManagerIntent.setAction(Audio102630_PlaylistManager.BROADCAST_ERROR);
		playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(playlistManagerIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio102630_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio102630_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, not a live service, so they answer even when no
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio102630_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio102630_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method relies on it being
		// non-null.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still running or pending is flagged CANCELLED unless a save is in
		// progress, so a file write is not cut short. The expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio102630_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a rejected request
				// moves through LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio102630_PlaylistManager.EXTRA_FILENAME);
				// A missing extra defaults to 24 hours in ms (24 × 60 × 60 × 1000 = 86,400,000).
				// createLoadIntent always sends 0 instead.
				long maxAgeInMilliSeconds = intent.getLongExtra(Audio102630_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeInMilliSeconds);
					// Cancellation wins over a result: a playlist that loaded before the cancel
					// arrived is dropped and reported as CANCELLED_LOADING.
					if ((this.cancelled == true) ||
							((this.loader != null) && (this.loader.isCancelled())) ||
							((this.expander != null) && (this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent playlistManagerIntent = new Intent();
							playlistManagerIntent.setAction(Audio102630_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get this playlist.
							Audio102630_PlaylistManager.currentPlaylist = loadedPlaylist;
							playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_FILENAME, filename);
							playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.broadcaster.sendBroadcast(playlistManagerIntent);
						}
					} else {
						// Here status already names the cause (STALE, NOT_FOUND or ERROR_LOADING),
						// and it travels in EXTRA_STATUS so receivers can tell the causes apart.
						Intent playlistManagerIntent = new Intent();
						playlistManagerIntent.setAction(Audio102630_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_STATUS, this.status.name());
						playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(playlistManagerIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio102630_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio102630_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					boolean done = false;
					boolean save = false;
					Playlist expandedPlaylist;
					// A cancel seen before expansion starts returns at once without building
					// anything.
					if (this.cancelled == true) {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else {
						expandedPlaylist = null;
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The builder starts from the current playlist's id and title, and
								// its other metadata is copied below; only the tracks come from
								// resources.
								this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null) {
									// Resource ids default to 0 when the extra is missing.
									int filesResId = intent.getIntExtra(Audio102630_PlaylistManager.EXTRA_FILES_RES_ID, 0);
									int titlesResId = intent.getIntExtra(Audio102630_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
									int descriptionsResId = intent.getIntExtra(Audio102630_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
									int trackTypesResId = intent.getIntExtra(Audio102630_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
									final String filename = intent.getStringExtra(Audio102630_PlaylistManager.EXTRA_FILENAME);
									// An empty filename forces save to false. A null filename does
									// not, and savePlaylist then rejects it with ERROR_SAVING.
									if ("".equals(filename) == false) {
										save = intent.getBooleanExtra(Audio102630_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
									}
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.description = currentPlaylist.description;
									this.expander.ownerClassName = currentPlaylist.ownerClassName;
									this.expander.author = currentPlaylist.author;
									this.expander.category = currentPlaylist.category;
									this.expander.language = currentPlaylist.language;
									expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during the build is checked before the result, so a built playlist
					// is discarded if the expander was cancelled.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The listener is told about the expanded playlist; the static is switched
						// to the expanded one only just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistManagerIntent = new Intent();
							playlistManagerIntent.setAction(Audio102630_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is switched before broadcasting so receivers read the
							// expanded playlist. Its id matches the old one, since the builder was
							// given currentPlaylist.id.
							Audio102630_PlaylistManager.currentPlaylist = expandedPlaylist;
							playlistManagerIntent.putExtra(Audio102630_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(playlistManagerIntent);
						}
						// Saving comes after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save == true) {
							final String filename = intent.getStringExtra(Audio102630_PlaylistManager.EXTRA_FILENAME);
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, neither a filename nor an id is known, so the
					// error broadcast carries only the status.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio102630_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist when its checks pass.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Audio102630_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio102630_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (Audio102630_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on its worker thread, so a CANCEL queued
		// there would wait behind the work it means to stop. It is acted on here, on the main
		// thread, and is then still passed to the queue, where onHandleIntent ignores it.
		if ((intent != null) && Audio102630_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel for a loader or expander still
			// running or pending.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The preferences file and key under which the status is stored.
	 */
	private static final String PREFS_NAME                                      = "com.EltaLio.Audio102630.PlaylistManager";
	private static final String STATUS                                          = "STATUS";

	public static final String ACTION_LOAD                                      = Audio102630_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND                                    = Audio102630_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE                                      = Audio102630_PlaylistManager.getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL                                    = Audio102630_PlaylistManager.getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED                        = Audio102630_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED                      = Audio102630_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED                         = Audio102630_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED                    = Audio102630_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR                                  = Audio102630_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys shared by intents sent to the service and by the broadcasts it sends back.
	 */
	public static final String EXTRA_FILENAME                                   = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID                               = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID                              = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID                        = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID                         = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID                                = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING                       = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                                     = "com.EltaLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS                          = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
