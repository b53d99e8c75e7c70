/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in a private
 * shared-preferences file, so other components can poll progress through the static helpers
 * without binding. Results go out as local broadcasts. The most recently loaded or expanded
 * playlist is kept in a static field, which expand and save then read. A CANCEL intent is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after each long step.
 */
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

public class Audio102275_PlaylistManager
    extends IntentService
{
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError copies it into its STATUS extra,
     * and onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status;
    /**
     * The same field holds the loader for loading and for saving, and is replaced on each request,
     * so cancellation reaches whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Obtained in onCreate; every broadcast below goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives this service instance between requests; written by
     * successful load and expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the limit is above zero.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.EltaLio.Audio102275.PlaylistManager.action.LOAD", null, context, Audio102275_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled; every path
     * except a plain cancel sets a status, and a cancel is turned into CANCELLED_LOADING by the
     * caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // Time is taken before loading, so age is measured from the start of the request;
                // e.g. timestamp 1000, now 5000, limit 3000 gives age 4000 > 3000, so STALE. A
                // negative age (timestamp ahead of now) also counts as stale.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Contents are read only after the age check passes, so a stale file yields
                    // STALE and a null playlist.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here with the status set and a null playlist returned.
            this.setStatus(failure);
        }
        return playlist;
    }
    
    public static String getPrefix() {
        return "com.EltaLio.Audio102275.PlaylistManager.";
    }
    
    /**
     * Reads the status saved by saveStatus; UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.EltaLio.Audio102275.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a load or an expand is in progress, per the stored status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a save or an expand is in progress, per the stored status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio102275_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Field first, then preferences, so in-process reads and other components end up agreeing.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = this.getSharedPreferences("com.EltaLio.Audio102275.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus issued after this returns sees the
                // new value.
                edit.commit();
            }
        }
    }
    
    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage;
     * the error broadcast then may carry no filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; on success, SAVED is set before
            // PLAYLIST_SAVED goes out.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra is taken from the field, so callers set the failure status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    public Audio102275_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio102275_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio102275_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a running or pending loader is
        // marked cancelled by writing its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be busy, which is why it sets flags instead
        // of waiting. The intent is still passed to super, so it is also queued and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null && "com.EltaLio.Audio102275.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.EltaLio.Audio102275.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default limit is 86400000 ms (24 hours);
                // createLoadIntent sends 0, which disables the limit.
                final long maxAgeMillis = intent.getLongExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrives mid-load replaces whatever
                // status loadPlaylist set with CANCELLED_LOADING and discards the result.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        Audio102275_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached when no playlist came back; the STATUS extra carries what loadPlaylist
                // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.EltaLio.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcast);
            }
            else if ("com.EltaLio.Audio102275.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding rebuilds the current playlist from string-array resources; it fails
                // with ERROR_EXPANDING when nothing has been loaded yet.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when absent, and Resources.getStringArray
                    // throws NotFoundException for an id it cannot find; no catch exists here.
                    final int filesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME");
                    // Saving is only requested when a non-empty file name came along
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final String playlistTitle = currentPlaylist.title;
                    Playlist playlist = null;
                    // Checked before building, so a cancel that is already flagged skips the
                    // resource reads entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the current id and title and copies the remaining
                            // metadata, so the expanded playlist replaces the old one under the
                            // same id.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, playlistTitle);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                expander.description = currentPlaylist.description;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.language = currentPlaylist.language;
                                // The tracks come from the four resource arrays, passed in the
                                // order files, titles, descriptions, track types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during build discards its result, even if one was
                    // produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which only becomes current below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.EltaLio.Audio102275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As with loading, the static playlist is replaced before receivers
                            // are told.
                            Audio102275_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.EltaLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker call, so a PLAYLIST_SAVED or error
                        // broadcast follows PLAYLIST_EXPANDED and the status moves on from
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.EltaLio.Audio102275.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.EltaLio.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.EltaLio.Audio102275.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
}
