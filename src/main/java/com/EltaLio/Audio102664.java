/*
 * Shows one screen's audio tracks in a list, with a music control bar, and drives playback through
 * a bound AudioService using both direct calls and intents. Cache actions go to AudioCacheService,
 * by direct call when it is bound and by intent otherwise. The playlist comes from one of two
 * places: it is built here from resource arrays, or, when expandable, it is loaded or expanded by
 * Audio102664_PlaylistManager, which replies with local broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers; onStop saves the playlist,
 * unbinds and unregisters them, and the connection callback reconciles this screen's playlist with
 * the service's. Shuffle and repeat modes are stored in shared preferences, and track info is
 * shown through two managed dialogs: 3 while fetching and 2 to display the result.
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
 * Displays the audio tracks of this activity in a list and plays them with a built-in player.
 * Audio is played using {@link com.EltaLio.AudioService}.
 */
public class Audio102664 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each STATE_* key is used twice: once when writing the Bundle in onSaveInstanceState and once
     * when reading it back in onCreate. Only the string value is stored, so both sides must use
     * the same constant. A key that is missing on restore reads back as null, false or 0.
     */
    private final static String STATE_GETTING_INFO = "GettingTrackInfo";
    private final static String STATE_BAD7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private final static String STATE_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_PROGRESS_IS_REFRESHING = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    //
    //  Static member variables
    //
    private static boolean sNotifyEnabled = true;

    /**
     * Static, so every instance of this activity shares one reachability tracker.
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability sTrackInfoStatus = new AndromoActivity.ParentReachability();

    //
    //  Instance member variables
    //

    private int toolbarColor;

    /**
     * Holds the text most recently passed to setTrackTitleText, even when no title view exists
     * yet. It is saved across recreation. Several handlers compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Assigned only in audioServiceConnection.onServiceConnected and cleared in onDestroy. Clicks,
     * menu items and broadcasts can arrive before binding completes, so almost every use is
     * null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, download, queue and delete requests go to
     * AudioCacheService as startService intents carrying the track URI instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so that no background cache pass outlives the visible
     * screen.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated the first time dialog 2 is created and then reused. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView. It is saved with instance state,
     * re-applied after dialog 2 is prepared, and reset to 0 whenever a new info result arrives.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the content of dialog 2. Any that is null or empty makes
     * onPrepareDialog hide that section's heading, divider line and text together; only the title
     * uses a fallback string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while dialog 3 is up. It is parcelled into saved
     * state, so a recreated activity that shows dialog 3 again runs the lookup again. infoTask is
     * the running lookup; it is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;

    /**
     * A stream URI equal to this value makes isNewTrackStatus false, so dialog 3 shows empty
     * metadata without fetching. The volatile modifier makes writes from any thread visible to
     * reads on the UI thread.
     */
    volatile String lastBadHtml;

    // True if playlist can be expanded
    private boolean playlistExpandable;
    /**
     * When true, the next time both a playlist and a bound service are present, track 0 is
     * started. The flag is then cleared. onCreate resets it, so it never survives recreation.
     */
    private boolean pendingRefresh;

    private boolean resumeFlag;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh action. progressRefreshing
     * records a request to show refresh progress made before that item existed;
     * onCreateOptionsMenu applies it once the item is available.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRefreshing;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. Its OK and cancel handlers clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own copy of
     * the same playlist. PlaylistManagerReceiver replaces it with whatever the manager loaded or
     * expanded.
     */
    private Playlist playlist;

    private CacheRequest cacheConnection;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it once through ThemeResolver.
     */
    int themeId = -1;
    /**
     * The request code 1, 2 or 3 (ringtone, notification or alarm sound) plus the track index,
     * carried across the write-settings dialog, the settings screen, the storage-permission dialog
     * and the permission result. Every exit path resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode toggles replace the visible message instead of
     * queueing more toasts.
     */
    private Toast toast = null;

    // Colors start out unset (0xDFFFFFFF) until the theme colors are applied
    private int activeColor = 0xDFFFFFFF;
    /**
     * Derived from activeColor in applyThemeColors. It tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The two flags keep the service from being bound twice. onStart binds only when both are
     * false, bindPending covers the gap until the connection callback runs, and onStop unbinds
     * only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each flag gates both adding its context-menu entry and acting on that entry when it is
     * selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True pins the share action to the toolbar with its icon; false removes the share item from
     * the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Flipped by titleBlinker on each tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean titleBlinkState = false;

    /**
     * Created with the Looper of the thread that constructs the activity, which is the main
     * thread. Lookup results and dialog removals are posted through it so that they run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It is consumed once, by whichever
     * of onServiceConnected or refreshAdapter first runs with both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    //
    //  Service connection code
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its reference.
            // audioService must be assigned before updateSeekBarState and isPlayingCurrentPlaylist
            // run below, because both read it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBarState();

            // Blink the elapsed time if the player is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSamePlaylist matches, this screen adopts the service's object, so both share one
            // cursor and state. If the service holds nothing or an empty list, ours is handed over
            // with start position 0 and autoplay off, so nothing starts. A different non-empty
            // service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // Use the audio service's copy of the same playlist
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else {
                    // Give the audio service our playlist without starting playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play track starts only if the service is stopped, or is paused on a
                // different list. For example, with autoPlayTrack 2 and the service paused on this
                // same list, nothing plays, but the request is still cleared. Either branch clears
                // pendingRefresh.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators are redrawn here because resolveShuffleMode and resolveRepeatMode
            // can fall back on playlist or audioService, and either may have changed above.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            // playTrackAt uses serviceBound being false to rebind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file "audio_cache.dat" is selected first. mergeAndDelete is then
            // called with this screen's older per-activity cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Init the new-style cache
            audioCacheService.selectFile("audio_cache.dat");

            // Init the old-style cache
            audioCacheService.mergeAndDelete("Audio102664_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and cacheConnection, but leaves audioCacheService
            // as it was.
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    //
    //  Elapsed time blinking
    //

    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up. Each tick shows the view if
            // the flag is set and hides it otherwise, then flips the flag.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    //
    //  Progress bar update
    //

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops without rescheduling once the service is gone or onStop has dropped seekBar.
            // Clearing either field therefore ends the update loop at its next tick.
            if (audioService == null || seekBar == null)
                return;

            int pos = audioService.getPosition();
            // getPosition returns -1 when there is no position. The SeekBar clamps progress to its
            // range, so -1 shows as the start of the bar, and the label shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);

                // Update playback position display
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);

                // Update playback position display
                setCurrentTimeText("0:00");
            }

            // Repeat after a delay if playing
            if (audioService.isPlaying()) {
                // Reschedules itself once a second only while the service is playing. Pausing or
                // stopping ends the loop, and updateSeekBarState starts it again on the next play.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Creates the "Listening to" text for sharing a track. The track's title is followed by
     * the album, artist and year in parentheses if available; without a title, the track's
     * URI is used.
     *
     * @param item The item for which to create the text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
        // 1999)". A remote item then gets " " plus its URI appended. With no title, the URI alone
        // is used and no parenthetical is added. A null item leaves an empty string.
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Null and empty fields are treated alike, so a blank album never produces a stray
                // ", ".
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);

                // Parts always appear in the order album, artist, year, separated by ", ". The
                // parentheses appear only if at least one part is present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // For streams, append the URI to the title
                if (item.isRemote())
                    nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
            }
            else {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // The text is always passed through the listening_to format string, so even an empty
        // nowPlaying comes back formatted by that resource.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void requestSaveAsPermission(int checkId, int trackIndex) {
        // Stored before anything else because the dialog handlers and onRequestPermissionsResult
        // read the pair later. When permission is already granted, the switch below reads
        // pendingPermissionRequest, not checkId.
        pendingPermissionRequest = checkId;
        pendingPermissionIndex = trackIndex;

        // Check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after the user has denied the permission before, so
            // the explanation dialog is shown first. Only its OK button goes on to the system
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                //   request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The request code is the pending check id (1, 2 or 3).
                                        // onRequestPermissionsResult maps that code back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio102664.this,
                                                permissions, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel: clear the operation and get out
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        checkId);
            }
        }
        else {
            // The permission is already granted, so continue with the request
            switch (pendingPermissionRequest) {
                case 1:
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.EltaLio.Audio102664.PlaylistManager.action.LOAD", null, this,
                Audio102664_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102664_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //
    //  Methods
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102664_activity_title);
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
     * Gets the class names array for the parent activities.
     *
     * @return A String[] with the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static tracker shared by all instances of this activity.
        return sTrackInfoStatus.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // showPermissionDialog(int, int). resultCode is not consulted; the permission is checked
        // again instead. If it was granted and a request is pending, the flow continues to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestSaveAsPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Gets called when one of the music control buttons is clicked
    @Override
    public void onClick(View v) {
        // Play hands this screen's playlist to the service, replacing whatever the service held,
        // and starts the current index, or 0 when there is no playlist. Pause and stop only
        // forward intents. Every playback button does nothing until the service is bound.
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Prepare analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this list, it moves to the previous track itself.
            // Otherwise only the local cursor moves, and the list is repainted so the highlighted
            // row changes without starting playback.
            if (isPlayingCurrentPlaylist()) {
                // Start the previous track
                Intent gotoIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(gotoIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Same split as the previous-track branch. The local fallback advances with MANUAL as
            // the reason.
            if (isPlayingCurrentPlaylist()) {
                // Start the next track
                Intent gotoIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(gotoIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Enable or disable shuffle mode
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycle the repeat mode through off, single, all
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track index and the group id selects the action: 1 to 3 ringtone
        // types, 4 share, 6 info, 11 download and play, 12 queue download, 13 cancel download, 14
        // or 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Id -1 and unknown groups go to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        boolean trackEvent = false;

        switch (groupId) {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    // When system settings can already be written, the flow goes straight to the
                    // storage-permission step. Otherwise the user is asked first to allow writing
                    // settings, and the flow resumes in onActivityResult.
                    if (canWriteSettings())
                        requestSaveAsPermission(1, itemId);
                    else
                        showPermissionDialog(1, itemId);
                }
                break;

            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSaveAsPermission(2, itemId);
                    else
                        showPermissionDialog(2, itemId);
                }
                break;

            case 3:
                // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSaveAsPermission(3, itemId);
                    else
                        showPermissionDialog(3, itemId);
                }
                break;

            case 4:
                // Use ACTION_SEND with the track as a string
                if (shareAllowed) {
                    // When buildNowPlayingText gives empty text, the app name formatted by
                    // listening_to is shared instead. A missing playlist or item produces a toast
                    // and no share intent.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

                            // Create an intent to share the text
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                // Get track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for id 3 reads pendingInfoItem to start the lookup.
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and play when the download completes
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The unique downloadId becomes the PendingIntent request code.
                        // PendingIntent identity ignores extras, and with flags 0 an equal request
                        // code would return the earlier token with its old extras, so each
                        // download needs its own code.
                        final int downloadId = IdGenerator.next();

                        Playlist startPlaylist = playlist;
                        String mediaTitle = track.title;

                        // Create the intent that starts playback once the track is downloaded
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (startPlaylist != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", startPlaylist.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102664_PlaylistManager.getActionPrefix());
                        if (mediaTitle != null && !mediaTitle.isEmpty())
                            playIntent.putExtra("com.EltaLio.extra.TITLE", mediaTitle);

                        // Add the intent to load the current playlist
                        Intent loadIntent = Audio102664_PlaylistManager.createLoadIntent(this, "Audio102664_playlist.json");
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Wrap the autoplay intent in a pending intent for the cache service
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download starts by a direct call.
                            // Otherwise the same URI, autoplay flag and PendingIntent travel in a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Queue the download without autoplay
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(track.uri);
                        else {
                            Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;

            // Both group ids lead to the same play action and count as a tracked event.
            case 14:
            case 15:
                // Play a track
                playTrackAt(itemId);
                trackEvent = true;
                break;

            // Acts only if the chosen row is the current index of the very playlist the service is
            // playing. Pausing any other row is ignored.
            case 16:
                // Pause a track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop a track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // Rewind a track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play and download-and-play actions set trackEvent.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's title
        int titleId = R.string.Audio102664_activity_title;
        setToolbarTitle(titleId);

        // Set up the music control bar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // play and pause are kept in fields because updateControlButtons toggles their visibility
        // on every state change. The other buttons only need a click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        // update becomes true when dialog 2 was showing or an info lookup was pending. In that
        // case the playlist load below asks for max age 0 instead of one day.
        boolean update = false;
        if (savedInstanceState != null) {
            // Get the info dialog state
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            update = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_BAD7_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_INFO);
            if (pendingInfoItem != null)
                update = true;

            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restored right away so the control bar shows the earlier status before the service
            // connects.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Get the refresh action state
            progressRefreshing = savedInstanceState.getBoolean(STATE_PROGRESS_IS_REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Get intent parameters
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // If the manager is idle, an expandable playlist is loaded asynchronously, and playlist
        // stays null until PLAYLIST_LOADED arrives. A fixed playlist is built synchronously from
        // four resource arrays and shown at once.
        if (!Audio102664_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102664_track_types, R.array.Audio102664_track_files);
            if (playlistExpandable) {
                // If the playlist is expandable, add a refresh button so we can expand it on user command
                needRefreshAction = true;

                // Load the playlist through the playlist manager
                boolean sync = !(showingTrackInfo || update);
                // 86400000 ms is 24 hours; 0 is sent when a dialog state is being restored.
                startPlaylistLoad(sync ? 86400000L : 0L);
            }
            else {
                // If the playlist isn't expandable, build the playlist ourself
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its placeholder playlist under this same name.
                builder.name = "Audio102664/playlist_130";
                builder = builder.fromResources(this, R.array.Audio102664_track_files, R.array.Audio102664_track_titles,
                        R.array.Audio102664_track_descriptions, R.array.Audio102664_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Populate the adapter
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102664_track_types, R.array.Audio102664_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102664_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display's rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Use default theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The info view is inflated once and kept in trackInfoView. onPrepareDialog fills
                // it every time dialog 2 is shown.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Indeterminate progress for the lookup started in onPrepareDialog. Cancelling
                // stops the running task and calls removeDialog so the next showDialog(3) builds a
                // fresh dialog. That happens only when infoTask is set.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // Remove the dialog so the user can start a new request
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button based on the current configuration
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the Share button
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. It is captured here so
        // showRefreshAction can expand its action view, and a progress request deferred by
        // progressRefreshing is applied now.
        if (needRefreshAction) {
            // Get the refresh item so we can show it
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Load the ad
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup stops a late callback from showing dialogs on a destroyed
        // activity. The blinker is stopped so its runnable no longer runs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks items handled here. The repeat items need a playlist. The shuffle items apply
        // their mode even without one, but leave done false, so the superclass also receives them.
        boolean done = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // Save the list's scroll position and refresh the playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.share: {
                // Share button was pressed
                String nowPlaying = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder.
                // Otherwise it uses the local playlist's current item. As a last resort it uses
                // the ThemeResolver string for themeId.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // For streams, append the URI
                    AudioItem live = audioService.getCurrentItem();
                    // A stream URI is appended even when no service text was usable. For example,
                    // service text equal to no_track on a remote item gives the bare URI, which is
                    // not empty, so the app-name fallback is skipped.
                    if (live != null && live.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += live.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we couldn't get anything, use the resource string
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

                // Create an intent to share the text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                done = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    repeatMode = Playlist.RepeatMode.OFF;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            default:
                break;
        }

        // Apply the new repeat mode
        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
            done = true;
        }

        // Apply the new shuffle mode
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }

        if (!done) {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    @Override
    public void onPause() {
        // Saves the scroll position, the player state and the current index whenever the screen
        // leaves the foreground.
        super.onPause();

        // Save the first visible track from the list
        saveListPosition();

        resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track Info dialog
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title shows the track_has_no_title string. The five sections after it
                // share one rule: present text shows heading, line and text, and absent text hides
                // all three.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the same place as the previous dialog
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // "Getting info" dialog
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackStatus(item.uri)) {
                        // Create the task to load the stream's status
                        pendingInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        infoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Send a request for info on the file
                    pendingInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);

                            // When the lookup returns null, the item's own title, album, artist
                            // and year are shown instead. The stream status text is always blank
                            // for files, and the description always comes from the item.
                            trackInfoTitle = info != null ? info.getSongTitle() : item.title;
                            trackInfoAlbum = info != null ? info.album : item.album;
                            trackInfoArtist = info != null ? info.artist : item.artist;
                            trackInfoYear = info != null ? info.year : item.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // An asset is opened from the APK under the playlist folder. For example,
                    // folder "music" and URI "a.mp3" open "music/a.mp3". On IOException, the
                    // lookup state is cleared and showTrackInfo is posted with null metadata,
                    // which removes dialog 3 and shows the item's own fields.
                    if (item.isAsset()) {
                        // Load the track info from the embedded file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String sub = (playlist != null ? playlist.folder : null);
                            if (sub != null && !"".equals(sub))
                                path = sub + "/" + path;

                            AssetFileDescriptor desc = getAssets().openFd(path);
                            assetTask.execute(desc);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else {
                // No item to get info for; just dismiss the dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem, item;
        SubMenu subMenu;

        // Use the current shuffle mode to set the shuffle mode radio button
        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the radio button for the repeat mode menu item
        shuffleModeItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(checkId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the check ids passed to requestPermissions. An empty
        // grantResults array, which the platform returns for an interrupted request, or a denial
        // leaves the ringtone unchanged.
        switch (requestCode) {
            case 1:
                // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including codes passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-checked. A stored EXPANDED status triggers another
        // expansion, SAVED reloads the file with a one-day max age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Re-check the state of the playlist manager
            PlaylistStatus status = Audio102664_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                // Sync the local playlist with the saved playlist
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause sets
        // the flag back to false.
        resumeFlag = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info item if there is one
        if (pendingInfoItem != null)
            outState.putParcelable(STATE_GETTING_INFO, pendingInfoItem);
        outState.putString(STATE_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_IS_REFRESHING, progressRefreshing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read fresh each start because it comes from user preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService so a second onStart before the connection
            // callback does not bind again. BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindPending = true;
            Intent startIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for messages from the audio service about state and progress
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the receiver for feedback about setting ringtones
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the receiver for feedback about loading and saving the playlist
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever audioService holds now. Before the first connection it is null, and
        // the bar shows the idle no_track state until onServiceConnected refreshes it.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio102664_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Stop the cache refresh task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dereference cached views
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no toolbar color was found, so the control bar keeps its color.
        // The text color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Give the music control bar the toolbar's color
            LinearLayout musicInfoContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicInfoContainer != null)
                musicInfoContainer.setBackgroundColor(toolbarColor);
        }

        // Set the text color in the activity
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    //  Methods
    //

    @Override
    public void onItemClick(int index) {
        // Start playing the track at this position
        if (index < 0)
            return;

        playTrackAt(index);

        // Set up analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu for a list item.
     *
     * @param menu  The menu to set up.
     * @param index The index of the item in the RecyclerView.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The track index becomes each entry's item id, and the group id selects the action in
        // onContextItemSelected. The ringtone entry also requires telephony, and the info entry
        // appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Set the title of the context menu
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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

    private void showPermissionDialog(String message, final DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        // One click handler serves both buttons and tells them apart by the which argument;
        // cancelling by back or an outside touch goes to cancelHandler.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    private void showPermissionDialog(final int checkId, final int trackIndex) {
        // We don't have permission to write settings, so show the "Permission Needed" dialog
        pendingPermissionRequest = checkId;
        pendingPermissionIndex = trackIndex;

        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel: clear the operation and get out
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelHandler);
    }

    // Set the current record to the ring tone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. Later messages reuse the first Toast and replace its
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // With -1, the text color comes from the toolbar theme attribute. If that attribute does
        // not resolve (id 0), activeColor keeps its current value, which is the unset initial
        // value on first use.
        if (textColor == -1) {
            // Use the toolbar theme's text color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // whenever a toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them according to their modes.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void setAsRingtone(int index, int type) {
        // Make sure external storage is ready
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the RingtoneService if we have a playlist
        if (playlist != null) {
            // Get the specified track from the playlist
            AudioItem track = null;
            if (playlist.isValidIndex(index))
                track = playlist.getItem(index);
            if (track != null) {
                // Live streams can't be used as ringtones
                if (track.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without a phone can't have a ringtone
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    int messageId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the type; its
                // outcome comes back as a broadcast to SetRingtoneReceiver.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", track);
                ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void playTrackAt(int index) {
        // Set the position
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing the track we clicked on
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The cached title view is dropped so the next setTrackTitleText looks it up again.
            trackTitleView = null;

            // Bind to the service if we aren't bound
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        // Update the progress indicator
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager ringtone, notification and alarm types to display names. Any other
     * value throws.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Callers pass only the three RingtoneManager types, so this throw signals a
                // caller passing any other value.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setTrackTitleText(String title) {
        // Stored even when no title view exists, so it survives in saved state and can be compared
        // later.
        statusText = title;

        // Update the track title
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void expandPlaylist() {
        // Send an intent to expand the playlist in the playlist manager
        Intent intent = new Intent("com.EltaLio.Audio102664.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102664_PlaylistManager.class);

        // The manager's current playlist is set to a placeholder that carries only name, source,
        // modes and owner. The real tracks come from the four resource array ids sent in the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102664/playlist_130";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102664_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the parameters needed by the PlaylistManager to create the playlist
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102664_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102664_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102664_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102664_track_types);

        // Pass in the filename we'll write the expanded playlist to
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102664_playlist.json");
        // Asks the manager to write the expanded list to the same file that startPlaylistLoad
        // reads. The reply is PLAYLIST_EXPANDED or ERROR, and refresh progress stays visible until
        // one arrives.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager to expand the playlist
        startService(intent);

        // Show the refresh progress in the menu action
        showRefreshAction();
    }

    // Function to refresh the list adapter
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set up a PlaylistAdapter for the items, or update it
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio102664));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list may have moved due to attaching the adapter
        restoreListPosition();

        // Start playing a requested track now that the track list has been updated
        if (playlist != null && audioService != null) {
            // Same start rule as onServiceConnected: play only if the service is stopped, or
            // paused on another list. For example, with autoPlayTrack 4 and the service stopped,
            // track 4 plays and the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh, this returns early and leaves pendingRefresh
                // untouched.
                if (!pendingRefresh)
                    return;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Gets preferences for this activity.
     *
     * @return A {@link SharedPreferences} file for this activity.
     */
    private SharedPreferences getPrefs() {
        // One preference file shared by every activity that uses this name. It stores the shuffle
        // mode under "PLAYLIST_MODE" and the repeat mode under "REPEAT_MODE".
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode: the saved one, else the playlist's or the audio service's.
     *
     * @return {@link com.EltaLio.Playlist.RepeatMode} value for the repeat mode.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        // Get saved repeat mode, if any...
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        // If there is no saved repeat mode, use whichever is available
        if (repeatMode == null) {
            // Fallback order: local playlist, then the service's mode, then OFF.
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode: the saved one, else the playlist's or the audio service's.
     *
     * @return {@link com.EltaLio.Playlist.ShuffleMode} value for the shuffle mode.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Get saved shuffle mode, if any...
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        // If there is no saved shuffle mode, use whichever is available
        if (shuffleMode == null) {
            // Fallback order: local playlist, then the service's mode, then SEQUENTIAL.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Loads the last selected repeat mode for this activity from preferences.
     *
     * @return The last selected repeat mode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String value = Playlist.RepeatMode.OFF.name();
            // A missing key yields OFF. A stored string that names no RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(prefs.getString(key, value));
        }

        return null;
    }

    /**
     * Loads the last selected shuffle mode for this activity from preferences.
     *
     * @return The last selected shuffle mode, or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return null;
    }

    // Function to scroll the track list to a saved position
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, not the shared file from
        // getPrefs. A missing "listIndex" scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }
    }

    private void saveListPosition() {
        // Persist the first visible track's index so we can return to this position later
        int listIndex = 0;
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example on an empty list or
            // when one row is taller than the screen; 0 is then stored.
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == RecyclerView.NO_POSITION)
                firstVisibleTrack = 0;
            listIndex = firstVisibleTrack;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Persist the current state of the playlist
                    if (playlist != null) {
                        String stateString = playlist.playerState.name();
                        editor.putString("playerState", stateString);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    // Gives the audio service the new playlist, keeping the position of the playing track
    private void restorePlaylistPosition(Playlist newPlaylist) {
        // Without a service or a new list, nothing happens. If the service holds no list, the new
        // list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list is not equal to this screen's and is a different playlist,
                // this returns and the service keeps its own list. For the same playlist, the
                // index to keep is found next.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept only if that slot holds the item actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by URI. For example, if the service's index points at
                    // track A while B plays, and B sits at 5 in the new list, the new list's
                    // cursor becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playing.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list also takes the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Checks if the current playlist is the playlist that is playing (or paused) in the audio
     * service.
     *
     * @return true if {@code playlist} is the same as the audio service's current playlist, false
     * otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23, settings access is granted at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
        // with no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers to show it once the
     * action is available.
     */
    private void showRefreshAction() {
        // Without the menu item yet, the request is remembered in progressRefreshing and applied
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        }
        else
            progressRefreshing = true;
    }

    /**
     * Hides the refresh progress on the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRefreshing = false;
    }

    private void updateSeekBarState() {
        // Looked up again on every call, because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is active only when the service is bound and playing this screen's list. Any
            // other case shows the idle state below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update Now Playing text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    // Update current and total times
                    String timeStr;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    timeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeStr);

                    // Repeat after a delay if playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, which stops itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                        // Update audio position when user changes it
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                // Update play/pause button
                updateControlButtons(audioService.isPlaying());
            }
            else {
                // Idle state: the bar is disabled at zero, the play button shows, both times read
                // 0:00, the title is no_track, blinking stops, and the list repaints.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set play/pause button
                updateControlButtons(false);

                // Set the times
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Set the status text
                setTrackTitleText(getString(R.string.no_track));
                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistToFile() {
        // Send an intent to save the playlist
        Intent intent = new Intent("com.EltaLio.Audio102664.PlaylistManager.action.SAVE", null, this, Audio102664_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102664_playlist.json");

        // Hand the playlist to the playlist manager so it can save it
        Audio102664_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void hideTrackTitleBlink() {
        // Stop the blinking timer and show the elapsed time
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and unknown modes reset the icon and use the inactive tint. SHUFFLE only
            // changes the tint to the active color and keeps the current icon.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK
            // uses the repeat-one icon, and ALL_TRACKS the plain icon; both end tinted with
            // activeColor.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Tint with the theme's primary color, then apply the active color
                    int tintId = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(tintId);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the current playlist.
     *
     * @param mode    The new shuffle mode.
     * @param message The message to display after the shuffle mode has changed, or null/empty if no
     *                message needs to be displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist uiPlaylist = null;
        Playlist svcPlaylist = null;

        // Get the current playlist from the UI
        uiPlaylist = playlist;
        // Selecting SHUFFLE reorders the local list. Selecting SEQUENTIAL only changes the mode
        // flag; nothing here restores the earlier order.
        if (uiPlaylist != null) {
            uiPlaylist.shuffleMode = mode;

            // If it's enabled, randomize the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                uiPlaylist.shuffle();
        }

        // Get the current playlist from the audio service
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        // When the service shares the same list object, it was shuffled just above; hasSameOrder
        // then reports matching orders, and a second shuffle is skipped.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // Randomize the service playlist unless it already has the same order
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (uiPlaylist == null || !svcPlaylist.hasSameOrder(uiPlaylist))
                    svcPlaylist.shuffle();
        }

        // Always update the shuffle mode indicator, even if we have no playlist
        updateShuffleIndicator(mode);

        // Save the new shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode for this activity.
     *
     * @param mode    The new repeat mode.
     * @param message The message to display after the repeat mode has changed, or null/empty if no
     *                message needs to be displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, to the local list and to shared preferences.
        // resolveRepeatMode reads the saved value first, so it takes effect on later builds too.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save the new repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean isNewTrackStatus(String status) {
        // A null URI is never new. Any other URI counts as new unless it equals lastBadHtml.
        return (status != null && !status.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with an empty name. Otherwise it checks whether the
        // file exists at the path the cache service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup state is cleared at once on the calling thread, while dialog changes are
        // posted to the handler so that they run on the UI thread.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Empty metadata is detected by identity with TrackMetadata.empty(), so only
                    // that exact object counts as empty. For example, with song title "Live Set",
                    // the title becomes the item title, two line separators, then "Live Set".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Add the stream title and the Shoutcast status on separate lines
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

                        // A status of 0 shows offline and any other value shows online. Lines
                        // follow for current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams always show no artist, album or year; only the title, status text
                    // and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackStatus(item.uri);
                }
            });
        }
    }

    private void updateControlButtons(boolean playing) {
        // Only show as playing if we're playing the current list
        boolean playingCurrent = playing;
        if (playingCurrent)
            playingCurrent = isPlayingCurrentPlaylist();

        // Show Play button if we aren't playing the current track
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Show Pause button if we're playing the current track
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is computed before playlist is replaced. It is true when the service is
                // bound and holds either no list or this screen's previous list.
                Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                boolean needPlay = audioService != null && (serviceList == null || serviceList.isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();

                // Replace the current playlist with the new playlist
                Playlist newPlaylist = Audio102664_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The resolved modes, which come first from preferences, override the modes
                    // stored with the loaded list.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    restorePlaylistPosition(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // The loaded list is saved again right away, after its position has been
                    // reconciled with the service.
                    savePlaylistToFile();

                    // Set the new playlist in the audio service if it was using the old playlist
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();

                    // Blink the elapsed time if the player is paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, but with no save afterwards, since expandPlaylist asks the
            // manager to save after expanding. Refresh progress is hidden even if no playlist came
            // back.
            if ("com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                boolean needPlay = audioService != null && (serviceList == null || serviceList.isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();

                // Replace the current playlist with the new playlist
                Playlist newPlaylist = Audio102664_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    restorePlaylistPosition(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Set the new playlist in the audio service if it was using the old version
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress on the refresh button
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED and TRACK_CHANGED-style actions with no branch fall through with no
            // work. Only ERROR reaches the status switch, where an unknown status name makes
            // valueOf throw, and only ERROR_EXPANDING hides the refresh progress.
            if (!"com.EltaLio.Audio102664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio102664.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist manager reported an error
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from the {@link com.EltaLio.AudioService} about its
     * state, position, now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do no work if the user is not listening to our audio
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress.
                    // Stopped resets the bar and clears the title unless it already shows
                    // no_track. Playing runs a full bar refresh, which restarts the progress loop.
                    // Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        hideTrackTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        hideTrackTitleBlink();

                        // Don't overwrite the status text if it was already cleared
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Playing:
                        // Update the seekbar when we start playing or resume
                        updateSeekBarState();
                        updateControlButtons(true);
                        hideTrackTitleBlink();
                        break;

                    case Paused:
                        // Blink the elapsed time when paused
                        updateControlButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Force the list to repaint to pick up changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored after onStop has dropped seekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped becomes "", unless the status already reads no_track.
                if (text != null && text.length() != 0) {
                    // Clear the status text if the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);
                return;
            }
            // Only ERROR does work here; TRACK_CHANGED is accepted by the filter but changes
            // nothing.
            if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EltaLio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitleText(error);
            }
        }
    }

    /**
     * Corrects the cache state of the playlist's tracks and refreshes the list if anything
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it on the
         * background thread.
         */
        Audio102664 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean changed = false;

            if (tracks != null && activity.audioCacheService != null) {
                // Both flags come from the same connectivity check; while offline, downloaded
                // files are treated as unavailable.
                boolean online = NetworkState.isConnected();
                boolean mayDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's, current is the placeholder from
                    // AudioItem.empty(), so no row is treated as the current track.
                    AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        boolean isCurrentTrack = item.matches(current);

                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag if the file is no longer available
                                if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (online && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only when connected and only for
                            // downloadable, non-live tracks. PLAYING or STREAMING left on a track
                            // that is not current becomes STOPPED.
                            if (mayDownload && state == CacheItem.CacheState.QUEUED) {
                                // Restart a queued download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Clear the playing or streaming state of a track that isn't current
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the state of the current track
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(itemUri, state);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (online && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any cache entry changed. The loops stop early once the task is
            // cancelled.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Refresh the list if any cache states changed
            boolean changed = (Boolean)result;
            // A cancelled task gets onCancelled instead of onPostExecute. The isCancelled check
            // and the recyclerView null check keep the list from being repainted when it cannot
            // be.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
