/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the play, pause, seek, shuffle and repeat controls in step with
 * the state that service broadcasts. The Playlist comes either from resource arrays or from
 * Audio102627_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts handled by PlaylistManagerReceiver. The activity and the service share
 * the playlist field, and onServiceConnected or a load broadcast can replace it with the service's
 * own instance. Context-menu actions fetch track info in background tasks and send ringtone and
 * cache requests to other services. onStart binds and registers receivers, onStop saves, unbinds
 * and unregisters them, and permission requests carry pendingPermissionType and
 * pendingPermissionTrack across the system callbacks.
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
import android.graphics.Color;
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

public class Audio102627
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    // Dynamic theme ID
    int themeId = -1;

    // Pending ringtone permission request
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, holds a ringtone request while a permission dialog or
     * the system settings screen is open. The type codes are 1 for ringtone, 2 for notification
     * and 3 for alarm, and -1 in either field means nothing is pending. The type code is also used
     * as the request code for requestPermissions, so onRequestPermissionsResult maps the code
     * straight back to a RingtoneManager type.
     */
    private int pendingPermissionTrack = -1;

    // Service and player state
    private AudioService audioService;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // AudioCacheService
    private AudioCacheService audioCacheService;
    /**
     * Started elsewhere and cancelled with interruption in onStop, which also sets the field to
     * null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set once cacheServiceConnection connects and cleared on disconnect. audioCacheService is the
     * reference the menu actions use: when it is null they fall back to starting AudioCacheService
     * with an intent.
     */
    private boolean cacheBound;

    // Playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest playlistLoader;

    // Toast
    private Toast toast = null;

    // Theme Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * activeColor and inactiveColor start with a fixed ARGB default and are replaced in
     * applyThemeColors. Controls that are switched on use activeColor, and the shuffle and repeat
     * indicators in their off state use inactiveColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Holds the last toolbar swatch that was not white. It is used as the background of the music
     * control strip.
     */
    private int toolbarColor;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * These track-info fields are filled by onTrackInfoReady and read by onPrepareDialog for
     * dialog 2. onSaveInstanceState and onCreate carry them through recreation, so a dialog that
     * was open shows the same content again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched while progress dialog 3 is shown. It is saved as a
     * Parcelable, and a non-null value after recreation makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Declared volatile because it may be read from other threads. isNewErrorHtml compares a
     * stream URI against it.
     */
    volatile String lastErrorHtml;

    /**
     * Shared by all instances of this activity. isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentResolver =
            new AndromoActivity.ParentReachability();

    private static boolean initialized = true;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With these starting values only track info and share are
     * offered, and the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
     * is used once, by whichever of onServiceConnected and refreshPlaylistAdapter first runs with
     * both a playlist and a bound service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available.
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation captured in onCreate, or -1 when there is no default display.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper.
     * Runnables posted by background track-info listeners therefore touch views and dialogs on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each receiver below is registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. This keeps each one registered at most once per
     * start/stop cycle.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while track-info dialog 2 is meant to be visible. Its OK button and cancel listener
     * clear it, and it is saved so that recreation reopens the same content.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist has to be built by the playlist manager from files instead of
     * straight from resource arrays. It also decides whether onStop saves the playlist and whether
     * onRestart consults the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
     * and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Null whenever the refresh item has been removed or the menu has not been created yet.
     * showRefreshAction and hideRefreshAction tolerate that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * These view fields are looked up lazily. onStop nulls seekBar and trackTitleView, so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to tell a cleared title from an idle one.
     */
    private String statusText;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound is true after onServiceConnected, and serviceBinding is true from the
     * bindService call onward. onStart binds only when both are false, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or absent external storage reports false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is held. If the permission is missing, it shows the rationale dialog when Android asks for
     * one, otherwise it requests the permission directly. The request code is the type, and
     * onRequestPermissionsResult finishes the job. If the permission is already granted, it calls
     * setAudioAsType at once.
     */
    private void setAudioWithPermission(int type, int trackToSet)
    {
        // Stored before any branch because the permission result arrives later, in a separate
        // callback, and only these fields tell it which track to use.
        pendingPermissionType = type;
        pendingPermissionTrack = trackToSet;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Only the positive button goes on to the system permission request. Any other
                // button abandons the pending request, so a later callback cannot act on a stale
                // track.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code reuses pendingPermissionType. For example, a
                                // notification request (type 2) comes back as requestCode 2 and is
                                // mapped to TYPE_NOTIFICATION.
                                ActivityCompat.requestPermissions(Audio102627.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog with back or an outside touch also clears the
                // pending request.
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, onCancelListener);
                // Returns here so the direct request below is not also issued while the rationale
                // dialog is open.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{permission}, type);
        }
        else
        {
            // Maps the type codes 1, 2 and 3 to the matching RingtoneManager types. Any other
            // value does nothing but still clears the pending state.
            switch (type)
            {
                case 1:
                    setAudioAsType(trackToSet, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsType(trackToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsType(trackToSet, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Returns the lowercase constant "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Asks Audio102627_PlaylistManager to load the saved JSON playlist, passing the file name and
     * a max age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 0 or 86400000 ms,
     * which is 24 hours.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis)
    {
        final String filename = "Audio102627_playlist.json";
        Intent intent = new Intent("com.EltaLio.Audio102627.PlaylistManager.action.LOAD",
                null, this, Audio102627_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Starts SetRingtoneService for the track at index. The checks run in order: storage mounted,
     * playlist present, index valid, item not a live stream, and telephony present for ringtones.
     * The first check that fails shows its own long toast and stops. The intent carries the
     * AudioItem, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAsType(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    // Live streams cannot be saved as a sound, so they are refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio. For example, on a device whose phone type
                    // is PHONE_TYPE_NONE, a ringtone request shows the Wi-Fi message, while alarm
                    // and notification requests still go ahead.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the system settings permission comes from the manifest alone, so only M and
     * later need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Turns a RingtoneManager type into its localized display name for toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The separate
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Handles the playback control strip. Play, pause and stop send actions to AudioService.
     * Previous and next go through the service when it is playing this playlist, and otherwise
     * only move the activity's own playlist cursor and redraw. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Clicks that arrive before the service is
     * bound do nothing for play, pause and stop.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        // Hands the activity's playlist to the service before the play action, so
                        // the service plays this list from its start position of 0.
                        audioService.startPosition = 0;
                        final String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        // With no playlist the service is told to play index 0.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        final String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        final String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service owns this playlist, the service moves the track so that
                    // playback follows.
                    if (isPlayingPlaylist())
                    {
                        final String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // When the service is not playing this list, only the activity's cursor
                        // moves and the adapter redraws to show the new selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        final String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Any mode other than SEQUENTIAL turns shuffle off, so the icon always toggles
                // between the two states.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = resolveShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = resolveRepeatMode();
                    switch (mode)
                    {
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
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The menu group id encodes the action and the item id encodes
     * the playlist position, so onContextItemSelected can read both from the MenuItem without
     * extra state. Groups: 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * out-of-range position adds nothing, and a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the playlist position from the item id and dispatches on the group id; an id of -1
     * goes to the superclass. Besides groups 1 to 6 from onCreateItemContextMenu, it handles cache
     * and playback groups 11 to 19. Every recognized group returns true, even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Shows progress dialog 3. Its onPrepareDialog reads pendingTrackItem to start the
                // info fetch, so the field must be set before showDialog.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // If system settings cannot be written yet, the system screen is opened first.
                // onActivityResult then resumes with setAudioWithPermission.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setAudioWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setAudioWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setAudioWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                // The share text falls back to the app name when buildNowPlayingText returns an
                // empty string.
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Queues a download without autoplay. A bound cache service is called directly,
                // otherwise a DOWNLOAD intent starts the service. Live streams and items that
                // cannot be downloaded are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            Intent cacheIntent;
                            if (audioCacheService == null)
                            {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(playItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service, so nothing happens before it connects.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                            audioCacheService.cancelDownload(cancelItem.uri);
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing, and in group 17 stopping, acts only when the chosen row is the
                // service's current track of this same playlist. A long press on any other row
                // does nothing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getPauseAction();
                            Intent serviceIntent = new Intent(action, null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getStopAction();
                            Intent serviceIntent = new Intent(action, null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // Rewinds a track. The current track is sought to 0, and when the cache service is
                // bound, the cached item size is reset to 0 for the chosen row either way. The
                // list redraws only when one of these happened.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        boolean needsUpdate = false;
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            needsUpdate = true;
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Downloads a track and then plays it. The play intent, with track index, playlist
                // id, manager prefix, optional title and a PendingIntent that reloads the JSON
                // playlist, is wrapped in a PendingIntent for AudioCacheService to fire when the
                // download finishes.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). With flags 0, Android would otherwise reuse an
                            // earlier matching PendingIntent together with its old extras.
                            int requestId = IdGenerator.next();
                            Playlist savePlaylist = playlist;
                            String trackTitle = playItem.title;
                            Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                            if (savePlaylist != null)
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                        savePlaylist.id);
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio102627_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
                            Intent reloadIntent = Audio102627_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio102627_playlist.json");
                            PendingIntent reloadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                    reloadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy of the row's track, either through the bound service or
                // with a DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            Intent cacheIntent;
                            if (audioCacheService == null)
                            {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups, and an item id of -1 below, go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102627_activity_title);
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

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen. The pending ringtone request resumes only if
     * writing is now allowed and both pending values are set, and then goes on to the storage
     * permission check. Otherwise the request is dropped. Every result is still passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    setAudioWithPermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen. It inflates the control strip, wires the buttons and the RecyclerView,
     * and restores dialog and status state. Then it either starts a manager LOAD for expandable
     * playlists or builds the playlist straight from resource arrays. The service is not bound
     * yet; onStart does that, so any auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102627_activity_title);

        // The control strip is inflated from a ViewStub. With NO_ID as the inflated id, the
        // inflated root keeps the id declared in its own layout, which onToolbarSwatchReady later
        // looks up.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // Buttons are cached here for updatePlayPauseButtons, and every control routes its clicks
        // to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
        if (btnPrev != null)
            btnPrev.setOnClickListener(this);

        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        if (btnNext != null)
            btnNext.setOnClickListener(this);

        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);

        ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);

        // The layout must contain the recycler, because this and later code dereference
        // playlistView without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // The theme is resolved only while themeId is still the -1 sentinel.
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        boolean hasTrackInfo = false;

        // Restores the state written by onSaveInstanceState, and the keys must match that method
        // exactly. hasTrackInfo records whether an info fetch was interrupted by recreation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra of -1 or absent means no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is already loading, no second request is sent; its broadcast
        // will deliver the playlist.
        if (! Audio102627_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio102627_track_types,
                    R.array.Audio102627_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A fresh load, with max age 0, is forced when a track-info dialog is being
                // restored. Otherwise a saved playlist up to 86400000 ms (24 hours) old is
                // accepted.
                long maxAgeMilliSecs = showingTrackInfo || hasTrackInfo
                        ? 0L : 86400000L;
                loadPlaylistWithMaxAge(maxAgeMilliSecs);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the saved shuffle and repeat modes. Its owner is this activity's class
                // name. refreshPlaylistAdapter then attaches it to the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102627/playlist_66";
                builder = builder.fromResources(this,
                        R.array.Audio102627_track_files,
                        R.array.Audio102627_track_titles,
                        R.array.Audio102627_track_descriptions,
                        R.array.Audio102627_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                String id = getClass().getName();
                builder.ownerClassName = id;
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // the playlist manager service is already working on the playlist
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is worked out here. After recreation it
                // came from the saved bundle instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102627_track_types,
                        R.array.Audio102627_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the refresh progress if an expansion is running. The options menu may not
            // exist yet, so showRefreshAction may only record progressPending.
            if (Audio102627_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager;
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color.WHITE tells applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog; its inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. Id 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops the dialog from being reopened after the
                                // next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a fetch task exists. It interrupts the task,
                        // drops the pending item and removes the managed dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * The share item is forced into the action bar when sharing is allowed and removed otherwise.
     * The refresh item is kept only when refreshNeeded is set, and its reference is stored for
     * showRefreshAction and hideRefreshAction, which replay any progress requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch with interruption and stops the blink timer before the
     * activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Refresh saves the scroll position, then rebuilds the playlist
     * from files. Shuffle items never set handled, so they also reach the superclass. Repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListState();
                expandPlaylistFromFiles();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's now-playing text. For example, with now-playing
            // text "Song A" and a remote current item at URI U, the text is listening_to formatted
            // with "Song A", followed by a space and U. Without a service track it uses the
            // playlist's current item, and with nothing at all it falls back to the app name.
            case R.id.share:
            {
                Intent shareIntent = null;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0
                            && ! currentText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, currentText);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentTrack.uri;
                    }
                }
                else if (playlist != null)
                {
                    // buildNowPlayingText already wraps the result in listening_to, so it is used
                    // as is.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentTrack);
                    }
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, themeId));

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                if (shareIntent != null)
                    startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (! handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saves the list scroll position and player state on every pause, so restoreListScroll can
     * return to the same rows later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Builds the share text for one track. For example, title "Blue", artist "Ann", no album and
     * year "1999" gives "Blue (Ann, 1999)". All three present gives "Blue (Ann, Album, 1999)". A
     * remote track appends a space and its URI, and a track without a title uses only its URI. The
     * result is always passed through the listening_to format, even for a null track.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (track.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else
            {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = track.uri;
            }
        }

        String listeningTo = getString(R.string.listening_to, nowPlaying);
        return listeningTo;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view and hides each
     * section's heading, line and text when that field is empty. For id 3 it picks the fetch: a
     * shoutcast download for live streams, an asset descriptor for bundled files, or a stream
     * probe for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleView != null)
                    {
                        String infoTitle = trackInfoTitle;
                        // An empty or null title shows the track_has_no_title string.
                        String title = (infoTitle != null && infoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because the description text was only just set
                            // and has not been laid out. Scrolling now would be clamped to the old
                            // content height.
                            if (scrollView != null)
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
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Without a pending item there is nothing to fetch, so a runnable is posted to the
            // main handler instead.
            case 3:
                final AudioItem track = pendingTrackItem;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // Live streams are fetched only when their URI differs from lastErrorHtml.
                        // Otherwise empty metadata is reported at once and the dialog shows just
                        // the title and description.
                        final boolean newError = isNewErrorHtml(track.uri);
                        if (newError)
                        {
                            pendingTrackItem = track;
                            Audio102627$16 listener
                                    = new Audio102627$16(this, track);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            final String[] params = new String[]{track.uri};
                            downloader.execute(params);
                        }
                        else
                        {
                            onTrackInfoReady(track, TrackMetadata.empty());
                            break;
                        }
                    }
                    else
                    {
                        // Non-live tracks use listener Audio102627$17, and each task keeps its
                        // reference in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        pendingTrackItem = track;
                        TrackInfoListener listener = new Audio102627$17(this, track);
                        if (track.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            AssetFileDescriptor afd = null;
                            boolean failed = true;
                            try
                            {
                                String assetFile = track.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder))
                                    assetFile = folder + "/" + assetFile;
                                afd = getAssets().openFd(assetFile);
                                failed = false;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            // If the asset cannot be opened, the task is never executed. The
                            // pending state is cleared and a runnable is posted to the main
                            // handler instead.
                            if (failed)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null)
                                {
                                    Runnable r = new Audio102627$18(this, track);
                                    mainHandler.post(r);
                                }
                                break;
                            }
                            AssetFileDescriptor[] params = new AssetFileDescriptor[]{afd};
                            assetInfoTask.execute(params);
                            break;
                        }
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        final String[] params = new String[]{track.uri};
                        streamInfoTask.execute(params);
                    }
                }
                else
                {
                    if (mainHandler != null)
                    {
                        Runnable r = new Audio102627$19(this);
                        mainHandler.post(r);
                    }
                    break;
                }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the saved modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAudioWithPermission's type. A grant applies the matching
     * sound type to the pending track, while a denial or an empty result array, which means the
     * request was interrupted, does nothing. The pending fields are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the activity returns from the background, an expandable playlist is brought up to date
     * from the manager's stored status. EXPANDED starts a new expansion, SAVED reloads the JSON
     * with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            // check if the playlist manager service intent needs to be restored
            PlaylistStatus status = Audio102627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylistFromFiles();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves dialog, status and playlist flags under the keys that onCreate reads back. The pending
     * item is stored only when non-null, so a restore without it yields null. The scroll offset is
     * read from the live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scv = trackInfoView.findViewById(R.id.scrollview);
                if (scv != null)
                {
                    trackInfoScrollY = scv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless a bind is already done or in flight, and
     * registers the three local receivers. It then draws the playback UI once. That first draw
     * usually shows the idle state, and onServiceConnected draws it again once the service is
     * available.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            final String action = "com.EltaLio.audio.action.START";
            Intent serviceIntent = new Intent(action, null, this, AudioService.class);
            serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.EltaLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.EltaLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, stops the cache sync, unbinds, and unregisters the receivers. Dropping seekBar
     * also ends the progressRunnable loop, which needs it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio102627_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Redraws the seek bar, the times, the title and the play/pause buttons. When the service
     * plays this playlist it shows live values and starts the one-second progress loop. Otherwise
     * it shows a disabled bar, 0:00 times and the no_track title.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's max and progress use whatever units getDuration and
                    // getPosition return; TimeFormatter turns the same values into text.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only if none is shown or it still says no_track. This
                    // keeps a title already set by a broadcast.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    // -1 from getPosition or getDuration means unknown, and is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);

                    int durationTime = audioService.getDuration();
                    String totalTimeString;
                    if(durationTime != -1)
                    {
                        totalTimeString = TimeFormatter.format(durationTime);
                    }
                    else
                    {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);

                    // Starts the polling loop: progressRunnable reposts itself every 1000 ms while
                    // the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags move playback, so the programmatic setProgress calls
                        // from the polling loop do not seek again. The seek is sent only while the
                        // service plays this playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service is bound and its playlist is this activity's playlist according to
     * isSamePlaylist, whether it is playing, paused or stopped. Most UI updates and all
     * AudioServiceReceiver handling depend on this check.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Finishes an info fetch. The task and pending item are cleared right away, so a second cancel
     * finds nothing. The dialog work is posted to the main thread: remove progress dialog 3, fill
     * the info fields and show dialog 2. Artist, album and year are always emptied here, so only
     * title, shoutcast details and description appear.
     */
    protected void onTrackInfoReady(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The metadata is compared by reference against TrackMetadata.empty(). Only a
                    // real result adds the stream's song title and the listener statistics.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the track title, separated by a blank
                        // line.
                        String streamName = info.getSongTitle();
                        if (streamName.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + streamName;
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate then follow on separate lines.
                        shoutcastInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * A swatch other than white becomes the background of the control strip. The contrast color
     * then goes to applyThemeColors, where white again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout for this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the saved REPEAT_MODE and PLAYLIST_MODE. This file is separate from the activity's
     * getPreferences file, which restoreListScroll and saveListState use.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.EltaLio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist and service fallbacks apply only if
     * loadSavedRepeatMode returns null, because it yields OFF when nothing was saved.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = Playlist.RepeatMode.OFF.name();
            modeName = prefs.getString("REPEAT_MODE", modeName);
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same order of precedence as resolveRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeName = prefs.getString("PLAYLIST_MODE", modeName);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, saves the mode and shows an
     * optional toast. The service's list is reshuffled only when its order differs from the
     * activity's list; when both are the same object, the single shuffle above already covers it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // the activity's playlist was already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is saved before any later
                // resolveShuffleMode call reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the icon, saves
     * the mode and shows the optional toast. Each step is skipped on its own when its target is
     * missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Request code for the write-settings screen. It is distinct from the permission codes 1 to 3,
     * and onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending ringtone request and asks the user to confirm. OK opens the system
     * write-settings screen with startActivityForResult, and onActivityResult picks up from there.
     * Any other choice, or cancelling, drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackToSet)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackToSet;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one shown. Null or empty
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the controls. Color.WHITE is a sentinel that means use the toolbar theme's text
     * color; if that theme attribute is missing, activeColor keeps its previous value.
     * inactiveColor is derived from activeColor through the theme's secondary color when the theme
     * exists. Play, pause, previous, next, title and times get activeColor, and shuffle and repeat
     * get inactiveColor.
     */
    private void applyThemeColors(int contrast)
    {
        if (contrast == Color.WHITE)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                contrast = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                activeColor = contrast;
            }
        }
        else
        {
            activeColor = contrast;
        }
        // Defaults to the active color, so without a toolbar theme both colors are the same.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * The time views are looked up lazily so these setters work however the views were cached. A
     * missing view makes the call do nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String duration)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    /**
     * statusText is updated even when the title view is missing, so the text can be saved and
     * reapplied later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * SHUFFLE keeps the current drawable and colors it active. All other modes set the plain
     * shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses its own drawable. OFF and ALL_TRACKS share the plain repeat drawable, and
     * only the color, inactive or active, tells them apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this playlist, so a service busy with another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playerVisible = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playerVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playerVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each timer tick flips the elapsed-time view between visible and invisible. It is started
     * when playback pauses and stopped through stopTitleBlink or onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = titleBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Does nothing until currentTimeView has been cached. When it acts, it leaves the view visible
     * so the time is not stuck hidden.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // AudioCacheService binding
    //

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder's reference and marks it bound. It selects the
        // "audio_cache.dat" file and then merges "Audio102627_cache.dat", in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102627_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    //
    // AudioService binding
    //

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, redraws the controls, and starts blinking if this
        // playlist is paused. It then reconciles playlists: an empty service gets the activity's
        // list without autoplay, and a matching service list replaces the activity's own. A
        // pending auto-play runs next, and finally the shuffle and repeat icons are drawn.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null)
            {
                // Restores the paused-state blink, which the Paused broadcast would otherwise only
                // start on the next state change.
                if (isPlayingPlaylist())
                {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // From here on the activity and the service share one Playlist object, so
                    // cursor moves made by the service show in the adapter without copying.
                    playlist = servicePlaylist;
                    // ! use the playlist in the service !
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter
                            = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (autoPlayTrack >= 0)
                {
                    // Auto-play does not interrupt other playback. For example, launched with
                    // AutoPlayTrack=3 while the service is playing another list, neither test
                    // passes, so nothing plays but the request is still consumed.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode mode = resolveShuffleMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode rm = resolveRepeatMode();
            updateRepeatIcon(rm);
        }

        // Only serviceBound is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Starts playback of one track. It moves the playlist cursor, checks that the adapter has an
     * item there, hands the playlist to the service and sends its play action with the index. If
     * the service is not bound yet, nothing happens.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The item is looked up through the adapter, so a track missing from the adapter does not
        // start.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null)
                ? adapter.getItem(track) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", track);
            startService(intent);

            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the bind was lost, the same play intent is used to bind again, and
            // onServiceConnected then redraws.
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    //
    // AudioServiceReceiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors AudioService broadcasts in the UI. Broadcasts are ignored unless the service is
         * playing this playlist. STATE_CHANGED must carry a valid PlayerState name in its STATE
         * extra, since valueOf throws otherwise. Every state change ends with a list redraw so the
         * row indicators follow.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ! isPlayingPlaylist())
                return;

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra(
                        "com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
                switch (state)
                {
                    // Preparing already shows pause and resets progress, so the button flips as
                    // soon as a track is requested.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // When stopped, the title is cleared to an empty string unless it already
                        // reads no_track.
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while seekBar is cached, that is between
                // updatePlaybackUi and onStop.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text
                // becomes empty, which keeps the title cleared the way the Stopped handler left
                // it.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
            {
                // ignored
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title.
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    //
    // SetRingtoneReceiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! "com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Saves the current playlist to the JSON file through the playlist manager. The Playlist
     * object is handed over through setLoadedPlaylist before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        final String filename = "Audio102627_playlist.json";
        Intent intent = new Intent("com.EltaLio.Audio102627.PlaylistManager.action.SAVE", null,
                this, Audio102627_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        Audio102627_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the service's current track when possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Installs a newly loaded playlist in the service while keeping the service's current
        // track where possible. At both call sites the playlist field already refers to
        // newPlaylist. If the service's list is a different playlist, it is left in place.
        // Otherwise the new list copies the service's player state and replaces it, with
        // startPosition reset to 0.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list already equals the incoming one, no track lookup is
                // needed.
                if (! oldServicePlaylist.isEqualTo(playlist))
                {
                    if (! oldServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the playing
                    // item. Otherwise the item is searched for in the new list, first by item and
                    // then by URI. For example, if the playing track moved from index 5 to 2, the
                    // index becomes 2.
                    if (trackIndex == -1
                            || ! AudioItem.areSame(oldServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or any index that is out of range, leaves the new list's
                    // cursor untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //
    // PlaylistManagerReceiver
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results. LOADED and EXPANDED install the new list with the
         * resolved shuffle and repeat modes, update the service and the UI, and EXPANDED also
         * hides the refresh progress. LOADED writes the list back to its file as well. NOT_LOADED
         * starts an expansion from files, SAVED is ignored, and an ERROR with ERROR_EXPANDING
         * hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old activity list.
                boolean useServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are resolved before the swap because resolveRepeatMode and
                // resolveShuffleMode can fall back to the current playlist's fields.
                Playlist.RepeatMode origRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode origShuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio102627_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // write back changes to file
                    savePlaylist();

                    // A service that had no playlist, or was on the old version of this one, is
                    // pointed at the new instance.
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused)
                            {
                                if (titleBlinker != null)
                                    titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylistFromFiles();
            }
            else if ("com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean useServicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode origRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode origShuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio102627_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // No save is sent here; expandPlaylistFromFiles already set
                    // SAVE_AFTER_EXPANDING on its request.
                    if (useServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (! "com.EltaLio.Audio102627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio102627.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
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

    //
    // Progress UI Updates
    //

    private Runnable progressRunnable = new Runnable()
    {
        // Runs one tick of the progress loop. It reads the service position, updates the bar and
        // the elapsed time, and reposts itself after 1000 ms only while the service is playing and
        // seekBar is set. Pausing, stopping or onStop ends the loop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                    }
                    setCurrentTime(currentTimeString);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //
    // AudioCacheService receiver
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and that file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the network state,
     * the files on disk and, when the service is bound, the service's playback state. It reads the
     * activity's fields through activity. onPostExecute redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean>
    {
        Audio102627 activity;

        @Override
        protected final Boolean doInBackground(String[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Network state is sampled once per pass, so every item is judged against the same
                // connectivity.
                boolean online = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is an empty item, so no row
                    // is treated as current.
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = same
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each iteration lets onStop's cancel end the loop
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag survives only while online with the file
                                    // present; being offline clears it even if the file still
                                    // exists.
                                    if (! (online && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry marked DOWNLOADED without the flag gets the flag
                                    // when online with the file present, and otherwise falls back
                                    // to NONE.
                                    if (online && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above, so the checks below use the state as it was when this
                                // item was reached.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi. Live streams and
                                // items that cannot be downloaded stay queued.
                                if (wifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (! same || ! isCurrent))
                                {
                                    // Items left in PLAYING or STREAMING that are no longer the
                                    // service's current track are reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (same && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // A stopped service leaves the current entry as is, and this
                                    // step does not count as a change.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the downloaded-flag checks run. Items with no
                    // cache entry, or with nothing to correct, are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (! activity.audioCacheService.hasItem(uri))
                                continue;
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (online && activity.hasCachedFile(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (online && activity.hasCachedFile(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        /**
         * A cancelled pass leaves the list as it is, even if entries changed.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            if (! isCancelled())
            {
                if (updated)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * playlist carrying the name, source, saved modes and owner class is registered first through
     * setLoadedPlaylist. The EXPAND intent asks for a save afterwards and names the JSON file. The
     * reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
     */
    private void expandPlaylistFromFiles()
    {
        final String savePlaylistFilename = "Audio102627_playlist.json";
        Intent intent = new Intent("com.EltaLio.Audio102627.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio102627_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102627/playlist_66";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        String id = getClass().getName();
        builder.ownerClassName = id;
        Audio102627_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102627_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102627_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102627_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102627_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", savePlaylistFilename);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the RecyclerView. The adapter is created the first time, with this
     * activity as its item-click and context-menu listener, and swapped to the new list
     * afterwards. The saved scroll position is then restored, and a pending auto-play runs once
     * both playlist and service exist. autoPlayPending is cleared only when one of the auto-play
     * branches ran.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio102627);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            // The same rule as in onServiceConnected: play only if the service is stopped, or
            // paused on another list. The request is consumed in every case.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;

            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! sameList))
                    playTrack(0);
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 if none was saved. The position
     * comes from the activity's own preferences file, not getPrefs.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (playlistLayoutManager != null)
        {
            // NO_POSITION, when no row is fully visible (for example an empty list), is saved as
            // row 0.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The player state is saved by its enum name, along with the current
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, progressPending is set so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressPending = (refreshMenuItem == null);
    }

    /**
     * Collapses the refresh progress and drops any replay still pending.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * True for a non-null string that differs from lastErrorHtml. It only compares and does not
     * store the value.
     */
    private boolean isNewErrorHtml(String message)
    {
        boolean newError = message != null
                && ! message.equals(lastErrorHtml);
        return newError;
    }
}
