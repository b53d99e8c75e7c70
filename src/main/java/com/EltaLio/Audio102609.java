/*
 * Shows a fixed audio playlist built from resource arrays and drives playback through a bound
 * AudioService: play, pause, stop, previous, next, shuffle, repeat and seeking, plus per-track
 * context actions for sound settings, sharing, caching and track info. onStart binds the service
 * and registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so most UI updates happen only between those two calls. A playlist either
 * comes straight from resources or, when expandable, from Audio102609_PlaylistManager through
 * LOAD, EXPAND and SAVE service intents whose results come back to PlaylistManagerReceiver. The
 * activity's own playlist and the service's playlist are kept in step with isSamePlaylist checks,
 * and broadcasts about another playlist are ignored. Shuffle and repeat modes are kept in shared
 * preferences, which override the playlist's own modes. Track info is fetched by background tasks
 * while dialog 3 shows progress, and the results fill dialog 2.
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

public class Audio102609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Value -1 means not yet resolved; onCreate resolves it through ThemeResolver only while it is
     * still -1, and the result picks the app name used in share text.
     */
    int themeStyle = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) and playlist index kept across the
     * permission dialogs and the system settings screen; -1 means nothing is pending, and every
     * cancel, deny or finished path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced in applyThemeColors; controls and indicators are
     * tinted from these fields, never from the theme directly.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop;
     * serviceBinding marks a bindService call in flight so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; with the values set here only the sound entries stay hidden, while
     * the share entry appears.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInOptions = true;
    /**
     * Flipped by the blink runnable on every tick, so the current-time text alternates between
     * shown and hidden while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted from track-info callbacks run
     * on the thread that builds the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; it is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes; it stores the service,
        // refreshes controls, then reconciles playlists and consumes any pending auto-play
        // request.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the reference inside the binder; every later use of
            // audioService checks it for null.
            Audio102609.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio102609.this.serviceBound = true;
            // Done before the playlist reconciliation so seek bar, buttons and title reflect the
            // service's state as soon as it connects.
            Audio102609.this.refreshPlaybackUi();
            // A service paused on this same playlist gets the blinking time display, matching what
            // the Paused broadcast does.
            if (Audio102609.this.audioService != null && Audio102609.this.isPlayingCurrentPlaylist() && Audio102609.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio102609.this.blinkTimer != null) {
                    Audio102609.this.blinkTimer.start();
                }
            }
            // Reconciliation needs both our playlist and the service; without a playlist the
            // service keeps whatever it holds.
            if (!(Audio102609.this.playlist == null || Audio102609.this.audioService == null)) {
                Playlist serviceList = Audio102609.this.audioService.getPlaylist();
                // An empty service gets our playlist from its first position, with auto-play off
                // so nothing starts by itself.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio102609.this.audioService.setPlaylist(Audio102609.this.playlist);
                    Audio102609.this.audioService.startPosition = 0;
                    Audio102609.this.audioService.setAutoPlay(false);
                } else if (Audio102609.this.playlist.isSamePlaylist(serviceList)) {
                    Audio102609.this.playlist = serviceList;
                    Audio102609.this.audioService.startPosition = 0;
                    Audio102609.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio102609.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing is not interrupted. Example: service paused
                // on another list with autoPlayTrack 2 gives playTrackAt(2); service playing gives
                // nothing, and the request is dropped either way.
                if (Audio102609.this.autoPlayTrack >= 0) {
                    if (Audio102609.this.audioService.isStopped() || (Audio102609.this.audioService.isPaused() && !Audio102609.this.playlist.isSamePlaylist(Audio102609.this.audioService.getPlaylist())))
                        Audio102609.this.playTrackAt(Audio102609.this.autoPlayTrack);
                    // Both requests are cleared here so refreshPlaylistView cannot act on them a
                    // second time.
                    Audio102609.this.autoPlayTrack = -1;
                    Audio102609.this.needsPlaylistRefresh = false;
                } else if (Audio102609.this.needsPlaylistRefresh) {
                    Audio102609.this.playTrackAt(0);
                    Audio102609.this.needsPlaylistRefresh = false;
                }
            }
            // Effective modes put saved preferences first, so indicators show the user's choice
            // even if the service's playlist holds another mode.
            Audio102609.this.updateShuffleIndicator(Audio102609.this.getEffectiveShuffleMode());
            Audio102609.this.updateRepeatIndicator(Audio102609.this.getEffectiveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to
        // null.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio102609.this.serviceBound = false;
        }
    };
    /**
     * The playlist shown in the list; it can be replaced by the service's instance, by the
     * playlist manager's loaded or expanded playlist, or built directly from resources in
     * onCreate.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private CacheRequest activeRequest;
    private boolean cacheBound;
    /**
     * On connection the cache service is pointed at the shared cache file first, then given this
     * activity's own cache file name through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio102609.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio102609.this.cacheBound = true;
            Audio102609.this.cacheService.selectFile("audio_cache.dat");
            Audio102609.this.cacheService.mergeAndDelete("Audio102609_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio102609.this.cacheBound = false;
            // Any request held against the cache service is dropped with the connection.
            Audio102609.this.activeRequest = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up the info
     * sections and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog; they are saved and restored in instance state so the
     * dialog can be rebuilt after recreation, and trackInfoScrollY restores the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while a lookup runs, saved as
     * "GettingTrackInfo" so onCreate can treat the lookup as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so dialog cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned nothing; hasNewHtml skips a new
     * lookup for that uri. Volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types allow expansion; it chooses between the playlist manager
     * path and a direct build, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    /**
     * Blinks the current time while paused; the Paused state starts it and showCurrentTimeView
     * stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio102609.this.currentTimeView != null) {
                Audio102609.this.currentTimeView.setVisibility(Audio102609.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio102609.this.timeVisible = !Audio102609.this.timeVisible;
            }
        }
    });
    /**
     * Request to start track 0 once both a playlist and the service exist; onCreate clears it and
     * the two consumers clear it after acting.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean inForeground;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefreshAction is true; its expanded action view
     * serves as the progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is or should be shown; it is saved across recreation and cleared by the
     * dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Refreshes seek bar and time once, then reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio102609.this.audioService != null && Audio102609.this.seekBar != null) {
                int currentPosition = Audio102609.this.audioService.getPosition();
                // getPosition returns -1 when no position is known; the time text then reads
                // "0:00", and the ProgressBar clamps the -1 progress into its range.
                if (currentPosition != -1) {
                    Audio102609.this.seekBar.setProgress(currentPosition);
                    Audio102609.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Audio102609.this.seekBar.setProgress(currentPosition);
                    Audio102609.this.setCurrentTimeText("0:00");
                }
                if (Audio102609.this.audioService.isPlaying()) {
                    Audio102609.this.seekBar.postDelayed(Audio102609.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * View references found lazily with findViewById; onStop clears seekBar and trackTitleView so
     * they are looked up again next time.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the "listening to" text for sharing a playlist item. A titled item gives the title
     * plus a bracket of album, artist and year, each only when non-empty; remote items also get
     * their uri after a space. Example: title "Song", no album, artist "Band", year "1999", local
     * item gives "Song (Band, 1999)". An untitled item uses its uri alone, and a null item inserts
     * an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String text;
            if (title == null || title.length() <= 0) {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Each marker is non-null only for a non-empty field, which drives the bracket
                // layout below.
                Object hasAlbum = (album == null || album.length() <= 0) ? null : 1;
                Object hasArtist = (artist == null || artist.length() <= 0) ? null : 1;
                Object hasYear = (year == null || year.length() <= 0) ? null : 1;
                text = title;
                // No bracket at all when album, artist and year are all empty, so the text is just
                // the title.
                if (!(hasAlbum == null && hasArtist == null && hasYear == null)) {
                    text = title + " (";
                    // With an album the bracket starts with it and artist and year follow after
                    // commas, for example "Song (LP, Band, 1999)" or "Song (LP, 1999)".
                    if (hasAlbum != null) {
                        text = text + album;
                        if (hasArtist != null) {
                            text = text + ", " + artist;
                        }
                        if (hasYear != null) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist == null) {
                        if (hasYear != null) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear != null) {
                            text = text + ", " + year;
                        }
                    }
                    text = text + ")";
                }
                // Remote items carry their uri as well, so a shared stream can be opened by the
                // receiver.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                result = text;
            }
        }
        // The result is inserted into the listening_to string resource.
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once storage write
     * permission is in place. Without it, either a rationale dialog or a direct request follows,
     * and onRequestPermissionsResult finishes the job. With it, setAsSound runs at once and the
     * pending values are cleared.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK makes the actual permission request; Cancel or a dismiss
            // clears the pending values so no later result acts on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio102609.this.pendingRequestCode = -1;
                                Audio102609.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound code doubles as the permission request code,
                                // so onRequestPermissionsResult can map codes 1 to 3 back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio102609.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio102609.this.pendingRequestCode);
                                return;
                            default:
                                Audio102609.this.pendingRequestCode = -1;
                                Audio102609.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio102609.this.pendingRequestCode = -1;
                        Audio102609.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the sound code passed in, for the same mapping in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the codes to RingtoneManager types; any other code sets nothing but still
            // clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * largest accepted age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.EltaLio.Audio102609.PlaylistManager.action.LOAD", null, this, Audio102609_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102609_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream info lookup. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread. Metadata other than
     * TrackMetadata.empty() adds the stream's song title and status lines; artist, album and year
     * are always cleared because stream metadata does not fill them.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio102609.this.removeDialog(3);
                    String shoutcastText = "";
                    // Compared by identity with TrackMetadata.empty(), which the callers pass when
                    // nothing was found.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String property = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        Audio102609.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + property + property + trackMetadata.getSongTitle() : audioItem.title;
                        // Builds the status block one line at a time: online or offline (status 0
                        // means offline), current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = (Audio102609.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio102609.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))) + property + Audio102609.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners));
                        shoutcastText = ((shoutcastText + property + Audio102609.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))) + property + Audio102609.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)));
                    } else {
                        Audio102609.this.trackInfoTitle = audioItem.title;
                    }
                    Audio102609.this.trackInfoShoutcast = shoutcastText;
                    Audio102609.this.trackInfoArtist = "";
                    Audio102609.this.trackInfoAlbum = "";
                    Audio102609.this.trackInfoYear = "";
                    Audio102609.this.trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    Audio102609.this.trackInfoScrollY = 0;
                    Audio102609.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields set above
                    // into the dialog views.
                    Audio102609.this.showDialog(2);
                    Audio102609.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and the service's playlist, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows an optional toast. Menu paths pass a null
     * message, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it differs in order from ours, so a list
            // already in our new order is not shuffled again and both keep the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum name is stored and read back with valueOf in getSavedShuffleMode, so
                // renaming a constant breaks reading older stored values.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the current icon
     * in the active color; any other value gets the shuffle icon in the inactive color through the
     * default branch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service first, then our playlist, indicator, the
     * REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat indicator: OFF is the plain icon in the inactive color,
     * ONE_TRACK is the repeat-one icon in the active color, and ALL_TRACKS is the plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Runs for every case that breaks out of the switch; for ALL_TRACKS it is the last
            // filter set, so the icon ends in the active color.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // True when the given address differs from the last one whose status page failed.
    private boolean hasNewHtml(String url) {
        // A null uri gives false, so a live stream without a uri goes straight to empty metadata
        // in onPrepareDialog.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of Play and Pause. The flag is ANDed with isPlayingCurrentPlaylist, so
     * while the service plays another playlist this screen still shows Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Thin wrapper so anonymous listeners can format positions the same way as the rest of the
     * class.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file at the cache
     * service's path for that name on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the user to allow system settings writes, which setting a sound needs from Android M
     * on. OK opens the MANAGE_WRITE_SETTINGS screen for this package with request code 50;
     * onActivityResult then checks again and resumes setTrackAsSound with the pending values.
     * Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio102609.this.pendingRequestCode = -1;
                        Audio102609.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        Audio102609.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio102609.this.pendingRequestCode = -1;
                        Audio102609.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio102609.this.pendingRequestCode = -1;
                Audio102609.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist playlist) {
        // Runs only with a service and a playlist. Playlist.prepare() runs before the comparisons;
        // a service list equal to our playlist skips the index search, and a different playlist
        // altogether makes the method return without handing anything over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is searched in the new list,
                    // first as an item, then by uri. Example: service index 3 while the playing
                    // track now sits at 5 gives indexOf 5 and setCurrentIndex(5).
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new list's current index
                    // untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new list reports the same state to the adapter.
                playlist.playerState = this.audioService.getState();
            }
            // Reached also when the service had no playlist, so an empty service simply takes the
            // new one from its first position.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text shown instead of queuing;
     * empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Works out active and inactive colors and tints the music controls. The argument -1 means
     * take the text color of the toolbar theme; any other value is used as the active color
     * directly. The inactive color is the theme's secondary color relative to the active one, or
     * the active color when no toolbar theme is set. The parameter is reused to hold the theme
     * resource id.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (i != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, i));
            }
        } else {
            this.activeColor = i;
        }
        // Default for the inactive color when the toolbar theme attribute is missing.
        this.inactiveColor = this.activeColor;
        i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (i != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, i), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive color; updateShuffleIndicator and updateRepeatIndicator
        // later recolor them to match the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, not a live stream, and that a
     * ringtone is only set on a phone, then hands the work to SetRingtoneService. Each failed
     * check shows its own long toast. Example: a device without phone service can still set a
     * notification or alarm sound, but a ringtone request shows the wifi message.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist's asset folder and the sound type travel as
                        // extras; the service reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in our playlist and, when the adapter has an item there and the
     * service exists, sends a play intent for that index. startService keeps the service running
     * beyond the binding, and without a binding the same intent is used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, so this must not be called before onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the service's
            // now-playing text instead of keeping the old title.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlaybackUi();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; the parameter is reused to hold the string
     * resource id, and any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(i);
    }

    /**
     * statusText is stored even when the view is missing, because instance state and the Stopped
     * checks compare against it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Names of the parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a fresh expansion. An empty playlist with the same name as the one built in onCreate
     * and the effective modes is stored as the manager's current playlist, then EXPAND gets the
     * four resource arrays and the JSON file name, with saving after expansion enabled. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shows until
     * then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.EltaLio.Audio102609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102609_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102609/playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102609_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102609_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102609_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102609_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102609_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102609_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches an adapter the first time, or swaps the playlist into the existing one, then
     * restores the saved scroll position. With a playlist and a service it consumes a pending
     * auto-play index or track-0 request, starting playback only if the service is stopped or
     * paused on another list.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio102609));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (!(this.playlist == null || this.audioService == null)) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.needsPlaylistRefresh) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; list position and player state go
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode: saved preference, then our playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls back to the first fully visible item saved by saveListPosition, or to 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible list position, using 0 when none is fully visible (-1), plus
     * the playlist's player state and current index. Called from onPause and before a manual
     * refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Lazily finds the seek bar, rewinds it to 0 and resets the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Main gate for playback UI: the service must be holding a playlist that isSamePlaylist
     * accepts as ours. Broadcasts, seeks and the play state all defer to it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From Android M on writing system settings needs the user's grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type NONE counts as not a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Without a telephony service the device is treated as a phone; a phone type of none
        // is not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a menu item the progress view is expanded now and the flag cleared; without one the
     * flag is set so onCreateOptionsMenu starts it later. Example: an expansion begun in onCreate
     * sets the flag, then the menu appears and calls this again, which expands the item and clears
     * the flag.
     */
    private void startRefreshProgress() {
        boolean startWhenMenuReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenMenuReady = false;
        }
        this.refreshInProgress = startWhenMenuReady;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again each time because onStop clears it. Without a service, or while the service plays
     * another list, everything is reset to "no track" and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Ends any paused blinking so the reset "0:00" stays visible.
                showCurrentTimeView();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // A service without a track keeps the seek bar enabled at 0 and leaves the texts
            // alone.
            if (this.audioService.hasTrack()) {
                String currentTimeText;
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when there is none or it still says no_track, so text
                // set by broadcasts is not overwritten on each refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                position = this.audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress loop, which keeps running only while the
                // service plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio102609.this.audioService != null) {
                        if (Audio102609.this.isPlayingCurrentPlaylist()) {
                            Audio102609.this.audioService.seekTo(progress);
                        }
                        Audio102609.this.setCurrentTimeText(formatTime(progress));
                    }
                }
            });
            // Play and pause buttons follow the service's current play state.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stores our playlist as the manager's current playlist, then asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102609.PlaylistManager.action.SAVE", null, this, Audio102609_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102609_playlist.json");
        Audio102609_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the current-time text visible; both objects must exist or
     * nothing changes.
     */
    private void showCurrentTimeView() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setTrackAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play hands our playlist to the service and starts at the current index, or 0
                // without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the current index in our playlist moves, and the list is redrawn so the
                // highlight follows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id != R.id.indicator_repeat) {
            } else {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: OFF
                // becomes ONE_TRACK with the repeating_current_song toast.
                if (getEffectiveRepeatMode() == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (getEffectiveRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (getEffectiveRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent cacheIntent;
        switch (menuItem.getGroupId()) {
            // Sound groups check the write-settings grant first; setTrackAsSound then checks
            // storage permission, and only after both does setAsSound run.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share sends plain text for the chosen item, falling back to a listening_to text with
            // the app name when the built text is empty.
            case 4:
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String listeningToText = getListeningToText(item);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeStyle));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningToText);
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
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the lookup for that item.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for downloadable, non-live items: a PendingIntent wrapping a PLAY
            // intent for this track goes to the cache service, with a second PendingIntent that
            // reloads the playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the play and load
                        // PendingIntents from matching each other or earlier ones.
                        int nextId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102609_PlaylistManager.getPrefix());
                        if (!(title == null || title.isEmpty())) {
                            intent.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio102609_PlaylistManager.createLoadIntent(this, "Audio102609_playlist.json");
                        intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, nextId, intent, 0);
                        if (service != null) {
                            // With a bound cache service the download is asked for directly;
                            // otherwise a DOWNLOAD intent with auto-play and the same
                            // PendingIntent starts the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, under the same downloadable and not-live conditions.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                        } else {
                            cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups just play the chosen row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current playing track this rewinds to 0 and resets the cached size; for
            // other rows only the cached size is reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                        } else {
                            cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up the controls and list, restores saved state, reads the auto-play extra, then
        // picks how the playlist arrives: wait for a running manager job, load the saved
        // expandable playlist, or build it from resources right away.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102609_activity_title);
        // The music controls are inflated from a stub; a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the controls keep their ids from the
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so adapter changes skip a
        // full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeResolver.resolve(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            // The info dialog is shown again after recreation when it was open or a lookup was
            // running; trackInfoPending then forces a fresh load below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsPlaylistRefresh = false;
        // A load or expansion already running is not started again; its broadcast will still reach
        // the receiver registered in onStart. Expandability is computed again only on a fresh
        // start, since restored state already holds it.
        if (Audio102609_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio102609_track_types, R.array.Audio102609_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio102609_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio102609_track_types, R.array.Audio102609_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to 86400000 ms (one day) old; a showing or pending
                // track-info dialog passes 0 instead.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102609/playlist_38";
                builder = builder.fromResources(this, R.array.Audio102609_track_files, R.array.Audio102609_track_titles, R.array.Audio102609_track_descriptions, R.array.Audio102609_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A non-expandable playlist is complete at once, so the list is filled without
                // waiting for a broadcast.
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Runs after the controls are inflated so the tints find their views.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio102609.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio102609.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress cancels the running lookup and removes the dialog, so the
                // next showDialog(3) creates it again and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio102609.this.trackInfoTask != null) {
                            Audio102609.this.trackInfoTask.cancel(true);
                            Audio102609.this.trackInfoTask = null;
                            Audio102609.this.pendingTrackItem = null;
                            Audio102609.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInOptions) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // This action always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving the list position first lets refreshPlaylistView scroll back to it after
                // the expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they are reported as unhandled.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the uri for remote
                // items, otherwise from our playlist's current item, and finally from a
                // listening_to text with the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                String listeningToText = shareText.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeStyle)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                startActivity(intent);
                break;
            // The shuffle mode is applied, but the item is still reported as unhandled, so super
            // also receives it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // super runs only for items not handled above.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.inForeground = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // With an empty description the method returns here, after hiding that section.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posting makes the restored scroll offset apply after the new text has been
                    // laid out; scrolling at once would act on the old layout.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio102609.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a status lookup unless their uri last returned nothing; other items
            // read tags from an asset or a stream.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        // A null result records the uri in lastBadHtml so the next request for it
                        // skips the lookup, and the dialog is then shown with empty metadata.
                        Downloader downloader = new Downloader(new TrackInfoListener() {
                            public final void onTrackInfo(TrackInfo info) {
                                TrackMetadata trackMetadata = info;
                                if (trackMetadata == null) {
                                    Audio102609.this.lastBadHtml = audioItem.uri;
                                    trackMetadata = TrackMetadata.empty();
                                }
                                Audio102609.this.onTrackInfoLoaded(audioItem, trackMetadata);
                            }
                        });
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Known-bad or missing uri: the dialog opens at once with only the item's
                    // title and description.
                    onTrackInfoLoaded(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // Shared listener for asset and stream tag reads; a null result leaves album,
                // artist and year empty, and the dialog switch is posted to the handler.
                TrackInfoListener streamTaskListener = new TrackInfoListener() {
                    public final void onTrackInfo(TrackInfo info) {
                        Audio102609.this.trackInfoTask = null;
                        Audio102609.this.trackInfoTitle = audioItem.title == null ? "" : audioItem.title;
                        Audio102609.this.trackInfoAlbum = info == null ? "" : info.album;
                        Audio102609.this.trackInfoDescription = audioItem.description == null ? "" : audioItem.description;
                        Audio102609.this.trackInfoArtist = info == null ? "" : info.artist;
                        Audio102609.this.trackInfoYear = info == null ? "" : info.year;
                        Audio102609.this.trackInfoShoutcast = "";
                        Audio102609.this.pendingTrackItem = null;
                        if (Audio102609.this.handler != null) {
                            Audio102609.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio102609.this.removeDialog(3);
                                    Audio102609.this.showingTrackInfo = true;
                                    Audio102609.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(streamTaskListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        // Assets live under the playlist's folder when it has one. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                            path = this.playlist.folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio102609.this.removeDialog(3);
                                    Audio102609.this.showingTrackInfo = true;
                                    Audio102609.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamTaskListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, as can happen when dialog 3 is restored without one; the progress
            // dialog is removed and no lookup starts.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio102609.this.removeDialog(3);
                        Audio102609.this.showingTrackInfo = true;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            subMenu = findItem.getSubMenu();
            findItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            subMenu = findItem.getSubMenu();
            Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (effectiveRepeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            findItem = subMenu.findItem(checkedId);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio102609_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.inForeground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Service broadcasts cover state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102609.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so at first start this usually shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio102609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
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

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the effective modes, sync the service and redraw the list. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided against the old playlist, before it is replaced: the
                // service gets the new list only if it has none or holds the same playlist.
                if (Audio102609.this.audioService == null
                        || Audio102609.this.audioService.getPlaylist() != null && !Audio102609.this.audioService.getPlaylist().isSamePlaylist(Audio102609.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio102609.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio102609.this.getEffectiveShuffleMode();
                Playlist playlist = Audio102609_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio102609.this.playlist = playlist;
                    // Preferences win over the modes stored in the loaded file.
                    Audio102609.this.playlist.repeatMode = repeatMode;
                    Audio102609.this.playlist.shuffleMode = shuffleMode;
                    Audio102609.this.syncServicePlaylist(Audio102609.this.playlist);
                    Audio102609.this.refreshPlaylistView();
                    Audio102609.this.updateShuffleIndicator(Audio102609.this.getEffectiveShuffleMode());
                    Audio102609.this.updateRepeatIndicator(Audio102609.this.getEffectiveRepeatMode());
                    // Saving right away writes the reapplied modes back to the file.
                    Audio102609.this.savePlaylist();
                    if (updateService) {
                        Audio102609.this.audioService.setPlaylist(Audio102609.this.playlist);
                        Audio102609.this.audioService.startPosition = 0;
                    }
                    Audio102609.this.refreshPlaybackUi();
                    if (Audio102609.this.audioService != null && Audio102609.this.isPlayingCurrentPlaylist()
                            && Audio102609.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio102609.this.blinkTimer != null) {
                            Audio102609.this.blinkTimer.start();
                        }
                    }
                }
                // A null current playlist leaves everything as it was.
                return;
            }
            if ("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio102609.this.startPlaylistExpand();
                return;
            }
            // Same steps as the load case without a save, since the expand request already asked
            // the manager to save afterwards; the refresh progress stops even when no playlist
            // came back.
            if ("com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio102609.this.audioService == null
                        || Audio102609.this.audioService.getPlaylist() != null && !Audio102609.this.audioService.getPlaylist().isSamePlaylist(Audio102609.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio102609.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio102609.this.getEffectiveShuffleMode();
                Playlist playlist = Audio102609_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio102609.this.playlist = playlist;
                    Audio102609.this.playlist.repeatMode = repeatMode;
                    Audio102609.this.playlist.shuffleMode = shuffleMode;
                    Audio102609.this.syncServicePlaylist(Audio102609.this.playlist);
                    Audio102609.this.refreshPlaylistView();
                    Audio102609.this.updateShuffleIndicator(Audio102609.this.getEffectiveShuffleMode());
                    Audio102609.this.updateRepeatIndicator(Audio102609.this.getEffectiveRepeatMode());
                    if (updateService) {
                        Audio102609.this.audioService.setPlaylist(Audio102609.this.playlist);
                        Audio102609.this.audioService.startPosition = 0;
                    }
                }
                Audio102609.this.stopRefreshProgress();
                return;
            }
            // True only for ERROR broadcasts; PLAYLIST_SAVED needs no action.
            if (!"com.EltaLio.Audio102609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio102609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio102609.this.stopRefreshProgress();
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

    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio102609.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the Pause button, and rewinds the time to
                    // 0.
                    case Preparing:
                        if (Audio102609.this.audioService != null) {
                            Audio102609.this.setTrackTitle(Audio102609.this.audioService.getNowPlayingText());
                        }
                        Audio102609.this.updatePlayPauseButtons(true);
                        Audio102609.this.showCurrentTimeView();
                        if (Audio102609.this.seekBar != null) {
                            Audio102609.this.seekBar.setProgress(0);
                        }
                        Audio102609.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and clears the title, unless it already says
                    // no_track.
                    case Stopped:
                        Audio102609.this.resetSeekBar();
                        Audio102609.this.updatePlayPauseButtons(false);
                        Audio102609.this.showCurrentTimeView();
                        if (Audio102609.this.statusText != null
                                && !Audio102609.this.statusText.equals(Audio102609.this.getString(R.string.no_track))) {
                            Audio102609.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        Audio102609.this.refreshPlaybackUi();
                        Audio102609.this.updatePlayPauseButtons(true);
                        Audio102609.this.showCurrentTimeView();
                        break;
                    // Paused shows Play and starts the blinking time.
                    case Paused:
                        Audio102609.this.updatePlayPauseButtons(false);
                        if (Audio102609.this.blinkTimer != null) {
                            Audio102609.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = Audio102609.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio102609.this.seekBar != null) {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    Audio102609.this.seekBar.setProgress(position);
                    Audio102609.this.setCurrentTimeText(formatTime(position));
                }
                return;
            }
            // Empty text shows no_track; non-empty text is blanked while the service is stopped,
            // unless the title already reads no_track.
            if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio102609.this.audioService != null && Audio102609.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio102609.this.statusText != null
                            && !Audio102609.this.statusText.equals(Audio102609.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio102609.this.getString(R.string.no_track);
                }
                Audio102609.this.setTrackTitle(text);
                return;
            }
            // True only for ERROR; TRACK_CHANGED has no handling here, and a null message leaves
            // the title alone.
            if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EltaLio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio102609.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the stored files and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist, service
         * and cache service through it.
         */
        Audio102609 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise the result is false and
            // nothing is redrawn.
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                // With the service present, cache states are also matched to playback; without it
                // only the downloaded flags are fixed.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another list.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag whose file is missing, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while connected and only
                                // for downloadable, non-live items; PLAYING or STREAMING entries
                                // that are not the current track of this playlist become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // state leaves it unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, using the same
                    // file checks as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
