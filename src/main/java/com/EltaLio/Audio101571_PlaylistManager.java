/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled on the main thread in onStartCommand by flagging the instance
 * and cancelling the active loader or builder. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus, isLoading, isSaving
 * and isExpanding helpers can report progress to any component. Results go out as local
 * broadcasts. A playlist that loads or expands is kept in the static lastPlaylist, which later
 * expand and save requests work on, so one of those steps or setLastPlaylist must come first.
 * After a load or an expansion, cancellation is checked before any success is broadcast.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio101571_PlaylistManager extends IntentService {

    /**
     * Last status passed to updateStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load, and also of the current save, since savePlaylist
     * reuses this field; replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept so that a cancel arriving on the main thread can reach the builder while resource
     * arrays are read and tracks are added.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true in the code here, so a load or expand handled later by the same
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio101571_PlaylistManager()
    {
        super("Audio101571_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check exists because the loader field then holds the saver, and this keeps a
        // save in progress from being marked cancelled.
        if ( status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null
                && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand still running on the worker thread; the cancel intent is still passed to super
        // and later reaches onHandleIntent, where it does nothing.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;
            if ( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null )
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio101571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Stored as a long so that getLongExtra reads it back; an int extra would not be read as a
        // long, and the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Reads the status that putStatus wrote to the preferences file named ACTION_PREFIX and
     * returns UNKNOWN when none is stored; valueOf needs the stored text to be a PlaylistStatus
     * name, which putStatus ensures.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        return prefs != null && prefs.contains(KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * lastPlaylist is static, so the playlist set here is seen by every instance of this service
     * for as long as the process lives.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // expanding counts as loading
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // expanding counts as saving
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Intents arrive here one at a time, in the order they were sent, on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null)
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so a missing filename shows
                // LOADING briefly before ERROR_LOADING.
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; loadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // a filename is required
                if ( filename == null || "".equals(filename) )
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // load the playlist
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // if loading was cancelled, then broadcast an error
                    if ( cancelled
                                || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled()) )
                    {
                        // This overrides any status loadPlaylist already stored, even FRESH,
                        // because a cancel from the main thread can land at any point during the
                        // load.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // else if the playlist was not loaded, notify local receivers
                    else if ( playlist == null )
                    {
                        // When there is a null result and no cancel, loadPlaylist has already
                        // stored STALE, NOT_FOUND or ERROR_LOADING, and that status travels in
                        // EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                    // else the playlist was loaded, and not cancelled, so notify local receivers
                    else
                    {
                        // Broadcasting the loaded playlist also stores it in lastPlaylist for
                        // later expand and save requests.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
            }
            else if ( ACTION_EXPAND.equals(action))
            {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // grab the reference to the base playlist, to expand
                final Playlist baseline = lastPlaylist;
                // The baseline comes from an earlier load, an earlier expand or setLastPlaylist;
                // without one, expanding fails at once.
                if ( baseline != null )
                {
                    // grab the playlist id, from the baseline
                    final String id = baseline.id;
                    // grab the resource IDs
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, which names no resource, so the caller must supply
                    // all four ids.
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // consult the filename used when saving the newly expanded playlist
                    final String filenameArgument = intent.getStringExtra(EXTRA_FILENAME);
                    // flag to request that the expanded playlist be saved
                    final boolean saveAfterExpanding = !"".equals(filenameArgument)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // reference to the expanded playlist, returned by the expander
                    Playlist expanded = null;

                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips building altogether.
                    if ( cancelled )
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseline.id);
                        return;
                    }
                    else if ( baseline != null )
                    {
                        final Resources resources = getResources();
                        if ( resources != null )
                        {
                            final String audioFiles[];
                            final String titles[];
                            final String descriptions[];
                            final String trackTypes[];

                            // save a reference to the expander, in case we need to cancel it
                            // *before* it has finished expanding the baseline, i.e. while we
                            // are then lining up the inputs to the expander, calling
                            // resources.getStringArray, etc
                            expander = new Playlist.PlaylistBuilder(baseline.id, baseline.title);

                            // The builder is stored in the field before the arrays are read, so
                            // onStartCommand and onDestroy can cancel it during this work.
                            if ( expander != null )
                            {
                                audioFiles = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResID);

                                // copy properties from baseline
                                expander.author = baseline.author;
                                // Id and title go through the constructor; the rest of the
                                // baseline's metadata is copied onto the builder before tracks are
                                // added.
                                expander.category = baseline.category;
                                expander.description = baseline.description;
                                expander.ownerClassName = baseline.ownerClassName;
                                expander.language = baseline.language;

                                // expand the baseline playlist
                                expanded = expander
                                        .addTracks(audioFiles, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // if expanding was cancelled, then broadcast an error
                    if ( expander != null && expander.isCancelled() )
                    {
                        // A builder cancelled from the main thread takes precedence over whatever
                        // build returned.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    // else if the baseline playlist was expanded into a new playlist,
                    // then broadcast it
                    else if ( expanded != null )
                    {
                        // AudioService is told before local receivers, and
                        // broadcastPlaylistExpanded replaces lastPlaylist, so a further expand
                        // builds on this result.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // notify the audio service
                        AudioService.onPlaylistExpanded(expanded);
                        // notify local receivers
                        broadcastPlaylistExpanded(expanded);
                        // if the playlist should be saved, do it now
                        if ( saveAfterExpanding )
                        {
                            // saveAfterExpanding is also true for a null filename, since only the
                            // empty string is excluded; savePlaylist then records ERROR_SAVING and
                            // broadcasts an error after the expansion broadcast.
                            savePlaylist(expanded, filenameArgument);
                        }
                    }
                    else
                    {
                        // Reached when build produced nothing without a cancel, or when
                        // getResources returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // There is no baseline to expand, so the error carries neither a filename nor
                    // a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action))
            {
                // Saving works on lastPlaylist, so a null there or a missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                updateStatus(PlaylistStatus.SAVING);

                // consult the filename used when saving the playlist
                final String filenameArgument = intent.getStringExtra(EXTRA_FILENAME);

                // save the playlist to the indicated file
                savePlaylist(lastPlaylist, filenameArgument);
            }
            else if ( ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a fresh PlaylistLoader, stores the resulting status and returns the playlist
     * only when it is both read and fresh; it returns null otherwise, and a cancel stores no
     * status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // this will set to the status resulting from the attempted reload
        PlaylistStatus result;
        // create a loader, the playlist will be deserialized from storage
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // Taken before load, so the age is measured from the start of the request and not
                // from when reading ends.
                final long startTime = System.currentTimeMillis();

                // Reads from storage and may throw FileNotFoundException or IOException; a cancel
                // from the main thread shows afterwards through isCancelled.
                loader.load(this, filename);

                // if loading has been cancelled, return null
                if ( loader.isCancelled() || loader.hasFailed())
                {
                    // A failed load records an error status; a cancelled one leaves the status to
                    // the caller.
                    if ( !loader.isCancelled() )
                    {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // if the playlist was read successfully but has a cached age greater than
                // maxAgeMillis, then return a status of stale
                final long age = startTime - loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // startTime, age 90,000,000 exceeds the limit, so the result is STALE. A timestamp
                // later than startTime gives a negative age and is also STALE, and a maxAgeMillis
                // of 0 or below skips this check.
                if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) )
                {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // else if the playlist was read successfully, set the status of FRESH
                else
                {
                    // The playlist is built from the loaded data only on this fresh path; a stale
                    // load returns before reading.
                    Playlist playlist = loader.read(this);

                    updateStatus(PlaylistStatus.FRESH);

                    // notify the AudioService that the playlist has been reloaded
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            }
            catch (FileNotFoundException exc)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                result = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }

            // Only the two catch blocks reach this point, since every path through the try
            // returns.
            updateStatus(result);
        }
        return null;
    }

    /**
     * Used by both the save action and save-after-expand; on success it stores SAVED and
     * broadcasts the filename, and on any failure it stores ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects null or empty input before touching the loader field, so a rejected save leaves
        // the previous loader in place.
        if ( playlist == null || filename == null || filename.equals("") )
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // reconstruct the loader from the playlist
        loader = new Playlist.PlaylistLoader(playlist);
        // The save loader is stored in the shared loader field, which is why onDestroy leaves it
        // alone while the status is SAVING.
        if ( loader != null )
        {
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it is shared by every instance of this service while the process lives; it is
     * written by setLastPlaylist, broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist lastPlaylist;

    /**
     * Besides broadcasting, this is where a successful load becomes the baseline for later
     * expansions and saves.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {

        if ( playlist != null )
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // save the loaded playlist for subsequent expansion
            lastPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // inform local receivers that the playlist could not be loaded
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at broadcast time, the one loadPlaylist stored.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if ( playlist != null )
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // save the expanded playlist for subsequent expansions
            lastPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status, along with only the identifiers given; null arguments are left out
     * of the intent, not stored as null extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // inform local receivers of the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null )
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null )
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field, which broadcasts read, and the persisted copy, which the static
     * helpers read.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * commit writes to storage synchronously, so a getStatus call made right after updateStatus
     * returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if ( prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(key, value.name());
                // immediately persist changes
                editor.commit();
            }
        }
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * Also serves as the name of the SharedPreferences file that stores the status.
     */
    private static final String ACTION_PREFIX = "com.EltaLio.Audio101571.PlaylistManager";

    /**
     * Extras use this separate prefix, so extra names do not begin with ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.EltaLio.PlaylistManager";

    /**
     * Gives the action prefix plus a dot, which starts every action and broadcast name here but no
     * extra name.
     */
    public static String getPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Used only when a load intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

}
