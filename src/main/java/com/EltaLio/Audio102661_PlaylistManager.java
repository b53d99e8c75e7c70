/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through local broadcasts. Each step
 * records a PlaylistStatus both in the volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context without a service
 * instance. A loaded or expanded playlist is kept in a static field that getPlaylist returns and
 * that later expand and save requests work from, so these need a prior successful load, expand or
 * setPlaylist call. A cancel request is caught in onStartCommand on the main thread and flags the
 * loader and expander already in progress.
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

/**
 * Requests arrive as intents whose action selects a branch in onHandleIntent; their extras carry
 * the file name, maximum age, resource ids and save flag.
 */
public class Audio102661_PlaylistManager extends IntentService {

    /**
     * Action strings are matched in onHandleIntent; CANCEL is also checked earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.EltaLio.Audio102661.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.EltaLio.Audio102661.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.EltaLio.Audio102661.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.EltaLio.Audio102661.PlaylistManager.action.CANCEL";
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_ERROR =
        "com.EltaLio.Audio102661.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
			"com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_SAVED =
			"com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.EltaLio.Audio102661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * EXTRA_FILENAME is read from requests and also put into results; EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID only appear in results.
     */
    private static final String EXTRA_FILENAME =
        "com.EltaLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.EltaLio.PlaylistManager.extra.STATUS";

    /**
     * setStatus stores the enum name under this key, and getStatus parses it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError, broadcastPlaylistNotLoaded and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader most recently created by loadPlaylist or savePlaylist; onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a cancel request and never cleared, so each later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the instance, which an IntentService stops once its queue is empty;
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setPlaylist assign it.
     */
    private static Playlist currentPlaylist;

  	/**
  	 * Assigned in onCreate; every broadcast method depends on it.
  	 */
  	private LocalBroadcastManager broadcastManager;

    public Audio102661_PlaylistManager() {
        super("Audio102661_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio102661_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Loads the named playlist file if it is at most {@code maxAge}
     * milliseconds old; any age is accepted if {@code maxAge} is not positive.
     *
     * @param filename the name of the playlist file.
     * @param maxAge the maximum age in milliseconds.
     * @return the playlist if it can be loaded and is sufficiently recent;
     *     {@code null} otherwise.
     *
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that a cancel on the main thread can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

				if (playlistLoader != null) {

	          try {
                // Read before load, so the age is measured from when the request started rather
                // than after the file was opened.
                final long now = System.currentTimeMillis();

	              playlistLoader.load(this, filename);

                // A cancelled open leaves the playlist null without changing the status, so the
                // caller reports it as cancelled; a failed open sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;

                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // maxAge and the result is STALE with a null playlist; a timestamp later than
                    // now also counts as STALE unless maxAge is not positive.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service gets the playlist here, before onHandleIntent
                        // broadcasts it or stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
	          } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // with the order swapped the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

		    }

        // Null when the file was missing, stale, failed or cancelled; the status set above tells
        // these cases apart.
        return playlist;
    }

    /**
     * Answers the status of this service.
     *
     * @return the status of this service.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN until a status has been stored; a stored name that matches no constant
        // would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(
                    "com.EltaLio.Audio102661.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences
                .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of every action and broadcast name above, and equals the preference file
     * name plus a dot; the extra keys use a different prefix.
     */
    public static String getKeyPrefix() {
        return "com.EltaLio.Audio102661.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that later expand and save requests will use.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the specified writable destination.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the destination.
     *
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; broadcastError
        // leaves the filename extra out when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // With SAVING set, onDestroy does not mark the writing loader as cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means a later cancel targets this writer, not an earlier reader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The broadcast methods read the field, so callers set the status first and broadcast after.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        putStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes on the calling thread before returning, normally the worker thread, so static
     * readers see the value at once.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
            this.getSharedPreferences("com.EltaLio.Audio102661.PlaylistManager",
            Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, which tells receivers which operation failed;
     * filename and id are added only when non-null, so an expand error carries the id but no
     * filename.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, because an expand request may also save, so a caller
     * polling either check waits through it.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

		// Runs before any intent is handled, so every broadcast method finds the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is under
        // way; an active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isRunning() || playlistLoader.isPending())) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each load, expand and save branch sets a
     * starting status, does its work and ends with a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent always sets it to 0 instead.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxage);

                    // Cancellation is checked first, so a playlist read before the cancel arrived
                    // is neither broadcast nor stored.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached when the file was missing, too old or failed to load; the
                        // receiver reads which of these from EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field of the same name.
                final Playlist currentPlaylist = getPlaylist();

                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;

                    Playlist playlist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test and savePlaylist then ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // The builder starts from the current id and title and copies the
                            // other metadata, so only the tracks change, taken from the four
                            // string arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] files = resources.
                                   getStringArray(filesResId);
                                final String[] titles = resources.
                                   getStringArray(titlesResId);
                                final String[] descriptions = resources.
                                   getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.
                                   getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
															playlistExpander.category = currentPlaylist.category;
															playlistExpander.author = currentPlaylist.author;
															playlistExpander.language = currentPlaylist.language;
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel that reached the expander during
                    // addTracks or build beats a finished playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The service is notified with the expanded playlist; the static
                            // field is replaced only by the broadcast below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }

                            // The save runs inside the same request, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which uses the static playlist
                // from the last load, expand or setPlaylist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
		}

    /**
     * Also replaces the static playlist, so later expand and save requests use the expanded list;
     * the broadcast carries only its id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(final String filename,
        final Playlist playlist) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status and filename let receivers tell missing, stale and failed files apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(final String filename,
        final Playlist playlist) {

        if (playlist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here is what makes it available to getPlaylist after a load; a
            // null playlist sends nothing and leaves the field unchanged.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * intent is still being handled; every intent, cancel included, then goes to the superclass,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
