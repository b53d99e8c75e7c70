/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, while a
 * control bar mirrors that service's local broadcasts. onStart binds the audio service and
 * registers three local broadcast receivers, and onStop undoes both, so service updates reach the
 * UI only between those two calls. Loading and expanding the playlist run in
 * Audio102284_PlaylistManager, whose result broadcasts replace the playlist field, hand it to the
 * audio service and refresh the list. Context-menu actions set ringtones, show track info dialogs
 * filled by background tasks, share text and manage cached downloads; permission steps carry a
 * pending request code and track index from one callback to the next.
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens to its own control-bar buttons through onClick, and receives row taps (onItemClick) and
 * long-press menus (onCreateItemContextMenu) from the PlaylistAdapter it passes itself to in
 * refreshList.
 */
public class Audio102284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; until the bind
     * completes it is null, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true while audioConnection holds the service. bindingStarted stops onStart
     * from calling bindService a second time while a bind is still in progress; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * Set by cacheConnection. When audioCacheService is null, the context-menu cache actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache pass cannot touch the list after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean firstRun = true;

    /**
     * Root of the inflated track info layout from onCreateDialog; onPrepareDialog fills its child
     * views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied again by
     * onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track info dialog. setTrackInfo fills them,
     * the bundle round-trip keeps them across recreation, and onPrepareDialog hides every section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, so after recreation
     * the "getting track info" dialog can restart its fetch in onPrepareDialog; displayTrackInfo
     * and a cancelled progress dialog clear it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI compared by isDifferentFromLastBad; a stream equal to it gets empty metadata
     * instead of a download. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadPage;
    /**
     * True when the resource track arrays need expansion by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onServiceConnected
     * and refreshList consume it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    /**
     * Layout manager kept so saveListState and restoreListScroll can read and set the first
     * visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; both of its dismiss paths clear
     * it, and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Toolbar swatch colour last applied to the control bar background.
     */
    private int toolbarSwatch;
    /**
     * Permission request code and playlist index carried across the write-settings and
     * storage-permission callbacks; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a newer title may replace it, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * Starts at -1 and is resolved once in onCreate through ThemeResolver; it picks the app name
     * used when share text is empty.
     */
    int sectionId = -1;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance of the same playlist, and playlist manager broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheHandle;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so quick presses replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors reassigns both colours at the end of onCreate and whenever the toolbar
     * swatch is ready. Active shuffle and repeat icons are tinted with primaryColor, inactive ones
     * with accentColor.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Static, so every instance of this activity shares one reachability check for the parent
     * screen.
     */
    private static AndromoActivity.ParentReachability parentNavigation = new AndromoActivity.ParentReachability();

    /**
     * These views are looked up lazily. onStop nulls trackTitleView and seekBar so that they are
     * found again after the screen restarts.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Menu switches read when the context menu and options menu are built; they also guard the
     * matching context actions.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the pause blink: on each tick titleBlinker shows or hides the elapsed-time view by
     * this flag and then flips it.
     */
    private boolean titleVisibleToggle = false;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; dialog
     * changes coming from fetch callbacks are posted through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra, or -1. It is reset to -1
     * after one attempt, so an auto-play request runs once.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for returning from the system write-settings screen; onActivityResult watches
     * for it.
     */
    private static final int REQUEST_WRITE_PERMISSION_SETTINGS = 50;
    /**
     * The three storage codes serve as the requestPermissions code and as the selector in
     * setRingtoneWithPermission and onRequestPermissionsResult that picks the RingtoneManager
     * type.
     */
    private static final int REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int REQUEST_ALARM_STORAGE_PERMISSION = 3;

    /**
     * Dialog ids used with showDialog and removeDialog; onCreateDialog builds them and
     * onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu actions are sent as menu group ids, while the item id carries the playlist
     * position; onContextItemSelected switches on the group.
     */
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_CACHE_AND_PLAY = 11;
    private static final int ACTION_CACHE = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_DOWNLOADED = 15;
    private static final int ACTION_PAUSE_IF_PLAYING = 16;
    private static final int ACTION_STOP_IF_PLAYING = 17;
    private static final int ACTION_REWIND_IF_PLAYING = 18;
    private static final int ACTION_DELETE_CACHED_COPY = 19;

    /**
     * Connects the activity to AudioService. Once connected, it reconciles this screen's playlist
     * with the service's playlist and carries out any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service behind serviceReference; the null checks below allow
            // get() to return null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Draws the seek bar, times and buttons from the service's state first, so the UI is
            // correct even if nothing below changes.
            updateProgressUi();
            // A service that is paused on this playlist resumes the blink that marks the paused
            // state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it gets this screen's playlist without
                // playback starting (auto-play off, start position 0).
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
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts a track only when the service is stopped or paused on another
                // playlist; anything already playing is left alone. Either way the request is
                // reset so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn here because the modes may now be resolved from the service when
            // no preferences or playlist are available.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the download cache service and points it at its data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, so the merge runs with the shared file
            // already selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102284_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache handle is tied to this connection and is dropped with it.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Builds the share sentence for one item. A title gets a bracketed suffix of the non-empty
     * artist, album and year, joined by ", ", and remote items also get their URI. Example: title
     * "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". With no title only the
     * URI is used, and a null item leaves the text empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one detail exists, so a bare title stays
                // "Song" rather than "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }
                // Remote items add their URI after a space so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path, including an empty text, ends up in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Each tick shows or hides the elapsed-time view and flips the phase, producing the
     * paused-state blink; stopTitleBlink leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    /**
     * Mirrors AudioService broadcasts in the control bar. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another playlist's playback does not overwrite
     * this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant; valueOf
                // throws for null or unknown names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title comes from the service, pause is shown,
                    // blinking stops and progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared unless it already reads no_track, so the
                        // placeholder text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing or paused marks match
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar maximum (service duration), so
                // it is used directly as progress and formatted for the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real text is
                // blanked unless no_track is currently shown, matching the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog with back calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves the pending action, then offers the system write-settings screen for this package. The
     * screen's result comes back in onActivityResult under REQUEST_WRITE_PERMISSION_SETTINGS,
     * which resumes the action; a negative answer or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_WRITE_PERMISSION_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: it makes sure storage write access is held. When access is
     * held, it dispatches at once and clears the pending values. Otherwise it asks for the
     * permission, with an explanation dialog first if Android says one is due, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads the stored
                                // pendingRequestCode rather than the method argument.
                                ActivityCompat.requestPermissions(Audio102284.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; any other code only clears
                // the pending values.
                case REQUEST_RINGTONE_STORAGE_PERMISSION:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_STORAGE_PERMISSION:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the dialog strings. Non-empty metadata extends the title with two line breaks and the
     * stream's song title, and builds a status block: online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. The emptiness check compares references,
     * so only the very object returned by TrackMetadata.empty() counts as empty. Artist, album and
     * year are cleared, so onPrepareDialog hides those sections after this runs.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String text;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String delimiter = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + delimiter + delimiter + metadata.getSongTitle() : item.title;
            text = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    delimiter + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    delimiter + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    delimiter + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    delimiter + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track-info fetch. Clearing the task and pending item means saved state no
     * longer asks for a refetch. The dialog swap is posted to mainHandler, so it runs on the
     * activity's thread whichever thread calls in: the progress dialog is removed, the strings are
     * filled, scrolling resets to the top and the info dialog opens.
     */
    private void displayTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI; otherwise true unless the URI equals lastBadPage, which includes the
     * case where lastBadPage is null.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadPage);
    }

    /**
     * True only with a bound cache service and a non-empty name that the service maps to a path of
     * an existing file.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Looks the icon up on each call. Shuffle tints it with primaryColor; any other mode resets
     * the shuffle drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton modeIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    modeIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it and
     * optionally shows a toast. When the service holds the same object, it was already shuffled
     * above and hasSameOrder is true, so it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode name goes into the shared mode preferences under PLAYLIST_MODE, where
        // resolveShuffleMode reads it first. commit writes synchronously.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Picks the repeat-one or repeat drawable by mode and tints it; only ONE_TRACK and ALL_TRACKS
     * use primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second filter replaces the one set just above, so primaryColor is the
                    // tint that shows.
                    modeIcon.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon, saves the name
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist, the bar is
     * enabled and its maximum is set to the track duration; a position or duration of -1 shows
     * 0:00. While playing, progressUpdater is scheduled one second out. Otherwise the bar is
     * disabled, cleared and titled no_track.
     */
    private void updateProgressUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or the title is empty or no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        setTotalTimeText(TimeFormatter.format(totalLength));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for drags by the user, and only while the service plays this
                // playlist; the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are redrawn so no row keeps a playing mark from another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible whenever both views exist; pause shows only while
     * this screen's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the seek bar once a second. Each run reschedules itself on the seek bar while the
     * service reports playing, so the loop ends on pause or stop, or when the service or seek bar
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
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

    /**
     * A defaultColor of -1 takes primaryColor from the text colour of the toolbar_theme attribute;
     * any other value is used as is. accentColor starts equal to primaryColor and is replaced by
     * ThemeUtils.getSecondaryColor when toolbar_theme resolves. Buttons and time labels get the
     * primary colour and the mode indicators get the accent colour.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = defaultColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Both time setters look their view up lazily and skip the update when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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
     * Starts the track at the given playlist index. The item comes from the adapter, so nothing
     * plays without an adapter or bound service. The service receives this playlist, then a play
     * intent carrying TRACK_INDEX; for example, row 3 sets the current index to 3 and sends 3.
     * When no bind exists yet, the same intent binds; otherwise the bar refreshes at once.
     */
    private void playTrackAt(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(which) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", which);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Builds the screen: it inflates the control bar, wires the buttons and list, restores saved
     * dialog and title state, and then either asks the playlist manager for the playlist or builds
     * one from resource arrays. The expandable check is made only when no load is already running
     * in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102284_activity_title);

        // The stub is turned into the music_controls layout; NO_ID keeps the id set in that layout
        // on the inflated root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control-bar button routes its clicks to onClick, which switches on the view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sectionId == -1) {
            sectionId = ThemeResolver.resolve(this);
        }
        boolean randomMode = false;
        // randomMode becomes true when a track info dialog was showing or being fetched; it then
        // makes the playlist load below run with maximum age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            randomMode = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                randomMode = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index of -1 means none; it is used once the service connects or the
            // list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is running, expandable arrays trigger a load with maximum age 86400000 ms
        // (24 hours), or 0 after a dialog restore. Other arrays are built straight into a playlist
        // with the saved modes, and the list is shown at once.
        if (!Audio102284_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio102284_track_types,
                    R.array.Audio102284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                scheduleLoadPlaylist(!showingTrackInfo && !randomMode ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102284/playlist_34";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio102284_track_files,
                        R.array.Audio102284_track_titles,
                        R.array.Audio102284_track_descriptions,
                        R.array.Audio102284_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102284_track_types,
                        R.array.Audio102284_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102284_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout =
        		(LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView;
     * both OK and cancel clear showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs before each display of a managed dialog, including redisplay after recreation. For the
     * info dialog it fills the saved strings into the view; for the progress dialog it starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        trackTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider and text only when its string is non-empty, and all
                    // three are hidden otherwise.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restored scroll offset is applied in a posted runnable,
                                // after the view has been laid out, because a ScrollView cannot
                                // scroll before it is measured.
                                scrollView.post(new Runnable() {
		                            @Override
		                            public void run() {
		                            	scrollView.scrollTo(0, trackInfoScrollY);
		                            }
		                        });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetcher: live streams use Downloader unless their URI equals
            // lastBadPage, which gives empty metadata at once; assets are opened from the playlist
            // folder; anything else uses StreamInfoTask. Each result goes through
            // displayTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem requestItem = pendingTrackItem;
                    if (requestItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(requestItem.uri)) {
                            pendingTrackItem = requestItem;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    displayTrackInfo(requestItem, metadata);
                                }
                            };
                            Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestItem.uri});
                        } else {
                            displayTrackInfo(requestItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = requestItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                displayTrackInfo(requestItem, metadata);
                            }
                        };
                        if (requestItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = requestItem.uri;
                                // Asset paths are prefixed with a non-empty playlist folder, so
                                // folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                                // empty folder uses the URI alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            displayTrackInfo(requestItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestItem.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Hands a track to SetRingtoneService after several checks, in order: external storage is
	 * mounted, a playlist exists, the index is valid, the track is not a live stream, and a phone
	 * radio exists when a ringtone is wanted. Each failed check shows its own long toast instead.
	 */
	private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the parcelled item, the playlist folder needed
                            // to locate asset files, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as the group id and the row
     * position as the item id, which is how onContextItemSelected gets both back. The ringtone
     * entry needs a phone radio as well as its switch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Runs the context action named by the group id on the track whose index is the item id. An
     * item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Showing the progress dialog makes onPrepareDialog start the fetch for
            // pendingTrackItem.
            case ACTION_TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The sound actions first need write-settings access. Without it, the user goes
            // through the system settings screen and onActivityResult resumes; with it, the flow
            // goes straight to the storage-permission step.
            case ACTION_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, trackIndex);
                    }
                }
                break;
            case ACTION_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_STORAGE_PERMISSION, trackIndex);
                    }
                }
                break;
            case ACTION_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_STORAGE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_STORAGE_PERMISSION, trackIndex);
                    }
                }
                break;
            case ACTION_SHARE:
                intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            // Falls back to a listening_to sentence built from the app name when
                            // the item text is empty.
                            String text = getListeningText(currentItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, sectionId));
                            }
	                        intent = new Intent(android.content.Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case ACTION_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Only downloadable, non-live items are cached. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
            case ACTION_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case ACTION_DELETE_CACHED_COPY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Queues a download whose completion plays the track. A play intent for this playlist
            // index is wrapped in a PendingIntent and given to the cache service together with a
            // PendingIntent that reloads the saved playlist.
            case ACTION_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same, so
                        // fresh request codes from IdGenerator keep each play and load intent with
                        // its own extras.
                        int uniqueId = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        intent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102284_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
                        }

                        Intent intentLoadPlaylist = Audio102284_PlaylistManager.createLoadIntent(this, "Audio102284_playlist.json");
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), intentLoadPlaylist, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                            uniqueId, intent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
            case ACTION_PLAY:
            case ACTION_PLAY_DOWNLOADED:
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop and pause act only when the service plays this playlist and the chosen row is
            // its current track.
            case ACTION_STOP_IF_PLAYING:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ACTION_PAUSE_IF_PLAYING:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of the playing playlist, playback seeks to 0. Any track with a
            // bound cache service has its cached size reset to 0, and in either case the rows are
            // redrawn.
            case ACTION_REWIND_IF_PLAYING:
                if (audioService != null && playlist != null) {
                    boolean rewind = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (rewind) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            rewind = true;
                        }
                    }
                    if (rewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the options menu. handled stays false for the two shuffle items, so
     * super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        String text;
        Intent intent;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.share:
                text = "";
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item, then the playlist's current item, then a sentence with the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeResolver.getAppName(this, sectionId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            // Saves the list position before asking the manager to rebuild the playlist, so the
            // scroll can be restored after refreshList.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102284_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static reachability helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the text colour goes to
     * applyToolbarColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Checks the submenu entries that match the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode besides ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem submenuItem =
	    			submenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
	    			    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem =  submenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is either pinned to the action bar with its icon or removed. The refresh
     * item is kept only when needRefreshAction is set; its reference lets the refresh animation
     * start here if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

    /**
     * Loads the ad again into the same content layout after the base class's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Left empty, so the base class's leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Disable for this activity.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.EltaLio.Audio102284.PlaylistManager.action.LOAD", null, this, Audio102284_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102284_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * All shuffle and repeat choices are stored in this one private preferences file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through setLastPlaylist before the SAVE intent goes out, so the
     * manager can read it when it handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102284.PlaylistManager.action.SAVE", null, this, Audio102284_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102284_playlist.json");
        Audio102284_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}

	/**
	 * loadSavedShuffleMode substitutes SEQUENTIAL when nothing is stored, so the playlist, service
	 * and default fallbacks are reached only when getModePreferences returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	/**
	 * Same order as resolveShuffleMode: the stored repeat mode (default OFF) wins over the
	 * playlist and the service.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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

	/**
	 * valueOf throws if the stored string is not the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
    		mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
    		    Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
    		mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
    		    Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Saves into the activity's own preferences the first fully visible row (0 when none is fully
	 * visible), the playlist's player state name and its current index. onPause and the refresh
	 * action call it.
	 */
	private void saveListState() {
		int itemId = RecyclerView.NO_POSITION;
		if (layoutManager != null) {
			itemId = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemId == RecyclerView.NO_POSITION) {
				// No fully visible item; fall back to the top of the list.
				itemId = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
	    		SharedPreferences.Editor editor = preferences.edit();
		    	if (editor != null) {
	    		    editor.putInt("listIndex", itemId);
	    		    // Save the playlist state.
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
	 * Scrolls back to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
	        int position = preferences.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(position);
	        }
		}
	}

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
		    MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

    /**
     * Also clears the deferred request, so a menu built later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
		    MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Dispatches control-bar clicks by view id. Play sends the current playlist index, or 0
     * without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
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
	 * Maps a RingtoneManager type to its label; any type other than ringtone, alarm or
	 * notification throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the no_track
	 * comparisons stay current.
	 */
	private void setTrackTitle(String value) {
    	statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only stops the blink when the time view is known, and always leaves that view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist carrying the name, source, modes and owner class is published
     * first through setLastPlaylist. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102284_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102284/playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102284_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102284_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102284_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102284_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102284_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102284_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

	/**
	 * Creates the adapter on first use, or points the existing adapter at the current playlist,
	 * then restores the scroll. With a bound service it then applies auto-play with the same rule
	 * as onServiceConnected; when no auto-play request exists it returns early.
	 */
	private void refreshList() {
    	if (recyclerView == null) {
    	    return;
    	}
    	PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102284);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An auto-play request starts a track only when the service is stopped, or
                    // paused on a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private static String buildEventName() {
    	String appName = "Audio";
    	return appName.toLowerCase() + "_event";
    }

    // Hands the given playlist to the service, keeping the current track position when the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, and unregisters all three receivers. The cached title view and seek bar are cleared
     * so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio102284_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A load or expansion result replaces the playlist with the
     * manager's copy, keeps the user's modes, syncs the service and refreshes the list. A missing
     * saved playlist triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// wasPlaying is true when the service has no playlist or holds this one; only then
            	// is the new playlist pushed into the service again below.
            	boolean wasPlaying = audioService != null;
                if (wasPlaying) {
                	wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The modes are resolved before the playlist is replaced, so the loaded playlist
                // takes the user's current modes rather than its stored ones.
                Playlist.RepeatMode lastRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = resolveShuffleMode();
                Playlist lastPlaylist = Audio102284_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // The loaded playlist is saved back to the playlist file right away.
                    savePlaylist();
                    if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved playlist could be loaded, so it is rebuilt from resources.
            	expandPlaylist();
            } else if ("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean wasPlaying = audioService != null;
                if (wasPlaying) {
                	wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode lastRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = resolveShuffleMode();
                Playlist lastPlaylist = Audio102284_PlaylistManager.getLastPlaylist();
            	if (lastPlaylist != null) {
            	    playlist = lastPlaylist;
            	    playlist.repeatMode = lastRepeatMode;
            	    playlist.shuffleMode = lastShuffleMode;
                    syncServicePlaylist(playlist);
	                refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
            	}
                // The expansion request already asked for a save, so this branch only ends the
                // refresh animation.
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102284.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stage = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (stage != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(stage);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable screen the ad is refreshed and the manager's status decides the
     * next step: EXPANDED expands again, SAVED loads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio102284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE so the service is created if needed, registers the
     * three broadcast receivers, and draws the control bar from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent playIntent = new Intent("com.EltaLio.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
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
        	IntentFilter filter = new IntentFilter("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	broadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }
        updateProgressUi();
    }

	/**
	 * Back from the write-settings screen: with access granted and a pending action, the flow
	 * continues to the storage step; otherwise the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case REQUEST_WRITE_PERMISSION_SETTINGS:
                if (canWriteSettings()) {
                    // We can set the ringtone with the selected track now
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M, apps did not need a runtime grant to write system settings, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Completes a storage request with the saved track index. Empty grant results count as denial,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the dialog strings, the pending fetch, the title and the refresh flags. The info
     * dialog's scroll offset is read from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts
     * as a phone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback. The
     * activity field must be set before execute, because doInBackground reads the playlist and
     * both services through it. The Boolean result is true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
    	Audio102284 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean cache = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean mobile = NetworkState.isConnected();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					AudioCacheService cacheService;
					// Only the service's own current item counts as the playing track; for another
					// playlist an empty item is used, so no row matches.
					boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int ii = 0; ii < itemCount && !isCancelled(); ii++) {
						AudioItem audioItem = activity.playlist.getItem(ii);
						if (audioItem == null) continue;
						String uri = audioItem.uri;
						boolean sameTrack = audioItem.matches(currentItem);
						cacheService = activity.audioCacheService;
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// A record flagged as downloaded loses the flag unless Wi-Fi is
							// reported and its file exists.
							if (cacheItem.downloaded) {
								if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									cache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								cache = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when a connection is reported;
							// playing or streaming marks left on tracks that are not current
							// become STOPPED.
							if (mobile && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !sameTrack)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								cache = true;
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (samePlaylist && sameTrack) {
							cacheService = null;
							CacheItem.CacheState newState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.STREAMING;
								} else {
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheService = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
							}
							if (cacheService != null) {
								cacheService.setItemStatus(uri, newState);
								cache = true;
							}
						}
					}
				} else {
	                // Without an audio service only the file checks run; playback states are left
	                // alone.
	                int itemCount = activity.playlist.size();
	                for (int ii = 0; ii < itemCount && !isCancelled(); ii++) {
	                    AudioItem audioItem = activity.playlist.getItem(ii);
	                    if (audioItem == null) continue;
	                    String uri = audioItem.uri;
	                    if (activity.audioCacheService.hasItem(uri)) {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
								    // The cached file has been moved or deleted.
								    activity.audioCacheService.setItemDownloaded(uri, false);
		                            cache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
								    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								cache = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return cache;
		}

		/**
		 * The rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}
}
