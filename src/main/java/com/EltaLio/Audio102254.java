/*
 * Runs a playlist screen for audio tracks. It builds or loads the track list, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors their state in a
 * RecyclerView and a row of player controls. Player and playlist-manager events arrive as local
 * broadcasts handled by the inner receivers. Button, row and menu actions go back to the services
 * as start-service intents or direct calls on the bound service objects. The playlist field and
 * the service's playlist are kept in step, and shuffle and repeat modes are stored in shared
 * preferences. Receivers and the playback binding are set up in onStart and torn down in onStop,
 * so broadcasts are handled only while the activity is started.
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
 * Acts as the View click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list rows and controls all route into methods of this class.
 */
public class Audio102254 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Turns playback broadcasts into UI changes. It reads and writes the activity's fields
	 * directly, which works because LocalBroadcastManager delivers on the main thread.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore if this isn't the current playlist
			//
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name is turned into a PlayerState below with valueOf. That call throws
				// on a null extra or on a name with no matching constant, so the sender has to
				// supply a valid name.
				String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(stateString))
				{
					case Preparing:
						// A new track is being prepared. The title is taken from the service, the
						// position resets to zero and any pause blink ends so the time shows
						// steadily.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// updatePlayerUi reloads the duration, position and title and schedules
						// progressRunnable, which starts the one-second position polling.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused the blinker toggles the current-time view on each tick. The
						// Preparing, Playing and Stopped branches end that blinking through
						// startTimeBlink.
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						SeekBar seekBar = Audio102254.this.seekBar;

						// seekBar is set to null in onStop and is not set again until
						// updatePlayerUi runs, so the view is looked up again here before the
						// position is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
							Audio102254.this.seekBar = seekBar;
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						// The title is blanked only when it holds something other than the
						// no-track text. A stopped player therefore keeps the no-track label but
						// drops a leftover track name.
						if ( (statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so each row can show its play
				// state. recyclerView is read without a null check, relying on onCreate having
				// found it.
				RecyclerView recyclerView = Audio102254.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are skipped while seekBar is null, that is, between onStop and
				// the next updatePlayerUi.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

				// An absent or empty text shows the no-track label. Otherwise, when the service is
				// stopped and the title shows a real track, the text is replaced with an empty
				// string so a finished track's name does not linger.
				if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
					nowPlayingText = getString(R.string.no_track);

				else if ( (audioService != null) &&
						(audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update
			}

			else if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title. A broadcast without the
				// message extra leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each track's cache record with the files
	 * on disk and with what the service is playing. It returns whether any record changed so that
	 * onPostExecute redraws the list only when needed. All state is reached through the activity
	 * field.
	 */
	final class TrackCacheTask extends AsyncTask
	{
		Audio102254 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Set by any step that changes a cache record; it becomes the task result, boxed as a
			// Boolean.
			boolean isChanged = false;

			Playlist playlist = activity.playlist;

			// Nothing is reconciled until both the playlist and the cache service binding exist.
			if ( (playlist != null) &&
					(activity.audioCacheService != null) )
			{
				final boolean isOnline = NetworkState.isConnected();
				final boolean canUseNetwork = NetworkState.isConnected();
				final boolean audioServiceIsAvailable = (activity.audioService != null);

				// With the playback service bound, the loop also updates playing, streaming and
				// paused markers. Without it, only downloaded flags are checked.
				if (audioServiceIsAvailable)
				{
					boolean isPlayingCurrentPlaylist = (activity.playlist).isSamePlaylist(activity.audioService.getPlaylist());

					// When another list is playing, the empty item is used as the current item. In
					// that case the condition below sees isPlayingCurrentPlaylist as false, so
					// every PLAYING or STREAMING record in this list is reset to STOPPED.
					AudioItem currentItem = (isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					final int count = (activity.playlist).size();

					for (int i = 0; i < count; ++i)
					{
						// Cancellation is checked before each track, so cancel(true) from onStop
						// ends the pass at the next item instead of after the whole list.
						if (isCancelled())
							break;

						final AudioItem audioItem = (activity.playlist).getItem(i);

						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							boolean currentAudioItem = audioItem.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A record flagged as downloaded loses the flag when the check on
								// its cached file fails. hasCachedFile needs a bound cache
								// service, a non-empty file name and an existing file at the
								// service's path.
								if (cacheItem.downloaded)
								{
									boolean hasCompletedDownload = isOnline &&
											activity.hasCachedFile(cacheItem.fileName);

									if (!hasCompletedDownload)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										isChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasCompletedDownload = isOnline &&
											activity.hasCachedFile(cacheItem.fileName);

									if (hasCompletedDownload)
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading only when the network check
								// passes and the item is downloadable and not a live stream. Live
								// streams stay queued because they have no finite file to fetch.
								if ( (canUseNetwork) &&
										(cacheState == CacheItem.CacheState.QUEUED) )
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
											activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ( (cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING) )
								{
									if ( (!isPlayingCurrentPlaylist) ||
											(!currentAudioItem) )
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										isChanged = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while it
							// plays, or PAUSED while it is paused. In any other service state,
							// such as stopped or preparing, the record is left as it is.
							if ( (isPlayingCurrentPlaylist) &&
									(currentAudioItem) )
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									isChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// This branch repeats the downloaded-flag reconciliation from above, without
					// touching playback markers, because no service state is available.
					final int count = (activity.playlist).size();

					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						final AudioItem audioItem = (activity.playlist).getItem(i);

						if (audioItem != null)
						{
							final String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									if (!(isOnline && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										isChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isOnline && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return isChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is unboxed into a Boolean. The list is redrawn only when the task was not
			// cancelled, something changed and the recycler view exists.
			final Boolean isChanged = (Boolean) result;

			if ( (!isCancelled()) &&
					(isChanged) &&
					(activity.recyclerView != null) )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager service. A loaded or expanded list replaces this.playlist, a
	 * missing saved list triggers an expansion from the resource arrays, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is evaluated before the field is replaced, so it compares the service's
				// list with the previous playlist. The local named playlist declared below does
				// not yet shadow the field here. The service's list is switched only when it has
				// none or already plays this screen's list, which leaves another screen's playback
				// alone.
				final boolean shouldChangePlaylist = (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist(playlist)) );

				// The modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to this.playlist. The new list then inherits the modes already in
				// effect.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio102254_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio102254.this.playlist = playlist;

					Audio102254.this.playlist.repeatMode = repeatMode;
					Audio102254.this.playlist.shuffleMode = shuffleMode;

					// The sync runs before the adapter refresh so the rows show the track the
					// service is on as current.
					syncPlaylistWithService(Audio102254.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A list that was just loaded is sent back to the manager to be saved. The
					// expansion branch below does not save here, because expandPlaylist asks the
					// manager to save after expanding.
					savePlaylist();

					if (shouldChangePlaylist)
					{
						Audio102254.this.audioService.setPlaylist(Audio102254.this.playlist);
						Audio102254.this.audioService.startPosition = 0;
					}

					updatePlayerUi();

					// If the service is paused on this list, the time view starts blinking again.
					// This matches the Paused handling in AudioServiceReceiver.
					if ( (audioService != null) &&
							(isPlayingCurrentPlaylist()) &&
							(audioService.getState() == AudioService.PlayerState.Paused) )
					{
						if (blinker != null)
							blinker.start();
					}

				}
			}
			else if ("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list was found, so the list is rebuilt from the track resource
				// arrays. That expansion later arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean shouldChangePlaylist = (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist(playlist)) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio102254_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio102254.this.playlist = playlist;

					Audio102254.this.playlist.repeatMode = repeatMode;
					Audio102254.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Audio102254.this.playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (shouldChangePlaylist)
					{
						Audio102254.this.audioService.setPlaylist(Audio102254.this.playlist);
						Audio102254.this.audioService.startPosition = 0;
					}
				}

				// The spinner is stopped even when the manager returned no playlist, so a failed
				// expansion does not leave it spinning.
				stopRefreshSpinner();
			}
			else if ("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.EltaLio.Audio102254.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws on a status name that matches no PlaylistStatus constant.
					// Only ERROR_EXPANDING needs handling, because it has to clear the spinner
					// that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives newPlaylist to the service, first copying over which track the service is on and its
	 * player state so the new list marks the right row. It does nothing when the service is
	 * unbound or the list is null.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		AudioService audioService = Audio102254.this.audioService;
		if ( (audioService != null) &&
				(newPlaylist != null) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			// Carry the service's current track over to the new list
			//
			if (servicePlaylist != null)
			{
				// Playlist.prepare() is called before any comparison so the matches and
				// isSamePlaylist checks below see its effect.
				Playlist.prepare();

				// Callers assign newPlaylist to this.playlist before calling, so this compares the
				// service's list with the new one. When they differ but are not the same playlist,
				// the method returns early and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service list's current index is kept only while the item at that index
					// is still the service's current item. Otherwise the item is searched for in
					// the new list, first with indexOf and then with indexOfUri on its uri. For
					// example, an item whose uri sits at position 3 of the new list but fails
					// indexOf ends with index 3.
					int index = servicePlaylist.getCurrentIndex();

					// If the service is playing something that's different
					//  from the current track, look it up in the new list
					//
					if ( (index == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) )
					{
						AudioItem audioItem = audioService.getCurrentItem();

						// First try to get the track by object reference...
						index = (audioItem != null ? newPlaylist.indexOf(audioItem) : -1);

						// ...using the URI as a backup
						if ( (index == -1) &&
								(audioItem != null) )
						{
							index = newPlaylist.indexOfUri(audioItem.uri);
						}
					}

					// An index that is not valid, such as -1 when the track is missing from the
					// new list, leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so rows in the new list show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// Setting the list also resets startPosition, so the next play starts at the beginning
			// of the track.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Dialog IDs used with showDialog, which flows through onCreateDialog and onPrepareDialog. The
	 * progress dialog starts the metadata fetch, and the info dialog shows its result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Context-menu group IDs. The group selects the action in onContextItemSelected and the item
	 * ID carries the track index, so the values must stay distinct from each other.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int CACHE_AND_PLAY_MENU_GROUP = 11;
	private static final int CACHE_MENU_GROUP = 12;
	private static final int CANCEL_CACHE_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_OFFLINE_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;

	/**
	 * Request codes passed to the permission request and kept in pendingRequestCode.
	 * onRequestPermissionsResult maps each back to a RingtoneManager sound type. They must not
	 * collide with 50, which is the code used for the write-settings screen.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this screen. isParentReachable asks it whether an upward parent
	 * exists, passing "material".
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	/**
	 * The text last passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no-track string to decide whether a title should be replaced or cleared.
	 */
	private String statusText;

	private int swatchColor;
	/**
	 * The bound playback service. It is null until onServiceConnected runs and is set to null
	 * again in onDestroy. Most methods therefore check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcast;
	/**
	 * Cancelled and set to null in onStop, which ends its loop at the next track.
	 */
	private TrackCacheTask cacheTask;
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog. It is saved with the instance state, restored by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 for each newly shown dialog.
	 */
	int trackInfoScrollY;

	/**
	 * The texts shown in the track-info dialog sections. showTrackInfo fills them, and they are
	 * saved and restored across recreation so a re-shown dialog keeps its content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is in progress; it is
	 * saved under "GettingTrackInfo" and cleared once the info is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address compared in differsFromLastBadHtml; a live stream whose uri equals it gets the info
	 * dialog without a fetch. volatile makes writes from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list is built by the playlist manager rather than straight from resources. It
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first refresh with a bound service plays track 0. Every path that acts on it
	 * sets it back to false.
	 */
	private boolean autoStartPending;
	private boolean configChanging;
	/**
	 * -1 means the theme has not been resolved yet. onCreate resolves it, and it is used to look
	 * up the app name for share text.
	 */
	int themeIndex = -1;

	/**
	 * The sound request that is waiting for a permission or settings answer. The value -1 means
	 * nothing is pending, and every outcome of the dialogs resets both fields to -1.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null before the menu exists or when the item was removed, so
	 * the spinner methods check it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a spinner was requested while refreshItem was still null. onCreateOptionsMenu
	 * starts the spinner once the item exists.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Reused for every mode message, so a new message replaces the text of the visible toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private Playlist playlist;
	/**
	 * Together with serviceBinding, this prevents onStart from binding twice while a bind is in
	 * flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Permission flags that gate which sound and share entries the context menu adds and which
	 * selections onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean sharingIsAllowed = true;
	private boolean shareMenuItemIsAllowed = true;
	/**
	 * The visibility the blinker applies on its next tick to the current-time view. Each tick
	 * flips it.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Views cached on first lookup. seekBar and trackTitleView are cleared in onStop and found
	 * again when needed.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private CacheRequest cacheRequest;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;

	/**
	 * Created during construction on the main thread. Dialog and toast work from track-info
	 * callbacks is posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while the track-info dialog is up. onCreate uses it to accept a saved playlist of any
	 * age, so the list does not reload under the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index passed in the launching intent; -1 means none. It is used at most once, either
	 * when the service connects or when the adapter is refreshed, and is then reset.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; get() may return null, which is why
			// later steps check audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			if ( (audioService != null) &&
					(isPlayingCurrentPlaylist()) &&
					(audioService.getState() == AudioService.PlayerState.Paused) )
			{
				if (blinker != null)
					blinker.start();
			}

			// If the service already holds a non-empty version of this same playlist, the activity
			// adopts the service's object so both share one current index and order. If the
			// service has no list or an empty one, it takes the activity's list. A non-empty
			// service list for another playlist is left alone.
			if ( (playlist != null) &&
					(audioService != null) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ( (servicePlaylist != null) &&
						(servicePlaylist.size() != 0) )
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						Audio102254.this.audioService.startPosition = 0;

						Audio102254.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					Audio102254.this.audioService.startPosition = 0;

					Audio102254.this.audioService.setAutoPlay(false);
				}

				// A pending auto-play track is played when the service is stopped, or paused on a
				// different list. It is cleared either way, so it runs at most once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Both the cache file name and the merge happen once per binding, before any cache
			// lookup by the rest of the activity.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102254_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the current-time view between visible and invisible. startTimeBlink
			// stops the ticks and leaves the view visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			int audioPosition;

			// Polls the service position into the seek bar and time text. The runnable reschedules
			// itself every 1000 ms only while the service is playing, so polling ends by itself
			// once playback stops or onStop clears seekBar.
			final AudioService audioService = Audio102254.this.audioService;

			if (audioService != null)
			{

				if (seekBar != null)
				{
					audioPosition = audioService.getPosition();

					// The value -1 means the service has no position; the time then shows 0:00.
					if (audioPosition != -1)
					{
						seekBar.setProgress(audioPosition);

						setCurrentTimeText(TimeFormatter.format(audioPosition));
					}
					else
					{
						seekBar.setProgress(audioPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one track. The text is the title followed by the album, artist and
	 * year that are present, in that order, separated by commas and enclosed in parentheses, plus
	 * the uri for remote items. For example, title Intro, album Live and artist Band give "Intro
	 * (Live, Band)". An item without a title uses its uri instead. The result is always passed
	 * through the listening_to format string.
	 */
	private String describeTrack(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String titleString = item.title;
			if ( (titleString != null) && (titleString.length() > 0) )
			{
				String albumString = item.album;
				String artistString = item.artist;
				String yearString = item.year;

				boolean hasAlbumInfo = (albumString != null) && (albumString.length() > 0);
				boolean hasArtistInfo = (artistString != null) && (artistString.length() > 0);
				boolean hasYearInfo = (yearString != null) && (yearString.length() > 0);

				if ( (!hasAlbumInfo) &&
						(!hasArtistInfo) &&
						(!hasYearInfo) )
				{
					msg = titleString;
				}
				else
				{
					msg = titleString + " (";
					if (hasAlbumInfo)
					{
						msg += albumString;
						if (hasArtistInfo)
						{
							msg += ", " + artistString;
							if (hasYearInfo)
							{
								msg += ", " + yearString;
							}
						}
						else if (hasYearInfo)
						{
							msg += ", " + yearString;
						}
					}
					else if (hasArtistInfo)
					{
						msg += artistString;
						if (hasYearInfo)
						{
							msg += ", " + yearString;
						}
					}
					else if (hasYearInfo)
					{
						msg += yearString;
					}

					msg += ")";
				}

				if (item.isRemote())
				{
					if (msg.length() > 0)
						msg += " ";

					msg += item.uri;
				}
			}
			else
			{
				String fileNameString = item.uri;
				if ( (fileNameString != null) && (fileNameString.length() > 0) )
					msg = item.uri;
			}
		}

		return getString(R.string.listening_to, msg);
	}

	private static String eventKey()
	{
		// Builds the analytics event key "audio_event" by lower-casing the prefix and appending
		// the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts, so read-only or absent storage makes setTrackAsSound show an
		// error instead.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The superclass uses these class names to locate this screen's parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry's item ID is the track index and its group is the action, which
		// onContextItemSelected decodes. An invalid index produces an empty menu. The ringtone
		// entry also requires telephony, so devices without phone service do not offer it.
		if ( (playlist != null) &&
				(playlist.isValidIndex(trackIndex)) )
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( (ringtoneAllowed) &&
					(hasPhoneService()) )
			{
				menu.add(RINGTONE_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(ALARM_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (sharingIsAllowed)
			{
				menu.add(SHARE_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102254_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentReachability instance with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used for the write-settings screen in requestWriteSettingsAndSetSound. If
		// the permission is now granted and a request is pending, the flow continues to the
		// storage permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ( (pendingRequestCode != -1) &&
						(pendingTrackIndex != -1) )
					requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		// Handles the transport buttons. Play and pause go to the service, while previous and next
		// either go to the service or just move this list's cursor when another list is playing.
		if (v != null)
		{
			final int buttonID = v.getId();
			final AudioService audioService = Audio102254.this.audioService;

			if (buttonID == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this list before the play intent, so the track index in
					// the extra refers to this list. A null playlist sends index 0.
					audioService.setPlaylist(playlist);

					Audio102254.this.audioService.startPosition = 0;

					final Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

					startService(intent);

					eventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonID == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
			else if (buttonID == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
			else if (buttonID == R.id.prev)
			{
				// When the service plays this list, it does the skip itself. Otherwise only the
				// list's cursor moves and the rows are redrawn, so the next play starts from the
				// new position.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				else
				{
					Playlist playlist = (Audio102254.this.playlist);

					if (playlist != null)
					{
						playlist.previous();

						RecyclerView recyclerView = Audio102254.this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}

			else if (buttonID == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView recyclerView = Audio102254.this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}

			else if (buttonID == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other value also switches to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonID == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// The item ID is the track index set by onCreateItemContextMenu. The value -1 marks an
		// item that did not come from that menu and is passed to super.
		int menuID = item.getItemId();

		if (menuID != -1)
		{
			AudioItem audioItem = null;

			int groupID = item.getGroupId();
			switch (groupID)
			{
				case RINGTONE_MENU_GROUP:
				case NOTIFICATION_MENU_GROUP:
				case ALARM_MENU_GROUP:
					// && binds tighter than ||, so this reads as three group-and-flag pairs. An
					// action is taken only if its own permission flag is set.
					if ( (groupID == RINGTONE_MENU_GROUP) &&
							(ringtoneAllowed) ||
							(groupID == NOTIFICATION_MENU_GROUP) &&
									(notificationAllowed) ||
							(groupID == ALARM_MENU_GROUP) &&
									(alarmAllowed) )
					{
						int requestCode;
						switch (groupID)
						{
							case NOTIFICATION_MENU_GROUP:
								requestCode = NOTIFICATION_REQUEST;
								break;
							case ALARM_MENU_GROUP:
								requestCode = ALARM_REQUEST;
								break;
							default:
								requestCode = RINGTONE_REQUEST;
								break;
						}

						// Write-settings access is checked first. Storage permission is requested
						// after it, either directly or once the user returns from the settings
						// screen.
						if (canWriteSettings())
							requestStorageAndSetSound(requestCode, menuID);
						else
							requestWriteSettingsAndSetSound(requestCode, menuID);
					}
					break;

				case SHARE_MENU_GROUP:
					if (sharingIsAllowed)
					{
						intent = null;
						int msgID = -1;

						if (playlist != null)
						{
							// Share text comes from describeTrack. If it turns out empty, it is
							// replaced by the listening_to text with the app name.
							AudioItem active = playlist.getItem(menuID);

							if (active != null)
							{
								String msg = describeTrack(active);

								if (msg.length() == 0)
									msg = getString(R.string.listening_to, ThemeResolver.getAppName(Audio102254.this, themeIndex));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								msgID = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							msgID = R.string.error_no_playlist;
						}

						if (intent != null)
							startActivity(intent);
						else
						{
							Toast toast = Toast.makeText(this, msgID, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					break;

				case TRACK_INFO_MENU_GROUP:
					if (playlist != null)
					{
						audioItem = playlist.getItem(menuID);

						if (audioItem != null)
						{
							// Showing the progress dialog leads to onPrepareDialog, which starts
							// the fetch for pendingItem.
							pendingItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;

				case CACHE_AND_PLAY_MENU_GROUP:
					if (playlist != null)
					{
						audioItem = playlist.getItem(menuID);

						if ( (audioItem != null) &&
								(audioItem.isDownloadable()) &&
								(!audioItem.type.isLiveStream()) )
						{
							// The play intent is wrapped in a PendingIntent for the cache service
							// to fire once the download is complete. It carries the playlist ID,
							// the manager prefix and a load intent so the list can be rebuilt.
							// Each PendingIntent gets a fresh request code from IdGenerator so it
							// does not replace a matching earlier one.
							int requestCode = IdGenerator.next();
							String title = audioItem.title;

							Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", menuID);
							playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio102254_PlaylistManager.getPrefix());
							if ( (title != null) && (!title.isEmpty()) )
								playIntent.putExtra("com.EltaLio.extra.TITLE", title);

							Intent loadIntent = Audio102254_PlaylistManager.createLoadIntent(this,
									"Audio102254_playlist.json");
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null)
							{
								// With a bound cache service the download is requested directly.
								// Otherwise the same request goes out as a DOWNLOAD intent to a
								// started service, carrying the auto-play intent as an extra.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}

								eventKey();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					break;

				case CACHE_MENU_GROUP:
					if (playlist != null)
					{
						audioItem = playlist.getItem(menuID);

						if ( (audioItem != null) &&
								(audioItem.isDownloadable()) &&
								(!audioItem.type.isLiveStream()) )
						{
							// The unbound path starts the service with AUTOPLAY false. The bound
							// path calls downloadFile, which queues the file without playback.
							if (audioCacheService == null)
							{
								intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				case CANCEL_CACHE_MENU_GROUP:
					// A cancel is only possible while the cache service is bound; otherwise the
					// selection does nothing.
					if ( (playlist != null) && (audioCacheService != null) )
					{
						audioItem = playlist.getItem(menuID);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PLAY_MENU_GROUP:
				case PLAY_OFFLINE_MENU_GROUP:
					playTrackAt(menuID);

					eventKey();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_MENU_GROUP:
				case STOP_MENU_GROUP:
					// Pause and stop apply only when the row is the current track of the list the
					// service is playing. startPosition and auto-play are reset first so the
					// action does not restart playback.
					if ( (audioService != null) &&
							(playlist != null) &&
							(playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(menuID)) )
					{
						audioService.startPosition = 0;

						audioService.setAutoPlay(false);

						intent = new Intent(
								(groupID == PAUSE_MENU_GROUP
										? audioService.getPauseAction()
										: audioService.getStopAction()),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case REWIND_MENU_GROUP:
					if ( (audioService != null) &&
							(playlist != null) )
					{
						boolean changed = false;

						// For the track the service is on, playback seeks to 0 and the cached
						// resume position is reset. For any other track, only the cached position
						// is reset, and only while the cache service is bound.
						if ( (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(menuID)) )
						{
							audioService.startPosition = 0;

							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setPlaybackPosition(playlist.getUri(menuID), 0);

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getUri(menuID), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView recyclerView = this.recyclerView;
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case DELETE_MENU_GROUP:
					if (playlist != null)
					{
						audioItem = playlist.getItem(menuID);

						if (audioItem != null)
						{
							// As with caching, an unbound cache service receives a DELETE intent,
							// while a bound one is called directly.
							if (audioCacheService == null)
							{
								intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a check inside it skipped the action.
		return true;
	}

	/**
	 * Sets up the controls, list and theme, restores dialog and spinner state, then decides how
	 * the playlist is obtained. The list is loaded or expanded through the manager, or built
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean wasShowingTrackInfo = false;

		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102254_activity_title);

		// The music controls are inflated from a stub. If inflation returns nothing, the stub is
		// hidden so no blank area remains.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		// The prev and next variables are reused for the shuffle and repeat buttons, which share
		// the same click listener.
		prev = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (prev != null)
			prev.setOnClickListener(this);
		next = (ImageButton) findViewById(R.id.indicator_repeat);
		if (next != null)
			next.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio102254.this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = ThemeResolver.resolve(this);

		// Restore any view settings from the saved instance state
		//
		boolean gettingTrackInfo = false;
		// Restores dialog content, the title and the spinner flags. A non-null pendingItem means a
		// track-info fetch was running before recreation.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// The auto-play index is read from the intent on each creation. autoStartPending
			// starts false, so nothing auto-plays unless another path sets it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// While the manager is still loading, nothing is started; its broadcast will deliver the
		// list. Otherwise the list is loaded if it can be expanded, or built right away from the
		// arrays.
		if (!Audio102254_PlaylistManager.isBusyLoading(this))
		{
			// See if the playlist can be expanded from the track arrays
			//
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio102254_track_types,
					R.array.Audio102254_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// Accept any saved list while the track info is being shown or fetched;
				//  otherwise accept one that is at most a day old
				//
				long menuExpirationTime = (!wasShowingTrackInfo && !gettingTrackInfo
						? 86400000L
						: 0);

				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A saved list older than that is not
				// loaded and arrives as PLAYLIST_NOT_LOADED, which triggers an expansion.
				loadPlaylist(menuExpirationTime);
			}
			else
			{
				// Populate the playlist straight from the track arrays
				//
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The name and owner class identify this screen's list. isSamePlaylist comparisons
				// in this class tell this list apart from the service's through them.
				builder.name = "Audio102254/playlist_16";

				builder = builder
						.fromResources(this,
								R.array.Audio102254_track_files,
								R.array.Audio102254_track_titles,
								R.array.Audio102254_track_descriptions,
								R.array.Audio102254_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still works out whether the list can be
			// expanded. A recreated activity keeps the restored flag, and a running expansion
			// shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio102254_track_types,
						R.array.Audio102254_track_files);

				needRefresh = playlistExpandable;
			}

			if (Audio102254_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adArea);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
		// onPrepareDialog can fill it, and both ways of closing it clear showingTrackInfo.
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})

						.create();

				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and drops the dialog.
				// With no task present, only the dialog's own cancel takes effect.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed when sharing is off; otherwise it is pinned to the toolbar
		// with its icon.
		if (!shareMenuItemIsAllowed)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed starts here, now that refreshItem is set.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adArea);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running metadata fetch and stops the blinker so neither posts work to a
		// destroyed activity.
		TrackInfoTask task = trackInfoTask;
		if (task != null)
		{
			task.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only shows the no-current-track toast; it never scrolls the list.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				consumed = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so the list returns to the same place once
				// the expanded list is loaded.
				saveScrollPosition();
				expandPlaylist();

				eventKey();
				getActivityTitleForAnalytics();

				consumed = true;
				break;

			case R.id.share:
				String msg = "";

				// The share text prefers the service's now-playing text, skipping the no-track
				// label, and adds the uri for remote items. Without a service track it describes
				// this list's current item. If both are empty it falls back to the app name.
				if ( (audioService != null) &&
						(audioService.hasTrack()) )
				{
					// Add the current track info
					//
					String nowPlaying = audioService.getNowPlayingText();
					if ( (nowPlaying != null) &&
							(nowPlaying.length() > 0) &&
							(!nowPlaying.equals(getString(R.string.no_track))) )
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ( (audioItem != null) &&
							(audioItem.isRemote()) )
					{
						if (msg.length() > 0)
							msg += " ";

						msg += audioItem.uri;
					}
				}

				else if ( (playlist != null) &&
						(playlist
								.getCurrentIndex() != -1) )
				{
					msg = describeTrack(playlist.getCurrentItem());
				}

				if (msg.length() == 0)
					msg = getString(R.string.listening_to, ThemeResolver.getAppName(Audio102254.this, themeIndex));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);

				consumed = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopIntent);
				}
				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle entries leave consumed false, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat entries act only when a playlist exists, and only then is the selection
				// consumed here.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			default:
				break;
		}

		return (consumed) || (super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the current scroll position...
	 */
	@Override
	public void onPause()
	{
		// The scroll position and current track are saved here, so both leaving the screen and
		// recreating it keep the list position.
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each section shows its heading, divider and text when its string is
		// non-empty, and hides all three otherwise. For the progress dialog, the metadata fetch
		// starts.
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				if ( (showingTrackInfo) && (trackInfoView != null) )
				{
					View trackInfoView = this.trackInfoView;
					TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleText != null)
					{
						trackTitleText.setText(
								(trackInfoTitle != null) && (trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}
					View sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (sectionText != null)
						{
							sectionText.setText(trackInfoArtist);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (sectionText != null)
							sectionText.setVisibility(View.GONE);
					}
					sectionHeader = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (sectionText != null)
						{
							sectionText.setText(trackInfoAlbum);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (sectionText != null)
							sectionText.setVisibility(View.GONE);
					}
					sectionHeader = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (sectionText != null)
						{
							sectionText.setText(trackInfoYear);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (sectionText != null)
							sectionText.setVisibility(View.GONE);
					}
					sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (sectionText != null)
						{
							sectionText.setText(trackInfoShoutcast);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (sectionText != null)
							sectionText.setVisibility(View.GONE);
					}
					sectionHeader = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( (trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0) )
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (sectionText != null)
						{
							sectionText.setText(trackInfoDescription);
							sectionText.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the dialog has laid
							// out its text; an immediate scrollTo would apply to a view with no
							// height yet.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (sectionHeader != null)
							sectionHeader.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (sectionText != null)
							sectionText.setVisibility(View.GONE);
					}
				}
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				final AudioItem audioItem = pendingItem;

				if (audioItem != null)
				{
					// Live streams are fetched with a Downloader and a StreamInfoCallback unless
					// the uri equals lastBadHtml. Assets are read through a file descriptor, and
					// any other item goes to StreamInfoTask.
					if (audioItem.type.isLiveStream())
					{
						final String htmlPatternFilter = audioItem.uri;

						// A null uri also makes this false, so such an item gets the dialog
						// without a fetch.
						if (differsFromLastBadHtml(htmlPatternFilter))
						{
							pendingItem = audioItem;
							StreamInfoCallback callback = new StreamInfoCallback(audioItem);

							Downloader downloader = new Downloader(callback);
							trackInfoTask = downloader;

							downloader.execute(new String[]{htmlPatternFilter});
						}
						else
						{
							// Same address as the last bad one: show the info without fetching
							//
							showTrackInfoDialog(audioItem, TrackMetadata.empty());
						}
					}

					else
					{
						pendingItem = audioItem;
						AssetInfoCallback callback = new AssetInfoCallback(audioItem);

						if (audioItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try
							{
								String audioFileName = audioItem.uri;
								// The asset path joins the playlist folder and the file name. For
								// example, folder music and uri a.mp3 give music/a.mp3, while an
								// empty or null folder uses the name alone.
								String audioFolder = (playlist != null) ? playlist.folder : null;

								boolean hasFolder = (audioFolder != null) &&
										(!"".equals(audioFolder));

								String path = (hasFolder ? audioFolder + "/" + audioFileName : audioFileName);

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// Failing to open the asset clears the fetch state. The dialog
								// removal and the toast are posted so they run after the current
								// dialog preparation has finished.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;

								Handler handler = (Audio102254.this.handler);
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											trackInfoTask = null;
											pendingItem = null;

											removeDialog(TRACK_INFO_PROGRESS_DIALOG);

											Toast toast = Toast.makeText(Audio102254.this,
													R.string.unable_to_get_metadata,
													Toast.LENGTH_LONG);
											toast.show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;

							streamTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next loop pass and the audio_not_found toast is shown.
					Handler handler = (Audio102254.this.handler);
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								trackInfoTask = null;
								pendingItem = null;

								removeDialog(TRACK_INFO_PROGRESS_DIALOG);

								Toast toast = Toast.makeText(Audio102254.this,
										R.string.audio_not_found,
										Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Checks the menu items that match the current shuffle and repeat modes.
	 *
	 * @param menu The options menu as last shown or first initialized.
	 * @return boolean You must return true for the menu to be displayed; if you
	 * return false it will not be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entries that match the current shuffle and repeat modes. Anything other
		// than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				item = subMenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuID = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(menuID);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// Each granted request sets the pending track as the matching sound type. A denial does
		// nothing. Unknown codes are passed to super.
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, so a later grant cannot act on a stale
		// track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are reloaded. An EXPANDED status triggers a fresh expansion, and a
		// SAVED status loads the saved list if it is under one day old. Other statuses leave the
		// current list in place.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Audio102254_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve state for this activity.
	 *
	 * @param bundle The Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Writes everything onCreate reads back. The dialog scroll offset is taken from the live
		// view only while the info dialog is showing; otherwise the previous value is kept and not
		// written.
		super.onSaveInstanceState(bundle);

		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save any view settings to the instance state
		//
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			View trackInfoView = this.trackInfoView;
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is stored on each start.
		final PlayerType playerType = PodcastPreferences.getPlayerType(this);
		this.playerType = playerType;

		// The bind uses BIND_AUTO_CREATE, so the service is created if needed, and serviceBinding
		// blocks a second bind until onServiceConnected or onStop.
		if ( (!serviceBound) && (!serviceBinding) )
		{
			serviceBinding = true;

			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for service broadcasts...
		//
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");

			intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio102254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio102254.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
		}

		// Bring the UI in line with the latest status...
		//
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// An expandable list is saved on stop unless the manager is already saving.
			final boolean isSaved = Audio102254_PlaylistManager.isBusySaving(this);

			if (!isSaved)
			{
				savePlaylist();
			}
		}

		TrackCacheTask cacheTask = this.cacheTask;
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding here ends the binding taken in onStart, and audioService stays set until
		// onDestroy. The cached seek bar and title views are dropped so they are found again after
		// the next start.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch color, in which case the controls keep their background. The title
		// color is passed on either way.
		if (swatchColor != -1)
		{
			Audio102254.this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(Audio102254.this.swatchColor);
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the primary color, from the toolbar theme's text color when baseColor is -1 and from
	 * baseColor otherwise. It derives the accent from that theme, tints play, pause, previous,
	 * next and the time texts with the primary color, and tints shuffle and repeat with the
	 * accent.
	 */
	private void applyThemeColors(int baseColor)
	{
		if (baseColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
		{
			primaryColor = baseColor;
		}

		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	private boolean canWriteSettings()
	{
		// Write-settings access needs a runtime check only from API 23 (M) onward; earlier
		// versions grant it with the manifest.
		boolean writeSettingsAllowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

		if (!writeSettingsAllowed)
			writeSettingsAllowed = Settings.System.canWrite(this);

		return writeSettingsAllowed;
	}

	private boolean differsFromLastBadHtml(String htmlPatternFilter)
	{
		// True only for a non-null address that differs from lastBadHtml.
		return ( (htmlPatternFilter != null) &&
				(!htmlPatternFilter.equals(lastBadHtml)) );
	}

	private boolean hasCachedFile(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service gives for it.
		return ( (audioCacheService != null) &&
				(fileName != null) &&
				(fileName.length() > 0) &&
				(new File(audioCacheService.getFilePath(fileName)).exists()) );
	}

	private void expandPlaylist()
	{
		// Sets an empty list carrying this screen's name and modes as the manager's current
		// playlist. It then sends the resource IDs of the track arrays and asks for a save after
		// expanding. The spinner runs until PLAYLIST_EXPANDED or an expansion error.
		Intent intent = new Intent("com.EltaLio.Audio102254.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102254_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102254/playlist_16";

		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio102254_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102254_track_files);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102254_track_titles);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102254_track_descriptions);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102254_track_types);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102254_playlist.json");

		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private void loadPlaylist(long menuExpirationTime)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
		// file is missing or older than menuExpirationTime milliseconds.
		Intent intent = new Intent("com.EltaLio.Audio102254.PlaylistManager.action.LOAD", null, this,
				Audio102254_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102254_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", menuExpirationTime);
		startService(intent);
	}

	private void refreshAdapter()
	{
		// Creates the adapter the first time and swaps in the current playlist afterwards, then
		// restores the saved scroll position. If the service is bound, a pending auto-play track,
		// or track 0 when autoStartPending is set, is played when the service is stopped or paused
		// on a different list.
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio102254));
		}

		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if ( (playlist != null) &&
				(audioService != null) )
		{
			if (autoPlayTrack >= 0)
			{
				final boolean shouldChangePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if ( (audioService.isStopped()) ||
						( (audioService.isPaused()) &&
								(!shouldChangePlaylist) ) )
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoStartPending)
					return;

				final boolean shouldChangePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if ( (audioService.isStopped()) ||
						( (audioService.isPaused()) &&
								(!shouldChangePlaylist) ) )
				{
					playTrackAt(0);
				}
			}

			autoStartPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Holds the REPEAT_MODE and PLAYLIST_MODE keys. These are separate from getPreferences,
		// which holds this activity's scroll position.
		return getSharedPreferences(
				"com.EltaLio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved value is used first. getSavedRepeatMode supplies OFF when nothing is stored,
		// so the fallbacks below apply only when the preferences object is null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the stored value first, with SEQUENTIAL as its default,
		// then the playlist, then the service.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getPrefs();

		// valueOf throws if the stored string is not a RepeatMode constant name.
		if (pref != null)
			repeatMode = Playlist.RepeatMode.valueOf(
					pref.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getPrefs();

		if (pref != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
					pref.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having phone service. Only a device that reports
		// PHONE_TYPE_NONE is treated as lacking it.
		return (  (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean isPlayingCurrentPlaylist()
	{
		AudioService audioService = this.audioService;

		// True only when the service is bound, a playlist exists and the service's list is the
		// same playlist.
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void requestStorageAndSetSound(int requestCode, int trackIndex)
	{
		// The request is stored first so the permission result, the rationale dialog and
		// onActivityResult can all resume or drop it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// If the rationale should be shown, a confirm dialog explains it first. OK requests
			// the permission under the stored code, while cancel or dismiss drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio102254.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With storage permission already granted, the sound is set right away and the pending
			// request cleared. An unknown request code does nothing.
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsAndSetSound(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		// OK opens the system screen for this package with code 50, which onActivityResult
		// handles. Any other answer drops the pending request.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			// The saved first-visible index is used, or 0 when none was saved.
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		LinearLayoutManager layoutManager = this.layoutManager;

		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0
			// is saved instead. commit writes synchronously, so the values are stored before
			// onPause returns.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102254.PlaylistManager.action.SAVE", null, this,
				Audio102254_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102254_playlist.json");
		// The list is set as the manager's current playlist before the service starts, so the
		// manager saves this list.
		Audio102254_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		AudioService audioService = this.audioService;
		// The mode goes to the service, the playlist, the indicator and the preferences, so it
		// survives restarts and is what getRepeatMode returns. Only a non-empty message shows a
		// toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if ( (message != null) && (message.length() > 0) )
		{
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The activity's list is reshuffled when shuffle is chosen. The service's list is
		// reshuffled only if there is no playlist or its order differs from the one just produced,
		// as judged by hasSameOrder.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = (audioService != null
				? audioService.getPlaylist()
				: null);

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if ( (shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					( (playlist == null) ||
							(!audioServicePlaylist.hasSameOrder(playlist)) ) )
			{
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if ( (message != null) && (message.length() > 0) )
		{
			showToast(message);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		// Looked up once and cached; nothing here clears the cached view.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setTrackAsSound(int trackIndex, int soundType)
	{
		// Checks run in order: storage mounted, playlist present, valid track, not a live stream,
		// and telephony present for ringtones. Only when all pass is SetRingtoneService started,
		// with the item, the playlist folder and the sound type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast toast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else if ( (!hasPhoneService()) &&
							(soundType == RingtoneManager.TYPE_RINGTONE) )
					{
						Toast toast = Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the text can be saved and
		// applied later.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the button value it
		// receives.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void showToast(String message)
	{
		Context context = this;

		// An empty or null message shows nothing. Otherwise one toast object is reused so a new
		// message replaces the current text.
		if ( (message != null) && (message.length() > 0) )
		{
			if (toast == null)
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		String msg = "";
		String linefeed = System.getProperty("line.separator");

		// With no metadata, or the empty metadata object, only the item title is used and the
		// statistics section stays empty. Otherwise the title is followed by two line separators
		// and the song title, and the statistics lines list online status, listeners, peak,
		// maximum and bitrate.
		if ( (metadata == null) ||
				(metadata == TrackMetadata.empty()) )
		{
			trackInfoTitle = audioItem.title;
		}
		else
		{
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + linefeed + linefeed +
						metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			msg = getString(
					metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);

			msg += linefeed + getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners);

			msg += linefeed + getString(R.string.metadata_peak_listeners,
					metadata.peakListeners);

			msg += linefeed + getString(R.string.metadata_max_listeners,
					metadata.maxListeners);

			msg += linefeed + getString(R.string.metadata_bitrate,
					metadata.bitrate);
		}

		trackInfoShoutcast = msg;

		// Artist, album and year are cleared so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfoDialog(final AudioItem pendingItem, final TrackMetadata metadata)
	{
		// The fetch state is cleared at once. The dialog work is posted to the handler, which
		// belongs to the main thread, so it runs there whichever thread invokes the callback.
		trackInfoTask = null;
		this.pendingItem = null;

		Handler handler = (this.handler);

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Remove the progress dialog
					//
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					showTrackInfo(pendingItem, metadata);
					// Each new dialog starts at the top; only a restore after recreation uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBadHtml(pendingItem.uri);
				}
			});
		}
	}

	private void startRefreshSpinner()
	{
		// Without a menu item the request is recorded so onCreateOptionsMenu can start the spinner
		// later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void startTimeBlink()
	{
		BlinkTimer blinker = this.blinker;
		// Stops the blink and leaves the time visible; if the time view was never found, nothing
		// changes.
		if ( (blinker != null) &&
				(currentTimeView != null) )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call because onStop clears it. When the service
		// is missing or plays another list, the controls reset to zero and the no-track label;
		// otherwise they show the service's track, position and duration.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		final SeekBar seekBar = this.seekBar;

		if (seekBar != null)
		{
			final AudioService audioService = this.audioService;

			if ( (audioService == null) ||
					(!isPlayingCurrentPlaylist()) )
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				RecyclerView recyclerView = this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title is used only when no real title is shown yet, so an error
					// message already in the title is not overwritten.
					if ( (trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track))) )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int instantaneousPosition = audioService.getPosition();

					String result;
					if (instantaneousPosition != -1)
					{
						seekBar.setProgress(instantaneousPosition);
						result = TimeFormatter.format(instantaneousPosition);
					}
					else
					{
						seekBar.setProgress(0);
						result = "0:00";
					}
					setCurrentTimeText(result);

					// Display the track length
					final int duration = (audioService.getDuration());

					// A duration of -1 means unknown and shows 0:00. The seek bar max was already
					// set from the same getDuration call.
					if (duration != -1)
						result = TimeFormatter.format(duration);
					else
						result = "0:00";
					setTotalTimeText(result);

					// Start up the runnable that updates the position, if the player
					//  is currently playing
					//
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// When the user scrubs to a position, set the position on the
					//  service and update the UI with the new position
					//
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service plays this list.
						// The time text follows the thumb in both cases.
						if ( (fromUser) && (Audio102254.this.audioService != null) )
						{
							if (isPlayingCurrentPlaylist())
							{
								Audio102254.this.audioService.seekTo(progress);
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button appears only if this screen's list is the one playing. Exactly one of
		// the two buttons is visible after the call.
		isPlaying = (isPlaying) && (isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// OFF shows the plain icon in the accent color, ONE_TRACK the repeat-one icon in the
			// primary color, and ALL_TRACKS the plain icon in the primary color. The second
			// setColorFilter replaces the first.
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		{
			if (indicator != null)
			{
				// SHUFFLE only recolours with the primary color and keeps whatever drawable is
				// already set.
				switch (mode)
				{
					case SEQUENTIAL:
						indicator.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_shuffle_black_24dp));
						indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
						break;

					case SHUFFLE:
						indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
						break;

					default:
						indicator.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_shuffle_black_24dp));
						indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// A negative index, such as RecyclerView's -1 for no position, is ignored.
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);

		eventKey();
		getActivityTitleForAnalytics();
	}

	private String getSoundTypeLabel(int soundType)
	{
		int resID;

		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			default:
				String msg = "Invalid type: " + String.valueOf(soundType);
				throw new IllegalArgumentException(msg);
		}

		return getString(resID);
	}

	private void playTrackAt(int index)
	{
		// The list's current index is set even when the service is unbound or the item is missing,
		// so the row still shows as selected. Playback starts only when both the adapter item and
		// the service exist.
		final Playlist playlist = Audio102254.this.playlist;

		if (playlist != null)
			playlist.setCurrentIndex(index);

		RecyclerView recyclerView = Audio102254.this.recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

		if ( (audioItem != null) &&
				(audioService != null) )
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);

			startService(playIntent);

			// The title view is dropped so the next title update finds it again.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is reused to bind;
			// onServiceConnected then refreshes the UI. Otherwise the UI refreshes right away.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(
						playIntent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Passes metadata from the asset task to showTrackInfoDialog together with the item the fetch
	 * was started for.
	 */
	private class AssetInfoCallback implements TrackInfoListener
	{
		private final AudioItem pendingItem;

		AssetInfoCallback(AudioItem audioItem)
		{
			pendingItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo metadata)
		{
			showTrackInfoDialog(pendingItem, metadata);
		}
	}

	/**
	 * Same role for network stream fetches; it keeps the item the fetch started with, so the
	 * dialog shows that track's details.
	 */
	private class StreamInfoCallback implements TrackInfoListener
	{
		private final AudioItem pendingItem;

		StreamInfoCallback(AudioItem audioItem)
		{
			pendingItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo metadata)
		{
			showTrackInfoDialog(pendingItem, metadata);
		}
	}
}
