/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: each request is
 * handled in turn on a worker thread by onHandleIntent, while a cancel is acted on at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in the status field
 * and, under the key STATUS, in a private SharedPreferences file named after the action prefix,
 * which the static readStatus helpers read back for other callers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist becomes the static currentPlaylist, which expand and save then work from, so both need
 * an earlier load or setCurrentPlaylist.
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

/**
 * Clase que se encarga de las tareas asociadas con el manejo de playlists (listas de canciones).
 *
 * Las acciones que soporta, hechas con llamadas startService(intent)
 * - Leer una playlist de un archivo
 * - Expandir la playlist con los arreglos de recursos de archivos, títulos, descripciones y tipos de pista
 * - Cancelar una carga o expansión en curso
 * - Guardar la playlist en un archivo
 *
 * El estado de la última tarea se guarda en las preferencias compartidas.
 */

public class Audio102618_PlaylistManager extends IntentService
{

	// Los broadcast puestos por esta clase tienen las siguientes caracteristicas
	private static final String BROADCAST_ACTION_PREFIX = "com.EltaLio.Audio102618.PlaylistManager";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

	// Los extras usan un prefijo sin "Audio102618"
	private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";

	private static final String ACTION_LOAD_PREFIX =
			BROADCAST_ACTION_PREFIX +
			".action." ;

	private static final String ACTION_BROADCAST_PREFIX =
			BROADCAST_ACTION_PREFIX +
			".broadcast." ;

	// Acciones que soporta 	
	public static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
	public static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL" ;
	public static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_LOAD_PREFIX	+ "EXPAND";

	// Broadcasts que envía
  public static final String BROADCAST_PLAYLIST_LOADED =	ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
  public static final String BROADCAST_PLAYLIST_EXPANDED =	ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
  public static final String BROADCAST_PLAYLIST_SAVED =	ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =	ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_PLAYLIST_ERROR =	ACTION_BROADCAST_PREFIX + "ERROR" ;

	// Extras usados por la acción y broadcast
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
	/**
	 * These four carry resource ids of string arrays; onHandleIntent reads a missing one as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;


	/**
	 * Written on the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile; it mirrors the persisted STATUS value.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand writes it, on the main thread, and onHandleIntent polls it on the worker
	 * thread.
	 */
	private volatile boolean					cancelled;

