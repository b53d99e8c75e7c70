/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the shared current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each job moves a status through
 * setStatus, which keeps it in a field and also in shared preferences, so static helpers such as
 * readStatus can report progress from any context. Results go out as local broadcasts carrying a
 * filename, a playlist id or a status name. A loaded or expanded playlist becomes the static
 * current playlist, which later EXPAND and SAVE jobs read. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it marks the loader and builder that the worker thread
 * checks after its work.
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

public class Audio102635_PlaylistManager extends IntentService {
  
  /**
   * Loader for the latest load or save, replaced by each loadPlaylist and savePlaylist call and
   * read from the main thread in onStartCommand and onDestroy, so writes must be visible across
   * threads.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Builder created by each EXPAND job; onStartCommand and onDestroy can cancel it from the main
   * thread while the worker is still adding tracks.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent and checked by LOAD and EXPAND jobs; no shown code sets it back to
   * false, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Last status set by this instance, read by onDestroy and by the broadcast helpers; readStatus
   * returns the persisted copy, not this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Playlist shared across the process through the static accessors: it is set when a load or
   * expand is broadcast, and EXPAND and SAVE use it as input.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  public Audio102635_PlaylistManager() {
    super("Audio102635_PlaylistManager");
  }

  private static final String ACTION_LOAD =
     "com.EltaLio.Audio102635.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
     "com.EltaLio.Audio102635.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
     "com.EltaLio.Audio102635.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
     "com.EltaLio.Audio102635.PlaylistManager.action.CANCEL";
  private static final String EXTRA_PREFIX =
     "com.EltaLio.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME =
     EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
     EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
     EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
     EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
     EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
     EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
     EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
     EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS =
     EXTRA_PREFIX + "STATUS";

  /**
   * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a file of
   * any age; without that extra, onHandleIntent would use 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio102635_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  private static final String PREFERENCE_KEY_PREFIX =
     "com.EltaLio.Audio102635.PlaylistManager.";
  
  public static String getPreferenceKeyPrefix() {
    return PREFERENCE_KEY_PREFIX;
  }

  /**
   * These checks read the persisted status, so they work from any ContextWrapper in the app
   * without a reference to the running service.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || 
           (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || 
           (currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the value that setStatus stored under the key STATUS, in the preference file named by
   * the key prefix without its trailing dot; returns UNKNOWN when that key is absent.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = wrapper.getSharedPreferences(
        PREFERENCE_KEY_PREFIX.substring(0, PREFERENCE_KEY_PREFIX.length()-1), 
        Context.MODE_PRIVATE);
    if ((settings != null) && settings.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Updates both copies of the status; commit writes synchronously, so a readStatus call made
   * after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences settings = 
        getSharedPreferences(PREFERENCE_KEY_PREFIX.substring(0, 
            PREFERENCE_KEY_PREFIX.length()-1), Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Make it possible to send messages to the application.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancel a running load, but not one that is part of a save in progress.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    // Unlike the loader, the builder is told to cancel whatever the status is, so a running EXPAND
    // is stopped when the service is destroyed.
    if (this.playlistExpander != null) {
      if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
        this.playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Dispatches on the action; each branch first sets a starting status so that readStatus reflects
   * the running job, and every LOAD or EXPAND path ends in at least one broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
       String action = intent.getAction();
       if (ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
             86400000L);
          
          // Fails before any loader is created; for a null name the error broadcast carries no
          // filename extra, and for an empty one it carries the empty string.
          if ((filename == null) || "".equals(filename)) {
             setStatus(PlaylistStatus.ERROR_LOADING);
             broadcastError(filename, null);
             return;
          }
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
          
          // Report cancellation if it was requested while loading.
          if (cancelled || 
              ((playlistLoader != null) && playlistLoader.isCancelled()) ||
             ((playlistExpander != null) && playlistExpander.isCancelled())) {
             // This replaces whatever status loadPlaylist set, even FRESH after a completed read;
             // the playlist is then neither broadcast nor made current, although
             // AudioService.onPlaylistLoaded has already been called.
             setStatus(PlaylistStatus.CANCELLED_LOADING);
             broadcastError(filename, null);
          } else if (newPlaylist != null) {
             broadcastPlaylistLoaded(filename, newPlaylist);
          } else {
             // Reached for a stale, missing or unreadable file; a cancelled load also returns
             // null, but the first branch catches it.
             broadcastPlaylistNotLoaded(filename);
          }
       } else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND works on the playlist that an earlier load or expand made current and reads no
          // file of its own.
          Playlist rawPlaylist = Audio102635_PlaylistManager.getCurrentPlaylist();
          if (rawPlaylist == null) {
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, null);
             return;
          }
          String playlistId = rawPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so with the save flag set, savePlaylist
          // later rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = 
              (!"".equals(filename)) &&
              (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          Playlist newPlaylist = null;
          // A cancel received before this job started, including one received during an earlier
          // job on this instance, ends the job before any resources are read.
          if (cancelled) {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, rawPlaylist.id);
             return;
          } else if (rawPlaylist != null) {
             Resources res = getResources();
             if (res != null) {
                // The builder goes into the field before tracks are added, so that onStartCommand
                // or onDestroy on the main thread can reach it during the build.
                playlistExpander = new Playlist.PlaylistBuilder(
                     rawPlaylist.id, rawPlaylist.title);
                if (playlistExpander != null) {
                   String[] files = res.getStringArray(filesResId);
                   String[] titles = res.getStringArray(titlesResId);
                   String[] descriptions = res.getStringArray(descriptionsResId);
                   String[] trackTypes = res.getStringArray(trackTypesResId);
                   // The id and title go to the constructor and the other metadata is copied from
                   // the raw playlist; tracks come only from the four resource arrays.
                   playlistExpander.description = rawPlaylist.description;
                   playlistExpander.ownerClassName = rawPlaylist.ownerClassName;
                   playlistExpander.category = rawPlaylist.category;
                   playlistExpander.author = rawPlaylist.author;
                   playlistExpander.language = rawPlaylist.language;
                   newPlaylist = playlistExpander.addTracks(files, titles, 
                      descriptions, trackTypes).build();
                }
             }
          }

          // Report cancellation if it was requested while expanding.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
             // EXPANDED is committed before AudioService.onPlaylistExpanded and the broadcast run,
             // so either can read it through readStatus; a following save then moves the status on
             // to SAVING and then SAVED or ERROR_SAVING.
             setStatus(PlaylistStatus.EXPANDED);
             AudioService.onPlaylistExpanded(newPlaylist);
             broadcastPlaylistExpanded(newPlaylist);
             if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
             }
          } else {
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, playlistId);
          }
       } else if (ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saves whatever playlist is current; a null playlist or a null or empty filename ends
          // in ERROR_SAVING inside savePlaylist.
          savePlaylist(Audio102635_PlaylistManager.getCurrentPlaylist(), filename);
       } else if (ACTION_CANCEL.equals(action)) {
          // Cancellation is handled in onStartCommand.
       }
    }
  }
  
  /**
   * Runs on the main thread before the superclass queues the intent, so a CANCEL can mark work the
   * worker thread is already doing; the CANCEL intent itself is still queued, and onHandleIntent
   * does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     if (intent != null) {
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
           cancelled = true;
           if (playlistLoader != null) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           if (playlistExpander != null) {
              playlistExpander.cancel();
           }
           stopSelf();
        }
     }
     return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Accepts the file only if its timestamp is within maxAgeMillis of the moment loading began:
   * with a start of 10,000 and a timestamp of 4,000 the age is 6,000, which is fresh for a limit
   * of 6,000 or more and STALE for 5,000; a timestamp after the start gives a negative age, which
   * is STALE unless the limit is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
     Playlist newPlaylist = null;
     // Stored in the field before loading so that onStartCommand and onDestroy can cancel this
     // load.
     playlistLoader = new Playlist.PlaylistLoader();
     try {
        if (playlistLoader != null) {
           long startLoadingMillis = System.currentTimeMillis();
           playlistLoader.load(this, filename);
           // A load that was cancelled without failing leaves the status at LOADING and returns
           // null; onHandleIntent then reports the cancellation.
           if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
              // A non-positive maximum age accepts a playlist file of any age.
              long ageMillis = startLoadingMillis - playlistLoader.timestamp;
              if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                 newPlaylist = playlistLoader.read(this);
                 setStatus(PlaylistStatus.FRESH);
                 AudioService.onPlaylistLoaded(newPlaylist);
              } else {
                 setStatus(PlaylistStatus.STALE);
              }
           } else if (playlistLoader.hasFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }
     } catch (FileNotFoundException fnfx) {
        // FileNotFoundException must be caught before its superclass IOException; a missing file
        // is reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
     } catch (IOException iox) {
        iox.printStackTrace();
        newPlaylist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
     }
     return newPlaylist;
  }

  /**
   * Used by SAVE and by EXPAND with the save flag; the new loader replaces the field, and while
   * the status is SAVING, onDestroy does not cancel it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
     if ((playlist == null) || (filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
     }
     setStatus(PlaylistStatus.SAVING);
     playlistLoader = new Playlist.PlaylistLoader(playlist);
     if (playlistLoader == null) {
        return;
     }
     try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
     } catch (IOException ioex) {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
     }
  }
  
  /**
   * Makes the playlist current before sending, so a receiver that calls getCurrentPlaylist gets
   * the playlist named by the id extra.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(
        "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_LOADED");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     setCurrentPlaylist(playlist);
     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
     broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(
        "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The current status name gives the reason; the filename and playlist id are added only when
   * non-null, so receivers must treat each as optional.
   */
  private void broadcastError(String filename, String playlistId) {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(
        "com.EltaLio.Audio102635.PlaylistManager.broadcast.ERROR");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
     if (filename != null) {
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     }
     if (playlistId != null) {
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
     }
     broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Like the loaded broadcast, this makes the expanded playlist current before sending, but it
   * carries no filename.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(
        "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     setCurrentPlaylist(playlist);
     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
     broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(
        "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_SAVED");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     broadcastManager.sendBroadcast(broadcastIntent);
  }

}
