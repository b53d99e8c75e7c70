/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, handling one
 * intent at a time, and reports each outcome through in-process local broadcasts. onHandleIntent
 * sends load requests to loadPlaylist, rebuilds the current playlist with tracks from string-array
 * resources for expand requests, and hands save requests to savePlaylist. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read it through any ContextWrapper. The last loaded or expanded playlist sits in a static
 * field shared across the process. Cancel requests are acted on in onStartCommand, which flags the
 * service and marks the active loader or builder cancelled; the worker checks for this after each
 * step.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio101569_PlaylistManager extends IntentService {
    /**
     * Loader for the request in progress, replaced on every load and save; volatile because
     * onStartCommand and onDestroy mark it cancelled from another thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder for the expansion in progress; it stays assigned afterwards, so the cancel and
     * destroy paths can test its state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; the load and expand paths check it after their work and then report
     * a cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status extra in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; replaced by a successful load or expand and read
     * by the save and expand requests.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_NAME = "com.EltaLio.Audio101569.PlaylistManager";
    private static final String SAVED_STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.EltaLio.Audio101569.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_ACTION_CATEGORY = "android.intent.category.DEFAULT";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Default maximum age for a load intent that carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    public Audio101569_PlaylistManager() {
        super("Audio101569_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio101569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing; only the
     * failed, stale and missing cases set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is stored in the field before loading, so a cancel arriving during the load
        // can mark this instance.
        playlistStore = new Playlist.PlaylistLoader();
        long now;
        long age;
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request.
                now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null without setting a status; onHandleIntent then
                // detects the cancel and sets CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with a max age of 86,400,000 and a timestamp two days old, age is
                // 172,800,000, which is over the limit, so the status is STALE and null is
                // returned. A timestamp later than now gives a negative age and is also stale. A
                // max age of 0 or less accepts any age.
                age = now - playlistStore.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistStore.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent updates currentPlaylist
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * returns UNKNOWN if no status was ever written. valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SAVED_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * All action and broadcast names start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast. Success sets SAVED and sends a saved broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The wrapping loader is kept in the field; onDestroy skips cancelling it while the status
        // is SAVING, so a save in progress is not interrupted there.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    /**
     * The field is updated first and then persisted, so broadcasts built on this thread and
     * readers of the preferences see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVED_STATUS_KEY, status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent risposta = new Intent();
        risposta.setAction(BROADCAST_PLAYLIST_SAVED);
        risposta.addCategory(BROADCAST_ACTION_CATEGORY);
        risposta.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(risposta);
    }
    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value before the
     * next step runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    /**
     * The current status name tells receivers which failure happened. The filename and playlist id
     * are added only when non-null, so absent extras mean they are not known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent risposta = new Intent();
        risposta.setAction(BROADCAST_ERROR);
        risposta.addCategory(BROADCAST_ACTION_CATEGORY);
        risposta.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            risposta.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            risposta.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(risposta);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reads the persisted status, so it reflects the last write from
     * any instance in the process.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any broadcast; onCreate runs before any intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless a save is in progress; a pending or
        // running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status becomes LOADING before the filename is checked, so a missing filename
            // moves it from LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without a max-age extra the default allows one day. newLoadIntent always sends
                // 0, which allows any age.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist res = loadPlaylist(filename, maxage);
                // A cancel takes priority over the load result: any cancel flag on the service,
                // loader or builder discards even a playlist that loaded.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the shared playlist is replaced before the broadcast, so receivers
                // can fetch it with getCurrentPlaylist.
                if (res != null) {
                    if (res != null) {
                        final Intent risposta = new Intent();
                        risposta.setAction(BROADCAST_PLAYLIST_LOADED);
                        risposta.addCategory(BROADCAST_ACTION_CATEGORY);
                        currentPlaylist = res;
                        risposta.putExtra(EXTRA_FILENAME, filename);
                        risposta.putExtra(EXTRA_PLAYLIST_ID, res.id);
                        broadcastManager.sendBroadcast(risposta);
                    }
                } else {
                    // A null result carries the status that loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), so receivers can tell why the load failed.
                    final Intent risposta = new Intent();
                    risposta.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    risposta.addCategory(BROADCAST_ACTION_CATEGORY);
                    risposta.putExtra(EXTRA_STATUS, this.status.name());
                    risposta.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(risposta);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion makes a new playlist with the current one's id, title and metadata,
                // plus tracks from four string arrays whose resource ids come from the intent
                // extras; missing extras give 0.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    String strExpandedFrom = inPlaylist.id;
                    final int filesId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Playlist res;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the flag extra. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // The builder is stored in the field before the tracks are added, so a
                            // cancel arriving during the build can reach it through
                            // onStartCommand.
                            expander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.title); if (expander != null) {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                trackTypes = resources.getStringArray(trackTypeId);
                                expander.description = inPlaylist.description;
                                expander.ownerClassName = inPlaylist.ownerClassName;
                                expander.category = inPlaylist.category;
                                expander.author = inPlaylist.author;
                                expander.language = inPlaylist.language;
                                res = expander.addTracks(files, titles,
                                                 descriptions, trackTypes).build();
                            } else {
                                res = null;
                            }
                        } else {
                            res = null;
                        }
                    } else {
                        res = null;
                    }
                    // A builder cancelled during the build overrides any result and reports
                    // CANCELLED_EXPANDING with the source playlist id.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strExpandedFrom);
                    } else {
                        if (res != null) {
                            // Order: set the status, notify AudioService, replace the shared
                            // playlist and broadcast it, then optionally save; the save changes
                            // the status again to SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(res);
                            if (res != null) {
                                final Intent risposta = new Intent();
                                risposta.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                risposta
                                        .addCategory(BROADCAST_ACTION_CATEGORY);
                                currentPlaylist = res;
                                risposta.putExtra(EXTRA_PLAYLIST_ID, res.id);
                                broadcastManager.sendBroadcast(risposta);
                            }
                            if (saveExpanded) {
                                savePlaylist(res, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, strExpandedFrom);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at the time the intent runs, to the filename
                // from the intent.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
