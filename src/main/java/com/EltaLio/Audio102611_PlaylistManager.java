/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks read from string-array resources, and saves it. Callers
 * send ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents. onHandleIntent handles
 * the first three one at a time. A cancel is caught earlier in onStartCommand on the main thread,
 * where it sets flags that the worker checks. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static status queries work from any Context. Results go out as
 * local broadcasts, and the latest playlist is held in a static field that every caller shares.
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
 * Every result path sends a local broadcast, so broadcastManager must be set in onCreate before
 * any intent is handled.
 */
public class Audio102611_PlaylistManager extends IntentService {
	  
	    /**
	     * The name passed to super names the IntentService worker thread.
	     */
	    public Audio102611_PlaylistManager() {
			super("Audio102611_PlaylistManager");
		}

		/**
		 * Local broadcasts stay inside this app's process.
		 */
		private LocalBroadcastManager broadcastManager;
	 
        // Operations
        
	    static Intent createLoadIntent(Context context, String filename) {
            // Builds an explicit intent for this service. Putting 0 as the max age turns off the
            // staleness check in loadPlaylist, because that check only runs when maxAgeMillis > 0.
            // A load started this way accepts a saved playlist of any age.
            Intent intent = new Intent(ACTION_LOAD, null, context, Audio102611_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
          intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
          return intent;
        }
         
        /**
         * Returns null when the loader is cancelled, has failed, the file is stale, missing or
         * unreadable; the status is set in each of these cases but the cancel.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist playlist = null;
                // The new loader goes into the shared field before loading, so onStartCommand or
                // onDestroy on the main thread can mark it CANCELLED mid-load.
                loader = new Playlist.PlaylistLoader();
                if (loader == null) return playlist;
                try {
                        // now is taken before load, so the time spent reading the file does not
                        // count toward the playlist's age.
                        long now = System.currentTimeMillis();
                        loader.load(this, filename);
                        // A cancelled load returns without setting a status; onHandleIntent then
                        // sees the cancel and records CANCELLED_LOADING.
                        if (loader.isCancelled()) return playlist;
                        if (loader.hasFailed()) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                return playlist;
                        }
                        // Compute the age of the saved playlist and abort if it's too old.
                        long timeSinceSave = now - loader.timestamp;
                        // With the default 86,400,000 ms (one day), a file saved 90,000,000 ms ago
                        // is STALE. A negative age, meaning a timestamp ahead of the clock, is
                        // also treated as stale.
                        if (maxAgeMillis > 0) {
                                if (timeSinceSave < 0 || timeSinceSave > maxAgeMillis) {
                                        setStatus(PlaylistStatus.STALE);
                                        return playlist;
                                }
                        }
                        // The Playlist is only read after the age check passes, and the audio
                        // service is told before onHandleIntent broadcasts BROADCAST_LOADED.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH); 
                        AudioService.onPlaylistLoaded(playlist); 
                } catch (FileNotFoundException e) {
                        // The missing-file case gets its own NOT_FOUND status; its catch has to
                        // come before the IOException one because FileNotFoundException extends
                        // IOException.
                        setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
        }
         
        /**
         * A null playlist or a null or empty filename gives ERROR_SAVING and a BROADCAST_ERROR
         * without touching storage. Otherwise status moves from SAVING to SAVED with a
         * BROADCAST_PLAYLIST_SAVED, or to ERROR_SAVING if an IOException is thrown.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                if (playlist == null || filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                        return;
                }
                setStatus(PlaylistStatus.SAVING);
                // Keeping the saving loader in the shared field together with status SAVING lets
                // onDestroy leave it uncancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) return;
                try {
                        loader.save(this, filename); 
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }
         
        // Preferences       
         
        private void setStatus(PlaylistStatus status) {
                // The field feeds the status extra of later broadcasts from this instance; the
                // preference copy is what the static queries read, so both are written together.
                this.status = status;
                writeStatusPref(PREF_STATUS, status);
        }
        
        private void writeStatusPref(String key, PlaylistStatus status) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
                if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        if (editor != null) {
                                // The status is stored by enum name, and readStatus turns it back
                                // with valueOf, which throws IllegalArgumentException for a name
                                // that is not a PlaylistStatus constant.
                                editor.putString(key, status.name());
                                // commit writes synchronously on the calling thread, so a
                                // readStatus after setStatus returns sees the new value.
                                editor.commit();
                        }
                }
        }
        
        static PlaylistStatus readStatus(ContextWrapper context) {
                // UNKNOWN is returned when no status has been stored yet.
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
                if (preferences != null && preferences.contains(PREF_STATUS)) {
                        status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }
        
        // Broadcasts
        
        private void broadcastPlaylistSaved(String filename) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        
        private void broadcastError(String filename, String playlistId) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra carries the field's current value, so callers set the failing
                // status before calling this.
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
                if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                broadcastManager.sendBroadcast(intent);
        }
        
        // Cancelling
        
        private volatile boolean cancelled;
                		
// Accessors
                
        public static String getActionPrefix() {
                // This is the shared prefix of every ACTION_ and BROADCAST_ name below; the extras
                // keys use their own fixed prefix.
                final String PREFIX = "com.EltaLio.Audio102611.PlaylistManager.";
                return PREFIX;
        }
        
        /**
         * Static so the playlist outlives each service instance. A load or an expand replaces it,
         * and expand and save read from it.
         */
        private static Playlist currentPlaylist;
        
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }
        
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }
        
        static boolean isExpanding(ContextWrapper context) {
                return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoading(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                // EXPANDING makes both isLoading and isSaving return true.
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
        
        static boolean isSaving(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
        
// Service lifecyle
        
        @Override
        public void onCreate() {
                super.onCreate();
                // IntentService delivers intents only after onCreate, so every broadcast path can
                // rely on this being set.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // This runs on the main thread while onHandleIntent may be busy on the worker, so
                // a cancel takes effect here instead of waiting its turn in the queue; the
                // volatile fields make the new values visible to the worker.
                if (intent != null) {
                        String action = intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if (expander != null) expander.cancel();
                                // stopSelf asks the system to stop the service, which leads to
                                // onDestroy cancelling any pending or running work.
                                stopSelf();
                        }
                }
                // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Cancels a loader that is still pending or running, unless status is SAVING, so a save in
         * progress is not flagged cancelled. It also cancels a pending or running expander.
         */
        @Override
        public void onDestroy() {
                // If an instance of the loader is active at this point, cancel it.
                if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null && (expander.isPending() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }
        
        @Override
        protected void onHandleIntent(Intent intent) { 
        		
                // A null intent is ignored.
                if (intent == null) return;
                String action = intent.getAction();
                
                if (ACTION_LOAD.equals(action)) {
                        // LOADING is set before the filename is checked, so isLoading is true for
                        // the whole run.
                        setStatus(PlaylistStatus.LOADING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing extra falls back to one day, while createLoadIntent always
                        // puts 0, which disables the check.
                        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                        if (filename == null || "".equals(filename)) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        final Playlist playlist = loadPlaylist(filename, maxAge);
                        // A cancel takes precedence over any result: even a playlist that finished
                        // loading is not made current, and CANCELLED_LOADING is reported instead.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                                return;
                        } 
                        // Broadcast the playlist loaded
                        if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Or broadcast the failure
                        else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // status here is whatever loadPlaylist last set, such as STALE,
                                // NOT_FOUND or ERROR_LOADING.
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                        }                       
                }
                
                else if (ACTION_EXPAND.equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);                
                        // Expansion starts from whatever playlist the last load or expand left in
                        // currentPlaylist.
                        Playlist original = currentPlaylist;
                        if (original == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                                return;
                        }
                        Playlist playlist = null;
                        String playlistId = original.id;
                        // Each resource id defaults to 0 when its extra is absent.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // With a null filename, !"".equals(null) is true, so saveIt follows the
                        // extra alone; savePlaylist then reports ERROR_SAVING for the null name.
                        boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before this point stops the expand before any
                        // resources are read.
                        if (cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, original.id);
                                return;
                        }
                        else if (original != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                        // The builder is kept in the shared expander field so a
                                        // cancel can reach it while tracks are added. It starts
                                        // from the original's id and title, plus the metadata
                                        // copied below.
                                        expander = new Playlist.PlaylistBuilder(original.id, original.title);
                                        if (expander != null) {
                                                String[] expandedFiles = resources.getStringArray(filesResId);
                                                String[] expandedTitles = resources.getStringArray(titlesResId);
                                                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                                String[] expandedTypes = resources.getStringArray(typesResId);
                                                Playlist.PlaylistBuilder builder = expander;
                                                builder.description = original.description;
                                                builder.ownerClassName = original.ownerClassName;
                                                builder.category = original.category;
                                                builder.author = original.author;
                                                builder.language = original.language;
                                                // The four arrays are passed in matching order, and
                                                // build returns the expanded playlist.
                                                playlist = builder.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
                                        }
                                }                               
                        }                       
                        // A cancel during building wins over a playlist that was built.
                        if (expander != null && expander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        else if (playlist != null) {    
                                setStatus(PlaylistStatus.EXPANDED);
                                // The audio service is given the expanded playlist.
                                AudioService.onPlaylistExpanded(playlist); 
                                if (playlist != null) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The expanded playlist becomes current before the
                                        // broadcast, as with a load, so a later ACTION_SAVE writes
                                        // it.
                                        currentPlaylist = playlist;
                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                }
                                // The optional save runs only after the expanded broadcast has
                                // gone out.
                                if (saveIt) savePlaylist(playlist, filename);
                                
                        }
                        else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        return;
                }
                
                else if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no
                        // current playlist or no filename.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));                   
                }
                
                else if (ACTION_CANCEL.equals(action)) {
                        // handled in onStartCommand
                }
        }
        
        /**
         * All names are initialised in declaration order from getActionPrefix or fixed strings.
         */
        static final String
        
