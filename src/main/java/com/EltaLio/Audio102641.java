/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and plays audio through a bound AudioService instead of playing it itself.
 * onStart binds the service and registers local broadcast receivers. The service connection then
 * reconciles the activity's playlist with the service's and may auto-play a track. The receivers
 * update the seek bar, title, buttons and list rows as the service and the playlist manager report
 * changes. Expandable playlists are loaded, expanded and saved by starting
 * Audio102641_PlaylistManager, which hands its result back through a static current playlist and a
 * broadcast; shuffle and repeat modes persist in shared preferences and override the in-memory
 * values. onStop unbinds and unregisters what onStart set up, so the two must stay paired.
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
 * The activity is its own click listener for the control buttons, and its own row-click and
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
@SuppressWarnings({"deprecation", "StatementWithEmptyBody", "ConstantConditions"})
public class Audio102641 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// All state is initialised here rather than at the declarations, including the anonymous
	// connections and runnables that capture this activity; a value of -1 marks "not set" for the
	// theme id, the pending permission request, the pending row, the rotation and the auto-play
	// track.
	public Audio102641()
	{
		super();
		// -1 makes onCreate resolve the theme through ThemeResolver the first time it runs.
		themeId = -1;
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		primaryColor = 0xDFFFFFFF;
		indicatorColor = 0xDFFFFFFF;
		audioServiceBound = false;
		bindingInProgress = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		// Created while the activity is constructed, so it posts to the main looper; track-info
		// callbacks use it to touch dialogs from whichever thread reports.
		mainHandler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		// Runs on each (re)bind; it is the point where the activity and the service agree on one
		// playlist object and where deferred auto-play finally happens, because audioService is
		// null until then.
		audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className,
			                                     IBinder serviceBinder)
			{
				// The binder hands back the running service through serviceReference; every later
				// use of audioService depends on this assignment.
				audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
				audioServiceBound = true;

				// Refreshing the UI first makes the seek bar, times and title reflect the
				// service's current track before the playlists are reconciled below.
				updatePlaybackUi();

				// After a rebind (for example on return to the screen) a paused track on this
				// playlist restarts the blinking time display that signals pause.
				if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlayerState.Paused))
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}

				// Reconciliation needs both sides; if the activity's playlist has not been built
				// or loaded yet, the PlaylistManagerReceiver handles it later through
				// syncServicePlaylist.
				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service playlist counts as usable only when it exists and holds at least
					// one track; an empty one is replaced by the activity's playlist in the else
					// branch.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						// The service has a playlist with tracks in it
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							// It's the same playlist
							playlist = servicePlaylist;
							// Adopting the service's playlist must not trigger playback, so the
							// start position is reset and auto-play turned off.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							// The list rows are pointed at the service's playlist object so
							// highlighted rows follow the service's current index; the adapter may
							// still be null if the playlist was never shown.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);

						}
					}
					else
					{
						// The service does not have a playlist that we (the activity) can use. Give the
						// service the playlist the activity has.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
					// reset to -1 after the first attempt so it fires once.
					if (autoPlayTrack >= 0)
					{
						// Playback starts only when the service is stopped, or paused on a
						// different playlist, so a track already playing or paused from this list
						// is not restarted.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
							playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;

						refreshPending = false;

					}
					else if (refreshPending)
					{
						// With no requested track, a pending refresh plays from the first row.
						playTrackAt(0);
						refreshPending = false;
					}
				}

				// Both indicators are drawn from the getters, which prefer the saved preferences
				// over the playlist's fields.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the bound flag is cleared here; audioService keeps its reference until
				// onDestroy sets it to null.
				audioServiceBound = false;
			}
		};
		// Connection for the cache service, which tracks downloaded and streaming state per track
		// URI.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className,
			                                     IBinder serviceBinder)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
				cacheServiceBound = true;

				// The shared cache file name is selected first, and then mergeAndDelete is called
				// with this activity's own cache file name.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio102641_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				// The outstanding cache request is dropped along with the binding.
				cacheRequest = null;
			}
		};
		// Each tick applies the current blinkVisible value and then flips it: starting from false,
		// the first tick hides the time, the second shows it, and so on until stopBlinkingTime
		// forces it visible.
		blinkTimer = new BlinkTimer(
				new Runnable()
				{
					@Override
					public final void run()
					{
						if (currentTimeView != null)
						{
							// Nothing is toggled until the time view has been looked up by
							// setCurrentTime.
							currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
							blinkVisible = !blinkVisible;
						}
					}
				});
		// Progress loop: each run copies the service position into the seek bar and time label and
		// reposts itself one second later only while the service is playing, so pausing or
		// stopping ends the loop at its next run.
		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{

				if (audioService != null)
				{
					if (seekBar != null)
					{
						int dur;
						dur = audioService.getPosition();
						// A position of -1 means the service has none to report, so the label
						// falls back to "0:00".
						if (dur != -1)
						{
							seekBar.setProgress(dur);
							setCurrentTime(TimeFormatter.format(dur));
						}
						else
						{
							seekBar.setProgress(dur);
							setCurrentTime("0:00");
						}
						// Posting through seekBar ties the loop to that view; onStop sets seekBar
						// to null, so the next run does nothing and does not repost.
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	// File for the persisted shuffle and repeat modes; the list scroll index lives in
	// getPreferences instead, a separate per-activity file.
	private static final String PREFS_NAME = "com.EltaLio.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	// Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate,
	// covering the track-info dialog, the refresh animation and the status text.
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Actions of the ringtone service's broadcasts, registered for SetRingtoneReceiver in onStart.
	private static final String RINGTONE_SET = "com.EltaLio.SetRingtoneService.RINGTONE_SET";
	private static final String AUDIO_ERROR = "com.EltaLio.SetRingtoneService.ERROR";

	private static boolean initialState = true;
	// Shared by every instance of the activity; isParentReachable asks it whether the parent
	// screen can be reached.
	private static AndromoActivity.ParentReachability parentNavigation = new AndromoActivity.ParentReachability();

	// Resolved in onCreate and used to look up the app name for share text.
	int themeId;
	// Together with pendingTrackPosition, remembers which context-menu group (1 to 3) and row
	// asked to set a ringtone while a permission dialog or the system settings screen is open;
	// every outcome resets both to -1.
	private int permissionRequestCode;
	private int pendingTrackPosition;

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// Resolution order is saved preference, then the playlist's mode, then the service's, then
	// OFF.
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadSavedRepeatMode defaults to OFF whenever preferences exist, so the fallbacks below
		// only run when getPrefs returns null.
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	// Applies a repeat mode to the service and the playlist, redraws the indicator and persists
	// the choice so getRepeatMode returns it next time.
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				// commit writes synchronously, so a getRepeatMode call right after this method
				// already reads the new value.
				editor.commit();

			}
		}

		// Menu callers pass null to change the mode silently; the indicator button passes a
		// message so each tap is confirmed with a toast.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	// Same resolution order as getRepeatMode: saved preference, playlist, service, then
	// SEQUENTIAL.
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	// Applies a shuffle mode to the activity's playlist and the service's playlist, reshuffling on
	// SHUFFLE, then redraws the indicator and persists the mode.
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the activity's playlist; switching back to SEQUENTIAL
			// only changes the field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// When the service holds the same object as the activity, it was already shuffled above,
		// hasSameOrder then holds and it is not shuffled a second time.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Only reshuffle the service's playlist when its order differs from ours
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();

			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	// One Toast is created lazily with empty text and reused, with setText replacing the message
	// on each call.
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// A null or empty message never creates the toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int toolbarColor;
	private PlayerType playerType;
	// Last text shown as the track title; setTrackTitle records it even when the view is missing,
	// and it is saved in the instance state.
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	// audioServiceBound and bindingInProgress together keep onStart from binding twice; onStop
	// clears both after unbinding.
	private boolean audioServiceBound;
	private boolean bindingInProgress;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;

	// primaryColor tints active controls, indicatorColor tints the shuffle and repeat indicators
	// when inactive; both are set by applyToolbarColors.
	private int primaryColor;
	private int indicatorColor;

	// Feature switches fixed in the constructor; they decide which context-menu entries
	// onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareActionEnabled;

	private Toast toast;

	private BlinkTimer blinkTimer;
	private boolean blinkVisible;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Final and set once in the constructor, so posted runnables can always reach it.
	private final Handler mainHandler;

	// Row index to play once the service and playlist are both ready; consumed by whichever of
	// onServiceConnected or refreshPlaylistAdapter gets there first.
	private int autoPlayTrack;
	private int lastRotation;

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressUpdater;

	// UI
	private View trackInfoView;
	// Track-info dialog content is kept in fields so onPrepareDialog can fill the dialog and
	// onSaveInstanceState can carry it across recreation.
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private MenuItem refreshMenuItem;

	// Data
	AudioItem trackInfoItem;
	// trackInfoItem is the track whose info is being fetched and trackInfoTask the fetch in
	// progress; both are non-null only while progress dialog 3 is waiting, and showTrackInfo
	// clears them.
	TrackInfoTask trackInfoTask;
	// Last live-stream URI whose info download failed; isNewBadHtml returns false for it, so the
	// next request for that stream shows empty metadata without a download. Volatile because the
	// downloader's error callback writes it.
	volatile String lastBadHtml;
	private Playlist playlist;
	// True when Playlist.isExpandable accepts the resource track arrays; the playlist then goes
	// through the playlist manager's load, expand and save services instead of being built
	// directly.
	private boolean playlistIsExpandable;
	// Set to false in onCreate; onServiceConnected and refreshPlaylistAdapter clear it after
	// acting on it.
	private boolean refreshPending;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	// Set when the refresh animation was requested before the menu item existed;
	// onCreateOptionsMenu starts the animation and stopRefreshAnimation clears it.
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	// True from onRetainCustomNonConfigurationInstance until the next onPause.
	private boolean retainingInstance;
	// Cleared when the cache service disconnects.
	private CacheRequest cacheRequest;

	// Runs each time the options menu is shown, so the checked shuffle and repeat entries track
	// the current modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem checkedItem;
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				switch (mode)
				{
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					default:
						id = R.id.shuffle_mode_on;
						break;
				}
				checkedItem = submenu.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem checkedItem;
				int id;
				// ONE_TRACK and ALL_TRACKS have their own entries; any other mode checks "off".
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				checkedItem = submenu.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		// The base class prepares the rest of the menu after the checks are set.
		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Parent activity class names come from a string-array resource.
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// Delegates to the shared static helper with the "material" style name.
	@Override
	protected boolean isParentReachable()
	{
		return parentNavigation.isReachable(this, "material");
	}

	// Ringtone copies need external storage; setAsRingtone checks this first.
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True only for a non-null URI that differs from lastBadHtml: with lastBadHtml "s", "s" gives
	// false and "t" gives true; a null URI gives false.
	private boolean isNewBadHtml(String originalUri)
	{
		return ((originalUri != null) && (!originalUri.equals(lastBadHtml)));
	}

	// Inflates the options menu, then removes or restyles share and refresh according to the
	// feature flags before the base class adds its items.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareActionEnabled the share item is always shown in the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			// Get the MenuItem for the action item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored so
		// the refresh animation can expand and collapse its action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation requested during onCreate, before this menu existed, is started now.
			if (progressWhenReady)
				startRefreshAnimation();

		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	// Derives the control colours from a title colour and tints the play, pause, previous, next,
	// time and indicator views; the parameter shadows the field, which is only written as
	// this.indicatorColor.
	private void applyToolbarColors(int indicatorColor)
	{
		// -1 means no colour was supplied, as in the onCreate call: the text colour of the toolbar
		// theme is used; when that theme resolves to 0, primaryColor keeps its previous value.
		if (indicatorColor == -1)
		{
			int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0)
			{
				indicatorColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, currentTheme));
				primaryColor = indicatorColor;
			}

		}
		else
		{
			primaryColor = indicatorColor;
		}

		// The indicator colour starts equal to the primary one and is replaced by a secondary
		// colour derived from the toolbar theme when that theme resolves.
		this.indicatorColor = primaryColor;
		int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0)
		{
			// getSecondaryColor receives both the themed context and primaryColor.
			this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, currentTheme), primaryColor);
		}

		ImageView button;

		// Play, pause, previous and next are tinted with primaryColor; SRC_IN keeps each icon's
		// shape and replaces its colour.
		button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// The indicators start in indicatorColor; updateShuffleIndicator and updateRepeatIndicator
		// recolour them per mode later.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102641_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// The scroll position is saved on each pause, so restoreScrollPosition can reopen the list at
	// the same row.
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		// A retained-instance flag set by a configuration change lasts only until this pause.
		retainingInstance = false;
	}

	// Saves the track-info dialog state, the refresh state, the expandable flag and the status
	// text so onCreate can restore them.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);

		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no scroll key is written and onCreate restores it as 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}

		}

		// The text fields are written even when null; getString then returns null for them on
		// restore.
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	// Marks that the activity is being recreated for a configuration change; the base class still
	// supplies the returned object.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// On return to a stopped activity, an expandable playlist is brought up to date from the
	// playlist manager's status.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// AdLoader.reset is called only for expandable playlists.
		if (playlistIsExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio102641_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				// An expanded playlist triggers a new expansion; returning here skips the load.
				return;
			}
			// A saved playlist is reloaded with a maximum age of 86400000 ms, one day; other
			// statuses leave the list unchanged.
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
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

	// Cancels the track-info fetch and drops references before the base class tears down; stopping
	// the blink timer ends the visibility toggling on the time view.
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// blinkTimer is created in the constructor, so it is non-null here.
		blinkTimer.stop();
		super.onDestroy();
	}

	// Saves the playlist if needed, then releases what onStart acquired: the cache task, the
	// service binding and the three receivers, each nulled so the next onStart recreates it.
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistIsExpandable)
		{
			// The save is skipped while the manager reports it is already saving or expanding.
			if (!Audio102641_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;

		}
		// Both flags are cleared so the next onStart binds again.
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingInProgress = false;

		}
		// broadcastManager is set in onCreate, which always runs before the first onStop.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;

		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;

		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;

		}

		// Nulling the cached views makes later setters look them up again; a null seekBar also
		// stops the progress loop.
		trackTitleView = null;

		seekBar = null;

		// Besides collapsing the refresh item, this clears progressWhenReady so a restarted menu
		// does not resume the animation.
		stopRefreshAnimation();

	}

	// Colours the controls once the toolbar colour swatch is known.
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor)
	{
		// -1 means no toolbar colour, so the controls' background is left unchanged.
		if (rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// The title colour becomes the control colour; -1 here makes applyToolbarColors use the
		// toolbar theme.
		applyToolbarColors(titleColor);
	}

	// Binds the audio service and registers the service, ringtone and playlist-manager receivers,
	// each only if not already present.
	@Override
	public void onStart()
	{
		super.onStart();

		// playerType is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// While a bind is pending or held, no second bind is started; onServiceConnected completes
		// the setup.
		if ((!audioServiceBound) && (!bindingInProgress))
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The service announces state, now-playing text, position, track changes and errors; these
		// are local broadcasts, so only senders in this process reach the receiver.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);

		}
		// Receiver for the ringtone service's success and error broadcasts.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);

		}
		// Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
		// broadcasts.
		if (playlistReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);

		}

		// Until the connection completes, audioService may be null and the controls show the "no
		// track" state.
		updatePlaybackUi();

	}

	// Builds the controls and list, restores saved state, then either asks the playlist manager to
	// load an expandable playlist or builds a fixed playlist from resource arrays.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean getTrackInfo = false;
		ViewStub stub;

		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102641_activity_title);

		// The music controls are inflated into a ViewStub; a failed inflation hides the stub.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout declares, rather than overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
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

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The recycler view is used without a null check, so audio_main must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 set in the constructor means the theme has not been resolved yet.
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		Bundle savedState = savedInstanceState;

		// savedInstanceState is non-null only on recreation.
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
			// getTrackInfo is true when the info dialog was open or a fetch was pending; it forces
			// a fresh load of an expandable playlist below.
			getTrackInfo = showingTrackInfo;
			lastBadHtml = savedState.getString(LAST_BAD7_HTML);
			trackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
			// A pending fetch item means dialog 3 was waiting when the activity was destroyed.
			if (trackInfoItem != null)
				getTrackInfo = true;
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(STATUS_TEXT);
			// The restored status text is put back on the title view at once.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);

		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 is the default when the intent does not request auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// No refresh is pending at creation; the bindings and loads below decide playback.
		refreshPending = false;

		// When the manager is already loading or expanding, its broadcast delivers the playlist,
		// so no new request is made.
		if (!Audio102641_PlaylistManager.isLoadingOrExpanding(this))
		{
			Playlist.PlaylistBuilder builder;
			// Decided from the track type and track file arrays.
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio102641_track_types, R.array.Audio102641_track_files);
			if (playlistIsExpandable)
			{
				// Expandable playlists always get the refresh menu item.
				needRefreshAction = true;
				// A day, unless track info was being shown
				long maxAge = (showingTrackInfo || getTrackInfo) ? 0L : 86400000L;
				// maxAge 0 is used when track info was showing or pending, 86400000 (one day)
				// otherwise.
				loadPlaylist(maxAge);
			}
			else
			{
				// A fixed playlist is built from resource arrays with the saved modes and this
				// class as owner, then shown at once.
				builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102641/playlist_88";
				builder = builder.fromResources(this,
						R.array.Audio102641_track_files,
						R.array.Audio102641_track_titles,
						R.array.Audio102641_track_descriptions,
						R.array.Audio102641_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the getters, so saved preferences win.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();

				playlist = builder.build();

				// Creates the adapter and may start auto-play if the service is already bound.
				refreshPlaylistAdapter();
			}

		}
		else
		{
			// Without saved state the flags are recomputed; with saved state they keep the
			// restored values.
			if (savedState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio102641_track_types, R.array.Audio102641_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// refreshMenuItem is still null here, so the request is stored in progressWhenReady
			// and onCreateOptionsMenu starts the animation.
			if (Audio102641_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad, if applicable.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
		// supplies a colour.
		applyToolbarColors(-1);

	}

	// Maps a RingtoneManager type to its display label for messages; types other than ringtone,
	// notification and alarm throw.
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			// Callers only pass the three RingtoneManager constants, so this branch is reached
			// only by other values.
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));

		}

		return getString(resId);
	}

	// From API 23 (M) writing system settings needs the user's grant, checked with
	// Settings.System.canWrite; earlier versions always allow it.
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			// Below M no runtime check exists, so the result is true.
			result = true;
		}

		return result;
	}

	// True when the device reports any phone type other than none.
	private boolean hasCellularPhone()
	{
		boolean result;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			// Without a TelephonyManager the device is treated as having a phone.
			result = true;
		}

		return result;
	}

	// Validates the request in order (storage mounted, playlist present, valid row, not a live
	// stream, phone present for ringtones) and shows a long toast at the first failure; only then
	// is SetRingtoneService started.
	private void setAsRingtone(int positionAtShowMenu, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		}
		else
		{
			if (playlist != null)
			{
				// An out-of-range row yields null and the "could not get selected item" message.
				AudioItem item = playlist.isValidIndex(positionAtShowMenu) ?
						playlist.getItem(positionAtShowMenu) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

					}
					else
					{
						// Only the ringtone type requires a phone; notification and alarm sounds
						// can be set without one.
						if ((!hasCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						}
						else
						{
							// The service receives the item, the playlist folder and the ringtone
							// type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);

						}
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
	}

	// Resumes the ringtone request after the storage permission dialog; a denial does nothing, and
	// in every case the pending code and row are cleared afterwards.
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 match the context-menu group ids for ringtone, notification and
		// alarm. pendingTrackPosition holds the row position saved by requestRingtoneSet.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// Reached after every case, including the default one passed to the base class.
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	// Stores the request, then sets the sound at once when storage permission is granted, or asks
	// for it (with an explanation dialog first when the system says one is due);
	// onRequestPermissionsResult finishes the asynchronous path.
	private void requestRingtoneSet(int requestCode, int positionAtShowMenu)
	{
		permissionRequestCode = requestCode;
		pendingTrackPosition = positionAtShowMenu;

		// WRITE_EXTERNAL_STORAGE is the permission checked and requested.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The explanation dialog comes before the system prompt only when
			// shouldShowRequestPermissionRationale is true.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, so the answer reaches the matching
								// case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio102641.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);

			}
			else
			{
				// No explanation needed: the system prompt is shown directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already held: the code 1, 2 or 3 maps to ringtone, notification or alarm,
			// and the pending state is cleared at once.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(positionAtShowMenu, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(positionAtShowMenu, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(positionAtShowMenu, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackPosition = -1;

		}
	}

	// Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returning from the system's write settings screen
		if (requestCode == 50)
		{
			// canWriteSettings is checked again on return, not the result code.
			if (canWriteSettings())
			{
				// Granted: the stored request continues into the storage permission step; denied:
				// it is dropped.
				if ((permissionRequestCode != -1) && (pendingTrackPosition != -1))
					requestRingtoneSet(permissionRequestCode, pendingTrackPosition);

			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackPosition = -1;

			}
		}
		// The base class sees every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Handles the row context menu: the item id carries the row position (see
	// onCreateItemContextMenu) and the group id selects the action; unknown groups and position -1
	// go to the base class.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		// onCreateItemContextMenu uses the row position as the item id.
		int position = item.getItemId();
		if (position != -1)
		{
			// Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12 download (with and
			// without auto-play), 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
			// rewinds and 19 deletes the cached file.
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// With write access the storage permission step follows; otherwise the
						// user is first sent to the system write-settings screen.
						if (canWriteSettings())
							requestRingtoneSet(1, position);
						else
							requestWriteSettingsPermission(1, position);

					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestRingtoneSet(2, position);
						else
							requestWriteSettingsPermission(2, position);

					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestRingtoneSet(3, position);
						else
							requestWriteSettingsPermission(3, position);

					}
					break;
				// Sharing sends plain text built by describeItem through an ACTION_SEND intent.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// describeItem wraps even an empty description in the listening_to
								// string.
								String message = describeItem(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);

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
							startActivity(intent);

					}
					break;
				// Storing the item first lets onPrepareDialog for dialog 3 know which track to
				// fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							// Dialog 3 is the progress dialog; preparing it starts the info fetch.
							showDialog(3);

						}
					}
					break;
				// Download then play: builds a PendingIntent that plays this row when the download
				// completes and hands it to the cache service, either bound or started by intent.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()))
						{
							if (!audioItem.type.isLiveStream())
							{
								// Request codes from IdGenerator.next() keep each PendingIntent
								// distinct instead of replacing an earlier one with the same code.
								int destCode = IdGenerator.next();

								PendingIntent pendingIntent;
								String title = audioItem.title;
								// The play intent carries the row, player type, playlist id,
								// manager prefix and title so the service can play the track
								// without this activity.
								Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
								String prefix = Audio102641_PlaylistManager.getPrefix();
								playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
								if ((title != null) && (!title.isEmpty()))
									playIntent.putExtra("com.EltaLio.extra.TITLE", title);

								// A nested PendingIntent that loads the saved playlist JSON goes
								// along so the service can rebuild the playlist first.
								Intent intent = Audio102641_PlaylistManager.createLoadIntent(this, "Audio102641_playlist.json");
								// The flags argument is 0.
								pendingIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
								playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
								pendingIntent = PendingIntent.getService(this, destCode, playIntent, 0);

								if (pendingIntent != null)
								{
									// Bound service: called directly; otherwise a DOWNLOAD intent
									// with AUTOPLAY true starts the service.
									if (cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true, pendingIntent);

									}
									else
									{
										// Started on the application context with the source URI,
										// the auto-play flag and the play PendingIntent.
										intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
										intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);

									}
									getEventTag();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

								}
							}
						}
					}
					break;
				// Plain download: same checks as group 11, with AUTOPLAY false and no play intent.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable()))
						{
							if (!audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
									startService(intent);

								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);

							}
						}
					}
					break;
				// Both groups play the row through playTrackAt.
				case 14:
				case 15:
				{
					playTrackAt(position);
					getEventTag();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause acts only when the service is on this playlist and this row is its current
				// track.
				case 16:
					if (audioService != null)
					{
						boolean playingCurrentTrack = false;
						if (playlist != null)
						{
							// isSamePlaylist compares the activity's playlist with the service's
							// before the row check.
							if (playlist.isSamePlaylist(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(position))
									playingCurrentTrack = true;
							}
						}
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							// The pause action is sent as a service intent rather than a direct
							// call.
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);

						}
					}
					break;
				case 17:
					if (audioService != null)
					{
						boolean playingCurrentTrack = false;
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(position))
									playingCurrentTrack = true;
							}
						}
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);

						}
					}
					break;
				// Rewind resets the playback position to 0 in the service (when this row is
				// current) and in the cache service (when bound).
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean playingCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
								playingCurrentTrack = true;
						}
						if (playingCurrentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

						}
						// The cache record is reset by URI whether or not the row is playing.
						if (cacheService != null)
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);

						// The list is redrawn only when something was reset.
						if ((playingCurrentTrack) || (cacheService != null))
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();

						}
					}
					break;
				// Deleting the cached file goes to the bound service, or to a DELETE intent when
				// unbound.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								startService(intent);

							}
						}
					}
					break;
				// Unknown group ids return the base class's answer directly, skipping result =
				// true.
				default:
					result = super.onContextItemSelected(item);
					return result;
			}
			// Every known group counts as handled, even when its checks let nothing happen.
			result = true;
		}
		else
		{
			// Items without a row position belong to the base class.
			result = super.onContextItemSelected(item);

		}
		return result;
	}

	// Stores the request and asks the user to open the system write-settings screen; cancelling at
	// any point clears the pending state.
	private void requestWriteSettingsPermission(int requestCode, int positionAtShowMenu)
	{
		permissionRequestCode = requestCode;
		pendingTrackPosition = positionAtShowMenu;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// ACTION_MANAGE_WRITE_SETTINGS opens the screen for the package named in
						// the URI.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						// Request code 50 routes the return to onActivityResult.
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);

	}

	// Handles the options menu; the final line calls the base class only when result is false.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		Intent intent;
		String message;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId())
		{
			// Saving the scroll first lets the expanded list reopen at the same row.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// Shuffle items return false, so the base class also sees them.
				result = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one they fall through to the base class.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			// Always shows the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Share text, in order of preference: the service's now-playing text plus the URI of a
			// remote item, then a description of the playlist's current item, then the app name.
			// For now-playing "Song" on remote URI u, the text is listening_to("Song") followed by
			// " u".
			case R.id.share:
				message = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackTitle = audioService.getNowPlayingText();
					// The "no track" placeholder is not shared as a title.
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						message = getString(R.string.listening_to, trackTitle);

					}
					AudioItem audioItem = audioService.getCurrentItem();
					// Only remote items add their URI to the text.
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;

					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeItem(audioItem);
				}

				// Nothing usable found: the message names the app instead.
				if (message.length() == 0)
					message = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);

				result = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				result = true;
				break;
			default:
				result = false;
				break;
		}

		// Handled items return true without calling the base class.
		return result || super.onOptionsItemSelected(item);
	}

	// True only when both the service and the playlist exist and the service holds the same
	// playlist, as decided by isSamePlaylist.
	private boolean isPlayingThisPlaylist()
	{
		boolean result;

		result = ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())));

		return result;
	}

	// Builds "title (artist, album, year)" leaving out empty parts, appends the URI for remote
	// items, and wraps the result in the listening_to string; a null item or one without title or
	// URI gives listening_to with an empty string.
	private String describeItem(AudioItem audioItem)
	{
		String result;
		String details = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// For title "T" with artist "A" and year "Y" but no album, the text becomes "T (A,
				// Y)"; with none of the three it stays "T".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += (", " + album);
							if (hasYear)
								title += (", " + year);

						}
						else if (hasYear)
						{
							title += (", " + year);

						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += (", " + year);

					}
					else if (hasYear)
					{
						title += year;

					}
					title += ")";

				}
				details = title;
				// A remote item adds a space and its URI, for example "T (A, Y) u".
				if (audioItem.isRemote())
				{
					if (details.length() > 0)
						details += " ";
					details += audioItem.uri;

				}
			}
			else
			{
				// Without a title, the URI alone describes the item.
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					details = audioItem.uri;

				}
			}
		}

		// The resource string formats the details, so the result is non-empty whenever that string
		// is.
		result = getString(R.string.listening_to, details);
		return result;
	}

	// Both buttons use the same listener, which tells them apart by the `which` argument; back or
	// outside taps reach the cancel listener.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Always returns "audio_event".
	private static String getEventTag()
	{
		String result;
		result = "Audio".toLowerCase() + "_event";
		return result;
	}

	// Makes a row current, hands the activity's playlist to the service and starts it playing that
	// row; it needs the adapter to hold the row and the service to be set.
	private void playTrackAt(int position)
	{

		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The adapter is read first, so before refreshPlaylistAdapter has run nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ?
				adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null))
		{
			// The service always gets the activity's playlist, replacing any other one it held.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
			startService(playIntent);

			// With the title view nulled, updatePlaybackUi replaces the title with the service's
			// now-playing text.
			trackTitleView = null;

			// Not bound: binding with the play intent lets onServiceConnected refresh the UI;
			// bound: refresh now.
			if (!audioServiceBound)
			{
				bindingInProgress = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	// Collapsing the refresh item's action view ends the animation.
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	// Expanding the refresh item's action view shows progress; with no menu item yet the request
	// is stored so onCreateOptionsMenu can start it.
	private void startRefreshAnimation()
	{
		boolean startWhenReady = false;

		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		else
			startWhenReady = true;

		progressWhenReady = startWhenReady;
	}

	// Asks the playlist manager to expand the playlist from the resource arrays, save the result
	// and broadcast PLAYLIST_EXPANDED; the refresh animation runs until that or an ERROR_EXPANDING
	// broadcast.
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102641.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio102641_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102641/playlist_88";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		// The manager receives a fresh, empty playlist carrying name, source, modes and owner,
		// which it fills from the arrays.
		Audio102641_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102641_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102641_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102641_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102641_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102641_playlist.json");
		// SAVE_AFTER_EXPANDING is set, so the expanded playlist is saved to the same file.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Started after the request so the progress shows at once.
		startRefreshAnimation();
	}

	// Each of these setters looks its view up once and keeps it, and does nothing while the view
	// is missing.
	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);

	}

	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);

	}

	// statusText is updated before the view lookup, so the text survives in the saved state even
	// without a view.
	private void setTrackTitle(String value)
	{
		// updatePlaybackUi and the receivers compare statusText with the "no track" placeholder.
		statusText = value;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);

	}

	// Saves the current playlist to Audio102641_playlist.json through the playlist manager.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102641.PlaylistManager.action.SAVE",
				null, this, Audio102641_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102641_playlist.json");
		// The playlist travels through the manager's static field, so it is set before the service
		// starts.
		Audio102641_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Asks the manager to load Audio102641_playlist.json, passing maxAge in milliseconds; the
	// result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.EltaLio.Audio102641.PlaylistManager.action.LOAD",
				null, this, Audio102641_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102641_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Brings the seek bar, times, title and play/pause buttons in line with the service, or resets
	// them when the service is not on this playlist.
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only a service on this playlist enables seeking; otherwise the controls show the
			// idle state.
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service when no title view is cached yet, no
					// text was set, or the text is still "no track".
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());

					String currentTime;
					int position;
					position = audioService.getPosition();
					// -1 means no position yet; the bar and label start at zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					setTotalTime(totalTime);

					// Playing starts the one-second progress loop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is attached each time the controls are enabled.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser)
					{
						// Displays the time components.
						if ((fromUser) && (audioService != null))
						{
							// User drags seek the service only while it plays this playlist; the
							// label still follows the thumb.
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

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
				// The buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: seeking disabled, times zeroed, the "no track" title, blinking
				// stopped and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinkingTime();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Pause is visible and play hidden only when playing is true and the service is on this
	// playlist; otherwise the reverse.
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (thisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (thisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);

		}
	}

	// True when a bound cache service maps the non-empty file name to a path that exists on disk.
	private boolean isCached(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Gives the service the new playlist, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing changes; a null service playlist skips to
		// handing over the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			// The service's own playlist decides whether its current track must be carried over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers have already set the playlist field to newPlaylist; when the service's
				// playlist is not equal to it, the current track is carried over below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing an unrelated playlist keeps it; the method returns without
					// handing over the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only when the item there is the service's
					// current item.
					int position = servicePlaylist.getCurrentIndex();
					if ((position == -1)
							|| (!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Otherwise the current item is looked up in the new playlist, first
							// as an item and then by URI: if the service's index is 3 but its
							// current track X sits at 5 in the new list, position becomes 5.
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
								position = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							position = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The new playlist takes over the service's player state.
				newPlaylist.playerState = audioService.getState();
			}
			// The start position is reset so the service does not resume from an old offset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Fills the info-dialog fields from the item and its metadata and shows dialog 2 in place of
	// progress dialog 3; it is called from fetch callbacks, so the UI work is posted to the main
	// handler.
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{

		// Clearing the task and item marks the fetch as finished.
		trackInfoTask = null;
		trackInfoItem = null;

		Handler handler = mainHandler;
		if (handler != null)
		{
			// Dialog calls must run on the UI thread, so the work is posted.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, so a later showDialog(3) creates a new one.
					removeDialog(3);

					// No or empty metadata: only the item title and no stream section.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The platform line separator builds the multi-line text.
						String newLine = System.getProperty("line.separator");
						String description = metadata.getSongTitle();
						// A non-empty song title is appended under the item title after a blank
						// line; otherwise the item title stands alone.
						trackInfoTitle = (description.length() > 0) ?
								(item.title +
										newLine + newLine + description) :
								(item.title);
						// The stream section lists status (status 0 means offline), current and
						// unique listeners, peak and maximum listeners and bitrate, one per line.
						description = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += newLine;
						description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						description += newLine;
						description += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						description += newLine;
						description += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						description += newLine;
						description += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = description;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is filled from these fields in onPrepareDialog.
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Creates the two managed dialogs: 2 shows track info, 3 is the indeterminate progress shown
	// while info is fetched.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;

		switch (id)
		{
			// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its text and scroll views.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				result = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both mark the dialog closed so a recreated
								// activity does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Progress dialog shown while the info task runs.
			case 3:
				ProgressDialog dlg_progress = new ProgressDialog(this);
				result = dlg_progress;
				dlg_progress.setMessage(getString(R.string.getting_track_info));
				dlg_progress.setIndeterminate(true);
				dlg_progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, drops the item and removes the dialog;
						// without a running task it does nothing.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the dialog discards it, so the next request creates a new
							// one.
							removeDialog(3);

						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	// Fills dialog 2 from the stored fields, and for dialog 3 starts the info fetch for
	// trackInfoItem.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// The dialog is filled only while showingTrackInfo is set and the view exists.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView textView;
					View headerView;
					View lineView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty title shows the "track has no title" text instead.
					if (textView != null)
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));

					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream, description) shows heading, rule
					// and text only when its value is non-empty, and hides all three otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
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
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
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
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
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
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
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
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is applied in a posted runnable so it
								// runs after the new text is laid out.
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
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);

					}
				}
				break;
			// Starts the fetch suited to the item: none, a stream-info download for live streams,
			// an asset read, or a stream read.
			case 3:
				final AudioItem item = trackInfoItem;
				// With no item there is nothing to fetch; the dialog is removed in a posted
				// runnable.
				if (item == null)
				{
					if (mainHandler != null)
					{
						// Posted instead of called directly.
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				else if (item.type.isLiveStream())
				{
					// A stream whose last download failed is not downloaded again.
					if (!isNewBadHtml(item.uri))
					{
						// Showing empty metadata right away replaces the progress dialog.
						showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{
						// The item is stored again because showTrackInfo clears it when the fetch
						// ends.
						trackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo metadata)
							{
								showTrackInfo(item,
										(metadata != null) ?
												metadata :
												TrackMetadata.empty());
							}

							@Override
							public void onError(String originalUri, int code)
							{
								// The failing URI is recorded so isNewBadHtml returns false for it
								// next time.
								lastBadHtml = originalUri;
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						// The downloader becomes trackInfoTask so cancelling dialog 3 cancels it.
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					}
				}
				else
				{
					trackInfoItem = item;
					final TrackInfoListener listener = new TrackInfoListener()
					{

						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							showTrackInfo(item,
									(metadata != null) ?
											metadata :
											TrackMetadata.empty());

						}
					};
					// Assets are read through an AssetFileDescriptor; other items are read through
					// StreamInfoTask from their URI.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String assetName = item.uri;
							String path = (playlist != null) ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: item "a.mp3" in folder
							// "music" opens "music/a.mp3".
							if ((path != null) && (!"".equals(path)))
								assetName = path + "/" + assetName;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On failure the fetch state is cleared and the progress dialog
							// removed, so no dialog stays waiting.
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// The task is stored before execute so a cancel can reach it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;
			default:
				break;
		}
	}

	// Dispatches the control buttons by view id.
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the activity's playlist to the service and plays its current row, or row 0
		// without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is passed even when null.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// A playlist whose getCurrentIndex is -1 sends -1 as the track index.
				int playlistIndex = 0;
				if (playlist != null)
					playlistIndex = playlist.getCurrentIndex();
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventTag();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// The service moves tracks only when it plays this playlist; otherwise only the list's
			// current row moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Only the playlist's current row changes; nothing starts playing.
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
			{
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			}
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}

		}
	}

	// SHUFFLE tints the button primaryColor; every other mode restores the shuffle icon in
	// indicatorColor.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button;
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{

			// The SHUFFLE branch keeps the current icon and changes only the tint.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in primaryColor
	// and ALL_TRACKS the repeat icon in primaryColor.
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int highlightColor;
			// Each known mode picks a colour and icon and falls through to the shared tint at the
			// end of the method.
			switch (mode)
			{
				case OFF:
					highlightColor = indicatorColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					highlightColor = primaryColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					highlightColor = primaryColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					// Unknown modes set their own tint and skip the shared one.
					return;
			}
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Returns null only when getPrefs gives null; an unsaved mode reads as OFF.
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// setRepeatMode stores mode.name(), so valueOf gets back a constant name.
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);

		}

		return result;
	}

	// Same as loadSavedRepeatMode, defaulting to SEQUENTIAL.
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);

		}

		return result;
	}

	// After the base class's delayed ad load, the content ad is loaded into contentAdLayout.
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	// Row tap from the adapter: plays that row.
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrackAt(position);

		getEventTag();
		getActivityTitleForAnalytics();
	}

	// Builds a row's context menu: each item's id is the row position and its group id the action
	// later read by onContextItemSelected.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int positionAtShowMenu)
	{

		if ((playlist != null) && (playlist.isValidIndex(positionAtShowMenu)))
		{
			AudioItem audioItem = playlist.getItem(positionAtShowMenu);
			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				// Track info is offered only when the row holds an item.
				menu.add(6, positionAtShowMenu, 0, R.string.audio_context_menu_track_info);

			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			}

			// The ringtone entry also needs a phone; notification and alarm entries do not.
			if ((ringtoneEnabled) && (hasCellularPhone()))
				menu.add(1, positionAtShowMenu, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, positionAtShowMenu, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, positionAtShowMenu, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, positionAtShowMenu, 0, R.string.audio_context_menu_share);

		}
	}

	// Background pass that reconciles each playlist track's cache record with the files on disk,
	// the network and the service's playback, and redraws the list when anything changed.
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Read on every step, so it must be set before execute.
		 */
		Audio102641 activity;

		/**
		 * Returns a Boolean telling whether any cache record was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] emptyParams)
		{
			boolean modified = false;

			// Without a playlist or a bound cache service the task changes nothing.
			if ((activity.playlist != null)
					&& (activity.cacheService != null))
			{
				boolean hasNetwork = NetworkState.isConnected();
				boolean wifiIsConnected = NetworkState.isWifi();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// which the tracks compare against.
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingThisPlaylist) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalTracks = activity.playlist.size();
					// The loop checks isCancelled before each track, so cancel in onStop stops it
					// between tracks.
					for (int i = 0; (i < totalTracks) && (!isCancelled()); i++)
					{
						AudioItem playlistTrack = activity.playlist.getItem(i);
						if (playlistTrack != null)
						{
							String uri = playlistTrack.uri;
							boolean isPlayingThisItem = playlistTrack.matches(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A track marked downloaded loses the mark when offline or when
								// its file is missing.
								if (cacheItem.downloaded)
								{
									// Example: with no network, a downloaded record is unmarked
									// even if its file exists.
									if ((!hasNetwork) || (!activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag gets the flag back when
									// online with the file present, and drops to NONE otherwise.
									if ((hasNetwork) && (activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// The state read here is the one taken from getItem before the
								// updates above.
								CacheItem.CacheState newState = cacheItem.state;
								// Queued tracks start downloading only on Wi-Fi, and only when
								// downloadable and not live.
								if ((wifiIsConnected) && (newState == CacheItem.CacheState.QUEUED))
								{
									if ((playlistTrack.isDownloadable()) && (!playlistTrack.type.isLiveStream()))
									{
										activity.cacheService.downloadFile(playlistTrack.uri);
									}
								}
								else if (((newState == CacheItem.CacheState.PLAYING)
										|| (newState == CacheItem.CacheState.STREAMING))
										&& ((!isPlayingThisPlaylist) || (!isPlayingThisItem)))
								{
									// A record still marked playing or streaming for a track the
									// service is not on is set to STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current track on this playlist gets STREAMING or
							// PLAYING while playing, or PAUSED while paused.
							if ((isPlayingThisPlaylist)
									&& (isPlayingThisItem))
							{
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playingState = CacheItem.CacheState.STREAMING;
									else
										playingState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// Neither playing nor paused: the record keeps its state.
									if (!activity.audioService.isPaused())
										continue;
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, playingState);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags are reconciled, with the same
					// rules as above.
					int totalTracks = activity.playlist.size();
					for (int i = 0; (i < totalTracks) && (!isCancelled()); i++)
					{
						AudioItem playlistTrack = activity.playlist.getItem(i);
						if (playlistTrack != null)
						{
							String uri = playlistTrack.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Still online with the file present: the record is unchanged.
									if ((hasNetwork) && (activity.isCached(cacheItem.fileName)))
										continue;
									activity.cacheService.setItemDownloaded(uri, false);
								}
								else
								{
									// Records neither downloaded nor in the DOWNLOADED state are
									// left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if ((hasNetwork) && (activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean for onPostExecute.
			return modified;
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * The list is redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object resultObj)
		{
			boolean cancelled = isCancelled();
			// The cast expects the Boolean that doInBackground returns.
			if ((!cancelled) && ((Boolean) resultObj)
					&& (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Applies the service's broadcasts to the controls; every broadcast is ignored unless the
	// service is on this playlist.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// Checked before the action, so broadcasts about another playlist never touch this
			// screen.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				AudioService.PlayerState serviceState;
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name for valueOf.
				serviceState = AudioService.PlayerState.valueOf(stateName);

				switch (serviceState)
				{
					// Preparing shows the new title and the pause button and resets the time to
					// zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						Audio102641.this.stopBlinkingTime();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped zeroes the seek bar and time and blanks the title unless it shows
					// "no track".
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						Audio102641.this.stopBlinkingTime();

						// Stopped blanks a real title but keeps the "no track" placeholder.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");

						break;
					// Playing refreshes all controls, which also restarts the progress loop.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						Audio102641.this.stopBlinkingTime();
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row highlights follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// The seek bar and time follow the position carried in the broadcast.
				if (seekBar != null)
				{
					int seekPosition;
					seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlayingText;
				nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// While stopped with a real title shown, the new text becomes empty instead.
					if ((audioService.getState() == AudioService.PlayerState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.EltaLio.broadcast.ERROR".equals(intentAction))
			{
				String message;

				// A null message leaves the title unchanged.
				message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!RINGTONE_SET.equals(intentAction))
			{
				AUDIO_ERROR.equals(intentAction);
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

	// Receives the playlist manager's results: a loaded or expanded playlist replaces the
	// activity's playlist, a failed load triggers an expansion, and an expansion error stops the
	// refresh animation.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// The loaded playlist is taken from the manager's static current playlist.
			if ("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				boolean onSameTrack = false;
				// onSameTrack is true only with a service whose playlist is absent or the same as
				// the old one, so the direct calls on audioService below only run when it is set.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed before playlist is replaced, so it compares with the playlist being
					// replaced.
					onSameTrack = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result leaves the current list untouched.
				Playlist loadedPlaylist = Audio102641_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Saved modes override whatever the loaded playlist carries.
					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					// The service gets the new playlist while keeping its current track.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again with the modes applied.
					savePlaylist();

					// A service on the old playlist, or with none, is handed the loaded one.
					if (onSameTrack)
					{
						// It's the same playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

					}
					updatePlaybackUi();

					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// Not loaded (for example missing or too old): the playlist is rebuilt by
				// expansion.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// Same steps as for a loaded playlist, without saving, since the expansion request
				// already asks the manager to save.
				boolean onSameTrack = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					onSameTrack = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio102641_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// As above, onSameTrack is only true with a bound service.
					if (onSameTrack)
					{
						// It's the same playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();

			}
			else if (!"com.EltaLio.Audio102641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "com.EltaLio.Audio102641.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// Only ERROR broadcasts reach here; SAVED is filtered out by the condition.
				String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{

					// The status extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	// Creates the list adapter on first use or gives the existing one the current playlist,
	// restores the scroll position, and then starts any pending auto-play if the service is set.
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The activity is passed as both the row-click and the context-menu listener.
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102641));
		else
		{
			adapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (adapter != null) ? ((PlaylistAdapter) adapter) : null;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);

		}
		// Scrolling is restored on every refresh.
		restoreScrollPosition();

		if ((playlist != null) && (audioService != null))
		{
			boolean restartPlayback = false;
			// A requested track plays only when the service is stopped, or paused on another
			// playlist; it is then cleared together with refreshPending.
			if (autoPlayTrack >= 0)
			{
				boolean onSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
					restartPlayback = true;
				else if ((audioService.isPaused()) && (!onSameTrack))
					restartPlayback = true;

				if (restartPlayback)
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;

				refreshPending = false;

			}

			else if (refreshPending)
			{

				// Same rule for a pending refresh, starting from the first row.
				boolean onSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!onSameTrack)))
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}

	}

	private void restoreScrollPosition()
	{
		// getPreferences is this activity's own preference file, separate from PREFS_NAME; without
		// a saved index the list opens at row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	// Saves the first fully visible row, and the playlist's player state and current row, to the
	// activity's preferences.
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (nothing fully visible) is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);
					// The player state and current row are written only when a playlist exists.
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Stops the pause blink and forces the time visible, so a stop right after a hiding tick does
	// not leave it hidden.
	private void stopBlinkingTime()
	{
		if ((blinkTimer != null)
				&& (currentTimeView != null))
		{
			blinkTimer.stop();
			// Requires a looked-up time view; before setCurrentTime has run there is nothing to
			// reset.
			currentTimeView.setVisibility(View.VISIBLE);

		}
	}
}
