/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the loaded playlist with tracks from
 * string-array resources, and SAVE writes the loaded playlist to a file. setStatus keeps the
 * status of each step both in a field and in private SharedPreferences, where the static
 * readStatus helpers read it. The latest loaded or expanded playlist lives in a static field, and
 * results go out as local broadcasts. CANCEL is handled in onStartCommand on the main thread.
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

public class Audio102615_PlaylistManager extends IntentService {
    /**
     * onHandleIntent acts on these actions. ACTION_CANCEL is handled in onStartCommand instead,
     * and when it reaches onHandleIntent nothing is done.
     */
    public static final String ACTION_LOAD = "com.EltaLio.Audio102615.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.EltaLio.Audio102615.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.EltaLio.Audio102615.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.EltaLio.Audio102615.PlaylistManager.action.CANCEL";

    /**
     * These broadcast actions are sent through the local broadcast manager, and each one also
     * carries Intent.CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.EltaLio.Audio102615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EltaLio.Audio102615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.EltaLio.Audio102615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.EltaLio.Audio102615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * It is sent with EXTRA_STATUS set to the status name at the moment of sending. It also
     * carries the filename or the playlist id when the caller has one.
     */
    public static final String BROADCAST_ERROR = "com.EltaLio.Audio102615.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the action and broadcast strings.
     */
    public static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The field is static, so it outlives each service instance and is shared by getLoadedPlaylist
     * and setLoadedPlaylist. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onHandleIntent runs on the worker thread, while
     * onStartCommand and onDestroy run on the main thread and read or change them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * A CANCEL intent sets this flag. LOAD and EXPAND check it to end as CANCELLED_LOADING or
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * It holds the value that setStatus last wrote to SharedPreferences. broadcastError and the
     * NOT_LOADED broadcast read it when they build their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is assigned in onCreate, so the broadcast helpers may only run after the service has been
     * created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio102615_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio102615_PlaylistManager");
    }

    /**
     * The intent carries a maximum age of zero, which skips the staleness check, so any playlist
     * that reads successfully counts as fresh.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102615_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // LOAD
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can mark it cancelled while load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before loading, and the loader's timestamp is compared against it
            // below.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // A cancelled load leaves the status at LOADING and returns null. The caller then sees
            // the cancelled loader and reports CANCELLED_LOADING.
            if (!playlistLoader.isCancelled()) {
                if (playlistLoader.hasFailed()) {
                    // Leave the playlist unloaded
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAge = currentTimeMillisecs - playlistLoader.timestamp;
                    // Example: with a maximum age of 86400000 and a file timestamp 90000000 ms
                    // before now, the age exceeds the limit and the playlist is STALE. A timestamp
                    // later than now gives a negative age, which is also STALE.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is read. AudioService is told about it before the
                        // caller broadcasts BROADCAST_PLAYLIST_LOADED.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // The result is null when the playlist was stale, missing, failed or cancelled, and the
        // status set above says which.
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so it works from any context without a running
     * service and keeps the last value after the service stops. It returns UNKNOWN when nothing
     * has been stored. The preferences name must match the one in putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences("com.EltaLio.Audio102615.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this text, but the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.EltaLio.Audio102615.PlaylistManager.";
    }
    /**
     * Sets the single instance of the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The parameter shadows the static loadedPlaylist, so this saves whichever playlist the caller
     * passes, such as a freshly expanded one. A null playlist, or a null or empty filename, is
     * reported as ERROR_SAVING and the save is not attempted.
     */
    private void savePlaylist(Playlist loadedPlaylist, String playlistFilename) {
        if (loadedPlaylist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader so the loader's save logic can be used. Storing the
        // loader in the field lets onDestroy see it, but onDestroy leaves it alone while the
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(loadedPlaylist);
        try {
            if (playlistLoader == null) {
                return;
            }

            playlistLoader.save(this, playlistFilename);

            // SAVED is set before the broadcast, so a receiver that calls readStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }

    }

    /**
     * Every status change goes through this method so the field and the stored copy stay in step.
     * The write uses commit, which is synchronous and blocks the calling thread until it finishes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The enum is stored by name so that readStatus can turn it back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.EltaLio.Audio102615.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status. The filename and the
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers must call setStatus first, because this extra takes the status from the field at
        // send time.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so static callers can use them.
     * They reflect the last status that any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created here, before any intent is handled, because every broadcast
        // helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress can finish.
        // Otherwise a running or pending loader is flagged CANCELLED by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whenever it is pending or running, with no exception for
        // saving.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted, and that case is
        // ignored.
        if (intent == null) return;

        String filename;
        int filesResId;
        int titlesResId;
        int descriptionsResId;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding returns true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename is rejected before any file is read. The error broadcast
            // leaves out a null filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The order of these checks matters. A cancel request beats any result, then a
            // cancelled loader or expander, then a loaded playlist, and anything else is reported
            // as not loaded.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ((playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // Broadcast loaded playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    /**
                     * Save the loaded playlist as the single instance of loaded
                     * playlist.
                     */
                    loadedPlaylist = playlist;
                    // Receivers get the filename and the playlist id, and can fetch the playlist
                    // itself through getLoadedPlaylist, which holds it by now.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast unloaded playlist
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on the playlist already held in the static field. A LOAD or a call to
            // setLoadedPlaylist must come first, or this step ends as ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each id names a string array, and the four arrays go together to addTracks.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is skipped for an empty filename. A null filename still allows it, and
            // savePlaylist then reports ERROR_SAVING. Example: filename "" gives false, and
            // "list1" with the extra set to true gives true.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before the work started ends the step here, and the error
            // broadcast carries the playlist id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {

                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder starts from the loaded playlist's id and title, and the loaded
                    // playlist's metadata is copied onto it before the resource tracks are added.
                    playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                            loadedPlaylist.title);
                    if (playlistExpander != null) {
                        String[] filenames = resources
                                .getStringArray(filesResId);
                        String[] titles = resources
                                .getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                        playlistExpander.author = loadedPlaylist.author;
                        playlistExpander.category = loadedPlaylist.category;
                        playlistExpander.language = loadedPlaylist.language;

                        playlist = playlistExpander.addTracks(filenames, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // If the builder was cancelled, its result is ignored. A null result without
            // cancellation means ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener is handed the expanded playlist; it only becomes the shared
                // instance below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // Broadcast expanded playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    /**
                     * Save the expanded playlist as the single instance of
                     * loaded playlist.
                     */
                    Audio102615_PlaylistManager.loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs only after the expanded playlist has been broadcast and stored. It
                // sets its own SAVING, then SAVED or ERROR_SAVING, which replaces EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE always writes the static loaded playlist. savePlaylist reports an error if no
            // playlist is loaded or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getLoadedPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy then runs its own cancellation
                // checks on the loader and expander.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
