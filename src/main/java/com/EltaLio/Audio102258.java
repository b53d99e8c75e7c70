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
 * The activity serves as the click listener for the transport buttons and as both the item-click
 * and context-menu listener of the playlist adapter, so setupRecyclerAdapter passes this same
 * instance three times.
 */
public class Audio102258 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Handles the player service's local broadcasts, registered in onStart and removed in onStop;
	 * while the service holds a playlist other than this screen's, every broadcast is dropped by
	 * the guard at the top, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) {
                return;
            }
            // The state extra must name a PlayerState constant exactly, since valueOf throws on
            // any other string, a missing extra included.
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Playing refreshes duration, position, title and the polling of progress
                    // through updatePlayerControls, shows the pause button and ends blinking so
                    // the current time stays visible.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // A paused player makes the current time text blink; the blink runnable
                    // toggles its visibility on every tick until stopBlink runs.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop sets seekBar to null, so a stop that arrives after a restart
                        // looks the view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so that placeholder stays in place when a stop arrives
                        // after it.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While a track loads, its now-playing text is shown at once, the pause button
                    // is shown as if playing and position and time start again from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change rebinds all rows so the list reflects the new player state;
                // trackList is set in onCreate and is dereferenced here without a check.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position extra uses the same unit as the duration that updatePlayerControls
                // sets as the seek bar maximum, and defaults to 0; nothing is shown when the seek
                // bar is gone after onStop.
                if (seekBar != null) {
                    int intExtra = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    String timeString = TimeFormatter.format(intExtra);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string; a real text is
                // replaced by an empty title when the service is stopped and the title already
                // shows something other than the placeholder, so a stopped player does not show a
                // stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one; a
                // missing message leaves the title as it was.
                String stringExtra = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }

        public AudioServiceReceiver() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

        public SetRingtoneReceiver() {
        }
    }

    /**
     * Handles the results of requests sent by loadPlaylist, expandPlaylist and savePlaylist; the
     * manager hands the playlist over through the static getLoadedPlaylist slot, not through the
     * intent, so the broadcast only signals which step ended.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service is bound is sampled once here; shouldSetServicePlaylist can only
            // turn true when it was, which guards the later audioService calls that have no null
            // check of their own.
            boolean serviceAvailable = audioService != null;
            boolean shouldSetServicePlaylist = false;
            if ("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (serviceAvailable) {
                    Playlist serviceQueue = audioService.getPlaylist();
                    // The check runs against the old playlist field, before it is replaced: the
                    // service receives the loaded playlist only if it has none or holds this
                    // screen's playlist, so a service playing another screen's playlist keeps it.
                    shouldSetServicePlaylist = serviceQueue == null ||
                        serviceQueue.isSamePlaylist(playlist);
                }
                // Modes are read before the field is replaced and copied onto the loaded playlist,
                // so the user's stored shuffle and repeat choices win over whatever the saved file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio102258_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point playlist and the argument are the same object, so
                    // syncServicePlaylist compares the service queue with the new playlist.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the current modes applied, is written back to the
                    // JSON file through the manager.
                    savePlaylist();
                    if (shouldSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // Blinking resumes when the service is paused on this playlist, matching what
                    // the Paused broadcast would have done.
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file makes the screen rebuild the playlist from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion ends like a load, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the player
                // controls are not refreshed.
                if (serviceAvailable) {
                    Playlist serviceQueue = audioService.getPlaylist();
                    if (serviceQueue == null || serviceQueue
                        .isSamePlaylist(playlist)) {
                        shouldSetServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio102258_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldSetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress view collapses even when the manager delivered no playlist,
                // so it cannot stay expanded.
                stopRefreshProgress();
            } else if ("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status collapses the refresh progress view; a missing
                // status is ignored, and a status string that is not a PlaylistStatus constant
                // makes valueOf throw.
                String stringExtra = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public AudioCacheServiceReceiver() {
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on storage and the
     * player's current item, off the main thread; owner must be assigned before execute, since the
     * constructor leaves it null. The result is a Boolean telling whether any record changed, and
     * onPostExecute rebinds the list only when it did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio102258 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (playlist != null &&
                owner.cacheService != null) {
                // Storage and network availability are sampled once for the whole pass, so every
                // item is judged against the same conditions.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // The player's current item counts only when the service plays this same
                    // playlist; otherwise AudioItem.empty() is the comparison value and the
                    // current-item branch below is skipped by its isCurrentPlaylist guard.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel(true) ends a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An item flagged as downloaded loses the flag when storage is
                                // unavailable or its cached file no longer exists.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with a network connection
                                // and only when downloadable and not a live stream; items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused,
                            // untouched when stopped; this runs whether or not the cache held a
                            // record for the uri.
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; play statuses are left
                    // untouched because the current item is unknown.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a boxed boolean, so the cast and the unboxing here
            // always succeed.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask() {
        }
    }
    private static boolean sPlayerStarted = true;
    /**
     * One static instance serves every instance of this activity when it checks whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
     * A first color of -1 means no swatch, so the controls strip keeps its background; the second
     * color goes to applyThemeColors, where -1 means the colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(color2);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102258_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad container after the base class's delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The view fields below are looked up lazily by their setters; onStop sets seekBar and
     * trackTitleView to null so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Holds the refresh menu item only while refreshNeeded keeps it in the menu; it is null
     * otherwise, and then the refresh calls only change flags.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh was started before the menu existed, so onCreateOptionsMenu expands the
     * refresh action view once the item is there; it is saved and restored with the instance
     * state.
     */
    private boolean refreshInProgress;
    /**
     * Set when the playlist is expandable, which keeps the refresh item in the options menu;
     * restored from the instance state.
     */
    private boolean refreshNeeded;
    /**
     * The screen's playlist, shared by the adapter, the receivers and the player service; a load,
     * an expansion or adoption of the service's own queue in onServiceConnected can replace the
     * instance.
     */
    private Playlist playlist;
    /**
     * Set when the player service connects and cleared only in onDestroy, so after a disconnect
     * the field can still hold the old service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int toolbarSwatchColor;
    private CacheRequest connectionTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true between connection and unbind; serviceBinding marks a bind in progress,
     * so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags gate the context menu entries for ringtone, notification, alarm and share, and
     * the share action in the options menu; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing; the
     * receivers compare it with the no-track string, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and it is later passed to
     * ThemeResolver.getAppName for the fallback share text.
     */
    int defaultThemeColor = -1;
    private View trackInfoView;
    /**
     * These fields hold the track info dialog's content and scroll position, so
     * onSaveInstanceState and onCreate can carry an open dialog across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShowing;
    /**
     * Both stay -1 except while a sound-setting request waits for a permission answer, dialog
     * choice or settings screen result.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One toast is created lazily and reused, so each message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * The item whose info is being fetched; it is saved in the instance state so a recreated
     * activity can show the progress dialog again.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;

    /**
     * Compared with item uris by differsFromLastBad and restored from the instance state; it is
     * volatile so background threads read the latest value.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Both colors are replaced in applyThemeColors, which onCreate calls, before any indicator
     * uses them.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * When true, the next bind or adapter setup plays the first track; onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Blink state: the blink runnable applies this value to the current time view and then flips
     * it.
     */
    private boolean timeTextVisible = false;
    /**
     * Created during construction, so it posts to the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once by onServiceConnected or setupRecyclerAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds the text used for sharing: the title, then artist, album and year in parentheses,
     * skipping empty ones, then the uri for remote items. For title "Song", artist "X", empty
     * album and year "1999" the result is "Song (X, 1999)"; with an empty title only the uri is
     * used. The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            trackTitle = track.title;
            if (trackTitle != null &&
                trackTitle.length() > 0) {
                String trackFragmentTitle = track.artist;
                String trackArtist = track.album;
                String trackAlbum = track.year;
                boolean hasFragmentTitle = trackFragmentTitle != null &&
                    trackFragmentTitle.length() > 0;
                boolean hasArtist = trackArtist != null &&
                    trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null &&
                    trackAlbum.length() > 0;
                if (hasFragmentTitle || hasArtist || hasAlbum) {
                    trackTitle += " (";
                    if (hasFragmentTitle) {
                        trackTitle += trackFragmentTitle;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                    }
                    trackTitle += ")";
                }
                // Remote items also append their uri after a space, so a shared stream can be
                // opened by whoever receives the text.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else {
                String path = track.uri;
                if (path != null &&
                    path.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }
    /**
     * pendingPermissionCode holds the permission code (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex holds the track index. Both go back to -1 once the request ends by any
     * path.
     */
    private void setSoundWithPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        // Without the grant, storage write access must be asked for first.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first; its OK button
            // passes the pending code as request code, so onRequestPermissionsResult knows which
            // sound type to set.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102258.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the storage permission is requested at once; the pending values
            // stay set until onRequestPermissionsResult consumes and clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionCode);
            return;
        }
        // With storage access granted, codes 1, 2 and 3 map to the ringtone, notification and
        // alarm types; any other code sets nothing.
        switch (permissionCode) {
            case 1:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent command = new Intent("com.EltaLio.Audio102258.PlaylistManager.action.LOAD", null, this, Audio102258_PlaylistManager.class);
        command.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102258_playlist.json");
        command.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(command);
    }
    /**
     * Fills the track info fields from an item and its fetched metadata and shows the info dialog,
     * posted through the handler so the dialog work runs on the handler's thread. The task and
     * pending item are cleared first, so a later cancel of the progress dialog finds nothing to
     * stop.
     */
    void showTrackInfo(final AudioItem metadata2, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog shown while fetching is removed before the info dialog
                    // opens.
                    removeDialog(3);
                    String trackAddress = System.getProperty("line.separator");
                    String streamInfo = "";
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = metadata2.title + trackAddress + trackAddress +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = metadata2.title;
                        }
                        streamInfo +=

                                (metadata.status == 0
                                        ? getString(R.string.metadata_status_offline)
                                        : getString(R.string.metadata_status_online)) +
                                        trackAddress +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        trackAddress +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        trackAddress +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        trackAddress +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = metadata2.title;
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; only title, stream block and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadata2.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    differsFromLastBad(metadata2.uri);
                }
            });
        }
    }
    /**
     * SEQUENTIAL draws the shuffle icon in the accent color and SHUFFLE tints the current icon in
     * the active color, so the color alone shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int indicatorColor;
            switch (shuffleMode) {
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = accentColor;
                    break;
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;
            }
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to the screen's playlist and to the service's queue, then stores it
     * under PLAYLIST_MODE and shows the optional toast. The service queue is reshuffled only when
     * its order differs from the freshly shuffled local list; when both fields hold one object,
     * hasSameOrder holds and the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceQueue = null;
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceQueue.hasSameOrder(playlist) : true)) {
                serviceQueue.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF shows the repeat icon in the accent color, ALL_TRACKS the same icon in the active color,
     * and ONE_TRACK the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }
    /**
     * Applies a repeat mode to the service and to the playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads ahead of the playlist and service
     * values.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder
                alertDialogBuilder = new AlertDialog.Builder(this);
        Dialog confirmDialog = alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows, so exactly one of the two is visible when both views exist.
        boolean playing = isPlaying && isPlaylistInService();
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
    /**
     * A cached file counts as available only with a bound cache service, a non-empty name and an
     * existing file at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    private boolean differsFromLastBad(String md5) {
        // True for any non-null string unequal to lastBadHtml; while lastBadHtml is null, every
        // non-null string differs.
        return md5 != null && !md5.equals(lastBadHtml);
    }
    /**
     * On connection the service's queue decides the playlist: an empty or missing queue gets this
     * screen's playlist without autoplay, while a queue that is the same playlist replaces the
     * field so screen and service share one instance and the adapter is rebound to it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() result is checked before
            // use below; a null leaves the controls in the no-track state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null) {
                if (isPlaylistInService() && audioService.getState() ==
                        AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceQueue = audioService.getPlaylist();
                    if (serviceQueue == null ||
                            serviceQueue.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        // The intent's track plays only when the service is stopped or paused on
                        // another playlist. Launched with AutoPlayTrack 3 while the service is
                        // paused on this playlist, nothing restarts, and the index is dropped
                        // either way.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are redrawn because the mode getters can now fall back to the service's
            // values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service switches to audio_cache.dat and then merges in this screen's
     * Audio102258_cache.dat through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102258_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending cache request is dropped along with the connection.
            connectionTask = null;
        }
    };
    // Hands the restored or freshly loaded playlist to the service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                // Playlist.prepare runs before any comparison between the service queue and the
                // new playlist.
                Playlist.prepare();
                if (!serviceQueue.isEqualTo(playlist)) {
                    // When the service queue differs from this screen's playlist and is not the
                    // same playlist as the new one, the method returns without a handover, so the
                    // service keeps playing what it has.
                    if (!serviceQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The queue's own index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. If a reload moved the playing track from index 5 to
                    // 6, indexOf returns 6.
                    int serviceTrack = serviceQueue.getCurrentIndex();
                    if (serviceTrack == -1
                            || !AudioItem.areSame(serviceQueue.getItem(serviceTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrack = newPlaylist.indexOf(currentItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The new playlist takes over the service's player state, which saveListState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Turns a RingtoneManager type into the label used in error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * Asks the user to allow system settings writes before a sound is set. OK opens the system
     * screen for package com.EltaLio with request code 50, answered in onActivityResult; the
     * pending code and index survive until then, while Cancel, another button or a back press
     * clears them.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Each tick applies the flag to the current time view and then flips it, so starting from
     * false the text goes invisible, then visible, and so on; the flag only changes while the view
     * exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * -1 means the active color comes from the text color of the toolbar theme; if the theme has
     * no toolbar theme attribute, activeColor keeps its previous value. The accent color is the
     * theme's secondary color derived from the active color, or the active color itself without a
     * toolbar theme. Transport buttons and time and title texts take the active color, shuffle and
     * repeat indicators the accent color.
     */
    private void applyThemeColors(int prefIndicatorColor) {
        if (prefIndicatorColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                prefIndicatorColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(
                        this, toolbarThemeAttrId));
                activeColor = prefIndicatorColor;
            }
        } else {
            activeColor = prefIndicatorColor;
        }
        accentColor = activeColor;
        int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeAttrId),
                    activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(activeColor);
        }
    }
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with a non-null item,
     * that the item is not a live stream, and that a ringtone needs a phone; each failure shows a
     * long toast. When all pass, the ringtone service receives the item, the playlist folder and
     * the sound type, and reports back with the broadcasts that SetRingtoneReceiver is registered
     * for.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Audio102258.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!hasPhone() &&
                            soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio102258.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else {
                        Intent intent = new Intent(Audio102258.this, SetRingtoneService.class);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(Audio102258.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(Audio102258.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(Audio102258.this, Audio102258.this.getString(R.string
                        .unable_to_set_no_external_storage, Audio102258.this.getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at an index: the playlist's current index is set, and the play request goes
     * out only when the adapter returns an item and the service is bound. trackList must exist,
     * since it is dereferenced without a check.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentItem;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        } else {
            currentItem = null;
        }
        if (currentItem != null && audioService != null) {
            // The service gets this playlist without autoplay, then a play intent with the index;
            // it is sent through startService, so the service is started as well as bound.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view forces the next updatePlayerControls to refresh the title,
            // since that method sets the title only when this view is null or the status shows the
            // placeholder.
            trackTitleView = null;
            // When not yet bound, a bind is started with the same intent and the controls are
            // refreshed later by onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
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
    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so polling ends on its own after a pause or stop. A position of -1 is passed to the
     * seek bar as is and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int locationMillisecs = audioService.getPosition();
                    if (locationMillisecs != -1) {
                        seekBar.setProgress(locationMillisecs);
                        String timeString = TimeFormatter.format(locationMillisecs);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(locationMillisecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the title view is missing, so the saved state and the
        // receiver comparisons still see it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the name, source, current modes and owner class is placed in the manager's
     * static slot first; the intent names the arrays and the JSON file and asks for a save after
     * expanding. The answer is PLAYLIST_EXPANDED or ERROR, and the refresh progress view started
     * here is collapsed by the receiver.
     */
    private void expandPlaylist() {
        Intent startPlaylistManager = new Intent("com.EltaLio.Audio102258.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio102258_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio102258/playlist_18";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist builtPlaylist = playlistBuilder.build();
        Audio102258_PlaylistManager.setLoadedPlaylist(builtPlaylist);
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102258_track_files);
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102258_track_titles);
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102258_track_descriptions);
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102258_track_types);
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102258_playlist.json");
        startPlaylistManager.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startPlaylistManager);
        startRefreshProgress();
    }
    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * With a playlist and a bound service, the intent's track plays if the service is stopped or
     * paused on another playlist, and the index is consumed either way; otherwise a pending
     * autoplay starts the first track under the same condition.
     */
    private void setupRecyclerAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean enqueued = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() &&
                                !enqueued)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // With nothing to autoplay the flag is already false, so returning here skips only
                // the redundant reset.
                return;
            } else {
                boolean enqueued = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() &&
                                !enqueued)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Modes live in this named preferences file, while list scroll and player state go to the
     * activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The stored mode wins; because loadSavedRepeatMode returns OFF when the key is missing, the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * As with repeat, the stored mode wins and a missing key gives SEQUENTIAL, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The stored text must be a RepeatMode constant name, since valueOf throws on anything
            // else; setRepeatMode always stores name(), which meets this.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text must be a ShuffleMode constant name, since valueOf throws on
            // anything else; setShuffleMode always stores name().
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
        return shuffleMode;
    }
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Scrolls to the row saved under listIndex, or to the top when none was saved.
            int trackIndex = pref.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(trackIndex);
            }
        }
    }
    private void saveListState() {
        SharedPreferences.Editor editor;
        if (trackLayoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible or the
            // list is empty, is stored as 0 so restoreListScroll gets a valid position.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are saved as well, but only with
                        // a playlist; commit writes them synchronously.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistInService() {
        // Gate used by the receivers and controls: true only with a bound service and a playlist
        // that is the same playlist as the service's.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private boolean canWriteSettings() {
        boolean writeSettingsGranted = true;
        // Below Android M writing system settings needs no runtime grant, so the answer is true;
        // from M on it follows Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                writeSettingsGranted = false;
            } else {
                writeSettingsGranted = true;
            }
        }
        return writeSettingsGranted;
    }
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager still counts as having a phone.
        if (!(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshInProgress is
     * set so onCreateOptionsMenu starts it later. The flag is therefore true only while a start is
     * deferred.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenActionReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
        refreshInProgress = startProgressWhenActionReady;
    }
    /**
     * Collapses the refresh action view if present and clears the deferred flag, so a later menu
     * rebuild does not expand it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    private void updatePlayerControls() {
        // The seek bar is looked up on every call; without it the method changes nothing else, not
        // even the buttons or title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With this playlist in the service, the seek bar is enabled and, when a track is
            // loaded, gets the duration as maximum, the position and total times, a title only
            // when missing or showing the placeholder, and the one-second polling while playing.
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMillisecs = audioService.getPosition();
                    if (currentMillisecs != -1) {
                        seekBar.setProgress(currentMillisecs);
                        String timeString = TimeFormatter.format(currentMillisecs);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int durationMillisecs = audioService.getDuration();
                    if (durationMillisecs != -1) {
                        String timeString = TimeFormatter.format(durationMillisecs);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; user drags seek the service only while this
                // playlist is in it, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int locationMillisecs, boolean fromUser) {
                        if (fromUser &&
                                audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(locationMillisecs);
                            }
                            String timeString = TimeFormatter.format(locationMillisecs);
                            setCurrentTimeText(timeString);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without this playlist in the service, the controls return to the no-track state and
            // every row is rebound; trackList is dereferenced without a check.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * The current playlist goes into the manager's static slot before the SAVE request, because
     * the manager reads it from there and not from the intent.
     */
    private void savePlaylist() {
        Intent command = new Intent("com.EltaLio.Audio102258.PlaylistManager.action.SAVE", null, this, Audio102258_PlaylistManager.class);
        command.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102258_playlist.json");
        Audio102258_PlaylistManager.setLoadedPlaylist(playlist);
        startService(command);
    }
    private void stopBlink() {
        // Blinking stops only when the time view is known, and the text is left visible in case
        // the last tick hid it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, since playTrackAt would set them as the current index.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back. The info entry is added only for a non-null item, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The position travels in the item id; -1 is passed to the base class untouched.
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
             intent = null;
            switch (menuGroup) {
                // Groups 1 to 3 set a sound: without the right to write system settings the
                // settings screen is requested first, otherwise the storage permission step runs
                // at once.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares formatNowPlaying text for the item as plain text; a missing item or
                    // playlist shows an error toast and nothing is sent.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = formatNowPlaying(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, defaultThemeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and then plays it: the pending play intent carries index,
                // player type, playlist id, manager prefix, title and a pending intent that
                // reloads the saved playlist. Each pending intent gets its own IdGenerator request
                // code, so the two are not matched as one. A bound cache service downloads
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio102258_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null &&
                                    !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
                            }
                            String playlistFileName = "Audio102258_playlist.json";
                            Intent loadPlaylistIntent = Audio102258_PlaylistManager.createLoadIntent(this,
                                    playlistFileName);
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Downloads without playing, directly when the cache service is bound or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13:
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the position is
                // its current track; the intent is built here and started after the switch.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistEqualsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistEqualsPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistEqualsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistEqualsPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                // For the service's current track the service seeks to 0 and the cached size is
                // reset; for any other track only the cached size is reset, which needs a bound
                // cache service. The list is rebound when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean anyReset = false;
                        boolean playlistEqualsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistEqualsPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String trackUriString = playlist.getUri(position);
                                cacheService.setItemSize(trackUriString, 0);
                            }
                            anyReset = true;
                        } else if (cacheService != null) {
                            String trackUriString = playlist.getUri(position);
                            cacheService.setItemSize(trackUriString, 0);
                            anyReset = true;
                        }
                        if (anyReset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cache entry directly or, without a bound cache service,
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the pause and stop groups set this intent, so it is started once here for
            // either of them.
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
            // Play gives the service this playlist and plays its current index, or 0 without a
            // playlist; pause and stop forward to the service when it is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
            } else if (id == R.id.prev) {
                // With this playlist in the service, previous and next go to the service;
                // otherwise only the local index moves and the list is rebound, so the next play
                // starts from there.
                if (isPlaylistInService()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,  audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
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
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the system write-settings screen; with the right now given and a
        // request pending, setSoundWithPermission continues with the storage step, and without it
        // the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        View musicControls;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102258_activity_title);
        // The controls stub is inflated before any button lookup, since play, pause and the other
        // controls live in the inflated layout; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated view's own id, so later lookups by its ids
            // still work.
            stub.setInflatedId(View.NO_ID);
            musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The track list must exist in the layout, since it is dereferenced here without a check
        // and later code relies on it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        if (defaultThemeColor == -1) {
            defaultThemeColor = ThemeResolver.resolve(this);
        }
        boolean showingTrackInfo = false;
        // A recreated activity restores the track info dialog state, the title text and the
        // refresh flags; a pending item also counts as showing track info, since its fetch still
        // has to finish.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The intent may request a track to autoplay; the index waits until the service is
            // bound and a playlist exists.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file with a
        // 24-hour limit, or 0 while track info is being restored; a fixed playlist is built from
        // the resource arrays at once and shown.
        if (!Audio102258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102258_track_types,
                    R.array.Audio102258_track_files);
            if (playlistExpandable) {
                long maxAgeMillisecs = 86400000L;
                refreshNeeded = true;
                if (showingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102258/playlist_18";
                builder = builder.fromResources(this, R.array.Audio102258_track_files,
                        R.array.Audio102258_track_titles,
                        R.array.Audio102258_track_descriptions,
                        R.array.Audio102258_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes whether the list is expandable, and a running expansion shows the
            // refresh progress view.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102258_track_types,
                        R.array.Audio102258_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio102258_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the indicator colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED
        // status reloads the file with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio102258_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The flags stop a second bind while one is bound or in progress; the intent uses the
        // START action.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are refreshed now with whatever state exists; the bind callback refreshes them
        // again once the service is connected.
        updatePlayerControls();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so restoreListScroll finds
        // them after any return.
        saveListState();
        retainingInstance = false;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored trackInfoScrollY is kept in memory.
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it does not call back into a destroyed activity;
        // the blink timer stops as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable &&
                !Audio102258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled, so its loop ends early and onPostExecute skips the
        // list update.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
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
        // Cached views are cleared so the next start looks them up again, and the refresh progress
        // view is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is always shown with its icon when sharing is enabled, and removed from
        // the menu otherwise.
        if (shareActionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded is set; a refresh started before the menu
        // existed is expanded here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the pending permission codes set in setSoundWithPermission; the
        // pending values are cleared afterwards for every code, including those passed to the base
        // class.
        switch (requestCode) {
            case 1:
                // Codes 1, 2 and 3 map to sound types 1, 2 and 4, and pendingTrackIndex holds the
                // track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, unless empty or the no-track
            // string, plus the uri of a remote item; otherwise the formatted current item; and
            // finally the listening_to text with the app name.
            case R.id.share:
                String  nowPlayingText = "";
                if (!(audioService == null || !audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 ||
                            title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null &&
                            playingItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, defaultThemeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item also reaches the base class
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only with a playlist; without one they fall
                // through to the base class and the mode is not changed.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog   dialog;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read the scroll position. OK or cancel clears
            // trackInfoShowing.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops a running metadata
            // task and removes the dialog, and does nothing while no task is set.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it is shown: a missing title shows the no-title text,
        // and each of the artist, album, year, stream and description rows, with heading and line,
        // is hidden when its text is empty.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                String titleBarText;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        titleBarText = getString(R.string.track_has_no_title);
                    else
                        titleBarText = trackInfoTitle;
                    titleText.setText(titleBarText);
                }
                View infoLabel = trackInfoView.findViewById(R.id.artist_heading);
                View infoDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoLabel = trackInfoView.findViewById(R.id.album_heading);
                infoDivider = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoLabel = trackInfoView.findViewById(R.id.year_heading);
                infoDivider = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoLabel = trackInfoView.findViewById(R.id.description_heading);
                infoDivider = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoDivider != null) {
                        infoDivider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (infoLabel != null) {
                    infoLabel.setVisibility(View.VISIBLE);
                }
                if (infoDivider != null) {
                    infoDivider.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);
                    // The saved scroll position is applied in a post, after the description text
                    // has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                            .id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item; without one, an error callback is
            // posted through the handler.
            AudioItem itemToGet = pendingItem;
            if (itemToGet != null) {
                // A live stream whose uri equals lastBadHtml skips the download and opens the info
                // dialog with empty metadata; any other live stream runs a Downloader on its uri.
                if (itemToGet.type.isLiveStream()) {
                    if (differsFromLastBad(itemToGet.uri)) {
                        pendingItem = itemToGet;
                        Audio102258$16 streamCallback = new Audio102258$16(this, itemToGet);
                        Downloader downloader = new Downloader(streamCallback);
                        metadataTask = downloader;
                        downloader.execute(new String[]{itemToGet.uri});
                        return;
                    }
                    showTrackInfo(itemToGet, TrackMetadata.empty());
                    return;
                }
                pendingItem = itemToGet;
                Audio102258$17 fileCallback = new Audio102258$17(this, itemToGet);
                // Assets are opened from the app assets and read by AssetInfoTask; other items go
                // to StreamInfoTask with their uri.
                if (itemToGet.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    metadataTask = assetInfoTask;
                    try {
                        String assetPath = itemToGet.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the uri: folder music
                        // and uri a.mp3 give music/a.mp3, while an empty or missing folder uses
                        // a.mp3 alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and pending item are cleared
                        // and a callback object built from this activity and the item is posted
                        // through the handler.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio102258$18(this, itemToGet));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(fileCallback);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{itemToGet.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio102258$19(this));
            }
        }
    }

}
