/*
 * Shows one audio playlist as a scrollable list with play, pause, skip, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist comes either straight
 * from resource arrays or from the Audio101571_PlaylistManager service, which answers LOAD, EXPAND
 * and SAVE requests with local broadcasts that PlaylistManagerReceiver applies. onStart binds the
 * audio service and registers the receivers, which keep the seek bar, time labels, title and list
 * rows in step with the service; onStop saves, unbinds and unregisters them again. The fields
 * playlist and audioService are shared by nearly every method, and most UI updates act only when
 * the service is playing this same playlist (isPlayingCurrentPlaylist). Context-menu actions carry
 * the track index as the menu item id and the action as the group id, and lead to sound-setting
 * permission flows, sharing, cache downloads or the track-info dialogs, whose data is fetched by
 * background tasks.
 */
package com.EltaLio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as the click, item-click and context-menu listener, so updateAdapter
 * hands the same instance to PlaylistAdapter three times and each callback lands in one of the
 * methods below.
 */
public class Audio101571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Walks the playlist in the background and brings each cache entry into line with the files on
	 * disk and with what the audio service is playing, returning Boolean true when any entry
	 * changed so that onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute is called: doInBackground and onPostExecute dereference
		 * it without a null check.
		 */
		Audio101571 activity;
		
		/**
		 * Both loops test isCancelled on every item, so cancel(true) from onStop ends the walk at
		 * the next track instead of finishing the whole list.
		 */
		protected final Object doInBackground(final Object[] args) {
			// Holds the outcome of the latest file-existence check; it is reused across items, so
			// each branch recomputes it before reading it.
			boolean result = false;
			boolean isCurrentTrack;
			// Becomes true as soon as any entry is rewritten and is never reset, so a single
			// change anywhere triggers the adapter refresh.
			boolean changed = false;
			CacheItem cacheItem = null;
			AudioItem item = null;
			int holdSize = 0;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// When storage is unavailable every file check below evaluates to false, so
				// downloaded entries are cleared or reset to NONE on this pass.
				boolean cacheEnabled = NetworkState.isStorageAvailable();
				// Queued downloads start only while connected; without a connection queued entries
				// stay QUEUED until a later pass.
				boolean autoDownloadEnabled = NetworkState.isConnected();
				
				if (activity.audioService != null) {
					// Update queued and playing items.
					
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item so that no track of this playlist counts as the current one.
					AudioItem holdItem = (isPlaylistPlaying ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());
					
					CacheItem.CacheState cacheState;
					String keyString;
					// The size is read once, so items added to the playlist while the task runs
					// are not visited on this pass.
					holdSize = activity.playlist.size();
					
					for (int i = 0; (i < holdSize) && (!isCancelled()); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							// Marks the row the service is playing; used further down both to stop
							// stale PLAYING rows and to write the live state.
							isCurrentTrack = item.matches(holdItem);
							// The item URI is the key under which the cache service stores each
							// entry.
							keyString = item.uri;
							
							if (activity.audioCacheService.hasItem(keyString)) {
								// This item is in the cache - update its status if it needs it.
								
								cacheItem = activity.audioCacheService.getItem(keyString);
								// Only clears the flag when the file is gone; the check
								// short-circuits on a null or empty file name, so such entries are
								// cleared without touching the disk.
								if (cacheItem.downloaded) {
									// This item is staged for deletion. If its file exists, we get to keep it.
									
									result = cacheEnabled &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									// Clearing the flag keeps the entry in the cache but no longer
									// treats it as downloaded.
									if (!result) {
										// File doesn't exist.
										
										activity.audioCacheService.setItemDownloaded(keyString, result);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is in the cache. Make sure the file exists.
									
									result = cacheEnabled &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									// A confirmed file re-sets the downloaded flag; a missing one
									// drops the state to NONE so the track can be fetched again.
									if (result) {
										// Item is downloaded. Keep it.
										
										activity.audioCacheService.setItemDownloaded(keyString, result);
									} else {
										// Item not found. Need to redownload this.
										
										activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.NONE);
									}
									
									// Set on both outcomes, so a confirmed download still causes
									// one list refresh.
									changed = true;
								}
								
								// The state checks below read the cacheItem fetched at the top of
								// this branch.
								cacheState = cacheItem.state;
								// Example: an entry in QUEUED while connected, with a downloadable
								// non-live item, starts downloadFile for its URI; live streams are
								// never downloaded.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									// Item is queued for download.
									
									if (item.isDownloadable() && (!item.type.isLiveStream())) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// Item is playing. If it's not the current item, change its state to Stopped.
									
									if (!isPlaylistPlaying || !isCurrentTrack) {
										 activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.STOPPED);
										 changed = true;
									}
								}
							}
							
							// Runs whether or not the item has a cache entry, so the current track
							// always gets its live state; a stopped service writes nothing here.
							if (isPlaylistPlaying && isCurrentTrack) {
								// This item is being played.
								
								if (activity.audioService.isPlaying()) {
									// A streaming service marks the row STREAMING, otherwise
									// PLAYING; a paused one marks PAUSED.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Audio service is not there, so we need to just verify the existence of downloaded files.
					
					holdSize = activity.playlist.size();
					
					for (int i = 0; (i < holdSize) && (!isCancelled()); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String keyString = item.uri;
							
							if (activity.audioCacheService.hasItem(keyString)) {
								// This item is in the cache - update its status if it needs it.
								
								cacheItem = activity.audioCacheService.getItem(keyString);
								
								if (cacheItem.downloaded) {
									// This item is staged for deletion. If its file exists, we get to keep it.
									
									result = cacheEnabled &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!result) {
										// File doesn't exist.
										
										activity.audioCacheService.setItemDownloaded(keyString, result);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is in the cache. Make sure the file exists.
									
									result = cacheEnabled &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (result) {
										// Item is downloaded. Keep it.
										
										activity.audioCacheService.setItemDownloaded(keyString, result);
									} else {
										// Item not found. Need to redownload this.
										
										activity.audioCacheService.setItemStatus(keyString, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// Audio cache service is not there.
			}
			
			// Autoboxed to Boolean; stays false when the playlist or the cache service is null,
			// because neither loop runs then.
			return changed;
		}
	
		protected final void onCancelled() {
		}
	
		/**
		 * The result is the Boolean returned above; nothing is redrawn after a cancel or when no
		 * entry changed.
		 */
		protected final void onPostExecute(Object result) {
  			Boolean changed = (Boolean) result;
  			
  			if (!isCancelled()) {
  				if (changed == true) {
  					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						
						if (adapter != null) {
							// A full data-set refresh is used because the task does not record
							// which rows changed.
							adapter.notifyDataSetChanged();
						}
  					}
  				}
  			}
		}
	};
	
    // Used in getSoundTypeName() and setRingtone().
    private static final int DEFAULT_SOUND = 0;
    /**
     * Values sent to SetRingtoneService as the sound type and read by getSoundTypeName;
     * DEFAULT_SOUND (0) makes getSoundTypeName throw.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    
    // Shared preferences keys
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys store enum constant names, which loadSaved*Mode parses back with valueOf, so
     * renaming an enum constant breaks values already saved.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * One file name is shared by the LOAD, EXPAND and SAVE requests, so all three act on the same
     * stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio101571_playlist.json";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the usual maximum age given to
     * loadPlaylistIfStale.
     */
    private final static long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    
    // Menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the branch in onContextItemSelected, while the item id carries the
     * playlist index of the pressed row.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_THIS_TRACK_INSTEAD = 14;
    private static final int MENU_GROUP_QUEUE_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; the progress dialog is removed
     * once the track info arrives.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Permission request codes.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes double as pendingRequestType values; onRequestPermissionsResult and
     * requestSoundSetting map 1 to RINGTONE, 2 to NOTIFICATION and 3 to ALARM (4).
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    
    /**
     * Matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of the activity and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    
    /**
     * Resolved once in onCreate while still -1; the share fallback uses it to look up the app
     * name.
     */
    int channelId = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, records a sound-setting request across permission dialogs;
     * -1 means none pending, and every outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the title text even when the view is missing; it is saved in the bundle and compared
     * with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Start values for the control colors; applyThemeColors overwrites both from the toolbar theme
     * or the swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * serviceBound follows the connection callbacks, while bindPending stops onStart from calling
     * bindService again before the first callback arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context-menu entries and their handlers; with all three false, no
     * sound-setting entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * background callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio101571.CacheSyncTask cacheSyncTask;
    
    /**
     * Inflated anew in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values are written to the bundle in onSaveInstanceState and read back in
     * onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched; saved as a parcelable so a fetch in progress
     * counts as restoring track info in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a URI in isNewHtml; volatile so a write from any thread is visible to
     * readers on others.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the playlist is built by the playlist manager; onRestart and onStop only reload,
     * expand or save through the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; updateAdapter
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs or when the refresh item is removed;
     * startRefreshAnimation then sets progressWhenReady so the animation starts once the menu
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; saved in the bundle.
     */
    private boolean needRefreshAction;
	boolean showingTrackInfo;
    
    private Playlist playlist;
    private CacheRequest cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no automatic start,
     * and it is reset after the first attempt.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Receives the bound AudioService and reconciles its playlist with the one shown here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object so that we can operate on the service.
			
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is updated first so the controls reflect the service before any playlist
			// change.
			updatePlaybackUi();
			
			// A service paused on this playlist makes the current-time label blink, as in the
			// Paused broadcast case.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service holding an equivalent non-empty playlist keeps it and this activity
				// adopts that instance, so the current index and shuffle order match playback; a
				// different playlist is left alone; a null or empty one is replaced by ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// A zero start position and no autoplay make the hand-over silent;
						// playback starts only through playTrack.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						// recyclerView is set in onCreate, before onStart binds the service, so it
						// is non-null here.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// Example: launched with AutoPlayTrack 3 while the service is paused on another
				// playlist, playTrack(3) runs; when it is playing, nothing starts, but the request
				// is dropped either way so rebinding never replays it.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Refreshed here because the modes can fall back to the service's values once it is
			// bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
    
    /**
     * Receives the cache service and points it at its data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object so that we can operate on the service.
			
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache data file first, then calls mergeAndDelete with this
			// activity's own cache file name.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio101571_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// cacheHelper is dropped along with the connection.
			cacheHelper = null;
		}
	};
    
    /**
     * Each tick flips the current-time label between visible and invisible; showTrackTitle stops
     * it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			// Make the text blink.
			
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    
    /**
     * Updates the seek bar and time label, and reposts itself every 1000 ms only while the service
     * is playing, so the chain ends by itself on pause or stop and updatePlaybackUi starts a new
     * one.
     */
    private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					// A position of -1 means the service has no position; the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Posted on the seek bar, so it runs on the main thread; onStop nulls
						// seekBar, so the next tick fails the check above and the chain ends.
						seekBar.postDelayed(progressUpdater, 1000);	// Update every second.
					}
				}
			}
		}
	};
    
    /**
     * Builds the share text for a track: the title followed by artist, album and year in
     * parentheses, plus the URI for remote items.
     * 
     * @param item The item.
     * @return The formatted track name.
     */
    
	private String describeTrack(final AudioItem item) {
		// Stays empty when the item is null or has neither a title nor a URI; it is still passed
		// through the listening_to format string.
		String format = "";
		
		if (item != null) {
			String title = item.title;
			
			if ((title != null) && (title.length() > 0)) {
				// There is a title.
				
				String value1 = (String) item.artist;
				String value2 = (String) item.album;
				String value3 = (String) item.year;
				boolean hasValue1 = (value1 != null) && (value1.length() > 0);
				boolean hasValue2 = (value2 != null) && (value2.length() > 0);
				boolean hasValue3 = (value3 != null) && (value3.length() > 0);
				
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty. Example: title Song, artist A, no album, year 2001 gives Song (A,
				// 2001).
				if (hasValue1 || hasValue2 || hasValue3) {
					title += " (";
					
					if (hasValue1) {
						title += value1;
						if (hasValue2) {
							title += ", " + value2;
						}
						if (hasValue3) {
							title += ", " + value3;
						}
					} else if (hasValue2) {
						title += value2;
						if (hasValue3) {
							title += ", " + value3;
						}
					} else if (hasValue3) {
						title += value3;
					}
					
					title += ")";
				}
				
				// The title is non-empty here, so remote items always get a space and then their
				// URI appended; local items share only the title.
				if (item.isRemote()) {
					format = (title.length() > 0) ? (title + " ") : title;
					format += item.uri;
				} else {
					format = title;
				}
			} else {
				// There is no title. Use the URI instead.
				
				String url = item.uri;
				
				if ((url != null) && (url.length() > 0)) {
					format = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, format);
	}
    
	/**
	 * Stores the request before any dialog so that onRequestPermissionsResult or onActivityResult
	 * can finish it later. Without storage permission it shows a rationale or asks directly, using
	 * type as the request code; with permission it sets the sound at once.
	 */
	private void requestSoundSetting(int type, int track) {
	    pendingRequestType = type;
	    pendingTrackIndex = track;
	    
	    // Do we have the "Write" permission?
	    
	    if (ContextCompat.checkSelfPermission(Audio101571.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True after the user has already denied the permission once; the confirm dialog
			// explains why it is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio101571.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// Both buttons share one listener; OK requests the permission, while Cancel, any
				// other button or dismissing the dialog clears the pending request.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
                    		public final void onClick(DialogInterface dialog, int which) {
                    			switch (which) {
			                   		case DialogInterface.BUTTON_NEGATIVE:
			                   			pendingRequestType = -1;
			                   	        pendingTrackIndex = -1;
			                   			
			                   			break;
			                   			
			                   		case DialogInterface.BUTTON_POSITIVE:
			                   			// The request code equals the pending type, so
			                   			// onRequestPermissionsResult can tell which sound to set.
			                   			ActivityCompat.requestPermissions(
			                   					Audio101571.this,
			                   					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                   					pendingRequestType);
			                   			
			                   			break;
			                   		default:
			                   			pendingRequestType = -1;
			                   	        pendingTrackIndex = -1;
			                   			break;
			                   	}
			               	}
						},
						new DialogInterface.OnCancelListener() {
	                   		public final void onCancel(DialogInterface dialog) {
	                			pendingRequestType = -1;
	                	        pendingTrackIndex = -1;
	                		}
	                	});
			} else {
				// No explanation needed; request the permission.
				
				ActivityCompat.requestPermissions(Audio101571.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted.
			// Set the ringtone, notification sound or alarm sound.
			
			switch (type) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(track, RINGTONE);
				
				break;
				
			case PERMISSION_REQUEST_NOTIFICATION:
				setRingtone(track, NOTIFICATION);
				
				break;
				
			case PERMISSION_REQUEST_ALARM:
				setRingtone(track, ALARM);
				
				break;
			}
			
			pendingRequestType = -1;
		    pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is younger than maxAge; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylistIfStale(final long maxAge) {
		Intent intent;
        
        // Start the playlist loading service.
        
		intent = new Intent("com.EltaLio.Audio101571.PlaylistManager.action.LOAD", null, this, Audio101571_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	/**
	 * Called with stream metadata; clears the task fields at once and posts the dialog work
	 * through handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    	trackInfoTask = null;
    	pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					String description;
					String lineEnding;
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
			        lineEnding = System.getProperty("line.separator");
			        
					// The metadata is compared by reference with TrackMetadata.empty(), so only
					// that shared empty instance or null counts as no metadata.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
				        // Example: item title Station with song title Tune gives Station, two line
				        // endings, then Tune; an empty song title leaves Station alone.
				        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
				        		 (item.title + lineEnding + lineEnding + metadata.getSongTitle()) :
				        		  item.title;
		        		// A non-zero status selects the online text; the listener counts and
		        		// bitrate follow, one per line.
		        		description = getString((metadata.status != 0) ?
		        				R.string.metadata_status_online :
		        				R.string.metadata_status_offline) + lineEnding +
				        		getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding +
				        		getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding +
				        		getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding +
				        		getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}
					
					trackInfoShoutcast = description;
					// Stream metadata carries no artist, album or year, so those sections are
					// cleared and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
    }

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
	 * and applies the active color; any other value behaves like SEQUENTIAL but returns early.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIcon != null) {
			int color;
			
	        switch (shuffleMode) {
		        case SEQUENTIAL:
		        	// Show shuffle button icon and don't highlight it.
		        	
		        	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        	color = inactiveColor;
		        	
		        	break;
		        	
		        case SHUFFLE:
		        	// Highlight the shuffle button.
		        	
		        	color = activeColor;
		        	
		        	break;
		        	
		        default:
		        	// Show shuffle button icon and don't highlight it.
		        	
		        	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        	shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        	
			        return;
	        }
	        
	        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, stores it in
	 * preferences and optionally shows a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		Playlist servicePlaylist;
		SharedPreferences.Editor editor;
		SharedPreferences prefs;
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reorders the playlist right away; switching back to
				// SEQUENTIAL only changes the flag here.
				playlist.shuffle();
			}
		}
		
		servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports that its order differs from the local one.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		prefs = getPrefs();
		
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				// Stored as the enum name and read back with valueOf in loadSavedShuffleMode.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}
		
		// The menu paths pass null to change the mode silently; the on-screen button passes a
		// message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * repeat icon active; any other value shows the plain icon inactive and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIcon != null) {
			int color;
			
	        switch (repeatMode) {
		        case OFF:
		        	// Show repeat button icon and don't highlight it.
		        	
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	color = inactiveColor;
		        	
		        	break;
		        	
		        case ONE_TRACK:
		        	// Show repeat-one button icon and highlight it.
		        	
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        	color = activeColor;
		        	
		        	break;
		        	
		        case ALL_TRACKS:
		        	// Show repeat button icon and highlight it.
		        	
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	// The filter set after the switch replaces this one, so the icon ends up in
		        	// activeColor.
		        	repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio101571.this, R.attr.colorPrimary));
		        	color = activeColor;
		        	
		        	break;
		        	
		        default:
		        	// Show repeat button icon and don't highlight it.
		        	
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        	
		        	return;
	        }
	        
	        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Updates the service before the local playlist, then the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs;
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		prefs = getPrefs();
		
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons, so it must switch on the which argument; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
	        	.setMessage(message)
	        	.setPositiveButton(android.R.string.ok, listener)
	        	.setNegativeButton(android.R.string.cancel, listener)
	        	.setOnCancelListener(cancelListener)
	        	.create().show();
	}

	/**
	 * Exactly one of play or pause is shown; pause appears only when asked for and the service is
	 * playing this playlist, otherwise play is shown.
	 */
	private void updatePlayPauseButtons(final boolean showPauseButton) {
		boolean showPause = (showPauseButton && isPlayingCurrentPlaylist()) ? true : false;
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null; otherwise true unless the string equals lastBadHtml, so with lastBadHtml
	 * null every non-null string is new.
	 */
	private boolean isNewHtml(final String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Stores the pending request, then offers the system screen that grants write-settings access;
	 * its result comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
    	String message;
    	
        pendingRequestType = type;
        pendingTrackIndex = track;
        
		message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
		   		new DialogInterface.OnClickListener() {
	        		public final void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
		            		case DialogInterface.BUTTON_NEGATIVE:
		            			pendingRequestType = -1;
		                        pendingTrackIndex = -1;
		            			
		            			break;
		            		case DialogInterface.BUTTON_POSITIVE:
		            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            			
		            			// The screen targets the package named in this literal URI.
		            			intent.setData(Uri.parse("package:com.EltaLio"));
		            			startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		            			
		            			break;
		            		default:
		            			pendingRequestType = -1;
		                        pendingTrackIndex = -1;
		            			break;
		            	}
		        	}
				},
		   		new DialogInterface.OnCancelListener() {
	        		public final void onCancel(DialogInterface dialog) {
	        			pendingRequestType = -1;
	                    pendingTrackIndex = -1;
	        		}
	        	});
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected
	 * when the service is playing an equivalent playlist.
	 */
	
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service holding no playlist
		// receives the new one directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				// Playlist.prepare() is called before any of the playlist comparisons below.
				Playlist.prepare();
				
				// The comparison uses the playlist field, which callers assign to newPlaylist
				// first. When the service's playlist differs and is not the same playlist as the
				// new one, the method returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service's own current index is kept when it still points at the item
					// being played; otherwise the current item is looked up in the new playlist,
					// by equality and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// Example: the service plays the item that sits at index 5 in its list and 7
					// in the new one, so the new playlist's current index becomes 7; when not
					// found (-1) the new playlist keeps its own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The player state is copied so rows of the new playlist show whether playback is
				// running or paused.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Empty or null messages are ignored; the shared toast is created on first use.
	 */
	private void showToast(final String message) {
		if ((message != null) &&
				(message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Finds the view on first use and caches it; does nothing when the layout has no such view.
	 */
	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * -1 means the active color comes from the toolbar theme's text color; when the theme
	 * attribute is unset (id 0), activeColor keeps its previous value.
	 */
	private void applyThemeColors(final int activeColor) {
		if (activeColor == -1) {
			int id = ThemeUtils.resolveResourceId(Audio101571.this, R.attr.toolbar_theme);
			
			if (id != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio101571.this, id));
			}
		} else {
			this.activeColor = activeColor;
		}
		
		// inactiveColor defaults to the active color and becomes the theme's secondary color when
		// the toolbar theme is found.
		inactiveColor = this.activeColor;
		
		int id = ThemeUtils.resolveResourceId(Audio101571.this, R.attr.toolbar_theme);
		
		if (id != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(Audio101571.this, id), this.activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator recolor them to match the current mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in order: external storage, a playlist, a valid index, a non-live item, and phone
	 * service for ringtones only; each failure shows its own toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		AudioItem item;
		
		// Check whether there is an external storage device. If there isn't, we can't set the track as the ringtone.
		
	    if (isExternalStorageMounted()) {
	    	if (playlist != null) {
	    		item = null;
	    		
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
	    		}
		    
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	        			// getSoundTypeName throws for any type other than 1, 2 or 4, so type must
	        			// be one of RINGTONE, NOTIFICATION or ALARM.
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	        		} else if ((!hasPhoneService()) && (type == RINGTONE)) {
	        			// A ringtone can't be set without phone service.
	        			
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
		            	Intent intent = new Intent(this, SetRingtoneService.class);
		            	
		            	intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
		            	intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            	intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
		            	startService(intent);
	            	}
	            } else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    } else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}

	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Moves the playlist cursor, then starts the service with the play action and TRACK_INDEX.
	 * Nothing plays without a bound audioService or when the adapter has no item at that position.
	 */
	private void playTrack(final int track) {
    	AudioItem item;
    	Intent intent;
    	
    	if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		// The item comes from the adapter rather than the playlist; the adapter must be set, and
		// recyclerView must be non-null.
		item = (adapter != null) ? adapter.getItem(track) : null;
		if (item != null) {
			// Start the audio service.
			
			if (audioService != null) {
	        	// The service gets this playlist with a zero start position and no autoplay;
	        	// playback is started by the intent below.
	        	audioService.setPlaylist(playlist);
	        	audioService.startPosition = 0;
	        	audioService.setAutoPlay(false);
	        	
		        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", track);
		        // Started as well as bound, so the service is told to play whether or not a
		        // binding exists.
		        startService(intent);
		        // Cleared so that setTrackTitle looks the view up again.
		        trackTitleView = null;
		        
		        // Binds if not yet bound; otherwise updates the playback UI at once.
		        if (!serviceBound) {
		        	bindPending = true;
		        	bindService(intent, audioConnection, BIND_AUTO_CREATE);
		        } else {
		        	// Update the user interface.
		        	
		        	updatePlaybackUi();
		        }
			}
		}
    }
    
    /**
     * Returns the lowercase prefix audio followed by _event.
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Gets the name of the sound type - ringtone, notification sound or alarm sound.
     * 
     * @param type One of the sound types.
     * @return The name of the sound type.
     */
    
	private String getSoundTypeName(final int type) {
		int id;
		
        switch (type) {
	        case RINGTONE:
	        	id = R.string.ringtone;
	        	
	        	break;
	        	
	        case NOTIFICATION:
	        	id = R.string.notification_sound;
	        	
	            break;
	            
	        case ALARM:
	        	id = R.string.alarm_sound;
	        	break;
	            
	        case DEFAULT_SOUND:
	        default:
	            // Both DEFAULT_SOUND and any unlisted value throw IllegalArgumentException.
	            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        
        return getString(id);
	}

	/**
	 * statusText is stored before the view lookup, so comparisons and saved state hold even when
	 * the layout has no title view.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Builds an empty playlist descriptor with name, modes and owner class, stores it with
	 * setLastPlaylist, then asks the manager to expand the resource arrays into a full playlist
	 * and save it; PLAYLIST_EXPANDED or ERROR broadcasts end the refresh animation.
	 */
	private void expandPlaylist() {
		// Start the playlist expansion service.
        
		Intent intent = new Intent("com.EltaLio.Audio101571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio101571_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio101571/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio101571_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio101571_track_files);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio101571_track_titles);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio101571_track_descriptions);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio101571_track_types);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist again.
        intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
	 * runs any pending autoplay. Without a bound service, autoplay waits for onServiceConnected.
	 */
	private void updateAdapter() {
		// No list yet?
		
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			// This activity serves as all three of the adapter's listeners; each row uses the
			// audio_list_row_audio101571 layout.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio101571));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Starts only when the service is stopped, or paused on another playlist; a
				// playing service is never interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				// Cleared even when nothing was started, so a playing service does not pick the
				// request up later.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Without a pending request the method returns before clearing autoPlayPending.
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, unlike the list position, which
	 * restoreListPosition keeps in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Get the current repeat mode.
	 * 
	 * @return The current repeat mode.
	 */
	
	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns OFF when the key is missing and null only when getPrefs
		// returns null, so the playlist and service fallbacks below serve only that case.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		
		if (repeatMode == null) {
			// Use the playlist mode if there is one.
			
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				// Use the service mode if there is one.
				
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					// Use the hard-coded default.
					
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Get the current shuffle mode.
	 * 
	 * @return The current shuffle mode.
	 */
	
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the saved value or its SEQUENTIAL default is normally used; the
		// fallbacks serve only a null preferences object.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		
		if (mode == null) {
			// Use the playlist mode if there is one.
			
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				// Use the service mode if there is one.
				
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					// Use the hard-coded default.
					
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs;
		String stringValue;
		
		prefs = getPrefs();
		
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
			// constant.
			stringValue = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs;
		String stringValue;
		
		prefs = getPrefs();
		
		if (prefs != null) {
			stringValue = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			playlistMode = Playlist.ShuffleMode.valueOf(stringValue);
		}
		
		return playlistMode;
	}
	
	/**
	 * Scrolls to the index saved by saveListPosition, or to the top (0) when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs;
		int index;
		
		prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		int index;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		if (layoutManager != null) {
			// Uses the first fully visible row; NO_POSITION, for example with an empty list, is
			// stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", index);
				
					if (playlist != null) {
						// The player state is saved by enum name together with the current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android 6.0 (API 23, M) write-settings access is granted at install, so the check is
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result;
		
		result = true;
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	result = Settings.System.canWrite(this);
	    }
	    
	    return result;
	}
	
	/**
	 * Devices without telephony report PHONE_TYPE_NONE; a null manager is treated as having phone
	 * service.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

	    if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view; before the menu exists it sets progressWhenReady so
	 * that onCreateOptionsMenu starts the animation.
	 */
	private void startRefreshAnimation() {
	    if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        progressWhenReady = false;
	    } else {
	        progressWhenReady = true;
	    }
	}
	
	/**
	 * Also clears progressWhenReady, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
	    if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    
	    progressWhenReady = false;
	}
	
    /**
     * Looks the seek bar up again on every call, since onStop nulls it. Without a service playing
     * this playlist, every control resets to zero and the placeholder title; otherwise the
     * controls are filled from the service.
     */
    private void updatePlaybackUi() {
    	if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
    		if ((audioService == null) || !isPlayingCurrentPlaylist()) {
    			// Set up the initial UI state.
    			
    			seekBar.setEnabled(false);
            	seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		showTrackTitle();
	    		
        		// The rows are redrawn so that none still shows a playing state.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		
        		if (adapter != null) {
                    adapter.notifyDataSetChanged();
        		}
        	} else {
        		// Set up the current UI state.
        		
        		seekBar.setEnabled(true);
        		
        		if (audioService.hasTrack()) {
        			// The seek bar's maximum is the duration, so progress, positions and seeks all
        			// use the service's time units.
        			seekBar.setMax(audioService.getDuration());
        			
        			// The title is replaced only when it is missing or still the placeholder, so
        			// text set by the broadcasts is kept.
        			if ((trackTitleView == null) ||
        					(statusText == null) ||
        					statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}
        			
        			int position = audioService.getPosition();
        			String timeText;
        			
                    // -1 from the service means no position (or, below, no duration) yet; both
                    // labels then show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                    	seekBar.setProgress(0);
                    	timeText = "0:00";
                    }
                    
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                    	timeText = "0:00";
                    }
                    
                    setTotalTimeText(timeText);
                    
                    if (audioService.isPlaying()) {
                    	// Starts the once-a-second progress loop only while playing.
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
        		} else {
        			seekBar.setProgress(0);
        		}
        		
        		// The listener is replaced on each call.
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch) {
	            			// Only do this for user-generated seek requests.
							
				   			if (audioService != null) {
					   			// Only a drag by the user seeks, and only while the service plays
					   			// this playlist; the label still follows the thumb otherwise.
					   			if (isPlayingCurrentPlaylist()) {
					   				audioService.seekTo(progress);
					   			}
					   			
					   			setCurrentTimeText(TimeFormatter.format(progress));
				   			}
			   			}
		   			}
	
		   			public final void onStartTrackingTouch(SeekBar seekBar) {}
	
		   			public final void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	            	
        		updatePlayPauseButtons(audioService.isPlaying());
        	}
    	}
    }

	/**
	 * Hands the current playlist to the manager through setLastPlaylist before requesting SAVE.
	 */
	private void savePlaylist() {
		// Start the playlist saving service.
        
		Intent intent = new Intent("com.EltaLio.Audio101571.PlaylistManager.action.SAVE", null, this, Audio101571_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio101571_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}

    /**
     * Stops the blinking and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void showTrackTitle() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
    
    /**
     * Applies broadcasts from the audio service, all of them dropped unless the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	// Handles audio service broadcasts.
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (!isPlayingCurrentPlaylist()) return;
    		
    		if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
    			String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
    			
    			intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
    			
				// Enum.valueOf throws when the STATE extra is missing or names no PlayerState, so
				// senders must include a valid state name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				// Stopped resets the seek bar, the time and the buttons; the title is cleared
				// unless it is the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
		    		}
		    		
		    		if (seekBar != null) {
		            	seekBar.setProgress(0);
		    		}
		        		
		    		setCurrentTimeText("0:00");
		    		updatePlayPauseButtons(false);
	        		showTrackTitle();
	        		
	        		if (statusText != null) {
		        		if (!statusText.equals(getString(R.string.no_track))) {
		        			setTrackTitle("");
		        		}
	        		}
					
					break;
				
	            // Preparing shows the service's now-playing text and the pause button before any
	            // position exists.
	            case Preparing:
	            	if (audioService != null) {
	        			// Update the track title.

	            		setTrackTitle(audioService.getNowPlayingText());
	                }

	            	updatePlayPauseButtons(true);
	        		showTrackTitle();
		    		
		    		if (seekBar != null) {
		            	seekBar.setProgress(0);
		    		}
		        		
		    		setCurrentTimeText("0:00");
					
					break;
					
	            case Playing:
	        		// Playing runs the full UI refresh, which also restarts the progress loop.
	        		updatePlaybackUi();
            		updatePlayPauseButtons(true);
	        		showTrackTitle();
					
					break;
					
	            // Paused shows the play button and starts the time label blinking.
	            case Paused:
	        		updatePlayPauseButtons(false);
	        		
	        		if (blinker != null) {
	        			blinker.start();
	        		}
					
					break;
					
				default:
					break;
				}
				
				// Every handled state change redraws the rows so they show the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
    		} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// Dropped while seekBar is null, between onStop and the next updatePlaybackUi.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(seekPosition);
		    		setCurrentTimeText(TimeFormatter.format(seekPosition));
	    		}
    		} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
    			
    			// Empty text becomes the no_track placeholder. Example: a non-empty title arriving
    			// while the service is Stopped and the current title is real becomes an empty
    			// string instead.
    			if ((text == null) ||
    					(text.length() == 0)) {
    				text = getString(R.string.no_track);
    			} else if (audioService != null) {
    				boolean isIdle = audioService.getState() == AudioService.PlayerState.Stopped;
    				
    				if (isIdle) {
    					if (statusText != null) {
    						if (!statusText.equals(getString(R.string.no_track))) {
    							// Clear the title while stopped.
    							
    			    			text = "";
    		    			}
    					}
    				}
    			}
    			
    			setTrackTitle(text);
	        } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
    			// Error messages are shown in the title slot; a missing message leaves the title
    			// unchanged.
    			String text = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
    			
    			if (text != null) {
    				setTrackTitle(text);
    			}
    		}
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	// Handles ringtone service broadcasts.
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
    		}	
    	}
    }
    
    /**
     * Receives the playlist manager broadcasts and applies loaded or expanded playlists.
     */
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Handles playlist-save and playlist-load broadcasts.

        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is updated only when it holds no playlist or the same playlist as the
            // one shown, decided before the field is replaced.
            String action;
            String statusCode;
            boolean updateService = true;
            Playlist sourcePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            action = intent.getAction();

            if ("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // This branch also covers a null audioService, so audioService is non-null
                    // whenever updateService stays true.
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the result over through its static last-playlist slot; null
                // leaves the current playlist untouched.
                sourcePlaylist = Audio101571_PlaylistManager.getLastPlaylist();

                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    // The saved modes override whatever the file held, so the shuffle and repeat
                    // indicators stay authoritative.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restores the blinking when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // Make the text blink.

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                return;
            }

            if ("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                sourcePlaylist = Audio101571_PlaylistManager.getLastPlaylist();

                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }

            // The first test only excludes SAVED, so this branch runs just for ERROR; SAVED
            // broadcasts do nothing.
            if (!"com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EltaLio.Audio101571.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusCode = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING stops the animation.
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * The item click listener. Plays the selected track.
     * 
     * @param position The position of the track.
     */
    
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; any other position goes to playTrack.
		if (position >= 0) {
			// A negative position means an invalid position was specified.
			
	        playTrack(position);
	        getEventName();
            getActivityTitleForAnalytics();

    	}
    }
	
	/**
     * The context menu listener. Shows the list of context menu items.
     * 
     * @param menu The context menu.
     * @param position The position of the track.
     */
    
	@Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's item id is the row position, which onContextItemSelected reads back with
		// getItemId.
		AudioItem item;
		
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
		    	item = playlist.getItem(position);
		    	
	    		if (item != null) {
	    			menu.setHeaderTitle(item.title);
	    			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	    		} else {
	    			// Without an item the fallback header is used and no track-info entry is
	    			// added.
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
		    	
				// The ringtone entry also needs telephony, matching the check in setRingtone.
				if (ringtoneEnabled && hasPhoneService()) {
			        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				
		        if (notificationSoundEnabled) {
		        	menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		        }
		        
		        if (alarmSoundEnabled) {
		        	menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		        }
		        
		        if (shareEnabled) {
		        	menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		        }
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio101571_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the string material.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a granted permission replays the pending request, which may
		// then ask for storage permission; a refusal clears it.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Do the stuff we were doing when we tried to get permission.
				
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestSoundSetting(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
                pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		// Handles the control buttons; each service action is sent as a started-service intent
		// aimed at the bound service's class.
		if (view != null) {
			int resourceId = view.getId();
	        
			if (resourceId == R.id.play) {
				if (audioService != null) {
		        	audioService.setPlaylist(playlist);
		        	audioService.startPosition = 0;
			        Intent intent = new Intent(audioService.getPlayAction(),
			        		null, this, audioService.getClass());
			        
			        // The current index is passed as is; a playlist with no current track yields
			        // -1, and no playlist yields 0.
			        if (playlist != null) {
			        	intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
			        			playlist.getCurrentIndex());
			        } else {
			        	intent.putExtra("com.EltaLio.extra.TRACK_INDEX", 0);
			        }
			        
			        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			        startService(intent);
			        getEventName();
	                getActivityTitleForAnalytics();
		        }
			} else if (resourceId == R.id.pause) {
				if (audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(),
			        		null, this, audioService.getClass());
			        startService(intent);
		        }
			} else if (resourceId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resourceId == R.id.prev) {
				// When the service is on another playlist, previous and next only move this
				// playlist's cursor and redraw the rows without playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
			        		null, this, audioService.getClass());
			        startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resourceId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
			        		null, this, audioService.getClass());
			        startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resourceId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Shuffle toggles between its two modes and announces the change with a toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resourceId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					
					break;
					
				default:
					break;
				}
			}
		}
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// Service intents built by the branches are collected here and started once after the
		// switch.
		Intent intent = null;
		String stringToShare;
		AudioItem tag;
		int messageId = 0;
		
		tag = null;
		int index = item.getItemId();
		
		// Items with id -1 carry no playlist index and go to the superclass.
		if (index == -1) {
			// Context menu selections pass the playlist index as the item ID.
			
	        return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		
		switch (group) {
	        case MENU_GROUP_TRACK_INFO:
	        	if (playlist != null) {
		            tag = playlist.getItem(index);
		    		
		    		if (tag != null) {
			            pendingTrackItem = tag;
			            // The fetch itself starts in onPrepareDialog for
			            // DIALOG_GETTING_TRACK_INFO, which reads pendingTrackItem.
			            showDialog(DIALOG_GETTING_TRACK_INFO);
	            	}
	        	}
	        	
	            break;
	             	
	        case MENU_GROUP_RINGTONE:
	            if (ringtoneEnabled) {
	            	// Without write-settings access the system settings screen is offered first;
	            	// otherwise storage permission is checked next.
	            	if (canWriteSettings()) {
	            		requestSoundSetting(PERMISSION_REQUEST_RINGTONE, index);
	            	} else {
	            		requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
	            	}
	            }
	            
	            break;
	
	        case MENU_GROUP_NOTIFICATION_SOUND:
	            if (notificationSoundEnabled) {
	            	if (canWriteSettings()) {
	            		requestSoundSetting(PERMISSION_REQUEST_NOTIFICATION, index);
	            	} else {
	            		requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
	            	}
	            }
	            
	            break;

	        case MENU_GROUP_ALARM_SOUND:
	            if (alarmSoundEnabled) {
	            	if (canWriteSettings()) {
	            		requestSoundSetting(PERMISSION_REQUEST_ALARM, index);
	            	} else {
	            		requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
	            	}
	            }
	            
	            break;

	        case MENU_GROUP_SHARE:
	        	// Find the title and URL in the playlist.
	        	
	        	if (shareEnabled) {
	        		Intent shareIntent = null;
	        		
	        		if (playlist != null) {
	                    tag = playlist.getItem(index);
	                    
	                    if (tag != null) {
	                    	stringToShare = describeTrack(tag);
	                    	// Falls back to the listening_to text with the app name when the track
	                    	// text is empty.
	                    	if (stringToShare.length() == 0) stringToShare = getString(R.string.listening_to, ThemeResolver.getAppName(this, channelId));
	                        shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
	                    } else {
	                        messageId = R.string.error_could_not_get_selected_item;
	                    }
	                } else {
	                    messageId = R.string.error_no_playlist;
	                }
                    
                    if (shareIntent != null) {
		                startActivity(shareIntent);
		            } else {
		            	// messageId names the reason the share could not be built.
		            	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		            }
	        	}
	        	
	        	break;

	        case MENU_GROUP_DOWNLOAD_AND_PLAY:
	        	if (playlist != null) {
		            tag = playlist.getItem(index);
		
		            if (tag != null) {
		                if (tag.isDownloadable()) {
		                	if (!tag.type.isLiveStream()) {
				                // Each PendingIntent gets a fresh request code from IdGenerator so
				                // it does not match and reuse an earlier one with an equal intent.
				                int holdRequestCode = IdGenerator.next();
				                Playlist holdPlaylist = playlist;
				                int holdIndex = index;
				                String holdTitle = tag.title;
				                Intent playIntent;
	                			Intent loadIntent;
	        					PendingIntent loadPendingIntent;
				                
				                // Create a custom intent. Note the playlist
				                // prefix, which will be used by the
				                // playlist manager.
				                
				                playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
				                
				                playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", holdIndex);
				    			playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				    			
				                if (holdPlaylist != null) {
				                	playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", holdPlaylist.id);
				                }
				                
				                playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
				                		Audio101571_PlaylistManager.getPrefix());
				                
				                if ((holdTitle != null) && (!(holdTitle.isEmpty()))) {
				                	playIntent.putExtra("com.EltaLio.extra.TITLE", holdTitle);
				                }
				                
				    			// A pending LOAD intent for the saved playlist file travels inside
				    			// the play intent.
				    			loadIntent = Audio101571_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
				    			loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				    			playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				    			
				                PendingIntent holdPendingIntent = PendingIntent.getService(this, holdRequestCode, playIntent, 0);
				
				                if (holdPendingIntent != null) {
				                	// A bound cache service downloads directly; otherwise a
				                	// DOWNLOAD intent with the autoplay intent starts the service.
				                	if (audioCacheService != null) {
				                		audioCacheService.download(tag.uri, false, true, holdPendingIntent);
				                	} else {
				                		Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                        serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", tag.uri);
				                        serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
				                        serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", holdPendingIntent);
				                		startService(serviceIntent);
				                	}
				                	
				                	getEventName();
					                getActivityTitleForAnalytics();
				                } else {
				                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				                }
		                	}
		                	
		                }
		            }
	            }
	            
		        break;

	        case MENU_GROUP_DOWNLOAD:
	        	if (playlist != null) {
		            tag = playlist.getItem(index);
		
		            if ((tag != null) && tag.isDownloadable() && !tag.type.isLiveStream()) {
		            	// Without a bound cache service, the DOWNLOAD intent is started after the
		            	// switch; with one, downloadFile is called directly.
		            	if (audioCacheService == null) {
		            		intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.EltaLio.extra.FROM_URI", tag.uri);
	                        intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
		            	} else {
		            		audioCacheService.downloadFile(tag.uri);
		            	}
		            }
	            }

	            break;
	            
	        case MENU_GROUP_CANCEL_DOWNLOAD:
	        	if (playlist != null) {
	        		// Cancelling needs a bound cache service; otherwise nothing happens.
	        		if (audioCacheService != null) {
	        			tag = playlist.getItem(index);
	        			if (tag != null) {
	        				audioCacheService.cancelDownload(tag.uri);
	        			}
	        		}
	        	}
	            
	            break;
	            
	        case MENU_GROUP_PLAY_THIS_TRACK_INSTEAD:
	        case MENU_GROUP_QUEUE_NEXT:
	        	// Both groups simply play the chosen track now.
	        	playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                
                break;
                
	        case MENU_GROUP_PAUSE:
	        	if (audioService != null) {
		        	// Pause and stop act only on the current track of the playlist the service is
		        	// playing; the intent is started after the switch.
		        	if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
		        		// Pause the current item of the playlist we are currently playing.
		        		
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
		        		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	}
	        	}
	        	
	            break;
	            
			case MENU_GROUP_RESET_POSITION:
				if (playlist != null) {
	        		if (audioService != null) {
		        		// The current track is also rewound in the player; for any other track
		        		// only its saved cache position is reset to 0.
		        		if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
		        			// This is the current item. Rewind the playback too.
		        			
		        			audioService.startPosition = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		        			
		        			if (audioCacheService != null) {
		        				audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
		        			}
		        			
		        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    				
		    				if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		    				}
		        		} else if (audioCacheService != null) {
		        			audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
		        			
		        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    				
		    				if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		    				}
		        		}
	        		}
	        	}
				
				break;
				
	        case MENU_GROUP_STOP:
	        	if (audioService != null) {
		        	if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
		        		// Stop the current item of the playlist we are currently playing.
		        		
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
		        		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	}
	        	}
	        	
	        	break;
	            
	        // Without a bound cache service, a DELETE intent is started after the switch.
	        case MENU_GROUP_DELETE_FROM_CACHE:
	        	if (playlist != null) {
		            tag = playlist.getItem(index);
		
		            if (tag != null) {
		            	if (audioCacheService == null) {
		            		intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.EltaLio.extra.FROM_URI", tag.uri);
		            	} else {
		            		audioCacheService.deleteItem(tag.uri);
		            	}
		            }
	            }
	            
	        	break;

	        default:
	            return super.onContextItemSelected(item);
        }
		
		if (intent != null) {
			startService(intent);
		}
		
		// Returning true marks the selection as handled.
		return true;
	}
    
    /**
     * Initializes the activity. Loads the playlist if possible and then displays it.
     */
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		boolean restoringTrackInfo;
		
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio101571_activity_title);
		
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the id the inflated layout declares.
        	viewStub.setInflatedId(View.NO_ID);
        	View view = viewStub.inflate();
        	
        	if (view == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }
        
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
	
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
        
        imageButton = (ImageButton) findViewById(R.id.next);
		
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
        
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
        
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
        // The list is assumed present; many methods later call recyclerView.getAdapter without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (channelId == -1) {
        	channelId = ThemeResolver.resolve(this);
        }
        
        if (savedInstanceState != null) {
        	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	// The bundle keys here must match the ones written in onSaveInstanceState.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	// A fetch that was running before recreation also counts as restoring track info.
        	if (pendingTrackItem != null) {
        		restoringTrackInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }

        // Determine whether a track should start playing right away.
        
        Intent holdIntent = getIntent();
        
        if (holdIntent != null) {
        	// -1 when the extra is absent; updateAdapter or onServiceConnected acts on it.
        	autoPlayTrack = holdIntent.getIntExtra("AutoPlayTrack", -1);
        	holdIntent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        if (!Audio101571_PlaylistManager.isLoading(this)) {
	        // No expanded playlist is currently in use.
        	
        	playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio101571_track_types,
                    R.array.Audio101571_track_files);

        	if (playlistExpandable) {
	        	// This playlist can be expanded. Expand it only if necessary.
	        	
	            needRefreshAction = true;
	        	// Passes the 24-hour limit normally, but 0 while the track-info dialog is shown or
	        	// being restored.
	        	loadPlaylistIfStale(((!showingTrackInfo) && (!restoringTrackInfo)) ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
	        } else {
	        	// This playlist is not expandable. Just load the playlist from the resources.
	        	
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.name = "Audio101571/playlist_4";
	        	// Non-expandable playlists are built synchronously from the four resource arrays
	        	// and shown at once.
	        	Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
	       				R.array.Audio101571_track_files,
	       				R.array.Audio101571_track_titles,
	       				R.array.Audio101571_track_descriptions,
	       				R.array.Audio101571_track_types);
	        	loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	        	loadedBuilder.shuffleMode = getShuffleMode();
	        	loadedBuilder.repeatMode = getRepeatMode();
	        	loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				
				updateAdapter();
	        }
        } else {
        	// An expanded playlist is currently in use. If we are restoring from a configuration
        	// change, don't try to load it again.
        	
    		if (savedInstanceState == null) {
	    		// Only on a fresh start; after recreation these flags come from the bundle.
	    		playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
	                    R.array.Audio101571_track_types,
	                    R.array.Audio101571_track_files);
	        }
    		
    		if (Audio101571_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
        }
        
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    	
        switch(id) {
        case DIALOG_TRACK_INFO:
        	// A new view is inflated each time the dialog is created; onPrepareDialog fills it.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				public final void onClick(DialogInterface dialog, int which) {
    					// OK and cancel both clear showingTrackInfo, so rotation does not bring
    					// the dialog back.
    					showingTrackInfo = false;
    				}
    			})
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			public final void onCancel(DialogInterface dialog) {
    					showingTrackInfo = false;
    				}
        		})
        		.create();
        	
            break;
            
        case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						// Cancelling stops the task and removes the dialog, so the next showDialog
						// rebuilds it and onPrepareDialog starts a fresh fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
                });
                
                dialog = progressDialog;
            }
            
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    /**
     * Creates the options menu.
     * 
     * @param menu The menu.
     * @return The result of the superclass handler.
     */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item is always shown as an action with the share icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
	        MenuItem shareIcon = menu.findItem(R.id.share);
			
			if (shareIcon != null) {
				shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	
		    	if (shareIcon != null) {
		    		shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		shareIcon.setIcon(R.drawable.ic_share_black_24dp);
		    	}
		    }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists; a request made before the menu
        // existed starts its animation now.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
	    	
	    	if (progressWhenReady) {
	    		startRefreshAnimation();
	    	}
        } else {
        	// Cleared with the item so that startRefreshAnimation falls back to the
        	// progressWhenReady flag.
        	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
        }
	    
        // The framework's result is returned: AppCompat records the menu only then.
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
    }
    
    /**
     * Event handler. This method is called when the user selects an item from the Options menu.
     * 
     * @param item The item selected. The identifier for the menu item is obtained by calling item.getItemId()
     * @return True to process the new selection here, false to pass it up to the next listener.
     */
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		String stringToShare;
		Playlist.RepeatMode repeatType;
		Playlist.ShuffleMode shuffleType;
	    // True means handled here; the shuffle items leave it false so the superclass also sees
	    // them, and repeat items set it only when a playlist exists.
	    boolean fallThrough = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// User is requesting to refresh the playlist.
			
			saveListPosition();
			expandPlaylist();
	        getEventName();
            getActivityTitleForAnalytics();
            fallThrough = true;
			
			break;
			
		case R.id.share:
			// Build the text to share and start an activity
			// to share the track.
			
			stringToShare = "";
			
			// Prefers the service's now-playing text plus the URI of a remote current item.
			// Example: text Tune on a remote item gives the listening_to text, a space, then its
			// URI.
			if ((audioService != null) &&
					audioService.hasTrack()) {
				// Get the track title.
				
				String title = audioService.getNowPlayingText();
				
				if ((title != null) &&
						(title.length() > 0) &&
						(!title.equals(getString(R.string.no_track)))) {
					stringToShare = getString(R.string.listening_to, title);
				}
				
				// Get the stream URL from the current track.
				
				AudioItem holdItem = audioService.getCurrentItem();
				
				if ((holdItem != null) &&
						(holdItem.isRemote())) {
					// Append the current URL to the stream title.
					
					if (stringToShare.length() > 0) {
						stringToShare += " ";
					}
					
					stringToShare += holdItem.uri;
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				AudioItem item2 = playlist.getCurrentItem();
				stringToShare = describeTrack(item2);
			}
			
        	if (stringToShare.length() == 0) stringToShare = getString(R.string.listening_to, ThemeResolver.getAppName(this, channelId));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
            startActivity(intent);
            fallThrough = true;
			
			break;
			
        case R.id.goto_current_track:
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            fallThrough = true;
            break;
	            
	    case R.id.shuffle_mode_on:
	    	shuffleType = Playlist.ShuffleMode.SHUFFLE;
	    	setShuffleMode(shuffleType, null);
			
	    	break;
	     
	    case R.id.shuffle_mode_off:
	    	shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
	    	setShuffleMode(shuffleType, null);
			
			break;
	            
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
		    	repeatType = Playlist.RepeatMode.OFF;
		    	setRepeatMode(repeatType, null);
		    	fallThrough = true;
	    	}
	     
	    	break;
	    	
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	repeatType = Playlist.RepeatMode.ONE_TRACK;
		    	setRepeatMode(repeatType, null);
		    	fallThrough = true;
	    	}
	     
	    	break;
	            
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		    	repeatType = Playlist.RepeatMode.ALL_TRACKS;
		    	setRepeatMode(repeatType, null);
		    	fallThrough = true;
	    	}
	     
	    	break;
	    	
	    case R.id.stop:
	    	if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
		    }
	    	
	    	fallThrough = true;
	    	break;
	            
        default:
            break;
	    }
		
		return fallThrough || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View itemHeader;
		View itemLine;
		ScrollView scrollView;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null) {
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					
					// Each section (artist, album, year, trackInfoShoutcast, description) shows
					// its heading, divider and text only when its value is non-empty, and hides
					// all three otherwise.
					itemHeader = trackInfoView.findViewById(R.id.artist_heading);
					itemLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (itemLine != null) itemLine.setVisibility(View.VISIBLE);
						if (itemHeader != null) itemHeader.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (itemLine != null) itemLine.setVisibility(View.GONE);
						if (itemHeader != null) itemHeader.setVisibility(View.GONE);
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					itemHeader = trackInfoView.findViewById(R.id.album_heading);
					itemLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (itemLine != null) itemLine.setVisibility(View.VISIBLE);
						if (itemHeader != null) itemHeader.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (itemLine != null) itemLine.setVisibility(View.GONE);
						if (itemHeader != null) itemHeader.setVisibility(View.GONE);
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					itemHeader = trackInfoView.findViewById(R.id.year_heading);
					itemLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (itemLine != null) itemLine.setVisibility(View.VISIBLE);
						if (itemHeader != null) itemHeader.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (itemLine != null) itemLine.setVisibility(View.GONE);
						if (itemHeader != null) itemHeader.setVisibility(View.GONE);
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					itemHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (itemLine != null) itemLine.setVisibility(View.VISIBLE);
						if (itemHeader != null) itemHeader.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (itemLine != null) itemLine.setVisibility(View.GONE);
						if (itemHeader != null) itemHeader.setVisibility(View.GONE);
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					itemHeader = trackInfoView.findViewById(R.id.description_heading);
					itemLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (itemLine != null) itemLine.setVisibility(View.VISIBLE);
						if (itemHeader != null) itemHeader.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null) {
								final ScrollView scrollView2 = scrollView;
								
								// The scroll is posted so it runs after layout, when the restored
								// offset can be reached.
								scrollView2.post(new Runnable() {
									public final void run() {
										scrollView2.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (itemLine != null) itemLine.setVisibility(View.GONE);
						if (itemHeader != null) itemHeader.setVisibility(View.GONE);
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingTrackItem;
				
			    if (item != null) {
					// Live streams fetch metadata in the background unless the URI equals
					// lastBadHtml, in which case empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						// Handle stream URL: fetch the stream info.
						
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							TrackMetadataDownloadListener listener = new TrackMetadataDownloadListener(Audio101571.this, item);
							Downloader downloader = new Downloader(listener);
							trackInfoTask = downloader;
								
							// Fetch the stream info off the main thread.
							
							downloader.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						// Handle on-demand tracks.

						pendingTrackItem = item;
						TrackInfoLoadedListener listener = new TrackInfoLoadedListener(Audio101571.this, item);
						
						// On-demand tracks read their tags either from a bundled asset or from the
						// URI.
						if (item.isAsset()) {
							// This item actually points at an asset.
							
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							
							trackInfoTask = assetTask;
							
							try {
					    		String assetFilename = item.uri;
				
								if ((playlist != null && playlist.folder != null) &&
										(!("".equals(playlist.folder)))) {
		 							// Example: folder music and URI a.mp3 give the asset path
		 							// music/a.mp3; an empty or null folder leaves the URI
		 							// unchanged.
		 							assetFilename = playlist.folder + "/" + assetFilename;
		 						}
								
				    			assetTask.execute(Audio101571.this.getAssets().openFd(assetFilename));
				    		} catch (IOException ioException) {
				    			ioException.printStackTrace();
				    			trackInfoTask = null;
				    			pendingTrackItem = null;
				    			Runnable runnable;

								if (handler != null) {
				    				runnable = new ShowTrackInfoRunnable(Audio101571.this, item);
				    				handler.post(runnable);
				    			}
				    		}
						} else {
							// Not an asset: read the info from the URI.
							
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
					}
		        } else {
		        	Runnable runnable;
		        	
		        	if (handler != null) {
		        		// Without a pending item the failure runnable is posted instead.
		        		runnable = new TrackInfoFailedRunnable(Audio101571.this);
		        		handler.post(runnable);
		        	}
		        }
	        
				break;
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem holdMenuItem;
        SubMenu subMenu;
        
        holdMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (holdMenuItem != null) {
        	subMenu = holdMenuItem.getSubMenu();
        	
        	if (subMenu != null) {
		        int resourceId;
		        
		        resourceId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
		        		R.id.shuffle_mode_off :
		        		R.id.shuffle_mode_on;
		        
		        holdMenuItem = subMenu.findItem(resourceId);
		        
		        if (holdMenuItem != null) {
		        	holdMenuItem.setChecked(true);
		        }
        	}
        }
        
        holdMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (holdMenuItem != null) {
        	subMenu = holdMenuItem.getSubMenu();
        	
        	if (subMenu != null) {
		        int resourceId;
		        Playlist.RepeatMode repeatType;
		        
		        repeatType = getRepeatMode();
		        
		        switch (repeatType) {
		        case ONE_TRACK:
		        	resourceId = R.id.repeat_mode_single;
		        	
		        	break;
		        	
		        case ALL_TRACKS:
		        	resourceId = R.id.repeat_mode_all;
		        	
		        	break;
		        	
		        default:
		        	resourceId = R.id.repeat_mode_off;
		        	
		        	break;
		        }
		        
		        holdMenuItem = subMenu.findItem(resourceId);
		        
		        if (holdMenuItem != null) {
		        	holdMenuItem.setChecked(true);
		        }
        	}
        }
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
	    case PERMISSION_REQUEST_RINGTONE: {
	            // If request is cancelled, the result arrays are empty.
	            
	            if ((grantResults.length > 0) &&
	                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setRingtone(pendingTrackIndex, RINGTONE);
	            }
	        }
	        
	        break;
	    	
	    case PERMISSION_REQUEST_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, NOTIFICATION);
            }
        }
        
        break;
	    	
	    case PERMISSION_REQUEST_ALARM: {
            // If request is cancelled, the result arrays are empty.
            
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingTrackIndex, ALARM);
            }
        }
        
        break;

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
    	
    	// The pending request is cleared after every result, including codes handled by the
    	// superclass.
    	pendingRequestType = -1;
    	pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		PlaylistStatus status;
		    
    		AdLoader.refresh();
	        
	        // Reload or expand the playlist depending on its status.
	        
    		status = Audio101571_PlaylistManager.getStatus(this);
    		
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLISECS);
	        }
        }
    }
    
    /**
     * Restore the activity state.
     * 
     * @param savedInstanceState The previously saved state.
     */
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Saved values are read back in onCreate rather than here.
		super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Get ready to survive a configuration (layout or language) change.
    	
    	retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Save the activity state.
     * 
     * @param savedInstanceState The state to save.
     */
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		View view;
		
    	if (pendingTrackItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read from the live dialog only while it is showing; otherwise no
    	// offset is written and onCreate uses 0.
    	if (showingTrackInfo && (trackInfoView != null)) {
    		view = trackInfoView.findViewById(R.id.scrollview);
    		
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}
    
	@Override
    public void onStart() {
		super.onStart();
        
    	// Bind to Service if possible.
    	
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first connection is still on its way.
        if (!serviceBound && !bindPending) {
        	bindPending = true;
	        Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
	    	bindService(intent, audioConnection, BIND_AUTO_CREATE);
    	}
        
        // Set up the broadcast receivers.
        
        if (audioServiceReceiver == null) {
        	// The receivers use LocalBroadcastManager, so they hear only broadcasts sent inside
        	// this process.
        	IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.EltaLio.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio101571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio101571.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
        // Update the user interface.
        
        updatePlaybackUi();
    }
    
	@Override
    public void onStop() {
		super.onStop();
		
		// Get ready to call it quits.
		
		if (playlistExpandable) {
			boolean doSave = !Audio101571_PlaylistManager.isSaving(this);
			
			// Skipped while a save is in progress, so the manager does not receive a second save
			// request.
			if (doSave) savePlaylist();
		}
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
    	
    	if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		bindPending = false;
    	}
    	
    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		// Each receiver is nulled after unregistering so that onStart registers a fresh one.
    		audioServiceReceiver = null;
    	}
    	
    	if (setRingtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	
    	if (playlistManagerReceiver != null) {
    		broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	
        // Dropping the cached views ends the progress loop and forces new lookups after restart.
        trackTitleView = null;
        seekBar = null;
    	
    	stopRefreshAnimation();
    }
    
    /**
     * Applies changes specific to toolbar color.
     * 
     * @param toolbarBackgroundColor The new toolbar background color, or -1 to keep the current one.
     * @param toolbarActiveColor The new active component color. The special value of -1 means: Compute
     * this from the toolbar theme.
     */
    
	@Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarActiveColor) {
    	if (toolbarBackgroundColor != -1) {
    		toolbarColor = toolbarBackgroundColor;
    		// The controls strip takes the toolbar's background color when one is given.
    		LinearLayout holdLayout = (LinearLayout) findViewById(R.id.music_controls);
    		if (holdLayout != null) holdLayout.setBackgroundColor(toolbarColor);
    	}
    	
    	applyThemeColors(toolbarActiveColor);
    }
    
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// The activity uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * When track info arrives, closes the progress dialog and shows the track-info dialog with the
	 * details for this item.
	 */
	final class TrackInfoLoadedListener implements TrackInfoListener {
	    final Audio101571 activity;
	    final AudioItem item;

	    TrackInfoLoadedListener(Audio101571 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo info) {
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        activity.trackInfoTask = null;
	        activity.trackInfoTitle = item.title;
	        // A null result leaves artist, album and year empty, so their sections are hidden.
	        if (info != null) {
	            activity.trackInfoArtist = info.artist;
	            activity.trackInfoAlbum = info.album;
	            activity.trackInfoYear = info.year;
	        } else {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.pendingTrackItem = null;
	        activity.showDialog(DIALOG_TRACK_INFO);
	    }
	}

	/**
	 * Shows the track-info dialog using only the item's own title and description, clearing
	 * fields a previous lookup might have set.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
	    final Audio101571 activity;
	    final AudioItem item;

	    ShowTrackInfoRunnable(Audio101571 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        activity.trackInfoTask = null;
	        activity.pendingTrackItem = null;
	        activity.trackInfoTitle = item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(DIALOG_TRACK_INFO);
	    }
	}
}
