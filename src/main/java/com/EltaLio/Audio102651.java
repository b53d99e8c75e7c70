/*
 * Runs an Android screen that lists a playlist of audio tracks in a RecyclerView and drives
 * playback through a bound AudioService. The playlist comes from one of two places: it is built
 * directly from array resources, or a playlist manager service loads, expands and saves it, with
 * results reported through local broadcasts. onStart binds the audio service and registers the
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. Between those
 * calls the service connection reconciles the screen's playlist with the one the service already
 * holds. Receivers and click handlers then keep the seek bar, time labels, title, play/pause
 * buttons and list rows in step with the service state. Track actions (info dialog, share,
 * ringtone, download) are reached through per-row context menus, where the menu group id selects
 * the action and the item id carries the track index.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action ends up in a method of this class that reads the
 * shared playlist and audioService fields.
 */
public class Audio102651 extends AndromoActivity implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one reachability checker is shared by every instance; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentChecker =
                new AndromoActivity.ParentReachability();

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a new title may overwrite it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null first, because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private boolean cacheBound;

    // Broadcast receivers and local broadcast manager for monitoring changes
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a background cache check cannot post results to a stopped
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved while the dialog shows and re-applied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled just before showDialog(DIALOG_TRACK_INFO) and read by
     * onPrepareDialog; an empty or null value hides that section. They are saved in the bundle so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GETTING_INFO), read by
     * onPrepareDialog, and cleared once a result or failure is posted. A non-null value saved as
     * "GettingTrackInfo" makes onCreate treat info as still being fetched.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared as soon as a result callback arrives.
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * URI compared by hasNewErrorHtml; volatile because the info callbacks that use it may run off
     * the main thread. It is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides whether onCreate loads from JSON, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when the menu was built with needRefresh; null otherwise, in
     * which case the refresh animation is only remembered through progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while no menu item existed, so
     * onCreateOptionsMenu can start it once the item is there; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; cleared by the dialog's OK and
     * cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be replaced by the service's own instance when both
     * describe the same playlist, so changes to its current index or order can be seen by the
     * service too.
     */
    private Playlist playlist;
    private CacheRequest adState;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cached views, looked up lazily by their setters; seekBar and titleView are nulled in onStop
     * and titleView in playTrack so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once and the share fallbacks use it to get
     * the app name.
     */
    int themeId = -1;

    // Request codes used when checking runtime permissions
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingPermissionRequest values;
     * each maps to one RingtoneManager type in onRequestPermissionsResult and
     * requestStoragePermissionAndSet.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * -1 means no pending ringtone action. Both are set before any permission prompt and reset
     * after the result, a refusal or a cancel, so a later callback cannot repeat an old request.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reused so rapid messages replace the text of one toast instead of queueing several toasts.
     */
    private Toast toast = null;

    // Theme colors for UI clients
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Service binding and playback state flags
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Feature enablement
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean useSharing = true;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so it runs posted work on the main thread; the info callbacks
     * post through it before touching dialogs or views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. refreshList or
     * onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Service connection for the audio playback service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself, so the
            // result may be null; the checks below guard every use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Draws the playback UI before the playlists are reconciled, so the seek bar and title
            // reflect whatever the service was already doing.
            refreshPlaybackUi();

            // If this playlist is paused in the service, the blinker is stopped so the current
            // time stays as last drawn.
            if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist service = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's list,
                // positioned at the start and without autoplay.
                if ((service == null) || (service.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides describe the same playlist, the screen adopts the service's
                    // instance so the adapter shows the service's current track and order; a
                    // different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(service)) {
                        playlist = service;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                }

                // A requested track is started only if the service is stopped, or is paused on a
                // different playlist, so music already playing from this list is not restarted;
                // both autoplay requests are then cleared so they act once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Indicators are redrawn after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder type as the audio service; it
            // is then pointed at the shared cache file name, and mergeAndDelete is called with the
            // name specific to this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102651_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the cache connection, since both belong to the same bound
            // service.
            adState = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop and refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; progress is still set to -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio102651.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Audio service broadcasts receiver - Each listened-for broadcast has its own method
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are shared by every screen that uses the service, so anything about a
            // playlist other than this screen's one is ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name, so
                // the service must always send a valid constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button right away and zeroes the seek bar, before
                    // any real position exists.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show the new playing
                // or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position updates are applied only when a seek bar is known; the label is
                // formatted from the same value that moves the bar.
                if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                    "com.EltaLio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String message = intent
                                    .getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track. A non-empty text arriving while the
                        // service is stopped is dropped in favour of a blank title, unless the
                        // title already reads no_track.
                        if ((message == null) || (message.length() == 0)) {
                            message = getString(R.string.no_track);
                        } else {
                            if ((audioService != null)
                                        && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                                if ((statusText != null)
                                            && !statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }

                        setTrackTitle(message);
                    } else {
                        if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // Errors are shown in the title line; a missing message leaves the
                            // title unchanged.
                            if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                                String message = intent
                                            .getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // SetRingtoneService broadcasts receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    // PlaylistManager service broadcasts receiver -
    // Each listened-for broadcast has its own method
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                // needsPlay is computed against the old playlist before it is replaced: true when
                // the service has no list or already plays this one.
                boolean needsPlay = (audioService != null)
                            && ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are read before the swap, because getRepeatMode and
                // getShuffleMode can fall back to the old playlist; the loaded list then inherits
                // them.
                Playlist.RepeatMode rep = getRepeatMode();
                Playlist.ShuffleMode shuf = getShuffleMode();

                // The manager hands the loaded playlist over through a static field rather than
                // the intent, so it is read straight after the broadcast.
                final Playlist loaded = Audio102651_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rep;
                    playlist.shuffleMode = shuf;
                    // Order matters: the service gets the reconciled list first, then the adapter
                    // is refreshed (which may autoplay), the indicators redrawn and the list saved
                    // again.
                    expandTrackList(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As after connecting, a paused playlist keeps its time label steady.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.stop();
                            }
                        }
                    }
                }
            } else {
                if ("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action)) {
                    // Could not load playlist - expand it from original data
                    expandPlaylist();
                } else {
                    // Same handling as a load, except no save is requested here, because
                    // expandPlaylist already asked the manager to save after expanding; the
                    // refresh spinner is stopped in every case.
                    if ("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                .equals(action)) {
                        boolean needsPlay = (audioService != null)
                                    && ((audioService.getPlaylist() == null)
                                                || (audioService.getPlaylist()
                                                            .isSamePlaylist(playlist)));
                        Playlist.RepeatMode rep = getRepeatMode();
                        Playlist.ShuffleMode shuf = getShuffleMode();

                        final Playlist loaded = Audio102651_PlaylistManager.getCurrentPlaylist();
                        if (loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = rep;
                            playlist.shuffleMode = shuf;
                            expandTrackList(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (needsPlay) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }

                        stopRefreshAnimation();
                    } else {
                        if ("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                    .equals(action)) {
                        } else {
                            // Only ERROR_EXPANDING has a visible effect, ending the refresh
                            // spinner; valueOf throws if the STATUS extra is not a PlaylistStatus
                            // name.
                            if ("com.EltaLio.Audio102651.PlaylistManager.broadcast.ERROR"
                                        .equals(action)) {
                                // Check the STATUS extra for the kind of error
                                String stateName = intent.getStringExtra(
                                            "com.EltaLio.PlaylistManager.extra.STATUS");
                                if (stateName != null) {
                                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                                    switch (state) {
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
                }
            }
        }
    }

    // AudioCacheService broadcasts receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Get a simple description of the selected track
    private String describeTrack(AudioItem item) {
        // Builds share text from a track: title, then any of artist, album and year in brackets
        // separated by ", ". Remote items get their URI appended. For example, title T with artist
        // A and year D gives "T (A, D)". With no title, the text is the URI or empty. The text is
        // always passed through the listening_to format string.
        final String separator = ", ";
        String title = "";
        String description = "";

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += separator + album;
                        }

                        if (hasDate) {
                            description += separator + date;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasDate) {
                                description += separator + date;
                            }
                        } else {
                            if (hasDate) {
                                description += date;
                            }
                        }
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Remote items add their URI after a space, so the shared text points to the
                // stream itself.
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    // Handle results from permission requests

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                                     int[] grantResults) {
        // Every outcome ends with the pending action cleared. grantResults can be empty when the
        // request is interrupted, which counts as a refusal. The track index comes from
        // pendingPermissionTrack, not from the callback.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending action
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    // Check whether the app may write system settings

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the answer is true
        // there.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Check and request external storage permission if needed

    private void requestStoragePermissionAndSet(int requestCode, final int pendingTrackIndex) {
        // The pending code and track are stored first, so the rationale dialog and
        // onRequestPermissionsResult can finish the same action later.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = pendingTrackIndex;

        // With storage permission already granted, the ringtone is set at once and the pending
        // state is cleared; otherwise the user is asked.
        if (ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending action since it has occurred
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        } else {
            // A rationale is shown when the user has refused before; only its OK button goes on to
            // the system prompt, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission.
                DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio102651.this,
                                            new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the pending action.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface
                            .OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }

                };

                showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            choose, onCancel
                );
            } else {
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        }
    }

    // Ask the user to allow writing system settings

    private void requestWriteSettingsPermission(int requestCode, final int pendingTrackIndex) {

        // Explain to the user why we need the permission.
        pendingPermissionRequest = requestCode;
        // Always goes through a confirmation. OK opens the system write-settings screen for this
        // package with WRITE_SETTINGS_REQUEST, and onActivityResult then continues with the
        // storage step while the pending values survive.
        pendingPermissionTrack = pendingTrackIndex;

        DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EltaLio"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        };

        showConfirmDialog(getString(
                    R.string.write_settings_permission_request),
                    choose, onCancel
        );
    }

    // Set the selected track as ringtone, notification sound or alarm sound

    private void setAsRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony present when the type is RINGTONE. Each failure shows a long toast and
        // stops; on success SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    // Get displayable text for the selected ringtone type

    private String getRingtoneTypeName(int type) {
        String result;

        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws, so callers must not pass anything else.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    // Show the track info dialog from a runnable (works better than dialog callbacks)

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Can be called from a background callback, so the task and pending item are cleared at
        // once and the dialog work is posted to the main thread.
        trackInfoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String messageText = "";
                    // TrackMetadata.empty() is compared by reference, so only that exact shared
                    // instance, or null, counts as having no stream details.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                        + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text. The other lines add listener
                        // counts, the peak, the maximum and the bitrate, each on its own line.
                        int connectionResId = metadata.status == 0
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online;
                        messageText = getString(connectionResId)
                                    + separator
                                    + getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners)
                                    + separator
                                    + getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                    + separator
                                    + getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                    + separator
                                    + getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }

                    trackInfoShoutcast = messageText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Marks the end of the info flow; the dialog's contents are already fixed by
                    // the fields set above.
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    // Update the UI for the shuffle setting

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current icon
        // and uses the primary tint. Any other mode resets and tints the icon in the default
        // branch, and its return skips the shared tint below.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the shuffle mode for playback, update user interface and save preference

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The screen's list is reshuffled when SHUFFLE is chosen. The service's list is shuffled
        // only when its order differs from the screen's, so a shared instance that was just
        // shuffled is not shuffled a second time.
        Playlist playerPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !playerPlaylist.hasSameOrder(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored with a synchronous commit under PLAYLIST_MODE, where getShuffleMode
        // reads it first.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Update the UI for the repeat setting

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // The repeat icon switches to its single-track form only for ONE_TRACK; ONE_TRACK and
        // ALL_TRACKS use the primary tint and OFF uses the secondary one.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                                .colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the repeat mode for playback, update user interface and save preference

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated first so a running track obeys the new mode at once; the mode is
        // then stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Show a confirmation dialog

    private void showConfirmDialog(String message,
                                             DialogInterface.OnClickListener choose,
                                             DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the button id it receives;
        // back or outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, choose)
                    .setNegativeButton(android.R.string.cancel, choose)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
    }

    // Show either the play or the pause button

    private void updatePlayPauseButtons(boolean enable) {
        // The pause button shows only when playback is enabled and the service is playing this
        // screen's list; exactly one of the two buttons is visible whenever both exist.
        boolean playing = enable && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show a short duration toast

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single reused toast gets the new text.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Update the UI for the current color theme; -1 means use the toolbar theme color

    private void applyThemeColors(int themeColor) {
        // -1 means taking the primary colour from the text colour of the toolbar theme. If no
        // toolbar theme attribute resolves, the primary colour keeps its previous value, so the
        // secondary colour is derived from that.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                            ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }

        // Set a secondary color derived from the primary
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils
                            .createThemedContext(this, toolbarTheme), primaryColor);
        }

        // The transport buttons and time labels use the primary colour, and the mode indicators
        // use the secondary one until their update methods retint them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int statusBarColor) {
        // A swatch of -1 leaves the controls background as it is. The status bar colour goes to
        // applyThemeColors, where -1 again falls back to the toolbar theme.
        if (swatchBackground != -1) {
            toolbarColor = swatchBackground;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    // Read the shared preferences for the activity

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in this named file, which is separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.EltaLio.AudioActivity",
                    MODE_PRIVATE);
    }

    // Load the saved repeat mode setting

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a
        // RepeatMode name. The null result exists only for a missing preferences object, which
        // getRepeatMode then handles.
        SharedPreferences prefs = getAudioPreferences();

        return (prefs != null)
                    ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                    : null;
    }

    // Load the saved shuffle mode setting

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();

        // Same scheme as the repeat mode, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
        return (prefs != null)
                    ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                    : null;
    }

    // Save the list position and playback state

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save current list index
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    // The player state and current track are stored next to the list index, but
                    // restoreListPosition reads only listIndex.
                    if (playlist != null) {
                        editor.putString("playerState",
                                    playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Restore the saved list position

    private void restoreListPosition() {
        // Scrolls to the stored first-visible row, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    // Check if playback was started for the current playlist

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist matches this screen's, by the playlist's
        // own sameness test; most UI updates go through this check.
        return (audioService != null)
                    && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Populate the recycler view with the current list of tracks

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context, row-click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // Specify an ItemClickListener and a ContextMenuListener for the Adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio102651));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the most recent list position
        restoreListPosition();

        // Autoplay requests are handled here too, for when the playlist arrives after the service
        // connects. A specific track wins over autoPlayFirst, and neither interrupts playback of
        // this list. Without a service the requests stay for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                            || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayFirst) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                                || (audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }

            autoPlayFirst = false;
        }
    }

    // Hand the given playlist to the audio service, keeping its current track if it matches

    private void expandTrackList(Playlist source) {
        // Hands the source list to the service while keeping the service's current track. The
        // start index is the service's current index, unless that is -1 or no longer holds the
        // playing item; then the playing item is looked up in the source, first as an item and
        // then by URI. For example, if the service says index 3 but the playing item sits at 5 in
        // the source, the source's current index becomes 5.
        if ((audioService != null) && (source != null)) {
            Playlist service = audioService.getPlaylist();

            if (service != null) {
                // The playlists are prepared for comparing before the reconciled list is handed to the
                // service.
                Playlist.prepare();
                // The equality test uses the screen's playlist field, not the source argument, so
                // a source equal to the screen's list skips re-indexing.
                if (!service.isEqualTo(playlist)) {
                    if (service.isSamePlaylist(source)) {
                        int startIndex = service.getCurrentIndex();
                        boolean matched = startIndex != -1;
                        AudioItem item = matched ? service.getItem(startIndex) : null;
                        if (!matched || !AudioItem.areSame(item,
                                    audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();

                            if (current != null) {
                                startIndex = source.indexOf(current);
                                if (startIndex == -1) {
                                    startIndex = source.indexOfUri(current.uri);
                                }
                            } else {
                                startIndex = -1;
                            }
                        }

                        if (source.isValidIndex(startIndex)) {
                            source.setCurrentIndex(startIndex);
                        }
                    } else {
                        // A service playing some other playlist keeps it; the source is not handed
                        // over.
                        return;
                    }
                }

                // The source takes the service's player state so the rows show the right playing
                // or paused state.
                source.playerState = audioService.getState();
            }

            audioService.setPlaylist(source);
            audioService.startPosition = 0;
        }
    }

    // Start playback of the selected track in the current playlist.
    // If another track is already playing, stop and replace it.

    private void playTrack(final int index) {
        // The current index is set before the service starts, so the list and the service agree on
        // the selected row. An index with no adapter item starts nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
            startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Cleared so the next title update looks the view up again.
            titleView = null;

            // Playing before the connection exists also binds with the same intent; once bound,
            // only the UI is refreshed, because the service reports further changes by broadcast.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Save the current playlist

    private void savePlaylist() {
        // The manager reads the playlist from its static field, so setCurrentPlaylist must happen
        // before startService.
        Intent intent = new Intent(
                    "com.EltaLio.Audio102651.PlaylistManager.action.SAVE",
                    null, this, Audio102651_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                    "Audio102651_playlist.json");

        Audio102651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Check whether the cached file exists

    private boolean isCachedFile(final String fileName) {
        // False whenever the cache service is unbound or the name is empty; otherwise the check is
        // whether the file exists at the path the cache service gives for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                    && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // A task for checking the cache state of the playlist items in the background
    // and updating the UI if needed

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity field must be set before execute. The task reads that activity's fields
         * from a background thread and reports through onPostExecute whether any row needs
         * redrawing.
         */
        Audio102651 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean refresh = false;

            if ((current != null) && (activity.audioCacheService != null)) {
                // A downloaded record is kept only while NetworkState.isConnected() is true and
                // its file exists; the wifi flag decides whether queued downloads restart.
                final boolean cellEnabled = NetworkState.isConnected();
                final boolean wifiEnabled = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    boolean ok = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = ok
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Records flagged downloaded but failing the check lose the flag.
                                // Records in the DOWNLOADED state without the flag either gain it
                                // or drop back to NONE, and either change requests a redraw.
                                if (cacheItem.downloaded) {
                                    // Mark the item as not downloaded if its file is gone
                                    if (!(cellEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cellEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key,
                                                        CacheItem.CacheState.NONE);
                                        }

                                        refresh = true;
                                    }
                                }

                                // Restart queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                if (wifiEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                                && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (((state == CacheItem.CacheState.PLAYING)
                                                || (state == CacheItem.CacheState.STREAMING))
                                                && (!ok || !isCurrent)) {
                                        activity.audioCacheService.setItemStatus(
                                                    key,
                                                    CacheItem.CacheState.STOPPED
                                        );

                                        refresh = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; in any other state its record is left untouched.
                            if (ok && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService
                                                .isStreaming();
                                    newState = streaming
                                                ? CacheItem.CacheState
                                                            .STREAMING
                                                : CacheItem.CacheState
                                                            .PLAYING;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        newState =
                                                    CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }

                                activity.audioCacheService.setItemStatus(
                                            key,
                                            newState
                                );

                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Mark any items which are no longer cached as not cached

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (cellEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cellEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                    CacheItem.CacheState.NONE);
                                    }
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
        protected final void onPostExecute(Object objectValue) {
            // doInBackground always returns a Boolean, so the cast and unboxing are sound; a
            // cancelled task or a missing list skips the redraw.
            Boolean refresh = (Boolean) objectValue;

            if (!isCancelled() && refresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Load the playlist from its JSON file

    private void loadPlaylist(final long maxAge) {
        // The maximum age in milliseconds lets the manager choose between its saved JSON and
        // another load; onCreate passes 0 while the info dialog is shown or being prepared.
        Intent intent = new Intent(
                    "com.EltaLio.Audio102651.PlaylistManager.action.LOAD",
                    null, this, Audio102651_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                    "Audio102651_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Set the current time text of the playing track

    private void setCurrentTime(String text) {
        // The view is found lazily, because the controls come from an inflated stub and may be
        // gone after onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Set the total time text of the playing track

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Set the title text in the page

    private void setTrackTitle(String title) {
        // statusText is stored even without a view, so the text can be saved and restored later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Refresh the player UI

    private void refreshPlaybackUi() {
        String title;

        // The seek bar is looked up on every call because onStop nulls the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this list, everything is reset to zero and no_track, and
            // the rows are redrawn to clear any playing marker.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown,
                    // so an error message from a broadcast is kept.
                    if ((titleView == null)
                                || (statusText == null)
                                || (statusText.equals(getString(R.string.no_track)))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second updater loop, which stops itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. User drags seek the service only if
                // it still plays this list at drag time, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
                                    if (fromUser && (audioService != null)) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }

                            });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Stop blinking and show the current time

    private void startTitleBlink() {
        // Starts the blink timer and makes the current-time label visible; nothing happens until
        // setCurrentTime has found the label.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Get the name used for report events

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Check whether the URI differs from the last one that returned bad HTML

    private boolean hasNewErrorHtml(String uri) {
        // A null URI gives false. Otherwise the result is true unless the URI equals the one
        // stored in lastErrorHtml, so the stream is queried again for any other URI.
        return (uri != null) && !uri.equals(lastErrorHtml);
    }

    // Start the process of expanding the predefined playlist via the service

    private void expandPlaylist() {
        // The intent uses the application context. An empty playlist carrying the name, source,
        // current modes and owner class is placed in the manager's static slot. The manager then
        // fills it from the four track resource arrays and saves the result to the JSON file.
        Intent intent = new Intent(
                    "com.EltaLio.Audio102651.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio102651_PlaylistManager
                                .class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102651/playlist_106";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio102651_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio102651_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio102651_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio102651_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio102651_track_types);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                    "Audio102651_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The stored preference comes first. The fallbacks to the playlist, then the service, then OFF
     * apply only when loadSavedRepeatMode returns null, which happens only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    // Return whether we are running on a device with a telephone service

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks
        // ringtone entries and actions.
        TelephonyManager manager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager
                    .PHONE_TYPE_NONE);
    }

    // Return whether external storage is mounted

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Show and hide spinning refresh action

    private void startRefreshAnimation() {
        // With a refresh item the action view is expanded at once. Without one, progressRunning
        // remembers the request so onCreateOptionsMenu can start the animation later.
        boolean runProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            runProgress = false;
        }

        progressRunning = runProgress;
    }

    private void stopRefreshAnimation() {
        // Clears the remembered request as well, so a rebuilt menu does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, as for a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. The header falls back to a generic title when the item
        // is missing.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and a phone radio, matching the telephony check in
            // setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102651_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle callbacks from activities run for results

    @Override
    public void onActivityResult(final int request, final int result, Intent data) {
        // After the system settings screen closes, the permission is checked again. If granted and
        // a request is still pending, the flow goes on to the storage permission step; otherwise
        // the pending action is dropped.
        if (request == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionRequest,
                                pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the screen's list to the service and starts it at the list's current
            // index, or 0 when there is no list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(
                                audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                // Pause sends the service's pause action, which keeps the position.
                if (id == R.id.pause) {
                    if (audioService != null) {
                        // Stop playback without resetting to the beginning
                        Intent stopIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                        startService(stopIntent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent stopIntent = new Intent(
                                        audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                            startService(stopIntent);
                        }
                    } else {
                        // Prev and next go to the service only when it plays this list. Otherwise
                        // just the list's selection moves and the rows are redrawn, without
                        // starting playback.
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent startIntent = new Intent(
                                            audioService.getPreviousAction(),
                                            null, this,
                                            audioService.getClass()
                                );
                                startService(startIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter =
                                                recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent startIntent = new Intent(
                                                audioService.getNextAction(),
                                                null, this,
                                                audioService.getClass()
                                    );
                                    startService(startIntent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason
                                                    .MANUAL);
                                        RecyclerView.Adapter adapter =
                                                    recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string
                                                    .error_no_playlist, Toast.LENGTH_LONG)
                                                    .show();
                                    }
                                }
                            } else {
                                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and
                                // shows a toast for the new state.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode =
                                                Audio102651.this.getShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        Audio102651.this.setShuffleMode(Playlist.ShuffleMode
                                                    .SHUFFLE, getString(R.string
                                                    .audio_shuffle_is_on));
                                    } else {
                                        Audio102651.this.setShuffleMode(Playlist.ShuffleMode
                                                    .SEQUENTIAL, getString(R.string
                                                    .audio_shuffle_is_off));
                                    }
                                } else {
                                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and
                                    // back to OFF, with a toast for each step.
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode =
                                                    Audio102651.this.getRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                Audio102651.this.setRepeatMode(
                                                            Playlist.RepeatMode.ONE_TRACK,
                                                            getString(R.string
                                                                        .repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                Audio102651.this.setRepeatMode(
                                                            Playlist.RepeatMode.ALL_TRACKS,
                                                            getString(R.string
                                                                        .repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                Audio102651.this.setRepeatMode(
                                                            Playlist.RepeatMode.OFF,
                                                            getString(R.string
                                                                        .repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks items that do
        // not belong to a row and goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle item selection
        switch (item.getGroupId()) {
            // The ringtone actions need write-settings access first and the storage permission
            // after it; each step can defer to a dialog and continue in a callback.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST, index);
                    }
                }
                break;
            // Share sends plain text built by describeTrack, falling back to the app name when
            // that text is empty.
            case 4:
                if (shareAllowed) {
                    final Intent shareIntent;

                    if (playlist != null) {
                        AudioItem wallpaper = playlist.getItem(index);
                        if (wallpaper != null) {
                            String message = describeTrack(wallpaper);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeResolver
                                            .getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem wallpaper = playlist.getItem(index);
                    if (wallpaper != null) {
                        pendingItem = wallpaper;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                break;
            // Downloads the track and plays it when done. The play request is wrapped in a
            // PendingIntent with its own IdGenerator request code, so it does not match and reuse
            // another pending intent. A second PendingIntent reloads the playlist JSON for the
            // service.
            case 11: {
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);

                    if ((queueItem != null) && queueItem.isDownloadable()
                                && !queueItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String queueTitle = queueItem.title;
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
                                    null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                        currentList.ownerClassName);
                        }

                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio102651_PlaylistManager.getKeyPrefix());
                        if ((queueTitle != null) && !queueTitle.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", queueTitle);
                        }

                        Intent loadIntent = Audio102651_PlaylistManager.createLoadIntent(this,
                                    "Audio102651_playlist.json");
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service gets the request directly; otherwise the same
                        // request goes through a DOWNLOAD intent with AUTOPLAY set.
                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(queueItem.uri, false, true, play);
                            } else {
                                Intent downloadIntent = new Intent(
                                            "com.EltaLio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                            queueItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                            play);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                        this,
                                        R.string
                                                    .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                break;
            }
            // Downloads without playing; live streams and non-downloadable items are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);

                    if ((queueItem != null) && queueItem.isDownloadable()
                                && !queueItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                        "com.EltaLio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                        queueItem.uri);
                            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(queueItem.uri);
                        }
                    }
                }

                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null) {
                        audioCacheService.cancelDownload(queueItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, groups 16 and 17, apply only when the chosen row is the current
            // track of the list the service is playing.
            case 16:
                // Pause playback if the selected track is the current one
                if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist
                                        .isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case 17:
                if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist
                                        .isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                    startService(stopIntent);
                }

                break;
            // Restarts the current track from 0 and resets the cached size of the chosen row; for
            // any other row only the size is reset, which needs the cache service.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changedSize = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist
                                            .isCurrentIndex(index)) {
                        // Reset playback to the beginning
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                        playlist.getUri(index), 0
                            );
                        }

                        changedSize = true;
                    } else {
                        // Selected track is not the currently playing item
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                        playlist.getUri(index), 0
                            );

                            changedSize = true;
                        }
                    }

                    if (changedSize) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the cached copy, directly when bound or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                        "com.EltaLio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                        queueItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(queueItem.uri);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its conditions led to no action.
        return true;
    }

    // Handle the main screen options menu and action item selections

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the bar; otherwise it is removed.
        if (useSharing) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // If we have a Share menu item, show it always
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Use any previous interest in the action to initialize the animation
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102651_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the music_controls id on the inflated layout. Later
            // lookups of R.id.music_controls then find the controls, not the stub.
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Buttons are found once here and routed to onClick; the play and pause references are
        // kept for updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // Fill the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if changes in content do not affect layout size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingInfo = false;
        // Restores the dialog and title state saved in onSaveInstanceState. Either a showing
        // dialog or an item still being fetched counts as gettingInfo, which changes the reload
        // age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(
                        "LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                        "GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                        "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                        "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                        "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                        "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                        "TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString(
                        "TrackInfoDescription");

            // Restore previous scrolling position
            trackInfoScrollY = savedInstanceState.getInt(
                        "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                        "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If required, start the spinning refresh animation again after re-creating
            progressRunning = savedInstanceState.getBoolean(
                        "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                        "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                        "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can ask for one track to play as soon as the list and service
            // are ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                        false);
        }

        autoPlayFirst = false;

        // When the manager is idle, expandable playlists are loaded from JSON through the manager,
        // and others are built from resources here and shown at once.
        if (!Audio102651_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesResId = R.array.Audio102651_track_types;
            int filesResId = R.array.Audio102651_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);

            // Existing comment covers the reload rule; a result comes back as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                // If we have a Refresh menu item, it should be shown
                needRefresh = true;

                // Unless the track info dialog is shown or being prepared,
                // only reload a playlist that is older than a day.
                boolean needsReload = !showingTrackInfo && !gettingInfo;
                loadPlaylist(needsReload ? 86400000L : 0L);
            } else {
                // Built under the same name that expandPlaylist uses, so both sources describe the
                // same playlist when compared.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102651/playlist_106";

                Playlist.PlaylistBuilder tracks = builder.fromResources(this,
                            R.array.Audio102651_track_files,
                            R.array.Audio102651_track_titles,
                            R.array.Audio102651_track_descriptions,
                            R.array.Audio102651_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {

            // Don't reset state if we are only re-creating the activity
            if (savedInstanceState == null) {
                int typesResId = R.array.Audio102651_track_types;
                int filesResId = R.array.Audio102651_track_files;
                needRefresh = playlistExpandable =
                            Playlist.isExpandable(this, typesResId, filesResId);
            }

            // If a playlist manager operation is in progress,
            // resume progress UI for the current activity
            boolean starting = Audio102651_PlaylistManager.isExpanding(this);
            if (starting) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

        if (display != null) {
            // Only recorded here.
            lastRotation = display.getRotation();
        }

        // Initialize colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            // The info dialog view is inflated once here; OK and cancel both clear
            // showingTrackInfo so a recreation does not reopen it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface
                            .OnClickListener() {

                                @Override
                                public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    showingTrackInfo = false;
                                }

                            })
                            .setOnCancelListener(new DialogInterface
                            .OnCancelListener() {

                                @Override
                                public final void onCancel(
                                            DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }

                            })
                            .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog waiting = new ProgressDialog(this);
                dialog = waiting;
                waiting.setMessage(getString(
                            R.string.getting_track_info));
                waiting.setIndeterminate(true);

                // Cancel any existing load operation
                waiting.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                                DialogInterface dialogInterface) {
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        // onPrepareDialog runs each time a dialog is shown and fills it from the fields set by the
        // result handlers.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Each of the five sections (artist, album, year, stream details, description) shows
            // its heading, rule and text only when its field is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                if (text != null) {
                    text.setText(((trackInfoTitle == null)
                                || (trackInfoTitle.length() == 0))
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                }

                View heading = trackInfoView.findViewById(
                            R.id.artist_heading);
                View line = trackInfoView.findViewById(
                            R.id.artist_line);
                text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; an immediate scroll would find no height to scroll through.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (dialogId == DIALOG_GETTING_INFO) {
                // Starts the lookup for the pending item: stream metadata for live streams, asset
                // details for packaged files, and stream details otherwise. With no item, only the
                // progress dialog is removed.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Query the stream's metadata unless the URI already returned bad HTML
                        if (hasNewErrorHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            Downloader task = new Downloader(new TrackInfoListener() {

                                @Override
                                public final void onTrackInfo(TrackInfo metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                            });

                            trackInfoLoadTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata
                                        .empty());
                        }

                        return;
                    }

                    this.pendingItem = audioItem;

                    // Retrieve track metadata
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A null result yields empty strings; the values are copied into
                            // finals so the posted runnable can use them on the main thread.
                            final String title = info != null ? info.getSongTitle() : "", album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                            trackInfoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        // The title from the lookup wins when present; otherwise
                                        // the item's own title is shown.
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                    ? title
                                                    : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                        }

                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoadTask = task;

                        try {
                            String uri = audioItem.uri;
                            String collection = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "music" and URI
                            // "a.mp3" give "music/a.mp3"; an empty or missing folder leaves just
                            // the URI.
                            String source = (collection != null)
                                        && !"".equals(collection)
                                        ? (collection + "/" + uri)
                                        : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }

                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoLoadTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(
                                        DIALOG_GETTING_INFO);
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave processed false also reach the superclass; this includes both shuffle
        // items and the repeat items when there is no playlist.
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                processed = true;

                final Toast toast = Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG);

                toast.show();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Audio102651.this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Audio102651.this.setRepeatMode(
                                Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Audio102651.this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            case R.id.share: {
                processed = true;

                String message = "";
                // If the audio service has a current track, share its title and URI.
                // Otherwise, share the selected track of the playlist (if there is one).
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }

                // Provide a default message if there is nothing else to share
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                ThemeResolver.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Audio102651.this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Audio102651.this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                processed = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass()
                    );

                    startService(stopIntent);
                }

                break;
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it through refreshList.
            case R.id.refresh:
                processed = true;

                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so that a later refreshList can restore it.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the menu item for the current shuffle mode

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Radio items in the mode submenus are checked to match the stored modes each time the
        // menu opens.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the menu item for the current repeat mode

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                int checkItemId;

                switch (mode) {
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. After an EXPANDED status the
        // expansion is run again; after SAVED the JSON is reloaded unless it is older than the
        // same one-day limit.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Audio102651_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (state == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, which is how onCreate tells that a lookup
        // was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save most recent scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                        "com.EltaLio.audio.action.START",
                        null, this, AudioService.class);

            startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        IntentFilter filter;

        // Each receiver listens on the local broadcast manager for the actions its onReceive
        // handles; the default category is added to each filter.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                        "com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the UI immediately; it is drawn again once the service connection completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save any modified track list
        if (playlistExpandable && !Audio102651_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; the audioService reference
        // itself is kept.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later updates look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped; the blinker is stopped so its
        // timer no longer touches the time label after destruction.
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }

        pendingItem = null;

        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, from which the recycler, control stub, seek bar and
        // labels looked up elsewhere are taken.
        setContentView(R.layout.audio_main);
    }

}
