/*
 * Shows one fixed set of audio tracks as a list with play, pause, previous, next, shuffle, repeat
 * and seek controls. It drives playback through AudioService and downloads through
 * AudioCacheService. The `playlist` field comes either straight from resource arrays or from
 * Audio102278_PlaylistManager, which loads, expands and saves it as JSON and reports back through
 * local broadcasts. onStart binds the playback service and registers the receivers, and onStop
 * undoes both. While the activity is stopped, broadcasts are missed, so onRestart reads the
 * manager's status to catch up. The activity and the service compare their playlists with
 * isSamePlaylist to decide who owns playback, and shuffle and repeat modes are persisted in shared
 * preferences so both sides read the same choice.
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
import android.text.format.DateUtils;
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
import com.EltaLio.Playlist.PlaylistBuilder;
import com.EltaLio.Playlist.PlaylistSource;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio102278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved: onCreate calls ThemeResolver only while it is still -1, and the
     * share text passes it to ThemeResolver.getAppName.
     */
    int themeColor = -1;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was missing at the
     * time. It is saved and restored with the instance state, and several paths compare it with
     * the no_track string before overwriting the title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it gates
     * loading, saving in onStop and the catch-up in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be on screen; its OK and cancel handlers clear it. A
     * true value restored in onCreate makes the playlist load with a max age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * When true and no autoplay index is waiting, the next moment both playlist and service are
     * available (onServiceConnected or refreshPlaylistView) starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects, so nothing queued against the old connection
     * survives it.
     */
    private CacheRequest pendingAction;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission
     * step, or -1 for none; these fields carry the request across the settings screen and the
     * permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of building up a queue of toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyTheme may replace it with the toolbar text color, and
     * secondaryColor is then derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Root of the track info dialog layout; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * Parcelable, and a restored value makes onCreate reload the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed. hasNewHtml returns false for that
     * URI, so a later info request shows empty metadata instead of fetching again; it persists
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Set only once the connection callback runs; serviceBinding covers the gap between
     * bindService and that callback, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These switches decide which entries onCreateItemContextMenu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptionsMenu = true;
    /**
     * Flipped on each BlinkTimer tick; together with blinkHelper it makes the current time blink
     * while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Started when this activity's list is paused and stopped by stopBlinking or onDestroy; its
     * Runnable only touches the view when currentTimeView has already been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the flag and then inverts it, so consecutive ticks alternate: with
                // timeVisible false, the first tick hides the text and the next shows it again.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created with the no-argument constructor while the activity is built, so posted work runs on
     * the main thread; the track info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Records a refresh spin requested before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both playlist and service consumes it
     * and resets it to -1, whether or not playback actually starts.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service object; later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sync below, so it compares the activity's list with
            // whatever the service held when the connection came up.
            updatePlaybackUi();
            // A paused service on this same list resumes the blinking time display that onDestroy
            // or a recreation would have stopped.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Three cases: the service holds the same non-empty playlist (the activity adopts the
            // service's instance so both share one cursor and order); the service holds nothing or
            // an empty list (the activity's list is handed over); the service holds a different
            // non-empty list (neither side changes).
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Replacing the field and the adapter's list with the service's object means
                    // later index changes on either side are seen by both.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // startPosition 0 and autoplay off hand the list over without starting
                    // playback; playback only starts through the explicit play paths below.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay only starts a track when the service is stopped, or paused on a
                // different list, so playback already running is left alone. The index is consumed
                // either way, and refreshPending is cleared with it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed after the sync because getShuffleMode and getRepeatMode fall
            // back to the playlist or the service when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; serviceBinding and the audioService field are
            // reset in onStop and onDestroy respectively.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told which file to use, then handed the
            // activity-specific cache file name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102278_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A queued cache request has no meaning once the connection is gone, so it is
            // discarded with it.
            pendingAction = null;
        }
    };
    /**
     * Polls the service once a second while it plays: it updates the seek bar and the current time
     * text, and reposts itself only while isPlaying holds. Once playback stops, it is started
     * again only by updatePlaybackUi posting it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00, and the bar
                    // receives -1, which a SeekBar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Posted on the seek bar, so the callback runs on that view's thread; onStop
                    // drops the field, and a null seekBar ends the loop at the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores dialog and refresh state, then either builds the
     * playlist at once or asks the manager for it; colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102278_activity_title);
        // The controls layout lives in a stub that is inflated into this screen; a null inflate
        // result hides the stub so the layout stays consistent.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id defined inside the inflated layout instead of assigning a
            // new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView and its layout manager must exist before refreshPlaylistView or
        // restoreScrollPosition run later in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value that survives from an earlier assignment is kept.
        if (themeColor == -1) {
            themeColor = ThemeResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // State saved by onSaveInstanceState; every key here has to match the one used there,
        // including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring the failed stream URI keeps hasNewHtml from retrying that stream after a
            // rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was running when the activity was torn down;
            // gettingTrackInfo then forces a fresh playlist load below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back before the service connects; updatePlaybackUi later
            // decides whether to keep it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the caller sent no index, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only the current instance can request a first-track start.
        refreshPending = false;
        // When the manager is idle, the playlist source is chosen now. If it is already loading or
        // expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Audio102278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102278_track_types, R.array.Audio102278_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved JSON copy is accepted if it is at most a day old (86,400,000 ms), or
                // with a max age of 0 while track info state is being restored.
                final long Audio102278_MaxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(Audio102278_MaxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once; no broadcast is involved.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The same name expandPlaylist gives its builder, so both paths describe the same
                // playlist.
                builder.name = "Audio102278/playlist_30";
                builder = builder.fromResources(this, R.array.Audio102278_track_files, R.array.Audio102278_track_titles, R.array.Audio102278_track_descriptions, R.array.Audio102278_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability is computed here; after recreation, the bundle
            // already restored it along with needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102278_track_types, R.array.Audio102278_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load in progress does not.
            if (Audio102278_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take its colors from the toolbar theme; onToolbarSwatchReady calls
        // it again with a real color later.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102278_activity_title);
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
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Receivers are unregistered while stopped, so a load or expand that finished meanwhile is
     * picked up here from the manager's stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio102278_PlaylistManager.readStatus(this);
            // EXPANDED triggers another expansion and SAVED reloads the saved copy with a one-day
            // limit; any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The same listener is attached to both buttons and tells them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request before showing the dialog, so onActivityResult can resume it after the
     * system settings screen returns with request code 50; declining or cancelling resets both
     * fields to -1.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any button other than positive falls through to the negative branch and
                    // abandons the request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to modify
                        // system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        // request code 50 is handled in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Second permission stage, after write-settings access: storage permission. Without it, a
     * rationale dialog or a direct prompt is shown, with requestType as the request code, and the
     * method returns with the pending fields still set for onRequestPermissionsResult. With it,
     * the sound is set at once, e.g. requestType 2 and track 5 become setAsSystemSound(5,
     * TYPE_NOTIFICATION), and the fields are cleared.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // The check is made on every call, so a permission granted earlier skips the prompts
        // entirely.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored request type, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio102278.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale needed, so the system prompt opens directly with the same
                // request-code mapping.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // Returning here leaves pendingTrackIndex intact for the permission callback.
            return;
        }

        // request types: 1 = ringtone, 2 = notification, 3 = alarm
        switch (requestType) {
            // An unknown request type matches no case, so nothing is set, but the pending fields
            // are still cleared below.
            case 1:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared only after the synchronous path, so the activity-result and permission paths can
        // read them first.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver, and a not-loaded answer triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.EltaLio.Audio102278.PlaylistManager.action.LOAD", null, this, Audio102278_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102278_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Null or empty metadata
     * gives the plain item title and an empty stats text, which hides the stats section. Artist,
     * album and year are always set to "", so their sections never show from this path.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastStats;
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            shoutcastStats = "";
        } else {
            final String Eol = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, e.g. item "Radio" with song
            // "Tune" gives "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + Eol + Eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak, max, and bitrate.
            shoutcastStats = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + Eol +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + Eol +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + Eol +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + Eol +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoShoutcast = shoutcastStats;
        // Clearing these fields also overwrites values restored from a previous dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared immediately on the calling thread, so cancel handlers
     * no longer see a running fetch; all dialog work is posted to the main-thread handler.
     */
    private void presentTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, and then the
            // info dialog is shown, so onPrepareDialog reads the new values; the scroll offset is
            // reset to the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * No-ops when the indicator is absent. SEQUENTIAL and unknown modes reset the drawable and use
     * the secondary tint, while SHUFFLE keeps the current drawable and switches to the primary
     * tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // Only the tint changes here; the drawable set by an earlier call stays in place.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, persists it under
     * PLAYLIST_MODE with a synchronous commit, and shows the message if one is given. Switching to
     * SEQUENTIAL only changes the mode field; no reordering happens here.
     */
    private void setShuffleMode(ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        // The service list is reshuffled only if its order differs from the activity list just
        // shuffled; when both fields point at one adopted object, that object is shuffled only
        // once.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    if (currentPlaylist.hasSameOrder(playlist)) {
                        shouldShuffle = false;
                    }
                }
                if (shouldShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // getShuffleMode reads this preference first, so the stored value wins over both lists'
        // own fields.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator click passes a message.
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS uses the plain drawable in the primary
     * tint, and OFF or any other mode uses the plain drawable in the secondary tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same pattern as setShuffleMode: service, activity list, icon, then the REPEAT_MODE
     * preference with a synchronous commit and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause only when the argument is true and the
     * service holds this activity's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean always) {
        // The argument comes first, so a false value skips the playlist comparison entirely.
        final boolean currentPlaylistPlaying = always && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; false when either side has no playlist object.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Looks up the path the cache service assigns to the name and checks that the file exists;
     * false without a cache service or with a null or empty name.
     */
    private boolean hasCachedFile(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        String path = audioCacheService.getFilePath(fileName);
        File fileObj = new File(path);
        return fileObj.exists();
    }

    /**
     * False for null and for the URI that last failed. For example, with lastBadHtml equal to
     * stream X, a request for X returns false and a request for stream Y returns true.
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded list to the service while keeping the track that is currently playing.
     * Nothing happens without a service or a list. When the service already holds a different
     * playlist, it is left untouched.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service with no list skips index matching and only receives the new list below.
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Compared against the activity field, which both receivers have already set to
            // newPlaylist before calling.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A different playlist in the service means another screen owns playback, so the
                // service is not touched.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own cursor is trusted only if it still points at the item being
                // played; otherwise the item is searched in the new list, first as an item, then
                // by URI.
                int correspondingIndex = servicePlaylist.getCurrentIndex();
                // For example, a service cursor at 3 whose item differs from the playing item
                // found at index 5 of the new list yields index 5.
                if (correspondingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(correspondingIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        correspondingIndex = newPlaylist.indexOf(currentTrackItem);
                        if (correspondingIndex == -1) {
                            correspondingIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                        }
                    } else {
                        correspondingIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new list's cursor where it was.
                if (newPlaylist.isValidIndex(correspondingIndex)) {
                    newPlaylist.setCurrentIndex(correspondingIndex);
                }
            }
            // Copies the player state so the new list reports the same playing or paused state as
            // the one it replaces.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service at most once per start, registers three local receivers (each
     * only when not already registered), and refreshes the controls from whatever service state is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks pair with onStop, which unregisters and nulls each receiver, so a later
        // start registers them afresh.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no service is known yet, the controls drop to the disabled no-track state until the
        // connection callback refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds, unregisters receivers and drops cached views so they are looked up
     * again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps a request from racing the manager's
        // own save after an expansion.
        if (playlistExpandable) {
            if (!Audio102278_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets doInBackground stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset together with the bound flag, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These views are looked up again on demand; a null seekBar also ends the progressUpdater
        // loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and stops the blink timer before the activity goes away; the
     * service reference is dropped but no unbind happens here, since onStop already handled it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog discards it, and
     * onPrepareDialog refreshes the content before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        // 3 = progress while getting track info, 2 = track info
        switch (id) {
            case 3:
                // Indeterminate, because the fetch reports no progress; its dismissal is driven by
                // presentTrackInfo or the error paths.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out cancels the fetch and discards this dialog, so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both reach into it by id.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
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
            // Other ids go to the base activity.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every transport and mode control: each service command is sent as an intent whose
     * action comes from the service, and commands are skipped while no service is known.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and plays its current index, or index
            // 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The intent targets the service's runtime class with the action it reports
                    // for play.
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only the activity's own cursor moves and the list is redrawn to show the new
                // position.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, treating any mode other
                // than SEQUENTIAL as on.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Encodes the action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; its header then shows the
                // title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report telephony; setAsSystemSound checks
            // this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id set in onCreateItemContextMenu as the action and the item id as the
     * playlist position; groups this method does not handle go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 marks an item that carries no row position.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set ringtone, notification and alarm sounds: write-settings access comes
        // first, then setSoundWithPermission handles the storage permission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Below API 23 canWriteSettings is always true, so only the storage step
                    // remains.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the selected row's text, built with buildNowPlayingText, as plain text
            // through the system chooser.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            // The app-name fallback only applies when the built text is empty.
                            String linkText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor))
                                    : nowPlayingText;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the item and plays it when the download completes: the cache service
            // receives a PendingIntent that starts PLAY for this index, playlist id and title,
            // plus a second PendingIntent that reloads the playlist JSON.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own fresh request code, so the two do not
                        // match each other or earlier ones and none is replaced.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102278_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio102278_PlaylistManager.buildLoadIntent(this, "Audio102278_playlist.json");
                        // Flags 0 create a new PendingIntent or return a matching existing one.
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this list and the row is its current track;
            // startPosition and autoplay are reset first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a row to zero: the current track in the service is also seeked to 0, and any
            // other row only has its stored cache position reset. The list is redrawn only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selected.uri);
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
     * Builds the menu from XML, then removes or keeps share and refresh. The refresh item is
     * stored so the spinner code can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to an always-visible action with its own icon.
        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spin requested before the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Creates the Toast on first use and then only swaps its text; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the on item.
                int resID = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(resID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any unexpected mode check the off item.
                int resID = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; others go to super. The two shuffle items leave handled false, so
     * the call also reaches super after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Menu mode changes pass no message, so no toast appears.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saving the scroll position first lets restoreScrollPosition return to the same row
            // when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text and adds the URI of a remote current item;
            // otherwise it uses the activity's current item; otherwise "listening to" with the app
            // name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For example, now-playing text "Intro" on a remote item gives the formatted
                    // "listening to Intro", a space, then the item's URI.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentItemIndex = playlist.getCurrentIndex();
                    if (currentItemIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                // The app-name fallback applies only when both sources produced nothing.
                String linkText = "";
                if (nowPlayingText.length() == 0) {
                    linkText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                } else {
                    linkText = nowPlayingText;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds a title like "Intro (Band, Live)" from the title plus whichever of artist, album and
     * year are non-empty, then appends the URI for remote items. Without a title it uses the URI
     * alone. The result is always passed through the listening_to format, even when the text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                String artistString = item.artist;
                if (artistString != null && artistString.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                String albumString = item.album;
                if (albumString != null && albumString.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                String yearString = item.year;
                if (yearString != null && yearString.length() > 0) {
                    hasYear = true;
                }
                // Parentheses appear only when at least one detail exists; for example, title
                // "Intro" with only an album "Live" gives "Intro (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistString;
                        if (hasAlbum) {
                            title += ", " + albumString;
                        }
                        if (hasYear) {
                            title += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        title += albumString;
                        if (hasYear) {
                            title += ", " + yearString;
                        }
                    } else if (hasYear) {
                        title += yearString;
                    }
                    title += ")";
                }
                // Remote items always get their URI appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The text is wrapped in the format string here, so callers receive the formatted
        // sentence, not the raw text.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Refreshes the reused dialogs before each showing: the info dialog gets its content from the
     * trackInfo fields, and the progress dialog starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows the same rule: heading, divider and text are shown
                // together when the value is non-empty, and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; scrolling before
                        // measurement would not reach the restored offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three routes: live streams fetch metadata unless their URI failed last time; assets
            // are read through a file descriptor; other items go through StreamInfoTask. Each
            // route ends in presentTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final boolean IsStreaming = item.type.isLiveStream();
                // For a stream that failed before, the dialog is shown at once with empty metadata
                // instead of fetching again.
                if (IsStreaming) {
                    final boolean HasNewHtml = hasNewHtml(item.uri);
                    if (HasNewHtml) {
                        pendingTrackItem = item;
                        TrackInfoListener observer = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                presentTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Remembering the URI makes the next request for the same stream
                                // skip the fetch.
                                lastBadHtml = item.uri;
                                presentTrackInfo(item, TrackMetadata.empty());
                            }

                            public void onMetadataCanceled() {
                                removeDialog(3);
                            }
                        };
                        Downloader downloader = new Downloader(observer);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        final TrackMetadata metadata = TrackMetadata.empty();
                        presentTrackInfo(item, metadata);
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener observer = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            presentTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String message, int code) {
                            presentTrackInfo(item, TrackMetadata.empty());
                        }

                        public void onMetadataCanceled() {
                            removeDialog(3);
                        }
                    };
                    // Assets are opened from the app's assets, under the playlist folder when one
                    // is set, e.g. folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(observer);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio102278.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(observer);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                // No item means nothing to fetch: the progress dialog is closed and an error toast
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            int stringID = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio102278.this, stringID, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the dialog content, pending fetch and refresh flags under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no window color: the panel keeps its background, but the text color still goes to
     * applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonPanel != null) {
                buttonPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdContainer);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, derives secondaryColor from it, and tints the controls. Transport controls
     * and times use primary; the two mode indicators use secondary.
     */
    private void applyTheme(int windowColor) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (windowColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                windowColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = windowColor;
            }
        } else {
            primaryColor = windowColor;
        }
        // Secondary starts as a copy of primary and is replaced only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * API 23 and later ask Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks, in order, storage, playlist, valid index, not a live stream, and telephony for
     * ringtones; each failure shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, folder and type.
     */
    private void setAsSystemSound(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, message, length).show();
            return;
        }

        if (this.playlist == null) {
            int message = R.string.error_no_playlist;
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, message, length).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(itemPosition)) {
            item = this.playlist.getItem(itemPosition);
        }
        if (item == null) {
            int message = R.string.error_could_not_get_selected_item;
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, message, length).show();
            return;
        }

        // A live stream has no file to install, so it is refused with a message naming the sound
        // type.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, message, length).show();
            return;
        }

        // Wi-Fi-only devices may still set notification and alarm sounds.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            int message = R.string.unable_to_set_ringtone_on_wifi;
            int length = Toast.LENGTH_LONG;
            Toast.makeText(this, message, length).show();
            return;
        }

        // The work happens in the service; its result arrives as broadcasts handled by
        // SetRingtoneReceiver.
        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
        msgIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        msgIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(msgIntent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other; every call in this activity passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resID);
    }

    /**
     * Request code 50 returns from the write-settings screen: if access is now granted, the stored
     * request continues through setSoundWithPermission, which may still ask for storage; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not used, since the user can change the setting and return with
            // either code.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the stored request type: 1 ringtone, 2 notification, 3 alarm. Empty
     * grant results, as from an interrupted prompt, do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after setAsSystemSound has read pendingTrackIndex, and also for codes handled by
        // super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative indexes, such as a row no longer bound to a position, are ignored.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }

        playTrackAt(listIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the activity's cursor, hands the whole list to the service and sends PLAY with the
     * index. An index the adapter cannot resolve stops after the cursor move.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        // The item is looked up through the adapter, so the index refers to the displayed order.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
        if (item == null) {
            return;
        }
        // Without a service the cursor moves but nothing plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not bound, the play intent is reused for binding, so onServiceConnected
            // completes the UI update.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        String action = "Audio";
        return action.toLowerCase() + "_event";
    }

    /**
     * The stored preference wins; the playlist, the service and then OFF are used only when no
     * preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One private preferences file holds both modes, so every instance reads the same choice.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Missing values default to OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        RepeatMode repeatMode = null;
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        ShuffleMode shuffleMode = null;
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter once and then only swaps its playlist. Autoplay or a pending refresh
     * starts playback only when the service is stopped, or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102278);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a new list opens at the row saved by saveScrollPosition.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            Playlist serviceList;
            if (autoPlayTrack >= 0) {
                boolean isPlaybackList = false;
                serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList)) {
                    isPlaybackList = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback did not start.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isPlaybackList = false;
                serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList)) {
                    isPlaybackList = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Uses the activity's own preferences and defaults to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's player state name and
     * current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list, so row 0 is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records that a configuration change is keeping an instance before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the flag first; if the menu item exists, the action view expands and the flag clears,
     * otherwise the flag stays for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards;
     * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102278_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio102278/playlist_30";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // An empty list carrying the name, source, modes and owner is published through the
        // manager's static slot before the intent is sent.
        Playlist current = builder.build();
        Audio102278_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102278_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102278_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102278_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102278_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102278_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent; only the file
     * name is sent as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102278.PlaylistManager.action.SAVE", null, this, Audio102278_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102278_playlist.json");
        Audio102278_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The timer may have left the text invisible, so it is forced visible after stopping; nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and caches it.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons see the intended
     * text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Redraws the control panel from the service, or resets it to the no-track state when the
     * service is missing or holds another list. The seek bar is looked up again on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only for this activity's list, so dragging cannot seek another screen's
            // playback.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is replaced only when no view is cached or the status is
                    // empty or no_track, so stream or error text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String timeText;
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    // Restarts the once-a-second progress loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call; only drags by the user seek, and only
                // while this list is in the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread, and
     * returns whether anything changed. A downloaded flag survives only on Wi-Fi with the file
     * present; records marked DOWNLOADED are confirmed or reset to NONE; queued items start when
     * there is network; and the current item's record follows the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Audio102278 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once per run, so every item is judged against the same
                // snapshot.
                final boolean hasWifi = NetworkState.isWifi();
                final boolean hasNetwork = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean isPlaybackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, every item is matched against
                    // AudioItem.empty() instead of the real current item.
                    AudioItem currentAudioItem = isPlaybackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Only the service's current item counts as "ours" for the playing and
                            // streaming rules below.
                            final boolean isOurAudioItem = item.matches(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // For example, a downloaded item checked while on mobile data gets
                                // hasWifi false, so it is marked not downloaded and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    boolean doDownload = hasWifi;
                                    if (doDownload) {
                                        doDownload = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    if (!doDownload) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean doDownload = hasWifi;
                                    if (doDownload) {
                                        doDownload = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    if (doDownload) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued items start downloading only when there is a network, and
                                // never for live streams or non-downloadable items.
                                if (hasNetwork && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isPlaybackList || !isOurAudioItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Applied even to items without a cache record, so the playing row
                            // gets one; the stopped state writes nothing here.
                            if (isPlaybackList && isOurAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; play states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean doDownload = hasWifi;
                                    if (doDownload) {
                                        doDownload = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    if (!doDownload) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean doDownload = hasWifi;
                                        if (doDownload) {
                                            doDownload = activity.hasCachedFile(cacheItem.fileName);
                                        }
                                        if (doDownload) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task ran to completion and changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Applies the manager's results: a loaded or expanded list replaces the activity's list, a
     * missing saved copy triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: playback follows the new list only when
                // the service had no list or the same one as the old list.
                boolean restartPlayback = false;
                if (audioService != null) {
                    Playlist list = audioService.getPlaylist();
                    if (list == null || list.isSamePlaylist(playlist)) {
                        restartPlayback = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The list comes from the manager's static slot, not from the intent.
                Playlist list = Audio102278_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The stored modes are applied before the list is shown and handed on, so the
                    // new list does not keep the modes it was saved with.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once, with the modes just applied.
                    savePlaylist();
                    if (restartPlayback) {
                        // restartPlayback is true only when audioService was non-null, so this
                        // call cannot dereference null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, minus the save, which the expand request already
                // asked the manager to do.
                boolean restartPlayback = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        restartPlayback = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio102278_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a reaction; a status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String playlistStatusText = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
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
     * Mirrors player broadcasts in the controls, but only while the service holds this activity's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another screen's playlist are ignored entirely.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.EltaLio.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlayerState constant name; an unknown name makes valueOf
                // throw.
                PlayerState state = PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing shows pause and resets the time, with the title taken from the
                    // service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, time and buttons; a real title is blanked, while
                    // no_track is kept as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is cached, e.g. after
                // updatePlaybackUi has run.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; with the service stopped and a real title
                // showing, a new text blanks the title instead.
                String title = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String msg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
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
}
