package com.EltaLio;

import static com.EltaLio.PlaylistStatus.*;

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
 * Runs one intent at a time on a worker thread. Progress is kept in two places: the volatile
 * status field, and a SharedPreferences copy that static helpers read from other components.
 */
public class Audio102629_PlaylistManager extends IntentService
{
	/**
	 * True if this service has been requested to cancel loading or
	 * expanding the playlist. This field does not indicate whether
	 * this service is currently loading or expanding the playlist,
	 * or whether this service has finished loading or expanding the
	 * playlist.
	 */
	private volatile boolean			cancelled;
	/**
	 * The object used to load {@code loadedPlaylist}.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * The object used to expand {@code loadedPlaylist}.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * The playlist loaded by this service.
	 */
	private static Playlist		loadedPlaylist;
	/**
	 * The status of the operations performed by this service.
	 */
	private volatile PlaylistStatus					status					= PlaylistStatus.UNKNOWN;
	/**
	 * The {@link LocalBroadcastManager} that sends broadcasts from this service.
	 */
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * The prefix of the {@link Intent} extras used by this service.
	 */
	private static final String	PLAYLIST_MANAGER_NAME	= "com.EltaLio.PlaylistManager";
	/**
	 * The prefix of the actions used by this service.
	 */
	private static final String	ACTION_PREFIX			= "com.EltaLio.Audio102629.PlaylistManager.";
	/**
	 * The name of the worker thread of this service.
	 */
	private static final String	LOG_TAG					= "Audio102629_PlaylistManager";
	
	/*
	 * Playlist loading/expanding related extras.
	 */
	/**
	 * The {@link Intent} extra containing the path to a playlist.
	 */
	private static final String	EXTRA_FILENAME			= PLAYLIST_MANAGER_NAME + ".extra.FILENAME";
	/**
	 * The {@link Intent} extra containing the resource id of the String array
	 * with the filenames of the tracks in a playlist.
	 */
	private static final String	EXTRA_FILES_RES_ID		= PLAYLIST_MANAGER_NAME + ".extra.FILES_RES_ID";
	/**
	 * The {@link Intent} extra containing the resource id of the String array
	 * with the titles of the tracks in a playlist.
	 */
	private static final String	EXTRA_TITLES_RES_ID		= PLAYLIST_MANAGER_NAME + ".extra.TITLES_RES_ID";
	/**
	 * The {@link Intent} extra containing the resource id of the String array
	 * with the descriptions of the tracks in a playlist.
	 */
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= PLAYLIST_MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * The {@link Intent} extra containing the resource id of the String array
	 * with the types of the tracks in a playlist.
	 */
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= PLAYLIST_MANAGER_NAME + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * The {@link Intent} extra containing the maximum age of the playlist file.
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECS	= PLAYLIST_MANAGER_NAME + ".extra.MAX_AGE_MILLISECS";
	/**
	 * The {@link Intent} extra containing the playlist id.
	 */
	private static final String	EXTRA_PLAYLIST_ID		= PLAYLIST_MANAGER_NAME + ".extra.PLAYLIST_ID";
	/**
	 * The {@link Intent} extra containing the playlist status.
	 */
	private static final String	EXTRA_STATUS			= PLAYLIST_MANAGER_NAME + ".extra.STATUS";
	/**
	 * The {@link Intent} extra containing the boolean flag
	 * that determines whether the playlist is to be saved after expanding.
	 */
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= PLAYLIST_MANAGER_NAME + ".extra.SAVE_AFTER_EXPANDING";
	/*
	 * Broadcast related actions.
	 */
	/**
	 * The intent action that tells this service to load a playlist.
	 */
	private static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	/**
	 * The intent action that tells this service to expand a playlist.
	 */
	private static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	/**
	 * The intent action that tells this service to save a playlist.
	 */
	private static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	
	/**
	 * The intent action that tells this service to cancel the currently performed action.
	 */
	private static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	/**
	 * The intent action for the broadcast sent from this service to any interested listeners when a playlist is loaded.
	 */
	private static final String	BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * The intent action for the broadcast sent from this service to any interested listeners when a playlist is expanded.
	 */
	private static final String	BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The intent action for the broadcast sent from this service to any interested listeners when a playlist is saved.
	 */
	private static final String	BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * The intent action for the broadcast sent from this service to any interested listeners when a playlist is not loaded.
	 */
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The intent action for the broadcast sent from this service to any interested listeners when an error occurs.
	 */
	private static final String	BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	/*
	 * SharedPreferences related field.
	 */
	/**
	 * The name of the SharedPreferences file used by this service.
	 */
	private static final String	PREFS_NAME					= "com.EltaLio.Audio102629.PlaylistManager";
	/**
	 * The key used to persist the status of this object's actions.
	 */
	private static final String	PREF_STATUS					= "STATUS";
	
	/**
	 * Creates the intent that tells this service to load the
	 * playlist in {@code filename}, no matter what age it has.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component keeps the action inside this service and away from other apps.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102629_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist skip the staleness check. This overrides the
		// one-day default that onHandleIntent applies when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // TODO Define this constant
		return intent;
	}

	/**
	 * Creates a new instance with the default worker thread name.
	 */
	public Audio102629_PlaylistManager()
	{
		super(LOG_TAG);
	}

