package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread, and reports each outcome as a local
 * broadcast. The current status is also stored in shared preferences so that other components can
 * query it.
 */
public class Audio102282_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private static final String PREFIX = "com.EltaLio.Audio102282.PlaylistManager.";
    private static final String PREFS_NAME = "com.EltaLio.Audio102282.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Mirrors the last value written by setStatus. Error broadcasts copy this value, so the status
     * must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * Static so that the playlist outlives the service instance; EXPAND and SAVE act on whatever
     * the last LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Audio102282_PlaylistManager() {
        super("Audio102282_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so that destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgePlaylistMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist account = loadPlaylist(filename, maxAgePlaylistMillisecs);
                    // A cancelled load is reported as an error even if a playlist was read, and in
                    // that case currentPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (account != null) {
                        if (account != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = account;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, account.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Here status holds what loadPlaylist set, for example STALE or NOT_FOUND,
                        // so receivers can tell why nothing loaded.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist account2 = currentPlaylist;
                if (account2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String s = account2.id;
                    final int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save. A null filename still passes
                    // this check and is rejected by savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(stringExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist account3;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, account2.id);
                        return;
                    } else {
                        account3 = null;
                        if (account2 != null) {
                            final Resources resources = this.getResources();
                            account3 = null;
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistBuilder(account2.id, account2.title);
                                if (this.expander != null) {
                                    // Resource ids default to 0 when the extra is missing, and
                                    // getStringArray throws for an invalid id, so all four extras
                                    // are needed.
                                    final String[] files = resources.getStringArray(intExtra);
                                    final String[] titles = resources.getStringArray(intExtra2);
                                    final String[] descriptions = resources.getStringArray(intExtra3);
                                    final String[] trackTypes = resources.getStringArray(intExtra4);
                                    final Playlist.PlaylistBuilder builder = this.expander;
                                    builder.description = account2.description;
                                    builder.ownerClassName = account2.ownerClassName;
                                    builder.author = account2.author;
                                    builder.category = account2.category;
                                    builder.language = account2.language;
                                    account3 = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s);
                    } else if (account3 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist, which currentPlaylist also
                        // becomes just below.
                        AudioService.onPlaylistExpanded(account3);
                        if (account3 != null) {
                            final Intent intent3 = new Intent();
                            intent3.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = account3;
                            intent3.putExtra(EXTRA_PLAYLIST_ID, account3.id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        if (saveAfterExpanding) {
                            // The save starts only after the EXPANDED broadcast has gone out, so
                            // receivers see the expansion before SAVING or SAVED.
                            savePlaylist(account3, stringExtra);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Returns null unless the file loads without cancel or failure and its timestamp is within n
     * ms of now. For example, with n = 86400000 and a file saved 25 hours ago, the age is
     * 90000000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist fromAccount = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long n2 = currentTimeMillis - loader.timestamp;
                    // A negative age, meaning the file timestamp is in the future, counts as stale
                    // unless the age check is disabled.
                    if (n <= 0L || (n2 >= 0L && n2 <= n)) {
                        fromAccount = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(fromAccount);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return fromAccount;
    }

    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist == null || s == null || "".equals(s)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later CANCEL or onDestroy acts on this saving loader
            // instead of any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(s);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, null);
                }
            }
        }
    }

    /**
     * Every status change is written to preferences synchronously, so readStatus in other
     * components sees it right away.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor edit;
        if (sharedPreferences != null) {
            edit = sharedPreferences.edit();
        } else {
            edit = null;
        }
        if (edit != null) {
            edit.putString(s, playlistStatus.name());
            // commit rather than apply: the write completes before the next step, at the cost of
            // disk I/O on the worker thread.
            edit.commit();
        }
    }

    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, s);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null) {
            intent.putExtra(EXTRA_FILENAME, s);
        }
        if (s2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, s2);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            unknown = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, unknown.name()));
        }
        return unknown;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist2) {
        Audio102282_PlaylistManager.currentPlaylist = currentPlaylist2;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio102282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        // Age 0 means any saved playlist is accepted regardless of how old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
