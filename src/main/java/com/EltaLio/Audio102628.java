/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending intents to
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built
 * directly from resource arrays or, when those arrays are expandable, loaded or expanded by
 * Audio102628_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Service state flows back the same way through AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons only while the service
 * holds this activity's playlist. Shuffle and repeat modes are saved in shared preferences and
 * read back through getCurrentShuffleMode and getCurrentRepeatMode. Context-menu actions,
 * track-info dialogs and ringtone requests keep pending state in fields across asynchronous
 * dialogs, permission prompts and background tasks.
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
 * The activity registers itself as the click listener for the transport buttons and passes itself
 * to PlaylistAdapter, so row clicks arrive in onItemClick and row context menus are built in
 * onCreateItemContextMenu.
 */
public class Audio102628 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isFirstRun = true;
	/**
	 * Static, so one reachability checker is shared by every instance; isParentReachable asks it
	 * with the fixed key "material".
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	private static String getAnalyticsEvent() {
		// Lower-cases the type name and appends a suffix, so the result is "audio" + "_event",
		// giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.EltaLio.R.string.Audio102628_activity_title);
	}

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ThemeResolver, and the share
	 * actions use it to look up the app name.
	 */
	int themeId = -1;

	/**
	 * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; nearly
	 * every playback path checks it for null first because it is absent until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean serviceBound = false;
	/**
	 * Guards onStart against issuing a second bindService while the first connection is still
	 * pending; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean bindPending = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Assigned only in cacheConnection.onServiceConnected; context-menu cache actions fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRequest pendingLoadTask;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the audio
	 * service's current track, off the main thread. The activity field must be set before execute,
	 * because doInBackground reads every input through it. The task returns true when it changed
	 * at least one record, which makes onPostExecute refresh the list rows.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio102628 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			// Without a playlist or a cache service there is nothing to reconcile, so the task
			// reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
				}

				return Boolean.valueOf(result);
			}

			// Both flags are read once per run, so a network change during the loop only takes
			// effect on the next run.
			boolean wifiOnly = NetworkState.isWifi();
			boolean autoDownload = NetworkState.isConnected();
			if (activity.audioService != null) {
				// The current item only counts when the service plays this same playlist;
				// otherwise the empty item stands in so the per-row matches call needs no null
				// check.
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem myCurrentItem =
						(samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount; i++) {
					// Checked on every item so cancel(true) from onStop ends the loop early; when
					// cancelled the framework calls onCancelled instead of onPostExecute, so
					// partial changes do not refresh the list.
					if (isCancelled()) {
						return Boolean.valueOf(result);
					}

					AudioItem item = activity.playlist.getItem(i);
					if (null == item) {
						continue;
					}
					String fullFilename = item.uri;
					boolean isCurrentItem = item.matches(myCurrentItem);

					if (activity.audioCacheService.hasItem(fullFilename)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(fullFilename);
						// A record marked downloaded keeps that flag only when wifiOnly is true
						// and the cached file exists; for example with wifiOnly false the flag is
						// cleared and result becomes true.
						if (cacheItem.downloaded) {
							if (!(wifiOnly && activity.isFileAvailable(cacheItem.fileName))) {
								activity.audioCacheService.setItemDownloaded(fullFilename, false);
								result = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (wifiOnly && activity.isFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setItemDownloaded(fullFilename, true);
							} else {
								activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.NONE);
							}
							result = true;
						}

						CacheItem.CacheState status = cacheItem.state;
						// Queued items start downloading only while connected, and only if the
						// item can be downloaded and is not a live stream.
						if (autoDownload && status == CacheItem.CacheState.QUEUED) {
							// this item is queued for auto-download
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if ((status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist || !isCurrentItem)) {
							// not the right playlist or item anymore -- stop this item
							activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.STOPPED);
							result = true;
						}
					}

					// The service's own state decides the current item's record: STREAMING or
					// PLAYING while playing, PAUSED while paused; a stopped service leaves the
					// record as it is.
					if (samePlaylist && isCurrentItem) {
						// this is the current item -- verify its cache state
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.PLAYING);
							}
							result = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// no audio service -- reset any cache items that may have become invalid
				int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) {
						return Boolean.valueOf(result);
					}

					AudioItem item = activity.playlist.getItem(i);
					if (null != item) {
						String fullFilename = item.uri;
						if (activity.audioCacheService.hasItem(fullFilename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fullFilename);

							if (cacheItem.downloaded) {
								if (!(wifiOnly && activity.isFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(fullFilename, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.isFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(fullFilename, true);
								} else {
									activity.audioCacheService.setItemStatus(fullFilename, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground decides whether the rows are redrawn; a cancelled
			// task never refreshes.
			if (!isCancelled() && ((Boolean)result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheTask;

	// list view management
	private static final String LIST_PREFERENCES = "com.EltaLio.AudioActivity";

	// scroll position
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String SCROLL_POSITION_PREF = "listIndex";

	// playlist modes
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	// cache values
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String LEGACY_AUDIO_CACHE_FILENAME = "Audio102628_cache.dat";

	// Playlist 
	private Playlist playlist;
	/**
	 * Passed to the playlist manager for load, save and expand requests so all three use the same
	 * file.
	 */
	private static final String PLAYLIST_SAVE_FILE = "Audio102628_playlist.json";
	/**
	 * Used as the playlist builder's name both when building from resources and when seeding an
	 * expansion.
	 */
	private static final String PLAYLIST_FOLDER = "Audio102628/playlist_68";
	private PlaylistManagerReceiver playlistReceiver;

	// state
	private final static String STATUS_TEXT = "StatusText";
	/**
	 * Mirrors the text last put in the title view; it is saved in the instance state and compared
	 * against the no_track string to decide whether a new now-playing text may overwrite it.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Instance-state keys for the refresh-animation and playlist flags restored in onCreate.
	 */
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Instance-state keys for the track info dialog, so a rotation while it is open restores its
	 * contents and scroll offset.
	 */
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String LAST_BAD_HTML = "LastBad7Html";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set; null before the menu exists
	 * or when refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
	 * once the item is available.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate and cleared after use; when true, a connected service or refreshed
	 * adapter starts the first track.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;

	/**
	 * These views are looked up lazily; onStop nulls titleView and seekBar so they are fetched
	 * again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// file saving permission
	private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS = 50;
	/**
	 * The request code and item index form one pending operation that must survive the
	 * write-settings screen, the rationale dialog and the permission prompt; every cancel or
	 * completion path sets both back to -1.
	 */
	private int permissionRequestCode = -1; // the request code we are waiting for, or -1
	private int pendingItemIndex = -1; // the list item index we are waiting for permission for, or -1

	/**
	 * The ringtone types come from RingtoneManager constants, so they can serve as case labels in
	 * getRingtoneTypeName.
	 */
	private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
	private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;
	private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;
	/**
	 * These request codes are also used as permission request codes, which lets
	 * onRequestPermissionsResult map each grant back to the ringtone type that asked for it.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;

	// toast manager in case we get called frequently
	private Toast toast = null; 

	// track details
	private static final int DETAIL_DIALOG_ID = 2;
	private static final int WAIT_DIALOG_ID = 3;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved across rotation and, when present, makes
	 * onCreate treat the info dialog as wanted.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The background info task, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	int toolbarColor;

	/**
	 * Both colors are replaced in applyThemeColors; activeColor keeps this initial value only when
	 * no accent color is given and no toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// unsupported settings
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// blinking text view
	private boolean blinkState = false;

	/**
	 * Created with the activity, so posted work runs on the main thread; background info callbacks
	 * use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
	 * by onServiceConnected or refreshPlaylistAdapter, whichever runs with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service object; get() supplies the instance used
			// directly for the rest of the activity's life.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist is handed over, so the controls first reflect whatever the
			// service was already doing.
			updateProgressControls();
			isDebugLogging();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// make the service play the list
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this same playlist, the activity adopts the
				// service's instance so index and player state stay shared; if the service has no
				// list yet, it receives the activity's list instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// the playlist is already loaded in the service -- use the loaded copy
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(resumesAfterReload());
						resumesAfterReload();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// first time this service loads a list -- force it to play from this list
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Auto-play is always turned off here because resumesAfterReload returns
					// false.
					audioService.setAutoPlay(resumesAfterReload());
				}

				resumesAfterReload();

				// A requested track only starts if the service is idle, or paused on some other
				// playlist, so an ongoing session is not interrupted; the request is cleared
				// either way and also cancels a pending refresh.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1; // reset it
					refreshPending = false; // subsume refresh
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays set until
			// onDestroy.
			serviceBound = false;
		}

	}; // audioConnection

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// selected matching cache for this activity
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);

			// check for older named cache & merge if needed
			audioCacheService.mergeAndDelete(LEGACY_AUDIO_CACHE_FILENAME);

			resumesAfterReload();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the pending load request means nothing is loaded into a cache service that
			// is gone.
			pendingLoadTask = null;
			resumesAfterReload();
		}

	}; // cacheConnection

	// toggles the current time view on and off while paused or stopped
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}

	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second while it plays; when playback stops, or the seek bar
			// is gone, the chain ends because no new callback is posted.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// post another delayed progress check if we're still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}

				isDebugLogging();
			}
		}
	}; // progressRunnable

	/**
	 * Fixed policy switches: each returns a constant, so for example
	 * setAutoPlay(resumesAfterReload()) always passes false.
	 */
	private static boolean refreshesOnPlay() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean refreshesNowPlaying() {
		return true;
	}

	private static boolean resumesAfterReload() {
		return false;
	}

	/**
	 * Registered with the local broadcast manager in onStart for the ringtone-set and
	 * ringtone-error actions, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	} // class SetRingtoneReceiver

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
	 * playlist, a failed load starts an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before the playlist is replaced and can only become true
				// when audioService is non-null, which keeps the later service calls off a null
				// reference.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// Modes are read before replacing the playlist so the user's saved choice is
				// carried onto the newly loaded list.
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist loadedPlaylist = Audio102628_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service receives the new list with its current track kept, before the
					// adapter and indicators redraw.
					syncServicePlaylist(playlist);

					// update the view
					refreshPlaylistAdapter();
					updateModeIndicators();

					// Saves the freshly loaded list back through the manager, which also makes it
					// the manager's current playlist.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshesOnPlay();
					updateProgressControls(); // enable/disable seek bar -- we have a new track
					isDebugLogging();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}

					resumesAfterReload();
				}

				return;
			}

			if ("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays in
				// the background.
				expandPlaylist();
				return;
			}

			if ("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlaying = servicePlaylist == null 
							|| servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist expandedPlaylist = Audio102628_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// update the view
					refreshPlaylistAdapter();
					updateModeIndicators();

					// Unlike the load branch, no save is started here; the expand request already
					// asked the manager to save after expanding.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					resumesAfterReload();
				}

				// Runs even when no expanded list is available, so the refresh indicator never
				// stays on after an expansion reply.
				stopRefreshAnimation();
				return;
			}

			if (!"com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EltaLio.Audio102628.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws for
				// any other string; only ERROR_EXPANDING has a visible effect.
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			resumesAfterReload();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, and so is everything while no
			// service is bound, because isPlayingThisPlaylist is false then.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be present and name a PlayerState constant, because
				// Enum.valueOf throws on null or unknown names.
				String state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						// Preparing shows the new title and the pause button at once and resets
						// progress, so the previous track's position is not shown while the next
						// one loads.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// The seek bar may have been nulled by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.EltaLio.R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(com.EltaLio.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshesOnPlay();
						// Re-reading the duration and position also restarts the once-a-second
						// progress polling.
						updateProgressControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Trigger an update for the list icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 if missing.
					int seconds = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);
					setCurrentTime(TimeFormatter.format(seconds));
					return;
				}

				isDebugLogging();
				return;
			}

			if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshesNowPlaying();
				String nowPlaying = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; a real text is blanked
				// while the service is stopped and the title is not already the no-track string,
				// so for example a late "Song A" after a stop shows as "".
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// see if we are stopped and the status text is blank
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.EltaLio.R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(com.EltaLio.R.string.no_track);
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// Only ERROR carries a message to show; a TRACK_CHANGED broadcast takes no branch
			// here.
			if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EltaLio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		} // onReceive
	} // class AudioServiceReceiver

	// start playlist expansion in a background task 
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.EltaLio.Audio102628.PlaylistManager.action.EXPAND",
				null, 
				getApplicationContext(), 
				Audio102628_PlaylistManager.class);

		// init the playlist manager temp playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio102628_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", 
				com.EltaLio.R.array.Audio102628_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", 
				com.EltaLio.R.array.Audio102628_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				com.EltaLio.R.array.Audio102628_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				com.EltaLio.R.array.Audio102628_track_types);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	} // expandPlaylist

	/**
	 * Asks the manager to load the saved playlist file; the age limit travels in the intent, and
	 * onCreate passes 86400000 ms, which is 24 hours, or 0 while a track info dialog is shown or
	 * wanted.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.EltaLio.Audio102628.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio102628_PlaylistManager.class);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	} // loadPlaylist

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Once both a playlist and a service exist, it consumes a pending
	 * auto-play index or refresh by starting that track when the service is stopped or paused on
	 * another list.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return; // nothing to do
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, 
							this, 
							this, 
							playlist, 
							com.EltaLio.R.layout.audio_list_row_audio102628));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// if we need to auto play, start it now that the list is available
		if (playlist != null && audioService != null) {
			boolean autoPlay = false;
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

				autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (autoPlay) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (refreshPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

				autoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (autoPlay) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending there is no reset to do.
				return;
			}

			refreshPending = false;
		}
	}

	// fills in the track info fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		// Metadata is compared by reference with the shared empty instance, which callers pass
		// when nothing was fetched.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status selects the online text; the rest joins listener counts and
			// bitrate, one per line.
			shoutcastInfo = getString((metadata.status != 0) 
					? com.EltaLio.R.string.metadata_status_online 
					: com.EltaLio.R.string.metadata_status_offline)
					+ newLine
					+ getString(com.EltaLio.R.string.metadata_current_listeners, 
							metadata.currentListeners, metadata.uniqueListeners)
					+ newLine
					+ getString(com.EltaLio.R.string.metadata_peak_listeners, 
							metadata.peakListeners)
					+ newLine
					+ getString(com.EltaLio.R.string.metadata_max_listeners, 
							metadata.maxListeners)
					+ newLine
					+ getString(com.EltaLio.R.string.metadata_bitrate, 
							metadata.bitrate);
		} else {
			// no data
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = ""; // not in stream
		trackInfoAlbum = ""; // not in stream
		trackInfoYear = ""; // not in stream
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task's result callback, so it clears the task fields at once and posts the
	 * dialog work to the main-thread handler. There the wait dialog is removed before the detail
	 * dialog is shown with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {

						@Override
						public final void run() {
							removeDialog(WAIT_DIALOG_ID);
							fillTrackInfo(item, metadata);
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DETAIL_DIALOG_ID);
							isDifferentFromLastHtml(item.uri);
						}
					});
		}
	} // showTrackInfo

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon tinted with the inactive color; SHUFFLE
	 * keeps the current icon and uses the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates both the activity's list and the service's list, then the button, the saved
	 * preference and the optional toast. Shuffling the service's list only when its order differs
	 * from the activity's keeps a shared instance from being shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String toastMessage) {
		// update playlist managed by the activity
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// update the service playlist
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist()
				: null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffling = (playlist != null)
						? !servicePlaylist.hasSameOrder(playlist)
						: true;

				if (needsShuffling) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update the button
		updateShuffleIndicator(mode);

		// save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
				// commit writes synchronously, so a mode read right after this call sees the new
				// value.
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
	 * the plain repeat icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(com.EltaLio.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.EltaLio.R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.EltaLio.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so the running player uses the new mode right away; the local
	 * playlist, the indicator and the saved preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String toastMessage) {
		// update the service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// update any playlist we are managing
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// update the button
		updateRepeatIndicator(mode);

		// save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads both modes through the getCurrent methods, so saved preferences win over the
	 * playlist's own values.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getCurrentShuffleMode());
		updateRepeatIndicator(getCurrentRepeatMode());
	}

	// used to save a ringtone -- we need to set it up after we get
	// permission asynchronously
	private void checkStoragePermissionThenSet(int callingRequestCode, int itemIndex) {
		permissionRequestCode = callingRequestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// we are not yet authorized -- see if we need to inform the user why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// provide context before prompting the user
				String title = getString(com.EltaLio.R.string.file_save_permission_request);
				DialogInterface.OnClickListener setClickHandler = 
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// the user wants to continue -- prompt for permission
								ActivityCompat.requestPermissions(
										Audio102628.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										permissionRequestCode);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel the request -- reset the current operation
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}

				};

				// use a cancel listener so a back key press has the same effect as 'cancel'
				DialogInterface.OnCancelListener onCancel = 
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// reset the current operation
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(title, setClickHandler, onCancel);
				return;
			}

			ActivityCompat.requestPermissions(
					this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					callingRequestCode);
			return;
		}

		// we already have permission
		switch (callingRequestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			setAsRingtoneOrSound(itemIndex, RINGTONE_TYPE);
			break;

		case REQUEST_CODE_SET_NOTIFICATION:
			setAsRingtoneOrSound(itemIndex, NOTIFICATION_TYPE);
			break;

		case REQUEST_CODE_SET_ALARM:
			setAsRingtoneOrSound(itemIndex, ALARM_TYPE);
			break;

		default:
			break;
		}

		// reset the current operation
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues the pending operation with the
		// storage check only if the setting is now granted and both pending values are still set;
		// otherwise the operation is dropped.
		if (requestCode == REQUEST_CODE_ANDROID_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					checkStoragePermissionThenSet(permissionRequestCode, pendingItemIndex);
				}
			} else {
				// reset the current operation
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener setClickHandler,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, setClickHandler)
				.setNegativeButton(android.R.string.cancel, setClickHandler)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// processes a list item selection
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	} // onItemClick

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, com.EltaLio.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.EltaLio.R.string.audio_context_menu_title);
			}

			// we can set ringtones if the device has telephone service
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, 0, com.EltaLio.R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, itemIndex, 0, com.EltaLio.R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, itemIndex, 0, com.EltaLio.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, itemIndex, 0, com.EltaLio.R.string.audio_context_menu_share);
			}
		}
	} // onCreateTrackContextMenu

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.EltaLio.R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(com.EltaLio.R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { 
		return false; 
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case com.EltaLio.R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;

		case com.EltaLio.R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;

		case com.EltaLio.R.id.stop:
			// stop the service
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;

		case com.EltaLio.R.id.prev:
			if (isPlayingThisPlaylist()) {
				// leave it to the service to handle
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this, 
						com.EltaLio.R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
			break;

		case com.EltaLio.R.id.next:
			if (isPlayingThisPlaylist()) {
				// leave it to the service to handle
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this, 
						com.EltaLio.R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
			break;

		case com.EltaLio.R.id.indicator_shuffle:
		{
			Playlist.ShuffleMode currentMode = getCurrentShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(com.EltaLio.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(com.EltaLio.R.string.audio_shuffle_is_off));
			}
			break;
		}

		case com.EltaLio.R.id.indicator_repeat:
		{
			Playlist.RepeatMode currentMode = getCurrentRepeatMode();
			switch (currentMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(com.EltaLio.R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(com.EltaLio.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(com.EltaLio.R.string.repeat_is_off));
				break;

			default:
				break;
			}
			break;
		}

		default:
			break;
		}
	} 

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Writing system settings is checked first, then the storage permission inside
					// checkStoragePermissionThenSet; either step may wait on a dialog and resume
					// through the saved pending state.
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
					}
				}
				break;

			case 4:
			{
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Shares a text line built from the item's title, album, artist, year
							// and remote URI.
							String timeline = buildTrackDescription(audioItem);
							if (timeline.length() == 0) {
								timeline = getString(
										com.EltaLio.R.string.listening_to, 
										ThemeResolver.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, timeline);
						} else {
							Toast.makeText(this, com.EltaLio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.EltaLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}

			case 6:
			{
				// details
				AudioItem audioItem = (playlist != null) 
						? playlist.getItem(index) 
						: null;
				if (audioItem != null) {
					// Only records the item and opens the wait dialog; onPrepareDialog starts the
					// matching info task.
					pendingInfoItem = audioItem;

					showDialog(WAIT_DIALOG_ID);
				}

				return true;
			}

			case 11:
			{
				// cache item then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// the completion restarts playback after successful download
						int saveRequestCode = IdGenerator.next();

						Playlist audioPlaylist = playlist;
						String autostartName = audioItem.title;

						// The play intent carries the row index, the playlist id, the manager
						// prefix, the title and a nested load intent, so the service can rebuild
						// the list and start the track once the download completes.
						Intent autoStartIntent = new Intent("com.EltaLio.audio.action.PLAY",
								null, this, AudioService.class);

						autoStartIntent.putExtra("com.EltaLio.extra.TRACK_INDEX",
								index);
						autoStartIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

						if (audioPlaylist != null) {
							autoStartIntent.putExtra(
									"com.EltaLio.extra.PLAYLIST_ID", 
									audioPlaylist.id);
						}

						autoStartIntent.putExtra(
								"com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio102628_PlaylistManager.getPrefix());

						if (autostartName != null && !autostartName.isEmpty()) {
							autoStartIntent.putExtra("com.EltaLio.extra.TITLE", autostartName);
						}

						Intent loadIntent = Audio102628_PlaylistManager.loadIntent(this, PLAYLIST_SAVE_FILE);
						autoStartIntent.putExtra(
								"com.EltaLio.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
								this, saveRequestCode, autoStartIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service downloads directly with the play intent
								// attached; otherwise the cache service is started with the same
								// intent as an extra.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// start the audio cache service
								Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", 
										audioItem.uri);
								serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								serviceIntent.putExtra(
										"com.EltaLio.extra.AUTOPLAY_INTENT", 
										pendingIntent);

								startService(serviceIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this, 
									com.EltaLio.R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:
			{
				// add to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							// start the audio cache service
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.EltaLio.extra.FROM_URI",
									audioItem.uri);
							// do not autostart
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}

			case 13:
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				// start or pause a non-local item
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
				// pause
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause, stop and restart act only when the service holds this playlist and
					// the chosen row is its current track; auto-play is turned off first so the
					// service does not resume by itself.
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// stop
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// restart the track from the beginning
				boolean didReset = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Restarting the current track seeks to 0 and also resets the saved playback
					// position; for any other track only the saved position is reset, and the rows
					// redraw only if something changed.
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						}
						didReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						didReset = true;
					}

					if (didReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
			{
				// remove from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// start the audio cache service
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.EltaLio.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		} 

		return true;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.EltaLio.R.string.Audio102628_activity_title);

		// inflate the dynamic part of our layout
		ViewStub stub = (ViewStub)findViewById(com.EltaLio.R.id.music_controls);
		// The controls layout is inflated from the stub before the buttons are looked up, and the
		// stub is hidden if inflation yields no view.
		if (null != stub) {
			stub.setLayoutResource(com.EltaLio.R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (null == inflatedView) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.EltaLio.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.EltaLio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(com.EltaLio.R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(com.EltaLio.R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(com.EltaLio.R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The recycler view is assumed present; later calls such as playTrackAt use it without a
		// null check.
		recyclerView = (RecyclerView)findViewById(com.EltaLio.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		boolean wantToShowTrackInfo;

		if (savedInstanceState != null) {
			wantToShowTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = wantToShowTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch interrupted by rotation reopens the track info flow, so it also counts as
			// wanting the dialog.
			if (pendingInfoItem != null) {
				wantToShowTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			wantToShowTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// see if we can reuse an old playlist, via the playlist manager, or start from scratch
		refreshPending = false;
		if (!Audio102628_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.EltaLio.R.array.Audio102628_track_types, 
					com.EltaLio.R.array.Audio102628_track_files);

			// An expandable list is filled in later by the load broadcast; a plain list is built
			// from the resource arrays and shown at once.
			if (playlistExpandable) {
				// we populate the list after the load or expansion completes
				needRefreshAction = true; // we need the refresh operation available
				loadPlaylist(!showingTrackInfo && !wantToShowTrackInfo ? 86400000L : 0L);
			} else {
				// initialize the playlist builder
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_FOLDER;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
						com.EltaLio.R.array.Audio102628_track_files, 
						com.EltaLio.R.array.Audio102628_track_titles, 
						com.EltaLio.R.array.Audio102628_track_descriptions, 
						com.EltaLio.R.array.Audio102628_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getCurrentShuffleMode();
				resourceBuilder.repeatMode = getCurrentRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a rebuild after a configuration change the restored flags are kept rather than
			// recomputed.
			if (savedInstanceState == null) {
				// don't do this on rebuild from configuration changes
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						com.EltaLio.R.array.Audio102628_track_types, 
						com.EltaLio.R.array.Audio102628_track_files);
			}

			if (Audio102628_PlaylistManager.isExpanding(this)) {
				// the service is still running, so turn on the refresh indicator
				startRefreshAnimation();
			} 
		}

		// enable the audio stream control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ads		
		AdLoader.loadAd(this, (LinearLayout)findViewById(com.EltaLio.R.id.contentAdLayout));

		// save starting device orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	} // onCreate

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DETAIL_DIALOG_ID:
		{
			trackInfoView = LayoutInflater.from(this).inflate(
					com.EltaLio.R.layout.audio_track_info, 
					null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(com.EltaLio.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		case WAIT_DIALOG_ID:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.EltaLio.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;

						removeDialog(WAIT_DIALOG_ID);
					}
				}
			});

			break;
		}

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	} // onCreateDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.EltaLio.R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(com.EltaLio.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(com.EltaLio.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.EltaLio.R.id.share);
		}

		// see if we need the refresh button
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.EltaLio.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.EltaLio.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	} 

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(com.EltaLio.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info task and pending item are dropped, and the blink timer is stopped so it no
		// longer touches the time view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	} // onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;

		switch (item.getItemId()) {
		case com.EltaLio.R.id.goto_current_track:
			Toast.makeText(
					this, 
					com.EltaLio.R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			processed = true;
			break;

		case com.EltaLio.R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			processed = true;
			break;

		case com.EltaLio.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
				break;
			}
			processed = false;
			break;

		case com.EltaLio.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
				break;
			}
			processed = false;
			break;

		case com.EltaLio.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
				break;
			}
			processed = false;
			break;

		case com.EltaLio.R.id.share:
		{
			String timeline = "";

			// use the service if we have one, otherwise the playlist is all we have
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				// if the title is unknown or no track, we can ignore it
				if (nowPlaying != null && nowPlaying.length() > 0 
						&& !nowPlaying.equals(getString(com.EltaLio.R.string.no_track))) {
					timeline = getString(com.EltaLio.R.string.listening_to, 
										nowPlaying);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (timeline.length() > 0) {
						timeline += " ";
					}

					timeline += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				timeline = buildTrackDescription(playlist.getCurrentItem());
			}

			if (timeline.length() == 0) {
				timeline = getString(
								com.EltaLio.R.string.listening_to, 
								ThemeResolver.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, timeline);

			startActivity(intent);
			processed = true;
			break;
		}

		case com.EltaLio.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;

		case com.EltaLio.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;

		case com.EltaLio.R.id.stop:
			// stop the service
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			processed = true;
			break;

		default:
			processed = false;
			break;
		} // switch

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here stores the list position before the activity may be stopped or destroyed.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		    case DETAIL_DIALOG_ID:
			    if (showingTrackInfo && trackInfoView != null) {
				    TextView textTitle = 
								(TextView)trackInfoView.findViewById(com.EltaLio.R.id.title_text);

				    if (textTitle != null) {
					    String newTitle = trackInfoTitle;
					    if (newTitle == null || newTitle.length() == 0) {
						    newTitle = getString(com.EltaLio.R.string.track_has_no_title);
					    }

					    textTitle.setText(newTitle);
				    }

				    View headingArtist = trackInfoView.findViewById(
										com.EltaLio.R.id.artist_heading);
				    View line = trackInfoView.findViewById(
										com.EltaLio.R.id.artist_line);
				    TextView textArtist = (TextView)trackInfoView.findViewById(com.EltaLio.R.id.artist_text);
				    if (trackInfoArtist != null 
									&& trackInfoArtist.length() > 0) {
					    if (headingArtist != null) {
						    headingArtist.setVisibility(View.VISIBLE);
					    }

					    if (line != null) {
						    line.setVisibility(View.VISIBLE);
					    }

					    if (textArtist != null) {
						    textArtist.setText(trackInfoArtist);
						    textArtist.setVisibility(View.VISIBLE);
					    }
				    } else {
					    if (headingArtist != null) {
						    headingArtist.setVisibility(View.GONE);
					    }

					    if (line != null) {
						    line.setVisibility(View.GONE);
					    }

					    if (textArtist != null) {
						    textArtist.setVisibility(View.GONE);
					    }
				    }

				    View headingAlbum = trackInfoView.findViewById(
										com.EltaLio.R.id.album_heading);
				    line = trackInfoView.findViewById(
										com.EltaLio.R.id.album_line);
				    TextView textAlbum = (TextView)trackInfoView.findViewById(
										com.EltaLio.R.id.album_text);

				    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					    if (headingAlbum != null) {
						    headingAlbum.setVisibility(View.VISIBLE);
					    }

					    if (line != null) {
						    line.setVisibility(View.VISIBLE);
					    }

					    if (textAlbum != null) {
						    textAlbum.setText(trackInfoAlbum);
						    textAlbum.setVisibility(View.VISIBLE);
					    }
				    } else {
					    if (headingAlbum != null) {
						    headingAlbum.setVisibility(View.GONE);
					    }

					    if (line != null) {
						    line.setVisibility(View.GONE);
					    }

					    if (textAlbum != null) {
						    textAlbum.setVisibility(View.GONE);
					    }
				    }

				    View headingYear = trackInfoView.findViewById(
										com.EltaLio.R.id.year_heading);
				    line = trackInfoView.findViewById(
										com.EltaLio.R.id.year_line);
				    TextView textYear = (TextView)trackInfoView.findViewById(
										com.EltaLio.R.id.year_text);

				    if (trackInfoYear != null && trackInfoYear.length() > 0) {
					    if (headingYear != null) {
						    headingYear.setVisibility(View.VISIBLE);
					    }

					    if (line != null) {
						    line.setVisibility(View.VISIBLE);
					    }

					    if (textYear != null) {
						    textYear.setText(trackInfoYear);
						    textYear.setVisibility(View.VISIBLE);
					    }
				    } else {
					    if (headingYear != null) {
						    headingYear.setVisibility(View.GONE);
					    }

					    if (line != null) {
						    line.setVisibility(View.GONE);
					    }

					    if (textYear != null) {
						    textYear.setVisibility(View.GONE);
					    }
				    }

				    View headingShoutcast = trackInfoView.findViewById(
										com.EltaLio.R.id.shoutcast_heading);
				    line = trackInfoView.findViewById(
										com.EltaLio.R.id.shoutcast_line);
				    TextView textShoutcast = (TextView)trackInfoView.findViewById(
										com.EltaLio.R.id.shoutcast_text);

				    if (trackInfoShoutcast != null 
									&& trackInfoShoutcast.length() > 0) {
					    if (headingShoutcast != null) {
						    headingShoutcast.setVisibility(View.VISIBLE);
					    }

					    if (line != null) {
						    line.setVisibility(View.VISIBLE);
					    }

					    if (textShoutcast != null) {
						    textShoutcast.setText(trackInfoShoutcast);
						    textShoutcast.setVisibility(View.VISIBLE);
					    }
				    } else {
					    if (headingShoutcast != null) {
						    headingShoutcast.setVisibility(View.GONE);
					    }

					    if (line != null) {
						    line.setVisibility(View.GONE);
					    }

					    if (textShoutcast != null) {
						    textShoutcast.setVisibility(View.GONE);
					    }
				    }

				    View headingDescription = trackInfoView.findViewById(
										com.EltaLio.R.id.description_heading);
				    line = trackInfoView.findViewById(
										com.EltaLio.R.id.description_line);
				    TextView textDescription = (TextView)trackInfoView.findViewById(
									com.EltaLio.R.id.description_text);

				    if (trackInfoDescription != null 
									&& trackInfoDescription.length() > 0) {
					    if (headingDescription != null) {
						    headingDescription.setVisibility(View.VISIBLE);
					    }

					    if (line != null) {
						    line.setVisibility(View.VISIBLE);
					    }

					    if (textDescription != null) {
						    textDescription.setText(trackInfoDescription);
						    textDescription.setVisibility(View.VISIBLE);

						    // The scroll is posted so it runs after the newly set text has been
						    // laid out; scrolling immediately could be limited by the old content
						    // height.
						    final ScrollView scroller = 
								(ScrollView)trackInfoView.findViewById(com.EltaLio.R.id.scrollview);
						    if (scroller != null) {
							    scroller.post(new Runnable() {

								    @Override
								    public final void run() {
									    scroller.scrollTo(0, trackInfoScrollY);
								    }
							    });
						    }
					    }
				    } else {
					    if (headingDescription != null) {
						    headingDescription.setVisibility(View.GONE);
					    }

					    if (line != null) {
						    line.setVisibility(View.GONE);
					    }

					    if (textDescription != null) {
						    textDescription.setVisibility(View.GONE);
					    }
				    }
			    }

			break;

		    case WAIT_DIALOG_ID:
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams use Downloader unless their URI equals lastBadHtml, in which case
				// empty metadata is shown without a fetch.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingInfoItem = item;
						TrackInfoListener resultNotice = new TrackInfoListener() {

							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, info);
							}
						};

						Downloader downloader = new Downloader(resultNotice);
						infoTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// load the info on the item
				pendingInfoItem = item;

				TrackInfoListener resultNotice = new TrackInfoListener() {

					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, info);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(resultNotice);
					infoTask = assetTask;
					try {
						String streamName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set, for
						// example folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetName = folder != null && !"".equals(folder)
								? folder + "/" + streamName
								: streamName;

						assetTask.execute(
							new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();

						infoTask = null;
						pendingInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(resultNotice);
				infoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch, so the wait dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(WAIT_DIALOG_ID);
					}
				});
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		MenuItem menuItem = menu.findItem(com.EltaLio.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleId =
						(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? com.EltaLio.R.id.shuffle_mode_off
								: com.EltaLio.R.id.shuffle_mode_on; 

				MenuItem item = shuffleMenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(com.EltaLio.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentMode = getCurrentRepeatMode();
				int repeatId = com.EltaLio.R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						repeatId = com.EltaLio.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = com.EltaLio.R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = repeatMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);

	} // onPrepareOptionsMenu

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE);
			}

			break;

		case REQUEST_CODE_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, NOTIFICATION_TYPE);
			}

			break;

		case REQUEST_CODE_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, ALARM_TYPE);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// reset the pending operation
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override 
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an expanded status triggers a new
		// expansion, a saved status a reload with a 24-hour age limit.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio102628_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingConfig is set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo 
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.EltaLio.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// save the current player type for this activity
		playerType = PodcastPreferences.getPlayerType(this);

		// this only binds -- the service is started when something is played
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.EltaLio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// set up the ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.EltaLio.Audio102628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.EltaLio.Audio102628.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateProgressControls();
	}  

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio102628_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		if (mainColor != -1) {
			toolbarColor = mainColor;

			LinearLayout musicControls = (LinearLayout)findViewById(com.EltaLio.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	} // onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share text for an item: the title followed by whichever of album, artist and year
	 * are present in parentheses, then the URI for remote items. For example title "Song", album
	 * "A", artist "B" gives "Song (A, B)". Without a title only the URI is used, and the result is
	 * wrapped in the listening_to format.
	 */
	private String buildTrackDescription(AudioItem item) {
		String timeline = "";

		if (item != null) {
			String stringTitle = item.title;
			if (stringTitle != null && stringTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null 
						&& album.length() > 0);
				boolean hasArtist = (artist != null 
						&& artist.length() > 0);
				boolean hasYear = (year != null 
						&& year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					stringTitle += " (";

					if (hasAlbum) {
						stringTitle += album;
						if (hasArtist) {
							stringTitle += ", " + artist;
						}

						if (hasYear) {
							stringTitle += ", " + year;
						}
					} else if (hasArtist) {
						stringTitle += artist;
						if (hasYear) {
							stringTitle += ", " + year;
						}
					} else if (hasYear) {
						stringTitle += year;
					}

					stringTitle += ")";
				}

				if (item.isRemote()) {
					if (stringTitle.length() > 0) {
						stringTitle += " ";
					}

					stringTitle += item.uri;
				}

				timeline = stringTitle;
			} else {
				String uriText = item.uri;
				if (uriText != null 
						&& uriText.length() > 0) {
					 timeline = item.uri;
				}
			}
		}

		return getString(com.EltaLio.R.string.listening_to, 
								timeline);
	}

	/**
	 * The manager's current playlist is set before the service is started, so the save request
	 * finds the list to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102628.PlaylistManager.action.SAVE",
				null, this, Audio102628_PlaylistManager.class);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);

		Audio102628_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	} // savePlaylist

	// hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// This comparison uses the playlist field, which callers have already set to
				// newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// a complete match will not be the same object -- just the same
					// items in the same order -- so update this copy to the current track
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only stops when the time view exists, and then leaves it visible so a blink does not end
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the pending operation and asks the user to open the system write-settings screen for
	 * this app; the screen's result returns through onActivityResult under
	 * REQUEST_CODE_ANDROID_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int callingRequestCode, int itemIndex) {
		permissionRequestCode = callingRequestCode;
		pendingItemIndex = itemIndex;

		String title = getString(com.EltaLio.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener setClickHandler = 
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = 
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));

						// this can complete asynchronously
						startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS);
						return;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// cancel the request -- reset the current operation
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}

		};

		// use a cancel listener so a back key press has the same effect as 'cancel'
		DialogInterface.OnCancelListener onCancel = 
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// reset the current operation
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(title, setClickHandler, onCancel);
	}

	// true if the cached copy of the file exists
	private boolean isFileAvailable(String filename) {
		// False without a cache service or a file name; otherwise the cache service maps the name
		// to a path and the file must exist there.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	private boolean isDifferentFromLastHtml(String url) {
		// A null URL counts as not different, so no fetch is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 the write-settings permission is granted at install, so it counts as
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(LIST_PREFERENCES, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getCurrentRepeatMode() {
		// getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
		// fallbacks are used only when the preferences are unavailable.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// The OFF default is used when the key is missing; a stored name is parsed with valueOf.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when no position is stored.
			int position = prefs.getInt(SCROLL_POSITION_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SCROLL_POSITION_PREF, position);
					if (playlist != null) {
						// The playlist's player state must be set, because name() is called on it
						// directly.
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the menu item is not ready yet -- start when it is created
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String trackTitle) {
		// The text is stored even when the view is missing, so it can be restored from the bundle
		// later.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(com.EltaLio.R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.EltaLio.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist's index, hands the list to the service and sends a play intent for that
	 * index. If the service is not bound yet, the same intent is used to bind and the controls
	 * update when the connection arrives; otherwise they update right away. Nothing is sent when
	 * the adapter has no item at that index or no service is set.
	 */
	private void playTrackAt(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? adapter.getItem(which)
				: null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", which);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			titleView = null;

			if (!serviceBound) {
				bindPending = true;

				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			updateProgressControls();
		}
	} // playTrackAt

	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
		// Checks, in order, external storage, the playlist, a valid index, the live-stream type
		// and, for ringtones only, telephony support, with a specific toast for each failure
		// before the request is sent to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// inform the user
						Toast.makeText(
								this,
								getString(
										com.EltaLio.R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE) {
						// can't save a ringtone to a system that does not support ringtones
						Toast.makeText(this, com.EltaLio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// make the request
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
					return;
				}

				Toast.makeText(this, com.EltaLio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, com.EltaLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(
				this,
				getString(com.EltaLio.R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG)
				.show();
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone-capable device.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
		case RINGTONE_TYPE:
			labelId = com.EltaLio.R.string.ringtone;
			break;

		case ALARM_TYPE:
			labelId = com.EltaLio.R.string.alarm_sound;
			break;

		case NOTIFICATION_TYPE:
			labelId = com.EltaLio.R.string.notification_sound;
			break;

		default:
			// Only the three RingtoneManager types used in this class have labels; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	/**
	 * While the service holds this playlist the seek bar is enabled, sized to the track duration,
	 * set to the current position and wired to seek on user drags, and polling starts if it is
	 * playing. Otherwise every control is reset to the idle state and the rows are redrawn.
	 */
	private void updateProgressControls() {
		seekBar = (SeekBar)findViewById(com.EltaLio.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title is shown yet or it
					// reads as no track.
					if (titleView == null || statusText == null 
							|| statusText.equals(getString(com.EltaLio.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seconds = audioService.getPosition();
					String timeText;
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						timeText = TimeFormatter.format(seconds);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTime(timeText);

					seconds = audioService.getDuration();
					setTotalTime(seconds != -1 ? TimeFormatter.format(seconds) : "0:00");

					// if we are already playing, trigger an update
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						// Only user drags seek, so progress set from code does not loop back into
						// the service.
						if (fromUser && audioService != null) {
							// inform the service of the change
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(com.EltaLio.R.string.no_track));

			stopBlinking();

			// Trigger an update for the list icons
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only when it holds this playlist, so another list's playback
		// shows the play button here.
		isPlaying = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.EltaLio.R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.EltaLio.R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this same playlist, whatever its player state.
		return audioService != null && playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and then only retexted and reshown.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.EltaLio.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Resolves the active color from the given accent, or from the toolbar theme's text color when
	 * the accent is -1, and derives the inactive color from it. Transport buttons and time labels
	 * use the active color; shuffle and repeat start inactive until their indicators are updated.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, com.EltaLio.R.attr.toolbar_theme);

			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, com.EltaLio.R.attr.toolbar_theme);

		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}

		ImageView playView = (ImageView)findViewById(com.EltaLio.R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(com.EltaLio.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(com.EltaLio.R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView timeCurrentView = (TextView)findViewById(com.EltaLio.R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(com.EltaLio.R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(com.EltaLio.R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(com.EltaLio.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView)findViewById(com.EltaLio.R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}
}
