/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Progress is kept both in a field and in private shared
 * preferences, so other components can query it through readStatus and the isLoading, isExpanding
 * and isSaving checks. A successful load or expand publishes its playlist in a static slot, and
 * later expand and save requests read from that slot, so a load must succeed before expanding or
 * saving has anything to work on. Cancel requests skip the queue: onStartCommand flags the current
 * loader and builder at once, and the queued cancel intent itself does nothing.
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

public class Audio102604_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by all instances of the service; set by a successful load or expand
	 * and read by expand and save requests, null until one of those succeeds.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Holds the last value passed to setStatus; broadcasts read it so their status extra matches
	 * the persisted one.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and every save, so onDestroy and a cancel only reach the most recent
	 * one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only from onStartCommand and never reset in this class, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio102604_PlaylistManager()
	{
		super("Audio102604_PlaylistManager");
	}
	
	
	/* Static methods */
	
	static Intent createLoadIntent(Context ctx, String fileName) 
	{
		Intent postLoad = new Intent(
				PLAYLIST_MANAGER_ACTION_LOAD, 
				null, ctx, Audio102604_PlaylistManager.class);
		postLoad.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		// A max age of zero turns off the freshness check in loadPlaylist, so the stored playlist
		// is read however old it is.
		postLoad.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
		
		return postLoad;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = null;
		
		// Same preferences file and key that saveStatusPref writes to.
		SharedPreferences prefs = ctx.getSharedPreferences("com.EltaLio.Audio102604.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must be the name of a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			// Nothing stored yet reads as UNKNOWN.
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}
	
	
	/* Public static constants and enums */
	
	public static String getPrefix() { return "com.EltaLio.Audio102604.PlaylistManager."; };
	
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.EltaLio.Audio102604.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.EltaLio.Audio102604.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.EltaLio.Audio102604.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.EltaLio.Audio102604.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// The following are for the embedded EXPAND intent
	public final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	public final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	public final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_LOADED = "com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  
	
	public static final String PLAYLIST_MANAGER_BROADCAST_SAVED = "com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.EltaLio.Audio102604.PlaylistManager.broadcast.ERROR";
	
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
	

	/* Android methods */
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Broadcasts from this service stay inside the app's own process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
    	// A loader doing a save is left alone so the file write is not cut off; a load in progress
    	// is marked cancelled.
    	if (this.status != PlaylistStatus.SAVING) { 
	    	if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
	    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
	    	
    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
    		this.expander.cancel();
    	}

    	super.onDestroy();
    }


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
		
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, one day; createLoadIntent always
				// passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 
						86400000L);
				
				// Missing or empty file name gives ERROR_LOADING, and a null name is left out of
				// the error broadcast.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} 
				else 
				{
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns because a cancel arrives from the main
					// thread while the load blocks; a cancel wins even over a playlist that did
					// load.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} 
					else {
						if (playlist == null) 
						{
							// Null here means the file was stale, missing or failed, and the
							// status set in loadPlaylist tells the receiver which, e.g. STALE when
							// older than the max age.
							Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(Audio102604_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					    			
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio102604_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						} 
						else 
						{
							broadcastLoaded(playlist, fileName);
						}
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				String result = null;
				
				Playlist subjectPlaylist = getLoadedPlaylist();
				String playlistId = subjectPlaylist != null ? subjectPlaylist.id : null;
				Playlist expandedPlaylist = null;
						
				// Each id defaults to 0 when absent, and all four are passed to getStringArray
				// below, so each must name a string array resource.
				final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String destinationFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saving needs the save flag plus a destination other than the empty string; a
				// null destination passes this test and is then rejected inside savePlaylist with
				// ERROR_SAVING.
				final boolean alsoSave = !"".equals(destinationFileName) && 
						intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before this request started ends it at once, but only when
				// there is a playlist to expand; with none it falls through to ERROR_EXPANDING.
				if (cancelled && subjectPlaylist != null) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
				else if (subjectPlaylist == null) 
				{
					result = PLAYLIST_MANAGER_BROADCAST_ERROR;
				}
				else 
				{
					Resources r = this.getResources();
					
					if (r == null) 
					{
						result = PLAYLIST_MANAGER_BROADCAST_ERROR;
					} 
					else 
					{
						// Kept in the field so a cancel from onStartCommand can stop the build
						// while it runs; it starts from the loaded playlist's id and title, copies
						// its other metadata below, and is handed the four resource arrays through
						// addTracks.
						this.expander = new Playlist.PlaylistBuilder(subjectPlaylist.id, 
								                                subjectPlaylist.title);
						if (this.expander == null) {
							result = PLAYLIST_MANAGER_BROADCAST_ERROR;
						} 
						else 
						{
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							
							this.expander.description = subjectPlaylist.description;
							this.expander.ownerClassName = subjectPlaylist.ownerClassName;
							this.expander.category = subjectPlaylist.category;
							this.expander.author = subjectPlaylist.author;
							this.expander.language = subjectPlaylist.language;
							expandedPlaylist = this.expander.addTracks(files, 
									titles, descriptions, trackTypes).build();
							
							if (this.expander != null && this.expander.isCancelled()) 
							{
								result = PLAYLIST_MANAGER_BROADCAST_ERROR;;
							} 
							else if (expandedPlaylist != null) 
							{
								result = PLAYLIST_MANAGER_BROADCAST_EXPANDED;
							} 
							else 
							{
								result = PLAYLIST_MANAGER_BROADCAST_ERROR;
							}
						}
					}
				}
				
				// Outcome order: a cancelled builder wins, then a built playlist, otherwise
				// ERROR_EXPANDING; a built playlist that reaches here always has result EXPANDED,
				// since cancelled builds are caught first.
				if (subjectPlaylist != null && this.expander != null && this.expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; it is also published through
					// setLoadedPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (PLAYLIST_MANAGER_BROADCAST_EXPANDED.equals(result))
					{
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(Audio102604_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_EXPANDED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getLoadedPlaylist
						// get the expanded playlist.
						setLoadedPlaylist(expandedPlaylist);
				    	broadcastIntent.putExtra(Audio102604_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, 
				    			expandedPlaylist.id);
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (alsoSave) 
					{
						// Runs on the same worker thread, so status moves EXPANDED, SAVING, then
						// SAVED or ERROR_SAVING, each outcome with its own broadcast.
						this.savePlaylist(expandedPlaylist, destinationFileName);
					} 
				} 
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				
				// Saves whatever the last load or expand published; with nothing loaded this
				// reports ERROR_SAVING.
				this.savePlaylist(getLoadedPlaylist(), fileName);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
	 * which is why a cancel can reach work already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
                // The cancel intent is still passed to super below and queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

	
	// Internal methods
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		Playlist result = null;

		// Stored in the field before loading so a cancel or onDestroy can mark it while load
		// blocks.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taken before the load, so age is measured from when the request started.
				// Example: max age 86,400,000 and a timestamp 7,200,000 ms earlier give age
				// 7,200,000, within the limit, so FRESH; a timestamp later than now gives a
				// negative age and STALE unless max age is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A loader cancelled without failing sets no status here, leaving LOADING until
				// the caller's cancel check replaces it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
	
		// A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
				
			// Replaces the loader field; onDestroy skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					// Returning here skips the error path below, which every other route reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);		
	}
	
	private void setStatus(PlaylistStatus newStatus) 
	{
		// Set before the preference write so broadcasts sent next carry the new status name.
		status = newStatus;
		
		saveStatusPref("STATUS", newStatus);
	}
	
	private void broadcastError(String fileName, String playlistId) {

		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The status name tells receivers which failure or cancellation occurred; file name and id
    	// extras are added only when known.
    	broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
    	
    	if (fileName != null) {
    		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
    	}
    	
    	if (playlistId != null) {
    		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoaded(Playlist playlist, String fileName) {

		if (playlist != null) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio102604_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Published before sending, so a receiver can fetch the playlist through
		// getLoadedPlaylist.
		setLoadedPlaylist(playlist);
		
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, 
				playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(String fileName) {

		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio102604_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = 
			this.getSharedPreferences("com.EltaLio.Audio102604.PlaylistManager", 
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());			
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
}
