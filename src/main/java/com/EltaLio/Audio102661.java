package com.EltaLio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

public class Audio102661 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /* Fields */

    private static boolean isFirstLaunch = true;

    // Activity

    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

    /**
     * Background colour last applied to the music controls bar; set only when onToolbarSwatchReady
     * receives a colour other than -1.
     */
    private int toolbarColor;

    // Player UI

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether a new title may replace it, and it is
     * saved across recreation under "StatusText".
     */
    private String statusText;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist

    private Playlist playlist;

    /**
     * Compared against a track URI by isNewErrorHtml and saved under "LastBad7Html"; when a live
     * stream's URI equals it, the info dialog shows empty metadata without starting a download.
     * Declared volatile because it may be read off the main thread.
     */
    volatile String lastErrorHtml;

    // Service

    private AudioService audioService;

    /**
     * Null until a cache service connection delivers the instance; while null, cache actions are
     * sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same lifecycle as audioServiceReceiver; delivers the playlist manager's load, expand, save
     * and error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Same lifecycle as audioServiceReceiver; listens for the ringtone service's result
     * broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate; every receiver is registered on it, so only broadcasts sent inside
     * this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by onServiceConnected and cleared in onStop after unbinding; playTrack binds again when
     * it finds this false.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is requested so onStart does not call bindService a second time before
     * the connection callback arrives; cleared in onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Tracks the cache service connection; set on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingLoader;

    // Stream metadata

    boolean showingTrackInfo;

    /**
     * Item whose info the progress dialog (id 3) is fetching; non-null while a fetch is pending,
     * saved under "GettingTrackInfo" so a recreated activity reopens the fetch, and cleared when
     * the result arrives, on cancel, or when the asset cannot be opened.
     */
    AudioItem pendingTrackItem;

    /**
     * Background task fetching track info; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Refresh action

    private boolean playlistExpandable;

    /**
     * Menu item whose action view is expanded to show refresh progress; non-null only when
     * needRefresh was true when the options menu was created.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true and no auto-play track is waiting, the first track is played once both the
     * playlist and the bound service are available; cleared after that check whether or not
     * playback started.
     */
    private boolean needsReload;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; saved under
     * "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * Records a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can show it later; saved under "StartProgressWhenActionReady".
     */
    private boolean progressStartPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Which sound is being set while a permission prompt is open: 1 ringtone, 2 notification, 3
     * alarm, -1 nothing pending. The same number is used as the permission request code.
     */
    private int pendingPermissionCode = -1;

    /**
     * Playlist row the pending sound request applies to; -1 when nothing is pending. Both pending
     * fields are cleared together whenever the request is completed, declined or cancelled.
     */
    private int pendingTrackPosition = -1;

    /**
     * Together with canSetNotificationSound and canSetAlarmSound, controls which "set as" entries
     * the row context menu offers and whether the selected action runs.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotificationSound = false;

    private boolean canSetAlarmSound = false;

    /**
     * Controls the share entry in the row context menu and the share action that follows.
     */
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = true;

    /**
     * -1 means the theme id has not been resolved; onCreate resolves it, and it is passed to
     * ThemeResolver to get the app name for share text.
     */
    int themeId = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private CacheSyncTask cacheSyncTask;

    /**
     * Blink phase of the current-time label; each BlinkTimer tick applies this value and then
     * flips it.
     */
    private boolean timeTextVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * background track-info callbacks use it to change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    // Auto-play

    private int autoPlayTrack = -1;

    // Recycler view

    protected RecyclerView recyclerView;

    /**
     * Linear layout manager of the track list; saveListPosition and restoreListPosition use it to
     * store and restore the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    // Track info dialog

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, so rotation keeps the description scrolled to the
     * same place.
     */
    int trackInfoScrollY;
    /**
     * This and the next five fields hold the track info dialog's contents; showTrackInfo fills
     * them, onCreate restores them, and onPrepareDialog hides any section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds share text for a track. The title comes first; any non-empty artist, album and year
     * follow in brackets, separated by commas; remote items then add a space and their URI.
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". With an
     * empty title only the URI is used, and with neither the inner text stays empty. The result is
     * then placed into the listening_to format string.
     */
    private String buildNowPlayingText(/*@NonNull*/ final AudioItem selectedItem) {
        String nowPlayingText = "";
        if (selectedItem != null) {
            final String trackTitle = (selectedItem.title != null) ? selectedItem.title : "";
            if (trackTitle.length() > 0) {
                final String trackArtist = selectedItem.artist;
                final String trackAlbum = selectedItem.album;
                final String trackYear = selectedItem.year;
                final boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean haveYear = trackYear != null && trackYear.length() > 0;
                String trackText = trackTitle;
                // The bracket is added only when at least one of the three fields is present, so a
                // bare title has no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    trackText += " (";
                    if (haveArtist) {
                        trackText += trackArtist;
                        if (haveAlbum) {
                            trackText += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackText += ", " + trackYear;
                        }
                    } else {
                        if (haveAlbum) {
                            trackText += trackAlbum;
                            if (haveYear) {
                                trackText += ", " + trackYear;
                            }
                        } else {
                            if (haveYear) {
                                trackText += trackYear;
                            }
                        }
                    }
                    trackText += ")";
                }
                // For a remote item the URI is added so the person receiving the share can open
                // the track.
                if (selectedItem.isRemote()) {
                    String trackUri = selectedItem.uri;
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackUri;
                }
                nowPlayingText = trackText;
            } else {
                // With no title, a non-empty URI stands in for the whole text, without the bracket
                // or a second copy of the URI.
                final String trackUri = selectedItem.uri;
                //noinspection ConstantConditions
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Permissions

    private void setRingtoneWithPermission(final int permissionCode, int pos) {
        // The code and position are stored first because the permission answer arrives later, in
        // the dialog listener or in onRequestPermissionsResult, which read them from these fields.
        pendingPermissionCode = permissionCode;
        pendingTrackPosition = pos;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Storage write permission is needed before a track can be set as a sound; without it the
        // request goes through the runtime permission flow.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees a confirm dialog;
            // OK starts the system request with the pending code, while Cancel, any other button
            // or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio102661.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // Asks directly; the answer arrives in onRequestPermissionsResult with request
                // code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            // Permission already held: the code is mapped to a RingtoneManager type and the sound
            // is set immediately, using the position stored above.
            switch (permissionCode) {
                case 1:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clears the pending request once it has been dispatched, so onActivityResult cannot
            // repeat it.
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    // Playlist manager

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file, passing a maximum age
        // in milliseconds (86400000, one day, or 0 from onCreate and onRestart). The result comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second leads to
        // loadExpandedPlaylist.
        Intent intent = new Intent("com.EltaLio.Audio102661.PlaylistManager.action.LOAD", null, this, Audio102661_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102661_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /* Track metadata */

    private void showTrackInfo(/*@NonNull*/ final AudioItem selectedItem, final TrackMetadata metadata) {
        // Clears the pending fetch state, then posts the dialog swap to the handler so it runs on
        // the UI thread even when a background task calls in.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(3);

                    final String trackShoutcast;

                    // Metadata is used only when it is non-null and is not the object
                    // TrackMetadata.empty() returns (compared by reference); otherwise the title
                    // falls back to the item title and the stream section stays empty.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title, e.g. "Radio" + separator + separator + "Tune";
                        // without one it is just the item title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (selectedItem.title + separator + separator + metadata.getSongTitle()) : selectedItem.title;
                        // A non-zero status reads as online, zero as offline; listener counts and
                        // bitrate follow, one per line.
                        trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = selectedItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared on this path, so their sections are
                    // hidden; only title, stream status and description are shown.
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;

                    // Scroll offset is reset and showingTrackInfo set before the dialog opens,
                    // because onPrepareDialog fills the view only when that flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //noinspection deprecation
                    showDialog(2);
                    isNewErrorHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastErrorHtml; a null lastErrorHtml makes any
     * non-null URI count as new.
     */
    private boolean isNewErrorHtml(/*@Nullable*/ final String trackUri) {
        return (trackUri != null && !trackUri.equals(lastErrorHtml));
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCacheFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener handles Back or a touch outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // A single toast is reused so that rapid changes replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // View code

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only when playing is true and the service is playing this
        // activity's playlist; otherwise play is shown. Exactly one of the two is visible when
        // both exist. The views are looked up on first use and cached.
        boolean pp = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pp) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pp) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ARGB white with partial alpha until applyThemeColors replaces it; used for active controls
     * and text.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Starts equal to primaryColor; used to tint the shuffle and repeat indicators in their off
     * state.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A theme colour of -1 means "take the text colour of the toolbar_theme attribute"; any other
     * value is used as the primary colour. The secondary colour is then derived from the primary
     * through the same theme, and both are applied as tints and text colours to the control bar.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int primaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, primaryTheme));
            }
        } else {
            primaryColor = themeColor;
        }

        // If toolbar_theme does not resolve (id 0), the secondary colour stays equal to the
        // primary, so on and off indicators look the same.
        secondaryColor = primaryColor;
        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, secondaryTheme), primaryColor);
        }

        // Transport buttons and both time labels use the primary colour; the mode indicators below
        // use the secondary one, and updateShuffleIndicator and updateRepeatIndicator later switch
        // them to primary when a mode is on.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary colour; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(/*@NonNull*/ final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection ResourceType
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown values reset the icon and tint it secondary; SHUFFLE only switches
     * the tint to primary, keeping the current drawable.
     */
    private void updateShuffleIndicator(/*@NonNull*/ final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read through the getters, so saved preferences take priority over playlist or
     * service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The text is stored in statusText even if no title view exists, so it can be saved and
     * restored later.
     */
    private void setTrackTitle(/*@NonNull*/ final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(/*@NonNull*/ final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(/*@NonNull*/ final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looks up and caches the seek bar if needed, moves it to 0 and resets the current-time label.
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

    /* Local methods */

    private String getRingtoneTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        final int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and, for ringtones only, a cellular radio. Each failure shows a long toast and
     * stops. On success SetRingtoneService gets the item, the playlist folder and the type; its
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int pos, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
                if (selectedItem != null) {
                    // A live stream has no fixed file that could be used as a sound, so it is
                    // refused with a message naming the sound type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only ringtones are refused there.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the status text if any. Menu
     * selections pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode,
                                final String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Shuffling happens when the mode is set to SHUFFLE, so each switch to shuffle
            // produces a new order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only if its order differs from the
                // activity's. When both fields hold the same object, the first shuffle already
                // makes the orders equal, so the list is not shuffled twice.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // commit() writes synchronously, so a mode read right afterwards through
        // getSavedPlaylistMode sees the new value.
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The saved preference wins. Because getString falls back to SEQUENTIAL, the playlist and
     * service fallbacks below apply only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, stores the name
     * under REPEAT_MODE and shows the status text if any.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same priority as getPlaylistMode: the saved preference (default OFF) first, then the
     * playlist, the service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Starts a full rebuild of the playlist from resources by the playlist manager. The broadcast
     * PLAYLIST_EXPANDED later installs the result and hides the progress shown at the end of this
     * method.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102661_PlaylistManager.class);

        // A playlist with only name, source, modes and owner class is handed over through the
        // manager's static setter before the intent starts, so the service can fill it in from the
        // resource arrays passed in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio102661/playlist_126";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio102661_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102661_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102661_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102661_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102661_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102661_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads, so the next load can use it.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Preferences shared by name for the shuffle and repeat modes; separate from
     * getPreferences(MODE_PRIVATE), which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences p = getPrefs();
        if (p != null) {
            // With no stored value this returns OFF; a stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences p = getPrefs();
        if (p != null) {
            String modeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return playlistMode;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
     * restores the scroll position. When the service is bound it consumes a pending auto-play
     * track first, otherwise needsReload.
     */
    protected void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as context, click listener and context-menu listener,
        // plus the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102661));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the data is set lets the scroll target a row that now exists.
        restoreListPosition();

        // Nothing is played until both a playlist and a bound service exist; onServiceConnected
        // runs the same checks when the service connects later.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on a different playlist,
            // so a track from this playlist that is already paused or playing is not restarted.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed whether or not a track started, so it cannot
                // fire a second time.
                autoPlayTrack = -1;
                needsReload = false;
            }
            else if (needsReload) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the player state and current index when a
     * playlist exists, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, so position 0 is stored.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            // commit() writes synchronously, so the position is on disk before the activity pauses
            // or the playlist is reloaded.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Scrolls to the stored row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Selects the track locally, hands this playlist to the service with start position 0 and
     * auto-play off, and sends the play action with the row index. If the service is not bound
     * yet, it also binds and returns; onServiceConnected then refreshes the UI.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // The item is looked up through the adapter, so nothing is sent to the service when the
        // adapter has no item at that position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached view makes the next title update look it up again.
            trackTitleView = null;
            // The play intent has already been sent, so binding here only lets the activity follow
            // the playback it started.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Gives "audio_event", built from the activity type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the service is already playing the same playlist.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds equal content, only the player state is copied.
                // Otherwise the service playlist must be the same playlist as the new one, or the
                // service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if it still points at the item the
                    // service is playing; otherwise the new list is searched for that item, first
                    // by item and then by URI, giving -1 if it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's player state over, so rows show the right playing or
                // paused state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist and restarts from position 0, even when it kept
            // its own playlist's state above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /* Service Receivers */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies service broadcasts to the control bar: state changes switch buttons, labels and
         * blinking, position changes move the seek bar, and text and error broadcasts set the
         * title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another screen's playlist leaves this control bar unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws if the extra is missing or not
                // a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button with the progress reset and the service's
                    // now-playing text, before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeLabel();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control bar, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    // Paused makes the current-time label blink; showTimeLabel stops the blinking
                    // when another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeLabelBlinker != null) {
                            timeLabelBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the service's reported position;
                // TimeFormatter turns it into the label text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; when the service is stopped and the
                // title is not already no_track, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                final String errorText = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Before Android M apps can write system settings without asking; from M onwards
     * Settings.System.canWrite reports whether this app has been granted it.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    private boolean canWriteSettings() {
        boolean permitted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permitted = true;
        }
        else {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // Only a device that reports no phone type has no cellular radio
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Compares with the MEDIA_MOUNTED state string, so read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks the user to open the system screen where this package
     * can be allowed to change system settings. That screen returns with request code 50, which
     * onActivityResult uses to resume the request; declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int pos) {
        pendingPermissionCode = permissionCode;
        pendingTrackPosition = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                // Request code 50 ties the result to the check in
                                // onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Saves the current playlist to the JSON file through the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EltaLio.Audio102661.PlaylistManager.action.SAVE", null, this, Audio102661_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102661_playlist.json");
        // The playlist is handed over through the static setter before the service starts, because
        // the SAVE intent does not carry it.
        Audio102661_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /* Player UI */

    private void updatePlayerUi() {
        // Looks the seek bar up again on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only while the bound service is playing this activity's playlist;
            // otherwise the bar is disabled and the idle "no track" state is shown.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // passed to seekTo and TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is written only when no title is shown yet or the title
                    // reads no_track, so an error or saved title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position or duration is known, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        final String timeText = "0:00";
                        setTotalTime(timeText);
                    }
                    // Starts the progress loop; progressRunnable keeps re-posting itself every
                    // 1000 ms while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh; a drag seeks the service only
                // while this playlist is playing, but the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Uses the service's real playing flag, so resuming the activity during playback
                // shows the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                final String timeText = "0:00";
                setCurrentTime(timeText);
                setTotalTime(timeText);
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                // Rows are redrawn so no row keeps a stale playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the label visible; does nothing until the current-time view has
     * been cached.
     */
    private void showTimeLabel() {
        if (timeLabelBlinker != null && currentTimeView != null) {
            timeLabelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Other code */

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service taken from the binder, then calls selectFile with the shared
        // cache file name and afterwards mergeAndDelete with this activity's own cache file name,
        // in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102661_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Any pending loader is dropped along with the connection.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, refreshes the control bar, and then settles which playlist instance
        // both sides use before handling pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // If the service is already paused on this playlist, the time label starts blinking as
            // it would after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (timeLabelBlinker != null) {
                        timeLabelBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist without starting playback.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(existingPlaylist)) {
                    // When both hold the same playlist, the activity adopts the service's instance
                    // so index, state and order are shared, and the adapter is pointed at it.
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // Once bound, a pending auto-play track starts only when the service is stopped, or
                // paused on another playlist, as in refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsReload = false;
                }
                else if (needsReload) {
                    // Unlike the auto-play path, a pending reload plays the first track without
                    // checking the service state.
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Indicators are refreshed last, after the service is known, since the mode getters
            // can fall back to the service's values.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; the audioService reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service for its position once a second and re-posts itself only while the service
     * is playing, so the loop ends on pause or stop. onStop nulls seekBar, which also ends the
     * loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        final String timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist is the same playlist; most controls use this to decide whether to talk to the
     * service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each tick applies timeTextVisible to the current-time label and then flips it, making the
     * label blink while playback is paused.
     */
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /* Refresh action */

    private void hideRefreshAction() {
        // Collapses the refresh action view to stop the progress display and drops any pending
        // request to show it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Expands the refresh action view, which shows progress while the playlist is rebuilt.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            // Shown once the options menu has been created
            progressStartPending = true;
        }
    }

    /* Overrides */

    @Override
    public void onItemClick(final int pos) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int pos) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with a null item still gets the other entries below, under a
                // generic header and without the info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a cellular radio, matching the check in
            // setAsRingtone.
            if (canSetRingtone && hasCellularRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type below identify this screen to the analytics code in the base activity.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102661_activity_title);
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
     * Class names of the parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class checks whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Because the settings
        // screen does not report a decision, canWriteSettings is checked again, and on success the
        // stored request resumes at the storage permission step.
        if (requestCode == 50) {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                // Both fields must still be set; a request already cleared elsewhere is not
                // repeated.
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // The base class also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Transport buttons send intents to the service, previous and next move only the local
        // selection when another playlist is playing, and the mode indicators cycle their
        // settings.
        if (view != null) {
            // Play button
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play hands this activity's playlist to the service, so playback
                    // switches to this screen's list even if another was playing; the index sent
                    // is the current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause button
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // Stop button
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // Previous track button
            else if (id == R.id.prev) {
                // When the service plays this playlist it performs the step; otherwise only the
                // local selection moves and the rows are redrawn, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Next track button
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Shuffle track button
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast with
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Repeat track button
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the row position and the group id the action, as set up in
        // onCreateItemContextMenu; an id of -1 belongs to some other menu and goes to the base
        // class.
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info only sets the pending item and opens the progress dialog; onPrepareDialog for
        // id 3 starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    //noinspection deprecation
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 reuse their group number as the permission code; write-settings access
            // is checked first and, once held, the storage permission, so either prompt can
            // interrupt the flow.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    }
                    else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    }
                    else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    }
                    else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            // Shares a text built from the row's item; if that text is empty, a line with the app
            // name is used instead.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Download and play
            case 11:
                // Download and play: the cache service downloads the file and then fires a
                // PendingIntent that starts AudioService playing this row. Live streams and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (
                            selectedItem != null
                                    && selectedItem.isDownloadable()
                                    && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // request does not match and replace an earlier one that differs only in
                        // extras.
                        final int nextId = IdGenerator.next();
                        Playlist autoplaylist = playlist;
                        String autoplayTrackName = selectedItem.title;
                        Intent autoplayIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", pos);
                        autoplayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (autoplaylist != null) {
                            autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", autoplaylist.id);
                        }
                        // The manager key prefix and a nested PendingIntent that reloads the saved
                        // playlist file travel with the play intent, so the service can rebuild
                        // the playlist when it fires.
                        autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102661_PlaylistManager.getKeyPrefix());
                        if (autoplayTrackName != null && !autoplayTrackName.isEmpty()) {
                            autoplayIntent.putExtra("com.EltaLio.extra.TITLE", autoplayTrackName);
                        }
                        Intent autoplaylistIntent = Audio102661_PlaylistManager.createLoadIntent(this, "Audio102661_playlist.json");
                        autoplayIntent.putExtra(
                                "com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), autoplaylistIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, nextId, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With the cache service bound the download starts by direct call;
                            // otherwise the same data goes as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                // Download only: queues the file without auto-play, by direct call when the cache
                // service is bound or by intent otherwise.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            // Both play groups start the selected row through playTrack.
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind
            case 18:
                // Rewind on the current playing row seeks the service to 0 and resets the cached
                // item's size; on any other row only the size is reset, and only with a bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was changed above.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete file
            case 19:
                // Deletes the cached file for the row, by direct call when the cache service is
                // bound or by a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the control bar and list, restores saved state and the launching intent's
        // auto-play index, then loads the playlist, loads the ad and applies theme colours.
        // Playback does not start here; it waits for the service connection in onStart.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102661_activity_title);

        // The music controls are inflated into a ViewStub; if inflation yields no view the stub is
        // hidden.
        final ViewStub musicControlsProxy = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsProxy != null) {
            musicControlsProxy.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControlsProxy.setInflatedId(View.NO_ID);
            View musicControls = musicControlsProxy.inflate();
            if (musicControls == null) {
                musicControlsProxy.setVisibility(View.GONE);
            }
        }

        // Every control in the bar shares this activity as its click listener; onClick tells them
        // apart by view id.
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

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up row list

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Set before any adapter is attached, and kept in a field for the scroll save and restore
        // methods.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme id as not yet resolved.
        if (themeId == -1) {
            // Resolved once; -1 marks it as not resolved yet.
            themeId = ThemeResolver.resolve(this);
        }

        // Restore state

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was under way,
        // which later stops the playlist load from using the one-day maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so the options menu built later matches the state
            // before recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Restore info from the intent

        Intent intent = getIntent();
        // An AutoPlayTrack extra of -1 or none means nothing is played automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Restore the playlist

        needsReload = false;
        // If the manager is already loading, no second load is started; the running load's
        // broadcast will deliver the playlist.
        boolean playlistManagerBusy = Audio102661_PlaylistManager.isLoading(this);
        if (!playlistManagerBusy) {
            // Expandable playlists go through the playlist manager, with the refresh action
            // available; others are built synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102661_track_types, R.array.Audio102661_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age one day on a normal start, 0 while info for a track is being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102661/playlist_126";
                // Files, titles, descriptions and types come from four parallel resource arrays
                // for this screen.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio102661_track_files,
                        R.array.Audio102661_track_titles,
                        R.array.Audio102661_track_descriptions,
                        R.array.Audio102661_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The playlist exists now, so the adapter can be attached at once; auto-play waits
                // until the service is bound.
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start during a load, expandability is still computed so the refresh item
            // appears; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio102661_track_types, R.array.Audio102661_track_files);
                playlistExpandable = isExpandable;
                needRefresh = isExpandable;
            }
            // If the running job is an expansion, its progress is shown.
            if (Audio102661_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The default display can be null; the rotation is recorded only when it exists.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    @SuppressLint("CutPasteId")
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both are
        // built once and then filled or started in onPrepareDialog each time they open.
        switch (id) {
            // Track info
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Closing the info dialog by OK or by cancel clears the flag, so
                                // it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Getting track info
            case 3:
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog so it is built fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Pins the share action when it is enabled and keeps the refresh item only when
        // needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // Keeping a reference lets showRefreshAction and hideRefreshAction reach the item; a
        // pending progress request made before the menu existed is honoured here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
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
        // Loads the ad again into the same container after a delayed load.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and stops the blink timer.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropping the service reference leaves the receivers and callbacks without a service to
        // act on.
        audioService = null;
        timeLabelBlinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // rc false passes the item on to the base class. The shuffle items leave rc false, and the
        // repeat items set it only when a playlist exists.
        boolean rc = false;

        switch (item.getItemId()) {
            // Only shows a toast; the list does not move.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;

            case R.id.refresh:
                // The list position is saved before the rebuild so refreshPlaylistAdapter can
                // restore it afterwards.
                saveListPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's now-playing text, followed by the URI for remote items;
                // with no track in the service it uses the playlist's current item; if both give
                // nothing, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitleText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String trackUri = audioItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                rc = true;
                break;

            // Stop is sent to the service when bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                rc = true;
                break;

            default:
                break;
        }
        return rc || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position when the activity leaves the foreground.
        super.onPause();

        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 picks a background task by item
        // type and starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set and the view has been
            // inflated.
            final boolean showTrackInfo = (showingTrackInfo && trackInfoView != null);
            //noinspection ConstantConditions
            if (showTrackInfo) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule line and text are shown together when its value is
                // non-empty and hidden together otherwise; album, year, stream and description
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description text; otherwise the saved offset could be cut short.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Choice order: a live stream whose URI is new goes to Downloader; a live stream
            // matching lastErrorHtml shows empty metadata at once; an asset goes to AssetInfoTask;
            // any other item goes to StreamInfoTask. Each task reports through the listener to
            // showTrackInfo.
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (isNewErrorHtml(selectedItem.uri)) {
                        pendingTrackItem = selectedItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                showTrackInfo(selectedItem, metadata);
                            }
                        };
                        Downloader liveStreamInfoTask = new Downloader(listener);
                        trackInfoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    // No network fetch here; the empty metadata gives a dialog with only the title
                    // and description.
                    showTrackInfo(selectedItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = selectedItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        showTrackInfo(selectedItem, metadata);
                    }
                };
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // Asset files are looked up inside the playlist folder when it is set,
                        // e.g. folder "music" and URI "a.mp3" give "music/a.mp3".
                        String filename = selectedItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // progress dialog is removed through the handler, so the user is not left
                        // waiting.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //noinspection deprecation
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // No pending item (for example after the fetch was cancelled) closes the progress
            // dialog straight away.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //noinspection deprecation
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens; unknown repeat values check OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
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
                MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm; other codes go to the base class.
        switch (requestCode) {
            case 1:
                // Nothing is set when the permission is refused or the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including refusals and other request
        // codes.
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        // On return to the screen, an expandable playlist is brought up to date: an EXPANDED
        // status leads to a new expansion, SAVED to a load with a one-day maximum age, and any
        // other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistManagerStatus = Audio102661_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else {
                if (playlistManagerStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before the base class builds the retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the state that onCreate reads back; the keys on both sides must stay the same.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Reads the player type, binds to AudioService if no bind is active or pending, registers
        // the three receivers, and refreshes the control bar. Until the connection arrives the bar
        // reflects whatever service reference is held; onServiceConnected refreshes it again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 go with the intent.
            final Intent serviceIntent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, which onStop restores after
        // unregistering, so each start registers it exactly once.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving, unbinds from the
        // service, unregisters all three receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio102661_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it does not keep working after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound, and clearing both flags, lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping cached views makes later updates look them up again; a null seek bar also ends
        // progressRunnable's loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    @SuppressLint("CutPasteId")
    protected void onToolbarSwatchReady(int titanic, int secondary) {
        // A colour of -1 means no swatch colour is given, leaving the bar's background unchanged;
        // the secondary value is passed on, so -1 there makes applyThemeColors use the theme
        // instead.
        if (titanic != -1) {
            toolbarColor = titanic;

            final LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout; its ids are the ones looked up throughout this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* Receivers */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs playlists delivered by the playlist manager, asks for an expansion when no
         * saved playlist could be loaded, and hides refresh progress when an expansion ends or
         * fails.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service was
                // playing the old playlist (or had none).
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the swap and copied onto the loaded playlist, so stored
                // preferences override whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio102661_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service is updated before the adapter refresh, so
                    // refreshPlaylistAdapter's auto-play check sees the service's new state.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();
                    // If the service was playing the old playlist, it takes the new instance even
                    // when updateServicePlaylist kept its own.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (timeLabelBlinker != null) {
                                timeLabelBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from resources.
                loadExpandedPlaylist();
            }
            else if ("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, since the expansion intent
                // already asked the manager to save.
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio102661_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EltaLio.Audio102661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress; valueOf throws if the status string is
                // not a PlaylistStatus constant.
                final String statusText = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistManagerStatus) {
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
     * Background pass that brings each playlist item's cache entry in line with the files on disk,
     * network state and what the service is playing; it returns whether anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; the work runs on a background
         * thread.
         */
        Audio102661 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needsUpdate = false;
            // Work is done only when both a playlist and a cache service are present; otherwise
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkIsAvailable = NetworkState.isConnected();
                boolean networkIsWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the selected
                    // item when each row is matched.
                    AudioItem selectedItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cacheCount = activity.playlist.size();
                    // The loop checks isCancelled on every item so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < cacheCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            final String cacheUri = currentItem.uri;
                            final boolean currentCacheItem = currentItem.matches(selectedItem);
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem item = activity.audioCacheService.getItem(cacheUri);
                                // An item flagged downloaded loses the flag unless the network is
                                // up and the cached file exists.
                                if (item.downloaded) {
                                    if (!(networkIsAvailable && activity.isCacheFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(cacheUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkIsAvailable && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // On Wi-Fi, queued items that are downloadable and not live
                                // streams start downloading.
                                if (networkIsWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(currentItem.uri);
                                    }
                                } else if (
                                        (cacheState == CacheItem.CacheState.PLAYING
                                                || cacheState == CacheItem.CacheState.STREAMING)
                                                && (!isPlayingCurrentPlaylist || !currentCacheItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; when the service is neither playing nor paused the
                            // entry is left as it is.
                            if (isPlayingCurrentPlaylist && currentCacheItem) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(cacheUri, playingState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flag and the DOWNLOADED
                    // state are reconciled; entries in any other state are skipped.
                    int cacheCount = activity.playlist.size();
                    for (int i = 0; i < cacheCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            final String cacheUri = currentItem.uri;
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem item = activity.audioCacheService.getItem(cacheUri);
                                if (item.downloaded) {
                                    if (networkIsAvailable && activity.isCacheFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(cacheUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkIsAvailable && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
