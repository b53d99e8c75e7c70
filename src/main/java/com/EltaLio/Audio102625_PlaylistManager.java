/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static readStatus helpers can
 * report progress without a service instance. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A loaded or expanded playlist is kept in a static
 * field that later SAVE and EXPAND intents work from, so they need a prior LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * service, the loader and the builder while a job may still be running.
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

public
class Audio102625_PlaylistManager extends IntentService {
  /**
   * Set from onStartCommand on the main thread and read by the worker thread in onHandleIntent,
   * hence volatile; once set it stays true for the life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Builder for the running EXPAND job, kept in a field so that onStartCommand and onDestroy can
   * cancel it from another thread; each expand replaces it.
   */
  private volatile Playlist.PlaylistBuilder
                  playlistExpander;
  /**
   * Loader for the latest LOAD or SAVE; loadPlaylist and savePlaylist each replace it, and CANCEL
   * or onDestroy mark its state CANCELLED.
   */
  private volatile Playlist.PlaylistLoader
                  playlistStore;
  /**
   * Last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded report this value
   * to receivers.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Assigned in onCreate, and every broadcast helper depends on it, so none of them may run before
   * onCreate.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Shared by all instances and static callers; set on a successful load or expand and by
   * setCurrentPlaylist, and read as the source for SAVE and EXPAND.
   */
  private static Playlist currentPlaylist;

