/*
 * Shows an audio playlist in a list with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback by sending intents to a bound AudioService rather than playing audio itself.
 * onCreate builds the views and then gets a playlist: for an expandable one it asks
 * Audio102654_PlaylistManager to load or expand it, and otherwise it builds one straight from the
 * track resource arrays. onStart binds the service and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters them. The playlist field is shared with the service: on
 * connect, on load and on expand the code either hands it over or adopts the service's instance,
 * so both sides agree on the current track. Context menu actions save a track as a ringtone,
 * notification or alarm sound through a permission flow kept in pendingType and pendingItemIndex,
 * share it, fetch its metadata into a dialog, or pass download and cache requests to
 * AudioCacheService.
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

//This activity plays the tracks of an audio playlist.
public class Audio102654 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts at -1 and is resolved once by ThemeResolver in onCreate; the share actions pass it to
     * ThemeResolver.getAppName to build the fallback text when no track text is available.
     */
    int themeId = -1;
    private static boolean defaultFlag = true;
    //Parents that can be reached from this class.
    private static AndromoActivity.ParentReachability parentPolicy = new AndromoActivity.ParentReachability();
    /**
     * Set in onCreate; playTrack, updatePlayerUi, onClick and the receivers call getAdapter() on
     * it without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recycler;
    /**
     * Vertical layout manager created in onCreate; saveListScroll reads its first fully visible
     * position and restoreListScroll scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setCurrentTimeText and kept afterwards; resetTimeBlink and the blinker
     * do nothing while it is still null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reassigned by findViewById on every updatePlayerUi call and cleared in onStop, so the
     * position broadcast and the progress updater skip their work until it is found again.
     */
    private SeekBar seekBar;
    //The toolbar swatch color.
    private int toolbarSwatch;

    /**
     * Vertical scroll offset in pixels of the track info dialog's scroll view; read from the live
     * view in onSaveInstanceState, restored in onCreate and applied by onPrepareDialog after
     * layout. Each newly fetched info sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled by onTrackInfoLoaded for streams or by the
     * metadata handler in onPrepareDialog for files, survive recreation through the saved state
     * bundle, and a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while progress dialog 3 is waiting, is
     * saved as a parcelable so a recreated activity shows the info again, and the completion paths
     * clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; onDestroy and the progress dialog's cancel listener cancel it,
     * and the completion callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address compared by isNewHtml: a live stream whose uri equals it opens the info
     * dialog with empty metadata instead of starting a download. It is kept across recreation
     * through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Requests playback of track 0 once both the service and the playlist are ready; onCreate sets
     * it to false and the auto-play paths clear it after use.
     */
    private boolean playOnReady;
    /**
     * Refresh menu item whose expanded action view serves as the progress spinner; null until
     * onCreateOptionsMenu runs, or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set on connect and cleared on disconnect or in onStop; together with serviceBinding it keeps
     * onStart from binding twice, and playTrack binds only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Gate the ringtone, notification and alarm entries both when onCreateItemContextMenu builds
     * the menu and when onContextItemSelected handles a choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry of the track context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks can safely touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    //Device orientation when the activity is created.
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first has both the playlist and the service plays it
     * if allowed and resets it to -1, so it is honoured at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources name entries that the playlist manager must expand. It decides
     * whether onCreate loads a saved playlist, whether onStop saves it and whether onRestart
     * reloads it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Starting colour only; applyThemeColors replaces it with the toolbar text colour or a toolbar
     * swatch, and the transport controls and active mode icons use it.
     */
    private int accentColor = 0xdfffffff;
    //Color of control and action button icons.
    private int iconColor = 0xdfffffff;
    /**
     * Cache service instance from cacheConnection, or null; several context actions fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    //A handle for gaining access to an instance of the audio cache service.
    private CacheRequest serviceHandle;
    private boolean cacheBound;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance on connect or
     * by the playlist manager's instance after a load or expand, and the adapter is pointed at the
     * new one each time.
     */
    private Playlist playlist;
    /**
     * Bound playback service, or null before the connection arrives and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection for the playback service. On connect it reconciles the activity's playlist with
     * the service's, refreshes the controls and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; the result is checked for
            // null below before the playlist is reconciled.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            //Update the user interface.
            updatePlayerUi();

            // A blink started by an earlier state change would keep running; for a paused player
            // on this playlist the time label is held steady by stopping the blinker.
            if (audioService != null && isCurrentPlaylistActive())
            {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused)
                {
                    //Make sure the blinker isn't going.
                    if (blinker != null)
                    {
                        blinker.stop();
                    }
                }
            }

            //Make sure the audio service is using the same playlist
            //and get its saved state.
            if (playlist != null && audioService != null)
            {
                // An empty or missing service playlist means nothing is queued, so this activity's
                // playlist is handed over with a zero start position and auto-play off.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    //Put the playlist in the audio service so it's available
                    //in any instance of the user interface.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // With the same contents, the activity adopts the service's instance so both
                    // share one object, including its current index and player state, and the
                    // adapter switches to it as well.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play starts only when the service is stopped or paused on another playlist,
                // so a track already playing or paused on this playlist is not restarted. Example:
                // service paused on this playlist with autoPlayTrack 2 gives no playTrack call,
                // but the flag is still cleared.
                if (autoPlayTrack >= 0)
                {
                    //Auto-play the designated track.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared in both outcomes so the request runs once, and playOnReady is
                    // dropped because a specific track took precedence.
                    autoPlayTrack = -1;
                    playOnReady = false;
                }
                else if (playOnReady)
                {
                    //Auto-play requested; play from the beginning.
                    playTrack(0);
                    playOnReady = false;
                }
            }
            // The effective modes can fall back to the service's modes, so the icons are redrawn
            // once the service is known.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; it points the service at its data file on connect and
     * clears the handle on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            //Tell the cache service which data files to use.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102654_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceHandle is dropped with the connection so nothing keeps using a handle to a
            // service that is gone.
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it. onCreate uses
     * it to force a fresh playlist load, and onSaveInstanceState stores the dialog's scroll offset
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the toolbar keeps the refresh action; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Process-local broadcast manager from onCreate; all three receivers are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks
     * keep a second onStart from registering another copy.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
     * is also the permission request code, which is how onRequestPermissionsResult finds the type
     * again.
     */
    private int pendingType = -1;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts it. Kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * updatePlayPauseButtons shows exactly one of these two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playlist index of the track waiting on a permission, or -1. The paths that finish or abandon
     * the request reset it together with pendingType.
     */
    private int pendingItemIndex = -1;
    //Displays information about the item that's currently selected.
    private String statusText;

    /**
     * Visibility the blinker gives the time label on its next tick; it flips on each tick.
     */
    private boolean timeLabelVisible = false;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing, then redraws the list if anything changed. owner
     * must be set before execute, because doInBackground and onPostExecute dereference it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio102654 owner;

        /**
         * Nothing to undo on cancel; AsyncTask skips onPostExecute for a cancelled task, so no
         * redraw follows.
         */
        @Override
        protected final void onCancelled()
        {}

        /**
         * Runs on the main thread with doInBackground's Boolean, which is true when any cache
         * record changed; only then is the adapter told to redraw.
         */
        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean modified = (Boolean) param;
            if (!isCancelled() && modified && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns true when at least one cache record was changed, so the list shows the new
         * download or playback states.
         */
        @Override
        protected final java.lang.Object doInBackground(java.lang.Object[] objs)
        {
            boolean refresh = false;
            // Without a playlist or a cache service there is nothing to compare, and false is
            // returned.
            if (owner.playlist != null && owner.cacheService != null)
            {
                //Look for files that may have been redownloaded or deleted.
                boolean wifi = NetworkState.isWifi();
                // Files are checked on disk only on Wi-Fi; elsewhere fileCached stays false.
                // Example: a record flagged downloaded, seen while on mobile data, loses its
                // downloaded flag below and refresh becomes true.
                boolean net = NetworkState.isConnected();
                // With the audio service available the pass also corrects playback states; the
                // else branch only checks files.
                if (owner.audioService != null)
                {
                    //Check which item is playing (if any).
                    boolean active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (active)
                    {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // AudioItem.empty() is used when another playlist is active, so matches()
                        // below still receives a non-null argument.
                        currentItem = AudioItem.empty();
                    }

                    //Check the status of each playlist item and make
                    //sure the cache service is tracking it correctly.
                    int trackCount = owner.playlist.size();
                    // isCancelled() is tested on each iteration, so the cancel issued in onStop
                    // ends the loop early instead of finishing every track.
                    for (int i = 0; !isCancelled() && i < trackCount; ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            // Cache records are keyed by the item's uri.
                            String key = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (owner.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(key);

                                boolean fileCached = false;
                                if (wifi)
                                {
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileCached = true;
                                        }
                                    }
                                }

                                // Two mismatches are repaired: a record flagged downloaded whose
                                // file is missing loses the flag, and a record in DOWNLOADED state
                                // without the flag gains it when the file exists or drops to NONE
                                // when it does not.
                                if (cacheItem.downloaded)
                                {
                                    if (!fileCached)
                                    {
                                        //The file is gone; mark it as saved but
                                        //not downloaded.
                                        owner.cacheService.setItemDownloaded(key, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (fileCached)
                                    {
                                        owner.cacheService.setItemDownloaded(key, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                //Check the download status of this item.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is restarted only with a network connection,
                                // and only for downloadable items that are not live streams.
                                if (net && state == CacheItem.CacheState.QUEUED)
                                {
                                    //Make sure the download of this item is in progress.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    //Either this item isn't the current item or
                                    //this playlist isn't the active one.
                                    if (!active || !currentTrack)
                                    {
                                        // A PLAYING or STREAMING state on anything but the
                                        // service's current item of this playlist is out of date,
                                        // so it becomes STOPPED.
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            //If this item is currently playing or paused,
                            //make sure its state is in sync with
                            //the audio service.
                            if (active && currentTrack)
                            {
                                // The current item's state mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left as is when
                                // stopped. This runs even if the cache service holds no record for
                                // the key.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    refresh = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    //Check the status of each playlist item and make
                    //sure the cache service is tracking it correctly.
                    int trackCount = owner.playlist.size();
                    // Without an audio service only the on-disk checks run; playback states are
                    // left untouched.
                    for (int i = 0; !isCancelled() && i < trackCount; ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(key);

                                boolean fileCached = false;
                                if (wifi)
                                {
                                    if (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(owner.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            fileCached = true;
                                        }
                                    }
                                }

                                if (cacheItem.downloaded)
                                {
                                    if (!fileCached)
                                    {
                                        //The file is gone; mark it as saved but
                                        //not downloaded.
                                        owner.cacheService.setItemDownloaded(key, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (fileCached)
                                    {
                                        owner.cacheService.setItemDownloaded(key, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return refresh;
        }
	}

    /**
     * Receives cache service broadcasts without acting on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Nothing to do.
        }
    }

    /**
     * Turns playback service broadcasts into UI updates. Every broadcast is ignored while the
     * service plays a different playlist, so another screen's playback does not move this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            //Make sure this is the currently playing playlist.
            if (!isCurrentPlaylistActive())
            {
                return;
            }

            // STATE_CHANGED carries the new state's enum name; valueOf throws for a missing or
            // unknown name, so the service must send a valid one.
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");

                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                final AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                        // The seek bar may be null after onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        //Show elapsed time of zero.
                        setCurrentTimeText("0:00");

                        //Switch the play/pause buttons to indicate a stopped player.
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A title that already shows the no-track text is left alone; any other
                        // text, such as an error message, is cleared to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            //Reset the status text.
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        //Use the name of the track as the status text.
                        if (audioService != null)
                        {
                            // The service's now-playing text becomes the title while the track
                            // prepares.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        //Switch the play/pause buttons to indicate a preparing player.
                        updatePlayPauseButtons(true);
                        //Start the time blinker.
                        resetTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        //Show elapsed time of zero.
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlayerUi reads duration and position from the service and starts
                        // the once-a-second progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        //Switch the play/pause buttons to indicate a stopped player and
                        //stop the time blinker.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;

                    default:
                        //Ignore other states.
                        break;
                }

                //Trigger an update of the associated view to account for changes
                //in which track is playing or playlist status.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                // The list redraws after every state change so row indicators for the playing
                // track stay current; recycler is assumed set by onCreate.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in milliseconds, the same unit as the seek bar maximum set from
                // the duration in updatePlayerUi; without a seek bar the time text is not updated
                // either.
                if (seekBar != null)
                {
                    final int position =
                        intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION",
                                           0);

                    //Update the SeekBar and time text view (in minutes and seconds).
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String infoText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string; otherwise, when the service is
                // stopped and the title shows anything other than the no-track string, the title
                // is cleared.
                if (infoText == null ||
                    infoText.length() == 0)
                {
                    infoText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            //Don't overwrite status text indicating an error.
                            infoText = "";
                        }
                    }
                }

                //Set the info text view title.
                setTrackTitle(infoText);
            }
            else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action))
            {
                //Set the status text view title to the error message.
                final String errorMessage =
                    intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED swap in the
     * manager's playlist and sync it with the service, PLAYLIST_NOT_LOADED starts an expansion
     * from the resources, and an ERROR for a failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests whether the service is idle or
                // playing the old contents; only then is the new playlist pushed to the service
                // below.
                boolean samePlayer = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap and copied onto the loaded playlist, so a reload
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode =
                    getEffectiveRepeatMode();

                Playlist.ShuffleMode shuffleMode =
                    getEffectiveShuffleMode();

                // The manager passes the playlist through a static field rather than in the
                // intent; null leaves the current playlist in place.
                final Playlist managedPlaylist =
                    Audio102654_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Start with the current item in the audio player,
                    //if possible.
                    syncServicePlaylist(playlist);

                    // Creates or updates the adapter, restores the list position and may start the
                    // pending auto-play.
                    refreshAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    //Save this playlist to persistent storage.
                    savePlaylistFile();

                    // The new instance goes to the service only when it was idle or on the same
                    // contents, so another playlist's playback is not replaced.
                    if (samePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

	                // As on connect, a paused player on this playlist keeps its time label steady.
	                if (audioService != null && isCurrentPlaylistActive())
                    {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused)
                        {
                            //Make sure the blinker isn't going.
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //Expand the playlist.
                expandPlaylist();
            }
            else if ("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for PLAYLIST_LOADED except that nothing is saved here;
                // expandPlaylist already asks the manager to save after expanding.
                final boolean samePlayer = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                    getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    getEffectiveShuffleMode();
                final Playlist managedPlaylist = Audio102654_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Start with the current item in the audio player,
                    //if possible.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (samePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist, so the spinner does not
                // keep running after the broadcast.
                stopRefreshSpinner();
            }
            else if ("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.EltaLio.Audio102654.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName =
                    intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on an unknown status name; of the statuses, only
                    // ERROR_EXPANDING needs a reaction here.
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Listens for the ringtone service's success and error broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Neither result needs any handling here.
            final String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself one second later
     * while the service is playing; once playback stops the chain ends on its next run.
     */
    private final Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        //Get the current playback position
                        //(in milliseconds) in the current track.
                        final int position =
                            audioService.getPosition();
                        //Update the SeekBar and time text view
                        //(in minutes and seconds).
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            // A position of -1 means none is known; the SeekBar clamps it to its
                            // minimum and the label shows 0:00.
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            //Repeat once every second.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Construct and return the text to send when sharing a track.
     * @param item The track to describe.
     * @return The text to send as a String.
     */
    private String buildShareText(AudioItem item)
    {
        // Example: title "Blue", artist "Band", year "1999" and no album gives "Blue (Band,
        // 1999)", and a remote item then gets a space and its uri. Without a title only the uri is
        // used.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesis lists artist, album and year in that order, comma separated,
                // skipping empty ones; with none of them the bare title is used.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += trackArtist;
                        if (hasAlbum)
                        {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += trackAlbum;
                        if (hasYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        text += trackYear;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Remote tracks get their address appended so the recipient can open it; local
                // items are not linked.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                final String source = item.uri;
                if (source != null && source.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string, so an item with neither title nor
        // uri still yields that string with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Save the indicated playlist track as a ringtone, notification sound,
     * or alarm.
     * @param type 1 for a ringtone, 2 for a notification sound, 3 for an alarm.
     * @param trackIndex Index of the selected track.
     */
    private void saveAsSound(int type,
                               int trackIndex)
    {
        //Save the type and item index.
        pendingType = type;
        // Stored before the permission check because the result can arrive later in
        // onRequestPermissionsResult or onActivityResult, which read the track from these fields.
        pendingItemIndex = trackIndex;

        // The storage permission is needed before the sound file can be written; without it the
        // request is made or explained and the method returns, leaving the pending fields for the
        // callback.
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            boolean shouldExplain =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The type doubles as the request code, so onRequestPermissionsResult can tell the
            // three sound types apart.
            if (!shouldExplain)
            {
                //No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
                //The callback method gets the result of the request.
            }
            else
            {
                //An explanation is needed; display it and then
                //request the permission.

                //Handle button clicks on the dialog.
                DialogInterface.OnClickListener clickHandler =
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType is read at click time; it still holds the type
                                    // stored at the start of this method.
                                    ActivityCompat.requestPermissions(Audio102654.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingType);
                                    //The callback method gets the result of the request.
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //User denied permission.
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    };
                // Dismissing the dialog without pressing a button also abandons the request.
                DialogInterface.OnCancelListener cancelHandler =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    };

                //Show a dialog to explain how the permission will be used.
                String message =
                    getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                                        clickHandler,
                                        cancelHandler);
            }
            return;
        }

        //The user has already granted permission. Continue with
        //the request.
        switch (type)
        {
            // Permission is already held, so the sound is set at once, with each menu code
            // translated to its RingtoneManager type.
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            // Alarm requests use 1, 2 and 3 as request and menu codes, but the sound type passed
            // on must be TYPE_ALARM. ringtoneTypeLabel accepts only the ringtone, notification and
            // alarm types and throws on anything else, so passing 3 here would throw.
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        //Reset to avoid retries.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    //Load the saved playlist.
    private void loadPlaylist(long millis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        final Intent playlistIntent = new Intent("com.EltaLio.Audio102654.PlaylistManager.action.LOAD",
                null,
                this,
                Audio102654_PlaylistManager.class);

        //Request the playlist with the default filename.
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
                                "Audio102654_playlist.json");

        //Maximum age in milliseconds of the saved playlist.
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        // millis is the maximum accepted age of the saved file; onCreate passes 0 to force a
        // reload while track info is being shown.
        startService(playlistIntent);
    }

    //Show the track info of a stream.
    private void onTrackInfoLoaded(AudioItem item, TrackMetadata metadata)
    {
        // The fetch is finished, so the task and pending item are cleared before the dialog work
        // is posted.
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {

            final TrackMetadata data = metadata;

            // The callback may arrive off the main thread, so dialog and field updates are posted
            // to mainHandler.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    //Remove the progress dialog.
                    Audio102654.this.removeDialog(3);

                    //Set dialog contents.
                    final String newLine = System.getProperty("line.separator");

                    final String shoutcastString;
                    // Metadata is used only when it is not the shared empty instance; with a song
                    // title present, the item title, two line breaks and the song title form the
                    // heading.
                    if (data != null && data != TrackMetadata.empty())
                    {
                        //Use the title and the stream summary as the track info title.
                        if (data.getSongTitle().length() > 0)
                        {
                            trackInfoTitle =
                                item.title + newLine + newLine + data.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online when status is non-zero and offline otherwise,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastString =
                            getString(data.status != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                      data.currentListeners,
                                      data.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, data.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, data.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        //Use the track title as the track info title.
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    }

                    trackInfoShoutcast = shoutcastString;

                    //Replace the artist info with the shoutcast info
                    //from the Internet stream.
                    trackInfoArtist = "";
                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    //Reset the scroll view in case it shows.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view rather than
                    // returning early.
                    showingTrackInfo = true;

                    //Open the Track Info dialog.
                    Audio102654.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    //Keep the audio service's playlist and current track in step with the given playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // isEqualTo compares against the activity's playlist field, not newPlaylist; when
                // they match, the current index is not recomputed.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service holding different contents keeps its own playlist; the method
                        // returns before setPlaylist.
                        return;
                    }

                    // The service playlist's index is reused only when it points at the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by uri. Example: the index does not match and the new list
                    // holds the item's uri at 5, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                                               audioService.getCurrentItem()))
                    {
                        //No valid current item; look up the service's item instead.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                //Find the item with the same URL.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the list rows show playing or paused for the current
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which hands the new one over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences; the saved value
     * is what getEffectiveRepeatMode reads first, so it wins over the playlist's own mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        //Indicate the new status with a different icon.
        updateRepeatIcon(newMode);

        //Save the repeat mode to persistent storage.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the next getEffectiveRepeatMode call already
                // sees the new value.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        //Display appropriate message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //Update the shuffle indicator to reflect current mode.
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        // Returns quietly when the controls are not inflated.
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }

        switch (newMode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            // Shuffle on keeps the current drawable and tints it with the accent colour; every
            // other mode resets the drawable and uses the plain icon colour.
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Turning shuffle on reorders the playlist itself; turning it off only changes the mode field
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // The service playlist is shuffled only when its order differs from the activity's.
            // When both are the same object, adopted in onServiceConnected, the shuffle above
            // already reordered it and hasSameOrder prevents a second shuffle.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        //Indicate the new status with a different icon.
        updateShuffleIcon(newMode);

        //Save the playlist mode to persistent storage.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE, the key readSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        //Display appropriate message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS uses the same drawable as OFF, so only the accent tint tells them apart;
     * ONE_TRACK has its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
        {
            return;
        }

        switch (newMode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both buttons share one click handler, which switches on the button id; dismissing the dialog
     * by back or an outside touch goes to cancelHandler.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickHandler,
                                         DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder cancelBuilder =
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);

        //Show a dialog to explain how the permission will be used.
        AlertDialog dialog = cancelBuilder.create();
        dialog.show();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAppPrefs()
    {
        Context appContext = this;
        return appContext.getSharedPreferences("com.EltaLio.AudioActivity",
                                               Context.MODE_PRIVATE);
    }

    /**
     * The pause button shows only when play is requested and this playlist is the service's;
     * otherwise the play button shows. Example: the service plays another playlist, so play is
     * true but the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        boolean activeTrack = false;
        if (play && isCurrentPlaylistActive())
        {
            activeTrack = true;
        }
        // Views are looked up once and kept; either may be missing from the layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {

            if (activeTrack)
            {
                //Hide the play button.
                playButton.setVisibility(View.GONE);
            }
            else
            {
                //Show the play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (activeTrack)
            {
                //Show the pause button.
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                //Hide the pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; with lastBadHtml null, any
     * non-null address counts as new.
     */
    private boolean isNewHtml(String newHtml)
    {
        return newHtml != null &&
            !newHtml.equals(lastBadHtml);
    }

    /**
     * Asks, through a rationale dialog, to open the system screen that lets this app change system
     * settings, which onContextItemSelected checks before saving a sound. The result comes back to
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type,
                                                int trackIndex)
    {
        //Save the type and item index.
        pendingType = type;
        pendingItemIndex = trackIndex;

        //Handle button clicks on the dialog.
        final DialogInterface.OnClickListener clickHandler =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,
                                    int id)
                {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the setting
                            // for this app; 50 is the code onActivityResult looks for.
                            final Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.EltaLio"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //User denied permission.
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelHandler =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            };

        //Show a dialog to explain how the permission will be used.
        String message =
            getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                                clickHandler,
                                cancelHandler);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * swatch -1 means no toolbar swatch: the accent becomes the text colour of the toolbar theme
     * when one is set, and otherwise keeps its previous value. Any other swatch is used as the
     * accent directly.
     */
    private void applyThemeColors(int swatch)
    {
        ImageView icon;

        if (swatch == -1)
        {
            final int titleThemeId = ThemeUtils.resolveResourceId(this,
                                                           R.attr.toolbar_theme);
            if (titleThemeId != 0)
            {
                int color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, titleThemeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = swatch;
        }
        // The mode icons start from the accent and, when a toolbar theme exists, take a secondary
        // colour derived from it.
        iconColor = accentColor;

        //Derive the indicator icon color from the toolbar theme.
        final int titleThemeId = ThemeUtils.resolveResourceId(this,
                                                       R.attr.toolbar_theme);
        if (titleThemeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, titleThemeId), accentColor);
        }

        // Transport buttons, title and time labels take the accent; the shuffle and repeat icons
        // take iconColor until updateShuffleIcon or updateRepeatIcon retints them for the active
        // mode.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackNameView = (TextView) findViewById(R.id.track_title);
        if (trackNameView != null)
        {
            trackNameView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and telephony for ringtones; the first failure shows a toast. type must be a RingtoneManager
     * type, since ringtoneTypeLabel is called for the messages.
     */
    private void setTrackAsSound(int selectedIndex,
                                   int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(selectedIndex))
                {
                    selectedItem = playlist.getItem(selectedIndex);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        //Streams can't be used as ringtones.
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 ringtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        //Ringtones need a device that can make phone calls.
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work happens in SetRingtoneService, which receives the item, the
                        // playlist folder and the sound type.
                        final Intent ringtoneIntent = new Intent(this,
                                                                 SetRingtoneService.class);

                        //Pass the item to save as a ringtone.
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM",
                                                selectedItem);
                        //Pass the media folder name in case it's needed.
                        String mediaFolder = playlist.folder;
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
                                                mediaFolder);

                        //Pass the type of sound to set.
                        ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE",
                                                type);

                        startService(ringtoneIntent);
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
            //Storage isn't available.
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                      ringtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        //Get the total duration time view if it hasn't been gotten already.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        //Set the total duration.
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then fetches the item from the adapter; if the
     * adapter has none, the method returns after the index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item == null)
        {
            //No item could be retrieved from the adapter.
            return;
        }

        if (audioService != null)
        {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // playlist's order.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);

            //Start the service to play the selected item.
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and the UI
            // refreshes when the connection arrives.
            if (!serviceBound)
            {
                //Bind the audio service.
                serviceBinding = true;

                bindService(playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else
            {
                //Trigger an update of the user interface.
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist has the same contents as this
     * one; most UI updates are gated on it.
     */
    private boolean isCurrentPlaylistActive()
    {
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }

        return false;
    }

    private void setCurrentTimeText(String text)
    {
        //Get the current time view if it hasn't been gotten already.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        //Set the current time.
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the constant.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages.
     */
    private String ringtoneTypeLabel(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the ringtone, notification and alarm types are valid. Callers must
                // translate the alarm menu code 3 into TYPE_ALARM before calling.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so later checks against the no-track
     * text and the saved state see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        //Get the info text view if it hasn't been gotten already.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        //Set the info text view title.
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private TextView trackTitleView;

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            return true;
        }

        //Media isn't mounted.
        return false;
    }

    //Expand the playlist asynchronously and cause an update of the view adapter.
    private void expandPlaylist()
    {
        // Registers an empty playlist with the current modes in the manager first, then asks it to
        // fill that playlist from the four track resource arrays and save the result; the outcome
        // comes back as PLAYLIST_EXPANDED or ERROR.
        final Intent playlistIntent = new Intent("com.EltaLio.Audio102654.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio102654_PlaylistManager.class);

        //Store the current playlist in the playlist manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102654/playlist_110";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode =
            getEffectiveShuffleMode();
        builder.repeatMode =
            getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist managedPlaylist = builder.build();
        Audio102654_PlaylistManager.setCurrentPlaylist(managedPlaylist);

        // Resource ids rather than contents go in the intent; the manager reads the arrays itself.
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102654_track_files);
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102654_track_titles);
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102654_track_descriptions);

        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102654_track_types);
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102654_playlist.json");

        //Save the playlist to persistent storage after expanding it.
        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        //Show the refresh progress indicator.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved list position, then runs a pending auto-play once the service is known.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            //The PlaylistAdapter holds and displays the list of audio items.
            recycler.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio102654));
        }
        else
        {
            //Update the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        //Play the selected track automatically after the initial playlist loads,
        //if necessary.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only while the service is stopped, or paused on different
                // contents. A service already playing this playlist is not restarted.
                boolean sameContents = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !sameContents))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so the request from the launching
                // intent runs once.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested auto-play nothing else happens and playOnReady stays false.
                if (!playOnReady)
                {
                    return;
                }

                boolean sameContents = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !sameContents))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a handled play request is not repeated.
            playOnReady = false;
        }
    }

    //Get effective values for repeat and shuffle modes.
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // readSavedRepeatMode returns OFF as its default whenever preferences are available, so
        // the playlist and service fallbacks apply only when getAppPrefs returns null.
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same order as for the repeat mode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            // valueOf throws if the stored text is not a RepeatMode name; setRepeatMode stores
            // only name() values.
            mode =
                Playlist.RepeatMode.valueOf(prefs
                                                .getString("REPEAT_MODE",
                                                           Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; like the repeat mode, an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            mode =
                Playlist.ShuffleMode.valueOf(prefs
                                                 .getString("PLAYLIST_MODE",
                                                            Playlist.ShuffleMode.SEQUENTIAL
                                                                .name()));
        }

        return mode;
    }

    //Scroll the list to the position saved by saveListScroll().
    private void restoreListScroll()
    {
        // getPreferences is per activity, so the scroll position is kept apart from the shared
        // mode preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    //Save the list position and the playlist's player state and current track.
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // Only a fully visible row is stored, so a partly scrolled-off top row is not restored
            // as the first one.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example in an empty list, and is
            // stored as position 0.
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // Also stores the playlist's player state and current index; playerState
                        // must be non-null since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startRefreshSpinner()
    {
        //If the refresh item isn't available yet, start the spinner
        //once it is.
        progressWhenReady = false;
        if (refreshItem != null)
        {
	        MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
	        MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Rebuilds the control area from the service: a missing service or another active playlist
     * resets everything to zero and no-track, while an active one enables seeking, shows duration
     * and position and starts the progress updater while playing.
     */
    private void updatePlayerUi()
    {
        //Update the SeekBar and associated views if the audio service is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without the seek bar the controls are not inflated and nothing else is updated.
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isCurrentPlaylistActive())
        {
            //Disable the SeekBar and reset the time elapsed display.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            //Update the time text view to indicate that the player is stopped.
            setCurrentTimeText("0:00");
            //Reset the total duration display.
            setTotalTimeText("0:00");

            //Update the status (track) title.
            setTrackTitle(getString(R.string.no_track));

            resetTimeBlink();

            //Trigger an update of the associated view to account for changes
            //in which track is playing or playlist status.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        //Display the current time, total time, and SeekBar progress
        //only if there is a track.
        if (audioService.hasTrack())
        {
            //Set the SeekBar maximum to the track's duration.
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when none is shown yet or it is the
            // no-track string, so an error message stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            //Get the current playback position
            //(in milliseconds) in the current track.
            final int position = audioService.getPosition();
            String elapsedText = "0:00";
            // A position of -1 shows 0:00 at the start of the bar.
            if (position != -1)
            {
                seekBar.setProgress(position);
	            elapsedText = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
            }

            //Display the elapsed playback time
            //in minutes and seconds.
            setCurrentTimeText(elapsedText);

            //Get the total duration of the track.
            int duration = audioService.getDuration();

            //Display the duration.
            setTotalTimeText((duration != -1) ?
                TimeFormatter.format(duration) : "0:00");

            // The first update is posted one second ahead; progressUpdater then reposts itself
            // while playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        //Add a listener to handle SeekBar changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                //Ignored
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromTouch)
            {
                // Only user drags seek, and only on the active playlist; the label follows the
                // drag either way.
                if (fromTouch && audioService != null)
                {
                    if (isCurrentPlaylistActive())
                    {
                        //Update the playback position to the SeekBar position.
                        audioService.seekTo(progress);
                    }

                    //Always update the elapsed playback time
                    //even when the player is stopped.
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                //Ignored
            }
        });

        // Play and pause reflect whether the service is playing at this moment.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }

        return false;
    }

    /**
     * Puts the playlist in the manager's static slot before asking it to save under the fixed
     * filename; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistFile()
    {
        final Intent playlistIntent = new Intent("com.EltaLio.Audio102654.PlaylistManager.action.SAVE",
                                                 null,
                                                 this,
                                                 Audio102654_PlaylistManager.class);

        playlistIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102654_playlist.json");

        //Put the playlist in the PlaylistManager so it doesn't have to be
        //passed in the Intent.
        Audio102654_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Starts blinking only once the time view has been looked up, and makes it visible so the
     * cycle starts from a shown label.
     */
    private void resetTimeBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();

            //Make sure the time text view is visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True from the bind request until onStop; prevents onStart from binding again while the
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Each tick applies timeLabelVisible and then flips it, giving an on-off cycle for the
     * elapsed-time label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio102654.this.currentTimeView != null)
            {
                //Toggle the time text visibility.
                Audio102654.this.currentTimeView.setVisibility(timeLabelVisible ?
                    View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    //Track selected in the list.
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        final String eventAction = eventName();
        String screenName = getActivityTitleForAnalytics();
    }

    //Context menu requested for a track in the list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // The group id carries the action and the item id the track index, which
        // onContextItemSelected reads back. An index outside the playlist adds nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                //Information (description).
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                // The ringtone entry needs a device that can make calls.
                if (hasTelephony())
                {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102654_activity_title);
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
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Pins the share action to the toolbar when allowed, and keeps the refresh item only when
     * refreshNeeded, remembering it so the spinner can be shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            //Get a reference to the refresh MenuItem so it can be stopped when the
            //playlist is ready.
		    refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
		    refreshItem = null;

            //Remove the Refresh action item from the action bar.
		    menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}


    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * Code 50 is the return from the write settings screen; the permission is rechecked because
     * the result code does not say whether it was granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                //Permission has been granted.

                //Continue saving the sound.
                if (pendingType != -1 && pendingItemIndex != -1)
                {
                    saveAsSound(pendingType, pendingItemIndex);
                }
            }
            else
            {
                //Permission has been denied.

                //Reset to avoid retries.
                pendingType = -1;
                pendingItemIndex = -1;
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
     * Handles the control bar buttons. Play restarts the service on this playlist's current index,
     * prev and next go through the service only for the active playlist and otherwise just move
     * the local current index, and the mode icons toggle or cycle.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    //Make sure the service has the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    //Create an intent to start playing the track.
                    final Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
                    // With no playlist, index 0 is requested.
                    final int trackIndex =
                        playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX",
                                        trackIndex);
                    playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE",
                                        0);

                    startService(playIntent);

                    final String analyticsAction = eventName();
                    final String analyticsScreenName = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                          null,
                                                          this,
                                                          audioService.getClass());

                    //Pause playback.
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());

                    //Stop playback.
                    startService(stopIntent);
                }

                break;

            case R.id.prev:
                    if (isCurrentPlaylistActive())
                    {
                        startService(new Intent(audioService.getPreviousAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Moving the local index does not start playback; the list redraws to show
                        // the new current track.
                        playlist.previous();

                        //Trigger an update of the associated view to account for changes
                        //in the playlist.
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;

            case R.id.next:
                    if (isCurrentPlaylistActive())
                    {
                        startService(new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        //Trigger an update of the associated view to account for changes
                        //in the playlist.
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which reads the
            // saved preference first.
            case R.id.indicator_shuffle:
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    //Turn shuffle on and notify the user.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    //Turn shuffle off and notify the user.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                switch (getEffectiveRepeatMode())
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

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The group id selects the action and the item id is the track index set in
     * onCreateItemContextMenu; id -1 and unknown groups go to the base class. Sound actions check
     * the write settings permission first and otherwise start the request flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group)
        {
            case 6:
                //Show the track information.
                if (playlist != null)
                {
                    // The fetch itself starts in onPrepareDialog(3), which reads pendingItem.
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed)
                {
                    // Without the write settings permission the request goes through the system
                    // screen and resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        saveAsSound(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveAsSound(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveAsSound(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
		            Intent intent = null;

                    int stringResource;
                    // A missing playlist or item shows a toast and no share sheet.
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                            playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String trackName =
                                buildShareText(audioItem);
                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to,
                                                      ThemeResolver.getAppName(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            stringResource = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringResource, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        stringResource = R.string.error_no_playlist;
                        Toast.makeText(this, stringResource, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                //Download the track and play it when it's ready.
                if (playlist != null)
                {
                    // Downloads the track and plays it afterwards: the play request travels with
                    // the download as a PendingIntent for the audio service.
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes from IdGenerator keep the play and load PendingIntents
                        // distinct; PendingIntents whose intents match apart from extras and share
                        // a request code would otherwise be reused.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent =
                            new Intent("com.EltaLio.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX",
                                            id);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio102654_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }

                        //Let the audio service reload the playlist.
                        final Intent loadIntent =
                            Audio102654_PlaylistManager.createLoadIntent(this,
                                                                         "Audio102654_playlist.json");
                        // The nested load PendingIntent lets the audio service ask the playlist
                        // manager for the saved playlist file.
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                                     IdGenerator.next(),
                                                                     loadIntent,
                                                                     0));

                        final PendingIntent autoPlayIntent =
                            PendingIntent.getService(this,
                                                     requestCode,
                                                     playIntent,
                                                     0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the auto-play flag and the
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri,
                                                      false,
                                                      true,
                                                      autoPlayIntent);
                            }
                            else
                            {
                                //Ask the cache service to download the file.
                                final Intent cacheIntent =
                                    new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                                     autoPlayIntent);
                                startService(cacheIntent);
                            }

                            final String analyticsAction = eventName();
                            final String analyticsScreenName = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                //Queue the track for download.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same fallback as above, but with auto-play off and no PendingIntent.
                        if (cacheService == null)
                        {
                            final Intent cacheIntent =
                                new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the selected track.
            case 14:
            case 15:
                playTrack(id);

                final String analyticsAction = eventName();
                final String analyticsScreenName = getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the selected row is the current item of the active
            // playlist, so the menu cannot pause another screen's playback.
            case 16:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    //Pause playback.
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    //Stop playback.
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                break;

            case 18:
                //Restart the track from the beginning.
                if (audioService != null && playlist != null)
                {
                    // For the current track of the active playlist the service seeks to 0 and the
                    // saved cache position is cleared; for any other track only the saved position
                    // is cleared, which needs the cache service.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                //Remove the track from the cache.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deletion also falls back to an intent when the cache service is not
                        // bound.
                        if (cacheService == null)
                        {
                            final Intent cacheIntent =
                                new Intent("com.EltaLio.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
	            return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, then gets a playlist:
     * for an expandable playlist it asks the manager to load the saved file, otherwise it builds
     * one from the track resources. The playback service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	    broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio102654_activity_title);

	    // The controls are inflated from a ViewStub; setInflatedId(NO_ID) lets the inflated layout
	    // keep its own id, and a null result hides the stub.
	    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null)
	    {
		    controlsStub.setLayoutResource(R.layout.music_controls);
		    controlsStub.setInflatedId(View.NO_ID);

		    //Make sure the controls have been inflated before using them.
		    View layout = controlsStub.inflate();
		    if (layout == null)
		    {
			    controlsStub.setVisibility(View.GONE);
		    }
	    }

	    //Register the click handler for the Play button.
	    if (playButton == null)
	    {
		    playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
		    playButton.setOnClickListener(this);
	    }

	    //Register the click handler for the Pause button.
	    if (pauseButton == null)
	    {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
		    pauseButton.setOnClickListener(this);
	    }

	    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	    if (prevButton != null)
	    {
		    prevButton.setOnClickListener(this);
	    }

	    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	    if (nextButton != null)
	    {
		    nextButton.setOnClickListener(this);
	    }

	    //Register the click handlers for the shuffle and repeat icons.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null)
	    {
		    shuffleButton.setOnClickListener(this);
	    }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null)
	    {
		    repeatButton.setOnClickListener(this);
	    }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of its bounds.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

	    // themeId is -1 until the first creation, and it then takes the screen's theme id.
	    if (themeId == -1)
	    {
		    themeId = ThemeResolver.resolve(this);
	    }

	    boolean showingInfo = false;
	    // Restores dialog texts, status text and refresh flags; a restored pendingItem also counts
	    // as showing info, so the saved playlist is reloaded fresh below.
	    if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = showingInfo;
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingItem != null)
		    {
			    showingInfo = true;
		    }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Restores the title text; a null saved value leaves it to updatePlayerUi.
	        if (statusText != null)
	        {
		        setTrackTitle(statusText);
	        }

            //Get the saved state of the progress and refresh UI elements and
            //the playlist expandable flag.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off; from the launching intent, only AutoPlayTrack can start
        // playback.
        playOnReady = false;

        // When the manager is already loading or expanding, for example after recreation, no new
        // request is sent and the running one's broadcast updates this activity.
        if (!Audio102654_PlaylistManager.isLoadingOrExpanding(this))
        {
	        playlistExpandable =
	            Playlist.isExpandable(this,
	                                    R.array.Audio102654_track_types,
	                                    R.array.Audio102654_track_files);
            // Expandable playlists come from the manager, which is also what the refresh action
            // re-runs.
            if (playlistExpandable)
            {
                refreshNeeded = true;

                //Load the saved playlist; force a reload if track info is
                //being shown, otherwise only if it is older than one day.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                //Use a PlaylistBuilder to configure the playlist.
                final Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102654/playlist_110";
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the effective modes and shown at once.
                final Playlist.PlaylistBuilder resourceBuilder =
                    builder.fromResources(this,
					                      R.array.Audio102654_track_files,
		                                  R.array.Audio102654_track_titles,
		                                  R.array.Audio102654_track_descriptions,
		                                  R.array.Audio102654_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		        resourceBuilder.shuffleMode =
			        getEffectiveShuffleMode();
		        resourceBuilder.repeatMode =
			        getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

		        refreshAdapter();
            }
        }
        else
        {
            // After recreation the flags came from the saved state; a first start while the
            // manager is busy computes them here.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                                            R.array.Audio102654_track_types,
                                            R.array.Audio102654_track_files);
            }

            // Shows the spinner for an expansion in progress; a plain load shows none.
            if (Audio102654_PlaylistManager.isExpanding(this))
            {
                //Show the refresh progress indicator.
                startRefreshSpinner();
            }
        }

        //Let the volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation records the rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Colours from the toolbar theme apply until onToolbarSwatchReady passes a swatch.
        applyThemeColors(-1);
    }

    /**
     * This callback requests an additional advertisement.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata task and drops the service reference and pending item, so callbacks
     * arriving after destruction find nothing to update, and stops the blinker so it no longer
     * touches the view.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Checks the radio item matching each effective mode every time the menu opens, since the
     * modes can change through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
		        Playlist.ShuffleMode mode =
			        getEffectiveShuffleMode();

                // SEQUENTIAL checks the off item; any other mode checks the on item.
                final boolean shuffleEnabled = mode == Playlist.ShuffleMode.SEQUENTIAL;
                final int shuffleResid = shuffleEnabled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem defaultItem = shuffleSubMenu.findItem(shuffleResid);
                if (defaultItem != null)
                {
                    defaultItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
		        Playlist.RepeatMode mode =
			        getEffectiveRepeatMode();

                final int repeatResid;

                switch (mode)
                {
                    case OFF:
                        repeatResid = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatResid = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResid = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatResid = R.id.repeat_mode_off;
                        break;
                }

                MenuItem defaultItem = repeatSubMenu.findItem(repeatResid);
                if (defaultItem != null)
                {
                    defaultItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from saveAsSound, and pendingItemIndex supplies the
     * track. Any code clears the pending request afterwards, whether or not permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // Request code 3 is the alarm request. As in saveAsSound, it is turned into TYPE_ALARM
            // before calling setTrackAsSound.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //Reset to avoid retries.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Dialog 2 is the track info view, inflated once and filled later in onPrepareDialog; dialog 3
     * is an indeterminate progress dialog whose cancel stops the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
            {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	            .setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

				dialog = builder.create();
                break;
            }

            case 3:
            {
                final ProgressDialog tip = new ProgressDialog(this);
                dialog = tip;

                tip.setMessage(getString(R.string.getting_track_info));
                tip.setIndeterminate(true);
                tip.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removing dialog 3 discards it, so the next request builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each section and hides empty ones; for
     * dialog 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
            {
                // Nothing to fill without an open request or an inflated view.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                //Set the dialog title.
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null)
                {
                    t.setText(trackInfoTitle != null &&
                              trackInfoTitle.length() > 0 ?
                              trackInfoTitle :
                              getString(R.string.track_has_no_title));
                }

                //Set the track's artist if available.
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistFoot = trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a rule and a text view; a null or empty value hides
                // all three, and only the text view receives the value.
                t = (TextView) artistFoot;
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                    if (artistHead != null)
                    {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistFoot != null)
                    {
                        t.setText(trackInfoArtist);
                        artistFoot.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null)
                    {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistFoot != null)
                    {
                        artistFoot.setVisibility(View.GONE);
                    }
                }

                //Set the track's album if available.
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumFoot = trackInfoView.findViewById(R.id.album_text);
                t = (TextView) albumFoot;
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0)
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumFoot != null)
                    {
                        t.setText(trackInfoAlbum);
                        albumFoot.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumFoot != null)
                    {
                        albumFoot.setVisibility(View.GONE);
                    }
                }

                //Set the track's year if available.
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearFoot = trackInfoView.findViewById(R.id.year_text);
                t = (TextView) yearFoot;
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0)
                {
                    if (yearHead != null)
                    {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearFoot != null)
                    {
                        t.setText(trackInfoYear);
                        yearFoot.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHead != null)
                    {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearFoot != null)
                    {
                        yearFoot.setVisibility(View.GONE);
                    }
                }

                //Set the track's shoutcast info if available.
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastFoot = trackInfoView.findViewById(R.id.shoutcast_text);
                t = (TextView) shoutcastFoot;
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHead != null)
                    {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastFoot != null)
                    {
                        t.setText(trackInfoShoutcast);
                        shoutcastFoot.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHead != null)
                    {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastFoot != null)
                    {
                        shoutcastFoot.setVisibility(View.GONE);
                    }
                }

                //Set the track's description if available.
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionFoot = trackInfoView.findViewById(R.id.description_text);
                t = (TextView) descriptionFoot;
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (descriptionHead != null)
                    {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionFoot != null)
                    {
                        t.setText(trackInfoDescription);
                        descriptionFoot.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the content is tall enough to scroll to the saved offset.
                            final ScrollView scrollView = sv;

                            //Restore the saved scroll position.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHead != null)
                    {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionFoot != null)
                    {
                        descriptionFoot.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                final AudioItem item = pendingItem;
                // Without an item the dialog is removed in a posted runnable, after preparation
                // ends; the recheck skips the removal if a new item arrived meanwhile.
                if (item == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (pendingItem == null)
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio102654.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    break;
                }

                // Live streams get server metadata through Downloader unless their address matches
                // lastBadHtml, in which case the dialog opens with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        //Get the stream's metadata.
                        Downloader task = new Downloader(new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo metadata)
                            {
                                onTrackInfoLoaded(item, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                    break;
                }

                pendingItem = item;

                // Shared by the asset and file paths: it clears the task, closes the progress
                // dialog and opens dialog 2 with title, album, artist and year from the result, or
                // empty strings when there is none.
                TrackInfoListener handler = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        trackInfoTitle = info != null ? info.getSongTitle() : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset())
                {
                    //Read the asset file's metadata.
                    AssetInfoTask assetTask = new AssetInfoTask(handler);
                    infoTask = assetTask;

                    try
                    {
                        String filename = item.uri;
                        // Asset paths are relative to the playlist folder when one is set: uri
                        // track.mp3 with folder music opens music/track.mp3.
                        final String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null &&
                            !"".equals(folder))
                        {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor fd =
                            getAssets().
                                openFd(filename);

                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    }
                    catch (IOException e)
                    {
                        // Opening the asset failed, so the task never starts; the state is cleared
                        // and the error is shown from the main thread.
                        e.printStackTrace();

                        //Show the user that an error has occurred.
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio102654.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    break;
                }

                //Read the file's metadata.
                StreamInfoTask streamTask = new StreamInfoTask(handler);
                infoTask = streamTask;
                // Other items are read from their uri by StreamInfoTask.
                streamTask.execute(new String[]{item.uri});

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Share builds text from the service's now-playing track or, without one, from the playlist's
     * current item, falling back to the app name; refresh saves the list position and re-expands
     * the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean selected = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String text = "";
                // Uses the service's now-playing text unless it is empty or the no-track string,
                // then appends the uri of a remote current item, as buildShareText does.
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null &&
                        trackInfo.length() > 0 &&
                        !trackInfo.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null &&
                        shareItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
				    text = getString(R.string.listening_to,
                                     ThemeResolver.getAppName(this, themeId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                selected = true;
                break;

            // The list position is saved first so refreshAdapter can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                //Refresh the playlist.
                saveListScroll();
                expandPlaylist();

                final String analyticsAction = eventName();
                final String analyticsScreenName = getActivityTitleForAnalytics();
                selected = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                selected = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;

            // The shuffle items leave selected false, so after changing the mode the call also
            // goes to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;

            default:
                break;
        }

	    return selected || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();
	    retainingConfig = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves what onCreate restores: the pending metadata item, the track info texts and scroll
     * offset, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending item is stored; onCreate treats its presence as an info dialog to bring
        // back.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        //Save the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                // The offset is read from the live view so a rotation keeps the reader's place.
                trackInfoScrollY = sv.getScrollY();

                //Store the absolute scroll position in pixels.
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        //Store whether or not to start the progress indicator once the
        //refresh MenuItem is available.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * -1 means no outer swatch and leaves the control bar background unchanged; the title swatch,
     * -1 included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int outerSwatch,
                                        int titleTextSwatch)
    {
        if (outerSwatch != -1)
        {
            toolbarSwatch = outerSwatch;

            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null)
            {
                buttonBar.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(titleTextSwatch);
    }

	   /**
	    * Reads the player type, binds the playback service unless it is bound or binding,
	    * registers the three local receivers and refreshes the controls. The receivers stay
	    * registered until onStop.
	    */
	   @Override
	   public void onStart()
	   {
		   super.onStart();

		   playerType = PodcastPreferences.getPlayerType(this);

		   if (!serviceBound &&
			   !serviceBinding)
		   {
			   // Marked before bindService so a second onStart before the connection arrives does
			   // not bind again.
			   serviceBinding = true;
			   final Intent serviceIntent =
				   new Intent("com.EltaLio.audio.action.START",
				   null,
				   this,
				   AudioService.class);
    			serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE",
    			                        0);
			   bindService(serviceIntent,
				   playerConnection,
				   Context.BIND_AUTO_CREATE);
		   }

    		//Register a broadcast receiver for the audio service.
			if (audioReceiver == null)
        	    {
	            // These five actions are the ones AudioServiceReceiver handles.
	            IntentFilter filter =
	                new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
				filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
				filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
	            filter.addAction("com.EltaLio.broadcast.ERROR");

	            filter.addCategory(Intent.CATEGORY_DEFAULT);

			    audioReceiver = new AudioServiceReceiver();
			    if (audioReceiver != null)
			    {
				    broadcastManager.registerReceiver(audioReceiver, filter);
			    }
    		}

	      //Register a broadcast receiver for ringtone sets.
	      if (ringtoneReceiver == null)
	      {
    			    IntentFilter filter =
    				new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
	      	        filter.addAction("com.EltaLio.SetRingtoneService.ERROR");

			   filter.addCategory(Intent.CATEGORY_DEFAULT);

			    ringtoneReceiver = new SetRingtoneReceiver();

			    if (ringtoneReceiver != null)
			    {
				    broadcastManager.registerReceiver(ringtoneReceiver, filter);
			    }
	   	}

		    //Register a broadcast receiver for the playlist manager.
		    if (playlistReceiver == null)
		    {
			    IntentFilter filter =
				    new IntentFilter("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    filter.addAction("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    filter.addAction("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    filter.addAction("com.EltaLio.Audio102654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    filter.addAction("com.EltaLio.Audio102654.PlaylistManager.broadcast.ERROR");
			    filter.addCategory(Intent.CATEGORY_DEFAULT);

			    playlistReceiver = new PlaylistManagerReceiver();
			    if (playlistReceiver != null)
			    {
				    broadcastManager.registerReceiver(playlistReceiver, filter);
			    }
			}

        // Before the connection arrives this shows the idle state; onServiceConnected refreshes
        // again.
        updatePlayerUi();
	   }

    /**
     * Saves the playlist, stops the sync task, unbinds and unregisters what onStart set up, and
     * drops cached views so they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        //Save the playlist when the playlist manager isn't busy with it.
		if (playlistExpandable &&
			!Audio102654_PlaylistManager.isSavingOrExpanding(this))
		{
    			// Saving is skipped while the manager is itself saving or expanding, so the two
    			// writes do not overlap.
    			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        //Unbind from the audio service.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBinding is reset too, so the next onStart binds again.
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

		// These views are found again on next use.
		trackTitleView = null;
		seekBar = null;
		// The refresh item's spinner is collapsed so it is not left running while the activity is
		// stopped.
		stopRefreshSpinner();
    }

    /**
     * For expandable playlists, a playlist the manager reports as EXPANDED is expanded again, and
     * a SAVED one is reloaded if it is no older than the same day limit onCreate uses.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            final PlaylistStatus status =
                Audio102654_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Supplies the audio_main layout, in which onCreate later finds the controls and the list.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
