package com.EltaLio;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; updateAdapter passes this instance three times to
 * the PlaylistAdapter constructor.
 */
public class Audio102621 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Preference filenames and keys
    private static final String PREF_FILENAME_PREFIX = "com.EltaLio.AudioActivity";
    /**
     * The value stored under this key is a ShuffleMode constant name, written by setShuffleMode
     * and parsed back with valueOf in loadSavedShuffleMode; a stored text that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds a RepeatMode constant name written by setRepeatMode; loadSavedRepeatMode reads it with
     * OFF as the default when the key is absent.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    private static boolean autoStartEnabled = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * queries it with the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Our AudioService object
    private AudioService audioService;
    /**
     * onStart binds only while both serviceBound and serviceBinding are false; serviceBound turns
     * true in onServiceConnected and false on disconnect or after unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart and playTrack, so a second onStart does not bind
     * again while a connection is still pending; onStop resets it together with serviceBound after
     * unbinding.
     */
    private boolean serviceBinding = false;
    // Our AudioCacheService object
    private AudioCacheService cacheService;
    /**
     * Follows the cacheConnection state; on disconnect cacheService keeps its last reference while
     * cacheSession is cleared.
     */
    private boolean cacheBound;
    // Our CacheRequest object
    private CacheRequest cacheSession;
    // Current playlist
    private Playlist playlist;
    /**
     * A running cache synchronization task, cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared in onStop and looked up again by refreshPlayerUi and by the Stopped broadcast
     * handler; progressUpdater and the POSITION_CHANGED handler do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause share one place in the controls: when both exist, updatePlayPauseButtons
     * shows exactly one of them, pause only while this activity's playlist is the one playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Background color of the music controls
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver, and both share
     * actions pass it to ThemeResolver.getAppName for the fallback share text.
     */
    int themeId = -1;

    // Sound type request and track index kept while a permission is requested
    private int pendingPermissionRequest = -1;
    /**
     * Both fields use -1 for nothing pending. pendingPermissionRequest holds one of the sound
     * group constants 1, 2 or 3 and pendingTrackIndex the playlist index; together they survive
     * the trip through the write-settings screen and the storage permission dialog and are cleared
     * once a result arrives.
     */
    private int pendingTrackIndex = -1;

    // Player type read from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Reused toast for status messages, and the current track title text
    private Toast toast = null;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing; it is
     * saved across recreation, and several handlers compare it with the no_track string before
     * deciding whether to replace the title.
     */
    private String statusText;

    /**
     * Both colors are overwritten by applyColorTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the muted swatch color; updateRepeatIcon and
     * updateShuffleIcon tint the mode indicators with them.
     */
    private int accentColor = -536870913;
    /**
     * mutedColor is assigned on every applyColorTheme call, while accentColor keeps this initial
     * value if the -1 path finds no toolbar theme attribute.
     */
    private int mutedColor = -536870913;

    // Flags set if set-sound-settings allowed for this activity
    private boolean ringtoneAllowed = false;
    /**
     * These three flags gate both adding the sound entries in onCreateItemContextMenu and acting
     * on them in onContextItemSelected, so a selection arriving for a disabled sound type does
     * nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Flags set to enable share button/menu item
    private boolean shareEnabled = true;
    /**
     * shareEnabled controls the share entry in the row context menu; showShareInMenu decides
     * whether the toolbar share item is pinned as an action or removed from the options menu.
     */
    private boolean showShareInMenu = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Event name for analytics events.
    private static String getAnalyticsEventName() {
        // Lowercasing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Broadcast receivers for intents broadcast by our AudioService,
    // the set ringtone service and the playlist manager.
    private AudioServiceReceiver audioReceiver;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a non-null
     * receiver field means that receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receivers registered through LocalBroadcastManager receive only intents sent through it
     * within this app's process; all three receivers here use it.
     */
    private LocalBroadcastManager broadcastManager;

    // Context menu groups (the sound groups are also used as permission request codes)
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * The ringtone, notification and alarm group values also serve as permission request codes:
     * applySoundSetting passes the group as the request code and onRequestPermissionsResult
     * switches on it. Every entry added in onCreateItemContextMenu uses the track index as its
     * item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected like the others, with the menu item
     * id read back as the playlist index.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_LATER = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_LOCAL = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_SET_UNPLAYED = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Last known display rotation
    private int lastRotation = -1;

    // We can specify the track for automatic play in onCreate
    private int autoPlayIndex = -1;

    // Set when a non-configuration instance is retained, cleared in onPause
    private boolean retainingInstance;
    // Set to play the first track once the service and adapter are ready
    private boolean refreshPending;
    // Flag set if the activity has an auto-expanding playlist
    private boolean playlistExpandable;
    // Flags to track UI requests. The refresh animation status only really
    // matters if refreshMenuItem is null when onCreateOptionsMenu is called.
    private boolean refreshAnimating;
    /**
     * True only when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
     * then, and the flag survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    // Save the Refresh menu item, if present, to start and stop animation.
    private MenuItem refreshMenuItem;
    /**
     * updateAdapter installs the adapter; several methods cast getAdapter() to PlaylistAdapter, so
     * the adapter must stay of that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Dialog(s)
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills fields only while it is set, onSaveInstanceState saves the scroll position only then,
     * and onCreate loads the playlist with age limit 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched; non-null while the progress dialog is up. It is
     * saved as a parcelable, and a non-null restored value counts as a fetch in progress in
     * onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the fetch with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose statistics came back empty, so differsFromLastBad
     * skips another download for it; volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved while the dialog is showing
     * and reset to 0 by showTrackInfo, so a newly shown track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's texts. onPrepareDialog shows a section only when its text is non-null and
     * non-empty; an empty title is replaced with the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Reposts itself one second later while the service reports playing, so it updates once per
     * second and ends on its own when playback stops or the seek bar is gone. A position of -1
     * sets progress -1 and shows 0:00 as the time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Update the seekbar again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; a null result leaves
            // audioService null, which the later steps in this method test for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI refresh runs before the playlist sync below, so it compares the service
            // against the activity's playlist as it was before the sync.
            refreshPlayerUi();

            // If the service is paused on our playlist, start blinking the current time.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused service on this playlist starts the current-time blink, matching what
                // the Paused broadcast does.
                if (blinkTimer != null) blinkTimer.start();
            }

            // Skipped while playlist is null, for example while an expandable playlist is still
            // loading; updateAdapter then handles the pending auto-play once the load broadcast
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Use the service's instance if it holds the same playlist.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Adopting the service's instance makes both sides hold one object, so
                        // current-index and order changes made by either are visible to the other.
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    // Replace empty playlist with current playlist.
                    audioService.setPlaylist(playlist);
                    // A service with no playlist or an empty one receives the activity's playlist,
                    // so later play requests refer to this list.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The track from the launch intent plays only if the service is stopped, or paused
                // on a different playlist, so playback already under way is not restarted. The
                // index is cleared either way so it runs once; updateAdapter holds the same check
                // for when the playlist arrives after the connection.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Unlike the matching branch in updateAdapter, this one plays track 0 without
                    // checking the player state.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update play-mode icons
            updateShuffleIcon(getShuffleMode());
            // The icons are updated after the playlist sync because getShuffleMode and
            // getRepeatMode fall back to the playlist, then the service, when no saved preference
            // is available.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so null checks on
            // it still pass after the connection drops.
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService when a connection to AudioCacheService is made; the download, cancel,
     * delete and cache-state actions call it directly while it is set, and several fall back to
     * service intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, with the shared cache file name first and
            // this activity's own cache file name second.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is dropped together with the flag, while cacheService keeps its
            // reference.
            cacheSession = null;
        }
    };

    /**
     * A Handler built with no arguments attaches to the looper of the thread creating the
     * activity, the main thread, so runnables posted to it from task callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Toggles the currentTimeView visibility while the player is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the time when blinkVisible is true and then flips the flag, so consecutive
                // runs alternate between visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink run hides the current time.
     */
    private boolean blinkVisible = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102621_activity_title);

        // The music controls are inflated from a stub; if the layout has no stub, the buttons
        // below are looked up directly and any that are missing stay null.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The id NO_ID keeps the stub's own id for the inflated layout, so R.id.music_controls
            // still finds the controls.
            stub.setInflatedId(View.NO_ID);
            // Inflation replaces the stub in the view hierarchy with the controls layout.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and each one found routes clicks to
        // onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // audio_main must contain the recycler view; it is dereferenced on the next line without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that the list's own size does not depend on its adapter contents, which lets
        // RecyclerView skip a relayout of its parent when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the -1 check keeps a value that is already set.
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        // Restore saved UI state
        boolean gettingInfo = false;
        // Restores the keys written in onSaveInstanceState; a missing key yields null or false,
        // and TrackInfoScrollY defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored item means a track info fetch was interrupted by the recreation; this
            // changes the age limit passed to loadPlaylist below.
            gettingInfo = trackInfoItem != null;
            statusText = savedInstanceState
                    .getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once both the playlist and the service are
            // available; -1 means no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the playlist manager is already loading or expanding, the activity sends no new
        // request and waits for its broadcast.
        boolean playlistManagerBusy = Audio102621_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistManagerBusy) {

            // Check if the activity has an auto-expanding playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102621_track_types,
                    R.array.Audio102621_track_files);
            // An expandable playlist is loaded from its file by the playlist manager. With the
            // info dialog showing or its fetch pending the age limit is 0, otherwise 86400000 ms,
            // which is 24 hours; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            if (playlistExpandable) {
                // Show refresh
                needRefreshAction = true;
                // Load the current playlist, adapter will be updated by broadcast receiver
                loadPlaylist(showingTrackInfo || gettingInfo ? 0L : 86400000L);
            } else {
                // A fixed playlist is built straight from the resource arrays and shown at once;
                // it has the same name and owner class as the playlist expandPlaylist builds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102621/playlist_56";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Audio102621_track_files, R.array.Audio102621_track_titles,
                                R.array.Audio102621_track_descriptions, R.array.Audio102621_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences here; playlist is
                // still null, so the service or the defaults are used only if no preferences file
                // is returned.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // updateAdapter creates the adapter and, if the service is already connected,
                // starts any pending auto-play.
                updateAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here; after recreation the
                // restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102621_track_types, R.array.Audio102621_track_files);
            }
            // startRefreshAnimation queues the animation when the menu does not exist yet, and
            // onCreateOptionsMenu replays it.
            if (Audio102621_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation; lastRotation stays -1 if no display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyColorTheme to take the text color of the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no vibrant swatch color, and the controls keep their background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // The muted swatch color becomes the accent color; if it is -1, applyColorTheme falls back
        // to the toolbar theme's text color, as in onCreate.
        applyColorTheme(mutedColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress; when absent, getParcelable in onCreate yields
        // null and gettingInfo stays false.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is left
        // out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is torn down for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playlist state every time the activity leaves the
        // foreground, so restoreListPosition finds a recent value.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconciled on restart. EXPANDED status starts a new
        // expansion and returns, SAVED reloads the file with the 24 hour age limit, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio102621_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Code 50 is the request code requestWriteSettings passes to startActivityForResult.
            // With the permission now granted, the pending request continues to the storage
            // permission step in applySoundSetting; without it, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applySoundSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the sound group constants passed by applySoundSetting: group 1 maps
        // to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. An empty or denied result
        // skips the action.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every permission result, including codes handed to the
        // base class, and only after startSetRingtone has read the index.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position; it is replaced whenever this dialog is created
                // again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both the OK button and cancelling clear the flag, so later saves
                                // and dialog preparations treat the info dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                // Indeterminate progress dialog shown while the track info task runs;
                // showTrackInfo removes it when a result arrives.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch with interruption and removes the dialog so
                        // the next showDialog builds a fresh one; without a running task the
                        // dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time showDialog displays a dialog. For the info dialog every optional section
        // follows one pattern: heading, divider and text become visible with a non-empty value and
        // are set to GONE, taking no space, otherwise.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            String value = null;
            View caption = null;
            View divider = null;
            TextView textView = null;

            // Title
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the track_has_no_title string instead of blank text.
                value = getString(com.EltaLio.R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    value = trackInfoTitle;
                textView.setText(value);
            }

            // Artist name
            caption = trackInfoView.findViewById(
                    com.EltaLio.R.id.artist_heading);
            divider = trackInfoView.findViewById(
                    com.EltaLio.R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (caption != null)
                    caption.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (caption != null)
                    caption.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Album name
            caption = trackInfoView.findViewById(
                    com.EltaLio.R.id.album_heading);
            divider = trackInfoView.findViewById(
                    com.EltaLio.R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (caption != null)
                    caption.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (caption != null)
                    caption.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Year
            caption = trackInfoView.findViewById(
                    com.EltaLio.R.id.year_heading);
            divider = trackInfoView.findViewById(
                    com.EltaLio.R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (caption != null)
                    caption.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (caption != null)
                    caption.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Stream statistics
            caption = trackInfoView.findViewById(
                    com.EltaLio.R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(
                    com.EltaLio.R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (caption != null)
                    caption.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (caption != null)
                    caption.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Description
            caption = trackInfoView.findViewById(
                    com.EltaLio.R.id.description_heading);
            divider = trackInfoView.findViewById(
                    com.EltaLio.R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(
                    com.EltaLio.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (caption != null)
                    caption.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(
                            com.EltaLio.R.id.scrollview);
                    if (sv != null) {
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; ScrollView clamps scrollTo to its content height, which before
                        // layout would still be the old one.
                        sv.post(new Runnable() {
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (caption != null)
                    caption.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog starts the fetch: onContextItemSelected sets trackInfoItem and
            // calls showDialog, and this branch picks a task by item kind.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get statistics only when their uri differs from the one recorded in
                // lastBadHtml; a recorded uri shows the basic info at once.
                if (item.type.isLiveStream()) {
                    // Stream statistics are only requested for a URL that did not fail last time.
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // A null result or the TrackMetadata.empty() instance counts as
                                // failure; the uri is then recorded in lastBadHtml so the next
                                // request for it skips the download.
                                if (result != null && result != TrackMetadata.empty()) {
                                    showTrackInfo(item, result);
                                } else {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        // Return here so the dialog stays up until onTrackInfo calls
                        // showTrackInfo, which removes it.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri last failed shows the title and description without a
                    // download.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, result);
                    }
                };

                // Packaged assets go to AssetInfoTask as an opened file descriptor.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        // Asset path, prefixed with the playlist folder if there is one.
                        String filename = item.uri;
                        // The asset path gets the playlist folder as a prefix when one is set:
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
                        // empty folder opens "a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset is missing; the fetch state is
                        // cleared and the basic info is shown through a posted runnable, after
                        // this preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Remaining items go to StreamInfoTask with their uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch; removing the dialog is posted so it happens
            // after showDialog has finished with it.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // Marks the bind as pending before the asynchronous bindService, whose connection
            // callback arrives later.
            serviceBinding = true;
            Intent startIntent = new Intent("com.EltaLio.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; binding alone does not
            // deliver the START action to the service's onStartCommand.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the BroadcastReceiver
        if (audioReceiver == null) {
            // Each receiver is created and registered only if none is registered already; onStop
            // unregisters all three and sets them to null, so every start registers a fresh set.
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Initialize the Ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Initialize the playlist receiver
        if (playlistReceiver == null) {
            // Actions sent by this activity's playlist manager: loaded, not loaded, saved,
            // expanded and error results.
            IntentFilter filter = new IntentFilter(
                    "com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // onStop does not clear audioService, so after a restart this first shows the state from
        // the earlier binding until onServiceConnected refreshes again; on the first start it
        // shows the no-track state.
        refreshPlayerUi();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending info fetch and releases the service reference and the blink timer
        // before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio102621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cacheTask, if any
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinds only when connected; both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        // The cached views are looked up again on the next update after the activity restarts.
        seekBar = null;

        // Stops the refresh animation and clears its queued flag.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the ad load into the same layout as onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102621_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Handle play/pause/stop/prev/next/shuffle/repeat clicks
     */
    @Override
    public void onClick(View view) {
        // A null view is dropped; otherwise the action is chosen by the view id.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Without a bound service the click does nothing. Play hands the activity's playlist
            // to the service, replacing whichever list it held, and starts at the playlist's
            // current index: with current index 3 the intent carries TRACK_INDEX 3, and without a
            // playlist it carries 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Set start position to 0
                audioService.startPosition = 0;
                Intent playIntent;
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                // Analytics values are computed but not reported.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent;
                // Pause, like play, is sent as a start command using the action name supplied by
                // the service.
                pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Let the service go to the previous track if it plays this playlist,
            // otherwise just move the playlist's current track.
            boolean isPlaylistActive = isPlaylistActive();
            // A true isPlaylistActive result guarantees that audioService is non-null here.
            if (isPlaylistActive) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Without an active service, previous and next only move the playlist's
                    // current index, and the adapter is notified so the rows redraw.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Let the service go to the next track if it plays this playlist,
            // otherwise just move the playlist's current track.
            boolean isPlaylistActive = isPlaylistActive();
            if (isPlaylistActive) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.EltaLio.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.EltaLio.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // showing a toast that names the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.EltaLio.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.EltaLio.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.EltaLio.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are dropped.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Receives state, position, now playing text and error broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback of another playlist does not change these controls.
            boolean isPlaylistActive = isPlaylistActive();

            if (!isPlaylistActive)
                return;

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be an exact PlayerState constant name; an
                // unknown name throws IllegalArgumentException and a missing one
                // NullPointerException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                // Preparing takes the title from the service, resets the position display and
                // shows the pause button ahead of playback.
                if (playerState == AudioService.PlayerState.Preparing) {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                } else if (playerState == AudioService.PlayerState.Playing) {
                    // Playing runs the full refresh, which also restarts the once-per-second
                    // progress updates.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                } else if (playerState == AudioService.PlayerState.Paused) {
                    // Paused shows the play button and starts the blink.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) blinkTimer.start();
                } else if (playerState == AudioService.PlayerState.Stopped) {
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    // Reset the seekbar to the start.
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // Clear the track title unless it already shows "no track".
                    if (statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false) {
                        // An existing no_track title is kept; any other title is blanked.
                        setTrackTitle("");
                    }
                }
                // The adapter is notified after every state change so the rows redraw with the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.EltaLio.extra.SEEK_POSITION", 0);
                    // The broadcast carries the position; with no extra it falls back to 0.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text is blanked while the
                // service is stopped unless the current title reads no_track: stopped with title
                // "Song" gives "", while stopped with title no_track keeps the new text.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Keep the title empty while stopped.
                    AudioService.PlayerState state = audioService.getState();
                    if (AudioService.PlayerState.Stopped == state && statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (status != null) {
                    // Error messages replace the title text; a missing message leaves it
                    // unchanged.
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncService is true when the service is bound and holds no playlist or the same
            // playlist as the activity, and false when unbound or holding another list; it is
            // computed before playlist is replaced below.
            if ("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or already plays this one.
                boolean syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist replaces the activity's but takes the shuffle and
                // repeat modes read just before, so the loaded list carries the modes the activity
                // already uses.
                Playlist pl = Audio102621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist runs before updateAdapter, so any current index it sets
                    // is in place when the rows are bound.
                    mergeServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the updated playlist.
                    savePlaylist();
                    // After the immediate save, the service receives the list only when
                    // syncService allowed it.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        // Set start position to 0
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on our playlist, start blinking the current time.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When loading fails, expansion takes over, and its result arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is sent, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio102621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        // Set start position to 0
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102621.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            } else if ("com.EltaLio.Audio102621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs an exact PlaylistStatus name; of the statuses, only
                    // ERROR_EXPANDING ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Passes a newly loaded playlist to the service, moving its current track to the one the service plays.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service holds the activity's current playlist, no index reconciliation is
                // needed; if it holds a different playlist, the method returns without touching
                // the service.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old list's current index is kept only if its item is the one the service
                    // is playing; otherwise the index is searched in the new list by item, then by
                    // uri. Example: old index 4 points elsewhere while the service plays an item
                    // found at new index 2, so the new list's current index becomes 2.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Update the service playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareInMenu the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Show the share menu item on the toolbar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh animation requested
        // before the menu existed is replayed here through refreshAnimating; without the item,
        // refreshMenuItem is null and the animation calls only track the flag.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // returnVar marks actions handled here; items that leave it false, such as the shuffle
        // entries, are also passed to the base class.
        boolean returnVar = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnVar = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVar = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnVar = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnVar = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                returnVar = true;
                break;
            case R.id.share:
                // The share text comes from the service's now playing text when it has a track:
                // listening_to with the title, then a space and the uri for a remote item. Without
                // a service track, describeTrack describes the playlist's current item; with
                // nothing at all, listening_to gets the app name.
                String shareText = "";
                // Use the now playing text, or else the playlist's current track.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null
                            && currentTitle.length() > 0
                            && currentTitle.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Show default if still don't have a track name or description.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this,
                            themeId));
                }
                // ACTION_SEND with a text/plain type lets the system offer the apps that accept
                // plain text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                returnVar = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so restoreListPosition can return
                // to it when the expanded playlist is shown.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnVar = true;
                break;
            default:
                break;
        }
        return returnVar || super.onOptionsItemSelected(item);
    }

    /*
     * Checks the shuffle and repeat submenu items matching the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu is about to show;
        // the modes come from getShuffleMode and getRepeatMode, so the saved preferences decide.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeResourceId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeResourceId = R.id.shuffle_mode_off;
                else
                    modeResourceId = R.id.shuffle_mode_on;
                item = submenu.findItem(modeResourceId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeResourceId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own entries; any other mode keeps the off
                // entry.
                switch (mode) {
                    case ONE_TRACK:
                        modeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(modeResourceId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the row menu only for a valid index; each entry's item id is the index, which
        // onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as reported by hasPhoneService.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item id of -1 carries no track index and goes straight to the base class.
        if (id != -1) {
            int group = item.getGroupId();
            if (group == CONTEXT_MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Storing the item before showDialog lets onPrepareDialog start the fetch
                        // for it.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Each sound group acts only if its flag allows it. Without permission to
                    // change system settings the user first goes through requestWriteSettings;
                    // with it, applySoundSetting goes on to the storage permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applySoundSetting(CONTEXT_MENU_GROUP_RINGTONE, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundSetting(CONTEXT_MENU_GROUP_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundSetting(CONTEXT_MENU_GROUP_ALARM, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    Intent intent = null;
                    // Shares describeTrack's text for the chosen row, with the app name fallback;
                    // a missing item or playlist shows an error toast instead.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    // Show default if still don't have a track
                                    // name or description.
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this,
                                                    themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_NOW:
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(id);
                        if (itemAt != null && itemAt.isDownloadable()) {
                            // Downloads exclude live streams and items not marked downloadable.
                            if (!itemAt.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // distinct, since PendingIntent matching ignores extras and would
                                // otherwise return an earlier one.
                                int requestCode = IdGenerator.next();
                                // Download the file and play it once the download completes.
                                Playlist queue = playlist;
                                String title = itemAt.title;
                                // The PLAY intent carries the track index, the playlist id, the
                                // manager's action prefix and the title, so the service can start
                                // this track once the download completes.
                                Intent autoplayIntent = new Intent(
                                        "com.EltaLio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", id);
                                autoplayIntent.putExtra(
                                        "com.EltaLio.extra.PLAYER_TYPE", 0);
                                if (queue != null)
                                    autoplayIntent.putExtra(
                                            "com.EltaLio.extra.PLAYLIST_ID",
                                            queue.id);
                                autoplayIntent
                                        .putExtra(
                                                "com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio102621_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoplayIntent.putExtra("com.EltaLio.extra.TITLE", title);
                                }
                                // Intent that loads the playlist before playing.
                                Intent playlistIntent = Audio102621_PlaylistManager
                                        .createLoadIntent(
                                                this, "Audio102621_playlist.json");
                                // A second PendingIntent, with its own request code, asks the
                                // playlist manager to load the saved playlist file; it travels
                                // inside the play intent.
                                autoplayIntent.putExtra(
                                        "com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), playlistIntent, 0));
                                PendingIntent playItemIntent = PendingIntent
                                        .getService(this, requestCode,
                                                autoplayIntent, 0);
                                if (playItemIntent != null) {
                                    // A cache service reference gets the request directly;
                                    // otherwise a DOWNLOAD intent to AudioCacheService carries the
                                    // uri, the autoplay flag and the play intent.
                                    if (cacheService != null) {
                                        // Queue download with autoplay.
                                        cacheService
                                                .download(itemAt.uri, false,
                                                        true,
                                                        playItemIntent);
                                    } else {
                                        // Ask AudioCacheService to download and autoplay.
                                        Intent downloadIntent;
                                        downloadIntent = new Intent(
                                                "com.EltaLio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.EltaLio.extra.FROM_URI",
                                                itemAt.uri);
                                        downloadIntent.putExtra(
                                                "com.EltaLio.extra.AUTOPLAY",
                                                true);
                                        downloadIntent
                                                .putExtra(
                                                        "com.EltaLio.extra.AUTOPLAY_INTENT",
                                                        playItemIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            Audio102621.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_LATER:
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(id);
                        if (itemAt != null && itemAt.isDownloadable()) {
                            if (!itemAt.type.isLiveStream()) {
                                // Same routing as the immediate download, but without autoplay.
                                if (cacheService != null) {
                                    cacheService.downloadFile(itemAt.uri);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent(
                                            "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.EltaLio.extra.FROM_URI",
                                            itemAt.uri);
                                    // Download but don't autoplay.
                                    downloadIntent.putExtra(
                                            "com.EltaLio.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the cache service reference; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem itemAt = playlist.getItem(id);
                        if (itemAt != null) {
                            cacheService.cancelDownload(itemAt.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_STREAM:
                case CONTEXT_MENU_GROUP_PLAY_LOCAL:
                    // Both play groups start the chosen row through playTrack.
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_CACHE_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; otherwise no intent is sent.
                        boolean isCurrent = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        Intent cacheIntent = null;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            cacheIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                        }
                        if (cacheIntent != null)
                            startService(cacheIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        Intent cacheIntent = null;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            cacheIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                        }
                        if (cacheIntent != null)
                            startService(cacheIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE_SET_UNPLAYED:
                    if (audioService != null && playlist != null) {
                        // Resetting a row sets its stored size to 0 through the cache service; for
                        // the current track the service also seeks to 0. The rows are redrawn only
                        // when something was reset.
                        boolean isCurrent = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        boolean doNotify = false;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            doNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            doNotify = true;
                        }
                        if (doNotify) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(id);
                        if (itemAt != null) {
                            // Deletion goes to the cache service reference or, without it, to a
                            // DELETE intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(itemAt.uri);
                            } else {
                                Intent deleteIntent;
                                deleteIntent = new Intent(
                                        "com.EltaLio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.EltaLio.extra.FROM_URI",
                                        itemAt.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed to the base class; handled ones return true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the playlist manager to build and expand the playlist from the resource arrays and to
     * save it afterwards. A playlist built only from this activity's name, modes and owner becomes
     * the manager's current playlist before the intent is sent; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio102621_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102621/playlist_56";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102621_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102621_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102621_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102621_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102621_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                "Audio102621_playlist.json");
        // Save the updated playlist after expanding it.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        startRefreshAnimation();
    }

    // Creates or updates the RecyclerView adapter and starts any pending auto-play.
    private void updateAdapter() {
        // Called after the playlist changes; without the recycler view nothing happens.
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls swap its playlist instead of replacing the
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio102621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the saved scroll position after the data changes.
        restoreListPosition();

        // Start the requested track if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // Auto-play needs both the playlist and the service, so this check mirrors the one in
            // onServiceConnected and takes effect in whichever arrives second. It plays only when
            // the service is stopped, or paused on another playlist; a service playing, or paused
            // on this list, is left alone.
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                // refreshPending plays track 0 under the same stopped-or-paused-elsewhere
                // condition and is cleared either way.
                boolean isCurrentPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                boolean firstPlayerSync = audioService.isStopped();
                boolean secondPlayerSync = audioService.isPaused()
                        && !isCurrentPlaylist;
                if (firstPlayerSync || secondPlayerSync) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // The saved mode wins, then the playlist's, then the service's.
    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode falls back to SEQUENTIAL for a missing key, so the playlist and
        // service fallbacks run only if getPrefs returns null.
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, with OFF as the missing-key default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Returns the stored constant or SEQUENTIAL; a stored text matching no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        return null;
    }

    /**
     * Returns the stored constant or OFF; setRepeatMode writes the value with name(), so it parses
     * back.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        return null;
    }

    /**
     * A MODE_PRIVATE file named by the prefix alone, shared by the readers and writers of both
     * modes.
     */
    private SharedPreferences getPrefs() {
        String prefsName = PREF_FILENAME_PREFIX;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; listIndex defaults to 0,
        // which scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleIndex);
            }
        }
    }

    // Saves the list position and playlist state into this activity's Preferences.
    private void saveListState() {
        if (layoutManager != null) {
            // Only completely visible rows count, so a partly scrolled-off first row stores the
            // index of the row after it.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example in an empty list.
            // Position 0 is stored instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    // The playlist's player state name and its current index, -1 when none, are
                    // stored with the position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread before returning.
                    editor.commit();
                }
            }
        }
    }

    private boolean differsFromLastBad(String currentAddress) {
        // True only for a non-null uri differing from lastBadHtml: with lastBadHtml "x", "x" gives
        // false and "y" gives true, while a null uri always gives false and is never fetched.
        return currentAddress != null && !currentAddress.equals(lastBadHtml);
    }

    // Returns true if the AudioService has a playlist and the playlist is the
    // current one.
    private boolean isPlaylistActive() {
        // A true result guarantees audioService and playlist are both non-null, which callers rely
        // on before calling the service.
        boolean isPlaylistActive = audioService != null
                && playlist != null
                && playlist
                .isSamePlaylist(audioService.getPlaylist());
        return isPlaylistActive;
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M the write-settings permission is granted at install time,
        // so no check is needed; from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means external storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or with a null or empty name; otherwise checks for the
        // file at the path the service builds.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // The type and index are stored first, so the dialog callbacks and onActivityResult can
        // continue or clear them.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(com.EltaLio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package; the
                                // result returns to onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, like any other button value, drops the
                                // pending request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, so callers dispatch on the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and the service holds this playlist; every other case
        // shows play. Example: playing but on another playlist gives play visible and pause gone.
        boolean isThisPlaylistActive = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isThisPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        // Stopping needs both the timer and the view; the view is then made visible so a stop
        // mid-blink does not leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Leave the current time visible when not blinking.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Sets the accent color (or, for -1, the toolbar theme's text color) and its muted variant,
    // and applies them to the music controls.
    private void applyColorTheme(int accentColor) {
        // The parameter shadows the field, so the field is written through this. -1 takes the
        // toolbar theme's text color; any other value is used as given.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
                        toolbarThemeId));
            }
        } else {
            this.accentColor = accentColor;
        }
        // The muted color starts equal to the accent, then, when the toolbar theme attribute
        // resolves, becomes what ThemeUtils.getSecondaryColor returns for that theme and the
        // accent.
        this.mutedColor = this.accentColor;

        // If we have a toolbar theme, take the muted version of the accent color.
        int textColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColorId != 0) {
            textColorId = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, textColorId),
                    this.accentColor);
            this.mutedColor = textColorId;
        }

        // Play, pause, previous, next and the title and time texts take the accent color; the
        // shuffle and repeat indicators take the muted color until their update methods retint
        // them by mode.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null)
            txtView.setTextColor(this.accentColor);
        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null)
            txtView.setTextColor(this.accentColor);
        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null)
            txtView.setTextColor(this.accentColor);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so saved state and later
        // comparisons see the latest text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int startIndex) {
        // The playlist's current index is set first, even if nothing ends up playing.
        if (playlist != null)
            playlist.setCurrentIndex(startIndex);
        // The row item comes from the adapter; without an adapter, an item at that index or a
        // bound service, no play intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(startIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Hand our playlist to the service.
                audioService.setPlaylist(playlist);
                // Set start position to 0
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent;
                // The play intent names the track index, which refers to the playlist just handed
                // to the service.
                startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", startIndex);
                startService(startIntent);

                // Look up the title view again on the next update.
                trackTitleView = null;
                // Bind to the player service if not bound yet.
                if (!serviceBound) {
                    // If the connection was lost, the same play intent is used to bind again; with
                    // a connected service the UI is refreshed at once instead.
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void showToast(String status) {
        // Null or empty messages are skipped. A single Toast is reused, so quick repeated toggles
        // replace its text rather than queueing several toasts.
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the age
        // limit travels as an extra.
        Intent intent = new Intent("com.EltaLio.Audio102621.PlaylistManager.action.LOAD", null,
                this, Audio102621_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                "Audio102621_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // Sets the manager's current playlist to the activity's, then sends SAVE for the playlist
        // file.
        Intent intent = new Intent("com.EltaLio.Audio102621.PlaylistManager.action.SAVE", null,
                this, Audio102621_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                "Audio102621_playlist.json");
        // The playlist manager saves its current playlist.
        Audio102621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
        // Applies the mode to the bound service and the local playlist, updates the icon, then
        // saves the mode; menu selections pass null, so only button presses show a toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        // Update local activity's playlist instance.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0) {
            showToast(statusString);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the muted color, ONE_TRACK the repeat-one icon in the
        // accent color and ALL_TRACKS the plain icon in the accent color; any other value is drawn
        // like OFF.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes set the shuffle icon in the muted color; SHUFFLE keeps the
        // current drawable and only changes its tint to the accent color.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusString) {
        // Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only
        // when there is no local list or hasSameOrder reports a different order. The mode is then
        // saved and a toast shown for non-empty text.
        Playlist pl = playlist;

        // Update local activity's playlist instance.
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                pl.shuffle();
        }
        Playlist spl = audioService != null ? audioService
                .getPlaylist() : null;
        // Update the service's playlist, reshuffling it unless it shares our order.
        if (spl != null) {
            spl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (pl == null || !spl.hasSameOrder(pl)))
                spl.shuffle();
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0) {
            showToast(statusString);
        }
    }

    /**
     * Updates the seekbar, times, title and play/pause buttons from the AudioService state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up fresh each time, and nothing is updated without it. The active
        // branch needs the service to hold this playlist; any other case resets the controls to
        // the no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaylistActive = false;
            if (audioService != null) {
                isPlaylistActive = isPlaylistActive();
            }
            if (audioService != null && isPlaylistActive) {
                seekBar.setEnabled(true);
                // With a track, the seek bar maximum is the duration and the progress the
                // position, -1 mapping to progress 0 and 0:00. The title comes from the service
                // only if none is shown yet or it reads no_track.
                if (audioService.hasTrack()) {
                    // The seekbar maximum is the track duration.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String totalTime;
                    String currentTime;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00 as the total time.
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);
                    else
                        totalTime = "0:00";
                    setTotalTime(totalTime);
                    boolean isPlaying = audioService.isPlaying();
                    // Update the seekbar again in 1 second
                    if (isPlaying) {
                        // The updater is posted only while playing and keeps itself going from
                        // there.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set seekBar change listener
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the drag whenever the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only if the service is playing our playlist.
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // audioService is non-null here because isPlaylistActive returned true.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive or unbound: disable seeking, zero both times, show play and the
                // no_track title, stop blinking and redraw the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startSetRingtone(int id, int type) {
        String message;
        // Rejects the request with a toast when external storage is not mounted, when there is no
        // playlist or valid item, when the item is a live stream, or when a ringtone is asked for
        // on a device without telephony.
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem itemAt = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
            if (itemAt != null) {
                if (itemAt.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is useless on a device without telephony.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", itemAt);
                intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by startSetRingtone are accepted; any other
        // value throws IllegalArgumentException.
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Fills the track info fields from the item and metadata, then shows the track info dialog.
    private void showTrackInfo(final AudioItem fromItem, final TrackMetadata data) {
        // The task and item are cleared before posting, so from this point a configuration change
        // no longer saves a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        final int dialogId = TRACK_INFO_DIALOG;
        if (handler != null) {
            // The rest is posted to the main-thread handler, so it runs on the UI thread whichever
            // thread delivered the result.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Valid metadata adds the stream title and the server statistics.
                    if (data != null && data != TrackMetadata.empty()) {
                        // Valid metadata builds the title as the item title, an empty line, then
                        // the song title, so "Radio" and "Tune" give three lines: "Radio", blank,
                        // "Tune". The status line reads online when status is non-zero.
                        String newline = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = fromItem.title + newline + newline + data.getSongTitle();
                        } else {
                            trackInfoTitle = fromItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        int msgResId = data.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        sb.append(getString(msgResId)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, data.currentListeners,
                                data.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, data.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, data.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, data.bitrate));
                        trackInfoShoutcast = sb.toString();
                        // Artist, album and year are blanked so their sections stay hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = fromItem.description;
                    } else {
                        // Without metadata only the item title and description are shown.
                        trackInfoTitle = fromItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = fromItem.description;
                    }
                    // Ensure we always start at the top of the scrollview
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // fields.
                    showingTrackInfo = true;
                    showDialog(dialogId);
                    differsFromLastBad(fromItem.uri);
                }
            });
        }
    }

    /**
     * Builds a share line from the title plus whichever of album, artist and year are non-empty,
     * in that order inside parentheses, then a space and the uri for remote items. Example: title
     * "Song", album "LP", artist "Band" gives "Song (LP, Band)". Without a title the uri alone is
     * used; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String theTrack = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            theTrack = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                theTrack += " (";
                if (haveAlbum) {
                    theTrack += album;
                    if (haveArtist) {
                        theTrack += ", " + artist;
                    }
                    if (haveYear) {
                        theTrack += ", " + year;
                    }
                } else if (haveArtist) {
                    theTrack += artist;
                    if (haveYear) {
                        theTrack += ", " + year;
                    }
                } else if (haveYear) {
                    theTrack += year;
                }
                theTrack += ")";
            }
            if (item.isRemote()) {
                if (theTrack.length() > 0)
                    theTrack += " ";
                theTrack += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            theTrack = item.uri;
        }
        return getString(R.string.listening_to, theTrack);
    }

    // Sets the sound once storage permission is granted, requesting it first if needed.
    private void applySoundSetting(int type, int index) {
        // The pending pair is set first so the rationale dialog and onRequestPermissionsResult can
        // use it.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        // The storage write permission is checked before setting the sound. When
        // shouldShowRequestPermissionRationale says to explain, a dialog asks first and its OK
        // requests the permission with pendingPermissionRequest as the code; otherwise the request
        // goes out directly with the type as the code.
        boolean writeGranted = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!writeGranted) {
            // Check if we should explain to the user what the permission is used for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio102621.this,
                                                        new String[]{
                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }

                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // With the permission held, the group maps to its RingtoneManager type and the pending
        // pair is cleared afterwards; unknown groups do nothing.
        switch (type) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;

    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        // With the refresh item present the action view is expanded and the flag cleared; without
        // it the flag is set so onCreateOptionsMenu starts the animation later. Example:
        // expandPlaylist from onRestart before the menu exists leaves refreshAnimating true.
        boolean queueRequest = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            queueRequest = true;
        }
        refreshAnimating = queueRequest;
    }

    // Stops the refresh animation and clears the animation flag.
    private void stopRefreshAnimation() {
        // Collapses the action view if present; the flag is cleared either way, so a later menu
        // creation does not restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and the AudioService state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * All state is read through this reference, so it must be set before execute;
         * doInBackground dereferences it without a null check.
         */
        Audio102621 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Runs off the main thread and returns whether any cache entry changed; nothing
            // happens without both a playlist and a cache service reference.
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // With a bound player, each row is compared with the item the service plays;
                    // when the service holds another playlist the comparison uses
                    // AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isMatch = playlistItem.matches(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when offline or when the cached
                                // file is missing. A DOWNLOADED state without the flag either gets
                                // the flag, if online with the file present, or is reset to NONE.
                                if (item.downloaded) {
                                    // Clear the downloaded flag if the file is gone.
                                    if (!(isOnline && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading when the network is up, except
                                // live streams and items not marked downloadable.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads.
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isMatch)) {
                                    // The item is no longer the one being played.
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING entries that are not the service's
                                    // current item on this playlist become STOPPED.
                                    playlistChanged = true;
                                }
                            }
                            // Mirror the player state on the item being played.
                            if (isCurrentPlaylist && isMatch) {
                                // The matching row takes STREAMING or PLAYING from the service, or
                                // PAUSED when paused; in any other state the row is left as it is
                                // and not counted as changed.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flag and the DOWNLOADED state
                    // are reconciled; consistent entries continue without counting as changes.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheEntry = activity.cacheService.getItem(uri);
                                if (cacheEntry.downloaded) {
                                    if (isOnline && activity.isCachedFileAvailable(cacheEntry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.isCachedFileAvailable(cacheEntry.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            // Rows are redrawn on the main thread only when the task finished uncancelled and
            // reported a change.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
