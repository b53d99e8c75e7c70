/*
 * Shows one playlist of tracks and drives playback through a bound AudioService, sending it
 * commands as intents and updating the seek bar, time labels, title and play/pause buttons from
 * the local broadcasts it sends back. The playlist comes from one of two paths: it is built
 * directly from resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded
 * and saved by Audio102635_PlaylistManager, whose results arrive in PlaylistManagerReceiver and
 * are passed to the service by syncPlaylistInto. The playlist field, the audioService reference
 * and the bound flags are state shared by the receivers, the service connection and the click
 * handlers. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes are written to a named SharedPreferences file, and
 * those saved values win over the playlist's own.
 */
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row. For context-menu items, the group id
 * selects the action and the item id carries the row index.
 */
public class Audio102635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Actions for the intents that start Audio102635_PlaylistManager. The BROADCAST_ names below are
   * the replies that PlaylistManagerReceiver listens for once onStart has registered it. GENERATE
   * sends the EXPAND action and is answered by PLAYLIST_EXPANDED or ERROR. LOAD is answered by
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private static final String ACTION_GENERATE_PLAYLIST              = "com.EltaLio.Audio102635.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD_PLAYLIST                  = "com.EltaLio.Audio102635.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE_PLAYLIST                  = "com.EltaLio.Audio102635.PlaylistManager.action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED             = "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED         = "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED              = "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED           = "com.EltaLio.Audio102635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR              = "com.EltaLio.Audio102635.PlaylistManager.broadcast.ERROR";
  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO is the
   * indeterminate progress dialog shown while a background task fetches metadata.
   * DIALOG_TRACK_INFO shows the result.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GET_TRACK_INFO = 3;
  static final String LIST_INDEX_KEY = "listIndex";

  /**
   * PLAYLIST_ID names the playlist both when it is built from resources in onCreate and in
   * expandPlaylist, so either list gives the same name. PLAYLIST_FILENAME is the file the manager
   * loads, saves and expands into.
   */
  static final String PLAYLIST_ID = "Audio102635/playlist_78";
  static final String PLAYLIST_FILENAME = "Audio102635_playlist.json";

  /**
   * The repeat and shuffle keys are stored in the file returned by getPrefs. The remaining KEY_
   * strings are Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String KEY_REPEAT_MODE               = "REPEAT_MODE";
  private static final String KEY_SHUFFLE_MODE              = "PLAYLIST_MODE";
  private static final String KEY_SHOW_TRACK_INFO           = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_SCROLL_Y       = "TrackInfoScrollY";
  private static final String KEY_GETTING_TRACK_INFO        = "GettingTrackInfo";
  private static final String KEY_LAST_BAD_HTML             = "LastBad7Html";
  private static final String KEY_TRACK_INFO_TITLE          = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM          = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST         = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR           = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST      = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION    = "TrackInfoDescription";
  private static final String KEY_STATUS_TEXT               = "StatusText";
  private static final String KEY_START_PROGRESS_PENDING    = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION       = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE    = "PlaylistIsExpandable";
  /**
   * Written by saveListPosition to the activity's own getPreferences store, which is a different
   * store from getPrefs.
   */
  static final String KEY_PLAYLIST_STATE = "playerState";
  static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String EVENT_TYPE = "Audio";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. This is passed to loadPlaylist on a normal
   * launch and on restart. onCreate passes 0 instead when a track info dialog is being restored.
   */
  private static final long EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hrs

  private static boolean sFirstLaunch = true;

  /**
   * Static, so one reachability checker is shared by every instance of this activity.
   * isParentReachable asks it with the "material" argument.
   */
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  /**
   * Receivers are created and registered in onStart only while these fields are null. onStop
   * unregisters them and nulls them, which keeps each registration paired with exactly one
   * unregistration.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private TrackCacheTask cacheTask;
  private View trackInfoView;
  /**
   * Track info dialog contents. They are filled by showTrackInfo, saved to the Bundle and restored
   * in onCreate, so the dialog can be rebuilt after recreation without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem is the track whose info is being fetched. While it is non-null,
   * onSaveInstanceState parcels it, and onCreate treats it as a dialog that is being restored.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * Volatile so that a write from any thread is seen here. isNewHtml compares a stream uri against
   * this value, and a matching uri skips the network fetch in onPrepareDialog.
   */
  volatile String lastBadHtml;
  /**
   * playlistExpandable chooses the manager path over the resource-array path.
   * needsPlaylistRefresh, when set, makes refreshList or onServiceConnected start track 0.
   * retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean playlistExpandable;
  private boolean needsPlaylistRefresh;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * startProgressPending records a showRefreshAction call made before the options menu existed;
   * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays in
   * the menu at all.
   */
  private boolean startProgressPending;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheRequest metadataTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate resolves it once through ThemeResolver. The two pending
   * fields hold a ringtone request across permission dialogs. Codes 1, 2 and 3 mean ringtone,
   * notification and alarm, and -1 in either field means nothing is pending.
   */
  int themeId = -1;
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * -1 has every bit set, so XOR with 0x20000000 clears bit 29 and gives 0xDFFFFFFF: an ARGB
   * colour with alpha 0xDF and white RGB. applyThemeColors replaces both values with theme
   * colours.
   */
  private int activeIconColor = -1 ^ 0x20000000;
  private int inactiveIconColor = -1 ^ 0x20000000;
  /**
   * Both flags guard onStart against binding twice. bindingInProgress is set before bindService,
   * and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;
  private boolean blinkVisible = false;
  /**
   * Created with the looper of the thread that constructs the activity. Track info callbacks post
   * through it so dialog work runs on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, by whichever of
   * onServiceConnected and refreshList first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder)
    {
      // Takes the service from the binder's reference. get() can give null, which is why the steps
      // below check audioService before using it.
      audioService = (AudioService)((ServiceBinder) serviceBinder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();

      // The service may already be paused on this playlist when the activity binds, so the
      // blinking time display is restarted here rather than waiting for a state broadcast.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlayerState.Paused)
      {
        if (blinker != null)
          blinker.start();
      }

      // Reconciles the two playlists. If the service already holds a non-empty copy of this
      // playlist, the activity adopts the service's instance so the current index and state match,
      // and rebinds the adapter to it. If the service holds nothing, it is given the activity's
      // list with auto-play off. If the service holds a different non-empty playlist, both lists
      // stay as they are.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // Pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so a track already playing is not restarted. Both flags are then cleared so
        // that refreshList does not start playback a second time.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsPlaylistRefresh = false;
        }
        else if (needsPlaylistRefresh)
        {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }

      // getShuffleMode and getRepeatMode can fall back to the service's values, which only exist
      // from this point, so the icons are redrawn here.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference is left in place.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder) serviceBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio102635_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      metadataTask = null;
    }
  };

  /**
   * Each tick swaps the current-time label between visible and invisible, which shows the paused
   * state. stopBlinking stops the timer and forces the label back to visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
      @Override
      public void run()
      {
          if (currentTimeView != null)
          {
              currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
          }
      }
  });

  /**
   * Polls the service once per second. It reposts itself only while isPlaying is true, so the loop
   * ends on its own when playback pauses or stops. A position of -1 is still sent to setProgress,
   * which SeekBar clamps to its minimum, and the label shows 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
      @Override
      public void run()
      {
          if (null == audioService)
              return;

          if (null == seekBar)
            return;

          int position = audioService.getPosition();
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

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
      }
  };

  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected void onUserLeaveHint() { }
  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }
  @Override
  protected String getActivityTypeForAnalytics() { return EVENT_TYPE; }
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio102635_activity_title); }
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * Builds share text from an item. Album, artist and year are joined inside parentheses in that
   * order, skipping empty ones, and the uri is appended for remote items. For example, title
   * "Song", no album, artist "Band", year "1999" and a remote uri u give "Song (Band, 1999) u". An
   * item with no title falls back to its uri alone. The result is always wrapped in the
   * listening_to string.
   */
  private String buildTrackText(AudioItem item)
  {
    String trackText = "";

    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        String trackTitle = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // add metadata
        if (hasAlbum || hasArtist || hasYear)
        {
          trackTitle += " (";
          if (hasAlbum)
          {
            trackTitle += album;
            if (hasArtist)
              trackTitle += ", " + artist;
            if (hasYear)
              trackTitle += ", " + year;
          }
          else if (hasArtist)
          {
            trackTitle += artist;
            if (hasYear)
              trackTitle += ", " + year;
          }
          else if (hasYear)
            trackTitle += year;

          trackTitle += ")";
        }

        // add URL
        if (item.isRemote())
        {
          if (trackTitle.length() > 0)
            trackTitle += " ";
          trackTitle += item.uri;
        }

        trackText = trackTitle;
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        // no title! use the URL
        trackText = item.uri;
      }
    }

    // create activity title
    trackText = getString(R.string.listening_to, trackText);
    return trackText;
  }

  /**
   * The pending fields are stored first because the dialog callbacks and
   * onRequestPermissionsResult read them later. If permission is missing, the user either sees a
   * rationale dialog whose OK button requests it, or the request is made at once. If permission is
   * already granted, codes 1–3 go straight to setAsRingtone with the matching RingtoneManager
   * type, any other code does nothing, and the pending fields are cleared.
   */
  private void handleStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int result)
                  {
                    switch (result)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio102635.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
   * call expandPlaylist. The max age goes to the manager with the file name.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio102635_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * infoTask and pendingItem are cleared at once, so a save from this point no longer records a
   * fetch in progress. The dialog swap is posted to the handler so it runs on the handler's thread
   * whatever thread delivered the metadata.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);

          // Null metadata, or the shared TrackMetadata.empty() instance (compared by identity),
          // shows only the item title. Otherwise any song title is added after a blank line, and
          // five lines of listener and bitrate figures are built from the status string resources.
          if (metadata == null || metadata == TrackMetadata.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String line = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + line + line + metadata.getSongTitle() :
                    item.title;
            trackInfoShoutcast =
                    getString(metadata.status == 0 ?
                          R.string.metadata_status_offline :
                          R.string.metadata_status_online) + line +
                    getString(R.string.metadata_current_listeners,
                              metadata.currentListeners,
                              metadata.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners,
                              metadata.peakListeners) + line +
                    getString(R.string.metadata_max_listeners,
                              metadata.maxListeners) + line +
                    getString(R.string.metadata_bitrate,
                              metadata.bitrate);
          }
          // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
          // this path. The scroll offset is reset so a new dialog opens at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE only recolours the button and keeps whatever drawable it has. SEQUENTIAL and any other
   * mode also reset the drawable and use the inactive colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist. The service's list
   * is shuffled only when no activity playlist exists or its order differs from the activity's, so
   * a list that already matches the order shuffled just above is not shuffled a second time.
   * commit writes synchronously. A toast appears only for a non-empty message; the options menu
   * passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Update the playlist shuffleMode (if we have a current playlist playing)
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Update the shuffleMode of the service's current playlist
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null || (!servicePlaylist.hasSameOrder(playlist)))
          servicePlaylist.shuffle();
      }
    }

    // update the shuffle indicator icon
    updateShuffleIcon(shuffleMode);

    // persist the shuffleMode state
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * ONE_TRACK uses the repeat-one drawable in the active colour. ALL_TRACKS uses the plain repeat
   * drawable in the active colour. OFF and any other mode use the plain drawable in the inactive
   * colour. In the ALL_TRACKS case, the second setColorFilter call is the one that stays in
   * effect.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The new mode goes to the service, the activity's playlist, the icon and the preferences, in
   * that order. The options menu calls this only when a playlist exists; the repeat button calls
   * it in any case.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // tell the audio service the new repeat mode
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    // update the current playlist if we have one
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    // update the repeat indicator icon
    updateRepeatIcon(repeatMode);

    // persist the repeatMode state
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The same click listener handles both buttons and tells them apart by the which argument.
   * Dismissing the dialog runs the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Pause is shown only while playing and while the service holds this activity's playlist, so
   * playback of another list leaves Play visible here. Buttons are looked up lazily and cached in
   * fields.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  // Whether the cache service has the given cached file on disk
  private boolean isCachedFilePresent(String fileName)
  {
    // The path comes from the cache service, so a null or empty name, or an unbound service, gives
    // false without touching the disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
           new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewHtml(String goodHtml)
  {
    // True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
    // non-null uri counts as new.
    return goodHtml != null && !goodHtml.equals(lastBadHtml);
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no runtime write-settings grant, so the answer is always true
    // there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
  }

  /**
   * OK opens the system screen for modifying system settings, scoped by the package uri, using
   * request code 50. onActivityResult picks up that result and continues to the storage permission
   * step with the pending fields saved here.
   */
  private void handleWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int result)
              {
                switch (result)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.EltaLio"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  // Adopts the service's current track position into the given playlist and hands it to the service
  private void syncPlaylistInto(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      // With no service playlist, the new list is handed over directly. Otherwise, if the
      // service's list equals the activity's, only the player state is copied. A service list that
      // is a different playlist altogether makes the method return without handing anything over.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;

          // The service's index is reused on the new list only while it still points at the
          // service's current item. Otherwise the item is searched in the new list, first as an
          // item and then by uri. For example, if the service reports index 3 but its current item
          // now sits at index 5 of the reloaded list, the new list's current index becomes 5. An
          // index that stays -1 or is out of range leaves the list unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data)
  {
    // Request code 50 comes from the write-settings screen opened by
    // handleWriteSettingsPermission. If the grant now holds and a request is pending, the flow
    // continues to the storage permission check; otherwise the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          handleStoragePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
   * One Toast is kept and its text replaced, so rapid taps on shuffle or repeat update a single
   * toast rather than queueing several.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int titleColor)
  {
    // -1 means no primary colour was found, and the music controls keep their background. The
    // title colour is applied in either case.
    if (primaryColor != -1)
    {
      // Color the display background
      toolbarColor = primaryColor;
      LinearLayout summary = (LinearLayout)findViewById(R.id.music_controls);
      if (summary != null)
        summary.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(titleColor);
  }

  /**
   * With titleColor -1, the active colour is the text colour of the toolbar theme; if that theme
   * attribute does not resolve (id 0), the previous value is kept. The inactive colour derives
   * from the active one through getSecondaryColor. Shuffle and repeat start in the inactive colour
   * here, and updateShuffleIcon and updateRepeatIcon recolour them for the current mode.
   */
  private void applyThemeColors(int titleColor)
  {
    if (titleColor == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        activeIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
    }
    else
    {
      activeIconColor = titleColor;
    }

    inactiveIconColor = activeIconColor;

    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);

    // apply the color to the icons
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    // apply the active color to the track name
    TextView trackName = (TextView)findViewById(R.id.track_title);
    if (trackName != null)
      trackName.setTextColor(activeIconColor);

    // apply the active color to the current track time
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(activeIconColor);

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    // apply the active color to the total track time
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(activeIconColor);
  }

  // ----------------------------------------------------------
  // Inner Class: AudioServiceReceiver
  // ----------------------------------------------------------
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
        return;

      if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
        intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a missing extra, so the service must always send a valid PlayerState name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

        switch (state)
        {
          // Preparing is shown as playing, so Pause appears at once, and progress resets to zero
          // until Playing arrives. Stopped clears the title unless it already shows the no_track
          // text. Playing calls updateSeekBar, which sets the maximum and starts the one-second
          // polling. Paused starts the blinking time display.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped:
          {
            if (null == seekBar)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (null != seekBar)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          case Playing:
          {
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;
          }
          default:
          {
            break;
          }
        }

        // The whole list is redrawn after any state change so each row's play-state indicator
        // matches the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
      {
        if (null == seekBar)
          return;

        int seekPos = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
        seekBar.setProgress(seekPos);
        setCurrentTimeText(TimeFormatter.format(seekPos));
      }
      else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty or missing text becomes the no_track string. A non-empty text received while
        // the service is stopped is blanked, unless the current status already reads no_track.
        String trackText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
        if (null != trackText && trackText.length() != 0)
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlayerState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            trackText = "";
          }
        }
        else
        {
          trackText = getString(R.string.no_track);
        }
        setTrackTitle(trackText);
      }
      else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.EltaLio.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
        if (msg != null)
          setTrackTitle(msg);
      }
    }
  }

  // ----------------------------------------------------------
  // Inner Class: SetRingtoneReceiver
  // ----------------------------------------------------------
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  // ----------------------------------------------------------
  // Inner Class: PlaylistManagerReceiver
  // ----------------------------------------------------------
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * isAudioServicePlaying is computed before the playlist field is replaced, so it compares the
     * service against the previous list; it is also true when the service has no playlist. The
     * saved repeat and shuffle modes override whatever the loaded list carried.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
      boolean isAudioServicePlaying;
      String action = intent.getAction();
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist loadedPlaylist;

      if (BROADCAST_PLAYLIST_LOADED.equals(action))
      {
        isAudioServicePlaying = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        loadedPlaylist = Audio102635_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The loaded list is synced into the service, shown, saved back through the manager,
          // and, when the service was on the old list or had none, handed to the service from
          // position 0. Finally the seek bar and the paused blink are refreshed.
          syncPlaylistInto(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (isAudioServicePlaying)
          {
            // set the service with the newly loaded playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }
      else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
      {
        // No saved playlist could be loaded, so a fresh one is generated from the resource arrays;
        // its reply comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
      {
        // Handled the same way as LOADED, except that savePlaylist is not called and the seek bar
        // is not refreshed. expandPlaylist already asked the manager to save after expanding. The
        // refresh action is hidden once expansion finishes.
        isAudioServicePlaying = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        loadedPlaylist = Audio102635_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistInto(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isAudioServicePlaying)
          {
            // set the service with the newly loaded playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      }
      else if (BROADCAST_PLAYLIST_SAVED.equals(action))
      {
        // playlist has been saved
      }
      else if (BROADCAST_PLAYLIST_ERROR.equals(action))
      {
        String statusCode = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
        if (statusCode != null)
        {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on: it hides
          // the refresh action so the progress view does not stay up.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // ----------------------------------------------------------
  // Inner Class: AudioCacheServiceReceiver
  // ----------------------------------------------------------
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio102635_activity_title);

    // The controls live in a ViewStub and are inflated into the music_controls layout. The
    // inflated id is set to NO_ID, and if inflation returns nothing the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1)
      themeId = ThemeResolver.resolve(this);

    // true if a track info dialog is being restored
    boolean restoringTrackInfo;

    // A pendingItem in the Bundle means a metadata fetch was running, so the track info flow is
    // treated as restoring even if the dialog itself was not yet showing. A restored statusText is
    // written straight to the title view.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOW_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_PENDING);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsPlaylistRefresh = false;

    // If the manager is not already loading or expanding, the playlist is either requested from it
    // (expandable case) or built synchronously from the resource arrays. When a track info dialog
    // is being restored, max age 0 is passed instead of the 24-hour limit.
    if (!Audio102635_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio102635_track_types, R.array.Audio102635_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                     EXPANDED_PLAYLIST_MAX_AGE_MILLISECS : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                R.array.Audio102635_track_files, R.array.Audio102635_track_titles,
                R.array.Audio102635_track_descriptions, R.array.Audio102635_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        // The owner is the class name, which is the same value expandPlaylist uses. This
        // keeps the built and the expanded lists consistent.
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // When the manager is already busy, its reply will deliver the playlist. On a fresh start
      // the expandable and refresh flags are recomputed, and the refresh progress is shown if an
      // expansion is under way.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio102635_track_types, R.array.Audio102635_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio102635_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyThemeColors take its colours from the toolbar theme until onToolbarSwatchReady
    // supplies real ones.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }


  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_GET_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task and clears pendingItem, so the
        // pending fetch is no longer saved or resumed. removeDialog makes the next showDialog
        // build a fresh dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });

        break;
      }

      case DIALOG_TRACK_INFO:
      {
        LayoutInflater li = LayoutInflater.from(Audio102635.this);
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position. Both OK and cancel clear
        // showingTrackInfo, so the dialog is not restored after that.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                            showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                            showingTrackInfo = false;
                          }
                        });
        dialog = builder.create();
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_GET_TRACK_INFO:
      {
        // Preparing the progress dialog starts the fetch, including after recreation when
        // pendingItem came back from the Bundle. Live streams are fetched with a Downloader only
        // when their uri is not lastBadHtml; otherwise empty metadata is shown at once. Each
        // listener hands its result to showTrackInfo.
        final AudioItem item = pendingItem;

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.uri))
            {
              pendingItem = item;
              TrackInfoListener listener =
                      new TrackInfoListener()
                      {
                        @Override
                        public void onTrackInfo(TrackInfo metadata)
                        {
                          showTrackInfo(item, metadata);
                        }
                      };
              Downloader shoutcastTask = new Downloader(listener);
              infoTask = shoutcastTask;
              shoutcastTask.execute(new String[] { item.uri });
            }
            else
              showTrackInfo(item, TrackMetadata.empty());
          }
          else
          {
            pendingItem = item;
            TrackInfoListener listener =
                    new TrackInfoListener()
                    {
                      @Override
                      public void onTrackInfo(TrackInfo metadata)
                      {
                        showTrackInfo(item, metadata);
                      }
                    };
            if (item.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              infoTask = assetInfoTask;
              try
              {
                // Asset uris are relative to the playlist folder when one is set. For example,
                // folder "music" and uri "a.mp3" open the asset "music/a.mp3". If openFd fails,
                // the task is dropped and empty metadata is shown instead.
                String assetName = item.uri;
                String assetFolder = (playlist != null) ? playlist.folder : null;
                if (assetFolder != null && !("".equals(assetFolder)))
                  assetName = assetFolder + "/" + assetName;
                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
              }
              catch (IOException e)
              {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
                }
              }
            }
            else
            {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          // no pendingItem
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            });
          }
        }
        break;
      }

      case DIALOG_TRACK_INFO:
      {
        // Each optional section — heading, divider line and text — is shown only when its string
        // is non-empty, and is otherwise set to GONE. The title falls back to the
        // track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null)
          {
            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                  trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
              artistTextView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumTextView != null)
              albumTextView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearTextView != null)
              yearTextView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The restore is posted so the scroll happens after the new text has been laid
                // out; scrolling straight away would use the old content height.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      }

      default:
      {
        break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuAllowed)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // manage the state of the refresh menu item
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        // Any mode other than SEQUENTIAL checks the "on" item. For repeat, ALL_TRACKS and
        // ONE_TRACK pick their own items, and every other mode checks "off".
        Playlist.ShuffleMode currentMode = getShuffleMode();
        int checkedId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem selection = shuffleMenu.findItem(checkedId);
        if (selection != null)
          selection.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode currentMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;

        switch (currentMode)
        {
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }

        MenuItem selection = repeatMenu.findItem(checkedId);
        if (selection != null)
          selection.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int id = item.getItemId();

    switch (id)
    {
      case R.id.share:
      {
        // The share text comes from the service's now-playing text plus a remote uri when the
        // service has a track; otherwise from the playlist's current item through buildTrackText.
        // If both are empty, the app name is wrapped in listening_to.
        String trackText = "";

        // first, try to create the track text
        if (audioService != null && audioService.hasTrack())
        {
          // try to get the track title
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track)))
          {
            trackText = getString(R.string.listening_to, trackTitle);
          }

          // try to get the URI/URL
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (trackText.length() > 0)
              trackText += " ";
            trackText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          trackText = buildTrackText(playlist.getCurrentItem());
        }

        // create activity title
        if (trackText.length() == 0)
          trackText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(sendIntent);
        handled = true;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent nextIntent = new Intent(audioService.getStopAction(),
                                         null,
                                         this,
                                         audioService.getClass());
          startService(nextIntent);
        }
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on:
      {
        // handled stays false for the shuffle items, so super.onOptionsItemSelected is also called
        // with them.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.refresh:
      {
        // The list position is saved before expansion so refreshList can scroll back to it when
        // the expanded list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
    }

    if (!handled)
      handled = super.onOptionsItemSelected(item);

    return handled;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row index set in onCreateItemContextMenu, and the group id selects the
    // action. An id of -1 goes to the base class.
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      case 12: // download
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Without a bound cache service, the download is requested by starting the service
            // with a command intent. With one, it is called directly. Live streams and
            // non-downloadable items are skipped.
            if (audioCacheService == null)
            {
              Intent downloadCmd = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              downloadCmd.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
              downloadCmd.putExtra("com.EltaLio.extra.AUTOPLAY", false);
              startService(downloadCmd);
            }
            else
            {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      }

      case 13: // cancel download
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      }

      case 11: // download & play
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Separate IdGenerator request codes keep the play and load PendingIntents distinct,
            // since PendingIntents that differ only in extras are otherwise matched and reused.
            // The play intent carries the index, playlist id, manager prefix, title and a pending
            // load intent, so the service can reload this playlist when the download completes.
            int playRequestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);
            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null)
              playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);

            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio102635_PlaylistManager.getPreferenceKeyPrefix());

            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.EltaLio.extra.TITLE", title);

            Intent loadIntent =  Audio102635_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent =
                    PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (playPendingIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
              }
              else
              {
                Intent downloadCmd = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                downloadCmd.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                downloadCmd.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                downloadCmd.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadCmd);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case 14: // play
      case 15: // stream
      {
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case 17: // stop
      {
        // Stop and pause act only when the row is the current track of the service's playlist and
        // that playlist is this activity's, so a menu on any other row does nothing.
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent stopCommand = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopCommand);
        }
        break;
      }

      case 16: // pause
      {
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent pauseCommand = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseCommand);
        }
        break;
      }

      case 18: // reset
      {
        if (audioService != null && playlist != null)
        {
          boolean dirty = false;

          // For the current track, playback also seeks to 0. In either branch the cached item size
          // is set to 0 when the cache service is bound, and the list is redrawn only if something
          // changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setItemSize(playlist.getUri(index), 0);
            dirty = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemSize(playlist.getUri(index), 0);
            dirty = true;
          }

          if (dirty)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }

      case 6: // track info
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            // The item is stored before showDialog because onPrepareDialog reads pendingItem to
            // start the fetch.
            pendingItem = audioItem;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      }

      case 19: // delete
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService == null)
            {
              Intent deleteCmd = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              deleteCmd.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
              startService(deleteCmd);
            }
            else
            {
              audioCacheService.deleteItem(audioItem.uri);
            }
          }
        }
        break;
      }

      case 1: // ringtone
      {
        // The request code equals the group id (1, 2 or 3), which handleStoragePermission and
        // onRequestPermissionsResult map to the ringtone type. Write-settings access is checked
        // before storage access.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
            handleStoragePermission(1, index);
          else
            handleWriteSettingsPermission(1, index);
        }
        break;
      }

      case 2: // notification
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
            handleStoragePermission(2, index);
          else
            handleWriteSettingsPermission(2, index);
        }
        break;
      }

      case 3: // alarm
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
            handleStoragePermission(3, index);
          else
            handleWriteSettingsPermission(3, index);
        }
        break;
      }

      case 4: // share
      {
        String trackText = "";
        Intent sendIntent = null;

        if (shareAllowed)
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // create the body of the email
              trackText = buildTrackText(audioItem);

              // create activity title
              if (trackText.length() == 0)
                trackText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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

          if (sendIntent != null)
            startActivity(sendIntent);
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Rows outside the playlist get no menu. The track info item appears only when the row has an
    // item; the ringtone item also requires a phone, checked by hasPhoneService.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasPhoneService())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onItemClick(int index)
  {
    if (index < 0)
      return;

    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    Intent nextIntent;

    int id = view.getId();

    if (id == R.id.play)
    {
      // play
      if (audioService != null)
      {
        // Play hands the activity's playlist to the service and plays its current index, or index
        // 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        nextIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
        nextIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        nextIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        startService(nextIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      // pause
      if (audioService != null)
      {
        nextIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
        startService(nextIntent);
      }
    }
    else if (id == R.id.stop)
    {
      // stop
      if (audioService != null)
      {
        nextIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
        startService(nextIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // previous
      if (isPlayingThisPlaylist())
      {
        nextIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
        // next
        if (isPlayingThisPlaylist())
        {
            nextIntent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(nextIntent);
        }
        else if (playlist != null)
        {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS
      // → OFF, with a toast naming each new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1–3 use pendingTrackIndex, stored when the request was made, because the result does
    // not carry the track. The pending fields are cleared for every code, including ones passed to
    // super.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause so refreshList can restore it after recreation or
    // reload.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On return to the activity, a manager status of EXPANDED triggers a new expansion, and a
    // status of SAVED reloads the saved list within the 24-hour age limit.
    if (playlistExpandable)
    {
      AdLoader.refresh();

      PlaylistStatus playlistStatus = Audio102635_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOW_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the dialog is showing. Otherwise the last known value
    // stays in the field and is not written to the Bundle.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS_PENDING, startProgressPending);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed. The
    // result arrives in serviceConnection.
    if (!serviceBound && !bindingInProgress)
    {
      bindingInProgress = true;
      Intent startIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.EltaLio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter;

      intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
      intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Sets the seek bar from whatever state is known now. It runs again once the service connects.
    updateSeekBar();
  }

  @Override public void onStop()
  {
    super.onStop();

    // The expandable playlist is saved on stop, unless the manager is already saving or expanding,
    // so two writes to the same file do not overlap.
    if (playlistExpandable)
    {
      if (!Audio102635_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached view references are dropped. setTrackTitle and updateSeekBar look the views up again,
    // and updateSeekBar checks for a null trackTitleView to decide whether to reset the title.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override public void onDestroy()
  {
    // The metadata task is cancelled so its callback does not post dialog work after the activity
    // is destroyed. The blinker is stopped so its timer stops touching the time label.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  private void updateSeekBar()
  {
    // The seek bar is looked up again on each call, since onStop nulls the field. Controls are
    // enabled only while the service holds this playlist; otherwise they reset to 0:00 and
    // no_track.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        // A duration or position of -1 shows 0:00. The title is refreshed from the service when no
        // title view is cached yet or the status is missing or reads no_track. Polling is started
        // only while playing.
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // Initialize the track text view
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String currentPosition;
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentPosition = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentPosition = "0:00";
          }
          setCurrentTimeText(currentPosition);
          int duration = audioService.getDuration();
          String totalDuration = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(totalDuration);

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            // Only user drags seek, and only when the service is on this playlist. Progress
            // changes made in code are ignored here, so polling updates do not cause seeks back
            // into the track.
            if (fromTouch && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  final class TrackCacheTask extends AsyncTask
  {
    Audio102635 activity;

    /**
     * Brings each row's cache state in line with file presence and playback. An item marked
     * downloaded keeps that mark only while hasWifi is true and its file exists. An item in the
     * DOWNLOADED state without the mark gets the mark under the same condition, and otherwise goes
     * back to NONE. The loop checks isCancelled before each track.
     */
    @Override protected final Object doInBackground(Object[] params)
    {
      boolean dirty = false;

      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean hasWifi = NetworkState.isWifi();
        boolean isOnline = NetworkState.isConnected();

        if (activity.audioService != null)
        {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is used as the current
          // item, so no row is treated as the current track.
          AudioItem currentItem =
                  isSamePlaylist ?
                  activity.audioService.getCurrentItem() :
                  AudioItem.empty();

          // Refresh track cache status
          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
          {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item == null)
              continue;

            String key = item.uri;
            boolean isCurrentTrack = item.matches(currentItem);

            // Check the cache to see if this item is present
            if (activity.audioCacheService.hasItem(key))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);

              if (cacheItem.downloaded)
              {
                if (!(hasWifi && activity.isCachedFilePresent(cacheItem.fileName)))
                {
                  activity.audioCacheService.setItemDownloaded(key, false);
                  dirty = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (hasWifi && activity.isCachedFilePresent(cacheItem.fileName))
                  activity.audioCacheService.setItemDownloaded(key, true);
                else
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                dirty = true;
              }

              CacheItem.CacheState state = cacheItem.state;

              // QUEUED items are downloaded while online. PLAYING or STREAMING items that are no
              // longer the current track of this playlist become STOPPED.
              if (isOnline && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.audioCacheService.downloadFile(item.uri);
              }
              else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) &&
                       (!isSamePlaylist || !isCurrentTrack))
              {
                // Mark cache items that are supposed to be playing as STOPPED
                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                dirty = true;
              }
            }

            // The current track gets STREAMING, PLAYING or PAUSED according to the service. A
            // current track that is neither playing nor paused keeps its state.
            if (isSamePlaylist && isCurrentTrack)
            {
              CacheItem.CacheState playState;
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                  playState = CacheItem.CacheState.STREAMING;
                else
                  playState = CacheItem.CacheState.PLAYING;
              }
              else
              {
                if (!activity.audioService.isPaused())
                  continue;
                playState = CacheItem.CacheState.PAUSED;
              }

              activity.audioCacheService.setItemStatus(key, playState);
              dirty = true;
            }
          }
        }
        else
        {
          // Refresh track cache status
          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
          {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item == null)
              continue;

            String key = item.uri;

            if (activity.audioCacheService.hasItem(key))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);

              if (cacheItem.downloaded)
              {
                if (hasWifi && activity.isCachedFilePresent(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setItemDownloaded(key, false);
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;

                if (hasWifi && activity.isCachedFilePresent(cacheItem.fileName))
                  activity.audioCacheService.setItemDownloaded(key, true);
                else
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
              }
              dirty = true;
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cache = activity.audioCacheService;
      }

      return dirty;
    }

    @Override protected final void onPostExecute(Object result)
    {
      Boolean dirty = (Boolean)result;
      // The result is the dirty flag from doInBackground. The list is redrawn only when something
      // changed and the task was not cancelled.
      if (!isCancelled() && dirty && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override protected final void onCancelled()
    {
    }
  }

  private void refreshList()
  {
    if (recyclerView == null)
      return;

    // Get the recyclerView's adapter, which acts as the bridge between data model and view
    if (recyclerView.getAdapter() == null)
    {
      // The adapter is created on the first call and reused after that, with setPlaylist swapping
      // in the new list, so scroll state and the click listeners stay in place.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102635));
    }
    else
    {
      PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (audioAdapter != null)
        audioAdapter.setPlaylist(playlist);
    }

    restoreListPosition();

    // If a track was requested for auto play, ensure that it is playing
    if (playlist != null && audioService != null)
    {
      // Auto-play follows the same rule as in onServiceConnected: it starts only when the service
      // is stopped, or paused on another list. Without an auto-play track, track 0 starts only
      // when needsPlaylistRefresh was set. The early return leaves that flag unchanged.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        if (!needsPlaylistRefresh)
          return;

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      needsPlaylistRefresh = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // loadSavedShuffleMode returns SEQUENTIAL as its default whenever the preferences exist, so
    // the playlist and service fallbacks apply only when getPrefs returns null. The same holds for
    // getRepeatMode.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String repeatModeString =
              prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
      // constant.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String shuffleModeString =
              prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
    }
    return shuffleMode;
  }

  private void restoreListPosition()
  {
    // Reads the activity's private preferences, where saveListPosition writes the index. A missing
    // key scrolls to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION means no row is fully visible, so the position is saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(LIST_INDEX_KEY, listIndex);
          if (playlist != null)
          {
            // The player state and current index are stored with the list position whenever a
            // playlist exists.
            editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void expandPlaylist()
  {
    Intent generateCommand = new Intent(ACTION_GENERATE_PLAYLIST, null, getApplicationContext(), Audio102635_PlaylistManager.class);

    // An empty playlist with the saved modes and this class as owner is published as the manager's
    // current list before the service starts, so the expansion fills it. The resource array ids
    // tell the manager where the tracks come from, and SAVE_AFTER_EXPANDING makes it write the
    // file afterwards.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_ID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio102635_PlaylistManager.setCurrentPlaylist(builder.build());

    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102635_track_files);
    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102635_track_titles);
    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102635_track_descriptions);
    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102635_track_types);
    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    generateCommand.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(generateCommand);

    showRefreshAction();
  }

  // True when the audio service holds this activity's playlist
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static String getEventName()
  {
    // With EVENT_TYPE "Audio", this returns "audio_event".
    return EVENT_TYPE.toLowerCase() + "_event";
  }

  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressPending = false;
  }

  /**
   * The action view of the refresh item is expanded when the item exists. If the menu has not been
   * created yet, the request is remembered in startProgressPending and replayed in
   * onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (null != refreshMenuItem)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    }
    else
      startProgressPending = true;
  }

  private void savePlaylist()
  {
    // Save the playlist in the background
    Intent saveCommand = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio102635_PlaylistManager.class);
    saveCommand.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The save intent carries only the file name, so the list to save is published to the manager
    // first. It must be set before startService.
    Audio102635_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveCommand);
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
  }

  private String getRingtoneTypeName(int type)
  {
    int idResource;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        idResource = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        idResource = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        idResource = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager constants are accepted; setAsRingtone passes only those.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(idResource);
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setAsRingtone(int index, int ringtoneType)
  {
    // Checks run in this order: external storage mounted, a playlist present, a valid index, not a
    // live stream, and a phone present unless the type is notification or alarm. Each failure
    // shows its own toast. On success SetRingtoneService receives the item, folder and type.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
          audioItem = playlist.getItem(index);

        if (audioItem != null)
        {
          if (!audioItem.type.isLiveStream())
          {
            if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
              serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(serviceIntent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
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
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void playTrack(int index)
  {
    // The item is taken from the adapter, so without an adapter nothing plays even though the
    // index was already moved. The service gets the activity's playlist with auto-play off before
    // the PLAY intent is sent.
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      nextIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
      startService(nextIntent);
      trackTitleView = null;

      // If the service is not bound yet, this binds with the play intent and returns;
      // onServiceConnected then updates the seek bar.
      if (!serviceBound)
      {
        bindingInProgress = true;
        bindService(nextIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateSeekBar();
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText is kept even when no title view exists. It is saved to the Bundle and compared
    // against no_track by the receivers and updateSeekBar.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)this.findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A null TelephonyManager counts as having phone service. Otherwise the device must report a
    // phone type other than PHONE_TYPE_NONE.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

}
