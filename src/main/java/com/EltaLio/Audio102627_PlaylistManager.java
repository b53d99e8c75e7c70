/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action string of each queued intent. Each stage records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so the static
 * isLoading-style helpers can read progress from any context without a reference to the service.
 * Results go out as local broadcasts. Successful loads and expansions also go to AudioService and
 * replace the static loadedPlaylist, which a later EXPAND or SAVE works on. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it flags the shared volatile fields that the
 * running request checks.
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

public class Audio102627_PlaylistManager extends IntentService {

    /** Máquina de estados de carga de playlist. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Máquina de estados de creación de playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Indica si se ha detectado una cancelación. */
    private volatile boolean cancelled;

    /** Estado en curso. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Sistema de mensajería entre la actividad principal y el servicio. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist que se ha cargado más recientemente.
     * <p>
     * Es estática para compartirse entre instancias.
     */
    private static Playlist loadedPlaylist;

    /**
     * Proporciona el nombre del servicio.
     */
    public Audio102627_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio102627_PlaylistManager");
    }

    /**
     * Crea una intención que pide al servicio que cargue la playlist indicada con un tiempo de caché
     * nulo (se cargará si existe).
     */
    static Intent createLoadIntent(Context context, String file) {
        // The component is named explicitly, so the intent reaches this class directly rather than
        // by action matching.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio102627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Zero is put explicitly because onHandleIntent falls back to 86400000 ms when the extra
        // is absent; loadPlaylist treats any value of zero or less as no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, fails, is cancelled or is
     * older than maxAgeMillis. The reason is left in status (NOT_FOUND, ERROR_LOADING, STALE). On
     * a plain cancellation, status keeps whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist list = null;
        // The loader is stored in the shared field before load starts, so a CANCEL arriving on the
        // main thread can mark it cancelled mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began, not from when loading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // Example: maxAgeMillis 1000 and a timestamp 400 ms before now give fileAge
                    // 400, which is accepted. A timestamp 1500 ms back, or one later than now
                    // (negative age), gives STALE and a null result.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        list = playlistFile.read(this);
                        // AudioService gets the list here, before onHandleIntent checks the cancel
                        // flags, so it is handed over even if the request is then reported as
                        // cancelled.
                        setStatus(PlaylistStatus.FRESH);

                        // Enviar la playlist al servicio de audio
                        AudioService.onPlaylistLoaded(list);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistFile.hasFailed()) {
                    // A loader that was cancelled without failing skips this branch and leaves
                    // status unchanged.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught ahead of IOException because it is a
                // subclass; in the reverse order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Reads the same preference file and key that writeStatus uses, and returns UNKNOWN when
     * nothing has been stored yet. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.EltaLio.Audio102627.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared prefix for the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a separate
     * prefix of their own.
     */
    public static String getActionPrefix() {
        return "com.EltaLio.Audio102627.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE read; every instance of the
     * service shares this value.
     */
    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    /**
     * Reports SAVED with a saved broadcast on success. It reports ERROR_SAVING with an error
     * broadcast when list is null, filename is null or empty, or save throws IOException.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means cancellation code that reads this field now sees the
            // save loader; onDestroy leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(list);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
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
     * The field feeds this instance's broadcasts and the preference feeds the static readers.
     * broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that follows is sent.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.EltaLio.Audio102627.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason. Filename and playlist id are added only when
     * non-null, so receivers can tell which request failed.
     */
    private void broadcastError(String filename, String plid) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        if (plid != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so this is true through both stages; isSavingOrExpanding
     * is also true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, which is obtained once the service
        // context is attached in onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled. The expander is cancelled whenever it
        // is still running or pending, whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending())
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action picks LOAD, EXPAND or SAVE; a CANCEL that reaches this queue does nothing
        // here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the age limit defaults to 86400000 ms;
                // createLoadIntent always sets 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) { // Archivo no especificado
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // Cargar la lista de reproducción
                    Playlist list = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load against the service flag and both
                    // state machines. Any of them turns the outcome into CANCELLED_LOADING with an
                    // error broadcast, even if a list was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (list != null) {
                            if (list != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver that calls getLoadedPlaylist sees the new list.
                                loadedPlaylist = list;
                                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        } else {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why no list came back, e.g. STALE,
                            // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from an earlier LOAD. With none, it ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                Playlist current = loadedPlaylist;
                Playlist list = null;
                if (current != null) {
                    String plid = current.id;
                    // A missing resource id reads as 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is off for an empty filename. A null filename still
                    // reads the flag, and savePlaylist then records ERROR_SAVING.
                    boolean save = "".equals(filename) ? false :
                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Unlike LOAD, the cancel flag is checked here before any work, and a
                    // cancelled expansion returns at once.
                    if (!cancelled) {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes the id, title and descriptive fields of the
                                // current playlist, so the expanded list keeps the same id and
                                // adds the tracks given by the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(current.id, current.title);
                                if (expander != null) {
                                    String[] tracks = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    expander.author = current.author;
                                    expander.category = current.category;
                                    expander.description = current.description;
                                    expander.ownerClassName = current.ownerClassName;
                                    expander.language = current.language;
                                    list = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    // Cancellation during the build shows up through expander.isCancelled(); the
                    // service flag is not rechecked at this point.
                    if (expander == null || !expander.isCancelled()) {
                        if (list != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the expanded playlist, and the static
                            // field is replaced right after.
                            AudioService.onPlaylistExpanded(list);
                            if (list != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = list;
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                            // Saving comes after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                            if (save) {
                                savePlaylist(list, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plid);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE stores whichever static playlist was last loaded or expanded. savePlaylist
                // sets SAVING again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // La cancelación se gestiona en onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread as each intent arrives, before it is queued. This is the only
        // place a CANCEL can reach the request that onHandleIntent is still working on.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset on this instance, so later LOAD or EXPAND intents
                // handled by it also end as cancelled.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startID);
    }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a prefix of their own rather than getActionPrefix(), so senders must use
     * these constants rather than rebuilding the strings.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager." +
                                                "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager." +
                                            "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager." +
                                            "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager." +
                                            "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager." +
                                            "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.EltaLio.PlaylistManager." + "extra.FILENAME";
    /**
     * Key under which writeStatus stores the status name in the service's preference file.
     */
    static final String PREF_STATUS = "STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager." + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.EltaLio.PlaylistManager." + "extra.STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
                                                            "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
                                                        "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
