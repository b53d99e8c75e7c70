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
 * The activity is its own click listener for the player buttons, and is also the item-click and
 * context-menu listener that refreshPlaylistView hands to the PlaylistAdapter, so taps and long
 * presses on rows come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio102657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached, passing this activity and a fixed style key.
     */
    private static AndromoActivity.ParentReachability mParentChecker = new AndromoActivity.ParentReachability();

    /**
     * -1 means not yet resolved; onCreate resolves it with ThemeResolver only while it is still
     * -1, and the share paths use it to look up the app name for the fallback share text.
     */
    int mThemeId = -1;
    /**
     * The playlist shown in the list; it is replaced wholesale by manager broadcasts, or by the
     * service's own instance when both are the same playlist, and it is null until building or
     * loading finishes, so almost every use checks it first.
     */
    private Playlist mPlaylist;

    /**
     * Cancelled and dropped in onStop so no sync runs on against a stopped activity.
     */
    private CacheSyncTask mCacheSyncTask;

    /**
     * Created with the activity, so it posts onto the main thread; metadata callbacks use it to
     * move dialog work onto the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set in mAudioConnection.onServiceConnected from the binder's serviceReference and cleared in
     * onDestroy; null until the bind completes, so every caller must check it.
     */
    private AudioService mAudioService;
    /**
     * Set in mCacheConnection.onServiceConnected; while it is null the download and delete actions
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService mAudioCacheService;
    private boolean mCacheBound;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the local
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Last vibrant toolbar colour from onToolbarSwatchReady, also painted onto the music control
     * bar.
     */
    private int mToolbarColor;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Feature switches: each decides whether its context menu entry is added and whether selecting
     * it does anything; the ringtone entry also needs a telephony-capable device.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;

    /**
     * True while the track info dialog is up; saved across recreation and, when true, forces the
     * next playlist load to ignore any cached copy (maximum age 0).
     */
    boolean mShowingTrackInfo;
    /**
     * Set when the activity is retained across a configuration change and reset in every onPause.
     */
    private boolean mRetainingInstance;
    private int mLastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, either when the service connects or when the playlist view refreshes with a
     * service present, and then set back to -1.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Named preference file holding the saved shuffle and repeat modes; it is separate from the
     * per-activity preferences that saveListPosition and restoreListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The SAVE intent carries only the target filename, so the playlist reaches the manager
     * through its static setter, which must be called before startService.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.EltaLio.Audio102657.PlaylistManager.action.SAVE",
                null, this, Audio102657_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102657_playlist.json");
        Audio102657_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);

    }

    /**
     * SHUFFLE only recolours the button with the accent colour and keeps its current drawable;
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the quieter icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * one shared object or two separate ones, then redraws the button, saves the mode and
     * optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the displayed playlist immediately; switching back
                // to SEQUENTIAL only changes the flag and leaves the order as it is.
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = (mAudioService != null ? mAudioService.getPlaylist() : null);
        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Skips a second shuffle when the service's playlist already has the same order as
                // the freshly shuffled mPlaylist, for example when both fields point at the same
                // object, so the list and the service keep the same order.
                if ((mPlaylist != null && !playlist.hasSameOrder(mPlaylist)) || mPlaylist == null) {
                    playlist.shuffle();
                }
            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back
                // with valueOf, so renaming an enum constant makes older saved values throw on
                // load.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        // Menu selections pass null here to change the mode silently; the toolbar button passes a
        // message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * OFF and unknown modes use the plain repeat drawable in the icon colour, ALL_TRACKS uses it
     * in the accent colour, and ONE_TRACK switches to the repeat-one drawable in the accent
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * The service gets the mode through its setter while the local playlist gets its field set
     * directly; both are skipped when absent, and the mode is still saved under REPEAT_MODE so it
     * applies the next time a playlist is built or loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * Reads the stored name with OFF as the default and converts it with valueOf, which throws
     * IllegalArgumentException if the stored text names no RepeatMode constant; it returns null
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);

        }

        return repeatMode;

    }

    /**
     * Same scheme as getSavedRepeatMode: the default is SEQUENTIAL, and valueOf throws on a stored
     * name that matches no constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);

        }

        return shuffleMode;

    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * getSavedRepeatMode returns null, which needs a null preference object, so the stored value
     * is in effect the source of truth.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {

            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;

    }

    /**
     * Same order as getRepeatMode: saved preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {

            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;

    }

    /**
     * Both buttons share one click listener, which must tell them apart by the which argument; the
     * cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Builds "title (artist, album, year)" while leaving out empty parts, for example title
     * "Song", no artist, album "A" and year "1999" give "Song (A, 1999)"; remote items get their
     * URI appended after a space, items without a title fall back to the URI alone, and the text
     * is always wrapped in the listening_to format string, even when it stays empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Brackets are added only when at least one of artist, album or year is present,
                // so an item with only a title produces just the title.
                if (hasArtist || hasAlbum || hasYear) {

                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {

                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";

                } else {
                    nowPlaying = title;
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            } else {

                String location = audioItem.uri;

                if (location != null && location.length() > 0) {
                    nowPlaying = audioItem.uri;
                }

            }

        }

        return getString(R.string.listening_to, nowPlaying);
    }

    // Hands the given playlist to the audio service, carrying over the service's current position and state
    private void restorePlaylistPosition(Playlist playlist) {

        if (mAudioService != null && playlist != null) {

            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {

                // Called before any comparison, whether or not the reconciliation below runs.
                Playlist.prepare();

                // When the service already holds an equal playlist nothing needs re-indexing, and
                // only the player state is copied across below.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {

                    // A different playlist in the service means it is playing something else, so
                    // the method returns without handing this playlist over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; for example, if index 3 now holds another item after
                    // reordering, the item is looked up by identity and then by URI in the new
                    // playlist.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 from a failed lookup is rejected here, so the playlist keeps
                    // whatever current index it had.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }

                }

                // Copies the service's player state so that saved positions and list rows show the
                // real state.
                playlist.playerState = mAudioService.getState();

            }

            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;

        }

    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; a read-only mount or missing storage makes ringtone
     * setting refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));

    }

    /**
     * Before Android M apps need no runtime grant to change system settings, so the answer is
     * always true there; from M onward it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;

    }

    /**
     * Reports true when no TelephonyManager is available and false only when the phone type is
     * PHONE_TYPE_NONE; this hides the ringtone entry and refuses ringtone setting on devices
     * without telephony.
     */
    private boolean isPhoneAvailable() {

        boolean available = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            available = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return available;

    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise it checks
     * the disk at the path the cache service builds for that file name.
     */
    private boolean cacheFileExists(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request first so onActivityResult for request code 50 can resume it after
     * the system settings screen; the positive button opens the write-settings screen for this
     * package, and negative, any other button, and cancel all clear the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int itemId) {

        mPendingRingtoneType = ringtoneType;
        mPendingItemId = itemId;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case Dialog.BUTTON_NEGATIVE:

                                mPendingRingtoneType = -1;
                                mPendingItemId = -1;

                                break;

                            case Dialog.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EltaLio"));
                                startActivityForResult(intent, 50);

                                break;

                            default:

                                mPendingRingtoneType = -1;
                                mPendingItemId = -1;

                                break;

                        }

                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        mPendingRingtoneType = -1;
                        mPendingItemId = -1;

                    }

                });

    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE only, the device has telephony; each
     * failure shows a long toast, and only when all pass is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType) {

        if (isExternalStorageMounted()) {

            AudioItem audioItem = null;

            if (mPlaylist != null) {

                if (mPlaylist.isValidIndex(itemId)) {
                    audioItem = mPlaylist.getItem(itemId);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so ringtoneType must be one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneService.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        ringtoneService.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneService);
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }

    }

    // Broadcast receiver to receive broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver  {

        /**
         * Every broadcast is ignored unless the service is playing the same playlist the activity
         * shows, so events from another playlist never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                    // The state extra carries a PlayerState enum name, which valueOf converts
                    // below.
                    int playerType = intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(state)) {

                        case Stopped:

                            // The seek bar is looked up again here because onStop clears mSeekBar.
                            if (mSeekBar == null) {
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Blanks the title on stop unless it already shows the no_track text,
                            // so a stopped player shows neither a stale title nor an empty line in
                            // place of no_track.
                            if (mCachedTitle != null && !mCachedTitle.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // While preparing, the pause button is already shown and the position is
                        // reset, so the controls react before audio starts.
                        case Preparing:

                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;

                        case Playing:

                            // updatePlayerUi also starts the once-a-second progress polling when
                            // the service reports playing.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;

                        case Paused:

                            updatePlayPauseButtons(false);
                            // A paused player makes the current time blink until a Stopped,
                            // Preparing or Playing broadcast calls stopBlinking.
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }

                            break;

                        default:

                            break;

                    }

                    // Redraws every row so each row's play state indicator follows the new player
                    // state; mRecyclerView is set in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position broadcasts are applied only while the seek bar is cached, so they
                    // are dropped after onStop until updatePlayerUi looks the seek bar up again.
                    if (mSeekBar != null) {
                        int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track; a non-empty text is blanked when the
                    // service is stopped and the title shows something other than no_track, which
                    // matches the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (mAudioService != null && mAudioService.getState() == AudioService.PlayerState.Stopped && mCachedTitle != null && !mCachedTitle.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {

                    // A service error replaces the title with the error text and leaves the
                    // controls as they are.
                    String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }

                }

            }

        }

    }

    // Broadcast receiver to receive broadcasts from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }

    // Broadcast receiver to receive broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    // Broadcast receiver to receive broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch is picked by the action string of a manager broadcast registered in
            // onStart.
            String action = intent.getAction();

            if ("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before mPlaylist is replaced: true when the service is bound and either
                // has no playlist or holds the same playlist as the old mPlaylist; for example, a
                // service playing another playlist gives false, so a reload never takes over
                // unrelated playback.
                boolean forcePlay = !(mAudioService == null || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));
                // Modes are read from preferences so the loaded playlist uses the user's current
                // choice, not whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist arrives through the manager's static slot rather than in the
                // broadcast intent.
                Playlist newPlaylist = Audio102657_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    mPlaylist = newPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // Position is reconciled before the list refresh so the adapter draws the
                    // correct current row, and savePlaylist then writes back the playlist with the
                    // reconciled index and modes.
                    restorePlaylistPosition(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Makes sure the service holds the new instance, which restorePlaylistPosition
                    // skips when the service holds a playlist equal to the old one.
                    if (forcePlay) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // After a reload the paused state would otherwise not blink, because no state
                    // broadcast follows the load.
                    if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                }

            } else if ("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that produced no playlist (for example no saved file, or one older than
                // the maximum age) falls back to expanding from resources.
                expandPlaylist();

            } else if ("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as forcePlay above; the playlist is not saved again here because
                // expandPlaylist asks the manager to save after expanding.
                boolean applyPlaylist = !(mAudioService == null || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio102657_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    mPlaylist = newPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistPosition(mPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.EltaLio.Audio102657.PlaylistManager.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (error != null) {

                    // valueOf throws IllegalArgumentException if the status text names no
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on, by stopping the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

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

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the audio service is playing, then redraws the list if anything changed;
     * mParent starts null and must be set before execute, because every step reads the activity's
     * fields through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio102657 mParent = null;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = mParent.mPlaylist;
            boolean refresh = false;

            if (playlist != null && mParent.mAudioCacheService != null) {

                // A downloaded flag counts as verified only when Wi-Fi is up and the file exists,
                // so without Wi-Fi every downloaded item is marked not downloaded; hasNetwork only
                // gates starting queued downloads.
                boolean hasWiFi = NetworkState.isWifi();
                boolean hasNetwork = NetworkState.isConnected();

                // Sync with audio player
                if (mParent.mAudioService != null) {

                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item and the current-item branches below are skipped.
                    boolean isPlayingCurrentPlaylist = mParent.mPlaylist.isSamePlaylist(mParent.mAudioService.getPlaylist());

                    AudioItem currentItem = (isPlayingCurrentPlaylist ? mParent.mAudioService.getCurrentItem() : AudioItem.empty());

                    int count = mParent.mPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = mParent.mPlaylist.getItem(i);

                        if (audioItem != null) {

                            String itemKey = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (mParent.mAudioCacheService.hasItem(itemKey)) {

                                CacheItem cacheItem = mParent.mAudioCacheService.getItem(itemKey);

                                // Two-way repair: a downloaded flag without a verified file is
                                // cleared, and an item whose state is DOWNLOADED but whose flag is
                                // false gets the flag if the file is verified, or goes back to
                                // NONE if not.
                                if (cacheItem.downloaded) {

                                    boolean verifiedDownload = (hasWiFi && mParent.cacheFileExists(cacheItem.fileName));
                                    if (!verifiedDownload) {
                                        mParent.mAudioCacheService.setItemDownloaded(itemKey, false);
                                        refresh = true;
                                    }

                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean verifiedDownload = (hasWiFi && mParent.cacheFileExists(cacheItem.fileName));

                                        if (verifiedDownload) {
                                            mParent.mAudioCacheService.setItemDownloaded(itemKey, true);
                                        } else {
                                            mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                        }

                                        refresh = true;
                                    }

                                }


                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only with a network connection,
                                // and only when the item is downloadable and not a live stream.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        mParent.mAudioCacheService.downloadFile(audioItem.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!(isPlayingCurrentPlaylist && isCurrentItem)) {

                                        mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }

                                }

                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the record unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {

                                if (mParent.mAudioService.isPlaying()) {
                                    if (mParent.mAudioService.isStreaming()) {
                                        mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (mParent.mAudioService.isPaused()) {
                                    mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }

                            }

                        }

                    }

                } else {

                    // Sync without audio player

                    int count = mParent.mPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = mParent.mPlaylist.getItem(i);

                        if (audioItem != null) {

                            String itemKey = audioItem.uri;

                            if (mParent.mAudioCacheService.hasItem(itemKey)) {

                                CacheItem cacheItem = mParent.mAudioCacheService.getItem(itemKey);
                                if (cacheItem.downloaded) {

                                    boolean verifiedDownload = (hasWiFi && mParent.cacheFileExists(cacheItem.fileName));
                                    if (!verifiedDownload) {
                                        mParent.mAudioCacheService.setItemDownloaded(itemKey, false);
                                        refresh = true;
                                    }

                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean verifiedDownload = (hasWiFi && mParent.cacheFileExists(cacheItem.fileName));

                                        if (verifiedDownload) {
                                            mParent.mAudioCacheService.setItemDownloaded(itemKey, true);
                                        } else {
                                            mParent.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                        }

                                        refresh = true;
                                    }

                                }

                            }

                        }

                    }

                }

            } else if (mParent.mPlaylist != null) {

                AudioCacheService cacheService = mParent.mAudioCacheService;

            }

            // Autoboxed to Boolean; onPostExecute casts it back, and true means at least one
            // record changed.
            return refresh;

        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean refresh = (Boolean)result;

            // A cancelled task never touches the list, which matters because onStop cancels it as
            // the activity stops.
            if (!isCancelled()) {

                if (refresh) {

                    if (mParent.mRecyclerView != null) {
                        RecyclerView.Adapter adapter = mParent.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }

            }

        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps on shuffle or repeat
     * update a single toast instead of queueing several.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }

        }

    }

    /**
     * -1 means derive the accent from the toolbar theme's text colour; any other value is used as
     * is, and if -1 is passed and the theme has no toolbar_theme, the accent keeps its previous
     * value (at first the field default).
     */
    private void applyThemeColors(int suggestedColor) {

        if (suggestedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mAccentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            mAccentColor = suggestedColor;
        }
        // The icon colour starts equal to the accent and is replaced by the theme's secondary
        // colour for that accent when a toolbar theme exists; the shuffle and repeat icons use it,
        // while their update methods switch to the accent when a mode is active.
        mIconColor = mAccentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), mAccentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }

    }

    /**
     * -1 means no request is pending; the type holds the context menu code 1, 2 or 3 (not a
     * RingtoneManager constant), and both values survive the permission dialogs and the system
     * settings screen until the flow ends.
     */
    private int mPendingRingtoneType = -1;
    private int mPendingItemId = -1;

    private Toast mToast = null;
    /**
     * Colours used until applyThemeColors runs.
     */
    private int mAccentColor = 0xDFFFFFFF;
    private int mIconColor = 0xDFFFFFFF;

    /**
     * mServiceConnected becomes true in onServiceConnected, and mServiceBinding is set when
     * bindService is called and cleared in onStop after an unbind; together they stop onStart from
     * binding twice.
     */
    private boolean mServiceConnected = false;
    private boolean mServiceBinding = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest mCacheLoader;

    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is available, and the flag
     * survives recreation through saved state.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean mNeedRefreshAction;
    private boolean mPlaylistIsExpandable;
    /**
     * Null until the options menu is created, or when the refresh item was removed.
     */
    private MenuItem mRefreshMenuItem;

    private AudioServiceReceiver mAudioServiceReceiver;

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Views are found lazily and cached; mSeekBar and mTrackTitleView are cleared in onStop (and
     * the title view also in playTrack) so the next use looks them up again.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private String mCachedTitle;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;

    /**
     * Request to play track 0 once both playlist and service are ready; onCreate clears it, and it
     * is consumed in onServiceConnected or refreshPlaylistView.
     */
    private boolean mAutoPlayPending;

    private TextView mTrackTitleView;

    /**
     * Needs mAudioCacheService, so it is called only from the cache connection callback; it
     * selects the shared cache file before merging the activity-specific cache file into it.
     */
    void startServices() {
        mAudioCacheService.selectFile("audio_cache.dat");
        mAudioCacheService.mergeAndDelete("Audio102657_cache.dat");
    }

    private ServiceConnection mAudioConnection = new ServiceConnection() {

        // After flagging the connection and refreshing the UI, this resumes blinking for a paused
        // current playlist and then reconciles playlists: an empty service gets mPlaylist, a
        // service holding the same playlist gives its own instance to the activity and adapter so
        // both share one object, and a service playing another playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The cast assumes the binder comes from the audio service's ServiceBinder.
            mAudioService = (AudioService)serviceBinder.serviceReference.get();
            mServiceConnected = true;

            updatePlayerUi();

            if (mAudioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (mAudioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (mPlaylist != null && mAudioService != null) {

                Playlist playlist = mAudioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    // Autoplay is turned off so handing over the playlist never starts playback by
                    // itself.
                    mAudioService.setAutoPlay(false);
                } else if (mPlaylist.isSamePlaylist(playlist)) {
                    mPlaylist = playlist;
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                    // mRecyclerView is set in onCreate and is assumed non-null here.
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit autoplay track plays only if the service is stopped, or paused on a
                // different playlist, so current playback is never interrupted; the request is
                // consumed either way, while a pending autoplay plays track 0 without that check.
                if (mAutoPlayTrack >= 0) {
                    if (mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist())))
                        playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }

            }

            // Redrawn last so the icons reflect the saved modes even if no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mServiceConnected = false;
        }

    };

    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            mAudioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            // startServices runs right after the reference is set, because it calls into the cache
            // service.
            mCacheBound = true;
            startServices();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            // Also drops the cache loader so nothing uses it after the service goes away.
            mCacheLoader = null;
        }

    };

    /**
     * Each tick toggles the current-time label between visible and invisible, making the paused
     * position blink; mTitleVisible holds the visibility the next tick applies, and stopBlinking
     * leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer (new Runnable() {

        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                int visibility = (mTitleVisible ? View.VISIBLE : View.INVISIBLE);
                mCurrentTimeView.setVisibility(visibility);
                mTitleVisible = !mTitleVisible;
            }
        }

    });
    private boolean mTitleVisible = false;
    private boolean mShareMenuVisible = true;

    /**
     * Polls the service once a second while it plays, writing the position into the seek bar and
     * time label and re-posting itself on the seek bar; the chain ends when playback stops, the
     * service reference is null, or onStop clears mSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (mAudioService == null) {
                return;
            }

            if (mSeekBar == null) {
                return;
            }

            int currentTime = mAudioService.getPosition();

            // A position of -1 means unknown, so the label shows 0:00 and -1 is passed to the seek
            // bar, which clamps it to its minimum.
            if (currentTime != -1) {
                mSeekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                mSeekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }
            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(this, 1000);
            }

        }

    };

    /**
     * Maps the three RingtoneManager types to labels for toast messages; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String name = "";

        int id;

        switch(ringtoneType) {

            case (RingtoneManager.TYPE_RINGTONE):
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        name = getString(id);

        return name;
    }

    /**
     * Sets the current index first, then fetches the item from the adapter, which holds the same
     * playlist; without an adapter or item, or without a bound service, nothing plays.
     */
    private void playTrack(int trackIndex) {

        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (audioItem != null) {

            if (mAudioService != null) {

                // The service receives the playlist with start position 0 and autoplay off;
                // playback starts from the explicit play intent below, which names the track
                // index.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                mAudioService.setAutoPlay(false);

                Intent startIntent =
                        new Intent(mAudioService.getPlayAction(),
                                   null,
                                   this,
                                   mAudioService.getClass());
                startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running after unbind, so playback continues when
                // the activity stops.
                startService(startIntent);

                // Clearing the title view forces updatePlayerUi to refresh the title for the newly
                // started track.
                mTrackTitleView = null;

                // If the connection is not yet up the activity binds with the same intent;
                // otherwise the UI refreshes at once.
                if (!mServiceConnected) {
                    mServiceBinding = true;
                    bindService(startIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }

            }

        }

    }

    @Override
    public final void onItemClick(int trackIndex) {

        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String action = getEventName();
        String event = getActivityTitleForAnalytics();

    }

    /**
     * Builds the fixed event name; "Audio" lowercased plus "_" and "event" gives "audio_event".
     */
    private static String getEventName() {

        StringBuilder builder = new StringBuilder();
        String prefix = "Audio";

        builder.append(prefix.toLowerCase());
        builder.append("_");
        builder.append("event");

        return builder.toString();

    }

    /**
     * ringtoneType is the context menu code 1, 2 or 3, stored as pending; without
     * WRITE_EXTERNAL_STORAGE the code becomes the permission request code, so
     * onRequestPermissionsResult's cases match it, and with the permission already granted the
     * sound is set immediately and the pending values cleared.
     */
    private void applySoundWithPermission(int ringtoneType, int itemId) {

        mPendingRingtoneType = ringtoneType;
        mPendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android advises a rationale, the request waits behind a confirm dialog;
            // declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case Dialog.BUTTON_NEGATIVE:

                                        mPendingRingtoneType = -1;
                                        mPendingItemId = -1;

                                        break;

                                    case Dialog.BUTTON_POSITIVE:

                                        // Uses the stored pending type as the request code, which
                                        // equals the ringtoneType given to this method.
                                        ActivityCompat.requestPermissions(Audio102657.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRingtoneType);

                                        break;

                                    default:

                                        mPendingRingtoneType = -1;
                                        mPendingItemId = -1;

                                        break;

                                }

                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                mPendingRingtoneType = -1;
                                mPendingItemId = -1;

                            }

                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {

            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (ringtoneType) {

                case 1:

                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);

                    break;

                default:

                    break;

            }

            mPendingRingtoneType = -1;
            mPendingItemId = -1;

        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {

            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices without a phone never see it.
            if (mRingtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (mShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String action = getEventName();
                    String event = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }

            } else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    // Without matching playback only the highlighted row moves; nothing starts
                    // playing.
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // The button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {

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
    public boolean onContextItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId != -1) {

            switch (item.getGroupId()) {

                case 6: { // Track info

                    if (mPlaylist != null) {

                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {

                            // The item is stored for onPrepareDialog, which starts the metadata
                            // fetch when progress dialog 3 is shown.
                            mPendingItem = audioItem;
                            showDialog(3);
                        }

                    }

                    break;
                }

                case 1: { // Ringtone

                    if (mRingtoneEnabled) {

                        // Sound actions first need permission to change system settings, through
                        // requestWriteSettings and the system screen, and then storage permission
                        // through applySoundWithPermission.
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }

                    }

                    break;
                }

                case 2: { // Notification sound

                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;
                }

                case 3: { // Alarm sound

                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    break;
                }

                case 4: { // Share

                    if (mShareEnabled) {

                        Intent shareIntent = null;

                        if (mPlaylist != null) {

                            AudioItem audioItem = mPlaylist.getItem(itemId);
                            if (audioItem != null) {

                                // The share text is the item's listening_to text; if that comes
                                // back empty the app name is used instead.
                                String shareString = getNowPlayingText(audioItem);
                                if (shareString.length() == 0) {
                                    String activityTitle = ThemeResolver.getAppName(this, mThemeId);
                                    shareString = getString(R.string.listening_to, activityTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }

                    }

                    break;
                }

                // Builds a PendingIntent that starts AudioService playing this track, carrying the
                // playlist id, the manager prefix, an optional title and a nested PendingIntent to
                // reload the saved playlist, then hands it to the cache service's download so
                // playback starts once the file is ready.
                case 11: { // Download and play

                    if (mPlaylist != null) {

                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Request codes from IdGenerator.next keep each PendingIntent
                            // distinct, so a later download does not replace an earlier one's play
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = mPlaylist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102657_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.EltaLio.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio102657_PlaylistManager.createLoadIntent(this, "Audio102657_playlist.json");
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {

                                // When the cache service is not bound, an explicit DOWNLOAD intent
                                // with the same data and autoplay flag starts it instead.
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                String action = getEventName();
                                String event = getActivityTitleForAnalytics();

                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }

                        }

                    }

                    break;
                }

                case 12: { // Download

                    if (mPlaylist != null) {

                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadFile(audioItem.uri);
                            } else {

                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                        }

                    }

                    break;
                }

                case 13: { // Cancel download

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (mPlaylist != null && mAudioCacheService != null) {

                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.uri);
                        }

                    }

                    break;
                }

                case 14:
                case 15: { // Play

                    playTrack(itemId);

                    String action = getEventName();
                    String event = getActivityTitleForAnalytics();

                    break;
                }

                case 16: { // Pause

                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; otherwise the selection is ignored.
                    boolean ready = false;
                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        if (sameList && mPlaylist.isCurrentIndex(itemId)) {
                            ready = true;
                        }
                    }

                    if (ready) {

                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(pauseIntent);

                    }

                    break;
                }

                case 17: { // Stop

                    boolean ready = false;
                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        if (sameList && mPlaylist.isCurrentIndex(itemId)) {
                            ready = true;
                        }
                    }

                    if (ready) {

                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(stopIntent);

                    }

                    break;
                }

                case 18: { // Rewind

                    if (mAudioService != null && mPlaylist != null) {

                        boolean changed = false;

                        boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                        // For the current track, rewinding seeks playback to 0 and resets the
                        // cached size; for any other row only the cached size is reset, and in
                        // both cases the list is redrawn.
                        if (sameList && mPlaylist.isCurrentIndex(itemId)) {

                            mAudioService.startPosition = 0;
                            mAudioService.setAutoPlay(false);

                            mAudioService.seekTo(0);

                            if (mAudioCacheService != null) {
                                mAudioCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                            }
                            changed = true;

                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    break;
                }

                case 19: { // Delete

                    if (mPlaylist != null) {

                        AudioItem audioItem = mPlaylist.getItem(itemId);

                        if (audioItem != null) {

                            // Deletes the cached copy through the bound service, or through an
                            // explicit DELETE intent when it is not bound.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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

        return super.onContextItemSelected(item);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102657_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View actionView = viewStub.inflate();
            // If nothing is inflated the stub is hidden so it takes no space.
            if (actionView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is used without null checks across the activity, so the layout must contain
        // it.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mThemeId == -1) {
            mThemeId = ThemeResolver.resolve(this);
        }

        boolean cacheInvalid = false;

        if (savedInstanceState != null) {

            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A track info fetch interrupted by recreation counts as stale state and forces the
            // next load to ignore the cached playlist.
            cacheInvalid = (mPendingItem != null);

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mCachedTitle = savedInstanceState.getString("StatusText");
            if (mCachedTitle != null) {
                // Restores the last title text so the header does not flash no_track before the
                // service reconnects.
                setTrackTitle(mCachedTitle);
            }

            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the result arrives by broadcast once onStart registers the receiver.
        boolean loadingOrExpanding = Audio102657_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {

            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio102657_track_types, R.array.Audio102657_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // The maximum age is 0 when track info was showing or an info fetch was pending,
                // otherwise 86400000 ms, passed in MAX_AGE_MILLISECS.
                long maxAge = (mShowingTrackInfo || cacheInvalid ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {

                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes, using the same name, source and owner as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio102657/playlist_118";

                builder = builder.fromResources(this,
                        R.array.Audio102657_track_files,
                        R.array.Audio102657_track_titles,
                        R.array.Audio102657_track_descriptions,
                        R.array.Audio102657_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                mPlaylist = builder.build();
                refreshPlaylistView();

            }

        } else {

            // Only a fresh start recomputes expandability; a recreated activity keeps the flags
            // restored from saved state.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio102657_track_types, R.array.Audio102657_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            // The refresh animation starts only for an expansion in progress, not for a plain
            // load.
            if (Audio102657_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);

    }

    @Override
    protected void onRestart() {
        // For expandable playlists, coming back to the activity re-expands when the manager status
        // is EXPANDED and reloads with the fixed maximum age when it is SAVED; other statuses do
        // nothing.
        super.onRestart();

        if (mPlaylistIsExpandable) {

            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio102657_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onStart() {
        // Binds the audio service when neither connected nor already binding, registers the three
        // local receivers once per start, and draws the idle player UI until the connection
        // callback refreshes it.
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceConnected && !mServiceBinding) {
            mServiceBinding = true;
            Intent playerStart =
                    new Intent("com.EltaLio.audio.action.START",
                               null,
                               this,
                               AudioService.class);
            playerStart.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the binding intent.
            bindService(playerStart, mAudioConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EltaLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                // LocalBroadcastManager only delivers broadcasts sent inside this app's process.
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102657.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here records scroll position, player state and current track even if the activity
        // is later destroyed without onStop.
        saveListPosition();

        mRetainingInstance = false;

    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, because an expansion saves its own result.
        if (mPlaylistIsExpandable && !Audio102657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Only an established connection is unbound, after which both flags are reset so the next
        // onStart binds again.
        if (mServiceConnected) {
            unbindService(mAudioConnection);
            mServiceConnected = false;
            mServiceBinding = false;
        }

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Clearing the cached views makes the next use look them up again and ends progress
        // polling, which stops when mSeekBar is null.
        mTrackTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {

        // Cancels any track info fetch and drops the pending item and service reference before the
        // superclass tears down.
        if (mPendingTask != null) {
            mPendingTask.cancel(true);
            mPendingTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
        blinkHelper.stop();

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // it.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }

        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mCachedTitle);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeTextColor) {
        if (vibrantColor != -1) {
            mToolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(themeTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102657_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {

        return mParentChecker.isReachable(this, "material");

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    private void updatePlayerUi() {

        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        if (mAudioService == null || !isPlayingCurrentPlaylist()) {

            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        mSeekBar.setEnabled(true);

        if (mAudioService.hasTrack()) {

            // The seek bar range is the track duration; positions from the service and the polling
            // runnable share this unit.
            mSeekBar.setMax(mAudioService.getDuration());

            // The title is refreshed from the service only when the title view was cleared, no
            // title is cached, or the cached title is no_track, so error or custom titles are not
            // overwritten.
            if (mTrackTitleView == null || mCachedTitle == null || mCachedTitle.equals(getString(R.string.no_track))) {
                setTrackTitle(mAudioService.getNowPlayingText());
            }

            int currentPosition = mAudioService.getPosition();
            String currentPositionFormatted;
            if (currentPosition != -1) {
                mSeekBar.setProgress(currentPosition);
                currentPositionFormatted = TimeFormatter.format(currentPosition);
            } else {
                mSeekBar.setProgress(0);
                currentPositionFormatted = "0:00";
            }
            setCurrentTime(currentPositionFormatted);

            int duration = mAudioService.getDuration();
            String durationFormatted;
            if (duration != -1) {
                durationFormatted = TimeFormatter.format(duration);
            } else {
                durationFormatted = "0:00";
            }
            setTotalTime(durationFormatted);

            if (mAudioService.isPlaying()) {
                // Polling starts only while playing; progressUpdater re-posts itself until
                // playback stops.
                mSeekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            mSeekBar.setProgress(0);
        }

        // A new listener is installed on each call; user drags seek the service only when it plays
        // this playlist, but the time label follows the drag regardless.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (mAudioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            mAudioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Button visibility comes last, from the service's live playing state.
        updatePlayPauseButtons(mAudioService.isPlaying());

    }

    /**
     * Exactly one of play and pause is shown: pause only when isPlaying is true and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isCurrent = (isPlaying && isPlayingCurrentPlaylist());

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isCurrent) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {

            if (isCurrent) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Does nothing until the time view has been cached; otherwise it stops the timer and leaves
     * the time label visible, in whichever state the last tick left it.
     */
    private void stopBlinking() {

        if (blinkHelper != null && mCurrentTimeView != null) {
            blinkHelper.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The text is cached even when the view is missing, so saved state and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {

        mCachedTitle = title;

        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String currentTime) {

        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(currentTime);
        }

    }

    private void setTotalTime(String totalTime) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(totalTime);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuVisible) {

            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {

            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {

            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {

            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {

                int checkedItemId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }

            }

        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {

            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {

                int checkedItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {

            case R.id.stop: // Stop

                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

            case R.id.goto_current_track: // Current track

                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.shuffle_mode_on: // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off: // No shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all: // Repeat all tracks

                // Repeat changes from the menu need a loaded playlist; without one the item goes
                // to the superclass.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single: // Repeat single track

                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off: // No repeat

                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.refresh: // Refresh

                // The scroll position is saved before expanding so the refreshed list can return
                // to it.
                saveListPosition();

                expandPlaylist();

                String action = getEventName();
                String event = getActivityTitleForAnalytics();
                handled = true;

                break;

            case R.id.share: // Share

                String shareBody = "";

                // The share text prefers the service's now-playing text (ignoring no_track) plus
                // the URI of a remote item, then the playlist's current item, and finally the app
                // name.
                if (mAudioService != null && mAudioService.hasTrack()) {

                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }

                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {

                    AudioItem audioItem = mPlaylist.getCurrentItem();

                    shareBody = getNowPlayingText(audioItem);

                }

                if (shareBody.length() == 0) {
                    String activityTitle = ThemeResolver.getAppName(this, mThemeId);
                    shareBody = getString(R.string.listening_to, activityTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;

        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;

    }

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View mTrackInfoView;

    /**
     * The running metadata fetch and the item it is for; both are cleared when results are shown
     * or the progress dialog is cancelled.
     */
    TrackInfoTask mPendingTask;
    AudioItem mPendingItem;

    /**
     * Text and scroll position shown in the track info dialog, kept in fields so they survive
     * recreation through saved state.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Declared volatile; holds the URI of the last live stream whose metadata fetch came back
     * empty, so repeat requests for it skip the network.
     */
    volatile String mLastBad7Html;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2: // Track info

                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(mTrackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Dismissing the info dialog in either way clears the flag
                                        // so saved state and later loads stop treating it as open.
                                        mShowingTrackInfo = false;
                                    }

                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        mShowingTrackInfo = false;
                                    }

                                }).create();

                break;

            case 3: // Progress

                dialog = new ProgressDialog(this);

                String title = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and onPrepareDialog starts
                        // a new fetch.
                        if (mPendingTask != null) {
                            mPendingTask.cancel(true);
                            mPendingTask = null;
                            mPendingItem = null;
                            removeDialog(3);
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
     * May be called from metadata callbacks; it clears the pending task and item at once, then
     * posts the dialog work to the main thread.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {

        mPendingTask = null;
        mPendingItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);

                    String line = "";

                    // The != comparison checks the reference against TrackMetadata.empty().
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {

                        String separator = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            // A song title from the stream is added under the item title after a
                            // blank line, since the separator appears twice.
                            mTrackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = audioItem.title;
                        }

                        // A non-zero status gives the online label; status, listener counts, peak,
                        // maximum and bitrate are then joined with the line separator into the
                        // stream section.
                        String status = (trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        line += status + separator;

                        String listenerCount =
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners);
                        line += listenerCount + separator;

                        String peakListeners = getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        line += peakListeners + separator;

                        String maxListeners = getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        line += maxListeners + separator;

                        String bitrate = getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        line += bitrate;

                    } else {
                        mTrackInfoTitle = audioItem.title;
                    }

                    mTrackInfoShoutcast = line;
                    // Artist, album and year sections are set empty, so onPrepareDialog hides
                    // them.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = audioItem.description;

                    mTrackInfoScrollY = 0;

                    mShowingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }

            });
        }

    }

    /**
     * False for a null URL; otherwise true unless the URL equals the last failed live stream URI,
     * for example "x" against a stored "x" gives false and the fetch is skipped.
     */
    private boolean isDifferentFromLastBad(String url) {

        boolean different = false;

        if (url != null) {
            different = !url.equals(mLastBad7Html);
        }

        return different;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                        titleView.setText(title);
                    }

                    View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the field
                    // has text and hidden together when it is empty.
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                        if (artistTextView != null) {
                            artistTextView.setText(mTrackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                        if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                    }

                    View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                        if (albumTextView != null) {
                            albumTextView.setText(mTrackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                        if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                    }

                    View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                        if (yearTextView != null) {
                            yearTextView.setText(mTrackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                        if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                    }

                    View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(mTrackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                        if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                    }

                    View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
                        if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(mTrackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling at once could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
                        if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
                        if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                    }

                }
                break;

            case 3: {
                final AudioItem audioItem = mPendingItem;
                if (audioItem != null) {

                    // Live streams fetch stream metadata unless the URI recently returned nothing,
                    // in which case the dialog shows the item alone without touching the network.
                    if (audioItem.type.isLiveStream()) {

                        if (isDifferentFromLastBad(audioItem.uri)) {

                            mPendingItem = audioItem;

                            TrackInfoListener streamCallback = new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    // A null or empty result marks this URI as bad, so the next
                                    // request for it skips the fetch.
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        mLastBad7Html = audioItem.uri;
                                    }
                                    showTrackInfoDialog(audioItem, metadata);
                                }

                            };

                            Downloader streamTask = new Downloader(streamCallback);
                            mPendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }

                    } else {

                        mPendingItem = audioItem;

                        TrackInfoListener infoCallback = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                showTrackInfoDialog(audioItem, metadata);
                            }

                        };

                        // Asset tracks are read through an AssetFileDescriptor, while all other
                        // tracks are handed to StreamInfoTask by URI.
                        if (audioItem.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            mPendingTask = assetTask;

                            try {
                                String location = audioItem.uri;
                                String folder = (mPlaylist != null) ? mPlaylist.folder : null;
                                // The playlist folder prefixes the asset name, for example folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                String fileName = (folder != null && !"".equals(folder) ? folder + "/" + location : location);

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                            } catch (IOException e) {

                                // An unreadable asset still ends in the dialog, showing the item
                                // without metadata.
                                e.printStackTrace();

                                mPendingTask = null;
                                mPendingItem = null;

                                if (mHandler != null) {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public final void run() {

                                            showTrackInfoDialog(audioItem, TrackMetadata.empty());

                                        }

                                    });
                                }

                            }

                        } else {

                            StreamInfoTask remoteTask = new StreamInfoTask(infoCallback);
                            mPendingTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});

                        }

                    }

                } else {

                    // With no pending item the progress dialog is removed; removal is posted
                    // because this runs while the dialog is being prepared.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public final void run() {

                                removeDialog(3);

                            }

                        });
                    }

                }
                break;
            }

            default:
                break;

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(mPendingItemId, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(mPendingItemId, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(mPendingItemId, RingtoneManager.TYPE_ALARM);

                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }

        mPendingRingtoneType = -1;
        mPendingItemId = -1;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRingtoneType != -1 && mPendingItemId != -1) {
                    applySoundWithPermission(mPendingRingtoneType, mPendingItemId);
                }
            } else {
                mPendingRingtoneType = -1;
                mPendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.EltaLio.Audio102657.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio102657_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio102657/playlist_118";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio102657_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102657_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102657_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102657_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102657_track_types);

        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102657_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();

    }

    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.EltaLio.Audio102657.PlaylistManager.action.LOAD",
                null, this, Audio102657_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102657_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }

    private void refreshPlaylistView() {

        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio102657);
            mRecyclerView.setAdapter(adapter);

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }

        }

        restoreListPosition();

        if (mPlaylist != null && mAudioService != null) {

            if (mAutoPlayTrack >= 0) {

                boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());

                // Like onServiceConnected, autoplay runs only when the service is stopped or
                // paused on a different playlist; the explicit track request is consumed either
                // way.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameList)) {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;

            } else if (mAutoPlayPending) {

                boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());

                if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

            }

            // The pending flag is cleared only when both playlist and service exist, so a request
            // made before the service connects waits for onServiceConnected.
            mAutoPlayPending = false;
        }

    }

    private void restoreListPosition() {

        // getPreferences uses a file private to this activity, separate from the named file in
        // getPrefs; the saved row defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }

        }

    }

    private void saveListPosition() {

        if (mLayoutManager != null) {

            // The first fully visible row is saved, and NO_POSITION, for example on an empty list,
            // becomes 0.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (mPlaylist != null) {
                        // Player state and current track are written along with the row whenever a
                        // playlist exists.
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();

                }

            }

        }

    }

    /**
     * True only when the service and playlist both exist and the service holds the same playlist;
     * most control and broadcast handling checks this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private void startRefreshAnimation() {

        // When the refresh menu item does not exist yet, the request is remembered and
        // onCreateOptionsMenu starts the animation later.
        mStartProgressWhenReady = (mRefreshMenuItem == null);

        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {

        // Collapses the refresh item's action view and clears the deferred request, so a later
        // menu creation does not start it again.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }

        mStartProgressWhenReady = false;

    }

}
