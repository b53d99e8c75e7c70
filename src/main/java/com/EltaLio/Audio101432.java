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
 * Serves as click listener for every transport and indicator button, and as item-click and
 * context-menu listener for the PlaylistAdapter rows, so all user input funnels through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio101432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog and onCreateDialog: the progress dialog is shown while track
	 * metadata is fetched, and onTrackInfoReady removes it and shows the info dialog in its place.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESSDIALOG = 3;

	/**
	 * Storage-permission request codes double as the pending action: the code that comes back in
	 * onRequestPermissionsResult tells which sound type to install once permission is granted.
	 */
	private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Tags the system write-settings screen opened by requestWriteSettingsPermission, so
	 * onActivityResult can recognise the return and continue with the storage step.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Group ids in the 11 to 19 range select cache and playback actions in onContextItemSelected;
	 * the ringtone, notification, alarm, share and track-info entries use the literal groups 1, 2,
	 * 3, 4 and 6 instead.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_FRESH = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	/**
	 * Passed to the playlist manager for every load, save and expand, so all three operations read
	 * and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio101432_playlist.json";
	/**
	 * Shown whenever a time is unknown: when the service reports -1 for position or duration, or
	 * when nothing of this playlist is playing.
	 */
	private static final String DEFAULT_ZERO_TIME = "0:00";

	private static boolean autoStartEnabled = true;
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	protected LinearLayoutManager listLayoutManager;
	protected RecyclerView trackList;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever
	 * of onServiceConnected or refreshTrackList first has both a playlist and a service consumes
	 * it and sets it back to -1, so it fires at most once per creation.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Resolved in onCreate through ThemeResolver while still -1, and later used to look up the app
	 * name for the fallback share text.
	 */
	int resourceIndex = -1;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Both colors are replaced by applyThemeColors, which onCreate and onToolbarSwatchReady call;
	 * accentColor tints active controls and inactiveColor tints the shuffle and repeat indicators
	 * while their mode is off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives; onStart binds only while both are false, so a second start during a
	 * pending bind does not bind twice. onStop clears both, but only when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries are added and whether onContextItemSelected
	 * acts on them; ringtone, notification and alarm start off and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * True from a configuration-change retain in onRetainCustomNonConfigurationInstance until the
	 * next onPause.
	 */
	private boolean activityRetained;
	/**
	 * Toggled on each blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkShowing = false;

	private String statusText;
	/**
	 * Each tick flips the current-time label's visibility, making the time flash while playback is
	 * paused; resetTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkShowing ? View.VISIBLE : View.INVISIBLE);
				blinkShowing = !blinkShowing;
			}
		}
	});
	/**
	 * Rotation of the default display as read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Track waiting for a ringtone, notification or alarm assignment while permissions are
	 * requested; -1 when no request is in flight. It is always set and cleared together with
	 * pendingPermissionCode.
	 */
	private int pendingTrackIndex = -1;

	private MenuItem refreshItem;
	/**
	 * Records that startRefreshAnimation ran before the refresh menu item existed, so
	 * onCreateOptionsMenu starts the animation once the item is created; it is also saved across
	 * recreation.
	 */
	private boolean progressActiveWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and restored from saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheRefreshTask cacheRefreshTask;
	private CacheRequest cacheConnection;

	/**
	 * On connect, the activity and the service settle on one playlist: an empty service receives
	 * the activity's playlist, and a service already holding the same playlist lends its instance
	 * back to the activity. A pending auto-play or refresh is then started, and the indicators are
	 * redrawn.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// audioService may still be null after this lookup, which is why every following step
			// checks it before use.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				// A paused track of this playlist starts the blinking time display, which a newly
				// created activity would otherwise not show.
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (timeBlinker != null)
					{
						timeBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's playlist, with
				// auto-play off so nothing starts by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both refer to the same playlist, the activity adopts the service's
					// instance so the list shows the service's current index and order; a
					// different playlist in the service is left untouched.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrackIndex >= 0)
				{
					// The auto-play track starts only when the service is stopped, or paused on
					// another playlist; a paused track of this playlist is not restarted. The
					// index and the refresh flag are consumed either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh)
				{
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			// The indicators are redrawn here because the effective modes can fall back to the
			// service's modes, which are only reachable once it is connected.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference, which onDestroy
			// sets to null.
			serviceBound = false;
		}
	};

	/**
	 * Scroll offset of the description in the info dialog, reapplied each time the dialog is
	 * prepared and saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * Requests that playback start from the first track once playlist and service are both
	 * available; onCreate sets it false and onServiceConnected and refreshTrackList clear it after
	 * acting.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * The trackInfo strings are the texts of the info dialog; onTrackInfoReady fills them and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; non-null while the progress dialog is active, and a
	 * restored non-null value makes onCreate treat the start as a track-info restore.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Uri compared by hasNewHtml: a live stream whose uri equals it skips the download and shows
	 * empty info immediately.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while the info dialog should be visible; onPrepareDialog fills the dialog only when it
	 * is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private boolean shareInMenu = true;
	private LocalBroadcastManager broadcastManager;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it can touch views and dialogs.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * A single Toast reused by showToast so that a new message replaces the old one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Updates the seek bar and current time once, then reposts itself every second while the
	 * service is playing; once playback stops it does not repost, and updatePlaybackUi starts it
	 * again. For example, a position of 65000 ms sets the bar's progress to 65000 and the label to
	 * TimeFormatter's text for it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int p = audioService.getPosition();
				// -1 means the service has no position; the bar still receives -1, which SeekBar
				// clamps to 0, and the label shows 0:00.
				if (p != -1)
				{
					seekBar.setProgress(p);
					setCurrentTime(TimeFormatter.format(p));
				}
				else
				{
					seekBar.setProgress(p);
					setCurrentTime(DEFAULT_ZERO_TIME);
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, selects the shared audio_cache.dat file in the cache service and passes this
	 * screen's own cache file name to mergeAndDelete; on disconnect, the binding flag and
	 * cacheConnection are cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio101432_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnection = null;
		}
	};
	/**
	 * Holds one of the three storage request codes while a sound assignment waits for permission,
	 * -1 otherwise; onRequestPermissionsResult and every cancel path reset it together with
	 * pendingTrackIndex.
	 */
	private int pendingPermissionCode = -1;

	@Override
	public final void onItemClick(int position)
	{
		// RecyclerView reports NO_POSITION as -1 for a row that is no longer bound, so negative
		// positions are ignored instead of being played.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio101432_activity_title);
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

	@Override protected boolean isDetailActivity()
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both parts must still be set; a cancel in between already cleared them, leaving
				// nothing to resume.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionCode = -1;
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

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity's playlist to the service and asks for its current
					// index, or index 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Skip buttons drive the service only when it holds this playlist; otherwise they
				// just move the activity playlist's cursor and redraw the list, so a later play
				// starts from the new track.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Without a service playing this playlist, only the cursor moves; MANUAL is
					// passed on next so the playlist treats it as a user skip.
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL turns into SHUFFLE, and any other mode turns back
				// into SEQUENTIAL, each with a confirming toast.
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; each step is
				// persisted by setRepeatMode and announced with a toast.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			Intent intent = null;
			int groupId = item.getGroupId();
			// Track info only records the item and opens the progress dialog; onPrepareDialog then
			// starts the fetch that matches the item's kind.
			if (groupId == 6)
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						pendingTrackInfoItem = selectedItem;
						showDialog(TRACK_INFO_PROGRESSDIALOG);
					}
				}
				return true;
			}
			switch (groupId)
			{
				// Sound actions need write-settings first: with the right already granted they go
				// straight to the storage step, otherwise a confirm dialog sends the user to the
				// system settings page and onActivityResult resumes.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String listening_to = describeTrack(selectedItem);
								// If the description comes back empty, the share text falls back
								// to the listening_to string built with the app name.
								if (listening_to.length() == 0)
								{
									listening_to = getString(R.string.listening_to, ThemeResolver.getAppName(this, resourceIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening_to);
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
					break;
				// Live streams and non-downloadable items are skipped. The download carries a
				// PendingIntent that starts AudioService playing this track when fired, and that
				// play intent itself carries a second PendingIntent asking the playlist manager to
				// load the saved playlist file.
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:

					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator
							// because the system matches PendingIntents by intent and code while
							// ignoring extras, so reusing a code could return an earlier one
							// carrying another track's index.
							int pendingIntentCode = IdGenerator.next();
							Playlist listToPlay = playlist;
							String title = item1.title;

							// Set up the intent that will be used to play the file when the download completes.
							Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
							if (listToPlay != null)
							{
								playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", listToPlay.id);
							}
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio101432_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.EltaLio.extra.TITLE", title);
							}
							Intent pendingIntent = Audio101432_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), pendingIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentCode, playIntent, 0);

							if (autoPlayIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise the same request is sent as a DOWNLOAD intent that
								// starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(item1.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent cacheService = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									// Set up the download intent
									cacheService.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
									cacheService.putExtra("com.EltaLio.extra.AUTOPLAY", true);
									cacheService.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheService);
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

					break;
				case CONTEXT_MENU_GROUP_ID_QUEUE_FOR_DOWNLOAD:

					// Applies the same eligibility checks as the download entry but queues the
					// file without an autoplay intent.
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item1.uri);
							}
							else
							{
								Intent cacheService = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								// Set up the download intent
								cacheService.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
								cacheService.putExtra("com.EltaLio.extra.AUTOPLAY", false);
								startService(cacheService);
							}
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_REMOVE_FROM_CACHE:

					// Removal needs the bound cache service; unlike download and delete, there is
					// no intent fallback when it is not connected.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_DELETE:

					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							// Deletes the cached copy directly when the cache service is bound, or
							// through a DELETE intent that starts it otherwise.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item1.uri);
							}
							else
							{
								Intent cacheService = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								// Set up the delete intent
								cacheService.putExtra("com.EltaLio.extra.FROM_URI", item1.uri);
								startService(cacheService);
							}
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_PAUSE:

					// Pause the track if it is actually playing.
					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSame && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_STOP:

					// Stop the track if it is actually playing.
					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSame && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_PLAY_FRESH:

					// For the current track, playback is rewound to 0 and the cached size is set
					// to 0 when the cache service is bound; for any other track, only the cache
					// size is reset, which needs the cache service. The list is redrawn only when
					// one of these happened.
					boolean playFresh = false;

					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSame && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(index), 0);
							}
							playFresh = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(index), 0);
								playFresh = true;
							}
						}
						if (playFresh)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case CONTEXT_MENU_GROUP_ID_PLAY:
				case CONTEXT_MENU_GROUP_ID_RESUME:

					// Play and resume share one path: the row is made current and the service is
					// asked to play it.
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				default:
					// Unknown groups are passed to the superclass, which decides the return value;
					// every handled group returns true.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set up the broadcast manager for sending and receiving messages;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio101432_activity_title);

		// The music control bar is inflated from a stub; NO_ID as inflated id means the inflated
		// root keeps the id its own layout gives it, and a failed inflate hides the stub.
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
		// Buttons are looked up only if not already cached; updatePlayPauseButtons uses the same
		// lazy lookup on these fields.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Initialize the RecyclerView
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so RecyclerView can skip
		// re-measuring itself when items change.
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if (resourceIndex == -1)
		{
			resourceIndex = ThemeResolver.resolve(this);
		}

		boolean restoringTrackInfo;
		// Restores the info-dialog texts, the title text and the refresh flags; a restored pending
		// item counts as a track-info restore even if the info dialog itself was not yet showing.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActiveWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// Get the track to automatically play when the data is loaded.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsPlaylistRefresh = false;

		// Is the playlist currently being loaded or expanded?
		if (!Audio101432_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio101432_track_types,
					R.array.Audio101432_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Start the expand or load
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio101432/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio101432_track_files,
						R.array.Audio101432_track_titles,
						R.array.Audio101432_track_descriptions,
						R.array.Audio101432_track_types);
				// The built playlist gets the effective modes and this class's name as owner, so
				// stored preferences rather than resource defaults decide shuffle and repeat.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Flags are recomputed only on a fresh start; after recreation the values restored
				// from the bundle are kept.
				boolean refreshable = Playlist.isExpandable(this, R.array.Audio101432_track_types,
						R.array.Audio101432_track_files);
				playlistExpandable = refreshable;
				needRefreshAction = refreshable;
			}
			// An expansion already in progress restarts the refresh animation; before the options
			// menu exists this only records progressActiveWhenReady.
			if (Audio101432_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads if present
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		final ProgressDialog progressDialog;
		switch (dialogId)
		{
			case TRACK_INFO_PROGRESSDIALOG:

				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and removes the dialog so the
				// next request builds a fresh one; with no task running the cancel leaves the
				// state as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESSDIALOG);
						}
					}
				});
				break;

			case TRACK_INFO_DIALOG:

				// The inflated view is kept in trackInfoView so onPrepareDialog can fill its
				// fields and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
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
						}).create();

				break;

			default:

				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActiveWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The framework's result is returned: AppCompat records the menu only then.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Set up the ad
		LinearLayout adRoot = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adRoot);
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result marks items handled here; anything left unmarked, including both shuffle items,
		// is also passed to the superclass.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first because expansion replaces the list, and
				// refreshTrackList restores that position when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:

				// Prefers the service's now-playing text, followed by the uri for a remote item;
				// with no service track it describes the playlist's current item; with neither it
				// names the app. For example, a playing title T from remote uri U shares the
				// listening_to text for T, a space, then U.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track text is not shared as a title, so an idle service contributes
					// at most the remote uri.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeResolver.getAppName(this, resourceIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;

				break;

			case R.id.stop:

				if (audioService != null)
				{
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}
				result = true;

				break;
			default:
				break;
		}
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Each time the screen leaves the foreground, the scroll position, player state and
		// current index are written to the activity's preferences.
		saveListPosition();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == TRACK_INFO_DIALOG)
		{
			// The info fields are filled only while showingTrackInfo is set, which
			// onTrackInfoReady does before calling showDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known; an earlier scrollTo would be clamped by the still
							// empty content.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == TRACK_INFO_PROGRESSDIALOG)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams are fetched with Downloader unless their uri equals lastBadHtml, in
				// which case the empty metadata is shown at once without a download.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								onTrackInfoReady(item, info);
							}
						};
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						onTrackInfoReady(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					// Get information about the selected item.
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							onTrackInfoReady(item, info);
						}
					};
					// Assets are opened as file descriptors from the app's assets, prefixed with
					// the playlist's folder when one is set; folder music and uri a.mp3 open
					// music/a.mp3.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							// The asset lives in the playlist's folder, if it has one.
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + item.uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the spinner's removal is posted, so it happens after dialog
							// preparation has returned.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_PROGRESSDIALOG);
									}
								});
							}
						}
					}
					else
					{
						// Any other item is read from its uri by StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the spinner is removed once
				// preparation has returned.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Dismiss the progress dialog.
							removeDialog(TRACK_INFO_PROGRESSDIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the shuffle submenu item that matches the current mode.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu checkable = shuffleMenuItem.getSubMenu();
			if (checkable != null)
			{
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkableItem = checkable.findItem(id);
				if (checkableItem != null)
				{
					checkableItem.setChecked(true);
				}
			}
		}
		// Check the repeat submenu item that matches the current mode.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu checkable = repeatMenuItem.getSubMenu();
			if (checkable != null)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkableItem = checkable.findItem(id);
				if (checkableItem != null)
				{
					checkableItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Refresh the ads.
			AdLoader.refresh();

			PlaylistStatus status = Audio101432_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save tracking information
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActiveWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable); savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// If we haven't registered our audio service broadcast receiver, do it now.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// If we haven't registered our set ringtone broadcast receiver, do it now.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// If we haven't registered our playlist manager receiver, do it now.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio101432.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the order of the playlist before leaving
		if (playlistExpandable && !Audio101432_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancel any active cache refresh task.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbind the current audio service, if any.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister the audio service broadcast receiver.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister the set ringtone broadcast receiver.
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister the playlist manager broadcast receiver.
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next setTrackTitle and updatePlaybackUi look them up
		// again, and the refresh animation is stopped with the screen.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch)
	{
		// -1 means no toolbar color was found; the color is then neither stored nor applied to the
		// control bar, but the swatch is still passed on.
		if (toolbarColor != -1)
		{
			// Store the current toolbar color and apply it to the music controls.
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	void applyThemeColors(int baseColor)
	{
		// The accent is the given color, or for -1 the toolbar theme's text color, kept unchanged
		// when no theme resolves. The inactive color is the theme's secondary color derived from
		// the accent, or the accent itself without a theme. Transport buttons and time labels take
		// the accent; shuffle and repeat start inactive and are recolored per mode by their
		// indicator methods.
		if (baseColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = baseColor;
		}
		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarTheme),
					accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(accentColor);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it
		// reports true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private String describeTrack(AudioItem item)
	{
		// Builds the title, then a parenthesis with whichever of artist, album and year exist
		// joined by comma and space, then the uri for remote items; an untitled item uses its uri
		// alone. For example, title Song, artist A, no album and year 1999 gives Song (A, 1999).
		// The result is always wrapped in the listening_to string.
		String description = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				description = name;
				if (hasArtist || hasAlbum || hasYear)
				{
					description = description + " (";
					if (hasArtist)
					{
						description = description + artist;
						if (hasAlbum)
						{
							description = description + ", " + album;
						}
						if (hasYear)
						{
							description = description + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						description = description + album;
						if (hasYear)
						{
							description = description + ", " + year;
						}
					}
					else if (hasYear)
					{
						description = description + year;
					}
					description = description + ")";
				}
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + item.uri;
				}
			}
			else
			{
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	private void expandPlaylist()
	{
		// Gives the manager a playlist carrying only name, source, modes and owner, plus the
		// resource arrays to expand, asks for a save afterwards, and starts the refresh animation;
		// the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.EltaLio.Audio101432.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio101432_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio101432/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio101432_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio101432_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio101432_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio101432_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio101432_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private String getSoundTypeLabel(int soundType)
	{
		// Maps the three RingtoneManager types to their labels and throws for any other value, so
		// callers must pass one of those three.
		String label = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	private boolean hasNewHtml(String uri)
	{
		// True for any non-null uri other than lastBadHtml; a null uri counts as having nothing
		// new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean hasTelephony()
	{
		// Telephony is assumed when no TelephonyManager is returned; otherwise a phone type of
		// NONE means the device has no phone radio.
		boolean telephony = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephony;
	}

	private boolean isCacheFileAvailable(String path)
	{
		// Resolves the cached file name to a path through the cache service and checks that the
		// file exists; false without a bound cache service or a non-empty name.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds the same playlist, whatever its player state; most
		// service-driven UI updates and both receivers' actions are gated by it.
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// maxAgeMillis is forwarded to the manager as MAX_AGE_MILLISECS; callers pass a day or 0.
		// The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver start an expansion.
		Intent intent = new Intent("com.EltaLio.Audio101432.PlaylistManager.action.LOAD", null, this,
				Audio101432_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void onTrackInfoReady(final AudioItem item, final TrackMetadata info)
	{
		// The pending state is cleared at once, while the dialog work is posted to the main
		// handler so it runs on the main thread whichever thread delivered the result.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog.
					removeDialog(TRACK_INFO_PROGRESSDIALOG);

					// TrackMetadata.empty() is compared by identity, so a result is treated as empty
					// only when it is that exact instance.
					if (info != null && info != TrackMetadata.empty())
					{
						// Update the dialog text and display it.
						String eol = System.getProperty("line.separator");
						// With a song title, the dialog title is the item title, a blank line,
						// then the song title; for item Radio and song Tune that is Radio, two
						// line breaks, Tune. The status line reads online for a non-zero status,
						// then listeners, peak, max and bitrate follow, one per line.
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title);
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast =
								status + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty so their sections are hidden, and the
					// description comes from the playlist item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll starts at the top for a new result, and showingTrackInfo must be
					// set before showDialog because onPrepareDialog fills the fields only when it
					// is.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void playTrack(int askedIndex)
	{
		// The playlist cursor moves first, so the list reflects the choice even without a service;
		// the service is asked to play only when the adapter has an item at that index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(askedIndex);
		}

		// Change the track to be played by the audio service.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem(askedIndex) : null);
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", askedIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title from the
			// service's now-playing text; if not yet bound, the same play intent is used to bind.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void refreshTrackList()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, restores the
		// saved scroll position and, once a service is known, handles a pending auto-play or
		// refresh using the same stopped or paused-elsewhere rule as onServiceConnected.
		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio101432);
			trackList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no refresh pending there is nothing to start, and the flag is already
				// false.
				if (!needsPlaylistRefresh)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * Lower-cases the activity type and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// The saved preference wins whenever preferences are available, because getSavedRepeatMode
		// then supplies OFF as its default; the playlist, then the service, then OFF are consulted
		// only when it returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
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

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// Same precedence as the repeat mode: the saved preference first, with SEQUENTIAL as its
		// default, then the playlist, the service and finally SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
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

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			mode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;

	}

	private void restoreListPosition()
	{
		// Reads the activity's own preferences from getPreferences, a file separate from the one
		// holding the modes, and defaults to the top row.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null)
		{
			int scrollIndex = p.getInt("listIndex", 0);
			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (listLayoutManager != null)
		{
			// The first fully visible row is stored, or 0 when no row is fully visible and -1
			// comes back; commit writes synchronously before returning.
			int top = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1)
			{
				top = 0;
			}
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor editor = p.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", top);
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

	private void requestStoragePermission(int storagePermissionCode, final int trackIndex)
	{
		// Records the request, then asks for WRITE_EXTERNAL_STORAGE, first through an explanatory
		// dialog when the system suggests a rationale; if already granted, it sets the sound at
		// once and clears the pending pair. The asynchronous answer arrives in
		// onRequestPermissionsResult.
		pendingPermissionCode = storagePermissionCode;
		pendingTrackIndex = trackIndex;

		// Check if the write external storage permission has been granted.
		if (ContextCompat.checkSelfPermission(Audio101432.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio101432.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionCode is read when OK is pressed and
										// still holds the code stored at the start of this method.
										ActivityCompat.requestPermissions(Audio101432.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio101432.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					storagePermissionCode);
			}
		}
		else
		{
			switch (storagePermissionCode)
			{
				case PERMISSION_REQUEST_CODE_SET_RINGTONE:

					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:

					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:

					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int writeSettingsPermissionCode, final int trackIndex)
	{
		// Records the request and explains, then opens the system write-settings page for this
		// app; onActivityResult picks up the REQUEST_CHANGE_SETTINGS result. Negative, any other
		// button, or cancel clears the pending pair.
		pendingPermissionCode = writeSettingsPermissionCode;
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
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI scopes the settings page to this app's own
								// entry.
								intent.setData(Uri.parse("package:com.EltaLio"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void resetTimeBlink()
	{
		// Stops blinking and forces the time label visible, since the timer may have stopped on
		// its hidden phase.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through its static current-playlist slot rather than
		// the intent, so it must be set before the service handles SAVE.
		Intent intent = new Intent("com.EltaLio.Audio101432.PlaylistManager.action.SAVE", null, this,
				Audio101432_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio101432_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getActivityPreferences()
	{
		// Shared preference file for shuffle and repeat modes, separate from the activity's own
		// preferences used for the list position.
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setAsSound(final int position, final int soundType)
	{
		// Acts only with external storage mounted and a valid, non-live item; a ringtone also
		// needs telephony. The work is done by SetRingtoneService, given the item, the playlist's
		// folder and the sound type, and every other case shows a toast naming the reason.
		if (isExternalStorageMounted())
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						// Start the background service that installs the sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		// Applies the mode to service and playlist, redraws the indicator and persists it under
		// REPEAT_MODE, where it overrides both on later reads; a toast shows only for a non-empty
		// message, and menu callers pass null.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// Update the player indicator
		updateRepeatIndicator(mode);
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		// Turning shuffle on reshuffles the activity's playlist, and the service's playlist is
		// reshuffled only when it has no activity playlist to compare with or hasSameOrder reports
		// a different order; the mode is then persisted under PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = (mode);
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = (mode);
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(mode);
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Time and title views are looked up lazily and cached in fields; when none is found the
		// call does nothing.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when no view exists, so onSaveInstanceState can save it and
		// onCreate can reapply it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; callers tell OK from cancel by the which argument it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored; otherwise the single reused Toast is updated and
		// shown again.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view when the menu exists; otherwise records
		// progressActiveWhenReady so onCreateOptionsMenu starts it later.
		boolean waiting = true;
		if (refreshItem != null)
		{
			waiting = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressActiveWhenReady = waiting;
	}

	private void stopRefreshAnimation()
	{
		// Collapses the action view when the item exists and clears the deferred request either
		// way.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActiveWhenReady = false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist is not equal to the activity's, the new playlist
				// must be the same playlist as the service's or the service is left alone; the
				// current index is then carried over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is looked up in the new playlist, by item and then
					// by uri. If the service plays an item at index 4 that the reloaded list holds
					// at 2, the new index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied onto the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlaybackUi()
	{
		// Refreshes seek bar, times, title and play/pause buttons from the service when it holds
		// this playlist, and resets all of them to idle otherwise; nothing happens when the layout
		// has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no view is cached, no status exists or it
					// reads no_track, so an error already shown in the title is not overwritten on
					// every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String position = DEFAULT_ZERO_TIME;
					int p = audioService.getPosition();
					if (p != -1)
					{
						seekBar.setProgress(p);
						position = TimeFormatter.format(p);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(position);
					String duration = DEFAULT_ZERO_TIME;
					int durationMillis = audioService.getDuration();
					if (durationMillis != -1)
					{
						duration = TimeFormatter.format(durationMillis);
					}
					setTotalTime(duration);
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress loop, which ends by itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh; a user drag seeks only while the
				// service holds this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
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
							setCurrentTime(TimeFormatter.format(progress));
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
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime(DEFAULT_ZERO_TIME);
				setTotalTime(DEFAULT_ZERO_TIME);
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// One of play and pause is visible and the other gone; pause shows only when playing is
		// true and the service holds this playlist.
		boolean playMode = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playMode)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playMode)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
			// accent color; OFF and any other value use the plain icon in the inactive color.
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SHUFFLE only recolors the indicator, keeping its current drawable; other modes
			// restore the shuffle icon in the inactive color.
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not change these controls.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws when the state extra is absent or names no constant.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						// Preparing shows the pause button immediately and resets the time, before
						// the service reports Playing.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(DEFAULT_ZERO_TIME);
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(DEFAULT_ZERO_TIME);
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// On stop, the title is cleared only when it shows a real track, leaving
						// the no_track text in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so rows can reflect the new player
				// state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// A text change that arrives after the service stopped is shown blank, unless
					// the title already reads no_track.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// samePlaylist is computed before the playlist is replaced: it is true when the
				// service has no playlist or holds the old one, and only then does the service
				// receive the new instance.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio101432_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded playlist recorded, then the loaded
					// playlist is saved again.
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored playlist could be loaded, the playlist is expanded from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio101432_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops whether or not an expanded playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.EltaLio.Audio101432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.EltaLio.Audio101432.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING gets
					// a response, stopping the animation.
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

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with what the service plays, then reports whether anything changed so onPostExecute can
	 * redraw. It reads everything through the activity field, which must be set before execute;
	 * onStop cancels it.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio101432 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// stays false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean downloadAllowed = NetworkState.isStorageAvailable();
				boolean wifi = NetworkState.isWifi();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, currentItem is AudioItem.empty(),
					// so no item of this list counts as the current one.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean same = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, is unmarked; a record in DOWNLOADED state but
								// not yet marked is marked when its file exists and reset to NONE
								// otherwise.
								if (cacheItem.downloaded)
								{
									// Make sure the file still exists before reporting that it has been downloaded.
									if (!(downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										// Reset the cache state of the item.
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Start queued downloads once Wi-Fi is available.
								if (wifi && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !same))
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Indicate the status of what is currently playing
							if (samePlaylist && same)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled, with the same
					// file checks as above; no playback states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									if (downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (downloadAllowed && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										// Reset the cache state of the item.
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object value)
		{
			Boolean changed = (Boolean) value;
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
