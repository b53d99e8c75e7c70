/*
 * Runs a playlist screen for one audio collection. It builds the playlist from resource arrays, or
 * loads and expands it through Audio102613_PlaylistManager, and shows it in a RecyclerView. Play,
 * pause, stop, next and previous go to AudioService as intents, while the bound service reference
 * is read directly for state, position and duration. Local broadcasts from the service and the
 * playlist manager come back through the inner receivers, which refresh the title, seek bar,
 * buttons and list. The service binding and receivers are set up in onStart and released in
 * onStop, so broadcast updates arrive only between those calls. Shuffle and repeat modes are
 * written to shared preferences and read back on every query, and the track-info dialogs, set-as
 * permission flow and scroll position are kept in fields saved across recreation.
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

public class Audio102613 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist file name handed to the playlist manager in load, expand and save requests and in
     * the reload intent built for download-then-play.
     */
    static final String        PLAYLIST_FILENAME         = "Audio102613_playlist.json";
    /**
     * Intent extra read in onCreate into autoPlayTrack. A value of 0 or more asks for that track
     * to start once the service and playlist are both ready.
     */
    static final String        EXTRA_AUTOPLAY_TRACK      = "AutoPlayTrack";
    /**
     * Bundle key for statusText: written in onSaveInstanceState and pushed back into the title
     * view in onCreate.
     */
    static final String        STATUS_TEXT               = "StatusText";
    /**
     * Passed to the cache service's mergeAndDelete right after it selects "audio_cache.dat" on
     * connection.
     */
    static final String        AUDIO_CACHEFILE           = "Audio102613_cache.dat";
    /**
     * Name given to every playlist this screen builds, from resources or as the empty shell set
     * before expansion.
     */
    static final String        PLAYLIST_PATH             = "Audio102613/playlist_46";
    /**
     * Request code for the system write-settings screen. onActivityResult resumes a pending set-as
     * request on it.
     */
    static final int REQUEST_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateItemContextMenu stores the row position as the item id, and
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int   MENUGROUP_RINGTONE        = 1;
    private static final int   MENUGROUP_NOTIFICATION    = 2;
    private static final int   MENUGROUP_ALARM           = 3;
    private static final int   MENUGROUP_SHARE           = 4;
    private static final int   MENUGROUP_TRACK_INFO      = 6;
    /**
     * Storage-permission request codes. The same value is kept in pendingPermissionCode and chosen
     * again in onRequestPermissionsResult to pick the ringtone type. They are compared only with
     * permission codes, never with menu groups.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Bundle keys for the track-info state, so a running info fetch or an open info dialog
     * survives activity recreation.
     */
    static final String SIS_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String SIS_LAST_BAD_HTML = "LastBad7Html";
    private static final String SIS_TRACKINFO_SHOWING = "ShowingTrackInfo";
    private static final String SIS_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Managed-dialog ids. DIALOG_GETTING_INFO shows a spinner and its onPrepareDialog starts the
     * fetch. showTrackInfo later removes it and shows DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Handles the audio service's local broadcasts, which are registered in onStart for state,
     * position, now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this screen's playlist, so
            // these controls never reflect playback started from another playlist.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or is not a PlayerState name,
                // so senders must put the enum name here.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // Playing refreshes the whole player area first, so the seek bar maximum
                        // and the progress poller are set up before the buttons change.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused starts the blinking time text. Playing, Stopped and Preparing
                        // stop it and leave the text visible.
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        // On stop, a real track title is cleared, but the "no track" placeholder
                        // is left as it is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button before audio
                            // starts, and zeroes the time so the old track's position does not
                            // linger.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since row appearance can depend on the
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra goes straight into the seek bar, whose maximum
                    // updatePlayerUi sets from getDuration, so both use the same unit.
                    final int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. A real text is blanked
                // when the service reports Stopped and the title is not already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                // An error message replaces the title. A broadcast with no message leaves the
                // title unchanged.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
    /**
     * Reacts to playlist manager results. Loaded and expanded playlists are adopted, a failed load
     * starts an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service holds no
                // playlist or already holds this one, so an idle service also receives the new
                // list below.
                boolean playing = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap because, when preferences are unavailable, they
                // fall back to the current playlist's modes. The loaded playlist's own modes are
                // then overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Audio102613_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track inside the new list before the view,
                    // icons and saved file are refreshed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the loaded branch saves. An expansion request already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the player area against the adopted playlist, since
                    // isPlayingThisPlaylist may now give a different answer.
                    updatePlayerUi();

                    // updatePlayerUi starts no blinking, so a player that is paused on this
                    // playlist gets the blink started here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from resources by expansion, which also
                // shows the refresh spinner.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Audio102613_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist, so a
                // completed expansion never leaves it running.
                hideRefreshSpinner();
            } else if ("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has any effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback state. The activity field must be set before execute, since it is read without a
     * null check. The result is true when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio102613 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without both a playlist and a cache service there is nothing to reconcile, and false
            // means no redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
                return false;
            }

            // Captured once per pass. When storage is unavailable, every file check below counts
            // as missing, so downloaded flags are cleared.
            final boolean cacheFilesAllowed = NetworkState.isStorageAvailable();
            final boolean downloadsAllowed = NetworkState.isConnected();

            // With the audio service known, the pass also marks the playing, streaming or paused
            // item. Without it, the second loop checks files only.
            if (activity.audioService != null) {
                final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is the item compared
                // against, and the status updates below depend on `playing` as well.
                final AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

                boolean modified = false;
                final int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Checked on every item so that cancel(true) from onStop ends the pass early,
                    // returning whatever changes were already made.
                    if (isCancelled()) {
                        return modified;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.matches(currentItem);

                    if (activity.audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // An entry flagged as downloaded whose file is gone, or can't be checked,
                        // is unflagged. For example, with storage unmounted, fileExists stays
                        // false and setItemDownloaded(uri, false) runs.
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (cacheFilesAllowed && activity.audioCacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (! fileExists) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cacheFilesAllowed && activity.audioCacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = (new File(filePath)).exists();
                                }
                            }
                            if (fileExists) {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }

                        // Reads the state from the CacheItem fetched at the start of this
                        // iteration.
                        final CacheItem.CacheState status = cacheItem.state;
                        // Queued entries start downloading only while connected, and never for
                        // live streams or items that aren't downloadable.
                        if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything other than the service's
                            // current item of this playlist is turned into STOPPED.
                            if (! playing || ! isCurrent) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }
                    // The current item's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. This runs even when the item has no cache
                    // entry yet.
                    if (playing && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                return modified;
            }

            // Service-less pass. The `continue` statements skip the change flag for entries whose
            // file exists, and for entries in neither downloaded case.
            boolean modified = false;
            final int count = activity.playlist.size();
            for (int i = 0; i < count; ++i) {
                if (isCancelled()) {
                    return modified;
                }
                final AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                final String uri = item.uri;

                if (activity.audioCacheService.hasItem(uri)) {
                    final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                    if (cacheItem.downloaded) {
                        boolean fileExists = false;
                        if (cacheFilesAllowed && activity.audioCacheService != null) {
                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                fileExists = (new File(filePath)).exists();
                            }
                        }
                        if (fileExists) {
                            continue;
                        }
                        activity.audioCacheService.setItemDownloaded(uri, false);
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = false;
                        if (cacheFilesAllowed && activity.audioCacheService != null) {
                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                final String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                fileExists = (new File(filePath)).exists();
                            }
                        }
                        if (fileExists) {
                            activity.audioCacheService.setItemDownloaded(uri, true);
                        } else {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
            } else if (result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased, plus the suffix.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stays -1 until onCreate resolves it. Used to look up the app name for the fallback share
     * text.
     */
    int themeId = -1;

    private int toolbarColor;

    /**
     * Control tints used until applyThemeColors derives them from the theme or the toolbar swatch.
     * Accent marks active controls, secondary marks inactive mode icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The list shown and handed to the service. It can be replaced by the manager's loaded
     * playlist, or by the service's instance when both describe the same playlist, so most uses
     * check for null.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheRequest pendingLoadTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A bind is requested only when neither flag is set, which keeps onStart from binding twice
     * while a connection is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean shareEnabledInMenu = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the "no
     * track" string to decide whether a title may be overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * The set-as request held across the write-settings screen and the permission prompt, as a
     * request code and a row position. -1 means none, and each exit path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel clear
     * it, and it is saved so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and its presence on restore
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Volatile so that writes from another thread are seen. hasNewBadHtml compares stream URIs
     * against it, and a live stream equal to it gets empty metadata without a download.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist. Such playlists go through the
     * manager's load, expand and save, and are not built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. onCreate sets it
     * false and the ready paths clear it after use.
     */
    private boolean startPlayWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshSpinner when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether the refresh action stays in the options menu. Saved across recreation.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Track requested by the launching intent, or -1. Cleared after the first attempt so
     * recreation or reconnection does not restart it.
     */
    private int autoPlayTrack = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one reachability helper is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102613_activity_title);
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * A color of -1 means no swatch, so the control bar keeps its background. The card color still
     * goes to applyThemeColors, where -1 means take the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int cardBackgroundColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(cardBackgroundColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: a granted permission resumes the stored set-as
        // request through the storage check, and a refusal drops it. super still runs for every
        // request code.
        switch (requestCode) {
            case Audio102613.REQUEST_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                        requestStorageAndSetAs(pendingPermissionCode, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackPosition = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Picks the accent color from the card swatch, or from the toolbar theme's text color when
     * given -1. The secondary color starts equal to the accent and is refined from the same theme.
     * Playback controls and time texts get the accent, and the shuffle and repeat indicators get
     * the secondary color.
     */
    private void applyThemeColors(final int cardBackgroundColor) {
        int accent;
        if (cardBackgroundColor == -1) {
            accent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId gives 0 when the theme has no toolbar theme, and the earlier
            // accentColor is then kept.
            if (accent != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, accent));
                accentColor = accent;
            }
        } else {
            accentColor = cardBackgroundColor;
        }
        secondaryColor = accentColor;
        accent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accent != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, accent), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onItemClick(final int position) {
        // A negative position means no row, so nothing is played.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id so onContextItemSelected can find the
     * track. An invalid position adds no entries. Ringtone needs a phone radio, and the other
     * entries follow their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist, so a track chosen with prev or next while idle is the one that
            // plays.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio102613.this, audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, Audio102613.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio102613.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, prev and next are sent to it. Otherwise
            // only the local cursor moves and the list redraws to show the new current row.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio102613.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Audio102613.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle. Any mode other than SEQUENTIAL is treated as
            // on, so the next tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            final Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set when the menu was built. -1 marks an entry that did
        // not come from a row and is passed to super.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == MENUGROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem track = playlist.getItem(position);
                if (track != null) {
                    // Remembers the track and shows the progress dialog. Its onPrepareDialog
                    // starts the info fetch for pendingTrackInfoItem.
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENUGROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first. With it, the flow goes
                    // straight to the storage-permission check. Without it, a prompt leads to the
                    // system settings screen and onActivityResult resumes.
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSetAs(REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSetAs(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsAndSetAs(REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case MENUGROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Share text comes from the track's title, artist, album and year,
                            // with the app name as the fallback when that text is empty.
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                // download the track and play it once cached
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist pl = playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
                                                             null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio102613_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio102613_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent to a started
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                                                         null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download the track without playing it
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download without playback, through the bound cache or a started-service
                        // intent with AUTOPLAY false. Live streams and non-downloadable items are
                        // skipped.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                                                     null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling works only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the row is the service's current track of this playlist.
                // Autoplay is turned off first so the service does not move on by itself.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row, the service seeks to 0 and the cached position is
                    // zeroed. For other rows, only the cached position is reset, which needs the
                    // cache service. The list redraws when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // remove the cached file
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletion goes to the bound cache service, or else as a DELETE intent to
                        // a started one.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Groups handled above return true. Unknown groups go to super.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // RecyclerView is set up before any playlist is built, because refreshPlaylistView needs
        // it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102613_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root, rather than replacing it
            // with one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        boolean isStarting = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Saved state is restored before the playlist is chosen, because a pending info fetch or
        // an open info dialog forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_TRACKINFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(SIS_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SIS_GETTING_TRACKINFO);
            if (pendingTrackInfoItem != null) {
                isStarting = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayWhenReady = false;
        // If the manager is already loading or expanding, no new load starts, and its broadcast
        // delivers the playlist. On a fresh start the chained assignment sets both the refresh
        // action and the expandable flag.
        if (Audio102613_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102613_track_types, R.array.Audio102613_track_files);
            }

            if (Audio102613_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102613_track_types, R.array.Audio102613_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 when restoring an info fetch or dialog, otherwise 86,400,000 ms,
                // which is 24 hours. The value goes to the manager as MAX_AGE_MILLISECS.
                startPlaylistLoad((isStarting || showingTrackInfo) ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PLAYLIST_PATH;
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                                              R.array.Audio102613_track_files, R.array.Audio102613_track_titles, R.array.Audio102613_track_descriptions,
                                              R.array.Audio102613_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colors at once. A later toolbar swatch may replace them through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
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
            case DIALOG_GETTING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the spinner stops a running fetch and removes the managed
                        // dialog, so the next showDialog builds a fresh one and onPrepareDialog
                        // starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled in the menu, the share item is pinned as an action with an icon.
        // Otherwise it is removed.
        if (shareEnabledInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch and drops the service reference before the activity goes away. The
        // blink timer is stopped so it no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        // Repeat items need a playlist. The shuffle items leave result false, so super also sees
        // them.
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        } else if (id == R.id.refresh) {
            // The scroll position is saved first so the rebuilt list can return to it after
            // expansion.
            saveListPosition();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            result = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio102613.this, audioService.getClass());
                startService(intent);
            }
            result = true;

        } else if (id == R.id.share) {
            // Prefers the service's now-playing text, adding the stream URI for remote items.
            // Without a service track it uses the playlist's current item, and the app name is the
            // last fallback.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback cursor are stored every time the activity leaves the
        // foreground.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                // The same pattern repeats for artist, album, year, shoutcast and description: a
                // non-empty field shows its heading, divider and text, and an empty one hides all
                // three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the "no title" string instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // new text. Otherwise scrollTo would act on the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Returns once filled. A dialog that is not marked as showing falls through
                    // untouched.
                    return;
                }
                break;
            case DIALOG_GETTING_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get a download for the stream URI unless it equals lastBadHtml,
                    // and then the dialog shows straight away with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final Audio102613$16 listener = new Audio102613$16(this, item);
                            final Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final Audio102613$17 listener = new Audio102613$17(this, item);
                        // Bundled assets are read from an asset descriptor, with the playlist
                        // folder prefixed when set. For example, folder "music" and uri "a.mp3"
                        // open "music/a.mp3". Other items go to StreamInfoTask.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                final String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                // If the asset can't be opened, the pending state is cleared
                                // before the result is posted, so the dialog does not wait on a
                                // task that never started.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio102613$18(this, item));
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio102613$19(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        // Checks the submenu entry that matches the stored mode. Every repeat mode other than
        // ALL_TRACKS and ONE_TRACK checks the off entry.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
                                   int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                // Each request code is mapped to its ringtone type and applied to the stored row
                // when granted. Pending state is cleared afterwards for every code, so a denial
                // ends the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked on restart: an expanded playlist is expanded
        // again, and a saved one is reloaded if newer than 24 hours.
        if (playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus playlistStatus = Audio102613_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SIS_GETTING_TRACKINFO, pendingTrackInfoItem);
        }
        outState.putString(SIS_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SIS_TRACKINFO_SHOWING, showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SIS_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 0. The connection callback sets serviceBound,
        // and serviceBinding blocks a second bind meanwhile.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startServiceIntent =
                new Intent("com.EltaLio.audio.action.START", null, Audio102613.this, AudioService.class);
            startServiceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, and the null fields from onStop allow
        // registering again on the next start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever service reference exists. Before the binding completes, audioService
        // is null and the "no track" state shows.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio102613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and updatePlayerUi look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private int displayRotation = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible. The toggle flag changes
     * only while the view is known.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );
    /**
     * Posts info-dialog updates from fetch callbacks to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reposts itself through the seek bar only while playing,
     * so it stops after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The service comes from the binder's serviceReference. Player UI and blink are
                // refreshed before the playlists are reconciled.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlayerUi();
                if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    final Playlist pl = audioService.getPlaylist();
                    // If the service has no tracks it receives this playlist without autoplay. If
                    // it holds the same playlist, its instance is adopted so the current index and
                    // state match. A different non-empty playlist is left alone.
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(pl)) {
                            playlist = pl;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    }
                    // The requested track starts only when the service is stopped, or paused on
                    // another playlist. The request is cleared either way. Without one,
                    // startPlayWhenReady starts track 0.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlayWhenReady = false;
                    } else if (startPlayWhenReady) {
                        playTrackAt(0);
                        startPlayWhenReady = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                // Selects the cache file before merging AUDIO_CACHEFILE, so the merge has a file
                // to go into.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete(AUDIO_CACHEFILE);
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                cacheServiceBound = false;
                pendingLoadTask = null;
            }
        };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present. For example,
     * title "Song", artist "Band" and album "Live" give "Song (Band, Live)". Remote items get
     * their URI appended, an item without a title falls back to its URI, and the result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + (", " + album);
                        }
                        if (hasYear) {
                            title = title + (", " + year);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + (", " + year);
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException.
     */
    private String getSetAsLabel(final int ringtoneType) {
        int resId = 0;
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

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // list keeps its adapter and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102613));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same autoplay rule as the service connection: the requested track plays only if the
            // service is stopped or paused elsewhere. startPlayWhenReady is cleared only after one
            // of these attempts, and with neither request the method returns.
            if (autoPlayTrack >= 0) {
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayWhenReady) {
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startPlayWhenReady = false;
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing, because saving and the placeholder
        // checks read it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reuses a single toast, so quick taps replace its text instead of queuing several toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // Active repeat modes use the accent color and OFF uses the secondary color. ONE_TRACK
            // swaps in the repeat-one icon, and in ALL_TRACKS the accent filter set last is the
            // one that shows.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            // The local playlist is reshuffled on SHUFFLE. The service's copy is reshuffled only
            // when its order differs from the local one, so an adopted shared instance is not
            // shuffled twice.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean same;
                if (playlist != null) {
                    same = pl.hasSameOrder(playlist);
                } else {
                    same = false;
                }
                if (!same) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist or
                // service value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        // Pushed to the service, the local playlist, the icon and preferences, so every later
        // getRepeatMode call returns it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The index is moved before the adapter lookup. A position with no adapter item still
            // moves the cursor, but nothing plays.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent =
                new Intent(audioService.getPlayAction(), null, Audio102613.this, audioService.getClass());
            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the binding is gone, the play intent is also used to bind, and the connection
            // callback then refreshes the UI. Otherwise the UI is refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void expandPlaylist() {
        final Intent listIntent =
            new Intent("com.EltaLio.Audio102613.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio102613_PlaylistManager.class);
        // An empty playlist with this screen's name and modes is set as the manager's current
        // playlist before the expand request, which carries the resource array ids, the file name
        // and save-after-expanding.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_PATH;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio102613_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102613_track_files);
        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102613_track_titles);
        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102613_track_descriptions);
        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102613_track_types);
        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        listIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        boolean cacheForLater = false;
        // Without a menu item yet, the request is remembered in progressWhenActionReady and
        // onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            cacheForLater = true;
        }
        progressWhenActionReady = cacheForLater;
    }

    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
        // counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startPlaylistLoad(final long ageLimitMillisecs) {
        final Intent loadPlaylistIntent =
            new Intent("com.EltaLio.Audio102613.PlaylistManager.action.LOAD", null, this, Audio102613_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
        startService(loadPlaylistIntent);
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Sequential shows the plain shuffle icon in the secondary color. SHUFFLE keeps the
            // current drawable and switches it to the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing. In every other case
        // the play button shows, so exactly one of the two is visible.
        final boolean isPlayingThisAudio = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisAudio) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsAndSetAs(final int ringtoneType, final int position) {
        // The request is stored before the prompt. OK opens the system write-settings screen for
        // the app package, with the result handled in onActivityResult. Cancel or any other button
        // clears it.
        pendingPermissionCode = ringtoneType;
        pendingTrackPosition = position;
        showConfirmDialog(
                          getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which) {
                                  switch (which) {
                                      case Dialog.BUTTON_NEGATIVE:
                                          pendingPermissionCode = -1;
                                          pendingTrackPosition = -1;
                                          break;
                                      case Dialog.BUTTON_POSITIVE:
                                          final Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          permIntent.setData(Uri.parse("package:com.EltaLio"));
                                          startActivityForResult(permIntent, REQUEST_SETTINGS);
                                          break;
                                      default:
                                          pendingPermissionCode = -1;
                                          pendingTrackPosition = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(final DialogInterface dialog) {
                                  pendingPermissionCode = -1;
                                  pendingTrackPosition = -1;
                              }
                          }
            );

    }

    private void requestStorageAndSetAs(final int ringtoneType, final int position) {
        pendingPermissionCode = ringtoneType;
        pendingTrackPosition = position;
        // Without storage permission, a rationale dialog or a direct request follows, using the
        // ringtone type as the request code so onRequestPermissionsResult can map it back. With
        // permission, the sound is set at once and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                                  getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int which) {
                                          switch (which) {
                                              case Dialog.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio102613.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionCode);
                                                  break;
                                              case Dialog.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionCode = -1;
                                                  pendingTrackPosition = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(final DialogInterface dialog) {
                                          pendingPermissionCode = -1;
                                          pendingTrackPosition = -1;
                                      }
                                  }
                                 );
            } else {
                ActivityCompat.requestPermissions(
                                                  Audio102613.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    private boolean hasNewBadHtml(final String uri) {
        // True for a non-null URI that differs from lastBadHtml. A null URI gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first. Since the loader returns a value whenever preferences exist, the
        // playlist, service and OFF fallbacks apply only when getPrefs returns null. With nothing
        // saved, the default "OFF" name comes back.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a RepeatMode name, so only enum names may be
        // written under REPEAT_MODE.
        return (prefs != null ?
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                    null);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same rule for PLAYLIST_MODE: the stored text must be a ShuffleMode name, and SEQUENTIAL
        // is the default.
        return (prefs != null ?
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                    null);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, so the modes are shared by any activity using the same name.
        // The scroll position uses this activity's own getPreferences store.
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Scrolls to the saved first-visible row, or row 0 when none was saved.
            final int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        final LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            // The first fully visible row is stored, and -1, meaning none, becomes 0. The
            // playlist's player state and current index go into the same commit.
            int listIndex = manager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor prefEditor = pref.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void setTrackAs(final int position, final int ringtoneType) {
        // Checked in order: external storage, playlist, valid row, not a live stream, and a phone
        // radio for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService
        // receives the item, the folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(position)) {
                    itemToSet = playlist.getItem(position);
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setRingtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onOkListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the `which` argument.
        // Dismissal goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOkListener)
            .setNegativeButton(android.R.string.cancel, onOkListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears the deferred flag, so a menu built later does not start a spinner.
        progressWhenActionReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists, and the service's playlist is the
        // same playlist as this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the freshly loaded playlist to the service, keeping the current track when the service already plays it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist pl = audioService.getPlaylist();
            // When the service holds a different but matching playlist, its current track is
            // carried over. Its index is kept if it still points at the playing item, otherwise
            // the item is looked up in the new list, then its URI. For example, with the service
            // index at -1 and the playing item at 5 in the new list, the new current index is 5.
            if (pl != null) {
                Playlist.prepare();
                if (! pl.isEqualTo(playlist)) {
                    if (! pl.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist is left untouched.
                        return;
                    }
                    int position = pl.getCurrentIndex();
                    if (position == -1 || ! AudioItem.areSame(pl.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied even when the playlists are equal. The new list is
                // handed over even when the service had no playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop drops the cached reference.
        // Without it, nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is absent or plays another playlist, the controls reset to zero times,
        // the play button and the "no track" title.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is used only when there is no title view, no status text, or
                // the placeholder is showing. This keeps a title already set from a broadcast.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int durationMillisecs = 0;
                final String durationText;
                durationMillisecs = audioService.getDuration();
                // A duration of -1 shows "0:00" rather than a negative time.
                if (durationMillisecs != -1) {
                    durationText = TimeFormatter.format(durationMillisecs);
                } else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);    // update seekbar every second
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist. The time text
                        // follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                }
            );

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetBlink() {
        // Stops the blink only when the time view is known, and leaves the text visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        final Intent saveIntent =
            new Intent("com.EltaLio.Audio102613.PlaylistManager.action.SAVE",
                       null, this, Audio102613_PlaylistManager.class);
        saveIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager's current playlist is set before the save request is sent, so the save
        // writes this playlist to PLAYLIST_FILENAME.
        Audio102613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // Called when a fetch ends. Pending state is cleared at once, and the dialog work is
        // posted to the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                        final String shoutcastText;
                        // With metadata, the stream's song title goes under the item title after
                        // two line separators, and the status, listener counts and bitrate fill
                        // the shoutcast section. Without metadata, that section is empty.
                        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                            final String separator = System.getProperty("line.separator");
                            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
                                                  item.title + separator + separator + trackInfo.getSongTitle() :
                                                  item.title);
                            shoutcastText =
                                getString(trackInfo.status != 0 ?
                                              R.string.metadata_status_online :
                                              R.string.metadata_status_offline) + separator +
                                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        trackInfoShoutcast = shoutcastText;
                        // Artist, album and year are blanked, so onPrepareDialog hides those
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Audio102613.this.showDialog(DIALOG_TRACKINFO);
                        hasNewBadHtml(item.uri);
                    }
                }
            );
        }
    }
}
