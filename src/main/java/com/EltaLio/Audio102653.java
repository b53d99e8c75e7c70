/*
 * Shows a playlist of audio tracks in a RecyclerView under a music control bar, and drives a bound
 * AudioService by sending it play, pause, stop, next and previous intents. The playlist comes from
 * one of two sources. A plain list is built from resource arrays inside onCreate. An expandable
 * feed goes through Audio102653_PlaylistManager, which loads, expands and saves it, then hands the
 * result back through a static loaded-playlist slot and a local broadcast. Local broadcasts from
 * the audio service, the playlist manager and the ringtone service update the controls and the
 * list. Shuffle and repeat modes are kept in shared preferences and copied onto both the local
 * playlist and the service's playlist. Row context menus can set a track as a system sound after a
 * write-settings step and a storage-permission step, share it, or load its metadata into dialogs
 * through background tasks.
 */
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
 * Registers itself as click listener for every control button and as the adapter's item-click and
 * context-menu listener. Taps on playlist rows arrive at onItemClick, long presses build their
 * menu in onCreateItemContextMenu, and the chosen entry comes back to onContextItemSelected.
 */
public class Audio102653 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed showDialog mechanism. Showing DIALOG_PROGRESS_INFO makes
     * onPrepareDialog start a metadata task. That task's callback goes through
     * showTrackInfoDialog, which removes the progress dialog and shows DIALOG_TRACK_INFO filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INFO = 3;

    /**
     * Each of these three codes is used twice. setAsSoundWithPermission passes them as the storage
     * permission request code, and onRequestPermissionsResult switches on the same values to pick
     * the RingtoneManager type. Changing one value changes both paths at once.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, which is opened with
     * startActivityForResult and matched in onActivityResult. It lies outside 1 to 3, so it cannot
     * be mistaken for a storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids. Each entry is added with the track index as its item id.
     * onContextItemSelected reads the group to pick the action and getItemId to pick the track, so
     * group ids must stay distinct from one another.
     */
    private static final int ACTION_MENU_GROUP_SET_RINGTONE = 1;
    private static final int ACTION_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int ACTION_MENU_GROUP_SET_ALARM = 3;
    private static final int ACTION_MENU_GROUP_SHARE = 4;
    private static final int ACTION_MENU_GROUP_TRACK_INFO = 6;
    private static final int ACTION_MENU_GROUP_START_CACHE_DOWNLOAD = 11;
    private static final int ACTION_MENU_GROUP_QUEUE_CACHE_DOWNLOAD = 12;
    private static final int ACTION_MENU_GROUP_STOP_CACHE_DOWNLOAD = 13;
    private static final int ACTION_MENU_GROUP_SELECT_TRACK = 14;
    private static final int ACTION_MENU_GROUP_PLAY_TRACK = 15;
    private static final int ACTION_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int ACTION_MENU_GROUP_STOP_TRACK = 17;
    private static final int ACTION_MENU_GROUP_CLEAR_TRACK = 18;
    private static final int ACTION_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed to loadPlaylist as the maximum age for the saved
     * playlist file, both on a fresh create and from onRestart after a SAVED status.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    private static boolean sFirstResume = true;

    /**
     * Static, so every instance of this activity shares one reachability checker.
     * isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private CacheRequest cacheAdapter;
    /**
     * Holds the action and track index that wait on a permission step. setAsSoundWithPermission or
     * requestWriteSettingsPermission sets them. Both hold -1 when nothing waits. They are read
     * again after the write-settings screen returns or the storage permission result arrives, and
     * then cleared.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls and time labels. The literal is only a starting value:
     * applyToolbarColors replaces it in onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * derives it from activeColor through the toolbar theme's secondary color whenever that theme
     * resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared on unbind or disconnect. playTrackAt reads it to
     * decide whether the controls can be refreshed at once or the service must be bound first.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Stops a second bindService while a bind started by onStart or playTrackAt is still pending.
     * onStop clears it together with serviceBound after unbinding, so the next onStart binds
     * again.
     */
    private boolean bindingRequested = false;

    /**
     * Gate the ringtone, notification and alarm entries of the row menu. onContextItemSelected
     * checks the same flags again, so an entry does nothing when its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry in the row context menu and its handler.
     * shareActionVisible decides in onCreateOptionsMenu whether the toolbar share action is pinned
     * or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshAnimation and stopRefreshAnimation act on it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu starts the animation once the item is found. The flag is saved and
     * restored with the instance state, so a recreated activity still shows the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh action. onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    /**
     * True when the track arrays name a podcast feed to expand. It decides between loading
     * through the playlist manager and building the list from resources.
     */
    private boolean playlistExpandable;

    // Toggled by the blinker to flash the current time while paused
    private boolean titleVisible = false;

    // Track Info
    int themeId = -1;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it. It stays null until that dialog has been created once.
     */
    private View trackInfoView;
    private TrackCacheSyncTask trackInfoTask;
    /**
     * Vertical scroll of the description in the track info dialog. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog scrolls back to it.
     * showTrackInfoDialog resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections. A null or empty value makes onPrepareDialog hide
     * that section's heading, divider line and text. All of them are saved in the instance state
     * bundle, so an open dialog survives recreation with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be on screen. showTrackInfoDialog sets it; the
     * dialog's OK button and its cancel listener clear it; onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata the progress dialog is fetching; onPrepareDialog reads it to choose the
     * loader. It is cleared when a result is shown, when the load is cancelled, or when the
     * activity is destroyed. It is saved as a parcelable, so a recreated activity knows a request
     * was in flight.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background task now loading track metadata. It is kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isDifferentFromLastBad compares it with a live stream's uri; a match skips the download and
     * shows empty metadata. Declared volatile, so a write made on one thread is visible to reads
     * on another.
     */
    volatile String lastBadPageHtml;
    /**
     * Last text that setTrackTitle put in the track title view. It is saved across recreation and
     * compared with the no_track string to tell the placeholder from a real title.
     */
    private String statusText;

    /**
     * When true and no autoplay track is set, refreshList and onServiceConnected start track 0 if
     * the service is stopped, or paused on another playlist. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Handler for running tasks on the main thread
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of refreshList or onServiceConnected first sees both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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

    /**
     * The swatch value -1 means no swatch. In that case the control bar keeps its current
     * background, and the title color is still applied through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);

            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Builds the long-press menu for one row. Nothing is added when the playlist is missing or the
     * index is invalid. When the item is null, only the generic header is set and the track info
     * entry is left out, but the sound and share entries are still offered under their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Menu.add(int groupId, int itemId, int order, CharSequence title)
                menu.add(ACTION_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio. hasPhoneService answers true when
            // telephony cannot be queried, so the entry is shown in that case.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(ACTION_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(ACTION_MENU_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ACTION_MENU_GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(ACTION_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored, for example RecyclerView.NO_POSITION (-1) for a row that is
     * no longer bound. Any other position goes to playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Return from the system write-settings screen. The result code is not used; canWriteSettings
     * checks the permission again instead. If access was granted and a request waits, the flow
     * moves on to the storage permission step. If it was refused, the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                boolean canWriteSettings;

                canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control bar. A null view is ignored, and any id not listed reaches the default
     * branch and does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    // Next and previous go to the service only when it holds this playlist.
                    // Otherwise only the local playlist's cursor moves (with AdvanceReason.MANUAL
                    // for next) and the rows are redrawn so the highlight follows. Nothing starts
                    // playing in that case.
                    if (isPlayingThisPlaylist()) {
                        // Ask the service to skip to the next track
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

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

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.play:
                    // Play hands this playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist. It needs audioService; when
                    // audioService is null the tap does nothing.
                    if (audioService != null) {
                        // Set the current playlist on the service and reset its track index
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        int trackIndex;

                        trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        // Ask the service to go back to the previous track
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());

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

                    break;

                case R.id.indicator_repeat:
                    // Cycle through off, one track and all tracks
                    Playlist.RepeatMode repeatMode;

                    // Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS →
                    // OFF. For example, a tap while ONE_TRACK is active stores ALL_TRACKS and
                    // toasts the repeating_all_songs text.
                    repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }

                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode;

                    // Any mode other than SEQUENTIAL counts as on, so a tap in that state switches
                    // back to SEQUENTIAL.
                    mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Turn on shuffling
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Turn off shuffling
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, so -1 means the item did not
     * come from a row, and it goes to super. Each handled group returns true; any unknown group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {

            switch (item.getGroupId()) {
                case ACTION_MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        // Setting a system sound takes two permissions. With write-settings access
                        // the flow goes straight to the storage permission step. Without it, the
                        // user is first asked to open the system settings screen, and
                        // onActivityResult resumes the flow from the saved pending fields.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_AS_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, index);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, index);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // When the built text is empty, the app name resolved for themeId
                                // is placed in the listening_to string instead.
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    String themeName;

                                    themeName = ThemeResolver.getAppName(this, themeId);

                                    shareText = getString(R.string.listening_to, themeName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_INFO);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_QUEUE_CACHE_DOWNLOAD:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Queuing skips live streams and items that cannot be downloaded. When
                            // the cache service is not bound, the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY false, which starts the service; when it is
                            // bound, downloadFile is called directly.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheDownloadIntent;

                                    cacheDownloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                    cacheDownloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);

                                    startService(cacheDownloadIntent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_START_CACHE_DOWNLOAD:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A PendingIntent for the audio service's play action goes to the
                                // cache service with the download request, either through
                                // download() or as the AUTOPLAY_INTENT extra. IdGenerator.next()
                                // gives each PendingIntent its own request code. Without that,
                                // getService would return the existing PendingIntent for an equal
                                // intent with the same code instead of making a new one.
                                int requestCode = IdGenerator.next();
                                // This local copy shadows the field for the rest of the block.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
                                }

                                // Along with the track index, the play intent carries the playlist
                                // id, the manager's action prefix, a non-empty title when there is
                                // one, and a PendingIntent that runs the manager's load of the
                                // saved playlist file.
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102653_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                                }

                                // The load targets the same playlist JSON file name that
                                // loadPlaylist and savePlaylist use, so all three read and write
                                // one file.
                                Intent loadIntent = Audio102653_PlaylistManager.createLoadIntent(this, "Audio102653_playlist.json");

                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // If getService returned null, a toast reports it and no download
                                // starts.
                                if (intent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, intent);
                                    } else {
                                        Intent cacheDownloadIntent;

                                        cacheDownloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                        cacheDownloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                        cacheDownloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", intent);

                                        startService(cacheDownloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_STOP_CACHE_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same split as queuing: a DELETE intent that starts the cache service
                            // when it is unbound, or a direct deleteItem call when it is bound.
                            if (audioCacheService == null) {
                                Intent cacheDeleteIntent;

                                cacheDeleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);

                                startService(cacheDeleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                case ACTION_MENU_GROUP_SELECT_TRACK:
                case ACTION_MENU_GROUP_PLAY_TRACK:
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ACTION_MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop act only on the row the service is on within this same
                    // playlist; for any other row the entry does nothing. Autoplay is switched off
                    // and the start position reset before the intent is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                case ACTION_MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                case ACTION_MENU_GROUP_CLEAR_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        // Clearing the service's current track seeks it to 0 and also resets its
                        // cache size when the cache service is bound. For any other track, only
                        // the cache size is reset, and only when the cache service is bound. The
                        // rows are redrawn only when one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }

                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);

                            updateList = true;
                        }

                        if (updateList) {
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

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the control bar, the list and the playlist. The control stub is inflated before the
     * buttons are looked up because the buttons live inside the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102653_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the layout's own root id instead of replacing it with the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedControls = musicControls.inflate();

            // Hide the view stub if nothing was inflated
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The button fields are filled only when empty, so references that are already set are
        // kept.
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

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, so content changes do not re-measure it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId keeps -1 only until it is resolved here. ThemeResolver.getAppName later reads it
        // for the share fallback text.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean trackInfoDialogWasShown = false;
        boolean showTrackInfoOnResume = false;

        // Restores the track info and refresh state that onSaveInstanceState wrote; each key must
        // match the one written there. A non-null GettingTrackInfo item marks an interrupted
        // metadata request.
        if (savedInstanceState != null) {
            trackInfoDialogWasShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoDialogWasShown;

            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showTrackInfoOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the previous title text back into the control bar at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent localIntent = getIntent();

        if (localIntent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);

            localIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the playlist manager is already loading, no second load starts here; the load already
        // running delivers the list by broadcast.
        if (!Audio102653_PlaylistManager.isLoading(this)) {
            // Expandable playlists load asynchronously through the manager and reach the activity
            // in PlaylistManagerReceiver. Other playlists are built right here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102653_track_types, R.array.Audio102653_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // restoringState is true when the track info dialog was open, or a metadata
                // request was in flight, before recreation. Otherwise the one-day maximum of
                // 86,400,000 ms applies.
                boolean restoringState = showingTrackInfo || showTrackInfoOnResume;

                // Any age is accepted while a track info dialog is being restored
                loadPlaylist(restoringState ? 0L : ONE_DAY_MILLISECONDS);
            } else {
                Playlist.PlaylistBuilder builder;

                builder = new Playlist.PlaylistBuilder(this);

                // The placeholder built in expandPlaylist gets this same name.
                builder.name = "Audio102653/playlist_112";

                builder = builder.fromResources(this, R.array.Audio102653_track_files, R.array.Audio102653_track_titles, R.array.Audio102653_track_descriptions, R.array.Audio102653_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Modes come from the saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102653_track_types, R.array.Audio102653_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress if an expansion is running. Before the menu exists this only
            // sets startProgressWhenReady.
            if (Audio102653_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no title color is known yet, so applyToolbarColors takes the colors from the
        // toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. onPrepareDialog fills their contents and runs on every
     * showDialog, including repeated showings of a dialog created earlier.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog displayedDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder localBuilder;

                localBuilder = new AlertDialog.Builder(this);
                localBuilder.setTitle(R.string.track_info_dialog_title);
                localBuilder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save does not record the
                // dialog as open.
                localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });


                displayedDialog = localBuilder.create();

                break;

            case DIALOG_PROGRESS_INFO:
                ProgressDialog localProgress;

                localProgress = new ProgressDialog(this);
                displayedDialog = localProgress;
                localProgress.setMessage(getString(R.string.getting_track_info));
                localProgress.setIndeterminate(true);

                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next showDialog creates a fresh one and onPrepareDialog starts a new load. When
                // no loader is set, the cancel takes no further step.
                localProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_INFO);
                        }
                    }
                });

                break;

            default:
                displayedDialog = super.onCreateDialog(id);
                break;
        }

        return displayedDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localInflater = getMenuInflater();

        localInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        // When refresh progress was requested before this menu existed, it starts now that
        // refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so later start or stop calls do not touch an item that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels a pending metadata load and stops the title blinker before the activity goes away.
     * The service reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    /**
     * Handled items return true. The repeat items report false when there is no playlist. The
     * shuffle items set the mode but report false. In those cases the returned value comes from
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemWasSelected = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll can return
                // the refreshed list to it.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemWasSelected = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemWasSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemWasSelected = false;
                }
                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the service when it has a track, unless that text is the
                // no_track placeholder; remote items add their uri after a space. Without a
                // service track, the text is built from the local playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        boolean hasText = shareText.length() > 0;

                        if (hasText) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else {
                    // getCurrentIndex returns -1 when there is no current track, and the share
                    // text then stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    String themeName;

                    themeName = ThemeResolver.getAppName(this, themeId);

                    shareText = getString(R.string.listening_to, themeName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                itemWasSelected = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                itemWasSelected = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                break;

            default:
                itemWasSelected = false;

                break;
        }

        // When itemWasSelected is true the || stops early, so super is not called.
        return itemWasSelected || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the activity leaves the foreground, it saves the scroll position, the player state
     * and the current track index.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing. In the track info dialog every section follows
     * the same visibility rule. For the progress dialog, this is where the metadata load starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView localTextView;

                        localTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (localTextView != null) {
                            // A missing or empty title shows the track_has_no_title text instead.
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                            localTextView.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // A section with text shows its heading, divider and text. A section
                        // without text hides all three with GONE, so no blank space is left. The
                        // album, year, shoutcast and description sections below follow the same
                        // pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (infoText != null) {
                                infoText.setText(trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (infoText != null) {
                                infoText.setText(trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (infoText != null) {
                                infoText.setText(trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (infoText != null) {
                                infoText.setText(trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (infoText != null) {
                                infoText.setText(trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog's layout pass,
                                // when the description has its full height. A scroll made before
                                // that would have no content to move through.
                                final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS_INFO:
                // The item is copied into a final local so the listener callbacks below can
                // capture it.
                final AudioItem audioItem = gettingTrackInfoItem;

                if (audioItem != null) {
                    // Live streams load through Downloader unless their uri equals
                    // lastBadPageHtml. In that case empty metadata is shown at once, without a
                    // network request.
                    if (audioItem.type.isLiveStream()) {
                        // This is a live stream, read the metadata from the stream itself
                        boolean different = isDifferentFromLastBad(audioItem.uri);

                        if (different) {
                            gettingTrackInfoItem = audioItem;

                            TrackInfoListener listener;

                            listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    showTrackInfoDialog(audioItem, metadata);
                                }
                            };

                            Downloader task;

                            task = new Downloader(listener);

                            // The task is recorded before execute so the dialog's cancel listener
                            // can reach it.
                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        } else {
                            // Don't bother trying to get metadata again
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;

                        TrackInfoListener listener;

                        listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfoDialog(audioItem, metadata);
                            }
                        };

                        // Assets open through AssetManager.openFd, with the playlist folder as a
                        // prefix when it is set. For example, folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other items go to StreamInfoTask with their uri.
                        if (audioItem.isAsset()) {
                            // This is an asset
                            AssetInfoTask task;

                            task = new AssetInfoTask(listener);
                            trackInfoLoader = task;

                            try {
                                String filename;
                                String folder;

                                filename = audioItem.uri;
                                folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(filename);

                                task.execute(descriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task;

                            task = new StreamInfoTask(listener);

                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to load, for example after a cancelled request, the dialog
                    // removes itself. The removal is posted so it runs after the current
                    // showDialog returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the current shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = null;

        // Check if the submenu exists
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                // Check the menu item that corresponds to the current mode
                shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem actionMenuItem = submenu.findItem(itemId);

                if (actionMenuItem != null) {
                    actionMenuItem.setChecked(true);
                }
            }
        }

        // Check if the submenu exists
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                // Check the menu item that corresponds to the current mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is the starting choice, so any mode not matched below checks
                // repeat_mode_off.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem actionMenuItem = submenu.findItem(itemId);

                if (actionMenuItem != null) {
                    actionMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from setAsSoundWithPermission, whose type was used
     * as the request code. A grant starts the ringtone service for the pending track. A denial, or
     * a result with no grants, does nothing. The pending state is cleared in every case, including
     * for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED runs a new expansion. SAVED reloads the file with a one-day
     * maximum age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status;

            status = Audio102653_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(ONE_DAY_MILLISECONDS);
                }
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is taken from the live dialog
     * view and written only while the dialog is showing and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadPageHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers; onStop undoes each step.
     * Every step is guarded, so a repeated onStart without an onStop in between does not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service when the activity starts
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The connection then
            // arrives in serviceConnection.onServiceConnected.
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered through LocalBroadcastManager, so only broadcasts sent
        // inside this app's process reach them.
        if (audioServiceReceiver == null) {
            // Catch playback state changes and update the controls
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

        if (setRingtoneReceiver == null) {
            // Set up the broadcast receiver for ringtone completion events
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102653.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever audioService holds at this point. onServiceConnected
        // calls it again once the binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The isSaving check keeps a second SAVE request from starting while one is still running.
        if (playlistExpandable && !Audio102653_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind from the service when the activity stops
        if (serviceBound) {
            // Unbinds only when bound. audioService itself stays set until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again. With
        // trackTitleView null, updateSeekBar also refreshes the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Derives the active and inactive tints and paints the control bar. With titleColor -1 the
     * active tint is the toolbar theme's text color; otherwise it is titleColor. The inactive tint
     * starts equal to the active one and becomes the theme's secondary color when a toolbar theme
     * resolves.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = titleColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        // The indicators start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, within the given maximum
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maximumAgeMilliseconds) {
        // Load the saved playlist through the playlist manager service
        Intent intent = new Intent("com.EltaLio.Audio102653.PlaylistManager.action.LOAD", null, this, Audio102653_PlaylistManager.class);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102653_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
        startService(intent);
    }

    private void playTrackAt(int index) {
        AudioItem audioItem;

        if (playlist != null) {
            // The local cursor moves even when the item or the service is missing below, so the
            // list highlight still changes.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, so a null adapter or a null item sends no play
        // request.
        audioItem = (adapter == null) ? null : adapter.getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                // Set the current playlist on the service and reset its track index
                audioService.setPlaylist(playlist);

                // startPosition is reset to 0 and autoplay switched off before each play request,
                // as in the other play paths.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Send playback for the specified track
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes updateSeekBar replace the title with the
                // service's now-playing text.
                trackTitleView = null;

                // When the service is not bound, the play intent itself is used to bind. The
                // connection callback then refreshes the controls and syncs the playlist.
                if (serviceBound) {
                    updateSeekBar();
                } else {
                    bindingRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Puts the current playlist into the adapter, restores the saved scroll and handles at most
     * one pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create or update the adapter

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio102653));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // An autoplay track plays only when the service is stopped, or paused on a different
            // playlist, so a paused track of this same list is not replaced. The request is
            // dropped after this one check either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist;

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist )) {
                    playTrackAt(autoPlayTrack);
                }

                // Make sure we only autoplay once
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing more happens. With one, track 0 starts under
                // the same condition: stopped, or paused on another list.
                if (!pendingRefresh) {
                    return;
                }

                boolean samePlaylist;

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist )) {
                    playTrackAt(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the type; its outcome
     * returns as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canMakePhoneCall;

                        canMakePhoneCall = hasPhoneService();

                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (canMakePhoneCall || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the paused-state blinking and leaves the time label visible. Does nothing until
     * currentTimeView has been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Builds share text. A titled item gives its title followed by album, artist and year in
     * parentheses, joined by ", " and skipping missing ones. For example, title Intro, artist Band
     * and year 2001 give "Intro (Band, 2001)". An untitled item uses its uri alone. The result is
     * placed into the listening_to string, also for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title == null || title.length() == 0) {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String album;
                String artist;
                String year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title;

                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            // No album and no artist, only a year
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // A space and the uri are added only for remote items, and only after a title.
                boolean canShareTrack = audioItem.isRemote();

                if (canShareTrack) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The stored preference wins whenever preferences are available, with OFF as the default when
     * nothing is stored. The playlist, then the service, then OFF are used only if getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Second permission step, for storage writes. The request is recorded as pending first, so the
     * dialog and result callbacks can find it.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingPermissionTrack = index;

        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, a rationale dialog is shown when Android asks for one, and the
        // request is made only after OK. Otherwise the request is made directly. Either way, the
        // result returns to onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode is read when OK is pressed and still holds
                                // type at that point.
                                ActivityCompat.requestPermissions(Audio102653.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap cancels the request, just like the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // We can request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have the permission
            switch (type) {
                // With the permission already held, the sound is set at once. A type other than
                // the three constants starts nothing. The pending state is cleared afterwards in
                // both cases.
                case REQUEST_SET_AS_ALARM_SOUND:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First permission step. It explains why write-settings access is needed and, on OK, opens the
     * system screen for this package. onActivityResult picks up the return under
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingPermissionTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri that names the app
                        // whose access the screen shows.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Below VERSION_CODES.M, write-settings access needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true; // not needed on older devices
        }

        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * The callers in this file pass only the three types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE for OK). Back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks up and caches the current time view on first use; when the view is missing the call
     * changes nothing.
     */
    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode and, when given, toasts menuText.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String menuText) {
        Playlist localPlaylist;

        localPlaylist = playlist;

        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;

        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                // The service list is shuffled only when its order differs from the local list. A
                // list that already has the local order is left as it is.
                if (localPlaylist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(localPlaylist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode next
                // reads it.
                editor.commit();
            }
        }

        if (menuText != null && menuText.length() > 0) {
            showToast(menuText);
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll state goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Unlike shuffle, repeat mode goes through the service's setRepeatMode rather than onto its
     * playlist object. It is then set on the local playlist, the indicator and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String menuText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (menuText != null && menuText.length() > 0) {
            showToast(menuText);
        }
    }

    /**
     * Turns loaded metadata into dialog text. It is called from loader callbacks, so the UI work
     * is posted to the main thread. The loader fields are cleared right away, so a save made in
     * between does not record a request in flight.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoLoader = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String trackTitle;
                    String shoutcast;

                    removeDialog(DIALOG_PROGRESS_INFO);

                    // Null or the shared empty instance means no stream data, so the dialog shows
                    // only the item's title and an empty shoutcast section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator;

                        lineSeparator =  System.getProperty("line.separator");

                        // A song title from the stream goes below the item title, after a blank
                        // line made of two line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        // Any non-zero status counts as online.
                        boolean online = metadata.status != 0;
                        int statusId;

                        statusId = online ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        // The shoutcast section has five lines: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own format string.
                        shoutcast = getString(statusId) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoTitle = trackTitle;

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Scrolls to the position that saveListState stored, or to the top when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position;

            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity preferences. With no fully visible row (NO_POSITION, -1), 0 is stored.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position;

            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Expands the refresh action view as a progress indicator. With no menu yet, it defers through
     * startProgressWhenReady.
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
     * Also clears the deferred flag, so a menu built later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // If the service is unbound or on another playlist, the controls are disabled and
            // reset to 0:00 with the no_track title, and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Reset the progress bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int millisecond;

                    // The bar's range is the service duration, in the same units as getPosition,
                    // so progress and position can be compared directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset, shows the placeholder, or its
                    // view was dropped. Otherwise the text from NOW_PLAYING_TEXT_CHANGED stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    millisecond = audioService.getPosition();

                    String labelText;

                    // A position of -1 means the service has no position yet, so the bar and label
                    // show 0.
                    if (millisecond != -1) {
                        seekBar.setProgress(millisecond);
                        labelText = TimeFormatter.format(millisecond);
                    } else {
                        seekBar.setProgress(0);
                        labelText = "0:00";
                    }

                    setCurrentTimeText(labelText);

                    millisecond = audioService.getDuration();
                    labelText = "0:00";

                    if (millisecond != -1) {
                        labelText = TimeFormatter.format(millisecond);
                    }

                    setTotalTimeText(labelText);

                    // While playing, progressRunnable is scheduled once. It then reschedules
                    // itself every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        // Update the position again in a second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // progress set by code is ignored here. The label follows the drag either
                        // way.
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the bar and the time label without touching the title.
     */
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
     * PHONE_TYPE_NONE means the device has no voice radio, so the result is false. A missing
     * TelephonyManager counts as true.
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            hasPhone = true;  // assume the best if we can't find out
        } else {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts; for example, read-only media gives false.
     */
    private static boolean isStorageMounted() {
        String storageState;
        boolean storageReady = false;

        storageState = Environment.getExternalStorageState();
        storageReady = Environment.MEDIA_MOUNTED.equals(storageState);

        return storageReady;
    }

    /**
     * True when the service's playlist is the same as this one, whatever the player state,
     * including paused or stopped. False when either one is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Requires a bound cache service and a non-empty name; the file path comes from the cache
     * service.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * The stored name defaults to SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null) {
            String name;

            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same as getSavedShuffleMode, for REPEAT_MODE with default OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null) {
            String name;

            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive tint. SHUFFLE keeps the current icon
     * and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queueing new
     * toasts.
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this playlist; otherwise the
        // play button shows. Once both views exist, exactly one of them is visible.
        boolean active = playing && isPlayingThisPlaylist();

        // If the current track is playing show the "pause" button, otherwise show the "play" button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist object is handed over through the manager's static loaded-playlist slot before
     * the SAVE intent starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.EltaLio.Audio102653.PlaylistManager.action.SAVE", null, this, Audio102653_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102653_playlist.json");
        Audio102653_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A placeholder with the name, modes
     * and owner goes into the static slot. The intent carries the four array resource ids, the
     * file name and SAVE_AFTER_EXPANDING set to true. The result returns as PLAYLIST_EXPANDED or
     * as an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102653_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio102653/playlist_112";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio102653_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102653_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102653_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102653_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102653_track_types);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102653_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
        startRefreshAnimation();
    }

    /**
     * Example: with lastBadPageHtml "x", uri "x" gives false and uri "y" gives true; a null uri
     * gives false.
     */
    private boolean isDifferentFromLastBad(String pageQuery) {
        boolean different;

        different = (pageQuery != null) && !pageQuery.equals(lastBadPageHtml);

        return different;
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both the service and a new list; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // In both callers the playlist field already holds newPlaylist, so this asks
                // whether the service list differs from the new one. If it differs and the two are
                // not the same playlist, the service keeps its own list, and the method returns
                // without handing the new one over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int servicePlaylistIndex;

                    servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                    // The service list's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first by item and then by uri, giving -1 if neither finds it.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // The index is out of date, find the current track by item, then by url
                        AudioItem serviceAudioItem = audioService.getCurrentItem();

                        if (serviceAudioItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceAudioItem);

                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index found this way is applied only when it is valid in the new list;
                    // otherwise the new list keeps its own index.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The new list takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, in which case it simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is dropped unless the service
     * holds this playlist, so all of them are dropped while the service is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore updates for a playlist that isn't the one playing
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlayerState; a missing or unknown name
                // throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything through updateSeekBar, which also starts the 1000
                    // ms progress updates.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused makes titleBlinker flash the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped zeroes the bar and blanks the title, unless the title already shows
                    // the placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. Non-empty text is blanked when the service
                // is stopped and the title does not show the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // The track was cleared, so the text from the service no longer applies
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error replaces the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the results of load, expand and save from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList = true;

                // Decided before the field is replaced. The service counts as playing this list
                // when it has no playlist or the same one; an unbound service counts as not
                // playing it.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisList = false;
                }

                Playlist tempPlaylist;
                Playlist.RepeatMode tempRepeatMode;
                Playlist.ShuffleMode tempShuffleMode;

                // The current shuffle and repeat modes are read before the swap and applied to the
                // loaded list, so loading never overrides the user's choice.
                tempRepeatMode = getRepeatMode();
                tempShuffleMode = getShuffleMode();
                tempPlaylist = Audio102653_PlaylistManager.getLoadedPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    // If the service was on the old list, it receives the new one with start
                    // position 0.
                    if (playingThisList) {
                        // Update the playlist on the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updateSeekBar then draws the service state, and a paused service on this
                    // list makes the time label blink.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisList = false;
                }

                Playlist tempPlaylist;
                Playlist.RepeatMode tempRepeatMode;
                Playlist.ShuffleMode tempShuffleMode;

                tempRepeatMode = getRepeatMode();
                tempShuffleMode = getShuffleMode();
                tempPlaylist = Audio102653_PlaylistManager.getLoadedPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempShuffleMode;

                    // Expansion takes the same steps as loading but does not save here, because
                    // the expand intent already asked the manager to save. It also stops the
                    // refresh progress.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playingThisList) {
                        // Update the playlist on the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops on this broadcast even when no list came back.
                stopRefreshAnimation();
            } else if ("com.EltaLio.Audio102653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102653.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING is acted on, by stopping progress.
                String statusId = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

                if (statusId != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusId);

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
     * Receives the audio service from its binder and syncs the playlist in both directions.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service behind a reference whose get may return null, so
            // audioService is null-checked below.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first; a paused service on this list then starts the
            // blinking time.
            updateSeekBar();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();

                    if (state == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no list, or an empty one, takes this one. A service already
                    // on the same playlist keeps its own instance, and the activity and adapter
                    // switch to it, so both share one object and its cursor.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service doesn't know about the playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already has the list - use its instance
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter;

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Same autoplay rule as refreshList: the saved track plays only if the service
                    // is stopped, or paused on another list. Both the request and pendingRefresh
                    // are then cleared.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        // A pending refresh starts track 0 without checking the service state.
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }

            // The indicators are redrawn last, so they show the modes after any playlist swap.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the service, marks it bound, and
     * passes two cache file names to selectFile and then to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio102653_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheAdapter = null;
        }
    };

    /**
     * Moves the seek bar along while playing. It stops when the service or the seek bar reference
     * is gone, which onStop causes by nulling seekBar, or when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // A position of -1 shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // If the service is still playing, update the position again in a second
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Each tick switches the current time view between visible and invisible; BlinkTimer controls
     * the timing of the ticks. resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                visibility = (titleVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // The flag flips after it is used, so consecutive ticks alternate.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Background pass that reconciles cache entries with files and with playback, and returns
     * whether anything changed; onPostExecute redraws the rows in that case. It reads the
     * activity's fields from the worker thread, and its activity field must be set before execute.
     */
    final class TrackCacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio102653 activity;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean unmetered;

                // The network state is read once per pass and used for every item.
                unmetered = NetworkState.isWifi();

                boolean hasNetworkConnection;

                hasNetworkConnection = NetworkState.isConnected();

                AudioItem currentTrack;

                if (activity.audioService != null) {
                    boolean isSamePlaylist;

                    isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, no item counts as current, by
                    // comparing against the empty item.
                    currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked before each item, so a cancel from onStop ends the pass within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem itemX = activity.playlist.getItem(i);

                        if (itemX != null) {
                            String url = itemX.uri;
                            boolean isCurrent = itemX.matches(currentTrack);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded entry whose file check fails is marked not
                                // downloaded. An entry in DOWNLOADED state that lacks the flag
                                // gets the flag when its file check passes, or state NONE when it
                                // fails.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = unmetered && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cachedFileExists) {
                                        // There is no cached file
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = unmetered && activity.cachedFileExists(cacheItem.fileName);

                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemDownloaded(url, true);
                                        } else {
                                            // There is no cached file
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState oldState = cacheItem.state;

                                // With a network connection, queued items that can be downloaded
                                // and are not live streams start downloading. Entries marked
                                // PLAYING or STREAMING that are not the service's current track in
                                // this list become STOPPED.
                                if (hasNetworkConnection && oldState == CacheItem.CacheState.QUEUED) {
                                    if (itemX.isDownloadable() && !itemX.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(itemX.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    // The item is marked as playing but isn't playing anymore
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry unchanged.
                            if (isSamePlaylist && isCurrent) {
                                // Bring the state of the current track in line with the service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't bound, only maintain the cache
                    int size = activity.playlist.size();

                    // Without the service only the file checks run, under the same rules as above.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem itemX = activity.playlist.getItem(i);

                        if (itemX != null) {
                            String url = itemX.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = unmetered && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cachedFileExists) {
                                        // There is no cached file
                                        activity.audioCacheService.setItemDownloaded(url, false);

                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = unmetered && activity.cachedFileExists(cacheItem.fileName);

                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemDownloaded(url, true);
                                        } else {
                                            // There is no cached file
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boxed boolean from doInBackground. A cancelled task redraws
            // nothing.
            Boolean modified = (Boolean) result;

            if (!isCancelled()) {

                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;

                    adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
