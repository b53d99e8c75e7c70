/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It records
 * each step as a PlaylistStatus in a volatile field and in private SharedPreferences, and reports
 * outcomes through local broadcasts. A load reads a file through Playlist.PlaylistLoader, can
 * reject it as stale, and makes it the static current playlist. An expand rebuilds the current
 * playlist via Playlist.PlaylistBuilder from string-array resources and can chain a save, while a
 * save writes the current playlist to a file. Static helpers expose the persisted status and the
 * shared playlist, and a cancel intent is acted on in onStartCommand by flagging the running
 * loader and builder.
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

/** IntentService, manages the playlist. */
public class Audio102628_PlaylistManager extends IntentService {
  /**
   * Set in onCreate, before any intent is handled; every broadcast helper sends through it, so
   * results reach only receivers registered with the same in-process LocalBroadcastManager.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent in onStartCommand and never cleared, so afterwards every load and
   * expand handled by this service instance reports a cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread for each load, save or expand.
   */
  private volatile Playlist.PlaylistBuilder builder;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * setStatus keeps this in step with the persisted PREF_STATUS value; broadcastError reads it to
   * tell receivers why an operation ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Max age before current playlist should be reloaded. In milliseconds (24 hours). */
  private static final long MAX_AGE_MILLISECS = 86400000;

  private static final String ACTION_CANCEL = "com.EltaLio.Audio102628.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.EltaLio.Audio102628.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.EltaLio.Audio102628.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.EltaLio.Audio102628.PlaylistManager.action.SAVE";

  private static final String BR_ACTION_ERROR = "com.EltaLio.Audio102628.PlaylistManager.broadcast.ERROR";
  private static final String BR_ACTION_PLAYLIST_EXPANDED = "com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BR_ACTION_PLAYLIST_LOADED = "com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BR_ACTION_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BR_ACTION_PLAYLIST_SAVED = "com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Used when PREF_STATUS is absent, so getStatus then returns UNKNOWN.
   */
  private static final String DEFAULT_STATUS_VALUE = PlaylistStatus.UNKNOWN.name();

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String PREFS_NAME = "com.EltaLio.Audio102628.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Shared by all callers through the static accessors; set after a successful load or expand and
   * used as the input to expand and save.
   */
  private static Playlist currentPlaylist = null;

  public Audio102628_PlaylistManager() {
    super("Audio102628_PlaylistManager");
  }

