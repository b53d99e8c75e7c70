/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending action intents to AudioService while also bound to it for direct
 * state queries. Playlist loading and expansion run in Audio102626_PlaylistManager, which answers
 * through local broadcasts; PlaylistManagerReceiver turns these into a new local playlist and
 * hands it to the service. AudioServiceReceiver mirrors player state into the seek bar, time
 * labels and play/pause buttons. The activity's playlist and the service's playlist are separate
 * objects, and isSamePlaylist between them decides whether a control acts on the service or only
 * on the local list. Shuffle and repeat modes persist in shared preferences and override the modes
 * a loaded playlist carries, while context-menu entries set a track as a system sound, share it,
 * show its metadata or drive AudioCacheService downloads.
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

import com.EltaLio.AudioService.PlayerState;
import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.AdvanceReason;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and, through PlaylistAdapter, as both
 * row-click and row context-menu listener, so every user action on the screen funnels into this
 * class.
 */
public class Audio102626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean firstLaunch = true;
   /**
    * Shared by all instances; isParentReachable asks it about the "material" parent, so the check
    * is not rebuilt per activity.
    */
   private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
   /**
    * Stays -1 until onCreate resolves it through ThemeResolver; the share fallback uses it to look
    * up the app name.
    */
   int themeId;
   private AudioService audioService;
   private boolean serviceBound;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   /**
    * Flipped on each blink tick: a tick shows the current-time label when this is true and hides
    * it when false, so the label alternates while playback is paused.
    */
   private boolean timeLabelVisible;
   /**
    * Ringtone type code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or
    * the write-settings screen is open; -1 means nothing is pending, and every dialog outcome
    * resets it.
    */
   private int pendingRingtoneType;
   /**
    * Playlist position paired with pendingRingtoneType; both are set and cleared together, and
    * onActivityResult resumes only when both differ from -1.
    */
   private int pendingTrackPosition;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;
   /**
    * One Toast reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast;
   private int toolbarColor;
   /**
    * Tint for the transport icons, track title and time labels; replaced by applyThemeColors from
    * onCreate and again from onToolbarSwatchReady.
    */
   private int highlightColor;
   /**
    * Tint for the shuffle and repeat indicators in their inactive state; derived from
    * highlightColor in applyThemeColors.
    */
   private int baseColor;
   /**
    * Created in the constructor, which runs on the main thread for an activity, so metadata
    * callbacks arriving on other threads post their dialog changes through it.
    */
   private final Handler mainHandler;
   private int displayRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
    * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
    * it and resets it to -1, whether or not it actually played.
    */
   private int autoPlayTrack;
   /**
    * True from a bindService call until onStop, so a second onStart does not issue another bind
    * while the first connection is still pending.
    */
   private boolean serviceBinding;
   private boolean cacheServiceBound;
   private CacheRequest cacheConnector;
   /**
    * Like the next three flags, this gates both the context-menu entry and its handling in
    * onContextItemSelected; with the values set in the constructor only sharing is offered.
    */
   private boolean ringtoneAllowed;
   private boolean notificationSoundAllowed;
   private boolean alarmSoundAllowed;
   private boolean shareAllowed;
   private boolean shareMenuEnabled;
   /**
    * True when the resource arrays describe a playlist that the manager must expand; then the
    * playlist arrives asynchronously by broadcast and is saved on stop, instead of being built
    * directly in onCreate.
    */
   private boolean playlistExpandable;
   private boolean pendingPlaylistRefresh;
   /**
    * Refresh action item from the options menu, or null before the menu exists or when refresh is
    * not offered; the spinner helpers check it before touching the action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
    * across recreation.
    */
   private boolean refreshNeeded;
   /**
    * Records that the refresh spinner should run but the menu item did not yet exist, so
    * onCreateOptionsMenu starts it once the item is created.
    */
   private boolean progressRunning;
   private LocalBroadcastManager localBroadcastManager;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private CacheSyncTask cacheSyncTask;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing; other code
    * compares it with the no_track string to decide whether a real title is showing, and it is
    * saved across recreation.
    */
   private String statusText;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
    * onPrepareDialog after layout.
    */
   int trackInfoScrollY;
   /**
    * This and the following strings make up the track-info dialog (id 2); empty or null sections
    * are hidden, and all are saved so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose metadata is being fetched while the progress dialog (id 3) is up; onPrepareDialog
    * starts the fetch from it, and a saved non-null value tells onCreate a fetch was interrupted.
    */
   AudioItem pendingTrackItem;
   /**
    * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel.
    */
   boolean showingTrackInfo;
   /**
    * Stream URL whose metadata page last failed; written from a fetch callback, hence volatile,
    * and read by isNewErrorHtml so the same URL is not fetched again.
    */
   volatile String lastErrorUrl;
   /**
    * Set when the activity is retaining a non-configuration instance and reset in onPause.
    */
   private boolean retainingConfig;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheServiceConnection;
   /**
    * Drives the current-time label blink while paused; started by startBlinking and stopped by
    * showCurrentTimeLabel and onDestroy.
    */
   private BlinkTimer blinkController;
   /**
    * One-second poll that copies the service position into the seek bar; it reposts itself only
    * while the service is playing.
    */
   private Runnable progressUpdater;

   /**
    * Sets defaults and builds the callbacks that need the outer instance: both service
    * connections, the blink tick and the progress poll.
    */
   public Audio102626() {
      this.themeId = -1;
      this.pendingRingtoneType = -1;
      this.pendingTrackPosition = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.highlightColor = -536870913;
      this.baseColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneAllowed = false;
      this.notificationSoundAllowed = false;
      this.alarmSoundAllowed = false;
      this.shareAllowed = true;
      this.shareMenuEnabled = true;
      this.timeLabelVisible = false;
      this.mainHandler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service through serviceReference; the checks
            // below allow the result to be null.
            Audio102626.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio102626.this.serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons reflect whatever the
            // service is already playing.
            Audio102626.this.updatePlaybackUi();
            // A paused service that is on this activity's playlist starts the current-time label
            // blinking.
            if(Audio102626.this.audioService != null && Audio102626.this.isPlayingCurrentPlaylist() && Audio102626.this.audioService.getState() == PlayerState.Paused) {
               Audio102626.this.startBlinking();
            }

            // Reconciles the two playlists: a non-empty service playlist that is the same as this
            // one replaces the local instance, so both share index and state; with no or an empty
            // service playlist, the local one is handed over. A different non-empty service
            // playlist is left alone.
            if(Audio102626.this.playlist != null && Audio102626.this.audioService != null) {
               Playlist servicePlaylist = Audio102626.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio102626.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio102626.this.playlist = servicePlaylist;
                     // Start position 0 and autoplay off are reset on this handover, as on every
                     // handover in this class.
                     Audio102626.this.audioService.startPosition = 0;
                     Audio102626.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio102626.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio102626.this.audioService.setPlaylist(Audio102626.this.playlist);
                  Audio102626.this.audioService.startPosition = 0;
                  Audio102626.this.audioService.setAutoPlay(false);
               }

               // A pending auto-play track plays only if the service is stopped, or paused on
               // another playlist. Example: service paused on this same playlist and autoPlayTrack
               // 3, so nothing plays and autoPlayTrack becomes -1.
               if(Audio102626.this.autoPlayTrack >= 0) {
                  if(Audio102626.this.audioService.isStopped() || (Audio102626.this.audioService.isPaused() && !Audio102626.this.playlist.isSamePlaylist(Audio102626.this.audioService.getPlaylist()))) {
                     Audio102626.this.playTrack(Audio102626.this.autoPlayTrack);
                  }
                  Audio102626.this.autoPlayTrack = -1;
                  Audio102626.this.pendingPlaylistRefresh = false;
               } else if(Audio102626.this.pendingPlaylistRefresh) {
                  Audio102626.this.playTrack(0);
                  Audio102626.this.pendingPlaylistRefresh = false;
               }
            }

            // Icons follow the saved modes, which take precedence over the modes of either
            // playlist.
            Audio102626.this.updateShuffleIcon(Audio102626.this.getShuffleMode());
            Audio102626.this.updateRepeatIcon(Audio102626.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio102626.this.serviceBound = false;
         }

      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file name, then passes this activity's
            // own cache file name to mergeAndDelete.
            Audio102626.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio102626.this.cacheServiceBound = true;
            Audio102626.this.audioCacheService.selectFile("audio_cache.dat");
            Audio102626.this.audioCacheService.mergeAndDelete("Audio102626_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio102626.this.cacheServiceBound = false;
            // Drops the cache connector together with the bound flag.
            Audio102626.this.cacheConnector = null;
         }

      };
      this.blinkController = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Each tick flips visibility, so the label is visible on every other tick at whatever
            // interval BlinkTimer uses.
            if(Audio102626.this.currentTimeView != null) {
               if(Audio102626.this.timeLabelVisible) {
                  Audio102626.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio102626.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio102626.this.timeLabelVisible = !Audio102626.this.timeLabelVisible;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Runs only while both service and seek bar exist; onStop clears the seek bar, which
            // ends the poll until updatePlaybackUi finds it again.
            if(Audio102626.this.audioService != null && Audio102626.this.seekBar != null) {
               int position = Audio102626.this.audioService.getPosition();
               // getPosition returns -1 when there is no position; setProgress clamps -1 to 0 and
               // the label shows 0:00.
               if(position != -1) {
                  Audio102626.this.seekBar.setProgress(position);
                  Audio102626.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio102626.this.seekBar.setProgress(position);
                  Audio102626.this.setCurrentTime("0:00");
               }

               // The repost is conditional, so the loop stops by itself on the first tick after
               // playback stops.
               if(Audio102626.this.audioService.isPlaying()) {
                  Audio102626.this.seekBar.postDelayed(Audio102626.this.progressUpdater, 1000L);
               }

            }
         }
      };
   }

   /**
    * Builds share text wrapped in the listening_to resource: title plus any of artist, album and
    * year in parentheses, then the URI for remote tracks; without a title the URI alone is used,
    * and with neither an empty string is wrapped.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if(item != null && item.title != null && item.title.length() > 0) {
         String artist = item.artist;
         String album = item.album;
         String year = item.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;

         // Examples: title Song, artist A, year 1999 gives Song (A, 1999); title Song with only
         // album B gives Song (B); a title with no details gives Song.
         if(hasArtist || hasAlbum || hasYear) {
            String details = item.title + " (";
            if(hasArtist) {
               details = details + artist;
               if(hasAlbum) {
                  details = details + ", " + album;
               }

               if(hasYear) {
                  details = details + ", " + year;
               }
            } else if(hasAlbum) {
               details = details + album;
               if(hasYear) {
                  details = details + ", " + year;
               }
            } else if(hasYear) {
               details = details + year;
            }

            text = details + ")";
         } else {
            text = item.title;
         }

         // Remote tracks append their URI after a space, for example Song (A) followed by the
         // stream address.
         if(item.isRemote()) {
            if(text.length() > 0) {
               text = text + " ";
            }

            text = text + item.uri;
         }
      } else if(item != null && item.uri != null && item.uri.length() > 0) {
         text = item.uri;
      }

      // The text is always passed through listening_to, so the result is formatted even when text
      // is empty.
      return this.getString(R.string.listening_to, text);
   }

   /**
    * Type codes 1, 2 and 3 come from the context menu groups. They are mapped to the ringtone,
    * notification and alarm types that setAsRingtone and getSoundTypeName accept. The type code is
    * also used as the permission request code, so onRequestPermissionsResult can route on it.
    */
   private void setSoundWithPermission(int ringtoneType, int trackPosition) {
      // Stored first so the dialog callbacks and onRequestPermissionsResult can pick the request
      // up later.
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackPosition = trackPosition;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When Android advises showing a rationale, the app explains first and only requests the
         // permission after OK.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1); only
                  // positive goes on to the system request, reusing the stored type code as
                  // request code.
                  case -2:
                     Audio102626.this.pendingRingtoneType = -1;
                     Audio102626.this.pendingTrackPosition = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Audio102626.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio102626.this.pendingRingtoneType);
                     return;
                  default:
                     Audio102626.this.pendingRingtoneType = -1;
                     Audio102626.this.pendingTrackPosition = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio102626.this.pendingRingtoneType = -1;
                  Audio102626.this.pendingTrackPosition = -1;
               }
            });
            return;
         }

         // The request code is the type code 1 to 3, which onRequestPermissionsResult maps back to
         // a RingtoneManager type.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      } else {
         // Permission already granted: the sound is set now. A type code other than 1 to 3 does
         // nothing here.
         switch(ringtoneType) {
         case 1:
            this.setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
         }

         // Pending values are cleared after acting so a later permission result cannot repeat the
         // request.
         this.pendingRingtoneType = -1;
         this.pendingTrackPosition = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
    * the age limit for the saved copy: 86400000 ms (24 hours) from onCreate and onRestart, or 0
    * while track info is shown or being fetched. The answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.EltaLio.Audio102626.PlaylistManager.action.LOAD", null, this, Audio102626_PlaylistManager.class);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102626_playlist.json");
      intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Called from metadata callbacks, possibly off the main thread, so all dialog changes happen in
    * a posted runnable. Task and pending item are cleared first, so the progress dialog's cancel
    * handler has nothing left to cancel.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               // Removes the progress dialog before the info dialog is shown, so the two never
               // stack.
               Audio102626.this.removeDialog(3);
               String shoutcastText;
               // TrackMetadata.empty() marks a failed or skipped fetch and is compared by
               // identity; in that case only the item title is shown.
               if(metadata != null && metadata != TrackMetadata.empty()) {
                  String separator = System.getProperty("line.separator");
                  // A non-empty current song title goes below the item title after a blank line.
                  if(metadata.getSongTitle().length() > 0) {
                     Audio102626.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                  } else {
                     Audio102626.this.trackInfoTitle = item.title;
                  }

                  // The shoutcast section lists online status (status 0 reads as offline), current
                  // and unique listeners, peak, maximum and bitrate, one per line.
                  shoutcastText = new StringBuilder()
                        .append(Audio102626.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                        .append(Audio102626.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                        .append(Audio102626.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                        .append(Audio102626.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                        .append(Audio102626.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
               } else {
                  Audio102626.this.trackInfoTitle = item.title;
                  shoutcastText = "";
               }

               Audio102626.this.trackInfoShoutcast = shoutcastText;
               // Stream metadata carries no artist, album or year, so those sections are blanked
               // and onPrepareDialog hides them.
               Audio102626.this.trackInfoArtist = "";
               Audio102626.this.trackInfoAlbum = "";
               Audio102626.this.trackInfoYear = "";
               Audio102626.this.trackInfoDescription = item.description;
               Audio102626.this.trackInfoScrollY = 0;
               Audio102626.this.showingTrackInfo = true;
               Audio102626.this.showDialog(2);
               Audio102626.this.isNewErrorHtml(item.uri);
            }
         });
      }

   }

   /**
    * SEQUENTIAL shows the shuffle drawable in base color; SHUFFLE keeps the current drawable and
    * tints it with highlight; any other mode takes the default branch, which looks the same as
    * SEQUENTIAL.
    */
   private void updateShuffleIcon(ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.baseColor;
            break;
         case SHUFFLE:
            color = this.highlightColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Applies the mode to the local playlist, reshuffling it when turning shuffle on, then to the
    * service playlist. The service playlist is reshuffled only if there is no local playlist or
    * its order differs from the local one, so a service list already in the local order is left as
    * is. The mode is then shown, persisted under PLAYLIST_MODE and announced by toast if a message
    * was given.
    */
   private void setShuffleMode(ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF gives the plain repeat icon in base color, ONE_TRACK the repeat-one icon in highlight,
    * ALL_TRACKS the plain icon in highlight; the colorPrimary filter set for ALL_TRACKS is
    * replaced by the final setColorFilter.
    */
   private void updateRepeatIcon(RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.baseColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.highlightColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.highlightColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The service receives the mode through its setter and the local playlist directly; the mode is
    * persisted under REPEAT_MODE, which getRepeatMode reads before either playlist.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OK and Cancel both call clickListener, which tells them apart by its which argument; back
    * press or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible; pause appears only when playing and the service is
    * on this playlist, so a service playing another list shows play here.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();

      // Button references are looked up lazily because the controls come from a ViewStub inflated
      // in onCreate.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only with a bound cache service, a non-empty file name and an existing file at the
    * service's path; CacheSyncTask calls this from its background thread.
    */
   private boolean isCachedFileAvailable(String filename) {
      return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
   }

   /**
    * True for a non-null URL that differs from the last URL whose metadata fetch failed; a null
    * URL gives false.
    */
   private boolean isNewErrorHtml(String url) {
      return url != null && !url.equals(this.lastErrorUrl);
   }

   /**
    * Explains the need, then opens the system write-settings screen for this package with request
    * code 50; onActivityResult resumes the stored request if permission was granted there.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackPosition) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackPosition = trackPosition;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio102626.this.pendingRingtoneType = -1;
               Audio102626.this.pendingTrackPosition = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The package URI makes the settings screen open on this app's entry.
               intent.setData(Uri.parse("package:com.EltaLio"));
               Audio102626.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio102626.this.pendingRingtoneType = -1;
               Audio102626.this.pendingTrackPosition = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio102626.this.pendingRingtoneType = -1;
            Audio102626.this.pendingTrackPosition = -1;
         }
      });
   }

   // Hands the loaded playlist to the service, carrying over the current track and player state.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service's playlist equals the activity's current one, the new playlist keeps
            // its own index; otherwise the service must hold the same logical playlist, or the
            // handover is skipped entirely.
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is trusted only if it still points at the item the service is
               // playing; otherwise that item is searched in the new playlist by item, then by
               // URI. Example: service index 4 but the playing item now sits at 2 in the new list,
               // so index becomes 2.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentTrack = this.audioService.getCurrentItem();
                  if(currentTrack != null) {
                     index = newPlaylist.indexOf(currentTrack);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's own index unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Player state is copied whenever the service had a playlist, so a later save records
            // the service's state.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Also reached when the service had no playlist, which simply installs the new one.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty messages are ignored; the Toast is created once and its text replaced for each
    * message.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Passing -1 takes highlight from the toolbar theme's text color; any other value is used as
    * given. With -1 and no toolbar theme, highlightColor keeps its previous value. baseColor is
    * the theme's secondary color for that highlight, or the highlight itself without a toolbar
    * theme.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
         }
      } else {
         this.highlightColor = color;
      }

      this.baseColor = this.highlightColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.baseColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.highlightColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.highlightColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.highlightColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in base color; updateShuffleIcon and updateRepeatIcon retint them
      // when a mode is on.
      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.highlightColor);
      }

   }

   /**
    * soundType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value makes
    * getSoundTypeName throw. Live streams cannot be used. A ringtone also needs a phone radio,
    * while notification and alarm sounds do not.
    */
   private void setAsRingtone(int position, int soundType) {
      // Checks run in order: external storage, playlist, valid position, not a live stream, then a
      // phone radio for ringtones only. Each failure shows its own long toast.
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if(this.hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view is looked up lazily and silently skipped if absent.
    */
   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Moves the local playlist's cursor first, then reads the item from the adapter's data; only
    * with both an item and a service is the local playlist handed over and the play action sent
    * with TRACK_INDEX. recyclerView must already be set by onCreate.
    */
   private void playTrack(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = adapter.getItem(position);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Nulling the title view makes updatePlaybackUi treat the title as unset and fill it from
         // the service's now-playing text.
         this.trackTitleView = null;
         // Binds if not yet bound, otherwise refreshes the controls right away.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Evaluates to audio_event.
    */
   private static String getEventAction() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its localized name for messages.
    */
   private String getSoundTypeName(int soundType) {
      int nameRes;
      switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
         nameRes = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameRes = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         nameRes = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return this.getString(nameRes);
   }

   /**
    * statusText is updated even when the view cannot be found, so state comparisons stay correct.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Asks the manager to build the playlist from the four resource arrays (files, titles,
    * descriptions, types) and to save it to the JSON file afterwards. A playlist carrying name,
    * source, current modes and owner class is registered as current first. The spinner runs until
    * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.EltaLio.Audio102626.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio102626_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio102626/playlist_64";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio102626_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102626_track_files);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102626_track_titles);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102626_track_descriptions);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102626_track_types);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102626_playlist.json");
      intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshSpinner();
   }

   /**
    * Creates the adapter on the first call, with this activity as context, click listener and menu
    * listener; later calls swap the playlist into the existing adapter. The saved scroll position
    * is then restored.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio102626));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            // Same auto-play rule as in onServiceConnected: play only when the service is stopped,
            // or paused on another playlist.
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With no pending auto-play or refresh, it returns before touching
               // pendingPlaylistRefresh.
               if(!this.pendingPlaylistRefresh) {
                  return;
               }

               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            }

            this.pendingPlaylistRefresh = false;
         }
      }

   }

   /**
    * App-wide preferences file holding shuffle and repeat modes; list position uses the activity's
    * own file through getPreferences.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved preference wins; loadSavedRepeatMode defaults to OFF, so it returns null only
    * without prefs, and only then do the playlist, service and OFF fallbacks apply.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode mode = this.loadSavedRepeatMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same precedence as getRepeatMode: saved preference first, defaulting to SEQUENTIAL.
    */
   private ShuffleMode getShuffleMode() {
      ShuffleMode mode = this.loadSavedShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private RepeatMode loadSavedRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
   }

   private ShuffleMode loadSavedShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
      return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
    * was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * Saves the list position, plus the playlist's player state name and current index when a
    * playlist exists.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION means that no row is completely visible. Position 0 is stored in that case,
         // so restoring never scrolls to NO_POSITION.
         if(firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Looks the seek bar up lazily, then zeroes it and the current-time label.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * True when the service's playlist is the same logical playlist as this one; it does not check
    * the player state.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime write-settings permission, so the answer is true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Devices reporting PHONE_TYPE_NONE are refused ringtones and do not get the ringtone menu
    * entry.
    */
   private boolean hasPhoneRadio() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as having a radio.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void startBlinking() {
      if(this.blinkController != null) {
         this.blinkController.start();
      }
   }

   /**
    * Matches only Environment.MEDIA_MOUNTED, so a read-only mount ("mounted_ro") counts as
    * unavailable.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With the refresh item present, its action view is expanded now; otherwise progressRunning
    * asks onCreateOptionsMenu to start it later, and this flag is also saved across recreation.
    */
   private void startRefreshSpinner() {
      boolean runWhenReady = true;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         runWhenReady = false;
      }

      this.progressRunning = runWhenReady;
   }

   /**
    * Collapses the action view if present and clears the deferred start in any case.
    */
   private void stopRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressRunning = false;
   }

   /**
    * Re-finds the seek bar on every call because onStop clears it. With the service on this
    * playlist and a track loaded, max becomes the duration, position and total are shown, and the
    * one-second poll starts while playing; otherwise the bar is disabled, labels zeroed and
    * no_track shown.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service only when none is set or the no_track text is
               // showing, so a title from a broadcast is not overwritten.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               String currentText;
               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentText = "0:00";
               }

               this.setCurrentTime(currentText);
               int duration = this.audioService.getDuration();
               // A duration of -1 shows 0:00.
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Drags seek only when the service is on this playlist; the label follows the thumb
            // either way. Programmatic progress updates have fromUser false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio102626.this.audioService != null) {
                     if(Audio102626.this.isPlayingCurrentPlaylist()) {
                        Audio102626.this.audioService.seekTo(progress);
                     }

                     Audio102626.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.showCurrentTimeLabel();
            // Redraws all rows so no row keeps a playing marker; recyclerView must exist.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Registers the activity's playlist as the manager's current one, then asks the manager to
    * write it to the JSON file; the reply is a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.EltaLio.Audio102626.PlaylistManager.action.SAVE", null, this, Audio102626_PlaylistManager.class);
      intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102626_playlist.json");
      Audio102626_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stops blinking and forces the label visible, since a blink tick may have left it hidden; does
    * nothing until currentTimeView has been looked up.
    */
   private void showCurrentTimeLabel() {
      if(this.blinkController != null && this.currentTimeView != null) {
         this.blinkController.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if(position >= 0) {
         this.playTrack(position);
         Audio102626.getEventAction();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry uses its group id as the action code and the row position as the item id, which
    * onContextItemSelected reads back. Track info (group 6) needs a non-null item; groups 1 to 4
    * depend on the allow flags, and the ringtone entry also needs a phone radio.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio102626_activity_title);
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
    * Parent class names come from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Return from the write-settings screen opened with request code 50. Only if writing is now
      // allowed does the pending request resume, passing through the storage permission check;
      // otherwise it is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
               this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackPosition);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            // Play hands the local playlist to the service and starts at its current index, or 0
            // without a playlist, with PLAYER_TYPE 0.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.EltaLio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               Audio102626.getEventAction();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // Previous and next drive the service only when it is on this playlist; otherwise only
            // the local cursor moves and the rows are redrawn.
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
            if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            RepeatMode mode = this.getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, announcing each step by toast.
            switch(mode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Dispatches on group id, using the item id as the playlist position; id -1 and unknown groups
    * go to super. Groups 1 to 3 first need write-settings permission, after which
    * setSoundWithPermission adds the storage check.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Group 6 stores the track and shows the progress dialog; onPrepareDialog then starts the
      // metadata fetch from pendingTrackItem.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               this.pendingTrackItem = track;
               this.showDialog(3);
            }
         }

         return true;
      }

      switch(groupId) {
      case 1:
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }
         break;
      case 2:
         if(this.notificationSoundAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }
         break;
      case 3:
         if(this.alarmSoundAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }
         break;
      case 4:
         if(this.shareAllowed) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(itemId);
               if(track != null) {
                  String text = this.describeTrack(track);
                  // Falls back to listening_to with the app name when the description is empty.
                  String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId)) : text;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Download and then play: builds a PLAY intent with track index, playlist id and manager key
      // prefix, plus a PendingIntent that reloads the saved playlist. Each PendingIntent gets a
      // fresh request code from IdGenerator, because PendingIntents that differ only in extras
      // would otherwise match an existing one and reuse it.
      case 11:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            // Only downloadable, non-live tracks can be cached.
            if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = track.title;
               Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102626_PlaylistManager.getKeyPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.EltaLio.extra.TITLE", title);
               }

               Intent loadIntent = Audio102626_PlaylistManager.createLoadIntent(this, "Audio102626_playlist.json");
               playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(autoplayIntent != null) {
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent with AUTOPLAY true.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(track.uri, false, true, autoplayIntent);
                  } else {
                     Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                     downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
                     this.startService(downloadIntent);
                  }

                  Audio102626.getEventAction();
                  this.getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Download only, without playing afterwards.
      case 12:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
               if(this.audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               } else {
                  this.audioCacheService.downloadFile(track.uri);
               }
            }
         }
         break;
      // Cancelling needs the bound cache service; without it the selection does nothing.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               this.audioCacheService.cancelDownload(track.uri);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(itemId);
         Audio102626.getEventAction();
         this.getActivityTitleForAnalytics();
         break;
      // Pause acts only on the current track of the playlist the service holds; other rows do
      // nothing.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Stop follows the same rule as pause.
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Resets the position to 0: on the current track it also seeks the player; on any other
      // track it only resets the cached resume position, which needs the cache service. Rows are
      // redrawn only when something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
               }

               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy, directly through a bound service or by a DELETE intent.
      case 19:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               if(this.audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                  this.startService(deleteIntent);
               } else {
                  this.audioCacheService.deleteItem(track.uri);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Inflates the transport controls, wires listeners and the list, restores saved dialog and menu
    * state, then either asks the manager for the playlist or builds it directly from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio102626_activity_title);
      // The controls come from a ViewStub; if inflation yields no view the stub is hidden.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps its own id. applyThemeColors and
         // onToolbarSwatchReady later find the controls by that id.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeId == -1) {
         this.themeId = ThemeResolver.resolve(this);
      }

      boolean gettingTrackInfo;
      // Restores dialog and menu state from onSaveInstanceState.
      if(savedInstanceState != null) {
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = gettingTrackInfo;
         this.lastErrorUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item means a fetch was interrupted, so it counts as getting track info.
         if(this.pendingTrackItem != null) {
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
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 when the intent has no AutoPlayTrack extra.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingPlaylistRefresh = false;
      // When the manager is idle: an expandable playlist is loaded from its saved file, otherwise
      // the playlist is built at once from the resource arrays.
      if(!Audio102626_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio102626_track_types, R.array.Audio102626_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            // Age limit 86400000 ms (24 hours) normally, 0 while the track-info dialog is shown or
            // being fetched.
            this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio102626/playlist_64";
            Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio102626_track_files, R.array.Audio102626_track_titles, R.array.Audio102626_track_descriptions, R.array.Audio102626_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = this.getShuffleMode();
            trackBuilder.repeatMode = this.getRepeatMode();
            trackBuilder.ownerClassName = this.getClass().getName();
            this.playlist = trackBuilder.build();
            this.refreshPlaylistView();
         }
      } else {
         // Manager busy: its broadcast will deliver the playlist; on a fresh start the expandable
         // flags are recomputed because no saved state supplies them.
         if(savedInstanceState == null) {
            this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio102626_track_types, R.array.Audio102626_track_files);
         }

         // An expansion already in progress shows the spinner at once.
         if(Audio102626_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // The hardware volume keys control the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // Records the display rotation at creation.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a real
      // text color.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track-info dialog, whose view is kept for onPrepareDialog; OK or cancel
    * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
    * fetch, clears state and removes the dialog so it is rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio102626.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio102626.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio102626.this.trackInfoTask != null) {
                  Audio102626.this.trackInfoTask.cancel(true);
                  Audio102626.this.trackInfoTask = null;
                  Audio102626.this.pendingTrackItem = null;
                  Audio102626.this.removeDialog(3);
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
    * Share always shows as an action when enabled. The refresh item is kept only when
    * refreshNeeded, and a deferred spinner start runs now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressRunning) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any metadata fetch, drops the service reference and stops the blink timer; unbinding
    * already happened in onStop.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      this.blinkController.stop();
      super.onDestroy();
   }

   /**
    * Returns true for items handled here; unhandled items and the two shuffle items, which leave
    * handled false, also go to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Saves the scroll position, then re-expands the playlist from resources.
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         Audio102626.getEventAction();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Repeat items need a playlist; without one they fall through to super.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      // Prefers the service's now-playing text, unless empty or no_track, plus the URI of a remote
      // current item; without a loaded service track it describes the local current item; with
      // nothing at all it uses the app name.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentTrack = this.audioService.getCurrentItem();
            if(currentTrack != null && currentTrack.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentTrack.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId)) : text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Saves the list position each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * Dialog 2: each section (artist, album, year, shoutcast, description) shows heading, rule and
    * text only when its text is non-empty. Dialog 3: starts the metadata fetch for
    * pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // An empty title shows the track_has_no_title string.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after layout, when the description's height is
                  // known.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio102626.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Live streams fetch their metadata page through Downloader, unless the URL failed last
         // time, in which case info with empty metadata shows at once. Other tracks read tags from
         // the asset file or from the stream URI.
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewErrorHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  TrackInfoListener shoutcastListener = new TrackInfoListener() {

                     // Records the URL so isNewErrorHtml skips it next time, then shows info with
                     // empty metadata.
                     public final void onBadHtml(String url) {
                        Audio102626.this.lastErrorUrl = url;
                        Audio102626.this.showTrackInfo(item, TrackMetadata.empty());
                     }

                     @Override
                     public final void onTrackInfo(TrackInfo metadata) {
                        // A null result is treated like an unreadable page.
                        if(metadata == null) {
                           this.onBadHtml(item.uri);
                           return;
                        }
                        Audio102626.this.showTrackInfo(item, metadata);
                     }

                     public final void onError(String url) {
                        Audio102626.this.showTrackInfo(item, TrackMetadata.empty());
                     }
                  };
                  Downloader downloader = new Downloader(shoutcastListener);
                  this.trackInfoTask = downloader;
                  downloader.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.pendingTrackItem = item;
            // Fills the dialog fields from the tags and posts the switch from progress dialog to
            // info dialog.
            TrackInfoListener infoListener = new TrackInfoListener() {
               @Override
               public final void onTrackInfo(TrackInfo info) {
                  // Null tags count as an error: the progress dialog closes and no info dialog
                  // appears.
                  if(info == null) {
                     this.onError(null);
                     return;
                  }
                  Audio102626.this.trackInfoTitle = info.getSongTitle();
                  Audio102626.this.trackInfoArtist = info.artist;
                  Audio102626.this.trackInfoAlbum = info.album;
                  Audio102626.this.trackInfoYear = info.year;
                  Audio102626.this.trackInfoShoutcast = "";
                  Audio102626.this.trackInfoDescription = item.description;
                  Audio102626.this.trackInfoTask = null;
                  Audio102626.this.pendingTrackItem = null;
                  if(Audio102626.this.mainHandler != null) {
                     Audio102626.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio102626.this.removeDialog(3);
                           Audio102626.this.trackInfoScrollY = 0;
                           Audio102626.this.showingTrackInfo = true;
                           Audio102626.this.showDialog(2);
                        }
                     });
                  }

               }


               public final void onError(Exception error) {
                  Audio102626.this.trackInfoTask = null;
                  Audio102626.this.pendingTrackItem = null;
                  if(Audio102626.this.mainHandler != null) {
                     Audio102626.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio102626.this.removeDialog(3);
                        }
                     });
                  }

               }
            };
            // Assets open relative to the playlist folder when one is set: folder music and uri
            // a.mp3 give music/a.mp3.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(infoListener);
               this.trackInfoTask = assetTask;

               try {
                  String filename = item.uri;
                  String folder = (this.playlist != null) ? this.playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio102626.this.removeDialog(3);
                        }
                     });
                  }
                  return;
               }
            }

            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
         }

         // No pending item: the progress dialog is just removed.
         if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio102626.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes; anything other
    * than ONE_TRACK or ALL_TRACKS checks repeat off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * requestCode is the type code; a denial, or an empty result from an interrupted request, does
    * nothing. Pending values are cleared in every case, including unrelated codes.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingRingtoneType = -1;
      this.pendingTrackPosition = -1;
   }

   /**
    * Only for expandable playlists: status EXPANDED expands again, SAVED reloads with the one-day
    * limit, and other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdLoader.refresh();
         PlaylistStatus status = Audio102626_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a non-configuration instance is being retained; onPause resets it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys mirror those read in onCreate; the scroll offset is saved only while the info dialog is
    * shown and its view exists.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastErrorUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds unless already bound or binding, registers each receiver once (onStop unregisters and
    * clears them), then refreshes the controls.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         // Binding uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the
         // service if needed.
         Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
         filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
         filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
         filter.addAction("com.EltaLio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.EltaLio.Audio102626.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
    * sync, unbinds and unregisters, then drops view references so they are looked up again on
    * return.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio102626_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   /**
    * A background of -1 leaves the controls' background alone; textColor goes to applyThemeColors,
    * where -1 again means theme-derived.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.EltaLio.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies manager results: a loaded or expanded playlist replaces the local one and reaches the
    * service; NOT_LOADED starts an expansion; an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean handToService = true;
            // handToService is decided before the local playlist is replaced: true when a service
            // exists and holds either no playlist or the same playlist as the old local one.
            if(Audio102626.this.audioService == null || Audio102626.this.audioService.getPlaylist() != null && !Audio102626.this.audioService.getPlaylist().isSamePlaylist(Audio102626.this.playlist)) {
               handToService = false;
            }

            // Saved modes override whatever modes the loaded file carried.
            RepeatMode repeatMode = Audio102626.this.getRepeatMode();
            ShuffleMode shuffleMode = Audio102626.this.getShuffleMode();
            Playlist loaded = Audio102626_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio102626.this.playlist = loaded;
               Audio102626.this.playlist.repeatMode = repeatMode;
               Audio102626.this.playlist.shuffleMode = shuffleMode;
               Audio102626.this.syncServicePlaylist(Audio102626.this.playlist);
               Audio102626.this.refreshPlaylistView();
               Audio102626.this.updateShuffleIcon(Audio102626.this.getShuffleMode());
               Audio102626.this.updateRepeatIcon(Audio102626.this.getRepeatMode());
               // The loaded playlist is written back to the file after its modes are applied.
               Audio102626.this.savePlaylist();
               if(handToService) {
                  Audio102626.this.audioService.setPlaylist(Audio102626.this.playlist);
                  Audio102626.this.audioService.startPosition = 0;
               }

               Audio102626.this.updatePlaybackUi();
               if(Audio102626.this.audioService != null && Audio102626.this.isPlayingCurrentPlaylist() && Audio102626.this.audioService.getState() == PlayerState.Paused) {
                  Audio102626.this.startBlinking();
               }
            }
         } else if("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is rebuilt from resources.
            Audio102626.this.expandPlaylist();
         } else if("com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean handToService = true;
            if(Audio102626.this.audioService == null || Audio102626.this.audioService.getPlaylist() != null && !Audio102626.this.audioService.getPlaylist().isSamePlaylist(Audio102626.this.playlist)) {
               handToService = false;
            }

            RepeatMode repeatMode = Audio102626.this.getRepeatMode();
            ShuffleMode shuffleMode = Audio102626.this.getShuffleMode();
            Playlist expanded = Audio102626_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio102626.this.playlist = expanded;
               Audio102626.this.playlist.repeatMode = repeatMode;
               Audio102626.this.playlist.shuffleMode = shuffleMode;
               Audio102626.this.syncServicePlaylist(Audio102626.this.playlist);
               Audio102626.this.refreshPlaylistView();
               Audio102626.this.updateShuffleIcon(Audio102626.this.getShuffleMode());
               Audio102626.this.updateRepeatIcon(Audio102626.this.getRepeatMode());
               if(handToService) {
                  Audio102626.this.audioService.setPlaylist(Audio102626.this.playlist);
                  Audio102626.this.audioService.startPosition = 0;
               }
            }

            // The spinner stops whether or not an expanded playlist was available.
            Audio102626.this.stopRefreshSpinner();
         } else if(!"com.EltaLio.Audio102626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.EltaLio.Audio102626.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio102626.this.stopRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors service broadcasts into the controls, ignoring them entirely unless the service is on
    * this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio102626.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
            intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            // STATE must be present and name a PlayerState; a null or unknown name makes valueOf
            // throw.
            switch(PlayerState.valueOf(stateName)) {
            // Preparing shows the new title and pause button and zeroes the position.
            case Preparing:
               if(Audio102626.this.audioService != null) {
                  Audio102626.this.setTrackTitle(Audio102626.this.audioService.getNowPlayingText());
               }

               Audio102626.this.updatePlayPauseButtons(true);
               Audio102626.this.showCurrentTimeLabel();
               if(Audio102626.this.seekBar != null) {
                  Audio102626.this.seekBar.setProgress(0);
               }

               Audio102626.this.setCurrentTime("0:00");
               break;
            // Stopped zeroes progress and blanks a real title, while a no_track title stays.
            case Stopped:
               Audio102626.this.resetProgress();
               Audio102626.this.updatePlayPauseButtons(false);
               Audio102626.this.showCurrentTimeLabel();
               if(Audio102626.this.statusText != null && !Audio102626.this.statusText.equals(Audio102626.this.getString(R.string.no_track))) {
                  Audio102626.this.setTrackTitle("");
               }
               break;
            // Playing refreshes all controls, which also restarts the one-second poll.
            case Playing:
               Audio102626.this.updatePlaybackUi();
               Audio102626.this.updatePlayPauseButtons(true);
               Audio102626.this.showCurrentTimeLabel();
               break;
            // Paused shows play and blinks the time label.
            case Paused:
               Audio102626.this.updatePlayPauseButtons(false);
               Audio102626.this.startBlinking();
               break;
            default:
               break;
            }

            // Rows are redrawn after any state change so playing markers follow the player.
            RecyclerView.Adapter adapter = Audio102626.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio102626.this.seekBar != null) {
               // A missing SEEK_POSITION extra counts as 0.
               int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
               Audio102626.this.seekBar.setProgress(position);
               Audio102626.this.setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track; while stopped with a real title showing, new text blanks
            // the title instead.
            if(nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = Audio102626.this.getString(R.string.no_track);
            } else if(Audio102626.this.audioService != null && Audio102626.this.audioService.getState() == PlayerState.Stopped && Audio102626.this.statusText != null && !Audio102626.this.statusText.equals(Audio102626.this.getString(R.string.no_track))) {
               nowPlaying = "";
            }

            Audio102626.this.setTrackTitle(nowPlaying);
         } else if(!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action) && "com.EltaLio.broadcast.ERROR".equals(action)) {
            // A non-null error message replaces the title.
            String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio102626.this.setTrackTitle(errorMessage);
            }
         }

      }
   }

   // Brings the cache service's per-track states in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Activity whose playlist, cache service and player state are read from the background
       * thread.
       */
      Audio102626 activity;

      /**
       * Runs off the main thread and returns whether any cache entry changed, so onPostExecute
       * knows whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean storageReady = NetworkState.isStorageAvailable();
            boolean connected = NetworkState.isConnected();
            if(this.activity.audioService != null) {
               boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, currentTrack is AudioItem.empty(), so no
               // track counts as current.
               AudioItem currentTrack = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if(track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.matches(currentTrack);
                     if(this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        // A downloaded entry whose file is missing, or whose storage is
                        // unavailable, loses its downloaded flag.
                        if(cacheItem.downloaded) {
                           if(!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheState.DOWNLOADED) {
                           if(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheState state = cacheItem.state;
                        // Queued downloads resume only while connected, and only for downloadable,
                        // non-live tracks.
                        if(connected && state == CacheState.QUEUED) {
                           if(track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadFile(track.uri);
                           }
                        } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track takes its state from the player: STREAMING or PLAYING
                     // while playing, PAUSED while paused, unchanged otherwise.
                     if(playingThisPlaylist && isCurrent) {
                        CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           newState = this.activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the downloaded flags are reconciled with the files on
               // disk.
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if(track != null) {
                     String uri = track.uri;
                     if(this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if(cacheItem.downloaded) {
                           if(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                           if(cacheItem.state != CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the list only when not cancelled, something changed and the list still exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
