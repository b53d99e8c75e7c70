/*
 * Runs a music player screen: it builds or loads a list of tracks, shows it in a RecyclerView and
 * controls playback by sending intents to AudioService, which it also binds to read state. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so audioService, seekBar and the receivers are meant to
 * be used between those two calls. Playlist loads and expansions run in
 * Audio102663_PlaylistManager and return through PlaylistManagerReceiver, which adopts the
 * manager's last playlist and hands it to the service. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both the local and the service playlists, while context-menu
 * items set sounds, share, download, rewind, delete or show track info.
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
 * The activity is its own click listener for the transport buttons and its own adapter callback,
 * so PlaylistAdapter delivers row taps to onItemClick and row long-presses to
 * onCreateItemContextMenu, both of which work on playlist indices.
 */
public class Audio102663 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The request code used to request permissions to set the ringtone.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    /**
     * The request code used to request permissions to set the notification sound.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    /**
     * The request code used to request permissions to set the alarm sound.
     */
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * The request code used to request permission to write system settings.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * Key in the activity's own preferences (getPreferences, not getAppPreferences) for the first
     * fully visible list row; saveListPosition writes it and restoreListPosition reads it back,
     * defaulting to row 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Key in the app-wide audio preferences holding a ShuffleMode constant name; loadShuffleMode
     * turns it back into the enum with valueOf, so a stored value has to match a constant name
     * exactly.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Key for the current track index, written by saveListPosition together with the name of the
     * playlist's player state.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // One second, in milliseconds.
    private static final long UPDATE_DELAY = 1000L;
    /**
     * Maximum age handed to loadPlaylist: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. onCreate
     * passes 0 instead when the track info dialog was on screen before the activity was recreated.
     */
    private static final long DAY_IN_MILLISECONDS = 1000L * 60L * 60L * 24L;

    /**
     * The file the playlist is saved to.
     */
    private static final String PLAYLIST_FILENAME = "Audio102663_playlist.json";
    /**
     * The key used to identify the playlist.
     */
    private static final String PLAYLIST_KEY = "Audio102663/playlist_124";

    /**
     * Managed dialog id for the filled-in track info dialog; onCreateDialog builds it and
     * onPrepareDialog fills its views from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; its onPrepareDialog step starts the
     * lookup task, and removeDialog discards it after each lookup so the next showDialog builds
     * and prepares a new one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The context menu group of the track info item.
     */
    private static final int GROUP_TRACK_INFO = 6;

    private static boolean started = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * The request code for the pending set ringtone request.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index for the pending set ringtone request.
     */
    private int pendingTrackIndex = -1;
    /**
     * The index of the selected theme.
     */
    int themeId = -1;
    /**
     * The color of the toolbar.
     */
    private int toolbarColor;
    /**
     * If true, show a share action in the action bar.
     */
    private boolean showShareAction = true;
    /**
     * The text currently displayed in the track title control.
     */
    private String statusText;
    /**
     * The current audio service.
     */
    private AudioService audioService;
    /**
     * The AudioServiceReceiver instance currently registered to receive
     * notifications about the state of the audio service.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The local broadcast manager instance used to receive local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The SetRingtoneReceiver instance currently registered to receive
     * notifications about setting the ringtone.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The PlaylistManagerReceiver instance currently registered to receive
     * notifications about the processing playlist contents.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache service.
     */
    private AudioCacheService cacheService;
    /**
     * True if the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * A task used to synchronize the onscreen view with the status of items in
     * the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; it is saved across recreation,
     * restored in onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields feed the dialog's sections; onPrepareDialog hides a section whose text
     * is null or empty, and all six are written to and read from the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set when the context menu asks for info and cleared
     * when a result arrives or the lookup is cancelled; onSaveInstanceState parcels it, and
     * onCreate treats its presence as proof the info was on screen.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup running for the info dialog, kept so that cancelling the progress dialog or
     * destroying the activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastHtml to decide whether metadata must
     * be downloaded; it is saved in and restored from the bundle, and volatile makes a write by
     * one thread visible to readers on others.
     */
    volatile String lastHtml;

    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate loads through the manager or builds the list itself, and whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onCreate sets it false,
     * and onServiceConnected and refreshAdapter are the places that consume it.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action whose expanded action view shows progress; it is null before
     * onCreateOptionsMenu runs and whenever the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spin request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; onCreate sets it from
     * playlistExpandable and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list of tracks. onServiceConnected may replace it with the service's copy
     * and PlaylistManagerReceiver with the manager's result; most methods check it for null before
     * use.
     */
    private Playlist playlist;

    private CacheRequest playlistLoader;
    /**
     * The seek bar used to show the current track position.
     */
    private SeekBar seekBar;
    /**
     * The view displaying the elapsed time.
     */
    private TextView currentTimeView;
    /**
     * The view displaying the total time.
     */
    private TextView totalTimeView;
    /**
     * The view displaying the current track title.
     */
    private TextView trackTitleView;
    /**
     * The play button.
     */
    private ImageButton playButton;
    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing a second toast behind the first.
     */
    private Toast toast = null;

    /**
     * Tint for the player controls until applyToolbarTint replaces it from the toolbar theme or
     * the toolbar swatch; secondaryTintColor follows the same path.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * and onStart use it with bindRequested to decide whether a new bindService call is needed.
     */
    private boolean serviceBound = false;
    // True while a bind has been requested but the service is not yet connected.
    private boolean bindRequested = false;

    /**
     * Whether the context menu offers setting a track as the ringtone.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Whether the context menu offers setting a track as the notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * Whether the context menu offers setting a track as the alarm sound.
     */
    private boolean alarmAllowed = false;

    /**
     * Indicates whether the user is allowed to send the name of a
     * track to another app.
     */
    private boolean shareAllowed = true;

    /**
     * Whether the next blink step shows the elapsed time.
     */
    private boolean timeBlinkVisible = false;

    /**
     * A handler used to communicate with the main thread.
     */
    private final Handler handler = new Handler();

    // The display rotation at creation time.
    private int displayRotation = -1;

    /**
     * The track index of the playlist that should start playing on creation of
     * the activity.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the bound AudioService. The binder has to be a ServiceBinder, since it is cast
     * to one; the service instance is then taken from its serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, so they show the service's
            // state even when this screen has no playlist yet.
            updateControls();

            // A service paused on this same playlist makes the elapsed time blink, matching the
            // Paused branch of AudioServiceReceiver.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when it is the same playlist, so
                // rows show the service's current index and state; a different non-empty one is
                // left playing untouched. An empty or missing service playlist is replaced by the
                // activity's own.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover to the service in this class resets startPosition to 0
                        // and turns auto-play off before any explicit play intent is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent plays only if the service is
                // stopped, or paused on another playlist. Either way the request is consumed, so
                // it fires at most once. Example: launched with AutoPlayTrack 2 while the service
                // is paused on this same playlist, nothing plays and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs whether or not a playlist exists, so the shuffle and repeat indicators match
            // the stored modes after each connection.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService and bindRequested keep their
            // values.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance comes from the same ServiceBinder pattern as the audio
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file name is
            // passed to mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102663_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed time while blinking.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed time label; timeBlinkVisible holds the visibility to apply
        // next. Starting from false, the first tick hides the text, the second shows it, and so on
        // until stopTimeBlink forces it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself on the seek bar every UPDATE_DELAY ms only while the service
            // reports playing, so the chain ends by itself after a pause or stop; updateControls
            // posts it again. It does nothing once seekBar is nulled in onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no known position, so the label falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio102663.this.progressUpdater, UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Constructs a descriptive string that represents the specified audio item.
     *
     * @param audioItem The audio item described by the string.
     * @return The description.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from only the non-empty parts with commas between
        // them, then appends the uri for remote items. Example: title "Intro", artist "A", album
        // "B", no year gives "Intro (A, B)"; if remote, a space and the uri follow. Without a
        // title the bare uri is used, and the result is always passed as the argument of
        // R.string.listening_to.
        String description = "";

        // A null item leaves the description empty, which still goes through the listening_to
        // format at the end.
        if ((audioItem != null)) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                description = title;

                // The parentheses are added only if at least one of artist, album or year is
                // non-empty, so a title-only track produces no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";

                    if (haveArtist) {
                        description += artist;

                        if (haveAlbum) {
                            description += ", " + album;
                        }

                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description += album;

                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Only append the URL if there is one.
                if (audioItem.isRemote()) {
                    // The space separates the uri from the title part; the check is on length
                    // because the title branch can be entered only with a non-empty title.
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            }
            else {
                // Without a title the uri alone describes the track; a null or empty uri leaves
                // the description empty.
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as an Android sound once storage permission is granted.
     */
    private void requestSetSound(final int requestCode, final int trackIndex) {
        // Stores the request first so a rationale dialog or the system permission callback can
        // finish it later. If WRITE_EXTERNAL_STORAGE is already granted the sound is set at once
        // and the pending pair cleared; otherwise the request code doubles as the permission
        // request code, and onRequestPermissionsResult maps it back to a sound type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Inform the user why we need this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system reports a rationale should be shown, a dialog explains first; OK
                // sends the permission request with pendingRequestCode, while Cancel, any other
                // button or backing out clears the pending pair.
                String message;

                message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio102663.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // Send the request directly. No need to display a dialog.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }

            return;
        }

        // Request codes 1 to 3 map to ringtone, notification and alarm; any other code sets
        // nothing but still clears the pending state below.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSIONS:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings before setting a sound.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Used when Settings.System.canWrite is false. OK opens the system screen for managing
        // this package's write-settings permission with request code 50; onActivityResult then
        // rechecks and, if allowed, resumes through requestSetSound with the stored code and
        // index. Cancel or dismissal clears them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Loads the playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
        // as its age limit. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.EltaLio.Audio102663.PlaylistManager.action.LOAD", null, this,
                Audio102663_PlaylistManager.class);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a dialog describing the metadata for the specified track.
     *
     * @param item     The track being described.
     * @param metadata The metadata describing the track.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // No longer getting track info.
        trackInfoTask = null;
        // The Handler was created with the activity on its main looper, so the posted block runs
        // on the UI thread even when this method is called from a lookup task's callback.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request rebuilds it and runs its prepare step again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String line_separator = System.getProperty("line.separator");
                    String title;
                    String shout_cast_info_text = "";

                    // Missing or empty metadata shows only the item's title and no server section.
                    // Otherwise a non-empty song title is appended after a blank line, and online
                    // status, current and unique listeners, peak, maximum and bitrate each get a
                    // line of the server section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        title = item.title;
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            // Combine the title and description.
                            title = item.title + line_separator + line_separator + metadata.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        shout_cast_info_text = getString(
                                (metadata.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + line_separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + line_separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + line_separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + line_separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for streams; the description still comes from the playlist item.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shout_cast_info_text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Displaying the information.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator for the specified shuffle mode.
     *
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with the primary tint; SEQUENTIAL or any
        // other mode resets the drawable and uses the secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it when shuffle is turned on, then
     * to the service's playlist, then updates the icon, stores the mode name in preferences and
     * toasts a non-empty message. It works with either playlist missing, and the preference is
     * written even when both are.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist remotePlaylist = audioService.getPlaylist();

            if (remotePlaylist != null) {
                remotePlaylist.shuffleMode = shuffleMode;

                // Since the local playlist was shuffled just above, the hasSameOrder check keeps a
                // service playlist that already shares its order from being shuffled a second
                // time.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // If the playlist and remote playlist have the same tracks, the
                    // remote playlist is not reshuffled.
                    boolean isSamePlaylist = ((playlist != null) && (remotePlaylist.hasSameOrder(playlist)));

                    if (!isSamePlaylist) {
                        remotePlaylist.shuffle();
                    }
                }
            }
        }

        // Save the shuffle mode in the preferences.
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded; here the result is not checked.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator for the specified repeat mode.
     *
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK and ALL_TRACKS each get their own icon with the primary tint; OFF or any other
        // mode gets the plain repeat icon with the secondary tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != repeatIndicator) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is pushed to the service and to the local playlist separately, as they may be
     * different objects; icon, preference and optional toast then follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode in the preferences.
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message in a dialog prompting the user to grant a permission.
     *
     * @param message        The prompt describing the permission.
     * @param listener       The listener callback for the dialog buttons.
     * @param cancelListener The listener callback for the dialog if the user
     *                       cancels it.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument;
        // cancelListener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the play/pause buttons based on the specified player state.
     *
     * @param isPlaying True if the player is playing music; false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this screen's playlist; playing
        // another playlist still shows play. When both buttons are found, exactly one of them is
        // visible.
        boolean buttonsShowPaused = isPlaying && isPlayingPlaylist();

        // Each button is looked up once and cached in its field, so later calls skip findViewById.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Show the play button if the player is not currently playing.
            if (buttonsShowPaused) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Show the pause button only if the player is currently playing.
            if (buttonsShowPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file with the specified name exists.
     */
    private boolean cachedFileExists(String name) {
        // Resolves the name to a path through the cache service and checks the file system; with
        // no cache service, or a null or empty name, it returns false without touching the disk.
        return (cacheService != null) && (name != null) && (name.length() > 0)
                && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * Returns true if the specified URL differs from the last fetched page.
     */
    private boolean isDifferentFromLastHtml(String url) {
        // A null url counts as not different; a null lastHtml makes every non-null url different.
        return (url != null) && !url.equals(lastHtml);
    }

    /**
     * Hands the specified playlist to the audio service, keeping the current
     * track if the service is playing the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that holds the same tracks as newPlaylist, the
        // service's current track is carried over to newPlaylist and the service's player state
        // copied onto it before the handover. A service playlist unrelated to newPlaylist causes
        // an early return, leaving the service untouched. With no service playlist, newPlaylist is
        // simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service already holds a playlist equal to the activity's current one, the
                // index mapping is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when it is set and points at the
                    // item actually playing. Example: index 3, but item 3 is not the current item;
                    // the current item is then looked up in newPlaylist, by item and then by uri,
                    // and if found at 5 that becomes current.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 from failed lookups fails isValidIndex, so newPlaylist keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // The handover happens even when the service had no playlist, and startPosition is
            // reset so the service does not resume at an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to change a mode silently, as
     * the options menu does.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Reuse the existing toast so that a new message replaces the old one.
            if (toast == null) {
                // The toast is created with empty text once and has its text replaced on each
                // call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the primary tint, -1 meaning no swatch color so the text color of the toolbar theme
     * attribute is used, and keeps the previous tint if that attribute is missing. It then
     * recolors play, pause, prev, next, the title and both time labels with the primary tint, and
     * the shuffle and repeat indicators with the secondary tint, whatever their modes are.
     */
    private void applyToolbarTint(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            tintColor = swatchTitleColor;
        }

        // The secondary tint falls back to the primary tint when no toolbar theme attribute
        // resolves.
        secondaryTintColor = tintColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId),
                    tintColor);
        }

        ImageView image_view = (ImageView) findViewById(R.id.play);

        if (image_view != null) {
            image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.pause);

        if (image_view != null) {
            image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView) findViewById(R.id.track_title);

        if (text_view != null) {
            text_view.setTextColor(tintColor);
        }

        text_view = (TextView) findViewById(R.id.time_current);

        if (text_view != null) {
            text_view.setTextColor(tintColor);
        }

        image_view = (ImageView) findViewById(R.id.prev);

        if (image_view != null) {
            image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.next);

        if (image_view != null) {
            image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image_view != null) {
            image_view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.indicator_repeat);

        if (image_view != null) {
            image_view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        text_view = (TextView) findViewById(R.id.time_total);

        if (text_view != null) {
            text_view.setTextColor(tintColor);
        }
    }

    /**
     * Sets the specified audio item as an Android sound.
     *
     * @param trackIndex   The track index of the audio item to set.
     * @param ringtoneType The type of sound to set.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for the ringtone type a device with a phone; a failure shows a long
        // toast and stops. On success SetRingtoneService gets the item, the playlist folder and
        // the type, and reports through SetRingtoneReceiver's broadcasts.
        if (isStorageMounted()) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone; only the ringtone
                    // type needs one.
                    if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Broadcast notifications are received in SetRingtoneReceiver.
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the track's duration.
     *
     * @param timeStr A string representing the track's duration.
     */
    private void setTotalTime(String timeStr) {
        // The label is looked up on first use and cached until onStop clears the view references.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Plays the track at the specified index.
     *
     * @param trackIndex The zero-based index of the track to play.
     */
    private void playTrack(int trackIndex) {
        // Moves the playlist's current index first, then reads the item from the adapter rather
        // than the playlist. Nothing is sent unless both the item and the service exist, so a call
        // before the service connects only moves the index.
        if (playlist != null) {
            // Update the current track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play intent goes to the service's own class with its play action and the index.
            // Starting the service as well as binding it keeps it running after onStop unbinds,
            // since a service that is only bound is destroyed when its last client unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look the track title view up again on the next update.
            trackTitleView = null;

            // If the connection is not bound, the same intent is used to bind again and controls
            // refresh in onServiceConnected; otherwise they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Displays the elapsed time.
     *
     * @param timeStr A string representing the current time.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Returns the analytics event name.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Lower-casing the fixed category "Audio" yields "audio_event".
        String category = "Audio";

        return category.toLowerCase() + "_event";
    }

    /**
     * Returns a readable name for the sound type.
     *
     * @param ringtoneType The ringtone type.
     * @return The name.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;

        // Any type other than RingtoneManager's alarm, notification or ringtone constants throws
        // IllegalArgumentException; the callers in this class pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * Displays the specified text in the track title view.
     *
     * @param title The text to display in the track title view.
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the requested text even when the view is missing, so
        // onSaveInstanceState and the no_track comparisons elsewhere see what should be shown.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist() {
        // Stores a playlist built from the name, source, current modes and owner class as the
        // manager's last playlist, then asks the manager to expand the four track resource arrays
        // and save the result to the JSON file. The finished list returns through the
        // PLAYLIST_EXPANDED broadcast, and the spinner runs until that broadcast or an
        // ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.EltaLio.Audio102663.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio102663_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template travels through the manager's static last-playlist slot, while the intent
        // carries only resource ids and the file name.
        Audio102663_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102663_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102663_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102663_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102663_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the adapter used by the recycler view.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, then restores the
        // saved scroll position. Pending auto-play is handled afterwards, but only once the
        // service is known; before that, onServiceConnected handles it.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102663));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position is restored after the adapter has its data, so scrollToPosition has rows to
        // reach.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // In refreshAdapter, auto-play happens only while the service is stopped, or
                // paused on a different playlist. A track already playing from this playlist is
                // never restarted by a refresh.
                boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlayingSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Both branches use the same rule, so a refresh never restarts a track that the
                // service is playing from this playlist.
                boolean isPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isPlayingSamePlaylist))) {
                    playTrack(0);
                }
            }
            else {
                // With no request pending nothing else happens; otherwise execution falls through
                // and clears autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences holding the playback modes.
     */
    private android.content.SharedPreferences getAppPreferences() {
        // A named file shared by every screen that uses this name, so shuffle and repeat modes
        // carry between them; the list position uses getPreferences, which is private to this
        // activity.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode from the user preferences, the playlist or
     * the audio service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because loadRepeatMode returns the stored or default name whenever preferences exist,
        // the playlist, service and OFF fallbacks are reached only when getAppPreferences returns
        // null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the current shuffle mode from the user preferences, the playlist or
     * the audio service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with getRepeatMode, the playlist, service and SEQUENTIAL fallbacks are reached only
        // when getAppPreferences returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Loads the repeat mode from the user preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        String defaultMode = Playlist.RepeatMode.OFF.name();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            // With nothing stored the default is OFF; a stored name that matches no RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, defaultMode));
        }

        return repeatMode;
    }

    /**
     * Loads the shuffle mode from the user preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        Playlist.ShuffleMode shuffleMode = null;

        if (settings != null) {
            // With nothing stored the default is SEQUENTIAL; a stored name that matches no
            // ShuffleMode constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, defaultMode));
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to row 0 when no position was saved.
            int position = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a fully visible row is recorded, so a partly scrolled-off top row is skipped in
            // favour of the next one.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible, so the top is saved instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);

                    // Player state and current index are saved only when a playlist exists; the
                    // list row is saved regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is playing the same playlist as this
     * activity.
     *
     * @return True if the audio service is playing the same playlist; false otherwise.
     */
    private boolean isPlayingPlaylist() {
        // Uses isSamePlaylist rather than object identity, so a service holding a separately built
        // copy of this playlist still counts as playing it.
        return ((audioService != null) && (playlist != null))
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true if the app may write system settings, which is needed to set
     * a sound on Marshmallow and higher.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the answer there is
        // true.
        boolean value = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this)
                : true;
        return value;
    }

    /**
     * Checks whether or not the device has a phone.
     *
     * @return True if there is a phone; otherwise, false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;

        // Without a TelephonyManager the device counts as having a phone, so the ringtone option
        // stays available.
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Checks whether or not the external storage is available.
     *
     * @return True the external storage is available; otherwise, false.
     */
    private static boolean isStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage makes setAsRingtone
        // refuse.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts the refresh progress menu item animation.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; the deferred flag is
        // cleared once applied so onCreateOptionsMenu does not start it a second time.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item has been created.
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a deferred request, so a spin asked for before the menu existed is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Updates all of the controls.
     */
    private void updateControls() {
        // Looks the seek bar up again on each call, so it works after onStop nulls it. When the
        // service plays this screen's playlist it enables seeking, fills both time labels, posts
        // the one-second updater while playing and installs the seek listener; otherwise each
        // control goes to its idle state, the blink stops and the list redraws.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled but at 0, and the labels keep their
                // previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only if none is shown yet or it still reads
                    // no_track, so a message set by the ERROR broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText
                                    .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String posString = "0:00";

                    // Both position and duration use -1 for unknown, which is displayed as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        posString = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(posString);

                    int duration = audioService.getDuration();
                    String durString = "0:00";

                    if (duration != -1) {
                        durString = TimeFormatter.format(duration);
                    }

                    setTotalTime(durString);

                    // Schedule updates once every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_DELAY);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to the user dragging the seek bar.
                        if (fromUser && (audioService != null)) {
                            // User drags seek the service only while it plays this playlist; the
                            // elapsed label follows the thumb either way. Programmatic progress
                            // updates are ignored through the fromUser check.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
            else {
                // In the idle state the recycler's adapter is redrawn too, so row state icons stop
                // showing playback.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Saves the current playlist using the PlaylistManager.
    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself is placed in the manager's
        // static last-playlist slot just before the service is started.
        Intent intent = new Intent("com.EltaLio.Audio102663.PlaylistManager.action.SAVE", null, this,
                Audio102663_PlaylistManager.class);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio102663_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the shuffle and repeat indicators from the current modes.
     */
    private void updateModeIndicators() {
        // Modes are read through getShuffleMode and getRepeatMode, so the icons follow the stored
        // preferences rather than the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts blinking the elapsed time.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops blinking the elapsed time and shows it.
     */
    private void stopTimeBlink() {
        // Stopping also forces the label visible, since the blinker may have left it hidden
        // mid-cycle; nothing happens if the label was never looked up.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the user selects a track in the list.
     *
     * @param trackIndex The zero-based index of the corresponding track.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Menu items carry the track index as their item id and the action as their group id,
        // which is how onContextItemSelected decodes them: group 6 is track info, 1 to 3 the sound
        // types and 4 share. Each option appears only when its allowed flag is set, and the
        // ringtone option also needs a phone.
        if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // A null item still gets a generic header and the other options, but no track info
            // entry.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                int titleId = R.string.audio_context_menu_title;

                menu.setHeaderTitle(titleId);
            }

            if ((this.ringtoneAllowed) && (hasPhone())) {
                menu.add(REQUEST_RINGTONE_PERMISSIONS, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(REQUEST_ALARM_PERMISSIONS, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102663_activity_title);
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
     * Gets the class names of the activities that lead to this activity.
     *
     * @return An array of the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes entirely from the static checker, asked with this activity and the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if the activity has a toolbar.
     *
     * @return True if the activity has a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; with permission granted and a request
        // pending, the flow resumes through requestSetSound, which may in turn ask for storage
        // permission. A refusal clears the pending pair.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this screen's playlist to the service first, replacing whatever the
            // service was playing, and starts the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop send the service's own actions and need a connected service;
                // without one the tap does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise they move the local current index and redraw, so a following Play
                // starts from there. Without a playlist a long toast explains.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    // This changes the current track index.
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    // This changes the current track index.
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
                // Shuffle flips between the two modes as read from preferences, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles ONE_TRACK to ALL_TRACKS to OFF and back to ONE_TRACK, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem in_item) {
        // The item id holds the track index set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int trackIndex = in_item.getItemId();

        if (trackIndex != -1) {
            int groupId = in_item.getGroupId();

            // Group 6 is tested before the switch, so the info request never reaches the action
            // cases below.
            if (groupId != GROUP_TRACK_INFO) {
                Intent intent = null;

                switch (groupId) {
                    // Each sound item takes the write-settings route when system settings cannot
                    // be written and the storage-permission route otherwise. The allowed flag is
                    // checked again here, so a menu built earlier cannot set a sound once the flag
                    // is false.
                    case REQUEST_RINGTONE_PERMISSIONS:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                            }
                            else {
                                requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                            }
                        }

                        break;

                    case REQUEST_NOTIFICATION_PERMISSIONS:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                            }
                            else {
                                requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                            }
                        }

                        break;

                    case REQUEST_ALARM_PERMISSIONS:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(REQUEST_ALARM_PERMISSIONS, trackIndex);
                            }
                            else {
                                requestWriteSettings(REQUEST_ALARM_PERMISSIONS, trackIndex);
                            }
                        }

                        break;

                    // Share sends describeTrack's text as plain text; an empty description is
                    // replaced by the listening_to text for the app name of the resolved theme. A
                    // missing playlist or item shows a toast instead of starting the chooser.
                    case 4:
                        if (shareAllowed) {
                            AudioItem audioItem = null;
                            int errorStringId = -1;

                            if (playlist != null) {
                                audioItem = playlist.getItem(trackIndex);

                                if (audioItem != null) {
                                    String description = describeTrack(audioItem);

                                    if (description.length() == 0) {
                                        int stringId = R.string.listening_to;
                                        String themeName = ThemeResolver.getAppName(this, themeId);

                                        description = getString(stringId, themeName);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                }
                                else {
                                    errorStringId = R.string.error_could_not_get_selected_item;
                                }
                            }
                            else {
                                errorStringId = R.string.error_no_playlist;
                            }

                            // Display an error message if necessary.
                            if (errorStringId != -1) {
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;

                    // Download and play: builds a pending play intent carrying the index, player
                    // type, playlist id, manager prefix, title and a pending intent that loads the
                    // saved playlist file, then hands it to the cache download. Without a bound
                    // cache service the same request is sent as an intent with AUTOPLAY true.
                    case 11: {
                        // Download the track and play it when the download is done.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh IdGenerator request code,
                                // because with flags 0 the system returns an existing matching
                                // PendingIntent unchanged, which would keep earlier extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null,
                                        this, AudioService.class);

                                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio102663_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio102663_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent(
                                                "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    // Download only: through the bound cache service when there is one, otherwise
                    // by an intent with AUTOPLAY false. Live streams and items that are not
                    // downloadable are skipped.
                    case 12: {
                        // Download the track.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    // Cancelling a download needs the bound cache service; without one nothing
                    // happens.
                    case 13: {
                        // Cancel the download.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    }

                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so other rows cannot interrupt playback.
                    case 16:
                        // Pause the track if it is the one playing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }

                        break;

                    case 17:
                        // Stop the track if it is the one playing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }

                        break;

                    // Rewind: the playing track is sought to 0 and its stored cache position
                    // reset; any other track only has its stored position reset, which needs the
                    // cache service. The list redraws only if something was reset.
                    case 18:
                        // Rewind the track to its start.
                        if ((audioService != null) && (playlist != null)) {
                            boolean refresh = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                }

                                refresh = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }

                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;

                    // Delete the downloaded copy through the bound cache service, or by a DELETE
                    // intent when none is bound.
                    case 19: {
                        // Delete the downloaded file.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.EltaLio.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.EltaLio.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                }
                                else {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    default:
                        return super.onContextItemSelected(in_item);
                }
            }
            else if (playlist != null) {
                // The info request stores the item and opens the progress dialog; that dialog's
                // onPrepareDialog starts the lookup.
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // Handled groups return true even when their preconditions failed and nothing
            // happened.
            return true;
        }

        return super.onContextItemSelected(in_item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart and onStop to register and unregister
        // the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102663_activity_title);
        // The controls stub is inflated before any button is looked up, since the buttons live in
        // the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean wasShowingTrackInfo = false;

        // State restored here feeds the dialogs: a pending info item counts as info having been on
        // screen, which later forces a fresh playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored through setTrackTitle so statusText matches the view before
            // updateControls compares it with no_track.
            String savedStatusText = savedInstanceState.getString("StatusText");

            if (savedStatusText != null) {
                setTrackTitle(savedStatusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // An AutoPlayTrack extra of -1 or none means no auto-play; otherwise the index waits
            // until both the service and the playlist exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not loading, an expandable playlist is loaded through it and arrives
        // by broadcast, while a fixed one is built at once from the four resource arrays and
        // shown. If a load is already running, only a fresh start recomputes the expandable flag,
        // and the spinner resumes if the manager is expanding.
        if (!Audio102663_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102663_track_types,
                    R.array.Audio102663_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero as the maximum age rejects any saved copy whenever info was on screen
                // before recreation.
                loadPlaylist(wasShowingTrackInfo ? 0 : DAY_IN_MILLISECONDS);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = PLAYLIST_KEY;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio102663_track_files,
                        R.array.Audio102663_track_titles,
                        R.array.Audio102663_track_descriptions,
                        R.array.Audio102663_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102663_track_types,
                        R.array.Audio102663_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio102663_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Apply the default tint colors.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int in_dialog_id) {
        Dialog dialog;

        // Managed dialogs: the info dialog is built once and reused, with onPrepareDialog
        // refilling it before each showing; the progress dialog is removed after each lookup, so
        // it is rebuilt and its prepare step starts a new task.
        switch (in_dialog_id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so the
                                // dialog is not reopened after the next recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress_dialog = new ProgressDialog(this);

                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));

                progress_dialog.setIndeterminate(true);

                // Cancelling cancels the running lookup, forgets the pending item and removes the
                // dialog so it is built afresh next time; with no task set, the dialog is only
                // dismissed.
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(in_dialog_id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled, otherwise removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {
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

        // The refresh item is kept only when needRefreshAction is set; a spin requested earlier
        // starts now that the item exists. Without it refreshMenuItem is nulled so the spinner
        // methods leave the menu alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops references; timeBlinker is stopped so no further
        // ticks touch the label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;

        // Repeat items need a playlist to count as handled; shuffle items apply even without one
        // but leave handled false, so the superclass is asked as well.
        switch (itemId) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the list position first, then re-expands the playlist from the
            // resource arrays and starts the spinner.
            case R.id.refresh:
                handled = true;

                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.share: {
                String message = "";

                // If a track is loaded, share it. Otherwise, share the selected track.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    // The service's now-playing text is used unless it is empty or equals
                    // no_track; a remote current item adds its uri. Example: text "X" and a remote
                    // uri U give the listening_to text for "X", a space, then U.
                    if ((title != null) && (title.length() > 0)) {
                        String defaultTitle = getString(R.string.no_track);

                        if (!title.equals(defaultTitle)) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a loaded service track, the playlist's current item is described
                    // instead; a current index of -1 skips this.
                    AudioItem audioItem = playlist.getCurrentItem();

                    message = describeTrack(audioItem);
                }

                // If nothing could be described, the app name for the resolved theme fills the
                // listening_to message.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }

            break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position.
        saveListPosition();
        // Cleared on each pause, so it reads true only between
        // onRetainCustomNonConfigurationInstance and the next onPause.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int in_dialog_id, Dialog dialog) {
        super.onPrepareDialog(in_dialog_id, dialog);

        // For the info dialog, each of the five sections (artist, album, year, server info,
        // description) shows its heading, divider line and text only when its text is non-empty;
        // the title always shows, falling back to track_has_no_title.
        if (in_dialog_id == DIALOG_TRACK_INFO) {

            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text_view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text_view != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text_view.setText(trackInfoTitle);
                    }
                    else {
                        text_view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);

                text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }

                    if (text_view != null) {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }

                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);

                text_view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }

                    if (text_view != null) {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }

                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);

                text_view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }

                    if (text_view != null) {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }

                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                // Text for shoutcast metadata.
                View shoutcast_info_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_info_line = trackInfoView.findViewById(R.id.shoutcast_line);

                text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_info_heading != null) {
                        shoutcast_info_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_info_line != null) {
                        shoutcast_info_line.setVisibility(View.VISIBLE);
                    }

                    if (text_view != null) {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_info_heading != null) {
                        shoutcast_info_heading.setVisibility(View.GONE);
                    }

                    if (shoutcast_info_line != null) {
                        shoutcast_info_line.setVisibility(View.GONE);
                    }

                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);

                text_view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (text_view != null) {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // has measured its content; scrolling earlier would find nothing to
                            // scroll.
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
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (in_dialog_id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog the lookup depends on the item: live streams download
            // metadata only when their uri differs from lastHtml and otherwise show empty info at
            // once; asset tracks read tags from the packaged file; other tracks read them from
            // their uri.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;

                        Downloader downloader = new Downloader(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }
                        });

                        // The task is recorded before it runs so the dialog's cancel listener and
                        // onDestroy can cancel it.
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = pendingItem;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {

                        // The listener clears the lookup state and removes the progress dialog
                        // before opening the info dialog, so a second request starts clean.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Task results win over the playlist item's own fields; a null result
                        // falls back to the item's title, album, artist and year.
                        trackInfoTitle = info != null ? info.getSongTitle() : pendingItem.title;
                        trackInfoAlbum = info != null ? info.album : pendingItem.album;
                        trackInfoArtist = info != null ? info.artist : pendingItem.artist;
                        trackInfoYear = info != null ? info.year : pendingItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset paths get the playlist folder in front when one is set. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens the
                // uri as is.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String originalPath = pendingItem.uri;
                        String trackFolder = (playlist != null) ? playlist.folder : null;
                        String fileSpec = ((trackFolder != null) && (!"".equals(trackFolder)))
                                ? trackFolder + "/" + originalPath : originalPath;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileSpec)});
                        return;
                    }
                    catch (IOException err) {
                        // An asset that cannot be opened still ends in an info dialog built from
                        // the item alone, posted so it runs after this prepare call returns.
                        err.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(pendingItem, TrackMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);

                trackInfoTask = task;
                task.execute(new String[]{pendingItem.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next turn of the main loop instead of inside its own prepare step.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items matching the current shuffle and repeat modes each time the
        // menu is prepared, so changes made with the indicator buttons show up.
        MenuItem optionItem = menu.findItem(R.id.shuffle_mode);

        if (optionItem != null) {
            SubMenu optionSubMenu = optionItem.getSubMenu();

            if (optionSubMenu != null) {
                int resultId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        resultId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        resultId = R.id.shuffle_mode_on;
                }

                MenuItem resultItem = optionSubMenu.findItem(resultId);

                if (resultItem != null) {
                    resultItem.setChecked(true);
                }
            }
        }

        optionItem = menu.findItem(R.id.repeat_mode);

        if (optionItem != null) {
            SubMenu optionSubMenu = optionItem.getSubMenu();

            if (optionSubMenu != null) {
                int resultId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Check the item matching the repeat mode.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resultId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resultId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resultId = R.id.repeat_mode_off;
                }

                MenuItem resultItem = optionSubMenu.findItem(resultId);

                if (resultItem != null) {
                    resultItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type, and only the first grant result is checked. The
        // pending pair is cleared afterwards whatever the outcome, including codes passed on to
        // the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back on an expandable playlist: if the manager's status is EXPANDED the list is expanded
        // again, if SAVED it is reloaded accepting a file up to a day old; other statuses keep the
        // current list.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio102663_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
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
        // Set while the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is parcelled only while a lookup is running, which is what lets
        // onCreate tell that info was being fetched.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView only while the dialog is
        // shown; otherwise no offset is saved and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate rebuild the menu state without recomputing them from the
        // resource arrays.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save text being shown in the track title.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting; onStop resets it
        // after unbinding a bound service.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so a start and stop pair registers it once.
        if (audioReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");

            playlistFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.EltaLio.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playlistFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.EltaLio.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.EltaLio.Audio102663.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Controls refresh with whatever service reference remains; onServiceConnected refreshes
        // them again after binding.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Don't request another save while the playlist is already being saved.
            boolean saving = Audio102663_PlaylistManager.isSaving(this);

            if (!saving) {
                savePlaylist();
            }
        }

        // Any running cache sync is cancelled; its loops check isCancelled between tracks and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a bound connection is unbound, since unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached view references are dropped so later lookups fetch them again, and the spinner is
        // stopped while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryTextColor) {
        // A primary color of -1 leaves the controls bar background as it is; the text color is
        // passed through, where -1 again selects the theme tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(secondaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives notifications about setting a track as a sound.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's last
     * playlist with the preference modes, sync it into the service and redraw; LOADED also saves
     * it again and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it records whether the service was on
                // the old list or had none; in that case the new list is handed to the service
                // below even when syncServicePlaylist returned early.
                boolean isSamePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null last playlist leaves the current list, service and controls unchanged.
                Playlist lastPlaylist = Audio102663_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the list back with the current modes
                    // applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && (isPlayingPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that found no usable saved file is answered by expanding from the
                // resource arrays, which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio102663_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.EltaLio.Audio102663.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do when the playlist was saved.
            }
            else if ("com.EltaLio.Audio102663.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes anything here.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

                    switch (statusCode) {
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver that handles broadcasts from the AudioService about its
     * playback state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                switch (state) {
                    // Playing runs a full updateControls, which also restarts the progress
                    // updater, and stops the blink.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        break;

                    // Preparing shows the new title and the pause button, and resets the bar and
                    // label while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar, label and buttons; the title becomes empty unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list redraws after each state change so the rows' state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped is blanked unless the title already reads no_track, matching the Stopped
                // handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Clear the title once the player has stopped.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and updateControls keeps it because it
                // replaces only a null or no_track title.
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A task that synchronizes the cache state of the playlist items with the
     * cached files and the player.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, String, Boolean> {
        /**
         * Read throughout doInBackground and onPostExecute, so it has to be set before execute is
         * called.
         */
        Audio102663 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist in the background and reconciles each track's cache record with the
         * files on disk and with the player, returning true when a record changed so onPostExecute
         * redraws the list. Nothing happens without a playlist or a cache service.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean anyItemModified = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // A file counts as cached only when onWifi is also true, so off Wi-Fi each pinned
                // record is unflagged and each DOWNLOADED record drops to NONE.
                boolean onWifi = NetworkState.isWifi();
                boolean onNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, matching uses AudioItem.empty(),
                    // and isPlayingPlaylist being false keeps the status branch below from
                    // running.
                    AudioItem audioItem = (isPlayingPlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int trackIndex = 0; ((trackIndex < playlistSize) && (!isCancelled())); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);

                        if (track != null) {
                            String audioUrl = track.uri;
                            boolean isCurrentTrack = (track.matches(audioItem));

                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cachedItem = activity.cacheService.getItem(audioUrl);

                                // Make sure downloaded items are still there.
                                if (cachedItem.downloaded) {
                                    boolean isCached = (onWifi) && (activity.cachedFileExists(cachedItem.fileName));

                                    if (!isCached) {
                                        activity.cacheService.setItemDownloaded(audioUrl, false);
                                        anyItemModified = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (onWifi) && (activity.cachedFileExists(cachedItem.fileName));

                                    if (isCached) {
                                        activity.cacheService.setItemDownloaded(audioUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }

                                    anyItemModified = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;

                                // Queued items restart their download once any network is up,
                                // skipping live streams and items that cannot be downloaded; this
                                // is not counted as a change.
                                if ((cacheState == CacheItem.CacheState.QUEUED) && (onNetwork)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!isPlayingPlaylist) || (!isCurrentTrack))) {
                                    // The item is no longer active so it is marked as stopped.
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    anyItemModified = true;
                                }
                            }

                            AudioCacheService cache;
                            CacheItem.CacheState state;

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED when it is paused; these writes
                            // count as changes, so the list redraws on each pass during playback.
                            if ((isPlayingPlaylist) && (isCurrentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = (activity.audioService.isStreaming());

                                    if (isStreaming) {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    cache.setItemStatus(audioUrl, state);
                                    anyItemModified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    anyItemModified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded checks run; play states are left as
                    // they are.
                    int playlistSize = activity.playlist.size();

                    for (int trackIndex = 0; ((trackIndex < playlistSize) && (!isCancelled())); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);

                        if (track != null) {
                            String audioUrl = track.uri;

                            if (!activity.cacheService.hasItem(audioUrl)) {
                                continue;
                            }

                            CacheItem cachedItem = activity.cacheService.getItem(audioUrl);
                            // Pinned means the record's downloaded flag was set before this pass;
                            // the state check below only runs for records that were not pinned.
                            boolean wasPinned = cachedItem.downloaded;
                            boolean isDownloadedInCache = (cachedItem.state == CacheItem.CacheState.DOWNLOADED);

                            // Make sure downloaded items are still there.
                            if (wasPinned) {
                                boolean isCached = (onWifi) && (activity.cachedFileExists(cachedItem.fileName));

                                if (!isCached) {
                                    activity.cacheService.setItemDownloaded(audioUrl, false);
                                    anyItemModified = true;
                                }
                            }
                            else if (isDownloadedInCache) {
                                boolean isCached = (onWifi) && (activity.cachedFileExists(cachedItem.fileName));

                                if (isCached) {
                                    activity.cacheService.setItemDownloaded(audioUrl, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }

                                anyItemModified = true;
                            }
                        }
                    }
                }
            }

            return anyItemModified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Refresh the list if something changed in the cache.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
