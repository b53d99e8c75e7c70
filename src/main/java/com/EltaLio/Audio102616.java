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

//
//	The ""Audio" Activity Class"
//
public class Audio102616
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

// Intent action keys.

    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.EltaLio.Audio102616.PlaylistManager.action.LOAD";
    /**
     * The load, save and expand actions are sent to the playlist manager service by loadPlaylist,
     * savePlaylist and expandPlaylist; each answer comes back as one of the PlaylistManager
     * broadcasts declared below.
     */
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.EltaLio.Audio102616.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.EltaLio.Audio102616.PlaylistManager.action.EXPAND";
    /**
     * START is the action of the intent used only to bind the player in onStart, while PLAY is
     * used to build the play intent that the cache service fires after a download-and-play request
     * finishes.
     */
    private static final String ACTION_AUDIO_START = "com.EltaLio.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.EltaLio.audio.action.PLAY";


// Broadcast action keys.

    private static final String BROADCAST_POSITION_CHANGED = "com.EltaLio.broadcast.POSITION_CHANGED";
    /**
     * These player broadcasts, together with POSITION_CHANGED, are the actions
     * AudioServiceReceiver is registered for in onStart; it drops every one of them unless this
     * activity's playlist is the one the service currently holds.
     */
    private static final String BROADCAST_PLAYLIST_TRACK_CHANGED = "com.EltaLio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_PLAYER_STATE_CHANGED = "com.EltaLio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_PLAYER_ERROR = "com.EltaLio.broadcast.ERROR";
    private static final String BROADCAST_SET_NOW_PLAYING_TEXT = "com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Result actions of SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.EltaLio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.EltaLio.SetRingtoneService.ERROR";
    /**
     * Playlist manager results handled by PlaylistManagerReceiver: LOADED adopts the file-backed
     * playlist, NOT_LOADED falls back to expanding from resources, EXPANDED adopts the expanded
     * playlist and stops the refresh animation, and ERROR stops the animation when the status is
     * ERROR_EXPANDING.
     */
    private static final String BROADCAST_PLAYLIST_MANAGER_LOADED = "com.EltaLio.Audio102616.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_MANAGER_NOT_LOADED = "com.EltaLio.Audio102616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_MANAGER_SAVED = "com.EltaLio.Audio102616.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_MANAGER_EXPANDED = "com.EltaLio.Audio102616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.EltaLio.Audio102616.PlaylistManager.broadcast.ERROR";

    /**
     * Launch-intent extra read in onCreate into autoPlayTrack; a value of -1 or a missing extra
     * means no track is to be auto-played.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";


// Private constants.

    private static final String PAGE_TITLE = "Audio";

    /**
     * Name of the JSON file the playlist manager loads, saves and expands into; the same name is
     * passed to createLoadIntent for the download-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio102616_playlist.json";
    /**
     * These three keys live in the activity's own getPreferences store, not in PREFS_NAME;
     * saveListPosition writes all three and restoreListPosition reads back the list index.
     */
    private static final String LISTINDEX_KEY = "listIndex";
    private static final String CURRENTTRACK_KEY = "currentTrack";
    private static final String PLAYERSTATE_KEY = "playerState";

    /**
     * Keys for the instance-state Bundle, written by onSaveInstanceState and read back in onCreate
     * so the track-info dialog, the status text and the refresh state survive recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Shuffle and repeat modes are stored in the PREFS_NAME preferences as enum constant names and
     * parsed back with valueOf, so renaming a Playlist enum constant breaks previously saved
     * values.
     */
    private static final String SAVED_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String SAVED_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds lastBadHtml across recreation; isNewBadHtml compares a track's uri against it.
     */
    private static final String BAD_HTML_7_KEY = "LastBad7Html";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Shared-preference file holding only the saved shuffle and repeat modes; getPrefs opens it in
     * private mode.
     */
    private static final String PREFS_NAME = "com.EltaLio.AudioActivity";

    /**
     * Cache service actions used only when cacheService is not bound, so the request is delivered
     * by starting AudioCacheService with an intent instead of a direct method call.
     */
    private static final String ACTION_AUDIO_DOWNLOAD = "com.EltaLio.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_DELETE = "com.EltaLio.AudioCache.action.DELETE";
    private static final String AUTOPLAY_KEY = "com.EltaLio.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_KEY = "com.EltaLio.extra.AUTOPLAY_INTENT";
    private static final String FROM_URI_KEY = "com.EltaLio.extra.FROM_URI";
    private static final String PLAYER_TYPE_KEY = "com.EltaLio.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "com.EltaLio.extra.TRACK_INDEX";
    private static final String PLAYLIST_ID_KEY = "com.EltaLio.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_KEY = "com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String TITLE_KEY = "com.EltaLio.extra.TITLE";
    private static final String PLAYLIST_LOAD_INTENT_KEY = "com.EltaLio.extra.PLAYLIST_LOAD_INTENT";
    private static final String PLAYER_STATE_KEY = "com.EltaLio.extra.STATE";
    private static final String SEEK_POSITION_KEY = "com.EltaLio.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_KEY = "com.EltaLio.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_KEY = "com.EltaLio.extra.ERROR_MESSAGE";
    /**
     * Sent as PLAYER_TYPE_KEY with play and bind intents and used as the default when
     * AudioServiceReceiver reads that extra.
     */
    private static final int LOCAL_PLAYER_TYPE = 0;

    /**
     * Extras understood by the playlist manager service: the file name, the maximum accepted age
     * of the saved file, the four resource array ids used for expansion, and whether to save after
     * expanding.
     */
    private static final String PLAYLIST_FILENAME_KEY = "com.EltaLio.PlaylistManager.extra.FILENAME";
    private static final String MAX_FILE_AGE_KEY = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_KEY = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_KEY = "com.EltaLio.PlaylistManager.extra.STATUS";
    /**
     * 86400000 ms is 24 hours (1000 × 60 × 60 × 24); it is the maximum file age passed to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final long DEFAULT_LIFETIME = 86400000L;

    /**
     * Extras of the intent that setSoundFromTrack sends to SetRingtoneService: the AudioItem, the
     * playlist folder and one of the three sound types below.
     */
    private static final String SET_RINGTONE_AUDIO_ITEM_KEY = "com.EltaLio.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_AUDIO_FOLDER_KEY = "com.EltaLio.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_TYPE_KEY = "com.EltaLio.SetRingtoneService.RINGTONE_TYPE";

    /**
     * These RingtoneManager type constants are compile-time constants, which lets
     * getSoundTypeLabel use them as switch cases.
     */
    private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_SOUND_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_SOUND_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * onContextItemSelected dispatches on these group ids, while each menu item's own id carries
     * the playlist position of the row it was created for.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACKINFO = 6;
    /**
     * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
     * groups; the download, play, pause, stop, reset and delete groups are handled by
     * onContextItemSelected for any menu item that carries them.
     */
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCELDOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXTMENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXTMENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXTMENU_GROUP_DELETE_FILE = 19;


