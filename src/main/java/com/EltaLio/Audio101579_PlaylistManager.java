/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the shared current playlist in a static field, and reports results as local broadcasts
 * whose actions start with BROADCAST_PREFIX. Each request records a PlaylistStatus through
 * setStatus, which writes it both to a volatile field and to private shared preferences, so static
 * helpers such as isLoadingOrExpanding can check progress without a service instance. A load fills
 * currentPlaylist from a file. An expansion needs that playlist, builds a larger one from four
 * string-array resources, and may then save it; a save writes currentPlaylist out. Cancellation
 * comes through onStartCommand on the main thread, which flags the running loader or expander
 * directly instead of waiting in the queue.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio101579_PlaylistManager extends IntentService {

  /* Constants */

  private static final String BROADCAST_PREFIX = "com.EltaLio.Audio101579.PlaylistManager.broadcast.";
  /**
   * Only ACTION_LOAD has a factory method here; the other actions are matched by these exact
   * strings in onHandleIntent and onStartCommand.
   */
  private static final String ACTION_CANCEL = "com.EltaLio.Audio101579.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.EltaLio.Audio101579.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.EltaLio.Audio101579.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.EltaLio.Audio101579.PlaylistManager.action.SAVE";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /* Member variables */

  private static Playlist currentPlaylist;

  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; each load and each save replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Set only by an expansion; onStartCommand and onDestroy call cancel on it from the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set to true by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND handling;
   * nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;

  /**
   * Obtained in onCreate; every broadcast goes through it, so results stay inside the app's own
   * process.
   */
  private LocalBroadcastManager broadcastManager;

  /** Most recent status, also saved in the shared preferences */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /* Methods */

  // Creates a request to load the playlist from this file, accepting any age
  static Intent createLoadIntent(Context context, String filename) {
    // Create an intent to load the playlist
    Intent result =
        new Intent(ACTION_LOAD, null, context, Audio101579_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // 0 means any age in loadPlaylist, whereas a LOAD intent that lacks this extra gets the
    // one-day default read in onHandleIntent.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Loads the playlist from this file.
   *
   * @param maxAgeMillis maximum accepted age of the saved file. Zero or negative accepts any age.
   * @return the loaded playlist, or null if it could not be loaded or is too old
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Load the playlist from the file
    Playlist playlist = null;
    // Kept in the field before loading, so a CANCEL handled in onStartCommand can mark this loader
    // cancelled while load is still running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before load, so the time spent reading the file does not count toward its
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null without changing the status, leaving LOADING for
        // onHandleIntent to replace with CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        } else {
          // Reject the file if it is older than the accepted maximum age
          long metadataAge = now - loader.timestamp;
          // Accepts any age when maxAgeMillis is zero or negative; otherwise the timestamp must
          // not be in the future and must be at most maxAgeMillis old. With the one-day default of
          // 86,400,000 ms, a timestamp 90,000,000 ms before now gives STALE and a null result.
          if (maxAgeMillis <= 0 || metadataAge >= 0 && metadataAge <= maxAgeMillis) {
            playlist = loader.read(this);
          } else {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // FRESH is set and AudioService gets the playlist before onHandleIntent broadcasts it.
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own NOT_FOUND status; other I/O failures map to ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /** Reads the last status saved in the shared preferences */
  static PlaylistStatus readStatus(ContextWrapper service) {
    // UNKNOWN is returned when no status has been saved yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        service.getSharedPreferences("com.EltaLio.Audio101579.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Both the ACTION_ constants and BROADCAST_PREFIX begin with this string, so a match on it
   * covers both requests and broadcasts.
   */
  public static String getActionPrefix() {
    return "com.EltaLio.Audio101579.PlaylistManager.";
  }

  /**
   * Replaces the playlist that the next EXPAND or SAVE will work from.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty file name, skips the write and falls through to
    // ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A loader that wraps the playlist is kept in the field; onDestroy leaves it running while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here keeps the success path from reaching the error status below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here, so the field and the saved copy stay the same.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String name, PlaylistStatus status) {
    SharedPreferences preferences =
        getSharedPreferences("com.EltaLio.Audio101579.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit blocks until the value is written; it is called from the worker thread, not the
        // main thread.
        editor.commit();
      }
    }
  }

  /**
   * @param filename if not null, indicates it was load or save playlist error
   * @param playlistId if not null, indicates it was a playlist expansion error for this playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra holds whatever setStatus recorded just before, which tells receivers which
    // step failed.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper service) {
    return readStatus(service) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the saved status, not the field, so they reflect the last recorded request
   * even when no service instance exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper service) {
    PlaylistStatus status = readStatus(service);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper service) {
    PlaylistStatus status = readStatus(service);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /* Constructor */
  public Audio101579_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio101579_PlaylistManager");
  }

  /* Overrides and overloads */

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because onHandleIntent and the broadcast helpers use
    // it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a pending or running loader is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      // Stop a busy loader unless a save is in progress
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // Gets data from the incoming Intent
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // Read the file name and the accepted maximum age
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A LOAD intent not built by createLoadIntent, and so without the age extra, accepts files
        // up to one day old.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Try to load the playlist from the file
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel from onStartCommand can arrive at any point during loadPlaylist, so all three
        // flags are checked after it returns, and they win over a loaded result.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } else if (playlist != null) {
          if (playlist != null) {
            // Broadcast the loaded playlist
            Intent broadcast = new Intent();
            broadcast.setAction(
                BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared current playlist only on success, before
            // receivers get its id.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Reached when loadPlaylist returned null; the status extra carries the reason it
          // recorded, such as STALE or NOT_FOUND.
          Intent broadcast = new Intent();
          broadcast.setAction(
              BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from the shared current playlist, so a LOAD must have succeeded, or
        // setCurrentPlaylist been called, first.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basePlaylist.id;
        // Missing resource ids default to 0; each id must name a string-array resource, because
        // getStringArray throws Resources.NotFoundException otherwise.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expansion needs both the flag and a file name other than the empty string.
        boolean saveAfter = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        } else if (basePlaylist != null) {
          // Get the resources holding the track arrays
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the base playlist's id and title, and it is kept in the
            // field so a CANCEL can stop it.
            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
            if (expander != null) {
              // Expand base container playlist to a larger playlist
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = expander;
              // The base playlist's descriptive fields are copied onto the builder before the
              // tracks are added.
              builder.folder = basePlaylist.folder;
              builder.author = basePlaylist.author;
              builder.category = basePlaylist.category;
              builder.language = basePlaylist.language;
              builder.ownerClassName = basePlaylist.ownerClassName;
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Bail with CANCELLED_EXPANDING if the expansion was cancelled
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
        } else if (playlist != null) {
          // The expanded playlist then replaces currentPlaylist, so a later SAVE or EXPAND works
          // on it.
          setStatus(PlaylistStatus.EXPANDED);
          // This receives the expanded playlist, as do the broadcast and currentPlaylist.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            // Broadcast the expanded playlist
            Intent broadcast = new Intent();
            broadcast.setAction(
                BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, which overwrites EXPANDED in
          // the saved status.
          if (saveAfter) {
            savePlaylist(playlist, filename);
          }
        } else {
          // Reached when getResources returned null or build produced no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null playlist or a missing file name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a load or expansion that is still running on the worker thread.
        cancelled = true;
        // Stop any running load or expansion before the intent is queued
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf ends the service, and onDestroy then cancels any loader or expander that is
        // still pending or running.
        stopSelf();
      }
    }
    // The superclass call still queues the intent, so a CANCEL also reaches onHandleIntent, which
    // does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
