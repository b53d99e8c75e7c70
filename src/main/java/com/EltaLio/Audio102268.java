package com.EltaLio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own player buttons and, through the three `this` arguments
 * given to PlaylistAdapter, as the listener for row clicks and row context menus.
 */
public class Audio102268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /** Configuration ********************************************************************************************************************/

  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

  /** Instance variables ***************************************************************************************************************/

  // Other stuff
  private int toolbarColor;
  /**
   * Mirrors the text last passed to setTrackTitle, so it is set even when the title view is
   * missing; code elsewhere compares it with the no_track string to tell whether a title or an
   * error message is on screen, and it is kept in the saved instance state.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
   * checks it for null, because broadcasts and clicks can arrive before the service connects.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Both are written only by cacheServiceConnection; while cacheService is null, the download and
   * delete actions fall back to starting AudioCacheService with an intent.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * The three receivers are created and registered in onStart only while null, and onStop
   * unregisters them and sets them back to null, so registration and unregistration stay paired.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Obtained in onCreate before onStart uses it to register the receivers.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop; its doInBackground reads the activity's playlist and
   * services.
   */
  private Audio102268.CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description inside the track info dialog; saved across recreation and
   * applied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These strings hold the dialog contents between showTrackInfo and onPrepareDialog and are
   * written to the saved state, so a recreated activity can show the same dialog again without
   * fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set when the wait dialog is requested and cleared by
   * showTrackInfo, by cancelling the wait dialog or by onDestroy. A non-null value in the saved
   * state marks a fetch that must be repeated after recreation.
   */
  AudioItem pendingInfoItem;
  /**
   * The background fetch in progress, if any; cancelled when the wait dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose metadata fetch produced null; isNewBadHtml compares against
   * it so that stream is not fetched again. Declared volatile so a value written from the fetch
   * callback is seen by other threads.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that must be expanded; in that case loading
   * goes through the playlist manager, onStop saves the list and onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service exist; cleared when that
   * check has run.
   */
  private boolean pendingAutoPlay;

  // RecyclerView stuff
  private boolean configurationRetained;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  // Saved for refresh animation
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the menu item existed;
   * onCreateOptionsMenu replays it, and it is kept in the saved state.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether the options menu keeps the refresh item; true when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it,
   * and onPrepareDialog only fills the view while it is set.
   */
  boolean showingTrackInfo;

  // Playlist stuff
  private Playlist playlist;
  /**
   * -1 until onCreate resolves it through ThemeResolver; used to look up the app name for the
   * share text fallback.
   */
  int appIndex = -1;
  private CacheRequest cacheLoader;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Looked up again on each updatePlayerUi call and set to null in onStop, so it never outlives
   * the started state.
   */
  private SeekBar seekBar;
  /**
   * With pendingTrackPosition, carries a ringtone request across asynchronous callbacks; -1 means
   * none, while 1, 2 and 3 select ringtone, notification sound and alarm sound respectively.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackPosition = -1;
  /**
   * Created once and reused, so a new message updates the same Toast rather than adding another.
   */
  private Toast toast = null;
  /**
   * These view references are looked up lazily by their setters, and some are set to null again so
   * the next call finds the current view.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Both are replaced in applyThemeColors; primaryColor tints active controls and secondaryColor
   * tints inactive mode indicators.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * serviceBindPending stops onStart from issuing a second bind while one is still in progress;
   * onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  /**
   * These flags gate which entries the row context menu offers and whether share actions run.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blink tick to alternate the current time view between visible and invisible.
   */
  private boolean timerTextVisible = false;
  /**
   * Bound to the Looper of the thread that constructs the activity; dialog code posts to it so
   * that dialog removal and display run after the current callback returns.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is used once
   * and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /** Service interface ****************************************************************************************************************/

  private ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Get a reference to the service
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updatePlayerUi();
      // When the service is paused on this playlist, blinking the time text resumes so the paused
      // state stays visible after reconnecting.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          if (blinkHandler != null) {
            blinkHandler.start();
          }
        }
      }

      // Sync the playlist with the service and autoplay if requested
      if (playlist != null && audioService != null) {
        Playlist loadedPlaylist = audioService.getPlaylist();
        // A service without tracks takes the activity's playlist, with playback parked at the
        // start and autoplay off.
        if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(loadedPlaylist)) {
          playlist = loadedPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          // Update to show data in that playlist
          PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(loadedPlaylist);
          }
        }

        // Should we autostart playback?
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Done after syncing because getShuffleMode and getRepeatMode can fall back to the playlist
      // or the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Not referenced elsewhere in this class; when connected it points the cache service at its data
   * file and then merges the older per-screen file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Get a reference to the service
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;

      // selectFile must run first so that mergeAndDelete merges into the file just selected.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio102268_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Clearing cacheLoader on disconnect drops any request tied to the lost service.
      cacheLoader = null;
    }
  };

  /** Timers ***************************************************************************************************************************/

  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timerTextVisible ? View.VISIBLE : View.INVISIBLE);
        timerTextVisible = !timerTextVisible;
      }
    }
  });

  // Time updater
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int mediaPos = audioService.getPosition();
          // A position of -1 means no position is available; the text then shows 0:00.
          if (mediaPos != -1) {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText(TimeFormatter.format(mediaPos));
          } else {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText("0:00");
          }
          // postDelayed runs on the seek bar's thread, so a seek bar that is gone stops the chain
          // because the outer null check fails.
          if (audioService.isPlaying()) {
            // Updates every second while playing
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /** Receivers ************************************************************************************************************************/

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
        intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a name it does not know and for a null string, so the sender
        // must always include a valid state extra.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);

        switch (playerState) {
          // A new track is loading: the title switches to the service's now-playing text, the
          // pause button shows and the position resets to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showTimerText();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            showTimerText();
            break;
          // Pausing starts the blink timer; Playing and Stopped call showTimerText, which ends the
          // blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          case Stopped:
            // The seek bar reference is cleared in onStop, so it may need to be looked up here.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            showTimerText();
            // Any title other than the no_track text is blanked; a title that already reads
            // no_track is left as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Update now-playing view colors when selection changes
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the playback position text view
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text falls back to the no_track string.
        String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          // When the service is stopped and the title currently holds something other than
          // no_track, the incoming text is replaced by an empty string; for example, a title
          // reading an error message and an incoming song name end with an empty title.
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = ""; // Don't overwrite previous error msg if track is stopped
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /** Playlist stuff *************************************************************************************************************/

  private String buildTrackLabel(AudioItem track) {
    String label = "";
    if (track != null) {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        label = trackTitle;
        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesised part is added only when at least one of artist, album or year is
        // non-empty, so a title alone has no empty brackets.
        if (hasArtist || hasAlbum || hasYear) {
          label += " (";
          if (hasArtist) {
            label += artist;
            if (hasAlbum) {
              label += ", " + album;
              if (hasYear) {
                label += ", " + year;
              }
            } else if (hasYear) {
              label += ", " + year;
            }
          } else if (hasAlbum) {
            label += album;
            if (hasYear) {
              label += ", " + year;
            }
          } else if (hasYear) {
            label += year;
          }

          label += ")";
        }

        // Remote tracks get their URI appended so the recipient of the share can open the stream.
        boolean hasShoutcastData = track.isRemote();
        if (hasShoutcastData) {
          if (label.length() > 0) {
            label = label + " ";
          }
          label += track.uri;
        }
      } else {
        trackTitle = track.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          label = track.uri;
        }
      }
    }

    // The label is passed as the argument of the listening_to format string, so the result
    // contains that string's fixed text even when the label is empty.
    label = getString(R.string.listening_to, label);
    return label;
  }

  /**
   * Stores the request before anything else, because the rationale dialog and the system
   * permission callback read the pending pair later. Without storage permission it shows a
   * rationale dialog or asks directly, using the permission code as the request code so
   * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type; with permission it sets the
   * sound at once and clears the pending pair.
   */
  private void requestRingtonePermissionAndSet(int permissionCode, int trackPosition) {
    pendingPermissionCode = permissionCode;
    pendingTrackPosition = trackPosition;

    // Check if the permission is already available.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // App does not have the permission
      // Provide an additional rationale to the user if the user hasn't specified "Don't Ask Again" in previous request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale is shown only when the platform says the user has not chosen to stop being
        // asked.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // Returning here skips the reset below, so the pending pair survives until
              // onRequestPermissionsResult consumes it.
              case DialogInterface.BUTTON_POSITIVE:
                // Permission has not been granted and must be requested.
                ActivityCompat.requestPermissions(Audio102268.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
              default:
                break;
            }
            // A declined dialog drops the pending request so a later result cannot act on it.
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
          }
        });
      } else {
        // The request code passed here is the permission code itself, 1, 2 or 3.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
      }
    } else {
      int setTypeFlag;
      // Maps the permission code to a RingtoneManager type; any other code does nothing but still
      // clears the pending pair.
      switch (permissionCode) {
        case 1: {
          // Permission has already been granted
          setTypeFlag = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromItem(trackPosition, setTypeFlag);
          break;
        }
        case 2: {
          // Permission has already been granted
          setTypeFlag = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromItem(trackPosition, setTypeFlag);
          break;
        }
        case 3: {
          // Permission has already been granted
          setTypeFlag = RingtoneManager.TYPE_ALARM;
          setRingtoneFromItem(trackPosition, setTypeFlag);
          break;
        }
        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the largest age in
   * milliseconds it may accept; the outcome comes back to PlaylistManagerReceiver as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 hours, or 0.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.EltaLio.Audio102268.PlaylistManager.action.LOAD", null, this, Audio102268_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102268_playlist.json");
    intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the fetch references at once on the calling thread, then posts the rest to mainHandler
   * so the dialogs change on that handler's thread. The wait dialog is removed, the dialog fields
   * are filled and DIALOG_TRACK_INFO is shown, and onPrepareDialog renders those fields.
   */
  private void showTrackInfo(AudioItem item, TrackMetadata md) {

    // Clear temp references (always)
    infoTask = null;
    pendingInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_WAIT);
          // Show dialog
          if (md == null || md == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String eol = System.getProperty("line.separator");
            // With a song title the dialog title becomes the track title, a blank line and the
            // song title; otherwise it is the track title alone.
            trackInfoTitle = md.getSongTitle().length() > 0 ? item.title + eol + eol + md.getSongTitle() : item.title;
            // Builds a five-line status block: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, separated by the platform line
            // separator.
            trackInfoShoutcast = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, md.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, md.maxListeners) + eol +
                getString(R.string.metadata_bitrate, md.bitrate);
          }
          // Artist, album and year are blanked, so onPrepareDialog hides those sections for every
          // info fetch made through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh dialog starts at the top of the description.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE only recolours the button with the primary tint and keeps the current image;
   * SEQUENTIAL and any other mode reset the image and use the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, shuffling each when
   * the mode is SHUFFLE, then updates the button, stores the mode under PLAYLIST_MODE and shows
   * the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      // Update playlist's shuffle mode only
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    if (audioService != null) {
      Playlist playlist = audioService.getPlaylist();
      if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          // The service's list is not shuffled again when it already has the same order as the
          // freshly shuffled local list, which keeps the two orders from drifting apart.
          if (this.playlist == null || ! playlist.hasSameOrder(this.playlist)) {
            playlist.shuffle();
          }
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    // Menu selections pass null, so they change the mode without a toast.
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary tint, while OFF
   * and any other mode use the plain repeat icon with the secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Updates the service first, then the local playlist, the indicator and the REPEAT_MODE
   * preference, and shows the toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      // Now update playlist's repeat mode
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Both buttons go to okListener, which tells them apart by the button constant it receives;
   * dismissing with back or outside goes to cancelListener. Every caller clears its pending
   * request on the negative button and on cancel.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /** Private helper methods ***********************************************************************************************************/

  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPlayForThisPlaylist = isPlaying;
    if (showPlayForThisPlaylist && isPlayingCurrentPlaylist()) {
      showPlayForThisPlaylist = true;
    } else {
      showPlayForThisPlaylist = false;
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlayForThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        // Show play button in paused state or if not current playlist
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlayForThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True if the cached file for this name exists on disk
  private boolean isFileAvailableFor(String fileName) {
    // False without a cache service or with a null or empty name; otherwise it checks for the file
    // at the path the cache service reports.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; for example, with lastBadHtml null
   * and a stream URL, it returns true and the metadata fetch goes ahead.
   */
  private boolean isNewBadHtml(String url) {
    if (url != null) {
      if (!url.equals(lastBadHtml)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the pending request, then asks the user to allow system settings changes. The positive
   * button opens the system screen for that permission with request code 50, which
   * onActivityResult matches to resume the request; callers reach this only when canWriteSettings
   * is false, which can only happen from API 23 on.
   */
  private void requestWriteSettingsPermission(int permissionCode, int trackPosition) {
    pendingPermissionCode = permissionCode;
    pendingTrackPosition = trackPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Permission for android.permission.WRITE_SETTINGS has not been granted and must be requested.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI scopes the settings screen to the package named in it.
            intent.setData(Uri.parse("package:com.EltaLio"));
            startActivityForResult(intent, 50);
            return;
          }
          case DialogInterface.BUTTON_NEGATIVE:
            break;
          default:
            break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
      }
    });
  }

  private void showToast(String msg) {
    // Null or empty messages are ignored.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Derives the control colours: -1 means use the text colour of the toolbar theme, any other
   * value is used as is. The secondary colour starts equal to the primary and is replaced by one
   * derived from it when the theme attribute resolves to a non-zero id; the controls are then
   * tinted.
   */
  private void applyThemeColors(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = toolbarTextColor;
    }
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
    }

    // Set music controls colors
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // The mode indicators are reset to the secondary tint here; updateShuffleIndicator and
    // updateRepeatIndicator apply the tint that depends on the mode.
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index
   * points at an item, that the item is not a live stream and that a ringtone is only set on a
   * device with telephony, showing a toast and returning at the first failure. It then starts
   * SetRingtoneService with the item, the playlist folder and the type; that service answers with
   * broadcasts to SetRingtoneReceiver.
   */
  private void setRingtoneFromItem(int trackPosition, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    final AudioItem item;

    if (playlist != null) {
      // An out-of-range position leaves item null, which ends in the could-not-get-item toast
      // below.
      if (playlist.isValidIndex(trackPosition)) {
        item = playlist.getItem(trackPosition);
      } else {
        item = null;
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        return;
      }
      if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Start service to set the ringtone
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Moves the local playlist to the chosen track even if nothing can play yet. Only when the
   * adapter returns an item and the service exists does it give the playlist to the service and
   * send the play action with the index. trackTitleView is cleared so the next UI update looks the
   * view up again and refreshes the title.
   */
  private void playTrack(int trackPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackPosition);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackPosition) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackPosition);
      startService(intent);

      trackTitleView = null;

      // Without a binding, the same intent is used to bind, and serviceBindPending stops onStart
      // from binding again meanwhile; with a binding the UI updates at once.
      if (! serviceBound) {
        // Service is being created
        serviceBindPending = true;
        bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers must pass one of the three sound types.
   */
  private String getRingtoneTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        nameId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        nameId = R.string.alarm_sound;
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so later comparisons still see the
    // latest text.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Starts the playlist manager's EXPAND action. Before the service starts, an empty playlist with
   * the name, source, modes and owner class is published through setLoadedPlaylist, and the
   * service receives the resource array ids plus the file to save into. The result arrives as
   * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh animation started
   * here.
   */
  private void expandPlaylist() {

    // Start service to expand playlist
    Intent intent = new Intent("com.EltaLio.Audio102268.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio102268_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Audio102268/playlist_24";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();

    // Must happen before startService so the service finds this shell when it runs.
    Audio102268_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102268_track_files);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102268_track_titles);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102268_track_descriptions);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102268_track_types);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102268_playlist.json");
    intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Points the list at the current playlist, creating the adapter on first use and swapping its
   * data later, restores the scroll position and then handles any pending autoplay.
   */
  private void refreshPlaylistAdapter() {
    if (playlistView == null) {
      return;
    }

    // RecyclerView requires non-null adapter
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102268));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    // Autoplay needs both a playlist and a service; otherwise the requests stay pending for
    // onServiceConnected.
    boolean isStartingAutomatically = playlist != null && audioService != null;
    // Check whether we should autoplay
    if (isStartingAutomatically) {
      // Example: autoPlayTrack 2 with the service stopped plays track 2, then resets autoPlayTrack
      // to -1 and pendingAutoPlay to false; with the service paused on this same list nothing
      // plays, but the request is still used up.
      if (autoPlayTrack >= 0) {
        boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        // Will play the track unless it's already playing
        boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {
          playTrack(0);
        }
      } else {
        // Not pending autoplay
        isStartingAutomatically = false;
      }
      if (isStartingAutomatically) {
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Named preference file holding the shuffle and repeat modes; restoreListScroll and
   * saveListScroll instead call Activity.getPreferences(int), which uses the activity's own file.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Prefers the stored preference; the playlist, then the service, then OFF are used only when
   * loadRepeatModePref returns null, which happens only when getPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatModePref();
    if (repeatMode == null) {
      // Fall back to the active playlist's mode
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        // No playlist loaded. Get value from service
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  // Return shuffle mode from preferences, playlist or service
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
    if (shuffleMode == null) {
      // Fall back to the active playlist's mode
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        // No playlist loaded. Get value from service
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  // Return repeat mode saved in preferences
  private Playlist.RepeatMode loadRepeatModePref() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      // A missing key yields OFF; a stored name that is no longer an enum constant makes valueOf
      // throw.
      String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    return repeatMode;
  }

  // Return shuffle mode saved in preferences
  private Playlist.ShuffleMode loadShuffleModePref() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      // A missing key yields SEQUENTIAL, so on first run shuffle is off.
      String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }
    return shuffleMode;
  }

  /**
   * Scrolls the list to the index stored under listIndex, 0 when absent; it only has an effect
   * once the layout manager exists.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Restore list index
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListScroll() {
    // Save persistent fields
    if (layoutManager != null) {
      // -1 means no row is completely visible, as with an empty list, and is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);

          if (playlist != null) {
            // The playlist's state and current index are written to the same file alongside the
            // scroll index.
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  // Hand the loaded playlist to the service, keeping its current track where possible
  private void syncServicePlaylist(Playlist thisPlaylist) {
    if (audioService != null && thisPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The comparison uses the playlist field; callers pass that same field, so it is the list
        // being synced.
        if (! servicePlaylist.isEqualTo(playlist)) {
          if (! servicePlaylist.isSamePlaylist(thisPlaylist)) {
            return;
          }

          // Use position in service's playlist if it's the same track
          int mediaIndex = servicePlaylist.getCurrentIndex();
          if (mediaIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(mediaIndex), audioService.getCurrentItem())) {
            // Otherwise try to match the now playing item
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              mediaIndex = thisPlaylist.indexOf(currentItem);
              if (mediaIndex == -1) {
                mediaIndex = thisPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              mediaIndex = -1;
            }
          }
          // An index of -1, or one past the end, leaves the new list's current index as it was.
          if (thisPlaylist.isValidIndex(mediaIndex)) {
            thisPlaylist.setCurrentIndex(mediaIndex);
          }
        }
        thisPlaylist.playerState = audioService.getState();
      }
      // Runs even when the service had no playlist, so the service always ends up with the loaded
      // list.
      audioService.setPlaylist(thisPlaylist);
      audioService.startPosition = 0;
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    boolean isCurrentlyPlaying = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist;
      servicePlaylist = audioService.getPlaylist();
      // Comparison is by isSamePlaylist rather than by reference, so a reloaded copy of the same
      // playlist still counts.
      isCurrentlyPlaying = (playlist.isSamePlaylist(servicePlaylist));
    }
    return isCurrentlyPlaying;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 the write settings permission is granted at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasTelephony = false;
    // A missing TelephonyManager counts as telephony; only a reported phone type of NONE yields
    // false.
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Update UI ************************************************************************************************************************/

  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Rebuilds the player controls from the service. When the service plays this playlist, it
   * enables seeking, sets range, position and total time, schedules the progress updater and
   * refreshes the buttons; otherwise it disables the seek bar, shows zero times and the no_track
   * title, stops blinking and redraws the list.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // Init the seekbar and current time text views
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // Update track info field only when not yet set or there is no error text
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int mediaPos = audioService.getPosition();
          // Position and duration of -1 mean unknown and are shown as 0:00.
          if (mediaPos != -1) {
            seekBar.setProgress(mediaPos);
            setCurrentTimeText(TimeFormatter.format(mediaPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Updates time every second
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is installed on each call; it only reacts to user drags, seeks only
        // while this playlist is the one playing and updates the time text whenever the service
        // exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Sync playback with seek bar
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimerText(); // Stops blinking and shows the current time
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Publishes the current playlist through the static setter before starting the SAVE action; the
   * manager replies with PLAYLIST_SAVED, which needs no handling.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.EltaLio.Audio102268.PlaylistManager.action.SAVE", null, this, Audio102268_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102268_playlist.json");
    Audio102268_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void showTimerText() {
    // Needs both the timer and the time view, so before the view is first looked up nothing
    // changes.
    if (blinkHandler != null && currentTimeView != null) {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Event handlers *******************************************************************************************************************/

  // Methods from ItemClickListener (called when items in playlistView get clicked/touched)
  @Override
  public void onItemClick(int position) {

    // Exit if empty (invalid) position
    if (position < 0)
      return;

    // Play the track that was clicked
    playTrack(position);

    // A negative position is rejected before this point, and playTrack both selects and starts the
    // clicked row.
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  // Methods from ContextMenuListener (called before Activity's onContextItemSelected method)
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // Each entry uses its group id for the action and its item id for the row position;
    // onContextItemSelected reads both back. The ringtone entry is offered only on devices with
    // telephony, and the info entry only when the row has an item.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(CONTEXT_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled) {
        if (hasTelephony()) {
          contextMenu.add(CONTEXT_PHONE, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        contextMenu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio102268_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent screen is delegated to the shared checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. If the permission is now granted
   * and a request is pending, it continues to the storage permission step; otherwise the pending
   * pair is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50 : // Returned from write settings activity
        if (canWriteSettings()) {
          // Set ringtone if we have it
          if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
            requestRingtonePermissionAndSet(pendingPermissionCode, pendingTrackPosition);
          }
        } else {
          pendingPermissionCode = -1;
          pendingTrackPosition = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the player buttons: play, pause and stop go to the service as actions; previous and
   * next go to the service only when it plays this playlist; the indicators cycle shuffle and
   * repeat modes.
   */
  @Override
  public void onClick(View view) {

    // Exit if view parameter is invalid
    if (view == null) {
      return;
    }

    // Take action based on view that was clicked
    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        // Play hands the local playlist to the service and starts at the playlist's current index,
        // or at 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex(); // Use current track index
        }
        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // With another playlist or none playing, only the local cursor moves and the list redraws so
      // the highlighted row changes; without a playlist a toast explains why.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
      // naming the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Handles row context menu choices, where the item id is the row position and the group id the
   * action. Actions that need a service intent build it and start it after the switch; others call
   * the services directly. Unknown groups go to the superclass, and any other handled choice
   * returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();

      if (groupId != CONTEXT_INFO) {
        Intent intent = null;
        switch (groupId) {
          // For each sound type the write settings check comes first, then the storage permission;
          // codes 1, 2 and 3 select ringtone, notification and alarm in every later step.
          case CONTEXT_PHONE:
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestRingtonePermissionAndSet(1, itemId);
              } else {
                requestWriteSettingsPermission(1, itemId);
              }
            }
            break;
          case CONTEXT_NOTIFICATION:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                requestRingtonePermissionAndSet(2, itemId);
              } else {
                requestWriteSettingsPermission(2, itemId);
              }
            }
            break;
          case CONTEXT_ALARM:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                requestRingtonePermissionAndSet(3, itemId);
              } else {
                requestWriteSettingsPermission(3, itemId);
              }
            }
            break;
          case CONTEXT_PLAY:
          case CONTEXT_PLAY_RECENT: {
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing; otherwise no intent is built.
          case CONTEXT_PAUSE:
            if (audioService != null && playlist != null) {
              boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isPlayingCurrentList && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              }
            }
            break;
          case CONTEXT_STOP:
            if (audioService != null && playlist != null) {
              boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isPlayingCurrentList && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              }
            }
            break;
          // For the playing row, playback seeks to zero and the stored cache position is reset;
          // for any other row, only the stored position is reset, and only when the cache service
          // is bound. The list redraws when something changed.
          case CONTEXT_RESET:
            if (audioService != null && playlist != null) {
              boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean unselectedTrack = false;
              if (isPlayingCurrentList && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                }
                unselectedTrack = true;
              } else {
                if (cacheService != null) {
                  cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                  unselectedTrack = true;
                }
              }
              // Update RecyclerView
              if (unselectedTrack) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          // Live streams and items that cannot be downloaded are skipped; without a bound cache
          // service, the DOWNLOAD intent built here is started after the switch.
          case CONTEXT_DOWNLOAD: {
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                if (cacheService == null) {
                  intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
                  intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                } else {
                  cacheService.downloadFile(item1.uri);
                }
              }
            }
            break;
          }
          case CONTEXT_CANCEL_DOWNLOAD: {
            if (playlist != null && cacheService != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null) {
                cacheService.cancelDownload(item1.uri);
              }
            }
            break;
          }
          case CONTEXT_DELETE: {
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null) {
                if (cacheService == null) {
                  intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
                } else {
                  cacheService.deleteItem(item1.uri);
                }
              }
            }
            break;
          }
          // The share text comes from buildTrackLabel, with the app name used when that text is
          // empty.
          case CONTEXT_SHARE: {
            if (shareEnabled) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem item1 = playlist.getItem(itemId);
                if (item1 != null) {
                  String text = buildTrackLabel(item1);
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIndex));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
            break;
          }
          // Downloads the track and arranges for it to play afterwards. The play intent carries
          // the track index, the playlist id, the manager prefix, the title and a nested
          // PendingIntent that reloads the playlist file, so playback can begin even if this
          // activity is gone. Each PendingIntent gets its own request code from IdGenerator, so
          // they are not matched to, and do not replace, earlier ones.
          case CONTEXT_CACHE: {
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(itemId);
              if (item1 != null && item1.isDownloadable()) {
                if (!item1.type.isLiveStream()) {
                  PendingIntent playIntent;

                  int newPlayIntentId = IdGenerator.next();
                  Playlist loadedPlaylist = playlist;
                  String itemTitle = item1.title;
                  Intent playServiceIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                  playServiceIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                  playServiceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                  if (loadedPlaylist != null) {
                    playServiceIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", loadedPlaylist.id);
                  }
                  playServiceIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102268_PlaylistManager.getPackagePrefix());
                  // Save the title in case the list changes before autoplay occurs
                  if (itemTitle != null && !itemTitle.isEmpty()) {
                    playServiceIntent.putExtra("com.EltaLio.extra.TITLE", itemTitle);
                  }

                  Intent loadPlaylistIntent = Audio102268_PlaylistManager.createLoadIntent(this, "Audio102268_playlist.json");
                  playServiceIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                  playIntent = PendingIntent.getService(this, newPlayIntentId, playServiceIntent, 0);

                  // Without a bound cache service, the download goes through an intent carrying
                  // the autoplay PendingIntent instead.
                  if (playIntent != null) {
                    if (cacheService != null) {
                      cacheService.download(item1.uri, false, true, playIntent);
                    } else {
                      Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
                      downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playIntent);
                      startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
            break;
          }
          default:
            return super.onContextItemSelected(item);
        }
        if (intent != null) {
          startService(intent);
        }
      } else {
        // Track info
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(itemId);
          if (item1 != null) {
            pendingInfoItem = item1;
            showDialog(DIALOG_WAIT);
          }
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen: inflates the player controls, wires the buttons, sets up the list, restores
   * saved state, reads the autoplay extra, then either starts a playlist load, builds the playlist
   * from resources, or waits for a load already in progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Access local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio102268_activity_title);
    // The controls come from a ViewStub; NO_ID keeps the inflated layout's own ids so the
    // findViewById calls below work.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Listen to button presses
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up the RecyclerView
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size is declared because row changes do not change the list's own size.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appIndex == -1) {
      appIndex = ThemeResolver.resolve(this);
    }

    // Restore activity from saved instance state
    boolean trackInfoReshown = false;
    // Restores the dialog and refresh state saved in onSaveInstanceState; a saved pending info
    // item means the fetch was interrupted, and the DIALOG_WAIT path will run it again.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        trackInfoReshown = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Look for extras passed in the intent
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when absent; a value of 0 or more is played once the service and playlist are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // With the manager idle, an expandable playlist is loaded from its saved file and accepted if
    // younger than 24 hours, or with a maximum age of 0 when a track info dialog is being shown or
    // reshown; a plain playlist is built here from the four resource arrays.
    if (!Audio102268_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio102268_track_types, R.array.Audio102268_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        startPlaylistLoad(!showingTrackInfo && !trackInfoReshown ? 86400000L : 0L);
      } else {
        // Build the playlist from resources
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio102268/playlist_24";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
            this,
            R.array.Audio102268_track_files,
            R.array.Audio102268_track_titles,
            R.array.Audio102268_track_descriptions,
            R.array.Audio102268_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // Playlist is being loaded or expanded by the service
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio102268_track_types, R.array.Audio102268_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio102268_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Note volume adjustments will route to the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);

    // Records the display rotation at creation time.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies real
    // ones.
    applyThemeColors(-1);
  }

  /**
   * Creates the two managed dialogs. The track info dialog holds a freshly inflated view that
   * onPrepareDialog fills, and both its OK and cancel clear showingTrackInfo; the wait dialog's
   * cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_WAIT:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The wait dialog is removed here only when a fetch is running; showTrackInfo removes
            // it in the normal case.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(DIALOG_WAIT);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Adds the list menu, shows share as an action when enabled and keeps the refresh item only when
   * needed, replaying any refresh animation requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inherit the menu from the parent and add to it
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can reach it
    // later.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);
  }

  /**
   * Cancels any running fetch and drops the service reference before the activity goes away; the
   * blink timer is stopped so it no longer toggles the view.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    blinkHandler.stop();
    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves the list position before expanding, so the position
   * can be restored after reload. The shuffle cases leave consumed false, so those selections also
   * go to the superclass, and the repeat cases act only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    boolean consumed = false;

    // Menu item click handling code
    switch (item.getItemId()) {
      case R.id.refresh:
        saveListScroll(); // Save the current list scroll index
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.share: {
        String text = "";
        // Share text comes from the service's now-playing text, skipped when it is the no_track
        // string, plus the URI for remote tracks; without a track it comes from the local current
        // item, and the app name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
            text += nowPlaying;
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null) {
            boolean hasShoutcastData = item1.isRemote();
            if (hasShoutcastData) {
              if (text.length() > 0) {
                text = text + " ";
              }
              text = text + item1.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildTrackLabel(playlist.getCurrentItem());
        } else {
          // No track is playing
          text = "";
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIndex));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        consumed = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
      default:
        break;
    }

    // Pass on unconsumed menu selections to parent class
    return consumed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving here captures the scroll position before the activity may be stopped or destroyed.
    saveListScroll();

    configurationRetained = false;
  }

  /**
   * Fills the dialogs just before display. For track info, each of the five sections is shown only
   * when its text is non-empty; for the wait dialog, the fetch for pendingInfoItem starts here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Update dynamic content before showing
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty or missing title shows the track_has_no_title text.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore scroll view position
              ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out; scrolling
                // at once would clamp to the old height.
                scrollView.post(new Runnable() {

                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_WAIT: {
        final AudioItem item = pendingInfoItem;
        // With nothing to fetch, the dialog is removed through a post, after this prepare call has
        // returned.
        if (item == null) {
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_WAIT);
              }
            });
          }
          return;
        }

        // Live streams get server metadata unless their URI is the last one whose fetch failed; a
        // null result records the URI in lastBadHtml, and the dialog is shown either way.
        if (item.type.isLiveStream()) {
          // Skip downloading again if the link is already marked as bad
          if (isNewBadHtml(item.uri)) {
            pendingInfoItem = item;
            TrackInfoListener mdListener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo metadata) {
                if (metadata == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            };
            Downloader task = new Downloader(mdListener);
            infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }

          // Show track info without metadata
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        // Set again because the listener and the saved state depend on it until the fetch reports
        // back.
        pendingInfoItem = item;
        TrackInfoListener infoListener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo metadata) {
            showTrackInfo(item, metadata);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          infoTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // The asset path is the playlist folder plus the file name, for example folder audio
            // and name a.mp3 give audio/a.mp3; a null or empty folder uses the name alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackMetadata.empty());
                }
              });
            }
            return;
          }
        }

        // Any other item is fetched as a stream by its URI.
        StreamInfoTask task = new StreamInfoTask(infoListener);
        infoTask = task;
        task.execute(new String[] { item.uri });
        break;
      }
      default:
    }
  }

  /**
   * Checks the submenu entry matching the effective shuffle and repeat modes, so the menu reflects
   * modes changed by the buttons; repeat modes other than ALL_TRACKS and ONE_TRACK check the off
   * entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set shuffle mode menu checkbox
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int index = R.id.shuffle_mode_on;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          index = R.id.shuffle_mode_off;
        }
        menuItem = subMenu.findItem(index);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    // Set repeat mode menu checkbox
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int index = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            index = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            index = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        menuItem = subMenu.findItem(index);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the permission codes passed to requestPermissions; a grant sets
   * the matching sound, and an empty result array from a cancelled request counts as a denial. The
   * pending pair is cleared afterwards in every case, including codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionCode = -1;
    pendingTrackPosition = -1;
  }

  /**
   * For expandable playlists, coming back to the screen resets the ad loader and refreshes the
   * list: an already expanded playlist is expanded again, and a saved one is reloaded if younger
   * than 24 hours.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio102268_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Sets the flag before the configuration change, and onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationRetained = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the state that onCreate reads back under the same keys; the scroll offset is saved only
   * while the track info dialog is showing and its view exists, and otherwise the key is left out
   * and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save whether we are downloading track info
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    // Save whether we are showing track info dialog
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service if neither bound nor binding, registers the three local receivers if
   * not yet registered and refreshes the controls; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (! serviceBound && ! serviceBindPending) {
      // Start and bind the service
      serviceBindPending = true;
      Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
      // bindService with BIND_AUTO_CREATE creates the service for the binding; playTrack and
      // onClick start it with explicit play actions.
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register player event receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
      filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
      filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
      filter.addAction("com.EltaLio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register ringtone receivers
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register playlist manager receivers
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.EltaLio.Audio102268.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Set up UI
    updatePlayerUi();
  }

  /**
   * Receives playlist manager results. A loaded or expanded playlist replaces the local one, takes
   * the current shuffle and repeat modes, is synced with the service and shown; NOT_LOADED falls
   * back to expanding from resources, and errors from expansion stop the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the playlist that was current until now.
        boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The modes are read before the replacement so the loaded list takes the user's current
        // choices rather than those saved with it.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio102268_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Update to show data in loaded playlist
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the playlist on first loading
          savePlaylist();

          // Hands the new instance to the service even when syncServicePlaylist returned early for
          // a different list, if the earlier check found the service on this one.
          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (blinkHandler != null) {
                blinkHandler.start();
              }
            }
          }
        }
      } else if ("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio102268_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Update to show data in loaded playlist
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.EltaLio.Audio102268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.EltaLio.Audio102268.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // PlaylistStatus.valueOf throws on an unknown status name; only ERROR_EXPANDING needs
          // handling here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the files on disk and with
   * the player's state, returning whether any record changed so onPostExecute can redraw the list.
   * The activity field must be assigned before execute, since doInBackground dereferences it at
   * once.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    Audio102268 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean updated = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // The file checks below run only while the network is reported connected; when offline
        // every file counts as missing.
        boolean networkOnline = NetworkState.isConnected();
        boolean wifiAvailable = NetworkState.isWifi();
        if (activity.audioService != null) {
          Playlist servicePlaylist = activity.audioService.getPlaylist();
          boolean fromService = activity.playlist.isSamePlaylist(servicePlaylist);
          // When the service plays another playlist, an empty item is the comparison target, and
          // isCurrentItem is also gated by fromService below.
          AudioItem currentItem = fromService ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int TRACK_COUNT = activity.playlist.size();
          for (int i = 0; i < TRACK_COUNT; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);

              // Fix corrupted state
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // Sync cache with file availability
                if (cacheItem.downloaded) {
                  boolean fileAvailable = false;
                  if (networkOnline) {
                    fileAvailable = activity.isFileAvailableFor(cacheItem.fileName);
                  }
                  if (!fileAvailable) {
                    activity.cacheService.setItemDownloaded(url, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileAvailable = false;
                  if (networkOnline) {
                    fileAvailable = activity.isFileAvailableFor(cacheItem.fileName);
                  }
                  if (fileAvailable) {
                    activity.cacheService.setItemDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads start only on Wi-Fi, and never for live streams or items that
                // cannot be downloaded.
                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on any track other than the one the service is
                  // playing becomes STOPPED.
                  if (!(fromService && isCurrentItem)) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the live player
              // state; a stopped player leaves its status unchanged.
              if (fromService && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Without a player service, only the file availability checks run.
          final int TRACK_COUNT = activity.playlist.size();
          for (int i = 0; i < TRACK_COUNT; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;

              // Fix corrupted state
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // Sync cache with file availability
                if (cacheItem.downloaded) {
                  boolean fileAvailable = false;
                  if (networkOnline) {
                    fileAvailable = activity.isFileAvailableFor(cacheItem.fileName);
                  }
                  if (!fileAvailable) {
                    activity.cacheService.setItemDownloaded(url, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileAvailable = false;
                  if (networkOnline) {
                    fileAvailable = activity.isFileAvailableFor(cacheItem.fileName);
                  }
                  if (fileAvailable) {
                    activity.cacheService.setItemDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // The list is redrawn only when a record changed and the task was not cancelled.
      if (!isCancelled() && updated) {
        // Notify the RecyclerView that data has been updated
        if (activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * A toolbar colour of -1 leaves the controls' background unchanged; the text colour, including
   * -1, goes to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarTextColor);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds the player, unregisters the receivers and drops cached views so they are
   * looked up again after the next onStart.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio102268_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind the player service
    if (serviceBound) {
      // Unbinding only when bound keeps unbindService from failing for a connection that was never
      // made.
      unbindService(playerServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
    }

    // Unregister player event receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister ringtone receivers
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister playlist manager receivers
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Close views
    trackTitleView = null;
    // These two views are cleared because setTrackTitle and updatePlayerUi look them up again.
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the layout the base activity inflates; onCreate relies on its music_controls stub,
   * recycler and ad layout ids.
   */
  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Ids for showDialog and removeDialog, matched in onCreateDialog and onPrepareDialog.
   */
  protected static final int DIALOG_TRACK_INFO = 2;

  protected static final int DIALOG_WAIT = 3;

  /**
   * Context menu group ids: onCreateItemContextMenu adds entries with them and
   * onContextItemSelected switches on getGroupId to pick the action, while the item id carries the
   * row position.
   */
  protected static final int CONTEXT_PHONE = 1;

  protected static final int CONTEXT_NOTIFICATION = 2;

  protected static final int CONTEXT_ALARM = 3;

  protected static final int CONTEXT_SHARE = 4;

  protected static final int CONTEXT_INFO = 6;

  protected static final int CONTEXT_CACHE = 11;

  protected static final int CONTEXT_DOWNLOAD = 12;

  protected static final int CONTEXT_CANCEL_DOWNLOAD = 13;

  protected static final int CONTEXT_PLAY = 14;

  protected static final int CONTEXT_PLAY_RECENT = 15;

  protected static final int CONTEXT_PAUSE = 16;

  protected static final int CONTEXT_STOP = 17;

  protected static final int CONTEXT_RESET = 18;

  protected static final int CONTEXT_DELETE = 19;
}
