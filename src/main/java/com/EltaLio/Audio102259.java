/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. Download and cache state
 * comes from a bound AudioCacheService. The playlist is either built at once from resource arrays
 * or, when it can be expanded, loaded or expanded by Audio102259_PlaylistManager, whose result
 * comes back as a local broadcast to PlaylistManagerReceiver. Player events arrive the same way in
 * AudioServiceReceiver and update the seek bar, time labels, title and list rows. onCreate builds
 * or requests the playlist, onStart binds the service and registers the three receivers, and
 * onStop undoes both, while shuffle and repeat modes and the list scroll position persist in
 * SharedPreferences. Setting a track as ringtone first asks for write-settings access, then
 * storage permission, and finally starts SetRingtoneService; track details use progress dialog 3
 * followed by info dialog 2.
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

import com.EltaLio.AudioService.PlayerState;
import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.AdvanceReason;
import com.EltaLio.Playlist.PlaylistBuilder;
import com.EltaLio.Playlist.PlaylistSource;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls it
 * back for row taps and for row context menus.
 */
public class Audio102259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean shouldAutoplay = true;
    
    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    
    /**
     * Both colors start at the same value; applyThemeColors replaces them once the theme or
     * toolbar swatch is known, and the shuffle and repeat icons tint with one or the other by
     * mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Holds the toolbar swatch color from onToolbarSwatchReady, which is also painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Mirrors whatever was last put in the track title view, even when that view was not found; it
     * is compared with the no_track string and saved in the instance state.
     */
    private String statusText;
    /**
     * Filled from the binder in serviceConnection and cleared in onDestroy; most handlers check it
     * for null, because until binding completes the activity has no player.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; download actions fall back to startService intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records the request type (1 ringtone, 2 notification, 3 alarm) and the list index, then
     * either acts at once when storage permission is held or asks for it. The request code equals
     * the type, so onRequestPermissionsResult can map the answer back to a RingtoneManager type.
     */
    private void requestStoragePermissionFor(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = itemIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog is shown first, and only its OK
            // button triggers the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the pending field, which was set to requestType just
                                    // above, so the request code still names the ringtone type.
                                    ActivityCompat.requestPermissions(Audio102259.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, or any other button, drops the pending request so a
                                // later settings result cannot act on it.
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                // No rationale needed, so the permission prompt is shown directly; the outcome
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already granted: the request type picks the matching RingtoneManager
            // type, for example request 2 becomes TYPE_NOTIFICATION.
            switch (requestType) {
                case 1:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was served at once, so both pending values return to -1.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * -1 means no request is pending. onActivityResult resumes the chain only when both this and
     * the next field differ from -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the list index of the chosen track, not a ringtone type;
     * setRingtoneFromTrack receives it as the index.
     */
    private int pendingRingtoneType = -1;

    /**
     * The same click handler serves both buttons, so it must tell them apart by the which
     * argument; the cancel listener covers back-press or an outside tap, which call neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * True only between onServiceConnected and onStop; playTrack uses it to decide between binding
     * and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind again while a
     * connection is pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Toggled on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Each time BlinkTimer runs this task it flips the current-time label's visibility, doing
     * nothing until that view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * Calls start on the blinker and forces the time label visible. It does nothing while
     * currentTimeView is still null, because the label is found lazily by setCurrentTimeText.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    
    /**
     * Created with the thread that builds the activity, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Restored from and saved to the instance state under "LastBad7Html"; isNewBadHtml compares a
     * stream URI with it before a live-stream page is fetched.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while info dialog 2 is shown; its OK and cancel handlers reset it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The row whose details are being fetched for progress dialog 3; it survives recreation as the
     * "GettingTrackInfo" parcelable.
     */
    AudioItem pendingTrackInfoItem;
    
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; fillTrackInfo writes them and onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    
    /**
     * The running fetch for track details; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The pause button shows only when the player is playing and its playlist is this activity's;
     * in every other case the play button shows. Both buttons are looked up lazily and skipped if
     * the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlayingState) {
        boolean showPause = isPlayingState && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play); 
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the player's
     * state in the background, returning whether any entry changed so onPostExecute can redraw the
     * list. Its activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio102259 activity;
        
        @Override
        protected final Boolean doInBackground(Void... p) {
            boolean changed = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file counts as present only when on Wi-Fi and the file exists, because
                // hasFile below is computed as isWifi && hasCachedFile.
                final boolean isWifi = NetworkState.isWifi();
                final boolean isConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Only when the service plays this same playlist do the player's current item
                    // and state feed into the row states.
                    final boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For a different playlist, AudioItem.empty() is what rows are matched against
                    // as the current item.
                    AudioItem current = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    
                    // The loop also checks isCancelled on every row so onStop's cancel(true) ends
                    // the sweep early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as downloaded whose file is missing, or that
                                // fails the Wi-Fi test, loses the flag.
                                if (cacheItem.downloaded) {
                                    final boolean hasFile = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    final boolean hasFile = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                final CacheState state = cacheItem.state;
                                // Queued entries start downloading once there is a connection, but
                                // only for downloadable items that are not live streams.
                                if (isConnected && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // leaves the row as it is.
                            if (isActivePlaylist && isCurrent) {
                                CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING; 
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the file checks run; rows whose entries need no
                    // change skip the changed flag through continue.
                    final int len = activity.playlist.size();
                    
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean hasFile = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    final boolean hasFile = isWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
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
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone, since the activity may already be stopping.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {}
    }
    
    /**
     * Resolves the file name through the cache service's path; a null or empty name, or an unbound
     * cache service, counts as no file.
     */
    private boolean hasCachedFile(String path) {
        if (audioCacheService != null && path != null && path.length() > 0) {
            File cacheFile = new File(audioCacheService.getFilePath(path));
            return cacheFile.exists();
        }
        
        return false;
    }
    
    /**
     * True only for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether to download a live stream's page or show empty metadata at once.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * SHUFFLE only retints the current drawable with the active color; SEQUENTIAL and any other
     * mode reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the icon, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the activity's list at once; turning it off only
                // records the mode on the list.
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null; 
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it is missing an activity list or its
                // order differs from it, so a list already in step is not reordered a second time.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; loadSavedShuffleMode reads it back
                // with valueOf, so renaming an enum constant would break saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // The toolbar buttons pass a message, the options menu passes null, so only the buttons
        // produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }       
    
    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive color; ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain one, both in the active color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iView != null) {
            switch (mode) {
                case OFF:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the activity's playlist, repaints the icon and
     * stores the mode name under REPEAT_MODE in the shared audio preferences.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }   

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is handed to the player when appropriate, a failed load triggers expansion, and an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no list or held the old one; only then does the service adopt the new list
                // below.
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences first, so the stored shuffle and repeat settings
                // win over whatever the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode mode = getShuffleMode();
                // The manager service publishes its result through this static slot rather than in
                // the broadcast itself.
                Playlist playlist2 = Audio102259_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Writes the freshly loaded list back through the manager so the saved file
                    // matches the current modes.
                    savePlaylistState();
                    
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    updateSeekBar();
                    
                    // A paused player of this playlist keeps its time label still, so the blinker
                    // is stopped as in the Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is expanded from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Audio102259_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not the manager returned a list, so the refresh spinner never
                // stays on after an expansion broadcast.
                hideRefreshAction();
            } 
            else if ("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EltaLio.Audio102259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusName != null)  {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Puts the current list in the manager's static slot and asks the manager to write it to
     * Audio102259_playlist.json; the slot must be set before the service starts, because that is
     * where the service reads the list from.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.EltaLio.Audio102259.PlaylistManager.action.SAVE", null, this, Audio102259_PlaylistManager.class);
        saveIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102259_playlist.json");
        Audio102259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Installs the adapter the first time or swaps its playlist, restores the saved scroll
     * position, then starts a track if one was asked for.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102259));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        
        // Auto-play needs both a list and a bound player; otherwise the request stays in
        // autoPlayTrack for onServiceConnected.
        if (playlist == null || audioService == null) return;
        
        // A track index from the launching intent is played once and then cleared, even if the
        // player's state prevented playback.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Play starts only when the player is stopped, or when it is paused on a different
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingRefresh) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        } else {
            // Neither request was pending, so pendingRefresh is left untouched.
            return;
        }
        
        pendingRefresh = false;
    }
    
    /**
     * Index of the track to play from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags decide which context menu entries are added and whether their actions run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    
    /**
     * Whether the playlist comes from the manager rather than straight from resources; it drives
     * refresh, save-on-stop and reload-on-restart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the list and the player are both ready.
     */
    private boolean pendingRefresh;
    /**
     * The toolbar refresh item whose action view shows progress; null until the options menu is
     * built or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should start once the menu exists, because
     * showRefreshAction can run before onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True when a player is bound, a list exists and the player's list is the same playlist; most
     * UI updates and controls are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null 
            && playlist != null 
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * On connect, takes the service from the binder, refreshes the seek bar and reconciles
     * playlists; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which is read and kept as
            // audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            }
                
            // Shares playlists: an empty player takes this list, and a player already on this
            // playlist lends its instance to the activity so both act on one object.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the player's instance keeps the current index and state shared, and
                    // the adapter is repointed at it to show the same rows.
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A launch-time track plays only when the player is stopped, or paused on another
                // playlist, so a running session is not interrupted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    // A pending refresh plays track 0 here without the stopped check that
                    // refreshPlaylistView applies.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and calls selectFile with "audio_cache.dat" and then
     * mergeAndDelete with this activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio102259_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache request is dropped together with the connection.
            infoTask = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest infoTask;

    /**
     * Reacts to the player's local broadcasts, but only while the player is on this activity's
     * playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                
                // PlayerState.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                switch (PlayerState.valueOf(stateText)) {
                    case Stopped:
                        // Stopped: the seek bar and time reset to zero, play shows, and the title
                        // clears unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);                                        
                        resetTitleBlink();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Preparing shows the pause button early and resets the position so the UI
                    // answers before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        
                        resetTitleBlink();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        break;
                    // Playing re-reads duration and position and restarts the one-second progress
                    // loop inside updateSeekBar.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        
                        resetTitleBlink();
                        break;
                    // Paused stops the blinker so the time label stays as it is.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                
                // Every state change redraws the rows so each one shows the current item's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
            
            else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar was already looked up; the
                // extra is in the same unit as the seek bar's range, which updateSeekBar sets from
                // getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                
                // A non-empty text from a stopped player becomes empty unless the title currently
                // reads no_track; an empty or missing text becomes no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                
                setTrackTitleText(text);
            }
            else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // Error text from the player replaces the title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            } 
        }
    }
    
    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Looks the label up once and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Copies the player's position into the seek bar and label, and reschedules itself one second
     * later for as long as the player keeps playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int position = audioService.getPosition();
                
                // A position of -1 shows "0:00" on the label, while the bar itself is given -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the loop to that view; the loop ends at the
                    // first tick on which the player is not playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }						
            }
        }
    };
    
    /**
     * Looks up the seek bar on every call, then either resets the controls to an idle no_track
     * state or loads duration, position, title and listener from the player.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar == null) {
            return; 
        }
 
        // No player, or a player on another playlist: the bar is disabled and everything shows
        // zero time and no_track.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            
            return;
        }
        
        seekBar.setEnabled(true);
        
        // Duration sets the bar's max, so progress and seeking use the same unit as getPosition.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            
            // The player's text replaces the title only when there is none or it reads no_track,
            // so an error message or restored title stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            
            // A duration of -1 shows "0:00" as the total time.
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A listener is set on every call; user drags seek the player only when it plays this
        // playlist, while the time label follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null){
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so it returns null only when the preferences
     * object is null; valueOf throws IllegalArgumentException for a stored name that is no longer
     * a constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        return mode;
    }
    
    /**
     * Same as the repeat loader, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        
        return mode;
    }
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones, telephony; then SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int selectedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid index yields null, which reaches the could-not-get-item toast instead of
            // an exception.
            AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Ringtones need a phone radio; notification and alarm sounds are allowed without
                // one.
                if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                svc.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svc.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svc);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Called when a details fetch finishes; clears the task and pending item, then posts the
     * dialog switch so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so the next request builds a fresh
                    // progress dialog and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new result starts the description scrolled to the top; only a restored
                    // dialog keeps its saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Builds the dialog text from the item and optional stream metadata; artist, album and year
     * are set empty here, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata meta) {
        // The metadata is compared by reference with TrackMetadata.empty(), so only that exact
        // object counts as having no metadata.
        if (meta != null && meta != TrackMetadata.empty()) {
            String cr = System.getProperty("line.separator");
            String metaTitle = meta.getSongTitle();
            // With a song title, the item title, a blank line and the song title are joined, for
            // example "Radio" and "Song" give "Radio", newline, newline, "Song".
            trackInfoTitle = metaTitle.length() > 0 ? item.title + cr + cr + metaTitle : item.title;
            
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, each from a format string resource.
            trackInfoShoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr + 
            getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + cr +
            getString(R.string.metadata_peak_listeners, meta.peakListeners) + cr +
            getString(R.string.metadata_max_listeners, meta.maxListeners) + cr +
            getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;

    /**
     * 0xFFFFFFFF as an int equals -1, so onCreate's check for -1 is true and ThemeResolver.resolve
     * replaces this value.
     */
    int defaultColor = 0xFFFFFFFF; 
    
    private Playlist playlist;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Seeds the manager's static slot with an empty playlist carrying the name, modes and owner
     * class, then asks the manager to fill it from the four resource arrays and save to
     * Audio102259_playlist.json; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.EltaLio.Audio102259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102259_PlaylistManager.class);
        PlaylistBuilder b = new PlaylistBuilder(this);
        b.name = "Audio102259/playlist_20";
        b.source = PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        // The slot must hold the shell before startService, because that is where the manager's
        // service reads it from.
        Audio102259_PlaylistManager.setCurrentPlaylist(b.build());
        i.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102259_track_files);
        i.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102259_track_titles);
        i.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102259_track_descriptions);
        i.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102259_track_types);
        i.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102259_playlist.json");
        i.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Starts the refresh spinner now or, without a menu yet, marks it to start when the menu
        // is built.
        showRefreshAction();
    }
    
    /**
     * With a menu item the action view expands at once and the deferred flag is cleared; otherwise
     * only the flag is set for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } 
        startProgressWhenReady = startWhenReady;
    }
    
    /**
     * Clears the deferred flag as well, so a menu built later does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Hands the list to the player, first moving its current index onto the item the player is on
     * when the player holds a different instance of the same playlist.
     */
    private void syncPlayerPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) return;
        
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            // Compares the player's list with the playlist field, not the parameter; the receivers
            // pass that same field, so both name one list there.
            boolean isServicePlaylist = audioServicePlaylist.isEqualTo(this.playlist);
            
            if (!isServicePlaylist) {
                boolean isActivePlaylist = audioServicePlaylist.isSamePlaylist(playlist);
                // A player on a different playlist keeps its place, and the list is still handed
                // over at the end.
                if (!isActivePlaylist) {
                    return;
                }
                int currentIndex = audioServicePlaylist.getCurrentIndex();
                // The player's index is trusted only if the item at it is the player's current
                // item; otherwise the item is searched in the new list, first as an item and then
                // by URI.
                if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the list's current index as
                // it was.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            
            // The list records the player's state, which saveListPosition later writes out.
            playlist.playerState = audioService.getState();
        }
        
        // Runs even when the player had no list, so the player always ends up on this list with
        // start position 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Marks the position as current, sends a play intent with TRACK_INDEX, and then binds or
     * refreshes the seek bar; nothing plays while no player is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The row is read through the adapter, so the position must be a row position; a missing
        // adapter or row stops here.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, Audio102259.this, audioService.getClass());
                i.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                // startService, not only the binding, carries the play request, so playback can
                // continue after this activity unbinds in onStop.
                startService(i);

                // The cached title view is dropped so the next title update finds it again.
                trackTitleView = null;
                
                // When no bound connection exists yet, binding is requested with the play intent;
                // otherwise the seek bar is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Routes the control buttons; play, pause and stop work only with a bound player, while
     * previous and next fall back to moving the list's own index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio102259.this, audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no list.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
                    i.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    Audio102259.this.startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio102259.this, audioService.getClass());
                    Audio102259.this.startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio102259.this, audioService.getClass());
                    Audio102259.this.startService(i);
                }
                break;
            case R.id.prev:
                // When the player is on this playlist it receives the previous action; otherwise
                // only the highlighted row moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Audio102259.this, audioService.getClass());
                    Audio102259.this.startService(i);
                } 
                else {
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
                break;
            case R.id.next:
                // Same split as previous, with next moving the list as a MANUAL advance.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio102259.this, audioService.getClass());
                    Audio102259.this.startService(i);
                } 
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so one tap turns shuffle off.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                    // toast.
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * One toast is reused so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    /**
     * With -1 the active color comes from the toolbar theme's text color, or stays as it was when
     * there is no toolbar theme; the inactive color is the theme's secondary color for it, else
     * equal to the active color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }
        
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        } 
        
        ImageView iView;
        // Play, pause, prev, next and the labels use the active color; shuffle and repeat start in
        // the inactive color until their mode icons are updated.
        if ((iView = (ImageView)findViewById(R.id.play)) != null) {
            iView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((iView = (ImageView)findViewById(R.id.pause)) != null) {
            iView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView;
        if ((tView = (TextView)findViewById(R.id.track_title)) != null) {
            tView.setTextColor(this.activeColor);
        }
        if ((tView = (TextView)findViewById(R.id.time_current)) != null) {
            tView.setTextColor(this.activeColor);
        }
        if ((iView = (ImageView)findViewById(R.id.prev)) != null) {
            iView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((iView = (ImageView)findViewById(R.id.next)) != null) {
            iView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((iView = (ImageView)findViewById(R.id.indicator_shuffle)) != null) {
            iView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((iView = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
            iView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((tView = (TextView)findViewById(R.id.time_total)) != null) {
            tView.setTextColor(this.activeColor);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Context menu items carry the row position as their item id and the action as their group id;
     * an id of -1 or an unknown group goes to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case 1:
                {
                    // Ringtone, notification and alarm share one path: write-settings access first
                    // where the platform requires it, then storage permission, with the group
                    // number as the request type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                }
                break;
            case 2:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                }
                break;
            case 3:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                }
                break;
            case 4:
                {
                    // Shares the chosen row's now-playing text as plain text; with no row or no
                    // list a toast is shown and no share sheet opens.
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String title = ThemeResolver.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, title);
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                }
                break;
            case 11:
                // download, then play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from IdGenerator, so the play intent
                        // and the nested load intent do not replace each other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist track = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (track != null) {
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", track.id);
                        }
                        // The manager prefix and the load intent let the player rebuild this
                        // playlist from its file, since it receives only an id and an index here.
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102259_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio102259_PlaylistManager.createLoadIntent(this, "Audio102259_playlist.json");
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent requestDownloadIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (requestDownloadIntent != null) {
                            // Through the bound cache service when available; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, requestDownloadIntent);
                            } else {
                                Intent svc = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                svc.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", requestDownloadIntent);
                                Audio102259.this.startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    // Live streams and items that are not downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                            Audio102259.this.startService(svc);
                        }
                    }
                }
                break;
                
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // Deletion goes through the bound service or, when unbound, a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            Audio102259.this.startService(svc);
                        }
                    }
                }
                break;
            case 18:
                // For the playing row of this playlist the player seeks to 0 and the cached size
                // is reset; for any other row only the size is reset when the cache service is
                // bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(pos), 0);
                        handled = true;
                    }
                    // The list is redrawn only when one of those branches ran.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Both groups start the row through playTrack.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null
                    && playlist != null 
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(pos)) 
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio102259.this, audioService.getClass());
                    startService(i);
                }
                break;
            case 6:
                // track info
                {
                    // The row becomes the pending item, and showing dialog 3 makes onPrepareDialog
                    // start the details fetch.
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            pendingTrackInfoItem = selItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null
                    && playlist != null 
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(pos)) 
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, Audio102259.this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        // Every group handled above reports true, even if its checks skipped the action.
        return true;
    }
    
    /**
     * Builds a title with album, artist and year in brackets, adds the URI for remote items, and
     * wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title "T", album "A" and year "Y" give "T (A, Y)"; artist "B" alone
                // gives "T (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist; 
                        }
                        if (hasYear) {
                            title += ", " + year; 
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                
                // Remote items append the URI after a space, as in "T (A) " followed by the URI;
                // local items keep the title alone.
                trackTitle = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the URI alone is used; with neither, the wrapped text is built
                // from an empty string.
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    title = audioItem.uri;
                    trackTitle = title;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Adds entries only for a valid row; the group id names the action and the item id carries the
     * row position for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Records the pending request and, after the user's OK, opens the system screen for modifying
     * settings for this package; the answer returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EltaLio"));
                        startActivityForResult(intent, 50); 
                        }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Code 50 is the return from the settings screen: with access now granted, the recorded
     * request goes on to the storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Below Android M, apps need no runtime grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only a reported phone type of NONE blocks
     * ringtones.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Stores the first fully visible row, the list's player state and its current track in this
     * activity's private preferences; with no fully visible row, 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) { 
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * Scrolls back to the stored row, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }
    
    /**
     * A named shared file, separate from the per-activity preferences used for the list position;
     * it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Preferences win; the playlist, then the player, then OFF are used only when the preferences
     * object is null, since loadSavedRepeatMode otherwise returns OFF by default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
 
        setToolbarTitle(R.string.Audio102259_activity_title);
        
        // Inflates the music controls into the stub when present; a stub that produced no view is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) still
            // finds it in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wires all control buttons to onClick; any button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play); 
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The list view must exist in the layout, since setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {
            defaultColor = ThemeResolver.resolve(this);
        }

        boolean showingInfo = false;
        // Restores the track-info dialog state, the title text and the refresh-action flags after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the details fetch was in progress, which makes the
            // playlist load below accept a file of any age.
            showingInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }

        Intent i = getIntent();
        if (i != null) {
            // A launch intent can name a track to play once the list and the player are ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        
        pendingRefresh = false;
        
        // Nothing is requested while the manager is already loading or expanding, since its
        // broadcast will deliver the list.
        if (!Audio102259_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102259_track_types, R.array.Audio102259_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is showing or being fetched, otherwise one day:
                // 24*60*60*1000 = 86,400,000 ms.
                long millis = showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(millis);
            } else {
                // A list that cannot be expanded is built at once from the four resource arrays
                // and shown without the manager.
                PlaylistBuilder b = new PlaylistBuilder(this);
                b.name = "Audio102259/playlist_20";
                b = b.fromResources(this, R.array.Audio102259_track_files, R.array.Audio102259_track_titles, R.array.Audio102259_track_descriptions, R.array.Audio102259_track_types);
                b.source = PlaylistSource.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags recomputed; a recreated activity keeps the
            // restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102259_track_types, R.array.Audio102259_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio102259_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the player once per start and registers the three local receivers; every step here is
     * undone in onStop, so the two must stay in step.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action is only the bind intent; playback starts later through explicit
            // play intents.
            Intent i = new Intent("com.EltaLio.audio.action.START", null, Audio102259.this, AudioService.class);
            i.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when null; onStop unregisters it and nulls
        // it, so each start registers exactly once.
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
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EltaLio.Audio102259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EltaLio.Audio102259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Shows the idle state until the player connects and onServiceConnected refreshes it
        // again.
        updateSeekBar();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Saves the track-info state, title and refresh flags; the scroll position is read from the
     * live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Saving here stores the list position before the activity can be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListPosition();
        
        activityRetained = false;
    }
    
    private boolean activityRetained;
    
    /**
     * Set when the framework keeps a non-configuration instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sweep, unbinds, unregisters receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio102259_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is tied to serviceBound; both flags reset so onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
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
        
        // These views are found again lazily after restart.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }
    
    /**
     * Cancels any details fetch and detaches from the player before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
        audioService = null;
        titleBlinker.stop();
        
        super.onDestroy();
    }
    
    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while details
     * load; other ids go to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it
                    // and onSaveInstanceState can read its scroll.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;
            
            case 3:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch and removes dialog 3 so a
                    // later request starts fresh.
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * For dialog 2, fills each section and hides empty ones; for dialog 3, starts the details
     * fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:
                {
                    // The info dialog is filled only while showingTrackInfo is set and its view
                    // exists.
                    if (!showingTrackInfo || trackInfoView == null) {
                        return;
                    }
                    {
                        TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tvTitle != null) {
                            // An empty title shows the track_has_no_title text instead.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                            tvTitle.setText(title);
                        }
                    }
                    
                    {
                        // Heading, divider line and text are shown or hidden together; the same
                        // pattern repeats for album, year, stream status and description.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (tvArtist != null) {
                                tvArtist.setText(trackInfoArtist);
                                tvArtist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (tvArtist != null) {
                                tvArtist.setVisibility(View.GONE);
                            }
                        }
                    }
                    
                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (tvAlbum != null) {
                                tvAlbum.setText(trackInfoAlbum);
                                tvAlbum.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (tvAlbum != null) {
                                tvAlbum.setVisibility(View.GONE);
                            }
                        }
                    }
                    
                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (tvYear != null) {
                                tvYear.setText(trackInfoYear);
                                tvYear.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (tvYear != null) {
                                tvYear.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView tvMpcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (tvMpcast != null) {
                                tvMpcast.setText(trackInfoShoutcast);
                                tvMpcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (tvMpcast != null) {
                                tvMpcast.setVisibility(View.GONE);
                            }
                        }
                    }
                    
                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (tvDescription != null) {
                                tvDescription.setText(trackInfoDescription);
                                tvDescription.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the text's
                                // height is known.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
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
                            if (tvDescription != null) {
                                tvDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                    
                }
                break;

            case 3:
                // Captured as final so the callbacks below use the item from this moment.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams either fetch a page with Downloader when isNewBadHtml allows
                    // it, or show empty metadata at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoListener pageHandler = new TrackInfoListener() {
                                public void onTrackInfo(TrackInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            Downloader pageTask = new Downloader(pageHandler);
                            trackInfoTask = pageTask;
                            pageTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        
                        return;
                    }
                    
                    pendingTrackInfoItem = item;
                    
                    TrackInfoListener resultHandler = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    
                    // Assets are opened through AssetManager, prefixed with the playlist folder,
                    // for example folder "music" and "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its details read from its URI by StreamInfoTask.
                        StreamInfoTask infoExtractTask = new StreamInfoTask(resultHandler);
                        trackInfoTask = infoExtractTask;
                        infoExtractTask.execute(new String[] {item.uri});
                    }
                } else {
                    // Without a pending item the progress dialog is removed, posted so it happens
                    // after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Sets the share item to always show with its icon, keeps the refresh item only when
     * needRefreshAction is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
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
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode(); 
                item = submenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    // Unknown repeat modes fall through to OFF.
                    default:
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
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so the superclass also sees them; the repeat
        // entries count as handled only when a list exists.
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion, since the refreshed list is shown
            // through refreshPlaylistView, which restores it.
            case R.id.refresh:
                {
                    saveListPosition();
                    
                    expandPlaylist();
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio102259.this, audioService.getClass());
                    Audio102259.this.startService(i);
                }
                handled = true;
                break;
            // Prefers the player's now-playing text plus the URI of a remote item, then the list's
            // current row, and finally the app name.
            case R.id.share:
                {
                    String title = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String serviceTitle = audioService.getNowPlayingText();
                        if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, serviceTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (title.length() > 0) {
                                title = title + " ";
                            }
                            title = title + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultColor));
                    }
                    
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(i);
                    handled = true;
                }
                break;
            default:
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Asks the manager to load the saved playlist file if it is younger than the given age; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxExtractedJsonAgeMillis) {
        Intent loadIntent = new Intent("com.EltaLio.Audio102259.PlaylistManager.action.LOAD", null, Audio102259.this, Audio102259_PlaylistManager.class);
        loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102259_playlist.json");
        loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExtractedJsonAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * On return to an expandable playlist, ads refresh and the list is expanded again if the last
     * status was EXPANDED, or reloaded with a one-day limit if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.refresh();
            
            PlaylistStatus status = Audio102259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102259_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Request codes 1 to 3 are the ringtone types from requestStoragePermissionFor;
     * pendingRingtoneType supplies the row index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Negative indexes are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets audio_main as the layout; onCreate looks up the controls and the list after
     * super.onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
