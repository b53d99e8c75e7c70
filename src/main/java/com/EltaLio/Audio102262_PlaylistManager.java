/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent handles
 * one queued intent at a time on a worker thread, while onStartCommand sees a cancel request on
 * the main thread before it is queued. A load reads a playlist file through
 * Playlist.PlaylistLoader and rejects it as stale when it is older than the allowed age. An expand
 * rebuilds the current playlist with tracks from four string-array resources through
 * Playlist.PlaylistBuilder and can save the result afterwards, and a save writes the current
 * playlist to a file. The loaded or expanded playlist is kept in a static field, each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, and outcomes go out as
 * local broadcasts.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service. Define actions via static Intent creation methods.
 */
public class Audio102262_PlaylistManager extends IntentService {

  /**
   * The name is handed to IntentService, which uses it for the worker thread that runs
   * onHandleIntent.
   */
  public Audio102262_PlaylistManager() {
    super("Audio102262_PlaylistManager");
  }

  //--------------------------------------------------------------------------------
  // [[Preferences
  
  private static String PREFS_NAME = "com.EltaLio.Audio102262.PlaylistManager";
  
  /**
   * Preference key under which the last PlaylistStatus is stored as its enum name.
   */
  private static final String STATUS = "STATUS";

  /**
   * Writes the status by name and commits synchronously, so a getStatus call made after setStatus
   * returns sees the new value.
   */
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Static, so any component with a Context can read the last status while the service is not
   * running; it returns UNKNOWN when nothing was ever stored. Values are written only through
   * putStatus via name(), which valueOf maps back to the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(STATUS)) {
        result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Every status change goes through here, so the volatile field (read by onDestroy and
   * broadcastError) and the persisted copy (read by the static queries) stay in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS, this.status);
  }
  
  // ]]

  //--------------------------------------------------------------------------------
  // [[Constants

  private static String PREFIX = "com.EltaLio.Audio102262.PlaylistManager.";
  /**
   * Every ACTION_ and BROADCAST_ name below starts with this prefix.
   */
  public static String getPrefix() { return PREFIX; }

  private static String ACTION_LOAD = PREFIX+"action.LOAD";
  private static String ACTION_EXPAND = PREFIX+"action.EXPAND";
  private static String ACTION_SAVE = PREFIX+"action.SAVE";
  private static String ACTION_CANCEL = PREFIX+"action.CANCEL";

  private static String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
  private static String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
  private static String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
  private static String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
  private static String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";

  /*
   * Defaulted to 24 hours
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * LOADED and EXPANDED carry the playlist id, NOT_LOADED and ERROR carry the status name, and
   * SAVED carries only the filename.
   */
  private static String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
  private static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
  private static String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
  private static String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
  private static String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
  
  // ]]

  //--------------------------------------------------------------------------------
  // [[Member variables

  private LocalBroadcastManager broadcastManager;

  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel request in onStartCommand and checked by onHandleIntent on the worker thread.
   * It is never reset, so it affects every later request handled by this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Kept in fields so that cancel requests and onDestroy can reach the builder or loader the
   * worker thread is currently using.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  
  private volatile Playlist.PlaylistLoader playlistLoader;

  // ]]

  //--------------------------------------------------------------------------------
  // [[Static member variables

  private static Playlist currentPlaylist;
  /**
   * Static, so the playlist outlives this service instance and is shared with callers; each
   * successful load and each successful expand replaces it.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  // ]]

  //--------------------------------------------------------------------------------
  // [[Setup/teardown code

  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts go through this local manager, so they reach only receivers registered in
    // this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running or pending load is flagged CANCELLED, but a loader used for a save (status SAVING)
   * is left alone. A running or pending expander is cancelled as well.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
        (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    cancelPlaylistExpander();
    super.onDestroy();
  }

  //--------------------------------------------------------------------------------
  // [[Intent factories

  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from here
    // accepts a file of any age; the 24-hour default applies only when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio102262_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // ]]

  //--------------------------------------------------------------------------------
  // [[Intent handling

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is persisted before any work, so isLoadingOrExpanding reports true for the
        // whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400*1000 = 86,400,000 ms, which still fits in int before it is widened to long.
        final long maxAgeDefault = 86400*1000; // 24 hours
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeDefault);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist result = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins over a result: even if the file was read, a cancel during the load
          // is reported as CANCELLED_LOADING and no playlist is published.
          if (cancelled ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (result != null) {
            if (result != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before broadcasting, so receivers reacting to PLAYLIST_LOADED find the
              // playlist through getCurrentPlaylist.
              this.currentPlaylist = result;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) so
            // receivers can tell why nothing was loaded.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by a previous load or expand; when there is none,
        // it fails with ERROR_EXPANDING.
        final Playlist currentPlaylist = this.currentPlaylist;
        if (currentPlaylist != null) {
          // Captured before expanding, so error broadcasts name the playlist that was being
          // expanded.
          String failedPlaylistId = currentPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save happens only when it is requested and the filename is not empty. A null
          // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist result = null;
          // A cancel that arrived before this request was handled stops it before any resources
          // are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else {
            result = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, currentPlaylist);
          }
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, failedPlaylistId);
          } else if (result == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, failedPlaylistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);

            // Preloads tracks of the expanded playlist; the expanded result only
            // replaces currentPlaylist afterwards.
            AudioService.onPlaylistExpanded(result);

            if (result != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              this.currentPlaylist = result;
              localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            // Saves the expanded result, not the originally loaded playlist, after the EXPANDED
            // broadcast has gone out.
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist the last load or expand published; with none, savePlaylist
        // reports ERROR_SAVING.
        final Playlist currentPlaylist = this.currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  // ]]

  //--------------------------------------------------------------------------------
  // [[Other routines

  private void savePlaylist(Playlist currentPlaylist, String filename) {
    // Null or empty inputs fail at once with ERROR_SAVING and an error broadcast that includes the
    // filename when there is one.
    if (currentPlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field while the status is SAVING, which tells onDestroy to leave this
      // loader uncancelled.
      playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before load, so the file's age is measured from when loading began rather than
        // after a slow read.
        long startedAt = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // On a cancel without failure the status stays LOADING here, and onHandleIntent then
        // reports CANCELLED_LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          // cancelled or failed: no playlist
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // The age check runs only when maxAgeMillisecs > 0, and a timestamp later than startedAt
          // gives a negative age that also counts as stale. Example: with startedAt 100,000,000
          // and timestamp 10,000,000, the age is 90,000,000, which exceeds the 86,400,000 default,
          // so the status is STALE and no playlist is returned.
          long currentAge = startedAt-playlistLoader.timestamp;
          if (maxAgeMillisecs > 0 &&
              (currentAge < 0 || currentAge > maxAgeMillisecs)) {
            result = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        result = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        result = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Builds a new playlist with the current one's id, title, description, owner class, language,
   * author and category, plus the tracks from four string-array resources. All four ids must name
   * existing string arrays.
   */
  private Playlist expandPlaylist(int filesResId, int titlesResId,
      int descriptionsResId, int trackTypesResId,
      Playlist currentPlaylist) {
    Playlist result = null;
    if (currentPlaylist != null) {
      Resources resources = getResources();
      if (resources != null) {
        // Assigned to the field before building, so a cancel request or onDestroy can cancel it
        // mid-build.
        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
        if (playlistExpander != null) {
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          playlistExpander.description = currentPlaylist.description;
          playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
          playlistExpander.language = currentPlaylist.language;
          playlistExpander.author = currentPlaylist.author;
          playlistExpander.category = currentPlaylist.category;
          result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
    }

    return result;
  }

  /**
   * Only a running or pending expander is cancelled, so a finished one keeps its state.
   */
  private void cancelPlaylistExpander() {
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
  }

  /**
   * Sends the current status name, so receivers can tell which step failed and why; the filename
   * and playlist id are added only when they are known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastSaved(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * These checks read the persisted status, so they work from any component and report the last
   * status written rather than whether the service is alive.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  // ]]

  //------------------------------------------------------------------------------
  // [[Cancellation

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
    // takes effect while the worker thread is still busy with an earlier request.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // The super call below still queues the cancel intent, which reaches onHandleIntent and is
        // ignored there.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // ]]
}
