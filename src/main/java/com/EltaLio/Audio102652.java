/*
 * Drives a single-screen audio player: a track list, a transport bar with a seek bar and play,
 * pause, previous and next buttons, and shuffle and repeat toggles, all working through a bound
 * AudioService. The playlist is built from resource arrays, or Audio102652_PlaylistManager loads
 * or expands a saved file. The results of that load or expand come back as local broadcasts
 * handled by PlaylistManagerReceiver. Playback commands go out as service intents, and
 * AudioServiceReceiver feeds state, position and title changes back into the controls. Shuffle and
 * repeat choices are stored in shared preferences and take precedence over the playlist's own
 * values. Per-track context menus set system sounds, share, show track info dialogs or manage
 * cached downloads.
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
 * Implements the row click and context menu callbacks of PlaylistAdapter. Its onClick serves the
 * transport and mode buttons wired in onCreate, plus stop. View references are looked up on first
 * use, and onStop and playTrackAt set some back to null so the next use finds them again.
 */
public class Audio102652 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Static fields live as long as the process, so every instance shares them and they survive
     * the activity being recreated.
     */
    private static boolean firstLaunch = true;
    /**
     * Shared reachability helper that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentReachability threeState = new AndromoActivity.ParentReachability();
    /**
     * Last primary color other than -1 from onToolbarSwatchReady, applied as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept in the saved instance state and compared with
     * the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously, so the
     * paths that use it check for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheServiceConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog and read
     * again when the dialog is prepared and when its scroll offset is saved.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is reset to 0 for each new info result and
     * reapplied by the post in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog. Each is saved and restored with the instance
     * state so the dialog can be rebuilt after a configuration change; a null or empty field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by the
     * completion paths. While non-null it is saved under "GettingTrackInfo", and onCreate then
     * treats the restore as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write on one thread is seen by the others. A live stream whose uri equals
     * this value skips the status download and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from Audio102652_PlaylistManager rather than static arrays. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no auto-play track is pending, the next playlist update starts track 0 if the
     * service is idle. Each handler that acts on it sets it back to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the menu has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before refreshMenuItem exists. onCreateOptionsMenu
     * then starts the progress once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button or a cancel
     * clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When it is the same playlist as the service's, the service's
     * instance replaces it, so index and state changes made by the service show up here.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate resolves it through ThemeResolver, and it supplies the
     * app name in the share fallbacks.
     */
    int themeId = -1;
    /**
     * Sound request carried across permission dialogs: type 1, 2 or 3 for ringtone, notification
     * or alarm, plus the list position it applies to. A value of -1 in either field means no
     * request is in progress.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null; // single re-usable Toast instance

    // Toolbar styling
    private int primaryColor = -536870913;     // enabled icon color
    private int secondaryColor = -536870913;   // disabled icon color
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is already pending.
     */
    private boolean bindPending = false;
    /**
     * All three sound flags start false. Until they change, the ringtone, notification and alarm
     * menu entries are not added and groups 1 to 3 in onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Controls the share entry in each row's context menu; shareMenuVisible separately controls
     * the toolbar share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase of the current time while paused: true means the next tick shows the view.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posting to it moves
     * callback work onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of onServiceConnected and updatePlaylistView first sees both the service
     * and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it reconciles the service's playlist with the
     * local one, refreshes the controls and handles any pending auto-play or refresh request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio102652.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio102652.this.serviceBound = true;
            Audio102652.this.updatePlaybackControls();
            // A paused service on this playlist restarts the time blink, which a newly created
            // activity would otherwise not show.
            if (Audio102652.this.audioService != null && Audio102652.this.isPlayingCurrentPlaylist()
                    && Audio102652.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio102652.this.startTimeBlink();
            }
            // A non-empty service playlist that is the same playlist replaces the local one, so
            // the list reflects the service's current track. An empty or missing one receives the
            // local playlist with auto-play off. A different non-empty playlist is left untouched.
            if (Audio102652.this.playlist != null && Audio102652.this.audioService != null) {
                final Playlist servicePlaylist = Audio102652.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio102652.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio102652.this.playlist = servicePlaylist;
                        Audio102652.this.audioService.startPosition = 0;
                        Audio102652.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio102652.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio102652.this.audioService.setPlaylist(Audio102652.this.playlist);
                    Audio102652.this.audioService.startPosition = 0;
                    Audio102652.this.audioService.setAutoPlay(false);
                }
                // The auto-play track starts only if the service is stopped, or paused on another
                // playlist, so playback already running is not cut off. The request is dropped
                // either way.
                if (Audio102652.this.autoPlayTrack >= 0) {
                    if (Audio102652.this.audioService.isStopped() || (Audio102652.this.audioService.isPaused() && !Audio102652.this.playlist.isSamePlaylist(Audio102652.this.audioService.getPlaylist())))
                        Audio102652.this.playTrackAt(Audio102652.this.autoPlayTrack);
                    Audio102652.this.autoPlayTrack = -1;
                    Audio102652.this.refreshPending = false;
                } else if (Audio102652.this.refreshPending) {
                    // A pending refresh starts track 0 here without checking the service state,
                    // unlike the same path in updatePlaylistView.
                    Audio102652.this.playTrackAt(0);
                    Audio102652.this.refreshPending = false;
                }
            }
            // Indicators are repainted after the swap because getEffective*Mode falls back to the
            // playlist's modes when no preferences are available.
            Audio102652.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            Audio102652.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service is pointed at
     * audio_cache.dat, then Audio102652_cache.dat is passed to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio102652.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio102652.this.cacheBound = true;
            Audio102652.this.audioCacheService.selectFile("audio_cache.dat");
            Audio102652.this.audioCacheService.mergeAndDelete("Audio102652_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio102652.this.cacheBound = false;
            // A lost connection also drops any cache request waiting on it.
            Audio102652.this.pendingCacheRequest = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio102652.this.currentTimeView != null) {
                // Each tick shows the view when timeVisible is true and hides it otherwise, then
                // flips the flag, so two ticks make one full blink.
                if (Audio102652.this.timeVisible) {
                    Audio102652.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio102652.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio102652.this.timeVisible = !Audio102652.this.timeVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue. A getPosition result of -1 is treated as no
            // position, and the time label then shows 0:00.
            if (Audio102652.this.audioService != null) {
                if (Audio102652.this.seekBar != null) {
                    final int position = Audio102652.this.audioService.getPosition();
                    if (position != -1) {
                        Audio102652.this.seekBar.setProgress(position);
                        Audio102652.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio102652.this.seekBar.setProgress(position);
                        Audio102652.this.setCurrentTime("0:00");
                    }
                    // It reposts itself every 1000 ms only while the service reports playing, so
                    // pausing or stopping ends the loop after the current tick.
                    if (Audio102652.this.audioService.isPlaying()) {
                        Audio102652.this.seekBar.postDelayed(Audio102652.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title Song, artist A and year 1999 the core is Song
     * (A, 1999). Album B with year 2001 and no artist gives Song (B, 2001), and with no details it
     * is just Song. A remote item gets a space and its uri appended, and an item with no title
     * uses its uri alone. The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // This branch is reached only with the year set, since one of the three
                        // details must exist to enter the block; it gives Song (2001).
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote item always gets the title, one space,
                // then item.uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a system sound once WRITE_EXTERNAL_STORAGE is granted. Without the grant, the
     * permission is requested with requestType as the request code, which
     * onRequestPermissionsResult maps back to the sound type, and the stored index carries the
     * position across. With the grant, setSystemSound runs at once and the stored request is
     * cleared.
     */
    private void setSoundWithPermission(final int requestType, final int itemIndex) {
        this.permissionRequestType = requestType;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both buttons share this listener, so the which value decides: positive
                        // requests the permission and keeps the stored request, anything else
                        // drops it.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio102652.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio102652.this.permissionRequestType);
                            return;
                        }
                        Audio102652.this.permissionRequestType = -1;
                        Audio102652.this.permissionItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio102652.this.permissionRequestType = -1;
                        Audio102652.this.permissionItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Request types 1, 2 and 3 map to the ringtone, notification and alarm types, matching
        // getSoundTypeName.
        switch (requestType) {
            case 1:
                this.setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been handled, so the stored type and index go back to -1.
        this.permissionRequestType = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Asks Audio102652_PlaylistManager to load Audio102652_playlist.json, passing maxAgeMillis as
     * the allowed age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver answers the latter with an expand.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.EltaLio.Audio102652.PlaylistManager.action.LOAD", null, this,
                Audio102652_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102652_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With metadata, the title gains two line
     * separators and the song title, and the status section lists status, current and unique
     * listeners, peak, max and bitrate, one per line. Without metadata only the item title
     * remains. Artist, album and year are blanked so their sections hide.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
        // empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // For item title Radio and song title Tune the result is Radio, a blank line, then
            // Tune; an empty song title leaves just Radio.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completion of a live stream info fetch. The task and pending item are cleared at once, and
     * the dialog swap is posted to the handler so it runs on the UI thread whichever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not kept
                    // or restored with the activity's dialog state.
                    Audio102652.this.removeDialog(3);
                    Audio102652.this.setTrackInfo(item, metadata);
                    Audio102652.this.trackInfoScrollY = 0;
                    Audio102652.this.showingTrackInfo = true;
                    Audio102652.this.showDialog(2);
                    Audio102652.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE keeps the current icon and
     * tints it primaryColor. Any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's, stores it under
     * PLAYLIST_MODE, and shows the optional message as a toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local order on every call, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from the local one,
            // or when there is no local playlist to compare with.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // commit writes synchronously before returning, so the stored mode is in place before the
        // toast appears.
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. In the ALL_TRACKS case the later SRC_IN
     * filter replaces the colorPrimary filter set just before it.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, repaints the indicator and
     * stores REPEAT_MODE, so getEffectiveRepeatMode returns it from then on.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers must branch on which. Back or a touch
     * outside goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while this activity's playlist is playing. Otherwise play is shown, even
     * when the service is playing a different list.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the file at the service's
     * path for that name exists.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as different.
     */
    private boolean differsFromLastBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used for sounds when Settings.System.canWrite is false. It explains the need, then opens the
     * system Modify System Settings screen for this package with request code 50. onActivityResult
     * resumes with the stored type and index if access was granted.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int itemIndex) {
        this.permissionRequestType = requestType;
        this.permissionItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.EltaLio"));
                    Audio102652.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio102652.this.permissionRequestType = -1;
                Audio102652.this.permissionItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio102652.this.permissionRequestType = -1;
                Audio102652.this.permissionItemIndex = -1;
            }
        });
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its place. If the service
        // already holds a playlist that does not equal this.playlist, the new one is accepted only
        // when it is the same playlist, and it takes the service's current index. A different
        // playlist returns without any change.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers set this.playlist to newPlaylist first, so this checks whether the
                // service already holds an equal list; if so, index copying is skipped.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri. For example, a track at index 4 in the
                    // service's list that now sits at index 2 yields 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // This step also runs when the service has no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast instance is reused, so a new message replaces the visible text instead of
     * queueing a second toast behind it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the controls. A color of -1 means derive it from the toolbar theme's text color; if
     * that theme attribute resolves to 0, primaryColor keeps its previous value. secondaryColor
     * starts equal to primaryColor and is then derived through the theme when one is available.
     * Play, pause, prev, next, the title and both times use primary; shuffle and repeat use
     * secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        // updateShuffleIndicator and updateRepeatIndicator recolor the two indicators later, using
        // primaryColor for active modes.
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), this.primaryColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * soundType is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The checks run in order:
     * storage mounted, playlist present, valid index, not a live stream, and telephony for
     * ringtones. Each failure shows its own toast.
     */
    private void setSystemSound(final int itemIndex, final int soundType) {
        if (Audio102652.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService sets the sound from the item, the playlist folder and the
                    // RingtoneManager type. Its result broadcasts are registered for in onStart.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays a list position. It marks the position current; then, if the adapter has an item there
     * and the service is bound, it gives the service this playlist and sends the play action with
     * TRACK_INDEX. Without an adapter item or a service, only the current index changes.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected updates the controls instead.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackControls();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the event name built by several click paths.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(final int soundType) {
        int resId;
        // The ringtone, notification and alarm types are supported. Any other value throws
        // IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * The text is recorded in statusText even when the view is missing, so saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks Audio102652_PlaylistManager to rebuild the playlist from the Audio102652 resource
     * arrays and to save the result. A template playlist built here carries the name, source,
     * effective modes and owner class. The refresh action keeps animating until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.EltaLio.Audio102652.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio102652_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102652/playlist_108";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The template is passed through a static setter on the manager class rather than in the
        // intent extras.
        Audio102652_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102652_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102652_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102652_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102652_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102652_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then restores the saved scroll position. With the service bound, it
     * also handles a pending auto-play track or refresh request.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio102652));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist; a
                // service that is playing is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither auto-play nor a pending refresh, there is nothing to start.
                if (!this.refreshPending) {
                    return;
                }
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Mode preferences live in the named file com.EltaLio.AudioActivity, separate from this
     * activity's own preferences, which hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then local playlist, then service, then OFF.
     * getSavedRepeatMode supplies OFF as its default, so the later fallbacks run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getEffectiveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 if none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences. It is called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, and 0 is saved instead so restoring
            // never scrolls to NO_POSITION.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * The playback UI reacts to the service only when this is true; with no service or no playlist
     * it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. A phone type of PHONE_TYPE_NONE
        // means a device without calling.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Compares against "mounted", the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the action view shows the refresh progress. If the menu item does not exist yet,
     * the flag defers this to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // the menu item does not exist yet, start once it is created
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the transport controls from the service. When the service plays this playlist with
     * a track loaded, it sets the max, position, times and title and starts progressUpdater.
     * Otherwise it disables the seek bar, zeroes the times, shows no_track and stops the blink.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so an error or other text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    // A position or duration of -1 is shown as 0:00, and a position of -1 also
                    // zeroes the bar.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTime(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is playing, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio102652.this.audioService != null) {
                            if (Audio102652.this.isPlayingCurrentPlaylist()) {
                                Audio102652.this.audioService.seekTo(progress);
                            }
                            Audio102652.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Reset path, taken when the service is missing or is playing another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // All rows rebind so they reflect the reset state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this.playlist to the manager's static slot and asks it to write
     * Audio102652_playlist.json; success arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.EltaLio.Audio102652.PlaylistManager.action.SAVE", null, this,
                Audio102652_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102652_playlist.json");
        Audio102652_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Leaves the time visible after stopping, so a blink halted mid-cycle does not leave it
     * hidden. It does nothing before currentTimeView has been found.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio102652_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio102652.threeState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * A primary of -1 means no toolbar color is available. secondary is passed to
     * applyThemeColors, where -1 means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        if (-1 != primary) {
            this.toolbarColor = primary;    // save toolbar color

            // update Playback Controls background color
            final LinearLayout playbackControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (null != playbackControls) {
                playbackControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // set other content colors
        this.applyThemeColors(secondary);
    }

    /**
     * Negative positions are ignored; any other position plays through playTrackAt.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);

        final String eventName = Audio102652.getEventAction();
        final String className = this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
     * null item still gets the sound and share entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (null != this.playlist && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone is available if there is telephony service (not WiFi device).
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the Modify System Settings screen opened by requestWriteSettingsThenSet.
     * On return, the stored request resumes through setSoundWithPermission only if access was
     * granted.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            // "Modify System Settings" result
            if (this.canWriteSettings()) {
                // if the user allowed it, try to set the sound now
                if (this.permissionRequestType != -1 && this.permissionItemIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestType, this.permissionItemIndex);
                }
            } else {
                // reset the permission request type and item index settings
                this.permissionRequestType = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (null == view) {
            return;
        }

        final int id = view.getId();

        if (R.id.play == id) {
            // Play hands this playlist to the service and sends its current index, or 0 when there
            // is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (null != this.playlist) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                final String eventName = Audio102652.getEventAction();
                final String className = this.getActivityTitleForAnalytics();
            }

        } else if (R.id.pause == id) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if (R.id.stop == id) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if (R.id.prev == id) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // they only move the local current index and redraw the list.
            if (this.isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (R.id.next == id) {
            if (this.isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (R.id.indicator_shuffle == id) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode, with a
            // confirming toast.
            if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (R.id.indicator_repeat == id) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            final Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * When shareMenuVisible is true, share is forced into the toolbar with its icon; otherwise it
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh menu item
        if (this.needRefreshAction) {
            // Keeping a reference to the refresh item lets startRefreshProgress animate it, and a
            // refresh requested before the menu existed starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * effective modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int menuItemId;

        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                final MenuItem item = shuffleSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu!= null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                }
                final MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave consumed false, so super.onOptionsItemSelected also sees them. Repeat
     * choices count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String message;
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // Share text: with a loaded track, the service's now playing text wrapped in
            // listening_to, plus a space and the uri for remote items. Otherwise the playlist's
            // current item goes through getNowPlayingText. If the text is still empty,
            // listening_to wraps the app name.
            case R.id.share:
                String nowPlayingShareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String audioTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingShareText = this.getString(R.string.listening_to, audioTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingShareText.length() > 0) {
                            nowPlayingShareText = nowPlayingShareText + " ";
                        }
                        nowPlayingShareText = nowPlayingShareText + currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlayingShareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (nowPlayingShareText.length() == 0) {
                    message = this.getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId));
                } else {
                    message = nowPlayingShareText;
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);

                consumed = true;
                break;

            // Saving the list position first lets updatePlaylistView scroll back once the expanded
            // playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                final String eventName = Audio102652.getEventAction();
                final String className = this.getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground, configuration changes
     * included.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save list position
        this.saveListPosition();

        // update retaining instance boolean value
        this.retainingInstance = false;
    }

    /**
     * Teardown matching onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels cache sync, unbinds the service and unregisters the three
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the Playlist, if it can be modified
        if (this.playlistIsExpandable && !Audio102652_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel cache sync operation
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Disconnect from audio service
        if (this.serviceBound) {
            // Unbinds only when bound. Clearing bindPending as well lets the next onStart bind
            // again.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        // disconnect onStart() broadcast receivers
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again on next use, so stale references are not kept across a
        // stop.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and stops the blink timer before teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the track info dialog state and the refresh flags that onCreate reads back. While the
     * dialog is showing, the scroll offset is read live from its scroll view.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with its START action unless it is already bound or a bind is pending. It
     * registers the service, ringtone and playlist manager receivers on the local broadcast
     * manager if they are not registered yet, then refreshes the controls. onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // read the PlayerType preference
        this.playerType = PodcastPreferences.getPlayerType(this);

        // connect to AudioService
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent audioIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // connect audio service broadcast receiver
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.EltaLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // connect set ringtone service broadcast receiver
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // connect playlist manager service broadcast receiver
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // setup the player control views
        this.updatePlaybackControls();
    }

    /**
     * The music controls stub is inflated before the buttons are looked up, because they live in
     * its layout. Saved state is then restored and the auto-play index read. Finally the playlist
     * is built from resources, requested from the manager, or left to a manager operation already
     * in progress.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar setup
        this.setToolbarTitle(R.string.Audio102652_activity_title);

        // Find the music controls
        final ViewStub musicControlsView = (ViewStub) this.findViewById(R.id.music_controls);
        if (null != musicControlsView) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflatedView = musicControlsView.inflate();
            if (null == inflatedView) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Hook up player controls
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // setup shuffle and repeat indicators
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup playlist recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter contents, which spares it
        // full relayouts when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

        // restore saved state
        boolean restoringTrackInfo;
        // Either a visible track info dialog or a fetch still pending at save time counts as
        // restoring track info, which selects a zero max age for the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // check if a track should be played automatically (via `Intent` extra)
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the intent asks for no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;

        // Updating the playlist?
        final boolean isUpdating = Audio102652_PlaylistManager.isLoadingOrExpanding(this);

        // If the manager is not already loading or expanding, the playlist source is chosen now.
        // Otherwise the broadcast from that operation delivers the playlist.
        if (!isUpdating) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio102652_track_types, R.array.Audio102652_track_files);

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                if (this.showingTrackInfo || restoringTrackInfo) {
                    // The max age is 0 while track info is shown or being restored, and 86400000
                    // ms (one day) otherwise.
                    this.loadPlaylistIfStale(0L);
                } else {
                    this.loadPlaylistIfStale(86400000L);
                }

            } else {
                // build a Playlist from the static resource arrays
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102652/playlist_108";
                final Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio102652_track_files,
                        R.array.Audio102652_track_titles, R.array.Audio102652_track_descriptions,
                        R.array.Audio102652_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
                playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();

                // update the playlist view
                this.updatePlaylistView();
            }
        } else {
            // A fresh launch during an ongoing update still needs the expandable flags, which a
            // recreated activity already has from saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio102652_track_types, R.array.Audio102652_track_files);
            }

            // animate the refresh control while the playlist is expanding
            if (Audio102652_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // set default stream type
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotationValue.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            this.displayRotationValue = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds two managed dialogs: 3 is an indeterminate progress dialog shown while track info is
     * fetched, and 2 is the track info view. Cancelling 3 cancels a running fetch and removes the
     * dialog; leaving 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Only a running fetch is cancelled and removed here; with none, the
                        // cancel simply closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            Audio102652.this.removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each heading, line and text trio is hidden
     * when its value is empty. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A blank title falls back to the track_has_no_title text instead of
                        // hiding the section.
                        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the text has been laid
                            // out; it happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Three fetch paths: a live stream downloads its status page unless its uri
                // matches lastBadHtml; an asset reads tags through its file descriptor; anything
                // else reads tags from its uri. Each result ends in dialog 2 through the handler.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // live streams get their info from the stream's status page
                    if (item.type.isLiveStream()) {
                        if (this.differsFromLastBadHtml(item.uri)) {
                            this.pendingItem = item;

                            final TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo metadata) {
                                    Audio102652.this.showTrackInfo(item, metadata);
                                }
                            };
                            final Downloader task = new Downloader(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {
                        this.pendingItem = item;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result counts as empty fields, so the title falls back to
                                // item.title and the tag sections hide.
                                final String title = info != null ? info.getSongTitle() : "", album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                Audio102652.this.trackInfoTask = null;
                                Audio102652.this.pendingItem = null;
                                if (Audio102652.this.handler != null) {
                                    Audio102652.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio102652.this.removeDialog(3);
                                            // Example: a file tagged with artist A but no title
                                            // shows item.title as the title and A under the artist
                                            // heading.
                                            Audio102652.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            Audio102652.this.trackInfoAlbum = album;
                                            Audio102652.this.trackInfoArtist = artist;
                                            Audio102652.this.trackInfoYear = year;
                                            Audio102652.this.trackInfoShoutcast = "";
                                            Audio102652.this.trackInfoDescription = item.description;
                                            Audio102652.this.trackInfoScrollY = 0;
                                            Audio102652.this.showingTrackInfo = true;
                                            Audio102652.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;

                            try {
                                final String fileName = item.uri;
                                final String folderName = (this.playlist != null) ? this.playlist.folder : null;
                                // With folder music and uri a.mp3 the asset path is music/a.mp3; a
                                // null or empty folder uses the uri alone.
                                final String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});

                            } catch (final IOException e) {
                                // If the asset cannot be opened, the info dialog still appears,
                                // with only the item's own title and description.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio102652.this.removeDialog(3);
                                            Audio102652.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }

                        }

                        // otherwise read the metadata from the remote file
                        else {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // nothing to show, just dismiss the progress dialog
                    if (this.handler != null) {
                        // With no pending item, the progress dialog is removed without starting a
                        // fetch.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio102652.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * When returning to an expandable playlist: if the manager's last status is EXPANDED it
     * expands again, and if SAVED it reloads with the one-day max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // refresh the Playlist if it is dynamic
        if (this.playlistIsExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio102652_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set by
     * onCreateItemContextMenu; an id of -1 belongs to the base activity.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();

        // Make sure it wasn't from the base AndromoActivity
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions: with write-settings access the storage permission step follows
            // directly; without it, the settings screen is requested first.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            // Shares the row's text from getNowPlayingText, or an error toast when there is no
            // playlist or item.
            case 4:
                if (this.shareEnabled) {
                    String message = "";
                    Intent intent = null;

                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            message = this.getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, ThemeResolver.getAppName(this, this.themeId));
                            }

                            // share the message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Track info: the item becomes pendingItem, and showing dialog 3 starts its fetch in
            // onPrepareDialog.
            case 6:
                if (null != this.playlist) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;

            // download and play when ready
            case 11: {
                // Download then play: queues the download with a PendingIntent that later starts
                // AudioService's PLAY action for this position and playlist. Only downloadable
                // items that are not live streams qualify.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // matched and reused.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;

                        // create an autoplay PendingIntent
                        final Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102652_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        // Allow the AudioService to reload a dropped Playlist
                        final Intent playlistLoadIntent = Audio102652_PlaylistManager.createLoadIntent(this, "Audio102652_playlist.json");
                        // A second PendingIntent lets the service reload the playlist file if it
                        // no longer holds it.
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }

                            final String eventName = Audio102652.getEventAction();
                            final String className = this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download without playing
            case 12: {
                // Download only: the same items qualify as for download-then-play, and AUTOPLAY is
                // false when the request is sent by intent.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // clear download
            case 13: {
                // Cancelling needs the bound cache service; without it the action is ignored.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // start playing
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: {
                this.playTrackAt(position);

                final String eventName = Audio102652.getEventAction();
                final String className = this.getActivityTitleForAnalytics();
                break;
            }

            // pause this item
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist. startPosition 0 and auto-play off are set before the command is sent.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // stop playing this item
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // reset this item's saved position
            case 18:
                // Resets the row's saved position. The playing track also seeks to 0, and every
                // row needs the bound cache service to store position 0. The list redraws only
                // when one of these happened.
                boolean isActive = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        }
                        isActive = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            isActive = true;
                        }
                    }
                    if (isActive) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // delete a download
            case 19: {
                // Delete goes to the bound cache service, or out as a DELETE intent when unbound.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles runtime permission results for the ringtone, notification and alarm requests.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The stored item index is used, so the permission fields must still hold the
                // request made earlier.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request 3 is the alarm request.
                    this.setSystemSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Denied, empty or unknown results also clear the stored request.
        this.permissionRequestType = -1;
        this.permissionItemIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EltaLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts: LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED triggers an expand, and an ERROR whose status is ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only with a bound service whose playlist is missing or
                // is the same playlist; a service busy with another playlist is not handed this
                // one.
                if (Audio102652.this.audioService == null
                        || Audio102652.this.audioService.getPlaylist() != null
                        && !Audio102652.this.audioService.getPlaylist().isSamePlaylist(Audio102652.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, so saved preferences win over whatever the
                // loaded file held; without preferences they come from the old playlist.
                final Playlist.RepeatMode repeatMode = Audio102652.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio102652.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio102652_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio102652.this.playlist = loadedPlaylist;
                    Audio102652.this.playlist.repeatMode = repeatMode;
                    Audio102652.this.playlist.shuffleMode = shuffleMode;
                    Audio102652.this.syncServicePlaylist(Audio102652.this.playlist);
                    Audio102652.this.updatePlaylistView();
                    Audio102652.this.updateModeIndicators();
                    Audio102652.this.savePlaylist();
                    if (updateService) {
                        // audioService is used without a null check here because updateService is
                        // false whenever it is null.
                        Audio102652.this.audioService.setPlaylist(Audio102652.this.playlist);
                        Audio102652.this.audioService.startPosition = 0;
                    }
                    Audio102652.this.updatePlaybackControls();
                    if (Audio102652.this.audioService != null && Audio102652.this.isPlayingCurrentPlaylist()
                            && Audio102652.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio102652.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is built by expanding the resources.
            if ("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio102652.this.expandPlaylist();
                return;
            }
            if ("com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio102652.this.audioService == null
                        || Audio102652.this.audioService.getPlaylist() != null
                        && !Audio102652.this.audioService.getPlaylist().isSamePlaylist(Audio102652.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio102652.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio102652.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio102652_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio102652.this.playlist = loadedPlaylist;
                    Audio102652.this.playlist.repeatMode = repeatMode;
                    Audio102652.this.playlist.shuffleMode = shuffleMode;
                    Audio102652.this.syncServicePlaylist(Audio102652.this.playlist);
                    Audio102652.this.updatePlaylistView();
                    Audio102652.this.updateModeIndicators();
                    if (updateService) {
                        Audio102652.this.audioService.setPlaylist(Audio102652.this.playlist);
                        Audio102652.this.audioService.startPosition = 0;
                    }
                }
                // Progress stops even when the manager had no playlist to hand over.
                Audio102652.this.stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action here.
            if (!"com.EltaLio.Audio102652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio102652.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio102652.this.stopRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio102652.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and a zeroed time before playback begins.
                    case Preparing:
                        if (Audio102652.this.audioService != null) {
                            Audio102652.this.setTrackTitle(Audio102652.this.audioService.getNowPlayingText());
                        }
                        Audio102652.this.updatePlayPauseButtons(true);
                        Audio102652.this.stopTimeBlink();
                        if (Audio102652.this.seekBar != null) {
                            Audio102652.this.seekBar.setProgress(0);
                        }
                        Audio102652.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        Audio102652.this.resetSeekBar();
                        Audio102652.this.updatePlayPauseButtons(false);
                        Audio102652.this.stopTimeBlink();
                        if (Audio102652.this.statusText != null
                                && !Audio102652.this.statusText.equals(Audio102652.this.getString(R.string.no_track))) {
                            Audio102652.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio102652.this.updatePlaybackControls();
                        Audio102652.this.updatePlayPauseButtons(true);
                        Audio102652.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        Audio102652.this.updatePlayPauseButtons(false);
                        Audio102652.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio102652.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and time label to SEEK_POSITION, or to 0 when the
            // extra is absent.
            if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio102652.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    Audio102652.this.seekBar.setProgress(seekPosition);
                    Audio102652.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A non-empty text is blanked while the service is stopped, unless no_track is
                    // already shown; an empty or missing text becomes no_track.
                    if (Audio102652.this.audioService != null
                            && Audio102652.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio102652.this.statusText != null
                            && !Audio102652.this.statusText.equals(Audio102652.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio102652.this.getString(R.string.no_track);
                }
                Audio102652.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED matches the filter but changes nothing here; ERROR shows its message
            // as the title.
            if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EltaLio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio102652.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio102652 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Storage and network status are read once per run, not once per item.
                final boolean storageReady = NetworkState.isStorageAvailable();
                final boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), and isCurrentPlaylist is false as well.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable or its
                                // file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // state was read from the item fetched at the start of this row,
                                // so edits made just above do not affect it. Queued items resume
                                // downloading when online; while offline they stay queued for a
                                // later run.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Items marked PLAYING or STREAMING that are not the service's
                                    // current track go to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service. changed is set
                            // whenever it is playing or paused, so the list redraws on each such
                            // run.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the downloaded flags are reconciled, by
                    // the same rules as above.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list redraws only for a run that finished uncancelled and reported a change.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
