/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. Commands
 * reach the service either as direct method calls or as start-service intents that carry an action
 * and extras. The service reports back through local broadcasts, and AudioServiceReceiver turns
 * them into seek bar, time, title and play/pause button updates. Loading, expanding and saving a
 * playlist that can change over time go through Audio102646_PlaylistManager, whose broadcasts
 * replace the shared playlist field. Shuffle and repeat modes live in shared preferences and are
 * copied into both the activity's playlist and the service's playlist. The receivers are
 * registered in onStart and unregistered in onStop, so broadcast-driven updates arrive only while
 * the activity is started.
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
 * Acts as click listener for the transport buttons, as the row-click listener and as the row
 * context-menu listener of PlaylistAdapter; refreshPlaylistView passes this same instance for all
 * three roles.
 */
public class Audio102646 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one reachability helper; isParentReachable
     * asks it with the key "material".
     */
    private static ParentReachability parentReachability = new ParentReachability();
    private static boolean enabled = true;

    /**
     * -1 means not resolved yet. onCreate resolves it once through ThemeResolver, and the share
     * actions later use it to look up the app name for their fallback text.
     */
    int themeResId = -1;

    /**
     * The list and its layout manager are created in onCreate; saveListPosition and
     * restoreListPosition read and set the scroll position through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist the manager must expand. This decides
     * whether onStop saves the playlist file and whether onRestart reloads or re-expands it; it is
     * kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is inflated. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; otherwise the item is removed
     * from the menu. It is saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * The service connection or refreshPlaylistView uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * write-settings and storage-permission round trips; -1 in either means nothing is pending,
     * and every exit path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Filled in by audioServiceConnection.onServiceConnected and cleared only in onDestroy, so
     * after onStop unbinds, the reference can still be non-null until the activity is destroyed.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection; a null value makes the download, delete and reset-position
     * actions fall back to start-service intents or skip the step.
     */
    private AudioCacheService audioCacheService;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string to decide whether the title
     * should be replaced or blanked.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * State of the track info dialog (id 2). showTrackInfo fills it, onPrepareDialog reads it, and
     * every field is saved in and restored from the instance state, so the dialog can be rebuilt
     * after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The info fetch now running; it is cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a fetch in progress
     * survives recreation. onPrepareDialog for id 3 reads it, and showTrackInfo clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri of the last live stream whose status page came back empty or failed. onPrepareDialog
     * skips the network fetch for that uri. Declared volatile so a write from one thread is seen
     * by the others; saved in instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be shown; the dialog's OK button and cancel listener
     * set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    private CacheRequest pendingCacheItem;

    /**
     * One Toast reused by showToast, so quick repeated mode toggles replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * toolbarColor is the primary swatch color applied to the controls bar. activeColor and
     * inactiveColor tint the controls. applyThemeColors always rewrites inactiveColor, and
     * rewrites activeColor when a dark color is passed in or the toolbar theme resolves.
     */
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * When true at service connection or playlist refresh, track 0 is played; onCreate starts it
     * as false.
     */
    private boolean pendingRefresh;
    /**
     * serviceBinding is set before bindService and serviceBound on connection. onStart binds only
     * when both are false, which prevents a second bind while one is pending; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Feature switches that decide which row context-menu entries onCreateItemContextMenu adds and
     * which ones onContextItemSelected acts on. Ringtone, notification and alarm are off and share
     * is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * The three receivers are non-null exactly while registered; onStart creates and registers
     * each one only when it is null, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Phase of the blink toggle for the current time view; each tick of blinkHelper applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Background pass that reconciles cache records with files on disk; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * info-fetch callbacks run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks with no current time view do nothing and leave the phase unchanged. Otherwise,
            // starting from false, the first tick hides the time and the next shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views are looked up right after this call, so the layout given by setContentView()
        // must already be in place when it returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102646_activity_title);

        // The controls bar is inflated from a stub. With NO_ID the inflated root keeps the id its
        // own layout gives it instead of taking one from the stub, which is what later lookups of
        // R.id.music_controls find.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (inflatedContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, and updatePlayPauseButtons looks them
        // up again if they are still null; the other buttons only need their click listener.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler. Fixed size is set because row updates do not change the list's own
        // bounds.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // This local differs from the field: it also becomes true when a pending info item is
        // restored. Either flag being true makes the playlist load below use a zero max age.
        boolean showingTrackInfo = false;
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState character for
            // character, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means an info fetch was under way before recreation; it is
            // kept so the fetch can continue.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is pushed back into the title view at once, so the bar does not
            // flash empty after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only the auto-play index is kept from the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is not busy, an expandable playlist is requested from it, and a fixed
        // playlist is built here directly from the resource arrays. When the manager is busy, its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist later.
        if (!Audio102646_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102646_track_types, R.array.Audio102646_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 forces a fresh load while the track info dialog is involved. Otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000 (one day), lets the manager reuse a
                // saved playlist file that is younger than that.
                final long maxAgeMilliseconds = (showingTrackInfo || this.showingTrackInfo) ? 0L : 86400000L;
                loadPlaylistIfStale(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same name is used by expandPlaylist, so the fixed and expanded playlists are
                // built with the same identity fields.
                playlistBuilder.name = "Audio102646/playlist_96";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio102646_track_files, R.array.Audio102646_track_titles, R.array.Audio102646_track_descriptions, R.array.Audio102646_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from saved preferences first, so the user's last choice
                // carries over into the new playlist.
                playlistBuilder.shuffleMode = resolveShuffleMode();
                playlistBuilder.repeatMode = resolveRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();

                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these; after recreation, the values restored from the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102646_track_types, R.array.Audio102646_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before needs its progress indicator back.
            if (Audio102646_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme, because no swatch
        // color is known yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types that requestStoragePermissionForSound
        // passed as request codes, so each code maps straight back to the ringtone type it asked
        // for.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // pendingTrackIndex still holds the row chosen in the context menu, because it
                    // is only cleared after this switch.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is dropped after any result, granted or not, so a later unrelated result
        // cannot act on an old selection.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so onCreate's getParcelable returns null when
        // none was running.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up and its view exists; otherwise
        // no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference can change while the activity is stopped, so it is read again
        // on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 binds the service and creates it if needed. Until
        // onServiceConnected runs, audioService may still be null, or may still be the reference
        // kept from before onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent;

            intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per started period; the null checks pair
        // with onStop, which sets the field back to null after unregistering.
        if (audioServiceReceiver == null) {
            // Service broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver ignores all of them unless the service is on this activity's
            // playlist.
            final IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts for load results, save, expansion and errors, all handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Shows the idle controls when no service is available, or refreshes from a service
        // reference kept from before, until the connection callback runs.
        refreshPlaybackUi();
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

        // The list scroll position is saved whenever the activity leaves the foreground, and
        // refreshPlaylistView restores it.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio102646_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinding does not clear audioService; only onDestroy does. Both binding flags are reset
        // so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // The cached title and seek bar views are dropped so later code looks them up again.
        // Dropping seekBar also ends the progress updater chain at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is loaded again into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Any info fetch in progress is cancelled, and the pending item is cleared so its callback
        // has nothing left to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        // Stops the blink timer so it does not keep toggling a view of a destroyed activity.
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102646_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String activityType = "Audio";

        return activityType;
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryColorDark) {
        // -1 means no swatch color; the controls bar then keeps its current background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // A primaryColorDark of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(primaryColorDark);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the resolved mode; any mode other than
        // SEQUENTIAL counts as on.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                int itemId = (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Checks the repeat submenu entry; an unknown mode falls through to the off entry.
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (resolveRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is forced onto the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed. startRefreshAnimation
        // needs refreshMenuItem to expand its action view, so a start that was deferred is
        // replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        String shareMessage;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's now-playing text (the no_track
                // placeholder does not count), followed by the uri for remote items. If the
                // service has no track, it is built from the local playlist's current item. For
                // example, text "Song" with a remote item gives the listening_to string for
                // "Song", then a space, then the uri.
                shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage += getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to share, the message names the app instead.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;

            // Stop is sent as a start-service intent with the service's own stop action, so the
            // service handles it like any other command.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also receives these items
            // after the mode change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists; the mode is stored in
            // preferences either way.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The current scroll position is saved first, because the expanded playlist replaces
            // the adapter's data and refreshPlaylistView restores the position afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            // Request 50 is the return from the system write-settings screen. If the permission
            // was granted and a sound is still pending, the flow continues to the
            // storage-permission step; otherwise the pending selection is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id says which action an entry stands for, and the item id carries the row
        // position; onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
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

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and asks for its current index;
            // with no playlist the index sent is 0. Without a bound service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, the command goes to the service. Otherwise
            // only the local playlist's current index moves, and the rows are redrawn to show the
            // new selection.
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
        }
        else if (id == R.id.next) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // Each tap flips between sequential and shuffle and confirms the new state with a
            // toast.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            switch (resolveRepeatMode()) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        final int itemIndex = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For each sound type, the write-settings permission comes first; once settings are
            // writable, the storage-permission step runs and leads to setRingtoneOrSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            // Shares the row's formatted text. A missing item or missing playlist produces an
            // error toast instead of a share intent.
            case 4:
                if (shareEnabled) {
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            messageId = R.string.error_could_not_get_selected_item;
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog (id 3); onPrepareDialog then
            // starts the actual info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;

                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and fire the same analytics lookups as a row tap.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track on this
            // playlist; both also reset the start position and turn off auto-play before sending
            // the command.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a row's saved position to 0. For the track now playing, the service also
            // seeks to 0. For any other row, only the cache record changes, and only when the
            // cache service is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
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

            // Download-then-play works only for downloadable, non-live items. The PLAY intent is
            // wrapped in a PendingIntent that the cache service fires after the download. A second
            // PendingIntent lets the manager reload the saved playlist file first.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and overwrite each other.
                        final int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String itemTitle = audioItem.title;
                        intent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102646_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.EltaLio.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio102646_PlaylistManager.createLoadIntent(this, "Audio102646_playlist.json");
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts the service with the autoplay intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay false, for downloadable items that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, either through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists need this. If the manager reports the last step as expanded,
        // expansion runs again; if it reports saved, the file is loaded with a one-day max age.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio102646_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 is the track info sheet. Its inflated view is kept in trackInfoView, where
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling
            // it stops the fetch and removes the dialog, so the next showDialog(3) builds a fresh
            // one.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        AudioItem audioItem;
        TextView titleText;
        View heading;
        View nextView;
        TextView contentText;
        ScrollView scrollView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling is skipped when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty title falls back to the track_has_no_title string, so the heading line
                // is never blank.
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String titleStr;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleStr = trackInfoTitle;
                    }
                    else {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleStr);
                }

                // Each section has a heading, a divider line and a text view. All three are shown
                // when the value is non-empty and all are hidden otherwise; the same pattern
                // repeats for album, year, stream status and description.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                nextView = trackInfoView.findViewById(R.id.artist_line);
                contentText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                nextView = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                nextView = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                nextView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                nextView = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would clamp the restored offset to the old content
                        // height.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (nextView != null) {
                        nextView.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // Files and assets get their metadata read directly, while live streams get a
                // status page download instead.
                audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        pendingInfoItem = audioItem;

                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                onMetadataCallback(audioItem, info);
                            }

                            public void onMetadataCallback(AudioItem audioItem, TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "music" with uri "a.mp3" opens "music/a.mp3".
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String audioFile = audioItem.uri;
                                String audioPath = (playlist != null) ? playlist.folder : null;
                                if (audioPath != null && !"".equals(audioPath)) {
                                    audioFile = audioPath + "/" + audioFile;
                                }
                                AssetFileDescriptor infoFd = getAssets().openFd(audioFile);
                                assetInfoTask.execute(new AssetFileDescriptor[]{infoFd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio102646.this, getString(R.string.error_getting_metadata), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    else if (!isDifferentFromLastBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    else {
                        pendingInfoItem = audioItem;

                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                onHtmlCallback(audioItem, info, audioItem.uri);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // No status page came back: nothing to show but the item itself.
                                onHtmlCallback(audioItem, TrackMetadata.empty(), null);
                            }

                            // An empty or null page marks the uri as bad, so the next info request
                            // for it skips the download.
                            public void onHtmlCallback(AudioItem audioItem, TrackMetadata metadata, String html) {
                                if (html == null || html.length() == 0) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        final Downloader htmlInfoTask = new Downloader(callback);
                        infoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed and an error is
                    // shown, again posted to run after prepare returns.
                    if (this.handler == null) {
                        break;
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio102646.this, getString(R.string.error_getting_audio_item), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen
            // keeps showing its idle state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. valueOf throws if the string is not a
                // PlayerState name, and fails on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Playing reloads the whole control bar (duration, position, seek listener,
                    // progress updater) before switching the buttons, and stops the blink so the
                    // time stays visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Preparing shows the new title and resets the position to zero while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset. The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Rows are redrawn after any state change, so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, and they update
                // the current time text too.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    final String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. A stopped service with a real title
                // showing blanks the title instead, the same as the Stopped state does.
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the error message.
                final String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean serviceIsPlayingThisPlaylist;

            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist managedPlaylist;

            if ("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist field is replaced. It is true when the
                // service exists and either has no playlist or is on the same playlist as the
                // current one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                } else {
                    serviceIsPlayingThisPlaylist = true;
                }
                // Modes are read before the swap, so the saved user choices, not the loaded file's
                // values, end up on the new playlist.
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                managedPlaylist = Audio102646_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    // The manager's playlist replaces the local one, is synced into the service,
                    // shown, and written back to the file.
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    savePlaylistFile();

                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, because expandPlaylist already asks the
                // manager to save after expanding.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                } else {
                    serviceIsPlayingThisPlaylist = true;
                }
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                managedPlaylist = Audio102646_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.EltaLio.Audio102646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EltaLio.Audio102646.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING needs a UI change; valueOf throws for a status name it
                    // does not know.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's reference. The cache file is selected
            // first, then the per-activity cache file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio102646_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding is gone, so any cache item waiting on it is dropped.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the whole control bar is refreshed, and a paused track on this playlist
            // restarts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // An empty service gets this playlist. If the service already holds the same playlist,
            // its copy replaces the local one and the adapter's, so both sides share one object
            // and one current index.
            if (playlist != null && audioService != null) {
                Playlist serviceCopy = audioService.getPlaylist();
                if (serviceCopy == null || serviceCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceCopy)) {
                        playlist = serviceCopy;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceCopy);
                        }
                    }
                }

                // Auto-play starts the track only when the service is stopped, or paused on
                // another playlist; a paused track on this playlist is left alone. The request is
                // used up either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are updated after any playlist swap so they show the resolved modes.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private String getNowPlayingText(AudioItem audioItem)
    {
        // Builds the title followed by "(artist, album, year)" with empty parts left out, then
        // appends the uri for remote items. For example, title "Song", artist "A", no album and
        // year "1999" gives "Song (A, 1999)". Without a title, only the uri is used. The result is
        // always wrapped in the listening_to string.
        String artistAlbumYear = "";
        if (audioItem != null) {
            final String mainText = audioItem.title;
            if (mainText == null || mainText.length() <= 0) {
                final String description = audioItem.uri;
                if (description != null && description.length() > 0) {
                    artistAlbumYear = audioItem.uri;
                }
            }
            else {
                artistAlbumYear = mainText;

                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean haveArtist = (artistText != null && artistText.length() > 0);
                boolean haveAlbum = (albumText != null && albumText.length() > 0);
                boolean haveYear = (yearText != null && yearText.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    artistAlbumYear += " (";
                    if (haveArtist) {
                        artistAlbumYear += artistText;
                        if (haveAlbum) {
                            artistAlbumYear += ", " + albumText;
                        }
                        if (haveYear) {
                            artistAlbumYear += ", " + yearText;
                        }
                    }
                    else if (haveAlbum) {
                        artistAlbumYear += albumText;
                        if (haveYear) {
                            artistAlbumYear += ", " + yearText;
                        }
                    }
                    else if (haveYear) {
                        artistAlbumYear += yearText;
                    }
                    artistAlbumYear += ")";
                }

                if (audioItem.isRemote()) {
                    if (artistAlbumYear.length() > 0) {
                        artistAlbumYear += " ";
                    }
                    artistAlbumYear += audioItem.uri;
                }
            }
        }
        final int messageId = R.string.listening_to;
        String message = getString(messageId, artistAlbumYear);

        return message;
    }

    private void expandPlaylist()
    {
        // Registers an empty playlist shell with the manager as its current playlist, then sends
        // the resource array ids so the manager can fill it. The filled playlist comes back
        // through PLAYLIST_EXPANDED, and the manager saves it afterwards.
        Intent intent = new Intent("com.EltaLio.Audio102646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102646_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio102646/playlist_96";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = resolveShuffleMode();
        playlistBuilder.repeatMode = resolveRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio102646_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102646_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102646_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102646_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102646_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102646_playlist.json");

        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh indicator now, or defers it until the menu item exists.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Nothing can be shown before onCreate has set up the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap the playlist, which keeps the
        // adapter and its listeners.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102646);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play follows the same rule as the service connection. pendingRefresh is cleared
        // only when one of these branches ran, and the method returns early when neither request
        // is pending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);

                if (shouldAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingRefresh) {
                final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);

                if (shouldAutoPlay) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            pendingRefresh = false;
        }
    }

    // Makes the service's playlist match the newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // Both callers assign newPlaylist to the playlist field just before calling, so isEqualTo
        // compares the service's playlist with the new one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service playing an unrelated playlist is left untouched.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when it still points at the item being played.
                // Otherwise the item is searched in the new playlist, first as an item and then by
                // uri. Example: the service index is -1 and the playing item sits at position 2 of
                // the new list, so the new list's current index becomes 2.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied, so the new playlist reflects whether the service is
            // playing or paused.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.EltaLio.Audio102646.PlaylistManager.action.SAVE", null, this, Audio102646_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102646_playlist.json");

        // The manager reads the playlist to save from its static current playlist, so it is
        // registered before the SAVE action starts.
        Audio102646_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null) {
            // The index is set even when the adapter has no item there. The item is then taken
            // from the adapter, and a missing item stops here.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;

            // When the service is not bound, the play intent also binds it, and the connection
            // callback refreshes the UI; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file holds the shuffle and repeat modes, while the list position
        // lives in the activity's own preferences from getPreferences.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // Saved preferences come first, then the local playlist, then the service, and finally
        // OFF.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // Same order as repeat: preferences, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        // A missing key reads as the default name. valueOf throws if the stored string is not an
        // enum constant name.
        String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

        return Playlist.RepeatMode.valueOf(modeStr);
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

        return Playlist.ShuffleMode.valueOf(modeStr);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The mode is pushed to the service and to the local playlist, shown on the indicator, and
        // committed to preferences synchronously so the next resolve sees it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int modeColor;
            // Off shows the repeat icon in the inactive color; repeat-all shows it in the active
            // color, and repeat-one uses its own icon in the active color.
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeColor = inactiveColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeColor = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeColor = activeColor;
                    break;
            }

            indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Choosing shuffle reshuffles the local playlist every time, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is reshuffled only when its order differs from the local
            // playlist. When both fields point at the same object after the connection adopted the
            // service's copy, this stops it being shuffled twice.
            boolean reshuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (reshuffle && playlist != null) {
                if (servicePlaylist.hasSameOrder(playlist)) {
                    reshuffle = false;
                }
            }
            if (reshuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int modeColor;
            // Only the color changes for shuffle on; the shuffle icon set for the off state is
            // kept.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeColor = inactiveColor;
                    break;

                case SHUFFLE:
                    modeColor = activeColor;
                    break;
            }

            indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
        final int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, such as an empty list; it is saved as 0 so the
        // restore scrolls to the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // Besides the list index, the playlist's player state name and current index are stored in
        // the same commit.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void setCurrentTimeText(final String text)
    {
        // Lazy lookup: the view is found once and cached; a layout without it makes the call a
        // no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(final String text)
    {
        // The text is recorded even if no title view exists, so saved state and later comparisons
        // with no_track still see it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;

        // Both buttons share one listener, which tells them apart by the button code; dismissing
        // the dialog goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int messageId;
        // Maps RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        final String typeName = getString(messageId);

        return typeName;
    }

    private boolean isPlayingThisPlaylist()
    {
        // The main check for whether service state belongs on this screen: the service must exist
        // and hold the same playlist as the activity.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted()
    {
        // Setting a sound needs external storage in the mounted state.
        String storageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // From Android M, writing system settings needs a separate grant that
        // Settings.System.canWrite reports; on earlier versions it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        // The selection is kept until the user returns from the settings screen with result code
        // 50, or declines.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        final int resId = R.string.write_settings_permission_request;
        final String message = getString(resId);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app's package; the
                        // answer arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // counts as no phone radio.
        boolean hasTelephony = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        // The manager checks the saved file against the max age and answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.EltaLio.Audio102646.PlaylistManager.action.LOAD", null, this, Audio102646_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102646_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void setRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for ringtones. The first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        int messageId = 0;

        if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, playlist folder and type are handed to SetRingtoneService; its result
                // comes back through the RINGTONE_SET and ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else
                messageId = R.string.error_could_not_get_selected_item;
        }
        else {
            messageId = R.string.error_no_playlist;
        }

        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissionForSound(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Without the storage grant, a rationale dialog is shown when the system suggests one, and
        // the permission is requested otherwise. The sound type is used as the request code, so
        // onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio102646.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Already granted: the sound is set at once and the pending selection cleared.
            switch (soundType) {
                case 1: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean isDifferentFromLastBadHtml(String url)
    {
        boolean isDifferent = false;

        // A null url counts as not different, so an item with no uri skips the status page
        // download.
        if (url != null && !url.equals(lastBadHtml)) {
            isDifferent = true;
        }

        return isDifferent;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        // Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
        // the UI thread.
        infoTask = null;
        pendingInfoItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                // With real metadata, the stream's song title goes under the item title after a
                // blank line, and the status block lists online state, current and unique
                // listeners, peak, max and bitrate, one per line. The status reads online when
                // metadata.status is non-zero.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    final String newline = System.getProperty("line.separator");

                    trackInfoTitle = audioItem.title;
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle += newline + newline + metadata.getSongTitle();
                    }

                    int statusId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    String status = getString(statusId);

                    trackInfoShoutcast = status + newline;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are cleared, so their sections are hidden. The
                // description comes from the item, and the scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // showDialog(2) calls onPrepareDialog, which copies the fields set above into the
                // views.
                Audio102646.this.showDialog(2);

                isDifferentFromLastBadHtml(audioItem.uri);
            }
        });
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and
        // shown again.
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

    private void startBlinking()
    {
        // Stops the blink timer and leaves the time visible; used for every state except paused.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int primaryColorDark)
    {
        // Without a passed-in color, the active color is the text color of the toolbar theme. The
        // inactive color is always reset to the active color first, then derived from the toolbar
        // theme as its secondary color when that theme resolves.
        if (primaryColorDark == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColorDark = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = primaryColorDark;
            }
        }
        else {
            activeColor = primaryColorDark;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // The transport buttons and time texts take the active color; the shuffle and repeat
        // indicators start with the inactive color until their update methods tint them.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void startRefreshAnimation()
    {
        // With the menu item present, its action view is expanded now. Otherwise the flag tells
        // onCreateOptionsMenu to do it once the item exists.
        boolean startProgressWhenActionReady = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        this.startProgressWhenActionReady = startProgressWhenActionReady;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view and cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on each call, because onStop drops the cached one; a layout
        // without a seek bar leaves the controls untouched.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is missing or on another playlist, the controls go to an idle state:
        // seek disabled, times at 0:00, the no_track title, and redrawn rows.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            startBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // The seek bar's maximum is the track duration, so service positions can be set as
        // progress directly. A position of -1 means unknown and shows as 0:00.
        boolean isLoaded = audioService.hasTrack();
        if (isLoaded) {
            final int maxPosition = audioService.getDuration();
            seekBar.setMax(maxPosition);

            // The title is taken from the service only when nothing real is showing yet, so a more
            // specific text already set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);

                final String currentTime = TimeFormatter.format(position);
                setCurrentTimeText(currentTime);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            final int totalMilliseconds = audioService.getDuration();
            final String totalTime = (totalMilliseconds != -1) ? TimeFormatter.format(totalMilliseconds) : "0:00";
            setTotalTimeText(totalTime);

            // While playing, progressUpdater is scheduled one second ahead and keeps rescheduling
            // itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek, and only when the service is on this playlist;
                // programmatic progress updates return early here.
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(position);
                }

                final String currentTime = TimeFormatter.format(position);
                setCurrentTimeText(currentTime);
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

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean servicePlaying;

        // The pause button shows only when the caller says playing and the service is on this
        // playlist; the play button shows in every other case, so exactly one of the two is
        // visible.
        if (isPlaying && isPlayingThisPlaylist()) {
            servicePlaying = true;
        }
        else {
            servicePlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private Runnable progressUpdater;
    {
        // Runs every 1000 ms: it copies the service position into the seek bar and time text, and
        // reschedules only while the service reports playing. A missing seek bar or service ends
        // the chain.
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        final String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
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
    }

    private static String getAnalyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute,
         * because doInBackground reads it without a null check.
         */
        Audio102646 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCache = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, an empty item is the match target,
                    // so no row counts as the one playing.
                    AudioItem serviceAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String audioSource = audioItem.uri;

                        final boolean isServiceAudioItem = audioItem.matches(serviceAudioItem);

                        if (activity.audioCacheService.hasItem(audioSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioSource);

                            // A record marked downloaded keeps that mark only if storage is
                            // available and its file name points at an existing file; otherwise
                            // the mark is cleared.
                            if (cacheItem.downloaded) {
                                boolean allowThis = allowCache && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!allowThis) {
                                    activity.audioCacheService.setItemDownloaded(audioSource, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean markCached = allowCache && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (markCached) {
                                    activity.audioCacheService.setItemDownloaded(audioSource, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }

                            final CacheItem.CacheState status = cacheItem.state;

                            // Queued downloadable, non-live items start downloading when the
                            // network is connected.
                            if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                if (canDownload) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsPlaying || !isServiceAudioItem) {
                                    activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused.
                        if (playlistIsPlaying && isServiceAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.STREAMING);
                                    dataChanged = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only downloaded flags and states are checked against the
                    // files; records that need no change skip the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String audioSource = audioItem.uri;

                        if (activity.audioCacheService.hasItem(audioSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioSource);

                            if (cacheItem.downloaded) {
                                boolean allowThis = allowCache && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!allowThis) {
                                    activity.audioCacheService.setItemDownloaded(audioSource, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean markCached = allowCache && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (markCached) {
                                    activity.audioCacheService.setItemDownloaded(audioSource, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioSource, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }

                            dataChanged = true;
                        }
                     }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            Boolean dataChanged = (Boolean)result;

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
