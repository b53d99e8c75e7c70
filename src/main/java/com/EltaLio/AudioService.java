/*
 * Plays one playlist's tracks through a single MediaPlayer. Start commands carry the play, pause,
 * stop, next and previous actions. A play request for a playlist the service does not hold is
 * parked in the autoPlay fields until a PlaylistManager reports that playlist through
 * onPlaylistLoaded or onPlaylistExpanded. play() releases the old player, prepares a new one
 * asynchronously and goes foreground; onPrepared starts it, onCompletion advances the playlist and
 * onError stops. Every state change is copied into the playlist and sent as a local broadcast, and
 * the notification is refreshed while not stopped.
 */
package com.EltaLio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, files and web tracks. Screens bind
 * to it to read its state and start it with the play, pause, stop, next and previous actions; it
 * tells them what happens through the com.EltaLio.broadcast.* local broadcasts and shows a
 * notification while it has a track.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; setState copies each value into the
     * playlist.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.EltaLio.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    /**
     * handlePlay reads TRACK_INDEX, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT; the other extras
     * go out on the broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = "com.EltaLio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.EltaLio.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.EltaLio.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.EltaLio.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.EltaLio.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.EltaLio.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.EltaLio.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.EltaLio.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.EltaLio.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.EltaLio.broadcast.";
    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so receivers' filters must accept that
     * category.
     */
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground and notify use this same id, so they update one notification.
     */
    private static final int NOTIFICATION_ID = 0x4155;

    /** The running service, reached by the PlaylistManagers' static calls. */
    private static AudioService running;

    /** Where the next track starts, in milliseconds; used once, then back to 0. */
    public int startPosition;

    /**
     * A pending play request: set by handlePlay when its playlist is not held, used once by offer
     * when that playlist arrives.
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seeking
     * check it through hasTrack.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /** A PlaylistManager loaded a playlist: a play request waiting for it goes ahead. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A PlaylistManager expanded a playlist: a play request waiting for it goes ahead. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Posted to the main looper so the check and the play run on the main thread, where
     * onStartCommand also runs.
     */
    private static void offer(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Goes ahead only if a request is pending and the ids match; otherwise the
                // playlist is ignored.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.autoPlayPlaylistId)) {
                    // Cleared before playing so a later load of the same playlist does not restart
                    // it; an index of -1, from a request without index or playlist, plays track 0.
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.autoPlayIndex >= 0 ? service.autoPlayIndex : 0);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this instance.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns whether the playlist moved; play then uses the new current index.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service it is not recreated until started again.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // The default index is the held playlist's current one, or -1 when no playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a different playlist id takes this path; a track already playing keeps playing
        // until offer swaps the playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track is on a playlist this service does not hold: load it, then play.
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // Without a load intent the request waits for some other load of that playlist; a
            // cancelled one drops the request.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        // Resumes instead of reloading. For example, paused on index 2, PLAY with index 2 resumes
        // at the paused position, while index 3 calls play(3).
        if (state == PlayerState.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        play(index);
    }

    /**
     * Does nothing when the playlist gives no item for the index.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, and TRACK_CHANGED goes out before
        // preparing.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // An empty title shows the uri instead.
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder; for example, folder "music" and
                // uri "a.mp3" give "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    afd.close();
                }
            } else {
                // Files and web tracks are handed over as their uri string.
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
            // Goes foreground only once preparing has started; an exception skips this and fail()
            // stops the foreground state.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Catches runtime exceptions too, such as state errors from setDataSource, and turns
            // them into an error broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Used for one track only. For example, 30000 seeks to 30 s, then the next track starts at
        // 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides, by its repeat and shuffle modes, whether there is a next track;
        // when there is none, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before the player is released and used in the error message.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        // true also removes the notification.
        stopForeground(true);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcast(error);
    }

    private void pause() {
        // Only a playing track pauses; a track still preparing ignores the request.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so hasTrack stays false.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Receivers get the ordinal of PlayerType.STREAM, not its name.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
        // Not posted for Stopped, since stop and fail remove the notification with stopForeground.
        if (newState != PlayerState.Stopped && notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The notification: the track, its playlist, pause or play and stop; a tap opens the screen. */
    private Notification buildNotification() {
        // The small icon shows pause while paused and play in every other state.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The tap opens the playlist's owner screen; SINGLE_TOP reuses it when it is already on
        // top.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Request codes 1 to 3 keep the three PendingIntents apart. PLAY from here has no extras,
        // so handlePlay takes the current index and resumes.
        if (state == PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    PendingIntent.getService(this, 1, new Intent(ACTION_PLAY, null, this, AudioService.class), 0));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    PendingIntent.getService(this, 2, new Intent(ACTION_PAUSE, null, this, AudioService.class), 0));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
                PendingIntent.getService(this, 3, new Intent(ACTION_STOP, null, this, AudioService.class), 0));
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the actions work on; the track playing plays on. */
    public void setPlaylist(Playlist playlist) {
        // Does not touch the player; the new playlist takes the service's current state.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** False drops a play request that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        // Clearing the id also makes offer find no match.
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            autoPlayPlaylistId = null;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current track comes over the network. */
    public boolean isStreaming() {
        // Stays true while preparing or paused as well as while playing.
        return currentItem != null && currentItem.isRemote() && state != PlayerState.Stopped;
    }

    /** True once the current track is ready: it has a position and a duration. */
    public boolean hasTrack() {
        return prepared && player != null;
    }

    /** The play position in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position, not the position reached.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last played, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept on the service and on the current playlist; getRepeatMode prefers the playlist's
        // value, and setPlaylist does not copy this mode across.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These let a bound screen build action intents without knowing the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
