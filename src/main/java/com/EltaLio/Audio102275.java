/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat, a seek bar
 * and time labels. The playlist is either built straight from string-array resources or, when
 * expandable, loaded, expanded and saved as JSON by a playlist manager service that reports back
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The service connection
 * callback reconciles this activity's playlist with the one the service already holds, and
 * AudioServiceReceiver keeps the controls in step only while the service plays this activity's
 * playlist. Context-menu actions can set a track as ringtone, notification or alarm sound after
 * permission checks, share it, or open a track-info dialog filled by background metadata tasks,
 * while shuffle and repeat modes persist in shared preferences.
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
import android.support.annotation.ColorInt;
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
 * The activity is its own click listener for the control-bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this instance to the adapter in
 * those roles, so taps and long-presses on rows arrive in onItemClick and onCreateItemContextMenu
 * below.
 */
public class Audio102275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean standalone = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it whether a parent
     * activity can be reached for the "material" style.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Starts at -1 as a "not resolved yet" marker; onCreate resolves it once through
     * ThemeResolver, and the share actions use it to build the fallback "listening to <app name>"
     * text.
     */
    int appNameRes = -1;
    @ColorInt
    private int accentColor = -536870913;
    @ColorInt
    private int toolbarAccentColor = -536870913;
    @ColorInt
    private int toolbarColor;

    /**
     * These three codes serve as the pendingRequestCode values, as the request codes of the
     * storage permission request and as the keys that onRequestPermissionsResult maps back to
     * RingtoneManager types; the context-menu group ids 1, 2 and 3 use the same numbers.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises it and retries the pending sound request when permission is now
     * granted.
     */
    private final static int REQUEST_WRITE_RINGTONE_SETTINGS = 50;

    /**
     * Created in onCreate; every receiver below is registered and unregistered through this local
     * manager, so they only see broadcasts sent within the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set just before
     * bindService so onStart does not issue a second bind while one is still in flight; onStop
     * resets both only when a binding exists.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected; code below null-checks it at
     * almost every use because the reference can yield null and onDestroy clears it.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection; when it is null, the cache context-menu actions fall back
     * to starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
     * number space from the permission request codes above even though the values overlap.
     */
    private final static int REQUEST_TRACK_INFO_DIALOG = 2;
    private final static int REQUEST_PROGRESS_DIALOG = 3;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; optionsShareAllowed decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;

    /**
     * A sound request survives a permission dialog or a trip to the settings screen through these
     * two fields; -1 in either means nothing is pending. pendingRequestCode holds one of the
     * REQUEST_* codes and pendingRequestType holds the playlist index of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Phase flag for the blinking current-time label; the blinker flips it on every tick.
     */
    private boolean timeVisible = false;

    /**
     * Track-info dialog state: onSaveInstanceState stores these fields and onCreate restores them,
     * so the dialog can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a fetch is in progress, and saved
     * in the instance state so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null, so later requests for that
     * stream skip the download; volatile because the Downloader callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by the
     * service connection or by refreshList, which reset it to -1 whether or not they start
     * playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and cleared in onStop, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Whether the options menu keeps the refresh item; it is true only for an expandable playlist
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is available.
     */
    private boolean startProgressOnReady;
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private CacheRequest cacheHandle;

    /**
     * Copy of the last text given to setTrackTitle; several checks compare it with the no_track
     * string to decide whether a title may be replaced or cleared, and it is saved across
     * recreation.
     */
    private String statusText;

    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * One Toast instance reused by showToast, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    private boolean retainingConfig;

    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so the
     * next start finds them again in the current layout.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerMode = PlayerType.STREAM;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the app's ServiceBinder; its referenced service becomes the
            // audioService used by every playback call in this activity.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refresh first so the controls show the service's current track and position as soon
            // as the connection exists.
            refreshPlayerUi();
            // A paused service that is on this playlist makes the current-time label blink,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // Reconciliation: if the service already holds a non-empty playlist that is the
                // same as ours, the activity adopts the service's instance so both share one
                // current index and player state; if the service holds nothing, it receives ours.
                // A non-empty but different service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position and autoplay are reset so that attaching or adopting a
                        // playlist here never starts playback on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // An auto-play request only plays when the service is stopped, or paused on
                    // another playlist; for example, if the service is playing another playlist's
                    // track, nothing is interrupted and the request is still dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are refreshed after reconciliation because getShuffleMode and
            // getRepeatMode may fall back to the playlist or service just set.
            setShuffleAndRepeatIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, and null-checks
            // elsewhere do not detect the disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file and hands it the activity-specific
            // cache file name through mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102275_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache handle belongs to the connection, so it is dropped together with the
            // binding.
            cacheHandle = null;
        }
    };

    // Toggles the current time view on each tick so that it blinks.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility applied is the value of timeVisible before it flips, so
                // consecutive ticks alternate VISIBLE and INVISIBLE; nothing happens until the
                // time view has been found.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress poll: each run reads the service position, updates the seek bar
     * and label, and posts itself again one second later only while the service is playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses,
     * then the uri for remote items, wrapped in the listening_to string. Example: title "Song", no
     * artist, album "Live", year "1999" gives "Song (Live, 1999)"; with no title the uri alone is
     * used, and a null item yields listening_to with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {

        String trackInfo = "";

        if (item != null) {

            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                // Separators are added only between present parts, so any subset of artist, album
                // and year yields a well-formed list without stray commas.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += trackArtist;
                        if (haveAlbum)
                            trackTitle += ", " + trackAlbum;
                        if (haveYear)
                            trackTitle += ", " + trackYear;
                    } else if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveYear)
                            trackTitle += ", " + trackYear;
                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                trackInfo = trackTitle;
                if (item.isRemote()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    trackInfo += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request in the pending fields, then either asks for external-storage write
     * permission or, when it is already granted, dispatches immediately to startSetRingtone with
     * the matching RingtoneManager type and clears the pending fields. The permission request uses
     * which as its request code, so onRequestPermissionsResult can map it back.
     */
    private void requestSetSound(int which, int index) {

        pendingRequestCode = which;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested only if the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio102275.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, abandons the request so a later
                            // permission result cannot act on a stale index.
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Only the three REQUEST_* codes map to a sound type; any other code is ignored, and
            // the pending state is cleared in every case.
            switch (which) {
                case REQUEST_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.EltaLio.Audio102275.PlaylistManager.action.LOAD", null, this, Audio102275_PlaylistManager.class);
        loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102275_playlist.json");
        loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields for a live stream: the title, with the metadata song title
     * appended after two line breaks when there is one, and a five-line status block stored in
     * trackInfoShoutcast. Artist, album and year are cleared, so onPrepareDialog hides those
     * sections for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String sCast = "";
        // TrackMetadata.empty() is compared by reference, so only that exact placeholder object or
        // null skips the metadata block.
        if (metadata != null && metadata != TrackMetadata.empty()) {

            String nl = System.getProperty("line.separator");

            String desc = metadata.getSongTitle();
            if (desc.length() > 0) {
                trackInfoTitle = item.title + nl + nl + desc;
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online text; the remaining lines format listener
            // counts and bitrate from the metadata fields into resource strings.
            sCast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = sCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track-info fetch. The task and item are cleared at once so
     * onSaveInstanceState no longer records a fetch in progress, and the dialog work is posted to
     * the handler so it runs on the handler's thread whichever thread the listener calls from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // with this id builds a fresh instance and onPrepareDialog starts a new fetch.
                    Audio102275.this.removeDialog(REQUEST_PROGRESS_DIALOG);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio102275.this.showDialog(REQUEST_TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with the accent color; SEQUENTIAL and any other value
     * restore the plain shuffle icon with the toolbar accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, which may be the same
     * object after reconciliation. The service playlist is shuffled only when its order differs
     * from the already shuffled activity playlist, so a shared instance is not shuffled twice; the
     * mode is then saved under PLAYLIST_MODE and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is visible to getShuffleMode
                // immediately after this call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each repeat mode selects an icon and tint: ALL_TRACKS and ONE_TRACK use the accent color
     * with their own icons, while OFF and any other value use the plain repeat icon with the
     * toolbar accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, updates the indicator and saves
     * it under REPEAT_MODE, so getRepeatMode returns it from then on; the toast is skipped for a
     * null or empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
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

    /**
     * Both modes come from the saved preferences first, so the indicators match what the menus and
     * toggle buttons will read.
     */
    private void setShuffleAndRepeatIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same click listener serves OK and Cancel, telling them apart by the button id; a cancel
     * by back press or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null uri and for the uri of the last stream whose metadata fetch failed;
     * onPrepareDialog uses it to skip fetching a stream known to return nothing.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request as pending and explains why the write-settings permission is needed; on
     * OK it opens the system write-settings screen for the app's package, and onActivityResult
     * then retries the pending request. Cancel clears the pending fields.
     */
    private void requestWriteSettings(int which, int index) {

        pendingRequestCode = which;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        Audio102275.this.startActivityForResult(intent, REQUEST_WRITE_RINGTONE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total-time view is looked up on first use and cached; if the layout has no such view the
     * call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Passing -1 derives the accent color from the toolbar theme's text color; any other value is
     * used as the accent directly. The toolbar accent is then derived from the accent through the
     * toolbar theme, and both tints are applied to the control-bar views that exist. onCreate
     * calls it with -1 and onToolbarSwatchReady with the swatch color.
     */
    private void applyThemeColors(@ColorInt int navBarColor) {
        if (navBarColor == -1) {
            int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarRef));
            }
        } else {
            accentColor = navBarColor;
        }
        toolbarAccentColor = accentColor;
        int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarRef != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarRef), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony support when the type is ringtone; each failure shows its own toast
     * and stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches the current-time view on first use; later calls only set text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the position as current in the activity playlist, reads the item from the adapter, and
     * when both an item and a service exist hands the playlist to the service and starts it with
     * TRACK_INDEX. recyclerView must already be set, since its adapter is read without a null
     * check.
     */
    private void playTrack(int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(position);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view lets refreshPlayerUi treat the title as unset and
                // fill it from the service's now-playing text.
                trackTitleView = null;
                // Play requests sent before the connection completes still reach the service
                // through startService; binding here lets the connection callback refresh the UI,
                // and an existing binding refreshes it at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event" from the activity type string.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is remembered in statusText even when the title view cannot be found, so later
     * checks and the saved state still see it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * Registers an empty descriptor with the manager, holding name, source, modes and owning
     * class, then asks it to build the playlist from the four track arrays and save the result.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.EltaLio.Audio102275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102275_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102275/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // setCurrentPlaylist is called before startService because the manager works on the
        // playlist it holds statically.
        Audio102275_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102275_track_files);
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102275_track_titles);
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102275_track_descriptions);
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102275_track_types);
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102275_playlist.json");
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. A pending auto-play or refresh plays only when the
     * service is stopped or paused on another playlist; without either request the method returns
     * before touching pendingRefresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // connect the adapter with the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(Audio102275.this, Audio102275.this, this, playlist, R.layout.audio_list_row_audio102275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // isSamePlaylist is checked against the service's playlist, so a service paused on
                // this very playlist is not restarted from the requested track.
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; restoreListPosition and
     * saveListPosition use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs does, because a missing key defaults to
     * OFF, so the saved preference normally wins; the playlist, then the service, then OFF are
     * fallbacks behind it.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: saved preference first, which defaults to SEQUENTIAL when
     * unset, then playlist, service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name.
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible and the layout
     * manager reports -1, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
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
     * Resets both the seek bar and the time label to zero, looking the seek bar up if onStop
     * cleared it.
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
     * True only when both objects exist and the service's playlist is the same as this activity's;
     * the player UI, the receiver and the prev/next buttons gate on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Publishes the activity's playlist as the manager's current one before starting the SAVE
     * action, since the manager saves the playlist it holds statically.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.EltaLio.Audio102275.PlaylistManager.action.SAVE", null, this, Audio102275_PlaylistManager.class);
        saveIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102275_playlist.json");
        Audio102275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field playlist to newPlaylist before calling, so this
                // compares the service's playlist with the new one; when they are equal no current
                // index has to be carried over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing anything over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the current track across: take the old index, but if it is -1 or no
                    // longer points at the service's current item, look the item up in the new
                    // playlist, first by identity, then by uri. Example: the old playlist had the
                    // current song at 3 and the new one lists it at 5, so index 5 is found and
                    // applied.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, is not applied, leaving the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the new playlist so its display matches the
                // player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports telephony as present when no TelephonyManager is available; otherwise a phone type
     * of NONE means a device without calling, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu creation does not restart a finished
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Re-finds the seek bar and brings the controls in line with the service. When the service is
     * playing this playlist, the seek bar is enabled, its range and position come from the
     * service, the title is filled if unset, and the progress poll starts if playing; otherwise
     * every control is reset to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    String status = statusText;
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is the no-track text, so an error message set by the receiver
                    // is not overwritten.
                    if (trackTitleView == null || status == null || status.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The poll is started only while playing; progressUpdater then reschedules
                    // itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; only user-driven changes seek, and
                // only while the service still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The list is redrawn so rows that showed playing state for this playlist are
                // reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stops only when the time view has been found, then forces it visible because the blinker may
     * have left it hidden on an off phase.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button replaces the play button only when playing and the service is on this
     * playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable according to the shared checker for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies service broadcasts to the control bar. Every broadcast is ignored while the service
     * is not playing this activity's playlist, so another playlist's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the new track's title, switches to the pause button early,
                    // and zeroes the seek bar and label until playback reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blinking and blanks the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        String status = statusText;
                        if (status != null && !status.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which reads duration and position and starts
                    // the progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so the row highlight follows the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no-track string; a real text is blanked
                // while the service is stopped unless the title already shows no-track, matching
                // the Stopped handling above.
                String titleText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        String status = statusText;
                        if (status != null && !status.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EltaLio.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing else to do.
            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone could not be set.
            }
        }
    }

    /**
     * Receives playlist manager results: a loaded or expanded playlist replaces the activity's, a
     * missing saved playlist triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or is on this activity's
                // playlist.
                boolean playAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's current playlist is adopted, then the saved shuffle and repeat
                // modes override whatever it carried, before the service sync and list refresh.
                Playlist currentPlaylist = Audio102275_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    setShuffleAndRepeatIndicators();
                    // The loaded playlist is saved back so the stored copy reflects the modes just
                    // applied.
                    savePlaylist();
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the controls and blinking are recomputed against the new
                    // playlist object.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there's no saved playlist, expand it now.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but there is no explicit save because expandPlaylist
                // asked the manager to save after expanding.
                boolean playAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio102275_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    setShuffleAndRepeatIndicators();
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.EltaLio.Audio102275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, which ends the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102275_activity_title);
    }

    /**
     * Background pass that reconciles the cache service's entries for each playlist track with the
     * files on disk and the player state, returning true when anything changed so onPostExecute
     * redraws the list; owner must be assigned before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio102275 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // isWifi gates trusting downloaded files, and isMobile, from
                // NetworkState.isConnected, gates starting queued downloads.
                boolean isWifi = NetworkState.isWifi();
                boolean isMobile = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use AudioItem.empty(),
                    // so no item here counts as the current track.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling the task in onStop
                    // stops it between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A downloaded flag is kept only on Wi-Fi with the file present;
                                // otherwise it is cleared. Example: on a mobile connection every
                                // downloaded entry loses its flag, even if the file exists.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && isFileReady(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && isFileReady(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when connected, but only for
                                // downloadable tracks that are not live streams.
                                if (isMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !currentTrack) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playingPlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the download flags and DOWNLOADED states are
                    // reconciled; playback markers are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && isFileReady(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && isFileReady(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // The cache service isn't available yet.
            }
            return changed;
        }

        /**
         * A file counts as ready only when the cache service is available, the name is non-empty,
         * and the path it returns exists on disk.
         */
        private boolean isFileReady(String fileName) {
            boolean fileReady = false;
            if (owner.audioCacheService != null && fileName != null && fileName.length() > 0) {
                String path = owner.audioCacheService.getFilePath(fileName);
                fileReady = new File(path).exists();
            }
            return fileReady;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task makes no UI change; otherwise the Boolean from doInBackground
            // decides whether the list is redrawn.
            if (!isCancelled()) {
                Boolean b = (Boolean) changed;
                if (b.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(@ColorInt int dominantColor, @ColorInt int swatchColor) {
        // A dominant color of -1 leaves the control background unchanged, while the swatch color
        // is always passed on, where -1 makes applyThemeColors derive the accent from the theme.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Sets up views, inflates the control bar, wires buttons, restores dialog and menu state, then
     * obtains the playlist: an expandable one is loaded through the manager service and a fixed
     * one is built from resources on the spot, unless the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102275_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated control layout keep the id declared in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();
            // If inflation yields no view the stub is hidden, and later lookups of the control
            // buttons simply find nothing.
            if (musicControlsView == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout: later code such as playTrack and
        // refreshPlayerUi reads its adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (appNameRes == -1) {
            appNameRes = ThemeResolver.resolve(this);
        }

        boolean showingDialog;
        if (savedInstanceState != null) {
            // A saved trackInfoItem means a fetch was in progress, which also counts as a dialog
            // showing; this decides the playlist max age below.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is restored right away so the control bar does not flash the
            // no-track text before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may request a track to start; the service connection or
            // refreshList consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is not busy, expandability is checked and either a load is started or a
        // fixed playlist is built; when it is busy, no second request is sent and only the spinner
        // is restored if an expansion is running.
        if (!Audio102275_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102275_track_types, R.array.Audio102275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, 24 hours, in the normal case, and 0 when a
                // track-info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, so the list shows at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102275/playlist_28";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio102275_track_files,
                        R.array.Audio102275_track_titles,
                        R.array.Audio102275_track_descriptions,
                        R.array.Audio102275_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; after recreation the saved
                // value restored above is kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102275_track_types, R.array.Audio102275_track_files);
            }
            if (Audio102275_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is read only when the default display is available; otherwise it stays -1.
            rotation = display.getRotation();
        }

        // The initial theme pass uses -1 so colors come from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on every showDialog. The track-info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case REQUEST_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case REQUEST_PROGRESS_DIALOG:
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and clears its
                // state; removing the dialog makes the next request build and prepare a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio102275.this.removeDialog(REQUEST_PROGRESS_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing allowed the share item is kept visible in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (optionsShareAllowed) {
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
        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The saved player type is read on each start, so a changed preference takes effect on
        // return to the screen.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is still in flight; the connection
        // callback then reconciles playlists and refreshes the UI.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only if not already registered; onStop clears the fields so
        // each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // If the service is not connected yet this shows the no-track state; onServiceConnected
        // refreshes again once it is.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, avoiding a second concurrent write.
        if (playlistExpandable && !Audio102275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and its item cleared before the service reference is
        // dropped and the blinker stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen the grant is checked again; if granted, the
            // pending request is retried through requestSetSound, which may still ask for storage
            // permission; if not, it is abandoned.
            case REQUEST_WRITE_RINGTONE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestSetSound(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(Audio102275.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can restore the
                // same rows when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text, plus the uri for a remote
                // item, when the service has a track; otherwise from the playlist's current item,
                // and if still empty from the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appNameRes));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Same action as Stop button
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case REQUEST_TRACK_INFO_DIALOG: {
                // Each section, artist, album, year, the status block in trackInfoShoutcast, and
                // description, shows its heading, divider and text only when its field is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog content has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case REQUEST_PROGRESS_DIALOG: {
                // The progress dialog starts the fetch for trackInfoItem: live streams go through
                // Downloader, asset tracks through AssetInfoTask, and others through
                // StreamInfoTask; each path ends in showTrackInfo or the listener, which replace
                // this dialog with the info dialog.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that failed before is not fetched again; its dialog opens with
                        // the empty metadata placeholder instead.
                        if (isDifferentFromLastBad(item.uri)) {
                            this.trackInfoItem = item;
                            Downloader task = new Downloader(new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    if (metadata == null) {
                                        // A null result records the stream uri as the last
                                        // failure, so the next request for it skips the download.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The listener clears the in-progress state at once and posts the
                            // dialog work to the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio102275.this.removeDialog(REQUEST_PROGRESS_DIALOG);
                                        // The info title falls back to the item's own title when
                                        // the task returned nothing or an empty song title.
                                        trackInfoTitle = info != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio102275.this.showDialog(REQUEST_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins folder and uri: folder "audio" and uri "a.mp3"
                            // give "audio/a.mp3", while a null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }
                // With no item to fetch, for example after recreation once a fetch had finished,
                // the progress dialog is removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio102275.this.removeDialog(REQUEST_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes, read through
        // the same preference-first getters as the indicators.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeMenuItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code maps back to the sound type, and pendingRequestType supplies the track
     * index; an empty grant array means the request was cancelled. The pending fields are cleared
     * after any result, including unrelated codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED manager status expands
        // again, and a SAVED one reloads the saved copy with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio102275_PlaylistManager.getStatus(Audio102275.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is keeping the instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is in progress, so onCreate can tell a pending
        // fetch from a finished one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is written with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                Intent playIntent;
                // Play gives the service this activity's playlist and starts at its current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                Intent playIntent;
                // Previous and next go to the service when it is playing this playlist; otherwise
                // they only move the playlist's current index and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                Intent playIntent;
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id names the action, which
        // onContextItemSelected decodes; the ringtone entry appears only on devices with
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called whenever an item in the context menu is selected.
     *
     * @param item The selected item
     * @return True if the menu item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id has no row position and is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Sound requests need the write-settings grant first; when it is missing,
                // requestWriteSettings opens the settings screen and onActivityResult resumes the
                // request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Shares the selected track's formatted text, or toasts when the playlist or item
                // is missing.
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appNameRes));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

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
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Setting trackInfoItem before showDialog is required: onPrepareDialog
                        // reads it to decide which fetch to start.
                        trackInfoItem = selectedItem;
                        showDialog(REQUEST_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // so an earlier autoplay or load intent is not reused for this track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102275_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio102275_PlaylistManager.createLoadIntent(this, "Audio102275_playlist.json");
                        // The play intent carries a pending intent for loading the saved playlist,
                        // together with the playlist id and manager prefix, so the service can
                        // rebuild the playlist when the download triggers autoplay.
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    // Download without autoplay, offered only for downloadable tracks that are not
                    // live streams.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current track of the playlist the service is
                // playing; any other row is ignored.
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean updateMade = false;
                    // For the current track the player seeks to 0 and the cached position is
                    // reset; for any other track only the cached position is reset, which needs
                    // the cache service. The list is redrawn only if something changed.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        }
                        updateMade = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        updateMade = true;
                    }
                    if (updateMade) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes the cached copy directly through the bound service or, without
                        // it, through a DELETE intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true, even when
                // its checks let it do nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
