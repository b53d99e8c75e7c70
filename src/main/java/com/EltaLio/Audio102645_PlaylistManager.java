/*
 * Runs playlist loading, expansion and saving as queued background work. Intents built with
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE are handled one at a time in onHandleIntent on the
 * IntentService worker thread. ACTION_CANCEL is acted on at once in onStartCommand on the main
 * thread. A load reads a file through a PlaylistLoader, checks its age and stores the result in
 * the static currentPlaylist; an expand rebuilds that playlist with tracks from string-array
 * resources and may then save it; a save writes currentPlaylist back through a PlaylistLoader.
 * Each step records a PlaylistStatus in a field and in shared preferences, so the static helpers
 * can read progress from any context, and reports its outcome as a local broadcast.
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

public class Audio102645_PlaylistManager extends IntentService {		
	
	/**
	 * The loader, the builder and the cancel flag are volatile because onStartCommand and
	 * onDestroy change them on the main thread while onHandleIntent may be running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by any ACTION_CANCEL and never cleared, so every later load or expand handled by this
	 * service instance reports a cancelled outcome.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the value stored under
	 * PREF_KEY_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared with the static accessors at the
	 * end of the class; the expand and save actions work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio102645_PlaylistManager() { super("Audio102645_PlaylistManager"); } // END Audio102645_PlaylistManager()
	
	private static final String ACTION_PREFIX = "com.EltaLio.Audio102645.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Each completion broadcast carries category DEFAULT; NOT_LOADED and ERROR broadcasts also
	 * carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String PREF_PREFIX = "com.EltaLio.Audio102645.PlaylistManager";
	
	/**
	 * 86,400,000 ms, which fits in an int, so the product does not overflow. It applies only when
	 * a load intent has no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
		
	/**
	 * Builds an explicit load request for this service with a max age of 0, which turns off the
	 * age check in loadPlaylist, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context packageContext, final String fName) {
		Intent intent = new Intent(ACTION_LOAD,	null, packageContext, Audio102645_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	} // END createLoadIntent()
	
	/**
	 * Returns the parsed playlist, or null when the file is missing (NOT_FOUND), failed or
	 * unreadable (ERROR_LOADING), too old (STALE) or cancelled. On success it sets FRESH and
	 * passes the playlist to AudioService.onPlaylistLoaded before returning. The loader is kept in
	 * the field so onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(final String fName, final long maxAgeMilliSecs) { // longish operation
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before the load, so a slow load does not add to the measured
				// age.
				final long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, fName);
				if ( !loader.isCancelled() && !loader.hasFailed() ) { // not cancelled
					final long ageMilliSecs = nowMilliSecs - loader.timestamp;
					// The playlist is accepted unless a positive max age is given and the age is
					// either negative or above that limit. Example: with a max age of 86,400,000
					// and a timestamp 172,800,000 ms before now, the age exceeds the limit, so the
					// status becomes STALE and null is returned. With a max age of 0, any age is
					// accepted.
					if ( !( maxAgeMilliSecs > 0 && ( ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs ) ) ) { // ok
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} // no need to reload
					else { // age beyond max
						setStatus(PlaylistStatus.STALE);
					} // playlist too old
				}
				else if ( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	} // END loadPlaylist()
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if ( settings != null && settings.contains(PREF_KEY_STATUS) ) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		} // status found
		return result;
	} // END readStatus()
	
	/**
	 * The status is read from preferences, so it can change on the worker thread right after this
	 * check.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = readStatus(ctxWrapper);
		return ( result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING );
	} // END isLoadingOrExpanding()
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = readStatus(ctxWrapper);
		return ( result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING );
	} // END isSavingOrExpanding()
	
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = readStatus(ctxWrapper);
		return ( result == PlaylistStatus.EXPANDING );
	} // END isExpanding()
		
	@Override	
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // END onCreate()
	
	/**
	 * A running or pending loader is marked cancelled unless a save is under way, because
	 * savePlaylist reuses the loader field for writing. A running or pending expander is cancelled
	 * in every case.
	 */
	@Override
	public void onDestroy() {
		if ( (status != PlaylistStatus.SAVING) && ( loader != null && ( loader.isRunning() || loader.isPending() ) ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel ASAP
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel(); // cancel ASAP
		}
		super.onDestroy();
	} // END onDestroy()
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always puts 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ( fName != null && !"".equals(fName) ) { // load playlist			
					Playlist playlist = loadPlaylist(fName, maxAgeMilliSecs);
					// Cancellation from any source, including an expander left over from an
					// earlier expand, wins over the result. A cancelled load is therefore reported
					// as an error even if a playlist was returned.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fName, null);
					} // cancelled
					else if (playlist == null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fName);
						broadcastManager.sendBroadcast(resultIntent);
					} // playlist not loaded
					else if ( playlist != null ) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see it.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, fName);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					} // playlist loaded
				} // specified fName exists
				else { // no file specified
					// A null or empty file name ends as ERROR_LOADING without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fName, null);
				}
			} // load playlist
			else if ( ACTION_EXPAND.equals(action) ) {
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already in currentPlaylist. Without one it ends as
				// ERROR_EXPANDING, with an error broadcast that carries no file name or id.
				Playlist playlistToExpand = currentPlaylist;
				if ( playlistToExpand != null ) {
					String fPlaylistId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for id 0, so all four extras are
					// required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name (extra absent) still uses
					// the flag, and savePlaylist then ends with ERROR_SAVING.
					saveAfterExpanding = ( "".equals(fName) ? ( false ) : ( intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) );
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} // cancelled
					else if ( playlistToExpand != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The builder starts from the current playlist's id and title and
							// copies its other metadata below, so the expanded playlist keeps the
							// same id, title and metadata.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if ( expander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.source = playlistToExpand.source;
								expander.category = playlistToExpand.category;
								expander.author = playlistToExpand.author;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							} // expander retrieved
						} // resources available
					} // playlist to expand found	
					// The builder can be cancelled from onStartCommand or onDestroy during
					// addTracks or build, and that outcome takes precedence over any result.
					if ( ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fPlaylistId);
					} // cancelled
					else if ( expandedPlaylist != null ) { // expansion successful
						// AudioService is notified before currentPlaylist is replaced and before
						// the broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is passed the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if ( expandedPlaylist != null ) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;						
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						} // expanded playlist still exists
						// Saving runs in this same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) { 
							savePlaylist(expandedPlaylist, fName);	
						}
					} // successful expansion
					else { // expansion requested but expanded playlist is null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fPlaylistId);
					} // unsuccessful expansion
				} // playlistToExpand found
				else { // no playlistToExpand found
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // no playlist to expand found
			} // expand playlist
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the intent is handled, not what
				// it held when the intent was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // save playlist
			else if ( ACTION_CANCEL.equals(action) ) {				
				// not used as cancelled handled in onStartCommand()
			}
		} // intent data available
	} // END onHandleIntent()
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) { // called before onHandleIntent
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( loader != null ) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if ( expander != null ) { expander.cancel(); }				
				stopSelf();
			}
		} // intent with data
		return super.onStartCommand(intent, flags, startId);
	} // END onStartCommand()
	
	/**
	 * Every change is written synchronously with commit, so the static readers see the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(PREF_KEY_STATUS, status);
	} // END setStatus()
	
	private void putStatusPreference(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )  {
				editor.putString(key, status.name());
				editor.commit();
			}
		} // preferences found
	} // END putStatusPreference()
	
	/**
	 * The playlist is wrapped in a new PlaylistLoader stored in the loader field, and onDestroy
	 * does not cancel it while the status is SAVING. A null playlist or a null or empty file name
	 * ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fName) { // longish operation
		if ( playlist == null || fName == null || "".equals(fName) ) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fName, null);
		} // nothing to save
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);					
			if ( loader == null ) { return; } // should never occur		
			else {
				try {
					loader.save(this, fName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fName);
				} catch ( IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fName, null);
				}
			}
		}
	} // END savePlaylist()
	
	/**
	 * Sends the current status with the file name and playlist id when they are given. Null values
	 * are left out, so receivers must allow for absent extras.
	 */
	private void broadcastError(final String fName, final String fPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if ( fName != null ) { resultIntent.putExtra(EXTRA_FILENAME, fName); }
		if ( fPlaylistId != null ) { resultIntent.putExtra(EXTRA_PLAYLIST_ID, fPlaylistId); }
		broadcastManager.sendBroadcast(resultIntent);
	} // END broadcastError()
		
	private void broadcastSaved(String fName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fName);		
		broadcastManager.sendBroadcast(resultIntent);
	} // END broadcastSaved()
	
	/**
	 * The static accessors share the in-process playlist with other components; setCurrentPlaylist
	 * lets a caller supply the playlist that expand and save work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // END getCurrentPlaylist()
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	} // END setCurrentPlaylist()
	
} // END Audio102645_PlaylistManager class
