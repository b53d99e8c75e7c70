/*
 * Drives an audio player screen: a RecyclerView of playlist rows above a control bar with
 * transport buttons, shuffle and repeat toggles, a seek bar and time labels. Playback runs in a
 * bound AudioService and downloads in AudioCacheService, while Audio102622_PlaylistManager loads
 * or expands the playlist in the background and returns it through its static current playlist
 * plus a local broadcast. The playlist field is the shared state: receivers replace it,
 * syncPlaylist reconciles it with the service's copy, and many controls act on the service only
 * while isPlayingCurrentPlaylist holds. onStart binds and registers receivers; onStop saves an
 * expandable playlist, unbinds and unregisters.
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
import java.util.concurrent.TimeUnit;

//
// Audio102622
//
public class Audio102622 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Member data
    //
    int themeId = -1;
    /**
     * Background color taken from the toolbar's vibrant swatch in onToolbarSwatchReady and applied
     * to the music controls pane.
     */
    int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
     * the dialog is showing, restored in onCreate and reapplied after layout by onPrepareDialog;
     * showTrackInfoDialog resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by applyTrackInfo, carried across recreation in the
     * saved bundle and read by onPrepareDialog. A null or empty value hides that section of the
     * dialog, except the title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be on screen. It is set just before showDialog,
     * cleared by the dialog's OK and cancel listeners, and onPrepareDialog leaves the dialog
     * unfilled when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfoDialog clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the lookup, and it is saved in the bundle so a
     * recreated activity reopens the request.
     */
    AudioItem pendingInfoItem;

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them,
     * so they must stay distinct from each other and from ids the superclass handles.
     */
    private static final int TRACK_INFO_DIALOG                  = 2;
    private static final int GETTING_TRACK_INFO_DIALOG          = 3;

    private static boolean sFirstRun = true;

    /**
     * Shared across instances; isParentReachable asks it about the parent screen using the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Permission codes
    private static final int READ_RINGTONE_MODIFY_PERMISSION_CODE = 1;
    /**
     * Each of these three codes doubles as the runtime permission request code and as the marker
     * of which sound to set, so onRequestPermissionsResult can map a grant straight to a
     * RingtoneManager type. They must stay distinct from each other and from
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private static final int READ_NOTIFICATION_MODIFY_PERMISSION_CODE = 2;
    private static final int READ_ALARM_MODIFY_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * File the playlist manager saves to and loads from; savePlaylist, loadPlaylist,
     * expandPlaylist and the download-then-play load intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio102622_playlist.json";
    /**
     * Name handed to the cache service's mergeAndDelete once that service connects.
     */
    private static final String CACHE_FILENAME = "Audio102622_cache.dat";
    /**
     * Name given to playlists built here, both by expandPlaylist and by the non-expandable branch
     * of onCreate.
     */
    private static final String PLAYLIST_KEY = "Audio102622/playlist_58";
    /**
     * Last text put into the title view by setTrackTitle. Several branches compare it with the
     * no_track string to decide whether a stopped player should blank the title or keep the
     * placeholder.
     */
    private String statusText;
    /**
     * Live stream URI whose metadata lookup is remembered as bad; isDifferentFromLastBad compares
     * against it so the same stream is not downloaded again. It is saved and restored under its
     * own bundle key.
     */
    private volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Whether the track list comes through Audio102622_PlaylistManager (true) or is built directly
     * from resource arrays (false). It decides how onCreate and onRestart load the list and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; whichever of
     * onServiceConnected or refreshPlaylistView sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private CacheRequest cacheServiceHandle;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache states with files and the player; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it becomes true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * The pending sound request across the asynchronous permission flow: the sound kind code and
     * the row position. -1 in either means nothing is pending, and the exit paths of the flow
     * reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors replaces them in onCreate and again when the toolbar
     * swatch arrives. Play, pause, title and time labels use the accent color; shuffle and repeat
     * use the secondary.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in the connection callback; bindingInProgress keeps onStart
     * from binding a second time while a bind is outstanding. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Per-feature gates: each decides both whether onCreateItemContextMenu adds the entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareActionAllowed = true;
    /**
     * Phase of the blinking current-time label while paused; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it belongs to the main thread and runnables
     * posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation recorded during onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. A non-empty title gets the non-empty artist, album and
     * year appended in parentheses, comma-separated, and a remote item then gets a space and its
     * URI. Without a title the bare URI is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A null item, or one with neither title nor URI, passes an
     * empty string to the format.
     */
    private String formatListeningTo(AudioItem item) {
        String nowListening = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts exists, so a
                // bare title stays unadorned; the else-if chain places commas only between parts
                // that are present, e.g. album and year without artist give "(Album, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items also carry their URI in the shared text; the length check adds the
                // separating space only when text precedes it.
                if(item.isRemote()) {

                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowListening = title;
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowListening = item.uri;
                }
            }
        }

        // The phrase wraps the result even when it is empty, so callers receive the localized text
        // around an empty value.
        nowListening = getString(R.string.listening_to, nowListening);

        return nowListening;
    }

    /**
     * Runs when AudioService binds: stores the service, redraws the controls and reconciles
     * playlists. An empty service playlist is given ours; a matching one replaces our instance so
     * the rows show the service's current index and state. Then a pending auto-play request is
     * honored once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; its get() can yield null,
            // which is why the later uses below check audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time label that the
            // paused state shows.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // startPosition 0 and autoplay off make handing over the playlist a silent
                    // setup rather than a start of playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps one shared object, so index changes
                    // made by the service appear in the list without another sync.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The requested track plays only if the service is stopped, or paused on a
                // different playlist; a playing service, or one paused on this playlist, is left
                // alone. The request is dropped either way so it does not fire on the next
                // connection.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the playlist or service just set up above.
            refreshIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: once bound it selects the cache file and merges the data
     * stored under CACHE_FILENAME; a disconnect clears both cache fields.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick of the BlinkTimer shows or hides the current-time label and flips blinkVisible, so
     * the label blinks while paused; stopTimeBlink forces it back to visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later for as long as the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            // onStop nulls seekBar, which also ends the loop at its next tick.
            if(seekBar != null) {
                int pos = audioService.getPosition();
                String current = "";
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    current = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(pos);
                    current = "0:00";
                }

                setCurrentTimeText(current);

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //
    // Inner class to receive cache records from the AudioCacheService
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // Inner class to receive audio records from the AudioService
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into UI updates: state changes set buttons, blink and
         * title; position changes move the seek bar; text changes and errors rewrite the title.
         * Everything is ignored unless the service is playing this screen's playlist, so other
         * playback leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only if playing the current service playlist
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws for anything else, including null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch(state) {
                    case Stopped:
                        // Progress bar reset, icons reset, title reset, and stop the time blinking
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it currently shows the no_track
                        // placeholder, which is kept.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Just set to preparing and reset the icons
                        if(audioService != null) {
                            // While preparing, the title switches to the service's now-playing
                            // text and the pause button shows at once, before any position exists.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi sets the seek bar range for the new track and starts
                        // the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // Paused brings the play button back and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0 and shows "0:00".
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String position = TimeFormatter.format(pos);
                    setCurrentTimeText(position);
                }
            }
            else if("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // Non-empty text becomes the title, except when the service is stopped and the
                // title is not the no_track placeholder: then it is blanked, like the Stopped
                // branch. Missing or empty text shows the no_track placeholder.
                if (text != null && text.length() != 0) {

                    // If we're playing now, the state changes will change the title
                    if(audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        // Stopped, show nothing in the title
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if("com.EltaLio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (message != null) {

                    setTrackTitle(message);
                }
            }
        }
    }

    //
    // Inner class to receive results from the SetRingtoneService
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Inner class to receive playlist records from the PlaylistManagerService
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED both take the manager's current
         * playlist, restamp it with the effective shuffle and repeat modes, sync it into the
         * service and redraw; LOADED also saves it back and EXPANDED ends the refresh spinner.
         * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status ends
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrent = true;
            if ("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service exists and
                // either has no playlist or holds one matching the old playlist; only then is the
                // new list pushed to the service below.
                isPlayingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the field changes, so the loaded list takes the modes in
                // effect now rather than whatever it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist realPlaylist = Audio102622_PlaylistManager.getCurrentPlaylist();
                if (realPlaylist != null) {
                    playlist = realPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    refreshIcons();
                    // The loaded list is saved back through the manager; the EXPANDED branch does
                    // not do this because expansion is started with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlayingCurrent) {
                        // isPlayingCurrent can be true only with a non-null audioService, so no
                        // extra check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if(audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt from the resource arrays; the
                // outcome comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist realPlaylist = Audio102622_PlaylistManager.getCurrentPlaylist();
                if (realPlaylist != null) {
                    playlist = realPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    refreshIcons();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so a failed expand
                // does not leave it running.
                stopRefreshProgress();

            } else if ("com.EltaLio.Audio102622.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the extra is not a constant name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Play the clicked track
    //
    @Override
    public void onItemClick(int position) {
        // Ignore invalid positions
        if(position < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            return;
        }

        playTrackAt(position);

        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

    //
    // Recycler handles long clicks too. This comes from the context menu
    //
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Builds the long-press menu for one row. Each entry's group id names the action (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, which
        // is how onContextItemSelected recovers both. Example: long-pressing row 3 with ringtones
        // allowed adds an item with group 1 and id 3. An invalid index adds nothing.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Track info needs an actual item; a null item still gets a header and the sound
                // and share entries below.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Set an alarm, notification or ringtone
    //
    private void startSetSoundWithPermission(int ringerType, int position) {

        // The two pending fields hold the request until an asynchronous grant comes back. Note
        // that the ringtone type code is stored in permissionRequestCode and the row position in
        // pendingTrackPosition. Both must be reset to -1 once they have been used or abandoned.
        permissionRequestCode = ringerType;
        pendingTrackPosition = position;

        // Verify that the WRITE_EXTERNAL_STORAGE permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. If this is a retry, show the rationale about why the
            // permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the write storage permission explanation dialog.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog reuses this listener for both buttons, so which tells them
                        // apart: OK requests storage permission with the stored code, anything
                        // else abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the WRITE_EXTERNAL_STORAGE permission
                                ActivityCompat.requestPermissions(Audio102622.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button clears the pending request just as Cancel
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);

            } else {

                // Request the WRITE_EXTERNAL_STORAGE permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringerType);
            }
        } else {

            // We already have permission to write to storage
            switch (ringerType) {
                // The stored code picks the RingtoneManager type; an unknown code sets nothing but
                // still clears the pending fields below.
                case READ_RINGTONE_MODIFY_PERMISSION_CODE:
                    setRingtoneForCurrentItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case READ_NOTIFICATION_MODIFY_PERMISSION_CODE:
                    setRingtoneForCurrentItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case READ_ALARM_MODIFY_PERMISSION_CODE:
                    setRingtoneForCurrentItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // No need to try to set these again
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    //
    // Whether we may change system settings (always allowed before Marshmallow)
    //
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    //
    // Get the prefs object
    //
    private SharedPreferences getPrefs() {

        // Shuffle and repeat modes live in this named file, while the list position goes to the
        // activity's own getPreferences file, so reads must use the matching store.
        SharedPreferences prefs = getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    //
    // Update the shuffle icon based on the current mode
    //
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        // SEQUENTIAL and unknown modes reset the drawable and use the secondary tint; SHUFFLE
        // keeps the current drawable and only switches to the accent tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Save the shuffle mode
    //
    private void setShuffleMode(Playlist.ShuffleMode mode, String resultText) {

        // Applies the mode to our playlist and to the service's, persists it and optionally
        // toasts. Choosing SHUFFLE reorders our list, then reorders the service's list only when
        // hasSameOrder reports a difference or we have no list; when both fields point to one
        // shared instance it is shuffled once.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so loadSavedShuffleMode can rebuild it with valueOf;
                // renaming a constant would make older stored values throw on read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored. It returns null only
     * if the preferences object is null, which is the one case in which getRepeatMode reaches its
     * fallbacks.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    //
    // Update the icons based on the current mode
    //
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in the
        // accent tint, and ALL_TRACKS the plain icon in the accent tint; there the accent filter
        // is applied last, so it is the one that shows.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Save the repeat mode
    //
    private void setRepeatMode(Playlist.RepeatMode mode, String resultText) {

        // Mirrors setShuffleMode: pushes the mode to the service and to our playlist, updates the
        // icon, stores the enum name under REPEAT_MODE and toasts resultText if it is non-empty.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(resultText != null && resultText.length() > 0) {
            showToast(resultText);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick successive toggles replace the text in
     * place instead of queueing a toast per tap. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    // Make a dialog about permissions
    //
    private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share buttonListener, which must branch on the button id; cancelListener
        // covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //
    // Update the play/pause buttons correctly
    //
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Exactly one of play and pause is visible when both views exist. Pause shows only if the
        // caller says playing and the service holds this screen's playlist; e.g. isPlaying true
        // while another playlist plays still shows play.
        boolean isTrackPlaying = isPlaying && isPlayingCurrentPlaylist();

        //
        // Play visible if there's nothing playing
        //
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isTrackPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        //
        // Pause visible if there's something playing
        //
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Get the cache state for the one item
    //
    private boolean hasCachedFile(String fileName) {
        // A file counts as cached only if the cache service is bound, the name is non-empty and a
        // file exists at the path the service resolves; otherwise the result is false.
        boolean isCached = false;

        if(audioCacheService != null  && fileName != null && fileName.length() > 0) {
            String path = audioCacheService.getFilePath(fileName);
            File file = new File(path);
            isCached = file.exists();
        }

        return isCached;
    }

    //
    // Return whether this is different from the last HTML that failed to give data
    //
    private boolean isDifferentFromLastBad(String newHtml) {
        // Null input gives false; otherwise the result is true unless the input equals
        // lastBadHtml. Example: with lastBadHtml null, a non-null URI gives true, so the lookup
        // proceeds.
        boolean changed = false;
        if(newHtml != null) {
            changed = !newHtml.equals(lastBadHtml);
        }

        return changed;
    }

    //
    // Request permissions if we don't have them already
    //
    private void requestWriteSettingsPermission(int ringerType, int position) {

        // Stores the pending request, then asks the user whether to open the system write-settings
        // screen for this package. OK launches it for a result handled in onActivityResult; Cancel
        // or dismissal clears the pending fields.
        permissionRequestCode = ringerType;
        pendingTrackPosition = position;

        // Make the okListener
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings, allowing user to make a selection
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(permIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        // Make the cancelListener
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        // Show the dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    //
    // Handle activity results
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen the grant is checked again: if writing is now
        // allowed and a request is pending, it restarts at the storage-permission step; if not, it
        // is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {

            if (canWriteSettings()) {

                // Permission was granted; re-launch the set operation
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    // Restarting through startSetSoundWithPermission covers the second
                    // requirement, storage write access, before any sound is set.
                    startSetSoundWithPermission(permissionRequestCode, pendingTrackPosition);
                }
            } else {

                // The user just doesn't allow it this time; give up
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Handle permission responses
    //
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Routes a storage permission answer by its request code, which is the sound kind stored
        // when asking, and sets that sound for the pending row if the first result is a grant. An
        // empty result array means the request was interrupted and nothing is set.
        switch(requestCode) {
            case READ_ALARM_MODIFY_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForCurrentItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

                }

                break;

            case READ_NOTIFICATION_MODIFY_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForCurrentItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            case READ_RINGTONE_MODIFY_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForCurrentItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            default:
                // Codes this screen does not own go to the superclass; the pending fields are
                // still cleared afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No need to try to set these again
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other storage states give false.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * The guard used across the screen: audioService is set, we have a playlist, and
     * isSamePlaylist matches it against the service's. False when either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isPlayingCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingCurrent;
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and for ringtones a phone radio; the first failure shows a long toast naming the
     * problem. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneForCurrentItem(int position, int ringtoneType) {

        // Let's make sure that SD card exists
        if(!isExternalStorageMounted()) {

            // Error message
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
        }
        else if(playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // We can't set the ringtone to live streams
                if(item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, message, duration).show();
                }
                else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    int resId = R.string.unable_to_set_ringtone_on_wifi;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, resId, duration).show();
                }
                else {
                    Intent srvIntent = new Intent(this, SetRingtoneService.class);
                    srvIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    srvIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    srvIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(srvIntent);
                }
            } else {
                int resId = R.string.error_could_not_get_selected_item;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, resId, duration).show();
            }
        }
        else {
            int resId = R.string.error_no_playlist;
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, resId, duration).show();
        }
    }

    //
    // Get the name for a ringtone type
    //
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers must pass one of these types.
        int resId = -1;
        switch(ringtoneType) {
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

        String name = getString(resId);
        return name;
    }

    //
    // Title reported to analytics
    //
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102622_activity_title);
    }

    //
    // Type reported to analytics
    //
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Analytics event key for audio
    //
    private static String getAudioEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Set the current time text, creating the widget if needed
    //
    private void setCurrentTimeText(String timeText) {

        // The view is looked up lazily and cached; onStop does not drop this one, unlike the seek
        // bar and title views. A missing view is skipped silently.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    //
    // Set the total time text
    //
    private void setTotalTimeText(String timeText) {

        // Same lazy lookup and silent skip as setCurrentTimeText.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    //
    // Set the time blinks
    //
    private void startTimeBlink() {

        if(timeBlinker != null) {
            timeBlinker.start();
        }
    }

    //
    // Set stop blinking
    //
    private void stopTimeBlink() {

        // Stopping also forces the label visible, since the blink may have ended in its hidden
        // phase. With no current-time view found yet, the timer is left running.
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Start getting new files
    //
    private void startRefreshProgress() {

        // Expands the refresh action view as a progress indicator. Before the menu exists the
        // request is parked in startProgressWhenReady, which onCreateOptionsMenu replays.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    //
    // Stop looking for new files
    //
    private void stopRefreshProgress() {

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels a start request parked before the menu existed.
        startProgressWhenReady = false;
    }

    //
    // Get the list state
    //
    private void restoreListPosition() {

        // Scrolls to the listIndex written by saveListState, or to the top if none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    //
    // Make sure the UI is up to date
    //
    private void refreshIcons() {

        // Redraws both mode icons from the effective modes, which come from the saved preferences
        // first.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    //
    // Refresh the progress displayer
    //
    private void resetProgressDisplay() {

        // Used on Stopped: seek bar back to 0 and time label to "0:00", looking up the seek bar
        // again if onStop dropped it.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    //
    // Handle activity visibility
    //
    @Override
    protected void onRestart() {
        // Returning from the background, an expandable playlist is brought up to date from the
        // manager's saved status: EXPANDED triggers a fresh expand, SAVED reloads the file with a
        // maximum age of one day. Other statuses leave the current list untouched.
        super.onRestart();

        // We can resume loading ads for this activity
        if(playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio102622_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    //
    // Return whether we have a phone radio
    //
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone; only a reported PHONE_TYPE_NONE
        // gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    //
    // Create the activity
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the control-bar stub is inflated before any control lookup, the
        // RecyclerView and layout manager exist before a playlist can be shown, and saved state is
        // restored before choosing how to load the playlist, because a restored track info request
        // forces a fresh load.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102622_activity_title);
        // The stub is replaced with the music_controls layout; setInflatedId(NO_ID) lets the
        // inflated root keep whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Set up the play/pause buttons
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev/next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle/repeat
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it need not
        // relayout itself on each change.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Restore the saved state; a pending track info request also counts as showing it
        boolean restoringTrackInfo;
        // A pending info request (GettingTrackInfo) also counts as restoring track info, which
        // below makes the playlist load with a maximum age of 0.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Bundle keys here must match the ones written in onSaveInstanceState, including the
            // literal LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            // Load the track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // The saved title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            // Try to restart the action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        //
        // Check for a track to play automatically
        //
        Intent incoming = getIntent();
        if(incoming != null) {
            // -1 when the extra is absent; a real index is played once the service and playlist
            // are both ready.
            autoPlayTrack = incoming.getIntExtra("AutoPlayTrack", -1);
            incoming.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load or expand already in flight is left to finish, and its broadcast will deliver the
        // playlist. Expandability is recomputed from the resource arrays only on a fresh start;
        // otherwise it came from the bundle.
        if(Audio102622_PlaylistManager.isLoading(this)) {
            // Nothing to do; wait for a broadcast
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102622_track_types, R.array.Audio102622_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist is expanding
            if(Audio102622_PlaylistManager.isExpanding(this)) {
                // An expand in progress shows the refresh spinner, parked until the menu exists.
                startRefreshProgress();
            }
        } else {

            // Check whether this is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102622_track_types, R.array.Audio102622_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                //
                // Load the playlist; allow a cached copy unless restoring the track info
                //
                if(!showingTrackInfo && !restoringTrackInfo) {
                    // Normally a saved copy up to a day old is accepted; when track info is shown
                    // or being restored the maximum age is 0.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                //
                // Simple playlist is ready now, set up to play it
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio102622_track_files, R.array.Audio102622_track_titles, R.array.Audio102622_track_descriptions, R.array.Audio102622_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }



        //
        // Volume keys control the music stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this when ads become allowed.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display!= null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    //
    // Save the current list state
    //
    private void saveListState() {

        // Stores the first fully visible row so restoreListPosition can scroll back, plus the
        // playlist's player state and current index. Example: rows 4 to 9 fully visible stores 4.
        if(layoutManager != null) {
            // Get the first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If all items are visible, scroll to top
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    // Back pressed
    //
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Set the main view
    //
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Make the options menu for general audio
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the audio menu, then keeps or removes share and refresh. The refresh item is
        // remembered so startRefreshProgress can expand it, and a spinner request parked before
        // the menu existed is replayed here; without refresh, refreshMenuItem is nulled so later
        // spinner calls only set the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionAllowed) {
            // "Share" button always shows
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if(needRefreshAction) {
            // "Refresh" list button always shows
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a resource array.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }


    //
    // Prepare options
    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle and repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries matching the effective modes each time the menu opens. A
        // shuffle mode other than SEQUENTIAL checks shuffle-on; a repeat mode other than ONE_TRACK
        // or ALL_TRACKS checks repeat-off.
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = repeatSubMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Save the playlist
    //
    private void savePlaylist() {

        // The playlist reaches the manager service through its static current-playlist slot, not
        // the intent, so it is placed there before startService; the intent carries only the file
        // name.
        Intent intent = new Intent("com.EltaLio.Audio102622.PlaylistManager.action.SAVE", null, this, Audio102622_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio102622_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //
    // Nothing to do when the user leaves
    //
    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Save the list position
    //
    @Override
    public void onPause() {
        super.onPause();

        // List position is saved on each pause so returning or recreating restores the scroll.
        saveListState();
        retainingConfig = false;
    }

    //
    // Resume
    //
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // Connect to the audio service and register the receivers
    //
    @Override
    public void onStart() {
        // Binds to AudioService unless it is bound or a bind is pending, then registers the three
        // local receivers. The playback UI is drawn at once with whatever service reference is
        // currently held; onServiceConnected redraws it when the binding completes.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches the extra on the play intents this screen sends.
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, so a repeated onStart does not
        // register it twice.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    //
    // Save the playlist, unbind and unregister
    //
    @Override
    public void onStop() {
        // Tear-down mirrors onStart. An expandable playlist is saved unless the manager is already
        // saving or expanding, the cache task is cancelled, the service is unbound and receivers
        // unregistered, and cached views are dropped so the next start looks them up again.
        super.onStop();

        if(playlistExpandable && !Audio102622_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    //
    // Save the dialog and track info state
    //
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise that key is not written and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if(pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    //
    // Load the ads once they are allowed
    //
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //
    // Make the dialog
    //
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two legacy dialogs. Cancelling the progress dialog aborts the lookup and
        // removes the dialog so it is rebuilt fresh next time; the info dialog's view is inflated
        // here and kept in trackInfoView for onPrepareDialog and state saving.
        Dialog dialog;

        switch(id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder _builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or cancel clears showingTrackInfo, which
                            // onPrepareDialog and the saved state read.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                    dialog = _builder.create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //
    // Fill in the dialogs before they are shown
    //
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show. For TRACK_INFO_DIALOG it fills the sections from the trackInfo
        // fields, hiding a section whose value is empty. For GETTING_TRACK_INFO_DIALOG it starts
        // the lookup for pendingInfoItem; results come back through showTrackInfoDialog, and a
        // request that cannot start removes the progress dialog.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled when the dialog is not meant to be showing or its view does
                // not exist.
                if(!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title shows the track_has_no_title placeholder instead of hiding
                    // the line.
                    String fullTitle = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleText.setText(fullTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line, text) is shown or hidden as a unit
                // so an empty value leaves no stray heading; album, year, stream data and
                // description repeat the same pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out; scrolling at once would be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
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
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Captured as final so the listeners created below keep this item even after
                // pendingInfoItem changes.
                final AudioItem item = pendingInfoItem;
                if(item == null) {
                    // Nothing to look up; close the progress dialog
                    if(handler != null) {
                        // Removal is posted rather than done inline, so it runs after the dialog
                        // framework finishes preparing and showing this dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    return;
                }

                // Live streams: download the stream metadata
                if (item.type.isLiveStream()) {
                    // A stream URI equal to the remembered bad one skips the download and shows
                    // the dialog with empty metadata.
                    boolean shouldShow = isDifferentFromLastBad(item.uri);

                    // Same as last time we didn't get data?  Fail fast
                    if (shouldShow) {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {

                                // A null result is replaced by the shared empty metadata, which
                                // applyTrackInfo recognizes by identity.
                                TrackMetadata metadata = TrackMetadata.empty();
                                if (info != null) {
                                    metadata = info;
                                }

                                showTrackInfoDialog(item, metadata);
                            }


                            public void onFileDownloaded(Downloader owner, File downloaded) {

                                // NOP!  This will never get called by a Downloader that reads to a string
                            }
                        };

                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {

                        // Show what we have right now
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // For non-stream items the listener ignores what the task returns and shows
                    // the item's own title and description with empty metadata.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    };

                    //
                    // If asset, must use AssetFileDescriptor-based version here
                    //
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            //
                            // Open the file and pass it to the asset
                            //
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        }
                        catch(IOException ioe) {
                            // An asset that cannot be opened ends the request and closes the
                            // progress dialog without showing info.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }

                break;

            default:
                break;
        }
    }

    //
    // Selection
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // reveal marks the item as handled; items left unhandled here go to the superclass.
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean reveal = false;
        String resultText = null;
        Intent intent;
        switch(itemId) {
            case R.id.refresh:
            {
                // Refresh button, load the remote playlist file
                saveListState();

                // Refresh re-expands from resources; the list position is stored first so the
                // rebuilt list can scroll back.
                expandPlaylist();

                getAudioEventKey();
                getActivityTitleForAnalytics();
                reveal = true;
                break;
            }

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // resultText is null on these menu paths, so changing modes from the menu shows no
                // toast, unlike the control-bar toggles.
                setShuffleMode(shuffleMode, resultText);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, resultText);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu require a playlist; shuffle changes do not.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, resultText);
                    reveal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, resultText);
                    reveal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, resultText);
                    reveal = true;
                }
                break;

            case R.id.goto_current_track: {
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
                toast.show();

                reveal = true;
                break;
            }

            case R.id.stop:
                // Stop goes to the service as an intent carrying its own stop action rather than a
                // direct call.
                if(audioService != null) {
                    // Stop the current playlist
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                reveal = true;
                break;

            case R.id.share:
            {
                String nowListening = "";
                boolean valid = false;
                // Sharing prefers the service's now-playing text when it has a track, ignoring the
                // no_track placeholder, and appends the URI for remote items. Without a service
                // track it formats the playlist's current item; if nothing yields text, the app
                // name fills the phrase.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    valid = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));

                    if (valid) {
                        String nowListeningFormat = getString(R.string.listening_to, title);
                        nowListening = nowListeningFormat;
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if(current != null) {
                        if(current.isRemote()) {
                            if(nowListening.length() > 0) {
                                nowListening += " ";
                            }

                            nowListening += current.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    //
                    // Try the localized version of the phrase
                    //
                    nowListening = formatListeningTo(playlist.getCurrentItem());
                }

                if(nowListening.length() == 0) {
                    String appName = ThemeResolver.getAppName(this, themeId);
                    nowListening = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(intent);
                reveal = true;
                break;
            }

            default:
                break;
        }

        // Handled items return true without consulting the superclass.
        return reveal || super.onOptionsItemSelected(item);
    }

    //
    // Handle selection
    //
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the context menu: the group id selects the action and the item id is the row
        // position set in onCreateItemContextMenu. Id -1 and unknown groups go to the superclass;
        // known groups report handled even when they did nothing.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        int position = itemId;

        switch(groupId) {
            case 1: {
                // Set as ringtone
                if(!ringtoneAllowed) {
                    break;
                }

                // Sounds need two grants: write-settings first, through the system screen, then
                // storage write access inside startSetSoundWithPermission.
                if (canWriteSettings()) {
                    startSetSoundWithPermission(READ_RINGTONE_MODIFY_PERMISSION_CODE, position);
                }
                else {
                    // Get permission to set ringtone
                    requestWriteSettingsPermission(READ_RINGTONE_MODIFY_PERMISSION_CODE, position);
                }

                break;
            }

            case 2: {
                // Set as notification
                if(!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    startSetSoundWithPermission(READ_NOTIFICATION_MODIFY_PERMISSION_CODE, position);
                }
                else {
                    // Get permission to set notification sound
                    requestWriteSettingsPermission(READ_NOTIFICATION_MODIFY_PERMISSION_CODE, position);
                }

                break;
            }

            case 3: {
                // Set as alarm
                if(!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    startSetSoundWithPermission(READ_ALARM_MODIFY_PERMISSION_CODE, position);
                }
                else {
                    // Get permission to set alarm sound
                    requestWriteSettingsPermission(READ_ALARM_MODIFY_PERMISSION_CODE, position);
                }

                break;
            }

            case 4: {
                // Share
                if(!shareAllowed) {
                    break;
                }
                Intent intent = null;
                boolean valid = false;
                if(playlist != null) {
                    // A null item here shows the could-not-get-item toast instead of sharing.
                    AudioItem audioItem = playlist.getItem(position);
                    valid = audioItem != null;

                    String nowListening = "";
                    if(valid) {
                        nowListening = formatListeningTo(audioItem);

                        if(nowListening.length() == 0) {
                            String appName = ThemeResolver.getAppName(this, themeId);
                            nowListening = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                    }
                    else {
                        int resId = R.string.error_could_not_get_selected_item;
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, resId, duration);
                        toast.show();
                    }
                }
                else {
                    int resId = R.string.error_no_playlist;
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(this, resId, duration);
                    toast.show();
                }

                if(intent != null) {
                    startActivity(intent);
                }

                break;
            }

            case 6: {
                // Track info
                if(playlist != null) {
                    AudioItem toPass = playlist.getItem(position);
                    if(toPass != null) {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup.
                        pendingInfoItem = toPass;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            case 11: {
                // Download, then play when done
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be downloaded and then played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // The fresh request id makes this play PendingIntent distinct, so one
                        // download's autoplay intent does not replace another's.
                        final int cacheRequestId = IdGenerator.next();
                        final Playlist toQueue = playlist;
                        final String title = audioItem.title;

                        // Play track loaded from file; all parameters are incoming at creation!
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, Audio102622.this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if(toQueue != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", toQueue.id);
                        }

                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102622_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }

                        //
                        // Build the intent that loads the playlist before playing
                        //
                        Intent loadIntent = Audio102622_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The play intent carries a PendingIntent that loads the saved playlist
                        // file, so the service can load the list before playing the downloaded
                        // track.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Queue up a request to download this URI with an autoplay intent
                        PendingIntent playPendingIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {

                                // Queue the download
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {

                                // Download it!
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);


                                startService(downloadIntent);
                            }

                            getAudioEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            int resId = R.string.error_unable_to_start_audio_service;
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(this, resId, duration);
                            toast.show();
                        }

                    }
                }
                break;
            }

            case 12: {
                // Download
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel a download
                AudioCacheService cacheService = audioCacheService;
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Play selected item
                playTrackAt(position);
                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing.
                    if(playlist.isCurrentIndex(position)) {
                        // Pause the current song
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if(playlist.isCurrentIndex(position)) {
                        // Stop the current song
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Reset
                if(audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // On the current row of the playing list, reset rewinds to 0 and zeroes the
                    // cached item size; on other rows only the size is zeroed, which needs the
                    // cache service.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                          audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if(needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the cached file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent
                        // instead.
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //
    // Mark that we're retaining the config for later
    //
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Clean up
    //
    @Override
    public void onDestroy() {

        // Make sure to cancel the reading task
        if(trackInfoTask != null) {
            // A running lookup is cancelled and the pending item dropped so no result is applied
            // to a destroyed activity, and the blinker is stopped so it no longer touches views.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
        timeBlinker.stop();

        super.onDestroy();
    }

    //
    // Set up the seek bar for dragging, etc.
    //
    private void updatePlaybackUi() {

        // Re-syncs the control bar with the service. With the service on this playlist and holding
        // a track, the seek range becomes the duration, the title is filled if blank or the
        // placeholder, position and total are shown (-1 as "0:00"), and the progress loop starts
        // if playing. Otherwise controls are disabled and reset to the no_track placeholder.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten only when there is no view yet, no text, or the
                // placeholder, so status or error text already shown is kept.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String current = "";
                int pos = audioService.getPosition();
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    current = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }

                setCurrentTimeText(current);
                String total = "";
                int duration = audioService.getDuration();
                if(duration != -1) {
                    total = TimeFormatter.format(duration);
                }
                else {
                    total = "0:00";
                }

                setTotalTimeText(total);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            }
            else {
                // Reset the seekbar
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only drags by the user seek; setProgress calls from the loop arrive with
                    // fromUser false. The time label follows the drag even when the service plays
                    // another playlist.
                    if(fromUser && audioService != null) {
                        if(isPlayingCurrentPlaylist()) {

                            audioService.seekTo(progress);
                        }

                        // Update time text
                        setCurrentTimeText(TimeFormatter.format(progress));

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Make sure the button state is correct
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Reset the seekbar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // Save the track title
    //
    private void setTrackTitle(String text) {

        // statusText is updated even when the view is missing, so comparisons against it reflect
        // the latest title requested.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    //
    // Handle the clicks
    //
    @Override
    public void onClick(View v) {

        // Dispatches control-bar taps. Play hands our playlist to the service and starts at its
        // current index; previous and next go to the service when it plays our list, and otherwise
        // only move the local current index. The shuffle and repeat buttons toggle modes with a
        // toast.
        if(v == null) {
            return;
        }

        switch(v.getId()) {
            case R.id.play:

                if(audioService != null) {
                    // Play the current playlist right now
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist index 0 is sent; getCurrentIndex can also give -1, which is
                    // passed along as is.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if(audioService != null) {
                    // Pause the playlist
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    // Stop the playlist
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    // Moving without the service only changes which row is current; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int resId = R.string.error_no_playlist;
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(this, resId, duration);
                    toast.show();
                }
                break;

            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int resId = R.string.error_no_playlist;
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(this, resId, duration);
                    toast.show();
                }
                break;



            case R.id.indicator_shuffle: {
                // Flip the shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {

                // Flip the repeater mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                switch(mode) {
                    case OFF:
                        // Now repeating just the current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Now repeating all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // No longer repeating
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }
    }

    //
    // Play a track by index
    //
    private void playTrackAt(int trackIndex) {

        // Marks the index current, then, if the adapter has an item there and the service is held,
        // hands the playlist over and sends a play intent for that index. If the connection is
        // down it rebinds with the same intent; otherwise it refreshes the controls.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startItem = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startItem.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(startItem);

            // Look the title view up again
            trackTitleView = null;
            if(!serviceBound) {
                bindingInProgress = true;
                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // then redraws the controls.
                bindService(startItem, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    //
    // Expand the playlist in the background
    //
    private void expandPlaylist() {

        // Starts the manager's EXPAND action: a fresh, empty playlist with this screen's name,
        // modes and owner goes into the manager's current slot, and the resource array ids say
        // what to expand. The result arrives as PLAYLIST_EXPANDED or ERROR and is saved to
        // PLAYLIST_FILENAME afterwards.
        Intent intent = new Intent("com.EltaLio.Audio102622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102622_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.name = PLAYLIST_KEY;
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
    	Audio102622_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102622_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102622_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102622_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102622_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    //
    // Load the playlist
    //
    private void loadPlaylist(long maxAgeMillis) {

        // Asks the manager to load the saved playlist file with maxAgeMillis as the allowed age;
        // the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
        Intent intent = new Intent("com.EltaLio.Audio102622.PlaylistManager.action.LOAD", null, this, Audio102622_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    //
    // Make sure the recycler shows the right content
    //
    private void refreshPlaylistView() {

        // Creates the adapter on first use or points the existing one at the current playlist,
        // restores the scroll, and, if the service is held, runs a pending auto-play under the
        // same rule as onServiceConnected.
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102622);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        //
        // Set the current item and wait for the service to be ready, if needed
        //
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // Always play from that position when playing
                boolean isSameService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on a different
                // playlist).
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSameService;
                if(canStart) {

                    // Auto-play this track after building the playlist
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(autoPlayPending) {

                // Only if stopped or paused by something else
                boolean isSameService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSameService;
                if(canStart) {

                    // Auto-play this track after building the playlist
                    playTrackAt(0);
                }
            }

            // autoPlayPending is cleared whether or not playback started, but only once the
            // service is held.
            autoPlayPending = false;
        }
    }

    //
    // Hand the newly loaded playlist to the service, keeping its current track
    //
    private void syncPlaylist(Playlist goodPlaylist) {

        // Reconciles the newly loaded list with what the service plays, then hands it over. If the
        // service's list differs from ours but isSamePlaylist matches the new one, the service's
        // current track is located in the new list, by item then by URI, and made current. A
        // service list of another playlist makes the method return without handing anything over.
        if(audioService != null && goodPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                // Prepare the current playlist
                Playlist.prepare();

                // Compares against the playlist field; the receivers assign the new list to it
                // just before calling, so here both refer to the same object.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(goodPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports; otherwise that item is searched for. Example: service index
                    // 2 while its current item sits at 5 in the new list gives 5.
                    if(serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            serviceIndex = goodPlaylist.indexOf(current);
                            if(serviceIndex == -1) {
                                serviceIndex = goodPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // A track not found (-1) leaves the new list's current index as it was; the
                    // list then takes the service's player state so rows show play or pause.
                    if(goodPlaylist.isValidIndex(serviceIndex)) {
                        goodPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                //
                // Take over the service's player state
                //
                goodPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list or one equal to ours; either way the new list
            // is handed over with startPosition 0.
            audioService.setPlaylist(goodPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Effective shuffle mode. The saved preference comes first and defaults to SEQUENTIAL when
     * unset, so the fallbacks to our playlist, the service and SEQUENTIAL apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    //
    // Get the repeat mode
    //
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference, then our playlist, then the service,
        // then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stored under PLAYLIST_MODE by setShuffleMode; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * -1 means derive the accent from the toolbar theme's text color, and with no toolbar theme
     * the accent keeps its previous value; any other value becomes the accent. The secondary color
     * is derived from the accent through the toolbar theme, or equals it without one. Transport
     * buttons, title and times get the accent, shuffle and repeat the secondary.
     */
    private void applyThemeColors(int color) {

        if(color == -1) {
            int attrResId = R.attr.toolbar_theme;
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, attrResId);
            if(toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        secondaryColor = accentColor;

        int attrResId = R.attr.toolbar_theme;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, attrResId);
        if(toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if(button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if(button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor) {
        // Change the play color
        if(vibrantColor != -1) {
            // A vibrant swatch of -1 leaves the pane background unchanged; the dominant color goes
            // on as the accent, and -1 there falls back to the toolbar theme.
            toolbarColor = vibrantColor;
            LinearLayout pane = (LinearLayout) findViewById(R.id.music_controls);
            if(pane != null) {
                pane.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominantColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // Track info task returned
    //
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared first so a recreated activity does not restart the
        // lookup. The dialog work is posted to the handler so it runs on the main thread: close
        // the progress dialog, fill the fields, reset the scroll and show the info dialog.
        trackInfoTask = null;
        pendingInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Put the new data into the dialog
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    //
    // Apply the track info
    //
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        // With real metadata, the title becomes the item title plus, if the stream's song title is
        // non-empty, two line separators and that song title; the stream section lists online
        // status, listeners, peak, max and bitrate one per line, and artist, album and year are
        // emptied. Otherwise only the item's title and description remain. Example: item "Radio X"
        // with song "Tune" gives "Radio X", a blank line, then "Tune".
        String trackTitle = "";

        // Show the metadata
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            trackTitle = metadata.getSongTitle();
            if(trackTitle.length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online, zero as offline.
            String statusString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Add all metadata values
            trackInfoShoutcast = statusString + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

            // Make sure the empty ones are empty
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            // Put in the description
            trackInfoDescription = item.description;

        }
        else {
            // Clear invalid data
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    //
    // Bring the cache states of the playlist items in line with the files and the player
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reaches the playlist, both services and the
         * file checks through it, and onPostExecute its RecyclerView.
         */
        Audio102622 activity;

        /**
         * Walks the playlist items and corrects each cache record against files and the player: a
         * downloaded flag without a file is cleared, a DOWNLOADED state is confirmed or reset to
         * NONE, queued items start downloading when connected, stale PLAYING or STREAMING marks
         * become STOPPED, and the service's current track gets PLAYING, STREAMING or PAUSED.
         * Returns whether anything changed; cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadEnabled = NetworkState.isConnected();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), so
                    // isCurrentTrack is decided against the empty item rather than a real one.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(current);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if(cacheItem.downloaded) {
                                    if(!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with a connection and only for
                                // downloadable, non-live tracks.
                                if(downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs for tracks without a cache record too, so the current
                            // track gets a state through setItemStatus either way.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused, such as stopped or preparing:
                                    // the record is left as is and changed is not set.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only file consistency is checked; play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