// Private variables.

    private static AndromoActivity.ParentReachability parentResolver = new AndromoActivity.ParentReachability();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because broadcasts and clicks can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection; every cache operation in this class checks cacheService for null and
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingConfig;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist shown in the list; it may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver, so other objects should not keep a reference to an older one.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    /**
     * These views are looked up lazily on first use; trackTitleView is set back to null in
     * playTrack and onStop so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * True while the track-info dialog is open; it is cleared by the dialog's OK and cancel
     * handlers and saved so the dialog state can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records and onCreate uses to choose a zero file age for the playlist
     * load.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared against an item's uri by isNewBadHtml; marked volatile because it can be read and
     * written from different threads.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once per dialog creation in onCreateDialog and filled from the trackInfo strings
     * each time onPrepareDialog runs; the strings are also saved in the instance state so the text
     * outlives the view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description; read from the live view in onSaveInstanceState,
     * restored in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Toast toast = null;

    /**
     * cacheTask is cancelled and dropped in onStop; loadTask is cleared when the cache service
     * disconnects.
     */
    private CacheRequest loadTask;
    private CacheSyncTask cacheTask;

    /**
     * Feature switches gating the context menu entries and the share action; only sharing starts
     * enabled, so the ringtone, notification and alarm entries are not added unless these flags
     * are changed.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once and the share
     * fallback uses it to look up the app name.
     */
    int themeId = -1;

    /**
     * refreshMenuItem exists only while the options menu keeps the refresh item;
     * startRefreshAnimation expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it and clears it through startRefreshAnimation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the manager
     * service rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Track index to auto-play once both the playlist and the service are ready; -1 means none,
     * and it is consumed by onServiceConnected or refreshAdapter, whichever reaches it first with
     * a service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests auto-play of track 0 when no specific track was given; onCreate sets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last passed to setTrackTitle; several paths compare it with the no_track
     * string to tell whether a real title is showing.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Colours for the transport controls and the mode icons; applyThemeColor sets iconColor on
     * every call and sets accentColor except when called with -1 and no toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    // Context Menu management fields
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this holds a context-menu sound request while the
     * write-settings screen or the storage permission prompt is showing; -1 in either means
     * nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Permission request codes double as the sound kind, so the permission result handler can tell
     * ringtone, notification and alarm requests apart.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;



    /**
     * Connection to AudioService; on connect it refreshes the controls, reconciles the service's
     * playlist with this page's playlist and then handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the result may still be null,
            // so the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before playlist reconciliation; if the service holds another page's playlist,
            // the controls are reset to the no-track state.
            refreshPlaybackUi();

            // A paused track of this playlist is signalled by blinking the elapsed-time text.
            if ((audioService != null)
                    && isCurrentPlaylistActive()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Adopt the service's playlist if it matches ours; otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null)) {
                // Three cases: the service has no playlist, so ours is handed over without
                // autoplay; the service has the same playlist, so its instance replaces ours and
                // the adapter so that current index and player state are shared; otherwise the
                // service keeps the other page's playlist untouched.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with a null or empty playlist receives ours, with the start position
                // reset and autoplay off so it does not start on its own.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // See if we got here because of a track selection via notification...
                if (autoPlayTrack >= 0) {
                    // The notification's track starts only when nothing would be interrupted: the
                    // service is stopped, or it is paused on a different playlist. A service
                    // actively playing keeps its current track. autoPlayTrack is consumed either
                    // way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    // With no explicit track but an auto-play request, playback starts from the
                    // first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are redrawn from the saved modes once the service can report its own
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;

        }

    };

    /**
     * Connection to AudioCacheService; on connect it stores the service and points it at its cache
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // selectFile is called before mergeAndDelete, with the shared cache file name first
            // and this page's own cache file name second.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102616_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnected cache service invalidates any cache request in flight.
            loadTask = null;
        }

    };

	/**
	 * Timer that flips the elapsed-time view between visible and invisible; it is started when
	 * this playlist's track is paused and stopped by resetStatusBlink, which also leaves the view
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick applies; toggled after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; track-info results are routed
     * through it so dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and the elapsed-time text once per second while the service is playing;
     * it reposts itself only while isPlaying is true, so pausing or stopping ends the loop after
     * the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null service means the activity is no longer connected, so the loop stops without
            // rescheduling.
            if (audioService == null) return;
            if (seekBar != null) {
                // getPosition returns -1 when there is no position; the else branch shows 0:00,
                // and ProgressBar clamps a negative progress to its minimum.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // Rescheduled on the seek bar's own message queue, one second later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title, then any of album, artist and year in brackets,
     * then the uri for remote items, all wrapped in the listening_to format. Example: title
     * "Song", album "Live", year "2001", no artist, local file gives "Song (Live, 2001)".
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when non-null and non-empty, so the bracket text lists
                // only parts that carry text, each separated by ", ".
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The bracket is opened only if at least one part exists; album, artist and year
                // are appended in that order, e.g. artist "Band" and year "1999" without album
                // gives " (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their uri appended after a space, so a shared message carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else {
                // Without a title the raw uri becomes the text; with neither title nor uri the
                // text stays empty before formatting.
                String audioUri = item.uri;
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // The text fills the listening_to format string, so the caller receives the formatted
        // sentence rather than the bare text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound from a track once WRITE_EXTERNAL_STORAGE is
     * granted. If the permission is held the sound is set at once; otherwise the request is parked
     * in the pending fields and resumed by onRequestPermissionsResult.
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
        // Stored before any prompt because the dialog callbacks and onRequestPermissionsResult
        // have only these fields to learn which track and sound kind were asked for.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        // ContextCompat covers devices below API 23, where the check reports the install-time
        // grant.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch runs when the user has declined before; a confirmation dialog
            // explains the need, and only its positive button triggers the real system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio102616.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User canceled permission request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog drops the pending request so a
                                // later permission result does not act on a stale track.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // Continues in onRequestPermissionsResult once the user answers.
                return;
            }

            // Request permission from the user.
            // Continues in onRequestPermissionsResult once the user answers.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission was previously granted.

        switch (requestCode) {
            // The request code selects the RingtoneManager type; an unknown code does nothing.
            case REQUEST_PERMISSIONS_RINGTONE:
                setSoundFromTrack(trackIndex, RINGTONE_TYPE);
                break;
            case REQUEST_PERMISSIONS_NOTIFICATION:
                setSoundFromTrack(trackIndex, NOTIFICATION_SOUND_TYPE);
                break;
            case REQUEST_PERMISSIONS_ALARM:
                setSoundFromTrack(trackIndex, ALARM_SOUND_TYPE);
                break;
            default:
                break;
        }

        // The request completed synchronously, so the parked values are cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file in the background; the outcome
     * arrives as a LOADED or NOT_LOADED broadcast, so the caller must not expect playlist to
     * change on return.
     */
    private void loadPlaylist(long maxFileAgeMilliseconds) {
        // Load the playlist from a service, which retains playlist metadata as a JSON file.
        Intent loadIntent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD,
                null,
                this,
                Audio102616_PlaylistManager.class);
        // The file name selects the saved JSON and the age caps how old it may be; onCreate passes
        // DEFAULT_LIFETIME normally and 0 when it is restoring a track-info dialog or a pending
        // fetch.
        loadIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        loadIntent.putExtra(MAX_FILE_AGE_KEY, maxFileAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Copies an item and its fetched metadata into the trackInfo strings that onPrepareDialog
     * shows.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;

        // Uses != on the object, so only the exact instance returned by TrackMetadata.empty() is
        // treated like null metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            // With metadata, the title is the item title followed by two line breaks and the
            // server's song title when one exists, e.g. "Radio" and "Band - Song" gives "Radio", a
            // blank line, then "Band - Song"; the status block lists online state, current and
            // unique listeners, peak, maximum and bitrate on separate lines.
            String lineBreak = System.getProperty("line.separator");

            // Always show the track name, followed by the server's title if it has one.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineBreak + lineBreak + metadata.getSongTitle()
                    : item.title;

            // Shoutcast info text...
            shoutcastText = getString((metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Without usable metadata the status block is empty, which makes onPrepareDialog hide that
        // whole section.
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared to empty on each call, so onPrepareDialog hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the playlist item itself, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track-info fetch, called by the task callbacks with the item and its
     * metadata; it clears the pending state and shows the info dialog on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first ends the pending fetch, so onSaveInstanceState no longer records an
        // item and a cancel of the progress dialog finds no task to stop.
        infoTask = null;
        pendingInfoItem = null;

        // The dialog work is posted to the main-thread handler, so it runs after the current
        // callback returns and on the UI thread whichever thread delivered the metadata.
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Remove Getting info... progress dialog.
                    removeDialog(GETTING_INFO_DIALOG);

                    // Fill in dialog fields and show dialog...
                    setTrackInfoFields(item, metadata);

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Raised before showDialog because onPrepareDialog fills the view only when
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            };
            // removeDialog discards the progress dialog instance, so the next track-info request
            // creates and starts a new one.
            handler.post(r);
        }
    }

    /**
     * Tints the shuffle button for the given mode: the accent colour marks shuffle as on, the icon
     * colour marks it as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;
            // SHUFFLE keeps the current drawable and applies the accent colour; SEQUENTIAL sets
            // the plain shuffle drawable in the icon colour; any other value is handled like
            // SEQUENTIAL and returns early.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * icon, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
        // Switching to SHUFFLE reorders the local playlist at once; switching back only changes
        // the mode field, leaving reordering to Playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode even when it belongs to another page, so the
        // setting acts on whatever is playing.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list
                // after the local shuffle; when both are the same instance the check prevents
                // shuffling twice.
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the saved mode is already readable by getShuffleMode
        // when this method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getSavedShuffleMode can parse it back with valueOf.
                editor.putString(SAVED_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and get no toast; button taps pass a message.
        if ((userMessage != null) && (userMessage.length() > 0)) {
            showToast(userMessage);
        }
    }

    /**
     * Sets the repeat drawable and tint: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and
     * OFF the plain repeat drawable; the two active modes end in the accent colour and OFF in the
     * icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode)
            {
                // The primary-colour filter set here is replaced by the accent colour applied
                // after the switch.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                // Any value outside the three known modes is drawn like OFF and returns early.
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, persists it
     * and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        // Unlike shuffle, the repeat mode is set through the service's own setter rather than on
        // its playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((userMessage != null) && (userMessage.length() > 0)) {
            showToast(userMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog that passes both buttons to one click listener, which tells them
     * apart by the which argument; dismissing with back or a touch outside goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both positive and negative buttons share onClickListener, so that listener must handle
        // BUTTON_POSITIVE and BUTTON_NEGATIVE itself.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        confirmationDialog.show();
    }

    /**
     * Shows the pause button only while the service is playing this page's playlist, otherwise the
     * play button; when both buttons exist exactly one is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Playback of another page's playlist counts as not playing here, so this page offers play
        // instead of pause.
        boolean show = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null string gives false, so a
     * null uri never triggers a metadata download.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Static wrapper so the seek bar listener and the receiver format positions the same way as
     * the progress updater.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains that changing system sounds needs the write-settings permission and, on
     * confirmation, opens the system screen for this package; the request is parked and resumed by
     * onActivityResult.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        // Parked before the dialog so onActivityResult can resume checkPermissionAndSetSound with
        // the same sound kind and track.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app settings screen named by
                        // the package: uri; the user's choice is read back with canWriteSettings,
                        // since the screen gives no useful result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        // REQUEST_WRITE_SETTINGS routes the return to the case in onActivityResult
                        // that re-checks the permission.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User canceled permission request
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    // Other button values, such as a neutral button, also drop the parked request.
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, dialogCancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track and player state. When the service holds a different playlist, the method returns
     * without touching the service; with no service playlist, the new one is handed over as is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a playlist to hand over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();

                // When the service's list is already equal to the current local playlist, no index
                // remapping is needed; only the player state is copied below.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service list that is not the same playlist belongs to another page, so it
                    // is left playing and the new list is not handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if the item at that index
                    // is the service's current item; otherwise the current item is searched in the
                    // new playlist, first as an item, then by uri.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: service index 3 holding the playing item keeps 3; index -1 with the
                    // playing item found by uri at 5 gives 5; no current item gives -1, which
                    // leaves the new playlist's index as it was.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Set the new internal track index to the synced value.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Guarded so a -1 or out-of-range result never moves the new playlist's
                        // cursor.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Sync current internal state with service.
                newPlaylist.playerState = audioService.getState();
            }

            // The start position is reset to 0 so the hand-over does not seek the playing track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses a single Toast, so a quick series of messages replaces the text on screen instead of
     * queuing one toast per message; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and then retargeted with setText on every call.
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
     * Tints the transport controls, time texts and mode icons. A colour of -1 means derive the
     * accent from the toolbar theme's text colour; the icon colour is then the theme's secondary
     * colour for that accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColor(int color) {
        // onCreate passes -1; onToolbarSwatchReady passes the title colour, which may also be -1.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconColor starts as the accent so the shuffle and repeat icons match the controls when
        // no toolbar theme exists.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and both time texts use the accent colour, while shuffle and
        // repeat use iconColor; updateShuffleIcon and updateRepeatIcon later switch them to the
        // accent when a mode is on.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(
                accentColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                accentColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(
                    accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(
                    iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(
                    iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Sends the track at itemIndex to SetRingtoneService as the given sound type, after checking
     * in order for mounted external storage, a playlist, a valid item, a non-live-stream source,
     * and telephony for ringtones; each failed check shows a long toast.
     */
    private void setSoundFromTrack(int itemIndex, int soundType) {
        // The sound file is written to external storage, so nothing proceeds unless storage is
        // mounted.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            // An invalid index leaves item null, which produces the could-not-get-item toast
            // rather than an exception.
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams have no file to copy, so they cannot become a sound.
                    if (item.type.isLiveStream()) {
                        // Can set sound only from local files.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds can still
                        // be set on a device without a phone radio.
                        if (!hasTelephony() && (soundType == RINGTONE_TYPE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service receives the item, the playlist folder and the sound type;
                        // its answer arrives as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SET_RINGTONE_AUDIO_ITEM_KEY, item);
                        intent.putExtra(SET_RINGTONE_AUDIO_FOLDER_KEY, playlist.folder);
                        intent.putExtra(SET_RINGTONE_TYPE_KEY, soundType);
                        startService(intent);
                    }
                } else {
                    // Could not get item...
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist...
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time view on first use and updates its text when the view exists.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts the track at trackIndex through the service: moves the local cursor, hands the
     * playlist over with autoplay off, sends the play action with the index, then binds or redraws
     * the controls. Nothing is played when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        // The cursor moves before the adapter lookup, so the highlighted row changes even if
        // playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // playlistView is set in onCreate and used here without a null check, so this method must
        // not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The intent targets the service's own class and play action, and startService
                // keeps the service running beyond the activity's binding.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra(TRACK_INDEX_KEY, trackIndex);

                startService(audioIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the binding dropped, the same intent re-binds, and onServiceConnected
                // refreshes the controls once connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }

    }

    /**
     * Derives the event key from the page title, giving "audio_event".
     */
    private static String getEventKey() {
        return PAGE_TITLE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any value other than the three sound
     * types throws IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeLabel(int soundType) {
        int typeStringResId;
        switch (soundType) {
            case RINGTONE_TYPE:
                typeStringResId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND_TYPE:
                typeStringResId = R.string.notification_sound;
                break;
            case ALARM_SOUND_TYPE:
                typeStringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(typeStringResId);
    }

    /**
     * Sets the title line of the controls and records the same text in statusText, which is
     * updated even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        // statusText is saved in the instance state and compared with no_track by
        // refreshPlaybackUi and AudioServiceReceiver to decide whether to overwrite the title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result, and starts the refresh animation; the new playlist arrives through the EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_MANAGER_EXPAND,
                null,
                getApplicationContext(),
                Audio102616_PlaylistManager.class);

        // The builder carries only the playlist's name, source, modes and owner class; the tracks
        // come from the resource array ids in the intent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio102616/playlist_50";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // The manager's current playlist is replaced before the intent is sent, so the expand
        // request starts from a playlist carrying this page's name, current modes and owner class.
        Audio102616_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Use playlist expansion parameters...
        loadIntent.putExtra(FILES_RES_ID_KEY, R.array.Audio102616_track_files);
        loadIntent.putExtra(TITLES_RES_ID_KEY, R.array.Audio102616_track_titles);
        loadIntent.putExtra(DESCRIPTIONS_RES_ID_KEY, R.array.Audio102616_track_descriptions);
        loadIntent.putExtra(TRACK_TYPES_RES_ID_KEY, R.array.Audio102616_track_types);

        // The same file name as loadPlaylist and savePlaylist, so the saved expansion is what the
        // next load reads.
        loadIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);

        // Have the service save it after expanding...
        loadIntent.putExtra(SAVE_AFTER_EXPANDING_KEY, true);

        // Expansion runs in the manager service; this method returns at once and the list stays as
        // it was until the broadcast arrives.
        startService(loadIntent);

        // PlaylistManagerReceiver stops the animation on EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, then starts a
     * pending auto-play if the service is connected.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created only once; later calls swap its playlist so row views are reused.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio102616));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the data is set so the position refers to the new rows.
        restoreListPosition();

        // Without a service, both auto-play requests stay pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // A specific track wins over the generic auto-play; it starts only when the service is
            // stopped or paused on another page's playlist, and autoPlayTrack is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // pendingAutoPlay is cleared below as well, so a generic request does not also
                // play track 0 after a specific track was handled.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                // Same rule for the generic request, which plays the first track.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play pending there is nothing more to clear.
                return;
            }

            // Reached after either auto-play branch, whether or not a track actually started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Opens the PREFS_NAME file used for the saved shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode; the local playlist's mode and then the service's mode are
     * used only when getSavedRepeatMode returns null, and OFF is used when neither exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        // getSavedRepeatMode returns null only when getPrefs returns null, because a missing key
        // already falls back to OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                mode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same resolution as getRepeatMode for shuffle: saved value first, then the local playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                mode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the saved repeat mode name, defaulting to OFF when none has been saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(SAVED_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode name, defaulting to SEQUENTIAL; valueOf throws on an unknown
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(SAVED_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from the PREFS_NAME file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LISTINDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row together with the playlist's player state and current
     * index in the activity's preferences; nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; it is stored as 0 so restoreListPosition scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, listIndex);
                    // Player state and current index are stored only when a playlist exists,
                    // leaving any previous values in place otherwise.
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist reports as
     * this page's playlist; most UI updates and all AudioServiceReceiver work depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check applies
     * only from Marshmallow on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on devices
     * without a phone radio; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show the animation, or records the request when
     * the menu has not been created yet; refreshAnimating therefore means a start is still owed,
     * and onCreateOptionsMenu honours it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        // Expanding an action view replaces the refresh icon with its animated action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu isn't ready yet; start once it is created.
            pending = true;
        }
        // After a successful start the flag is false, so onCreateOptionsMenu does not start the
        // animation a second time.
        refreshAnimating = pending;
    }

    /**
     * Collapses the action view if the item exists and clears any pending start request in either
     * case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, time texts, title, play/pause buttons and blink state in line with the
     * service. With this page's playlist active, values come from the service; otherwise
     * everything resets to zero and no_track and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Checking audioService first avoids calls on a missing service;
            // isCurrentPlaylistActive keeps another page's track from showing here.
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled at 0, so a later broadcast can move
                // it.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is showing
                    // or it shows no_track, so an error message or a title set by a broadcast is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet and is shown as 0:00.
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // A duration of -1 from the service is also shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second updater only when playing; progressUpdater then
                    // keeps itself going until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only on user drags and only while this page's playlist is
                // still active; programmatic setProgress calls arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // The time text follows the drag even when the seek is not sent to the
                        // service.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistActive()) {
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

                // Play/pause visibility follows the service's actual state.
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Inactive path: the controls show an empty, disabled player with the no_track title
            // and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();

            // The list is redrawn so no row keeps showing a playing or paused status.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current playlist and asks the manager service to
     * write it to the playlist file; completion is announced by a SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_MANAGER_SAVE,
                null,
                this,
                Audio102616_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static setter before the intent is
        // sent, so the save intent itself carries only the file name.
        Audio102616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the paused-state blink and leaves the elapsed time visible; it does nothing until the
     * time view has been looked up.
     */
    private void resetStatusBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap handler from PlaylistAdapter; it plays the tapped track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Computes the analytics key and title; their return values are not used here.
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; each entry uses the row position as its item id so
     * onContextItemSelected can recover the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu with no header.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item gets a generic
                // header instead of its title.
                menu.add(CONTEXTMENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone requires both the feature flag and telephony, matching the check in
            // setSoundFromTrack.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity title reported for analytics, taken from the page's title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio102616_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return PAGE_TITLE; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names are supplied by a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Parent reachability is delegated to the shared static resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Resumes a parked sound request after the write-settings screen closes; the result code is
     * ignored and the permission is re-checked with canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Once write-settings is granted, the storage permission check runs next, which
                // may show one more prompt before the sound is set.
                if (canWriteSettings()) {
                    // Permission was granted.
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        checkPermissionAndSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission was denied.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        // Every request code is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Delegates straight to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the transport, shuffle and repeat buttons registered in onCreate.
     */
    @Override
    public void onClick(View view) {
        // The view id selects the action; unknown ids do nothing.
        if (view == null) { return; }

        int id = view.getId();

        // Play hands this page's playlist to the service and starts its current track with the
        // local player type, taking over from any other page's playlist.
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Track 0 is used when there is no playlist.
                audioIntent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra(PLAYER_TYPE_KEY, LOCAL_PLAYER_TYPE);

                startService(audioIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent to the service whichever playlist it is playing.
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this page's playlist active, the service moves to the previous track; otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistActive()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(backIntent);
            }
            else if (playlist != null) {
                // Moves only the local playlist's cursor, so the highlighted row changes while the
                // service keeps playing.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same rule as previous, with the local advance marked as a manual
            // move.
            if (isCurrentPlaylistActive())
            {
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL counts as on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else  {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Handles a row's context menu choice: the item id is the playlist position and the group id
     * is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the menu item id set in onCreateItemContextMenu.
        int position = item.getItemId();

        // -1 marks an item that does not refer to a row, so the superclass handles it.
        if (position == -1) { return super.onContextItemSelected(item); }

        AudioItem audioItem;

        // Handled groups return true even when a guard inside the case prevents any action;
        // unknown groups go to the superclass.
        switch (item.getGroupId()) {
            // Track info parks the item and shows the progress dialog; onPrepareDialog then starts
            // the matching fetch task.
            case CONTEXTMENU_GROUP_TRACKINFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Must be set before showDialog, because onPrepareDialog reads
                        // pendingInfoItem to choose the fetch.
                        pendingInfoItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            // Each sound kind needs write-settings first, then the storage permission through
            // checkPermissionAndSetSound, and the matching feature flag must be on.
            case CONTEXTMENU_GROUP_RINGTONE:
                // Set ringtone at menu position.
                if (ringtoneEnabled) {
                    // Without write-settings the user is sent to the system screen, and
                    // onActivityResult continues with the same parked request.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_PERMISSIONS_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_PERMISSIONS_RINGTONE, position);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_NOTIFICATION_SOUND:
                // Set notification sound at menu position.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_PERMISSIONS_NOTIFICATION, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_PERMISSIONS_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_ALARM_SOUND:
                // Set alarm sound at menu position.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_PERMISSIONS_ALARM, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_PERMISSIONS_ALARM, position);
                    }
                }
                break;
            // Shares the row's description through ACTION_SEND, falling back to the app name when
            // the built text is empty.
            case CONTEXTMENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // buildListeningToText already wraps the text in listening_to.
                            String shareMessage = buildListeningToText(audioItem);

                            // An empty share text falls back to the app name.
                            if (shareMessage.length() == 0) {
                                // The app name is looked up through the resolved themeId.
                                shareMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            // Download and play: builds a pending play intent for this track and playlist and
            // gives it to the cache service, which fires it after the download so playback starts
            // from the local copy. Live streams and non-downloadable items are skipped.
            case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download item at menu position, then play it.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams can be cached.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same, so a
                        // fresh request code keeps each download's play intent distinct; the inner
                        // load intent gets its own code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent names AudioService directly because the service may not
                        // be bound when it fires.
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_KEY, position);
                        playIntent.putExtra(PLAYER_TYPE_KEY, LOCAL_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(PLAYLIST_ID_KEY, currentPlaylist.id);
                        }
                        // The manager prefix, the playlist id and the embedded load intent let the
                        // service find or reload this page's playlist after the activity has gone.
                        playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Audio102616_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra(TITLE_KEY, title);
                        }

                        // Wrapped in a PendingIntent so the service can reload the playlist file
                        // if the playlist is no longer in memory.
                        Intent playlistLoadIntent = Audio102616_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY,
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // Flags 0 with a fresh request code create a new PendingIntent instead of
                        // reusing an existing one.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent by starting AudioCacheService with the DOWNLOAD action and
                            // the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent(ACTION_AUDIO_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_KEY, audioItem.uri);
                                intent.putExtra(AUTOPLAY_KEY, true);
                                intent.putExtra(AUTOPLAY_INTENT_KEY, autoplayIntent);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, with the same eligibility rule as download and
            // play.
            case CONTEXTMENU_GROUP_DOWNLOAD:
                // Download item at menu position; live streams can't be downloaded.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    // A bound service downloads directly; otherwise the request goes through an
                    // intent with AUTOPLAY set to false.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(ACTION_AUDIO_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_KEY, audioItem.uri);
                            intent.putExtra(AUTOPLAY_KEY, false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case CONTEXTMENU_GROUP_CANCELDOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both play groups start the track at the menu position through playTrack.
            case CONTEXTMENU_GROUP_PLAY_TRACK:
            case CONTEXTMENU_GROUP_PLAY_DOWNLOADED:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this page's playlist and the menu row
            // is its current track, so they never affect another track.
            case CONTEXTMENU_GROUP_PAUSE_TRACK:
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // The start position is reset and autoplay turned off before the pause action
                    // is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case CONTEXTMENU_GROUP_STOP_TRACK:
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            // Reset position rewinds the chosen track: if it is the service's current track the
            // player seeks to 0 and the cached position is cleared too; for any other track only
            // the cached position is cleared.
            case CONTEXTMENU_GROUP_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean updateAdapter = false;

                    // Only the current track of the active playlist is rewound in the player
                    // itself.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // The selected track is the one playing; rewind it too.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else if (cacheService != null) {
                        // For other tracks the stored position is cleared only when the cache
                        // service is bound; without it nothing changes and the list is not
                        // redrawn.
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }

                    // The list is redrawn so the row's position indicator shows the reset.
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or by starting
            // AudioCacheService with the DELETE action.
            case CONTEXTMENU_GROUP_DELETE_FILE:
                // Delete file at menu position.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(ACTION_AUDIO_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_KEY, audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Any handled group consumes the selection.
        return true;
    }

	/**
	 * Sets up the controls, the list and colours, restores dialog and refresh state, then obtains
	 * the playlist: built directly from resources when it is not expandable, or requested from the
	 * manager service, whose broadcast later fills the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102616_activity_title);

        // The music controls layout is inflated into the stub before any button lookup, because
        // the buttons below live in that layout.
        ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlViewStub != null) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            musicControlViewStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlViewStub.inflate();

            // A failed inflation hides the stub so no empty space is left.
            if (inflatedView == null) {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick only if the inflated layout contains
        // it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list and its layout manager are created here; playTrack, refreshPlaybackUi and the
        // receivers use playlistView without null checks, so this lookup must succeed.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The theme is resolved once; themeId stays set for the rest of the activity's life.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingStatusInfo = false;

        // After recreation the dialog, refresh and expandability state come back from the Bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(BAD_HTML_7_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending item means an info fetch was running, and onPrepareDialog will
            // restart it when the managed dialog is restored.
            gettingStatusInfo = (pendingInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y_KEY, 0);

            // The saved title is shown right away, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation owed before recreation is started by onCreateOptionsMenu once
            // the menu exists.
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
            // -1 means the launch did not ask for a specific track.
            autoPlayTrack = launchIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);

            launchIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Generic auto-play is never requested from onCreate.
        pendingAutoPlay = false;

        // A load already in progress must not be started again; its broadcast reaches the receiver
        // registered in onStart.
        if (!Audio102616_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio102616_track_types,
                    R.array.Audio102616_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The saved file may be up to a day old; 0 is passed instead while a track-info
                // dialog or fetch is being restored.
                long lifetime = (!showingTrackInfo && !gettingStatusInfo) ? DEFAULT_LIFETIME : 0;
                loadPlaylist(lifetime);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so no manager broadcast is involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio102616/playlist_50";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio102616_track_files,
                        R.array.Audio102616_track_titles,
                        R.array.Audio102616_track_descriptions,
                        R.array.Audio102616_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The page's saved shuffle and repeat modes are applied as the playlist is built.
                playlist = resourceBuilder.build();

                // Fills the list immediately; auto-play waits until the service connects if it is
                // not yet bound.
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102616_track_types,
                        R.array.Audio102616_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is already under way, the refresh animation is started or scheduled.
            if (Audio102616_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Allow hardware volume keys to control the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in the content ad container.
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);

        // Current display rotation, read from the window manager's default display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
	}

    /**
     * Creates the two managed dialogs; their content is filled or their work started in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Unknown ids fall through to the superclass.
        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The info dialog has only an OK button; OK and cancel both clear showingTrackInfo
                // so the dialog is not restored after recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });

                dialog = builder.create();
                break;
            }
            case GETTING_INFO_DIALOG:
                // Indeterminate progress shown while metadata is fetched; removeDialog in
                // showTrackInfo closes it when the result arrives.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    // User cancelled download.
                    if (infoTask != null) {
                        // Cancelling the dialog stops the running task and drops the pending item,
                        // so the result callback has nothing to show and recreation does not
                        // restart the fetch.
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(GETTING_INFO_DIALOG);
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

    /**
     * Inflates the options menu, forces the share action into the toolbar or removes it, and keeps
     * the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // An enabled share action is always shown in the toolbar with the share icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With sharing disabled the share item is removed entirely.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; a start request made before the
        // menu existed is carried out here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            // Without refresh, the field is cleared so startRefreshAnimation and
            // stopRefreshAnimation do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A delayed ad load puts the banner into the same content container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);
    }

    /**
     * Releases per-activity work: any running info task is cancelled, the service reference is
     * dropped and the blinker stopped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        // Clearing audioService makes callbacks that arrive after destruction skip their service
        // calls.
        audioService = null;
        blinker.stop();

        super.onDestroy();
	}

	/**
	 * Handles the options menu; cases that set handled consume the item, and the others also go to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Stop is sent to the service regardless of which playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            // Repeat menu choices apply only when a playlist exists and show no toast.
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
            // Shuffle menu choices apply even without a playlist, because setShuffleMode also
            // updates the service's playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shares what is playing: the service's now-playing text plus the remote uri when the
            // service has a track, otherwise the local current item, otherwise the app name.
            case R.id.share: {
                String shareMessage = "";

                // The service is asked first, so sharing describes the actual playing track even
                // if it belongs to another page.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Remote items append their uri after a space, the same format
                    // buildListeningToText uses.
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the local current item is described, provided the
                    // local cursor points at a track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = buildListeningToText(currentItem);
                }

                // An empty message falls back to listening_to with the app name.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Refresh saves the scroll position first so the expanded list can be restored to the
            // same row.
            case R.id.refresh:
            {
                // refreshAdapter restores this saved position once the EXPANDED broadcast delivers
                // the new playlist.
                saveListPosition();

                expandPlaylist(); // Will call startRefreshAnimation...
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        // Unhandled items, including the two shuffle choices, also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
		super.onPause();

		saveListPosition();

        // Cleared on every pause; it is set again only if the activity is being retained for a
        // configuration change.
        retainingConfig = false;
	}

    /**
     * Fills the info dialog from the trackInfo strings, or, for the progress dialog, starts the
     * fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogInstance) {
        super.onPrepareDialog(id, dialogInstance);

        // The info dialog is filled only while showingTrackInfo is set and its view exists; a call
        // in any other state leaves it as created.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty or missing title shows track_has_no_title instead.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text view, all three shown only
                // when the string is non-empty; artist, album and year are always empty after
                // setTrackInfoFields, so those sections stay hidden for fresh info.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =  trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                // Album section, same show-or-hide rule as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine =  trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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

                // Year section, same show-or-hide rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine =  trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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

                // Server status section, filled only when stream metadata was received.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =  trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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

                // Description section; only this section restores a scroll position.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =  trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the text has been laid out; scrolling
                        // earlier would be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == GETTING_INFO_DIALOG) {
            // Chooses how to fetch info for the parked item: stream server metadata for a live
            // stream with a new uri, empty info for a live stream whose uri equals lastBadHtml,
            // asset file data for assets, and stream data for everything else.
            final AudioItem infoItem = pendingInfoItem;

            // With no parked item, for example after a cancelled fetch, the progress dialog is
            // removed at the end.
            if (infoItem != null) {
                // Live streams can only be described by their server.
                if (infoItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not queried again and shows empty
                    // info instead.
                    if (isNewBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;

                        // Get metadata from the stream's server...
                        Downloader downloader = new Downloader(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(infoItem, metadata);
                            }
                        });
                        // The task is kept so cancelling the progress dialog or onDestroy can stop
                        // it.
                        infoTask = downloader;
                        downloader.execute(new String[]{infoItem.uri});
                        return;
                    }

                    // Empty metadata still opens the info dialog, showing the item's title and
                    // description.
                    showTrackInfo(infoItem, TrackMetadata.empty());
                    return;
                }

                // Reassigned so pendingInfoItem stays set while the task runs and
                // onSaveInstanceState can record it.
                pendingInfoItem = infoItem;

                // One callback serves both the asset and the stream tasks; each ends in
                // showTrackInfo.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        showTrackInfo(infoItem, metadata);
                    }
                };

                // Asset tracks are read through a file descriptor opened from the APK assets.
                if (infoItem.isAsset()) {
                    // Get descriptor from asset file...
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    // Assigned before execute so a cancel during the start finds the task.
                    infoTask = assetTask;
                    try {
                        String assetPath = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                        // openFd throws IOException for a missing asset, which the catch turns
                        // into an empty info dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // On failure the pending state is cleared and empty info is shown through
                        // the handler, after onPrepareDialog returns.
                        e.printStackTrace();
                        // Show "No info" right away.
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(infoItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                //  Get metadata from stream...
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                // Any other track is read as a stream from its uri.
                infoTask = streamTask;
                streamTask.execute(new String[]{infoItem.uri});
                return;
            }

            // Posted because removing the dialog from inside its own onPrepareDialog would act on
            // a dialog still being shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubmenu != null) {
                shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int shuffleModeMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuSelection = shuffleModeSubmenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeMenuSelection != null) {
                    shuffleModeMenuSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubmenu != null) {
                repeatMode = getRepeatMode();

                // Unknown repeat modes check the "off" entry.
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeMenuSelection = repeatModeSubmenu.findItem(repeatModeId);
                if (repeatModeMenuSelection != null) {
                    repeatModeMenuSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the storage permission prompt; on grant the parked track
     * becomes the requested sound, on denial or an empty result (a cancelled prompt) nothing is
     * set. The parked fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE:
                // An empty grantResults array means the prompt was interrupted, which is treated
                // as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingItemIndex, RINGTONE_TYPE);
                }
                break;
            case REQUEST_PERMISSIONS_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingItemIndex, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case REQUEST_PERMISSIONS_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingItemIndex, ALARM_SOUND_TYPE);
                }
                break;
            default:
                // Other request codes go to the superclass; the parked fields below are still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the user returns to a stopped activity, an expandable playlist is brought up to date
     * based on the manager's last status.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            // The ad loader is reset on each restart of an expandable page.
            AdLoader.reset();

            PlaylistStatus playlistStatus = Audio102616_PlaylistManager.getStatus(this);
            // After an expansion the playlist is expanded again; after a save it is reloaded from
            // the file, accepted if at most a day old; other statuses leave the list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long lifetime = DEFAULT_LIFETIME;
                loadPlaylist(lifetime);
            }
        }
	}

    /**
     * Restoration is done in onCreate from the same Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * No extra work on resume; the controls are refreshed in onStart and when the service
     * connects.
     */
    @Override
    public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the dialog, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate's null check tells whether a fetch was
        // interrupted.
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        outState.putString(BAD_HTML_7_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the view is gone the
        // previously saved key is simply not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACKINFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);

        // A refresh animation still owed is carried over so the recreated menu starts it.
        outState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player service, registers the three local receivers and redraws the controls each
     * time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read in case it was changed elsewhere while the activity was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while an earlier bind is pending, so repeated onStart
        // calls do not create a second connection.
        if (!serviceBound && !serviceBinding) {
            // Bind to the player service
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then reconciles
            // the playlists.
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, LOCAL_PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, which onStop guarantees after
        // unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYER_STATE_CHANGED);
            filter.addAction(BROADCAST_SET_NOW_PLAYING_TEXT);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_PLAYLIST_TRACK_CHANGED);
            filter.addAction(BROADCAST_PLAYER_ERROR);
            // CATEGORY_DEFAULT is added to every filter, so the broadcasts matched are those
            // carrying that category or none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results go to their own receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results are received only while started; a result sent while stopped is
        // missed, and onRestart reloads or re-expands instead.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_MANAGER_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls immediately, before the service connection completes, using
        // whatever service reference is still held.
        refreshPlaybackUi();
    }

    /**
     * Saves the expandable playlist, cancels the cache task, unbinds the player, unregisters every
     * receiver and drops cached views when the activity stops.
     */
    @Override
	public void onStop() {
		super.onStop();

        // Save playlist, unless it's already being saved.
        if (playlistExpandable && !Audio102616_PlaylistManager.isSaving(this)) {
            // A save already in progress is not started again.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Dropped so the next visible session looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the animation and clears any pending start request.
        stopRefreshAnimation();
	}

    /**
     * Applies the toolbar swatch: the controls strip gets the toolbar colour unless it is -1, and
     * the title colour becomes the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // The inflated controls root is expected to be a LinearLayout with the music_controls
            // id kept through the ViewStub.
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // A title colour of -1 makes applyThemeColor fall back to the toolbar theme.
        applyThemeColor(titleColor);
    }

    /**
     * Overrides the leave hint with no action.
     */
    @Override
    protected void onUserLeaveHint() {}

	/**
	 * The page layout that holds the controls stub, the list and the ad container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager results: loaded and expanded playlists replace the local one,
     * a failed load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is handled on the main thread, as local broadcasts are delivered there.
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_MANAGER_LOADED.equals(action))
            {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it had none or held this page's old playlist, so another page's playback is
                // left alone.
                boolean syncServicePlaylist = (audioService != null);
                if (syncServicePlaylist) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    syncServicePlaylist = ((audioServicePlaylist == null)
                            || audioServicePlaylist.isSamePlaylist(playlist));
                }

                // Load the saved repeat/shuffle modes before syncing the playlist with the service.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                // The modes are read before playlist changes, so any fallback to the playlist's
                // mode uses the old one.
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager exposes the loaded playlist through its static current playlist
                // rather than in the broadcast.
                Playlist loadedPlaylist = Audio102616_PlaylistManager.getCurrentPlaylist(); // Now loaded...

                if (loadedPlaylist != null)
                {
                    // The saved modes overwrite whatever modes the file carried.
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes from saved values.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Sync the current playlist with the service.
                    syncWithServicePlaylist(playlist);

                    // Update current adapter with the new playlist.
                    refreshAdapter();

                    // Icons follow the modes just applied.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Now, with all modes sync'ed and set, save it!
                    savePlaylist();

                    // Hands the new object to the service even after syncWithServicePlaylist, so a
                    // service without a playlist, or one holding the old list, plays from this
                    // instance.
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are redrawn now that the playlist and service agree.
                    refreshPlaybackUi();

                    // A paused track of the new playlist resumes blinking.
                    if ((audioService != null)
                            && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_MANAGER_NOT_LOADED.equals(action))
            {
                // No usable saved file, for example too old or missing, so the playlist is rebuilt
                // from resources; that produces an EXPANDED broadcast.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_MANAGER_EXPANDED.equals(action))
            {
                // Same service rule as for a loaded playlist: only an empty service or one holding
                // this page's playlist receives the new one.
                boolean syncServicePlaylist = (audioService != null);
                if (syncServicePlaylist) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    syncServicePlaylist = ((audioServicePlaylist == null)
                            || audioServicePlaylist.isSamePlaylist(playlist));
                }

                // Load the saved repeat/shuffle modes before syncing the playlist with the service.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager's current playlist now holds the expanded tracks.
                Playlist expandedPlaylist = Audio102616_PlaylistManager.getCurrentPlaylist(); // Now loaded and expanded...

                if (expandedPlaylist != null)
                {
                    // Modes are applied from the saved values, as for a loaded playlist; the
                    // expansion itself was already saved by the manager.
                    playlist = expandedPlaylist;

                    // Set repeat and shuffle modes from saved values.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Sync the current playlist with the service.
                    syncWithServicePlaylist(playlist);

                    // Update current adapter with the new playlist.
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The service is handed the expanded instance so its cursor and the list's
                    // stay shared.
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_MANAGER_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                // The status arrives as an enum name.
                String statusString = intent.getStringExtra(PLAYLIST_STATUS_KEY);

                if (statusString != null) {
                    // valueOf throws on a name that PlaylistStatus does not define.
                    PlaylistStatus saveStatus = PlaylistStatus.valueOf(statusString);
                    switch (saveStatus) {
                        // Only an expansion failure changes the UI, by stopping the spinner
                        // started by expandPlaylist.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this page's
     * playlist; events from another page's playback are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first so no branch below touches the controls for another page's track.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if (BROADCAST_PLAYER_STATE_CHANGED.equals(action)) {
                AudioService.PlayerState playerState;
                // The state extra is parsed with valueOf, so it must be a PlayerState constant
                // name.
                String playerStateStr = intent.getStringExtra(PLAYER_STATE_KEY);
                intent.getIntExtra(PLAYER_TYPE_KEY, LOCAL_PLAYER_TYPE);

                playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Stopped resets the bar, elapsed time, buttons and blink, and clears the
                    // title to empty unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        resetStatusBlink();

                        // Leaving no_track in place keeps the empty-player text intact.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button before audio starts, with
                    // the bar at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button appears already while preparing, so the user can
                        // interrupt the start.
                        updatePlayPauseVisibility(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing redraws everything from the service, which also starts the progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        resetStatusBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row status icons match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // Moves the bar to the reported position, 0 when the extra is missing; nothing
                    // happens before refreshPlaybackUi has found the bar.
                    int seekPosition = intent.getIntExtra(SEEK_POSITION_KEY, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            }
            else if (BROADCAST_SET_NOW_PLAYING_TEXT.equals(action)) {
                // Updates the title from the service's now-playing text.
                String titleText = intent.getStringExtra(NOW_PLAYING_TEXT_KEY);

                // An empty text shows no_track.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    // While stopped, a real title is replaced by empty text instead of the new
                    // one, matching what the Stopped state shows.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            }
            else if (BROADCAST_PLAYLIST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_PLAYER_ERROR.equals(action)) {
                // A player error replaces the title with the message; a missing message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra(ERROR_MESSAGE_KEY);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's per-track records with files on disk and
     * with the service's playback state; doInBackground returns whether the list needs redrawing,
     * and onPostExecute redraws it on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service are read; its fields are
         * read from the background thread.
         */
        Audio102616 activity;

        /**
         * Walks every playlist item, stopping early if the task is cancelled, and fixes stale
         * download flags and playing states.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyAdapter = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // copyFilesToSdCard makes a download count only when storage is available;
                // wantFilesInCache restarts queued downloads only when online.
                boolean copyFilesToSdCard = NetworkState.isStorageAvailable();
                boolean wantFilesInCache = NetworkState.isConnected();

                // With a service, playing states are fixed as well; without one only the download
                // flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another page's playlist an empty item is used, so no row matches the
                    // service's item.
                    AudioItem serviceItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Reset every playing or downloading status to prevent "stuck" status-shown items.
                    int count = activity.playlist.size();

                    // The cancellation check is part of the loop condition, so a cancelled task
                    // stops before the next item.
                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        // Marks the row that corresponds to the service's current item.
                        boolean isServiceItem = item.matches(serviceItem);

                        // Items without a cache record are skipped by this block; only the
                        // now-playing row below still applies to them.
                        if (activity.cacheService.hasItem(key)) {
                            // If cached, ensure consistency between cached field and playlist list item flag.
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A record marked downloaded loses the flag when storage is
                            // unavailable, the file name is empty or the file is gone.
                            if (cacheItem.downloaded) {
                                // All four conditions must hold, e.g. storage available and file
                                // present keep the flag; a missing file clears it.
                                boolean isDownloadedCurrent = copyFilesToSdCard
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isDownloadedCurrent) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    notifyAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in the DOWNLOADED state without the flag is repaired:
                                // the flag is set if the file exists, otherwise the state falls
                                // back to NONE; the list is redrawn either way.
                                boolean isDownloadedCurrent = copyFilesToSdCard
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isDownloadedCurrent) {
                                    activity.cacheService.setItemDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                notifyAdapter = true;
                            }

                            // The state is read from the record fetched before any of the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded again when online, subject to the same
                            // downloadable and not-live-stream rule as the context menu.
                            if (wantFilesInCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // item of this playlist is reset to STOPPED, so only one row can
                                // show as playing.
                                if (!(isCurrentPlaylist && isServiceItem)) {
                                    // Reset status of all incorrectly playing items to "stopped".
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    notifyAdapter = true;
                                }
                            }
                        }

                        // The current row is set from the live player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (isCurrentPlaylist && isServiceItem) {
                            // set status of now-playing item appropriately
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                // Paused playback gets the PAUSED state.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            } else {
                                // A stopped player leaves the current row's record untouched and
                                // does not request a redraw for it.
                                continue;
                            }

                            notifyAdapter = true;
                        }
                    }
                } else {
                    // reset every playing or downloading status to prevent "stuck" status-shown items
                    int count = activity.playlist.size();

                    // Without a service, only the download flag repairs run, with the same rules
                    // as above.
                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean isDownloadedCurrent = copyFilesToSdCard
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!isDownloadedCurrent) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    notifyAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloadedCurrent = copyFilesToSdCard
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isDownloadedCurrent) {
                                    activity.cacheService.setItemDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                notifyAdapter = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // Boxed as a Boolean for onPostExecute.
            return notifyAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyAdapter = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if (isCancelled() || !notifyAdapter) {
                return;
            }

            // The list may be gone if the activity was torn down meanwhile.
            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
