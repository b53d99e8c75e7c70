/*
 * Runs one audio playlist screen: a track list, a control bar (play, pause, previous, next, seek
 * bar, shuffle and repeat toggles), per-track context actions and sharing. Playback lives in
 * AudioService, which is bound in onStart and unbound in onStop; commands go to it as intents
 * through startService, and its state comes back as local broadcasts. AudioServiceReceiver applies
 * those broadcasts only while the service holds this screen's playlist. The playlist is built
 * directly from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio102186_PlaylistManager, whose results arrive through PlaylistManagerReceiver. Shuffle and
 * repeat modes are saved to shared preferences and read back whenever they are needed.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives clicks from the control bar through onClick, and row taps and row context menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio102186 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The first three codes do two jobs: they are the permission request codes and also the "type"
	 * kept in pendingPermissionType. requestRingtonePermission and onRequestPermissionsResult map
	 * them to RingtoneManager types: 1 to ringtone, 2 to notification sound, 3 to alarm sound.
	 */
	private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches the returning
	 * result by this value.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or
	 * starts its work.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids choose the action, while each item's id carries the playlist
	 * position. onContextItemSelected relies on this split, reading getGroupId for the action and
	 * getItemId for the track.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_CACHE_PLAY_STREAMING = 14;
	private static final int MENU_GROUP_CACHE_PLAY_DOWNLOADED = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Static, so its value is shared by every instance of this activity in the process.
	 */
	private static boolean sFirstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Returns "audio_event", the lowercased type name with a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102186_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * ThemeResolver.resolve fills this once in onCreate. The share paths then pass it to
	 * ThemeResolver.getAppName when no track text is available.
	 */
	int themeResId = -1; // set invalid here, so code can tell if
						 // it has been initialized

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null, because commands can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Last text shown in the title view. It is saved in the bundle so that a recreated screen
	 * shows the same title, and updatePlaybackUi compares it with the "no track" string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item has been created.
	 */
	private boolean refreshAnimating;
	private boolean pendingExpand;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The index is
	 * used once, either when the service connects or when the list is refreshed, and is then reset
	 * to -1 so it is not replayed.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;

	/**
	 * Compared with a live stream's URI in isNewBadHtml. When the two are equal, track info is
	 * shown from empty metadata instead of being downloaded. The value is kept across recreation
	 * under its bundle key.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so that a recreated activity
	 * can restart the fetch, and it is cleared when the fetch finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	private CacheRequest dialogTask;
	/**
	 * Holds a ringtone, notification or alarm request while the user is on the settings screen or
	 * in a permission dialog; -1 in both fields means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so quick repeated toggles replace the text on screen instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Together with bindRequested, this keeps onStart from calling bindService a second time
	 * before the first connection arrives; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers, so an action stays off
	 * even if its group id is received.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Connection for AudioService; its service reference is unwrapped from the binder's
	 * serviceReference.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioService = ((AudioService) ((ServiceBinder) ibinder).serviceReference.get());
			// Marked bound before updatePlaybackUi runs, so the UI is redrawn with the live
			// service state.
			serviceBound = true;

			// Update UI
			updatePlaybackUi();

			if (audioService != null)
			{
				// Restores the blinking time display when the service is paused on this playlist;
				// a fresh activity would otherwise show a steady time.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			}

			// Check playlist
			if (playlist != null && audioService != null)
			{
				// A service with no tracks receives this playlist without autoplay. If the service
				// already holds the same logical playlist, the activity adopts the service's
				// instance, so current index and player state match, and the adapter is pointed at
				// it.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// If service has an existing playlist for this activity, then
					// update the activity
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter ca = (PlaylistAdapter) recyclerView.getAdapter();
						if (ca != null)
							ca.setPlaylist(svcPlaylist);
					}
				}

				// Autoplay runs only if the service is stopped, or is paused on a different
				// playlist, so playback already under way here is not restarted. The index is then
				// cleared so it fires once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingExpand = false;
				}
				else if (pendingExpand)
				{
					playTrack(0);
					pendingExpand = false;
				}
			}

			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * Connection for AudioCacheService. On connect, selectFile is called before mergeAndDelete,
	 * and the fields are cleared on disconnect so no stale cache request is kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioCacheService = ((AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get());
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102186_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			cacheBound = false;
			dialogTask = null;
		}
	};

	/**
	 * Created with the activity, so its runnables run on the main thread's queue. Task callbacks
	 * post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private boolean timeHintVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, giving a blinking time
	 * while paused. resetTimeHint stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeHintVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeHintVisible = !timeHintVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so the loop ends on its own after pause or stop; updatePlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getPosition();
			// A position of -1 means the service has none, so the text shows 0:00 instead of a
			// formatted time.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Return from the write-settings screen. If the permission is now granted and a request is
	 * pending, the flow continues to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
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
	 * Dispatches the control bar buttons by view id. Play, pause and stop need a bound service and
	 * do nothing without one.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			// The service receives this playlist before the play intent, so the track index in the
			// intent refers to these tracks; the index falls back to 0 with no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();

			return;
		}

		if (id == R.id.pause)
		{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

			return;
		}

		if (id == R.id.stop)
		{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

			return;
		}

		// When the service holds this playlist, the service moves to the previous track. Otherwise
		// only the local current index moves and the list redraws, without starting playback.
		if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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

			return;
		}

		// Mirrors the previous button. The local advance is marked MANUAL, which tells Playlist it
		// came from the user and not from the end of a track.
		if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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

			return;
		}

		// Shuffle switches between two states. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
		// then back to OFF, and each step shows a toast naming the new mode.
		if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			return;
		}

		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Context menu actions. The item id is the playlist position set in onCreateItemContextMenu;
	 * an id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(menuitem);

		switch (menuitem.getGroupId())
		{
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch for pendingTrackItem.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// When system settings are writable, the flow goes straight to the storage permission
			// step. Otherwise it first asks for write-settings access, remembering type and track
			// so onActivityResult can resume the request.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, itemId);
					}
				}
				return true;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, itemId);
					}
				}
				return true;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_ALARM_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, itemId);
					}
				}
				return true;

			// Shares a text line about the selected row. An empty text falls back to the app name,
			// and a missing item or playlist shows an error toast instead of opening the chooser.
			case MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null)
						{
							String shareText = getListeningText(currentItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to,
										ThemeResolver.getAppName(this, themeResId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			// Download-then-play applies only to remote items that are not live streams. It builds
			// a PendingIntent to AudioService's play action carrying the track index, playlist id,
			// manager prefix, title and a nested PendingIntent that reloads the saved playlist
			// file. The cache service fires it once the download completes.
			case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isRemote() && !item1.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator. Otherwise
						// the system could match an existing PendingIntent for an equal intent and
						// hand back its old extras, since flags are 0.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item1.title;

						Intent intent = new Intent("com.EltaLio.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio102186_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.EltaLio.extra.TITLE", title);
						}

						Intent loadIntent = Audio102186_PlaylistManager.createLoadIntent(this,
								"Audio102186_playlist.json");
						intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

						if (pi != null)
						{
							// A bound cache service takes the request directly; otherwise the same
							// request is sent as a DOWNLOAD intent with the autoplay extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(item1.uri, false, true, pi);
							}
							else
							{
								Intent i = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
								i.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								i.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pi);

								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Download without playing. It goes through the bound service when available, else as
			// a DOWNLOAD intent with AUTOPLAY false.
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isRemote() && !item1.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);

							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(item1.uri);
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the action does nothing.
			case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem rootItem = playlist.getItem(itemId);
					if (rootItem != null)
					{
						audioCacheService.cancelDownload(rootItem.uri);
					}
				}
				return true;

			// Both play choices go through playTrack; which copy is played is left to the service.
			case MENU_GROUP_CACHE_PLAY_STREAMING:
			case MENU_GROUP_CACHE_PLAY_DOWNLOADED:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the row is the current track of the service's playlist;
			// for any other row the action does nothing.
			case MENU_GROUP_CACHE_PAUSE:
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);

					if (isCurrentTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case MENU_GROUP_CACHE_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);

					if (isCurrentTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// The current track is seeked to 0 in the service and its stored position cleared. For
			// other rows only the cache's stored position is cleared, which needs a bound cache
			// service. The list redraws only if one of these happened.
			case MENU_GROUP_CACHE_RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Deletes the cached copy, through the bound service or as a DELETE intent.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem rootItem = playlist.getItem(itemId);
					if (rootItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", rootItem.uri);

							startService(intent);
						}
						else
						{
							audioCacheService.deleteItem(rootItem.uri);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menuitem);
		}
	}

	/**
	 * Order matters here: the control bar is inflated first so its buttons can be found, the
	 * RecyclerView and layout manager exist before any playlist is shown, and saved state is
	 * restored before deciding how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio102186_activity_title);

		// Set up player controls in the ViewStub
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one.
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setOnClickListener(this);

		indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolve the theme if it has not been set yet
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);

		// True when track info was showing or being fetched before recreation. In that case the
		// playlist load below passes a max age of 0 instead of one day.
		boolean trackInfoTaskPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTaskPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoTaskPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The intent can ask for a track to start; the value is kept until the service connects or
		// the list refreshes.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingExpand = false;
		// When the manager is idle, an expandable playlist is requested from it, while a plain one
		// is built synchronously from the resource arrays. When the manager is busy, this screen
		// waits for its broadcast, computes expandability only on a fresh start, and shows the
		// refresh animation during expansion.
		if (!Audio102186_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if this activity contains an expandable list
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102186_track_types,
					R.array.Audio102186_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = !showingTrackInfo && !trackInfoTaskPending
						? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Initialize and refresh list
				Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
				// The builder's name identifies the playlist, so the same name is used in
				// expandPlaylist.
				pe.name = "Audio102186/playlist_10";
				pe = pe.fromResources(this, R.array.Audio102186_track_files,
							R.array.Audio102186_track_titles,
							R.array.Audio102186_track_descriptions,
							R.array.Audio102186_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();

				playlist = pe.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Manager is already loading or expanding a playlist
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102186_track_types,
							R.array.Audio102186_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio102186_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
		// calls it again with a real color later.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. OK and cancel clear showingTrackInfo so
	 * the dialog is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown as an action when there is room, or removed when shareInMenu is
	 * false. The refresh item is kept only for expandable playlists, and a refresh animation
	 * requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The fetch is cancelled so its callback does not post dialog changes to a destroyed activity;
	 * the blink timer is stopped for the same reason.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		blinkRunner.stop();

		super.onDestroy();
	}

	/**
	 * Shuffle choices leave consumed false, so the superclass also sees the item. Repeat choices
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean consumed = false;
		switch (menuitem.getItemId())
		{
			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(Audio102186.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			// Prefers the service's now-playing text, plus the URI for remote items. If nothing is
			// playing it uses the local current item, and as a last resort the app name.
			case R.id.share:
				// Find out what's playing
				String message = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}

						message = message + item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = getListeningText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				consumed = true;
				break;

			// The scroll position is saved before expanding so restoreListPosition can return to
			// it when the expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;

			case R.id.stop:
				// Stop current playlist
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				consumed = true;
				break;

			default:
				break;
		}

		if (consumed)
			return true;

		// Then pass to the super class implementation
		return super.onOptionsItemSelected(menuitem);
	}

	/**
	 * Saves the scroll position each time the screen goes to the background; retainingInstance is
	 * cleared here after onRetainCustomNonConfigurationInstance set it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Texts shown in the info dialog. They are kept as fields and saved in the bundle so
	 * onPrepareDialog can rebuild the dialog after rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when the value
	 * is non-empty and hidden otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// All of the view values are set each time to deal with the
				// case of screen rotation
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its text; an
							// immediate scrollTo could be clamped against an unmeasured view.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}

			return;
		}

		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams are fetched with a Downloader unless their URI matches lastBadHtml,
				// in which case the dialog opens with empty metadata and no network request.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						Callback callback = new Callback(item);
						Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
						return;
					}

					// We've already tried to connect to this site and failed.
					// Just show the dialog with the current results.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(item);

				// Assets are opened through the AssetManager, prefixed with the playlist's folder
				// when one is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String path = item.uri;
						path = playlist != null && playlist.folder != null && !"".equals(playlist.folder)
								? playlist.folder + "/" + path
								: path;

						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the state is cleared and the dialog
						// removal and error toast are posted, so they run after the current
						// showDialog call finishes.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio102186.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Any other item is read by URI with a StreamInfoTask, and both callbacks share
				// the same TrackInfoCallback.
				StreamInfoTask fileTask = new StreamInfoTask(callback);
				trackInfoTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}

			// No item to fetch (for example after recreation without one), so the empty progress
			// dialog is removed once the current call finishes.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Marks the submenu entry matching the current modes. Repeat defaults to the "off" entry for
	 * any mode other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The task references are cleared at once, and the dialog work is posted to the handler. With
	 * metadata, the title gets the song title after a blank line ("Radio" plus "Song A" gives
	 * "Radio", an empty line, then "Song A"). The stream section lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Null or the shared empty metadata means no stream details, so only the item
					// title is shown and the stream section stays empty.
					if (result == null || result == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + result.getSongTitle()
								: item.title;

						trackInfoShoutcast =
								(result.status != 0 ? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	TrackInfoTask trackInfoTask;

	/**
	 * True for a non-null URL different from lastBadHtml; a null URL gives false, which sends a
	 * live stream to the empty-metadata path.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The request code equals the type chosen in onContextItemSelected, so it maps directly to a
	 * RingtoneManager type for the remembered track. The pending fields are cleared afterwards
	 * whatever the result, including for unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
											  int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens: EXPANDED re-runs
	 * expansion, SAVED reloads the file if it is under a day old, and any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio102186_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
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

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog view at save time, so the restored dialog
	 * opens where the user left it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with BIND_AUTO_CREATE so the service is created if needed. Each receiver is registered
	 * only when its field is null, and onStop unregisters it and nulls the field, so every start
	 * registers each receiver once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.EltaLio.broadcast.ERROR");
			intentfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			intentfilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			intentfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter(
					"com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter.addAction("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter.addAction("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter.addAction("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter.addAction("com.EltaLio.Audio102186.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, and unregisters all three receivers. The title and seek bar
	 * references are dropped so later calls look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio102186_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 means no toolbar swatch color, so only the text and icon colors are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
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
	 * With -1, the accent comes from the toolbar theme's text color when that attribute resolves;
	 * otherwise the previous accent stays. Icon color is the theme's secondary color derived from
	 * the accent. Transport buttons, title and times use the accent, while the shuffle and repeat
	 * toggles start in the icon color.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		iconColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView text = findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(accentColor);

		text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(accentColor);

		view = findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		text = findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(accentColor);
	}

	private int displayRotation = -1;

	/**
	 * True only in the MEDIA_MOUNTED state; any other state, read-only included, counts as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a phone radio for the ringtone type. Each failure shows a toast naming the sound type.
	 * Only then is SetRingtoneService started with the item, folder and type.
	 */
	private void setRingtoneFromItem(int track, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(track)
						? playlist.getItem(track) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);

						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The current index is set before the service receives the playlist, so it already points at
	 * the track. The item is looked up through the adapter; with no adapter item or no service,
	 * only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updatePlaybackUi replace the title with the service's
			// now-playing text, since a null view is one of its conditions.
			titleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and the UI
			// updates when the connection arrives.
			if (!serviceBound)
			{
				bindRequested = true;

				// Use BIND_AUTO_CREATE so service starts automatically.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps in the playlist, then restores the
	 * scroll position. With a bound service it runs the same one-time autoplay rule as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio102186));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Returns early when nothing is pending, leaving pendingExpand untouched.
				if (!pendingExpand)
					return;

				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
					playTrack(0);
			}

			pendingExpand = false;
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track when possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is the same logical list but not equal to the activity's
		// playlist field (callers have already set that field to newPlaylist), the playing
		// position is carried over. The service's own index is kept if its item matches the
		// service's current item; otherwise the new list is searched by item and then by URI. For
		// example, a service on index 3 with a matching item sets the new list to index 3.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			Playlist.prepare();
			if (!svcPlaylist.isEqualTo(playlist))
			{
				// A service playing some other playlist keeps it; this screen's list is not pushed
				// onto it.
				if (!svcPlaylist.isSamePlaylist(newPlaylist))
					return;

				int index = svcPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The player state is copied so the rows show the service's actual state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty; remote items also get the URI after a space. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". With no title, the URI alone is used. The
	 * result is always wrapped in the listening_to string, even when empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				// If name is null or empty, display the URL
				if (item.uri != null && item.uri.length() > 0)
				{
					message = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							title += year;
						}
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					message = title + item.uri;
				}
				else
				{
					message = title;
				}
			}
		}

		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent i = new Intent("com.EltaLio.Audio102186.PlaylistManager.action.LOAD", null, this,
				Audio102186_PlaylistManager.class);
		i.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102186_playlist.json");
		i.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(i);
	}

	private void savePlaylist()
	{
		Intent i = new Intent("com.EltaLio.Audio102186.PlaylistManager.action.SAVE", null, this,
				Audio102186_PlaylistManager.class);
		i.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102186_playlist.json");

		// The playlist is handed over through the manager's static slot before the service is
		// started, so the save request finds it there.
		Audio102186_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	/**
	 * Builds a playlist shell with the same name, source, modes and owner as in onCreate and puts
	 * it in the manager's slot. The manager fills it from the resource arrays named in the extras
	 * and saves it after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent(
				"com.EltaLio.Audio102186.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102186_PlaylistManager.class);

		Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
		pe.name = "Audio102186/playlist_10";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		Audio102186_PlaylistManager.setCurrentPlaylist(pe.build());

		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102186_track_files);
		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102186_track_titles);
		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102186_track_descriptions);
		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102186_track_types);
		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102186_playlist.json");
		playlistManagerIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);

		startRefreshAnimation();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Remembers the request, then offers the system write-settings screen for this package. Any
	 * answer but the positive button, or cancelling, drops the request; a positive answer resumes
	 * in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.EltaLio"));

								startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * With storage permission missing, the system is asked directly using the type as request
	 * code, or, when a rationale should be shown, after a confirmation dialog. With permission
	 * already held, the action runs at once and the pending fields are cleared.
	 */
	private void requestRingtonePermission(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			else
			{
				// Explain why the permission is needed
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio102186.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
		}
		else
		{
			// Permission already granted, so re-run the original action
			switch (type)
			{
				case REQUEST_CODE_RINGTONE_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		int resId;
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}

		return getString(resId);
	}

	/**
	 * Before Android 6.0 there is no separate write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item yet, the request is remembered in refreshAnimating and carried out in
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop drops the reference. When the service
	 * is absent or holds another playlist, everything resets to 0:00 and "no track". Otherwise the
	 * bar's maximum is the track duration, so progress uses the same units as getPosition, and the
	 * one-second update loop starts if playing.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitleText(getString(R.string.no_track));
			resetTimeHint();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		// Init UI elements
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when no title is held, or it reads "no track", so newer
			// broadcast text is not overwritten.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitleText(audioService.getNowPlayingText());

			int position = audioService.getPosition();
			String text;
			if (position != -1)
			{
				seekBar.setProgress(position);

				text = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);

				text = "0:00";
			}

			setCurrentTimeText(text);

			int duration = audioService.getDuration();
			text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTotalTimeText(text);

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// User drags always update the time text, but they seek only while the service plays this
		// playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
			{
				if (fromuser && audioService != null)
				{
					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar)
			{
			}
		});

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}

	/**
	 * True whenever the service holds the same logical playlist, including while paused or
	 * stopped; it does not check that audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService == null)
			return false;

		if (playlist == null)
			return false;

		Playlist svcPlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(svcPlaylist);
	}

	/**
	 * The requested state is also limited to this playlist, so another screen's playback never
	 * shows a pause button here; exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current track, in activity-private preferences; commit writes
	 * synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putInt("listIndex", index);

				if (playlist != null)
				{
					e.putString("playerState", playlist.playerState.name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}

				e.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to the top when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * The mode is applied to the service, the local playlist and the indicator, and saved under
	 * "REPEAT_MODE" in the shared preference file, so other instances read it back through
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The local playlist is shuffled first. The service's playlist is reshuffled only if its order
	 * now differs from this one, so an instance shared with the service is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;

			// Reshuffle only when the tracks differ from this activity's playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = true;
				if (playlist != null)
				{
					needShuffle = !svcPlaylist.hasSameOrder(playlist);
				}

				if (needShuffle)
				{
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("PLAYLIST_MODE", shuffleMode.name());
				spe.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF, and any unlisted mode, shows the plain repeat icon in the icon color. ONE_TRACK shows
	 * the repeat-one icon, and ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			int color;

			switch (repeatMode)
			{
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and changes only its tint to the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			int color;

			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and consulted by
	 * updatePlaybackUi and the broadcast handlers.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Acts only when the time view has been found; otherwise the blink timer keeps running.
	 */
	private void resetTimeHint()
	{
		if (blinkRunner != null && currentTimeView != null)
		{
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Preference file shared by the audio screens for shuffle and repeat modes, apart from the
	 * per-activity file used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences sp = getSharedPreferences("com.EltaLio.AudioActivity",
				Context.MODE_PRIVATE);

		return sp;
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(name);
		}

		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(name);
		}

		return null;
	}

	/**
	 * Uses the stored preference first, then the local playlist, then the service, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			// If setting does not exist, looks for what is currently being used
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			// If setting does not exist, looks for what is currently being used
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	// CONTEXT MENU

	@Override
	public final void onCreateItemContextMenu(ContextMenu menuitem, int position)
	{
		// Each entry uses its action's group id and the row position as item id, which
		// onContextItemSelected decodes. The ringtone entry also needs a phone radio, and invalid
		// positions add nothing.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menuitem.setHeaderTitle(item.title);
			menuitem.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menuitem.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService())
		{
			menuitem.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menuitem.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menuitem.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menuitem.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Null or empty text shows nothing; otherwise the single Toast is created on first use and its
	 * text replaced on each call.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise it checks the file
	 * at the path the cache service reports.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. For LOADED and EXPANDED, needReload is worked out before
	 * the field is replaced, because it compares the service's playlist with the old one. The
	 * stored modes are applied to the new list, the service is synced, and the list, indicators
	 * and controls are redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Replace the current playlist with loaded playlist. Keep current
				// state if the same.
				boolean needReload = audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio102186_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded list is saved here; after expansion the manager saves it
					// itself, as requested by the SAVE_AFTER_EXPANDING extra.
					savePlaylist();

					if (needReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlayerState.Paused)
							{
								if (blinkRunner != null)
									blinkRunner.start();
							}
						}
					}
				}
			}
			else if ("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built again from the resources.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needReload = audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio102186_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.EltaLio.Audio102186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EltaLio.Audio102186.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status changes anything, by stopping the refresh
				// animation. valueOf throws if the status name is unknown.
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts only while the service holds this playlist, so another screen's
	 * playback leaves these controls alone. After a state change, the list redraws so rows show
	 * the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore results for other activities
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the new title and pause button at once and resets the time
					// to 0:00 before any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTimeHint();
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// The title is blanked unless it already reads "no track".
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeHint();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						resetTimeHint();
						break;

					// The blinking time marks a paused track; Playing and Preparing stop it
					// through resetTimeHint.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkRunner != null)
							blinkRunner.start();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes "no track". While stopped, other text is blanked unless the
				// title already reads "no track".
				String status = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0)
					status = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						status = "";
				}

				setTrackTitleText(status);
			}
			else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EltaLio.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitleText(msg);
			}
		}
	}

	/**
	 * Updates the playlist file cache state from the AudioCacheService state.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute; both background and result steps read playlist and services
		 * through it.
		 */
		Audio102186 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Reconciles each row's cache entry with the file system and the player. The
				// downloaded flag stays only while wifi is available and the file exists. A
				// DOWNLOADED state without the flag is promoted or reset to NONE. QUEUED remote,
				// non-live items start downloading when connected, and PLAYING or STREAMING rows
				// that are not current become STOPPED.
				boolean wifiAvailable = NetworkState.isWifi();
				boolean cellularAvailable = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);
						if (activity.audioCacheService.hasItem(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);

							// Downloaded
							if (cacheItem.downloaded)
							{
								if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemDownloaded(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(path, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (cellularAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem))
							{
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current row is marked STREAMING or PLAYING while playing, or PAUSED
						// while paused; when the player is stopped the row is left as it is.
						if (isCurrentList && isCurrentItem)
						{
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;

								state = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemStatus(path, state);
							changed = true;
						}
					}
				}
				else
				{
					// Audio service is not running
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						if (activity.audioCacheService.hasItem(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);

							if (cacheItem.downloaded)
							{
								if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName))
									continue;

								activity.audioCacheService.setItemDownloaded(path, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(path, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when some entry changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the result of a live-stream download and passes it to showTrackInfo with the item
	 * it was created for.
	 */
	final class Callback implements TrackInfoListener
	{
		private final AudioItem item;

		Callback(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result)
		{
			showTrackInfo(item, result);
		}
	}

	/**
	 * Receives file or asset metadata. Album, artist and year fill their sections, while the song
	 * title takes the description's place; with no result the item's own description is shown and
	 * the other fields are emptied.
	 */
	final class TrackInfoCallback implements TrackInfoListener
	{
		private final AudioItem item;

		TrackInfoCallback(AudioItem audioitem)
		{
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						trackInfoTitle = item.title;
						if (trackInfo != null)
						{
							trackInfoAlbum = trackInfo.album;
							trackInfoArtist = trackInfo.artist;
							trackInfoYear = trackInfo.year;
							trackInfoDescription = trackInfo.getSongTitle();
						}
						else
						{
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
						}

						trackInfoShoutcast = "";
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
		}
	}
}
