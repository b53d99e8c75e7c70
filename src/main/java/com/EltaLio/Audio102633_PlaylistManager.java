/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * picking the work from the intent's action, and reports each outcome to in-process receivers
 * through local broadcasts. Progress is kept both in the volatile status field and in a private
 * shared-preferences entry, so the static helpers such as readStatus can query it from any context
 * without a service instance. The static current playlist is shared state: a successful load or
 * expand replaces it, and expand and save both start from it, so unless setCurrentPlaylist is
 * called directly, a load must succeed before either has anything to work on. Cancel requests are
 * handled in onStartCommand on the calling thread, where they set flags that the worker checks
 * after loading or building.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102633_PlaylistManager extends IntentService
{
	private static final String PACKAGE = Audio102633_PlaylistManager.class.getPackage().getName();
	/**
	 * Serves as the prefix for every action and broadcast name, and also as the name of the
	 * shared-preferences file that holds the status.
	 */
	private static final String PLAYLIST_MANAGER = PACKAGE + ".Audio102633.PlaylistManager";
	/**
	 * Key of the single status entry inside that preferences file.
	 */
	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";

	public static final String BROADCAST_ERROR =
			PLAYLIST_MANAGER + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";

	// Extras use the package name without the "Audio102633" part.
	private static final String EXTRA_FILENAME =
			PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = 
			PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			PACKAGE + ".PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any single service instance and is shared by the whole process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Helper method to create an Intent that can be used to load the
	 * playlist with the given filename.
	 * @param context the context to be used for the intent.
	 * @param filename the filename of the playlist to load.
	 * @return the Intent to be used to start loading the playlist.
	 */
	static Intent createLoadIntent(final Context context,
	                               final String filename)
	{
		final Intent outIntent =
				new Intent(ACTION_LOAD, null, context,
				           Audio102633_PlaylistManager.class);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept a saved file of any age, because maxAgeMillisecs <= 0
		// skips the age check; without this extra, onHandleIntent would default to one day.
		outIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return outIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. The stored string must be a
	 * PlaylistStatus constant name, as saveStatus writes it, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(PLAYLIST_MANAGER,
				                             MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			final String statusName =
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist value)
	{
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER + ".";
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and on every save, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing resets this flag on the instance, so once a cancel arrives, every later load or
	 * expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	public Audio102633_PlaylistManager()
	{
		super("Audio102633_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, loader holds the playlist being written, so it is not marked cancelled;
		// only a running or pending load is stopped.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before any work so that isLoadingOrExpanding sees the load while it is still
				// in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					                    DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist =
							loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, and
					// CANCELLED_LOADING overwrites whatever status loadPlaylist set, FRESH
					// included.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null result here means STALE, NOT_FOUND or ERROR_LOADING; the status
						// name is sent so the receiver can tell these apart.
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
					else
					{
						if (playlist != null)
						{
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// A resource id left at the default 0 makes getStringArray throw
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still allows saving, which then reports the error.
					final boolean filenameSpecified = !"".equals(playlistFilename);
					boolean saveAfterExpanding =
					    (filenameSpecified &&
					     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Early exit before building; no expand result is broadcast in this case.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field rather than a local so onStartCommand and
							// onDestroy can cancel the build while it runs.
							expander =
									new Playlist.PlaylistBuilder(sourcePlaylist.id,
									                      sourcePlaylist.title);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);

								final String[] titles = resources.getStringArray(titlesResId);

								final String[] descriptions = resources.getStringArray(descriptionsResId);

								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.folder = sourcePlaylist.folder;
								expander.description = sourcePlaylist.description;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;

								// The built playlist keeps the source playlist's id and title,
								// plus the metadata copied just above, and takes its tracks from
								// the four resource arrays.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build returns, so a cancel that arrives mid-build discards the
					// result even if build produced one.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the expanded playlist, which becomes
						// current before the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if it is null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * The actual work of cancelling the loading or expanding is done in the
				 * onStartCommand() method.
				 */
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy. The intent is still passed to super and later reaches onHandleIntent, which
	 * does nothing with it. stopSelf asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on every path except an uncancelled, successful load that is fresh enough.
	 * Example: with maxAgeMillisecs of one day (86,400,000) and a timestamp 90,000,000 ms before
	 * now, age exceeds the limit, so the status becomes STALE and nothing is read. A negative age,
	 * meaning a timestamp after now, is also treated as stale unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING here and the caller
				// replaces it with CANCELLED_LOADING.
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						final long age = now - loader.timestamp;
						if (maxAgeMillisecs <= 0 ||
						    (age >= 0 && age <= maxAgeMillisecs))
						{
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService learns of the playlist before the caller broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
	                          final String filename)
	{
		// Both null and empty filenames are rejected, and a null playlist as well, all with the
		// same ERROR_SAVING broadcast.
		if (playlist == null ||
		    filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing; this is why onDestroy leaves loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus value)
	{
		status = value;
		saveStatus(STATUS, value);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the failure status before calling;
		// every caller in this class does.
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	private void saveStatus(final String name, final PlaylistStatus value)
	{
		final SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_MANAGER,
				                     MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
}
