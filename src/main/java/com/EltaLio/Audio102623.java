/*
 * Shows one fixed audio playlist in a list with transport controls, and drives playback through a
 * bound AudioService, while downloads and cached files go through AudioCacheService. The playlist
 * is either built straight from four resource arrays or, when those resources mark it expandable,
 * loaded from or expanded into a saved JSON file by the Audio102623_PlaylistManager service, whose
 * outcome comes back as local broadcasts to PlaylistManagerReceiver. The service binding, the
 * three broadcast receivers and the refresh spinner are set up in onStart and torn down in onStop.
 * AudioServiceReceiver keeps the seek bar, title and play/pause buttons in step with the service
 * only while the service holds this screen's playlist. Shuffle and repeat choices are stored in
 * shared preferences and pushed into both the local and the service playlist, and track details
 * are fetched by background tasks behind progress dialog 3 before being shown in dialog 2.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for every transport button, and refreshAdapter hands it
 * to the PlaylistAdapter as the item-click and context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio102623 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. Each menu entry carries its group here and the playlist position as
     * its item id, so onContextItemSelected switches on the group and uses the item id as the
     * track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * These codes double as runtime-permission request codes and as values of pendingRequestCode,
     * so onRequestPermissionsResult can map a grant back to the ringtone, notification or alarm
     * sound it was asked for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult matches on it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86400000, passed to loadPlaylist as the
     * maximum age of the saved playlist file.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Value written into autoPlayTrack once an autoplay request has been acted on, so it is not
     * replayed on the next service connection or adapter refresh.
     */
    private static final int SELECT_NOTHING = -1;
    private static final String MEDIA_MOUNTED = Environment.MEDIA_MOUNTED;

    private static boolean firstRun = true;
    /**
     * A single instance held statically, so every instance of this activity shares it;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();

    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance bundle and compared against
     * the no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, download and delete requests are sent to
     * AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onPrepareDialog scrolls back to it after
     * layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. A non-null value means a fetch is wanted
     * or running, and it is parcelled under "GettingTrackInfo" so the fetch survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * HTML returned by a failed stream lookup, compared in hasNewBadHtml against a stream item's
     * uri. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether loading, saving and the refresh action are used.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoplay track is pending, track 0 is started once the service connects or
     * the adapter is refreshed; both paths clear it afterwards.
     */
    private boolean reloadPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh entry whose action view is expanded while a load or expansion runs; it is
     * null whenever the refresh action is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and carried
     * through the instance bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; saved in the bundle so it reappears
     * after recreation, and cleared when the dialog is dismissed.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once through ThemeResolver and it is reused for
     * the app name in share text.
     */
    int themeId = -1;
    // These are used with the react-to-permission methods.
    private int pendingRequestCode = -1;
    /**
     * Playlist index for the pending ringtone, notification or alarm request, or -1 when none is
     * pending.
     */
    private int pendingTrackPosition = -1;
    /**
     * Player type preference, re-read in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, so a bind already in flight is not repeated. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onCreateItemContextMenu offers; onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here (dialog changes after a fetch) run on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * the playlist and service are both available.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the screen's playlist with the
     * service's, then applies any pending autoplay or reload request and refreshes the shuffle and
     * repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service instance is read from the binder's reference, which may yield null; the
            // checks below guard every later use of audioService.
            final ServiceBinder binder = (ServiceBinder) service;
            Audio102623.this.audioService = (AudioService) binder.serviceReference.get();
            Audio102623.this.serviceBound = true;

            // Controls are refreshed first, so the seek bar, title and buttons show the service's
            // state even when no playlist is loaded yet.
            refreshControls();

            // A paused service holding this playlist starts the current-time label blinking, the
            // same cue AudioServiceReceiver gives on a Paused broadcast.
            if (Audio102623.this.audioService != null && isPlayingThisPlaylist() &&
                    Audio102623.this.audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (Audio102623.this.playlist != null && Audio102623.this.audioService != null) {
                final Playlist audioServicePlaylist =
                        Audio102623.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, its copy replaces ours, so
                    // the current index and player state shown in the list match what is playing.
                    if (Audio102623.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the audio service's playlist instead of ours.
                        Audio102623.this.playlist = audioServicePlaylist;

                        // Setting startPosition to 0 and disabling autoplay only prepares the
                        // service; playback begins later through a play intent.
                        Audio102623.this.audioService.startPosition = 0;
                        // Disable autoplay so playback won't start immediately.
                        Audio102623.this.audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) Audio102623.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The audio service isn't ready. Tell it what to play.
                    Audio102623.this.audioService.setPlaylist(Audio102623.this.playlist);
                    Audio102623.this.audioService.startPosition = 0;
                    // Disable autoplay so playback won't start immediately.
                    Audio102623.this.audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts; paused on another playlist, track 3 also starts; paused on this
                // playlist, nothing changes. The request is consumed in every case.
                if (Audio102623.this.autoPlayTrack >= 0) {
                    if (Audio102623.this.audioService.isStopped() || (Audio102623.this.audioService.isPaused() && !Audio102623.this.playlist.isSamePlaylist(Audio102623.this.audioService.getPlaylist()))) {
                        playTrack(Audio102623.this.autoPlayTrack);
                    }
                    Audio102623.this.autoPlayTrack = SELECT_NOTHING;
                    Audio102623.this.reloadPending = false;
                } else if (Audio102623.this.reloadPending) {
                    playTrack(0);
                    Audio102623.this.reloadPending = false;
                }
            }

            // Both icons are redrawn last, after the playlist may have been replaced by the
            // service's copy.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio102623.this.serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. On disconnect the cache observer is dropped together with
     * the service reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            Audio102623.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio102623.this.cacheBound = true;

            // The shared cache file is selected before mergeAndDelete is called with this
            // activity's own cache file name.
            Audio102623.this.audioCacheService.selectFile("audio_cache.dat");
            Audio102623.this.audioCacheService.mergeAndDelete("Audio102623_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio102623.this.cacheBound = false;
            Audio102623.this.cacheObserver = null;
        }

    };

    /**
     * Tick action for the pause blink: each run toggles the current-time label between visible and
     * invisible. startBlink and stopBlink drive it, and stopBlink leaves the label visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {

                @Override
                public void run() {
                    if (Audio102623.this.currentTimeView != null) {
                        if (Audio102623.this.blinkVisible) {
                            Audio102623.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio102623.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio102623.this.blinkVisible = !Audio102623.this.blinkVisible;
                    }
                }
            });

    /**
     * Progress loop for the seek bar. Each run copies the service position into the bar and label,
     * then schedules itself again 1000 ms later through the seek bar only while the service is
     * playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio102623.this.audioService != null) {
                if (Audio102623.this.seekBar != null) {
                    final int currentPosition =
                            Audio102623.this.audioService.getPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // "0:00".
                    if (currentPosition != -1) {
                        Audio102623.this.seekBar.setProgress(currentPosition);
                        Audio102623.this
                                .setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio102623.this.seekBar.setProgress(currentPosition);
                        Audio102623.this.setCurrentTime("0:00");
                    }

                    if (Audio102623.this.audioService.isPlaying()) {
                        Audio102623.this.seekBar.postDelayed(
                                Audio102623.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen, restores saved state, then picks the playlist source: a saved or expanded
     * playlist through the playlist manager, or one built directly from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio102623_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id declared in its own layout rather than replacing it.
        final ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need their click listener.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a vertical linear layout; the adapter is attached later by refreshAdapter
        // once a playlist exists.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme id is resolved only once; -1 is the unresolved marker.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

        // True when the track info dialog was showing or a fetch was pending at save time; it
        // forces the saved playlist to be reloaded with a maximum age of 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restore state.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means dialog 3 was mid-fetch, so it counts as getting track
            // info.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed back into the title view so the controls do not blank
            // it before the service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // The autoplay index is read from every launch intent; -1 means none was requested.
        final Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reload requests do not survive recreation; only an explicit autoplay index can start
        // playback on connect.
        this.reloadPending = false;

        // If the manager is not already loading, this activity decides the playlist source itself;
        // otherwise the running load will report through PlaylistManagerReceiver.
        if (!Audio102623_PlaylistManager.isLoading(this)) {
            // See if the playlist is expandable.
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio102623_track_types,
                            R.array.Audio102623_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: with track info showing, maxAge becomes 0, so the saved file is
                // reloaded at once; otherwise a file up to one day old is accepted.
                long maxAge = ONE_DAY;

                // Reload right away when showing (or getting) track info.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlist: built synchronously from the file, title, description
                // and type arrays, under the same name expandPlaylist uses, with the current
                // shuffle and repeat modes.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102623/playlist_60";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this, R.array.Audio102623_track_files,
                        R.array.Audio102623_track_titles,
                        R.array.Audio102623_track_descriptions,
                        R.array.Audio102623_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, for example after recreation. Expandability is only
            // worked out on a fresh start, because a restored bundle already carries it.
            if (savedInstanceState == null) {
                // See if the playlist is expandable.
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio102623_track_types,
                                R.array.Audio102623_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expansion is in progress, the spinner is restarted; startRefreshAnimation
            // defers it until the menu exists when needed.
            final boolean expanding = Audio102623_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Get the current rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Writes the keys that onCreate reads back: the pending fetch, the last failing HTML, the
     * track info fields and scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only captured while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen comes from the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio102623.parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Return from the system write-settings screen. If the permission was granted and a request is
     * pending, the flow continues with the storage permission step; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the operation
                if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the toolbar menu, pins the share action as an icon or removes it, and keeps the
     * refresh item only when needed. A refresh animation requested before the menu existed is
     * started here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Setup the Share action.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Setup the refresh action.
        if (this.needRefreshAction) {
            // refreshItem must be set before startRefreshAnimation runs, or the request would just
            // be deferred again.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Before the menu shows, the submenu entries that match the current modes are checked.
     * Example: repeat ALL_TRACKS checks repeat_mode_all; OFF, or any other value, checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // repeat_mode_off is the default, so only the two other repeat modes need a case.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Colors the controls. inColor -1 means "take the text color of the toolbar theme", any other
     * value is used directly. Transport buttons and time labels use accentColor, while the shuffle
     * and repeat indicators use iconColor.
     */
    private void applyThemeColors(final int inColor) {
        if (inColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves accentColor at its previous value.
            if (toolbarTheme != 0) {
                this.accentColor =
                        ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = inColor;
        }
        // iconColor starts equal to the accent and is replaced below by a secondary color derived
        // from the toolbar theme and the accent when that theme resolves.
        this.iconColor = this.accentColor;

        // Calculate color for icons based on color scheme.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                            this.accentColor);
        }

        // Color the static controls.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the drawable's shape and replaces its pixels with the given color, so
            // each icon is tinted whatever its source color.
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Called with the toolbar palette. -1 for the bar color leaves the controls background
     * unchanged; the title text color goes to applyThemeColors, where -1 again falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int actionBarColor, final int titleTextColor) {
        if (actionBarColor != -1) {
            this.controlsColor = actionBarColor;

            final LinearLayout controlsWrapper =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsWrapper != null) {
                controlsWrapper.setBackgroundColor(this.controlsColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service as action intents;
     * previous and next go to the service only when it holds this playlist, and otherwise just
     * move the local selection.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands our playlist to the service and asks it to start at the playlist's
            // current index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Do this in case we haven't already
                    this.audioService.setPlaylist(this.playlist);

                    this.audioService.startPosition = 0;
                    final Intent intent =
                            new Intent(this.audioService.getPlayAction(), null, this,
                                    this.audioService.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Record play event in Analytics.
                    final String eventKey = getEventKey();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist, only the highlighted row moves;
                // the list redraws to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else {
                    // Track is not playing.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else {
                    // Track is not playing.
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Record play event in Analytics.
        final String eventKey = getEventKey();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
     * details are fetched. showDialog creates each once through this method and reuses it,
     * removeDialog discards it, and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).setTitle(
                                R.string.track_info_dialog_title).setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Clearing the flag on OK or cancel stops the dialog from
                                        // being reopened after recreation.
                                        Audio102623.this.showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        Audio102623.this.showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                // Indeterminate progress dialog; its appearance triggers the fetch in
                // onPrepareDialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the pending item and discards the dialog, so
                // the next showDialog(3) builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio102623.this.infoTask != null) {
                            Audio102623.this.infoTask.cancel(true);
                            Audio102623.this.infoTask = null;
                            Audio102623.this.pendingItem = null;
                            Audio102623.this.removeDialog(3);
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
     * For dialog 2, fills each section from the trackInfo fields; a null or empty value hides that
     * section's heading, divider line and text with GONE. For dialog 3, starts the fetch that fits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Track info dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Title
                final TextView title =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Artist.
                final View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artist =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // A section shows only for a non-empty value; the album, year, stream-status and
                // description sections below follow the same rule.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album.
                final View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                final TextView album =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year.
                final View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                final TextView year =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                final View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description.
                final View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                final TextView description =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no room to move.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio102623.this.trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A pending item selects the fetch; without one, an error toast is posted instead.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For a live stream, details are downloaded only when hasNewBadHtml is true,
                // meaning the uri is non-null and differs from lastBadHtml; otherwise the dialog
                // is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Stream.
                    if (hasNewBadHtml(item.uri)) {
                        // Kick off an async request to get track info.
                        this.pendingItem = item;
                        // The downloader reports to TrackDownloadListener, which calls
                        // showTrackInfo on success and on error alike.
                        final TrackDownloadListener listener = new TrackDownloadListener(this, item);
                        final Downloader downloader = new Downloader(listener);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Asset/file.
                    // Kick off an async request to get track info.
                    this.pendingItem = item;
                    // Assets and local files share one result listener and differ only in the task
                    // that reads them.
                    final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                    // Assets are read through an AssetFileDescriptor opened here; files are read
                    // by path in StreamInfoTask.
                    if (item.isAsset()) {
                        // Asset.
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no
                            // folder, "a.mp3" is opened as is.
                            if (this.playlist != null && this.playlist.folder != null &&
                                    !"".equals(this.playlist.folder)) {
                                path = this.playlist.folder + "/" + path;
                            }
                            final AssetFileDescriptor descriptor =
                                    getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        // File.
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted rather than run directly so the dialog is removed after the current
                // prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, so
     * onContextItemSelected can find the track again. Ringtone is offered only on devices with a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a phone radio, a ringtone entry would lead nowhere, so it is left out.
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a long-press choice. The group picks the action and the item id is the track index.
     * An id of -1 goes to the superclass; the track info group opens the progress dialog; every
     * other known group is handled below.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Returning true marks the item as consumed, except for unknown groups, which fall to the
        // superclass.
        if (id != -1) {
            final int group = item.getGroupId();
            if (group != MENU_GROUP_TRACK_INFO) {
                switch (group) {
                    case MENU_GROUP_RINGTONE:
                        if (this.ringtoneAllowed) {
                            // Setting a sound first needs write-settings access, which is always
                            // granted before Android M, then storage permission;
                            // requestSettingsPermission routes back through onActivityResult to
                            // requestStoragePermission.
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_RINGTONE, id);
                            } else {
                                requestSettingsPermission(REQUEST_RINGTONE, id);
                            }
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_NOTIFICATION, id);
                            } else {
                                requestSettingsPermission(REQUEST_NOTIFICATION, id);
                            }
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_ALARM, id);
                            } else {
                                requestSettingsPermission(REQUEST_ALARM, id);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (this.shareAllowed) {
                            // The share text describes the chosen track; when that text is empty,
                            // a generic "listening to" line with the app name is used.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                final AudioItem _item = this.playlist.getItem(id);
                                if (_item != null) {
                                    String text = describeItem(_item);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                ThemeResolver.getAppName(this, this.themeId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download then play: a PendingIntent that starts AudioService on this track
                    // is handed to the cache service, which is expected to fire it once the file
                    // is ready. Live streams and non-downloadable items are skipped.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (this.playlist != null) {
                            final AudioItem _item = this.playlist.getItem(id);
                            if (_item != null && _item.isDownloadable() &&
                                    !_item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator;
                                // PendingIntents whose intents differ only in extras are matched
                                // by request code, so distinct codes keep one track's extras from
                                // replacing another's.
                                final int notificationId = IdGenerator.next();
                                final PendingIntent playIntent;
                                final Playlist playlist = this.playlist;
                                final String title = _item.title;
                                final Intent audioServiceIntent =
                                        new Intent("com.EltaLio.audio.action.PLAY", null, this,
                                                AudioService.class);
                                audioServiceIntent.putExtra(
                                        "com.EltaLio.extra.TRACK_INDEX", id);
                                audioServiceIntent.putExtra(
                                        "com.EltaLio.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    audioServiceIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                audioServiceIntent.putExtra(
                                        "com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio102623_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioServiceIntent.putExtra("com.EltaLio.extra.TITLE", title);
                                }
                                // A second PendingIntent lets the service reload the saved
                                // playlist JSON when it has none, since the play intent carries
                                // only the playlist id and index.
                                final Intent loadPlaylistIntent =
                                        Audio102623_PlaylistManager.createLoadIntent(this,
                                                "Audio102623_playlist.json");
                                audioServiceIntent.putExtra(
                                        "com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadPlaylistIntent, 0));
                                // Flags 0 gives a plain PendingIntent; the audio service intent
                                // with all extras above becomes its payload.
                                playIntent = PendingIntent.getService(this, notificationId,
                                        audioServiceIntent, 0);
                                if (playIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with autoplay enabled
                                    // and the play intent attached.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(_item.uri, false, true,
                                                playIntent);
                                    } else {
                                        final Intent intent =
                                                new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.EltaLio.extra.FROM_URI", _item.uri);
                                        intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(intent);
                                    }

                                    // Record play event in Analytics.
                                    final String eventKey = getEventKey();
                                    final String activityTitle = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download without autoplay, with the same bound or intent fallback as
                    // above.
                    case MENU_GROUP_DOWNLOAD:
                        if (this.playlist != null) {
                            final AudioItem _item = this.playlist.getItem(id);
                            if (_item != null && _item.isDownloadable() &&
                                    !_item.type.isLiveStream()) {
                                final Intent intent;
                                // The intent variable is only assigned in the fallback branch.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(_item.uri);
                                } else {
                                    intent =
                                            new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.EltaLio.extra.FROM_URI",
                                            _item.uri);
                                    intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the request is silently
                    // skipped.
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem _item = this.playlist.getItem(id);
                            if (_item != null) {
                                this.audioCacheService.cancelDownload(_item.uri);
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    // Play and start share one path: playTrack selects the index and sends the
                    // play intent.
                    case MENU_GROUP_START: {
                        playTrack(id);

                        // Record play event in Analytics.
                        final String eventKey = getEventKey();
                        final String activityTitle = getActivityTitleForAnalytics();
                        break;
                    }
                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track, so a long press on another row cannot pause
                        // unrelated playback.
                        if (this.audioService != null && this.playlist != null &&
                                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (this.audioService != null && this.playlist != null &&
                                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // Reset rewinds to the start. For the current track the service seeks to 0 and
                    // the cache's stored position is zeroed; for any other row only the stored
                    // position is zeroed. The list redraws only when one of these happened.
                    case MENU_GROUP_RESET:
                        if (this.audioService != null && this.playlist != null) {
                            boolean success = false;
                            // The current track of this playlist is rewound live through the
                            // service as well as in the cache.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(id)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);

                                // The stored playback position is zeroed so a later play of this
                                // uri does not resume mid-track.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPlaybackPosition(this.playlist.getUri(id), 0);
                                }
                                success = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getUri(id), 0);
                                success = true;
                            }

                            // success stays false when the track is not current and no cache
                            // service is bound, in which case nothing changed and no redraw is
                            // needed.
                            if (success) {
                                // Refresh the UI.
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete goes to the bound cache service or, if unbound, as a DELETE intent
                    // carrying the item uri.
                    case MENU_GROUP_DELETE:
                        if (this.playlist != null) {
                            final AudioItem _item = this.playlist.getItem(id);
                            if (_item != null) {
                                final Intent intent;
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(_item.uri);
                                } else {
                                    intent =
                                            new Intent("com.EltaLio.AudioCache.action.DELETE", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.EltaLio.extra.FROM_URI",
                                            _item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Track info: the chosen item becomes pending and dialog 3 is shown;
                // onPrepareDialog starts the fetch.
                if (this.playlist != null) {
                    final AudioItem _item = this.playlist.getItem(id);
                    if (_item != null) {
                        this.pendingItem = _item;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Toolbar actions. processed marks items fully handled here; otherwise the superclass result
     * is returned, which also covers ids this switch does not know.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The shuffle cases leave processed false, so the superclass still sees those items after
        // the mode is set.
        boolean processed = false;
        final int itemId = item.getItemId();
        final String eventKey;
        final String activityTitle;
        switch (itemId) {
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position, then asks the manager to expand the playlist again;
            // the result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                processed = true;
                saveScrollPosition();
                expandPlaylist();

                // Record refresh event in Analytics.
                eventKey = getEventKey();
                activityTitle = getActivityTitleForAnalytics();
                break;
            // Repeat choices from the submenu need a playlist; passing a null message changes the
            // mode without a toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Share builds the text from what is playing: the service's now-playing text unless it
            // is the no_track placeholder, plus the item uri for remote items. Without a service
            // track it describes our current item, and an empty result becomes a "listening to"
            // line with the app name.
            case R.id.share:
                processed = true;
                String text = "";
                // hasTrack means the service has something to describe, even if it is playing
                // another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowText = this.audioService.getNowPlayingText();
                    if (nowText != null && nowText.length() > 0 &&
                            !nowText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowText);
                    }

                    // Remote items add their uri. Example: now-playing "Song" with a remote uri U
                    // gives the listening_to text for "Song", a space, then U.
                    AudioItem _item = this.audioService.getCurrentItem();
                    if (_item != null && _item.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + _item.uri;
                    }
                } else {
                    // Index -1 means no current track, so the text stays empty and falls to the
                    // app-name line.
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeItem(this.playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, this.themeId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            // Shuffle from the menu changes mode silently; the icon and preference are updated
            // inside setShuffleMode.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service regardless of which playlist it holds.
            case R.id.stop:
                processed = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running detail fetch and stops the blink timer before teardown; the service
     * reference is dropped so no later callback uses it.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // The pending item is dropped on destroy; a fetch that should survive recreation was
        // already parcelled in onSaveInstanceState.
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The list position, current track and player state are saved on every pause, and the
     * retained-instance flag is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save off what we have currently displayed.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Storage permission result. A grant for one of the three sound requests calls setRingtone
     * with the stored track position; denial does nothing further. Unknown codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot act on a
        // stale track position.
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * On return to an expandable playlist, ads are refreshed and the manager status decides the
     * next step: EXPANDED triggers a new expansion, SAVED reloads the saved file if it is at most
     * one day old, and any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If we started the delayed loading, then finish it
        // in case it wasn't already done.
        if (this.playlistExpandable) {
            AdLoader.refresh();

            // The status is read from the manager's stored state, not from this activity, so it
            // reflects work finished while the screen was hidden.
            final PlaylistStatus playlistStatus =
                    Audio102623_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Re-reads the player type, binds AudioService unless a binding exists or is in progress, and
     * registers the three local receivers. Each receiver is registered only while its field is
     * null, matching onStop, which unregisters it and nulls the field.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read prefs.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped both when already bound and when a bind is still in flight, so the
        // connection is not requested twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if needed.
            final Intent audioServiceIntent =
                    new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors all go
        // to one receiver, filtered on delivery by isPlayingThisPlaylist.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102623.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Update the progress of whatever's playing.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service and unregisters all receivers. The cached seek bar and title views are
     * dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, to avoid starting a second save
        // of the same file.
        if (this.playlistExpandable && !Audio102623_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Only a completed binding is undone; both flags are reset so the next onStart binds
        // again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling these forces refreshControls and setTrackTitle to look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Mode preferences live in a fixed-name file, unlike the list position, which uses
     * getPreferences and so a file named after this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Repeat mode comes from the preference first. loadRepeatPref returns OFF when the key is
     * missing, so the playlist and service fallbacks apply only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: preference, then our playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, redraws the icon,
     * stores the mode under "PLAYLIST_MODE" and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        final Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        // The service playlist is reshuffled only when its order differs from ours or we have
        // none. When the service holds the very playlist object shuffled just above, its order
        // matches and it is not shuffled a second time.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before a later read of the
                // preference.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and our playlist, redraws the icon, stores it under
     * "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable tinted with iconColor; SHUFFLE keeps the
     * current drawable and tints it with accentColor, so the active mode stands out.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in iconColor; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both ending with the accent tint applied by the
     * last call.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            final int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Central gate used by the controls and receivers: true only when the service is bound and
     * holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns OFF when the key is missing. Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode =
                    Playlist.RepeatMode.valueOf(prefs.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's preferences; restoreScrollPosition reads "listIndex" back.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, such as an empty list; it
            // is stored as 0.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);

                    // Without a playlist only the list position is written; the previous player
                    // state and track stay in the file.
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL when the key is missing; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Setting a sound needs mounted external storage; setRingtone checks this first.
     */
    private static boolean isStorageMounted() {
        return MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From Android M on, writing system settings needs a user grant through the system settings
     * screen; earlier versions grant it with the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // On pre-M, there is no need to grant this permission
        return true;
    }

    /**
     * A device counts as having a phone unless the telephony service reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having one.
     */
    private boolean hasPhone() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a display name for error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for the ringtone type. Each failure shows its own toast, and only a track
     * passing all of them is sent to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds still work without a phone radio; only the
                        // ringtone type is refused.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        } else {
                            // Setting the ringtone is done by the SetRingtoneService.
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder used to resolve
                            // its path, and the sound type; it reports back through RINGTONE_SET
                            // or ERROR broadcasts.
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // SD card is unavailable.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen. OK launches it for
     * this package and onActivityResult continues the flow; Cancel or dismissal clears the pending
     * request.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app's
                                // package directly.
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                                break;
                            default:
                                Audio102623.this.pendingRequestCode = -1;
                                Audio102623.this.pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio102623.this.pendingRequestCode = -1;
                        Audio102623.this.pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Stores the request and checks storage permission. When already granted, the sound is set at
     * once and the pending values are cleared; otherwise a rationale dialog or the system prompt
     * is shown, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        // The pending values are stored before this check because the prompt branches finish later
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // On the granted path nothing is left to wait for, so the pending request is cleared
            // here.
            this.pendingRequestCode = -1;
            this.pendingTrackPosition = -1;
        } else {
            // The rationale dialog passes pendingRequestCode as the request code, so the result
            // maps back to the same sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102623.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio102623.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio102623.this.pendingRequestCode = -1;
                                        Audio102623.this.pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio102623.this.pendingRequestCode = -1;
                                Audio102623.this.pendingTrackPosition = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system prompt is raised directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * A single Toast is reused, so rapid toggles replace the visible text instead of queueing new
     * toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. Example: title "Song",
     * album "LP", no artist, year "1999", remote uri U gives "Song (LP, 1999) U". A missing title
     * uses the uri alone, and a null item wraps an empty string.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String itemDescription = item.album;
                final String itemPerformer = item.artist;
                final String itemPublishDate = item.year;

                final boolean hasDescription = itemDescription != null && itemDescription.length() > 0;
                final boolean hasItemPerformer = itemPerformer != null && itemPerformer.length() > 0;
                final boolean hasPublishDate = itemPublishDate != null && itemPublishDate.length() > 0;

                // Album, artist and year are joined with ", " inside parentheses; only non-empty
                // values are included, and with none of them no parentheses are added.
                text = itemTitle;
                if (hasDescription || hasItemPerformer || hasPublishDate) {
                    text += " (";

                    if (hasDescription) {
                        text += itemDescription;
                        if (hasItemPerformer) {
                            text += ", " + itemPerformer;
                        }
                        if (hasPublishDate) {
                            text += ", " + itemPublishDate;
                        }
                    } else {
                        if (hasItemPerformer) {
                            text += itemPerformer;
                            if (hasPublishDate) {
                                text += ", " + itemPublishDate;
                            }
                        } else {
                            if (hasPublishDate) {
                                text += itemPublishDate;
                            }
                        }
                    }

                    text += ")";
                }

                // Remote items add their uri after a space so the shared text points at the
                // source.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, a non-empty uri stands in for the whole description.
                final String itemPath = item.uri;
                if (itemPath != null && itemPath.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every path, including an empty description, is wrapped in the listening_to format.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * With the menu item available the action view is expanded now and no deferral is kept;
     * otherwise startProgressWhenReady is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean invalidate = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            invalidate = false;
        }
        this.startProgressWhenReady = invalidate;
    }

    /**
     * Also clears any deferred request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * does not hold this playlist everything is reset to zero and "no track"; otherwise it reads
     * the duration and position, starts the progress loop if playing, and installs the seek
     * listener.
     */
    private void refreshControls() {
        // Get SeekBar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Reset path: the seek bar is disabled, blinking stops and the list redraws so no row
            // shows as playing.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                // This playlist isn't the one that's playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seeking is enabled only when the service holds this playlist.
            this.seekBar.setEnabled(true);

            // Start the progress updater.
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress values are positions in the
                // same unit.
                final int duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);

                // Only update the title if we don't have it yet.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    // The title is replaced only when its view is unresolved, there is no status
                    // text yet, or it still shows the no_track placeholder, so a newer broadcast
                    // title is not overwritten.
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                // A position of -1 shows as 0 and "0:00".
                final int currentPosition = this.audioService.getPosition();
                String timeText = null;
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                // A duration of -1 leaves the total time at "0:00".
                final int maxDuration = this.audioService.getDuration();
                timeText = "0:00";
                if (maxDuration != -1) {
                    timeText = TimeFormatter.format(maxDuration);
                }
                setTotalTime(timeText);

                // One delayed run starts the progress loop, which then reschedules itself while
                // playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Not playing. Put seek bar at zero for now...
                this.seekBar.setProgress(0);
            }

            // User drags seek the service only when it holds this playlist, while the time label
            // follows the thumb either way; programmatic progress changes are ignored through the
            // fromUser check.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio102623.this.audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            Audio102623.this.audioService.seekTo(progress);
                        }
                        Audio102623.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                    // Do nothing.
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // Do nothing.
                }
            });

            // See if we need to show the play or pause button.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service holds this playlist; in every
     * other case play is shown. The two buttons are always set to opposite visibility.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            // Only show pause if the audio service is playing the current playlist.
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink timer that toggles the current-time label while paused.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The label is forced back to VISIBLE because the timer may have stopped on an invisible tick.
     */
    private void stopBlink() {
        // Don't leave the widget in an invisible state.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view silently skips the update.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup; the blink runnable also uses this cached view.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Scrolls the list back to the "listIndex" row saved by saveScrollPosition, or to row 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        int firstVisibleItem = 0;

        // Scroll to the right position in the list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleItem =
                    prefs.getInt("listIndex", firstVisibleItem);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result to the JSON file. The seed playlist passed through setLoadedPlaylist carries the name
     * and current modes; completion arrives as a PLAYLIST_EXPANDED broadcast, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        // Use the Audio102623_PlaylistManager service to expand the playlist and save off the results.
        final Intent intent =
                new Intent("com.EltaLio.Audio102623.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio102623_PlaylistManager.class);
        // The seed uses the same name as the directly built playlist in onCreate.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102623/playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed is handed over through the manager's static slot, since the intent extras carry
        // only resource ids and file settings.
        Audio102623_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102623_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102623_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102623_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102623_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                "Audio102623_playlist.json");
        // The expanded result is written to the JSON file so the next start can load it instead of
        // expanding again.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show a "loading" animation.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file; maxAgeMillis is passed as the allowed age. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Use the PlaylistManager service to load the saved playlist.
        final Intent intent =
                new Intent("com.EltaLio.Audio102623.PlaylistManager.action.LOAD", null, this,
                        Audio102623_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                "Audio102623_playlist.json");
        // Values used here are 0 and ONE_DAY, 86400000 ms.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches or updates the list adapter with the current playlist, restores the scroll
     * position, then applies a pending autoplay or reload if the service is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and menu listener; later
        // calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio102623));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll is restored after the playlist is set so the saved row index refers to the
        // new content.
        restoreScrollPosition();

        // Start playback if requested and the audio service is idle
        // or holding a different playlist.
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a paused track from this playlist is not restarted; the request is then cleared.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsAudioServiceList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameAsAudioServiceList)) {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = SELECT_NOTHING;
            } else {
                // Without autoplay or a reload request there is nothing to start, and
                // reloadPending is left as is.
                if (!this.reloadPending) {
                    return;
                }

                boolean sameAsAudioServiceList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameAsAudioServiceList)) {
                    playTrack(0);
                }
            }

            // Reached only with a playlist and service; the reload request is consumed whether or
            // not a track was started.
            this.reloadPending = false;
        }
    }

    /**
     * Matches a freshly loaded playlist to the one the service holds. If they are the same
     * playlist but not equal, the new one takes the track the service is on, and it inherits the
     * service's player state. The new playlist is then always handed to the service.
     */
    private void syncWithServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                // Equal playlists need no index transfer; only the player state is copied.
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist keeps its own index and is not handed to the service on
                    // this path.
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track the audio service is on.
                    int desiredTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the item the
                    // service reports as current; otherwise that item is searched for in the new
                    // playlist.
                    if (desiredTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(desiredTrack),
                                    this.audioService.getCurrentItem())) {
                        final AudioItem audioServiceItem = this.audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            // Search first by item, then by uri. Example: an item whose metadata
                            // changed on reload but kept its uri is still found by the second
                            // lookup.
                            desiredTrack = playlist.indexOf(audioServiceItem);
                            if (desiredTrack == -1) {
                                // Make one more attempt to find it by URL.
                                desiredTrack = playlist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            desiredTrack = -1;
                        }
                    }

                    if (playlist.isValidIndex(desiredTrack)) {
                        playlist.setCurrentIndex(desiredTrack);
                    }
                }
                // The player state is copied so the list can mark the playing or paused row.
                playlist.playerState = this.audioService.getState();
            }
            // startPosition 0 means playback is not resumed from a stored offset by this handover.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces ours while keeping
     * the current modes, is synced with the service and shown; a failed load triggers expansion;
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced, comparing the service's playlist with
                // the old one: the service is updated when it holds no playlist or the same one,
                // and left alone while it plays another.
                boolean updateServicePlaylist = true;
                if (Audio102623.this.audioService == null ||
                        Audio102623.this.audioService.getPlaylist() != null &&
                        !Audio102623.this.audioService.getPlaylist().isSamePlaylist(Audio102623.this.playlist)) {
                    updateServicePlaylist = false;
                }

                // Modes are captured before replacement so the user's current choice overrides
                // whatever the loaded file carries.
                final Playlist.RepeatMode existingRepeat = getRepeatMode();
                final Playlist.ShuffleMode existingShuffle = getShuffleMode();

                final Playlist newPlaylist =
                        Audio102623_PlaylistManager.getLoadedPlaylist();
                // A null result leaves the current playlist and controls unchanged.
                if (newPlaylist != null) {
                    Audio102623.this.playlist = newPlaylist;
                    Audio102623.this.playlist.repeatMode = existingRepeat;
                    Audio102623.this.playlist.shuffleMode = existingShuffle;

                    syncWithServicePlaylist(Audio102623.this.playlist);

                    refreshAdapter();

                    Audio102623.this.updateShuffleIcon(getShuffleMode());
                    Audio102623.this.updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // updateServicePlaylist is true only with a bound service, so audioService is
                    // non-null here.
                    if (updateServicePlaylist) {
                        Audio102623.this.audioService.setPlaylist(Audio102623.this.playlist);
                        Audio102623.this.audioService.startPosition = 0;
                    }

                    // Controls are refreshed after the service has the new playlist, so
                    // isPlayingThisPlaylist sees the updated pair.
                    refreshControls();

                    if (Audio102623.this.audioService != null && isPlayingThisPlaylist() &&
                            Audio102623.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The loading failed, so we need to expand.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as the loaded branch, also made before our playlist is
                // replaced.
                boolean updateServicePlaylist = true;
                if (Audio102623.this.audioService == null ||
                        Audio102623.this.audioService.getPlaylist() != null &&
                        !Audio102623.this.audioService.getPlaylist().isSamePlaylist(Audio102623.this.playlist)) {
                    updateServicePlaylist = false;
                }

                final Playlist.RepeatMode existingRepeat = getRepeatMode();
                final Playlist.ShuffleMode existingShuffle = getShuffleMode();

                final Playlist newPlaylist =
                        Audio102623_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio102623.this.playlist = newPlaylist;
                    Audio102623.this.playlist.repeatMode = existingRepeat;
                    Audio102623.this.playlist.shuffleMode = existingShuffle;

                    syncWithServicePlaylist(Audio102623.this.playlist);

                    refreshAdapter();

                    Audio102623.this.updateShuffleIcon(getShuffleMode());
                    Audio102623.this.updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        Audio102623.this.audioService.setPlaylist(Audio102623.this.playlist);
                        Audio102623.this.audioService.startPosition = 0;
                    }
                }

                // Cancel the "loading" animation.
                stopRefreshAnimation();
            } else if (!"com.EltaLio.Audio102623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio102623.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws on an unknown
                // name. Only ERROR_EXPANDING needs action, turning off the spinner an expansion
                // started.
                final String status =
                        intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Turn off the "loading" spinner.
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
     * Passes our playlist through the manager's static slot and starts a SAVE to the JSON file;
     * the manager reads it from there, not from the intent.
     */
    private void savePlaylist() {
        // Use the Audio102623_PlaylistManager to save the playlist.
        final Intent intent =
                new Intent("com.EltaLio.Audio102623.PlaylistManager.action.SAVE", null, this,
                        Audio102623_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102623_playlist.json");
        Audio102623_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * holds another playlist, so another screen's playback does not move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Only act on broadcasts for the playlist this screen shows.
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state.
                final String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");

                final int playerType = intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlayerState constant; valueOf throws on null or an
                // unknown name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset to 0.
                        Audio102623.this.seekBar =
                                Audio102623.this.seekBar == null ?
                                        (SeekBar) findViewById(R.id.seekbar)
                                                : Audio102623.this.seekBar;
                        if (Audio102623.this.seekBar != null) {
                            Audio102623.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // A real title is cleared on stop, while the no_track placeholder is left
                        // showing.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing counts as playing for the buttons, so pause is offered while the
                    // track loads.
                    case Preparing:
                        if (Audio102623.this.audioService != null) {
                            setTrackTitle(Audio102623.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();
                        if (Audio102623.this.seekBar != null) {
                            Audio102623.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Refresh the list so that our button images are updated.
                final RecyclerView.Adapter adapter = Audio102623.this.recyclerView.getAdapter();
                // Every state change redraws the list so the per-row play and pause images follow
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Set progress bar.
                if (Audio102623.this.seekBar != null) {
                    // A missing position extra moves the bar and label to 0.
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.EltaLio.extra.SEEK_POSITION", 0);
                    Audio102623.this.seekBar.setProgress(seekPosition);
                    Audio102623.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the song title.
                String value =
                        intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped and a real title is showing is replaced by
                // an empty title, matching the Stopped handling.
                if (value != null && value.length() != 0) {
                    if (Audio102623.this.audioService != null &&
                            Audio102623.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                } else {
                    value = getString(R.string.no_track);
                }
                setTrackTitle(value);
            } else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EltaLio.broadcast.ERROR".equals(action)) {
                // The TRACK_CHANGED action is accepted by the filter but needs no handling here;
                // error messages replace the title when present.
                final String errorMessage =
                        intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing, then redraws the list on the main thread if any record
     * changed. The activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio102623 activity;

        @Override
        protected void onCancelled() {
            // Nothing to do.
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // The playlist is captured once for the null check; the loops read it again through
            // the activity.
            final Playlist playlist = this.activity.playlist;
            boolean itemChanged = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                // Update the cache status of each item in the current playlist.
                final boolean wifiRequired = NetworkState.isWifi();
                // Network state is read once per pass; queued downloads start only when connected.
                final boolean networkAvailable = NetworkState.isConnected();

                if (this.activity.audioService != null) {
                    // playerActive is true when the service holds this playlist; only then is its
                    // current item compared against each row.
                    final boolean playerActive =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in as the comparison item when the service plays
                    // another playlist.
                    final AudioItem currentItem = playerActive
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = this.activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling from onStop ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem iterItem = this.activity.playlist.getItem(i);
                        if (iterItem != null) {
                            final String iterPath = iterItem.uri;
                            final boolean isCurrentItem = iterItem.matches(currentItem);

                            // Items with no cache record skip the file checks and only get the
                            // play-state update below.
                            if (this.activity.audioCacheService.hasItem(iterPath)) {
                                final CacheItem iterCacheItem =
                                        this.activity.audioCacheService.getItem(iterPath);
                                // The downloaded flag is kept only when wifiRequired is true and
                                // the cache file exists; in any other case it is cleared.
                                if (iterCacheItem.downloaded) {
                                    if (!(wifiRequired &&
                                            this.activity.cacheFileExists(iterCacheItem.fileName))) {
                                        // The cache file is gone.
                                        this.activity.audioCacheService.setItemDownloaded(iterPath, false);
                                        itemChanged = true;
                                    }
                                } else if (iterCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // becomes downloaded under the same condition, or is reset to
                                    // NONE otherwise.
                                    if (wifiRequired &&
                                            this.activity.cacheFileExists(iterCacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(iterPath, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(iterPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                // The state is read from the record fetched above, so changes made
                                // through the service in this iteration are not reflected in it.
                                final CacheItem.CacheState iterState = iterCacheItem.state;
                                // Queued, downloadable, non-stream items start downloading when
                                // the network is up.
                                if (networkAvailable && iterState == CacheItem.CacheState.QUEUED) {
                                    if (iterItem.isDownloadable() && !iterItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(iterItem.uri);
                                    }
                                } else if ((iterState == CacheItem.CacheState.PLAYING ||
                                        iterState == CacheItem.CacheState.STREAMING) &&
                                        (!playerActive || !isCurrentItem)) {
                                    // A record left PLAYING or STREAMING for an item that is not
                                    // the service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(iterPath,
                                            CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // Show the current state of the item being played.
                            if (playerActive && isCurrentItem) {
                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                final CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When neither playing nor paused, the item's record is left
                                    // as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(iterPath, playState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded flags and DOWNLOADED states are
                    // reconciled; play states are not touched.
                    final int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem iterItem = this.activity.playlist.getItem(i);
                        if (iterItem != null) {
                            final String iterPath = iterItem.uri;
                            if (this.activity.audioCacheService.hasItem(iterPath)) {
                                final CacheItem iterCacheItem =
                                        this.activity.audioCacheService.getItem(iterPath);
                                // A downloaded record whose condition holds is skipped without
                                // counting as a change; otherwise its flag is cleared.
                                if (iterCacheItem.downloaded) {
                                    if (wifiRequired &&
                                            this.activity.cacheFileExists(iterCacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(iterPath, false);
                                } else {
                                    // Records neither downloaded nor DOWNLOADED are skipped; the
                                    // others are set downloaded or reset to NONE.
                                    if (iterCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiRequired &&
                                            this.activity.cacheFileExists(iterCacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(iterPath, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(iterPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            return itemChanged;
        }

        /**
         * Runs on the main thread after the pass; a cancelled task or an unchanged cache leaves
         * the list alone.
         */
        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns a boolean, which arrives here boxed as a Boolean.
            final Boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged && this.activity.recyclerView != null) {
                // Refresh the list so that our button images are updated.
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose resolved path exists on
     * disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Selects the track in our playlist, hands the playlist to the service and sends a play intent
     * for that index. Nothing is sent when the adapter has no item at the index or the service is
     * not bound.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the index must be valid in the list as displayed.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            // Do this in case we haven't already
            this.audioService.setPlaylist(this.playlist);

            this.audioService.startPosition = 0;

            this.audioService.setAutoPlay(false);

            final Intent intent =
                    new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the view makes refreshControls treat the title as unresolved and take the
            // service's now-playing text.
            this.trackTitleView = null;

            // If the connection dropped, the play intent is reused to bind again; otherwise the
            // controls are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Final step of every detail fetch that has data or an empty result. It clears the fetch
     * state, then, on the handler's thread, removes the progress dialog, fills the track info
     * fields from the item and optional stream metadata, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting keeps the dialog calls on the handler's thread, whichever thread the fetch
            // result arrived on.
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // Store the values.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Reached only with real metadata: it adds the song title and builds the
                        // stream-status lines.
                        String shoutcast;

                        // The platform line separator is used, "\n" on Android.
                        String lineSep = System.getProperty("line.separator");

                        // Save off various stuff to show in the info screen.
                        Audio102623.this.trackInfoTitle = item.title;
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio102623.this.trackInfoTitle +=
                                    lineSep + lineSep +
                                    metadata.getSongTitle();
                        }

                        // Status 0 reads as offline and any other value as online, followed by
                        // lines for current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast +=
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast +=
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                        Audio102623.this.trackInfoShoutcast = shoutcast;
                    } else {
                        Audio102623.this.trackInfoTitle = item.title;
                        Audio102623.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    Audio102623.this.trackInfoArtist = "";
                    Audio102623.this.trackInfoAlbum = "";
                    Audio102623.this.trackInfoYear = "";
                    Audio102623.this.trackInfoDescription =
                            item.description;
                    // A new track's info always opens scrolled to the top.
                    Audio102623.this.trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the view instead
                    // of leaving it blank.
                    Audio102623.this.showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the string is non-null and differs from the last stored failing HTML; a null
     * argument gives false.
     */
    private boolean hasNewBadHtml(final String html) {
        boolean isBad = html != null && !html.equals(this.lastBadHtml);
        return isBad;
    }

    /**
     * Connects the stream downloader to showTrackInfo for one item; success and failure both end
     * with the info dialog.
     */
    final class TrackDownloadListener implements TrackInfoListener {
        final Audio102623 audio;
        final AudioItem item;

        TrackDownloadListener(Audio102623 audio, AudioItem item) {
            this.audio = audio;
            this.item = item ;
        }
        /**
         * Forwards the downloaded metadata unchanged, with the item captured at construction.
         */
        @Override
        public final void onTrackInfo(TrackInfo metadata) {
        	audio.showTrackInfo(item, metadata);
        }
        @Override
        public final void onError(String html, int status) {
        	// Only statuses -3 and -1 keep the returned HTML; the track is then shown without its info.
        	if (status == -3 || status == -1) {
            	audio.lastBadHtml = html;
        	}
        	// Passing null sends showTrackInfo down its no-metadata branch, so the dialog shows
        	// the item's own title and description with an empty stream section.
        	onTrackInfo(null);
        }

    }

    /**
     * Fallback when an asset cannot be opened: shows the track info dialog with only the item's
     * title and description, with the same field resets as showTrackInfo's no-metadata branch.
     */
    final class TrackInfoFallbackTask implements Runnable {
        final Audio102623 audio;
        private final AudioItem item; 
        TrackInfoFallbackTask(Audio102623 audio, AudioItem item) {
            super();
            this.audio = audio;
    		this.item = item;
        }
        /**
         * Runs on the handler; it removes the progress dialog and clears the fetch state before
         * showing dialog 2.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.trackInfoTitle = item.title; 
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item: it removes the progress dialog and
     * shows a toast instead of the info dialog.
     */
    final class TrackInfoErrorTask implements Runnable {
        final Audio102623 audio;

        TrackInfoErrorTask(Audio102623 audio) {
            this.audio = audio;
        }
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(
                    audio, 
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
