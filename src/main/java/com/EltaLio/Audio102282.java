/*
 * Runs an audio player screen: it builds a playlist or has one loaded, shows it in a RecyclerView,
 * and sends play, pause, stop, seek, shuffle and repeat commands to a bound AudioService, mostly
 * by starting that service with action intents. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so broadcasts update the UI only between those two calls. Expandable playlists are loaded,
 * expanded and saved by Audio102282_PlaylistManager, whose broadcasts replace the activity's
 * playlist and hand it to the service. Context menu actions set ringtones through a write-settings
 * and storage permission chain, share tracks, manage cached downloads, and show a track info
 * dialog that background tasks fill.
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
 * Activity that is its own button click listener and the PlaylistAdapter's item click and context
 * menu listener, so the same instance is passed wherever a listener is needed.
 */
@SuppressWarnings("UnusedDeclaration")
public class Audio102282 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Internal constants:
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    /**
     * The three REQUEST_*_PERMISSIONS codes serve two purposes: they are the request code given to
     * requestPermissions and the 'type' argument of requestStoragePermissionAndSet, which maps 1,
     * 2 and 3 to the ringtone, notification and alarm RingtoneManager types.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet;
     * onActivityResult matches on it to continue a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;
    /**
     * Dialog ids for showDialog. DIALOG_TRACK_INFO has the same value as
     * REQUEST_NOTIFICATION_PERMISSIONS, but the two go through different callbacks
     * (onCreateDialog/onPrepareDialog versus onRequestPermissionsResult), so they are never
     * compared with each other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;

    // Static variables:
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Written to the title when the service reports Stopped, replacing the old track name.
     */
    private static final String STATUS_DEFAULT = "";

    // Saved state:
    boolean showingTrackInfo;
    /**
     * True when the track type and file arrays say the list can be expanded; decides whether the
     * playlist comes from Audio102282_PlaylistManager or is built straight from resources, and is
     * kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; onCreate sets it
     * to false and the service connection and refreshAdapter clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Mirror of the text shown in the title view, kept even when the view isn't found so it can be
     * saved in the bundle and shown again.
     */
    private String statusText;

    // Current state:
    private boolean serviceConnected;
    /**
     * Set while a bindService call is outstanding so onStart doesn't bind a second time before
     * onServiceConnected runs.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; it is consumed once,
     * either in onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Ringtone type code and track position of a request that is waiting on the write-settings
     * screen or a permission dialog; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;

    // State variables:
    private boolean ringtoneAllowed;
    /**
     * These four flags are all set true in the constructor and decide which context menu entries
     * are added and which selected actions run.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuAllowed;
    /**
     * Dark swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the time and title texts; applyThemeColors
     * recomputes it from the toolbar theme or a swatch color.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat icons while the mode is off; applyThemeColors derives it
     * from accentColor.
     */
    private int secondaryColor;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * Stays -1 until onCreate resolves it with ThemeResolver; used to get the app name for share
     * texts.
     */
    int audioTitleId;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetaining;

    // Receivers:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered, that is between onStart and onStop,
     * which both check it to avoid double registration or unregistration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Broadcasts go through LocalBroadcastManager, so only senders inside this app process reach
     * the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI variables:
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again after the activity returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info dialog variables:
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved with the instance state and applied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; setTrackInfo fills them, onPrepareDialog hides each
     * section whose text is null or empty, and they are saved in the bundle so a recreated dialog
     * shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; non-null means a fetch
     * is in progress, and it is stored as a parcelable so a recreated activity can restart the
     * fetch.
     */
    AudioItem pendingTrackInfoItem;

    // Various services:
    private Toast toast;
    /**
     * Service instance taken from the binder in onServiceConnected; nearly every playback command
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The list shown by the adapter; it is replaced by the service's list or by lists the playlist
     * manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheRequest;

    // Threads:
    private final Handler mainHandler;
    /**
     * Handler created in the constructor, so it runs posted work on the looper of the thread that
     * created the activity; task callbacks post dialog and toast work through it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Background task that fetches track details for the progress dialog; cancelled by the
     * dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream compared by isNewHtml; a live stream whose URI matches it gets only
     * basic info without a download. It is volatile because task callbacks may touch it off the
     * main thread, and it is kept in the saved state.
     */
    volatile String lastBadHtml;

    // Menu items:
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressPendingStart;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;

    // Blink state of the current time view (true while hidden)
    private boolean timeHidden;

    // Orientation:
    private int rotation;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Constructor:
    public Audio102282()
    {
        // Every flag and sentinel below is set before onCreate runs, so callbacks always see the
        // -1 "none" values and the true permission flags.
        super();

        // Initialize fields
        audioTitleId = -1;
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        accentColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceConnected = false;
        serviceBinding = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuAllowed = true;
        timeHidden = false;
        // A Handler created here binds to the looper of the constructing thread, which is the main
        // thread for an activity the framework creates.
        mainHandler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
    }

    // Connect to service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when bindService completes: it stores the service, refreshes the player UI, resumes
        // the pause blink, then reconciles which playlist the service holds and handles any
        // pending auto-play before updating the shuffle and repeat icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; its serviceReference supplies the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Update service connection flag
            serviceConnected = true;

            // Update the UI
            updatePlaybackUi();

            // If the service is paused on this activity's list, the current time starts blinking
            // again so the paused state is visible after returning to the screen.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Nothing is reconciled until both a playlist and the service exist; when the playlist
            // arrives later, the playlist manager receiver does this work instead.
            if (playlist != null && audioService != null)
            {
                Playlist currentList = audioService.getPlaylist();

                if (currentList != null && currentList.size() != 0)
                {
                    // Currently selected list is the same as the service list
                    if (playlist.isSamePlaylist(currentList))
                    {
                        // The activity adopts the service's list object, so both share one list
                        // and the adapter shows the service's current track and order.
                        playlist = currentList;
                        // startPosition 0 and autoplay off keep the service from resuming on its
                        // own; playback starts only through an explicit play intent below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else
                {
                    // No current list has been set
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 3 while the service is stopped,
                // playTrack(3) runs; if the service is paused on the same list, playback isn't
                // restarted. In both cases the value is reset to -1 so a later reconnect won't
                // replay it.
                if (autoPlayTrack >= 0)
                {
                    // Start playback from the selected track
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);

                    // One-shot: clear the autoPlayTrack variable
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Start playback from the first track
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }

            // Icons use getShuffleMode and getRepeatMode, which read the saved preferences first,
            // so they show the stored choice rather than whatever the service's list holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, so calls guarded by
            // a null check may still reach it.
            serviceConnected = false;
        }
    };

    // Connect to cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is stored the same way as the audio service, from the
            // ServiceBinder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Order matters: the shared audio_cache.dat is selected first, then this activity's
            // own Audio102282_cache.dat is passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102282_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheRequest is dropped with the connection.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick of BlinkTimer flips the current time between visible and invisible; timeHidden
        // records which state it is in.
        @Override
        public final void run()
        {
            // The time view may not have been looked up yet, in which case the tick does nothing
            // and timeHidden doesn't change.
            if (currentTimeView != null)
            {
                if (timeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Self-rescheduling progress loop: each run reads the service position, updates the seek
        // bar and time text, and posts itself again one second later only while the service is
        // playing.
        @Override
        public final void run()
        {
            // If there is no audioService, then we are disconnected and there is no work to do.
            if (audioService == null)
            {
                // With no service there is nothing to read, and not reposting ends the loop.
                return;
            }

            if (seekBar != null)
            {
                // -1 means the service couldn't report a position.
                int position = audioService.getPosition();
                String message;

                if (position != -1)
                {
                    // Seek bar location
                    seekBar.setProgress(position);

                    // Current time text
                    message = TimeFormatter.format(position);
                }
                else
                {
                    // Failed to get position from current service
                    seekBar.setProgress(position);
                    // The bar is still set to -1 in this branch, but the text shows 0:00.
                    message = "0:00";
                }

                setCurrentTimeText(message);

                // When playback pauses or stops the loop ends; updatePlaybackUi posts it again
                // when playback resumes.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Specific overrides (disables base class features not required by a derived class)
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The type name "Audio" is also the base for getAnalyticsEvent's "audio_event".
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102282_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
        // Reachability of the parent screen is decided by the shared static checker for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Continues a ringtone request after the write-settings screen: with permission granted, the
     * saved type and index go on to the storage permission step; otherwise the pending request is
     * discarded. The base class still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS)
        {
            // Returning from the write settings screen - is permission granted?
            if (canWriteSettings())
            {
                // Both pending values must be set; a request cleared by the dialog's cancel path
                // isn't resumed.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Only delegates to the base class; no playback state is touched on back.
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons by view id; play, pause and stop always go to the
     * service as action intents, while previous and next move the service only when it holds this
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service is handed this activity's list and told to start at the
                        // list's current index, or 0 without a list; PLAYER_TYPE 0 is sent as a
                        // fixed value.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this list it moves to the previous track itself;
                // otherwise only the selection in this list moves and the adapter is redrawn,
                // without starting playback.
                case R.id.prev:
                    if (isCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Go to previous track in the playlist and select it:
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Mirrors the previous button; the MANUAL reason is passed so the list can tell a
                // user skip from an automatic advance.
                case R.id.next:
                    if (isCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Go to next track in the playlist and select it:
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                case R.id.indicator_repeat:
                    switch (getRepeatMode())
                    {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles playlist context menu choices: the item id carries the track position that
     * onCreateItemContextMenu stored, and the group id selects the action. Any recognised group
     * returns true even when a guard inside it skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // A -1 item id carries no track position, so such items go straight to the base class.
        if (itemId != -1)
        {
            Intent intent;

            int groupId = item.getGroupId();

            switch (groupId)
            {
                // Ringtone, notification and alarm share one chain: without write-settings
                // permission the user is first sent to the settings screen, and onActivityResult
                // resumes with the storage permission step.
                case 1:
                    // Set Ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSIONS, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_RINGTONE_PERMISSIONS, itemId);
                        }
                    }
                    break;

                case 2:
                    // Set Notification Sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION_PERMISSIONS, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION_PERMISSIONS, itemId);
                        }
                    }
                    break;

                case 3:
                    // Set Alarm Sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(REQUEST_ALARM_PERMISSIONS, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_ALARM_PERMISSIONS, itemId);
                        }
                    }
                    break;

                // Shares a text/plain description of the selected track; when formatListeningTo
                // returns an empty string the text names the app instead.
                case 4:
                    // Share Selected Track
                    if (shareAllowed)
                    {
                        intent = null;

                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);

                            if (selected != null)
                            {
                                String musicText = formatListeningTo(selected);

                                if (musicText.length() == 0)
                                {
                                    musicText = getString(R.string.listening_to, ThemeResolver.getAppName(this, audioTitleId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, musicText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GET_INFO starts the background fetch for pendingTrackInfoItem.
                case 6:
                    // View track info
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;

                // Download and play: a play intent for this track is wrapped in a PendingIntent
                // and given to the cache service, which can fire it once the download is done.
                // Live streams and local items are skipped.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents whose intents differ only in extras and share a
                            // request code would otherwise resolve to the same one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;

                            Intent retryIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                            retryIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                            retryIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                retryIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            retryIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102282_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                retryIntent.putExtra("com.EltaLio.extra.TITLE", title);
                            }

                            // A service PendingIntent that loads Audio102282_playlist.json travels
                            // with the play intent, so the list can be loaded again before the
                            // track plays.
                            Intent loadIntent = Audio102282_PlaylistManager.createLoadIntent(this, "Audio102282_playlist.json");
                            retryIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, retryIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selected.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent startIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                                    startIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: same route as download and play, but with AUTOPLAY false and no
                // PendingIntent.
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            Intent cacheIntent;

                            if (audioCacheService == null)
                            {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(selected.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                    }
                    break;

                // Both groups play the track at the stored position, through the same path as a
                // list tap.
                case 14:
                case 15:
                    // Play Selected Track
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this list and the chosen track is
                // its current one; other tracks are ignored.
                case 16:
                    // Pause Selected Track
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop Selected Track
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewinds the current track to 0 and resets its cached size; for any other track
                // only the cached size is reset. The list is redrawn only when something changed.
                case 18:
                    // Stop Selected Track and Seek to Beginning
                    if (audioService != null && playlist != null)
                    {
                        boolean updateUI = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            updateUI = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            updateUI = true;
                        }

                        if (updateUI)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound cache service, or with a DELETE intent
                // when it isn't bound.
                case 19:
                    // Delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            Intent cacheIntent;

                            if (audioCacheService == null)
                            {
                                cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selected.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(selected.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Any recognised group reports the event as handled, even when its guards skipped the
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores saved state, reads the auto-play extra, then chooses how the
     * playlist is obtained: a fresh manager load for expandable lists, a list built directly from
     * resource arrays otherwise, or just a spinner when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean retrievedState;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102282_activity_title);

        // Setup views:

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; setInflatedId(NO_ID) leaves the ids from
        // the layout itself, which the findViewById calls below rely on.
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);

            if (controlsView.inflate() == null)
            {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded because updatePlayPauseButtons may already have cached these
        // buttons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setOnClickListener(this);
        }

        // Set up the recyclerView for the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is always laid out by a vertical LinearLayoutManager; saveListPosition and
        // restoreListPosition rely on it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If no audioTitleId set, use default
        if (audioTitleId == -1)
        {
            // Done before the share actions can run, since they pass audioTitleId to
            // ThemeResolver.getAppName.
            audioTitleId = ThemeResolver.resolve(this);
        }

        // Restore state
        if (savedInstanceState != null)
        {
            // retrievedState records whether a track info dialog or info fetch is coming back; it
            // shortens the playlist max age below.
            retrievedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retrievedState;

            // Bundle keys here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info fetch counts as restored state, even if the dialog itself wasn't
            // showing.
            if (pendingTrackInfoItem != null)
            {
                retrievedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown again before the service connects and can supply a new
                // one.
                setTrackTitle(statusText);
            }

            progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            retrievedState = false;
        }

        Intent startupIntent = getIntent();

        // Get intent extras
        if (startupIntent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only the AutoPlayTrack extra can start playback
        // automatically from here.
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no second load is started; its broadcast
        // will deliver the list.
        boolean expanding = Audio102282_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102282_track_types,
                R.array.Audio102282_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // If retrieving track info now, ensure playlist is up to date
                loadPlaylistService(!showingTrackInfo && !retrievedState ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays,
                // using the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102282/playlist_32";
                builder = builder.fromResources(this, R.array.Audio102282_track_files,
                    R.array.Audio102282_track_titles,
                    R.array.Audio102282_track_descriptions,
                    R.array.Audio102282_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // List is currently loading (or expanding)
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102282_track_types,
                    R.array.Audio102282_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner runs only while the manager expands the list; a plain load shows no
            // spinner.
            if (Audio102282_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad banner
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when the default display is available; otherwise it stays
        // -1.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme; a later swatch call
        // passes a real color.
        applyThemeColors(-1);
    }

    /**
     * The framework creates each id's dialog once and caches it until removeDialog, while
     * onPrepareDialog runs before every show; so this method only builds layouts and listeners and
     * onPrepareDialog fills content or starts work.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill the fields and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog isn't
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GET_INFO:
                // Indeterminate progress dialog:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the task and removes the dialog so the next request builds a
                // new one; when no task is set, it does nothing beyond the dialog's own dismissal.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel the task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GET_INFO);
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
     * Inflates the audio list options menu, removes the share and refresh items when not wanted,
     * and keeps a reference to the refresh item so the spinner can run on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Read menu from resource file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when the refresh entry stays, so startRefreshAnimation and
        // stopRefreshAnimation act on it only then.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts here.
            if (progressPendingStart)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the base class:
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again after the base class's delayed load callback runs.
        super.onDelayedAdLoad();

        // Load any deferred ads:
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference and blink timer before the base class
     * tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear service
        audioService = null;
        blinkTimer.stop();

        // Call the base class
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // Going to the current track only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so the list can scroll back to it once
            // the expanded list is shown.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds the share text: with a service track it is the listening_to text for the
            // now-playing name (if it isn't the no-track text), plus the URI for remote items;
            // otherwise formatListeningTo for the list's current item. Example: now playing "Song"
            // from a remote URI gives listening_to("Song") followed by a space and that URI.
            case R.id.share:
                // Share Listening to Now
                {
                    Intent intent;
                    String musicText = "";

                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        {
                            musicText = getString(R.string.listening_to, trackName);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote())
                        {
                            if (musicText.length() > 0)
                            {
                                musicText += " ";
                            }
                            musicText += item2.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem item2 = playlist.getCurrentItem();
                            musicText = formatListeningTo(item2);
                        }
                    }

                    // Empty text falls back to the listening_to string built with the app name.
                    if (musicText.length() == 0)
                    {
                        musicText = getString(R.string.listening_to, ThemeResolver.getAppName(this, audioTitleId));
                    }

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, musicText);

                    startActivity(intent);
                    handled = true;
                }
                break;

            // Shuffle settings are not marked as handled
            case R.id.shuffle_mode_off:
                // Shuffle choices leave handled false, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists, and only then marked
                // handled.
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

            default:
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The list position and track are saved on every pause so restoreListPosition can scroll
        // back later.
        super.onPause();

        // Save list position
        saveListPosition();

        isRetaining = false;
    }

    /**
     * Fills or starts work for the two dialogs before each show: the info dialog gets its texts,
     * and the progress dialog starts a fetch matched to the kind of item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Content is filled only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps what it showed last.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast details and description each follow the same
                    // rule: heading, divider and text are shown together when the text is
                    // non-empty and all hidden with GONE otherwise.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling before layout would have no room to move into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Set the scroll position to the stored position:
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the fetch by item kind: a live stream is downloaded by Downloader unless its
            // URI matches lastBadHtml, an asset is read by AssetInfoTask through a file
            // descriptor, and anything else goes to StreamInfoTask. Every route ends in
            // showTrackInfo on a listener callback.
            case DIALOG_GET_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadHtml skips the download and shows
                        // only the item's own fields.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            // Read the stream metadata of the live stream
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;

                            downloader.execute(new String[] {item.uri});
                            // Returning here skips the break; the base class already prepared the
                            // dialog at the top.
                            return;
                        }

                        // Display basic info only
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;

                        // Read from assets:
                        try
                        {
                            String uri = item.uri;
                            // Assets are addressed relative to the playlist folder; example:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                            // empty folder leaves the uri unchanged.
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Location as a path within the /assets/ directory.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and a toast naming the item's
                            // uri is posted; the progress dialog itself isn't dismissed here.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(Audio102282.this,
                                            getString(R.string.error_unable_to_read_from_assets) + "\n\n" + item.uri,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamInfoTask infoTask = new StreamInfoTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[] {item.uri});
                    return;
                }

                // No item to fetch: only a toast is posted and the progress dialog stays until
                // cancelled.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Audio102282.this,
                                getString(R.string.error_cannot_execute_task_no_url),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // mark active shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int checkedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checked = submenu.findItem(checkedId);
                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        // mark active repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Repeat defaults to the "off" entry; only ONE_TRACK and ALL_TRACKS switch to
                // another entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checked = submenu.findItem(checkedId);
                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        // Call the base class:
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending ringtone type code, so each case maps it to its
     * RingtoneManager type and sets the sound for pendingTrackIndex when the first result is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSIONS:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSIONS:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including results for other codes.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists look at the manager's status on restart: an EXPANDED status runs a
        // new expansion, a SAVED status loads the file again with a one-day maximum age.
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio102282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves dialog, fetch and list-loading state under the same keys onCreate reads, after the
     * base class has saved its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a fetch is in progress, so onCreate's null check
        // tells whether to resume one.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view; when it isn't showing, the last
        // stored value is saved instead.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless already bound or binding, registers
     * the three local receivers if not yet registered, and refreshes the player UI. onStop undoes
     * the binding and registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceConnected && !this.serviceBinding)
        {
            this.serviceBinding = true;

            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register Audio Service broadcast receivers:
        if (this.audioServiceReceiver == null)
        {
            // Playback state, position, now-playing text, track change and error broadcasts from
            // the audio service all go to one receiver.
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");

            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                // Register for broadcasts from local audio service
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            // Ringtone service results are received while the screen is started.
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                // Register for broadcasts from local set ringtone mechanism
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            // Playlist manager load, save, expand and error broadcasts; PlaylistManagerReceiver
            // reacts to all except saved.
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                // Register for playlist manager broadcasts
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Update music player state
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the service, unregisters all receivers and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio102282_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceConnected)
        {
            // After unbinding, both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Unregister for broadcasts
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A dark swatch color of -1 means none was found and the controls keep their background; the
     * light color goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor)
    {
        if (darkVibrantColor != -1)
        {
            toolbarColor = darkVibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the lightVibrantColor
        applyThemeColors(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen's layout is always audio_main.
        setContentView(R.layout.audio_main);
    }

    // Implements PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a track: each entry's item id is the track position and
        // its group id is the action that onContextItemSelected dispatches on, with 6 for info and
        // 1 to 4 for ringtone, notification, alarm and share.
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

            // The ringtone entry is offered only on devices with a phone radio; notification and
            // alarm entries don't need one.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Implements PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; RecyclerView reports a missing position as -1.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEvent()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Indicate the shuffle mode
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current
        // drawable and tints it with the accent color.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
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

    /**
     * Applies the mode to this activity's list and to the service's list, updates the icon, stores
     * the mode in the shared preferences, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        Playlist current = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            current = audioService.getPlaylist();
        }

        if (current != null)
        {
            boolean shuffle = (mode == Playlist.ShuffleMode.SHUFFLE);

            current.shuffleMode = mode;

            // The service's list is shuffled only when there's no activity list or hasSameOrder
            // reports a different order, so a list already shuffled above isn't shuffled again.
            if (shuffle && (playlist == null || !current.hasSameOrder(playlist)))
            {
                current.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor2 = preferences.edit();
            if (editor2 != null)
            {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads; commit writes
                // synchronously.
                editor2.putString("PLAYLIST_MODE", mode.name());
                editor2.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    // Indicate the repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
        // accent color, ALL_TRACKS the repeat icon in the accent color.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The second setColorFilter with SRC_IN replaces the colorPrimary filter just
                    // set, so ALL_TRACKS ends up tinted with accentColor.
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the activity's list, updates the icon, and stores it under
     * REPEAT_MODE for loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor2 = preferences.edit();
            if (editor2 != null)
            {
                editor2.putString("REPEAT_MODE", mode.name());
                editor2.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view can't be found, so the title survives in the
        // saved state.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The pause button shows only when pause is requested and the service holds this list.
     * Example: the service playing another screen's list gives showPause true but showingPause
     * false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean showingPause = showPause && isCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service: when it
     * holds this list, they mirror its track and the progress loop starts; otherwise everything
     * resets to 0:00 and the no-track title.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // updating progress bar
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title has been set yet
                    // or the no-track text is showing, so a title set earlier isn't overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;
                    String message;

                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        message = TimeFormatter.format(position);
                    }
                    else
                    {
                        // Failed to get position from current service
                        seekBar.setProgress(0);
                        message = "0:00";
                    }

                    setCurrentTimeText(message);

                    position = audioService.getDuration();
                    if (position != -1)
                    {
                        message = TimeFormatter.format(position);
                    }
                    else
                    {
                        // Failed to get duration from current service
                        message = "0:00";
                    }

                    setTotalTimeText(message);

                    // Starts the once-a-second progress loop; it ends on its own when playback
                    // stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
                    {
                        // Only changes from the user's finger seek; values set from code arrive
                        // with fromTouch false. While the service plays another list, the time
                        // text still follows the drag.
                        if (fromTouch && audioService != null)
                        {
                            if (isCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Update the displayed current time:
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // No service or another list: the bar is disabled and every field resets, and the list
            // is redrawn to clear any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns true when TelephonyManager is unavailable, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        // Test whether a telephone is present
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resource;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    /**
     * Saves the pending request and asks whether to open the write-settings screen; confirming
     * opens it for REQUEST_WRITE_SETTINGS_PERMISSIONS, while declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsAndSet(int type, int index)
    {
        // Save pending request
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes, go to the Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the com.EltaLio package.
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share acceptListener, which tells them apart by the 'which' value;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, acceptListener)
            .setNegativeButton(android.R.string.cancel, acceptListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Saves the pending request, then asks for external storage write permission: with a rationale
     * first if the system suggests one, directly otherwise. When the permission is already
     * granted, the sound is set at once and the pending request is cleared.
     */
    private void requestStoragePermissionAndSet(int type, int index)
    {
        // Save pending request
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                // pendingRingtoneType is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio102282.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                // Once the permission is granted or denied onRequestPermissionsResult
                                // will be called
                            }
                            else
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            // Once the permission is granted or denied onRequestPermissionsResult
            // will be called
            return;
        }

        // Maps the request code to its RingtoneManager type; unknown codes do nothing.
        switch (type)
        {
            case REQUEST_RINGTONE_PERMISSIONS:
                setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSIONS:
                setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear the pending request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio when the type is ringtone. Only then is SetRingtoneService started with
     * the item, folder and type; each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Cannot set a live stream URL as a ringtone or similar
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Start a SetRingtoneService to perform the actual setting
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index in the list, then, if the adapter has an item at that index and the
     * service exists, gives the service the list and starts the play action for that index.
     */
    private void playTrack(int index)
    {
        AudioItem selected;
        PlaylistAdapter adapter;

        if (playlist != null)
        {
            // The selection is made first so the list and adapter show it even when playback can't
            // start.
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        selected = (adapter != null) ? adapter.getItem(index) : null;
        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is cleared so the next update looks it up again and shows the new
            // track.
            trackTitleView = null;

            // If service was not already connected, bind it now
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out and the URI appended for
     * remote items; with no title it uses the URI alone, and the result is always wrapped in the
     * listening_to string. Example: title "Song", artist "Band", no album or year gives "Song
     * (Band)".
     */
    private String formatListeningTo(AudioItem audioItem)
    {
        String message = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);

            if (hasTitle)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = title + " (";

                    if (hasAlbum)
                    {
                        text += album;

                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    title = text + ")";
                }

                // Extend the message with any available URI
                if (audioItem.isRemote())
                {
                    // The title is non-empty on this path, so the URI always follows a single
                    // space.
                    message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    message = title;
                }
            }
            else
            {
                // No title, use the URI only
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }

        // Even an empty message is wrapped, so the result is the listening_to text with nothing
        // filled in.
        return getString(R.string.listening_to, message);
    }

    /**
     * Stops the pause blink and makes the time visible again, so it isn't left hidden mid-blink;
     * without a looked-up time view it does nothing.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An argument of -1 takes the accent from the toolbar theme's text color; any other value is
     * used directly. The secondary color is derived from the accent, then both are applied to the
     * control icons and texts.
     */
    private void applyThemeColors(int accent)
    {
        if (accent == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = accent;
        }

        // Secondary starts equal to the accent and is replaced only when the toolbar theme
        // resolves.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    // Whether the service is playing this activity's playlist
    private boolean isCurrentPlaylist()
    {
        // True only when both the service and a playlist exist and isSamePlaylist matches the
        // service's list; most commands and every service broadcast are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a reloaded list to the service while keeping its current track. When the service's
        // list differs from the activity's list but isSamePlaylist matches the new one, the
        // current index is carried over, found again by item or else by URI; a different list
        // leaves the service untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                Playlist.prepare();
                if (!currentList.isEqualTo(playlist))
                {
                    if (!currentList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service's list was at index 4 but its item no longer matches
                    // the playing item; the playing item is searched in the new list, and if
                    // indexOf returns -1 indexOfUri tries its URI.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                // Fallback - locate by URI
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The reloaded playlist uses the same PlayerState as the old list
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service isn't bound or the name is empty; otherwise it checks the file
     * at the path the cache service reports.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the manager a list with the standard name, modes and owner, then starts EXPAND with
     * the four resource array ids and SAVE_AFTER_EXPANDING, so the expanded list is also written
     * to Audio102282_playlist.json. The spinner runs until the expanded or error broadcast
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.EltaLio.Audio102282.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio102282_PlaylistManager.class);

        // Populate the about to be expanded list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio102282/playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio102282_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102282_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102282_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102282_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102282_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102282_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, scrolls to the
     * saved position, and then consumes a pending auto-play request if the service is available.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102282));
        }
        else
        {
            PlaylistAdapter adpt = (PlaylistAdapter)recyclerView.getAdapter();
            if (adpt != null)
            {
                adpt.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean playingPlaylist;

            if (autoPlayTrack >= 0)
            {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Operator precedence makes this isStopped() || (isPaused() && !playingPlaylist).
                // A stopped service always triggers playback. A paused service triggers it only
                // when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                // One-shot: clear the autoPlayTrack variable
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play, nothing else happens and the flag stays as it is.
                if (!pendingAutoPlay)
                {
                    return;
                }

                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as the auto-play branch above: stopped always plays, paused plays
                // only when the service holds another list.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    // Repeat and shuffle modes are stored in shared preferences
    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle modes are kept in the shared preferences file named
        // com.EltaLio.AudioActivity; list position uses getPreferences instead.
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the activity's list, then the service, then OFF. Because the
     * saved lookup defaults to OFF, the later sources are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        // Enum.valueOf throws IllegalArgumentException when the stored string isn't a constant
        // name.
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Stores the first fully visible row, and, when there is a playlist, its player state and
     * current track, in this activity's own preferences from getPreferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; the top of the list is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        // Restore list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; if the menu item doesn't exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingStart = false;
        }
        else
        {
            // Start once the menu item is available
            progressPendingStart = true;
        }
    }

    /**
     * Collapses the spinner and drops any remembered start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPendingStart = false;
    }

    /**
     * Asks the manager to load Audio102282_playlist.json if it is no older than maxListAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistService(long maxListAge)
    {
        Intent intent = new Intent("com.EltaLio.Audio102282.PlaylistManager.action.LOAD",
            null, this, Audio102282_PlaylistManager.class);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102282_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxListAge);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.EltaLio.Audio102282.PlaylistManager.action.SAVE", null, this,
            Audio102282_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102282_playlist.json");

        // The list is handed to the manager before the service starts, so the SAVE action finds
        // it.
        Audio102282_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null URI other than lastBadHtml; a null URI counts as not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String details;

        // TrackMetadata.empty() is compared by identity, so only the shared empty value or null
        // takes the basic-info branch.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" with stream song "Tune" gives "Station", two line
            // separators, then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Details list online or offline status, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            details = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            details = "";
        }

        trackInfoShoutcast = details;
        // Artist, album and year are blanked so onPrepareDialog hides their sections; only title,
        // details and description show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch tasks' listeners: the task and pending item are cleared at once, then
     * the dialog swap is posted to the handler so it runs on the main thread with the scroll reset
     * to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GET_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list and
     * is synced to the service, an unloaded list starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean selected = true;

            if ("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is this playlist the one selected in the service?
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    selected = false;
                }

                // Modes are read before the list is replaced, since getRepeatMode and
                // getShuffleMode fall back to the current list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the list from the playlist manager
                Playlist currentList = Audio102282_PlaylistManager.getCurrentPlaylist();
                if (currentList != null)
                {
                    playlist = currentList;

                    // Set shuffleMode and repeatMode from the single source of repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, keeping the modes just
                    // applied.
                    savePlaylist();

                    // Only when the service had no list or this one does it get the new list
                    // directly.
                    if (selected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list starts the time blinking, as on connection.
                    if (audioService != null && isCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist is loaded, expand it
                expandPlaylist();
                return;
            }

            // Same handling as a load, except the list isn't saved again here and the spinner is
            // stopped even when the manager returns no list.
            if ("com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is this playlist the one selected in the service?
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    selected = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the list from the playlist manager
                Playlist currentList = Audio102282_PlaylistManager.getCurrentPlaylist();
                if (currentList != null)
                {
                    playlist = currentList;

                    // Set shuffleMode and repeatMode from the single source of repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (selected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts go on; an ERROR_EXPANDING status stops the spinner and other
            // statuses are ignored.
            if (!"com.EltaLio.Audio102282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.EltaLio.Audio102282.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player UI from audio service broadcasts, but only while the service holds this
     * activity's list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                // The state string must name an AudioService.PlayerState constant; valueOf throws
                // for anything else.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing shows the new title, the pause button and a zero position before
                    // any audio plays.
                    case Preparing:
                        // starting to buffer music
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop may have cleared it.
                    case Stopped:
                        // Make sure seek bar is reset
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A real track title is replaced by STATUS_DEFAULT, while the no-track
                        // text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(STATUS_DEFAULT);
                        }
                        break;

                    case Playing:
                        // Update the state and title
                        updatePlaybackUi();

                        // Make sure buttons are correctly set
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts the time blinking; Playing and Preparing stop
                    // the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only once the seek bar has been found; a missing position
                // reads as 0.
                if (seekBar != null)
                {
                    // Seek bar location
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Current time text
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update UI with currently playing track
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track text; while the service is stopped and a
                // track title is showing, any other text becomes STATUS_DEFAULT.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = STATUS_DEFAULT;
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                && "com.EltaLio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

                // Display the error message:
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads and writes the activity's fields from the background thread through this
         * reference.
         */
        Audio102282 activity;

        /**
         * Walks the list and brings each cached item's download flag and state in line with Wi-Fi,
         * connectivity, the files on disk and the service's playback, returning true when anything
         * was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                int n;
                int count;
                boolean isCurrentList;
                boolean isCurrentTrack;
                AudioItem item;
                AudioItem current;
                String uri;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                boolean connected;
                boolean wifi;

                // Wi-Fi and connectivity are read once per run, so every item in one pass is
                // judged against the same network state.
                wifi = NetworkState.isWifi();
                connected = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is matched only when the service holds this list;
                    // otherwise AudioItem.empty() is used for matching.
                    current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (n = 0; n < count && !isCancelled(); n++)
                    {
                        item = activity.playlist.getItem(n);
                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrentTrack = item.matches(current);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is kept only when Wi-Fi is reported and the
                                // cached file exists; otherwise it is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(wifi && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Update the download status in cache:
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;
                                // With a connection, queued remote items that aren't live streams
                                // are downloaded.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack))
                                {
                                    // An item still marked playing or streaming that isn't the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped and nothing is marked changed.
                            if (isCurrentList && isCurrentTrack)
                            {
                                // Update the status for the current list & track:
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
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
                else
                {
                    // Without a service only the download flags and DOWNLOADED states are checked,
                    // with the same Wi-Fi and file rules as above.
                    count = activity.playlist.size();
                    for (n = 0; n < count && !isCancelled(); n++)
                    {
                        item = activity.playlist.getItem(n);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                // Update the download status in cache:
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (wifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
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
            // onPostExecute runs on the main thread, so the list is redrawn there when the pass
            // changed anything and wasn't cancelled.
            Boolean changedResult = (Boolean)result;

            if (!isCancelled() && changedResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
