/*
 * Drives an Android screen that lists audio tracks defined in resource arrays and plays them
 * through a bound AudioService, while a bound AudioCacheService keeps per-track download state.
 * The playlist is built straight from resources in onCreate, or, when tracks must be resolved, it
 * comes from Audio102645_PlaylistManager. That manager's broadcasts install the result, sync it
 * into the service and refresh the RecyclerView adapter. Service broadcasts update the seek bar,
 * times, title and play/pause buttons, and shuffle and repeat modes persist in shared preferences.
 * Context-menu actions set system sounds through a write-settings-then-storage permission flow,
 * share text, show track info or manage downloads.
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

public class Audio102645 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	///////////////////////////////////////////////////////////////////////////
	// class data

	private static boolean sShowPlaybackUi = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing this activity and the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();


	///////////////////////////////////////////////////////////////////////////
	// instance data

	// restore state
	private String statusText;

	// app state
	private Playlist playlist;

	// helpers
	private LocalBroadcastManager broadcastManager;
	private CacheRequest playlistLoader;
	/**
	 * Shared with saveListPosition and restoreListPosition, which store and scroll back to the
	 * first fully visible row under the preference key listIndex.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Volatile, so a read always sees the latest write from any thread. isNewHtml compares a
	 * live-stream URL with it, and a matching URL opens the info dialog with empty metadata
	 * instead of downloading again. The value is carried across rotation under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	// app control
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver field is non-null only between onStart registering it and onStop unregistering
	 * it, so a repeated onStart never registers the same receiver twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set from the binder in cacheServiceConnection. Every use checks it for null, and the
	 * download and delete actions fall back to starting AudioCacheService with an intent when it
	 * is absent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Obtained from the service binder; null before the first connection and again after
	 * onDestroy, so callers check it before each use.
	 */
	private AudioService audioService;

	// UI
	private TextView trackTitleView;
	/**
	 * Looked up again in refreshPlaybackUi and nulled in onStop; progressUpdater and the
	 * POSITION_CHANGED handler do nothing while it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Play and pause buttons are found lazily and cached; updatePlayPauseVisibility keeps exactly
	 * one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last vibrant toolbar color applied to the player controls; it stays 0 until
	 * onToolbarSwatchReady supplies a color other than -1.
	 */
	private int controlsBackgroundColor;

	// track info dialog
	private View trackInfoView;
	/**
	 * The track-info strings are the model for dialog 2. showTrackInfoDialog or TrackInfoCallback
	 * fill them, onPrepareDialog copies them into the view, and onSaveInstanceState stores them so
	 * the dialog can be refilled after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
	 * and cleared when the fetch ends or is cancelled. A non-null value restored in onCreate
	 * forces the playlist to load with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Vertical scroll of the description; saved on rotation and reapplied by a posted scrollTo
	 * once the dialog has laid out its text.
	 */
	int trackInfoScrollY;
	/**
	 * The running info fetch; cancelled by the wait dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 is meant to be up; onPrepareDialog fills the dialog only when it is set,
	 * and the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;

	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Group ids for context-menu items. The item id of each entry carries the track index, so
	 * onContextItemSelected switches on the group and reads the track from the id.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * These groups act on the cached file or on the player for the track index carried in the item
	 * id.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// preferences keys
	private static final String PLAYLIST_PREFS = "com.EltaLio.AudioActivity";

	/**
	 * Keys in the PLAYLIST_PREFS file. Values are enum names written with name() and read back
	 * with valueOf, with defaults OFF and SEQUENTIAL.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	// The context listener needs to know which permission request was made so
	// it can record that information.
	private static final int PERMISSIONS_REQUEST_STORAGE_RINGTONE = 1;
	/**
	 * The same values 1 to 3 are stored in pendingPermissionRequest by
	 * requestWriteSettingsPermission. After the settings screen returns, they choose the sound
	 * type in requestStoragePermissionAndSetSound.
	 */
	private static final int PERMISSIONS_REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_STORAGE_ALARM = 3;

	// request code for the system settings screen that grants the write settings permission
	private static final int REQUEST_CODE_WRITE_SYSTEM_SETTINGS = 50;

	// maximum age of the cached playlist
	private static final long DEFAULT_STALENESS_IN_MILLISECS = 86400000L;

	/**
	 * A value of -1 in both fields means no request is waiting. They carry the sound type and
	 * track across the settings screen and the permission dialog, and the grant, denial and cancel
	 * paths reset them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	// UI state
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. When it is missing,
	 * startRefreshAnimation only records startProgressWhenReady, and the menu code starts the
	 * animation once the item exists.
	 */
	private MenuItem refreshMenuItem;

	// instance data
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so rapid shuffle or repeat taps change the text of the same toast.
	 */
	private Toast statusToast = null;

	/**
	 * Initial values until applyThemeColors sets them at the end of onCreate and again on each
	 * toolbar swatch; secondaryColor is derived from primaryColor there.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// defer tasks until service exists
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared only in onStop, so onStart does not bind again while a
	 * connection is pending or live.
	 */
	private boolean bindingInProgress = false;

	// features
	private boolean ringtoneAllowed = false;
	/**
	 * Feature switches, checked both when the context menu is built and again when an item is
	 * chosen. With the values here, the menu offers share and track info but no sound entries.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share option is forced into the action bar; when false, it is removed from
	 * the options menu.
	 */
	private boolean shareInActionBar = true;
	/**
	 * Whether the options menu keeps the refresh item. It is true when the playlist needs
	 * expanding, and it is saved across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that some tracks must be resolved; it gates playlist
	 * caching in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// recycler view
	protected RecyclerView recyclerView;

	// state tracking and housekeeping
	private boolean shouldAutoPlay;
	/**
	 * Deferred request to start the refresh animation once the menu item exists; saved across
	 * rotation so a restarted activity resumes the spinner.
	 */
	private boolean startProgressWhenReady;

	// blink support
	private boolean blinkVisible = false;
	/**
	 * -1 means not yet resolved. onCreate resolves it once, and the share fallback uses it to look
	 * up the app name.
	 */
	int themeId = -1;

	// configuration changes
	private int lastRotation = -1;

	// track selection
	private int autoPlayTrack = -1;

	// local constants
	private final Handler mainHandler = new Handler();

	///////////////////////////////////////////////////////////////////////////
	// service connections and timers

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs when a bind from onStart or playTrackAt completes. It adopts the service's playlist
		// when it is the same playlist, or hands the activity's playlist to a service that has
		// none. It then plays any pending autoPlayTrack or first track, and finally redraws the
		// shuffle and repeat icons.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds the service in serviceReference; the cast relies on the bound
			// service being an AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// update the activity's audio UI
			refreshPlaybackUi();

			// check if blinker should be running
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				// A paused player on this playlist makes the current time blink, the same way the
				// Paused state broadcast does.
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			// reset playlist and current track from service
			if (playlist != null && audioService != null)
			{
				// Using the service's own object means the activity and the service share one
				// current index and order, and the adapter is pointed at that same object.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// Only the same playlist is adopted. If the service holds a different one, the
					// activity keeps its own and the service's playlist is left untouched.
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// use the service's playlist
						playlist = audioServicePlaylist;
						// Start position and auto play are cleared both when the activity adopts
						// the service's playlist and when it hands its own over.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// synchronize the adapter
						PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (trackAdapter != null)
						{
							trackAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// set the playlist for service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over generic auto play. It starts
				// only if the service is stopped, or paused on another playlist, so a track
				// already playing is not restarted. Both requests are cleared either way, so each
				// runs at most once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					// Generic auto play always starts at index 0, without the stopped or paused
					// check used for autoPlayTrack.
					playTrackAt(0);
					shouldAutoPlay = false;
				}
			}

			// update UI
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			// The icons are recolored even when no playlist exists, because resolveShuffleMode and
			// resolveRepeatMode fall back to saved preferences or defaults.
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing serviceBound lets playTrackAt bind again on its next call;
			// bindingInProgress is left as it is until onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The shared cache file is selected before the merge, so the merge works against the
			// file chosen here.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// set file
			cacheService.selectFile("audio_cache.dat");

			// merge the activity's old cache file
			cacheService.mergeAndDelete("Audio102645_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			// stop playlist callback
			playlistLoader = null;
		}
	};

	// toggles the visibility of the current time while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current blinkVisible value and then flips it, so the current-time
		// label alternates between visible and invisible for as long as BlinkTimer keeps firing.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service position and pushes it to the seek bar and time label. It reposts
		// itself one second later only while the service reports playing, so a pause or stop ends
		// the loop on its next run.
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int positionValue = audioService.getPosition();
				// -1 means the service has no position. The bar receives -1, which ProgressBar
				// clamps to its minimum, and the label shows 0:00.
				if (positionValue != -1)
				{
					seekBar.setProgress(positionValue);
					String positionText = TimeFormatter.format(positionValue);
					setCurrentTime(positionText);
				}
				else
				{
					seekBar.setProgress(positionValue);
					String zeroText = "0:00";
					setCurrentTime(zeroText);
				}

				if (audioService.isPlaying())
				{
					// repeat once a second
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// class code

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// custom window colors are not handled here
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	// activity interface methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// base class override
		super.onCreate(savedInstanceState);

		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set toolbar title
		setToolbarTitle(R.string.Audio102645_activity_title);

		// initialize audio controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is absent when the layout has no player controls; in that case the buttons
		// below are simply not found and keep no listeners.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps whatever id its own layout gives it instead of
			// taking a new one from the stub.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// assign click handlers
		if (playButton == null)
		{
			// Buttons found here are cached in fields, so updatePlayPauseVisibility and
			// applyThemeColors work on the same instances later.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// make the play lists scrollable
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
		// content updates do not force a relayout of its parent.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme is resolved only once per instance; the share fallback later passes this id to
		// look up the app name.
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		// restore instance state
		boolean skipCaching = false;
		// Restores the track-info model and menu flags written by onSaveInstanceState. The keys
		// must match the ones written there, including LastBad7Html and
		// StartProgressWhenActionReady.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending info request marks the cached playlist as unusable, so the load
			// below asks for maximum age 0.
			skipCaching = (pendingTrackInfoItem != null);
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
				// The restored title is shown before the service connects; refreshPlaybackUi may
				// replace it once the player state is known.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get auto-play track from intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. A valid index is played once, either when the service
			// connects or when the list is refreshed with the service present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Generic auto play starts off here; only an AutoPlayTrack extra triggers playback on
		// arrival.
		shouldAutoPlay = false;

		// Load the current playlist. If the manager is already loading or expanding,
		// then leave the playlist to the manager. If the saved playlist cannot be
		// loaded, then it is expanded when the manager reports it.

		// can we read the saved playlist?
		boolean isLoadingOrExpanding = Audio102645_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is busy, its broadcast will deliver the playlist, so nothing is loaded
		// here. The flags are recomputed only on a fresh start, because a restored bundle already
		// carries them.
		if (isLoadingOrExpanding)
		{
			// playlist manager is loading or expanding
			// assign playlist if activity is not being restored
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio102645_track_types, R.array.Audio102645_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean isExpanding = Audio102645_PlaylistManager.isExpanding(this);
			if (isExpanding)
			{
				// start animation while the manager is expanding
				startRefreshAnimation();
			}
		}
		else
		{
			// playlist manager is not currently loading or expanding
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio102645_track_types, R.array.Audio102645_track_files);
			if (playlistExpandable)
			{
				// one or more tracks need to be resolved
				needRefreshAction = true;

				// choose a timeout value
				long maxAgeMillisecs = DEFAULT_STALENESS_IN_MILLISECS;
				// An open info dialog or a pending info request skips the 86400000 ms (24-hour)
				// cache window by asking for maximum age 0.
				if (skipCaching || showingTrackInfo)
				{
					maxAgeMillisecs = 0;
				}

				// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
				// PlaylistManagerReceiver answers the latter by calling expandPlaylist.
				loadPlaylistService(maxAgeMillisecs);
			}
			else
			{
				// build fully-populated playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Built with the same name, source and owner settings that expandPlaylist uses for
				// the playlist it hands the manager.
				builder.name = "Audio102645/playlist_94";
				builder = builder.fromResources(this, R.array.Audio102645_track_files,
						R.array.Audio102645_track_titles,
						R.array.Audio102645_track_descriptions,
						R.array.Audio102645_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// playlist is still null here, so the saved preferences or the defaults supply the
				// modes.
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				// refreshTrackList then attaches the adapter, restores the scroll row and applies
				// any auto-play request.
				playlist = builder.build();

				// load the data
				refreshTrackList();
			}
		}

		// support hardware volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// start ads
		final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);

		// initialize rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// lastRotation stays -1 when no default display is returned.
			lastRotation = display.getRotation();
		}

		// apply theme colors
		applyThemeColors(-1);
	}

	/**
	 * Colors the player controls. With -1, it reads the text color of the toolbar theme; otherwise
	 * it uses the given color. It then derives secondaryColor from the toolbar theme. Play, pause,
	 * prev, next, title and time labels take the primary color, and the shuffle and repeat
	 * indicators take the secondary one, which updateShuffleIcon and updateRepeatIcon later adjust
	 * per mode.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// look up the primary color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the theme attribute is missing, primaryColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			// use the supplied color
			primaryColor = color;
		}
		// secondaryColor defaults to primary, so both match when no toolbar theme exists.
		secondaryColor = primaryColor;

		// derive the secondary color from the toolbar theme
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		// update UI
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no vibrant color was found, so the controls keep their background. Text colors are
	 * still reapplied; if textColor is also -1, applyThemeColors reads them from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		// apply vibrant color to the player controls
		if (vibrantColor != -1)
		{
			controlsBackgroundColor = vibrantColor;
			LinearLayout playerControls = findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// ensure correct color contrast for widgets on screen
		applyThemeColors(textColor);
	}

	/**
	 * Saving here lets refreshTrackList scroll back to the same first visible row when the list is
	 * next filled.
	 */
	@Override
	public void onPause()
	{
		// base class override
		super.onPause();

		// save list position
		saveListPosition();

		// clear instance state flags
		retainingInstance = false;
	}

	/**
	 * Binds the player service once and registers the three local receivers. Each step is guarded,
	 * so repeated starts without a stop do no duplicate work.
	 */
	@Override
	public void onStart()
	{
		// base class override
		super.onStart();

		// bind to AudioService
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags block a second bind while one is live or pending; onStop clears both.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;

			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and
			// audioServiceConnection is called once it is ready.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register receiver for player
		if (audioReceiver == null)
		{
			// Broadcasts that AudioServiceReceiver handles; it drops them unless this playlist is
			// the one in the service.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.EltaLio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// register the ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter();
			setRingtoneFilter.addAction("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		// register the playlist receiver
		if (playlistReceiver == null)
		{
			// Manager broadcasts drive playlist installation. LOADED and EXPANDED install the
			// manager's playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh
			// animation after an expansion failure.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio102645.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// update player UI
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
		// base class override
		super.onResume();
	}

	/**
	 * Undoes onStart. It caches an expandable playlist, cancels the sync task, unbinds and
	 * unregisters the receivers, and nulls the receiver fields so the next onStart registers fresh
	 * ones.
	 */
	@Override
	public void onStop()
	{
		// base class override
		super.onStop();

		// cache the current playlist
		if (playlistExpandable)
		{
			// Skipped while the manager is saving or expanding, so this save does not run
			// alongside work the manager is already doing.
			if (!Audio102645_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToCache();
			}
		}

		// cancel track sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// unregister receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// unregister ringtone receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister playlist receiver
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear references
		trackTitleView = null;
		// Both views are looked up again on next use by refreshPlaybackUi and setTrackTitle.
		seekBar = null;

		// stop refresh progress
		stopRefreshAnimation();
	}

	/**
	 * On return from the background, the manager's saved status is read. EXPANDED starts
	 * expandPlaylist again, SAVED reloads the cached file within the 24-hour window, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		// base class override
		super.onRestart();

		// refresh the playlist
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio102645_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistService(DEFAULT_STALENESS_IN_MILLISECS);
			}
		}
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag again.
	 */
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

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is stored only while the info dialog is showing; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Only the settings-screen result is handled. The result code is ignored and
	 * canWriteSystemSettings is checked instead, because the user returns from that screen whether
	 * or not access was granted.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// handle requested results
		switch (request)
		{

			case REQUEST_CODE_WRITE_SYSTEM_SETTINGS:
			{
				// returning from the system settings screen:
				// continue with the storage permission and set the sound

				// check the permission again
				if (canWriteSystemSettings())
				{
					// Both pending values must still be set; if either was reset while the user
					// was away, nothing is applied.
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						requestStoragePermissionAndSetSound(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					// user does not want to grant this permission
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}

			default:
			{
				// ignore all other result codes
				break;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// base class override
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// show the share action in the action bar
		if (shareInActionBar)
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
		{
			menu.removeItem(R.id.share);
		}

		// find refresh menu item and start the animation if have not finished expanding playlist yet
		if (needRefreshAction)
		{
			// The refresh item is kept only when the playlist needs expanding, and a deferred
			// start from startRefreshAnimation is honored now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// set menu base class
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the submenu entry that matches the current modes each time the menu is prepared,
	 * since the indicator buttons can change the modes between openings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// update shuffle option
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// update repeat option
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF and any mode not listed below keep the repeat-off entry.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// base class override
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result records whether this activity handled the item; unhandled items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// The position is saved first, so refreshTrackList can scroll back after the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				// reload the playlist
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			// The text prefers what the service is playing and appends the URI for remote items.
			// Otherwise it uses the activity's current track, and if both give nothing it falls
			// back to the generic text. Example: a remote item titled Song gives the listening_to
			// text for Song, then a space, then the item's URI.
			case R.id.share:
			{
				// build shared text
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string is not shared as a title.
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// fall back to the generic text
				if (nowPlayingText.length() == 0)
				{
					// The app name, looked up with the theme id resolved in onCreate, supplies the
					// argument for the generic "listening to" text.
					nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}

				// share the track
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				result = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat changes count as handled only when a playlist exists; otherwise the base
				// class also gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// Shuffle items change the mode even without a playlist, but leave result false, so
			// the base class also sees them.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			default:
				break;
		}

		// base class call
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed()
	{
		// base class override
		super.onBackPressed();
	}

	/**
	 * Cancels any info fetch and drops the pending item, clears the service reference, then stops
	 * the blink timer before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		// clear track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// reset references
		audioService = null;
		blinkHelper.stop();

		// base class override
		super.onDestroy();
	}

	/**
	 * Managed dialogs. Id 2 is the track-info alert, whose view is kept in trackInfoView so
	 * onPrepareDialog can fill it. Id 3 is the indeterminate wait shown while info loads. On
	 * dialog 2, both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// create the new dialog
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// clear dialog state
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
					})
					.create();
				break;
			}

			case 3:
			{
				// don't provide icon or cancel button so back button can act as cancel
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait cancels the fetch and drops the item; removeDialog
						// discards the managed instance so it is not reshown on restore.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		// return the complete dialog
		return dialog;
	}

	/**
	 * Called before each display of a managed dialog. For id 2, it copies the stored strings into
	 * the view. For id 3, it starts the fetch for pendingTrackInfoItem: a download for new
	 * live-stream URLs, an asset reader for bundled files, and a stream reader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// fill in dialog title and description after creating it
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					String text = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text = trackInfoTitle;
					}
					textView.setText(text);
				}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field follows the same rule: a non-empty value shows its heading,
				// rule and text, and anything else hides all three.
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
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// shoutcast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// This text is the listener and bitrate summary built by showTrackInfoDialog; it
				// is empty for file tracks.
				boolean haveShoutcastData = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (haveShoutcastData)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// scrollTo is posted so it runs after the new text is laid out; an
							// immediate call would be limited by the old content height.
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}

		// load the track info description
		else if (id == 3)
		{
			// load the track info
			AudioItem item = pendingTrackInfoItem;
			// With no pending item, NoTrackInfoRunnable only removes the wait dialog.
			if (item != null)
			{
				// A live stream whose URL matches lastBadHtml gets no network request and opens
				// the dialog with empty metadata.
				if (item.type.isLiveStream())
				{
					// HTML
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						DownloadTrackInfoCallback receiver = new DownloadTrackInfoCallback(this, item);
						Downloader downloader = new Downloader(receiver);
						trackInfoTask = downloader;
						String[] params = { item.uri };
						downloader.execute(params);
					}
					else
					{
						// showTrackInfoDialog compares against TrackMetadata.empty() by identity,
						// so this value makes it show only the title and description.
						TrackMetadata metaData = TrackMetadata.empty();
						showTrackInfoDialog(item, metaData);
					}
				}
				else
				{
					// store item in case we need it later
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String filename = item.uri;
							// Bundled files sit under the playlist folder when one is set. For
							// example, folder music and uri a.mp3 open music/a.mp3.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								filename = playlist.folder + "/" + item.uri;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// A missing asset clears the fetch state and posts the error runnable,
							// which removes the wait dialog and shows a toast.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			}
			else if (mainHandler != null)
			{
				// failed to find track info
				mainHandler.post(new NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		// base class override
		super.onDelayedAdLoad();

		final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);
	}

	///////////////////////////////////////////////////////////////////////////
	// adapter interface methods

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// set the dialog title from the playlist title
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Entries carry the action in the group and the track position in the item id. The
			// track-info entry appears only when the item exists.
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add menu items
			if (ringtoneAllowed && hasTelephony())
			{
				// The ringtone entry also needs hasTelephony; setAsSound repeats that check with a
				// toast.
				menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches by group. Handled groups return true even when a flag or lookup stops them from
	 * doing anything, while an item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// For context menu items, the ID of the item is actually
		// the track index in the list.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// Sound groups need write-settings access first (checked on M and later), then
					// storage access. Without settings access, the user goes through
					// requestWriteSettingsPermission with the same code, and onActivityResult
					// resumes the flow.
					if (canWriteSystemSettings())
					{
						requestStoragePermissionAndSetSound(PERMISSIONS_REQUEST_STORAGE_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (notificationAllowed)
				{
					if (canWriteSystemSettings())
					{
						requestStoragePermissionAndSetSound(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_ALARM_SOUND:
			{
				if (alarmAllowed)
				{
					if (canWriteSystemSettings())
					{
						requestStoragePermissionAndSetSound(PERMISSIONS_REQUEST_STORAGE_ALARM, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_SHARE:
			{
				if (shareAllowed)
				{
					// show prompt
					final Intent shareIntent = getNowPlayingIntent(trackIndex);
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			case CONTEXT_MENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioTrack = playlist.getItem(trackIndex);
					if (audioTrack != null)
					{
						pendingTrackInfoItem = audioTrack;
						showDialog(3);
					}
				}
				break;
			}

			// Builds a PLAY intent for the service, plus a PendingIntent that reloads the playlist
			// file, and hands both to the cache download as its autoplay intent.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioTrack = playlist.getItem(trackIndex);
					// Non-downloadable items and live streams are ignored.
					if (audioTrack != null && audioTrack.isDownloadable() &&
						!audioTrack.type.isLiveStream())
					{
						// create play intent
						int requestCode = IdGenerator.next();
						final Playlist itemPlaylist = playlist;
						String trackTitle = audioTrack.title;
						Intent playTrackIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
						playTrackIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null)
						{
							playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102645_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playTrackIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio102645_PlaylistManager.createLoadIntent(this, "Audio102645_playlist.json");
						// Each PendingIntent gets a fresh request code from IdGenerator, so it
						// does not replace an earlier PendingIntent built from an equal intent.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playTrackIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

						// make sure we got the pending intent
						if (playPendingIntent != null)
						{
							// The bound cache service is called directly; without it, the same
							// request is sent as a DOWNLOAD intent to AudioCacheService.
							if (cacheService != null)
							{
								cacheService.download(audioTrack.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", audioTrack.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioTrack = playlist.getItem(trackIndex);
					if (audioTrack != null && audioTrack.isDownloadable() &&
						!audioTrack.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioTrack.uri);
						}
						else
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", audioTrack.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioTrack = playlist.getItem(trackIndex);
					if (audioTrack != null)
					{
						cacheService.cancelDownload(audioTrack.uri);
					}
				}
				break;
			}

			case CONTEXT_MENU_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioTrack = playlist.getItem(trackIndex);
					if (audioTrack != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioTrack.uri);
						}
						else
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", audioTrack.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_STREAM:
			{
				playTrackAt(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause, stop and rewind act on the player only when the service holds this playlist
			// and the chosen row is its current track.
			case CONTEXT_MENU_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// For the current track, the service seeks to 0 and the cache item size is set to 0.
			// For any other track, only the cache value is reset, and only when the cache service
			// is bound. The list is redrawn only if one of these happened.
			case CONTEXT_MENU_REWIND:
			{
				int newPosition = 0;
				boolean updateUx = false;
				if (audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						// set position to start so user can start from the beginning
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(newPosition);
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(trackIndex), newPosition);
						}
						updateUx = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(trackIndex), newPosition);
						updateUx = true;
					}

					if (updateUx)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// all other item selections are handled in this activity
		return true;
	}

	/**
	 * Returns "audio_event": "Audio" lowercased gives "audio", then "_event" is appended.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102645_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Routes the control buttons. Play hands the activity's playlist to the service and starts its
	 * current index. Prev and next go to the service only when it plays this playlist; otherwise
	 * they just move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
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
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String string = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, string);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String string = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, string);
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String string = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, string);
						break;
					}

					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String string = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, string);
						break;
					}

					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						String string = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, string);
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist, then separately to the service's playlist. The
	 * icon and saved preference follow, so the next resolveShuffleMode returns this mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// set the shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is reshuffled only when its order differs from the activity
				// playlist, which avoids shuffling twice when both are the same object.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}

		// update icon
		updateShuffleIcon(shuffleMode);

		// save the playlist mode
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the stored mode is in place before anything
				// reads it next.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// show toast
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the primary color. SEQUENTIAL resets the
	 * drawable and uses the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color = primaryColor;
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}

				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tells the service through its own setRepeatMode, then updates the local playlist, the icon,
	 * the saved preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// update the service playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// update the playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// update UI
		updateRepeatIcon(repeatMode);

		// save the playlist mode
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// show toast
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS the plain icon, both finishing in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color = primaryColor;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the first grant result is checked, because each request asks for a single permission.
	 * The track comes from pendingPermissionTrack, since the request code identifies only the
	 * sound type. Both pending values are reset whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// the user granted the permission
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				// else permission denied; do nothing
				break;
			}

			case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// the user granted the permission
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				// else permission denied; do nothing
				break;
			}

			case PERMISSIONS_REQUEST_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// the user granted the permission
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				// else permission denied; do nothing
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// reset the request values
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back presses
	 * and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String query, DialogInterface.OnClickListener command, DialogInterface.OnCancelListener cancelListener)
	{
		// build alert dialog
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(query);
		alertBuilder.setPositiveButton(android.R.string.ok, command);
		alertBuilder.setNegativeButton(android.R.string.cancel, command);
		alertBuilder.setOnCancelListener(cancelListener);

		// show the alert dialog
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Before M, write-settings access is granted at install, so true is returned.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * The request code and track are stored before the prompt so they survive the trip to the
	 * system settings screen, which cannot be reached through requestPermissions.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;

		// prompt and ask
		String query = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener command = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The write settings permission cannot be requested directly.
						// Instead, send the user to the system settings app;
						// the result is processed by onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SYSTEM_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// reset request info
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
					default:
					{
						// reset request info
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// reset request info
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(query, command, cancelListener);
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the three constants.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int id = -1;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			// any other value is an error
			default:
			{
				final String err = "Invalid type: " + String.valueOf(soundType);
				throw new IllegalArgumentException(err);
			}
		}
		return getString(id);
	}

	/**
	 * Sets the sound at once when storage access is already granted. Otherwise it shows a
	 * rationale dialog if the platform suggests one, or asks directly, and
	 * onRequestPermissionsResult finishes with the stored track.
	 */
	private void requestStoragePermissionAndSetSound(int requestCode, int trackIndex)
	{
		// set the request parameters (this ensures that the request will not be lost)
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;

		// deal with permissions for this app
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String query = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener command = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The rationale path uses pendingPermissionRequest as the request
								// code, so onRequestPermissionsResult receives the same sound
								// type.
								ActivityCompat.requestPermissions(
									Audio102645.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// reset request info
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default:
							{
								// reset request info
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// reset request info
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(query, command, cancelListener);
			}
			else
			{
				// Request the permission.
				// The request will result in a call to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// we have the permission, so do the operation
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSIONS_REQUEST_STORAGE_ALARM:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			// we have taken action, so we can now reset the request values
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks, in order, external storage, the playlist, the index, live-stream status and, for
	 * ringtones only, telephony; each failure ends with a toast. On success, the item, folder and
	 * type go to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// don't bother constructing the intent if we can't make a ringtone file
		boolean canSave = Audio102645.isExternalStorageMounted();
		if (canSave)
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String text = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// create and start the service to copy it
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					// we cannot start the ringtone intent without enough information
					int id = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// support methods

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is known, a local playlist exists and the service holds the
		// same playlist; most playback UI updates depend on this.
		boolean playingThisPlaylist = (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingThisPlaylist;
	}

	/**
	 * Sets the local current index. Then, if the adapter has an item at that position and the
	 * service is known, it gives the service the playlist and sends a PLAY intent for the index.
	 * If the service is not bound, it binds with the same intent; otherwise it redraws the
	 * controls at once.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// share the current index
			playlist.setCurrentIndex(trackIndex);
		}

		// play at the specified position
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// build the play intent
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// clear track title in case we were stopped
			trackTitleView = null;

			// bind to the service if it is not bound yet
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// update the audio activity UI manually
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Publishes a playlist built from the activity's name, source, modes and owner to the manager.
	 * It then asks the manager to rebuild the tracks from the four resource arrays and save them
	 * to Audio102645_playlist.json; PLAYLIST_EXPANDED later installs the result.
	 */
	private void expandPlaylist()
	{
		// create playlist
		Intent intent = new Intent("com.EltaLio.Audio102645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102645_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102645/playlist_94";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio102645_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102645_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102645_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102645_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102645_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102645_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show the refresh animation while expanding
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls, then
	 * restores the saved scroll row. Any pending auto play is applied with the same
	 * stopped-or-paused rule as onServiceConnected; without a service, the request waits for
	 * onServiceConnected.
	 */
	private void refreshTrackList()
	{
		// set recyclerView adapter
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio102645));
		}
		else
		{
			PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (trackAdapter != null)
			{
				trackAdapter.setPlaylist(playlist);
			}
		}

		// restore the list position
		restoreListPosition();

		// auto-play the requested track
		if (playlist != null && audioService != null)
		{
			// Example: the service is paused on a different playlist, so needsPlay is true and the
			// requested track starts; if it is paused on this one, nothing restarts.
			if (autoPlayTrack >= 0)
			{
				// check if playlist is the same
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play happens only if the service is stopped, or is paused on a
				// different playlist; a track already playing is never restarted.
				boolean needsPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlistIsSame);
				if (needsPlay)
				{
					playTrackAt(autoPlayTrack);
				}

				// clear autoplay state
				autoPlayTrack = -1;
			}
			else if (shouldAutoPlay)
			{
				// check if playlist is the same
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean needsAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlistIsSame);
				if (needsAutoPlay)
				{
					playTrackAt(0);
				}
			}
			// clear autoplay state here
			shouldAutoPlay = false;
		}
	}

	private SharedPreferences getAppPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored enum name, defaulting to OFF; valueOf throws if the stored text is not a
	 * RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String repeatModeName = prefs.getString(REPEAT_MODE, defaultMode);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString(PLAYLIST_MODE, defaultMode);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * The saved preference takes priority. The playlist, service and OFF fallbacks apply only when
	 * loading yields null.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		// load the saved repeat mode
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			// could not load saved repeat mode
			// get repeat mode from the playlist
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			// get repeat mode from the service's playlist
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// load the saved shuffle mode
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			// could not load saved shuffle mode
			// get shuffle mode from the playlist
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			// get shuffle mode from the service's playlist
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean hasTelephony()
	{
		boolean telephonyExists = false;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			telephonyExists = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			// platform does not report a telephony manager;
			// assume that telephony exists
			telephonyExists = true;
		}
		return telephonyExists;
	}

	/**
	 * Uses the activity's own preferences file from getPreferences, which is separate from
	 * PLAYLIST_PREFS, and scrolls to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor preferencesEditor = prefs.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", firstVisibleIndex);

					if (playlist != null)
					{
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Builds the share text. Example: title Song, artist A, no album and year 1999 give "Song (A,
	 * 1999)"; a remote item then adds a space and its URI. A track without a title uses its URI
	 * alone, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem currentAudio)
	{
		// build shared text
		String nowPlayingText = "";
		if (currentAudio != null)
		{
			String title = currentAudio.title;
			if (title != null && title.length() > 0)
			{
				// gather metadata
				String artist = currentAudio.artist;
				String album = currentAudio.album;
				String year = currentAudio.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// append metadata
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
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// append the URL
				String url = currentAudio.uri;
				boolean showsUrl = currentAudio.isRemote();
				if (showsUrl)
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += url;
				}
				nowPlayingText = title;
			}
			else
			{
				// just set the URL
				String url = currentAudio.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = currentAudio.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	// must be run on the main thread
	private void setTrackTitle(String title)
	{
		// save track title in case we rotate
		statusText = title;

		// set the main title
		if (trackTitleView == null)
		{
			// statusText is kept even when the view is missing, so the title can be saved and
			// restored across rotation.
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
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

	private void setTotalTime(String duration)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(duration);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean canSave = Environment.MEDIA_MOUNTED.equals(state);
		return canSave;
	}

	/**
	 * False for a null or empty name or without the cache service; otherwise checks whether the
	 * path the cache service gives for the name exists.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 &&
			new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Expands the refresh action view if the item exists; otherwise it records
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// start the animation once the menu item exists
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The label is forced visible after the timer stops, since the last tick may have left it
	 * hidden.
	 */
	private void stopTitleBlink()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause is shown only when playing and the service holds this playlist, and exactly one of the
	 * two buttons is visible.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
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
	 * Resets the controls to an idle state when the service is absent or plays another playlist.
	 * Otherwise it sets the bar range to the track duration, shows position and totals, starts
	 * progressUpdater if playing, and installs the seek listener.
	 */
	private void refreshPlaybackUi()
	{
		// get the audio seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// disable the seekbar if we're not playing this playlist
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when nothing is shown or the
					// no_track text is, so an error message set by a broadcast stays unless
					// trackTitleView was cleared.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTimeText = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(totalTimeText);

					if (audioService.isPlaying())
					{
						// Starts the one-second polling loop, which keeps reposting itself while
						// the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. setProgress calls from the updater and receivers
						// arrive with fromUser false and are ignored here.
						if (fromUser && audioService != null)
						{
							// seek the player if this playlist is currently playing
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							// update the time display
							String currentTime = TimeFormatter.format(progress);
							setCurrentTime(currentTime);
						}
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Passes the cache age limit to the manager; onCreate passes 0 when track info is pending or
	 * showing.
	 */
	private void loadPlaylistService(long maxAgeMillisecs)
	{
		// start the playlist manager to load the playlist
		Intent intent = new Intent("com.EltaLio.Audio102645.PlaylistManager.action.LOAD", null, this, Audio102645_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102645_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's shared slot before the SAVE intent starts, so the
	 * manager has it when the request arrives.
	 */
	private void savePlaylistToCache()
	{
		// save the playlist (so we don't have to reload the server metadata)
		Intent intentB = new Intent("com.EltaLio.Audio102645.PlaylistManager.action.SAVE", null, this, Audio102645_PlaylistManager.class);
		intentB.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102645_playlist.json");
		Audio102645_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentB);
	}

	// Hands the new playlist to the service. If the service plays the same playlist,
	// its current track is looked up in the new playlist, first by item and then by URL,
	// because stream URLs may change when the server metadata changes.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Returns early only when the service plays a different playlist. Otherwise the new
		// playlist gets a matching current index and the service's player state, and then replaces
		// the service's playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist differs from the activity's, its current index is
				// kept only if it still points at the item the service reports. Otherwise the item
				// is searched by identity, then by URI. Example: index -1 with the playing item
				// found at 4 in newPlaylist makes 4 current.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// the service is playing another playlist
						return;
					}

					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied whether or not the index had to be searched.
				newPlaylist.playerState = audioService.getState();
			}
			// Also runs when the service had no playlist, so the service always ends up holding
			// newPlaylist here.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private Intent getNowPlayingIntent(int trackIndex)
	{
		Intent shareIntent = null;
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				String nowPlayingText = buildNowPlayingText(item);
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			}
			else
			{
				int id = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		return shareIntent;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	// ==================================================================
	// TRACK INFO
	// ==================================================================

	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metaData)
	{
		// clear track info task
		trackInfoTask = null;
		// Fetch state is cleared on the calling thread; the dialog fields are then filled on the
		// main thread through mainHandler.
		pendingTrackInfoItem = null;

		// update dialog contents
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// remove the wait dialog
					removeDialog(3);

					// populate the track info dialog
					String shoutcastText = "";
					// An identity check against the shared empty value separates real stream
					// metadata from the no-metadata case.
					if (metaData != null && metaData != TrackMetadata.empty())
					{
						// populate with metadata
						String nl = System.getProperty("line.separator");
						String descriptionText = metaData.getSongTitle();

						// build the track info
						String mainText = "";
						// When the stream reports a song title, the dialog title is the item
						// title, a blank line, then the song title; otherwise it is just the item
						// title.
						if (descriptionText.length() > 0)
						{
							mainText = item.title + nl + nl + descriptionText;
						}
						else
						{
							mainText = item.title;
						}
						trackInfoTitle = mainText;

						// populate shoutcast data
						String onlineText = getString((metaData.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						// A status of 0 shows the offline text, and any other value the online
						// text.
						String listenersText = getString(R.string.metadata_current_listeners,
							metaData.currentListeners, metaData.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
							metaData.peakListeners);
						String max = getString(R.string.metadata_max_listeners,
							metaData.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate,
							metaData.bitrate);
						// Five lines: status, current and unique listeners, peak, max and bitrate.
						shoutcastText = onlineText + nl +
							listenersText + nl + peak + nl + max + nl + bitRate;
					}
					else
					{
						// no metadata is available
						String mainText = item.title;
						trackInfoTitle = mainText;
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// populate description
					String description = item.description;
					trackInfoDescription = description;
					trackInfoScrollY = 0;

					// display the alert
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * New means non-null and different from lastBadHtml, so a null URL is never new.
	 */
	private boolean isNewHtml(String url)
	{
		boolean isNew = (url != null && !(url.equals(lastBadHtml)));
		return isNew;
	}

	/**
	 * Forwards downloaded live-stream metadata, with the item it belongs to, to
	 * showTrackInfoDialog.
	 */
	class DownloadTrackInfoCallback implements TrackInfoListener
	{
		private final Audio102645 activity;
		private final AudioItem item;

		DownloadTrackInfoCallback(Audio102645 owningActivity, AudioItem item)
		{
			this.activity = owningActivity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo metadata)
		{
			activity.showTrackInfoDialog(item, metadata);
		}
	}

	/**
	 * Turns tag results from the asset or stream reader into dialog fields on the main thread. It
	 * clears the fetch state first, so a late cancel finds nothing to cancel.
	 */
	class TrackInfoCallback implements TrackInfoListener
	{
		private final Audio102645 activity;
		private final AudioItem item;

		TrackInfoCallback(Audio102645 owningActivity, AudioItem item)
		{
			this.activity = owningActivity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			// A track whose tags can't be read shows with its own title and no tags.
			TrackInfo tags = info != null ? info : new TrackInfo();
			onTrackInfo(tags.getSongTitle(), tags.album, tags.artist, tags.year);
		}

		public void onTrackInfo(final String title, final String album, final String artist, final String year)
		{
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					activity.removeDialog(3);
					// An empty or null tag title falls back to the playlist item's title.
					activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
					activity.trackInfoAlbum = album;
					activity.trackInfoArtist = artist;
					activity.trackInfoYear = year;
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
			});
		}
	}

	class TrackInfoErrorRunnable implements Runnable
	{
		private final Audio102645 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Audio102645 owningActivity, AudioItem item)
		{
			this.activity = owningActivity;
			this.item = item;
		}

		@Override
		public void run()
		{
			// remove the wait dialog and report the failure
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	class NoTrackInfoRunnable implements Runnable
	{
		private final Audio102645 activity;

		NoTrackInfoRunnable(Audio102645 owningActivity)
		{
			this.activity = owningActivity;
		}

		@Override
		public void run()
		{
			// nothing to show; remove the wait dialog
			activity.removeDialog(3);
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// internal classes

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED share one sequence. Each computes shouldPlay, installs the manager's
		 * playlist with the saved modes, syncs it into the service, refreshes the list and icons,
		 * then gives the service the playlist if shouldPlay. LOADED also saves the cache and
		 * redraws the controls, and EXPANDED stops the refresh animation even when no playlist
		 * arrived.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// shouldPlay is computed before playlist is replaced, comparing the service with the
			// old playlist. A null service gives false, a service without a playlist or with the
			// same one gives true, and one playing a different playlist gives false.
			if ("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service takes the new playlist if it plays this playlist or none
				boolean shouldPlay = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				// load the full playlist from the manager
				Playlist loadedPlaylist = Audio102645_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// set the loaded playlist as the current playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the playlist in the player
					syncServicePlaylist(playlist);

					// refresh track list
					refreshTrackList();

					// update UI
					shuffleMode = resolveShuffleMode();
					updateShuffleIcon(shuffleMode);
					repeatMode = resolveRepeatMode();
					updateRepeatIcon(repeatMode);

					// cache the current playlist
					savePlaylistToCache();

					// set the new playlist in the player (so the controls will work here)
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// update UI
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldPlay = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				// load the full playlist from the manager
				Playlist expandedPlaylist = Audio102645_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// set the expanded playlist as the current playlist
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the playlist in the player
					syncServicePlaylist(playlist);

					// refresh track list
					refreshTrackList();

					// update UI
					shuffleMode = resolveShuffleMode();
					updateShuffleIcon(shuffleMode);
					repeatMode = resolveRepeatMode();
					updateRepeatIcon(repeatMode);

					// set the new playlist in the player (so the controls will work here)
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// update UI
				stopRefreshAnimation();
			}
			else if ("com.EltaLio.Audio102645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to refresh
			}
			else if ("com.EltaLio.Audio102645.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must hold a PlaylistStatus name, because valueOf throws on any
				// other text.
				String playlistStatusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null)
				{
					// Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner; other
					// statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore broadcasts unless this playlist is playing
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws on null or unknown text, so the service must always send a
				// PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState)
				{
					// Resets the bar and time, shows play and stops blinking. The title is cleared
					// unless it already shows no_track.
					case Stopped:
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						else
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Shows the service's title and the pause button right away, with the bar and
					// time at zero, before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;

					// refreshPlaybackUi restarts the progress loop and reinstalls the seek
					// listener for the new track.
					case Playing:
						// reset playback user interface
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so that each row reflects the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTime(timeText);
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and a real title is
				// showing, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// clear the text
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// =======================================================================
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because every step of doInBackground reads the playlist and
		 * services through it.
		 */
		Audio102645 activity;

		/**
		 * Walks the playlist off the main thread and reconciles cache entries with files and the
		 * player. Downloaded entries without a confirmed file lose the downloaded mark, and
		 * DOWNLOADED-state entries become downloaded or NONE. Queued items download when the
		 * network allows, stale PLAYING or STREAMING marks become STOPPED, and the current track
		 * is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean uiNeedsRefresh = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				// get the current network connection
				boolean networkConnected = NetworkState.isConnected();

				// check if the network is usable for background downloading
				boolean networkUsable = NetworkState.isConnected();

				// check status
				if (activity.audioService != null)
				{
					// get the current track
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is in the service, the empty item stands in for the
					// current one, so item.matches compares every row against it.
					AudioItem currentItem = currentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					// match up files to items
					int itemCount = activity.playlist.size();
					// isCancelled is checked on each pass, so the cancel from onStop ends the walk
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSelectedItem = item.matches(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// the file is checked only when the network is connected
									boolean fileExists = networkConnected && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemDownloaded(uri, false);
										uiNeedsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = networkConnected && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists)
									{
										// item has a file that passed the checks
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// the media file is missing
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									uiNeedsRefresh = true;
								}

								// start queued downloads if the network allows it
								CacheItem.CacheState cacheState = cacheItem.state;
								if (networkUsable && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// download the item (if it's cacheable and not live)
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}

								// clear a playing state for items that are not the current track
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
								{
									// Reset when this playlist is not in the service or the row is
									// not its current track.
									boolean shouldUpdateState = (!currentPlaylist || !isSelectedItem);
									if (shouldUpdateState)
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										uiNeedsRefresh = true;
									}
								}
							}

							// check the current playing track
							if (currentPlaylist && isSelectedItem)
							{
								// current track is playing: update state to reflect this
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									uiNeedsRefresh = true;
								}

								// current track is paused: update state to reflect this
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									uiNeedsRefresh = true;
								}
								// else player is stopped
							}
						}
					}
				}
				else
				{
					// no service exists yet; check if media files are present
					// for completed downloads
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = networkConnected && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists)
									{
										// the media file is missing
										activity.cacheService.setItemDownloaded(uri, false);
										uiNeedsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = networkConnected && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists)
									{
										// item has a file that passed the checks
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// the media file is missing
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									uiNeedsRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				// since we lack the cache service, we cannot do any caching ops
				AudioCacheService cacheService = activity.cacheService;
			}

			// Inverted, so TRUE means nothing changed and onPostExecute can skip the redraw.
			Boolean dontRefresh = !uiNeedsRefresh;
			return dontRefresh;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			// unpack result
			Boolean dontRefresh = (Boolean)result;

			// check for cancellation
			if (!isCancelled() && !dontRefresh)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