	/**
	 * @param filename
	 * @param maxAgeInMillis numbers larger than 0 establish a maximum
	 * age: if the local file is older than {@code maxAgeInMillis}
	 * (or its age is negative) the playlist is not loaded and the
	 * status is set to {@code STALE}. 0 or a negative value loads
	 * the local file no matter what age it has.
	 * @return the playlist loaded from the local file, or {@code null}
	 * if this service is cancelled, the file is stale or there is an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open() so that the file's age is measured from the
				// moment the request began.
				long currentTime = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled())
					if (!loader.hasFailed())
					{
						// Example: with a maxAgeInMillis of 86400000, a file stamped 90000000 ms
						// ago is skipped as STALE. A timestamp in the future also gives a negative
						// age and counts as stale.
						long fileAgeInMillis = currentTime - loader.timestamp;
						boolean skip =
							maxAgeInMillis > 0 &&
							(
								fileAgeInMillis < 0 ||
								fileAgeInMillis > maxAgeInMillis
							); 
						if (!skip)
						{
							playlist = loader.read(this);
							setStatus(FRESH);
							// This runs before the caller checks for cancellation, so AudioService
							// can receive a playlist even when the broadcast ends up reporting a
							// cancel.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
							setStatus(STALE);
					}
					else
						setStatus(ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass, and a
				// missing file needs its own NOT_FOUND status.
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last saved status of the actions
	 * performed by this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(PREF_STATUS))
			{
				// The contains() check guards this call, so the default is only a fallback.
				// valueOf throws if the stored name is not a PlaylistStatus constant.
				String statusStr = settings.getString(PREF_STATUS, status.name()); 
				status = PlaylistStatus.valueOf(statusStr);
			}
		return status;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any broadcast. The broadcast helpers dereference this field without a null
		// check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Unless the playlist is being saved, a running
		 * load is cancelled. A running expansion is
		 * cancelled too.
		 */
		if (
			status != SAVING &&
			loader != null
		)
		{
			// Marking the loader CANCELLED lets open() or readPlaylist() stop on their next check.
			if (loader.isRunning() ||
				loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			expander != null &&
			(
				expander.isRunning() ||
				expander.isPending()
			)
		)
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra given, the maximum age is one day (86400000 ms).
			long maxAgeInMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L
			);
			if (filename != null &&
				!"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename,
					maxAgeInMillis);
				// A cancel can reach this point through the flag or through either worker, so all
				// three are checked before reporting success.
				if (!cancelled &&
					(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(EXPANDING);
			boolean saveAfterExpanding = false;
			// The path where the playlist will be saved.
			String filename = null;
			Playlist playlist = null;
			// Taken into a local copy once, so a concurrent setLoadedPlaylist cannot swap the
			// playlist partway through the expansion.
			Playlist loaded = loadedPlaylist;
			String id = null;
			if (loaded != null)
			{
				id = loaded.id;
				// 0 is the fallback id. getStringArray would throw Resources.NotFoundException for
				// it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// The path where the playlist will be saved.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, but savePlaylist rejects it later and
				// reports ERROR_SAVING.
				saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled)
				{
					if (loaded != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.title = loaded.title;
								expander.author = loaded.author;
								expander.description = loaded.description;
								expander.ownerClassName = loaded.ownerClassName;
								expander.category = loaded.category;
								// Expand the playlist.
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}
				else
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
			}
			// The expander may have been cancelled from onStartCommand while build() was running,
			// so cancellation is checked before the result is trusted.
			if (loaded != null &&
				expander != null &&
				expander.isCancelled())
			{
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else 
			if (playlist != null)
			{
				setStatus(EXPANDED);
				// AudioService receives the expanded playlist, which the broadcast also stores
				// as loadedPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else
		if (ACTION_SAVE.equals(action))
		{
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio102629_PlaylistManager.loadedPlaylist, filename);
		}
		else
		if (ACTION_CANCEL.equals(action))
		{
		}
	}

	/** (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread, immediately and not in queue order, so it can
			// interrupt the intent currently being handled. That is why the fields it touches are
			// volatile.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf also triggers onDestroy, which cancels any pending work again unless a save
			// is in progress.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (
			playlist != null &&
			filename != null &&
			!"".equals(filename)
		)
		{
			setStatus(SAVING);
			// Reassigning loader means a later cancel or onDestroy will act on this save loader,
			// not on the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the shared ERROR_SAVING path below, which every other
					// exit reaches.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(ERROR_SAVING);
		// TODO Add more parameters that identify the error.
		broadcastError(filename, null);
	}

	/**
	 * @param status the {@link #status} to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status change is committed synchronously so that readStatus in other components
		// sees it right away.
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcasts the intent with the given {@code filename}.
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the loaded {@code playlist} and broadcasts its id
	 * together with the {@code filename} it was loaded from.
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers that call getLoadedPlaylist see the new
			// playlist.
			Audio102629_PlaylistManager.loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Keeps the expanded {@code playlist} and broadcasts its id.
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Audio102629_PlaylistManager.loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * @param playlistId the id of the playlist involved, or {@code null}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * @return the action prefix of the intents sent to
	 * this object.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio102629_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return status == LOADING ||
			status == EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return status == SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
}
