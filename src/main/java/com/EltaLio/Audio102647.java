/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, sends
 * play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, and mirrors that
 * service's state in a player bar. onStart binds the service and registers local receivers for
 * player, ringtone and playlist-manager broadcasts, and onStop undoes each of these, so
 * service-driven UI updates arrive only between those two callbacks. Expandable playlists are
 * loaded, expanded and saved in the background by Audio102647_PlaylistManager, which returns its
 * result through a static loaded-playlist slot followed by a broadcast. The activity's playlist
 * and the service's playlist are matched with isSamePlaylist whenever either one changes.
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

import java.io.File;
import java.io.IOException;

public class Audio102647 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Prefix of the shared preferences file name built in getPrefs, which holds the shuffle and
	 * repeat modes.
	 */
	private static final String PACKAGE_NAME = "com.EltaLio";

	/**
	 * The shared cache file is selected in the cache service as soon as it connects; the playlist
	 * file name goes with every load, expand and save request to the playlist manager.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio102647_playlist.json";

	/**
	 * The first two keys live in the getPrefs file. The last three are written to the
	 * activity-private getPreferences file by saveListPosition, so the two groups are stored in
	 * different files.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Each of these codes is used both as the permission request code and as the key that picks
	 * the ringtone type in onRequestPermissionsResult and requestFilePermissionAndSet. They are
	 * also kept in pendingRequestCode while a system settings screen is open.
	 */
	private static final int RINGTONE_REQUEST_READ_STORAGE = 1;
	private static final int NOTIFICATION_REQUEST_READ_STORAGE = 2;
	private static final int ALARM_REQUEST_READ_STORAGE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog. GET_TRACK_INFO_DIALOG shows a spinner while a lookup runs, and
	 * the lookup's result then opens CONFIRM_TRACK_INFO_DIALOG with the gathered fields.
	 */
	private static final int CONFIRM_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int RINGTONE_GROUPID = 1;
	/**
	 * Each context menu entry carries its action in the group id and the playlist index of its row
	 * in the item id, so onContextItemSelected reads the index back with getItemId.
	 */
	private static final int NOTIFICATION_GROUPID = 2;
	private static final int ALARM_GROUPID = 3;
	private static final int SHARE_GROUPID = 4;
	private static final int TRACK_INFO_GROUPID = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUPID = 11;
	private static final int DOWNLOAD_GROUPID = 12;
	private static final int CANCEL_DOWNLOAD_GROUPID = 13;
	private static final int SELECT_GROUPID = 14;
	private static final int PLAY_GROUPID = 15;
	private static final int PAUSE_GROUPID = 16;
	private static final int STOP_GROUPID = 17;
	private static final int CLEAR_POSITION_GROUPID = 18;
	private static final int DELETE_GROUPID = 19;

	/**
	 * Sent as SAVE_AFTER_EXPANDING with every expand request, so the manager is asked to save the
	 * playlist after expanding it.
	 */
	private static final boolean AUTO_SAVE = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	// State variables
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG),
	 * read in onPrepareDialog, and cleared once a result or error arrives. It is saved as a
	 * Parcelable so a lookup resumes after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and the
	 * result handlers set it back to null.
	 */
	TrackInfoTask infoTask;
	volatile String lastInfoUrl; // last URL for which info was requested
	/**
	 * onCreateOptionsMenu checks this flag and starts the progress as soon as refreshMenuItem
	 * exists.
	 */
	private boolean progressPending; // progress indicator must be shown once the refresh item exists
	private boolean needRefresh; // refresh item needed in the action bar
	private boolean serviceBinding; // activity is binding to AudioService
	private int pendingRequestCode = -1; // pending permission request code
	private int pendingTrackIndex = -1; // pending ringtone item index

	// Instance data
	private Playlist playlist;
	/**
	 * Decides how onCreate gets the playlist (through the manager or directly from resources) and
	 * whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshAdapter or service connection plays track 0 if the service is
	 * idle, then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs with needRefresh set. showRefreshButton and
	 * hideRefreshButton treat null as "menu not ready yet".
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Resolved once in onCreate and then used only to look up the app name for share text.
	 */
	int themeId = -1;

	// Extended configuration state variables
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// Configuration flags
	private int autoPlayTrack = -1;
	private boolean showShareAction = true;

	// Broadcast receivers
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Track info dialog data
	private View trackInfoView;
	/**
	 * Track info dialog contents. The lookup handlers write them before showDialog,
	 * onPrepareDialog reads them, and they are saved in instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Toast
	private Toast toast = null;

	// Audio cache
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest infoTaskHolder;
	private AudioCacheService audioCacheService;

	// Theme colors
	private int toolbarColor;
	/**
	 * applyThemeColors replaces these starting values when a toolbar theme resolves or a text
	 * color is passed in. The indicator updates then use them for the active and inactive states.
	 */
	private int accentColor = -536870913; // most saturated color
	private int secondaryColor = -536870913; // next most saturated color

	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation and compared
	 * with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText; // saved status text

	// Player controls and state
	private AudioService audioService;
	/**
	 * Play and pause buttons are swapped by visibility instead of one toggling icon. They are
	 * looked up again lazily if still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean timeVisible = false; // alternates for blinker
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A Handler created with the activity, so runnables posted to it by the lookup listeners run
	 * on that Looper and can touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Service connection for AudioService. On connect it refreshes the player bar, then decides
	 * whether the service should take this activity's playlist, and then carries out any pending
	 * autoplay or refresh playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes from the binder's serviceReference; the null checks below cover
			// the case where that reference yields null.
			audioService = (AudioService)((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// updatePlayerUi runs before the playlist is handed over, so it reflects whatever
			// playlist the service was already playing.
			updatePlayerUi();

			// If the service is paused on this playlist, restart the blinking of the current time,
			// since a recreated activity has lost that state.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Setup the playlist in the service

			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist;
				oldPlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist. If the service already holds the same
				// playlist, the activity adopts the service's instance instead, so both share the
				// current index and player state. A different non-empty playlist is left in the
				// service untouched.
				if (oldPlaylist == null || oldPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(oldPlaylist))
				{
					// The adapter is pointed at the same instance so row highlights follow the
					// service's current track.
					playlist = oldPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(oldPlaylist);
					}
				}

				// An autoplay request starts only when the service is stopped, or paused on
				// another playlist. Example: the service is playing track 3 of this playlist and
				// the intent asks for track 1; nothing starts, and the request is still discarded.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are refreshed last because the shuffle and repeat modes may now come
			// from the adopted playlist.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	/**
	 * Connection for AudioCacheService. The download, cancel, delete and clear-position menu
	 * actions use audioCacheService when it is set and otherwise fall back to startService
	 * intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			// Select the shared cache file first, then call mergeAndDelete with the
			// activity-specific cache file name.
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio102647_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Drop the request holder, since it belongs to the disconnected service.
			infoTaskHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and hidden to show a paused state.
	 * Because timeVisible starts false, the first tick hides the text. stopBlinking ends the cycle
	 * and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		}
	);

	/**
	 * Refreshes the seek bar once a second while the service plays. It reposts itself only while
	 * isPlaying is true and seekBar is non-null; onStop nulls seekBar, which ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int progress;

				// A position of -1 means the service has no position yet; the bar is set to it and
				// the time reads 0:00.
				progress = audioService.getPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	   Cache sync task.

	   Checks the playlist items against the audio cache and fixes the state
	   of items whose cache files are missing.
	*/

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Outer activity whose playlist and services this task reads. It must be assigned before
		 * execute, because doInBackground dereferences it without a null check.
		 */
		Audio102647 audio;

		/**
		 * Walks the playlist and reconciles each cache entry with the files on disk and with the
		 * player. A cached file counts as present only while on Wi-Fi and when cacheFileExists
		 * finds it. Returns TRUE if any cache entry was changed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			String url;
			AudioItem item;
			AudioItem currentItem;
			CacheItem cacheItem;
			int n;

			if (audio.playlist != null && audio.audioCacheService != null)
			{
				// Network state is read once, so every item in one pass is judged against the same
				// connectivity.
				boolean isWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isConnected();

				if (audio.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and each item is matched against that.
					boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

					if (samePlaylist)
						currentItem = audio.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					n = audio.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;
						item = audio.playlist.getItem(i);
						if (item != null)
						{
							url = item.uri;
							boolean sameItem = item.matches(currentItem);

							if (audio.audioCacheService.hasItem(url))
							{
								cacheItem = audio.audioCacheService.getItem(url);
								// Example: an entry flagged downloaded whose file check fails is
								// flagged not downloaded. An unflagged entry in DOWNLOADED state
								// is either flagged downloaded or reset to NONE, depending on the
								// same file check.
								if (cacheItem.downloaded)
								{
									boolean fileExists = isWifi && audio.cacheFileExists(cacheItem.fileName);

									if (!fileExists)
									{
										audio.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = isWifi && audio.cacheFileExists(cacheItem.fileName);
									if (fileExists)
										audio.audioCacheService.setItemDownloaded(url, true);
									else
										audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								// QUEUED entries start downloading when online, provided the item
								// is downloadable and not a live stream. PLAYING or STREAMING
								// entries that are not the service's current track are set to
								// STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										audio.audioCacheService.downloadFile(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem))
								{
									audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets a cache status that mirrors the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							if (samePlaylist && sameItem)
							{
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
									{
										audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audio.audioService.isPaused())
								{
									audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service, only the file-existence checks run; no playback
					// status is written.
					n = audio.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;
						item = audio.playlist.getItem(i);
						if (item != null)
						{
							url = item.uri;
							if (audio.audioCacheService.hasItem(url))
							{
								cacheItem = audio.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean fileExists = isWifi && audio.cacheFileExists(cacheItem.fileName);
									if (fileExists)
										continue;
									audio.audioCacheService.setItemDownloaded(url, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = isWifi && audio.cacheFileExists(cacheItem.fileName);
									if (fileExists)
										audio.audioCacheService.setItemDownloaded(url, true);
									else
										audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can cast the untyped AsyncTask result.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only for an uncancelled pass that changed at least one entry.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed.booleanValue() && audio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	   SetRingtoneReceiver class.
	   Receiver for broadcasts from SetRingtoneService.
	*/

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	   AudioServiceReceiver class.
	   Receives broadcast intents from AudioService.
	*/

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			RecyclerView.Adapter adapter;
			String text;
			AudioService.PlayerState state;

			// Broadcasts about another playlist are ignored, so this screen only reflects playback
			// of its own list.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or does not name a
				// PlayerState.
				state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the pause button and rewinds the bar to 0:00 before the
					// duration is known.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position on screen and starts the blinking current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Stopped rewinds the bar. It blanks the title unless the title already shows
					// the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so the highlighted track matches the
				// player.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position in the SEEK_POSITION extra, defaulting to 0 when absent.
					int progress = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text shows no_track. Otherwise, while the player is stopped and
				// a real title is displayed, the title is blanked instead of replaced.
				text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the current title in place.
				String errorText = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	   AudioCacheServiceReceiver handles broadcast intents from AudioCacheService.
	*/

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	   Broadcast receiver class for PlaylistManager messages.
	*/

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the playlist manager's replies to load, expand and save requests. The new
			// playlist is read from the manager's static slot, not from the intent.
			String action = intent.getAction();
			PlaylistStatus status;
			String statusName;
			boolean resumePlaying;
			Playlist newPlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;

			if ("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because the comparison must use the
				// playlist the service was given earlier. A service with no playlist also counts
				// as resumable.
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
					resumePlaying = true;
				else
					resumePlaying = false;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// The shuffle and repeat modes read above are applied to the loaded playlist, so
				// the user's saved preferences override those stored with the playlist.
				newPlaylist = Audio102647_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Called after playlist is reassigned, so inside syncServicePlaylist the field
					// and the argument are the same object.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

					// The freshly loaded playlist is written back through the manager straight
					// away.
					savePlaylist();

					// resumePlaying can only be true when audioService was non-null, so this
					// dereference is covered.
					if (resumePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update player to reset buttons, read current position, etc.

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except that nothing is saved here, since the
				// expand request already carries SAVE_AFTER_EXPANDING. The refresh progress stops
				// even when no playlist came back.
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
					resumePlaying = true;
				else
					resumePlaying = false;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio102647_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

					if (resumePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			}
			else if ("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.EltaLio.Audio102647.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING gets handling, which stops the refresh progress. valueOf
				// throws on a status name that is not a PlaylistStatus.
				statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Activity overrides

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched first because the receivers registered in onStart
		// depend on it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102647_activity_title);

		// Inflates the player controls into the stub. NO_ID as the inflated id keeps the inflated
		// root's own id, and a null result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Locate player controls and set listeners

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Set up playlist recycler view

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Support vertical scrolling list
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme id is resolved only once per instance.
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		// If activity is re-created, restore saved state
		boolean showingInfo;
		// Restores the track info dialog fields, the status text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running at save time also counts as showing info, which
			// changes the max age passed to loadPlaylist below.
			if (pendingItem != null)
				showingInfo = true;

			// Used only by the track info dialog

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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no autoplay request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is already loading for this activity, for example across a rotation, no
		// second request is sent, and the result arrives by broadcast.
		if (!Audio102647_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is loaded asynchronously from its JSON file;
			// otherwise it is built directly from the array resources.

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio102647_track_types, R.array.Audio102647_track_files);
			if (playlistExpandable)
			{
				needRefresh = true; // need Refresh item in action bar
				// Max age is 24 * 60 * 60000 = 86,400,000 ms (one day) normally, and 0 when a
				// track info dialog is showing or pending.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 24 * 60 * 60000L : 0L);
			}
			else
			{
				// A fixed playlist is built synchronously from four parallel resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio102647/playlist_98";
				playlistBuilder = playlistBuilder.fromResources(this,
					R.array.Audio102647_track_files, R.array.Audio102647_track_titles,
					R.array.Audio102647_track_descriptions,
					R.array.Audio102647_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// During a load already in progress, the flags come from the resources only on a fresh
			// start; after recreation the saved state has already set them.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio102647_track_types, R.array.Audio102647_track_files);

			// Shows the refresh progress again for an expansion still in progress.
			if (Audio102647_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Remaining initializations

		// Set volume control to music mode
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display content ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is read once here.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
		// later passes a real color.
		applyThemeColors(-1);
	}

	/**
	   Load the playlist asynchronously through the playlist manager.

	   @param maxAgeMilliSecs maximum age of the previously saved JSON file
	*/

	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// Asks the playlist manager to load PLAYLIST_FILENAME, accepting a saved copy no older
		// than maxAgeMilliSecs. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.EltaLio.Audio102647.PlaylistManager.action.LOAD",
			null, this, Audio102647_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is re-read on each start so changes made elsewhere take
		// effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService call while a bind is still pending. onStop
		// clears it together with serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.EltaLio.audio.action.START",
				null, this, AudioService.class);
			// The start intent carries player type 0, the same value sent with play requests.
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup receiver to monitor changes to player state
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so each start registers it exactly once.
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Setup receiver to receive responses from the SetRingtoneService
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Setup receiver to receive responses from the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio102647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio102647.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Shows the player bar using whichever service reference is currently held.
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving one.
		if (playlistExpandable && !Audio102647_PlaylistManager.isSaving(this))
			savePlaylist();
		// The cache sync pass is cancelled so it does not outlive the visible screen.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again. A null seekBar also stops
		// progressUpdater from reposting.
		trackTitleView = null;
		seekBar = null;

		// The refresh progress is stopped; an expansion still running is picked up in onRestart.
		hideRefreshButton();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, the playlist is synchronized with the manager's last recorded
		// status: EXPANDED triggers another expansion, and SAVED reloads the file with the one-day
		// max age.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus playlistStatus = Audio102647_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60000L);
		}
	}

	/**
	   Set the playlist in the recycler view adapter and start any pending
	   auto play or refresh playback.
	*/

	private void refreshAdapter()
	{
		boolean samePlaylist;

		// Creates the adapter on the first call, with this activity as click and context-menu
		// listener, and repoints it on later calls. It then scrolls to the saved position and runs
		// any pending autoplay or refresh playback.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102647);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is restored after every adapter update.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// Same rule as in onServiceConnected. Example: with the service paused on another
			// playlist and autoPlayTrack 2, track 2 of this playlist starts.
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh, the method returns early and refreshPending stays as
				// it is.
				if (!refreshPending)
					return;
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	/**
	   Save the track info dialog state and the playlist flags.
	*/

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is stored only while a lookup is in progress; after restore it is null
		// otherwise.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastInfoUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise no scroll key is
		// written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// All dialog fields are saved even when no dialog is open; null values restore as null.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is held, a playlist exists and the service's playlist is the
		// same playlist.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and current track are saved on every pause.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled and the blinking stopped so no callback touches the destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Action bar support

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, then keeps or removes the share and refresh items according
		// to the flags.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is captured only when a refresh action is needed. A refresh that was
		// requested before the menu existed is shown now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;

		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens. An unrecognised repeat mode checks Off.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem selectedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						selectedMenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedMenuItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem selectedItem = submenu.findItem(selectedMenuItemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	   Handle the storage permission request result.
	*/

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// On a grant, the track index saved before the request is made the matching ringtone type.
		// On a denial nothing happens. The pending pair is cleared in every case.
		switch (requestCode)
		{
			case RINGTONE_REQUEST_READ_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST_READ_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST_READ_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case CONFIRM_TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. Both dismiss paths clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				// Indeterminate spinner shown while a lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next showDialog
						// creates a fresh one and runs onPrepareDialog again.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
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
	   Fill in the track info dialog, or start retrieving the info for the pending item.
	*/

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView textView;
		View headingView;
		View lineView;
		ScrollView scrollView;

		// The confirm dialog is filled from the trackInfo fields; the progress dialog starts the
		// lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case CONFIRM_TRACK_INFO_DIALOG:
				// Each section's heading, divider and text are shown only when its field is
				// non-empty, and hidden as a group otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after the dialog has laid out, when
							// the saved offset can take effect.
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView sv = scrollView;
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case GET_TRACK_INFO_DIALOG:
				// Captured in a final local so the error toast runnable can read the item's title
				// after pendingItem is cleared.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// For live streams, stream metadata is downloaded only when the URL differs
					// from lastInfoUrl; a repeated URL shows the dialog with empty metadata right
					// away.
					if (item.type.isLiveStream())
					{
						// Live stream: download the stream metadata
						if (isNewInfoUrl(item.uri))
						{
							pendingItem = item;
							TrackInfoTaskListener listener = new TrackInfoTaskListener(item);
							Downloader downloader = new Downloader(listener);
							infoTask = downloader;
							downloader.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						// Non-stream items read their tags either from a bundled asset file
						// descriptor or from the stream URI.
						pendingItem = item;
						StreamInfoTaskListener listener =
							new StreamInfoTaskListener(item);
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask =
								new AssetInfoTask(listener);
							infoTask = assetInfoTask;
							try
							{
								String url = item.uri;
								// The playlist folder is prefixed when set. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									url = folder + "/" + url;
								assetInfoTask.execute(getAssets().openFd(url));
							}
							catch (IOException ioe)
							{
								// If the asset cannot be opened, the lookup state is cleared and
								// an error toast is posted naming the track.
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(Audio102647.this,
												getString(R.string.error_getting_track_info, item.title),
												Toast.LENGTH_SHORT).show();
										}
									});
							}
						}
						else
						{
							StreamInfoTask streamInfoTask =
								new StreamInfoTask(listener);
							infoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to look up, the dialog is removed in a posted runnable, after
					// onPrepareDialog has returned.
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave result false also pass the item on to the superclass; this includes the
		// shuffle cases.
		boolean result = false;

		switch (item.getItemId())
		{
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				result = true;
				Toast.makeText(Audio102647.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Saves the scroll position so it is kept after the list reloads, then starts an
			// expansion that shows the refresh progress.
			case R.id.refresh:
				result = true;

				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			// Stop is sent as an intent to the service, built from its own stop action.
			case R.id.stop:
				result = true;
				if (audioService != null)
					startService(new Intent(
						audioService.getStopAction(), null,
							this, audioService.getClass()));
				break;

			case R.id.share:
			{
				result = true;
				String trackText = "";
				String text;
				AudioItem audioItem;
				// Share text comes from the service's now-playing text, with the URL appended for
				// remote items. Without a service track it comes from the playlist's current item.
				// If both are absent, it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
						!text.equals(getString(R.string.no_track)))
						trackText = getString(R.string.listening_to, text);

					// Put the URL after the text if necessary
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (trackText.length() > 0)
							trackText += " ";
						trackText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText always wraps its result in the listening_to string, so
					// this branch gives non-empty text.
					audioItem = playlist.getCurrentItem();
					trackText = buildNowPlayingText(audioItem);
				}

				text = (trackText.length() == 0) ?
					getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId)) :
					trackText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			default:
				break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	// View.OnClickListener implementation

	@Override
	public void onClick(View view)
	{
		// A null view maps to NO_ID, which matches no button.
		int id = view != null ? view.getId() : View.NO_ID;

		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			// Play hands this playlist to the service and starts at the playlist's current index,
			// or index 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent = new Intent(
				audioService.getPlayAction(), null,
					this, audioService.getClass());
			if (playlist != null)
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist.getCurrentIndex());
			else
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", 0);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(
					audioService.getPauseAction(), null,
						this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(
					audioService.getStopAction(), null,
						this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local selection moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist())
				startService(new Intent(
					audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(
					audioService.getNextAction(), null,
						this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new
			// mode in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	// PlaylistAdapter.ItemClickListener implementation

	/**
	   Handle onClick event for playlist item.
	*/

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; any other index starts playback through playTrack.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// ContextMenuListener implementation

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Builds the row menu only for a valid index. Every entry stores the row index as its item
		// id, and optional entries appear according to the enabled flags. Ringtone also requires a
		// phone.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(
					TRACK_INFO_GROUPID, index, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone items only if enabled and a phone is available

			if (ringtoneEnabled && hasPhone())
				menu.add(
					RINGTONE_GROUPID, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(
					NOTIFICATION_GROUPID, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(
					ALARM_GROUPID, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(SHARE_GROUPID, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// An item id of -1 is passed straight to the superclass.
		if (menuItem.getItemId() == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		// Track info stores the item and opens the progress dialog; onPrepareDialog then starts
		// the lookup.
		if (groupId == TRACK_INFO_GROUPID)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(menuItem.getItemId());
				if (item != null)
				{
					pendingItem = item;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		// For the remaining groups, the item id is the playlist index.
		int index = menuItem.getItemId();

		Intent intent = null;
		String text;
		AudioItem item;
		PendingIntent autoplayIntent;
		int requestCode;

		switch (groupId)
		{
			// Ringtone, notification and alarm first require write-settings access (API 23 and
			// up), then storage permission, and only then call setAsRingtone.
			case RINGTONE_GROUPID:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestFilePermissionAndSet(RINGTONE_REQUEST_READ_STORAGE, index);
					else
						requestWriteSettingsPermission(RINGTONE_REQUEST_READ_STORAGE, index);
				}
				break;

			case NOTIFICATION_GROUPID:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestFilePermissionAndSet(NOTIFICATION_REQUEST_READ_STORAGE, index);
					else
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_READ_STORAGE, index);
				}
				break;

			case ALARM_GROUPID:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestFilePermissionAndSet(ALARM_REQUEST_READ_STORAGE, index);
					else
						requestWriteSettingsPermission(ALARM_REQUEST_READ_STORAGE, index);
				}
				break;

			case SHARE_GROUPID:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							text = buildNowPlayingText(item);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Download-and-play builds a PendingIntent that plays this index once the file is
			// cached. It carries the playlist id, the manager prefix, the title and a second
			// PendingIntent that reloads the playlist file.
			case DOWNLOAD_AND_PLAY_GROUPID:
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise resolve to the
						// same one.
						requestCode = IdGenerator.next();

						Playlist runnablePlaylist = playlist;
						String downloadTitle = item.title;

						// Autoplay intent
						Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (runnablePlaylist != null)
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", runnablePlaylist.id);
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102647_PlaylistManager.getPrefix());
						if (downloadTitle != null && !downloadTitle.isEmpty())
							playIntent.putExtra("com.EltaLio.extra.TITLE", downloadTitle);

						// Intent to load playlist
						Intent loadPlaylistIntent = Audio102647_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// The bound cache service is called directly; otherwise an equivalent
							// DOWNLOAD intent with the autoplay extras is started.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, autoplayIntent);
							}
							else
							{
								intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Plain download with the same downloadable and non-live checks, and no autoplay.
			case DOWNLOAD_GROUPID:
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(item.uri);
						else
						{
							intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD_GROUPID:
				// Cancel works only through a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					item = playlist.getItem(index);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;

			// Delete removes the item's cache entry, directly or through a DELETE intent.
			case DELETE_GROUPID:
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteItem(item.uri);
						else
						{
							intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			// Select and play both start the row's track.
			case SELECT_GROUPID: // fall through
			case PLAY_GROUPID:

				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();

				break;

			// Pause and stop act only when the service is on this playlist and the row is its
			// current track, so other rows' menus do nothing.
			case PAUSE_GROUPID:
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
							audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case STOP_GROUPID:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
							audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track, clearing the position seeks the player to 0. For any row with
			// a bound cache service, it sets the cache item size to 0. The list is redrawn only if
			// something changed.
			case CLEAR_POSITION_GROUPID:
				boolean updated = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						// Update cache service
						if (audioCacheService != null)
							audioCacheService.setItemSize(
								playlist.getUri(index), 0);

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Helper methods

	/**
	   Save current list position.
	*/

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// Stores the first fully visible row, or 0 when none is fully visible, together with the
		// player state and current index. commit writes synchronously, so the values are on disk
		// before the activity goes to the background.
		int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (firstCompletelyVisible == RecyclerView.NO_POSITION)
			firstCompletelyVisible = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt(PREF_LIST_INDEX, firstCompletelyVisible);

				if (playlist != null)
				{
					editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit(); // commit right away
			}
		}
	}

	/**
	   Restore list position by scrolling to the position
	   stored in preferences.
	*/

	private void restoreListPosition()
	{
		int listIndex = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Reads the saved row, defaulting to 0, and scrolls to it.
			listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	   Return shuffle mode, either the one read from preferences
	   or the one currently assigned to the current playlist.
	*/

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;

		// getSavedShuffleMode falls back to SEQUENTIAL for a missing key, so the playlist, service
		// and SEQUENTIAL fallbacks below apply only when getPrefs returns null.
		mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	   Read shuffle mode from preferences file.
	*/

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		String shuffleModeName;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			shuffleModeName = preferences.getString(PREF_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode.
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return mode;
	}

	/**
	   Change the playlist mode.
	*/

	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			// Shuffles the local playlist. The service's playlist is shuffled only when its order
			// differs from the local one, so a service playlist already in the local order is not
			// shuffled again.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (oldPlaylist != null)
		{
			oldPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !oldPlaylist.hasSameOrder(playlist) : true))
				oldPlaylist.shuffle();
		}
		// The indicator is updated and the mode committed at once, so getShuffleMode reads it back
		// from preferences.
		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit(); // commit right away
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	   Get repeat mode, either saved or the one assigned to the current playlist.
	*/

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;

		repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	   Get repeat mode from preferences.
	*/

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		String name;

		repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			name = preferences.getString(PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	/**
	   Set repeat mode.
	*/

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// If service is bound, set its repeat mode
		if (audioService != null)
		{
			// The service, the local playlist, the indicator and the preference file are all
			// updated, so the four agree.
			audioService.setRepeatMode(mode);
		}

		// Also set repeat mode in the activity's playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save as preference
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit(); // commit right away
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	   Update the shuffle and repeat indicators from the current modes.
	*/

	private void updateIndicators()
	{
		// Both indicators follow the modes resolved from preferences first.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	   Hand the new playlist to the service, keeping the service's current
	   track selected in it when the service plays a matching playlist.
	*/

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives newPlaylist to the service. If the service holds the same playlist under different
		// content, its current track is carried over. Example: the service plays item X at index 4
		// of the old list, and X sits at index 6 of the expanded list, so newPlaylist's current
		// index becomes 6.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist))
				{
					// A service that plays a different playlist keeps it; the method returns
					// before calling setPlaylist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = oldPlaylist.getCurrentIndex();
					// The service's recorded index is trusted only when it still points at the
					// item being played; otherwise the item is searched for by identity and then
					// by URI.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							index = newPlaylist.indexOf(oldItem);
							if (index == -1) // try by URL
								index = newPlaylist.indexOfUri(oldItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied so rows and buttons show whether the adopted track is
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	   Expand the playlist through the playlist manager and show the
	   refresh progress until it is done.
	*/

	private void expandPlaylist()
	{
		// Seeds the manager's static slot with an empty playlist that carries name, source, modes
		// and owner, then passes the resource array ids. The manager rebuilds the tracks from
		// those ids and broadcasts PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.EltaLio.Audio102647.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio102647_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio102647/playlist_98";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		Audio102647_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio102647_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio102647_track_titles);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102647_track_descriptions);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio102647_track_types);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// AUTO_SAVE asks the manager to write the file once expansion is done.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", AUTO_SAVE);
		startService(intent);

		// Shows the refresh progress, or remembers to show it once the menu exists.
		showRefreshButton();
	}

	/**
	   Save playlist asynchronously through the playlist manager.
	*/

	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102647.PlaylistManager.action.SAVE",
			null, this, Audio102647_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the static slot before the service starts, because
		// the intent carries only the file name.
		Audio102647_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102647_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/**
	   Apply the accent and secondary colors to the player controls.
	*/

	private void applyThemeColors(int textColor)
	{
		ImageView imageView;
		TextView textView;

		// Get colors
		if (textColor == -1)
		{
			// With -1, the accent comes from the toolbar theme's text color, if one resolves. The
			// secondary color is then derived from the accent in the same themed context, or
			// equals the accent when no toolbar theme exists.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = textColor;
			}
		}
		else
			accentColor = textColor;
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme),
				accentColor);

		// Playback buttons, title and times take the accent; the shuffle and repeat indicators
		// start in the secondary color.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color, and the controls' background is left as it is.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.toolbarColor);
		}

		// The swatch's text color becomes the new accent for all controls.
		applyThemeColors(textColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs when the user returns from the system write-settings screen. If access was granted,
		// the saved ringtone request continues to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestFilePermissionAndSet(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Utility methods

	private static boolean isExternalStorageMounted()
	{
		// External storage must be mounted before any ringtone type can be set.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		// Maps the three RingtoneManager types to display strings; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is checked only on API 23 and later; earlier versions always
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestFilePermissionAndSet(int requestCode, final int trackIndex)
	{
		// The request is stored first, so permission results and dialog buttons can find it later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// If a rationale is due, a confirm dialog asks first, and OK sends the real request.
			// Otherwise the system request is sent directly, and the answer arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads pendingRequestCode at click time, the value stored
									// when this method began.
									ActivityCompat.requestPermissions(Audio102647.this, new String[]{permission}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// Ask Android for permission
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		}
		else
		{
			// Already have permission
			switch (requestCode)
			{
				case RINGTONE_REQUEST_READ_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST_READ_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST_READ_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With permission already granted, the ringtone is set right away and the pending pair
			// cleared. An unknown request code sets nothing.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
	{
		// Stores the request, then on OK opens the system write-settings page for this package.
		// onActivityResult picks up from there.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.EltaLio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		);
	}

	/**
		Build the "listening to" text from the fields of the audio item.

		@param audioItem audio item
		@return String
	 */

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		// Example: title "Song", album "LP", year "1999", no artist, local item, gives "Song (LP,
		// 1999)". A remote item also gets its URI appended. The result is always passed through
		// the listening_to string.
		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String text = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				if (audioItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}

				nowPlayingText = text;
			}
			else
			{
				// Without a title, the URI alone is used. A null item, or one with no title and no
				// URI, yields listening_to with empty text.
				String url = audioItem.uri;
				if (url != null)
				{
					if (url.length() > 0)
					{
						nowPlayingText = audioItem.uri;
					}
				}
			}
		}

		String text = getString(R.string.listening_to, nowPlayingText);

		return text;
	}

	private void setAsRingtone(int ringtoneItemIndex, final int ringtoneType)
	{
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// for ringtones a phone. Only then does SetRingtoneService get the item, folder and type;
		// each failure shows a toast.
		if (isExternalStorageMounted())
		{
			AudioItem audioItem;
			if (playlist != null)
			{
				audioItem = playlist.isValidIndex(ringtoneItemIndex) ? playlist.getItem(ringtoneItemIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio102647.this, SetRingtoneService.class);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void playTrack(int index)
	{
		// The index is made current first, so the adapter and the service both see the requested
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read through the adapter. A null item or service leaves only the local
		// selection changed.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(intent);

			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// If unbound, the same play intent is used to bind, and onServiceConnected refreshes
			// the UI instead of this method.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	   Update the play pause button icons

	   @param isPlaying true if pause icon should be displayed
	*/

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service is on this playlist; otherwise
		// play shows.
		boolean show = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	   Update shuffle indicator to match the specified shuffle mode.
	*/

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			// The active shuffle mode tints the icon with the accent; the inactive mode uses the
			// secondary color.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	   Update the repeat indicator to match the specified repeat mode.
	   This sets the indicator drawable and color filter.
	*/

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			// ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS take the accent,
			// while OFF and unknown modes use the secondary color.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void stopBlinking()
	{
		// Does nothing when the time view was never found. Otherwise it forces the view visible so
		// blinking cannot leave it hidden.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	   Reset the seek bar and the current time text.
	*/

	private void resetProgress()
	{
		// Finds the seek bar if needed, then rewinds the bar and the time to 0:00.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	   Return true if the audio cache holds the named file.
	*/

	private boolean cacheFileExists(String filename)
	{
		// False for a null or empty name or an unbound cache service; otherwise checks the file at
		// the path the cache service gives for it.
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	   Return the preferences for the audio activity.
	*/

	private SharedPreferences getPrefs()
	{
		// Shared preferences file named from PACKAGE_NAME plus ".AudioActivity", holding the
		// shuffle and repeat modes.
		return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when no title view exists, so it can be saved and restored
		// later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	   Check whether the URL differs from the last one for which info was requested.

	   @return true if the URL is not null and differs from the last info URL.
	*/

	private boolean isNewInfoUrl(String url)
	{
		boolean newUrl = false;

		// A null URL is never new; any other URL is new unless it equals lastInfoUrl.
		if (url != null && !url.equals(lastInfoUrl))
		{
			newUrl = true;
		}

		return newUrl;
	}

	/**
	   Assemble and display the track information dialog.
	*/

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The lookup state is cleared at once. The dialog work is posted to the handler so it runs
		// on the handler's thread.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					String text;

					// Empty metadata is detected by identity against TrackMetadata.empty() and
					// shows only the item title and no stream statistics.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// The stream's song title goes under the item title after a blank line.
						// The stream section lists status, listeners, peak, maximum and bitrate,
						// one per line.
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title +
								lineSeparator +
								lineSeparator +
								metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						text += lineSeparator;
						text += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						text = "";
					}
					trackInfoShoutcast = text;

					// Artist, album and year are blanked so values from an earlier lookup are not
					// shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo is set before showDialog so onPrepareDialog fills in the
					// view.
					showingTrackInfo = true;
					showDialog(CONFIRM_TRACK_INFO_DIALOG);
					isNewInfoUrl(item.uri);
				}
			});
	}

	/**
	   Start the refresh progress on the refresh menu item, or remember to do so
	   once the menu item exists.
	*/

	private void showRefreshButton()
	{
		// Without a menu item, the request is deferred through progressPending; with one, the
		// item's action view is expanded at once.
		progressPending = refreshMenuItem != null ? false : true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	   Stop the refresh progress on the refresh menu item.
	*/

	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared so a later onCreateOptionsMenu does not restart the progress.
		progressPending = false;
	}

	/**
	   Display the toast, creating it if necessary.
	*/

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick successive messages replace each other instead of
			// queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String msg,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share the click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	   Update the seek bar, time texts, track title and play/pause buttons
	   from the audio service, and start the progress updater while playing.
	*/

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, since onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With this playlist playing, the bar is enabled and filled from the service;
			// otherwise the whole player bar is reset to an idle no_track state.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title view is cached, no status
					// exists, or the status is no_track, so errors and blank titles are kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String text;
					// A position or duration of -1 is shown as 0:00.
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);

					// While playing, progressUpdater is started one second from now to keep the
					// bar moving.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// The listener is attached again on each call. It seeks only for user drags and
				// only while this playlist is playing.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

				// The buttons follow the service's current playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The rows are redrawn so no track stays highlighted.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The time views are cached after their first lookup and then written directly.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	   Listener for the live stream metadata download.
	*/

	private class TrackInfoTaskListener implements TrackInfoListener
	{
		/**
		 * Receives the result of a live stream metadata download for one item.
		 */
		private final AudioItem item;

		TrackInfoTaskListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo metadata)
		{
			// The downloaded TrackInfo is passed on as the metadata for the info dialog.
			showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String infoUrl, int code)
		{
			// Recording the failed URL makes isNewInfoUrl reject it next time, so a repeat request
			// shows the empty dialog without downloading again.
			lastInfoUrl = infoUrl;
			showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	   Listener for reading the track information of an asset or stream.
	*/

	private class StreamInfoTaskListener implements TrackInfoListener
	{
		private final AudioItem item;

		StreamInfoTaskListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			// Tag results from asset or stream reads fill title, album, artist and year.
			onInfoComplete(info.getSongTitle(), info.album, info.artist, info.year);
		}

		public void onInfoComplete(final String title, final String album, final String artist, final String year)
		{
			// Clears the lookup state, then posts the dialog swap. An empty or null tag title
			// falls back to the item title, and the stream statistics section is blanked.
			infoTask = null;
			pendingItem = null;

			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG);

						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(CONFIRM_TRACK_INFO_DIALOG);
					}
				});
		}

		@Override
		public void onError(String uri, int code)
		{
			// On error the dialog still opens, showing the item title and description with empty
			// metadata.
			showTrackInfo(item, TrackMetadata.empty());
		}
	}
}
