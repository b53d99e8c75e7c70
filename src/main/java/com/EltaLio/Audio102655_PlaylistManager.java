/*
 * Runs playlist load, expand and save requests one at a time as an IntentService and reports each
 * outcome through local broadcasts. onHandleIntent routes each action: LOAD reads a saved playlist
 * through Playlist.PlaylistLoader with an optional age limit, EXPAND rebuilds the current playlist
 * with tracks from four string-array resources through Playlist.PlaylistBuilder, and SAVE writes
 * the current playlist to a file. Every status change goes through setStatus, which keeps it in a
 * field and in SharedPreferences, so the static getStatus and is... helpers can read it from other
 * components. The static currentPlaylist carries the result of a LOAD into a later EXPAND or SAVE.
 * CANCEL is acted on in onStartCommand, which marks the running loader or expander as cancelled.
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

//============================================================================
public class Audio102655_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string below begins with this prefix, so getActionPrefix lets
	 * receivers match them all; the extra keys use a different prefix.
	 */
	private static final String ACTION_PREFIX =
		"com.EltaLio.Audio102655.PlaylistManager.";
	private static final String ACTION_LOAD =
		"com.EltaLio.Audio102655.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.EltaLio.Audio102655.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.EltaLio.Audio102655.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.EltaLio.Audio102655.PlaylistManager.action.CANCEL";
	/**
	 * These five are outgoing broadcasts, unlike the four request actions above.
	 */
	private static final String ACTION_LOADED =
		"com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED =
		"com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED =
		"com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED =
		"com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.EltaLio.Audio102655.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.EltaLio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.EltaLio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_NAME =
		"com.EltaLio.Audio102655.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 ms, or 24 hours; it is used only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared by all instances and callers and outlives one service instance while
	 * the process lives.
	 */
	private static Playlist	currentPlaylist = null;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * The volatile fields are written on the IntentService worker thread and read on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	playlistLoader	= null;
	private volatile Playlist.PlaylistBuilder	playlistExpander = null;
	/**
	 * Set by a CANCEL request; onHandleIntent checks it to turn a load or expand into a CANCELLED_
	 * status.
	 */
	private volatile boolean			cancelled = false;

	//--------------------------------------------------------------------	
	public Audio102655_PlaylistManager()
	{
		super( "Audio102655_PlaylistManager" );
	}
	
	//--------------------------------------------------------------------	
	static Intent createLoadIntent( Context context,
								String filename )
	{
		Intent intent = new Intent(
							ACTION_LOAD,
							null,
							context,
							Audio102655_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is
		// used however old it is.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	//--------------------------------------------------------------------	
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null )
		{
			// Load the playlist from the filesystem
			//
			try
			{
				// Check if the backup is stale
				//
				long currentTime = System.currentTimeMillis();
				// The timestamp is read only after load, and it is compared with the time taken
				// before load, so the time spent loading does not count toward the age.
				playlistLoader.load( this, filename );
				// A cancelled load returns null but leaves the status alone; onHandleIntent then
				// sets CANCELLED_LOADING.
				if( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				{
					if( playlistLoader.hasFailed() )
					{
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return null;
				}
				// Example: a timestamp of 90,000 ms before currentTime with a 60,000 ms limit
				// gives an age of 90,000, which is STALE; a timestamp later than currentTime gives
				// a negative age and is STALE too.
				long playlistAge = currentTime - playlistLoader.timestamp;
				if( maxAgeMillis > 0 &&
					(playlistAge < 0 || playlistAge > maxAgeMillis) )
				{
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				// read is reached only after the age check passes, so a stale playlist is not
				// read.
				playlist = playlistLoader.read( this );
				setStatus( PlaylistStatus.FRESH );

				// Tell the AudioService the playlist has been loaded
				//
				AudioService.onPlaylistLoaded( playlist );
			}

			catch( FileNotFoundException fnfe )
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus( PlaylistStatus.NOT_FOUND );
			}

			catch( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	//--------------------------------------------------------------------	
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(
					SHARED_PREFS_NAME,
					ContextWrapper.MODE_PRIVATE );
		if( sharedPrefs != null && sharedPrefs.contains( KEY_STATUS ) )
		{
			// saveStatus stores status.name(), so valueOf maps the stored string back to the same
			// constant.
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}

	//--------------------------------------------------------------------	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	//--------------------------------------------------------------------	
	static void setCurrentPlaylist( Playlist playlist )
	{
		// Lets other code set the playlist that a later EXPAND or SAVE works on, without a LOAD.
		currentPlaylist = playlist;
	}

	//--------------------------------------------------------------------	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A failed precondition reports ERROR_SAVING and sends an error broadcast; the filename in
		// it may be null.
		if( playlist == null ||
			filename == null ||
			"".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		// Set before writing, so that onDestroy leaves this loader alone while the save runs.
		setStatus( PlaylistStatus.SAVING );
		
		playlistLoader = new Playlist.PlaylistLoader( playlist );
		if( playlistLoader == null )
		{
			return;
		}

		try
		{
			// The loader is built around the given playlist and writes it; the SAVED broadcast
			// goes out only after save returns without an IOException.
			playlistLoader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	//--------------------------------------------------------------------	
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// Every status change is both kept in the field and persisted, so the static getStatus
		// helpers see it from outside this service.
		saveStatus( KEY_STATUS, status );
	}

	//--------------------------------------------------------------------	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_SAVED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( i );
	}

	//--------------------------------------------------------------------	
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences sharedPrefs =
			getSharedPreferences(
					SHARED_PREFS_NAME,
					ContextWrapper.MODE_PRIVATE );
		if( sharedPrefs != null )
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so the new status is readable by the time the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	//--------------------------------------------------------------------	
	private void broadcastError( String filename, String playlistID )
	{
		Intent i = new Intent();
		i.setAction( ACTION_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// The current status tells receivers which step failed, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		i.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
		{
			i.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistID != null )
		{
			i.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}
		broadcastManager.sendBroadcast( i );
	}

	//--------------------------------------------------------------------	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//--------------------------------------------------------------------	
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus playlistStatus = getStatus( context );
		return ( playlistStatus == PlaylistStatus.EXPANDING );
	}

	//--------------------------------------------------------------------	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus playlistStatus = getStatus( context );
		return ( playlistStatus == PlaylistStatus.LOADING ||
				 playlistStatus == PlaylistStatus.EXPANDING );
	}

	//--------------------------------------------------------------------	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus playlistStatus = getStatus( context );
		return ( playlistStatus == PlaylistStatus.SAVING ||
				 playlistStatus == PlaylistStatus.EXPANDING );
	}

	//--------------------------------------------------------------------	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Sends are local to this process; every broadcast method needs this set, so they run only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	//--------------------------------------------------------------------	
	@Override
	public void onDestroy()
	{
		// When the service is destroyed, a loader that is pending or running is marked cancelled,
		// unless the status is SAVING, so a save in progress is not interrupted.
		if ( status != PlaylistStatus.SAVING &&
			 playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	//--------------------------------------------------------------------	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				// Persisted first, so isLoadingOrExpanding returns true while the request runs.
				setStatus( PlaylistStatus.LOADING );
				
				// Retrieve the information from the intent's extras
				//
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Intents from createLoadIntent carry 0 here and skip the age check; other LOAD
				// intents without the extra get the 24-hour default.
				long maxAgeMillis = intent.getLongExtra(
										EXTRA_MAX_AGE_MILLISECS,
										DEFAULT_MAX_AGE_MILLISECS );
				
				// Load the playlist from the filesystem
				//
				if( filename == null || "".equals( filename ) )
				{
					// An empty or missing filename fails before any loader is created.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				// The cancel checks come before the null check, so a playlist that loaded just
				// before CANCEL arrived is still reported as CANCELLED_LOADING and not published.
				if( cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				if( playlist != null )
				{
					// Pass the playlist back
					//
					if( playlist != null  )
					{
						Intent i = new Intent();
						i.setAction( ACTION_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Set it as the current playlist
						//
						currentPlaylist = playlist;

						// Add the filename and the playlist ID
						//
						i.putExtra( EXTRA_FILENAME, filename );
						i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( i );
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction( ACTION_NOT_LOADED );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					i.putExtra( EXTRA_STATUS, status.name() );
					i.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( i );
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				// Expanding needs a current playlist from an earlier LOAD, setCurrentPlaylist or
				// EXPAND; without one it reports ERROR_EXPANDING with no filename or ID.
				setStatus( PlaylistStatus.EXPANDING );
				
				// Get the current playlist
				//
				Playlist playlist = currentPlaylist;
				if( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				
				// Save the playlist ID
				//
				String playlistID = playlist.id;
				
				// Retrieve resource IDs from the intent's extras
				//
				int filesResID		  = intent.getIntExtra( EXTRA_FILES_RES_ID,        0 );
				// The resource IDs default to 0, so the caller must supply all four array IDs for
				// getStringArray to find them.
				int titlesResID		  = intent.getIntExtra( EXTRA_TITLES_RES_ID,       0 );
				int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResID   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,  0 );
				String filename       = intent.getStringExtra( EXTRA_FILENAME );
				// Example: a missing filename makes this test true when the extra is set, and
				// savePlaylist then rejects the null name with ERROR_SAVING; an empty filename
				// turns saving off.
				boolean savePlaylist  = (!"".equals(filename) &&
										         intent.getBooleanExtra(
										        		 EXTRA_SAVE_AFTER_EXPANDING,
										        		 false ));

				// Expand the playlist
				//

				Playlist expandedPlaylist = null;
				// A CANCEL that arrived before this point stops the work before any resources are
				// read.
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if( playlist != null )
				{
					// Load the resources
					//
					Resources res = getResources();
					if( res != null )
					{
						// Create an expander
						//
						playlistExpander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.title );
						if( playlistExpander != null )
						{
							// Get and pass the data from the resources to the
							// expander
							//
							String[] filenames = res.getStringArray( filesResID );
							String[] titles = res.getStringArray( titlesResID );
							String[] descriptions = res.getStringArray(
														descriptionsResID );
							String[] trackTypes = res.getStringArray( trackTypesResID );
							// These fields are copied across so the rebuilt playlist keeps the old
							// playlist's metadata; only the tracks come from the resources.
							playlistExpander.description = playlist.description;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							playlistExpander.author = playlist.author;
							playlistExpander.source = playlist.source;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// If cancelled, return without saving
				//
				if( playlistExpander != null && playlistExpander.isCancelled() )
				{
					// The built playlist is dropped here, and currentPlaylist keeps the unexpanded
					// one.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistID );
					return;
				}

				if( expandedPlaylist != null )
				{
					// AudioService is told before receivers get the EXPANDED broadcast, and
					// currentPlaylist is replaced before the broadcast is sent.
					setStatus( PlaylistStatus.EXPANDED );

					// Tell the AudioService the playlist has been
					// expanded
					//
					AudioService.onPlaylistExpanded( expandedPlaylist );

					// Pass the playlist back
					//
					if( expandedPlaylist != null  )
					{
						Intent i = new Intent();
						i.setAction( ACTION_EXPANDED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Set it as the current playlist
						//
						currentPlaylist = expandedPlaylist;

						// Add the playlist ID			
						//
						i.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );	
						broadcastManager.sendBroadcast( i );
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if( savePlaylist )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistID );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist reports ERROR_SAVING if there is no current playlist or no
				// filename.
				setStatus( PlaylistStatus.SAVING );
				
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	//--------------------------------------------------------------------
	@Override
	public int onStartCommand(
		Intent intent, int flags, int startId )
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier intent on the worker thread, so cancellation is applied here to reach that
		// running work.
		if( intent != null &&
			ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if( playlistLoader != null )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			// The CANCEL intent still goes on to super.onStartCommand and is queued;
			// onHandleIntent takes no action for it.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
