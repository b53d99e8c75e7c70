/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls. Playback goes to AudioService, downloads and resume positions go to AudioCacheService,
 * and loading, expanding and saving the list go to Audio102178_PlaylistManager, all through
 * service intents. onCreate either builds the list from resource arrays or starts a manager load,
 * onStart binds AudioService and registers three local broadcast receivers, and onStop undoes
 * both. Manager broadcasts replace the playlist field and re-attach it to the service, while
 * service broadcasts drive the seek bar, title and play/pause buttons, and only broadcasts for
 * this activity's playlist are acted on. Shuffle and repeat modes are kept in shared preferences
 * and read back first by resolveShuffleMode and resolveRepeatMode, while pendingPermissionType and
 * pendingPermissionItem carry a set-as-sound request across the permission callbacks.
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
 * Acts as click listener for the playback buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which refreshTrackList creates with this activity passed for all three roles.
 */
public class Audio102178
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /*
     * Dialog ids
     */
    protected static final int TRACKINFO_DIALOG        = 2;
    /**
     * TRACKINFO_GETTING names the indeterminate progress dialog; showing it makes onPrepareDialog
     * start the metadata fetch, and showTrackInfo swaps it for TRACKINFO_DIALOG once the results
     * arrive.
     */
    protected static final int TRACKINFO_GETTING       = 3;

    /*
     * Context menu groups; the sound groups are also used as permission request codes
     */
    private static final int GROUP_RINGTONE          = 1;
    private static final int GROUP_NOTIFICATION      = 2;
    private static final int GROUP_ALARM             = 3;
    private static final int GROUP_SHARE             = 4;
    /**
     * Each context menu entry carries one of these as its group id and the track index as its item
     * id; onContextItemSelected switches on the group and reads the index back with getItemId.
     */
    private static final int GROUP_TRACK_INFO        = 6;
    /**
     * Groups 11 to 19 cover download, cache and transport actions, which onContextItemSelected
     * handles by the same group-and-index scheme.
     */
    private static final int GROUP_DOWNLOAD_PLAY     = 11;
    private static final int GROUP_DOWNLOAD          = 12;
    private static final int GROUP_CANCEL_DOWNLOAD   = 13;
    private static final int GROUP_PLAY_STREAM       = 14;
    private static final int GROUP_PLAY              = 15;
    private static final int GROUP_PAUSE             = 16;
    private static final int GROUP_STOP              = 17;
    private static final int GROUP_RESET             = 18;
    private static final int GROUP_DELETE            = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound setup recorded in pendingPermissionType and pendingPermissionItem.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Maximum playlist file age passed to the playlist manager: 86,400,000 ms is 24 hours.
     * onCreate passes 0 instead while a track info dialog is being restored, and onRestart reuses
     * this value after a save.
     */
    private static final long AUTO_LOAD_PERIOD_MS = 86400000L;

    // Used with savedInstanceData
    private static final String GETTING_TRACK_INFO            = "GettingTrackInfo";
    /**
     * Bundle keys: onSaveInstanceState writes each of these and onCreate reads them back, so the
     * track info dialog contents, the title text and the refresh state survive recreation.
     */
    private static final String SHOWING_TRACK_INFO            = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y           = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE              = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM              = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST             = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR               = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST          = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION        = "TrackInfoDescription";
    /**
     * Holds refreshSpinning, so a spinner requested before the options menu existed is started
     * again by onCreateOptionsMenu after recreation.
     */
    private static final String START_PROGRESS_WHEN_MENU_READY= "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION           = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE        = "PlaylistIsExpandable";
    private static final String STATUS_TEXT                   = "StatusText";
    private static final String LAST_BAD_STATUS_HTML          = "LastBad7Html";

    /**
     * Intent extra with the track to play on start.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    /*
     * Member variables for state information
     */
    private int  autoPlayTrackIndex = -1;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need the playlist
     * manager; the list then comes from LOAD or EXPAND broadcasts instead of being built directly,
     * and onStop and onRestart save or reload it. autoPlayTrackIndex above holds the intent's
     * start track, -1 when none, and is consumed once by refreshTrackList or onServiceConnected.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it, and when
     * it is restored as true onCreate asks for an immediate playlist load.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView when state is saved and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitleText. The receivers compare it with the no_track string to
     * decide whether a stopped player should blank the title or leave it.
     */
    private String statusText;
    /**
     * When true, the first track is started once the list or service is ready. refreshTrackList
     * first requires the service to be stopped or paused on another list; onServiceConnected
     * starts track 0 without that check. Both clear the flag afterwards.
     */
    private boolean playFirstOnLoad;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /*
     * Objects used with Services and Broadcasts
     */
    private static boolean sPlaybackStarted = true;
    /**
     * Static, so the reachability answer is shared by every instance of this activity;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is issued so that onStart, which checks both, does not bind a second time while the
     * connection is still pending. onStop clears both when it unbinds.
     */
    private boolean                serviceBound        = false;
    private boolean                bindRequested      = false;
    /**
     * Keeps the refresh menu item: onCreateOptionsMenu removes the item when this is false. It is
     * set whenever the playlist is expandable and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * starts the spinner once the item exists, and stopRefreshSpinner clears the flag.
     */
    private boolean refreshSpinning;
    protected RecyclerView trackList;
    protected LinearLayoutManager    layoutManager;
    /**
     * Set by cacheServiceConnection. When it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead, and the cancel action does nothing.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Background reconciliation of cache states with files and the player; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown in trackList. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, and the playlist manager broadcasts replace
     * it with the loaded or expanded list.
     */
    private Playlist playlist;
    private CacheRequest pendingLoader;
    private boolean cacheBound;
    /**
     * The refresh action, kept only while needRefresh holds; startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view.
     */
    private android.view.MenuItem refreshMenuItem;

    // Music Controls at the bottom (included in layout)
    private SeekBar seekBar;
    /**
     * Control views found lazily: each setter looks its view up on first use, and onStop drops
     * seekBar and trackTitleView so they are found again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it as a parcelable, so a
     * recreated activity restarts the fetch when the restored progress dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI compared by isNewStatus: a live stream whose URI equals it is shown with empty metadata
     * instead of being downloaded again.
     */
    volatile String lastBadHtml;

    // Play state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share fallbacks use
     * it to look up the app name.
     */
    int themeId = -1;
    /**
     * Starting colours; applyThemeColors replaces them with the toolbar theme's text colour and a
     * secondary shade of it, accentColor for active controls and tintColor for inactive
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // Context menu options
    private boolean allowRingtone = false;
    /**
     * Each flag gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected; showShareAction decides whether the toolbar share item stays in the
     * options menu.
     */
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /*
     * Used in onContextItemSelected for ringtones
     */
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which sound and track to set while a
     * permission dialog or the system settings screen is up; -1 means nothing is pending, and each
     * outcome resets both.
     */
    private int pendingPermissionItem = -1;

    /*
     * Used to blink the elapsed time while playback is paused
     */
    private boolean titleBlinkVisible = false;

    /**
     * Built at construction on the main thread, so runnables posted to it from task callbacks
     * change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Called by system when Bindable audioService starts or stops.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceReference yields the service; get() can
            // yield null, which is why the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are redrawn before the playlist sync below, so the blink check uses the
            // playlist comparison as it stands at this point.
            updatePlaybackUi();
            // Only turn on blinking if service is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // Last playlist used by service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list with
                // auto-play off, so binding alone starts no playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Attach current playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the service's instance is adopted so the current
                    // index and player state shown in the list match what is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Manually update list rather than wait for broadcast
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play request from the intent plays only if the service is stopped, or
                // paused on a different playlist; a track already playing or paused from this list
                // is left alone. The index is consumed either way, e.g. index 2 with the service
                // paused on this list is dropped without playing.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    // Unlike refreshTrackList, this path starts track 0 without checking the
                    // service state.
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            // Indicators are redrawn after the sync because the resolved modes can fall back to
            // the playlist or to the service just connected.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Selects audio_cache.dat as the working cache file, then folds the entries of the
            // activity-specific cache file into it and deletes that file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102178_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops pendingLoader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopTitleBlink stops
     * the timer and forces the view back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /*
     * Update the seek position as the track progresses
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing; once playback pauses
            // or stops the chain ends until updatePlaybackUi posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * Share track name for the current track
     */
    private String describeTrack(AudioItem item)
    {
        // Builds 'title (artist, album, year)', skipping empty parts, e.g. title Song, no artist,
        // album Live and year 1999 give 'Song (Live, 1999)'. With no title the URI stands alone.
        // The result always passes through the listening_to string, even when the name is empty.
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present; a
                // bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = title + " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                // Remote tracks get their URI appended after a space, so the shared text carries
                // the location of the audio.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title the URI is used, whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        String description = getString(R.string.listening_to, trackName);
        return description;

    }

    /*
     * Request permission to write external file as preparation for ringtone
     */
    private void requestSoundSetup(int soundType, int item)
    {
        // The pending fields are set first because the rationale dialog and the permission result
        // both complete later and read them back.
        pendingPermissionType = soundType;
        pendingPermissionItem = item;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first; its OK
            // issues the request with pendingPermissionType as request code, and its cancel
            // button, which shares this handler, clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102178.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The sound group doubles as the request code, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm apart and reuse pendingPermissionItem.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Already granted: the menu group is mapped to its RingtoneManager type and the sound
            // is set at once, then the pending state is cleared.
            switch (soundType) {
                case GROUP_RINGTONE:
                    setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setItemAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;

        }
    }

    /*
     * Ask the user to allow changing system settings before setting a sound
     */
    private void requestWriteSettingsPermission(int soundType, int item)
    {
        // Records the request and, on OK, opens the system screen for changing system settings.
        // onActivityResult then rechecks canWriteSettings and continues through requestSoundSetup,
        // which handles the storage permission next.
        pendingPermissionType = soundType;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /*
     * Start SetRingtoneService for the item at the given index
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        // Checks run in order, each failure ending with a toast: storage mounted, playlist
        // present, index valid, not a live stream, and a phone radio for ringtones only. Past
        // them, SetRingtoneService gets the item, the playlist folder and the type;
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index, e.g. 7 on a five-track list, leaves item null and ends in
                // the could-not-get-selected-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // can be set on any device.
                    if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and setItemAsSound is only called with the three handled
     * constants.
     */
    private String soundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /*
     * Load/reload the playlist.
     */
    private void startPlaylistLoad(long timeout)
    {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // timeout milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
        Intent load = new Intent("com.EltaLio.Audio102178.PlaylistManager.action.LOAD", null, this,
                Audio102178_PlaylistManager.class);
        load.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102178_playlist.json");
        load.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(load);
    }


    @Override
    public boolean onContextItemSelected(MenuItem cmItem)
    {
        // The item id is the track index placed there by onCreateItemContextMenu; -1 marks a
        // disabled entry and goes to the superclass.
        int trackIndex = cmItem.getItemId();
        if (trackIndex == -1) {
            // Do nothing for disabled menu
            return super.onContextItemSelected(cmItem);
        }
        switch(cmItem.getGroupId()) {
            // Sound entries check their flag, then the write-settings permission; without it the
            // system screen comes first and onActivityResult resumes with requestSoundSetup.
            case GROUP_RINGTONE:
                if (!allowRingtone) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundSetup(GROUP_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                }
                break;
            case GROUP_NOTIFICATION:
                if (!allowNotificationSound) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundSetup(GROUP_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
                }
                break;
            case GROUP_ALARM:
                if (!allowAlarmSound) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundSetup(GROUP_ALARM, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
                }
                break;
            case GROUP_SHARE:
                if (!allowShare) {
                    break;
                }
                // sendIntent stays null on any failure, so the share chooser starts only when a
                // description was built.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String description = describeTrack(item);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            // Download then play: an AudioService PLAY intent carrying the track index, playlist
            // id, manager prefix and title is wrapped in a PendingIntent for the cache service to
            // fire after downloading. It also carries a second PendingIntent that reloads the
            // playlist file, so the service can pick up a playlist load it missed.
            case GROUP_DOWNLOAD_PLAY:
                // Download, then play through a pending intent
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the PendingIntents for
                        // different tracks apart; with a shared code and flags 0 the platform
                        // would return an existing PendingIntent with its old extras, since extras
                        // do not count toward PendingIntent identity.
                        int playRequestCode = IdGenerator.next();
                        Playlist intentPlaylist = playlist;
                        String title = item.title;
                        Intent pendingPlay = new Intent("com.EltaLio.audio.action.PLAY", null, this,
                                AudioService.class);
                        pendingPlay.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                        pendingPlay.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            pendingPlay.putExtra("com.EltaLio.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        pendingPlay.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio102178_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            pendingPlay.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        // Include extra so we can pick up missed playlist loads
                        Intent loadIntent = Audio102178_PlaylistManager.createLoadIntent(this,
                                "Audio102178_playlist.json");
                        pendingPlay.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPending = PendingIntent.getService(this, playRequestCode,
                                pendingPlay, 0);
                        if (autoplayPending != null) {
                            // A bound cache service gets the PendingIntent directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the URI, the
                            // autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayPending);
                            } else {
                                Intent intent = new Intent(
                                        "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                        autoplayPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                // Queue download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped without a
                    // message, for this and the download-and-play action.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play groups start the track through playTrackAt, which also hands the list to
            // the service.
            case GROUP_PLAY_STREAM:
            case GROUP_PLAY:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise they are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case GROUP_RESET:
                // Reset service position
                if (audioService != null && playlist != null) {
                    // Reset clears the saved resume point: for the service's current track it also
                    // seeks the player to 0, for any other track only the cache position is
                    // cleared, and without a bound cache service nothing happens. A redraw follows
                    // only when something was reset.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        // Trigger redraw for current item
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletion goes straight to a bound cache service, or as a DELETE intent
                        // carrying the item URI when it is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.EltaLio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The item is parked in pendingTrackInfoItem; showing the progress dialog
                        // triggers onPrepareDialog, which starts the fetch for it.
                        pendingTrackInfoItem = item;
                        showDialog(TRACKINFO_GETTING);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(cmItem);
        }

        // Reached for every known group even when a flag or null check skipped the action, so
        // those selections also count as handled.
        return true;
    }

    // handle API change
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the receivers and by onStop
        // to unregister them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102178_activity_title);

        /*
         * Inflate Playback UI.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // layout id instead of assigning a new one. If inflation yields nothing the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*
         * Assign click handlers.
         */
        if (playButton == null) {
            // Button fields are filled only if still null, so views already cached are kept; every
            // control routes its clicks to onClick.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup RecyclerView to display items from Playlist
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        boolean showingInfo = false;
        // A saved pendingTrackInfoItem means a fetch was under way; it sets showingInfo, which
        // counts like an open info dialog for the load timeout below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_STATUS_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_MENU_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Check for auto-play extra
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /*
         * If a previous load or expand is running, don't start a new one.
         */
        playFirstOnLoad = false;
        // If the manager is idle, an expandable list starts a LOAD and waits for its broadcast,
        // while a plain one is built here from the resource arrays and shown at once.
        if (!Audio102178_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102178_track_types, R.array.Audio102178_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load at once while track info is shown, else only if the saved file has expired
                long timeout = showingTrackInfo || showingInfo ? 0L : AUTO_LOAD_PERIOD_MS;
                startPlaylistLoad(timeout);
            } else {
                // Not expandable, use resources as the content
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The list is built straight from four parallel resource arrays (files, titles,
                // descriptions, types), with modes from resolveShuffleMode and resolveRepeatMode
                // so saved preferences carry over.
                builder.name = "Audio102178/playlist_8";
                builder = builder.fromResources(this,
                                R.array.Audio102178_track_files,
                                R.array.Audio102178_track_titles,
                                R.array.Audio102178_track_descriptions,
                                R.array.Audio102178_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // Load or Expand is still running in PlaylistManager
            if (savedInstanceState == null) {
                // While a load or expand is already running, expandability is recomputed only on a
                // fresh start; after recreation the restored flags stand. The spinner is shown
                // only for an expand, not for a plain load.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102178_track_types,
                        R.array.Audio102178_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio102178_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        /*
         * Set volume control.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Track rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set to theme default
        applyThemeColors(-1);
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        // Only the two track info ids are built here; other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case TRACKINFO_GETTING:
                // Indeterminate progress shown while metadata loads. Cancelling it stops the task
                // and removes the dialog, so the next showDialog builds and prepares a fresh one;
                // with no task running, cancelling only dismisses it.
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACKINFO_GETTING);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            case TRACKINFO_DIALOG:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio102178.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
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
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        // The metadata fetch is cancelled and the blink timer stopped before teardown, and the
        // service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved to its file unless the manager is busy saving or
        // expanding.
        if (playlistExpandable && !Audio102178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and unregistering mirror onStart, so the service connection and the three
        // receivers live only between onStart and onStop.
        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Release resources that leak Activities
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;

        // Bind service
        if (!serviceBound && !bindRequested) {
            // Binds only if neither bound nor pending. The START action carries player type 0, and
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // syncs the playlist.
            bindRequested = true;
            intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService; AudioServiceReceiver ignores them unless the
            // service holds this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receiver to notify when new ringtone set
        if (ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio102178.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Load, expand, save and error results from the playlist manager, which drive the list
            // replacement in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102178.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio102178.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Controls are redrawn from a service left from an earlier connection if it holds this
        // list; otherwise they show the idle no-track state.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved; the scroll offset is read from the live view only while
        // the info dialog shows, otherwise the key is absent and onCreate reads 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_STATUS_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_MENU_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Load new Playlist if needed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are handled: an EXPANDED status re-runs the expansion and returns,
        // a SAVED status reloads the file if older than AUTO_LOAD_PERIOD_MS, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio102178_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(AUTO_LOAD_PERIOD_MS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefresh holds; a spinner requested
        // earlier starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        // Shuffle choices leave handled false, so the superclass also sees them; repeat choices
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            default:
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, plus the URI for a remote item; without a service track it
                // describes the list's current item, and the app name is the last fallback.
                String describeTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        describeTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (describeTrack.length() > 0) {
                            describeTrack += " ";
                        }
                        describeTrack += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    describeTrack = describeTrack(playlist.getCurrentItem());
                }
                if (describeTrack.length() == 0) {
                    describeTrack = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because the expanded list reloads
                // the adapter and refreshTrackList scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the resolved mode, so preferences saved from
        // onClick show as the selected radio item.
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = resolveShuffleMode();
                int  shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = shuffleMenu.findItem(shuffleItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Defaults to off; only ONE_TRACK and ALL_TRACKS select another entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row and the play state on every pause, for
        // restoreListPosition to reuse.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACKINFO_DIALOG:
                // Each field (artist, album, year, stream statistics, description) shows its
                // heading, separator line and text when non-empty and hides all three otherwise;
                // fillTrackInfo sets artist, album and year to empty, so those rows stay hidden
                // for fetched items.
                if (showingTrackInfo && trackInfoView != null) {
                    View prefix;
                    View separatorOne;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    prefix = trackInfoView.findViewById(R.id.artist_heading);
                    separatorOne = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (prefix != null) {
                            prefix.setVisibility(View.VISIBLE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prefix != null) {
                            prefix.setVisibility(View.GONE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    prefix = trackInfoView.findViewById(R.id.album_heading);
                    separatorOne = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (prefix != null) {
                            prefix.setVisibility(View.VISIBLE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prefix != null) {
                            prefix.setVisibility(View.GONE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    prefix = trackInfoView.findViewById(R.id.year_heading);
                    separatorOne = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (prefix != null) {
                            prefix.setVisibility(View.VISIBLE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prefix != null) {
                            prefix.setVisibility(View.GONE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast stats
                    prefix = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorOne = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (prefix != null) {
                            prefix.setVisibility(View.VISIBLE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prefix != null) {
                            prefix.setVisibility(View.GONE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    prefix = trackInfoView.findViewById(R.id.description_heading);
                    separatorOne = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (prefix != null) {
                            prefix.setVisibility(View.VISIBLE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the dialog has laid out; the
                            // position is restored only when the description row is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (prefix != null) {
                            prefix.setVisibility(View.GONE);
                        }
                        if (separatorOne != null) {
                            separatorOne.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACKINFO_GETTING:
                // Initialize or re-connect to handler
                final AudioItem item = pendingTrackInfoItem;
                // A null item, e.g. after the fetch was cancelled, removes the progress dialog;
                // the removal is posted so it runs after this preparation returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACKINFO_GETTING);
                            }
                        });
                    }
                    return;
                }
                // Live streams are queried with Downloader only when their URI differs from
                // lastBadHtml; a matching URI shows the dialog with empty metadata at once.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener retriever = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        Downloader downloader = new Downloader(retriever);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor at folder/uri, e.g.
                    // folder audio and uri a.mp3 give audio/a.mp3, while an empty folder gives
                    // a.mp3 alone. If opening fails, the dialog still appears with empty metadata.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            infoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Download stream header
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        // Other items have their stream header fetched from the URI by
                        // StreamInfoTask, which reports through the same callback.
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the sound groups from requestSoundSetup; a grant sets the
        // remembered track, a denial does nothing, and the pending fields are cleared afterwards
        // in every case.
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Continue a pending sound setup once the user allowed writing system settings.
     *
     * @param requestCode
     *            The request code passed to startActivityForResult().
     * @param resultCode
     *            The result code set by the Activity when it finished.
     * @param intent
     *            Arguments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, a pending request continues with the storage step if
        // writing is now allowed; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestSoundSetup(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * Set shuffle mode by updating AudioService mode and Playlist
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The local list is reshuffled on SHUFFLE. The service's list gets the same mode but is
        // shuffled only when its order differs from the local one, so an instance shared with the
        // service, already shuffled above, is not shuffled twice.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matches = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Update preference
        SharedPreferences prefs = getPrefs();
        // The mode is stored under PLAYLIST_MODE, the key resolveShuffleMode reads first, so the
        // choice outlives the activity.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Update the shuffle indicator
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Turning shuffle on only recolours the icon with the accent; turning it off also resets
        // the drawable and applies the dimmer tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /*
     * Set repeat mode by updating AudioService mode and Playlist
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service takes the mode through setRepeatMode, the local list directly, and the
        // choice is stored under REPEAT_MODE for resolveRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Update preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Update the repeat indicator
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // One-track repeat swaps in the repeat-one icon; all-tracks and off share the plain icon
        // and differ by accent versus tint colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /*
     * Apply the toolbar text color to the music controls; -1 uses the theme's color
     */
    private void applyThemeColors(int color)
    {
        // -1 means derive the colour from the toolbar theme's text colour; any other value is used
        // as given. When no toolbar theme attribute resolves, -1 leaves the previous accent in
        // place.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // tintColor starts as the accent and becomes the theme's secondary shade of it when the
        // toolbar theme resolves; the indicators use it, while buttons, title and times use the
        // accent.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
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
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Called from View.OnClickListener setup in onCreate().
     *
     * @param v View that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // The view id picks the action; play, pause and stop need a connected service and
        // otherwise do nothing.
        Intent intent = null;
        if (v == null) {
            return;
        }
        int vId = v.getId();

        if (vId == R.id.play) {
            // Play the current track
            if (audioService != null) {
                // Play hands this list to the service and asks it to play the list's current
                // index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            // Pause the current track
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            // Stop the current track
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            // Previous and next go to the service when it holds this list; otherwise they only
            // move the local current index and redraw the rows, without playing anything.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (vId == R.id.next) {
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.ShuffleMode  shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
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

    /**
     * Show user a dialog asking him to confirm execution of the pending
     * action.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        // okHandler serves both buttons, so callers tell OK from cancel by the which argument;
        // cancelling the dialog by other means goes to cancelHandler.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String message) {
        // Empty or null messages are dropped; otherwise the shared toast's text is replaced and it
        // is shown.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Registered in onStart for the AudioService broadcasts and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handler for state change events sent by the audioService.
         */
        @Override
        public void onReceive(Context context, final Intent playbackIntent)
        {
            String action = playbackIntent.getAction();

            // Ignore broadcasts from other Playlists
            boolean isPlaylistOwnedByService = isPlayingThisPlaylist();
            // Broadcasts are ignored while the service holds another playlist or none, since the
            // controls then show the idle state.
            if (!isPlaylistOwnedByService) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateEnumString = playbackIntent.getStringExtra("com.EltaLio.extra.STATE");
                playbackIntent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateEnumString);
                switch (state) {
                    // Playing re-reads everything from the service, Stopped resets the position
                    // and blanks the title unless it already reads no_track, Paused starts
                    // blinking the elapsed time, and Preparing shows the new title with progress
                    // at zero.
                    case Playing:
                        {
                            // Playing a new track
                            updatePlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopTitleBlink();
                        }
                        break;
                    case Stopped:
                        // Playback complete for current track
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Every state change redraws the list so that the row indicators follow the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = playbackIntent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; after playback has stopped, a new text blanks
                // the title unless it already reads no_track.
                String nowPlayingText = playbackIntent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show current track after ending playback
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it as it is.
                String errorMessage = playbackIntent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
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

            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handle broadcast notifications from Audio102178_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The service check and the modes are read before playlist is replaced, because
            // afterwards they would describe the new list. The service counts as playing this list
            // when it has no list or the same one as the old local list.
            if ("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /*
                 * Keep modes, take the loaded playlist and update service with playlist
                 */
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio102178_PlaylistManager.getCurrentPlaylist();
                // The loaded list takes over the resolved modes, is attached to the service with
                // its current track kept, shown, and saved back to the playlist file.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set repeat mode
                    playlist.repeatMode = repeatMode;
                    // Set shuffle mode
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    Audio102178.this.refreshTrackList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylistFile();
                    // Attach current playlist to audioService
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Resume at zero
                    }
                    updatePlaybackUi();
                    // Only turn on blinking if service is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resources by
                // expansion.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /*
                 * Keep modes, take the expanded playlist and update service with playlist
                 */
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as a load, except that nothing is saved here, because the expand
                // request already asked the manager to save, and the refresh spinner stops at the
                // end.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio102178_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set repeat mode
                    playlist.repeatMode = repeatMode;
                    // Set shuffle mode
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    Audio102178.this.refreshTrackList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Update current playlist in service
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // Resume at zero
                    }
                }
                stopRefreshSpinner();
            } else if ("com.EltaLio.Audio102178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // and other errors leave the screen unchanged.
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Hand a new playlist to the service, keeping the service's current track
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // The service can keep playing while its list is swapped, so the new list must point at
        // the track the service is on. Playlist.prepare() runs first. If the service's list is a
        // different playlist altogether, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers assign playlist before calling, so this compares the service's
                // list with the new one; an equal list needs no index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when it names the service's current item;
                    // otherwise the new list is searched by item, then by URI. E.g. the service's
                    // index 3 points to another item, the current item is found at 5, and 5
                    // becomes current; found nowhere gives -1 and the index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state, so its rows match the actual
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stop any current playback of this list, pass the Playlist to the
     * AudioService and start playing the given track.
     *
     * @param which
     *            The track to play
     */
    private void playTrackAt(int which)
    {
        // The local current index moves first; the item comes from the adapter, so with no adapter
        // nothing plays.
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(which);
        }

        if (item != null) {
            if (audioService != null) {
                // Auto-play is switched off and resume starts at zero before the PLAY intent with
                // the index is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // Resume at zero
                audioService.setAutoPlay(false);
                // Start service always to allow background playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", which);
                startService(intent);
                // Cleared so that setTrackTitleText looks the title view up again.
                trackTitleView = null; // re-find
                // Bind to service to receive broadcasts via AudioServiceReceiver
                if (!serviceBound) {
                    // Binding with the same intent lets onServiceConnected sync the list; an
                    // already bound service just has the controls redrawn.
                    bindRequested = true;
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update UI from service
                    updatePlaybackUi();
                }
            }
        }
    }

    private static String getEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static reachability object with the material key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 marks no swatch: the controls keep their background, but the text colour is still
        // applied to them.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Seek the service when the user moves the seekBar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act: the service seeks only when it holds this list, while the
            // elapsed-time label follows the thumb whenever a service is connected. Progress uses
            // the units of getDuration, which updatePlaybackUi set as the maximum.
            if (fromUser) {
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * Show TRACKINFO_DIALOG
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The task fields are cleared at once so a new request can start; the dialog swap is
        // posted through handler so it runs on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACKINFO_GETTING);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /*
     * Fill the track info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // With real metadata the title gains the stream's song title after a blank line, and a
        // statistics summary is built with one line each for online status, current and unique
        // listeners, peak, maximum and bitrate. Otherwise only the item title is set and the
        // statistics row stays empty. Artist, album and year are cleared every time.
        String shoutcastSummary;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastSummary = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastSummary = "";
        }
        trackInfoShoutcast = shoutcastSummary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI other than lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewStatus(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /*
     * True if the cached file exists on storage
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // A file counts only when the cache service is bound, the name is non-empty and the path
        // it resolves to exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Scroll recyclerview to the saved list position.
     */
    private void restoreListPosition()
    {
        // Scrolls back to the row saved in this activity's private preferences, or to 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save view position and play state
     */
    private void saveListPosition()
    {
        // Saves the first completely visible row; -1, returned when no row is fully visible,
        // becomes 0. The play state and current index are stored beside it.
        if (layoutManager != null) {
            int  firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Lazy lookup shared with the total-time and title setters; a missing view turns the call into
     * a no-op.
     */
    private void setCurrentTimeText(String elapsedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String trackTitle)
    {
        // statusText is recorded even if the view cannot be found, so saved state and the receiver
        // checks still see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*
     * Update GUI consistent with current player state.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this list; in every other
        // case the play button is shown.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        // Seeds the manager with a list built without items that carries the name, modes and
        // owner, then asks it to expand the resource arrays and save the result. PLAYLIST_EXPANDED
        // or an ERROR broadcast brings the outcome back and stops the spinner.
        Intent expand = new Intent("com.EltaLio.Audio102178.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio102178_PlaylistManager.class);
        // Store the playlist in the manager's data so it isn't re-loaded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102178/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102178_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102178_track_files);
        expand.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102178_track_titles);
        expand.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102178_track_descriptions);
        expand.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102178_track_types);
        expand.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102178_playlist.json");
        expand.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshSpinner();
    }

    private void startRefreshSpinner()
    {
        // With no menu item yet, the request is kept in refreshSpinning for onCreateOptionsMenu to
        // act on.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }


    private void refreshTrackList()
    {
        // The first call creates the adapter; later calls swap in the current list. The scroll
        // position is restored either way.
        if (trackList == null) {
            return;
        }
        // Manually update content because local playlist has changed
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio102178));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        restoreListPosition();

        // Auto-play only if the service is stopped, or paused on another playlist
        if (playlist != null) {
            // Pending auto-play needs a connected service; without one, onServiceConnected handles
            // the request when binding completes.
            if (audioService != null) {
                // The intent index plays only if the service is stopped or paused on another list,
                // and is consumed either way; playFirstOnLoad follows the same rule for track 0.
                if (autoPlayTrackIndex >= 0) {
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1; // reset
                } else if (playFirstOnLoad) {
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing was requested, so playFirstOnLoad is left untouched.
                    return;
                }
                playFirstOnLoad = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Modes are kept in a named preferences file, separate from the activity preferences used
        // for the list position.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // loadSavedRepeatMode supplies OFF for a missing key, so the playlist and service
        // fallbacks run only when it returns null.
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

    private Playlist.ShuffleMode resolveShuffleMode()
    {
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
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name is not a RepeatMode constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name is not a ShuffleMode constant; a missing key gives
        // SEQUENTIAL.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /*
     * Save currently loaded playlist to local storage
     */
    private void savePlaylistFile()
    {
        // The manager saves its static current list, so that list is set to this activity's list
        // before the SAVE intent goes out.
        Intent save = new Intent("com.EltaLio.Audio102178.PlaylistManager.action.SAVE", null, this, Audio102178_PlaylistManager.class);
        save.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102178_playlist.json");
        // Make sure static list in Manager is the same
        Audio102178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /*
     * Update GUI from service.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up afresh on each call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this list and a track loaded, duration, title, position and
            // total time are copied in, and the once-a-second updater is posted while playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // statusText is only local cache of last NowPlaying text.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        // The service's text replaces the title only when no title view is cached
                        // or the title is null or reads no_track, so an error message already
                        // shown is kept.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarChanged);
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Otherwise the controls go idle and the list is redrawn, since no service
                // broadcast will arrive for it.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // Can't expect an update from service so
                // explicitly refresh list here
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service is connected, a list is loaded and isSamePlaylist matches the
        // service's list.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // Stopping needs the time view so it can be forced visible; before the view is found the
        // timer keeps running.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int which)
    {
        // Negative indices come from disabled rows and are ignored.
        if (which < 0) {
            return; // Do nothing for disabled menu
        }

        playTrackAt(which);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu cm, int which)
    {
        // Items get their title as header and a track info entry; a null item falls back to the
        // generic title. Ringtone appears only where a phone radio exists, matching
        // setItemAsSound, and every entry carries the track index as its item id.
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                cm.setHeaderTitle(item.title);
                cm.add(GROUP_TRACK_INFO, which, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isCellularAvailable()) {
                cm.add(GROUP_RINGTONE, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                cm.add(GROUP_NOTIFICATION, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                cm.add(GROUP_ALARM, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                cm.add(GROUP_SHARE, which, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true if the device has a phone radio (or its type is unknown).
     */
    private boolean isCellularAvailable()
    {
        // A missing TelephonyManager is treated as having a radio, so ringtone entries are still
        // offered.
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return true if external storage is mounted.
     */
    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /*
     * Bring the cache states of the playlist items in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Has no constructor taking the activity, so activity must be assigned before execute.
         * Runs in the background, reads the activity's playlist and services directly, and returns
         * whether any cache state changed.
         */
        Audio102178 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are sampled once per run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is the comparison target;
                    // isCurrentItem only matters together with isPlayingThisPlaylist.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared; a DOWNLOADED state without the flag
                                // either gains it or falls back to NONE. E.g. a deleted file turns
                                // downloaded true into false and marks changed, which leads to a
                                // list redraw.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With network, QUEUED downloadable items are started again;
                                // PLAYING or STREAMING rows that are not the service's current
                                // track are marked STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it as it
                            // is.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only file presence is reconciled and play states are
                    // left unchanged.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // changed is set for each cached item reaching this point, since
                                // its flag or state has just been rewritten.
                                changed = true;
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the run changed something, was not cancelled and the
            // list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
