/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat indicators, per-track
 * context actions and a track-info dialog. The playlist is built straight from resource arrays,
 * or, when it is expandable, it is loaded, expanded and saved by Audio102650_PlaylistManager,
 * which reports back through local broadcasts. onStart binds the audio service and registers three
 * local receivers, and onStop undoes both, so every path that needs the service first checks
 * audioService for null. Shuffle and repeat choices are kept in shared preferences and copied onto
 * both this screen's playlist and the service's playlist. Setting a track as a ringtone,
 * notification or alarm sound goes through a write-settings check and a storage permission
 * request, with the pending choice held in pendingType and pendingItemIndex across those
 * callbacks.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. Most playback commands are sent as intents through startService,
 * using the action names the bound AudioService reports, rather than as direct calls on the
 * service object.
 */
public class Audio102650 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one reachability helper. isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability =
        new AndromoActivity.ParentReachability();
    private static boolean enabled = true;

    /**
     * Request codes 1 to 3 also act as sound-type codes. saveSoundWithPermission passes the type
     * straight to requestPermissions, and onRequestPermissionsResult maps the same numbers back to
     * RingtoneManager types. REQUEST_WRITE_SETTINGS is used only for the system write-settings
     * screen, so it must stay different from these three.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no theme has been resolved yet. onCreate fills it in through ThemeResolver, and the
     * share actions pass it to ThemeResolver.getAppName.
     */
    int themeId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * pendingType and pendingItemIndex hold a sound request while a dialog, the settings screen or
     * a permission prompt is open. Both are -1 when nothing is pending. Every cancel, denial and
     * completion path sets both back to -1 together, and onActivityResult acts only when both
     * differ from -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Replaced in onStart with the value from PodcastPreferences. The intents built in this screen
     * pass a player type of 0 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainingInstance;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a lookup runs, and
     * DIALOG_TRACK_INFO shows its results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice. serviceBinding is
     * raised when bindService is called, and both flags are cleared in onStop after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's serviceReference. Because get() can yield
            // null, every use below is guarded by a null check on audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the seek bar and title first reflect
            // whatever the service is already playing.
            updateControls();

            // If the service is paused on this screen's playlist, the current-time text starts
            // blinking again as the paused indicator.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting playback. If the
                // service already holds the same playlist, this screen adopts the service's
                // instance instead, so that the current index and the list rows match what is
                // actually playing, and the adapter is pointed at that instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An autoplay request from the launching intent plays only when the service is
                // stopped, or when it is paused on a different playlist, so that it does not cut
                // into music that is already going. The request is cleared in every case, so a
                // later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are redrawn after reconciliation because getCurrentShuffleMode and
            // getCurrentRepeatMode can fall back to the playlist or the service.
            setShuffleIndicator(getCurrentShuffleMode());
            setRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is told to select audio_cache.dat and then to merge and
            // delete this screen's own cache file. On disconnect any cacheRequest in flight is
            // also dropped.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102650_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Each tick shows or hides the current-time text and then flips indicatorVisible, which makes
     * the time blink. startBlinking runs it while playback is paused, and stopBlinking leaves the
     * text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = indicatorVisible ? false : true;
            }
        }});
    /**
     * Moves the seek bar and the time text to the service position, then schedules itself again
     * one second later only while the service is playing. Once playback stops, the loop ends until
     * updateControls starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The background cache reconciliation task. onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheTask;
    private CacheRequest cacheRequest;
    /**
     * A translucent white is used until applyThemeColors replaces both values with colours taken
     * from the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * The three sound flags start false and canShare starts true. Together they decide which
     * entries onCreateItemContextMenu adds, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean indicatorVisible = false;
    private Toast toast = null;
    /**
     * Created when the activity is created, so the Runnables that task callbacks post here run on
     * that same thread. All dialog changes that follow a lookup go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 for none. It is cleared once it
     * has been acted on, in onServiceConnected or updateRecyclerAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    View trackInfoView;
    /**
     * The trackInfo fields hold what DIALOG_TRACK_INFO displays. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the Downloader callback writes it and the UI thread reads it. It holds the
     * uri of the last live stream whose lookup returned null metadata, and
     * isDifferentFromLastBad7Html compares against it so that the same stream is not fetched
     * again.
     */
    volatile String lastBad7Html;
    boolean showingTrackInfo;
    /**
     * Set from the toolbar swatch and used as the background colour of the music controls bar.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        if (parentReachability.isReachable(this, "material")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts it at the
                    // playlist's current index, or at 0 when there is no playlist. Nothing happens
                    // while the service is not bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the previous command goes to the
                // service. Otherwise only the local cursor moves and the list is redrawn, so the
                // next play starts from the new row.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio102650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Same rule as previous, with the move marked as a MANUAL advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio102650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int id = item.getGroupId();
            if (id != 6) {
                Intent intent;
                switch (id) {
                case 1:
                    if (canSetRingtone) {
                        // On Android M and later, writing system settings needs a separate grant.
                        // Without it, requestWriteSettings records the choice and asks for it
                        // first, and onActivityResult resumes the save after the user returns.
                        if (canWriteSettings()) {
                            saveSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        // Shares the track's now-playing text as plain text. If the built text is
                        // empty, the app name is shared instead, wrapped in the listening_to
                        // string.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (id) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Group 11 downloads a downloadable, non-live track and asks for
                            // playback once it is ready. Live streams and items that cannot be
                            // downloaded are ignored without a message.
                            if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                PendingIntent retryIntent = null;
                                {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator. Android treats PendingIntents with the same
                                    // request code and matching intents as one, so reusing a code
                                    // would make different tracks share one pending intent.
                                    int requestCode = IdGenerator.next();
                                    {
                                        // The local copy shadows the field, so the extras below
                                        // come from the playlist as it stood when the menu item
                                        // was chosen.
                                        Playlist playlist = this.playlist;
                                        String itemTitle = audioItem.title;
                                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                                        {
                                            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio102650_PlaylistManager.getPackagePrefix());
                                            if (itemTitle != null && ! itemTitle.isEmpty()) {
                                                playIntent.putExtra("com.EltaLio.extra.TITLE", itemTitle);
                                            }
                                            // A second PendingIntent, for reloading the saved JSON
                                            // playlist, travels inside the play intent, so the
                                            // service can rebuild the playlist before it plays the
                                            // track.
                                            Intent loadIntent = Audio102650_PlaylistManager.newLoadIntent(this, "Audio102650_playlist.json");
                                            {
                                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            }
                                        }
                                        retryIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    }
                                }
                                if (retryIntent != null) {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD intent with the same uri, autoplay flag
                                    // and retry intent starts the service, so the download also
                                    // works before the binding exists.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, retryIntent);
                                    } else {
                                        intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", retryIntent);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Group 12 downloads only, with no autoplay. It takes the same direct-call
                        // or intent path as group 11 and skips live streams and items that cannot
                        // be downloaded.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (! audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. Without it this action does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop, groups 16 and 17, act only when the service holds the
                        // same playlist and the chosen row is its current track. A menu opened on
                        // another row does nothing.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 18:
                        // Rewinds the track to the start. For the current track in the service's
                        // playlist it also seeks the player to 0. In both cases the saved cache
                        // position for that uri becomes 0, and the list is redrawn only if
                        // something changed.
                        if (audioService != null && playlist != null) {
                            boolean needNotify = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                                }
                                needNotify = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                                    needNotify = true;
                                }
                            }
                            if (needNotify) {
                                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached copy, either directly or through a DELETE intent when
                        // the cache service is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        handled = super.onContextItemSelected(item);
                    }
                    break;
                }
            } else {
                // Track info records the item and opens the progress dialog. The lookup itself
                // starts in onPrepareDialog, which runs when that dialog is shown.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102650_activity_title);
        // The music controls are inflated from a ViewStub. If inflation returns null, the stub is
        // hidden so it takes no space in the layout.
        ViewStub mc = (ViewStub) this.findViewById(R.id.music_controls);
        if (mc != null) {
            mc.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id from replacing the inflated layout's id, so
            // R.id.music_controls can still be found later.
            mc.setInflatedId(View.NO_ID);
            View content = mc.inflate();
            if (content == null) {
                mc.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been looked up, so each is fetched only if still null, and
        // missing views are skipped.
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
        {
            ImageButton button = (ImageButton) this.findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = (ImageButton) this.findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = (ImageButton) this.findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // Assumes the layout has R.id.recycler. Several methods later call
        // recyclerView.getAdapter() without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // showTrackInfo becomes true when the dialog was open or a lookup was still running before
        // recreation. In that case the saved playlist is loaded with a maximum age of 0 below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, so the title does not flash the no-track
            // placeholder before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start when the service connects or the playlist
            // loads, and -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // If the playlist manager is not already busy, this screen decides its own source. An
        // expandable playlist is loaded from the JSON file, where a file older than one day, or of
        // any age while track info is involved, counts as stale. Otherwise the playlist is built
        // at once from the resource arrays.
        if (! Audio102650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102650_track_types,
                R.array.Audio102650_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(showingTrackInfo || showTrackInfo ? 0L
                    : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist under this same name, source and owner class.
                builder.name = "Audio102650" + '/' + "playlist_104";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio102650_track_files,
                        R.array.Audio102650_track_titles, R.array.Audio102650_track_descriptions,
                        R.array.Audio102650_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The new playlist takes the stored shuffle and repeat modes, so the indicators
                // and the service agree with what the user last chose.
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateRecyclerAdapter();
            }
        } else {
            // While the manager is busy, a first launch still works out whether the playlist is
            // expandable. A running expansion shows the refresh animation, which is deferred if
            // the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102650_track_types,
                    R.array.Audio102650_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102650_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView, so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog with OK or by cancelling clears showingTrackInfo, so
                        // it is not reopened after recreation.
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task and forgets the item. The
                // dialog is then removed, not just dismissed, so the next request builds it again.
                // This happens only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
            }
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
        // When sharing is allowed, the share item is forced into the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists. If an animation was requested
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup so its callback cannot reach a destroyed screen. The blink
        // timer is stopped as well.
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
    public void onItemClick(int itemno) {
        // Negative positions are ignored. A valid row plays its track.
        if (itemno >= 0) {
            playTrack(itemno);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid index. Their group ids are the ones
        // onContextItemSelected switches on, and the item id carries the track index. The ringtone
        // entry also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                {
                                    // The scroll restore is posted so it runs after layout, when
                                    // the description's height is known.
                                    final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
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
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams use the Downloader, except when the uri is the one whose last
                // lookup returned null, in which case empty metadata is shown without a request. A
                // new null result records the uri.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad7Html(item.uri)) {
                        trackInfoItem = item;
                        Downloader downloader = new Downloader(new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                if (metadata == null) {
                                    lastBad7Html = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                        });
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks use a shared listener, which reads tags from an asset file
                    // descriptor or from the stream uri.
                    trackInfoItem = item;
                    TrackInfoListener listener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result gives empty artist, album and year. An empty song
                                // title falls back to the item's own title.
                                final String title = info != null ? info.getSongTitle() : "", artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "", year = info != null ? info.year : "", description = item.description;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The dialog swap is posted to handler rather than run inside the
                                // callback. The progress dialog is removed before the info dialog
                                // opens.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String asset = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                            // empty folder gives "a.mp3".
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + asset : asset;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }});
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed again through a posted
                // Runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        // Refresh saves the scroll position before re-expanding, so the list can return to the
        // same spot once the new playlist arrives.
        case R.id.refresh:
            handled = true;
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        // The shuffle cases leave handled false, so the superclass also receives these items.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Stop sends the service's stop action. It reports the item as handled even when the
        // service is not bound.
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(Audio102650.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            {
                Intent intent = null;
                String mediaTitle = "";
                // Uses the service's now-playing text unless it is empty or the no-track
                // placeholder, and adds the uri for remote items. Without a track in the service,
                // the text is built from this playlist's current item instead. If every source is
                // empty, the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackMessage = audioService.getNowPlayingText();
                    if (trackMessage != null && trackMessage.length() > 0 && ! trackMessage.equals(getString(R.string.no_track))) {
                        mediaTitle = getString(R.string.listening_to, trackMessage);
                    }
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (mediaTitle.length() > 0) {
                                    mediaTitle += " ";
                                }
                                mediaTitle += currentItem.uri;
                            }
                        }
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        mediaTitle = buildNowPlayingText(currentItem);
                    }
                }
                if (mediaTitle.length() == 0) {
                    mediaTitle = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                }
                String shareText = mediaTitle;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the current shuffle mode, and likewise the repeat
        // entry below. A repeat mode other than ALL_TRACKS or ONE_TRACK ticks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so returning to the screen restores the first
        // fully visible row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            // Only the first result is checked, because one permission was requested. A grant
            // performs the pending save with the matching sound type.
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // saved status. EXPANDED starts a new expansion, SAVED reloads the file if it is at most a
        // day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio102650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration change is retaining this instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item under lookup is saved only while a lookup is pending, so recreation can restart
        // it. The scroll offset is read from the live view only while the info dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type before binding the service.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for intents we are interested in
        if (this.audioServiceReceiver == null) {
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

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls even before the service connects. Without a service,
        // updateControls shows the idle state.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so that
        // a running save is not overlapped.
        if (playlistExpandable && ! Audio102650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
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

        // Dropping the cached views makes later code look them up again. A null trackTitleView
        // also lets updateControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary colour of -1 means no swatch is available, and the controls bar background
        // stays as it is. The text colour is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int textColor) {
        // A textColor of -1 means the caller has none, so the colour is taken from the toolbar
        // theme if that theme resolves. The secondary colour starts equal to the primary and is
        // then derived from the theme. The secondary colour tints the shuffle and repeat
        // indicators, and the primary colour tints everything else.
        int toolbarTheme;
        if (textColor != -1) {
            primaryColor = textColor;
        } else {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        }
        secondaryColor = primaryColor;
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.track_title);
            if (view != null) {
                view.setTextColor(primaryColor);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null) {
                view.setTextColor(primaryColor);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.prev);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.next);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
            if (view != null) {
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
            if (view != null) {
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView view = (TextView) findViewById(R.id.time_total);
            if (view != null) {
                view.setTextColor(primaryColor);
            }
        }
    }

    // Brings the cache entries in line with the files on disk and with the player state.
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Read by doInBackground and onPostExecute without a null check, so it must be set before
         * execute.
         */
        Audio102650 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads activity fields directly, so it sees the playlist
            // and services as they stand at that moment.
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Wi-Fi state decides whether a downloaded file still counts as downloaded, and
                // general connectivity decides whether queued downloads may start.
                boolean wifiAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Only when the service is on this playlist is its current item used for
                    // matching. Otherwise an empty item stands in, so no row counts as playing.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int itemno = 0; itemno < len && ! isCancelled(); ++itemno) {
                        final AudioItem item = activity.playlist.getItem(itemno);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrentlyPlayingItem = item.matches(currentlyPlayingItem);
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                final CacheItem ci = activity.audioCacheService.getItem(cacheKey);
                                // An item flagged as downloaded keeps the flag only while Wi-Fi is
                                // up and its file exists. Otherwise the flag is cleared.
                                if (ci.downloaded) {
                                    if (! (wifiAvailable && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(cacheKey, false);
                                        needsUpdate = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                {
                                    CacheItem.CacheState status = ci.state;
                                    // Queued downloads start once the network is up, but only for
                                    // downloadable, non-live items.
                                    if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                            && (! playingCurrentPlaylist || ! isCurrentlyPlayingItem)) {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. A stopped
                            // service leaves the status unchanged.
                            if (playingCurrentPlaylist && isCurrentlyPlayingItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(cacheKey, status);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and state are reconciled, under
                    // the same Wi-Fi and file rules as above.
                    int len = activity.playlist.size();
                    for (int itemno = 0; itemno < len && ! isCancelled(); ++itemno) {
                        final AudioItem item = activity.playlist.getItem(itemno);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                final CacheItem ci = activity.audioCacheService.getItem(cacheKey);
                                if (ci.downloaded) {
                                    if (wifiAvailable && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(cacheKey, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheManager = activity.audioCacheService;
                }
            }
            // The result tells onPostExecute whether any cache entry changed and the list needs
            // redrawing.
            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // Redraws only if the task was not cancelled and something changed.
            if (! isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Checks for a non-empty name, a bound cache service, and an existing file at the path the
        // cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBad7Html(String streamUrl) {
        // A null uri counts as not different, so a live item without a uri goes straight to empty
        // metadata.
        if (streamUrl != null) {
            return ! streamUrl.equals(this.lastBad7Html);
        } else {
            return false;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        // False when either the service or this playlist is missing. Otherwise the answer is
        // whether the two playlists are the same playlist.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(audioPlaylist);
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant, so the answer there is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasPhoneService() {
        // Without a TelephonyManager the device is treated as having a phone. Only PHONE_TYPE_NONE
        // reports false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private String getSoundTypeName(int type) {
        // Names the sound type for toasts. Any value other than the three RingtoneManager types
        // throws IllegalArgumentException.
        int resourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat choices live in this private preferences file.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // The stored mode wins. The playlist, then the service, then SEQUENTIAL are used only when
        // getSavedShuffleMode returns null, which it does only when the preferences object is
        // null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // With no stored value the default is SEQUENTIAL. A stored name that matches no
            // ShuffleMode constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Same rule as the shuffle mode, with OFF as the default.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // Same priority as getCurrentShuffleMode: the stored mode, then the playlist, then the
        // service, then OFF.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title followed by whichever of artist, album and year are present, in
        // brackets. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
        // Remote items add a space and their uri. Without a title, the uri alone is used. The
        // result is always wrapped in listening_to, even when the inner text is empty.
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    statusText = item.uri;
                }
            } else {
                statusText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    statusText += " (";
                    if (hasArtist) {
                        statusText += artist;
                        if (hasAlbum) {
                            statusText += ", " + album;
                        }
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            statusText += album;
                            if (hasYear) {
                                statusText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                statusText += year;
                            }
                        }
                    }
                    statusText += ")";
                }
                if (item.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once. The dialog swap is posted to handler, and the
        // progress dialog is removed before the info dialog opens.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad7Html(item.uri);
                }
            });
        }
    }

    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Metadata counts as absent when it is null or is the very object TrackMetadata.empty()
        // returns. In that case only the title and description are shown. A present song title is
        // added under the item title after a blank line, for example "Radio", a blank line, then
        // "Song".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // The stream panel lists, one per line: online when status is non-zero and offline
            // when it is 0, the current and unique listeners, the peak and maximum listeners, and
            // the bitrate.
            shoutcastText = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream results carry no tags, so artist, album and year are cleared and their sections
        // are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled each time SHUFFLE is chosen. Switching to SEQUENTIAL
        // changes only the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the same mode. It is shuffled on its own only when its
        // order no longer matches the local playlist, so that the two keep the same order.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean preserveCurrentPosition = false;
                if (playlist != null) {
                    if (audioPlaylist.hasSameOrder(playlist)) {
                        preserveCurrentPosition = true;
                    } else {
                        preserveCurrentPosition = false;
                    }
                }
                if (! preserveCurrentPosition) {
                    audioPlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(shuffleMode);
        // The choice is committed synchronously, so getSavedShuffleMode sees it at once.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace the text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is on this playlist. In
        // every other case the play button shows.
        boolean showPlay = playing && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, to the local playlist and to the preferences, and the
        // indicator is updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        String type = "Audio".toLowerCase();
        StringBuilder eventName = new StringBuilder();
        eventName.append(type);
        eventName.append('_');
        eventName.append("event");
        return eventName.toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102650_activity_title);
    }

    private void requestWriteSettings(int type, int itemIndex) {
        // Records the pending request first, so onActivityResult can continue it after the
        // settings screen closes.
        this.pendingType = type;
        this.pendingItemIndex = itemIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }};
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings page for the fixed package name com.EltaLio.
                    intent.setData(Uri.parse("package:com.EltaLio"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            onClick, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        // Only the write-settings request is handled here. With the grant, the recorded save
        // continues through the storage permission step. Without it, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    saveSoundWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultcode, data);
    }

    private void saveSoundWithPermission(int type, int itemIndex) {
        // Stored again here because this method is also called directly from the context menu.
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanation dialog comes first and the request
            // is made only after OK. In both request paths the type is used as the request code,
            // so onRequestPermissionsResult can tell the three sound types apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio102650.this,
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }};
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (type) {
            case PERMISSION_REQUEST_RINGTONE:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // One listener handles both buttons and tells them apart by the which argument. Dismissing
        // the dialog calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and kept. onStop drops only the title view and the
        // seek bar, so this one stays cached.
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is saved even when the view is missing, so the title survives recreation.
        this.statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up, so a blink that is already running
        // is not stopped before then.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControls() {
        // Looked up again on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active controls require the service to be playing this playlist. Otherwise the idle
            // branch below resets everything.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when no title view is cached,
                    // no text is set, or the no-track placeholder is showing.
                    if (this.trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    {
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                    }
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist. The time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the seek bar is disabled and reset, the times read 0:00, the title
                // shows the placeholder, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The current index moves even when the adapter has no item at that index, in which case
        // nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            // The service gets this playlist, a start position of 0 and no autoplay, then the play
            // intent for the index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the view makes updateControls take the new title from the service.
                trackTitleView = null;
                // If the binding was lost, the play intent is reused to bind again. Otherwise the
                // controls are refreshed at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from this screen's but is the same playlist
                // as the new one, the playing track's position is carried over. The old index is
                // kept if it still points at the playing item; otherwise the item is looked up in
                // the new list, then by uri. If the service holds an unrelated playlist, this
                // method returns without changing it.
                if (! currentPlaylist.isEqualTo(playlist)) {
                    if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the player state, so saveListPosition stores the right
                // state name.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up with the new playlist whenever it exists and the method has not
            // returned early above, including when it held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopping clears a real title but keeps the no-track placeholder.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Preparing:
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
                default:
                    break;
                }
                // Every state change redraws the list, so the playing row's marker follows.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Updates only if the seek bar is cached. A missing position extra counts as
                    // 0.
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. A real text arriving while the service is
                // stopped becomes empty instead, unless the placeholder is what is currently
                // shown.
                String statusText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (Audio102650.this.statusText != null && ! Audio102650.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title, and a null message is ignored.
                String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded results are handled the same way, except that only a loaded
            // playlist is saved back to the file here.
            if ("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUpdateNeeded = true;
                // && binds tighter than ||, so the service keeps its own playlist when it is
                // missing, or when it holds a playlist that is not this one. With no playlist at
                // all, it is given the new one.
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUpdateNeeded = false;
                }
                final Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                // The manager's playlist replaces the local one but keeps the current shuffle and
                // repeat modes.
                Playlist newPlaylist = Audio102650_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio102650.this.playlist = newPlaylist;
                    Audio102650.this.playlist.repeatMode = repeatMode;
                    Audio102650.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio102650.this.playlist);
                    updateRecyclerAdapter();
                    setShuffleIndicator(getCurrentShuffleMode());
                    setRepeatIndicator(getCurrentRepeatMode());
                    savePlaylistToFile();
                    if (serviceUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist. No save is started here because the
                // expand intent asks the manager to save after expanding. The refresh animation
                // stops whether or not a playlist arrived.
                boolean serviceUpdateNeeded = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUpdateNeeded = false;
                }
                final Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio102650_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio102650.this.playlist = newPlaylist;
                    Audio102650.this.playlist.repeatMode = repeatMode;
                    Audio102650.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio102650.this.playlist);
                    updateRecyclerAdapter();
                    setShuffleIndicator(getCurrentShuffleMode());
                    setRepeatIndicator(getCurrentRepeatMode());
                    if (serviceUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102650.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // Only the ERROR_EXPANDING status has an effect, which is to stop the refresh
                // animation.
                String statusText = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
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
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // This is NO_POSITION when no row is fully visible, and then position 0 is stored.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    private void savePlaylistToFile() {
        // The playlist is handed to the manager through its static setter before the service
        // starts, so the save writes this screen's playlist.
        Intent intent = new Intent("com.EltaLio.Audio102650.PlaylistManager.action.SAVE", null,
            Audio102650.this, Audio102650_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102650_playlist.json");
        Audio102650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Passes the resource array ids, so the manager can build the tracks, and seeds it with an
        // empty playlist that carries this screen's name, source, owner and modes. It also asks
        // the manager to save once done, then starts the refresh animation.
        Intent intent = new Intent("com.EltaLio.Audio102650.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio102650_PlaylistManager.class);
        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio102650" + '/' + "playlist_104";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getCurrentShuffleMode();
            builder.repeatMode = getCurrentRepeatMode();
            builder.ownerClassName = getClass().getName();
            Audio102650_PlaylistManager.setCurrentPlaylist(builder.build());
        }
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102650_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102650_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102650_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102650_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102650_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager decides whether the file is fresh enough. A maximum age of 0 requests a file
        // of any age.
        Intent intent = new Intent("com.EltaLio.Audio102650.PlaylistManager.action.LOAD", null,
            Audio102650.this, Audio102650_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102650_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without a refresh menu item the animation is deferred, and onCreateOptionsMenu starts it
        // once the item exists.
        boolean delay = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            delay = true;
        }
        this.startProgressWhenReady = delay;
    }

    private void stopRefreshAnimation() {
        // Also cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateRecyclerAdapter() {
        // Creates the adapter on the first call and otherwise swaps its playlist. The scroll
        // position is restored in both cases.
        if (recyclerView == null) {
            return;
        }
        {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio102650));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
        }
        if (playlist != null && audioService != null) {
            // The autoplay track plays only if the service is stopped, or paused on a different
            // playlist. The request is then cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistChanged)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            // SEQUENTIAL draws the shuffle icon in the secondary colour. SHUFFLE keeps the current
            // icon and tints it with the primary colour. Other modes fall back to the icon in the
            // secondary colour.
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = secondaryColor;
            // OFF shows the repeat icon in the secondary colour. ALL_TRACKS and ONE_TRACK use the
            // primary colour, ONE_TRACK with the repeat-one icon. The final tint overrides the
            // theme colour set for ALL_TRACKS.
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setItemAsSound(int itemIndex, int type) {
        // Each failed check shows its own toast: no external storage, no playlist, an invalid
        // item, a live stream, or a ringtone on a device without a phone. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }
}
