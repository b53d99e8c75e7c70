/*
 * An audio player screen that lists a playlist, binds to the playback service and drives playback
 * by sending it action intents. Its playlist comes from resource arrays, either built directly or,
 * when expandable, loaded, expanded and saved as a JSON file by a separate playlist manager
 * service. The manager reports back through local broadcasts, and so does the playback service;
 * the receivers for both replace `playlist` and refresh the seek bar, buttons and rows. Between
 * onStart and onStop the service connection and three receivers are live, and `audioService` is
 * non-null only after the connection callback. Row context menu items encode the track index as
 * the item id and the action as the group id. Shuffle and repeat modes are stored in shared
 * preferences and copied to both the local playlist and the service's playlist.
 */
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the adapter's row click listener and its context menu listener, so
 * refreshPlaylistView passes `this` for both roles when it creates the PlaylistAdapter.
 */
public class Audio101579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //region Static member fields
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    //endregion

    //region Member fields
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and both share paths pass it to
     * ThemeResolver.getAppName for the fallback "listening to" text.
     */
    int fallbackTitleId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several checks compare it against the no_track string before overwriting
     * it.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and cleared in onDestroy; nearly every playback path checks
     * it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheServiceConnection; where it is null, download, delete and
     * cache-position actions instead start AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private Audio101579.CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These texts are written by fillTrackInfo, shown by onPrepareDialog and carried through the
     * saved-state bundle so a recreated dialog shows the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being looked up while progress dialog 3 is showing; saving it
     * while non-null lets onCreate know a lookup was interrupted.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read from other threads, hence volatile; it is saved under the "LastBad7Html" key, and
     * live-stream lookups start a download only when the item URI differs from it.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingRequest;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it chooses
     * between loading and building the playlist directly, and gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and the service exist (connection or
     * refreshPlaylistView) plays track 0; onCreate starts it at false.
     */
    private boolean startPlaybackPending;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action; startRefreshSpin turns a request
     * into a pending flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu starts the spin when it
     * sees the flag, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action; set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is up; onPrepareDialog fills the dialog only when it is set,
     * and onCreate forces a fresh playlist load when it was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Can be swapped for the service's own instance when both describe the same playlist, or for
     * the playlist manager's copy after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Looked up again by updatePlayerUi and nulled in onStop, so it refers to the current view
     * tree.
     */
    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView; // text for the track title or stream title
    private ImageButton playButton, pauseButton;

    /**
     * A ringtone, notification or alarm request waiting on a permission dialog: the request code
     * is the context menu group (1 to 3) and the index is the row; -1 in both means nothing
     * pending, and every outcome resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Masking white (0xFFFFFFFF) with 0xDFFFFFFF keeps the colour channels and lowers alpha to
     * 0xDF, about 87% opaque white; applyThemeColors replaces it from the toolbar theme.
     */
    private int accentColor = Color.WHITE & 0xDfffffff;
    private int indicatorColor = Color.WHITE & 0xDfffffff;

    /**
     * serviceBindPending stops onStart from calling bindService again while a bind is in flight;
     * both flags are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Nothing in this class changes these: ringtone, notification and alarm entries stay off and
     * sharing stays on, and both the context menu builder and onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the app bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInMenu = true;

    /**
     * Flipped on each blinker tick so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where it yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off so the controls leave their disabled "no track"
            // state as soon as the service is reachable.
            updatePlayerUi();

            // A paused service on this playlist makes the current time blink, the same signal the
            // STATE_CHANGED broadcast gives for a later pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets the activity's playlist without starting playback;
                // startPosition 0 and autoplay off keep the hand-off silent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play request wins over a pending start: it plays only if the service is
                // stopped, or paused on a different playlist, and is consumed either way, so a
                // track already playing here is not restarted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The stored modes are shown again now that getShuffleMode and getRepeatMode can fall
            // back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            audioCacheService = service;
            cacheServiceBound = true;
            // The shared cache file is selected first, and the activity-specific file name is
            // passed afterwards.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio101579_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // A request waiting for the cache service is dropped once that service is gone.
            pendingRequest = null;
        }
    };
    //endregion

    //region Blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTimeText has looked up the view there is nothing to blink, and the
            // toggle state is left unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

    //region Listeners
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every second only while the service reports playing, so a pause
            // or stop ends the loop without an explicit cancel; with no seek bar (after onStop) it
            // stops as well.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);

                    String seekPosition = formatTime(position);

                    setCurrentTimeText(seekPosition);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion

    //region Overrides - OnXxx methods

    @Override
    public void onActivityResult(int request, int response, Intent extra)
    {
        // 50 is the request code used by requestWriteSettingsPermission; the grant is checked
        // again directly instead of reading the response code.
        if (request == 50) {
            if (canWriteSettings()) {
                // Both fields set means a context menu action is waiting, so it continues with the
                // storage permission step; otherwise nothing was pending.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                // Permission still missing, so the pending request is abandoned.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(request, response, extra);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTheme)
    {
        // -1 means no swatch colour; the controls bar keeps its background but the theme colours
        // are still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Runs in both cases so play, pause, time and indicator tints follow the toolbar theme.
        applyThemeColors(toolbarTheme);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio101579_activity_title);

        // The controls are inflated here, before any button lookup below, because the play, pause,
        // skip and indicator buttons live inside that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View stubLayout = stub.inflate();

            // If inflation produced nothing the stub is hidden so it takes no space.
            if (stubLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updatePlayPauseButtons toggles their
        // visibility later.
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

        ImageButton btn;

        if ((btn = (ImageButton) findViewById(R.id.prev)) != null) {
            btn.setOnClickListener(this);
        }

        if ((btn = (ImageButton) findViewById(R.id.next)) != null) {
            btn.setOnClickListener(this);
        }

        if ((btn = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            btn.setOnClickListener(this);
        }

        if ((btn = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            btn.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter without a null check, so this layout must
        // contain the recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row size changes do not resize the list, which lets the recycler skip relayout of itself
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and reused by the share fallbacks.
        if (fallbackTitleId == -1) {
            fallbackTitleId = ThemeResolver.resolve(this);
        }

        // Becomes true when a track info lookup was in progress at the time the state was saved.
        boolean expanding = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Do restore
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                expanding = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Re-shows the last track title right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action and spinner state; they are needed when
            // the playlist manager is still busy and the expandable check below is skipped.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch with "AutoPlayTrack" asks for that row to start playing once the service and
        // playlist are ready.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create so no earlier start request carries over.
        startPlaybackPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver.
        if (!Audio101579_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio101579_track_types, R.array.Audio101579_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist file up to one day old may be reused; with the info dialog
                // showing or a lookup restored, the limit drops to 0.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || expanding) {
                    maxAgeMillis = 0;
                }

                // Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
                // and the latter triggers expandPlaylist.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A plain resource playlist is built synchronously from the files, titles,
                // descriptions and types arrays, carrying the stored shuffle and repeat modes and
                // this class's name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same name, so both ways of building give playlists with
                // matching names.
                builder.name = "Audio101579/playlist_6";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio101579_track_files, R.array.Audio101579_track_titles, R.array.Audio101579_track_descriptions, R.array.Audio101579_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start works out the flags here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio101579_track_types, R.array.Audio101579_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner; with no menu yet it becomes a pending
            // request.
            if (Audio101579_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Creating an ad
        AdLoader.loadAd(this, contentAdLayout);

        // The rotation at creation time is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while the details load;
        // other ids go to the base class.
        Dialog dlg = null;
        ProgressDialog progressDlg;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog hosts it; the field keeps it for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and cancelling clear the flag, so a saved
                                // state no longer asks for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);

                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the item and removes the managed
                        // dialog, so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dlg = progressDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view != null) {
            switch(view.getId()) {
                case R.id.next:
                    // With the service on this playlist the skip goes to the service; otherwise
                    // only the local cursor moves and the rows are redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.pause:
                    // Pause is sent whatever playlist the service holds.
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.play:
                    if (audioService != null) {
                        // Play always hands the activity's playlist to the service and starts at
                        // the playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle and shows which mode is now on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to
                    // OFF, with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String message;

                    switch (repeatMode) {
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;

                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;

                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu adds each entry with the row position as item id and the action
        // as group id, so the id is read back here as the track index.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound, and the number
        // doubles as the permission request code; 4 shares, 6 shows details, 11 to 19 are
        // download, playback and cache actions.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // System settings write access is checked first; setSoundWithPermission then
                    // handles storage access, and without write access the user is sent to the
                    // system screen with the request remembered.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;

            case 4:
                if (shareAllowed) {
                    String shareMessage;
                    Intent intent = null;

                    // Sharing a row builds a plain-text send intent from the row's "listening to"
                    // text; a missing playlist or item shows an error toast instead.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            shareMessage = getListeningToText(track);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, fallbackTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null) {
                        // The item is recorded before the progress dialog appears, because
                        // onPrepareDialog for id 3 reads it to start the lookup.
                        gettingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }

                break;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    // Only downloadable items that are not live streams can be downloaded.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // The auto-play and the playlist load PendingIntents get separate ids from
                        // IdGenerator, so one does not replace the other.
                        int requestId = IdGenerator.next();
                        Playlist tempPlaylist = playlist;

                        String trackUri = item2.uri;
                        String trackTitle = item2.title;

                        // This PLAY intent goes to the cache service wrapped in a PendingIntent;
                        // it names the row, the playlist id, the manager's action prefix and
                        // title, plus a PendingIntent to reload the playlist file.
                        Intent autoplayIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                        if (tempPlaylist != null) {
                            autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", tempPlaylist.id);
                        }

                        autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio101579_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
                        }

                        Intent loadPendingIntent = Audio101579_PlaylistManager.createLoadIntent(this, "Audio101579_playlist.json");
                        autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPendingIntent, 0));

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);

                        // With no PendingIntent the download is not started and an error toast is
                        // shown.
                        if (autoplayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The bound cache service is called directly; without it the same
                            // request is sent as a DOWNLOAD intent with the auto-play extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackUri, false, true, autoplayPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", trackUri);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    // Same download without auto-play; the fallback intent sets AUTOPLAY to false.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;

            case 14:
            // Both groups play the chosen row through playTrack.
            case 15:
                playTrack(trackIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track.
                    boolean allowPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (allowPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean allowStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (allowStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean allowReset = false;

                    // For the current track the service seeks to 0 as well as zeroing the cached
                    // position; for any other row only the cached position is zeroed, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }

                        allowReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);

                        allowReset = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if (allowReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        if (audioCacheService != null) {
                            // The bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URI.
                            audioCacheService.deleteItem(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, including ones whose checks
        // declined the action.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the app bar with a share icon.
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists; removing it also nulls
        // refreshMenuItem so startRefreshSpin falls back to the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spin requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad is loaded again into the same container used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback does not post work for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        // Stops the blink callbacks that would otherwise keep toggling the time view.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        String message = "";

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                consumed = true;

                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when there is a playlist.
                consumed = playlist != null;

                if (consumed) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;

            case R.id.repeat_mode_all:
                consumed = playlist != null;

                if (consumed) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;

            case R.id.repeat_mode_single:
                consumed = playlist != null;

                if (consumed) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            case R.id.share:
                message = "";

                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and appends the URI of a remote current item; without a service track it falls
                // back to the local current row.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();

                    message = getListeningToText(track);
                }

                // Empty text falls back to "listening to" with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getAppName(this, fallbackTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so the list returns to it after the expanded
                // playlist is shown.
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;

                break;

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position, player state and current track go to preferences every time the screen
        // loses focus.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        TextView titleText, artistText, albumText, yearText, shoutcastText, descriptionText;
        ScrollView scrollView;
        View divider, header;

        // Each section (artist, album, year, stream block, description) shows its heading, divider
        // and text only when its value is non-empty; otherwise all three are hidden.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;

                            // Posted so the scroll runs after the new text is laid out; the saved
                            // offset would not apply to a view without its content size yet.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                // Live streams are fetched with Downloader only when their URI differs from
                // lastBadHtml; otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        Downloader shoutcastTask = new Downloader(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                showTrackInfo(item, result);
                            }
                        });

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                gettingTrackInfoItem = item;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, result);
                    }
                };

                // Assets are opened from the playlist folder when it is set; with folder "music"
                // and URI "a.mp3" the path is "music/a.mp3", with no folder just "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened the lookup state is cleared and, on the UI
                        // thread, the progress dialog is removed and the details open with empty
                        // metadata.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item is looked up from its URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // No item recorded: the progress dialog is removed and a toast says there is no
            // current track; posting defers the removal until after this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio101579.this.removeDialog(3);
                        Toast.makeText(Audio101579.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);

        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();

            if (subMenu != null) {
                // Marks the shuffle submenu radio item that matches the stored mode.
                MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);

        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the "off" item and switches to "all" or "single" as the mode
                // requires.
                int itemIdToCheck = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem itemToCheck = subMenu.findItem(itemIdToCheck);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setSoundWithPermission; the track comes from
        // permissionTrackIndex, because the callback carries no row.
        switch (requestCode)
        {
            case 1:
                // An interrupted request returns empty arrays, hence the length check before
                // reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whatever the outcome, so a later grant cannot apply an old
        // request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When returning to the screen, an expandable playlist is refreshed: an EXPANDED status
        // expands again and a SAVED status reloads the file with the one-day age limit.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio101579_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
        // Set for the configuration change in progress and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is in progress; onCreate treats its presence as an
        // interrupted lookup.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is up; otherwise the last stored
        // value is saved again.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key written here is read back under the same name in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; serviceBindPending blocks a second
        // bind until the connection callback or onStop.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The playback service's state, now-playing text, position, track and error broadcasts
            // all go to AudioServiceReceiver through the local broadcast manager.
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
            // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio101579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the disabled "no track" controls until the service connects and calls it again.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved through the manager only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio101579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped when the connection never completed.
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindPending = false;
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

        // Forgets views so setTrackTitle and updatePlayerUi look them up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spin request.
        stopRefreshSpin();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio101579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Methods

    private String getListeningToText(AudioItem item) {
        // Builds "Title (Artist, Album, Year)" with empty parts and their commas left out; for
        // example title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)", and
        // with none of the three just "Song".
        String title = "";

        if (item != null) {
            String desc = item.title;

            if (desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = desc + " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                } else {
                    title = desc;
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    String uri = item.uri;

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += uri;
                }
            } else {
                // Without a title, the URI alone is used.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the built text
        // is empty.
        return getString(R.string.listening_to, title);
    }

    // Sets the track as ringtone, notification or alarm sound once storage access is granted.
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so the permission callbacks know which sound type and row to
        // apply.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains it first and only OK
            // requests the permission; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field, because the listener runs
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio101579.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With storage access already granted, the group number picks the sound type and the
        // pending state is cleared at once.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending request survives the trip to the system settings screen; onActivityResult
        // picks it up when request 50 comes back.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button id, so only
        // the positive button proceeds.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager service loads the JSON playlist file with the given maximum age and answers
        // with a loaded or not-loaded broadcast.
        Intent intent = new Intent("com.EltaLio.Audio101579.PlaylistManager.action.LOAD", null, this, Audio101579_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101579_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio101579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio101579_PlaylistManager.class);

        // Before expanding, the manager gets a freshly built playlist carrying the name, stored
        // modes and owner class; the resource array ids tell it what to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio101579/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio101579_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio101579_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio101579_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio101579_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio101579_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101579_playlist.json");
        // Asks the manager to save the result, so the EXPANDED handler does not save again.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshSpin();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio101579.PlaylistManager.action.SAVE", null, this, Audio101579_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101579_playlist.json");
        // The manager reads the playlist from its static current slot, so it is set before the
        // save request is started.
        Audio101579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;

        // The empty metadata instance is recognised by reference; for any other result the title
        // gets the song title after a blank line, e.g. "Station", blank line, "Song", and the
        // stream block lists status, listeners, peak, maximum and bitrate on separate lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared on every lookup, so those dialog sections stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the metadata.
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Lookup state is cleared immediately; the dialog swap is posted so it runs on the UI
        // thread whichever thread delivered the result.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing the details dialog with its
                    // scroll reset to the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(String uri) {
        // True for any non-null URI that differs from lastBadHtml; a null URI gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            // Sequential (and any other mode) resets the shuffle icon with the indicator tint;
            // shuffle only switches the tint to the accent colour.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Shuffling the local playlist when the mode turns on reorders it immediately.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled too unless it already has the same order as the
            // local one; with no local playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSettings();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode parses with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            // Off shows the plain repeat icon with the indicator tint; one-track shows the
            // repeat-one icon and all-tracks the plain icon, both in the accent colour.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The mode goes to the service and the local playlist, then to the indicator and
            // preferences under "REPEAT_MODE".
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSettings();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String filePath) {
        // Resolves the cached file name through the cache service's getFilePath; with no service
        // or an empty name the answer is false.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Index matching is done only when the service's playlist differs from the
                // activity's current one by isEqualTo; a service on a different playlist keeps its
                // own and this method returns.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when its item is the one the service is playing;
                    // otherwise the new playlist is searched for that item, then for its URI,
                    // giving -1 if neither matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means derive the accent from the toolbar theme's text colour; if that theme attribute
        // does not resolve, the accent keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The indicator colour starts as the accent and becomes the theme's secondary colour for
        // that accent when the theme resolves; shuffle and repeat use it, everything else uses the
        // accent.
        indicatorColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Checks run in order, each failure showing its own toast: external storage mounted, a
        // playlist, a valid row, not a live stream, and telephony for ringtones.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual work is done by SetRingtoneService, which receives the item, the
                    // playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // Views are looked up lazily and cached; if missing, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved even when no title view
        // exists yet.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves even when playback cannot start, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback needs a row at that index in the adapter and a connected service; the whole
        // playlist is handed over each time.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updatePlayerUi refreshes the title for the new track.
            trackTitleView = null;

            // If the service has disconnected, the same intent is used to bind again and the UI is
            // updated from the connection callback instead.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int resId;

        // Alarm, ringtone and notification map to their string names; any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so scroll state
        // and view holders are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio101579));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListState.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play follows the same rule as the connection callback: play only when the
            // service is stopped, or paused on another playlist; a playlist paused here keeps its
            // position.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // `&&` binds tighter than `||`, so a stopped service plays regardless of playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without further work.
                if (!startPlaybackPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    private SharedPreferences getSettings() {
        // A private preferences file shared by every caller that uses this name; it holds the
        // shuffle and repeat modes.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // With the key absent loadRepeatMode yields OFF, so the playlist and service fallbacks
        // apply only when no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback chain as getRepeatMode, ending at sequential.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSettings();

        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getSettings();

        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences, separate from getSettings; 0 is the default row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // With a playlist, the player state name and current track are stored
                    // alongside the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The service must exist and hold a playlist that isSamePlaylist reports as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings grant, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // No telephony manager counts as telephony; a phone type of NONE (e.g. a Wi-Fi-only
        // tablet) does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpin() {
        boolean pending;

        // With the refresh item present its action view is expanded; otherwise the request is
        // remembered and started by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Found again each time, since onStop nulls it and the layout may have been rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Active controls are shown only while the service holds this playlist; otherwise
            // everything resets to disabled, 0:00 and the no_track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, and progress values use the same
                    // units as the service position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view has not been found yet, no status
                    // is set, or it still shows the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act, and the service seeks only when it holds this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so none stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so it is not left hidden mid-blink; without the
        // time view the blinker keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Subclasses
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides, before the playlist is replaced, whether the service should get the new
            // one: not when there is no service or it holds a different playlist; a service with
            // no playlist does get it.
            boolean syncService = true;

            if ("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio101579_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The manager's playlist replaces the local one but keeps the stored shuffle
                    // and repeat modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // syncService is true only with a service present, so audioService is non-null
                    // here.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this playlist makes the time blink, as in the connection
                    // callback.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio101579_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpin();
                return;
            }

            if (!"com.EltaLio.Audio101579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio101579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING has an effect
                // here, stopping the spinner.
                String statusExtra = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
    //endregion Subclasses

    //region PlaylistAdapter.ContextMenuListener methods
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu; each entry's item id is the row and its group the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // The details entry appears only for a real item; a missing item gets a generic
                // title.
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region PlaylistAdapter.ItemClickListener methods
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Subclasses
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // If not playing this playlist, ignore it
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlayerState name, since valueOf throws otherwise.
                String stateText = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateText)) {
                    // Pause shows the play button and blinks the time; Playing does a full UI
                    // refresh and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Preparing:
                        // While preparing, the pause button shows already and the position is
                        // reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A real title is cleared on stop; the no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so their playing state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service's position drives the bar and label, with 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; new text while stopped blanks a
                // real title instead of showing it.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }

                setTrackTitle(newText);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally left blank
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

                // The service's error message replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    //endregion

    //region Subclasses
    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because every step dereferences it.
         */
        Audio101579 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Downloaded state is trusted only on Wi-Fi with the file present, and queued
                // downloads start only with a connection.
                boolean isOnFreeNetwork = NetworkState.isWifi();
                boolean allowQueuedDownloads = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the current item is the empty item,
                    // so no row counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks cancellation on every row so onStop's cancel stops it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String episodeUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(episodeUri)) {
                                CacheItem itemToCheck = activity.audioCacheService.getItem(episodeUri);

                                // A row flagged downloaded loses the flag unless on Wi-Fi with its
                                // file present.
                                if (itemToCheck.downloaded) {
                                    if (!(isOnFreeNetwork && activity.cachedFileExists(itemToCheck.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(episodeUri, false);
                                        updated = true;
                                    }
                                } else if (itemToCheck.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnFreeNetwork && activity.cachedFileExists(itemToCheck.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(episodeUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = itemToCheck.state;

                                // Queued rows start downloading when connected, if downloadable
                                // and not live.
                                if (allowQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded-flag reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String episodeUri = item.uri;

                            if (activity.audioCacheService.hasItem(episodeUri)) {
                                CacheItem itemToCheck = activity.audioCacheService.getItem(episodeUri);

                                if (itemToCheck.downloaded) {
                                    if (isOnFreeNetwork && activity.cachedFileExists(itemToCheck.fileName)) {
                                        // Rows that need no change skip the update flag.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(episodeUri, false);
                                } else {
                                    if (itemToCheck.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isOnFreeNetwork && activity.cachedFileExists(itemToCheck.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(episodeUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(episodeUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; rows are redrawn only when something changed and the task was
            // not cancelled.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
