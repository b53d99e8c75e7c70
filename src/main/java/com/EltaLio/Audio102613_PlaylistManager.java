/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist out. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is... helpers without binding. A CANCEL intent is caught in onStartCommand, before queuing,
 * and flags the running loader or expander. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static currentPlaylist that later EXPAND and SAVE requests read.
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

public class Audio102613_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; the loaded and expanded broadcast helpers
	 * and setCurrentPlaylist write it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on another thread;
	 * setStatus keeps it equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can reach the job
	 * that is running and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	  * Creates the service; the worker thread is named "Audio102613_PlaylistManager".
	  */
	public Audio102613_PlaylistManager() {
		super("Audio102613_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is recent
	 * enough; on every other path it returns null with status ERROR_LOADING, STALE or NOT_FOUND.
	 * Example: with the one-day default of 86,400,000 ms and a file stamped two days before the
	 * start, age is 172,800,000, so the result is STALE. A maxAge of 0 skips the age check, and a
	 * negative age (stamp after the start) also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The start time is taken before the load, so the age is measured from when this
				// request began rather than from when reading finished.
				long load_started_time = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: playlist remains null
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = load_started_time - loader.timestamp;
					if(maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only after the age check passes, and AudioService
						// is told about it before onHandleIntent broadcasts it.
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename still reaches broadcastError, which then leaves out the filename extra.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field matters because onDestroy checks status SAVING and then
		// leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	  static Intent createLoadIntent(final Context context, final String filename) {
	    final Intent intent = new Intent("com.EltaLio.Audio102613.PlaylistManager.action.LOAD", null, context,
	        Audio102613_PlaylistManager.class);
	    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
	    // A max age of 0 turns off the staleness check, unlike the one-day default that
	    // onHandleIntent uses when this extra is absent.
	    intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }
	  
	  /**
	   * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	   * IllegalArgumentException if the stored string does not match a constant name.
	   */
	  static PlaylistStatus readStatus(ContextWrapper context) {
		  PlaylistStatus out = PlaylistStatus.UNKNOWN;
		  
		  SharedPreferences prefs = context.getSharedPreferences("com.EltaLio.Audio102613.PlaylistManager", Context.MODE_PRIVATE);
		  if(prefs != null) {
			  if(prefs.contains("STATUS"))
				  out = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		  }
		  
		  return out;
	  }
	  
	  /**
	   * These checks read the persisted status, not the field, so any component with a context can
	   * call them.
	   */
	  static boolean isLoadingOrExpanding(ContextWrapper context) {
		  PlaylistStatus status = readStatus(context);
		  
		  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	  }

	  static boolean isSavingOrExpanding(ContextWrapper context) {
		  PlaylistStatus status = readStatus(context);
		  
		  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	  }

	  static boolean isExpanding(ContextWrapper context) {
		  PlaylistStatus status = readStatus(context);
		  
		  return (status == PlaylistStatus.EXPANDING); 
	  }

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which begin
	 * with a different prefix.
	 */
	public static String getPrefix() {
		return "com.EltaLio.Audio102613.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	  
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper depends on this manager, so broadcasts can only be sent after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// a running save is left alone
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if ("com.EltaLio.Audio102613.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check, so a request with a bad filename
				// also passes through LOADING before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
				// The default of 1000*60*60*24 = 86,400,000 ms, one day, applies only when the
				// caller does not put this extra.
				final long maxAge = intent.getLongExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAge);
					
					// Cancellation is checked first, so a run that was cancelled reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(playlist != null) {
						// broadcast PLAYLIST_LOADED
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// broadcast PLAYLIST_NOT_LOADED 
						broadcastPlaylistNotLoaded(filename);
					}
				}
				
			} else if("com.EltaLio.Audio102613.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static field, so a change to currentPlaylist during
				// the build does not affect this run.
				final Playlist basePlaylist = currentPlaylist;
				
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					
					final String playlist_id = basePlaylist.id;
					
					// The four ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must pass
					// valid array ids.
					final int filesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					
					final String saveFilename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING set
					// still sets shouldSave, and savePlaylist then ends with ERROR_SAVING.
					final boolean shouldSave = ! "".equals(saveFilename) && 
										intent.getBooleanExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,basePlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						
						if(resources != null) {
							// The builder takes id and title in its constructor; the other
							// metadata is copied field by field, and the tracks come from the four
							// parallel arrays.
							this.expander = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.title);
							if(expander != null) {
								final String[] resFiles = resources.getStringArray(filesResId);
								final String[] resTitles = resources.getStringArray(titlesResId);
								final String[] resDescriptions = resources.getStringArray(descriptionsResId);
								final String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = basePlaylist.description;
								expander.ownerClassName = basePlaylist.ownerClassName;
								expander.category = basePlaylist.category;
								expander.author = basePlaylist.author;
								expander.language = basePlaylist.language;
								
								playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
								
							}
						}
					} 
					
				  	// This catches a cancel that arrived while the tracks were being built.
				  	if(expander != null && expander.isCancelled()) {
				  		// the expander was cancelled from onStartCommand or onDestroy
				  		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist_id);
				  	} else {
				  		if(playlist != null) {
				  			setStatus(PlaylistStatus.EXPANDED);
				  			// Passes the expanded playlist, which becomes current through
				  			// broadcastPlaylistExpanded.
				  			AudioService.onPlaylistExpanded(playlist);
				  			
				  			// Sets currentPlaylist to the expanded playlist before it sends, so
				  			// receivers see the new playlist.
				  			broadcastPlaylistExpanded(playlist);
				  			
				  			if(shouldSave) {
				  				// The save runs on the same worker thread, so status moves from
				  				// EXPANDED through SAVING to SAVED or ERROR_SAVING before the next
				  				// queued intent starts.
				  				savePlaylist(playlist,saveFilename);
				  			}
				  		} else {
				  			setStatus(PlaylistStatus.ERROR_EXPANDING);
				  			broadcastError(null,playlist_id);
				  		}
				  	}
				}
			  	
		  	} else if("com.EltaLio.Audio102613.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME"));
				
		  	} else if("com.EltaLio.Audio102613.PlaylistManager.action.CANCEL".equals(action)) {
		  		// handled in onStartCommand
		  	}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// cancel requests are handled here, before they reach the worker queue
		
		if(intent != null) {
			final String action = intent.getAction();
			
			// This runs on the caller's thread, so it can flag a job that the worker thread is
			// still running. super.onStartCommand still queues the CANCEL intent, which then
			// reaches onHandleIntent and does nothing there.
			if("com.EltaLio.Audio102613.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels again whichever loader or
				// expander is still running or pending.
				stopSelf();
			}
		}
		
	  	return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS",newStatus);
	}

	// write to shared preferences
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.EltaLio.Audio102613.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key,status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlist_id) {
	  	final Intent local = new Intent();
	    local.setAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.ERROR");
	    local.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name comes from the field, so receivers learn which step failed, for example
	    // CANCELLED_EXPANDING or ERROR_SAVING.
	    local.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
	    if(filename != null)
	    	local.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",filename);
	    if(playlist_id != null)
	    	local.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",playlist_id);
	    broadcastManager.sendBroadcast(local);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	if(playlist != null) {
    		final Intent local = new Intent();
      	    local.setAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_LOADED");
      	    local.addCategory(Intent.CATEGORY_DEFAULT);

      	    // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
      	    // gets the playlist that was just loaded.
      	    currentPlaylist = playlist;
      	    local.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
      	    local.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      	    broadcastManager.sendBroadcast(local);
    	}
	}
  
	private void broadcastPlaylistNotLoaded(String filename) {
    	final Intent local = new Intent();
  	    local.setAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
  	    local.addCategory(Intent.CATEGORY_DEFAULT);

  	    // Carries the reason the load produced no playlist, for example STALE or NOT_FOUND.
  	    local.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", status.name());
  	    local.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
  	    broadcastManager.sendBroadcast(local);
	}
  
	private void broadcastPlaylistSaved(String filename) {
    	final Intent local = new Intent();
  	    local.setAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_SAVED");
  	    local.addCategory(Intent.CATEGORY_DEFAULT);
  	    local.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
  	    broadcastManager.sendBroadcast(local);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
    	if(playlist != null) {
    		final Intent local = new Intent();
      	    	local.setAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      	    	local.addCategory(Intent.CATEGORY_DEFAULT);

      	    	currentPlaylist = playlist;
      	    	local.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      	    	broadcastManager.sendBroadcast(local);
    	}
	}
}
