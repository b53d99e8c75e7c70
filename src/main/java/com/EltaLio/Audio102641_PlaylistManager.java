/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus helpers can be queried from elsewhere without a service instance. A successful
 * load or expand replaces the static currentPlaylist, which a later expand reads as its base and a
 * later save writes out. Cancel requests act in onStartCommand on the main thread, flagging the
 * running loader or builder so the worker sees the cancellation once its current step returns.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102641_PlaylistManager extends IntentService
{
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives each service instance, which IntentService stops once its queue is
   * empty, and is shared with callers of getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirror of the last status written by setStatus; broadcastError reads it, so a status must be
	 * set before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset within this instance, so every later load or
	 * expand handled by it reports cancellation.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Names the private preferences file that saveStatus writes and the static getStatus reads.
	 */
	public static final String PREFS_NAME = "com.EltaLio.Audio102641.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	public static final String ACTION_CANCEL = Audio102641_PlaylistManager.getPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = Audio102641_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public static final String ACTION_EXPAND = Audio102641_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = Audio102641_PlaylistManager.getPrefix() + "action.SAVE";
  public static final String PLAYLIST_LOADED = Audio102641_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = Audio102641_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = Audio102641_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = Audio102641_PlaylistManager.getPrefix() + "broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED = Audio102641_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
        
  public Audio102641_PlaylistManager()
	{
		super("Audio102641_PlaylistManager");
	}

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a saved
   * playlist is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio102641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
				
	/**
	 * Uses a new PlaylistLoader, kept in the field so a cancel can reach it, and returns the
	 * playlist only when loading neither failed nor was cancelled and the data is fresh enough;
	 * other outcomes return null and leave the reason in the status.
	 */
	private	Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		//create a new loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			//load the playlist
			try
			{
				// The clock is read before load, so the age is measured from when the request
				// started rather than from when loading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
			
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long ageMillis = now - loader.timestamp;
					
					// With the default max age of 86,400,000 ms, a timestamp 25 hours old gives
					// ageMillis 90,000,000, which is larger, so STALE is set and null returned; a
					// timestamp in the future gives a negative age and is treated as stale too.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					//build the playlist
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);

          // AudioService is told before onHandleIntent makes the playlist current and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
					// replace with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, so listeners can tell NOT_FOUND from
				// ERROR_LOADING through the status extra.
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
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(Audio102641_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if( prefs.contains(STATUS_PREF)) {
				String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return "com.EltaLio.Audio102641.PlaylistManager.";
	}

  static void setCurrentPlaylist(Playlist playlist) {
    Audio102641_PlaylistManager.currentPlaylist = playlist;
  }

	/**
	 * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
					
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the persisted preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String prefName, PlaylistStatus statusToSave) 
	{
		SharedPreferences prefs = this.getSharedPreferences(Audio102641_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(prefName, statusToSave.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current field value, which is why each caller sets its error
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
    intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

  /**
   * These helpers read the persisted status, so any caller with a ContextWrapper can ask them even
   * when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
  @Override
  public void onCreate()
	{
		super.onCreate();
    // Created here, before any intent reaches onHandleIntent, because every broadcast method sends
    // through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
			
  /**
   * While a save is in progress the loader is not flagged as cancelled; the builder is cancelled
   * whatever the status.
   */
  @Override
  public void onDestroy()
	{
		//if not saving, cancel the loader
		if (status != PlaylistStatus.SAVING)
		{
			//if loading, cancel it
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		//if builder loading or building, cancel it
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}
	
  /**
   * Runs on the IntentService worker thread, one intent at a time in arrival order, so a queued
   * load, expand and save run in turn and each sees the currentPlaylist left by the one before.
   */
  @Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 hours, and 0 disables the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio102641_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// A cancellation seen after loading overrides success: even a playlist that
					// loaded is dropped and reported as CANCELLED_LOADING.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((builder == null) || (!builder.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// Reached when loadPlaylist returned null without a cancellation, as
							// with STALE or NOT_FOUND; the status extra tells listeners the
							// reason.
							Intent broadcast = new Intent();
              broadcast.setAction(Audio102641_PlaylistManager.PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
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
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The expansion starts from whatever playlist the last load or expand made
				// current; with none it fails at once with ERROR_EXPANDING.
				final Playlist original = currentPlaylist;
				
				String playlistId = null;
				if (original != null)
					playlistId = original.id;
				else
				{
					//broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
						
					broadcastError(null, playlistId);
						
					return;
				}
				
				//parse intent
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				//if playlist has been cancelled, report it
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
					broadcastError(null, playlistId);
					return;
				}
				//expand the playlist
				else if (original != null)
				{
					//get the app's resources
					Resources res = this.getResources();
					if (res != null)
					{
						//initialize the playlist builder
						builder = new Playlist.PlaylistBuilder(original.id, original.title);
						if (builder != null)
						{
							//expand the playlist
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							// The builder starts from the current playlist's id and title only;
							// the tracks come from the arrays in resources.
							builder.description = original.description;
							builder.ownerClassName = original.ownerClassName;
							builder.author = original.author;
							builder.category = original.category;
							builder.language = original.language;
							// builder stays in the field after build, so the cancellation check
							// below and onDestroy can inspect it.
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				//if playlist has been cancelled, clean up
				if ((builder != null) && (builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
					broadcastError(null, playlistId);
						
					return;
				}
				
				//broadcast playlist changed and expanded
				if (playlist != null)
				{
					// Order here: status and AudioService are updated, then currentPlaylist is
					// replaced and PLAYLIST_EXPANDED sent, and only then does the optional save
					// run, setting its own SAVING and SAVED or ERROR_SAVING status.
					setStatus(PlaylistStatus.EXPANDED);
					
          AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
					}
					
					if (save)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
						
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Read when this intent is handled, so the save writes out whatever an earlier
				// queued load or expand left current.
				final Playlist currentPlaylist = Audio102641_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as the intent arrives, before it is queued, so a cancel takes effect
	 * while the worker is still busy with an earlier intent instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (builder != null)
				builder.cancel();
			
			// stopSelf leads to onDestroy, which flags the loader and builder again; the cancel
			// intent still goes to super.onStartCommand, and onHandleIntent does nothing for it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
