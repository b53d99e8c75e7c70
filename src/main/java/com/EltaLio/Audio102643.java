/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and drives a bound AudioService by sending it action intents.
 * The playlist is either built straight from resource arrays or requested from
 * Audio102643_PlaylistManager, whose load, expand, save and error results come back as local
 * broadcasts to PlaylistManagerReceiver. That receiver swaps the new list into the adapter and the
 * service. onStart binds the player and registers three local receivers, and onStop unbinds them,
 * unregisters them and saves an expandable playlist. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the activity's list and the service's list, while row context
 * menus handle ringtones, sharing, downloads, cache entries and a track-info dialog filled by
 * background tasks.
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
 * Three listener roles meet here: transport button clicks arrive in onClick, row taps in
 * onItemClick, and row long-press menus in onCreateItemContextMenu, with the chosen entry handled
 * later in onContextItemSelected.
 */
public class Audio102643
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * Static, so one reachability checker is shared by every instance of this activity;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick. Starting from false, the first tick hides the current-time
     * label and the next one shows it again, so the label alternates while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the view was not found. It is saved
     * across recreation and compared with the no_track string to decide whether a fresh
     * now-playing text may overwrite the title.
     */
    private String statusText;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * When true, the first track is started as soon as both the service and the playlist are
     * ready; onServiceConnected and refreshAdapter start track 0 and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is saved and restored with
     * the instance state.
     */
    private boolean needsRefresh;
    /**
     * True when the resource arrays need expanding into a playlist. It gates the save in onStop
     * and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the following onPause.
     */
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Remembers a request to show refresh progress that arrived while the refresh menu item did
     * not exist yet; onCreateOptionsMenu replays it through showRefreshButton.
     */
    private boolean progressPending;
    /**
     * True while the track-info dialog is on screen. It travels through the instance state so the
     * dialog content and scroll offset can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private MenuItem refreshItem;
    /**
     * The activity's own copy of the list. onServiceConnected may replace it with the service's
     * instance when both describe the same playlist, so that the index and order are shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheRequest cacheRef;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share fallbacks use it to look
     * up the app name.
     */
    int themeId = -1;
    /**
     * Holds the context-menu type 1 to 3 (ringtone, notification, alarm) across the write-settings
     * and storage-permission round trips; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position that belongs with pendingRequestCode. Both are set together and reset to -1
     * together once the request finishes or is dismissed.
     */
    private int pendingTrackPosition = -1;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
     * re-applied in a posted runnable when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The info fields feed the track-info dialog. fillTrackInfo or the non-live listener in
     * onPrepareDialog fill them, and an empty or null field hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and saved as a parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background fetch that is running; it is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last live-stream URL whose metadata fetch came back empty; isNewBadHtml compares against it
     * to skip a repeat query. Being volatile, a write from the task callback is visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so successive messages replace the text
     * of one Toast instance.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls, title and times; applyThemeColors replaces this initial value.
     * secondaryColor is the tint for inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean shareEnabled = true;
    /**
     * serviceBound and bindPending together stop onStart and playTrack from calling bindService
     * again while a binding exists or is on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate both whether the matching entries are added to a row's context menu and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareAction = true;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity;
     * task callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning none. It is consumed
     * by whichever of onServiceConnected or refreshAdapter first sees both a playlist and a
     * service.
     */
    private int pendingTrackIndex = -1;

    /**
     * Binds the activity to AudioService. On connect it refreshes the UI, reconciles the
     * activity's list with the service's list, then starts any pending or auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference; if that reference has
            // been cleared, audioService becomes null and the later null checks skip the playlist
            // handling.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and title reflect the service's current
            // state before the lists are reconciled.
            refreshPlayerUi();
            // A service that is paused on this same list starts the time-label blink straight
            // away, matching what a Paused broadcast would do.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                progressBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty list that is the same playlist wins: the
                // activity adopts the service's instance, so the current index and shuffle order
                // stay shared. An empty or missing service list is replaced by the activity's own
                // list instead.
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The pending index came from the launching intent. sameList is taken after the
                // reconcile step, so it reflects whichever list the service now holds.
                if (pendingTrackIndex >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An active session on this list is not interrupted by the pending index.
                    if (audioService.isStopped()
                            || ((audioService.isPaused())
                            && (!(sameList)))) {
                        playTrack(pendingTrackIndex);
                    }
                    // Cleared whether or not the track was started, so a later reconnect does not
                    // replay the intent's index; autoPlayPending is dropped with it.
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Done last because mode lookups can fall back on the playlist, which may just have
            // been swapped.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference and bindPending is
            // left as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect the shared cache file is selected before the
     * activity-named file is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102643_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache request reference is dropped along with the binding.
            cacheRef = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily, so a tick before the view is found does nothing
            // and leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none. The bar is still given that
                    // value, and the label falls back to 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // The runnable reschedules itself only while playing, so the once-a-second
                    // loop ends on pause or stop; refreshPlayerUi posts it again when playback is
                    // active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu has not been built
     * yet, progressPending records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshButton() {
        boolean isPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            isPending = false;
        }

        progressPending = isPending;
    }

    /**
     * Collapses the refresh progress and drops any request still waiting for the menu to be built.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Mode settings live in a named preferences file that is separate from the activity-private
     * file used by saveListPosition and restoreListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name, and null is returned only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        return (pref != null)
                ? Playlist.RepeatMode.valueOf(
                        pref.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern as getSavedRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        return (pref != null)
                ? Playlist.ShuffleMode.valueOf(
                        pref.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Resolution order is saved preference, then the activity's playlist, then the service, then
     * OFF. Because the saved lookup yields a value whenever preferences exist, the fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = repeatMode;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = shuffleMode;
            }
        }

        return result;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds an empty playlist carrying the name, source, modes and owner, and parks it in the
     * manager's static slot. It then asks the manager service to expand the resource arrays into
     * it and to save the result to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.EltaLio.Audio102643.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio102643_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102643/playlist_90";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The descriptor is placed in the manager's slot before startService, so it is already
        // there when the EXPAND intent is handled.
        Audio102643_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102643_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102643_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102643_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102643_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102643_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now; hideRefreshButton runs when PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        showRefreshButton();
    }

    /**
     * The list goes to the manager through its static slot rather than the intent, so the current
     * playlist must be set there before the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.EltaLio.Audio102643.PlaylistManager.action.SAVE", null, this,
                        Audio102643_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102643_playlist.json");
        Audio102643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager rejects a file older than maxAgeMillis. onCreate passes 0 while track info is
     * shown or being fetched and one day otherwise; results come back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.EltaLio.Audio102643.PlaylistManager.action.LOAD", null, this,
                        Audio102643_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102643_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the pending type and position, then asks the user to confirm. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks up
     * to resume the save; Cancel, any other button or dismissal clears both pending fields.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.EltaLio"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so writing is assumed allowed; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; otherwise PHONE_TYPE_NONE means no
     * radio. Ringtone entries and ringtone setting both depend on this.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasRadio = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasRadio;
    }

    /**
     * Stops progressBlinker and forces the current-time label visible, so a blink cycle cut off
     * while the label was hidden does not leave it invisible.
     */
    private void startTitleBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it survives in the saved state
     * even when the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazy lookup like the other setters; onStop nulls the cached views, so they are found again
     * after a restart.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resets both the bar and the current-time label; it is used when a Stopped state broadcast
     * arrives.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Central gate for this UI: seeking, prev and next routing, button states and the receiver all
     * act on the service only when it is playing this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An empty or null file name counts as not cached. Otherwise the cache service maps the name
     * to a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The playing flag is masked by isPlayingCurrentPlaylist, so a service playing another list
     * shows the play button here. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator, then commits it
     * to preferences synchronously. A null or empty message, as passed from the options menu,
     * suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }


        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primaryColor. OFF and any other value use the plain icon tinted secondaryColor, so only the
     * tint and icon show the mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    img.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    img.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it first. The service's list is then shuffled
     * only when its order differs from the local list, or unconditionally when there is no local
     * list. Choosing SEQUENTIAL only changes the mode fields; this method does not reorder
     * anything.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle =
                        (playlist != null) ? !playerPlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }


        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set; SEQUENTIAL and
     * other values reset the drawable and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    btn.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * A color of -1 means "derive from the toolbar theme": the themed text color becomes
     * primaryColor, and if no toolbar theme resolves, primaryColor keeps its earlier value.
     * secondaryColor starts equal to primaryColor and is replaced by a color derived from the
     * toolbar theme when one exists. The two tints are then applied to the controls.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color =
                        ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // Set after primaryColor is final, because getSecondaryColor derives its value from it.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId),
                            primaryColor);
        }

        // Controls that are missing from the layout are skipped; each lookup is null-checked on
        // its own.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102643_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Audio102643.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With a title, artist, album and year are appended in parentheses, comma-separated and
     * skipping empty parts. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". A remote item then gets a space and its uri. Without a title, the uri
     * alone is used. The result always passes through the listening_to format string.
     */
    private String buildTrackDescription(AudioItem item) {
        String buf = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                boolean showSeparator = showArtist || showAlbum || showYear;

                if (showSeparator) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }

                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                buf = title;
                if (item.isRemote()) {
                    if (buf.length() > 0) {
                        buf += " ";
                    }

                    buf += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    buf = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, buf);
    }

    /**
     * Metadata is compared by reference with TrackMetadata.empty(), so only a real result adds the
     * stream details. The song title is appended after two line separators, and status, listener
     * counts, peak, maximum and bitrate go into infoShoutcast one per line. Artist, album and year
     * are blanked so their dialog sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            infoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString((metadata.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the running-task markers at once, then posts the dialog switch through the handler.
     * On that thread the progress dialog is removed, the fields filled, the scroll reset and the
     * info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, the new list is simply handed over. When the service's list is not
        // equal to this one, it must at least be the same playlist, or nothing is handed over. In
        // that case the new list's current index is found from the service's current item.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // In the load and expand handlers, playlist has already been replaced by
                // newPlaylist before this call, so this compares the service's list against the
                // new one.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is reused only when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, index 3 holding another item and the
                    // playing item found at 5 gives current index 5.
                    int index = playerPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied over so the new list reports the same state as the
                // one it replaces.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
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
    public void onPause() {
        // The visible row and current track are saved here because onPause is the last step
        // guaranteed before a stop.
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * NO_POSITION, seen for example when no row is fully visible, is stored as 0. The player state
     * and current index are written only when a playlist exists, and nothing is saved before the
     * layout manager is set.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Only the row index is read back; scrolling runs when the layout manager exists, with 0 as
     * the default.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null item is stored, and onCreate treats its presence as a fetch that was in
        // progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling must match the getString call in onCreate exactly, or the remembered
        // URL is lost across recreation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read live from the dialog's scroll view, since trackInfoScrollY is
        // otherwise set only when the dialog opens.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // Refresh-progress and refresh-menu flags are carried over so the rebuilt menu can show
        // the same state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Permission request codes 1, 2 and 3 map to the ringtone, notification and alarm types,
     * matching getRingtoneTypeLabel. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The position was stored by saveTrackWithPermission before the permission
                    // request was made.
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                // Codes outside 1 to 3 go to the superclass, but the pending fields below are
                // reset anyway.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Determine the shuffle mode state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Determine the repeat mode state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                // An unknown repeat mode falls through to the default branch and checks the "off"
                // entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry shows a toast and does nothing else.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.refresh: {
                // The list position is saved first so refreshAdapter can scroll back to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all: {
                // Without a playlist, handled stays false and the item is passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text plus the
                // item's uri when a track is loaded; otherwise the description of the list's
                // current item; otherwise the app-name fallback.
                String body = "";
                boolean online = false;

                // If the audio has been started and it is available, get the title for the sharing message.
                if (audioService != null) {
                    online = audioService.hasTrack();
                }

                if (online) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        body = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Only remote items have their uri appended to the text.
                        boolean hasLink = currentItem.isRemote();
                        if (hasLink) {
                            if (body.length() > 0) {
                                body += " ";
                            }

                            body += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = buildTrackDescription(currentItem);
                    }
                }

                // If nothing better was found, the generic listening_to text is shared instead.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping is requested through the service's own stop action sent by
                    // startService, not by a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissal goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 2 is the track-info dialog. Its inflated view is kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
            // showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3:
                // Id 3 is an indeterminate progress dialog shown while track info is fetched.
                // Cancelling it cancels the task and removes the dialog so the next use builds a
                // fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel does nothing further.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

        switch (id) {
            case 3: {
                // Preparing the progress dialog is what starts the fetch, so showDialog(3) must be
                // preceded by setting pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams: a URL not yet known to fail is queried with a Downloader,
                    // while a known failure shows an empty-info dialog at once without a network
                    // request.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(
                                                           TrackInfo result) {
                                    TrackMetadata metadata = (result instanceof TrackMetadata)
                                            ? (TrackMetadata) result
                                            : TrackMetadata.empty();
                                    // An empty metadata result records the URL so a later request
                                    // for the same stream skips the download.
                                    if (metadata == TrackMetadata.empty()) {
                                        // Remember the URL so that it isn't queried again.
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, metadata);
                                }
                            };

                            Downloader task = new Downloader(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // For files the dialog is filled from the item's own title, artist, album,
                        // year and description once the task reports back; infoShoutcast is left
                        // empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(
                                                       TrackInfo result) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            infoTitle = item.title;
                                            infoArtist = item.artist;
                                            infoAlbum = item.album;
                                            infoYear = item.year;
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the AssetManager with the playlist's folder
                        // prepended when set: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + '/' + uri;
                                }

                                AssetFileDescriptor afd =
                                        getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;

            case 2:
                // Rebuilds every section from the info fields each time the dialog is prepared, so
                // the same dialog instance can show different tracks.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title is replaced by the track_has_no_title text rather
                        // than hidden.
                        String value = ((infoTitle != null) && (infoTitle.length() > 0))
                                ? infoTitle
                                : getString(R.string.track_has_no_title);
                        text.setText(value);
                    }

                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together; a non-empty
                    // value shows all three and sets the text.
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout, when the
                            // scroll view knows its content height; it is posted only when a
                            // description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced into the action bar with its icon; otherwise the entry is
        // removed from the menu.
        if (showShareAction) {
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
            menu.removeItem(R.id.share);
        }

        // When a refresh is needed, the item is kept and any progress requested before the menu
        // existed is replayed; otherwise the item is removed and refreshItem cleared so
        // showRefreshButton just records progressPending.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // The menu item's id carries the row position and its group id carries the action,
        // matching how onCreateItemContextMenu adds entries.
        int position = menuItem.getItemId();

        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound when enabled. With
                // write-settings access the storage check follows; without it the user is first
                // sent to the system settings screen.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Shares the tapped row's description, falling back to the app-name text when the
                // description is empty; a missing item or playlist shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String body = buildTrackDescription(item);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 play the row just like a tap.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; any other row is ignored, but the item still counts as
                // handled.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Resets progress: the current track is seeked to 0, and its recorded cache size
                // is set to 0. For other rows only the size is reset, and only when the cache
                // service is bound. The list is redrawn when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshUI = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            refreshUI = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            refreshUI = true;
                        }

                        if (refreshUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Download-then-play for downloadable, non-live items. A play intent for the
                // service is wrapped in a PendingIntent with a fresh request code from IdGenerator
                // so separate downloads keep separate intents. It carries the index, playlist id,
                // manager prefix, title and a nested PendingIntent that reloads the playlist.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;

                            String title = item.title;
                            Intent intent = new Intent("com.EltaLio.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio102643_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.EltaLio.extra.TITLE", title);
                            }

                            Intent loadIntent =
                                    Audio102643_PlaylistManager.createLoadIntent(this, "Audio102643_playlist.json");
                            intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent,
                                    0);
                            // The cache service fires the play intent after the download; when it
                            // is not bound, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download of a downloadable, non-live item, done directly when the cache
                // service is bound and otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it nothing happens, though the
                // item still counts as handled.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy, through the bound service when present and through a
                // DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                }
                break;
                // Track info: the item is stored before showDialog(3), because preparing that
                // dialog reads pendingItem to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;

                default:
                    // Unknown groups return straight away, skipping the result = true below.
                    return super.onContextItemSelected(menuItem);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position adds neither a header nor entries. Each entry uses the position as
        // its id, so onContextItemSelected gets the row back from getItemId.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio; setRingtoneOrSound checks the radio
            // again before acting.
            if ((ringtoneEnabled) && (hasPhoneRadio())) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, or getRingtoneTypeLabel
     * throws. Checks run in order: external storage, playlist, valid index, live stream, and radio
     * for ringtones.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position))
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasPhoneRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, its folder and the system ringtone type go to
                        // SetRingtoneService; its RINGTONE_SET or ERROR result is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request code passed to requestPermissions is the menu type 1–3, which
     * onRequestPermissionsResult maps back to the ringtone, notification and alarm types. With
     * the permission already granted, the save runs at once and the pending fields are cleared.
     */
    private void saveTrackWithPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;
        if (!(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            // When a rationale is due, the user confirms first, and OK requests the permission
            // with pendingRequestCode as the request code, which equals type here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio102643.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Menu types are mapped to RingtoneManager types here; any other value falls through
            // without an action, and the pending fields are still cleared.
            switch (type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. The result code is not consulted;
        // canWriteSettings is checked again. On success the saved request resumes through
        // saveTrackWithPermission, which may then ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    saveTrackWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Accepts only the ringtone, notification and alarm types. The menu type 3 must already be
     * converted to TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelId);
    }

    private void handleBadResult(Intent result) {
        // The STATUS extra must hold a PlaylistStatus name, since valueOf throws on anything else.
        // Only ERROR_EXPANDING has an effect: it hides the refresh progress.
        String status = result.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
        if (status != null) {
            PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
            switch (statusCode) {
                case ERROR_EXPANDING:
                    hideRefreshButton();
                    break;

                default:
                    break;
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so no query is made for it.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    private void showToast(String message) {
        // Null or empty messages are dropped before the shared Toast is touched.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, as an adapter reports for an invalid row, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then starts the item through the service when one is bound to
     * this activity. The row is read from the adapter, so the index is checked against the
     * adapter's list. Without a service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView makes refreshPlayerUi rewrite the title from the service's
                // now-playing text.
                titleView = null;
                // Not yet bound: the play intent also serves as the bind intent, and
                // onServiceConnected will refresh the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void refreshPlayerUi() {
        // Looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                // With a loaded track, the bar's maximum becomes the duration. The title is
                // refreshed only when none is shown or it still reads no_track, and a position or
                // duration of -1 is shown as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String timeStr;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTime(timeStr);

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeStr = TimeFormatter.format(pos);
                    }
                    else {
                        timeStr = "0:00";
                    }

                    setTotalTime(timeStr);

                    // Starts the once-a-second progress loop; the runnable stops rescheduling
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh. A user drag always updates the
                // label, but it seeks the service only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Neither idle nor on this list: the bar is disabled and zeroed, the title reads
                // no_track and the time label is left visible. The list is redrawn so row states
                // drop any playback marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102643_activity_title);
        // The stub inflates the music_controls layout; with NO_ID the inflated view keeps its own
        // id, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Transport buttons are wired to onClick; any that are missing from the layout are
        // skipped.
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

        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager with default vertical orientation
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            // The theme id is resolved once and reused for every share fallback.
            themeId = ThemeResolver.resolve(this);
        }

        boolean receivingTrackInfo = false;
        // Restores the track-info dialog state and the refresh flags. A saved pendingItem means a
        // fetch was under way, which later forces the playlist load to use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                receivingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service and playlist are ready; -1
            // means none.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is not already loading, expandable resources are loaded from the saved
        // file, and plain resources are built into a playlist here and shown at once.
        if (!Audio102643_PlaylistManager.isLoading(this)) {
            boolean needsExpand = Playlist.isExpandable(this,
                    R.array.Audio102643_track_types,
                    R.array.Audio102643_track_files);

            playlistExpandable = needsExpand;
            if (needsExpand) {
                // The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, unless track info
                // was showing or being fetched, in which case 0 is passed.
                long maxAge = (showingTrackInfo || receivingTrackInfo)
                        ? 0
                        : (24 * 60 * 60 * 1000);
                needsRefresh = true;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102643/playlist_90";
                builder = builder.fromResources(this,
                        R.array.Audio102643_track_files,
                        R.array.Audio102643_track_titles,
                        R.array.Audio102643_track_descriptions,
                        R.array.Audio102643_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // A load is already running: the flags are computed only on a fresh start, since a
            // recreation restored them from the saved state. Refresh progress is shown if the
            // manager is expanding.
            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this,
                        R.array.Audio102643_track_types,
                        R.array.Audio102643_track_files);
                playlistExpandable = needsRefresh;
            }

            if (Audio102643_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts from the toolbar theme's colors; onToolbarSwatchReady may later replace them.
        applyThemeColors(-1);
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new list, so scroll state and
        // listeners stay attached to one adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio102643));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the position stored by saveListPosition.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending track is started only if the service is stopped, or is paused
                // on a different list. An active session on this list is not interrupted. The
                // index is cleared either way.
                if (audioService.isStopped()
                        || ((audioService.isPaused())
                        && (!(sameList)))) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused())
                        && (!(sameList)))) {
                    playTrack(0);
                }
            }
            else {
                // With neither a pending index nor autoplay requested, there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends the local list to the service and plays its current index, or 0
                // without a list. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise only the
                // local index moves and the list is redrawn to show the new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches to SEQUENTIAL.
                String message;
                Playlist.ShuffleMode mode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setPlaylistMode(mode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback cannot show dialogs on a destroyed activity; the
        // service was already unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // Stops the blink runnable so it no longer touches the current-time label.
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED one loads the saved file if it is under a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio102643_PlaylistManager.readStatus(this);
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
    public void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action; the bindPending guard keeps a second onStart from binding
        // again before onServiceConnected runs.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations pair up one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from whatever audioService holds now; onServiceConnected refreshes again once
        // the binding completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless a save is already in progress.
        if (playlistExpandable && !Audio102643_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task checks isCancelled between items, so cancelling here stops its loop early
        // and suppresses the list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds and clears both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on the next use; hideRefreshButton also
        // clears progressPending.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control bar background unchanged; textColor is passed on, where
        // -1 again means derive from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the ids looked up in onCreate, including recycler, which is used
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED install the new list with the user's saved
     * modes, sync it into the service and redraw; NOT_LOADED starts an expansion; ERROR is passed
     * to handleBadResult.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is swapped. It is false when no service is bound or when
                // the service holds a different playlist, and a service with no list counts as the
                // same.
                boolean sameList = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sameList = false;
                }

                // The modes are read before the swap and written onto the loaded list, so the
                // saved preferences win over what the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio102643_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved again right away, now with the current modes and
                    // index.
                    savePlaylist();

                    // A false sameList covers a null service, so setPlaylist is reached only when
                    // audioService is set.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Restarts the blink for a service paused on this list, since the refresh
                    // above stops it.
                    if ((audioService != null)
                            && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        progressBlinker.start();
                    }
                }
            }
            else if ("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist needs to be expanded...
                expandPlaylist();
            }
            else if ("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as LOADED, except that the save is left to the manager, because
                // the expansion was requested with save-after-expanding, and the refresh progress
                // is hidden.
                boolean sameList = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio102643_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if ("com.EltaLio.Audio102643.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.EltaLio.Audio102643.PlaylistManager.broadcast.ERROR".equals(action)) {
                handleBadResult(intent);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so this screen's controls
            // follow only its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlayerState name, because valueOf rejects anything
                // else.
                String value = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the progress
                    // while the new track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    // Stopped resets the progress, shows play and clears the title unless it
                    // already reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                    // Paused shows play and starts blinking the current-time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        progressBlinker.start();
                    }
                    break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so their per-row playback state
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is replaced by an
                // empty title unless the title still reads no_track.
                if ((message != null) && (message.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        message = "";
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio102643 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Works only with both a playlist and the cache service. With the player bound, it
            // also aligns playing, streaming and paused marks; without it, only the downloaded
            // flags are reconciled.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingCurrent)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                                // The downloaded flag is kept only while on Wi-Fi with the cached
                                // file present; otherwise it is cleared.
                                if (cacheInfo.downloaded) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // This state comes from the snapshot read before the updates
                                // above, so a change made in this iteration is not seen here.
                                CacheItem.CacheState status = cacheInfo.state;
                                // Queued items start downloading once online, provided they are
                                // downloadable and not live streams.
                                if (online && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrent || !current)) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is skipped when the service is neither.
                            if (playingCurrent && current) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                                // Without the player bound, only the downloaded flag is
                                // reconciled: it is kept when on Wi-Fi with the file present, and
                                // cleared otherwise.
                                if (cacheInfo.downloaded) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    // Items neither flagged nor in the DOWNLOADED state are left
                                    // as they are.
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWifi && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when a cache state changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
