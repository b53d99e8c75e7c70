/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * them: a successful load or expand sets it, while expand and save read it, so they need an
 * earlier load or setCurrentPlaylist. Every status change is kept in a field and in shared
 * preferences, which the static readStatus helpers query, and outcomes go out as local broadcasts.
 * CANCEL is taken on the main thread in onStartCommand.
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

public class Audio102190_PlaylistManager extends IntentService {
    /**
     * The four actions this service accepts; LOAD, EXPAND and SAVE are dispatched in
     * onHandleIntent, while CANCEL takes effect in onStartCommand.
     */
    static final String ACTION_LOAD   = "com.EltaLio.Audio102190.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE   = "com.EltaLio.Audio102190.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.EltaLio.Audio102190.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.EltaLio.Audio102190.PlaylistManager.action.CANCEL";

    static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager.extra.";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    /**
     * The concatenation gives the same prefix as the other extras, e.g.
     * com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Result actions, sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must be registered with that manager to get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED      = "com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED       = "com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED    = "com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR                = "com.EltaLio.Audio102190.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; set after a successful load or expand, and
     * read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onDestroy and the broadcast helpers, hence
     * volatile; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL intent; onHandleIntent checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, replaced by each one, so a cancel or onDestroy
     * reaches the operation in flight.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder of the most recent expansion, kept so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio102190_PlaylistManager() {
        super("Audio102190_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the zero max age makes loadPlaylist accept
     * the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio102190_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // Force loading from the file
        return i;
    }

    /**
     * Returns the playlist, or null when the file is missing, fails, is cancelled or is older than
     * maxAgeMillisecs, with the status set to match; a cancelled load leaves the status at LOADING
     * for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (store != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                store.load(this, fileName);

                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;

                    // A max age of zero or less skips the age check. Example: with 86400000 and a
                    // timestamp 90000000 ms before now, the age exceeds the limit and the result
                    // is STALE; a negative age, from a timestamp after now, is stale as well.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus from any context, so callers need no running
     * service; UNKNOWN if none was ever stored. Stored values are enum names, which valueOf maps
     * back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file and key as saveStatusPref; the two must stay in step.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.EltaLio.Audio102190.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getExtraPrefix() {
        return "com.EltaLio.Audio102190.PlaylistManager.";
    }

    @Override
	public void onCreate() {
		super.onCreate();

        // Set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
        // If there's an ongoing attempt to load the current playlist, cancel it
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so loads, expansions and saves never
     * overlap each other.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file up to 86400000 ms (24 hours) old counts as fresh;
                // createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // which holds no file name when it was null.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // If the playlist loading was cancelled, report it
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the current playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status extra tells receivers why, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist set by an earlier load or setCurrentPlaylist;
                // with none, the final error branch runs.
                Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist != null) {
                    String playlistId = partialPlaylist.id;
                    Playlist expanded = null;
                    // Each id defaults to 0 and is passed to getStringArray, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is only considered when the name is not empty; a null name passes
                    // this test, but savePlaylist later reports it as ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If the playlist expansion has been cancelled before it started, report it
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    }
                    else {
                        Resources r = getResources();

                        if (r != null) {
                            // Keeps the partial playlist's id and title and, below, its other
                            // metadata, so only the track list changes.
                            expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);

                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.category = partialPlaylist.category;
                                expander.author = partialPlaylist.author;
                                expander.description = partialPlaylist.description;
                                expander.ownerClassName = partialPlaylist.ownerClassName;
                                expander.language = partialPlaylist.language;

                                // A cancel from onStartCommand during this call shows up in
                                // isCancelled below.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the playlist expansion has been cancelled, report it
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, before currentPlaylist is switched to
                            // it.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers can read the expanded
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                // Saves to the file name given in the EXPAND intent; its outcome
                                // is broadcast separately, after the EXPANDED broadcast.
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Writes playlist to fileName and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist is null, the name is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        error = playlist == null || fileName == null || "".equals(fileName);

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store, so a CANCEL during the write is aimed at this saver, while onDestroy
            // skips it because the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so receivers that call readStatus
                    // already see it.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
            else return;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets code outside the service supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here so the field and the stored preference match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.EltaLio.Audio102190.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING appears here and in isLoading, so one state can satisfy both.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * id extras are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(android.content.ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /* CANCEL is handled here right away instead of being queued behind the running work */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent only gets a new intent after
            // the current one finishes, too late to stop it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

            	/* Tell also the PlaylistLoader/-Builder to stop if they are currently running */
            	
                if (store != null) {
                	// The loader is stopped by setting its state and the builder through cancel();
                	// the load and expansion code see this through isCancelled.
                	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Terminate this service
                stopSelf();
            }
    	}
    	
        // The intent still goes to the IntentService queue as usual; if it is handled there, the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