// Actions
        
                ACTION_LOAD = getActionPrefix() + "action.LOAD",
                ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
                ACTION_SAVE = getActionPrefix() + "action.SAVE",
                ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
             
// Broadcasts
        
                BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",                
                BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
                
// Preferences
                
                PREFERENCES_ID = "com.EltaLio.Audio102611.PlaylistManager",
                                
// Extras
                
                EXTRA_FILENAME = "com.EltaLio.PlaylistManager.extra.FILENAME", 
                EXTRA_PLAYLIST_ID = "com.EltaLio.PlaylistManager.extra.PLAYLIST_ID",          
                EXTRA_FILES_RES_ID = "com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
                EXTRA_TITLES_RES_ID = "com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
                EXTRA_DESCRIPTIONS_RES_ID = "com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                EXTRA_TRACK_TYPES_RES_ID = "com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",              
                EXTRA_SAVE_AFTER_EXPANDING = "com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                EXTRA_MAX_AGE_MILLISECS = "com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",                              
                EXTRA_STATUS = "com.EltaLio.PlaylistManager.extra.STATUS",
                
// Preference names
                
                PREF_STATUS = "STATUS";
                
// Defaults
                
        static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
        
// Members
        
        private volatile Playlist.PlaylistBuilder expander;
        /**
         * These fields are written on the worker thread and read from onStartCommand and onDestroy
         * on the main thread, which is why they are volatile.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Holds UNKNOWN until the first setStatus in this instance, while readStatus may return a
         * value stored by an earlier instance.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;               
        
}