  /** Creates an intent that loads a playlist from the given file, ignoring its age. */
  static Intent loadIntent(final Context context, final String fileName) {
    // A max age of 0 turns off the freshness check in loadPlaylist; without this extra
    // onHandleIntent falls back to MAX_AGE_MILLISECS.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio102628_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when loading fails, is cancelled, finds no file or finds a stale one; each
   * outcome except cancellation records its own status, which onHandleIntent then puts in its
   * broadcast.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try {
        // Captured before loading, so age is measured from when the request started, not from when
        // reading finished.
        final long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // Playlist loaded. Check if we're doing a max age check.
          boolean freshPlaylist = true;
          if (maxAge > 0L) {
            // Max age specified. Check whether the playlist is still fresh.
            final long age = now - this.loader.timestamp;
            // Example: with the 24-hour default, a timestamp 25 hours old gives age 90000000 >
            // 86400000 and is stale; a timestamp in the future gives a negative age and is stale
            // too.
            if (age < 0L || age > maxAge) {
              // Playlist too old, or age unknown.
              freshPlaylist = false;
              setStatus(PlaylistStatus.STALE);
            }
          }
          if (freshPlaylist) {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent stores the playlist as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted value, not the live field, so any component with a Context can poll it
   * from another thread. A stored name that is no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {
    String statusValue = DEFAULT_STATUS_VALUE;
    final SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_STATUS)) {
      statusValue = settings.getString(PREF_STATUS, DEFAULT_STATUS_VALUE);
    }
    return PlaylistStatus.valueOf(statusValue);
  }

  /** Get the SharedPreferences prefix. */
  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  /** Set the current Playlist. */
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio102628_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Needs a non-null playlist and a non-empty file name; other input, or an IOException while
   * writing, ends in ERROR_SAVING and an error broadcast. SAVING is set first so onDestroy leaves
   * the loader alone.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          // Do the save.
          this.loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          // Skips the shared failure path below, which serves both invalid input and write errors.
          return;  // Early return!
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Callers must set the status before calling broadcastError, because it reads this field.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void broadcastSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction(BR_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit blocks until the write finishes, which is acceptable because every status change runs
   * on the worker thread.
   */
  private void putStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * File name and playlist id are added only when known, so receivers must treat both as optional;
   * EXTRA_STATUS is always present.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BR_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return Audio102628_PlaylistManager.currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like the other is* helpers, this reflects the last persisted status, not a live check on the
   * worker.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * The builder is cancelled even during a save, since the save guard covers only the loader.
   */
  @Override
  public void onDestroy() {
    // Do not interrupt save operation!
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null &&
              (this.loader.isPending() || this.loader.isRunning())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Stop loading playlist.
      }
    }
    if (this.builder != null &&
            (this.builder.isPending() || this.builder.isRunning())) {
      this.builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        // A missing or empty name fails at once with ERROR_LOADING, before any loader is created.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          final Playlist playlist = loadPlaylist(fileName, maxAge);
          // Check if we've been cancelled while loading.
          if (!this.cancelled &&
                  (this.loader == null || !this.loader.isCancelled()) &&
                  (this.builder == null || !this.builder.isCancelled())) {
            // A null playlist here carries its reason in EXTRA_STATUS, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
              // Playlist wasn't loaded.
              final Intent playlistNotLoadedData = new Intent();
              playlistNotLoadedData.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
              playlistNotLoadedData.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoadedData.putExtra(EXTRA_STATUS, this.status.name());
              playlistNotLoadedData.putExtra(EXTRA_FILENAME, fileName);
              this.broadcastManager.sendBroadcast(playlistNotLoadedData);
            } else {
              // Playlist loaded.
              final Intent playlistLoadedData = new Intent();
              // currentPlaylist is replaced before the broadcast, so a receiver calling
              // getCurrentPlaylist sees the new playlist.
              playlistLoadedData.setAction(BR_ACTION_PLAYLIST_LOADED);
              playlistLoadedData.addCategory(Intent.CATEGORY_DEFAULT);

              // Set the current playlist.
              Audio102628_PlaylistManager.currentPlaylist = playlist;
              playlistLoadedData.putExtra(EXTRA_FILENAME, fileName);
              playlistLoadedData.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(playlistLoadedData);
            }
          } else {
            // Any cancel flag, from onStartCommand, the loader or the builder, turns the result
            // into CANCELLED_LOADING even if a playlist was read.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist existingPlaylist = Audio102628_PlaylistManager.currentPlaylist;
        // Needs a current playlist from an earlier load or setCurrentPlaylist; otherwise the error
        // broadcast has neither id nor file name.
        if (existingPlaylist == null) {
          // Nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = existingPlaylist.id;
        // A missing extra defaults to 0, which is no valid resource id, so getStringArray would
        // throw Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Example: an empty name disables saving even when the extra is true.
        final boolean saveAfterExpanding = !"".equals(fileName) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        // A cancel that arrived earlier stops here, before any builder is made.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (existingPlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // Carries over the id, title and five metadata fields; the tracks come only from the
            // four arrays passed to addTracks.
            this.builder = new Playlist.PlaylistBuilder(existingPlaylist.id,
                    existingPlaylist.title);
            if (builder != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.builder.description = existingPlaylist.description;
              this.builder.ownerClassName = existingPlaylist.ownerClassName;
              this.builder.category = existingPlaylist.category;
              this.builder.author = existingPlaylist.author;
              this.builder.language = existingPlaylist.language;
              final Playlist.PlaylistBuilder playlistBuilder = this.builder.addTracks(files, titles,
                      descriptions, trackTypes);
              expandedPlaylist = playlistBuilder.build();
            }
          }
        }
        // Check if we've been cancelled while expanding.
        if (this.builder != null && this.builder.isCancelled()) {
          // A builder cancelled during build discards the built playlist as CANCELLED_EXPANDING.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // EXPANDED is recorded and AudioService notified before the broadcast; a requested save
          // runs last and moves the status on to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist, which currentPlaylist is then set to as well.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent playlistExpandedData = new Intent();
            playlistExpandedData.setAction(BR_ACTION_PLAYLIST_EXPANDED);
            playlistExpandedData.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist.
            Audio102628_PlaylistManager.currentPlaylist = expandedPlaylist;
            playlistExpandedData.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(playlistExpandedData);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio102628_PlaylistManager.currentPlaylist;
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as each intent arrives, so a cancel reaches an operation already
    // running instead of queuing behind it; super still queues the intent, which later reaches
    // onHandleIntent as a no-op.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Cancel any running playlist operation.
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null) {
          this.builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
