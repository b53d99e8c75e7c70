/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built
 * straight from resource arrays or obtained from Audio102625_PlaylistManager, which answers load,
 * expand and save requests with local broadcasts that PlaylistManagerReceiver applies. The
 * playlist field is shared state: the adapter, the audio service and the manager are each handed
 * the same instance, and syncPlaylistWithService keeps its current track in line with what the
 * service is playing. onStart binds the audio service and registers three local receivers, and
 * onStop unbinds, unregisters them and saves the playlist, so the UI follows the service only
 * between those two calls. Shuffle and repeat choices are stored in a shared preferences file and
 * override the playlist's own modes wherever they are read.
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
 * Serves as its own click listener for the transport buttons, as the adapter's row click listener
 * and as the per-row context menu builder, so the adapter created in refreshList is handed this
 * activity for all three roles.
 */
public class Audio102625 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so those lifecycle calls rely on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A value of -1 means the theme has not been resolved yet; onCreate resolves it, and the share
     * actions pass it to ThemeResolver.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * The title and type strings are reported to the base activity's analytics; the title is the
     * same string onCreate puts in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102625_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout inflated here must hold the music_controls stub, the recycler and the ad
     * container, since onCreate looks them up right after the base class calls this.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentReachability shared by every instance of this activity,
        // keyed with the string "material".
        return parentReachability.isReachable(this, "material");
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so the reachability result is shared across instances and survives recreation of the
     * activity.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds its result from a lower-cased literal: "Audio" becomes "audio" and the returned name
     * is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true only when the external storage state string equals MEDIA_MOUNTED; setAsSound
     * refuses to start the ringtone service otherwise and shows a toast naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Playlist file handed to the playlist manager for load, expand, save and the reload
     * PendingIntent built for download-and-play.
     */
    private static final String DATAFILE_NAME = "Audio102625_playlist.json";
    /**
     * Selected on the cache service as soon as it connects, before the per-activity cache file is
     * passed to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private int toolbarColor;
    /**
     * Besides the visible title, this is compared against the no_track string to decide whether a
     * new now-playing text may replace it, and it is saved and restored with the instance state.
     */
    private String statusText;   // Last text shown as the track title

    // Pending ringtone request (request code and track position)
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound type and row a permission or
     * write-settings request was made for; -1 in either means nothing is pending, and every
     * outcome path resets both to -1.
     */
    private int pendingTrackPosition = -1;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect, alongside cacheRequest.
     */
    private boolean cacheBound;
    private CacheRequest cacheRequest;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog each time it
     * is shown, and read by onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored from the saved state and applied to the dialog's scroll view after it is filled;
     * reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the track info dialog's content; applyTrackInfo fills them and the
     * instance state round-trips them so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Item whose info we're getting
    AudioItem trackInfoItem;

    /**
     * Holds whichever info task onPrepareDialog started (Downloader, AssetInfoTask or
     * StreamInfoTask) so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live stream's uri by differsFromLastBad7Html; when they match, the track
     * info dialog shows empty metadata instead of starting a download. Saved and restored with the
     * instance state.
     */
    volatile String lastBad7Html;

    // Playlist is expandable
    private boolean playlistExpandable;

    // Play the first track once the playlist is ready
    private boolean pendingFirstPlay;

    // Retaining instance
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; playTrack, the receivers and the click handlers call getAdapter on it
     * directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Progress indicator
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu retries the animation when this is set, and stopRefreshAnimation clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from whether the playlist
     * can be expanded, and saved with the instance state.
     */
    private boolean needRefreshAction;

    // Playlist
    private Playlist playlist;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Theme
    private int activeColor = -536870913;
    /**
     * Both colors start from the same value and are replaced by applyThemeColors; the active one
     * tints the transport controls and times, the inactive one tints the shuffle and repeat
     * indicators when those modes are off.
     */
    private int inactiveColor = -536870913;

    // UI
    private SeekBar seekBar;
    /**
     * The view fields here are looked up lazily by their setters and re-looked up after onStop
     * clears titleView and seekBar, so the setters work whether or not the views have been found
     * yet.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as initialized here only sharing is enabled, and
     * ringtone additionally needs telephony.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Created during construction, so posted runnables run on the thread that built the activity;
     * the track info code uses it to show and remove dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Stored in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;

    // Show track info:
    boolean showingTrackInfo;

    // Audio service binding
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; onStart and playTrack
     * check it before binding again.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bind while one is pending; onStop resets it only when
     * the service was actually bound.
     */
    private boolean bindingInProgress = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is cast back to
            // AudioService; from here on the activity calls the service directly rather than
            // through intents where it can.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons from the now-available service
            // before the playlist reconciliation below.
            updatePlaybackUi();

            // Blink the time if we're on this playlist and the track is paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles playlists: an empty or missing service playlist is replaced by ours,
            // while a service playlist with the same identity replaces ours, so the adapter shows
            // the service's order and current index. A different non-empty service playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentList)) {
                    playlist = currentList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentList);
                }

                // autoPlayTrack comes from the launching intent; it starts only if the service is
                // stopped, or paused on another playlist, and is then cleared so a later reconnect
                // does not start it again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                } else if (pendingFirstPlay) {
                    // Used when no explicit track was requested but the first track should start;
                    // cleared after one attempt.
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }
            // Updates the shuffle and repeat icons, since the effective modes can fall back to the
            // service's modes.
            applyPlaybackModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache service binding
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file first, then hands the activity-named cache file to
            // mergeAndDelete, so the order of these two calls matters to the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio102625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request is dropped with the connection, so nothing refers to it
            // after the service goes away.
            cacheRequest = null;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color was supplied; the controls bar keeps its background in that
        // case, but the accent color is still applied, and a -1 accent makes applyThemeColors
        // derive colors from the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    // Broadcast receiver for the audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles playback broadcasts from the audio service, registered in onStart and unregistered
     * in onStop. Every broadcast is ignored unless the service is playing this activity's
     * playlist, so another screen's playback does not disturb this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Not playing our current playlist; ignore event
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlayerState constant exactly; a missing or
                // unknown name raises an exception here.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, except when it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // While preparing, the pause button is shown and progress restarts at zero so
                    // the old track's position does not linger.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is fed to the seek bar and formatted with TimeFormatter for the
                    // current time label; the extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title is not
                // no_track, in which case it becomes empty; null or empty text shows no_track.
                // Example: an empty extra while stopped shows no_track.
                if (trackText != null && trackText.length() != 0) {
                    // Clear the text while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorString = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    // Broadcast receiver for the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies playlist manager results, registered in onStart and unregistered in onStop. Loaded
     * and expanded playlists replace the current one, a failed load starts an expansion, and
     * expansion results or errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service is connected and
                // either has no playlist or has the same playlist as the old one. Example: service
                // playing another screen's list gives false, so that playback is not redirected.
                boolean currentTrackIsOnCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The effective modes are read before the swap so the new playlist inherits the
                // user's current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist localPlaylist = Audio102625_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    applyPlaybackModes();
                    // Only the load path saves the list here; the expand path asks the manager to
                    // save it as part of the expansion request.
                    savePlaylistToFile();

                    if (currentTrackIsOnCurrentPlaylist) {
                        // When the flag was true audioService is known to be non-null, so the
                        // loaded list is handed to the service and playback restarts from position
                        // 0 of the track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // Blink the time if we're on this playlist and the track is paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist afresh through the manager's
                // expand action.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentTrackIsOnCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist expandedPlaylist = Audio102625_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    applyPlaybackModes();

                    if (currentTrackIsOnCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist, so the
                // indicator cannot stay on after an empty expansion.
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    // Broadcast receiver for the ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Each entry is added with a group id naming the action and an item id carrying the row
        // position; onContextItemSelected decodes both, so these group numbers must stay in step
        // with its switch.
        if ((playlist != null) && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            // Context menu title
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; rows without one get a
                // generic title and none of the item-specific text.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, since a device without a phone cannot ring;
            // notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
                // Set as ringtone
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                // Set as notification sound
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // Set as alarm sound
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                // Share song
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request before anything else so the dialog listeners and
     * onRequestPermissionsResult can find it. Without storage permission it asks for it and
     * returns, the answer arriving in onRequestPermissionsResult under the same code; with
     * permission it maps code 1, 2 or 3 to ringtone, notification or alarm and calls setAsSound.
     */
    private void checkSoundPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(Audio102625.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, an explanation dialog comes first and the system
            // request is made only if they confirm.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio102625.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this listener for both buttons, so the
                                // negative case here is how a refusal clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102625.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio102625.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // We already have the permission
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Audio cache
        Intent cacheIntent;
        // Audio playback
        Intent intent;
        // The item id is the row position set by onCreateItemContextMenu; -1 means no row and
        // falls through to the base class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // On devices where system settings need explicit permission, the
                        // write-settings screen is requested first, and the storage permission
                        // check resumes from onActivityResult.
                        if (canWriteSettings()) {
                            checkSoundPermission(1, position);
                        } else {
                            requestWriteSettingsAndSetSound(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermission(2, position);
                        } else {
                            requestWriteSettingsAndSetSound(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermission(3, position);
                        } else {
                            requestWriteSettingsAndSetSound(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // Builds the share text from the row's title, album, artist, year
                                // and, for remote items, its uri; an empty result falls back to
                                // the app name in the listening_to string.
                                String shareText = buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio102625.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio102625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // The cache request id doubles as the PendingIntent request code, and
                            // the playlist reload intent gets its own id, so each PendingIntent
                            // stays distinct instead of being matched to an earlier one with the
                            // same intent.
                            int cacheServiceRequestId = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = selectedItem.title;
                            // The play intent carries the track index, playlist id, manager
                            // prefix, title and a PendingIntent that reloads the playlist from
                            // DATAFILE_NAME, so the audio service can start this track even if the
                            // activity is gone when the download finishes.
                            Intent playbackIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playbackIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", pl.id);
                            }
                            playbackIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102625_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.EltaLio.extra.TITLE", title);
                            }
                            Intent getPlaylistIntent = Audio102625_PlaylistManager.createLoadIntent(this, DATAFILE_NAME);
                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0);
                            playbackIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent mainPlaybackIntent = PendingIntent.getService(this, cacheServiceRequestId, playbackIntent, 0);
                            if (mainPlaybackIntent != null) {
                                // A connected cache service takes the PendingIntent directly;
                                // otherwise the same data goes in a DOWNLOAD intent with AUTOPLAY
                                // set and the PendingIntent in AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, mainPlaybackIntent);
                                } else {
                                    cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", mainPlaybackIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio102625.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // cache offline
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items are cached; with no connected cache
                        // service a DOWNLOAD intent with AUTOPLAY false is sent instead.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // stop caching
                    // Cancelling needs a connected cache service; without one the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14: // play
                case 15: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current index, so a context menu on another row cannot pause the
                        // playing track.
                        boolean currentTrackMustChange =
                                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                        !playlist.isCurrentIndex(position);
                        if (!currentTrackMustChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean currentTrackMustChange =
                                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                        !playlist.isCurrentIndex(position);
                        if (!currentTrackMustChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean currentTrackMustChange =
                                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                        !playlist.isCurrentIndex(position);
                        // Rewind seeks the service to 0 when the row is the current track, and
                        // resets the cache service's stored position for the row either way when
                        // the cache service is connected; rows are redrawn when anything changed.
                        boolean updateRequired = false;
                        if (!currentTrackMustChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            updateRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            updateRequired = true;
                        }
                        if (updateRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the connected cache service or, without
                                // one, a DELETE intent carrying the item's uri.
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the selection as consumed, even when its guard
            // prevented any action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE
        // means no phone.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy managed dialogs: onCreateDialog builds each once and onPrepareDialog
     * refills it every time showDialog is called.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index in the activity's private preferences; nothing is written
     * before the layout manager exists. commit writes synchronously.
     */
    private void saveListState() {
        int index = 0;

        if (layoutManager != null) {
            int newItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            index = newItem != RecyclerView.NO_POSITION ? newItem : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Reads back the row saved by saveListState, defaulting to 0; refreshList calls this after
     * attaching the playlist so the scroll lands on existing rows.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            // Scroll to the saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a connected service, a loaded playlist and both lists having the same
        // identity; many UI paths use this to decide whether service events concern this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean differsFromLastBad7Html(String url) {
        // A null url gives false, so items without a uri never start the live stream download.
        return url != null && !url.equals(lastBad7Html);
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when the title view cannot be found, so later checks and
        // saved state still see the latest text.
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void resetProgressDisplay() {
        // Looks up the seek bar if it was cleared, then puts progress and current time back to the
        // start.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void updatePlaybackUi() {
        String timeText;

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only playback of this playlist enables seeking and shows live values; otherwise the
            // controls are disabled and reset to 0:00 and no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxPos = audioService.getDuration();
                    seekBar.setMax(maxPos);

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it reads no_track, so an error message or blank set by the
                    // receiver is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }

                    int trackPos = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00 rather than formatted.
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        timeText = TimeFormatter.format(trackPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    trackPos = audioService.getDuration();
                    timeText = trackPos != -1 ? TimeFormatter.format(trackPos) : "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater only while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; a user drag seeks the service only on
                // this playlist, while the current time label follows the drag in any case once a
                // service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser) {
                            String timeText;
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(pos);
                                }
                                timeText = TimeFormatter.format(pos);
                                setCurrentTime(timeText);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                timeText = "0:00";
                setCurrentTime(timeText);
                setTotalTime(timeText);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so their playing markers clear when this playlist is not the
                // one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the service position, updates seek bar and label, and reposts itself after 1000 ms
     * while the service is playing; it stops rescheduling once playback stops or the seek bar or
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.format(pos);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Update each second while we're playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Expands the refresh item's action view when it exists and returns false; with no item yet it
     * returns true so the request is remembered until onCreateOptionsMenu can retry it.
     */
    private boolean startProgressWhenReady() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        return startWhenReady;
    }

    /**
     * Collapses the action view if present and clears the pending flag, so a later menu creation
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        startProgressWhenReady = startProgressWhenReady();
    }

    /**
     * Gives the manager a fresh automatic playlist with this screen's name, current modes and
     * owner class, then asks it to fill that list from the four resource arrays and save it to
     * DATAFILE_NAME. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
     * animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102625/playlist_62";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist autoPlaylist = builder.build();
        Audio102625_PlaylistManager.setCurrentPlaylist(autoPlaylist);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102625_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102625_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102625_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102625_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", DATAFILE_NAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and given the playlist on later ones. After
     * restoring the scroll, a pending track from the intent, or else the first track, is started
     * if the service is stopped or paused on another playlist, and both requests are cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102625);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();

            // Start playing a pending track once the playlist is available
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                } else if (pendingFirstPlay) {
                    boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingSamePlaylist) {
                        playTrack(0);
                    }
                    pendingFirstPlay = false;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; otherwise play shows. Example:
        // the service playing another screen's list leaves play visible here.
        boolean showingPlay = !isPlaying || !isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts the playlist's current index,
                // or index 0 without a playlist.
                if (audioService != null) {
                    // Update the audio service
                    AudioService player = audioService;
                    player.setPlaylist(playlist);
                    player.startPosition = 0;
                    int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    AudioService player = audioService;
                    intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    AudioService player = audioService;
                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist the command goes to the service; otherwise
                // only the list's selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    // Send the "previous track" command to the audio service
                    AudioService player = audioService;
                    intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                    startService(intent);
                } else {
                    // Pick the previous track from the list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Send the "next track" command to the audio service
                    AudioService player = audioService;
                    intent = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(intent);
                } else {
                    // Pick the next track from the list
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
                // Toggles between sequential and shuffle with a confirming toast.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                // Each press cycles repeat from off to one track, to all tracks, and back to off.
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        Dialog dialog = null;

        switch (id) {
            // The progress dialog's cancel aborts the running info task and clears the pending
            // item; without a running task cancelling only closes the dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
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
                break;
            }

            // The track info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; closing by OK or cancel clears
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections is shown only when its string is non-empty; a missing
                // title shows the track_has_no_title text instead of hiding.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied directly so it happens
                                // after the description just set has been measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the info source: a live stream uses a Downloader unless its uri matches
                // lastBad7Html, an asset is read through AssetInfoTask, and anything else goes to
                // StreamInfoTask. Each finishes through showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad7Html(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String audioAssetName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and asset "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String location = audioFolder != null && !"".equals(audioFolder) ?
                                        audioFolder + "/" + audioAssetName : audioAssetName;
                                AssetFileDescriptor afd = getAssets().openFd(location);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(item, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed through a post rather
                    // than during this prepare call.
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is shown, and removed
        // otherwise.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists; keeping a reference lets a
        // refresh animation requested earlier start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes, so the menu reflects saved
        // preferences as well as toolbar toggles.
        MenuItem subMenuParent = menu.findItem(R.id.shuffle_mode);
        if (subMenuParent != null) {
            SubMenu sortedSubMenu = subMenuParent.getSubMenu();
            if (sortedSubMenu != null) {
                int currentModeItemId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentModeItem = sortedSubMenu.findItem(currentModeItemId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }
        MenuItem subMenuErr = menu.findItem(R.id.repeat_mode);
        if (subMenuErr != null) {
            SubMenu sortedSubMenu = subMenuErr.getSubMenu();
            if (sortedSubMenu != null) {
                int currentModeItemId;
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        currentModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        currentModeItemId = R.id.repeat_mode_off;
                }
                MenuItem currentModeItem = sortedSubMenu.findItem(currentModeItemId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Shuffle
            case R.id.shuffle_mode_on:
                // Shuffle choices do not set handled, so the base class also sees them; no toast
                // is shown because the message is null.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat mode
            case R.id.repeat_mode_off:
                // Repeat choices apply and count as handled only when a playlist exists.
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

            // Refresh
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can restore it once
                // the new playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share playing/selected song
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text plus a remote item's uri, then
                // the playlist's current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = ThemeResolver.getAppName(this, themeId);
                    shareText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // Stop
            case R.id.stop:
                if (audioService != null) {
                    AudioService player = audioService;
                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private String buildListeningText(AudioItem selectedItem) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri
        // for remote items, and uses the uri when there is no title. Example: title "Song" with
        // artist "B" only gives "Song (B)"; the result is wrapped in the listening_to string.
        String title = "";
        if (selectedItem != null) {
            String trackName = selectedItem.title;
            if (trackName != null && trackName.length() > 0) {
                String subText;
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    subText = trackName + " (";
                    if (haveAlbum) {
                        subText += album;
                        if (haveArtist)
                            subText += ", " + artist;
                        if (haveYear)
                            subText += ", " + year;
                    } else if (haveArtist) {
                        subText += artist;
                        if (haveYear)
                            subText += ", " + year;
                    } else if (haveYear) {
                        subText += year;
                    }
                    trackName = subText + ")";
                }
                title = trackName;
                if (selectedItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedItem.uri;
                }
            } else {
                String fileName = selectedItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = selectedItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected. When
     * the service's list is not equal to this.playlist but has the same identity, the current
     * track is looked up in the new list by item and then by uri; a list of different identity
     * returns without handing over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                int currentTrackToSync;
                Playlist.prepare();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the service's current track selected, even if it moved within the playlist
                    currentTrackToSync = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only if its item is the one the
                    // service is actually playing; otherwise the service's current item is
                    // searched for in the new list.
                    if (currentTrackToSync == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackToSync), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentTrackToSync = playlist.indexOf(serviceTrack);
                            if (currentTrackToSync == -1)
                                currentTrackToSync = playlist.indexOfUri(serviceTrack.uri);
                        } else {
                            currentTrackToSync = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackToSync))
                        playlist.setCurrentIndex(currentTrackToSync);
                }
                // The new list takes the service's player state so the adapter can show playing or
                // paused markers correctly.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void applyPlaybackModes() {
        // Refreshes both mode icons from the effective modes.
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // The saved preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
        // used only when getAudioPreferences returns null, since a missing key already reads as
        // SEQUENTIAL.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        String modeStored = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf requires the stored string to name a ShuffleMode constant.
            modeStored = prefs.getString(PREF_NAME_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeStored);
        }
        return result;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Same precedence as the shuffle mode: saved preference first, with the playlist, service
        // and OFF as fallbacks only without a preferences object.
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        String modeStored = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key reads as OFF; valueOf requires any stored value to name a RepeatMode
            // constant.
            modeStored = prefs.getString(PREF_NAME_REPEAT, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeStored);
        }
        return result;
    }

    private SharedPreferences getAudioPreferences() {
        // The file name is a fixed constant rather than derived from this class, so the modes
        // stored in it are read by any code that opens the same name.
        return getSharedPreferences(PREFS_NAME_AUDIO, MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and on the service's list, reshuffling when turning shuffle
     * on, then stores it. The service's list is reshuffled only if it does not already have the
     * same order as ours, so both can share one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Persist mode, update icon
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentList.hasSameOrder(playlist))
                    currentList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_SHUFFLE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the service and on this playlist, refreshes the icon and stores the
     * choice; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast instance is reused so repeated mode toggles update the same toast instead
            // of creating a new one each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor) {
        // With -1 the active color comes from the toolbar theme's text color; if that theme
        // attribute does not resolve, activeColor keeps its current value.
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != android.util.TypedValue.TYPE_NULL) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // Inactive color is derived from the toolbar theme and the active color
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != android.util.TypedValue.TYPE_NULL) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void setAsSound(final int position, final int type) {
        // Checks storage, playlist, row, that the item is not a live stream and, for ringtones,
        // telephony, then starts SetRingtoneService with the item, folder and type; each failed
        // check shows its own toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start service to set item as ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once so onSaveInstanceState does not store a request
        // that has already finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog changes are posted to the handler so they run on its thread, whichever thread
            // delivered the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad7Html(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String description;
        // Metadata is compared by identity with the shared empty instance; anything else adds the
        // song title under the item title, separated by two line breaks, and builds the status,
        // listener and bitrate lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                    item.title;
            description = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            description = "";
        }

        // Album, artist and year are blanked so their dialog sections hide; the stream details go
        // into the shoutcast section and the item's own description into the description section.
        trackAlbum = "";
        trackArtist = "";
        trackYear = "";
        trackShoutcast = description;
        trackDescription = item.description;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult resumes with checkSoundPermission if access
     * was granted.
     */
    private void requestWriteSettingsAndSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    private String getSoundTypeName(int type) {
        int stringId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(stringId);
        return typeName;
    }

    private void stopBlinking() {
        // Stopping also makes the time visible again so it is not left hidden mid-blink; nothing
        // happens before the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Toggles the current time view on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Toggled on each timer tick; the runnable shows the view when this is true and hides it when
     * false before flipping it.
     */
    private boolean blinkOn = false;

    private void playTrack(int trackPosition) {
        // The playlist's current index is set before the service is involved, so the row is
        // selected even when no service is connected.
        if (playlist != null)
            playlist.setCurrentIndex(trackPosition);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackPosition) : null;
        // Nothing is sent unless the adapter has an item at this position and a service object is
        // held.
        if (item != null) {
            // Update the audio service
            AudioService player = audioService;
            if (player != null) {
                player.setPlaylist(playlist);
                player.startPosition = 0;
                player.setAutoPlay(false);
                Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackPosition);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // When the service is not bound the play intent is also used to bind, and the UI
                // refresh waits for onServiceConnected.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the active color.
        ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            int newColor;
            switch (repeatMode) {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle drawable and uses the inactive color; SHUFFLE keeps the
        // current drawable and only switches to the active color.
        ImageButton toggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            int newColor;
            switch (mode) {
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isCachedFile(String localFileName) {
        // False without a connected cache service or a non-empty name; otherwise true when the
        // service's path for the name exists on disk.
        boolean result = audioCacheService != null && localFileName != null && localFileName.length() > 0;
        if (result) {
            File file = new File(audioCacheService.getFilePath(localFileName));
            result = file.exists();
        }
        return result;
    }

    /**
     * Preference file and keys for the shared shuffle and repeat settings.
     */
    static final String PREFS_NAME_AUDIO = "com.EltaLio.AudioActivity";
    static final String PREF_NAME_SHUFFLE = "PLAYLIST_MODE";
    static final String PREF_NAME_REPEAT = "REPEAT_MODE";

    // Syncs the cache states of the playlist items with the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio102625 activity;

        /**
         * Walks the playlist, stopping early if cancelled, and corrects cache flags: a downloaded
         * flag is cleared off wifi or when the file is missing, a DOWNLOADED state is turned into
         * the flag or reset to NONE, and queued items are downloaded while connected. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnWifi = NetworkState.isWifi();
                boolean autoDownloadEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The audio service is running
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (currentlyPlaying) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean playingThisItem = playlistItem.matches(item);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        // The cached file can't be used -- clear the flag
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // The item is waiting in the download queue
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentlyPlaying || !playingThisItem) {
                                        // We're not playing this, but the cache service thinks we are, so set it to stopped.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is actually on is marked STREAMING, PLAYING or
                            // PAUSED, overriding whatever the loop set above.
                            if (currentlyPlaying && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    // This is the item playing
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // This is the item paused
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        // The cached file can't be used -- clear the flag
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled()) {
                boolean changed = (Boolean)result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // Checks the permission again instead of trusting resultCode; with access granted
                // the stored request continues, otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        checkSoundPermission(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the UI in order: the controls stub, button listeners, the list, the theme, restored
     * dialog and refresh state, the autoplay extra, then the playlist source. Colors are applied
     * last so every control they tint already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102625_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated layout's own id, so the later lookups of
            // R.id.music_controls and the button ids still work.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();
            // If inflation yields no view the stub is hidden.
            if (layout == null)
                stub.setVisibility(View.GONE);
        }

        // Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle mode button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat mode button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not yet resolved.
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        // Restore UI state to prior state, if we have any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True when track info was showing or being fetched before recreation; it makes the
        // playlist load below use a maximum age of 0 instead of 24 hours.
        final boolean onFirstLaunch = showingTrackInfo || trackInfoItem != null;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index is played once the playlist and
            // service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstPlay = false;

        // When the manager is idle, an expandable playlist is loaded from DATAFILE_NAME and a
        // fixed one is built directly from the resource arrays. When the manager is busy its
        // broadcast will supply the list, and the refresh indicator is shown while it expands.
        if (!Audio102625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102625_track_types, R.array.Audio102625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long validPeriodMillisecs = 0;
                if (!onFirstLaunch) {
                    // 86,400,000 ms is 24 hours, the age accepted for the saved playlist file.
                    validPeriodMillisecs = 86400000L;
                }
                loadPlaylist(validPeriodMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102625/playlist_62";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio102625_track_files, R.array.Audio102625_track_titles, R.array.Audio102625_track_descriptions, R.array.Audio102625_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = getEffectiveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived here because no saved state supplies
                // them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102625_track_types, R.array.Audio102625_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist manager is fetching the list of songs -- display the refresh indicator
            if (Audio102625_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when the default display is available.
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion
     * from the resource arrays.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.EltaLio.Audio102625.PlaylistManager.action.LOAD", null, this, Audio102625_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", DATAFILE_NAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * -1 means no pending autoplay; set from the launching intent and cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the service reference and blink timer before the
        // base class tears down.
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
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refreshList can restore it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones checkSoundPermission requests with; a grant calls setAsSound
        // with the stored row, other codes go to the base class, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's status decides: EXPANDED starts a new expansion
        // and returns, SAVED reloads the file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio102625_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void loadPlayerTypePref() {
        // Reads the player type preference on each start, before the service is bound.
        playerType = PodcastPreferences.getPlayerType(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        loadPlayerTypePref();

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register the broadcast receiver for ringtones
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Broadcast receiver for Playlist Manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Reflects whatever service reference is held at this point; onServiceConnected refreshes
        // the UI again once the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist to file, unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio102625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The cache sync task is cancelled so it stops touching the playlist and services once the
        // activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening to the audio service
        if (serviceBound) {
            // Unbinding only when bound; both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the broadcast receiver for the ringtone
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the broadcast receiver for the Playlist Manager service
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next UI update looks them up afresh.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void savePlaylistToFile() {
        // The manager's current playlist is set before the SAVE request starts, since the request
        // carries only the file name and the manager saves its current playlist.
        Intent intent = new Intent("com.EltaLio.Audio102625.PlaylistManager.action.SAVE", null, this, Audio102625_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", DATAFILE_NAME);
        Audio102625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
