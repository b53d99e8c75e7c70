/*
 * Runs playlist work one job at a time on an IntentService worker thread: loading a playlist file
 * and checking its age, building an expanded copy of the current playlist from string-array
 * resources, and saving a playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can read it through the static
 * helpers without a reference to this service. Results go out as local broadcasts, and their
 * status, filename and playlist id extras tell receivers what happened. The loaded or expanded
 * playlist is kept in a static field shared across instances. Cancel requests are handled in
 * onStartCommand so they can reach the loader or builder of the job that is running.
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

public class Audio102654_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX =
			"com.EltaLio.Audio102654.PlaylistManager.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";

	/**
	 * Package-visible keys that are read from incoming intents and also put on outgoing
	 * broadcasts; EXTRA_STATUS only ever carries a PlaylistStatus name.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Resource ids of the four string arrays that are passed together to
	 * PlaylistBuilder.addTracks; an absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * getSharedPreferences file name; PREFS_STATUS is the only key written there, and it holds the
	 * name of the last status set.
	 */
	private static final String PREFS_NAME = "com.EltaLio.Audio102654.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile. playlistLoader holds either the loader of the current load
	 * or the one wrapping a playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Being static, this field outlives a single service instance, and getCurrentPlaylist can read
	 * it without a service reference.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel arrives and never cleared in this class, so every later load or expand job
	 * in the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	public static final String BROADCAST_ACTION_PREFIX = 
			"com.EltaLio.Audio102654.PlaylistManager.broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public Audio102654_PlaylistManager() {
		super("Audio102654_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a playlist is being saved.

		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {      			
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, even while a save is running.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {      			
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread. IntentService runs onHandleIntent for one
			// queued intent at a time, so a cancel routed there would only run after the job it is
			// meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The superclass still queues the cancel intent, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent sendIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);							
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of the playlist file, 24 hours unless given
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty name reports ERROR_LOADING; a null name leaves the broadcast
				// without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// This check runs after loading because onStartCommand can set the flag or mark
				// the loader or builder while loadPlaylist runs. A cancelled builder counts as
				// well, since one cancel stops both.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					sendError(filename, null);
					return;
				}

				// Once cancellation is ruled out, a null result means loadPlaylist set STALE,
				// NOT_FOUND or ERROR_LOADING, and that name is sent in EXTRA_STATUS so receivers
				// can tell the cases apart.
				if (playlist == null) {
					sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(sendIntent);										
				}
				else {
					sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is stored before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist gets the new one.
					setCurrentPlaylist(playlist);
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(sendIntent);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
								
				Playlist newPlaylist = null;
				
				// Expanding works on whatever a previous load or expand left in the static field;
				// if that field is empty the job fails at once.
				Playlist tempPlaylist = getCurrentPlaylist();
				if (tempPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				final String playlistId = tempPlaylist.id;
				// All four array ids must be supplied, because an absent id reads as 0 and goes
				// straight to getStringArray.
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Only an explicitly empty name turns saving off here. A null name still lets the
				// flag through, and savePlaylist then reports ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				else {
					final Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before the arrays are read, so
						// onStartCommand or onDestroy can mark it cancelled while it works.
						playlistExpander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.title);
						if (playlistExpander != null) {
							// Load the track arrays from resources
							String [] arrayOfFilenames = res.getStringArray(FILES_RES_ID);
							String [] arrayOfTitles = res.getStringArray(TITLES_RES_ID);
							String [] arrayOfDescriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
							String [] arrayOfTrackTypes = res.getStringArray(TRACK_TYPES_RES_ID);

							// The new playlist keeps the id, title and descriptive fields of the
							// current one and takes its tracks from the four resource arrays.
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.description = tempPlaylist.description;
							expander.ownerClassName = tempPlaylist.ownerClassName;
							expander.author = tempPlaylist.author;
							expander.category = tempPlaylist.category;
							expander.language = tempPlaylist.language;

							newPlaylist = expander.addTracks(arrayOfFilenames, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
						}
					}
				}

				// A cancelled builder takes priority over any result: a playlist built just before
				// the cancel is dropped, and the current playlist stays.
				if (playlistExpander != null && playlistExpander.isCancelled()) {   
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					sendError(null, playlistId);
				}
				else {
					// A null here covers both a null Resources and a null result from build.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here before it replaces the current
						// playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(sendIntent);

						// The save runs on the same worker thread after the broadcast, so the
						// stored status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (SAVE_AFTER_EXPANDING) {
							savePlaylist(newPlaylist, FILENAME);
						}							
					}
					else {						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId); 
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and passes the age test; for a
	 * null result, status holds the reason. The timestamp is read after load, and read is called
	 * only once the age test passes.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// The loader is stored in the field before loading, so onStartCommand and onDestroy can
		// mark it cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before load, so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancel without a failure leaves the status unchanged; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
				else {
					long age = now - playlistLoader.timestamp;
					// A max age of 0 or less turns this test off. With the 24-hour default, a file
					// stamped 90,000,000 ms before now has an age of 90,000,000, which exceeds
					// 86,400,000, so it is STALE. A stamp later than now gives a negative age and
					// is also treated as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {									
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND, kept apart from other I/O errors, which give
				// ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gets ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a PlaylistLoader, and SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Intent sendIntent;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setPlaylistStatusError(filename);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces playlistLoader; while the status is SAVING, onDestroy
			// leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {	 	        	
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);									
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(sendIntent);									
				}
				catch (IOException e) {
					// Any IOException from save ends as ERROR_SAVING, with an error broadcast
					// naming the file.
					e.printStackTrace();
					setPlaylistStatusError(filename);
				}
			} 
		}
	}
	
	private void setPlaylistStatusError(final String filename)
	{
		setStatus(PlaylistStatus.ERROR_SAVING);  
		sendError(filename, null);				
	}
	
	/**
	 * Each change goes both to the field, which this instance uses in its broadcasts, and to
	 * SharedPreferences, which the static helpers read.
	 */
	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		
		putStatus(PREFS_STATUS, s);
	}

	/**
	 * EXTRA_STATUS carries whatever status the caller set just before this call; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void sendError(final String filename, final String playlistId)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(BROADCAST_ACTION_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);                
		sendIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			sendIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(sendIntent);
	}

	/**
	 * Reads the persisted status from any context and returns UNKNOWN when nothing has been stored
	 * yet. The stored text must be a PlaylistStatus name, which is what putStatus writes.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the next broadcast goes out.
	 */
	private void putStatus(final String name, final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {				
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the stored status, so they reflect the last step any instance of this
	 * service recorded.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * Every ACTION_ and BROADCAST_ACTION_ string starts with this prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness test so any
	 * readable file is loaded.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio102654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);		
		
		return intent;
	}
}
