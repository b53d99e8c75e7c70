/*
 * Shows one playlist as a list with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist comes from
 * Audio102273_PlaylistManager in one of two ways. If the resource arrays mark it expandable, a
 * load or expand intent is started and the result comes back as a local broadcast plus the
 * manager's static current playlist. Otherwise it is built directly from those arrays. onStart
 * binds the service and registers the receivers, onServiceConnected syncs the playlist and
 * triggers any requested autoplay, and onStop saves, unbinds and unregisters. Long-pressing a row
 * offers ringtone, notification and alarm assignment (gated by write-settings and storage
 * permissions), sharing, a track-info dialog and cache actions. Shuffle and repeat modes are
 * stored in shared preferences and win over the playlist's own values.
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
 * The activity is its own click listener for the control buttons, and refreshAdapter passes it to
 * the PlaylistAdapter as the row-click and context-menu listener, so all user input lands in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("deprecation")
public class Audio102273 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { 
  // debugging
  private static boolean debugEnabled = true;

  // constants
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Id of the indeterminate progress dialog; preparing this dialog in onPrepareDialog is what
   * starts the metadata fetch, and showTrackInfo removes it once a result arrives.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request codes 1 to 3 serve both as runtime-permission request codes and as the value held in
   * pendingRequestCode, so the permission callback can tell which sound type the user picked.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  /**
   * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
   * onActivityResult can tell that screen's result apart from the permission codes.
   */
  private static final int REQUEST_SETTINGS = 50;
  /**
   * Intent extra holding a track index to start playing once the service is bound; -1 (the default
   * read in onCreate) means no autoplay.
   */
  private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

  // check for parent
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray( R.array.activity_000_classes );
  }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable( this, "material" );
  }

  // menu options
  @Override
  protected boolean isDetailActivity() { return false; }
  /**
   * Starts at -1 and is resolved once in onCreate through ThemeResolver; share text uses it to
   * look up the app name when no track text is available.
   */
  int stationId = -1;

  // audio playback variables
  boolean showingTrackInfo;
  /**
   * Local broadcast manager; receivers are registered with it in onStart and unregistered in
   * onStop, so broadcasts are only handled while the activity is started.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Current playlist shown in the list; it stays null until either onCreate builds it from
   * resources or a manager broadcast delivers it, which is why most callers check for null.
   */
  private Playlist playlist;
  private CacheRequest pendingPlaylistTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; every playback
   * action checks it for null because binding is asynchronous.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection when the cache service connects; cache actions fall back to starting
   * AudioCacheService with intents while it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * Last text passed to setTrackTitle, kept even if the title view is missing; it is compared
   * against the no_track string to decide whether a title may be overwritten, and it is saved in
   * the instance state.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, titleView;
  private ImageButton playButton, pauseButton;
  /**
   * The sound-assignment request waiting on a permission or settings screen; both are -1 when
   * nothing is pending and are reset together after each outcome.
   */
  private int pendingRequestCode = -1, pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing another toast.
   */
  private Toast toast = null;
  /**
   * -1 has all 32 bits set, and XOR with 0x20000000 clears bit 29, giving 0xDFFFFFFF: white with
   * alpha 0xDF. applyThemeColors replaces this default once a theme color is known.
   */
  private int activeColor = -1 ^ 0x20000000;
  private int inactiveColor = -1 ^ 0x20000000;
  /**
   * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
   * marks a bindService call already in flight so onStart and playTrack do not bind twice. onStop
   * resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  /**
   * Feature switches; the first four decide which context-menu entries are added and acted on, and
   * shareMenuEnabled decides whether the toolbar share item is kept.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the paused-time blink; the blinker runnable flips it on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  // main thread handler
  private final Handler mainHandler = new Handler();
  
  // track information lookup
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and applied again in
   * onPrepareDialog so a rotation keeps the reader's place.
   */
  int trackInfoScrollY;
  /**
   * Text sections of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and
   * carried across recreation in the saved instance state; an empty or null string hides that
   * section.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
  String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose metadata is being fetched; while non-null a fetch is in progress, and it is saved
   * as a parcelable so a recreated activity shows the progress dialog again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo when it finishes.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Marked volatile because it is compared against track URIs by isNewStatus; a live-stream URI
   * equal to it skips the network lookup.
   */
  volatile String lastBadHtml;

  // layout views
  private boolean playlistExpandable, pendingAutoPlay;
  /**
   * Set when the activity hands over a non-configuration instance (a configuration change) and
   * cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  /**
   * Kept so the first fully visible row can be saved in onPause and scrolled back to in
   * refreshAdapter.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Only set in onCreateOptionsMenu when refreshNeeded is true; null means the refresh spinner
   * cannot be shown yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a refresh animation was requested before the menu existed; onCreateOptionsMenu
   * replays it, and it survives recreation through the saved state.
   */
  private boolean progressAnimating;
  /**
   * Whether the refresh item stays in the options menu; it is only true for playlists that can be
   * expanded.
   */
  private boolean refreshNeeded;
  /**
   * Track index requested through KEY_AUTOPLAY_TRACK; it is consumed once, by refreshAdapter or
   * onServiceConnected, whichever first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  // detect orientation change in onPause()
  private int lastRotation = -1;

  // toggles the current time display while paused
  private BlinkTimer blinker = new BlinkTimer( new Runnable() {
    // Tick action for the BlinkTimer while playback is paused. Starting with blinkVisible false,
    // the first tick hides the current time, the next one shows it, and so on.
    public void run() {
      // The time view is looked up lazily and is null again after onStop, so a tick before the
      // next lookup does nothing.
      if ( currentTimeView != null ) {
        if ( blinkVisible ) {
          currentTimeView.setVisibility( View.VISIBLE );
        } else {
          currentTimeView.setVisibility( View.INVISIBLE );
        }
        blinkVisible = !blinkVisible;
      }
    }
  } );
  
  /**
   * Builds the share or "listening to" text. An empty title falls back to the bare URI. Otherwise
   * it is the title plus any artist, album and year in parentheses. For example title "Song",
   * artist "A", year "2001" and no album gives "Song (A, 2001)", and a remote track then gets " "
   * plus its URI. A null track formats the listening_to string with "".
   */
  private String buildTrackText( AudioItem track ) {
    String currentTrack = "";
    if ( track != null ) {
      String title = track.title, artist = track.artist,
        album = track.album, year = track.year;
      // Without a title only the URI is used, and the artist, album and year are ignored even when
      // they are set.
      if ( title == null || title.length() <= 0 ) {
        if ( track.uri != null &&
             track.uri.length() > 0 ) {
          currentTrack = track.uri;
        }
      } else {
        boolean hasArtist = ( artist != null && artist.length() > 0 );
        boolean hasAlbum =  ( album != null && album.length() > 0 );
        boolean hasYear =   ( year != null && year.length() > 0 );
        // Parentheses appear only when at least one of artist, album or year is non-empty, so a
        // title alone stays bare.
        if ( hasArtist || hasAlbum || hasYear ) {
          currentTrack += title + " (";
          if ( hasArtist ) {
            currentTrack += artist;
            if ( hasAlbum ) { currentTrack += ", " + album; }
            if ( hasYear ) { currentTrack += ( ", " + year ); }
          } else if ( hasAlbum ) {
            currentTrack += album;
            if ( hasYear ) { currentTrack += ( ", " + year ); }
          } else if ( hasYear )  {
            currentTrack += year;
          }
          currentTrack += ")";
        } else {
          currentTrack += title;
        }
        // Remote items also get their URI appended, so the shared text carries a link back to the
        // stream or file.
        if ( track.isRemote() ) {
          if ( currentTrack.length() > 0 ) {
            currentTrack += " ";
          }
          currentTrack += track.uri;
        }
      }
    }
    return getString( R.string.listening_to, currentTrack );
  }

  /**
   * Stores the request first so the permission callback and the rationale dialog both know which
   * sound type and row to act on. With the permission already granted it runs the assignment
   * immediately and clears the pending values.
   */
  private void requestStoragePermission( int requestCode, int trackIndex ) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if ( ContextCompat.checkSelfPermission( this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
      switch ( requestCode ) {
        case REQUEST_RINGTONE:
          setRingtoneOrSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
          break;
        case REQUEST_NOTIFICATION:
          setRingtoneOrSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case REQUEST_ALARM:
          setRingtoneOrSound( trackIndex, RingtoneManager.TYPE_ALARM );
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      // When the platform says a rationale should be shown, the explanation dialog comes first;
      // its OK button requests the permission with pendingRequestCode, while Cancel or dismissing
      // clears the pending request.
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        showConfirmDialog( getString( R.string.file_save_permission_request ),
          new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
              switch ( which ) {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions( Audio102273.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // Without a rationale the system dialog is requested directly; the answer arrives in
        // onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions( this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
      }
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
   */
  private static String sendPlaybackAnalytics() {
    return ( "Audio".toLowerCase() + "_event" );
  }
  
  /**
   * Expands the refresh item's action view when the menu already exists; otherwise it only sets
   * progressAnimating so onCreateOptionsMenu can start the animation once the item is created.
   */
  private void startRefreshAnimation() {
    if ( refreshMenuItem != null ) {
      android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
      progressAnimating = false;
    } else {
      progressAnimating = true;
    }
  }

  /**
   * Collapses the action view if there is one and always clears the deferred flag, so a later menu
   * rebuild will not restart the spinner.
   */
  private void stopRefreshAnimation() {
    if ( refreshMenuItem != null ) {
      android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
    }
    progressAnimating = false;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age in
   * milliseconds that the caller accepts. The outcome comes back to PlaylistManagerReceiver as
   * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist( long max_age_millisecs ) {
    Intent expandIntent = new Intent( "com.EltaLio.Audio102273.PlaylistManager.action.LOAD",
        null, this, Audio102273_PlaylistManager.class );
    expandIntent.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME",
      "Audio102273_playlist.json" );
    expandIntent.putExtra(      
      "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
      max_age_millisecs );
    startService( expandIntent );
  }
  
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. It first publishes
   * an empty playlist carrying the name, the current shuffle and repeat modes and the owner class,
   * then starts EXPAND with the array resource ids and starts the refresh spinner.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent( "com.EltaLio.Audio102273.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio102273_PlaylistManager.class );
    Playlist.PlaylistBuilder storage = new Playlist.PlaylistBuilder( this );
    storage.name = "Audio102273/playlist_26";
    storage.source = Playlist.PlaylistSource.AUTOMATIC;
    storage.shuffleMode = getShuffleMode();
    storage.repeatMode = getRepeatMode();
    storage.ownerClassName = this.getClass().getName();
    // The shell is placed in the manager's static current-playlist slot before startService is
    // called, so the expand request and the shell go out together.
    Audio102273_PlaylistManager.setCurrentPlaylist( storage.build() );
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Audio102273_track_files );
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Audio102273_track_titles );
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Audio102273_track_descriptions );
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Audio102273_track_types );
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.FILENAME",
      "Audio102273_playlist.json" );
    // Asks the manager to write the expanded result to the JSON file, which is why the
    // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
    expandIntent.putExtra( 
      "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true );
    startService( expandIntent );
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, or until
    // onStop.
    startRefreshAnimation();
  }

  /**
   * Attaches the playlist to the list. It creates the adapter on first use and otherwise swaps the
   * adapter's playlist, restores the saved scroll position, then starts any requested autoplay
   * once both a playlist and a bound service exist.
   */
  private void refreshAdapter() {
    if ( recyclerView == null ) {
      return;
    }
    // The activity is passed three times, as context, item-click listener and context-menu
    // listener.
    if ( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
        R.layout.audio_list_row_audio102273 ) );
    } else {
      PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
      if ( adapter != null ) {
        adapter.setPlaylist( playlist );
      }
    }
    restoreListPosition();
    // Without a playlist or a service the autoplay fields stay as they are, so onServiceConnected
    // can still honour them later.
    if ( playlist != null && audioService != null ) {
      if ( autoPlayTrack >= 0 ) {
        boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
        // && binds tighter than ||, so this reads "stopped, or paused on a different playlist".
        // For example, a service paused on this same playlist is left alone, so it can be resumed
        // where it was.
        if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
          playTrack( autoPlayTrack );
        }
        // Cleared whether or not playback started, so an intent-requested track is tried only
        // once.
        autoPlayTrack = -1;
      } else {
        // Returning here skips the reset below; that is harmless because pendingAutoPlay is
        // already false on this path.
        if ( !pendingAutoPlay ) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
          playTrack( 0 );
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Hands the activity's playlist to the manager's static slot and starts a SAVE to the same JSON
   * file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent( "com.EltaLio.Audio102273.PlaylistManager.action.SAVE",
        null, this, Audio102273_PlaylistManager.class );
    saveIntent.putExtra(
      "com.EltaLio.PlaylistManager.extra.FILENAME",
      "Audio102273_playlist.json" );
    Audio102273_PlaylistManager.setCurrentPlaylist( playlist );
    startService( saveIntent );
  }

  /**
   * The same click listener is attached to both OK and Cancel, so callers switch on the button id
   * they receive.
   */
  private void showConfirmDialog( String message,
      DialogInterface.OnClickListener positiveClickedListener,
      DialogInterface.OnCancelListener canceledListener ) {
    new android.support.v7.app.AlertDialog.Builder( this )
        .setMessage( message )
        .setPositiveButton( android.R.string.ok, positiveClickedListener )
        .setNegativeButton( android.R.string.cancel, positiveClickedListener )
        .setOnCancelListener( canceledListener )
        .create()
        .show();
  }

  /**
   * Completion path for every metadata fetch; it may run from a task callback, so it clears the
   * task fields at once and posts the dialog work to the main thread. It swaps the progress dialog
   * for the info dialog built from the item and whatever metadata arrived.
   */
  private void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if ( mainHandler != null ) {
      mainHandler.post( new Runnable() {
        public void run() {
          removeDialog( DIALOG_GETTING_TRACK_INFO );
          // A failed or absent fetch returns null or the shared empty instance, so a reference
          // comparison is enough; both cases fall back to the item's own title.
          boolean success = ( metadata != null &&
                              metadata != TrackMetadata.empty() );
          String shoutcast = "";
          if ( success ) {
            String newline = System.getProperty( "line.separator" );
            // A non-empty song title is appended after a blank line, e.g. item title "Station"
            // with song title "Tune" gives "Station", a blank line, then "Tune".
            String title = ( metadata.getSongTitle().length() <= 0 ) ? item.title :
              ( item.title + newline + newline + metadata.getSongTitle() );
            trackInfoTitle = title;
            // A non-zero status counts as online; the listener, peak, maximum and bitrate lines
            // follow, each on its own line.
            shoutcast += ( ( metadata.status != 0 ) ?
              getString( R.string.metadata_status_online ) :
              getString( R.string.metadata_status_offline ) );
            shoutcast += ( newline +
              getString( R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners ) );
            shoutcast += ( newline +
              getString( R.string.metadata_peak_listeners, metadata.peakListeners ) );
            shoutcast += ( newline +
              getString( R.string.metadata_max_listeners, metadata.maxListeners ) );
            shoutcast += ( newline +
              getString( R.string.metadata_bitrate, metadata.bitrate ) );
          } else {
            trackInfoTitle = item.title;
          }
          // On failure this stays empty, so onPrepareDialog hides the whole listener-statistics
          // section.
          trackInfoShoutcast = shoutcast;
          // This path never fills artist, album or year; clearing them keeps values from an
          // earlier dialog from showing up.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Starts each new dialog at the top; only a restored dialog reuses a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog leads to onPrepareDialog, which copies the fields set above into the dialog
          // views.
          showDialog( DIALOG_TRACK_INFO );
          isNewStatus( item.uri );
        }
      });
    }
  }
  
  /**
   * Applies the mode to both the activity's playlist and the service's playlist, then updates the
   * indicator, stores the mode and optionally shows a toast.
   */
  private void setShuffleMode( Playlist.ShuffleMode shuffleMode,
      String toastText ) {
    if ( playlist != null ) {
      playlist.shuffleMode = shuffleMode;
      if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
        playlist.shuffle();
      }
    }
    if ( audioService != null ) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if ( audioPlaylist != null ) {
        audioPlaylist.shuffleMode = shuffleMode;
        // The service's playlist is reshuffled only when its order differs from the playlist just
        // shuffled; when both are the same object, or already in the same order, no second shuffle
        // runs and the orders stay matched.
        if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
             ( ( playlist != null ) ? 
               !audioPlaylist.hasSameOrder( playlist ) :
               true ) ) {
          audioPlaylist.shuffle();
        }
      }
    }
    // update the indicator
    updateShuffleIndicator( shuffleMode );
    // save it
    SharedPreferences prefs = getPreferences3();
    // Stored under PLAYLIST_MODE in the named preference file, where getSavedShuffleMode reads it;
    // commit writes synchronously.
    if ( prefs != null ) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if ( prefsEdit != null ) {
        prefsEdit.putString( "PLAYLIST_MODE", shuffleMode.name() );
        prefsEdit.commit();
      }
    }
    // Menu selections pass null so no toast appears, while the indicator button passes a message.
    if ( toastText != null && toastText.length() > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * Mirrors setShuffleMode for repeat: the service is told first, then the local playlist, the
   * indicator and the REPEAT_MODE preference.
   */
  private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText ) {
    if ( audioService != null ) {
      audioService.setRepeatMode( repeatMode );
    }
    if ( playlist != null ) {
      playlist.repeatMode = repeatMode;
    }
    // update the indicator
    updateRepeatIndicator( repeatMode );
    // save it
    SharedPreferences prefs = getPreferences3();
    if ( prefs != null ) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if ( prefsEdit != null ) {
        prefsEdit.putString( "REPEAT_MODE", repeatMode.name() );
        prefsEdit.commit();
      }
    }
    if ( toastText != null && toastText.length() > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * Both getters prefer the stored preference, so the indicators show what the user last chose
   * rather than what a freshly loaded playlist carries.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator( getShuffleMode() );
    updateRepeatIndicator( getRepeatMode() );
  }

  private void startBlinkingTime() {
    if ( blinker != null ) {
      blinker.start();
    }
  }

  /**
   * Also forces the time visible, so stopping in the middle of a blink never leaves it hidden;
   * with no time view nothing happens at all.
   */
  private void stopBlinkingTime() {
    if ( blinker != null && currentTimeView != null ) {
      blinker.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  /**
   * Puts the progress bar back to the start and shows "0:00", finding the bar again if onStop
   * cleared it.
   */
  private void resetSeekBar() {
    if ( seekBar == null ) {
      seekBar = ( SeekBar ) findViewById( R.id.seekbar );
    }
    if ( seekBar != null ) {
      seekBar.setProgress( 0 );
    }
    setCurrentTime( "0:00" );
  }

  /**
   * Checks in turn that external storage is mounted, that there is a playlist and a valid row,
   * that the item is not a live stream, and, for ringtones, that the device has telephony. Each
   * failure shows a long toast and returns. Otherwise it hands the item, the playlist folder and
   * the sound type to SetRingtoneService.
   */
  private void setRingtoneOrSound( int trackIndex, int type ) {
    if ( isExternalStorageMounted() ) {
      if ( playlist != null ) {
        AudioItem clickedItem = playlist.isValidIndex( trackIndex ) ?
                                playlist.getItem( trackIndex ) : null;
        if ( clickedItem != null ) {
          // Live streams are refused for every sound type, and the toast names the requested type.
          if ( clickedItem.type.isLiveStream() ) {
            String message = this.getString(
              R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
          } else if ( !hasTelephony() &&
                      type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
            return;
          }
          Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
          setRingtoneIntent.putExtra(
            "com.EltaLio.SetRingtoneService.AUDIO_ITEM", clickedItem );
          setRingtoneIntent.putExtra(
            "com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
          setRingtoneIntent.putExtra(
            "com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type );
          startService( setRingtoneIntent );
        } else {
          Toast.makeText( this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG ).show();
        }
      } else {
        Toast.makeText( this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG ).show();
      }
    } else {
      String message = this.getString(
        R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
      Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }
  }

  /**
   * Turns a RingtoneManager type into its display name for messages; any value other than
   * ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName( int type ) {
    int rid;
    switch ( type ) {
      case RingtoneManager.TYPE_RINGTONE:
        rid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        rid = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        rid = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException( "Invalid type: " + type );
    }
    return getString( rid );
  }

  /**
   * Brings the control bar in line with the service. The bar is looked up on every call because
   * onStop clears it. With no service, or a service busy with another playlist, it shows an idle
   * "no track" state. Otherwise it loads duration, position and title, starts the one-second
   * progress poll while playing, and attaches the seek listener.
   */
  private void updatePlaybackUi() {
    seekBar = ( SeekBar ) findViewById( R.id.seekbar );
    if ( seekBar != null ) {
      if ( audioService == null || !isPlayingOurPlaylist() ) {
        seekBar.setEnabled( false );
        seekBar.setProgress( 0 );
        updatePlayPauseButtons( false );
        setCurrentTime( "0:00" );
        setTotalTime( "0:00" );
        setTrackTitle( getString( R.string.no_track ) );
        stopBlinkingTime();
        // recyclerView is assigned in onCreate before any call can reach here, so it is used
        // without a null check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled( true );
        if ( audioService.hasTrack() ) {
          seekBar.setMax( audioService.getDuration() );
          // update the title if we don't have one
          if ( titleView == null ||
               statusText == null ||
               statusText.equals( getString( R.string.no_track ) ) ) {
            setTrackTitle( audioService.getNowPlayingText() );
          }
          // update the current time if we have one, otherwise show 0:00
          int offset = audioService.getPosition();
          String currentTime = "0:00";
          // -1 means the position is not known yet, so the bar stays at the start and the label
          // reads "0:00".
          if ( offset != -1 ) {
            seekBar.setProgress( offset );
            currentTime = TimeFormatter.format( offset );
          } else {
            seekBar.setProgress( 0 );
          }
          setCurrentTime( currentTime );
          // update the total time if we have one, otherwise show 0:00
          int duration = audioService.getDuration();
          String totalTime = "0:00";
          if ( duration != -1 ) {
            totalTime = TimeFormatter.format( duration );
          }
          setTotalTime( totalTime );
          // if the service is playing, start a timed call to update
          if ( audioService.isPlaying() ) {
            // Starts the polling loop; progressRunnable re-posts itself each second only while the
            // service keeps playing.
            seekBar.postDelayed( progressRunnable, 1000 );
          }
        } else {
          seekBar.setProgress( 0 );
        }
        // add an event listener to the seek bar
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
          public void onStartTrackingTouch( SeekBar seekBar ) {
          }

          public void onStopTrackingTouch( SeekBar seekBar ) {
          }

          public void onProgressChanged( SeekBar seekBar, int progress,
                                         boolean fromUser ) {
            // Only user drags seek the service, and only when it is playing this playlist; the
            // time label follows the drag in either case.
            if ( fromUser && audioService != null ) {
              if ( isPlayingOurPlaylist() ) {
                audioService.seekTo( progress );
              }
              String currentTime = TimeFormatter.format( progress );
              setCurrentTime( currentTime );
            }
          }
        } );
        updatePlayPauseButtons( audioService.isPlaying() );
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service is on this playlist.
   */
  private void updatePlayPauseButtons( boolean playing ) {
    boolean showPauseButton = ( playing && isPlayingOurPlaylist() );
    if ( playButton == null ) {
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      if ( showPauseButton ) {
        playButton.setVisibility( View.GONE );
      } else {
        playButton.setVisibility( View.VISIBLE );
      }
    }
    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      if ( showPauseButton ) {
        pauseButton.setVisibility( View.VISIBLE );
      } else {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE keeps the current icon and
   * tints it active. Any other value resets the icon, tints it inactive and returns early.
   */
  private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
    ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( shuffleIndicator != null ) {
      int iconRes = R.drawable.ic_shuffle_black_24dp;
      int color;
      switch ( shuffleMode ) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          return;
      }
      shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive color, ONE_TRACK switches to the repeat-one
   * icon and ALL_TRACKS keeps the plain icon. Both repeating modes end with the active SRC_IN tint
   * applied at the bottom.
   */
  private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
    ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( repeatIndicator != null ) {
      int iconRes = R.drawable.ic_repeat_black_24dp;
      int color;
      switch ( repeatMode ) {
        case OFF:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          color = inactiveColor;
          break;
        case ONE_TRACK:
          iconRes = R.drawable.ic_repeat_one_black_24dp;
          repeatIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
          color = activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable( iconRes ) );
          repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          return;
      }
      repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * True only when both sides exist and the service's playlist is this playlist. Broadcast
   * handling, seeking, the pause button and prev/next routing all depend on it.
   */
  private boolean isPlayingOurPlaylist() {
    return ( audioService != null &&
             playlist != null && 
             playlist.isSamePlaylist( audioService.getPlaylist() ) );
  }

  /**
   * One-second poll that moves the seek bar and time label while the service plays. It stops
   * re-posting once the service is no longer playing, or when the bar or service is gone.
   */
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      if ( audioService != null ) {
        if ( seekBar != null ) {
          int offset = audioService.getPosition();
          if ( offset != -1 ) {
            seekBar.setProgress( offset );
            String currentTime = TimeFormatter.format( offset );
            setCurrentTime( currentTime );
          } else {
            // An unknown position of -1 goes to setProgress, which clamps it to the bar's minimum,
            // and the label shows "0:00".
            seekBar.setProgress( offset );
            setCurrentTime( "0:00" );
          }
          if ( audioService.isPlaying() ) {
            seekBar.postDelayed( progressRunnable, 1000 );
          }
        }
      }
    }
  };

  /**
   * statusText is recorded even when no title view exists, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle( String title ) {
    statusText = title;
    if ( titleView == null ) {
      titleView = ( TextView ) findViewById( R.id.track_title );
    }
    if ( titleView != null ) {
      titleView.setText( title );
    }
  }

  private void setCurrentTime( String timeText ) {
    if ( currentTimeView == null ) {
      currentTimeView = ( TextView ) findViewById( R.id.time_current );
    }
    if ( currentTimeView != null ) {
      currentTimeView.setText( timeText );
    }
  }

  private void setTotalTime( String timeText ) {
    if ( totalTimeView == null ) {
      totalTimeView = ( TextView ) findViewById( R.id.time_total );
    }
    if ( totalTimeView != null ) {
      totalTimeView.setText( timeText );
    }
  }

  /**
   * Empty or null text is ignored.
   */
  private void showToast( String text ) {
    if ( text != null && text.length() > 0 ) {
      if ( toast == null ) {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      }
      if ( toast != null ) {
        toast.setText( text );
        toast.show();
      }
    }
  }

  /**
   * Starts a row: it moves the playlist cursor, gives the playlist to the service and sends the
   * PLAY action with the index. If the service is not bound yet it binds, and onServiceConnected
   * then refreshes the UI; otherwise the UI is refreshed at once.
   */
  private void playTrack( int trackIndex ) {
    if ( playlist != null ) {
      playlist.setCurrentIndex( trackIndex );
    }
    PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
    AudioItem track = ( adapter != null ) ?
                      adapter.getItem( trackIndex ) : null;
    // The item comes from the adapter, so an index the adapter cannot resolve gives null and
    // nothing is sent, though the playlist cursor has already moved.
    if ( track != null && audioService != null ) {
      audioService.setPlaylist( playlist );
      audioService.startPosition = 0;
      audioService.setAutoPlay( false );
      Intent playIntent = new Intent( audioService.getPlayAction(),
        null, this, audioService.getClass() );
      playIntent.putExtra( 
        "com.EltaLio.extra.TRACK_INDEX", trackIndex );
      startService( playIntent );
      // Clearing titleView makes updatePlaybackUi take the branch that reloads the title from
      // getNowPlayingText, and setTrackTitle then finds the view again.
      titleView = null;
      if ( !serviceBound ) {
        serviceBinding = true;
        bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
      } else {
        updatePlaybackUi();
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString( R.string.Audio102273_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * True when the text is non-null and differs from lastBadHtml; while lastBadHtml is null, any
   * non-null text passes.
   */
  private boolean isNewStatus( String text ) {
    boolean valid = ( text != null &&
                      !text.equals( lastBadHtml ) );
    return valid;
  }

  /**
   * Scrolls to the row stored under "listIndex" in this activity's own preference file, or to row
   * 0 when nothing is stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if ( prefs != null ) {
      int topItem = prefs.getInt( "listIndex", 0 );
      if ( layoutManager != null ) {
        layoutManager.scrollToPosition( topItem );
      }
    }
  }

  /**
   * Records the first fully visible row, plus the player state and current index when a playlist
   * exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible (for
   * example an empty list), and that is stored as 0.
   */
  private void saveListPosition() {
    if ( layoutManager != null ) {
      int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( topItem == -1 ) {
        topItem = 0;
      }
      SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if ( prefs != null ) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if ( prefsEdit != null ) {
          prefsEdit.putInt( "listIndex", topItem );
          if ( playlist != null ) {
            prefsEdit.putString(
              "playerState", playlist.playerState.name() );
            prefsEdit.putInt(
              "currentTrack", playlist.getCurrentIndex() );
          }
          prefsEdit.commit();
        }
      }
    }
  }

  /**
   * A named preference file used for the shuffle and repeat modes, separate from the per-activity
   * file that holds the list position.
   */
  private SharedPreferences getPreferences3() {
    return getSharedPreferences( "com.EltaLio.AudioActivity",
                                 Context.MODE_PRIVATE );
  }

  /**
   * Reads REPEAT_MODE with OFF as the default, so the result is only null if the preferences
   * object is. valueOf throws IllegalArgumentException if the stored text is not an enum name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPreferences3();
    if ( prefs != null ) {
      repeatMode = Playlist.RepeatMode.valueOf(
        prefs.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name() ) );
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPreferences3();
    if ( prefs != null ) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
        prefs.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name() ) );
    }
    return shuffleMode;
  }

  /**
   * The stored value wins. Because a missing key already yields OFF, the fallbacks to the playlist
   * and the service are only reached when the preference file itself is unavailable.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if ( repeatMode == null ) {
      if ( playlist != null ) {
        repeatMode = playlist.repeatMode;
      } else if ( audioService != null ) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: the stored value, then the playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if ( shuffleMode == null ) {
      if ( playlist != null ) {
        shuffleMode = playlist.shuffleMode;
      } else if ( audioService != null ) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and the live
   * playback state. It returns a Boolean telling onPostExecute whether any record changed, so the
   * list is redrawn only then.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground reads it without a null check.
     */
    Audio102273 activity;

    protected final void onCancelled() {
    }

    protected final Object doInBackground( Object[] params ) {
      boolean sync = false;
      if ( activity.playlist != null && activity.audioCacheService != null ) {
        // Captures the network state once per pass. A cached file only counts as present when
        // connectedToWifi is true, and queued downloads only start when the isConnected result is
        // true.
        boolean connectedToWifi = NetworkState.isWifi();
        boolean noInternetSource = NetworkState.isConnected();
        if ( activity.audioService != null ) {
          // True when the service is working on this playlist; only then is the service's current
          // item used to match rows, otherwise a placeholder item stands in.
          boolean activeInTimeWindow = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
          AudioItem currentItem = activeInTimeWindow ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numPlaylistItems = activity.playlist.size();
          for ( int i = 0;
              i < numPlaylistItems && !this.isCancelled();
              i++ ) {
            AudioItem item = activity.playlist.getItem( i );
            if ( item != null ) {
              String filename = item.uri;
              boolean isCurrentItem = item.matches( currentItem );
              if ( activity.audioCacheService.hasItem( filename ) ) {
                // reset the cache state if we can't find the corresponding file
                CacheItem cacheItem = activity.audioCacheService.getItem( filename );
                // For a record flagged downloaded, the file counts as present only on Wi-Fi, with
                // a non-empty file name, and when the file exists; otherwise the flag is cleared.
                // For example, a downloaded item checked while on mobile data has its flag cleared
                // and sets sync.
                if ( cacheItem.downloaded ) {
                  boolean cachedFileExists = ( connectedToWifi &&
                    activity.audioCacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    ( new File(
                      activity.audioCacheService.getFilePath(
                        cacheItem.fileName ) ) ).exists() );
                  if ( !cachedFileExists ) {
                    activity.audioCacheService.setItemDownloaded( filename, false );
                    sync = true;
                  }
                } else {
                  // A record in DOWNLOADED state without the flag is repaired one way or the
                  // other: the flag is set if the file is found, otherwise the state drops back to
                  // NONE.
                  if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                    boolean cachedFileExists = ( connectedToWifi &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      ( new File(
                        activity.audioCacheService.getFilePath(
                          cacheItem.fileName ) ) ).exists() );
                    if ( cachedFileExists ) {
                      activity.audioCacheService.setItemDownloaded( filename, true );
                    } else {
                      activity.audioCacheService.setItemStatus( filename,
                        CacheItem.CacheState.NONE );
                    }
                    sync = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records start downloading while connected, but only for downloadable,
                // non-live items. Records still marked PLAYING or STREAMING that are not the
                // service's current item are set to STOPPED.
                if ( noInternetSource &&
                     cacheState == CacheItem.CacheState.QUEUED ) {
                  if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                    activity.audioCacheService.downloadFile( item.uri );
                  }
                } else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING ) &&
                            ( !activeInTimeWindow ||
                              !isCurrentItem ) ) {
                  activity.audioCacheService.setItemStatus( filename,
                    CacheItem.CacheState.STOPPED );
                  sync = true;
                }
              }
              // The row the service is on mirrors its state: STREAMING or PLAYING while playing,
              // PAUSED while paused. In any other state continue skips the sync mark for that row.
              if ( activeInTimeWindow && isCurrentItem ) {
                if ( activity.audioService.isPlaying() ) {
                  if ( activity.audioService.isStreaming() ) {
                    activity.audioCacheService.setItemStatus( 
                      filename, CacheItem.CacheState.STREAMING );
                  } else {
                    activity.audioCacheService.setItemStatus(
                      filename, CacheItem.CacheState.PLAYING );
                  }
                } else if ( activity.audioService.isPaused() ) {
                  activity.audioCacheService.setItemStatus(
                    filename, CacheItem.CacheState.PAUSED );
                } else {
                  continue;
                }
                sync = true;
              }
            } // item is not null
          } // playlist items
        } else {
          // With no service bound, only the downloaded-file checks run; no playback states are
          // touched.
          int numPlaylistItems = activity.playlist.size();
          for ( int i = 0;
              i < numPlaylistItems && !this.isCancelled();
              i++ ) {
            AudioItem item = activity.playlist.getItem( i );
            if ( item != null ) {
              String filename = item.uri;
              if ( activity.audioCacheService.hasItem( filename ) ) { 
                CacheItem cacheItem = activity.audioCacheService.getItem( filename );
                if ( cacheItem.downloaded ) {
                  boolean cachedFileExists = ( connectedToWifi &&
                    activity.audioCacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    ( new File(
                      activity.audioCacheService.getFilePath(
                        cacheItem.fileName ) ) ).exists() );
                  if ( !cachedFileExists ) {
                    activity.audioCacheService.setItemDownloaded( filename, false );
                    sync = true;
                  }
                } else {
                  if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                    boolean cachedFileExists = ( connectedToWifi &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      ( new File(
                        activity.audioCacheService.getFilePath(
                          cacheItem.fileName ) ) ).exists() );
                    if ( cachedFileExists ) {
                      activity.audioCacheService.setItemDownloaded( filename, true );
                    } else {
                      activity.audioCacheService.setItemStatus( filename,
                        CacheItem.CacheState.NONE );
                    }
                    sync = true;
                  }
                }
              }
            } // item is not null
          } // playlist items
        }
      } else if ( activity.playlist != null ) {
      }
      return sync;
    }

    /**
     * The background pass always returns a Boolean, so the cast and unboxing hold; a cancelled
     * task leaves the list alone.
     */
    protected final void onPostExecute( Object result ) {
      Boolean sync = ( Boolean ) result;
      if ( !this.isCancelled() ) {
        if ( sync.booleanValue() ) {
          if ( activity.recyclerView != null ) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    } 
  }
  
  /**
   * Handles AudioService broadcasts, but only while the service is playing this playlist, so
   * another screen's playback never changes this UI.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( !isPlayingOurPlaylist() ) { return; }
      if ( "com.EltaLio.broadcast.STATE_CHANGED".equals( action ) ) {
        String stateName = intent.getStringExtra( "com.EltaLio.extra.STATE" );
        intent.getIntExtra(
          "com.EltaLio.extra.PLAYER_TYPE", 0 );
        // valueOf throws if the state extra is missing or is not a PlayerState name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );
        switch ( state ) {
          // While preparing, the title is taken from the service and the pause button already
          // shows; the position is reset to "0:00".
          case Preparing:
            if ( audioService != null ) {
              setTrackTitle( audioService.getNowPlayingText() );
            }
            updatePlayPauseButtons( true );
            stopBlinkingTime();
            if ( seekBar != null ) { seekBar.setProgress( 0 ); }
            setCurrentTime( "0:00" );
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons( true );
            stopBlinkingTime();
            break;
          // Paused shows the play button and starts blinking the current time; Playing and
          // Preparing stop the blink again.
          case Paused:
            updatePlayPauseButtons( false );
            startBlinkingTime();
            break;
          // Stopped resets the bar and clears the title, unless it already reads no_track, which
          // stays.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons( false );
            stopBlinkingTime();
            if ( statusText == null ||
                 statusText.equals( getString( R.string.no_track ) ) ) {
              // no change
            } else {
              setTrackTitle( "" );
            }
            break;
          default:
            break;
        }
        // Each state change redraws the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else if ( "com.EltaLio.broadcast.POSITION_CHANGED".equals( action ) ) {
        if ( seekBar != null ) {
          int offset = intent.getIntExtra(
            "com.EltaLio.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( offset );
          setCurrentTime( TimeFormatter.format( offset ) );
        }
      } else if ( "com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        String title = intent.getStringExtra(
          "com.EltaLio.extra.NOW_PLAYING_TEXT" );
        // An empty title becomes no_track. A title arriving while stopped, after this screen set
        // its own non-default text, is replaced with "" instead of overwriting it.
        if ( title == null || title.length() == 0 ) {
          title = getString( R.string.no_track );
        } else if ( audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals( getString( R.string.no_track ) ) ) {
          // ignore current track broadcasts if we're stopped
          // and we set our own title
          title = "";
        }
        setTrackTitle( title );
      } else if ( "com.EltaLio.broadcast.TRACK_CHANGED".equals( action ) ) {
      } else if ( "com.EltaLio.broadcast.ERROR".equals( action ) ) {
        String txt = intent.getStringExtra(
          "com.EltaLio.extra.ERROR_MESSAGE" );
        if ( txt != null ) {
          setTrackTitle( txt );
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive( Context context, Intent intent ) {
    }
  } 

  /**
   * Receives the playlist manager's results: a loaded or expanded playlist is taken over from the
   * manager's static slot, a failed load falls back to expanding, and an expand error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
           action ) ) {
        // Worked out before the playlist field is replaced, so it compares against the old
        // playlist: true when the service has no playlist or holds the one this screen had.
        boolean serviceBeingUsed = ( audioService != null &&
          ( audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist( playlist ) ) );
        // The stored modes are read before the swap and applied to the new playlist, so user
        // preferences override whatever the file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Audio102273_PlaylistManager.getCurrentPlaylist();
        if ( managerPlaylist != null ) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist( playlist );
          refreshAdapter();
          updateModeIndicators();
          // A loaded playlist is written back at once; the expanded branch skips this because the
          // expand request already asked the manager to save.
          savePlaylist();
          if ( serviceBeingUsed ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if ( audioService != null && isPlayingOurPlaylist() &&
               audioService.getState() == AudioService.PlayerState.Paused ) {
            startBlinkingTime();
          }
        }
      } else if ( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                  action ) ) {
        // No usable saved playlist, so it is rebuilt from the resource arrays, which leads to
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                  action ) ) {
        boolean serviceBeingUsed = ( audioService != null &&
          ( audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist( playlist ) ) );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Audio102273_PlaylistManager.getCurrentPlaylist();
        if ( managerPlaylist != null ) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist( playlist );
          refreshAdapter();
          updateModeIndicators();
          if ( serviceBeingUsed ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                  action ) ) {
      } else if ( "com.EltaLio.Audio102273.PlaylistManager.broadcast.ERROR".equals( action ) ) {
        String statusStr = intent.getStringExtra(
          "com.EltaLio.PlaylistManager.extra.STATUS" );
        if ( statusStr != null ) {
          // valueOf throws if the status text is not a PlaylistStatus name; only ERROR_EXPANDING
          // changes anything here.
          PlaylistStatus ps = PlaylistStatus.valueOf( statusStr );
          switch ( ps ) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping its place. The callers have
     * already stored newPlaylist in the playlist field. A service playlist with a different
     * identity is left alone. For a matching one, the current index is worked out again and the
     * player state is copied over.
     */
    private void adoptPlaylist( Playlist newPlaylist ) {
      if ( audioService != null && newPlaylist != null ) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
          Playlist.prepare();
          // When the service's playlist does not equal the new one, its current index has to be
          // mapped; when they are equal, only the player state is copied.
          if ( !servicePlaylist.isEqualTo( playlist ) ) {
            if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
              return;
            }
            int oldTrackIndex = servicePlaylist.getCurrentIndex();
            // The old index is kept only if it still points at the service's current item;
            // otherwise the item is looked up in the new list, first as an item and then by URI.
            // For example, an old index of -1 with the current item found at row 5 gives 5.
            if ( oldTrackIndex == -1 ||
                 !AudioItem.areSame( servicePlaylist.getItem( oldTrackIndex ),
                           audioService.getCurrentItem() ) ) {
              AudioItem currentItem = audioService.getCurrentItem();
              if ( currentItem != null ) {
                oldTrackIndex = newPlaylist.indexOf( currentItem );
                if ( oldTrackIndex == -1 ) {
                  oldTrackIndex = newPlaylist.indexOfUri(         
                    currentItem.uri );
                }
              } else {
                oldTrackIndex = -1;
              }
            }
            // An index that was not found, such as -1, leaves the new playlist's cursor where it
            // was.
            if ( newPlaylist.isValidIndex( oldTrackIndex ) ) {
              newPlaylist.setCurrentIndex( oldTrackIndex );
            }
          }
          newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist( newPlaylist );
        audioService.startPosition = 0;
      }
    } 
  }

  /**
   * Callbacks for the AudioService binding. On connect, the service comes from the binder's weak
   * reference and may be null. It then refreshes the controls, syncs the playlist in one direction
   * or the other, and runs any requested autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected( ComponentName className, IBinder service ) {
      audioService = ( AudioService ) (
        ( ServiceBinder ) service ).serviceReference.get(); // hold weak reference to service
      serviceBound = true;
      updatePlaybackUi();
      if ( audioService != null &&
           isPlayingOurPlaylist() &&
           audioService.getState() == AudioService.PlayerState.Paused ) {
        startBlinkingTime();
      }
      if ( playlist != null && audioService != null ) {
        Playlist p = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this screen's playlist without
        // autoplay.
        if ( p == null || p.size() == 0 ) {
          audioService.setPlaylist( playlist );
          audioService.startPosition = 0;
          audioService.setAutoPlay( false );
        } else {
          // For the same playlist identity, the activity adopts the service's instance, so both
          // share one cursor and state, and the adapter shows it.
          if ( playlist.isSamePlaylist( p ) ) {
            playlist = p;
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.setPlaylist( p );
            }
          }
        }
        // A track index from the intent takes priority. It plays only if the service is stopped,
        // or paused on another playlist, and both autoplay requests are cleared afterwards.
        if ( autoPlayTrack >= 0 ) {
          if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) )
            playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if ( pendingAutoPlay ) {
          playTrack( 0 );
          pendingAutoPlay = false;
        }
      }
      updateModeIndicators();
    }

    public void onServiceDisconnected( ComponentName name ) {
      serviceBound = false;
    }
  };

  /**
   * Callbacks for the cache service binding: on connect it selects the shared cache file, then
   * calls mergeAndDelete with this activity's own cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected( ComponentName className, IBinder service ) {
      audioCacheService = ( AudioCacheService ) (
        ( ServiceBinder ) service ).serviceReference.get(); // hold weak reference to service
      cacheBound = true;
      audioCacheService.selectFile( "audio_cache.dat" );
      audioCacheService.mergeAndDelete( "Audio102273_cache.dat" );
    }

    public void onServiceDisconnected( ComponentName name ) {
      cacheBound = false;
      pendingPlaylistTask = null;
    }
  };

  /**
   * Negative positions, such as RecyclerView's -1 for no position, are ignored.
   */
  @Override
  public void onItemClick( int index ) {
    if ( index < 0 ) {
      return;
    }
    playTrack( index );
    sendPlaybackAnalytics();
    getActivityTitleForAnalytics();
  }

  /**
   * Encodes the action in the menu group id and the row in the item id, and onContextItemSelected
   * decodes both. An invalid position produces an empty menu; group 6 (track info) is only added
   * for a non-null item, and ringtone also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu( ContextMenu menu, int position ) {
    int groupId = -1;
    if ( playlist != null && playlist.isValidIndex( position ) ) {
      AudioItem track = playlist.getItem( position );
      if ( track != null ) {
        menu.setHeaderTitle( track.title );
        groupId = 6;
        menu.add( groupId, position, 0, R.string.audio_context_menu_track_info );
      } else {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      groupId = 1;
      if ( ringtoneEnabled && hasTelephony() ) {
        menu.add( groupId, position, 0, R.string.audio_context_menu_ringtone );
      }
      groupId = 2;
      if ( notificationEnabled ) {
        menu.add( groupId, position, 0, R.string.audio_context_menu_notification_sound );
      }
      groupId = 3;
      if ( alarmEnabled ) {
        menu.add( groupId, position, 0, R.string.audio_context_menu_alarm_sound );
      }
      groupId = 4;
      if ( shareEnabled ) {
        menu.add( groupId, position, 0, R.string.audio_context_menu_share );
      }
    }
  }
  
  /**
   * The write-settings permission only exists from API 23 (M); older releases always report true.
   */
  private boolean canWriteSettings() {
    return ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? 
             Settings.System.canWrite( this ) : true );
  }

  /**
   * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE;
   * only devices with no phone radio report false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = ( TelephonyManager ) getSystemService(
      Context.TELEPHONY_SERVICE );
    return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
  }

  /**
   * Explains the need, then opens the system write-settings page for this package. The result
   * comes back to onActivityResult under REQUEST_SETTINGS, which continues with the storage
   * permission.
   */
  private void requestWriteSettings( int requestCode, int trackIndex ) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog( getString( R.string.write_settings_permission_request ),
      new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dialog, int which ) {
          switch ( which ) {
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS );
              intent.setData( Uri.parse(
                "package:com.EltaLio" ) );
              startActivityForResult( intent, REQUEST_SETTINGS );
              break;
            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        public void onCancel( DialogInterface dialog ) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  /**
   * The user can leave the settings page without granting, so the permission itself is checked
   * again instead of resultCode. When it is granted, the stored request continues into the
   * storage-permission step; when it is not, the request is dropped.
   */
  @Override
  public void onActivityResult( int requestCode, int resultCode,
                                Intent returnedIntent ) {
    if ( requestCode == REQUEST_SETTINGS ) {
      if ( canWriteSettings() ) {
        if ( pendingRequestCode != -1 &&
             pendingTrackIndex != -1 ) {
          requestStoragePermission( pendingRequestCode, pendingTrackIndex );
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, returnedIntent );
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
    
  /**
   * The item id is the row and the group id the action. Groups 1 to 3 assign sounds after the
   * write-settings and storage checks, 4 shares, 6 opens track info and 11 to 19 work on the cache
   * or playback. Unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected( MenuItem item ) {
    int index = item.getItemId();
    if ( index == -1 ) {
      return super.onContextItemSelected( item );
    }
    int type = item.getGroupId();
    switch ( type ) {
      case 1:
        if ( ringtoneEnabled ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_RINGTONE, index );
          } else {
            requestWriteSettings( REQUEST_RINGTONE, index );
          }
        }
        break;
      case 2:
        if ( notificationEnabled ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_NOTIFICATION, index );
          } else {
            requestWriteSettings( REQUEST_NOTIFICATION, index );
          }
        }
        break;
      case 3:
        if ( alarmEnabled ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_ALARM, index );
          } else {
            requestWriteSettings( REQUEST_ALARM, index );
          }
        }
        break;
      case 4:
        if ( shareEnabled ) {
          Intent shareIntent = null;
          if ( playlist != null ) {
            AudioItem track = playlist.getItem( index );
            if ( track != null ) {
              // buildTrackText always wraps its text in the listening_to string; the length check
              // falls back to the app name for the shared text.
              String track_name = buildTrackText( track );
              if ( track_name.length() == 0 ) {
                track_name = getString( R.string.listening_to,
                  ThemeResolver.getAppName( this, stationId ) );
              }
              shareIntent = new Intent( Intent.ACTION_SEND );
              shareIntent.setType( "text/plain" );
              shareIntent.putExtra( Intent.EXTRA_TEXT, track_name );
            } else {
              Toast.makeText( this, 
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG ).show();
            }
          } else {
            Toast.makeText( this, 
              R.string.error_no_playlist,
              Toast.LENGTH_LONG ).show();
          }
          if ( shareIntent != null ) {
            startActivity( shareIntent );
          }
        }
        break;
      case 6:
        if ( playlist != null ) {
          AudioItem track_info = playlist.getItem( index );
          if ( track_info != null ) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // this item.
            pendingTrackInfoItem = track_info;
            showDialog( DIALOG_GETTING_TRACK_INFO );
          }
        }
        break;
      case 11: { // start streaming
        if ( playlist != null ) {
          AudioItem track = playlist.getItem( index );
          if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
            // Each PendingIntent gets a new request code from IdGenerator, so successive play
            // requests are not merged into one shared PendingIntent by the platform.
            int uid = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String track_name = track.title;
            Intent playIntent = new Intent( "com.EltaLio.audio.action.PLAY",
              null, this, AudioService.class );
            playIntent.putExtra( "com.EltaLio.extra.TRACK_INDEX", index );
            playIntent.putExtra( "com.EltaLio.extra.PLAYER_TYPE", 0 );
            if ( currentPlaylist != null ) {
              playIntent.putExtra( "com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id );
            }
            playIntent.putExtra( "com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
              Audio102273_PlaylistManager.getActionPrefix() );
            if ( track_name != null && !track_name.isEmpty() ) {
              playIntent.putExtra( "com.EltaLio.extra.TITLE", track_name );
            }
            // Passed along as a PendingIntent so the play request also carries a way to load this
            // playlist file.
            Intent playlistIntent = Audio102273_PlaylistManager.createLoadIntent(
              this, "Audio102273_playlist.json" );
            playIntent.putExtra( "com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService( this,
                IdGenerator.next(), playlistIntent, 0 ) );
            PendingIntent pi = PendingIntent.getService(
              this, uid, playIntent, 0 );
            if ( pi != null ) {
              if ( audioCacheService != null ) {
                // The bound service gets the download call directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the play PendingIntent is started.
                audioCacheService.download( track.uri, false, true, pi );
              } else {
                Intent cacheItemIntent = new Intent( 
                  "com.EltaLio.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class );
                cacheItemIntent.putExtra(
                  "com.EltaLio.extra.FROM_URI", track.uri );
                cacheItemIntent.putExtra(
                  "com.EltaLio.extra.AUTOPLAY", true );
                cacheItemIntent.putExtra(
                  "com.EltaLio.extra.AUTOPLAY_INTENT", pi );
                startService( cacheItemIntent );
              }
              sendPlaybackAnalytics();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText( this,
                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
            }
          }
        }
      }
      break;
      case 12: { // download item for playback
        if ( playlist != null ) {
          AudioItem track = playlist.getItem( index );
          if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
            if ( audioCacheService != null ) {
              audioCacheService.downloadFile( track.uri );
            } else {
              Intent cacheItemIntent = new Intent( 
                "com.EltaLio.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class );
              cacheItemIntent.putExtra(
                "com.EltaLio.extra.FROM_URI", track.uri );
              cacheItemIntent.putExtra(
                "com.EltaLio.extra.AUTOPLAY", false );
              startService( cacheItemIntent );
            }
          }
        }
      }
      break;
      case 13: { // delete cache item
        if ( playlist != null && audioCacheService != null ) {
          AudioItem track = playlist.getItem( index );
          if ( track != null ) {
            audioCacheService.cancelDownload( track.uri );
          }
        }
      }
      break;
      // Both cases start the row through playTrack.
      case 14: // play from cache
      case 15: { // stream audio (will not play from cache)
        playTrack( index );
        sendPlaybackAnalytics();
        getActivityTitleForAnalytics();
      }
      break;
      case 16: { // pause playback
        if ( audioService != null && playlist != null ) {
          // Pause and stop act only when the service holds this playlist and the chosen row is its
          // current one.
          if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );
            Intent pauseIntent = new Intent( audioService.getPauseAction(),
              null, this, audioService.getClass() );
            startService( pauseIntent );
          }
        }
      }
      break;
      case 17: { // stop playback
        if ( audioService != null && playlist != null ) {
          if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );
            Intent stopIntent = new Intent( audioService.getStopAction(),
              null, this, audioService.getClass() );
            startService( stopIntent );
          }
        }
      }
      break;
      // For the current row of the active playlist, the service seeks to 0 and the cached position
      // is cleared. For any other row only the cache record is cleared, if the cache service is
      // bound, and the list redraws when something changed.
      case 18: { // reset playback position
        if ( audioService != null && playlist != null ) {
          boolean playListHasFocus = playlist.isSamePlaylist( audioService.getPlaylist() );
          if ( playListHasFocus && playlist.isCurrentIndex( index ) ) {
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );
            audioService.seekTo( 0 );
            if ( audioCacheService != null ) {
              String filename = playlist.getUri( index );
              audioCacheService.setPlaybackPosition( filename, 0 );
            }
            playListHasFocus = true;
          } else if ( audioCacheService != null ) {
            String filename = playlist.getUri( index );
            audioCacheService.setPlaybackPosition( filename, 0 );
            playListHasFocus = true;
          } else {
            playListHasFocus = false;
          }
          if ( playListHasFocus ) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      case 19: { // delete cached music
        if ( playlist != null ) {
          AudioItem track = playlist.getItem( index );
          if ( track != null ) {
            // Without a bound cache service the delete goes out as an intent instead.
            if ( audioCacheService == null ) {
              Intent cacheItemIntent = new Intent( 
                "com.EltaLio.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class );
              cacheItemIntent.putExtra(
                "com.EltaLio.extra.FROM_URI", track.uri );
              startService( cacheItemIntent );
            } else {
              audioCacheService.deleteItem( track.uri );
            }
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Control bar clicks. Play sends the playlist's current index, or 0 with no playlist. Prev and
   * next go to the service only when it plays this playlist, otherwise they move the local cursor.
   * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
   */
  @Override
  public void onClick( View v ) {
    if ( v == null ) { return; }
    int id = v.getId();
    if ( id == R.id.play ) {
      if ( audioService != null ) {
        audioService.setPlaylist( playlist );
        audioService.startPosition = 0;
        Intent playIntent = new Intent( 
          audioService.getPlayAction(),
          null, this, audioService.getClass() );
        playIntent.putExtra( "com.EltaLio.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0 );
        playIntent.putExtra( "com.EltaLio.extra.PLAYER_TYPE", 0 );
        startService( playIntent );
        sendPlaybackAnalytics();
        getActivityTitleForAnalytics();
      }
    } else if ( id == R.id.pause ) {
      if ( audioService != null ) {
        Intent pauseIntent = new Intent( audioService.getPauseAction(),
          null, this, audioService.getClass() );
        startService( pauseIntent );
      }
    } else if ( id == R.id.stop ) {
      if ( audioService != null ) {
        Intent stopIntent = new Intent( audioService.getStopAction(),
          null, this, audioService.getClass() );
        startService( stopIntent );
      }
    } else if ( id == R.id.prev ) {
      if ( isPlayingOurPlaylist() ) {
        Intent prevIntent = new Intent( audioService.getPreviousAction(),
          null, this, audioService.getClass() );
        startService( prevIntent );
      } else if ( playlist != null ) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText( this, R.string.error_no_playlist,
          Toast.LENGTH_LONG ).show();
      }
    } else if ( id == R.id.next ) {
      if ( isPlayingOurPlaylist() ) { 
        Intent nextIntent = new Intent( 
          audioService.getNextAction(),
          null, this, audioService.getClass() );
        startService( nextIntent );
      } else if ( playlist != null ) {
        playlist.next( Playlist.AdvanceReason.MANUAL );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText( this, R.string.error_no_playlist,
          Toast.LENGTH_LONG ).show();
      }
    } else if ( id == R.id.indicator_shuffle ) {
      if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
        setShuffleMode(
          Playlist.ShuffleMode.SHUFFLE,
          getString( R.string.audio_shuffle_is_on ) );
      } else {
        setShuffleMode(
          Playlist.ShuffleMode.SEQUENTIAL,
          getString( R.string.audio_shuffle_is_off ) );
      }
    } else if ( id == R.id.indicator_repeat ) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch ( repeatMode ) {
        case OFF:
          setRepeatMode(
            Playlist.RepeatMode.ONE_TRACK,
            getString( R.string.repeating_current_song ) );
          break;
        case ONE_TRACK:
          setRepeatMode(
            Playlist.RepeatMode.ALL_TRACKS,
            getString( R.string.repeating_all_songs ) );
          break;
        case ALL_TRACKS:
          setRepeatMode(
            Playlist.RepeatMode.OFF,
            getString( R.string.repeat_is_off ) );
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds the screen: it inflates the control bar, wires the buttons and list, and restores the
   * saved state. It then starts loading the playlist unless the manager is already busy, and
   * applies the theme colors. Binding and receivers wait until onStart.
   */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    broadcastManager = LocalBroadcastManager.getInstance( this );

    this.setToolbarTitle( R.string.Audio102273_activity_title );
    // inflate the stub layout for the audio view
    ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
    // The controls live in the stub's layout, so it must be inflated before the buttons are looked
    // up. With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
    if ( stub != null ) {
      stub.setLayoutResource( R.layout.music_controls );
      stub.setInflatedId( View.NO_ID );
      View inflatedView = stub.inflate();
      if ( inflatedView == null ) {
        stub.setVisibility( View.GONE );
      }
    }

    if ( playButton == null ) {
      playButton = ( ImageButton ) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      playButton.setOnClickListener( this );
    }
    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      pauseButton.setOnClickListener( this );
    }

    ImageButton button = ( ImageButton ) findViewById( R.id.prev );
    if ( button != null ) {
      button.setOnClickListener( this );
    }
    button = ( ImageButton ) findViewById( R.id.next );
    if ( button != null ) {
      button.setOnClickListener( this );
    }

    button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( button != null ) {
      button.setOnClickListener( this );
    }
    button = ( ImageButton ) findViewById( R.id.indicator_repeat );
    if ( button != null ) {
      button.setOnClickListener( this );
    }

    // Assumed present in the layout; later code uses it without null checks.
    recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize( true );
    // use a linear layout manager
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    if ( stationId == -1 ) {
      stationId = ThemeResolver.resolve( this );
    }
    boolean trackInfoPending;
    if ( savedInstanceState != null ) {
      trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
      pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      // A fetch that was in progress counts as pending track info even when the dialog itself was
      // not showing.
      if ( pendingTrackInfoItem != null ) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      // The controls were inflated above, so the restored title can already be shown.
      if ( statusText != null ) { setTrackTitle( statusText ); }
      progressAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    } else {
      trackInfoPending = false;
    }

    // override track, if specified
    Intent intent = getIntent();
    if ( intent != null ) {
      // -1 when the intent carries no track to autoplay.
      this.autoPlayTrack =
        intent.getIntExtra( KEY_AUTOPLAY_TRACK, -1 );
      intent.getBooleanExtra( "fromNotification", false );
    }
    this.pendingAutoPlay = false;

    // If the manager is still loading or expanding from a previous instance, no new request is
    // made; its broadcast will deliver the playlist to this instance.
    if ( !Audio102273_PlaylistManager.isLoadingOrExpanding( this ) ) {
      playlistExpandable = Playlist.isExpandable( this,
        R.array.Audio102273_track_types,
        R.array.Audio102273_track_files );
      if ( playlistExpandable ) {
        refreshNeeded = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is being restored the
        // maximum age passed is 0.
        long max_age = ( !showingTrackInfo && !trackInfoPending ) ?
          86400000L : 0L;
        loadPlaylist( max_age );
      } else {
        // A playlist that cannot be expanded is built synchronously from the resource arrays, with
        // the stored modes, and attached at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio102273/playlist_26";
        Playlist.PlaylistBuilder storage = builder.fromResources(
          this,
          R.array.Audio102273_track_files, 
          R.array.Audio102273_track_titles,
          R.array.Audio102273_track_descriptions,
          R.array.Audio102273_track_types );
        storage.source = Playlist.PlaylistSource.AUTOMATIC;
        storage.shuffleMode = getShuffleMode();
        storage.repeatMode = getRepeatMode();
        storage.ownerClassName = this.getClass().getName();
        playlist = storage.build();
        refreshAdapter();
      }
    } else {
      // On recreation these flags come from the saved state; only a fresh start works them out
      // from the resources.
      if ( savedInstanceState == null ) {
        playlistExpandable = Playlist.isExpandable( this,
          R.array.Audio102273_track_types,
          R.array.Audio102273_track_files );
        refreshNeeded = playlistExpandable;
      }
      // Restarts the spinner for an expand that is still running.
      if ( Audio102273_PlaylistManager.isExpanding( this ) ) {
        startRefreshAnimation();   
      }
    }

    // bind volume buttons to music volume
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    AdLoader.loadAd(
      this,
      ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    // save initial configuration
    Display display = (( WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
    // Only stored when a display is returned; the field otherwise keeps -1.
    if(display!=null)
    lastRotation = display.getRotation();

    // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
    // supplies one.
    applyThemeColors( -1 );
  } // onCreate( ... )

  /**
   * A swatch of -1 means none was found, so only the status-bar color is used for tinting.
   */
  @Override
  protected void onToolbarSwatchReady( int swatchColor,
                                       int statusBarColor ) {
    if ( swatchColor != -1 ) {
      toolbarColor = swatchColor;
      LinearLayout ll = ( LinearLayout ) findViewById( R.id.music_controls );
      if ( ll != null ) {
        ll.setBackgroundColor( toolbarColor );
      }
    }
    applyThemeColors( statusBarColor );
  }

  /**
   * Works out the active color, either from the toolbar theme's text color or from the given color
   * (an unresolvable theme keeps the current value), and derives a secondary inactive color from
   * it. Transport buttons and times get the active tint, and the mode indicators the inactive one.
   */
  private void applyThemeColors( int statusBarColor ) {
    if ( statusBarColor == -1 ) {
      int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
      if ( resId != 0 ) {
        statusBarColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, resId ) );
        activeColor = statusBarColor;
      }
    } else {
      activeColor = statusBarColor;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
    if ( resId != 0 ) {
      inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.createThemedContext( this, resId ), activeColor );
    }

    ImageView icon = ( ImageView ) findViewById( R.id.play );
    if ( icon != null ) {
      icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }
    icon = ( ImageView ) findViewById( R.id.pause );
    if ( icon != null ) {
      icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }
    TextView tv = ( TextView ) findViewById( R.id.track_title );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }
    tv = ( TextView ) findViewById( R.id.time_current );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }
    icon = ( ImageView ) findViewById( R.id.prev );
    if ( icon != null ) {
      icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }
    icon = ( ImageView ) findViewById( R.id.next );
    if ( icon != null ) {
      icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }
    icon = ( ImageView ) findViewById( R.id.indicator_shuffle );
    if ( icon != null ) {
      icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }
    icon = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( icon != null ) {
      icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }
    tv = ( TextView ) findViewById( R.id.time_total );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }
  }

  @Override
  protected void setContentView() {
    setContentView( R.layout.audio_main );
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
   * storage is readable and writable.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(
      Environment.getExternalStorageState() );
  }

  /**
   * Binds AudioService unless a binding exists or is in flight, and registers the three local
   * receivers once each, since onStop nulls them. It ends with updatePlaybackUi, which shows the
   * idle state until the connection arrives.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType( this );
    if ( !serviceBound && !serviceBinding ) {
      serviceBinding = true;
      // A bound-only connection never reaches onStartCommand, so the START action and the player
      // type do not reach it through bindService.
      Intent startIntent = new Intent( "com.EltaLio.audio.action.START",
        null, this, AudioService.class );
      startIntent.putExtra( "com.EltaLio.extra.PLAYER_TYPE", 0 );
      bindService( startIntent, serviceConnection, Context.BIND_AUTO_CREATE );
    }

    if ( audioServiceReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.EltaLio.broadcast.STATE_CHANGED" );
      filter.addAction( "com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.EltaLio.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.EltaLio.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.EltaLio.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null ) {
        broadcastManager.registerReceiver(
          audioServiceReceiver, filter );
      }
    }
    if ( ringtoneReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.EltaLio.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.EltaLio.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null ) {
        broadcastManager.registerReceiver(
          ringtoneReceiver, filter );
      }
    }
    if ( playlistManagerReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.EltaLio.Audio102273.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.EltaLio.Audio102273.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null ) {
        broadcastManager.registerReceiver(
          playlistManagerReceiver, filter );
      }
    }
    updatePlaybackUi();
  }

  /**
   * For expandable playlists, coming back to the screen refreshes ads and continues from the
   * manager's last status: EXPANDED expands again, SAVED loads with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if ( playlistExpandable ) {
      AdLoader.refresh();
      PlaylistStatus status = Audio102273_PlaylistManager.readStatus(
        this );
      if ( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      } else if ( status == PlaylistStatus.SAVED ) {
        loadPlaylist( 86400000L );
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(
      this,
      ( LinearLayout ) findViewById( R.id.contentAdLayout ));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved in onPause so the list position survives both leaving and recreation.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping an instance; onPause clears the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves what onCreate restores; the key names must match the ones read there, including
   * "LastBad7Html". The scroll offset is written only while the info dialog shows, otherwise
   * onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState( Bundle savedInstanceState ) {
    super.onSaveInstanceState( savedInstanceState );
    if ( pendingTrackInfoItem != null ) {
      savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
    }
    savedInstanceState.putString(
      "LastBad7Html", lastBadHtml );
    savedInstanceState.putBoolean(
      "ShowingTrackInfo", showingTrackInfo );
    if ( showingTrackInfo && trackInfoView != null ) {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null ) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }
    savedInstanceState.putString(
      "TrackInfoTitle", trackInfoTitle );
    savedInstanceState.putString(
      "TrackInfoAlbum", trackInfoAlbum );
    savedInstanceState.putString(
      "TrackInfoArtist", trackInfoArtist );
    savedInstanceState.putString(
      "TrackInfoYear", trackInfoYear );
    savedInstanceState.putString(
      "TrackInfoShoutcast", trackInfoShoutcast );
    savedInstanceState.putString(
      "TrackInfoDescription", trackInfoDescription );
    savedInstanceState.putBoolean(
      "StartProgressWhenActionReady", progressAnimating );
    savedInstanceState.putBoolean(
      "NeedRefreshAction", refreshNeeded );
    savedInstanceState.putBoolean(
      "PlaylistIsExpandable", playlistExpandable );
    savedInstanceState.putString(
      "StatusText", statusText );
  }
  
  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState );
  }
  
  /**
   * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the cache
   * task, unbinds, and unregisters every receiver. Clearing titleView and seekBar makes the next
   * updatePlaybackUi look them up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if ( playlistExpandable &&
         !Audio102273_PlaylistManager.isSavingOrExpanding( this ) ) {
      savePlaylist();
    }
    if ( cacheTask != null ) { cacheTask.cancel( true ); cacheTask = null; }

    if ( serviceBound ) {
      unbindService( serviceConnection );
      serviceBound = false;
      serviceBinding = false;
    }
    if ( audioServiceReceiver != null ) {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if ( ringtoneReceiver != null ) {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }
    if ( playlistManagerReceiver != null ) {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels any metadata fetch so its completion cannot show a dialog on a dead activity, and
   * stops the blink timer.
   */
  @Override
  public void onDestroy() {

    if ( trackInfoTask != null ) {
      trackInfoTask.cancel( true );
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    this.audioService = null;
    this.blinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * For the info dialog, each section (artist, album, year, statistics and description) is shown
   * with its heading and divider only when its text is non-empty. For the progress dialog, it
   * starts the right metadata fetch for the pending item, or closes the dialog when there is none.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog ) {
    super.onPrepareDialog( id, dialog );
    if ( id == DIALOG_TRACK_INFO ) {
      if ( showingTrackInfo && trackInfoView != null ) {
        TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
        if ( textView != null ) {
          // An empty title shows the track_has_no_title text instead.
          String text = ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
            trackInfoTitle : getString( R.string.track_has_no_title );
          textView.setText( text );
        }
        View heading = trackInfoView.findViewById( R.id.artist_heading );
        View line = trackInfoView.findViewById( R.id.artist_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
          if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
          if ( line != null ) { line.setVisibility( View.VISIBLE ); }
          if ( textView != null ) {
            textView.setText( trackInfoArtist );
            textView.setVisibility( View.VISIBLE );
          }
        } else {
          if ( heading != null ) { heading.setVisibility( View.GONE ); }
          if ( line != null ) { line.setVisibility( View.GONE ); }
          if ( textView != null ) { textView.setVisibility( View.GONE ); }
        }
        heading = trackInfoView.findViewById( R.id.album_heading );
        line = trackInfoView.findViewById( R.id.album_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
          if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
          if ( line != null ) { line.setVisibility( View.VISIBLE ); }
          if ( textView != null ) {
            textView.setText( trackInfoAlbum );
            textView.setVisibility( View.VISIBLE );
          }
        } else {
          if ( heading != null ) { heading.setVisibility( View.GONE ); }
          if ( line != null ) { line.setVisibility( View.GONE ); }
          if ( textView != null ) { textView.setVisibility( View.GONE ); }
        }
        heading = trackInfoView.findViewById( R.id.year_heading );
        line = trackInfoView.findViewById( R.id.year_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
          if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
          if ( line != null ) { line.setVisibility( View.VISIBLE ); }
          if ( textView != null ) {
            textView.setText( trackInfoYear );
            textView.setVisibility( View.VISIBLE );
          }
        } else {
          if ( heading != null ) { heading.setVisibility( View.GONE ); }
          if ( line != null ) { line.setVisibility( View.GONE ); }
          if ( textView != null ) { textView.setVisibility( View.GONE ); }
        }
        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
        line = trackInfoView.findViewById( R.id.shoutcast_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
          if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
          if ( line != null ) { line.setVisibility( View.VISIBLE ); }
          if ( textView != null ) {
            textView.setText( trackInfoShoutcast );
            textView.setVisibility( View.VISIBLE );
          }
        } else {
          if ( heading != null ) { heading.setVisibility( View.GONE ); }
          if ( line != null ) { line.setVisibility( View.GONE ); }
          if ( textView != null ) { textView.setVisibility( View.GONE ); }
        }
        heading = trackInfoView.findViewById( R.id.description_heading );
        line = trackInfoView.findViewById( R.id.description_line );
        textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
          if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
          if ( line != null ) { line.setVisibility( View.VISIBLE ); }
          if ( textView != null ) {
            textView.setText( trackInfoDescription );
            textView.setVisibility( View.VISIBLE );
            final ScrollView scrollView =
              ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
              // Posted so the scroll is applied after the description is laid out; scrolling
              // earlier could be clamped to a shorter height.
              scrollView.post( new Runnable() {
                public void run() {
                  scrollView.scrollTo( 0, trackInfoScrollY );
                }
              } );
            }
          }
        } else {
          if ( heading != null ) { heading.setVisibility( View.GONE ); }
          if ( line != null ) { line.setVisibility( View.GONE ); }
          if ( textView != null ) { textView.setVisibility( View.GONE ); }
        }
      }
    } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
      // Copied to a final local so the listeners below can hand the same item to showTrackInfo.
      final AudioItem track_info = pendingTrackInfoItem;
      if ( track_info != null ) {
        if ( track_info.type.isLiveStream() ) {
          // Live streams are looked up over the network only when their URI is not lastBadHtml;
          // otherwise the dialog opens with empty metadata.
          if ( isNewStatus( track_info.uri ) ) {
            pendingTrackInfoItem = track_info;
            TrackInfoListener task_listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(
                  TrackInfo info ) {
                showTrackInfo( track_info, info );
              }
              public void onPrepareForReconnect() {
              }
            };
            Downloader task = new Downloader( task_listener );
            trackInfoTask = task;
            task.execute( new String[] { track_info.uri } );
            return;
          }
          showTrackInfo( track_info, TrackMetadata.empty() );
          return;
        }
        pendingTrackInfoItem = track_info;
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(
              TrackInfo info ) {
            showTrackInfo( track_info, info );
          }
          public void onPrepareForReconnect() {
          }
        };
        // Asset paths are prefixed with the playlist folder when it is non-empty, e.g. folder
        // "music" and URI "a.mp3" open "music/a.mp3".
        if ( track_info.isAsset() ) {
          AssetInfoTask task = new AssetInfoTask( listener );
          trackInfoTask = task;
          try {
            String fi = track_info.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            if ( folder != null && !"".equals( folder ) ) {
              fi = ( folder + "/" + fi );
            }
            AssetFileDescriptor afd = getAssets().openFd( fi );
            task.execute( new AssetFileDescriptor[] { afd } );
          } catch ( IOException e ) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if ( mainHandler != null ) {
              mainHandler.post( new Runnable() {
                public void run() {
                  showTrackInfo( track_info, TrackMetadata.empty() );
                }
              } );
            }
          }
        } else {
          StreamInfoTask task = new StreamInfoTask( listener );
          trackInfoTask = task;
          task.execute( new String[] { track_info.uri } );
        }
      } else {
        // With no pending item there is nothing to fetch, so the progress dialog is removed on the
        // next main-thread turn.
        if ( mainHandler != null ) {
          mainHandler.post( new Runnable() {
            public void run() {
              removeDialog( DIALOG_GETTING_TRACK_INFO );
            }
          } );
        }
      }
    }
  }

  /**
   * Creates the two managed dialogs. The info view is inflated into a field so onPrepareDialog and
   * onSaveInstanceState can reach it. OK or cancel clears showingTrackInfo so the dialog is not
   * restored, and cancelling the progress dialog cancels the running fetch.
   */
  @Override
  protected Dialog onCreateDialog( int id ) {
    Dialog dialog;
    switch ( id ) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from( this );
        trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
        dialog = new android.support.v7.app.AlertDialog.Builder( this )
          .setTitle( R.string.track_info_dialog_title )
          .setView( trackInfoView )
          .setPositiveButton( android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick( DialogInterface dialog, int which ) {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              public void onCancel( DialogInterface dialog ) {
                showingTrackInfo = false;
              }
            }
          )
          .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog( this );
        dialog = pd;
        pd.setMessage( getString( R.string.getting_track_info ) );
        pd.setIndeterminate( true );
        pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
          public void onCancel( DialogInterface dialog ) {
            if ( trackInfoTask != null ) {
              trackInfoTask.cancel( true );
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog( DIALOG_GETTING_TRACK_INFO );
            }
          }
        } );
        break;
      default:
        dialog = super.onCreateDialog( id );
        break;
    }
    return dialog;
  }

  /**
   * Keeps the share item as an always-visible action when enabled. The refresh item is kept and
   * cached only for expandable playlists, and a spinner requested before the menu existed is
   * started here.
   */
  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if ( shareMenuEnabled ) {
      MenuItem shareItem = menu.findItem( R.id.share );
      if ( shareItem != null ) {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( shareItem != null ) {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }
    if ( refreshNeeded ) {
      // cache for use by startRefreshAnimation() / stopRefreshAnimation()
      refreshMenuItem = menu.findItem( R.id.refresh );
      if ( progressAnimating ) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.onCreateOptionsMenu( menu );
  }

  /**
   * Returns true for handled items so the superclass is skipped. The shuffle items return false
   * after acting, and the repeat items return false when there is no playlist, so those fall
   * through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    boolean result;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    switch ( item.getItemId() ) {
      case R.id.goto_current_track:
        {
          Toast.makeText( this, R.string.no_current_track,
            Toast.LENGTH_LONG ).show();
        }
        result = true;
        break;
      case R.id.refresh:
        {
          saveListPosition();
          expandPlaylist();
          sendPlaybackAnalytics();
          getActivityTitleForAnalytics();
        }
        result = true;
        break;
      case R.id.stop:
        if ( audioService != null ) {
          Intent stopIntent = new Intent( audioService.getStopAction(),
            null, this, audioService.getClass() );
          startService( stopIntent );
        }
        result = true;
        break;
      case R.id.share:
        {
          String currentTrack = "";
          // The service's now-playing text is used first, with the URI appended for remote items;
          // without a track, the playlist's current item is described; the app name is the last
          // resort.
          if ( audioService != null && audioService.hasTrack() ) {
            String current_track = audioService.getNowPlayingText();
            if ( current_track != null && 
                 current_track.length() > 0 &&
                 !current_track.equals( getString( R.string.no_track ) ) ) {
              currentTrack =
                getString( R.string.listening_to, current_track );
            }
            AudioItem item_info = audioService.getCurrentItem();
            if ( item_info != null && item_info.isRemote() ) {
              if ( currentTrack.length() > 0 ) {
                currentTrack += " ";
              }
              currentTrack += item_info.uri;
            }
          } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
            AudioItem item_info = playlist.getCurrentItem();
            currentTrack = buildTrackText( item_info );
          }
          if ( currentTrack.length() == 0 ) {
            currentTrack = getString( R.string.listening_to,
              ThemeResolver.getAppName( this, stationId ) );
          }
          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra( Intent.EXTRA_TEXT, currentTrack );
          startActivity( sharingIntent );
        }
        result = true;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(
          shuffleMode, null );
        result = false;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(
          shuffleMode, null );
        result = false;
        break;
      case R.id.repeat_mode_off:
        if ( playlist != null ) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode( repeatMode, null );
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if ( playlist != null ) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode( repeatMode, null );
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_all:
        if ( playlist != null ) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode( repeatMode, null );
          result = true;
        } else {
          result = false;
        }
        break;
      default:
        result = false;
        break;
    }
    // If the event was already processed, don't call the superclass.
    return result || super.onOptionsItemSelected( item );
  }
  
  /**
   * Before the menu opens, ticks the shuffle and repeat entries that match the stored modes; a
   * repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu( Menu menu ) {
    // Check off the previous selection before popping up the menu
    MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode );
    if ( shuffleMode != null ) {
      SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
      if ( shuffleModeSubMenu  != null ) {
        int sid = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleModeSubMenu.findItem( sid );
        if ( shuffleItem != null ) {
          shuffleItem.setChecked( true );
        }
      }
    }
    MenuItem repeatMode = menu.findItem( R.id.repeat_mode );
    if ( repeatMode != null ) {
      SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
      if ( repeatModeSubMenu  != null ) {
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        int rid = R.id.repeat_mode_off;
        switch ( savedRepeatMode ) {
          case ONE_TRACK:
            rid = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            rid = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = repeatModeSubMenu.findItem( rid );
        if ( repeatItem != null ) {
          repeatItem.setChecked( true );
        }
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( "com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(
           action ) ) {
      } else if ( "com.EltaLio.SetRingtoneService.ERROR".equals( action ) ) {
      }
    }
  }

  /**
   * The result does not carry the row, so pendingTrackIndex saved before the request supplies it;
   * only a first grant result of PERMISSION_GRANTED runs the assignment. The pending values are
   * cleared afterwards in every case, and unknown codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode, 
      String permissions[], int[] grantResults ) {
    switch ( requestCode ) {
      case REQUEST_RINGTONE: {
        if ( grantResults.length > 0 &&
             grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
        }
      }
      break;
      case REQUEST_NOTIFICATION: {
        if ( grantResults.length > 0 &&
             grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
        }
      }
      break;
      case REQUEST_ALARM: {
        if ( grantResults.length > 0 &&
             grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
}
