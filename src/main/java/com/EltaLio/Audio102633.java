/*
 * Drives an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and turns taps
 * and menu choices into commands for a bound AudioService (play, pause, seek, skip, shuffle,
 * repeat) and an AudioCacheService (download, cancel, delete). Playlist loading and expansion run
 * in a separate playlist manager service that answers through local broadcasts, which
 * PlaylistManagerReceiver turns into a playlist swap, an adapter refresh and a hand-over to the
 * audio service. Playback state comes back through AudioServiceReceiver and a one-second
 * progressUpdater poll while audio plays. onStart binds the audio service and registers the
 * receivers, and onStop unbinds and unregisters them, so every handler has to cope with a missing
 * service or missing views. Shuffle and repeat modes are kept in shared preferences, and the list
 * scroll position is kept in this activity's own preferences.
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
import android.os.Parcelable;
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
 * Acts as the click listener for the playback buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with list positions. Most commands go to the audio
 * service as intents built from the action strings that the bound service reports, so the service
 * must be connected before those paths can do anything.
 */
public class Audio102633 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set once in onCreate. playTrack, refreshAdapter and the receivers read its adapter, so they
     * rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved by saveScrollState and restored by restoreScroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present.
     * refreshAdapter and onServiceConnected clear it once either of them has acted.
     */
    private boolean playFirstPending;
    /**
     * URI of the last live stream whose metadata request returned nothing. onPrepareDialog
     * compares against it through isNewBadHtml so that source is not asked again. It survives
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It decides between
     * loading through the manager and building from resources in onCreate, and it gates the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * The trackInfo fields hold the text shown by the track info dialog (id 2). showTrackInfo
     * fills them, onPrepareDialog copies them into the dialog views, and onSaveInstanceState keeps
     * them so a recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * views only while it is set, and onCreate treats it as a sign that the playlist already
     * existed.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The context menu sets it, onPrepareDialog(3) consumes it,
     * and it is saved as a Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent activity can be reached
     * for up navigation.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Returns false, so this activity takes no part in the custom window colouring handled by its
     * base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * -1 means not yet resolved. onCreate then asks ThemeResolver. The value is later used to look
     * up the app name for share text.
     */
    int themeId = -1;
    /**
     * The activity's playlist. Load and expand broadcasts replace it. onServiceConnected may
     * replace it with the service's own instance, after which both sides share one object.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be overwritten or blanked, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * The view fields below are looked up lazily and kept. onStop and playTrack null some of them
     * so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * In-process broadcast bus. Every receiver below is registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCache;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheTask cacheTask;
    private boolean cacheBound;
    /**
     * Together with pendingTrackIndex, carries the requested sound kind (1 ringtone, 2
     * notification, 3 alarm) and the list position across the permission dialog, the system
     * permission prompt and the write-settings screen. -1 in either field means nothing is
     * pending, and each outcome resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One toast is reused by showToast, so each new message goes into the same toast.
     */
    private Toast toast = null;
    /**
     * Placeholder tint until applyThemeColors runs. The two colours tint the playback controls
     * (primary) and the mode indicators (secondary).
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBinding is set as soon as a bind is
     * requested, so onStart does not bind again while a connection is still pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. They decide both which context menu entries appear and whether
     * onContextItemSelected acts on them. Here only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null,
     * showRefreshAction defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Toggled on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that builds the activity. showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by whichever of onServiceConnected or refreshAdapter first runs with both playlist and
     * service, and then reset.
     */
    private int autoPlayTrack = -1;
    private static boolean initialized = true;
    /**
     * Set on connection and nulled only in onDestroy, so after onStop it can still be non-null
     * while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Obtained through cacheConnection. Every cache action tests it and falls back to an intent
     * sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bridges the service binding to the UI. On connect it refreshes the playback views, then
     * makes the activity and the service agree on one playlist, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service instance; audioService is still tested
            // for null in the steps below.
            final ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first show
            // whatever the service is already doing.
            updatePlaybackUi();
            // If the service holds this playlist and is paused, the blinking time label tells the
            // user that playback is on hold.
            if ((audioService != null)
                    && isCurrentServicePlaying()) {
                // Make the time indicator blink
                final AudioService.PlayerState playerState =
                        audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null)
                    && (audioService != null)) {

                // See if the current service is already playing by looking at whether it has
                // a playlist.
                final Playlist otherPlaylist =
                        audioService.getPlaylist();
                // A service whose playlist is non-empty is treated as busy. It keeps its own
                // playlist, and this activity adopts it only when it is the same list.
                if ((otherPlaylist != null)
                    && (otherPlaylist.size() != 0)) {
                    // Has a playlist. See if it's the same one.
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        // Adopting the service's instance means later selection and state changes
                        // on playlist are seen by the service, and the adapter is pointed at the
                        // same object.
                        playlist = otherPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Playlist could have changed since we created the UI
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // Not playing. Set the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play does not interrupt audio that is playing, or paused on this same list.
                // Example: AutoPlayTrack=2 with a stopped service calls playTrack(2); with a
                // playing service nothing starts, and the request is still discarded.
                if (autoPlayTrack >= 0) {
                    // A track was requested to play automatically; start it now that the service is ready.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    // Playlist not ready at onCreate. delay select/start until this point.
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
            // Pick up the shuffle and repeat mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference.
            serviceBound = false;
        }

    };
    /**
     * On connect, selects the shared cache file "audio_cache.dat" and then has the service fold
     * the activity-specific cache file into it through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            final String oldCacheName = "Audio102633_cache.dat";
            audioCacheService.mergeAndDelete(oldCacheName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any cache request waiting on the service is dropped along with the connection.
            pendingCache = null;
        }

    };
    
    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback is paused and stopped through resetBlink, which also forces the label back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the play position and mirrors it on the seek bar and
     * time label. It re-posts itself only while isPlaying() is true, so the chain ends by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seek = audioService.getPosition();
                    // -1 is the service's signal for an unknown position; the label then shows
                    // "0:00".
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. Example: title "T", album empty, artist "A", year "Y" gives
     * "T (A, Y)". A remote track also gets " " plus its URI. A track with no title falls back to
     * its URI alone. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem track) {
        String formatted = "";
        if ((track != null)
            && (track.title != null)
            && (track.title.length() > 0)) {
            formatted = track.title;
            final String album = track.album;
            final String artist = track.artist;
            final String year = track.year;
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasYear = (year != null) && (year.length() > 0);
            // Only the non-empty parts go inside the brackets, joined by ", ". No brackets are
            // added when all three parts are empty.
            if (hasAlbum || hasArtist || hasYear) {
                formatted += " (";
                if (hasAlbum) {
                    formatted += album;
                    if (hasArtist) {
                        formatted += ", " + artist;
                    }
                    if (hasYear) {
                        formatted += ", " + year;
                    }
                } else if (hasArtist) {
                    formatted += artist;
                    if (hasYear) {
                        formatted += ", " + year;
                    }
                } else if (hasYear) {
                    formatted += year;
                }
                formatted += ")";
            }
            if (track.isRemote()) {
                if (formatted.length() > 0) {
                    formatted += " ";
                }
                formatted += track.uri;
            }
        } else if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
            formatted = track.uri;
        }
        return getString(R.string.listening_to, formatted);
    }

    /**
     * Second step of the set-as flow. The pending kind and position are stored first so the
     * asynchronous permission answer can find them. When storage permission is missing, a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
     * job. When it is granted, the request code is mapped to a RingtoneManager type and applied at
     * once, for example 3 becomes TYPE_ALARM.
     */
    private void requestPermissionThenSet(final int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final boolean shouldShow = ActivityCompat
                    .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                final String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int id) {
                            switch (id) {
                                // Uses the stored permissionRequestCode as the request code, so
                                // the answer arrives in onRequestPermissionsResult under 1, 2 or
                                // 3.
                                case  DialogInterface.BUTTON_POSITIVE:
                                    // We can actually ask directly now, so do it.
                                    final String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    ActivityCompat.requestPermissions(Audio102633.this, permissions, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the pending request, just as
                                    // cancelling the dialog does.
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // Just request without explanation
                final String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The sound kind doubles as the permission request code, which is what
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // We can set the ringtone now.
            int ringtoneOption;
            // Request codes 1 to 3 are not RingtoneManager constants (TYPE_ALARM is 4), so each
            // code is translated before setAsRingtoneType, whose label lookup accepts only those
            // constants.
            switch (ringtoneType) {
                case 1:
                    // Ringtone
                    ringtoneOption = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneType(trackIndex, ringtoneOption);
                    break;
                case 2:
                    // Notification
                    ringtoneOption = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneType(trackIndex, ringtoneOption);
                    break;
                case 3:
                    // Alarm
                    ringtoneOption = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneType(trackIndex, ringtoneOption);
                    break;
                default:
                    break;
            }
            // The request is done, so the pending state is cleared to keep a later permission
            // answer from acting on it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only if it is no
     * older than maxAge milliseconds. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        // Load the playlist in a background service. We will get a
        // PLAYLIST_LOADED message when it's done
        final Intent expand =
            new Intent(
                "com.EltaLio.Audio102633.PlaylistManager.action.LOAD",
                null,
                Audio102633.this,
                Audio102633_PlaylistManager.class
            );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.FILENAME",
            "Audio102633_playlist.json"
        );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(expand);
    }

    /**
     * Called when a metadata fetch has finished or failed. It clears the task state, then posts
     * the dialog work to the handler: remove the progress dialog (3), fill the trackInfo fields,
     * and show the info dialog (2).
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler == null) {
            return;
        }
        final Runnable showDialog = new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // Set up the values for the lazy inflate and show of the dialog
                String shoutcastMetadata = "";
                // With no metadata only the track title is shown. trackInfoShoutcast stays empty,
                // which hides that section in onPrepareDialog.
                if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                    trackInfoTitle = track.title;
                } else {

                    // Format the metadata as text
                    final String eol = System.getProperty("line.separator");
                    // Track title and song title
                    if (metadata.getSongTitle().length() > 0) {
                        // Example: track "Station" with song title "Tune" gives "Station", two
                        // line breaks, then "Tune".
                        trackInfoTitle = track.title + eol + eol + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = track.title;
                    }
                    // Build the shoutcast metadata text
                    final String onl = metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                    shoutcastMetadata = onl + eol;
                    shoutcastMetadata += getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners
                    ) + eol;
                    shoutcastMetadata += getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners
                    ) + eol;
                    shoutcastMetadata += getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners
                    ) + eol;
                    shoutcastMetadata += getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate
                    );
                }

                trackInfoShoutcast = shoutcastMetadata;
                // Artist, album and year are always emptied here, so those sections of the info
                // dialog are hidden for every track shown through this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Show the dialog
                showDialog(2);
                isNewBadHtml(track.uri);
            }
        };
        handler.post(showDialog);
    }

    /**
     * True when source is non-null and differs from the last failed URI. While lastBadHtml is
     * null, every non-null source counts as new.
     */
    private boolean isNewBadHtml(String source) {
        return (source != null)
                && !source.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * is resolved to a path by the cache service and checked on disk.
     */
    private boolean isLocalFilePresent(String file) {
        return (audioCacheService != null)
                && (file != null)
                && (file.length() > 0)
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Background pass that brings cache entries into line with the files on storage and with what
     * the audio service is really doing. It returns true when any entry changed, and onPostExecute
     * then redraws the list. It works on the activity referenced by its audio field.
     */
    final class CacheTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {

            // Storage and network state are sampled once per run, not once per track.
            boolean changed = false;
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isConnected();
                boolean serviceMatch;
                AudioItem trackOnService;
                AudioItem track;
                String uri;
                boolean isSame;
                if (audio.audioService != null) {
                    // If the currently playing playlist is the one associated with this tab,
                    // get the current track.
                    serviceMatch = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    trackOnService = serviceMatch ? audio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = audio.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // between tracks.
                    for (int trackNo = 0; (trackNo < playlistSize) && !isCancelled(); ++trackNo) {
                        track = audio.playlist.getItem(trackNo);
                        if (track == null) {
                            continue;
                        }
                        uri = track.uri;
                        isSame = track.matches(trackOnService);
                        if (audio.audioCacheService.hasItem(uri)) {
                            CacheItem item = audio.audioCacheService.getItem(uri);
                            // We think the file has been downloaded.
                            if (item.downloaded) {
                                // The entry claims a download but the file or the storage is gone,
                                // so the downloaded flag is cleared.
                                if (!storageReady || !audio.isLocalFilePresent(item.fileName)) {
                                    // The file is gone. Switch to not downloaded
                                    audio.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && audio.isLocalFilePresent(item.fileName)) {
                                    // The file still exists. Mark it as downloaded.
                                    audio.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    // The file didn't exist. Mark it as not downloaded.
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = item.state;
                            // Downloads queued while offline start on a later pass that sees a
                            // connection. Live streams and local tracks are never downloaded.
                            if (online && (status == CacheItem.CacheState.QUEUED)) {
                                // Queued remote resources that are not live streams get downloaded.
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    audio.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                if (!serviceMatch || !isSame) {
                                    // Don't believe that this is playing, since it isn't actually playing now
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is really on gets STREAMING while its resource is
                        // still arriving, PLAYING when it plays from a complete resource, or
                        // PAUSED. A stopped current track keeps its status.
                        if (!serviceMatch || !isSame) {
                            // it's not actually playing; don't mark it.
                        } else if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                // It is still being downloaded. Mark it as streaming
                                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                // It is playing from a completely downloaded resource. Mark it as playing.
                                audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audio.audioService.isPaused()) {
                            // It is paused. Mark it.
                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // No service. Only check the downloaded files.
                    int playlistSize = audio.playlist.size();
                    for (int trackNo = 0; (trackNo < playlistSize) && !isCancelled(); ++trackNo) {
                        track = audio.playlist.getItem(trackNo);
                        if (track == null) {
                            continue;
                        }
                        uri = track.uri;
                        if (audio.audioCacheService.hasItem(uri)) {
                            CacheItem item = audio.audioCacheService.getItem(uri);
                            // We think the file has been downloaded.
                            if (item.downloaded) {
                                if (!storageReady || !audio.isLocalFilePresent(item.fileName)) {
                                    // The file is gone. Switch to not downloaded
                                    audio.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && audio.isLocalFilePresent(item.fileName)) {
                                    // The file still exists. Mark it as downloaded.
                                    audio.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    // The file didn't exist. Mark it as not downloaded.
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run or a run with no changes leaves the list alone.
            if (!isCancelled() && result && (audio.recyclerView != null)) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Audio102633 audio;

    }

    /**
     * SHUFFLE tints the icon with primaryColor. Every other mode tints it with secondaryColor and
     * resets the icon drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        // Update the shuffle indicator
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint = -1;
            switch (mode) {
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    tint = secondaryColor;
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    break;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's. When both are
     * shuffled and the service's list already has the same order (for example the very same object
     * adopted in onServiceConnected), it is not shuffled a second time, so the two orders stay
     * aligned. The mode is saved under "PLAYLIST_MODE" as the enum name.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = (playlist != null) && p.hasSameOrder(playlist);
                if (!same) {
                    p.shuffle();
                }
            }
            
        }
        updateShuffleIndicator(mode);
        // Save the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name()
                );
            
                // commit writes synchronously, so getShuffleMode already reads the new value on
                // the next call.
                editor.commit();
            }
        }

        // The menu path passes null, so only the indicator button shows a toast.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted with primaryColor and OFF with secondaryColor. ONE_TRACK
     * gets the repeat-one icon. The setColorFilter at the end sets the tint that stays for every
     * mode.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        // Update the repeat indicator
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint = secondaryColor;
            switch (mode) {
                case ONE_TRACK:
                        tint = primaryColor;
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    break;
                case ALL_TRACKS:
                    tint = primaryColor;
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    break;
                case OFF:
                default:
                    tint = secondaryColor;
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    break;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, then the indicator, and saves the
     * mode under "REPEAT_MODE", which getRepeatMode reads back first.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name()
                );
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }


    /**
     * The same click listener serves both buttons and tells them apart by the button id.
     * Dismissing the dialog by back or an outside touch calls cancelHandler instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller says audio is playing and the service holds this
     * playlist. In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if ((isPlaying) && isCurrentServicePlaying()) {
            // Hide the play button if it is playing audio and has not been paused.
            if (playButton == null) {
                playButton = ((ImageButton) findViewById(R.id.play));
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            // Show the pause button if it is playing audio and not paused.
            if (pauseButton == null) {
                pauseButton = ((ImageButton) findViewById(R.id.pause));
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the play button if it is not playing audio or is paused
            if (playButton == null) {
                playButton = ((ImageButton) findViewById(R.id.play));
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            // Hide the pause button if it is not playing audio or is paused
            if (pauseButton == null) {
                pauseButton = ((ImageButton) findViewById(R.id.pause));
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the app may not write system settings. It explains why, then opens the system
     * write-settings screen for the package with request code 50. onActivityResult checks the
     * permission again and moves on to the storage permission step.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        final String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            text,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int id) {
                    switch (id) {
                        case  DialogInterface.BUTTON_POSITIVE:
                            // Open the manage settings screen for this app
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.EltaLio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Called before a freshly loaded or expanded playlist is given to the service. It carries the
     * service's selection and player state into the new list so playback is not disturbed. If the
     * service holds a different list altogether, the method returns early and the service keeps
     * its list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.prepare();
                // When the service already has the current activity playlist, its selection is
                // already right and only the state copy below runs.
                if (!otherPlaylist.isEqualTo(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int shouldBeSelected = otherPlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // on. Otherwise the playing item is found in the new list by item and then by
                    // URI. Example: index 4 with the playing item at position 6 in newPlaylist
                    // gives 6.
                    if ((shouldBeSelected == -1)
                            || !AudioItem.areSame(otherPlaylist.getItem(shouldBeSelected), audioService.getCurrentItem())) {
                        // The service is not playing the selected item. Find the playing item.
                        final AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null) {
                            shouldBeSelected = newPlaylist.indexOf(servicePlaying);
                            if (shouldBeSelected == -1) {
                                // Try to find it by resource
                                shouldBeSelected = newPlaylist.indexOfUri(servicePlaying.uri);
                            }
                        } else {
                            shouldBeSelected = -1;
                        }
                    }
                    // If no valid index was found, the new playlist keeps its own selection.
                    if (newPlaylist.isValidIndex(shouldBeSelected)) {
                        newPlaylist.setCurrentIndex(shouldBeSelected);
                    }
                }
                // Make sure the current state gets conveyed.
                newPlaylist.playerState = audioService.getState();
            }
            // Give it to the service now.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String txt) {
        if ((txt != null) && (txt.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(
                    Audio102633.this,
                    "",
                    Toast.LENGTH_SHORT
                );
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour is given, so primaryColor is taken from the text colour of the toolbar
     * popup theme. If that theme attribute is missing, primaryColor keeps its old value.
     * secondaryColor starts equal to primaryColor and is then derived from the theme. Controls and
     * time labels get primary, the mode indicators get secondary, and updateShuffleIndicator and
     * updateRepeatIndicator later override the indicator tints.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Determine a primary color
            int popupThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (popupThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, popupThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        // Determine a secondary color
        int popupThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (popupThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, popupThemeId), primaryColor);
        }

        ImageView play = ((ImageView) findViewById(R.id.play));
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = ((ImageView) findViewById(R.id.pause));
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = ((TextView) findViewById(R.id.track_title));
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = ((TextView) findViewById(R.id.time_current));
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = ((ImageView) findViewById(R.id.prev));
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = ((ImageView) findViewById(R.id.next));
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        time = ((TextView) findViewById(R.id.time_total));
        if (time != null) {
            time.setTextColor(primaryColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and the device has telephony when the type is TYPE_RINGTONE.
     * Each failure shows a long toast. On success the track, the playlist folder and the type go
     * to SetRingtoneService, which replies with a broadcast.
     */
    private void setAsRingtoneType(final int position, final int type) {
        // See if we can write to external storage
        if (isExternalStorageMounted()) {
            // Retrieve the playlist, represented by the view
            if (playlist != null) {
                AudioItem track = null;
                // Get the list position of the item
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // It is streaming only. Can't set ringtones.
                        final String failMsg = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)
                        );
                        Toast.makeText(
                            this,
                            failMsg,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Make sure that if this is about setting this to phone ringtone,
                        // we have telephone services.
                        if (!hasTelephony() && ((type == RingtoneManager.TYPE_RINGTONE))) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // Set the ringtone
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.EltaLio.SetRingtoneService.AUDIO_ITEM",
                                (Parcelable) track
                            );
                            intent.putExtra(
                                "com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );
                            intent.putExtra(
                                "com.EltaLio.SetRingtoneService.RINGTONE_TYPE",
                                type
                            );
                            startService(intent);
                        }
                    }
                } else {
                    // Couldn't get the track
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // Couldn't get the playlist
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            final String failMsg = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)
            );
            Toast.makeText(
                this,
                failMsg,
                Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * The view is looked up on first use. Before the controls are inflated the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the position on the activity's playlist, gives that playlist to the service with
     * auto-play off, and sends a play intent carrying the index. Nothing happens without an
     * adapter item or a service object. The adapter is read through recyclerView, so this must run
     * after onCreate.
     */
    private void playTrack(final int position) {
        // Set the playlist position of the activity
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        // If we have a valid item, start playing
        if ((item != null)
            && (audioService != null)) {
            // Give the service a playlist for what to play.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Send an intent to play the track
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio102633.this,
                    audioService.getClass()
            );
            intent.putExtra(
                    "com.EltaLio.extra.TRACK_INDEX",
                position
            );
            startService(intent);
            // Nulling the cached title view makes setTrackTitle look it up again and lets
            // updatePlaybackUi replace the title.
            trackTitleView = null;
            // audioService can survive onStop while the binding is gone, so a play request then
            // binds again to get callbacks; the play intent is reused as the bind intent.
            if (!serviceBound) {
                // Service not bound. Bind (and start).
                serviceBinding = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM and not the request codes 1 to 3.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: // 1
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: // 2
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: // 4
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is not found, so the text still reaches
     * onSaveInstanceState and the no_track checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell carrying the name, source, current modes and owner class,
     * publishes it to the manager, and sends an EXPAND request with the resource array ids and the
     * file name. The manager answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. The
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        // Expand the playlist in a background service. We will get a
        // PLAYLIST_EXPANDED messsage when it's done
        final Intent expand =
            new Intent(
                "com.EltaLio.Audio102633.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio102633_PlaylistManager.class
            );
        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // The same name is used when onCreate builds the playlist from resources.
        builder.name = "Audio102633/playlist_76";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Set up tab identifier information
        builder.ownerClassName = this.getClass().getName();
        final Playlist currentPlaylist = builder.build();
        Audio102633_PlaylistManager.setCurrentPlaylist(
            currentPlaylist
        );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio102633_track_files
        );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio102633_track_titles
        );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio102633_track_descriptions
        );

        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio102633_track_types
        );
        expand.putExtra(
            "com.EltaLio.PlaylistManager.extra.FILENAME",
            "Audio102633_playlist.json"
        );
        // Asks the manager to write the expanded list to the same file, which is why the
        // PLAYLIST_EXPANDED handler does not save again.
        expand.putExtra(
                "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expand);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or points the
     * existing adapter at the current playlist, then restores the scroll position. Like
     * onServiceConnected it then handles a pending auto-play, because either the playlist or the
     * service may arrive first; only the call that has both acts.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio102633
            );
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if ((playlist != null)
           && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // A track was requested to play automatically; start it if nothing else is playing.
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as onServiceConnected: start only if the service is stopped, or paused
                // on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else {
                if (!playFirstPending) {
                    return;
                }

                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playlist not ready at onCreate. delay select/start until this point.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * One preferences file under a fixed name holds the shuffle and repeat modes. It is separate
     * from getPreferences, which restoreScroll and saveScrollState use.
     */
    private SharedPreferences getPrefs() {
        final String key =
            "com.EltaLio.AudioActivity";
        final int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(key, mode);
    }

    /**
     * The stored preference wins. Because loadRepeatPref defaults to OFF when nothing is stored,
     * the playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
                )
            );
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatPref for ShuffleMode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode repeatMode;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
                )
            );
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Scrolls to the stored first row, or to row 0 when nothing is stored.
     */
    private void restoreScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int defaultIndex = 0;
            final String key =
                "listIndex";
            final int listIndex = prefs.getInt(
                key,
                defaultIndex
            );
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state name and
     * current index. It runs in onPause and before a manual refresh, so refreshAdapter can put the
     * list back where it was.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list. It is saved
            // as 0 so restoreScroll gets a valid position.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    final String listIndexKey = "listIndex";
                    editor.putInt(
                        listIndexKey,
                        listIndex
                    );
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                                playlist.playerState.name()
                        );
                        final String currentItemKey =
                                "currentTrack";
                        editor.putInt(
                                currentItemKey,
                            playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only that the service holds the same playlist. A stopped or paused service on this
     * list also returns true.
     */
    private boolean isCurrentServicePlaying() {
        return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as a progress indicator if the menu exists. Otherwise
     * it only records the request, and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        boolean needProgressAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressAnimation = false;
        }
        startProgressWhenReady = needProgressAnimation;
    }

    /**
     * Also drops any deferred request so a menu built later does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. If the service is absent
     * or on another list, every control is reset to an idle state. Otherwise the bar, title,
     * times, seek listener and play/pause buttons are set from the service.
     */
    private void updatePlaybackUi() {

        // Set up the playback seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only set up the playback UI if there is a service and the service is playing the
            // playlist specified by the activity.
            if ((audioService == null) || !isCurrentServicePlaying()) {
                // Not playing anything or playing a different playlist
                // Disable the SeekBar and set it to 0.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Show the play button and hide the pause button
                updatePlayPauseButtons(false);
                // Set the current time to 0:00
                setCurrentTime("0:00");
                // Set the total time to 0:00
                setTotalTime("0:00");
                // The no_track text is what later checks compare statusText against to know that
                // no real title is shown.
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The current service is playing media provided by the playlist specified
                // by the activity. Initialize the SeekBar.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The playing media can use a seek bar.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // known, so a restored or broadcast title is not overwritten.
                    if ((trackTitleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seek = audioService.getPosition();
                    String currentTime = null;
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        currentTime = TimeFormatter.format(seek);
                    } else {
                        currentTime = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = null;
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        totalTime = TimeFormatter.format(total);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    // Start a background process to update the UI
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll. progressUpdater stops re-posting itself
                        // when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The playing media cannot use a seek bar.
                    seekBar.setProgress(0);
                }

                // Set up the SeekBar change listener
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser
                        ) {
                            // Only drags by the user count. The service seeks only when it holds
                            // this playlist, but the time label follows the drag either way.
                            if (fromUser && (audioService!= null)) {
                                if (isCurrentServicePlaying()) {
                                    audioService.seekTo(progress);
                                }
                                final String currentTime = TimeFormatter.format(progress);
                                setCurrentTime(currentTime);
                            }
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            }
        }

    }

    /**
     * The playlist is handed to the manager first, because the SAVE intent carries only the file
     * name.
     */
    private void savePlaylist()
    {
        final Intent saveService =
            new Intent(
                "com.EltaLio.Audio102633.PlaylistManager.action.SAVE",
                null,
                this,
                Audio102633_PlaylistManager.class
            );
        saveService.putExtra(
            "com.EltaLio.PlaylistManager.extra.FILENAME",
            "Audio102633_playlist.json"
        );
        Audio102633_PlaylistManager.setCurrentPlaylist(
            playlist
        );
        startService(saveService);
    }

    /**
     * The timer may stop in its invisible phase, so the label is forced visible. Nothing happens
     * until the label has been looked up.
     */
    private void resetBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action as the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the list position as the item id, which onContextItemSelected decodes. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int listPosition) {
        if ((playlist != null) && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6, // groupId
                        listPosition,  // itemId
                        0, // order
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // 'Set As' functionality can only be used where phone functionality is present
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1, // groupId
                        listPosition,  // itemId
                        0, // order
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                        2, // groupId
                        listPosition,  // itemId
                        0, // order
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                        3, // groupId
                        listPosition,  // itemId
                        0, // order
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                        4, // groupId
                        listPosition,  // itemId
                        0, // order
                        R.string.audio_context_menu_share
                );
            }
        }
    }


    /**
     * Analytics calls get the activity title from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" mode string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
            this,
            "material"
        );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If permission is now granted and
     * a request is pending, the flow moves on to the storage permission step; otherwise the
     * pending request is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestPermissionThenSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service object;
     * previous and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view  != null) {
            final int id = view.getId();
            // Hands this playlist to the service and plays its current index, or 0 when there is
            // no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give the service a playlist for what to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Send an intent to play the current item. If there is no
                    // item selected, play the first one.
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    final int index = playlist != null ?
                        playlist.getCurrentIndex() :
                        0;
                    intent.putExtra(
                            "com.EltaLio.extra.TRACK_INDEX",
                        index
                    );
                    intent.putExtra(
                            "com.EltaLio.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                final boolean isCurrent = isCurrentServicePlaying();
                if (isCurrent) {
                    // Let the service handle the back action
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    startService(intent);

                } else {
                    // The service is not playing this playlist. Move the selection locally.
                    if (playlist != null) {
                        playlist.previous();
                        // Update the UI.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Couldn't get the playlist
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }

            } else if (id == R.id.next) {
                final boolean isCurrent = isCurrentServicePlaying();
                if (isCurrent) {
                    // Let the service handle the next action
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    startService(intent);

                } else {
                    // The service is not playing this playlist. Move the selection locally.
                    if (playlist != null) {
                        // Advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Update the UI.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Couldn't get the playlist
                        Toast.makeText(
                                this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and switches
                // off.
                Playlist.ShuffleMode mode = getShuffleMode();
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                String msg;
                switch (mode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 means the entry does not belong to a list row, so the superclass handles it, as
     * it does unknown group ids. Known groups return true even when their feature switch stopped
     * them.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();
        final int groupId = item.getGroupId();
        if (position != -1) {
            // A list item was selected, not a title bar item. See what kind of context
            // menu item was selected.
            switch (groupId) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Writing system settings is dealt with first, then storage permission:
                        // without the settings permission the settings screen opens, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                // Shares the describeTrack text as plain text. A missing playlist or track shows
                // an error toast instead.
                case 4: // Share
                    if (shareEnabled) {
                        // Share the specified track
                        Intent intent = null;
                        int messageId = 0;
                        if (playlist != null) {
                            // Retrieve the item, represented by the list item
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String currentTrack = describeTrack(track);
                                if (currentTrack.length() == 0) {
                                    currentTrack = getString(
                                        R.string.listening_to,
                                        ThemeResolver.getAppName(this, themeId)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                            } else {
                                // Couldn't get the track
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            // Couldn't get the playlist
                            messageId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                messageId,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                // Downloads a remote, non-live track and plays it when the download completes. The
                // cache service receives a PendingIntent that starts AudioService with the track
                // index, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the playlist file, so playback can start even if this activity is gone.
                case 11: // Play and Save
                {
                    // Download the resource and play it when the download is complete.
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if ((track != null) && track.isRemote()) {
                            // This is a remote resource. Not a local one.
                            if (!track.type.isLiveStream()) {

                                // Set up the auto-play intent
                                final int autoplayCode = IdGenerator.next();
                                final String trackTitle = track.title;
                                final Playlist listToPlay = playlist;
                                final Intent autoplayToSetPlaylist =
                                        new Intent(
                                                "com.EltaLio.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class
                                        );
                                autoplayToSetPlaylist.putExtra(
                                        "com.EltaLio.extra.TRACK_INDEX",
                                        position
                                );
                                autoplayToSetPlaylist.putExtra(
                                        "com.EltaLio.extra.PLAYER_TYPE",
                                        0
                                );
                                if (listToPlay != null) {
                                    autoplayToSetPlaylist.putExtra(
                                            "com.EltaLio.extra.PLAYLIST_ID",
                                            listToPlay.id
                                    );
                                }

                                autoplayToSetPlaylist.putExtra(
                                        "com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio102633_PlaylistManager.getActionPrefix()
                                );
                                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                    autoplayToSetPlaylist.putExtra(
                                            "com.EltaLio.extra.TITLE",
                                            trackTitle
                                    );
                                }
                                final Intent loadPlaylist =
                                        Audio102633_PlaylistManager.createLoadIntent(
                                                this,
                                                "Audio102633_playlist.json"
                                        );
                                autoplayToSetPlaylist.putExtra(
                                        "com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadPlaylist,
                                                0
                                        )
                                );
                                final PendingIntent autoplayIntent = PendingIntent.getService(
                                        this,
                                        autoplayCode,
                                        autoplayToSetPlaylist,
                                        0
                                );
                                if (autoplayIntent != null) {

                                    // Start the download.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                track.uri, // uri
                                                false,
                                                true,
                                                autoplayIntent
                                        );
                                    } else {
                                        final Intent download =
                                            new Intent(
                                                "com.EltaLio.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                            );
                                        download.putExtra(
                                            "com.EltaLio.extra.FROM_URI",
                                            track.uri
                                        );
                                        download.putExtra(
                                            "com.EltaLio.extra.AUTOPLAY",
                                            true
                                        );
                                        download.putExtra(
                                            "com.EltaLio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent
                                        );
                                        startService(download);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // Couldn't create the intent
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                }
                break;
                // Same remote, non-live checks as group 11, but without autoplay.
                case 12: // Save but Don't Play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                final Intent download =
                                    new Intent(
                                        "com.EltaLio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                download.putExtra(
                                    "com.EltaLio.extra.FROM_URI",
                                    track.uri
                                );
                                download.putExtra(
                                    "com.EltaLio.extra.AUTOPLAY",
                                    false
                                );
                                startService(download);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; there is no intent fallback.
                case 13: // Cancel Download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: // Play and Stream
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the position is the current track of the playlist the service
                // holds. Turning off auto-play and the start position keeps the service from
                // restarting on its own.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause only if the selected track is the current track of the playing playlist.
                        boolean isCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            // Don't let it restart automatically.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Pause playing
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                        null,
                                        Audio102633.this,
                                        audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {

                            // Don't let it restart automatically.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Stop playing
                            final Intent intent = new Intent(
                                    audioService.getStopAction(),
                                        null,
                                        Audio102633.this,
                                        audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                // Sets the cached size of the track's URI to 0 and redraws the list. For the
                // current track the service is also rewound to 0 with auto-play off. With no cache
                // service only the current-track case counts as a change.
                case 18: // Make Unavailable
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isCurrentTrack) {
                            // Don't let it restart automatically.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound.
                case 19: // Delete
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.deleteItem(track.uri);
                        }
                    } else if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            final Intent delete =
                                new Intent(
                                    "com.EltaLio.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                            delete.putExtra(
                                "com.EltaLio.extra.FROM_URI",
                                track.uri
                            );
                            startService(delete);
                        }
                    }
                    break;
                // Opening progress dialog 3 triggers onPrepareDialog, which starts the fetch for
                // pendingInfoItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }

    }

    /**
     * Handles four of the five actions registered in onStart; PLAYLIST_SAVED matches none of the
     * branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // playing is worked out against the old playlist, before it is replaced. A service
            // with no playlist counts as playing.
            if ("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service is playing this activity's playlist
                final boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Load the playlist from the playlist manager
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loaded = Audio102633_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The saved shuffle and repeat preferences override whatever modes the loaded
                    // file had.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Runs before the adapter refresh, so the new list already carries the
                    // service's selection when it is drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to its file through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null)
                        && isCurrentServicePlaying()) {
                        // Make the time indicator blink
                        final AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load, so expand and save.
                expandPlaylist();
            } else if ("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service is playing this activity's playlist
                final boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Load the playlist from the playlist manager
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist expanded = Audio102633_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.EltaLio.Audio102633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws on any other string.
                // Only ERROR_EXPANDING stops the spinner.
                final String statusText =
                        intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Could not expand
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors service broadcasts in the UI. Broadcasts are ignored while the service is absent or
     * holds another activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Make sure the current service is playing the playlist that this
            // activity is servicing.
            if (!isCurrentServicePlaying()) {
                // Playing a different playlist.
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra(
                        "com.EltaLio.extra.PLAYER_TYPE",
                        0
                );
                // valueOf throws if the STATE extra is null or not a PlayerState name.
                final AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(state);
                switch(playerState) {
                    // Resets the bar and time, shows play, stops blinking and blanks the title.
                    // Example: statusText "Song" becomes ""; a title that is already no_track is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Set the song time back to the beginning
                            seekBar.setProgress(0);
                        }
                        // Set the display to the start time
                        setCurrentTime("0:00");
                        // Show the play button
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);
                        // Make the time indicator blink
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // Make sure the UI is up-to-date
                        updatePlaybackUi();
                        // Called after updatePlaybackUi so the pause button shows even if the
                        // service call there reports otherwise.
                        updatePlayPauseButtons(true);
                        // Stop the time indicator from blinking
                        resetBlink();
                        break;

                    // Shows the pause button while the track loads and resets the position display
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop the time indicator from blinking
                        resetBlink();
                        // Set the song time back to the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Set the display to the start time
                        setCurrentTime("0:00");
                        break;

                    default:
                        // Do nothing
                        break;
                }
                // Notify the adapter if the current item changed
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Only acts if the seek bar has already been found; the position defaults to 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.EltaLio.extra.SEEK_POSITION",
                            0
                    );
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and a real title is shown blanks the title, as the Stopped case does.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlayerState playerState =
                            audioService.getState();
                    if ((playerState == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title.
                final String statusText =
                        intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }

    }
    /**
     * Sets up the UI, then restores the saved state, then reads the auto-play extra, then starts
     * the playlist load, expansion or direct build. Results from the manager arrive later through
     * the receivers registered in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int titleId = R.string.Audio102633_activity_title;
        setToolbarTitle(titleId);
        // Inflate the music controls
        ViewStub viewStub;
        // The controls are inflated from a ViewStub; if no view comes back, the stub is hidden.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            final int layoutId = R.layout.music_controls;
            viewStub.setLayoutResource(layoutId);
            final int viewId = View.NO_ID;
            viewStub.setInflatedId(viewId);
            View view = null;
            view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize the play button
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Initialize the pause button
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize the previous button
        final ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Initialize the next button
        final ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Intialize the shuffle button
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Initialize the repeat button
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean playlistExisted = false;

        // Get the theme. If there is no theme resource identifier,
        // try to determine it.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        if (savedInstanceState != null) {

            // Restore indicator that specifies whether we are
            // showing the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a pending info fetch counts as an existing playlist, which
            // forces the load below to accept any saved file age.
            playlistExisted = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore any track info being retrieved
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                playlistExisted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status bar text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track should be played automatically.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack",
                    -1
            );

            intent.getBooleanExtra(
                    "fromNotification",
                    false
            );
        }
        // onCreate itself never asks for the first track to start.
        playFirstPending = false;

        // Expand and load the playlist if it is not being loaded or expanded already
        if (!Audio102633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio102633_track_types,
                    R.array.Audio102633_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds for a fresh start, 0 when restoring with the info dialog
                // involved. Example: after rotation with the dialog open, showingTrackInfo is
                // true, so maxAge is 0.
                final long maxAge = !showingTrackInfo && !playlistExisted ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist; this also causes adapter to be updated.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102633/playlist_76";
                final Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(
                                this,
                                R.array.Audio102633_track_files,
                                R.array.Audio102633_track_titles,
                                R.array.Audio102633_track_descriptions,
                                R.array.Audio102633_track_types
                        );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio102633_track_types,
                        R.array.Audio102633_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio102633_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdLoader.loadAd(
                this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        // Remember the default display rotation
        final Display wd = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (wd != null) {
            lastRotation = wd.getRotation();
        }
        // -1 asks applyThemeColors to derive the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated here and kept in trackInfoView for
     * onPrepareDialog; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it cancels the running fetch and removes the dialog so it is
     * built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2: {
                View toInflate = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = toInflate;
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(toInflate)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                final String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default: {
                d = super.onCreateDialog(id);
            } break;
        }
        return d;
    }

    /**
     * When sharing is on, the share item is always shown as an action; otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        final int menuId = R.menu.audio_list_options_menu;
        menuInflater.inflate(menuId, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            final int refreshId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshId);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ads are loaded into the same container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * The binding was already released in onStop; the service reference is dropped here, and the
     * blink timer is stopped so it no longer touches the label.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Returns true for handled items; otherwise the superclass gets the item. The shuffle entries
     * leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Handle item selection
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                final Toast toast = Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                );
                toast.show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded list arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            break;

            case R.id.share: {
                // Share the current track
                String currentTrack = "";
                // Prefers the service's now-playing text plus the URI of a remote item, then the
                // selected playlist track, then an app-name message, so the shared text is never
                // empty.
                if ((audioService != null) && audioService.hasTrack()) {
                    AudioItem audioTrack;
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    audioTrack = audioService.getCurrentItem();
                    if ((audioTrack != null)
                            && audioTrack.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " " + audioTrack.uri;
                        } else {
                            currentTrack = audioTrack.uri;
                        }
                    }
                } else if (playlist != null) {
                    // See if we still have a selected index.
                    int selected = playlist.getCurrentIndex();
                    if (selected != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        currentTrack = describeTrack(track);
                    }
                }
                if (currentTrack.length() == 0) {
                    String title = ThemeResolver.getAppName(this, themeId);
                    currentTrack = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio102633.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat menu entries act only once a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save state in the preferences
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the views, hiding each heading, divider and
     * text group whose field is empty. For dialog 3, starts the right metadata fetch for
     * pendingInfoItem, which ends by calling showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A track with no title shows the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Do on post so that we scroll after the text is laid out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem track = pendingInfoItem;
            if (track != null) {
                final AudioItem fTrack = track;
                // A live stream is asked for metadata only if its URI is not the last one that
                // failed. A failed source is recorded so reopening the dialog shows the title at
                // once instead of waiting again.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingInfoItem = track;
                        // Request the stream's metadata
                        final Downloader streamTask = new Downloader(
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) { TrackMetadata metadata = info;
                                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                                        // Remember the failed source so it is not requested again
                                        lastBadHtml = fTrack.uri;
                                    }
                                    showTrackInfo(fTrack, metadata);
                                }
                            }
                        );
                        infoTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                        return;
                    }
                    // The source failed before, so the dialog opens straight away with empty
                    // metadata.
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                // Create the correct type of task to handle it, and execute it.
                pendingInfoItem = track;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) { TrackMetadata metadata = info;
                        showTrackInfo(fTrack, metadata);
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // URI "a.mp3" give "music/a.mp3"; an empty or null folder uses the URI alone.
                if (track.isAsset()) {
                    // It is a package asset.
                    final AssetInfoTask aTask = new AssetInfoTask(callback);
                    infoTask = aTask;
                    try {
                        final String href = track.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        final String assetHref = ((folder != null) && !"".equals(folder)) ?
                                folder + "/" + href :
                                href;
                        final AssetFileDescriptor afd = getAssets().openFd(assetHref);
                        aTask.execute(new AssetFileDescriptor[] { afd });
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(fTrack, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Otherwise read the info from the stream.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[] { track.uri });
                return;
            }
            // Couldn't get the AudioItem for track info.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes, using the same lookup order as the
     * toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestPermissionThenSet. A grant maps the code to its
     * RingtoneManager type and sets the pending track; a denial does nothing. Other codes go to
     * the superclass. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        int r;
        switch (requestCode) {
            case 1: {
                // Ringtone
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    r = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneType(pendingTrackIndex, r);
                }
            } break;

            case  2: {
                // Notification sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    r = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneType(pendingTrackIndex, r);
                }
            } break;

            case 3: {
                // Alarm sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    r = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneType(pendingTrackIndex, r);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back after being stopped and the playlist is expandable, ads are
     * refreshed and the playlist is re-expanded if the manager's last status was EXPANDED, or
     * reloaded with a one-day age limit if it was SAVED. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, reload or re-expand it
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio102633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the same keys that onCreate reads back, so an open info dialog, a pending fetch, the
     * spinner request and the title survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any track info being retrieved
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is captured only while the dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the state of the progress animation
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the status bar text
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a binding exists
     * or is pending, registers each receiver once (a null field means not registered), and
     * refreshes the playback views.
     */
    @Override
    public void onStart() {
        super.onStart();
        final PlayerType prefsPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = prefsPlayerType;
        // serviceBinding stops a second bind when onStart runs again before the connection
        // callback arrives.
        if (!serviceBound && !serviceBinding) {
            // Service not bound. Bind (and create) it.
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.EltaLio.audio.action.START",
                    null,
                    Audio102633.this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.EltaLio.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // Register the audio service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter
                );
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
            }
        }
        // Register the playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    filter
                );
            }
        }
        // See if we need to update the UI
        updatePlaybackUi();

    }

    @Override
    public void onStop() {
        // Stays alive, and may keep playing, when stopped
        super.onStop();
        // An expanded playlist is saved unless the manager is saving or expanding already.
        if (playlistExpandable && !Audio102633_PlaylistManager.isSavingOrExpanding(this)) {
            // Playlist expanded and not now saving. Save it.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Detach from the audio service if we are bound to it, but don't stop it.
        if (serviceBound) {
            // Unbinding leaves a service that was started with startService running; the
            // audioService reference is kept until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones and no broadcast
        // reaches the UI while the activity is stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            // Unregister the ringtone receiver
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister the playlist manager receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means no toolbar colour, so the controls background is left alone. The status
     * text colour is then used as the primary colour for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int statusTextColor) {
        if (swatchRgb != -1){
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Supplies the layout for the base activity's setup.
     */
    @Override
    protected void setContentView() {
        final int mainViewId = R.layout.audio_main;
        setContentView(mainViewId);
    }
}
