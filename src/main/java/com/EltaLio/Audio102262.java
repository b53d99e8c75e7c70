/*
 * Plays a list of audio tracks: this activity shows the list and controls, and binds to a playback
 * service and a cache service. In onCreate it either builds the playlist from resource arrays or
 * asks the playlist manager service to load or expand it. That service replies by broadcast to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the playback service and
 * redraws the list. onStart binds the playback service and registers local receivers, and onStop
 * undoes both. Play, pause and skip commands go to the service as intents, and its broadcasts move
 * the seek bar, times, title and play/pause buttons. The playlist field, the audioService
 * reference and the pendingType/pendingIndex pair are the state most methods share.
 */
package com.EltaLio;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.EltaLio.AudioService.PlayerState;
import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.AdvanceReason;
import com.EltaLio.Playlist.PlaylistSource;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio102262 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Receives the playback service's local broadcasts while the activity is started, since
	 * onStart registers it and onStop unregisters it. It drives the seek bar, times, title and
	 * play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// These broadcasts are only relevant if the currently loaded playlist is playing
			if (! isPlayingCurrentPlaylist())
				return;
			
			// PlayerState.valueOf throws if the state extra is missing or is not an enum name, so
			// the service must always send a valid name with this action.
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				
				switch (PlayerState.valueOf(state)) {
					// By the time this branch runs, the guard above has confirmed that the service
					// holds this playlist, so updatePlayPauseButtons(true) shows the pause button.
					// The clock is reset to zero for the new track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
						
					// While paused, the blink timer repeatedly hides and shows the current-time
					// text. resetBlink in the other states stops it and leaves the text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
						
					// seekBar is looked up again because onStop sets it to null. The title is
					// blanked unless it already reads "No Track", so a stopped player shows either
					// nothing or that string.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && (! statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;

					default:
						break;
				}
				
				// Every state change redraws the whole list so the rows can show the new player
				// state. recyclerView is set in onCreate and is assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is used both as seek bar progress and as formatted time. This
				// matches refreshPlaybackUi, which sets the bar's maximum to the service duration
				// in the same unit.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);	
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes "No Track". For example, a non-empty "Song A"
				// arriving while the service is Stopped and the title reads "Song B" is replaced
				// with "", so the title is cleared.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Clear the title while stopped unless it already shows "No Track"
					if (audioService != null &&
						audioService.getState() == PlayerState.Stopped &&
						statusText != null &&
						(! statusText.equals(getString(R.string.no_track))))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the track title. A missing message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions of the ringtone
	 * service, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (! "com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the replies to the LOAD and EXPAND requests this activity sends to the playlist
	 * manager service. Loaded or expanded playlists are fetched from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the loaded playlist to the service only if it has none or is playing this one
				boolean replacedPlaylist = true;
				// The && binds tighter than ||, so the playlist counts as replaceable only when a
				// service exists and it either has no playlist or holds the same one. With no
				// service the result is false; with a service holding a different playlist it is
				// also false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					replacedPlaylist = false;

				// The modes are read before the playlist field changes. The new playlist therefore
				// gets the saved or current modes rather than whatever modes it carried when it
				// was loaded.
				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();

				Playlist newPlaylist = Audio102262_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Make sure repeat and shuffle modes are correct
					playlist = newPlaylist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					// syncServicePlaylist carries the service's current track over to the new
					// list. savePlaylist then writes the list back through the manager, so the
					// modes just applied are kept in the saved file.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (audioService != null && replacedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						// After a reload, the pause blink restarts if the service is paused on
						// this same playlist. Otherwise the time would stay steady while playback
						// is paused.
						if (isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			} else if ("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the list is rebuilt from the resource arrays.
				// The result comes back later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Give the expanded playlist to the service only if it has none or is playing this one
				boolean replacedPlaylist = true;
				// Same ownership test as for a loaded playlist. Here no save follows, because the
				// expand request already asked the manager to save after expanding.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					replacedPlaylist = false;

				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();

				Playlist newPlaylist = Audio102262_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Make sure repeat and shuffle modes are correct
					playlist = newPlaylist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (audioService != null && replacedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// endRefresh runs even when the manager has no playlist, so the refresh spinner
				// started by expandPlaylist always stops once expansion reports back.
				endRefresh();	
			} else if ("com.EltaLio.Audio102262.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored. A status
				// name that is not a PlaylistStatus constant makes valueOf throw.
				String status_string = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;

				if (status_string != null) {
					switch	(status = PlaylistStatus.valueOf(status_string)) {
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Handle automatic cache item synchronization in a separate task
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity. doInBackground and onPostExecute dereference it without a null
		 * check, so it must be set before execute.
		 */
		Audio102262 activity;

		/**
		 * Runs on the UI thread with the Boolean returned by doInBackground. The list is redrawn
		 * only when the task was not cancelled and at least one cache record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The result is true if we changed anything, which means the list has to refresh
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles each playlist item's cache record with the files on disk, off the UI thread.
		 * If the downloaded flag is set but the file is missing, the flag is cleared. If the flag
		 * is unset but the state is DOWNLOADED, the flag is set when the file exists and the state
		 * is reset to NONE when it does not. With the playback service bound, it also starts
		 * queued downloads and corrects playing states.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When storage is unavailable, isCached below is always false. Every item flagged
				// as downloaded then has its flag cleared on this pass, and every DOWNLOADED item
				// is reset to NONE.
				boolean canFlagDownloaded = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isConnected();

				// Without a playback service no track can be current, so only the file checks run.
				if (activity.audioService == null) {
					int cacheSize = activity.playlist.size();
					
					for (int ii = 0; ii < cacheSize; ii++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String filename = item.uri;
							
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.downloaded) {
									// PersistFlag is set
									boolean isCached = (! canFlagDownloaded || cacheItem.fileName == null || cacheItem.fileName.length() == 0 ? false : new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (! isCached) {
										activity.audioCacheService.setItemDownloaded(filename, false);
										
										changed = true;
									}
								} else {
									// PersistFlag is not set
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean isCached = (! canFlagDownloaded || cacheItem.fileName == null || cacheItem.fileName.length() == 0 ? false : new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
										if (isCached) {
											// Set PersistFlag
											activity.audioCacheService.setItemDownloaded(filename, true);
										} else {
											activity.audioCacheService.setItemStatus(filename, CacheState.NONE);
										}
											
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Service is running; ensure current track's state is updated
					boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
					// When the service is playing some other playlist, items are matched against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentlyPlayingItem = (isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int cacheSize = activity.playlist.size();
					
					for (int ii = 0; ii < cacheSize; ii++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentTrack = item.matches(currentlyPlayingItem); 
							
							if (activity.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.downloaded) {
									// PersistFlag is set
									boolean isCached = (!canFlagDownloaded || cacheItem.fileName == null || cacheItem.fileName.length() == 0 ? false : new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (! isCached) {
										activity.audioCacheService.setItemDownloaded(filename, false);
										
										changed = true;
									}
								} else {
									// PersistFlag is not set
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = (!canFlagDownloaded || cacheItem.fileName == null || cacheItem.fileName.length() == 0 ? false : new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
										if (isCached) {
											// Set PersistFlag
											activity.audioCacheService.setItemDownloaded(filename, true);
										} else {
											activity.audioCacheService.setItemStatus(filename, CacheState.NONE);
										}
											
										changed = true;
									}
								}

								CacheState state = cacheItem.state;
								// When the device is connected, queued entries start downloading,
								// except items that are not downloadable and live streams.
								// Otherwise any row that is not the service's current track but is
								// still marked PLAYING or STREAMING is set to STOPPED.
								if (canDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);								
								} else if (!isPlaylistActive || !isCurrentTrack) {
									// Items that are not the current track cannot be playing
									if (state == CacheItem.CacheState.PLAYING || 
											state == CacheItem.CacheState.STREAMING) {
											activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);

											changed = true;							
									}
								}
							}
							
							// If it's the current track in the playlist, be sure to set that status, too
							if (isCurrentTrack && isPlaylistActive) {
								// The current track's cache state follows the service: STREAMING
								// or PLAYING while playing, PAUSED while paused. In any other
								// player state, continue moves to the next item without touching
								// the record or the changed flag.
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying())
									state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING); 
								else if (activity.audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;
								else
									continue;
								activity.audioCacheService.setItemStatus(filename, state);

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}
	}
	
	///////////////////////////////////////////////////////
	// Private member variables
	///////////////////////////////////////////////////////

	private static boolean initialized = true;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity.
	 * isParentReachable queries it with "material".
	 */
	private static ParentReachability parentChecker = new ParentReachability();
	private CacheRequest cacheHelper = null;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService = null;
	
	/**
	 * The last text given to setTrackTitle. It is saved in instance state, and it is compared with
	 * the "No Track" string to decide whether a stopped player's title is cleared or overwritten.
	 */
	private String statusText = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	private SetRingtoneReceiver setRingtoneReceiver = null;
	private CacheSyncTask cacheSyncTask = null;
	
	/**
	 * -1 means the theme has not been resolved yet. onCreate resolves it, and the share actions
	 * use it to fetch the app name.
	 */
	int themeResId = -1;
	/**
	 * Saved scroll offset of the track info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY = 0;
	private int toolbarColor = 0;
	/**
	 * trackInfo fields hold what the track info dialog (id 2) shows. showTrackInfo fills them and
	 * they survive recreation through the instance state bundle.
	 */
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * The item whose track info is being fetched. It is saved as "GettingTrackInfo", and a
	 * restored non-null value makes onCreate treat the info dialog as showing.
	 */
	AudioItem pendingItem = null;
	/**
	 * isNewUrl returns false for a URL equal to this value. It is kept across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBad7Html = null;
	
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * dialog, the permission request, or the system write-settings screen. -1 means nothing is
	 * pending. The type also serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private SeekBar seekBar = null;
	/**
	 * A null value makes refreshPlaybackUi rewrite the title from the service. playTrack and
	 * onStop clear it for that reason, and setTrackTitle looks the view up again when needed.
	 */
	private TextView titleText = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;	
	
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	
	private Playlist playlist = null;
	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True when the tracks must be expanded or loaded through the playlist manager service instead
	 * of being built directly from the resource arrays. It chooses the path in onCreate, onRestart
	 * and onStop and is kept in instance state.
	 */
	private boolean playlistIsExpandable = false;
	/**
	 * Consumed, together with autoPlayTrackIndex, by refreshPlaylistView and onServiceConnected.
	 * Each clears it after acting so the first track starts at most once.
	 */
	private boolean playFirstOnLoad = false;
	
	/**
	 * Starting tints only; applyToolbarColors replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int inactiveColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and unbinding. serviceBinding is set when
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	TrackInfoTask trackInfoTask = null;
	
	private AudioService audioService = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Switches for the context menu: each one gates both adding its entry and acting on it when
	 * selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The refresh action item, present only when needRefreshAction is true. beginRefresh expands
	 * its action view to show progress and endRefresh collapses it.
	 */
	private MenuItem refreshMenuItem = null;
	/**
	 * Records a refresh started before the options menu existed. onCreateOptionsMenu calls
	 * beginRefresh again once the item can be found.
	 */
	private boolean startProgressWhenReady = false;
	private boolean needRefreshAction = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private int lastRotation = -1;
	private View trackInfoView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is cleared
	 * after one attempt, whether or not that track starts.
	 */
	private int autoPlayTrackIndex = -1;
	boolean showingTrackInfo = false;
	
	/**
	 * On connect this takes the service from the binder's reference, redraws the controls, and
	 * then reconciles playlists. If the service holds the same non-empty playlist, the activity
	 * adopts the service's object so both share one cursor and state. If the service has none, it
	 * is given this one. A different non-empty playlist in the service is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder obj) {
			ServiceBinder binder = (ServiceBinder)obj;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopt the service's playlist when it is the same playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a paused track from this playlist is not restarted. For example,
				// paused here with autoPlayTrackIndex 3: nothing plays and the index is still
				// reset to -1.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrackIndex);
					
					autoPlayTrackIndex = -1;
					// We handled an automatic intent, so ignore any onLoad PlayFirst stuff
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * When the cache service connects, this selects the shared cache file first and then merges
	 * this activity's own cache file into it. mergeAndDelete relies on the target already being
	 * selected.
	 */
	private android.content.ServiceConnection cacheServiceConnection = new android.content.ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder obj) {
			ServiceBinder binder = (ServiceBinder)obj;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102262_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick flips the current-time text between visible and invisible. Paused-state handlers
	 * start it, and resetBlink and onStop stop it.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? 
						View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and time. It re-posts
	 * itself only while isPlaying() is true and the seek bar exists, so pausing or onStop ends the
	 * loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int ms = audioService.getPosition();
				if (ms != -1) {
					seekBar.setProgress(ms);
					setCurrentTime(TimeFormatter.format(ms));
				} else {
					seekBar.setProgress(ms);
					setCurrentTime("0:00");					
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Build a "Now Playing" string for an item, used for sharing
	private String getNowPlayingText(AudioItem item) {
		// Builds the shared "listening to" text. With title "Song", no album, artist "A" and year
		// "1999", the body is "Song (A, 1999)". A remote item adds a space and its URI. An item
		// without a title uses its URI alone, and a null item yields an empty body. The body is
		// then wrapped in the listening_to string.
		String songAlbum = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Only produce output if we have at least one of the album, artist, or year
				boolean hasAlbum = (album != null && album.length() > 0 ? true : false);
				boolean hasArtist = (artist != null && artist.length() > 0 ? true : false);
				boolean hasYear = (year != null && year.length() > 0 ? true : false);
				if (hasAlbum || hasArtist || hasYear) {
					String albumOutput = title + " (";
					if (hasAlbum) {
						albumOutput += album;
						if (hasArtist) {
							albumOutput += ", " + artist;
						}
						if (hasYear) {
							albumOutput += ", " + year; 
						}
					} else {
						if (hasArtist) {
							albumOutput += artist;
							if (hasYear) {
								albumOutput += ", " + year; 
							}
						} else {
							if (hasYear) {
								albumOutput += year;
							}
						}
					}
					
					albumOutput += ")";
	
					title = albumOutput;
				}

				if (item.isRemote()) {
					// Append the URI
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				
				songAlbum = title;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					songAlbum = item.uri; 
			}
		}

		return getString(R.string.listening_to, songAlbum);
	}
	
	/**
	 * The pending values are stored first so the permission callbacks can finish the job later.
	 * Without storage permission, it either explains and asks, or asks directly; in both cases the
	 * request code is the sound type, matching the cases in onRequestPermissionsResult. With
	 * permission it sets the sound now and clears the pending pair.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		// Make sure we have permission to write
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio102262.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
			
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										break;
			
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
	
				// Don't reset here, we need it for the callback
			}
			
			return;
		}
		
		// Maps the menu group numbers 1, 2 and 3 to ringtone, notification and alarm. Any other
		// type does nothing.
		switch (type) {
			case 1:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the oldest age it may
	 * accept in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long allowedAgeMillis) {
		// Load the current playlist (if any)
		Intent loadIntent = new Intent("com.EltaLio.Audio102262.PlaylistManager.action.LOAD",
				null, this,	Audio102262_PlaylistManager.class);
		loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102262_playlist.json");
		loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Called from the info tasks' callbacks, so all dialog work is posted to the UI handler. The
	 * task and pending item are cleared first so a later cancel finds nothing running. The
	 * progress dialog (id 3) is replaced by the info dialog (id 2).
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(
					new Runnable() {
						public final void run() {
							removeDialog(3);
							
							String shoutcastStr = "";
							// Null or empty metadata shows only the item title and leaves the
							// listener section blank. Otherwise the stream's song title is
							// appended after a blank line when it is not empty.
							if (result == null || result == TrackMetadata.empty()) {
								trackInfoTitle = item.title;
							} else {
								String newLine = System.getProperty("line.separator");
								trackInfoTitle = (result.getSongTitle().length() > 0 ? 
										item.title + newLine + newLine + result.getSongTitle() : item.title);
								// A non-zero status is reported as online. Listener counts and
								// bitrate follow, one per line.
								shoutcastStr = getString(result.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + newLine;
								shoutcastStr += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
								shoutcastStr += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
								shoutcastStr += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
								shoutcastStr += getString(R.string.metadata_bitrate, result.bitrate);
							}
							
							trackInfoShoutcast = shoutcastStr;							
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							showDialog(2);

							isNewUrl(item.uri);
						}
					}
			);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps whichever drawable is already set. Every other mode
	 * resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)Audio102262.this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the local playlist and then the service's own copy. The service copy is reshuffled
	 * only when hasSameOrder reports an order different from the local one, or when there is no
	 * local playlist. The mode is stored under "PLAYLIST_MODE" with commit, which writes
	 * synchronously.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		
		// Save the shuffle mode to app preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain icon with the active tint. In
	 * the ALL_TRACKS case the later setColorFilter call is the one that stays on the view.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}	
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores it
	 * under "REPEAT_MODE". getRepeatMode reads that key first from then on.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode; 
		updateRepeatIndicator(mode);
		
		// Save the repeat mode to app preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Both buttons call okListener, which tells them apart by the which argument. Dismissing with
	 * back or by tapping outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String messageStr, 
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		
		// Set up the dialog
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(messageStr)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		
		// Fire off the dialog
		.create()
		.show();
	}
	
	private void updatePlayPauseButtons(final boolean playOrPause) {
		// Pause is shown only when playback is requested and the service holds this playlist.
		// Otherwise play is shown, so exactly one of the two buttons is visible whenever both are
		// found.
		final boolean isPlayer = (playOrPause && isPlayingCurrentPlaylist() ? true : false);
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayer)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayer)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastBad7Html. onPrepareDialog uses it to decide
	 * whether live stream metadata is fetched.
	 */
	private boolean isNewUrl(String url) {
		return (url == null || url.equals(lastBad7Html) ? false : true);
	}

	/**
	 * Keeps the pending sound request and, on OK, opens the system screen for modifying settings
	 * with request code 50. onActivityResult then retries through setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.EltaLio"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}
	
	/**
	 * A single Toast instance is reused, so a new message replaces the text of the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the active colour comes from the text colour of the theme's toolbar_theme. If that
	 * attribute does not resolve, the previous activeColor is kept. The inactive colour is derived
	 * from the active one by the toolbar theme, or equals it when there is no such theme.
	 */
	private void applyToolbarColors(int paramActiveColor) {
		// Get active color from theme if custom value not passed
		if (paramActiveColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else
			activeColor = paramActiveColor;
		
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);

		// Apply to all the controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}
	
	/**
	 * Checks run in order, and each failure shows a long toast and returns: storage mounted,
	 * playlist present, index valid, not a live stream, and telephony when a ringtone is wanted.
	 * On success SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the track
		AudioItem trackUri = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
				trackUri = playlist.getItem(trackIndex);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;			
		}
		
		if (trackUri == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (trackUri.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Devices without telephony can set notification or alarm sounds, but not ringtones
		if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Copy the file and set it as the sound in a background service
		Intent msgIntent = new Intent(this, SetRingtoneService.class);
		msgIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", trackUri);
		msgIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		msgIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(msgIntent);
	}
	
	private void setTotalTime(String value) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(value);
	}

	/**
	 * The item comes from the adapter, so the position is taken to be both a list row and a
	 * playlist index. Nothing is sent until audioService is set. When the binding is not yet
	 * complete, the same intent is also bound so onServiceConnected later refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
									
				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
				startService(startIntent);

				// Signal that a new track title can be put in the track info area
				titleText = null;
				
				if (! serviceBound) {
					serviceBinding = true;
					bindService(startIntent, audioServiceConnection, 
							Context.BIND_AUTO_CREATE);
				} else
					refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(value);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Converts a RingtoneManager type into its display name for error toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result = "";
		
		int resid = 0;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		result = getString(resid);
		return result;
	}
	
	/**
	 * Stores the text in statusText as well as the view, so the text survives recreation even when
	 * the view is not found.
	 */
	private void setTrackTitle(String trackTitle) {
		// Remember the status text so it can be restored
		statusText = trackTitle;
		
		if (titleText == null)
			titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(trackTitle);
	}
	
	/**
	 * Installs an empty playlist carrying name, source, modes and owner as the manager's current
	 * playlist. It then sends EXPAND with the resource array ids and starts the refresh spinner.
	 * Completion arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.EltaLio.Audio102262.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio102262_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio102262/playlist_22";		
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist configPlaylist = expander.build();
		Audio102262_PlaylistManager.setCurrentPlaylist(configPlaylist);					
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102262_track_files);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102262_track_titles);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102262_track_descriptions);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102262_track_types);		
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102262_playlist.json");		
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		beginRefresh();
	}
	
	/**
	 * The adapter is created once and afterwards only given the new playlist. Auto-play runs only
	 * when a service exists, and only if it is stopped or paused on another playlist. When neither
	 * autoPlayTrackIndex nor playFirstOnLoad is set, it returns early and leaves both untouched.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio102262.this, this, 
					this, playlist, R.layout.audio_list_row_audio102262);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restore the saved list scroll position
		restoreListScroll();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (playFirstOnLoad) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstOnLoad = false;
		}
	}

	// Hand a newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// isEqualTo is checked against the playlist field; both callers assign it the new playlist
		// first. If the service's index is -1 or points to a different item than the one playing,
		// the playing item is searched in the new list, first by item and then by URI. For
		// example, an item playing at index 4 of the old list and found at index 2 of the new one
		// makes 2 the current index. The service's player state is copied across too.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						// Look for the track with the same filename
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == -1)
								serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							serviceTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex))
						newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	//////////////////////////////////////
	// AndromoActivity-overridden Methods
	//////////////////////////////////////
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102262_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent activity can be reached for the
		// "material" layout.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() { 
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A vibrant colour of -1 means none was extracted, and the controls' background is left as it
	 * is. The text and icon colours are reapplied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int activeColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(activeColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getAppPreferences() {
		// Shared preferences holding the saved repeat and shuffle modes under "REPEAT_MODE" and
		// "PLAYLIST_MODE".
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns OFF when the key is absent, so it is null only if no
		// preferences object exists. Only then are the playlist or service modes used.
		RepeatMode result = RepeatMode.OFF;
		
		// Prefer to get the repeat mode from preferences
		RepeatMode prefsMode = getSavedRepeatMode();
		
		if (prefsMode != null) {
			result = prefsMode;
		} else {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same precedence as getRepeatMode: saved preference first, with SEQUENTIAL when nothing
		// is stored, then the playlist, then the service.
		ShuffleMode result = ShuffleMode.SEQUENTIAL;

		// Prefer to get the shuffle mode from preferences
		ShuffleMode prefsMode = getSavedShuffleMode();

		if (prefsMode != null) {
			result = prefsMode;
		} else {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// valueOf throws if the stored string is not a RepeatMode name.
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		return result;
	}

	/**
	 * Uses the activity's own preferences, not the shared app preferences, and scrolls to the row
	 * saved as "listIndex", or 0 if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
			
			// Show the last track the user was looking at
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItemPosition);
		}
	}
	
	private void saveListScroll() {
		if (layoutManager == null)
			return;
		
		// Saves the first fully visible row, or 0 when none is fully visible. The player state and
		// current track are stored alongside it.
		int firstVisibleItemPosition = (firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()) == 
				RecyclerView.NO_POSITION ? 0 : firstVisibleItemPosition;
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItemPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//////////////////////////////////////
	// Activity-overridden Methods
	//////////////////////////////////////
	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds the same playlist as this activity, whether it is playing,
		// paused or stopped. False when either side is missing.
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
		}
		return result;
	}

	/**
	 * Saves the list scroll on every pause, so a reload or expansion can scroll back to the same
	 * row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListScroll();
		
		retainingConfig = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the dialog text, the pending info fetch, the refresh flags and the title. The info
	 * dialog's scroll offset is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only expandable playlists are refreshed here. A playlist that was expanded is expanded
	 * again, and a saved one is reloaded when older than 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistIsExpandable) {
			AdLoader.refresh();
			
			PlaylistStatus playlistStatus = Audio102262_PlaylistManager.getStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();				
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the playlist if it is older than a day
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Binds to the playback service unless already bound or binding, then registers the three
	 * receivers. onStop sets each receiver field to null, so each start registers fresh ones. The
	 * controls are then redrawn from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding) {
			// Bind to the media player service
			serviceBinding = true;
			Intent startIntent = new Intent("com.EltaLio.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		
		if (audioServiceReceiver == null) {
			// Register to receive intents when we are in the foreground so we can update 
			// the UI properly
			filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {		
			filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102262.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running info task. Because these are
	 * managed dialogs, onPrepareDialog fills or starts them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				
				// Create the View to be shown
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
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
			
			case 3:
			    dialog = new ProgressDialog(this);
			    ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			    ((ProgressDialog)dialog).setIndeterminate(true);
			    dialog.setOnCancelListener(
			    		new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									
									// removeDialog discards the managed instance, so the next
									// showDialog(3) builds a fresh one and onPrepareDialog starts
									// a new fetch.
									removeDialog(3);
								}
							}
						});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the bar when sharing is on. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh that began before the menu existed starts its
	 * progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) { 
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int shareIcon = R.drawable.ic_share_black_24dp; 
					item.setIcon(shareIcon);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				beginRefresh();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Share text comes from the service's now-playing text when it has a track, with the URI
	 * appended for remote items. Failing that, it comes from the playlist's current item, and
	 * failing that, from the app name. Repeat entries do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.share:
			{
				String songAlbum = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText(); 
					if (title != null && title.length() > 0) {
						if (! title.equals(getString(R.string.no_track)))
							songAlbum = getString(R.string.listening_to, title);
					}
					AudioItem audioInfo = audioService.getCurrentItem();
					if (audioInfo != null && audioInfo.isRemote()) {
						if (songAlbum.length() > 0)
							songAlbum += " ";
						songAlbum += audioInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// We aren't playing, so show current track info
					AudioItem item2 = playlist.getCurrentItem();
					songAlbum = getNowPlayingText(item2);
				}

				if (songAlbum.length() == 0)
					songAlbum = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
				
				// Share code
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, songAlbum);
				startActivity(sendIntent);

				handled = true;				
				break;
			}
	
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
	
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
	
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.refresh:
			{
				// Save the list scroll position if we're expanding
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}
		
		if (handled) {
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. The sound request is retried only if
	 * the permission is now granted and both pending values are still set; otherwise they are
	 * cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Retry the last attempted operation
					if (pendingType != -1 && pendingIndex != -1)
						setSoundWithPermission(pendingType, pendingIndex);
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode currentMode = getShuffleMode();
				MenuItem submenuItem = subMenu.findItem(
						currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}				

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode currentMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}				

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding. The cache
	 * task is then cancelled, the service unbound, and the receivers unregistered. serviceBinding
	 * is reset so the next onStart binds again, and the cached seek bar and title views are
	 * dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			if (! Audio102262_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The pause blink is stopped here. onServiceConnected starts it again after the next bind.
		if (blinkHelper != null)
			blinkHelper.stop();

		titleText = null;
		seekBar = null;
		
		endRefresh();
	}	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Request the Ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The local broadcast manager is obtained first because onStart registers receivers through
	 * it. The compact player is then inflated, click listeners attached, and the list view
	 * prepared. Saved state is restored, and the playlist is either loaded, expanded or built on
	 * the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio102262_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			// The inflated controls get no id of their own, since NO_ID is set as the inflated id.
			// If inflation returns null, the stub is hidden.
			View compactPlayer = viewStub.inflate();
			if (compactPlayer == null) {
				// Inflation failed, hide the controls
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton imageView = (ImageButton)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setOnClickListener(this);
		
		imageView = (ImageButton)findViewById(R.id.next);
		if (imageView != null)
			imageView.setOnClickListener(this);
		
		imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setOnClickListener(this);
		imageView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setOnClickListener(this);		
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);			
		
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);
		
	    // A local copy that also becomes true when an info fetch was pending. It then selects a
	    // maximum age of 0 for the playlist load instead of 86,400,000 ms.
	    boolean showingTrackInfo = false;
		// restore progress state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");	
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 
		
		final Intent intent = getIntent();
		if (intent != null) {
			// Set autoplay track index
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.playFirstOnLoad = false;

		// While the manager is not busy, an expandable playlist is loaded in the background, and
		// any other playlist is built at once from the resource arrays with the saved modes. While
		// it is busy, no new request is sent. The flags are recomputed only on a fresh start, and
		// the spinner is shown if an expansion is running.
		if (! Audio102262_PlaylistManager.isLoadingOrExpanding(this)) { 
			this.playlistIsExpandable = Playlist.isExpandable(this, 
					R.array.Audio102262_track_types, R.array.Audio102262_track_files); 		

			if (this.playlistIsExpandable) {
				needRefreshAction = this.playlistIsExpandable;

				// Load the current playlist (if any)
				long allowedAgeSecs = (this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(allowedAgeSecs);
			} else {
				// Get the shuffle mode (if any) and repeat mode (if any) to initialize the new playlist
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio102262/playlist_22";
				expander = expander.fromResources(this, 
					R.array.Audio102262_track_files, R.array.Audio102262_track_titles, R.array.Audio102262_track_descriptions,
						R.array.Audio102262_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistView();
			}
		} else {
			// Save the running state even if restarted
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio102262_track_types, R.array.Audio102262_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if (Audio102262_PlaylistManager.isExpanding(this))
				beginRefresh();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add Content Ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// Use the theme's toolbar text color
		applyToolbarColors(-1);
	}

	/**
	 * Stops the blink and forces the time visible, so the text is never left hidden halfway
	 * through a blink. It does nothing until setCurrentTime has found the view.
	 */
	private void resetBlink() {
		if (blinkHelper != null && currentTimeText != null) {
			blinkHelper.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/////////////////////////////////////////
	// PlaylistAdapter.ItemClickListener
	/////////////////////////////////////////
	@Override
	public final void onItemClick(int index) {
		// A negative index from the adapter is ignored; any other index is played.
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/////////////////////////////////////////
	// PlaylistAdapter.ContextMenuListener
	/////////////////////////////////////////
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and its item id is the track index. onContextItemSelected decodes both. The
		// ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item id -1 never carries a track index, so such items go to the base class.
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		// The info fetch is not started here. showDialog(3) leads to onPrepareDialog, which reads
		// pendingItem and starts the matching task.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Setting a sound needs the WRITE_SETTINGS grant first. Without it, the system
			// settings screen is opened and the request resumes from onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String songAlbum = getNowPlayingText(item);
							if (songAlbum.length() == 0)
								songAlbum = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, songAlbum);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio102262_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.EltaLio.extra.TITLE", title);
						Intent loadIntent = Audio102262_PlaylistManager.createLoadIntent(this, "Audio102262_playlist.json");
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it this case does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop are sent only when the chosen row is the current track of the
				// playlist the service holds, so other rows never affect playback.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Each optional section's
	 * heading, line and text are hidden when its value is null or empty. Dialog 3 starts the info
	 * fetch for pendingItem, or closes itself at once when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the text has only just been set and
								// its layout is not done yet. An immediate scrollTo would not
								// reach offsets beyond the old content height.
								scrollView.post(
										new Runnable() { 
								            public void run() { 
								                scrollView.scrollTo(0, trackInfoScrollY);
								            } 
								        });
							}							
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
				}
				break;

			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use a Downloader for stream metadata when isNewUrl allows it.
					// Otherwise the dialog opens at once with empty metadata. Errors and cancels
					// clear the task and the pending item.
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							this.pendingItem = item;
							TrackInfoListener downloadListener = new TrackInfoListener() {
								public final void onPreExecute() {
								}
			
								public final void onProgress(String message) {
								}
			
								public final void onError(String uri, int code) {
									trackInfoTask = null;
									pendingItem = null;
									
									if (handler != null) {
										handler.post(new Runnable() { 
										     public final void run() {
										    	 removeDialog(3);
										     }
										});
									}
								}
			
								public final void onTrackInfo(TrackInfo obj) {
									showTrackInfo(item, (TrackMetadata)obj);
								}

								public final void onCancel(String uri) {
									trackInfoTask = null;
									pendingItem = null;
								}
							};
							
							Downloader downloader = new Downloader(downloadListener);
							trackInfoTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					}

					this.pendingItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						public final void onPreExecute() { };
		
						public final void onProgress(String message) { };
		
						public final void onError(String uri, int code) {
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() { 
								     public void run() {
								    	 removeDialog(3);
								     }
								});
							}
						}
		
						public final void onTrackInfo(TrackInfo obj) {
							showTrackInfo(item, (TrackMetadata)obj);
						}
		
						public final void onCancel(String uri) {
							trackInfoTask = null;
							pendingItem = null;
						}
					};

					// An asset path gets the playlist folder as a prefix; for example, folder
					// "music" and URI "a.mp3" open "music/a.mp3". If the asset cannot be opened,
					// the progress dialog is removed. Non-asset items are read by StreamInfoTask
					// from their URI.
					if (item.isAsset()) { 
						// Get the track info from the local asset
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						
						try {
							String filename = item.uri;
							String playlistFolder = (playlist != null) ? playlist.folder : null;
							if (playlistFolder != null && !("".equals(playlistFolder)))
								filename = playlistFolder + "/" + filename;

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() { 
								     public void run() {
								    	 removeDialog(3);
								     }
								});
							}
						}
					} else { 
						// Get the track info from a local file
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;

						task.execute(new String[]{item.uri});
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() { 
						     public final void run() {
						    	 removeDialog(3);
						     }
						});
					}
				}
				break;

			default:
				break;
		}
	}
	
	//////////////////////////////////////
	// View.onCLickListener Methods
	//////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Play hands the whole playlist to the service and starts its current index, or 0 without
		// a playlist. Previous and next go to the service only when it holds this playlist;
		// otherwise they only move the local cursor and redraw the list. The indicators toggle
		// shuffle and cycle repeat through OFF, ONE_TRACK and ALL_TRACKS.
		if (v == null)
		        return; 

		Intent startIntent;

		switch (v.getId()) {
			case R.id.play:
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			
			case R.id.pause:
			{
				if (audioService != null) {
					startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
			
					startService(startIntent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
			
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
			
					startService(startIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Cycle mode
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	        }
			
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	        }
	 			
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
	        }
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}


	/**
	 * Before Android 6.0 no runtime grant exists for writing settings, so the check reports true.
	 */
	private boolean canWriteSettings() {
		// The WRITE_SETTINGS check only exists from Marshmallow on
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present. Only a phone type of NONE
		// reports false.
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);		
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? 
				true : false);		
	}  

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
		// can be read and written.
		return ("mounted".equals(storageState));		
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise
	 * startProgressWhenReady asks onCreateOptionsMenu to start the progress later.
	 */
	private void beginRefresh() {
		boolean needProgress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		} else {
			// Start the progress widget when the menu is drawn
			needProgress = true;
		}
		startProgressWhenReady = needProgress;
	}

	/**
	 * Collapses the progress view if the item exists, and always cancels any deferred start.
	 */
	private void endRefresh() {
		// If we had a progress widget, make sure to stop it
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The seek bar is looked up on every call because onStop clears it. If there is no service or
	 * it holds another playlist, every control resets to "No Track". Otherwise the bar and times
	 * follow the service, and the title is replaced only when unset or showing "No Track". The
	 * poller starts while playing, and the drag listener is reinstalled.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || (! isPlayingCurrentPlaylist())) {
				// Initialize to "No Track"
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				// Reset controls
				seekBar.setEnabled(true);
				
				// Show correct states
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleText == null || statusText == null ||
							(titleText != null && statusText != null && statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());
					int ms = audioService.getPosition();
					
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTime(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					ms = audioService.getDuration();
					setTotalTime(ms != -1 ? TimeFormatter.format(ms) : "0:00");
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
	
				// Set the listeners, since they may have to be nulled out if the playlist changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service still holds this
						// playlist at that moment. The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
					
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void savePlaylist() {
		// The manager's static current playlist is set to this playlist before the SAVE intent is
		// sent.
		Intent saveIntent = new Intent("com.EltaLio.Audio102262.PlaylistManager.action.SAVE", 
				null, this,	Audio102262_PlaylistManager.class);

		saveIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102262_playlist.json");
		Audio102262_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
}
