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
 * The activity is the click listener for its own control buttons and the item-click and
 * context-menu listener for the PlaylistAdapter it creates in updatePlaylistView.
 */
public class Audio102618
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached under the material key.
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  /**
   * Stored by onToolbarSwatchReady and painted onto the music controls bar whenever a background
   * other than -1 arrives.
   */
  private int controlsBackgroundColor;
  /**
   * Last text handed to setStatusText, kept even when the title view is missing. updateControls
   * and the Stopped handling compare it with the no_track string to decide whether to overwrite
   * it, and it survives recreation through the saved state.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null before
   * binding completes, so each use is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Filled by cacheServiceConnection; while it is null the context menu actions fall back to
   * starting AudioCacheService with explicit intents, and CacheStatusTask skips its
   * reconciliation.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Inflated in onCreateDialog for dialog 2 and refilled from the trackInfo fields each time
   * onPrepareDialog runs.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and re-applied after
   * the description is laid out; reset to 0 for every newly fetched track.
   */
  int trackInfoScrollY;
  /**
   * Values shown by dialog 2; an empty or null field hides its whole section. They are stored in
   * the saved state so a recreated activity can redraw an open dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details dialog 3 is fetching; non-null from the menu choice until the fetch reports
   * back or is cancelled, and saved so a recreated activity knows a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live stream URL by isNewStatusUrl; a null value makes every non-null URL
   * count as new. It is saved and restored with the instance state.
   */
  volatile String lastStatusHtml;
  /**
   * When true the playlist arrives from the manager service through broadcasts instead of being
   * built from resource arrays in onCreate, and onStop and onRestart save or reload it.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirstTrack;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action in the options menu, or null before the menu exists or when the refresh
   * action was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation request that arrived before refreshMenuItem existed, so
   * onCreateOptionsMenu can start it; saved across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Keeps the refresh action in the menu; set whenever the playlist is found to be expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling, and
   * saved with the instance state.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. After onServiceConnected adopts the service's copy it is the very
   * object the service holds, so changes to its index or modes then reach the service directly.
   */
  private Playlist playlist;
  private CacheRequest cacheHelper;
  /**
   * These views are looked up lazily on first use and cached; onStop nulls seekBar and
   * trackTitleView so they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate resolves it once through ThemeResolver, and the share
   * fallback uses it to get the app name.
   */
  int themeResId = -1;
  /**
   * Request code and track index of a ringtone, notification or alarm request waiting on a
   * permission step; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, so showToast only replaces its text and shows it
   * again.
   */
  private Toast toast = null;
  /**
   * Starting tint for active and inactive controls until applyControlColors replaces both with
   * theme-derived values.
   */
  private int controlColor = -536870913;
  private int inactiveControlColor = -536870913;
  /**
   * serviceBound follows the connection callbacks; bindingService marks a bind already requested
   * so onStart does not ask twice.
   */
  private boolean serviceBound = false;
  private boolean bindingService = false;
  /**
   * Feature switches that decide which entries the track context menu offers and which of the
   * matching actions onContextItemSelected carries out.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the paused-time blink; false means the next tick hides the time.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so background task callbacks post their dialog
   * work here to run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once by
   * onServiceConnected or updatePlaylistView.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binder; onStart and playTrack bind with this connection and onStop
   * unbinds it.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; its result may be null, which the checks
      // below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Controls are refreshed before the playlist exchange so the seek bar, times and buttons
      // reflect whatever the service is already playing.
      updateControls();
      // A service left paused on this playlist resumes the blinking time display.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already holds this same playlist, its instance is adopted so the
          // current index and player state come from the service, and the adapter is pointed at
          // that instance.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, is given this activity's playlist without
          // auto-starting; a service holding a different non-empty playlist is left untouched.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A requested track starts only if the service is stopped, or paused on another playlist,
        // so music already playing from this list is not restarted; the request is consumed either
        // way.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
      // Indicators are drawn last because getShuffleMode and getRepeatMode may fall back to the
      // service's values once it is bound.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // audioService keeps its last value; only the bound flag drops.
      serviceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService binder.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // The shared cache file is selected before the activity-specific file name is passed to
      // mergeAndDelete.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio102618_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // cacheHelper is cleared with the connection, while audioCacheService keeps its last value.
      cacheHelper = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the time label: starting from blinkVisible false, the first tick hides it,
      // the second shows it, and so on.
      if (timeCurrentView != null)
      {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays and reschedules itself only while isPlaying
   * holds, so the loop ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getPosition();
        // The service reports -1 when it has no position; the label then shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share line for a track: the title followed by any of artist, album and year in
   * parentheses, then the URI for remote items; a track with no title uses its URI alone. The
   * result is wrapped in the listening_to format string.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parenthesis is added only when at least one detail exists; for example title Song
        // with album LP and year 1999 but no artist yields Song (LP, 1999), and with an artist too
        // it yields Song (Artist, LP, 1999).
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a remote item reads as the title, a space and the URI,
        // while a local item shares the title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending request, then either sets the sound at once when storage permission is
   * held, or asks for it, showing a rationale dialog first when the system advises one; the answer
   * arrives in onRequestPermissionsResult under the same request code.
   */
  private void checkStoragePermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE; the request is made with the stored code so
            // onRequestPermissionsResult maps it back to 1, 2 or 3. Any other button abandons the
            // pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio102618.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale is advised, so the system prompt appears directly.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission is already held, so the sound is set at once. Request codes 1, 2 and 3 map to the
    // ringtone, notification and alarm types.
    switch (requestCode)
    {
    case 1:
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // The request is finished here, so both pending slots go back to -1.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the saved playlist JSON, passing the maximum age in
   * milliseconds; the outcome comes back as a LOADED or NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.EltaLio.Audio102618.PlaylistManager.action.LOAD", null, this, Audio102618_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102618_playlist.json");
    intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a live stream: without real metadata only the item title and
   * description appear; with metadata the title gains the current song title after a blank line
   * and a five-line listener block is built.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcast;
    // TrackMetadata.empty() is compared by reference, so only that shared empty value counts as no
    // metadata.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      // The song title is appended only when non-empty, e.g. item Radio and song Tune give Radio,
      // two line separators, then Tune.
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // A status of 0 reads as offline, any other value as online.
      shoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from a background fetch; it clears the task markers at once and posts the dialog swap
   * to the handler so closing dialog 3 and showing dialog 2 happen on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog goes first, and fillTrackInfo runs before showDialog so
          // onPrepareDialog reads the new values.
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatusUrl(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button with the active color for SHUFFLE and the inactive color for
   * SEQUENTIAL.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveControlColor;
        break;
      case SHUFFLE:
        color = controlColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
   * indicator, stores the mode name under PLAYLIST_MODE and shows the message when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when hasSameOrder says it differs from the local order,
      // so a list already in the new order is not shuffled twice; without a local playlist it is
      // shuffled regardless.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a following getSavedShuffleMode sees the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Chooses icon and tint per repeat mode: OFF shows the plain repeat icon in the inactive tint,
   * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveControlColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = controlColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = controlColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist, redraws the indicator and stores
   * the mode name under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener that tells them apart by its which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * One of play and pause is visible at a time; pause shows only while playing and the service's
   * playlist is this one, so a service playing another list still leaves play showing here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not connected or the name is null or empty; otherwise checks
   * for the cached file on disk. CacheStatusTask calls it from its background thread.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
  }

  /**
   * True for a non-null URL that differs from lastStatusHtml.
   */
  private boolean isNewStatusUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastStatusHtml));
  }

  /**
   * Stores the pending request and offers the system write-settings screen; onActivityResult with
   * code 50 then continues to the storage permission step, and declining clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The settings screen is opened for this app's package, so the grant applies to this
          // app.
          intent.setData(Uri.parse("package:com.EltaLio"));
          Audio102618.this.startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping its current track and state.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a bound service or a new playlist; when the service has no playlist
    // the new one is simply handed over.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's list equals the local one there is nothing to realign; a service list
        // that is not the same playlist at all stays in place, and the method returns before
        // handing anything over.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is kept if it still points at the service's current item;
          // otherwise that item is found in the new list, first directly and then by URI. For
          // example a service on index 3 whose current item now sits at 5 in the new list moves
          // the new list to 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so list rows and controls show the service's real state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A color of -1 means derive the control color from the toolbar theme's text color; if that
   * theme attribute is missing the previous controlColor stays. The inactive tint is the theme's
   * secondary color based on controlColor, or controlColor itself without a theme.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        controlColor = color;
      }
    }
    else
    {
      controlColor = color;
    }
    inactiveControlColor = controlColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
    }
    // Transport buttons, title and times get the active tint; shuffle and repeat get the inactive
    // tint here and are retinted by their indicator methods when a mode is on.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(controlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(controlColor);
    }
  }

  /**
   * Sets a track as a ringtone, notification or alarm by starting SetRingtoneService with the
   * item, the playlist folder and the sound type; each check that fails shows a long toast naming
   * the problem instead.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    // Checks run in this order: external storage mounted, playlist present, valid index, not a
    // live stream, then telephony for ringtones.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type is refused when hasTelephony is false; notification and
          // alarm sounds go ahead.
          if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work happens in the service; its RINGTONE_SET and ERROR broadcasts are registered
          // for SetRingtoneReceiver in onStart.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView) findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }

  /**
   * Moves the local cursor, then asks the service to play that index, but only when the adapter
   * has an item there and the service reference exists.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      // The intent is built from the service's own play action and class and carries the index as
      // TRACK_INDEX.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateControls look it up again and rewrite the
      // status text with the service's now-playing text.
      this.trackTitleView = null;
      // When not bound yet the same intent is used to bind; onServiceConnected then refreshes the
      // controls instead of the call below.
      if (!serviceBound)
      {
        bindingService = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  private static String getEventName()
  {
    // Yields audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the ringtone, notification and alarm types to their names. Any other value throws, so
   * callers must pass one of these three.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * The text is stored even when the view cannot be found, so it can be saved and applied later.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Publishes an empty playlist shell, with name, source, current modes and owner class, through
   * the manager's static current playlist, then asks the manager to expand it from the four
   * resource arrays and save the result to the JSON file. The spinner started here stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.EltaLio.Audio102618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102618_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio102618/playlist_52";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio102618_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102618_track_files);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102618_track_titles);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102618_track_descriptions);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102618_track_types);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102618_playlist.json");
    intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
   * the saved scroll position, then honours a pending auto-play request once both playlist and
   * service are present.
   */
  private void updatePlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102618));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // As in onServiceConnected, the track starts only if the service is stopped or paused on
        // another list; the request is consumed even when nothing starts.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no request pending the flags are left alone.
        if (!autoPlayFirstTrack) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }

  /**
   * Holds the shuffle and repeat modes in a file shared under one name, unlike the per-activity
   * preferences that hold the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored value defaults to OFF, so the playlist and service fallbacks apply only when
   * getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    // A stored name that is not a RepeatMode constant makes valueOf throw
    // IllegalArgumentException.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    // Same rule as the repeat mode: SEQUENTIAL when nothing is stored, an exception for an unknown
    // name.
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the index saved by saveList, 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Records the first fully visible row, 0 when none is, plus the playlist's player state and
   * current index; nothing is written without a layout manager.
   */
  private void saveList()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The seek bar is looked up when missing; the time label resets even when no seek bar exists.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True only when a service is bound and holds the same playlist as this activity; most
   * broadcasts and control updates depend on it.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no runtime write-settings check, so true is returned.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means no
    // phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  private static boolean isExternalStorageMounted()
  {
    // mounted is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action to show progress, or, before the menu is built, sets the flag that
   * makes onCreateOptionsMenu do it later.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }

  /**
   * Also clears the deferred flag so a later menu rebuild does not restart the spinner.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenActionReady = false;
  }

  /**
   * Refreshes seek bar, times, title and buttons from the service when it plays this playlist, and
   * otherwise disables and resets them and redraws the list.
   */
  private void updateControls()
  {
    // Looked up on every call because onStop drops the cached reference.
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // The maximum is the track duration, so progress values are positions in the same unit
          // that getPosition and seekTo use.
          this.seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when its view was not cached or the status is empty or the
          // no_track text, so a message set elsewhere, such as an error, is not overwritten on
          // every refresh.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The poller is started only while playing; it stops itself afterwards.
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // The listener is installed on each refresh; user drags seek the service only while it
        // still plays this playlist, but the time label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Without a service playing this playlist the controls show an idle state: disabled bar,
      // play button, 0:00 times and the no_track title.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setStatusText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot before starting the SAVE
   * action, so the service saves this object to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.EltaLio.Audio102618.PlaylistManager.action.SAVE", null, this, Audio102618_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102618_playlist.json");
    Audio102618_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads both modes through the getters so saved preferences take precedence.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The time label is made visible again because the timer may stop on its hidden phase.
   */
  private void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.timeCurrentView != null))
    {
      this.blinkTimer.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action and its item id carries the row position, which
   * onContextItemSelected reads back; groups 1 to 3 match the request codes used by
   * checkStoragePermission.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsSound.
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio102618_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used when opening the write-settings screen; if the permission is now
    // held the stored request moves on to the storage step, otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons: play, pause and stop go to the service as intents, previous and
   * next either go to the service or only move the local cursor, and the two indicators cycle the
   * shuffle and repeat modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The local playlist is handed over first, so the play intent acts on this list at its
          // current index, or index 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service plays this playlist it moves the track; otherwise only the local
        // cursor moves and the list is redrawn to show it.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
        switch (getRepeatMode())
        {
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
  }

  /**
   * Dispatches context menu choices by group id, with the item id as the row position; an item id
   * of -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
    // actual fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          pendingTrackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    boolean trackEvent = false;
    switch (groupId)
    {
    // Sound actions first need the write-settings permission; with it the storage check follows
    // directly, without it the settings request is made and the flow resumes in onActivityResult.
    case 1:
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          checkStoragePermission(1, itemId);
          break;
        }
        requestWriteSettingsPermission(1, itemId);
      }
      break;
    case 2:
      if (notificationSoundEnabled)
      {
        if (canWriteSettings())
        {
          checkStoragePermission(2, itemId);
          break;
        }
        requestWriteSettingsPermission(2, itemId);
      }
      break;
    case 3:
      if (alarmSoundEnabled)
      {
        if (canWriteSettings())
        {
          checkStoragePermission(3, itemId);
          break;
        }
        requestWriteSettingsPermission(3, itemId);
      }
      break;
    case 4:
      if (shareTrackEnabled)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            String text = getShareText(selected);
            // An empty text falls back to the listening_to string with the app name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId)) : text;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 11 downloads a downloadable, non-live track and then plays it through a PendingIntent
    // for the play action.
    case 11:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator; with flags 0 an
          // existing PendingIntent with an equal intent and the same code would be returned with
          // its old extras, such as another track index.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102618_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
          }
          Intent loadIntent = Audio102618_PlaylistManager.newLoadIntent(this, "Audio102618_playlist.json");
          playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            // A connected cache service is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY true and the play PendingIntent starts the cache service.
            if (audioCacheService != null)
            {
              audioCacheService.download(selected.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            trackEvent = true;
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 downloads without playing, directly through the cache service or by intent when it
    // is not connected.
    case 12:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          audioCacheService.downloadFile(selected.uri);
        }
      }
      break;
    // Cancelling a download needs a connected cache service.
    case 13:
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          audioCacheService.cancelDownload(selected.uri);
        }
      }
      break;
    // Groups 14 and 15 both play the row.
    case 14:
    case 15:
      playTrack(itemId);
      trackEvent = true;
      break;
    // Pause and stop, groups 16 and 17, act only on the row the service is currently playing from
    // this list.
    case 16:
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Group 18 rewinds: the current track seeks to 0 and its stored cache position resets, while
    // any other row only has its stored cache position reset, which needs the cache service. The
    // list is redrawn only when something changed.
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Group 19 deletes the cached copy, directly or through a DELETE intent.
    case 19:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            break;
          }
          audioCacheService.deleteItem(selected.uri);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    if (trackEvent)
    {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  /**
   * Sets up the controls and list, restores saved dialog and menu state, reads an auto-play
   * request, then chooses how the playlist arrives: loaded or expanded by the manager, or built
   * from resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio102618_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeResId == -1) {
      this.themeResId = ThemeResolver.resolve(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // A fetch counts as in play when the dialog was showing or a pending item was saved.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastStatusHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirstTrack = false;
    // When the manager is not busy, an expandable playlist is loaded from its saved file and any
    // other is built directly; when it is busy, its broadcast will deliver the playlist later.
    if (!Audio102618_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio102618_track_types, R.array.Audio102618_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is passed when a track-info dialog is open or pending.
        loadPlaylist((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102618/playlist_52";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio102618_track_files, R.array.Audio102618_track_titles, R.array.Audio102618_track_descriptions, R.array.Audio102618_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes the flags; a restored activity keeps the saved ones.
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio102618_track_types, R.array.Audio102618_track_files);
      }
      // An expansion in progress shows the spinner, deferred until the menu exists.
      if (Audio102618_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys adjust playback here.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // Starts from theme colors; onToolbarSwatchReady may retint the controls later.
    applyControlColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 the fetching progress; both are managed dialogs whose
   * content is set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // OK and cancel both clear showingTrackInfo, so the saved state no longer reports the dialog
      // open.
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling while a fetch runs stops the task and removes the progress dialog so the
          // next showDialog(3) builds a fresh one.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Keeps or removes the share and refresh actions, and starts a refresh spinner that was
   * requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // The share item always stays in the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running fetch is cancelled with interruption before the activity goes away.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    // The blink timer is stopped so it no longer touches the time label.
    this.blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Handles the options menu: refresh re-expands the playlist, repeat and shuffle items set modes
   * without a toast, share builds text from the playing track, and stop stops the service.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the playlist is rebuilt so updatePlaylistView can
      // restore it.
      saveList();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Repeat items are handled only when a playlist exists; otherwise the superclass gets the
      // item.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // The service's now-playing text is used unless it equals no_track, followed by the URI for
      // remote items; without a service track the local current item goes through getShareText.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = getShareText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Scroll position and player state are saved each time the activity leaves the foreground.
    saveList();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 each section is shown only when its text is non-empty, with heading, divider
    // and text hidden together otherwise; an empty title shows the track_has_no_title text.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the description has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
    }
    else if (id == 3)
    {
      // For dialog 3 the fetch follows the item kind: live streams read stream metadata, assets
      // are read from their file descriptor, and other items from their URI.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose URL differs from lastStatusHtml starts a Downloader; otherwise the
          // dialog opens with empty metadata at once.
          if (isNewStatusUrl(item.uri))
          {
            this.pendingTrackInfoItem = item;
            Downloader downloader = new Downloader(new TrackInfoListener()
            {
              @Override
              public void onTrackInfo(TrackInfo metadata)
              {
                showTrackInfo(item, metadata);
              }
            });
            this.trackInfoTask = downloader;
            downloader.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            // A null result is replaced with an empty TrackInfo so the field reads below work.
            final TrackInfo tags = info != null ? info : new TrackInfo();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
                // The tag's song title wins when non-empty, otherwise the playlist title is used;
                // the description comes from the playlist item.
                trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
                trackInfoAlbum = tags.album;
                trackInfoArtist = tags.artist;
                trackInfoYear = tags.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // The folder is prefixed when non-empty, e.g. folder music and file a.mp3 open
            // music/a.mp3.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An unreadable asset still opens the info dialog with the item's title and
            // description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(item, TrackMetadata.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask urlTask = new StreamInfoTask(listener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item there is nothing to fetch, so the progress dialog is closed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1, 2 and 3 come from checkStoragePermission and set the stored track as ringtone,
    // notification or alarm sound.
    switch (requestCode)
    {
    case 1:
      // A grant is a first result of PERMISSION_GRANTED. The request is cleared afterwards
      // whether granted or not.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    // Other codes go to the superclass, and the pending slots are cleared for them too.
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's stored status decides: EXPANDED starts a new
    // expansion, SAVED reloads the file with a 24-hour limit.
    if (this.playlistIsExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Audio102618_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastStatusHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The dialog's scroll offset is read live only while it shows; otherwise the key is not
    // written.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the service unless bound or a bind is pending, registers the three receivers on the
   * local broadcast manager, and refreshes the controls.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindingService))
    {
      this.bindingService = true;
      // BIND_AUTO_CREATE creates the service if it is not running, for as long as the binding
      // lasts.
      Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and nulls the field so the next onStart registers it again.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
      filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
      filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
      filter.addAction("com.EltaLio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.EltaLio.Audio102618.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache pass, unbinds, unregisters the receivers, drops cached views and stops the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistIsExpandable) && (!Audio102618_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheStatusTask != null)
    {
      this.cacheStatusTask.cancel(true);
      this.cacheStatusTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.bindingService = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so updateControls and setStatusText look them up again after a
    // restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 leaves the controls bar background unchanged; the foreground color is applied either way,
    // with -1 meaning theme-derived.
    if (backgroundColor != -1)
    {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    applyControlColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.EltaLio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the manager's results: a loaded or expanded playlist replaces the local one, a
   * missing saved file triggers expansion, and an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // Decided before the local playlist is replaced: the service is updated only if it is
        // bound and holds no playlist or the same one as the old local playlist.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        // Modes are read before the swap so the stored preferences override whatever the loaded
        // file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio102618_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          // The loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
        return;
      }
      if ("com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handover rule as for a loaded playlist; there is no save here because the expand
        // request asked the manager to save after expanding.
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio102618_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if ((!"com.EltaLio.Audio102618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.EltaLio.Audio102618.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for a status string that is not a PlaylistStatus constant.
          switch (PlaylistStatus.valueOf(status))
          {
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

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Applies the service's local broadcasts to the controls, but only while the service is playing
   * this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.EltaLio.extra.STATE");
        intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing shows the pause button and resets progress; Stopped resets the bar and clears
        // the title unless it reads no_track; Playing does a full refresh; Paused starts blinking.
        case Preparing:
          if (audioService != null) {
            setStatusText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(Audio102618.this.getString(R.string.no_track)))) {
            setStatusText("");
          }
          break;
        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // The list is redrawn after every state change so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track; a non-empty one is blanked when the service
        // is stopped and the title already shows something other than no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(Audio102618.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Audio102618.this.getString(R.string.no_track);
        }
        setStatusText(nowPlaying);
        return;
      }
      if ((!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) && ("com.EltaLio.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Reconciles cache entries with the files on disk and the player state.
  final class CacheStatusTask
    extends AsyncTask
  {
    Audio102618 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs on a background thread against the activity's fields and returns whether any cache
      // entry changed.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          // When the service plays another list, currentItem is the empty item, so no track counts
          // as current.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each step, so a cancel from onStop ends it early.
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A downloaded flag is cleared when storage is unavailable or the cached file is
                // gone.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag becomes downloaded if the file exists,
                  // otherwise its state resets to NONE.
                  if ((storageAvailable) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only while connected and only for downloadable
                // non-live tracks; PLAYING or STREAMING entries of tracks that are not current
                // become STOPPED.
                if ((canDownload) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped service leaves it unchanged.
              if ((playingThisPlaylist) && (isCurrent))
              {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags and DOWNLOADED states are reconciled,
          // marking a change for each entry touched.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only for a completed pass that changed something.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
