/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches by action to loadPlaylist,
 * the expand branch or savePlaylist. Each step records its PlaylistStatus through setStatus, which
 * also persists it to shared preferences so the static isLoading, isExpanding and isSaving checks
 * can read it without a service instance. The static currentPlaylist hands results between
 * requests: a successful load or expand stores its playlist there, and expand and save read from
 * it. Cancel requests are caught in onStartCommand on the main thread, which flags the loader and
 * expander the worker is using.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EltaLio.Playlist.PlaylistBuilder;
import com.EltaLio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving playlists
 * in a background thread.
 */
public class Audio102644_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by static callers; replaced after a successful load or expand
	 * or through setCurrentPlaylist, and read as the source for expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onHandleIntent uses them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only a cancel request sets this and nothing resets it, so any later load or expand handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this name into EXTRA_STATUS, so setStatus
	 * must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio102644_PlaylistManager()
	{
		super("Audio102644_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; only an intent that lacks
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio102644_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Reads a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled while the read
		// is running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long loadTime = System.currentTimeMillis(); // this is for
															// checking the age
															// of the
															// playlist
				loader.load(this, filename);

				// An open that already finished or failed skips the read and returns null; a failed
				// open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) // don't need
																	// to read
																	// if it's
																	// already
																	// done
				{
					long age = loadTime - loader.timestamp;

					// Example: loadTime 100000 and timestamp 40000 give age 60000; with maxAge
					// 50000 the playlist is STALE, is not read, and null is returned. A negative
					// age, where the file's timestamp is later than now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent decides
						// whether to broadcast it or report cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file maps to NOT_FOUND and other I/O failures to ERROR_LOADING; either
				// way null is returned, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
				// status.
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

	/**
	 * Reads the status last persisted by setStatus under the "STATUS" key, or UNKNOWN when none
	 * was stored. The stored string must be a PlaylistStatus name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefix()
	{
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		// A null playlist, a null or empty filename, and an IOException all fall through to
		// ERROR_SAVING, because only the success path returns early.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return; // success
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves that extra out.
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a status check reading the preferences
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set it first; a null filename or playlist
	 * id just leaves that extra out.
	 */
	private void broadcastError(String filename, String playListId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playListId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}
	
	// Checks to see if a playlist is in the process of being expanded.
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Checks to see if a playlist is in the process of being loaded.
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getSavedStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Checks to see if a playlist is in the process of being saved.
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we are in the middle of a save, let it finish, otherwise cancel the loader.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander, if there is one currently in progress.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Note: these are called sequentially on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is validated, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which disables the age check; only intents lacking
				// the extra get this default.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);


					// A cancel flagged during the read wins over the result: the playlist is
					// dropped and CANCELLED_LOADING is broadcast even if the read succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(ACTION_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only this success path stores the result as the shared current
								// playlist that later expand and save requests use.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							// A null result covers stale, missing, failed and already-finished
							// loads; the status name tells receivers which.
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(localIntent);	
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a load must have succeeded
				// or setCurrentPlaylist been called first; otherwise ERROR_EXPANDING is broadcast
				// with no playlist id.
				Playlist source = currentPlaylist;
				Playlist playlist = null;

				if (source != null)
				{
					String playListId = source.id;
					// Each id defaults to 0 when absent; the four string arrays are looked up by
					// these ids, so the caller must supply valid array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					
					// A null filename also passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id); 
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
							
						if (resources != null)
						{
							// Kept in the field so a cancel request can stop the build; metadata
							// is copied from the source and the tracks come from the four resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = source.folder;
								expander.author = source.author;
								expander.category = source.category;
								expander.language = source.language;
								expander.ownerClassName = source.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after the build, so a cancelled build reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId); 
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This is passed the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
							
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						
						// Runs after the expanded broadcast in the same worker call, so the
						// persisted status moves from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (save) // save the playlist if the extra data says to
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander while onHandleIntent is still busy; super still
			// queues the cancel intent, and onHandleIntent ignores it.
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

		return(super.onStartCommand(intent, flags,  startId));
	}

	/**
	 * Action and broadcast names are built from PREFS_PREFIX and extras from EXTRA_PREFIX;
	 * PREFS_NAME is the preferences file that holds the persisted status.
	 */
	private static final String PREFS_PREFIX = "com.EltaLio.Audio102644.PlaylistManager.";
	private static final String PREFS_NAME = "com.EltaLio.Audio102644.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	public static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR = PREFS_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