	/**
	 * Being static, it outlives this service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist	currentPlaylist; // acceso estático por otras clases o hilos

	/**
	 * Holds the loader of the latest load or save, since savePlaylist reuses this field; onDestroy
	 * looks at status to leave a save alone.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Builder of the latest expand; the LOAD branch also checks it when deciding whether a load
	 * was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder	expander;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast path can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;	

	public Audio102618_PlaylistManager()
	{
		super( "Audio102618_PlaylistManager" );
	}

	/**
	 * Crear un intent para cargar una nueva playlist
	 * @param context
	 * @param playlistName Nombre del archivo con la playlist
	 */
	static Intent newLoadIntent( Context context, String playlistName )
	{
		// This intent's max age of 0 switches off the freshness check, whereas an intent without
		// the extra gets the default set in onHandleIntent.
		Intent i = new Intent( ACTION_LOAD, null, context, Audio102618_PlaylistManager.class ) ;
		i.putExtra( EXTRA_FILENAME, playlistName ) ;
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ) ; // 0=nunca es obsoleta
		return i;
	}
	
	/**
	 * Cargar la playlist 
	 * @param playlistName : nombre del archivo
	 */
	private Playlist loadPlaylist( String playlistName , long maxAgeMillisecs )
	{
		Playlist playlist = null;
		// Kept in the field before loading starts so a CANCEL arriving on the main thread can mark
		// this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try
			{
				// Taken before loading, so age is measured from when the request began.
				long now = System.currentTimeMillis() ;

				loader.load( this, playlistName );
				
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// verificar frescura si se requiere
					long tLoaded = loader.timestamp ;
					long age = now-tLoaded ;
					// A positive max age rejects files older than it or stamped in the future;
					// e.g. with the 86,400,000 ms default, a file stamped 90,000,000 ms (25 h) ago
					// has age above the maximum, so it becomes STALE and null is returned.
					if ( (maxAgeMillisecs>0) && ( age<0 || age>maxAgeMillisecs) )
					{
						playlist = null ;
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// Only a fresh read is passed to AudioService and returned; onHandleIntent
						// then makes it the current playlist.
						playlist = loader.read( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded(playlist) ;
					}
				}
				else if ( loader.hasFailed() )
				{
					// A loader that was cancelled without failing sets no status here, leaving
					// LOADING for onHandleIntent to replace with CANCELLED_LOADING.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				playlist = null ;
				// FileNotFoundException is an IOException, so this catch must come before the
				// general one to report NOT_FOUND separately.
				setStatus( PlaylistStatus.NOT_FOUND );
			}			
			catch( IOException e )
			{
				e.printStackTrace();
				playlist = null;
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Same private file and STATUS key that saveStatus writes; with nothing saved yet the
		// result stays UNKNOWN.
		SharedPreferences sharedPref = context.getSharedPreferences( BROADCAST_ACTION_PREFIX, Context.MODE_PRIVATE );
		
		if ( sharedPref != null && sharedPref.contains( "STATUS" ) )
		{
			String sStatus = sharedPref.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( sStatus );
		}

		return status;
	}

	public static String getActionPrefix()
	{
		// Request actions (.action.) and broadcasts (.broadcast.) both start with this, so a
		// receiver can match all of them by prefix.
		return BROADCAST_ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p ;
	}

	private void savePlaylist( Playlist p, String playlistName )
	{
		boolean success = false ;

		// No playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
		// broadcast.
		if ( p != null && playlistName!=null && !"".equals(playlistName) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Reuses the loader field, which is why onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(p) ;

			if ( loader == null )
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, playlistName );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( playlistName );
					success = true;
				}
				catch( IOException e )
				{
					e.printStackTrace() ;
					success = false ;
				}
			}
		}

		// Also reached when save throws IOException; the error broadcast then carries the
		// ERROR_SAVING set just before it.
		if ( !success )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistName, null );
		}
	}
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void setStatus( PlaylistStatus s )
	{
		// Field and preferences are updated together so readStatus from other callers agrees with
		// this instance.
		status = s ;
		saveStatus( "STATUS", s );
	}

	private void broadcastPlaylistSaved( String playlistName )
	{
		Intent broadcast = new Intent() ;
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED ) ;
		broadcast.addCategory( BROADCAST_CATEGORY ) ;
		broadcast.putExtra( EXTRA_FILENAME, playlistName ) ;
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus( String name, PlaylistStatus status )
	{
		SharedPreferences sharedPref = getSharedPreferences( BROADCAST_ACTION_PREFIX, Context.MODE_PRIVATE );

		if ( sharedPref != null )
		{
			SharedPreferences.Editor editor = sharedPref.edit();

			if ( editor != null ) 			
			{
				editor.putString( name, status.name() );
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError( String playlistName, String playlistId )
	{
		Intent broadcast = new Intent() ;
		broadcast.setAction( BROADCAST_PLAYLIST_ERROR ) ;
		broadcast.addCategory( BROADCAST_CATEGORY ) ;
		// Receivers tell the failure kind from this status name, which each caller sets just
		// before calling.
		broadcast.putExtra( EXTRA_STATUS, status.name() ) ;
		if ( playlistName!=null)
		{
			broadcast.putExtra( EXTRA_FILENAME, playlistName ) ;
		}
		if ( playlistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus(context)==PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus s = readStatus(context);
		return ( s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus s = readStatus(context);
		return ( s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy; a load or pending load is cancelled by
		// setting the loader state directly.
		if ( status != PlaylistStatus.SAVING )
		{
			// cancelar el loading solo si no se está guardando
			if ( loader!=null )
			{
				if ( loader.isRunning() || loader.isPending() )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
			}
		}
		// The expander is cancelled whatever the current status.
		if ( expander!=null )
		{
			if ( expander.isRunning() ||expander.isPending() )
			{
				expander.cancel() ;
			}
		}
		super.onDestroy() ;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			String action = intent.getAction() ;

			if ( ACTION_LOAD.equals(action) )
			{
				// LOADING is stored before the name is checked, so isLoadingOrExpanding reports it
				// at once.
				setStatus( PlaylistStatus.LOADING );

				String playlistName = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra the maximum is 86,400,000 ms; newLoadIntent always sends 0
				// instead.
				long	 maxAge				= intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hr por defecto
				if ( playlistName == null || "".equals(playlistName) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistName, null ) ;
					return ;
				}

				Playlist newPlaylist = loadPlaylist( playlistName, maxAge );
				
				// A load counts as cancelled if the service flag, this loader, or an expander left
				// from an earlier expand reports it, and this wins even over a playlist that was
				// read.
				if ( cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( playlistName, null ) ;
				}
				else if ( newPlaylist != null )
				{
					if ( newPlaylist != null )
					{						
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcast.addCategory( BROADCAST_CATEGORY );
						// currentPlaylist is replaced before sending, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = newPlaylist ;
						broadcast.putExtra( EXTRA_FILENAME, playlistName) ;
						broadcast.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id ) ;
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent() ;
					broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
					broadcast.addCategory( BROADCAST_CATEGORY ) ;
					broadcast.putExtra( EXTRA_STATUS, status.name() ) ;
					broadcast.putExtra( EXTRA_FILENAME, playlistName ) ;
					broadcastManager.sendBroadcast(broadcast);
				}					
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				String playlistId = null;
				if ( currentPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null ) ;
				}
				else
				{
					playlistId = currentPlaylist.id;
			  	
					Playlist newPlaylist = null;
					// The four arrays are read from this app's resources and passed to addTracks
					// in this order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME) ;
					// Saving needs the flag and a filename other than ""; a null filename with the
					// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean doSave = ! "".equals(saveToFilename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false) ;
					
					// A CANCEL handled before this point stops the expand before any builder is
					// made.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id ) ;
						return ;
					}
					else if ( currentPlaylist != null )
					{
						Resources res = getResources() ;
						
						if ( res == null )
						{
							newPlaylist = null;
						}
						else
						{
							// Kept in the field before building so onStartCommand or onDestroy can
							// cancel it mid-build; id and metadata are copied from the current
							// playlist and the resource tracks appended.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id,currentPlaylist.title) ;
							if ( expander == null )
							{
								newPlaylist = null;
							}
							else
						  {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								expander.category = currentPlaylist.category ; 
						  	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes ).build() ; 
							}
						}
					}

					// Checked after building, so a playlist built before the cancel took effect is
					// discarded.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId ) ;
					}
					else if ( newPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the expanded playlist, which replaces
						// currentPlaylist only below.
						AudioService.onPlaylistExpanded(newPlaylist) ;
							if ( newPlaylist != null )
							{
								Intent broadcast = new Intent();
								broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
								broadcast.addCategory( BROADCAST_CATEGORY );
								currentPlaylist = newPlaylist ;
								broadcast.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id ) ;
								broadcastManager.sendBroadcast(broadcast);
							}
						// Runs after the EXPANDED broadcast and replaces the status with SAVED or
						// ERROR_SAVING.
						if ( doSave )
						{
							savePlaylist( newPlaylist, saveToFilename );
						}
					}
					else
					{
						// Reached when resources or the builder are null or build returns null.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId ) ;
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME) ;
				savePlaylist( currentPlaylist, saveToFilename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// la cancelación se maneja en onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startid )
	{
		if ( intent != null )
		{
			String action = intent.getAction() ;
			// Runs on the main thread before the base class queues the intent, so a cancel reaches
			// a request still running in onHandleIntent; the CANCEL intent is still queued and
			// lands in the empty branch there.
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true ;
				if ( loader!=null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
				if ( expander!=null )
				{
					expander.cancel() ;
				}
				// onDestroy follows and repeats the cancel checks on the loader and expander.
				stopSelf() ;
			}
		}
		return super.onStartCommand( intent, flags, startid );
	}
}