  /**
   * Sends the ERROR broadcast with the current status name; the filename and the playlist id are
   * added only when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(
    String filename, String playlistId
  ) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.EltaLio.Audio102625.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.STATUS", status.name()
    );
    if (filename != null) {
      broadcast.putExtra(
        "com.EltaLio.PlaylistManager.extra.FILENAME", filename
      );
    }

    if (playlistId != null) {
      broadcast.putExtra(
        "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId
      );
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Makes the playlist current before announcing it, so a SAVE or EXPAND queued after this LOAD
   * works on it.
   */
  private void broadcastPlaylistLoaded(
    String filename, Playlist playlist
  ) {
    Intent broadcast = new Intent();
    broadcast.setAction(
      "com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_LOADED"
    );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME", filename
    );

    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",
      playlist.id
    );

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent when loading ends without a playlist; the status extra gives the reason, for example
   * STALE, NOT_FOUND or ERROR_LOADING.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(
      "com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
    );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.STATUS",
      status.name()
    );

    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME", filename
    );
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(
      "com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_SAVED"
    );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME", filename
    );
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Like broadcastPlaylistLoaded, it makes the expanded playlist current but announces only its
   * id.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(
      "com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
    );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    broadcast.putExtra(
      "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",
      playlist.id
    );
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Null intents are ignored. Each action sets its in-progress status first, so readStatus-based
   * checks see the work before any file or resource access starts.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      String action = intent.getAction();
      if ("com.EltaLio.Audio102625.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename =
          intent.getStringExtra(
          "com.EltaLio.PlaylistManager.extra.FILENAME"
        );

        // Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent passes
        // 0, which turns the age check off.
        long maxAgeMillisecs =
          intent.getLongExtra(
            "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L
          );

        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (
          null != filename && !"".equals(filename)
        ) {
          Playlist playlist = loadPlaylist(
            filename, maxAgeMillisecs
          );

          // Cancellation is checked before the result, so a playlist read just before CANCEL
          // arrived is still reported as an error even though loadPlaylist may already have passed
          // it to AudioService.
          if (cancelled ||
            ((null != playlistStore) && playlistStore.isCancelled()) ||
            ((null != playlistExpander) && playlistExpander.isCancelled())
          ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != playlist) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.EltaLio.Audio102625.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is current; before any load, expand or setCurrentPlaylist that
        // is null, and savePlaylist then reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          currentPlaylist,
          intent.getStringExtra(
            "com.EltaLio.PlaylistManager.extra.FILENAME"
          )
        );
      } else if ("com.EltaLio.Audio102625.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; without one, the outer else reports
        // ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        Playlist newPlaylist = null;
        if (null != playlist) {
          String playlistId = playlist.id;
          // The four ids default to 0 when missing; callers must pass real string-array ids,
          // because each one goes straight to getStringArray.
          int resFiles = intent.getIntExtra(
            "com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0
          );
          int resTitles = intent.getIntExtra(
            "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0
          );
          int resDescriptions = intent.getIntExtra(
            "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0
          );
          int resTrackTypes = intent.getIntExtra(
            "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
          );
          String filename = intent.getStringExtra(
            "com.EltaLio.PlaylistManager.extra.FILENAME"
          );
          // Saving afterwards needs the flag and a filename that is not empty; a null filename
          // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = intent.getBooleanExtra(
            "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false
          ) && !("".equals(filename));

          // A CANCEL that arrived before the resources are read ends the job here, before anything
          // is built.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
              null, playlist.id
            );
            return;
          } else if (null != playlist) {
            Resources resources = getResources();
            if (null != resources) {
              // Stored in the field before use, so that a CANCEL handled in onStartCommand can
              // reach this builder while addTracks or build runs.
              playlistExpander = new Playlist.PlaylistBuilder(
                playlist.id,
                playlist.title
              );

              if (null != playlistExpander) {
                String[] files =
                  resources.getStringArray(resFiles);

                String[] titles =
                  resources.getStringArray(resTitles);

                String[] descriptions =
                  resources.getStringArray(resDescriptions);

                String[] trackTypes =
                  resources.getStringArray(resTrackTypes);

                // Metadata is copied from the current playlist; only the tracks come from the
                // resource arrays.
                playlistExpander.description =
                  playlist.description;

                playlistExpander.author =
                  playlist.author;

                playlistExpander.category =
                  playlist.category;

                playlistExpander.title =
                  playlist.title;

                playlistExpander.ownerClassName = playlist.ownerClassName;

                newPlaylist = playlistExpander.addTracks(
                  files, titles, descriptions, trackTypes
                ).build();
              }
            }
          }

          // A builder cancelled during addTracks or build overrides any result, as in the LOAD
          // path.
          if (
            (null != playlistExpander) && playlistExpander.isCancelled()
          ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != newPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            // Passes the expanded playlist, the same one the broadcast and save below use.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (null != newPlaylist) {
              broadcastPlaylistExpanded(newPlaylist);
            }

            // The save runs after the expanded broadcast, so receivers learn of the expansion
            // before SAVED or an ERROR follows.
            if (saveAfterExpanding) {
              savePlaylist(
                newPlaylist, filename
              );
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.EltaLio.Audio102625.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Common prefix of the action and broadcast names used here, not of the extra keys, which use a
   * different prefix.
   */
  public static String getActionPrefix() {
    return "com.EltaLio.Audio102625.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static
  Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the file is
   * within maxAgeMillisecs; every other outcome returns null and leaves the reason in status.
   */
  private
  Playlist loadPlaylist(
    String filename, long maxAgeMillisecs
  ) {
    playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (null != playlistStore) {
      try {
        // Taken before load, so time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        playlistStore.load(
          this,
          filename
        );
        // A loader that was cancelled but did not fail sets no status here, and onHandleIntent
        // then reports CANCELLED_LOADING.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long timestamp = playlistStore.timestamp;
          long age = now - timestamp;
          // With the default max age, a file saved 2 hours ago has an age of 7,200,000 ms and is
          // read as FRESH; one saved 25 hours ago (90,000,000 ms) is STALE, and a timestamp in the
          // future gives a negative age and is also STALE. A max age of 0 or less skips the check.
          if (maxAgeMillisecs > 0L &&
            (age < 0L || age > maxAgeMillisecs)
          ) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a playlist that passed the age check is read and handed to AudioService.
            playlist = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before its parent IOException, so a missing file reports
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR broadcast;
   * otherwise it writes through a new loader wrapping the playlist and broadcasts SAVED only when
   * save returns without an IOException.
   */
  private void
  savePlaylist(final Playlist playlist, String filename) {
    if (null == playlist || null == filename ||
      "".equals(filename)
    ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set again because EXPAND also reaches this method, and at that point the status is
    // EXPANDED.
    setStatus(PlaylistStatus.SAVING);
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (null == playlistStore) {
      return;
    }

    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Reads the status that saveStatus stored in the same preferences file, giving UNKNOWN when none
   * was written; valueOf throws IllegalArgumentException if the stored name matches no
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs =
      context.getSharedPreferences(
        "com.EltaLio.Audio102625.PlaylistManager",
        Context.MODE_PRIVATE
      );
    if (null != sharedPrefs) {
      String statusName =
        sharedPrefs.contains(
          "STATUS"
        ) ?
          sharedPrefs.getString(
            "STATUS",
            PlaylistStatus.UNKNOWN.name()
          ) :
          PlaylistStatus.UNKNOWN.name();

      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  static
  boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * These checks see only the latest stored status, so a job that ended with any other status,
   * including a cancelled one, reads as not running.
   */
  static
  boolean isLoadingOrExpanding(
    ContextWrapper context
  ) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static
  boolean isSavingOrExpanding(
    ContextWrapper context
  ) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public
  Audio102625_PlaylistManager() {
    super("Audio102625_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
   * check, so any stored copy is accepted.
   */
  static
  Intent createLoadIntent(
    Context context, String filename
  ) {
    Intent loadIntent = new Intent(
      "com.EltaLio.Audio102625.PlaylistManager.action.LOAD", null,
      context, Audio102625_PlaylistManager.class
    );

    loadIntent.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME",
      filename
    );

    loadIntent.putExtra(
      "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0L
    );

    return loadIntent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // When the status is SAVING the loader is left alone; in any other status a pending or running
    // loader is marked CANCELLED, and a pending or running builder is cancelled whatever the
    // status.
    if ((PlaylistStatus.SAVING != status) &&
      (null != playlistStore) &&
      (playlistStore.isPending() || playlistStore.isRunning())
    ) {
      playlistStore.state =
        Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (
      (null != playlistExpander) &&
        (playlistExpander.isPending() || playlistExpander.isRunning())
    ) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, which lets CANCEL take effect while
   * onHandleIntent is still busy with an earlier job; the CANCEL intent is still passed to super
   * and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(
    Intent intent, int flags, int startId
  ) {
    if (null != intent) {
      String action = intent.getAction();

      if ("com.EltaLio.Audio102625.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (null != playlistStore) {
          playlistStore.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != playlistExpander) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Updates the field and stores the same value, so readStatus in other components matches what
   * the broadcasts report.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(
    String preferenceKey, PlaylistStatus status
  ) {
    SharedPreferences sharedPrefs =
      getSharedPreferences(
        "com.EltaLio.Audio102625.PlaylistManager",
        Context.MODE_PRIVATE
      );
    if (null != sharedPrefs) {
      SharedPreferences.Editor editor =
        sharedPrefs.edit();
      if (null != editor) {
        editor.putString(
          preferenceKey, status.name()
        );
        // commit writes synchronously on the calling thread, so the status is stored before the
        // broadcast that follows setStatus is sent.
        editor.commit();
      }
    }
  }
}
