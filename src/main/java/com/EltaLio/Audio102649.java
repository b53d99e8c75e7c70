/*
 * Shows one playlist of audio tracks with player controls and drives playback through a bound
 * AudioService. Button taps and context-menu choices become intents sent to that service, and
 * local broadcasts from it update the seek bar, title, buttons and list rows. When the playlist
 * can grow, a separate playlist manager service loads, expands and saves it to a file, and its
 * broadcasts hand the result back through static getters and setters. Shuffle and repeat modes
 * live in shared preferences and override what the playlist or service holds. onStart binds the
 * service and registers the receivers, and onStop unbinds, unregisters and saves, so
 * service-dependent code must tolerate a null audioService.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the playlist rows, so list interaction and the control bar both end up in this activity.
 */
public class Audio102649 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared-preferences file holding only the shuffle and repeat modes; the list scroll position
     * goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.EltaLio.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Playlist file the manager service loads from, expands into and saves to; the same name is
     * passed to every load, expand and save intent so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio102649_playlist.json";
    /**
     * Cache file the cache service is told to use as soon as it connects, before the older
     * per-activity cache file is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String EVENT_NAME = "Audio";
    /**
     * 1000 * 60 * 60 is computed as an int (3,600,000) and then widened by the 24L factor, giving
     * 86,400,000 ms; it is the maximum age passed when loading the saved playlist file.
     */
    private static final long EXPIRE_INTERVAL_MILLISECONDS = 1000 * 60 * 60 * 24L;  // 1 day
    /**
     * Keys under which the track-info dialog contents, its scroll offset, the in-progress info
     * item and the refresh flags survive activity recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_CAN_BE_EXPANDED = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog; they
     * share no namespace with the request codes below even where the numbers match.
     */
    final private static int TRACK_INFO_DIALOG = 2;
    final private static int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on this code.
     */
    final private static int REQUEST_CODE_SET_WRITE_SETTINGS = 50;
    /**
     * These three codes serve three roles: permission request code, menu group id for the matching
     * context-menu entry, and the switch key that picks the RingtoneManager sound type.
     */
    final private static int REQUEST_CODE_SET_RINGTONE = 1;
    final private static int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    final private static int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Context-menu group ids for share and track info; every context-menu item uses the track
     * position as its item id, so the group id picks the action and the item id picks the track.
     */
    final private static int MENU_GROUP_SHARE = 4;
    final private static int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Static, so all instances of this activity share one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart does not issue a second bindService while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Reacts to the playback service binding: adopts or hands over the playlist, applies any
     * pending auto-play and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the reference may be empty,
            // which is why later steps check audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                // If the service is paused on this same playlist when the activity attaches, the
                // elapsed-time label starts blinking, matching what a Paused broadcast would do.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds the same playlist, the activity switches to the
                // service's object so both sides share one instance and its current index; the
                // adapter is pointed at it too.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // list without starting playback, since auto-play is turned off and the start
                    // position reset.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play track from the launch intent plays only if the service is stopped,
                // or paused on a different playlist; for example AutoPlayTrack 3 while the service
                // already plays this list leaves playback alone, and either way the request is
                // used up by resetting it to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons reflect the resolved modes, where a saved preference takes priority over the
            // playlist and service values.
            updateShuffleIcon(getResolvedShuffleMode());
            updateRepeatIcon(getResolvedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the download cache service; nothing in the shown code binds it, so the cache
     * branches below that call cacheService directly are reached only when this connection has
     * delivered a service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file must be selected first so that the merge adds the older per-activity
            // entries into it and then deletes that older file.
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio102649_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog state, filled by setTrackInfo, saved and restored with the instance state,
     * and read by onPrepareDialog when the dialog is built again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live-stream URI to skip a repeated lookup of the same
     * source; it is restored from saved state along with the other info fields.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and consumed by onServiceConnected and refreshTrackList, where it
     * triggers playing the first track.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh progress indicator was requested before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest adLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeId = -1;
    /**
     * Carry a set-sound request across the permission dialogs, settings screen and permission
     * callback; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Starting colors for the icons; applyColorTheme replaces both in onCreate and again when a
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once acted on so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the elapsed-time label between visible and invisible; it runs while
     * playback is paused, and stopBlinking halts it and leaves the label visible.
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
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * only while the service reports playing, so pausing or stopping ends the loop after one more
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows as 0:00.
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track, used as share text. With title "Song", artist
     * "A" and year "1999" it yields "Song (A, 1999)", followed by a space and the URI when the
     * item is remote; with no title only the URI is used; with a null item the format gets an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parenthesised details join present parts with ", " in the order artist, album,
                // year; a missing artist starts the list with album, and year alone stands by
                // itself.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                boolean hasURL = item.isRemote();
                if (hasURL) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI is used even for local items, unlike the titled case,
                // which adds it only for remote ones.
                String itemURL = item.uri;
                if (itemURL != null && itemURL.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm once external-storage write access is held.
     * The code and track are stored first, because the rationale dialog, the system permission
     * prompt and onRequestPermissionsResult all finish the request asynchronously from those
     * fields; if access is already held it runs at once and clears them.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio102649.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // The same listener handles the negative button, so any answer other
                            // than OK drops the pending request.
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
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: run immediately.
            switch (requestCode) {
                case REQUEST_CODE_SET_ALARM:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called on return from the system write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; on success the stored request moves on to the
     * storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop go to the service as start intents,
     * while previous and next either ask the service to skip or, when it is playing another
     * playlist, only move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The whole playlist is handed to the service before the play intent, which
                    // carries the current index (0 without a playlist) and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                // Skipping goes through the service only when it holds this playlist; otherwise
                // playing a different list would be disturbed, so only the local selection
                // changes.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; the resolved mode is used so the saved
                // preference decides the starting point.
                Playlist.ShuffleMode currentMode = getResolvedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode currentMode = getResolvedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(REQUEST_CODE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(REQUEST_CODE_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(REQUEST_CODE_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index. An item
     * id of -1 goes to the base class; any handled group returns true even when its action did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int menuGroupId = item.getGroupId();
            if (menuGroupId != MENU_GROUP_TRACK_INFO) {
                switch (menuGroupId) {
                    case REQUEST_CODE_SET_RINGTONE:
                        // Setting a sound needs the write-settings permission first; without it
                        // the settings screen is shown and the storage-permission step follows
                        // from onActivityResult.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, menuItemId);
                            } else {
                                setSoundWithSettingsPermission(REQUEST_CODE_SET_RINGTONE, menuItemId);
                            }
                        }
                        break;
                    case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuItemId);
                            } else {
                                setSoundWithSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuItemId);
                            }
                        }
                        break;
                    case REQUEST_CODE_SET_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_CODE_SET_ALARM, menuItemId);
                            } else {
                                setSoundWithSettingsPermission(REQUEST_CODE_SET_ALARM, menuItemId);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            // Shares the selected track's description as plain text, falling back
                            // to the app name when the description is empty.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(menuItemId);
                                if (selectedItem != null) {
                                    String currentTitle = describeTrack(selectedItem);
                                    if (currentTitle.length() == 0) {
                                        String appTitle = ThemeResolver.getAppName(this, themeId);
                                        currentTitle = getString(R.string.listening_to, appTitle);
                                    }
                                    String shareText = currentTitle;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    // Builds a play intent that the cache service fires when the download
                    // completes. Both pending intents get fresh request codes from IdGenerator,
                    // since PendingIntents that differ only in extras would otherwise resolve to
                    // the same one and carry stale extras.
                    case 11: // download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int nowPlayingRequestCode = IdGenerator.next();
                                Playlist selectedPlaylist = playlist;
                                String selectedItemTitle = selectedItem.title;
                                Intent playTrackIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                                playTrackIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", menuItemId);
                                playTrackIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                                if (selectedPlaylist != null) {
                                    playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", selectedPlaylist.id);
                                }
                                playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio102649_PlaylistManager.getPrefix());
                                if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                                    playTrackIntent.putExtra("com.EltaLio.extra.TITLE", selectedItemTitle);
                                }
                                // The play intent also carries a pending intent that reloads the
                                // playlist file, so the service can load the list if it no longer
                                // holds it.
                                Intent loadPlaylistIntent = Audio102649_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                                playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent nowPlayingPendingIntent = PendingIntent.getService(this,
                                        nowPlayingRequestCode, playTrackIntent, 0);
                                if (nowPlayingPendingIntent != null) {
                                    // A delivered cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts the cache service with the URI and
                                    // auto-play data.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, nowPlayingPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", nowPlayingPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues a download without playback; live streams and non-downloadable items
                    // are skipped, matching the download-and-play case.
                    case 12: // download without playing
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadFile(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling a download only works through a delivered cache service; no
                    // intent fallback is sent.
                    case 13: // cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15: // play
                        playTrackAt(menuItemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track, so pausing another row never stops unrelated playback.
                    case 16: // pause
                        if (audioService != null && playlist != null) {
                            boolean canPause = (playlist.isSamePlaylist(audioService.getPlaylist())) ? playlist.isCurrentIndex(menuItemId) : false;
                            if (canPause) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17: // stop
                        if (audioService != null && playlist != null) {
                            boolean canStop = (playlist.isSamePlaylist(audioService.getPlaylist())) ? playlist.isCurrentIndex(menuItemId) : false;
                            if (canStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    // Restart rewinds the service and clears the stored resume position when the
                    // row is the current track of the playing list; otherwise only the stored
                    // position is cleared, which needs the cache service. The rows are redrawn
                    // only if one of these ran.
                    case 18: // restart from the beginning
                        if (audioService != null && playlist != null) {
                            boolean skippedCurrent = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(menuItemId), 0);
                                }
                                skippedCurrent = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(menuItemId), 0);
                                skippedCurrent = true;
                            }
                            if (skippedCurrent) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file either directly or through a DELETE intent to the
                    // cache service.
                    case 19: // delete cached file
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(selectedItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(menuItemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102649_activity_title);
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
     * Names of the activity classes used by the base activity when it works out parent navigation.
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
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102649_activity_title);
        // The player controls come from a stub swapped for the music_controls layout; if inflation
        // returns nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the id the layout itself declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, and each present one routes taps to
        // onClick.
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
        ImageButton shuffButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffButton != null) {
            shuffButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler: later code calls recycler.getAdapter without a
        // null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        boolean isExpanding = false;
        // Restores dialog and refresh state. A saved in-progress info item counts the same as a
        // showing dialog, so the playlist below is then loaded with a max age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            isExpanding = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isExpanding;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (pendingItem != null) {
                isExpanding = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status line is shown again at once, so an error or track title survives
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_BE_EXPANDED);
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already loading: an expandable playlist is loaded from its file
        // and announced later by broadcast, while a fixed one is built right here from resource
        // arrays with the resolved modes and shown straight away.
        if (!Audio102649_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102649_track_types, R.array.Audio102649_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || isExpanding) {
                    maxAge = 0;
                } else {
                    maxAge = EXPIRE_INTERVAL_MILLISECONDS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102649/playlist_102";
                builder = builder.fromResources(this, R.array.Audio102649_track_files, R.array.Audio102649_track_titles,
                        R.array.Audio102649_track_descriptions, R.array.Audio102649_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getResolvedShuffleMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getResolvedRepeatMode();
                builder.repeatMode = repeatMode;
                // The activity class name is stored as the playlist owner.
                String sessionID = getClass().getName();
                builder.ownerClassName = sessionID;
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102649_track_types, R.array.Audio102649_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102649_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the toolbar theme supplies the icon colors.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds it, and its onPrepareDialog fetch, anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater vi = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not restore or rescroll the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
                showRefreshAction();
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode newMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (when it is not the no-track
                // string) with the URI of a remote current item appended; without a track it
                // describes this playlist's current item, and an empty result falls back to the
                // app name.
                String currentTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTitle.length() > 0) {
                            currentTitle = currentTitle + " ";
                        }
                        currentTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTitle = describeTrack(playlist.getCurrentItem());
                }
                String shareText = currentTitle;
                if (shareText.length() == 0) {
                    String appTitle = ThemeResolver.getAppName(this, themeId);
                    shareText = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data and refreshTrackList restores the saved position.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView lblText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (lblText != null) {
                        // An empty title falls back to the no-title string.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        lblText.setText(titleText);
                    }
                    View lblView = trackInfoView.findViewById(R.id.artist_heading);
                    View liView = trackInfoView.findViewById(R.id.artist_line);
                    lblText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lblView != null) {
                            lblView.setVisibility(View.VISIBLE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.VISIBLE);
                        }
                        if (lblText != null) {
                            lblText.setText(trackInfoArtist);
                            lblText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lblView != null) {
                            lblView.setVisibility(View.GONE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.GONE);
                        }
                        if (lblText != null) {
                            lblText.setVisibility(View.GONE);
                        }
                    }
                    lblView = trackInfoView.findViewById(R.id.album_heading);
                    liView = trackInfoView.findViewById(R.id.album_line);
                    lblText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lblView != null) {
                            lblView.setVisibility(View.VISIBLE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.VISIBLE);
                        }
                        if (lblText != null) {
                            lblText.setText(trackInfoAlbum);
                            lblText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lblView != null) {
                            lblView.setVisibility(View.GONE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.GONE);
                        }
                        if (lblText != null) {
                            lblText.setVisibility(View.GONE);
                        }
                    }
                    lblView = trackInfoView.findViewById(R.id.year_heading);
                    liView = trackInfoView.findViewById(R.id.year_line);
                    lblText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lblView != null) {
                            lblView.setVisibility(View.VISIBLE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.VISIBLE);
                        }
                        if (lblText != null) {
                            lblText.setText(trackInfoYear);
                            lblText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lblView != null) {
                            lblView.setVisibility(View.GONE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.GONE);
                        }
                        if (lblText != null) {
                            lblText.setVisibility(View.GONE);
                        }
                    }
                    lblView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    liView = trackInfoView.findViewById(R.id.shoutcast_line);
                    lblText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lblView != null) {
                            lblView.setVisibility(View.VISIBLE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.VISIBLE);
                        }
                        if (lblText != null) {
                            lblText.setText(trackInfoShoutcast);
                            lblText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lblView != null) {
                            lblView.setVisibility(View.GONE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.GONE);
                        }
                        if (lblText != null) {
                            lblText.setVisibility(View.GONE);
                        }
                    }
                    lblView = trackInfoView.findViewById(R.id.description_heading);
                    liView = trackInfoView.findViewById(R.id.description_line);
                    lblText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lblView != null) {
                            lblView.setVisibility(View.VISIBLE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.VISIBLE);
                        }
                        if (lblText != null) {
                            lblText.setText(trackInfoDescription);
                            lblText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out; scrolling right away would be limited by
                            // the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (lblView != null) {
                            lblView.setVisibility(View.GONE);
                        }
                        if (liView != null) {
                            liView.setVisibility(View.GONE);
                        }
                        if (lblText != null) {
                            lblText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the info lookup each time the progress dialog is shown. Live streams use a
            // Downloader on the URI, other remote files a StreamInfoTask, and bundled assets an
            // AssetInfoTask on an asset file descriptor; every path ends in showTrackInfo through
            // TrackInfoListener.
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) // it's an online source
                    {
                        // the only info on an online source is shoutcast,
                        // so don't do it again if they check the same one
                        boolean foundNewHtml = isNewHtml(item.uri);
                        // A live-stream URI equal to lastBadHtml is not fetched again; the dialog
                        // opens with empty metadata.
                        if (foundNewHtml) {
                            pendingItem = item;
                            TrackInfoListener listener =
                                    new TrackInfoListener(item);
                            Downloader task = new Downloader(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item,
                                    TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener(item);
                        if (!item.isAsset()) {
                            StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            AssetInfoTask task =
                                    new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String asset = item.uri;
                                // Assets live under the playlist folder when one is set; for
                                // folder "audio" and URI "a.mp3" the asset opened is
                                // "audio/a.mp3".
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    asset = folderPath + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With no pending item, as after a restore without one, the progress dialog is
                    // removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleIcon = menu.findItem(R.id.shuffle_mode);
        if (shuffleIcon != null) {
            SubMenu shuffleMenu = shuffleIcon.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice = null;
                Playlist.ShuffleMode currentMode = getResolvedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatIcon = menu.findItem(R.id.repeat_mode);
        if (repeatIcon != null) {
            SubMenu repeatMenu = repeatIcon.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatChoice = null;
                Playlist.RepeatMode currentMode = getResolvedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio102649_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRE_INTERVAL_MILLISECONDS);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_CAN_BE_EXPANDED, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent svcIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
                svcIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio102649_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // serviceBinding is cleared only here, together with serviceBound, so the next onStart
            // can bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayer != null) {
                llPlayer.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saved preference first. loadSavedRepeatMode returns null only when there is no preferences
     * object; otherwise a missing key yields OFF, so the playlist, then service, then OFF
     * fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getResolvedRepeatMode() {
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

    /**
     * Same order as the repeat mode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getResolvedShuffleMode() {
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
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Playlist.RepeatMode defaultValue = Playlist.RepeatMode.OFF;
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, defaultValue.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, defaultValue.name()));
        }
        return result;
    }

    /**
     * Scrolls to the index stored by saveListPosition in the activity's own preferences, or to the
     * top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible; 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll position. With a service present it applies a pending auto-play or refresh under the
     * same stopped-or-paused-elsewhere rule as onServiceConnected; if neither is pending it
     * returns without touching the flags.
     */
    private void refreshTrackList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102649);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isNewPlaylist
                            = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped()
                            || (audioService.isPaused() && isNewPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean isNewPlaylist
                            = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped()
                            || (audioService.isPaused() && isNewPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True only when both exist and the service holds the same playlist; used to decide whether
     * service state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasSettingsPermission = Settings.System.canWrite(this);
        }
        return hasSettingsPermission;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves this playlist's cursor, then plays only if the adapter has an item at that position
     * and the service is present. The play intent starts the service; if the activity is not bound
     * it binds with the same intent, otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio102649.this, audioService.getClass());
                svcIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", pos);
                startService(svcIntent);
                // Forgetting the title view makes the next updateSeekBar take the title from the
                // service again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * These setters look the view up lazily and cache it; a missing view skips the text.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even without a view, so it is still saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager service to load the playlist file if it is not older than the given age;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.EltaLio.Audio102649.PlaylistManager.action.LOAD", null, this,
                Audio102649_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with this activity's name, modes and owner through its
     * static setter, plus the resource arrays to fill it from. The local playlist shadows the
     * field, so the shown list stays until PLAYLIST_EXPANDED delivers the new one, which the
     * manager also saves.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102649.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio102649_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102649/playlist_102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getResolvedShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getResolvedRepeatMode();
        builder.repeatMode = repeatMode;
        String sessionID = getClass().getName();
        builder.ownerClassName = sessionID;
        Playlist playlist = builder.build();
        Audio102649_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102649_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102649_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102649_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102649_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The current playlist is published through the manager's static setter before the SAVE
     * intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102649.PlaylistManager.action.SAVE", null, this,
                Audio102649_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio102649_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores it as the
     * preference that later resolution reads first, and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String savedMode = newRepeatMode.name();
                editor.putString(PREF_REPEAT_MODE, savedMode);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick successive taps replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the pending request and asks before opening the system write-settings screen for this
     * package; the result returns to onActivityResult under the write-settings code, and declining
     * or cancelling drops the request.
     */
    private void setSoundWithSettingsPermission(final int soundRequestCode, final int trackIndex) {
        pendingRequestCode = soundRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS);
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
    }

    /**
     * Shuffles this playlist when switching to SHUFFLE. The service's list is shuffled only if its
     * order differs from this one's, so when both share one object, as after onServiceConnected
     * adopted it, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !(servicePlaylist.hasSameOrder(playlist));
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String savedMode = newMode.name();
                editor.putString(PREF_PLAYLIST_MODE, savedMode);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Without a menu item yet, the request is remembered for onCreateOptionsMenu; otherwise the
     * refresh action view is expanded now.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False for null or for the last recorded bad URI.
     */
    private boolean isNewHtml(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Positive and negative buttons share one listener, so callers tell them apart by the which
     * argument; back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingImage = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingImage) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingImage) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL resets the drawable
     * and uses the inactive one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int iconColor = inactiveColor;
        ImageButton shuffButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffButton != null) {
            switch (mode) {
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                default:
                    shuffButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and differ by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int iconColor = inactiveColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The active color comes from the swatch or, for -1, from the toolbar theme's text color; the
     * inactive color is the theme's secondary color derived from it. Main controls get the active
     * color, while shuffle and repeat start inactive until their update methods recolor them.
     */
    private void applyColorTheme(int themeColor) {
        int colorAttr;
        if (themeColor == -1) {
            // no swatch color: take the foreground color of the toolbar theme
            colorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorAttr));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        colorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, colorAttr), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks that storage is mounted, the index is valid, the track is not a live stream and, for
     * a ringtone, that the device has a phone; then SetRingtoneService gets the item, the playlist
     * folder and the sound type. Each failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * must pass one of them.
     */
    private String getSoundTypeName(int typeInt) {
        int nameId = R.string.ringtone;
        switch (typeInt) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeInt);
        }
        return getString(nameId);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. The bar is enabled only
     * while the service holds this playlist; max and labels follow the service in milliseconds and
     * the once-a-second updater starts if playing. Otherwise the controls reset to no track and
     * the rows are redrawn.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when there is no cached view or
                    // the status is missing or the no-track text, so an error message shown
                    // earlier is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationMillis = audioService.getDuration();
                    if (durationMillis != -1) {
                        setTotalTime(TimeFormatter.format(durationMillis));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; setProgress from the updater and broadcasts also
                        // reach this listener with fromTouch false.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker only once the label has been looked up, and forces it visible, because a
     * stop could leave it in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // Playlist.prepare makes the manager thread's playlist writes visible before the
                // comparisons below.
                Playlist.prepare();
                if (!oldList.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone; this list is not handed
                    // over.
                    if (!oldList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selectedItemIndex = oldList.getCurrentIndex();
                    if (selectedItemIndex == -1
                            || !AudioItem.areSame(oldList.getItem(selectedItemIndex), audioService.getCurrentItem())) {
                        AudioItem resolvedSelectedItem = audioService.getCurrentItem();
                        if (resolvedSelectedItem != null) {
                            selectedItemIndex = newPlaylist.indexOf(resolvedSelectedItem);
                            if (selectedItemIndex == -1) {
                                selectedItemIndex = newPlaylist.indexOfUri(resolvedSelectedItem.uri);
                            }
                        } else {
                            selectedItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedItemIndex)) {
                        newPlaylist.setCurrentIndex(selectedItemIndex);
                    }
                }
                // The new list takes over the service's player state, so rows show the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /*
     * PlaylistAdapter callbacks
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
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
     * Mirrors service broadcasts on the control bar; all of them are ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Paused shows play and blinks the time; Playing refreshes the seek bar, which
                    // restarts the updater; Preparing already shows pause and resets the time for
                    // the new track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while the no-track text is left as it
                        // is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int currentPos = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string; while stopped, any other
                // text is blanked unless no-track is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this one, takes the
     * preferred modes, is synced into the service and shown; a missing file triggers an expansion;
     * an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no list or
                // holds the old one, so it should follow the replacement.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getResolvedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getResolvedShuffleMode();
                Playlist newListObj = Audio102649_PlaylistManager.getLoadedPlaylist();
                if (newListObj != null) {
                    playlist = newListObj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getResolvedShuffleMode());
                    updateRepeatIcon(getResolvedRepeatMode());
                    // A freshly loaded list is saved back at once; the expanded case skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getResolvedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getResolvedShuffleMode();
                Playlist newListObj = Audio102649_PlaylistManager.getLoadedPlaylist();
                if (newListObj != null) {
                    playlist = newListObj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getResolvedShuffleMode());
                    updateRepeatIcon(getResolvedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends even when no list was delivered.
                hideRefreshAction();
            } else {
                if ("com.EltaLio.Audio102649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.EltaLio.Audio102649.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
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
    }

    /**
     * Binds one item to the info callback so the result is shown for the item that was asked for,
     * even if pendingItem has changed since.
     */
    final class TrackInfoListener implements com.EltaLio.TrackInfoListener {
        AudioItem item;

        public TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo metadata) {
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Fills the dialog fields. With stream metadata the title becomes the item title, two line
     * separators and the song title (if any), and the stream section lists online or offline
     * status (status non-zero means online), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blank, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String description = "";
        String title = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            title = item.title;
            if (metadata.getSongTitle().length() > 0) {
                title += lineSep + lineSep + metadata.getSongTitle();
            }
            if (metadata.status != 0) {
                description += getString(R.string.metadata_status_online) + lineSep;
            } else {
                description += getString(R.string.metadata_status_offline) + lineSep;
            }
            description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
            description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
            description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
            description += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = item.title;
            description = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler, which belongs to
     * the main thread the activity was built on, so task callbacks from other threads do not touch
     * the dialogs directly.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state on a background thread, returning whether any record changed; onPostExecute
     * then redraws the rows if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio102649 owner;

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Storage availability decides whether cached files are trusted, and connectivity
                // decides whether queued downloads start.
                boolean allowMobileCache = NetworkState.isStorageAvailable();
                boolean prefetchEnabled = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row matches
                    // the current track.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem pair = owner.cacheService.getItem(url);
                                // An entry flagged downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag.
                                if (pair.downloaded) {
                                    // A cached entry whose file is gone, or storage is not
                                    // available, is marked uncached.
                                    if (!(allowMobileCache && owner.isCachedFilePresent(pair.fileName))) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (pair.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowMobileCache && owner.isCachedFilePresent(pair.fileName)) {
                                        owner.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = pair.state;
                                // Queued entries start downloading only when connected, and only
                                // for downloadable non-live items.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !sameItem) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it alone.
                            if (playingPlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem pair = owner.cacheService.getItem(url);
                                if (pair.downloaded) {
                                    boolean isCached = allowMobileCache && owner.isCachedFilePresent(pair.fileName);
                                    if (!isCached) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (pair.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowMobileCache && owner.isCachedFilePresent(pair.fileName);
                                    if (isCached) {
                                        owner.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null && owner.cacheService == null) {
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, so this cast holds for every path that
            // finishes.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recycler != null) {
                        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
